/*
 * Contract of the safety filters that turn one planned move into the positions that reach its
 * target safely.
 */
package com.lanririx.cnc.toolpaths;

import java.util.List;

/**
 * Safety filter of the V2 pipeline: given the previous and the next planned position, returns the
 * positions to emit so that the move to {@code nextPos} is safe.
 */
public interface SafetyFilterV2 {
    List<ToolPosition> filter(ToolPosition prevPos, ToolPosition nextPos, PlanningContextV2 ctx);
}
