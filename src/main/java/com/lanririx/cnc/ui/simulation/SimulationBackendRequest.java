/*
 * Captures every input a simulation backend needs as one snapshot: stock size, cell size,
 * toolpaths, fixture settings, cleanup interval, provenance and target. The public constructors
 * build uniform-grid requests whose provenance comes from an algorithm and the voxel size. The
 * adaptive factories instead derive an AdaptiveProfile and use its minimum cell size as the voxel
 * size. Every path ends in the private constructor, which validates the sizes and copies the
 * toolpaths and fixture settings. withUniformAlgorithm rebuilds a uniform request with another
 * kernel.
 */
package com.lanririx.cnc.ui.simulation;

import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveProfile;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveResolution;

import java.util.List;

/**
 * Complete simulation input snapshot.
 *
 * <p>Toolpaths and fixture settings are copied on construction.</p>
 */
public final class SimulationBackendRequest {
    private final double stockDiameterMm;
    private final double stockLengthMm;
    private final double voxelSizeMm;
    private final List<SimulationToolpathSpec> toolpaths;
    private final FixtureSettings fixtureSettings;
    private final long cleanupIntervalMs;
    private final SimulationProvenance provenance;
    /**
     * May be null; neither the constructors nor capture require a target.
     */
    private final SimulationTarget target;

    /**
     * Shorthand for a uniform request using the REFERENCE kernel and no target.
     */
    public SimulationBackendRequest(double stockDiameterMm, double stockLengthMm, double voxelSizeMm,
                                    List<SimulationToolpathSpec> toolpaths,
                                    FixtureSettings fixtureSettings, long cleanupIntervalMs) {
        this(stockDiameterMm, stockLengthMm, voxelSizeMm, toolpaths, fixtureSettings,
                cleanupIntervalMs, SimulationAlgorithm.REFERENCE, null);
    }

    /**
     * Uniform request whose provenance records the chosen algorithm at voxelSizeMm resolution.
     * SimulationProvenance therefore rejects a null algorithm here.
     */
    public SimulationBackendRequest(double stockDiameterMm, double stockLengthMm, double voxelSizeMm,
                                    List<SimulationToolpathSpec> toolpaths,
                                    FixtureSettings fixtureSettings, long cleanupIntervalMs,
                                    SimulationAlgorithm algorithm, SimulationTarget target) {
        this(stockDiameterMm, stockLengthMm, voxelSizeMm, toolpaths, fixtureSettings, cleanupIntervalMs,
                SimulationProvenance.uniform(algorithm, voxelSizeMm), target);
    }

    /**
     * Stock diameter, stock length and voxel size must each be finite and above zero, or
     * IllegalArgumentException is thrown before any field is set.
     */
    private SimulationBackendRequest(double stockDiameterMm, double stockLengthMm, double voxelSizeMm,
                                     List<SimulationToolpathSpec> toolpaths,
                                     FixtureSettings fixtureSettings, long cleanupIntervalMs,
                                     SimulationProvenance provenance, SimulationTarget target) {
        requirePositiveFinite(stockDiameterMm, "Stock diameter");
        requirePositiveFinite(stockLengthMm, "Stock length");
        requirePositiveFinite(voxelSizeMm, "Voxel size");
        this.stockDiameterMm = stockDiameterMm;
        this.stockLengthMm = stockLengthMm;
        this.voxelSizeMm = voxelSizeMm;
        // A null list becomes empty. List.copyOf throws on null elements and detaches the request
        // from later changes to the caller's list.
        this.toolpaths = toolpaths == null ? List.of() : List.copyOf(toolpaths);
        // The settings are copied here and copied again by the getter, so no caller ever holds the
        // stored instance. requireResolved runs on that stored copy.
        this.fixtureSettings = fixtureSettings == null ? null : fixtureSettings.copy();
        if (this.fixtureSettings != null) this.fixtureSettings.requireResolved();
        this.cleanupIntervalMs = cleanupIntervalMs;
        this.provenance = provenance;
        this.target = target;
    }

    /**
     * Adaptive request using the AdaptiveProfile.V1 profile instead of one sized from allowances.
     */
    public static SimulationBackendRequest adaptive(double stockDiameterMm, double stockLengthMm,
                                                    List<SimulationToolpathSpec> toolpaths,
                                                    FixtureSettings fixtureSettings, SimulationTarget target) {
        return adaptive(stockDiameterMm, stockLengthMm, toolpaths, fixtureSettings, target, AdaptiveProfile.V1);
    }

    /**
     * Allowance-sized adaptive request with no resolution preference.
     */
    public static SimulationBackendRequest adaptiveForStrategies(double stockDiameterMm, double stockLengthMm,
                                                                 List<SimulationToolpathSpec> toolpaths,
                                                                 FixtureSettings fixtureSettings,
                                                                 SimulationTarget target) {
        return adaptiveForStrategies(stockDiameterMm, stockLengthMm, toolpaths, fixtureSettings, target, null);
    }

    public static SimulationBackendRequest adaptiveForStrategies(double stockDiameterMm, double stockLengthMm,
                                                                 List<SimulationToolpathSpec> toolpaths,
                                                                 FixtureSettings fixtureSettings,
                                                                 SimulationTarget target,
                                                                 AdaptiveResolution preference) {
        // Size the adaptive profile from the smallest allowance among the toolpaths that actually move.
        double smallest = Double.POSITIVE_INFINITY;
        if (toolpaths != null) {
            for (SimulationToolpathSpec spec : toolpaths) {
                // Toolpaths without motion are skipped. A path with fewer than two positions, or
                // with all positions equal, needs no allowance and cannot shrink the profile.
                if (!spec.hasMotion()) continue;
                // Every moving toolpath must carry an allowance, or the whole request fails.
                if (spec.allowanceMm() == null) {
                    throw new IllegalArgumentException("Missing processed strategy allowance");
                }
                // For example, moving paths with allowances 0.5 and 0.2 leave smallest at 0.2.
                smallest = Math.min(smallest, spec.allowanceMm());
            }
        }
        // A null or empty list, or one with no moving toolpath, leaves the infinity untouched, so
        // the minimum allowance becomes 0.0.
        if (smallest == Double.POSITIVE_INFINITY) smallest = 0.0;
        // With no preference, the profile comes from the allowance alone. Otherwise forResolution
        // also takes the preferred AdaptiveResolution.
        AdaptiveProfile profile = preference == null
                ? AdaptiveProfile.forMinimumAllowance(smallest)
                : AdaptiveProfile.forResolution(smallest, preference);
        return adaptive(stockDiameterMm, stockLengthMm, toolpaths, fixtureSettings, target, profile);
    }

    public static SimulationBackendRequest adaptive(double stockDiameterMm, double stockLengthMm,
                                                    List<SimulationToolpathSpec> toolpaths,
                                                    FixtureSettings fixtureSettings, SimulationTarget target,
                                                    AdaptiveProfile profile) {
        // The profile's minimum cell size becomes voxelSizeMm, so it must be positive and finite.
        // The cleanup interval is fixed at 0. The adaptive provenance uses the same value, which
        // satisfies the equality check in SimulationProvenance.
        return new SimulationBackendRequest(stockDiameterMm, stockLengthMm, profile.minimumSizeMm(),
                toolpaths, fixtureSettings, 0L, SimulationProvenance.adaptive(profile), target);
    }

    public SimulationProvenance provenance() { return provenance; }
    public SimulationTarget target() { return target; }

    /**
     * Only uniform requests can switch kernels. The copy keeps every input and the target, and
     * replaces the provenance with a uniform one at the same voxel size.
     */
    public SimulationBackendRequest withUniformAlgorithm(SimulationAlgorithm selectedAlgorithm) {
        if (provenance.engine() != SimulationEngine.UNIFORM) {
            throw new IllegalStateException("A uniform kernel cannot be applied to adaptive material");
        }
        return new SimulationBackendRequest(stockDiameterMm, stockLengthMm, voxelSizeMm,
                toolpaths, fixtureSettings, cleanupIntervalMs, selectedAlgorithm, target);
    }

    public double stockDiameterMm() { return stockDiameterMm; }
    public double stockLengthMm() { return stockLengthMm; }
    public double voxelSizeMm() { return voxelSizeMm; }
    public List<SimulationToolpathSpec> toolpaths() { return toolpaths; }
    /**
     * Returns a fresh copy on each call, or null when no fixture settings were given.
     */
    public FixtureSettings fixtureSettings() { return fixtureSettings == null ? null : fixtureSettings.copy(); }
    public long cleanupIntervalMs() { return cleanupIntervalMs; }

    /**
     * Sums segment counts, each one fewer than its path's position count. Paths with 5 and 1
     * positions give 4 + 0 = 4.
     */
    public int totalSegments() {
        int total = 0;
        for (SimulationToolpathSpec toolpath : toolpaths) total += toolpath.segmentCount();
        return total;
    }

    private static void requirePositiveFinite(double value, String label) {
        // The isFinite check also rejects NaN, which would otherwise pass because NaN <= 0.0 is
        // false.
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(label + " must be positive and finite");
        }
    }
}
