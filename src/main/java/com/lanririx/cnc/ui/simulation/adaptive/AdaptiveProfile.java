/*
 * Holds adaptive octree settings, and its compact constructor accepts only specific combinations:
 * adaptive-v1 needs band 3.0, v2 and v3 need a finite band of at least 1.0, and only v3 may use
 * root sizes 1.60 or 3.20 besides 0.80. All other fields must equal the fixed values. The
 * factories derive the band as 1.0 plus the allowance, and the finest cell is the root halved
 * maxDepth times, for example 0.80 / 16 = 0.05 mm.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

import java.util.Objects;

public record AdaptiveProfile(String version, double rootSizeMm, int maxDepth, double bandMm,
                              double fineMotionErrorMm, double coarseMotionErrorMm,
                              double shaftExtensionMm, double debrisVolumeMm3) implements MaterialPrecision {
    public static final AdaptiveProfile V1 =
            new AdaptiveProfile("adaptive-v1", 0.80, 4, 3.0, 0.005, 0.080, 5.0, 0);

    public AdaptiveProfile {
        boolean configurable = "adaptive-v3".equals(version);
        boolean knownBand = "adaptive-v1".equals(version) ? bandMm == 3.0
                : ("adaptive-v2".equals(version) || configurable) && Double.isFinite(bandMm) && bandMm >= 1.0;
        // Because && binds tighter than ||, 0.80 is accepted for every version and the larger
        // roots only for the configurable version.
        boolean knownRoot = rootSizeMm == 0.80 || configurable && (rootSizeMm == 1.60 || rootSizeMm == 3.20);
        if (!knownBand || !knownRoot || maxDepth != 4 || fineMotionErrorMm != 0.005
                || coarseMotionErrorMm != 0.080 || shaftExtensionMm != 5.0 || debrisVolumeMm3 != 0) {
            throw new IllegalArgumentException("Unsupported adaptive profile");
        }
    }

    public static AdaptiveProfile forMinimumAllowance(double allowanceMm) {
        if (!Double.isFinite(allowanceMm) || allowanceMm < 0) {
            throw new IllegalArgumentException("Minimum allowance must be finite and nonnegative");
        }
        // An allowance of 0.5 gives a band of 1.5, which the v2 rule accepts because it is at
        // least 1.0.
        return new AdaptiveProfile("adaptive-v2", 0.80, 4, 1.0 + allowanceMm,
                0.005, 0.080, 5.0, 0);
    }

    public static AdaptiveProfile forResolution(double allowanceMm, AdaptiveResolution resolution) {
        if (!Double.isFinite(allowanceMm) || allowanceMm < 0) {
            throw new IllegalArgumentException("Minimum allowance must be finite and nonnegative");
        }
        Objects.requireNonNull(resolution, "resolution");
        return new AdaptiveProfile("adaptive-v3", resolution.rootSizeMm(), 4, 1.0 + allowanceMm,
                0.005, 0.080, 5.0, 0);
    }

    @Override public double minimumSizeMm() { return Math.scalb(rootSizeMm, -maxDepth); }

    public double[] sizesMm() {
        double[] sizes = new double[maxDepth + 1];
        // With root 0.80 and depth 4 this yields 0.80, 0.40, 0.20, 0.10 and 0.05; scalb halves
        // exactly, without rounding.
        for (int i = 0; i < sizes.length; i++) sizes[i] = Math.scalb(rootSizeMm, -i);
        return sizes;
    }
}
