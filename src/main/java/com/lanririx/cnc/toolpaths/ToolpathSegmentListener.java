/*
 * Receives published batches of closed segments, and a signal to drop them when generation is
 * interrupted.
 */
package com.lanririx.cnc.toolpaths;

public interface ToolpathSegmentListener {
    void onSegmentBatch(SegmentBatchV2 batch);
    void onSegmentsCleared();
}
