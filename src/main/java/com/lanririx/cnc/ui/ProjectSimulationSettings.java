/*
 * Holds one immutable set of simulation options and checks them when it is built. It can be copied
 * out of AppSettings with capture and written back with applyTo. A value that fails the size check
 * can't be constructed at all, and that includes values captured from AppSettings.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.simulation.SimulationAlgorithm;
import com.lanririx.cnc.ui.simulation.SimulationEngine;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveResolution;

import java.util.List;
import java.util.Objects;

/**
 * 模拟设置：引擎、尺寸标量 uniformSizeMm（须有限且不小于 0.1 mm）、算法
 * {@link SimulationAlgorithm} 与分辨率 {@link AdaptiveResolution}。可从 {@link AppSettings}
 * 抓取并写回。
 */
public record ProjectSimulationSettings(
        SimulationEngine engine,
        double uniformSizeMm,
        SimulationAlgorithm algorithm,
        AdaptiveResolution adaptiveResolution) {

    /** 模拟相关属性键。 */
    static final List<String> PROPERTIES =
            List.of("simulationEngine", "simulationVoxelSize", "simulationAlgorithm", "simulationAdaptiveResolution");

    /**
     * NaN and infinities fail isFinite. Example: 0.05 is rejected, while 0.1 and 2.0 are accepted.
     */
    public ProjectSimulationSettings {
        Objects.requireNonNull(engine);
        Objects.requireNonNull(algorithm);
        Objects.requireNonNull(adaptiveResolution);
        if (!Double.isFinite(uniformSizeMm) || uniformSizeMm < 0.1) {
            throw new IllegalArgumentException("Uniform simulation size must be finite and at least 0.1 mm");
        }
    }

    public static ProjectSimulationSettings defaults() {
        return new ProjectSimulationSettings(
                SimulationEngine.UNIFORM, 2.0, SimulationAlgorithm.REFERENCE, AdaptiveResolution.FINE);
    }

    /** 从 AppSettings 抓取当前模拟设置。 */
    static ProjectSimulationSettings capture(AppSettings settings) {
        // Goes through the validating constructor, so a null enum or a voxel size below 0.1 in
        // AppSettings throws here.
        return new ProjectSimulationSettings(
                settings.getSimulationEngine(), settings.getSimulationVoxelSize(),
                settings.getSimulationAlgorithm(), settings.getSimulationAdaptiveResolution());
    }

    /** 写回 AppSettings。 */
    void applyTo(AppSettings settings) {
        // uniformSizeMm is stored back under the voxel-size setting, the same value that capture
        // reads.
        settings.setSimulationEngine(engine);
        settings.setSimulationVoxelSize(uniformSizeMm);
        settings.setSimulationAlgorithm(algorithm);
        settings.setSimulationAdaptiveResolution(adaptiveResolution);
    }
}
