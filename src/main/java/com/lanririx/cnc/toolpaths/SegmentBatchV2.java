/*
 * Holds a fixed batch index and an append-only list of LogicalSegmentV2 in insertion order. Null
 * segments are rejected, and readers get a read-only view of the list.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Indexed batch of logical segments.
 */
public final class SegmentBatchV2 {
    private final int batchIndex;
    private final List<LogicalSegmentV2> segments = new ArrayList<>();

    public SegmentBatchV2(int batchIndex) {
        this.batchIndex = batchIndex;
    }

    public void addSegment(LogicalSegmentV2 segment) {
        if (segment == null) {
            throw new IllegalArgumentException("segment must not be null");
        }
        segments.add(segment);
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public List<LogicalSegmentV2> getSegments() {
        // This is a live view, not a copy, so segments added later show through it.
        return Collections.unmodifiableList(segments);
    }

    public int size() {
        return segments.size();
    }
}
