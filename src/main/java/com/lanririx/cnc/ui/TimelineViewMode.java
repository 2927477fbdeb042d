/*
 * How the Analysis timeline shows the toolpath around the current segment: the whole range, a
 * window of 10 previous and 10 following segments, or the current segment alone.
 */
package com.lanririx.cnc.ui;

/** Timeline display modes of the Analysis view, persisted by name. */
enum TimelineViewMode {
    FULL_RANGE("Full range"),
    CENTERED_10("Centered (10 before / 10 after)"),
    CURRENT_ONLY("Current segment only");

    private final String label;

    TimelineViewMode(String label) {
        this.label = label;
    }

    /** Human-facing label. */
    @Override public String toString() { return label; }
}
