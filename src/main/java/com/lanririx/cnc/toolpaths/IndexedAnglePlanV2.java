/*
 * Pairs one indexed A-axis angle with the passes to run at it; the list reference is stored as
 * given.
 */
package com.lanririx.cnc.toolpaths;

import java.util.List;

/**
 * Plan grouped by a single indexed A-angle.
 */
public class IndexedAnglePlanV2 {

    public final double angle;
    public final List<IndexedPassV2> passes;

    public IndexedAnglePlanV2(double angle, List<IndexedPassV2> passes) {
        this.angle = angle;
        this.passes = passes;
    }
}
