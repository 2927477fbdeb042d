/*
 * A snapshot supplies this builder. Each build call receives a snapshot and a cancellation
 * supplier.
 */
package com.lanririx.cnc.ui.simulation;

import com.lanririx.cnc.ui.VoxelRenderData;

import java.util.function.BooleanSupplier;

/** Builds one render batch from an immutable material snapshot. */
@FunctionalInterface
public interface SimulationSurfaceBuilder {
    VoxelRenderData build(SimulationSnapshot snapshot, BooleanSupplier cancelled);
}
