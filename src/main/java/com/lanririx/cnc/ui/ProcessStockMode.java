/*
 * Chooses the material representation that Process keeps between strategies: the adaptive stock
 * that refines cells near the model, or the historical uniform sampler. fromSetting turns a stored
 * name back into a constant.
 */
package com.lanririx.cnc.ui;

import java.util.Locale;

/** User-selectable process stock representations. */
public enum ProcessStockMode {
    ADAPTIVE("Adaptive"),
    UNIFORM("Uniform");

    private final String label;

    ProcessStockMode(String label) {
        this.label = label;
    }

    /** Human-facing label. */
    @Override public String toString() { return label; }

    /**
     * Resolves the persisted mode.
     *
     * @param value persisted mode name, such as {@code ADAPTIVE}; may be null
     * @return the matching mode, or {@link #ADAPTIVE} for null/unknown input
     */
    public static ProcessStockMode fromSetting(String value) {
        if (value != null) {
            try {
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // Unknown values fall back to the default below.
            }
        }
        return ADAPTIVE;
    }
}
