/*
 * Lists the two UI themes with display labels and parses stored theme settings.
 */
package com.lanririx.cnc.ui;

import java.util.Locale;

public enum UiTheme {
    LIGHT("Light"), DARK("Dark");

    /** Default UI theme applied when no valid preference exists. */
    public static final UiTheme DEFAULT = DARK;

    private final String label;
    UiTheme(String label) { this.label = label; }
    /** Parses a persisted value, falling back to the default for null or unknown values. */
    public static UiTheme fromSetting(String value) {
        try { return valueOf(value.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException | NullPointerException ignored) { return DEFAULT; }
    }
    /**
     * toString gives the mixed-case label rather than name(), and fromSetting also accepts that
     * label.
     */
    @Override public String toString() { return label; }
}
