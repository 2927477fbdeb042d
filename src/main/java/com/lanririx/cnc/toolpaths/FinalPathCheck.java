/*
 * Declares one check over the complete finished position list. Failure is signalled only by
 * throwing Anomaly, an unchecked IllegalStateException, so verify needs no throws clause.
 * Implementations may also report retained memory through estimatedRetainedBytes.
 */
package com.lanririx.cnc.toolpaths;

import java.util.List;

/**
 * Verification of a finished tool path.
 *
 * It receives the complete ordered ToolPositions and either returns normally
 * or throws an {@link Anomaly}.
 */
@FunctionalInterface
public interface FinalPathCheck {

    /**
     * Verify the finished path.
     *
     * @param finalPositions the complete ordered tool positions
     * @param progress       progress reporter
     */
    void verify(List<ToolPosition> finalPositions, ToolpathProgressListener progress);

    /** Retained-heap estimate for this checker (0 = negligible). */
    default long estimatedRetainedBytes() {
        return 0;
    }

    /**
     * Anomaly carrying the segment index and the violated constraint.
     */
    final class Anomaly extends IllegalStateException {
        private final int segment;
        private final String constraint;

        public Anomaly(int segment, String constraint, String detail) {
            // The detail becomes the exception message, while the segment index and constraint
            // name are kept as separate fields for callers.
            super(detail);
            this.segment = segment;
            this.constraint = constraint;
        }

        public int segment() {
            return segment;
        }

        public String constraint() {
            return constraint;
        }
    }
}
