/*
 * Expands a slot's index step and offset into the list of B angles for indexed machining, after
 * rejecting a non-finite or out-of-range step or offset.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.StrategySlotConfig;

import java.util.ArrayList;
import java.util.List;

/** Shared generation and validation of the bounded indexed orientation family. */
public final class IndexedOrientations {
    private IndexedOrientations() {}

    /** Returns [offset, offset+step, ...) within a full B turn. */
    public static List<Double> angles(StrategySlotConfig config) {
        double step = config.getIndexStepDeg();
        double offset = config.getIndexOffsetDeg();
        if (!Double.isFinite(step) || step <= 0 || step > 360) {
            throw new IllegalArgumentException(
                    "Index step must be greater than 0 and at most 360 degrees.");
        }
        if (!Double.isFinite(offset) || offset < 0 || offset >= 360) {
            throw new IllegalArgumentException(
                    "Index offset must be at least 0 and less than 360 degrees.");
        }
        // Holds the step to at least 1e-6 degrees so that the loop below always ends.
        step = Math.max(step, 1e-6);
        ArrayList<Double> result = new ArrayList<>();
        double travelled = 0;
        // The bound sits just below 360 so that rounding drift with small steps cannot add an
        // angle equal to the offset; for example, a step of 120 stops at 360 after 0, 120 and 240.
        while (travelled < 359.999999) {
            // Wraps angles past 360, so offset 300 with step 90 yields 300, 30, 120, 210.
            result.add((offset + travelled) % 360);
            travelled += step;
        }
        return List.copyOf(result);
    }
}
