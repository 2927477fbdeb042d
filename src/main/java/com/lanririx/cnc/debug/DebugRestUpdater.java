/*
 * Rest updater whose move and op-end callbacks do nothing, so it keeps no state and ignores every
 * move and finished op.
 */
package com.lanririx.cnc.debug;

import com.lanririx.cnc.toolpaths.OpV2;
import com.lanririx.cnc.toolpaths.PlanningContextV2;
import com.lanririx.cnc.toolpaths.RestUpdaterV2;
import com.lanririx.cnc.toolpaths.ToolPosition;

public class DebugRestUpdater implements RestUpdaterV2 {
    @Override
    public void onMove(ToolPosition prev, ToolPosition next, PlanningContextV2 ctx) {
        // no-op for debug
    }

    @Override
    public void onOpEnd(OpV2 op, PlanningContextV2 ctx) {
        // no-op for debug
    }
}
