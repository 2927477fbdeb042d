/*
 * Computes a window of up to 110 steps on each side of the current step, plus the fixed offset
 * bands used to colour it.
 */
package com.lanririx.cnc.ui;

import java.awt.Color;
import java.util.List;

/** Previous/current/next timeline window with fixed colour bands. */
record CenteredTimeline(int current, int total) {
    private static final int NEAR_COUNT = 10;
    private static final int CONTEXT_COUNT = 100;
    private static final int EXTENT = NEAR_COUNT + CONTEXT_COUNT;
    private static final int CONTEXT_ALPHA = 64;

    private static final Color PREVIOUS = new Color(55, 135, 240);
    private static final Color NEXT = new Color(32, 168, 112);
    private static final Color CURRENT = new Color(255, 100, 85);

    record Band(int from, int to, Color color) {}

    /**
     * Offsets are relative to current and half-open: the context bands cover -110..-11 and 11..110
     * at alpha 64, the near bands cover -10..-1 and 1..10, and [0,1) is the current step alone.
     */
    private static final List<Band> BANDS = List.of(
            new Band(-EXTENT, -NEAR_COUNT, translucent(PREVIOUS)),
            new Band(1 + NEAR_COUNT, 1 + EXTENT, translucent(NEXT)),
            new Band(-NEAR_COUNT, 0, PREVIOUS),
            new Band(1, 1 + NEAR_COUNT, NEXT),
            new Band(0, 1, CURRENT));

    List<Band> bands() {
        return BANDS;
    }

    int start() {
        return Math.max(0, current - EXTENT);
    }

    /**
     * Clamped to total: with current 5 and total 50, start() is 0 and the end is
     * 5+1+min(110,44)=50.
     */
    int endExclusive() {
        return current + 1 + Math.min(EXTENT, total - current - 1);
    }

    private static Color translucent(Color color) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), CONTEXT_ALPHA);
    }
}
