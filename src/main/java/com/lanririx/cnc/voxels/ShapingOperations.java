/*
 * Sets up or edits stock in a voxel grid by filling a cylinder about the y axis, filling a box, or
 * clearing a box. Each method turns millimetre bounds into clamped grid indices and visits every
 * index in that inclusive range.
 */
package com.lanririx.cnc.voxels;

public class ShapingOperations {

    /**
     * Y runs from index 0 up to the clamped length. Only voxels whose point lies within the radius
     * are set; for example, with radius 10 the point (6, y, 8) has radialSq 100 and is included.
     * Voxels outside the radius are left as they were rather than cleared.
     */
    public void fillCylindricalStock(SparseVoxelGrid grid, double radiusMm, double lengthMm) {
        double radiusSq = radiusMm * radiusMm;
        int ix0 = grid.clampIndexX(-radiusMm);
        int ix1 = grid.clampIndexX(radiusMm);
        int iz0 = grid.clampIndexZ(-radiusMm);
        int iz1 = grid.clampIndexZ(radiusMm);
        int iy1 = grid.clampIndexY(lengthMm);

        for (int yi = 0; yi <= iy1; yi++) {
            for (int xi = ix0; xi <= ix1; xi++) {
                for (int zi = iz0; zi <= iz1; zi++) {
                    double[] p = grid.indexToPoint(xi, yi, zi);
                    double radialSq = p[0] * p[0] + p[2] * p[2];
                    if (radialSq <= radiusSq) {
                        grid.setVoxel(xi, yi, zi, true);
                    }
                }
            }
        }
    }

    /**
     * Sets every voxel in the inclusive clamped index box, without any per-point test.
     */
    public void fillRectangularStock(SparseVoxelGrid grid, double minXmm, double maxXmm,
                                    double minYmm, double maxYmm, double minZmm, double maxZmm) {
        int ix0 = grid.clampIndexX(minXmm);
        int ix1 = grid.clampIndexX(maxXmm);
        int iy0 = grid.clampIndexY(minYmm);
        int iy1 = grid.clampIndexY(maxYmm);
        int iz0 = grid.clampIndexZ(minZmm);
        int iz1 = grid.clampIndexZ(maxZmm);

        for (int yi = iy0; yi <= iy1; yi++) {
            for (int xi = ix0; xi <= ix1; xi++) {
                for (int zi = iz0; zi <= iz1; zi++) {
                    grid.setVoxel(xi, yi, zi, true);
                }
            }
        }
    }

    /**
     * Uses the same traversal as the box fill but clears voxels, and does not report how many were
     * already empty.
     */
    public void clearRectangularRegion(SparseVoxelGrid grid, double minXmm, double maxXmm,
                                       double minYmm, double maxYmm, double minZmm, double maxZmm) {
        int ix0 = grid.clampIndexX(minXmm);
        int ix1 = grid.clampIndexX(maxXmm);
        int iy0 = grid.clampIndexY(minYmm);
        int iy1 = grid.clampIndexY(maxYmm);
        int iz0 = grid.clampIndexZ(minZmm);
        int iz1 = grid.clampIndexZ(maxZmm);

        for (int yi = iy0; yi <= iy1; yi++) {
            for (int xi = ix0; xi <= ix1; xi++) {
                for (int zi = iz0; zi <= iz1; zi++) {
                    grid.setVoxel(xi, yi, zi, false);
                }
            }
        }
    }
}
