/*
 * Builds the operation plan for one planning context.
 */
package com.lanririx.cnc.toolpaths;

public interface PlannerV2 {
    /**
     * Build an operation plan for the given context.
     */
    PlanV2 buildPlan(PlanningContextV2 ctx);
}
