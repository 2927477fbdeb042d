/*
 * Intended cutter engagement of a longitudinal cut: climb or conventional milling.
 */
package com.lanririx.cnc.ui;

/** Milling direction of a strategy slot. */
public enum MillingDirection {
    CLIMB("Climb"),
    CONVENTIONAL("Conventional");

    private final String label;

    MillingDirection(String label) {
        this.label = label;
    }

    /** Human-facing label. */
    @Override public String toString() { return label; }
}
