/*
 * Maps the three allowed minimum leaf sizes to constants, derives a root cell edge of sixteen
 * leaves, and parses a setting string back to a constant.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

/** Fixed nonuniform material resolutions; a root cell spans 16 minimum-size leaves. */
public enum AdaptiveResolution {
    FINE(0.05),
    MEDIUM(0.10),
    COARSE(0.20);

    private final double minimumSizeMm;

    AdaptiveResolution(double minimumSizeMm) { this.minimumSizeMm = minimumSizeMm; }

    public double minimumSizeMm() { return minimumSizeMm; }
    /**
     * FINE gives a root edge of 0.05 × 16 = 0.8 mm.
     */
    public double rootSizeMm() { return minimumSizeMm * 16.0; }

    public static AdaptiveResolution fromSizeMm(double value) {
        for (AdaptiveResolution resolution : values()) if (resolution.minimumSizeMm == value) return resolution;
        throw new IllegalArgumentException("Adaptive minimum size must be 0.05, 0.1 or 0.2 mm");
    }

    public static AdaptiveResolution fromSetting(String value) {
        // A null setting, an unparsable number or an unlisted size all fall back to FINE.
        try { return fromSizeMm(Double.parseDouble(value)); }
        catch (IllegalArgumentException | NullPointerException ignored) { return FINE; }
    }

    @Override public String toString() { return Double.toString(minimumSizeMm); }
}
