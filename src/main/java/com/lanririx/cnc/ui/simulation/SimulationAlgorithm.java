/*
 * Maps a user-facing choice of material-removal kernel to display labels, a persisted setting and
 * a removal instance. fromSetting turns a stored name back into a constant, and createRemoval
 * builds the matching ToolpathRemoval type.
 */
package com.lanririx.cnc.ui.simulation;

import com.lanririx.cnc.voxels.OptimizedToolpathRemoval;
import com.lanririx.cnc.voxels.SpatialToolpathRemoval;
import com.lanririx.cnc.voxels.ToolpathRemoval;

import java.util.Locale;
import java.util.function.BooleanSupplier;

/** User-selectable removal algorithms. */
public enum SimulationAlgorithm {
    REFERENCE("Reference (default)", "Reference"),
    OPTIMIZED("Optimized (experimental)", "Optimized"),
    SPATIAL("Spatial filtering (experimental)", "Spatial filtering");

    private final String label;
    private final String shortLabel;

    SimulationAlgorithm(String label, String shortLabel) {
        this.label = label;
        this.shortLabel = shortLabel;
    }

    /** Compact, user-facing algorithm name. */
    public String shortLabel() { return shortLabel; }

    /** Human-facing label. */
    @Override public String toString() { return label; }

    /**
     * Resolves the persisted algorithm selection.
     *
     * <p>Malformed or missing values fall back to the reference algorithm.</p>
     *
     * @param value persisted algorithm identifier, such as {@code REFERENCE}; may be null
     * @return the matching selection, or {@link #REFERENCE} for null/unknown input
     */
    public static SimulationAlgorithm fromSetting(String value) {
        if (value != null) {
            try {
                // Trimming and upper-casing with Locale.ROOT lets a stored " spatial " resolve to
                // SPATIAL whatever the default locale is. Any other text makes valueOf throw,
                // which falls through to REFERENCE.
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // Unknown values fall back to the default below.
            }
        }
        return REFERENCE;
    }

    /**
     * Builds the removal without a cancellation supplier.
     */
    ToolpathRemoval createRemoval() {
        return createRemoval(null);
    }

    /**
     * Only SpatialToolpathRemoval receives the cancelled supplier. The other kernels are built
     * without it, and the no-argument overload passes null.
     */
    ToolpathRemoval createRemoval(BooleanSupplier cancelled) {
        return switch (this) {
            case REFERENCE -> new ToolpathRemoval();
            case OPTIMIZED -> new OptimizedToolpathRemoval();
            case SPATIAL -> new SpatialToolpathRemoval(cancelled);
        };
    }
}
