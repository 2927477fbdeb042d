/*
 * Callback for each tool move, with optional operation-end and finish hooks.
 */
package com.lanririx.cnc.toolpaths;

public interface RestUpdaterV2 {
    void onMove(ToolPosition a, ToolPosition b, PlanningContextV2 ctx);
    default void onOpEnd(OpV2 op, PlanningContextV2 ctx) {}
    default void onFinish(PlanningContextV2 ctx) {}
}
