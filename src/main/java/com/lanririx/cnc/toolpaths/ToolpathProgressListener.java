/*
 * Receives pipeline stage names, op counts and segment counts; strategy completion is optional,
 * with an empty default.
 */
package com.lanririx.cnc.toolpaths;

public interface ToolpathProgressListener {
    default void onStrategyCompleted(int completedStrategies, int totalStrategies) {
    }

    void onStageChanged(String stageName);
    void onPlanBuilt(int opCount);
    void onOpProcessed(int completedOps, int totalOps);
    void onSegmentsEmitted(int completedSegments, int totalSegments);
}
