/*
 * Holds the immutable result of one emission step, created only through factories that each set at
 * most one kind: a tool position, a list of refined ops, a segment-boundary marker, a segment
 * batch, or nothing for empty. Callers tell the kinds apart with hasPos, needsRefinement,
 * isSegmentBoundary and hasSegmentBatch.
 */
package com.lanririx.cnc.toolpaths;

import java.util.Collections;
import java.util.List;

public class EmitResultV2 {
    /**
     * hasPos is kept apart from pos, so position(null) still reports a position with a null value.
     */
    private final boolean hasPos;
    private final ToolPosition pos;
    private final boolean needsRefinement;
    private final List<OpV2> refinedOps;
    private final boolean segmentBoundary;
    private final SegmentBatchV2 segmentBatch;

    private EmitResultV2(final boolean hasPos,
                        final ToolPosition pos,
                        final boolean needsRefinement,
                        final List<OpV2> refinedOps,
                        final boolean segmentBoundary,
                        final SegmentBatchV2 segmentBatch) {
        this.hasPos = hasPos;
        this.pos = pos;
        this.needsRefinement = needsRefinement;
        // A null ops list is stored as empty, so getRefinedOps works on every kind of result.
        this.refinedOps = refinedOps == null ? List.of() : refinedOps;
        this.segmentBoundary = segmentBoundary;
        this.segmentBatch = segmentBatch;
    }

    public static EmitResultV2 position(final ToolPosition pos) {
        return new EmitResultV2(true, pos, false, null, false, null);
    }

    public static EmitResultV2 refinement(final List<OpV2> refinedOps) {
        return new EmitResultV2(false, null, true, refinedOps, false, null);
    }

    public static EmitResultV2 empty() {
        return new EmitResultV2(false, null, false, null, false, null);
    }

    /**
     * Sentinel signalling that the current segment boundary was reached; it
     * performs no emission itself.
     */
    public static EmitResultV2 segmentBoundary() {
        return new EmitResultV2(false, null, false, null, true, null);
    }

    /** Emission carrying a batch of segments. */
    public static EmitResultV2 segmentBatch(final SegmentBatchV2 batch) {
        return new EmitResultV2(false, null, false, null, false, batch);
    }

    public boolean hasPos() {
        return hasPos;
    }

    public ToolPosition getPos() {
        return pos;
    }

    public boolean needsRefinement() {
        return needsRefinement;
    }

    public List<OpV2> getRefinedOps() {
        // This is a read-only view of the stored list, which is not copied, so later changes to
        // the list passed to refinement show through.
        return Collections.unmodifiableList(refinedOps);
    }

    public boolean isSegmentBoundary() {
        return segmentBoundary;
    }

    public boolean hasSegmentBatch() {
        // Presence is based on null, so segmentBatch(null) cannot be told apart from empty().
        return segmentBatch != null;
    }

    public SegmentBatchV2 getSegmentBatch() {
        return segmentBatch;
    }
}
