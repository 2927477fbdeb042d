/*
 * Chooses the simulation back end: the uniform voxel grid or the adaptive stock. fromSetting turns
 * a stored name back into a constant.
 */
package com.lanririx.cnc.ui.simulation;

import java.util.Locale;

/** User-selectable simulation engines. */
public enum SimulationEngine {
    UNIFORM,
    ADAPTIVE;

    /**
     * Resolves the persisted engine selection.
     *
     * @param value persisted engine name, such as {@code UNIFORM}; may be null
     * @return the matching engine, or {@link #UNIFORM} for null/unknown input
     */
    public static SimulationEngine fromSetting(String value) {
        if (value != null) {
            try {
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // Unknown values fall back to the default below.
            }
        }
        return UNIFORM;
    }
}
