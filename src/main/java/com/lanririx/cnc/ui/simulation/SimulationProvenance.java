/*
 * Records which engine, removal kernel and resolution produced a piece of material, and refuses
 * inconsistent combinations when it is constructed.
 */
package com.lanririx.cnc.ui.simulation;

import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveProfile;

import java.util.Objects;

public record SimulationProvenance(SimulationEngine engine, SimulationAlgorithm algorithm,
                                   double resolutionMm, AdaptiveProfile adaptiveProfile) {
    /**
     * Shorthand with no adaptive profile, so it is valid only for the uniform engine.
     */
    public SimulationProvenance(SimulationEngine engine, SimulationAlgorithm algorithm, double resolutionMm) {
        this(engine, algorithm, resolutionMm, null);
    }

    /**
     * Resolution must be positive and finite. Uniform needs an algorithm and no profile. Adaptive
     * needs a profile, no algorithm, and a resolution exactly equal to the profile's minimum cell
     * size, which adaptive() guarantees by reading it from the profile.
     */
    public SimulationProvenance {
        Objects.requireNonNull(engine, "engine");
        if (!Double.isFinite(resolutionMm) || resolutionMm <= 0.0) {
            throw new IllegalArgumentException("Resolution must be positive and finite");
        }
        if (engine == SimulationEngine.UNIFORM) {
            Objects.requireNonNull(algorithm, "uniform algorithm");
            if (adaptiveProfile != null) {
                throw new IllegalArgumentException("Uniform has no adaptive profile");
            }
        } else if (adaptiveProfile == null || algorithm != null
                || resolutionMm != adaptiveProfile.minimumSizeMm()) {
            throw new IllegalArgumentException("Adaptive provenance requires its actual profile and no uniform kernel");
        }
    }

    public static SimulationProvenance uniform(SimulationAlgorithm algorithm, double resolutionMm) {
        return new SimulationProvenance(SimulationEngine.UNIFORM, algorithm, resolutionMm);
    }

    public static SimulationProvenance adaptive(AdaptiveProfile profile) {
        Objects.requireNonNull(profile, "profile");
        return new SimulationProvenance(SimulationEngine.ADAPTIVE, null, profile.minimumSizeMm(), profile);
    }
}
