/*
 * Models a cylindrical blank as a flat bit grid of cubic cells, with one bit per cell that is set
 * while the cell's center lies inside a cylinder whose axis runs along y from 0 to the stock
 * length. The constructor sizes and fills the grid. Callers map world coordinates to cell indices
 * with the clamp methods, remove material with clear and read it back with isSolid.
 * computeSurfacePoints samples solid cells that touch empty space or the grid edge, and
 * indexToPoint turns them back into coordinates.
 */
package com.lanririx.cnc.ui;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/** Compact in-memory voxel model of a cylindrical stock. */
public class VoxelStock {
    /**
     * nx and nz both count cells across the diameter, so the grid is square in x and z; ny counts
     * cells along the length.
     */
    private final int nx;
    private final int ny;
    private final int nz;
    private final double voxelSize;
    private final double radius;
    private final double length;
    private final BitSet occupancy;

    public VoxelStock(double stockDiameter, double stockLength, double voxelSize) {
        this.radius = stockDiameter / 2.0;
        this.length = stockLength;
        this.voxelSize = voxelSize;
        // Rounding up covers the whole diameter: for diameter 10 and voxel 3, nx is 4 and the grid
        // spans 12, so the outer column's centers sit at x = 5.5, outside the radius, and stay
        // empty.
        this.nx = (int) Math.ceil(stockDiameter / voxelSize);
        this.ny = (int) Math.ceil(stockLength / voxelSize);
        this.nz = nx;
        // One bit per cell, addressed through index().
        this.occupancy = new BitSet(nx * ny * nz);
        initializeCylinder();
    }

    private void initializeCylinder() {
        double radiusSquared = radius * radius;
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    double[] p = indexToPoint(i, j, k);
                    // A cell is stock or not as a whole, judged only by its center being within
                    // the radius of the y axis and inside the length.
                    boolean inside = p[1] >= 0 && p[1] <= length && (p[0] * p[0] + p[2] * p[2] <= radiusSquared);
                    if (inside) occupancy.set(index(i, j, k));
                }
            }
        }
    }

    /**
     * Indices are not range-checked here; the clamp methods give in-range indices from
     * coordinates.
     */
    public boolean isSolid(int i, int j, int k) {
        return occupancy.get(index(i, j, k));
    }

    public void clear(int i, int j, int k) {
        occupancy.clear(index(i, j, k));
    }

    /**
     * Returns the cell center, with x and z shifted by -radius so the axis sits at 0. For voxel 1
     * and radius 5, cell (0,0,0) maps to (-4.5, 0.5, -4.5).
     */
    public double[] indexToPoint(int i, int j, int k) {
        double x = -radius + (i + 0.5) * voxelSize;
        double y = (j + 0.5) * voxelSize;
        double z = -radius + (k + 0.5) * voxelSize;
        return new double[]{x, y, z};
    }

    /**
     * Inverse of indexToPoint by flooring, then clamped so coordinates beyond the stock map to the
     * nearest edge cell. For example, x = -radius - 3 gives 0.
     */
    public int clampX(double x) { return clamp((int) Math.floor((x + radius) / voxelSize), 0, nx - 1); }
    public int clampY(double y) { return clamp((int) Math.floor(y / voxelSize), 0, ny - 1); }
    public int clampZ(double z) { return clamp((int) Math.floor((z + radius) / voxelSize), 0, nz - 1); }

    public double[] getMinBounds() { return new double[]{-radius, 0, -radius}; }
    public double[] getMaxBounds() { return new double[]{radius, length, radius}; }
    public double getVoxelSize() { return voxelSize; }
    public double getRadius() { return radius; }
    public double getLength() { return length; }
    public int getNx() { return nx; }
    public int getNy() { return ny; }
    public int getNz() { return nz; }

    /** Extracts a bounded set of boundary voxel centers. */
    public List<double[]> computeSurfacePoints(int maxPoints) {
        List<double[]> points = new ArrayList<>(Math.min(maxPoints, 20000));
        // Each stride aims at about the cube root of maxPoints samples per axis: for nx 100 and
        // maxPoints 1000 the root is 10, so strideX is 10.
        int strideX = Math.max(1, (int) Math.ceil(nx / Math.cbrt(maxPoints)));
        int strideY = Math.max(1, (int) Math.ceil(ny / Math.cbrt(maxPoints)));
        int strideZ = Math.max(1, (int) Math.ceil(nz / Math.cbrt(maxPoints)));
        for (int i = 0; i < nx && points.size() < maxPoints; i += strideX) {
            for (int j = 0; j < ny && points.size() < maxPoints; j += strideY) {
                for (int k = 0; k < nz && points.size() < maxPoints; k += strideZ) {
                    if (isSurface(i, j, k)) {
                        points.add(indexToPoint(i, j, k));
                    }
                }
            }
        }
        // If the sparse pass found too few points, a full scan tops the list up until maxPoints is
        // reached.
        if (points.size() < maxPoints) {
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    for (int k = 0; k < nz; k++) {
                        if (i % strideX == 0 && j % strideY == 0 && k % strideZ == 0) continue;
                        if (isSurface(i, j, k)) {
                            points.add(indexToPoint(i, j, k));
                            if (points.size() >= maxPoints) return points;
                        }
                    }
                }
            }
        }
        return points;
    }

    /**
     * A surface cell is solid and has at least one of its six face neighbors empty or outside the
     * grid.
     */
    private boolean isSurface(int i, int j, int k) {
        if (!isSolid(i, j, k)) return false;
        int[][] neighbors = {{-1,0,0},{1,0,0},{0,-1,0},{0,1,0},{0,0,-1},{0,0,1}};
        for (int[] delta : neighbors) {
            int ni = i + delta[0], nj = j + delta[1], nk = k + delta[2];
            if (ni < 0 || nj < 0 || nk < 0 || ni >= nx || nj >= ny || nk >= nz) return true;
            if (!isSolid(ni, nj, nk)) return true;
        }
        return false;
    }

    /**
     * Row-major layout with k varying fastest, then j, then i.
     */
    private int index(int i, int j, int k) {
        return ((i * ny + j) * nz + k);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
