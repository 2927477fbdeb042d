/*
 * Decides whether the filled voxels of the simulated grid form a single face-connected solid. One
 * full scan counts the filled voxels and takes the first one as the seed. A breadth-first flood
 * fill then spreads over the six axis neighbours. The check passes only if the fill reaches every
 * filled voxel, and a missing or empty grid fails.
 */
package com.lanririx.cnc.testing;

import com.lanririx.cnc.voxels.SparseVoxelGrid;

import java.util.BitSet;

/**
 * Validates that the simulated voxel stock forms a connected solid.
 */
public class VoxelConnectivityCheck {
    private static final String RULE_ID = "voxelConnectivity";

    public RuleCheckResult evaluate(HeadlessSimulationRunner.SimulationResult simulationResult) {
        if (simulationResult == null || simulationResult.getGrid() == null) {
            return new RuleCheckResult(RULE_ID, false, "Simulation grid is missing");
        }
        SparseVoxelGrid grid = simulationResult.getGrid();
        int nx = grid.getNx();
        int ny = grid.getNy();
        int nz = grid.getNz();
        // The size of the linear index space used by the visited bitset.
        int total = nx * ny * nz;
        BitSet visited = new BitSet(total);
        int startIndex = -1;
        int filledCount = 0;

        // The loop order y, z, x matches the toIndex layout, so the seed is the filled voxel with
        // the lowest index.
        for (int iy = 0; iy < ny; iy++) {
            for (int iz = 0; iz < nz; iz++) {
                for (int ix = 0; ix < nx; ix++) {
                    if (grid.getVoxel(ix, iy, iz)) {
                        int index = toIndex(ix, iy, iz, nx, nz);
                        filledCount++;
                        if (startIndex == -1) {
                            startIndex = index;
                        }
                    }
                }
            }
        }

        if (filledCount == 0) {
            return new RuleCheckResult(RULE_ID, false, "No filled voxels found in simulated stock");
        }
        if (startIndex == -1) {
            return new RuleCheckResult(RULE_ID, false, "No starting voxel found");
        }

        // filledCount is enough room for the queue because a voxel is marked visited before it is
        // enqueued, so each filled voxel is enqueued at most once.
        int[] queue = new int[filledCount];
        int head = 0;
        int tail = 0;
        queue[tail++] = startIndex;
        visited.set(startIndex);
        // Counts dequeued voxels, which includes the seed.
        int visitedCount = 0;

        while (head < tail) {
            int index = queue[head++];
            visitedCount++;
            // This reverses toIndex. With nx=4 and nz=3, index 29 gives ix=1, yzIndex=7, iz=1, iy=2,
            // and toIndex(1,2,1) gives (2*3+1)*4+1=29.
            int ix = index % nx;
            int yzIndex = index / nx;
            int iz = yzIndex % nz;
            int iy = yzIndex / nz;

            // Neighbors: -x, +x, -y, +y, -z, +z
            int[][] neighbors = new int[][] {
                {ix - 1, iy, iz},
                {ix + 1, iy, iz},
                {ix, iy - 1, iz},
                {ix, iy + 1, iz},
                {ix, iy, iz - 1},
                {ix, iy, iz + 1}
            };

            for (int[] n : neighbors) {
                int nxIdx = n[0];
                int nyIdx = n[1];
                int nzIdx = n[2];
                // Neighbours outside the grid are skipped. Only shared faces count as a
                // connection, so voxels touching at an edge or corner count as disconnected.
                if (nxIdx < 0 || nxIdx >= nx || nyIdx < 0 || nyIdx >= ny || nzIdx < 0 || nzIdx >= nz) {
                    continue;
                }
                if (!grid.getVoxel(nxIdx, nyIdx, nzIdx)) {
                    continue;
                }
                int nIndex = toIndex(nxIdx, nyIdx, nzIdx, nx, nz);
                if (!visited.get(nIndex)) {
                    visited.set(nIndex);
                    queue[tail++] = nIndex;
                }
            }
        }

        // For example, 10 filled voxels with 7 reached gives "Disconnected voxels detected: 3".
        if (visitedCount == filledCount) {
            return new RuleCheckResult(RULE_ID, true, "All filled voxels are connected");
        }
        int disconnected = filledCount - visitedCount;
        return new RuleCheckResult(RULE_ID, false, "Disconnected voxels detected: " + disconnected);
    }

    private int toIndex(int ix, int iy, int iz, int nx, int nz) {
        // x varies fastest, then z, then y.
        return (iy * nz + iz) * nx + ix;
    }
}
