/*
 * Adapts a VoxelSnapshot from a SparseVoxelGrid to SimulationSnapshot, delegating id, revision and
 * bounds and supplying a meshing surface builder.
 */
package com.lanririx.cnc.ui.simulation;

import com.lanririx.cnc.ui.VoxelMeshBuilder;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.VoxelSnapshot;

import java.util.Objects;

public record UniformSimulationSnapshot(VoxelSnapshot voxels, long cellCount)
        implements SimulationSnapshot {
    public UniformSimulationSnapshot {
        Objects.requireNonNull(voxels, "voxels");
    }
    public static UniformSimulationSnapshot capture(SparseVoxelGrid grid) {
        // The cell count is the full grid volume. Casting to long before multiplying avoids int
        // overflow; 2000 × 2000 × 2000 gives 8,000,000,000.
        return new UniformSimulationSnapshot(grid.snapshot(), (long) grid.getNx() * grid.getNy() * grid.getNz());
    }
    public long sourceId() { return voxels.sourceId(); }
    public long revision() { return voxels.revision(); }
    public double[] minBounds() { return voxels.minBounds(); }
    public double[] maxBounds() { return voxels.maxBounds(); }
    public SimulationSurfaceBuilder newSurfaceBuilder() {
        VoxelMeshBuilder mesher = new VoxelMeshBuilder();
        // The builder reuses one VoxelMeshBuilder across calls. It meshes whichever uniform
        // snapshot it is handed, not necessarily the one that created it, and throws for any other
        // type.
        return (snapshot, cancelled) -> {
            if (snapshot instanceof UniformSimulationSnapshot uniform) {
                return mesher.build(uniform.voxels(), cancelled);
            }
            throw new IllegalArgumentException("Uniform surface builder requires a uniform snapshot");
        };
    }
}
