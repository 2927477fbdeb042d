/*
 * Builds a regular XY grid of surface heights from a triangle list, after alignment and a rotation
 * about a rotary axis, and answers clearance queries against that grid. buildHeightMap transforms
 * every vertex and fits the grid bounds, taking them from the stock footprint when one is given.
 * It then samples each triangle at cell centres and feeds each height to update, which tracks the
 * per-cell max and min plus running per-column and per-row maxima. Unsampled cells keep infinite
 * sentinels that the accessors report as NaN, and an empty map is flagged by NaN in cell (0,0).
 * setMaxZ rewrites a cell and rescans its column and row, while optimalSafeHeight scans cells
 * inside a corridor around a straight move.
 */
package com.lanririx.cnc.geom;

import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;

import java.util.List;

/**
 * Height grid of an STL for a given rotation angle. The grid stores the maximum and minimum Z
 * coordinate of the STL at each XY sample within the placed stock region.
 */
public class HeightMap {
    /**
     * Grid origin and cell size: cell i covers [minX + i*resolution, minX + (i+1)*resolution), and
     * its sample point is that interval's centre.
     */
    private final double minX;
    private final double minY;
    private final double resolution;
    /**
     * Indexed [x][y]; NEGATIVE_INFINITY marks a cell no triangle sample reached.
     */
    private final double[][] maxZ;
    private final double[][] minZData;   // lowest surface Z per cell
    /**
     * maxZPerY[yi] is the maximum of maxZ over all x at that row, and maxZPerX the maximum over
     * all y at that column; update and setMaxZ keep both in step with maxZ.
     */
    private final double[] maxZPerY;
    private final double[] maxZPerX;

    /**
     * Fills max arrays with NEGATIVE_INFINITY and minZData with POSITIVE_INFINITY so the first
     * update always wins both comparisons. xCount must be at least 1 because yCount() reads
     * maxZ[0].
     */
    public HeightMap(double minX, double minY, double resolution, int xCount, int yCount) {
        this.minX = minX;
        this.minY = minY;
        this.resolution = resolution;
        this.maxZ = new double[xCount][yCount];
        this.minZData = new double[xCount][yCount];
        this.maxZPerY = new double[yCount];
        this.maxZPerX = new double[xCount];
        for (int xi = 0; xi < xCount; xi++) {
            this.maxZPerX[xi] = Double.NEGATIVE_INFINITY;
            for (int yi = 0; yi < yCount; yi++) {
                this.maxZ[xi][yi] = Double.NEGATIVE_INFINITY;
                this.minZData[xi][yi] = Double.POSITIVE_INFINITY;
            }
        }
        for (int yi = 0; yi < yCount; yi++) {
            this.maxZPerY[yi] = Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * A 1x1 grid whose maxZ[0][0] is NaN; isEmpty tests only that cell. maxZPerX[0] and minZData
     * stay at their sentinels, so maxZForX(0) and minZAt(0,0) also report NaN.
     */
    public static HeightMap empty(double resolution) {
        HeightMap map = new HeightMap(0, 0, resolution, 1, 1);
        map.maxZ[0][0] = Double.NaN;
        map.maxZPerY[0] = Double.NaN;
        return map;
    }

    /**
     * Copies every array element into freshly allocated arrays, so later update or setMaxZ calls
     * on the copy leave the source unchanged. The NaN empty flag is carried over with maxZ.
     */
    public static HeightMap copyOf(HeightMap source) {
        if (source == null) {
            throw new IllegalArgumentException("source must not be null");
        }
        HeightMap copy = new HeightMap(source.minX, source.minY, source.resolution, source.xCount(), source.yCount());
        for (int xi = 0; xi < source.xCount(); xi++) {
            for (int yi = 0; yi < source.yCount(); yi++) {
                copy.maxZ[xi][yi] = source.maxZ[xi][yi];
                copy.minZData[xi][yi] = source.minZData[xi][yi];
            }
        }
        for (int xi = 0; xi < source.xCount(); xi++) {
            copy.maxZPerX[xi] = source.maxZPerX[xi];
        }
        for (int yi = 0; yi < source.yCount(); yi++) {
            copy.maxZPerY[yi] = source.maxZPerY[yi];
        }
        return copy;
    }

    /**
     * Vertices are read as consecutive triples, each triple one triangle. Leftover vertices after
     * the last full triple still widen the bounds but are never rasterized. Returns an empty map
     * for null or no vertices, degenerate bounds, or when no cell centre falls inside any
     * triangle.
     */
    public static HeightMap buildHeightMap(List<float[]> vertices,
                                           double resolution,
                                           StrategySlotConfig.RotaryAxis axis,
                                           StlTransformSettings transformSettings,
                                           double tailOffset,
                                           double angleDeg,
                                           StockDefinition stock) {
        if (vertices == null || vertices.isEmpty()) {
            return empty(resolution);
        }

        // XY bounds of the rotated vertices.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        // Precompute transformed vertices for this angle.
        double[][] transformedVertices = new double[vertices.size()][3];
        // Each vertex is aligned and rotated once up front, because the raster loop below reads
        // each one again for bounds and interpolation.
        for (int i = 0; i < vertices.size(); i++) {
            float[] raw = vertices.get(i);
            float[] transformed = StlAlignmentUtil.apply(raw, transformSettings, tailOffset);
            double[] rotated = rotatePointForAxis(axis, new double[]{transformed[0], transformed[1], transformed[2]}, angleDeg);
            transformedVertices[i][0] = rotated[0];
            transformedVertices[i][1] = rotated[1];
            transformedVertices[i][2] = rotated[2];
            minX = Math.min(minX, rotated[0]);
            minY = Math.min(minY, rotated[1]);
            maxX = Math.max(maxX, rotated[0]);
            maxY = Math.max(maxY, rotated[1]);
        }

        // Fit envelope to the axis-specific stock footprint.
        if (stock != null && stock.getRadiusMm() > 0) {
            double r = stock.getRadiusMm();
            if (axis == StrategySlotConfig.RotaryAxis.Y) {
                minX = -r;
                maxX = r;
                if (stock.getLengthMm() > 0) {
                    // Cylinder length runs along Y.
                    minY = 0;
                    maxY = stock.getLengthMm();
                }
            } else if (axis == StrategySlotConfig.RotaryAxis.X) {
                if (stock.getLengthMm() > 0) {
                    minX = 0;
                    maxX = stock.getLengthMm();
                }
                // For X-axis, Y is the radial dimension.
                minY = -r;
                maxY = r;
            } else {
                // Z-axis rotary: circular footprint centered at the origin.
                minX = -r;
                maxX = r;
                minY = -r;
                maxY = r;
            }
        }

        // Written in negated form so NaN bounds are rejected too. A mesh whose vertices all share
        // one X value gives maxX == minX and ends up here unless stock bounds replace it.
        if (!(maxX > minX && maxY > minY)) {
            // Degenerate bounds: return an empty structure.
            return empty(resolution);
        }

        // ceil rounds the span up to whole cells: a 10.2 mm span at 0.5 mm resolution gives
        // ceil(20.4) = 21 cells covering 10.5 mm, so getMaxX lies 0.3 mm past maxX.
        int xCount = Math.max(1, (int) Math.ceil((maxX - minX) / resolution));
        int yCount = Math.max(1, (int) Math.ceil((maxY - minY) / resolution));

        HeightMap map = new HeightMap(minX, minY, resolution, xCount, yCount);

        // Rasterize each triangle into the grid
        boolean usedTri = false;
        for (int i = 0; i + 2 < transformedVertices.length; i += 3) {
            double[] p0 = transformedVertices[i];
            double[] p1 = transformedVertices[i+1];
            double[] p2 = transformedVertices[i+2];

            // AABB of triangle
            double tMinX = Math.min(p0[0], Math.min(p1[0], p2[0]));
            double tMaxX = Math.max(p0[0], Math.max(p1[0], p2[0]));
            double tMinY = Math.min(p0[1], Math.min(p1[1], p2[1]));
            double tMaxY = Math.max(p0[1], Math.max(p1[1], p2[1]));

            // Cell range under the triangle's XY box, clamped below so triangles extending past a
            // stock-fitted boundary only visit edge cells, where the inside test still decides.
            int xi0 = (int) Math.floor((tMinX - minX) / resolution);
            int xi1 = (int) Math.floor((tMaxX - minX) / resolution);
            int yi0 = (int) Math.floor((tMinY - minY) / resolution);
            int yi1 = (int) Math.floor((tMaxY - minY) / resolution);

            xi0 = Math.max(0, Math.min(xi0, xCount - 1));
            xi1 = Math.max(0, Math.min(xi1, xCount - 1));
            yi0 = Math.max(0, Math.min(yi0, yCount - 1));
            yi1 = Math.max(0, Math.min(yi1, yCount - 1));

            // Twice the signed XY area of the triangle. A value near zero means the triangle is
            // vertical or degenerate in XY, so no barycentric weights exist and it is skipped.
            double denom = (p1[1] - p2[1]) * (p0[0] - p2[0]) + (p2[0] - p1[0]) * (p0[1] - p2[1]);
            if (Math.abs(denom) < 1e-12) continue;

            for (int xi = xi0; xi <= xi1; xi++) {
                // Samples are taken at cell centres, the same points xForIndex and yForIndex
                // return.
                double x = minX + (xi + 0.5) * resolution;
                for (int yi = yi0; yi <= yi1; yi++) {
                    double y = minY + (yi + 0.5) * resolution;

                    // Barycentric weights of the centre in the projected triangle; at p0 itself
                    // they are w0 = 1 and w1 = w2 = 0, giving z = p0[2].
                    double w0 = ((p1[1] - p2[1]) * (x - p2[0]) + (p2[0] - p1[0]) * (y - p2[1])) / denom;
                    double w1 = ((p2[1] - p0[1]) * (x - p2[0]) + (p0[0] - p2[0]) * (y - p2[1])) / denom;
                    double w2 = 1.0 - w0 - w1;

                    // The small negative tolerance lets centres lying exactly on a shared edge
                    // count for both adjacent triangles instead of neither.
                    if (w0 < -1e-6 || w1 < -1e-6 || w2 < -1e-6) continue;

                    double z = w0 * p0[2] + w1 * p1[2] + w2 * p2[2];
                    map.update(xi, yi, z);
                    usedTri = true;
                }
            }
        }

        // If the interpolation found no grid samples, return an empty structure.
        if (!usedTri) {
            return empty(resolution);
        }

        return map;
    }

    /**
     * Only the NaN flag set by empty() counts. A built map whose cell (0,0) was never sampled
     * holds NEGATIVE_INFINITY there and is not empty.
     */
    public boolean isEmpty() {
        return Double.isNaN(maxZ[0][0]);
    }

    public int xCount() {
        return maxZ.length;
    }

    public int yCount() {
        return maxZ[0].length;
    }

    public double getResolution() {
        return resolution;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    /**
     * Extent of the whole grid, which can exceed the fitted bound because the cell count was
     * rounded up.
     */
    public double getMaxX() {
        return minX + xCount() * resolution;
    }

    public double getMaxY() {
        return minY + yCount() * resolution;
    }

    public double xForIndex(int xIndex) {
        return minX + (xIndex + 0.5) * resolution;
    }

    public double yForIndex(int yIndex) {
        return minY + (yIndex + 0.5) * resolution;
    }

    /**
     * Out-of-range coordinates clamp to the edge cell, so the result alone cannot tell a caller
     * the point was outside the grid.
     */
    public int xIndexFor(double x) {
        int idx = (int) Math.floor((x - minX) / resolution);
        return clamp(idx, 0, xCount() - 1);
    }

    public int yIndexFor(double y) {
        int idx = (int) Math.floor((y - minY) / resolution);
        return clamp(idx, 0, yCount() - 1);
    }

    public double xEdgeForIndex(int xIndex) {
        return minX + xIndex * resolution;
    }

    public double yEdgeForIndex(int yIndex) {
        return minY + yIndex * resolution;
    }

    /**
     * Only ever raises maxima and lowers minima, with no bounds check; indices must lie inside the
     * grid.
     */
    public void update(int xIndex, int yIndex, double z) {
        if (z > maxZ[xIndex][yIndex]) {
            maxZ[xIndex][yIndex] = z;
        }
        if (z < minZData[xIndex][yIndex]) {
            minZData[xIndex][yIndex] = z;
        }
        if (z > maxZPerY[yIndex]) {
            maxZPerY[yIndex] = z;
        }
        if (z > maxZPerX[xIndex]) {
            maxZPerX[xIndex] = z;
        }
    }

    /**
     * Unlike update this may lower a cell, so the column and row maxima are rebuilt by full scans
     * rather than compared. minZData is left untouched.
     */
    public void setMaxZ(int xIndex, int yIndex, double z) {
        maxZ[xIndex][yIndex] = z;
        recomputeMaxForX(xIndex);
        recomputeMaxForY(yIndex);
    }

    /**
     * Converts the unsampled sentinel to NaN; the accessors below do the same for their own
     * sentinels.
     */
    public double maxZAt(int xIndex, int yIndex) {
        double z = maxZ[xIndex][yIndex];
        return z == Double.NEGATIVE_INFINITY ? Double.NaN : z;
    }

    public double minZAt(int xIndex, int yIndex) {
        double z = minZData[xIndex][yIndex];
        return z == Double.POSITIVE_INFINITY ? Double.NaN : z;
    }

    public double maxZForX(int xIndex) {
        double z = maxZPerX[xIndex];
        return z == Double.NEGATIVE_INFINITY ? Double.NaN : z;
    }

    public double maxZForY(int yIndex) {
        double z = maxZPerY[yIndex];
        return z == Double.NEGATIVE_INFINITY ? Double.NaN : z;
    }

    /**
     * Returns the minimum absolute Z that a retract/transit move between two surface points
     * must clear. Scans every heightmap cell whose centre lies within a corridor around the
     * straight-line path and returns {@code max(maxZ[cell]) + verticalMargin}.
     *
     * <p>The corridor radius is {@code toolRadius + radialMargin}.
     *
     * @param x0             start X
     * @param y0             start Y
     * @param x1             end X
     * @param y1             end Y
     * @param toolRadius     tool radius (mm)
     * @param radialMargin   extra radial clearance added to toolRadius for the corridor width
     * @param verticalMargin Z gap above the local peak surface height (mm)
     * @return minimum safe retract Z, or {@link Double#NaN} when the path is entirely outside
     *         the heightmap envelope or the heightmap is empty
     */
    public double optimalSafeHeight(double x0, double y0, double x1, double y1,
                                    double toolRadius, double radialMargin, double verticalMargin) {
        if (isEmpty()) {
            return Double.NaN;
        }
        // Corridor cross-section is a disc of this radius swept along the segment.
        double corridorRadius = toolRadius + radialMargin;

        double dx    = x1 - x0;
        double dy    = y1 - y0;
        double segLenSq = dx * dx + dy * dy;

        // Bounding box of the corridor (tool outer edge) for a fast reject of paths outside the grid.
        double bboxMinX = Math.min(x0, x1) - corridorRadius;
        double bboxMaxX = Math.max(x0, x1) + corridorRadius;
        double bboxMinY = Math.min(y0, y1) - corridorRadius;
        double bboxMaxY = Math.max(y0, y1) + corridorRadius;

        // If the entire bounding box is outside the grid, treat as no-surface
        double gridMaxX = minX + xCount() * resolution;
        double gridMaxY = minY + yCount() * resolution;
        // Quick reject: a bounding box entirely off the grid cannot touch any cell.
        if (bboxMaxX < minX || bboxMinX > gridMaxX || bboxMaxY < minY || bboxMinY > gridMaxY) {
            return Double.NaN; // path is purely outside terrain -> no surface constraints
        }

        // The box may overhang the grid, so its cell range is clamped to valid indices.
        int xi0 = clamp((int) Math.floor((bboxMinX - minX) / resolution), 0, xCount() - 1);
        int xi1 = clamp((int) Math.floor((bboxMaxX - minX) / resolution), 0, xCount() - 1);
        int yi0 = clamp((int) Math.floor((bboxMinY - minY) / resolution), 0, yCount() - 1);
        int yi1 = clamp((int) Math.floor((bboxMaxY - minY) / resolution), 0, yCount() - 1);

        double corridorRadiusSq = corridorRadius * corridorRadius;
        double maxSurfaceZ = Double.NaN;
        boolean anyCellInCorridor = false;
        for (int xi = xi0; xi <= xi1; xi++) {
            double cx = xForIndex(xi);
            for (int yi = yi0; yi <= yi1; yi++) {
                double cy = yForIndex(yi);

                // Check whether this cell centre lies within the corridor around the line segment.
                double distSq;
                // Below this squared length the direction is unusable for projection and the
                // distance is taken to the start point.
                if (segLenSq < 1e-18) {
                    // Zero-length path — treat as a point query.
                    double pcx = cx - x0;
                    double pcy = cy - y0;
                    distSq = pcx * pcx + pcy * pcy;
                } else {
                    // t is the projection parameter clamped to [0,1], giving round end caps. For
                    // segment (0,0)-(10,0) and centre (12,1), t = 1.2 clamps to 1, the projection
                    // is (10,0) and distSq = 5.
                    double t = ((cx - x0) * dx + (cy - y0) * dy) / segLenSq;
                    t = Math.max(0.0, Math.min(1.0, t));
                    double projX = x0 + t * dx;
                    double projY = y0 + t * dy;
                    double ex = cx - projX;
                    double ey = cy - projY;
                    distSq = ex * ex + ey * ey;
                }
                // Squared distances are compared so no square root is needed. A corridor narrower
                // than half a cell can miss every centre and then yields NaN even over the grid.
                if (distSq > corridorRadiusSq) continue;

                anyCellInCorridor = true;
                double z = maxZ[xi][yi];
                // Unsampled cells are skipped so their sentinel never becomes the peak.
                if (z != Double.NEGATIVE_INFINITY && (Double.isNaN(maxSurfaceZ) || z > maxSurfaceZ)) {
                    maxSurfaceZ = z;
                }
            }
        }

        if (Double.isNaN(maxSurfaceZ)) {
            // The corridor covers grid cells but none of them holds a surface sample.
            // Fall back to surfaceZ = 0 + verticalMargin.
            return anyCellInCorridor ? verticalMargin : Double.NaN;
        }
        return maxSurfaceZ + verticalMargin;
    }

    /**
     * Math.max leaves NEGATIVE_INFINITY when the column has no samples, and any NaN cell makes the
     * result NaN.
     */
    private void recomputeMaxForX(int xIndex) {
        double max = Double.NEGATIVE_INFINITY;
        for (int y = 0; y < yCount(); y++) {
            max = Math.max(max, maxZ[xIndex][y]);
        }
        maxZPerX[xIndex] = max;
    }

    private void recomputeMaxForY(int yIndex) {
        double max = Double.NEGATIVE_INFINITY;
        for (int x = 0; x < xCount(); x++) {
            max = Math.max(max, maxZ[x][yIndex]);
        }
        maxZPerY[yIndex] = max;
    }

    private int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Rotates p by angleDeg about the given axis using the standard right-handed rotation matrix.
     * For example, 90 degrees about Z takes (1,0,z) to about (0,1,z). A null axis makes the switch
     * throw NullPointerException.
     */
    private static double[] rotatePointForAxis(StrategySlotConfig.RotaryAxis axis, double[] p, double angleDeg) {
        double rad = Math.toRadians(angleDeg);
        double cosA = Math.cos(rad);
        double sinA = Math.sin(rad);

        return switch (axis) {
            case X -> new double[]{
                p[0],
                p[1] * cosA - p[2] * sinA,
                p[1] * sinA + p[2] * cosA
            };
            case Y -> new double[]{
                p[0] * cosA + p[2] * sinA,
                p[1],
                -p[0] * sinA + p[2] * cosA
            };
            case Z -> new double[]{
                p[0] * cosA - p[1] * sinA,
                p[0] * sinA + p[1] * cosA,
                p[2]
            };
        };
    }
}
