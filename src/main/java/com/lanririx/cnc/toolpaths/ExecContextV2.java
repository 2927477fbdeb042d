/*
 * Pairs a fixed planning context with the last tool position, which callers replace through
 * setLastPos as execution advances. Neither value is checked for null.
 */
package com.lanririx.cnc.toolpaths;

/**
 * Execution context: the planning context plus the mutable last tool position.
 */
public class ExecContextV2 {
    private final PlanningContextV2 pctx;
    private ToolPosition lastPos;

    public ExecContextV2(PlanningContextV2 pctx, ToolPosition lastPos) {
        this.pctx = pctx;
        this.lastPos = lastPos;
    }

    public PlanningContextV2 getPlanningContext() {
        return pctx;
    }

    /** The last known tool position. */
    public ToolPosition getLastPos() {
        return lastPos;
    }

    public void setLastPos(ToolPosition lastPos) {
        this.lastPos = lastPos;
    }
}
