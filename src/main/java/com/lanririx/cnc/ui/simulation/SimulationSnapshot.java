/*
 * Read-only view of simulated material: source and revision used for ordering, bounds, cell count,
 * and a surface builder.
 */
package com.lanririx.cnc.ui.simulation;

public interface SimulationSnapshot {
    long sourceId();
    long revision();
    double[] minBounds();
    double[] maxBounds();
    long cellCount();
    SimulationSurfaceBuilder newSurfaceBuilder();
}
