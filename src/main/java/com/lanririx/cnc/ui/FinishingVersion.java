/*
 * Two finishing choices whose toString returns the display label, so lists show that label instead
 * of the constant name.
 */
package com.lanririx.cnc.ui;

/** A mutually exclusive set of finishing algorithms. */
public enum FinishingVersion {
    CURRENT("Contact guided"),
    SURFACE_GUIDED("Surface guided (experimental)");

    private final String label;

    FinishingVersion(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
