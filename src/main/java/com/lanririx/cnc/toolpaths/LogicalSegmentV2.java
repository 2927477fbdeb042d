/*
 * Holds one motion segment's index, operation index and its own list of tool positions, rejecting
 * a null list or null entries when constructed.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A logical motion segment: an ordered list of tool positions.
 */
public final class LogicalSegmentV2 {
    private final int index;
    private final int opIndex;
    // Ordered positions describing this segment from start to finish
    private final List<ToolPosition> positions;

    public LogicalSegmentV2(int index, int opIndex, List<ToolPosition> positions) {
        if (positions == null) {
            throw new IllegalArgumentException("positions must not be null");
        }

        this.index = index;
        this.opIndex = opIndex;

        // Each stored entry is a new ToolPosition built from the caller's, not the caller's
        // instance.
        this.positions = new ArrayList<>();
        for (ToolPosition pos : positions) {
            if (pos == null) {
                throw new IllegalArgumentException("positions must not contain null entries");
            }
            // Defensive copy
            this.positions.add(new ToolPosition(pos));
        }
    }

    public int getIndex() {
        return index;
    }

    public int getOpIndex() {
        return opIndex;
    }

    /**
     * The view blocks adding, removing or replacing entries, but the positions it returns are the
     * stored instances themselves.
     */
    public List<ToolPosition> getPositions() {
        return Collections.unmodifiableList(positions);
    }

    public int size() {
        return positions.size();
    }
}
