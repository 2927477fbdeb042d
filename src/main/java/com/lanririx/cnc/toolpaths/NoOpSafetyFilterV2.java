/*
 * Passes the next position through unchanged as a one-element list; a null next position gives an
 * empty list.
 */
package com.lanririx.cnc.toolpaths;

import java.util.List;

/**
 * Pass-through safety filter: returns the target position (or an empty list if none).
 */
public class NoOpSafetyFilterV2 implements SafetyFilterV2 {
    @Override
    public List<ToolPosition> filter(ToolPosition prevPos, ToolPosition nextPos, PlanningContextV2 ctx) {
        if (nextPos == null) return List.of();
        return List.of(nextPos);
    }
}
