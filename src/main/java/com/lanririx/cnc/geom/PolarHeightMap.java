/*
 * Builds a grid of axial rows by angle steps around a rotary axis that holds the largest radial
 * distance of an STL surface from that axis, and answers radius look-ups against it.
 * buildPolarHeightMap aligns every vertex, fits the axial extent to the model (cut to the stock
 * length when a stock is given), then clips each triangle to the slab of every row it reaches.
 * The clipped polygon is seen end-on along the axis, and each angle step it covers takes the
 * largest radius found at its corners and where its edges cross the step boundaries. Unsampled
 * cells keep NEGATIVE_INFINITY, which the look-ups report as NaN. Angles are in degrees, measured
 * as in ToolpathUtilities.angleForAxis, and any value is wrapped into [0, 360).
 */
package com.lanririx.cnc.geom;

import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.ToolpathUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Polar height grid of an STL around a rotary axis: the maximum radius of the surface in each
 * axial row and angle step.
 */
public class PolarHeightMap {
    /**
     * Row i covers [minY + i*resolution, minY + (i+1)*resolution) along the axis; maxY is the
     * fitted axial end, which can lie inside the last row.
     */
    private final double minY;
    private final double maxY;
    private final double resolution;
    /**
     * Angle step j covers [j*angleStepDeg, (j+1)*angleStepDeg); the steps close the full turn.
     */
    private final double angleStepDeg;
    /**
     * Indexed [row][angle step]; NEGATIVE_INFINITY marks a cell no triangle reached.
     */
    private final double[][] radius;
    private final double[] maxRadiusPerY;
    private boolean sampled;

    /**
     * Every cell and row maximum starts unsampled. The angle count is rounded from 360 /
     * angleStepDeg and the step is then taken as 360 divided by that count.
     */
    private PolarHeightMap(double minY, double maxY, double resolution, double angleStepDeg, int yCount) {
        int angleCount = Math.max(1, (int) Math.round(360.0 / angleStepDeg));
        this.minY = minY;
        this.maxY = maxY;
        this.resolution = resolution;
        this.angleStepDeg = 360.0 / angleCount;
        this.radius = new double[yCount][angleCount];
        this.maxRadiusPerY = new double[yCount];
        for (int yi = 0; yi < yCount; yi++) {
            Arrays.fill(radius[yi], Double.NEGATIVE_INFINITY);
            maxRadiusPerY[yi] = Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * One unsampled row at axial 0, so every look-up reports NaN and isEmpty is true.
     */
    private static PolarHeightMap empty(double resolution, double angleStepDeg) {
        return new PolarHeightMap(0.0, 0.0, resolution, angleStepDeg, 1);
    }

    /**
     * Vertices are read as consecutive triples, each triple one triangle, and transformed with
     * StlAlignmentUtil.apply using tailOffset. With a stock of positive length the axial extent is
     * cut to [0, length] for the X and Y axes, where the stock cylinder lies. Returns an empty map
     * for null or no vertices, a model that lies outside the stock, or when no triangle reaches
     * any cell.
     */
    public static PolarHeightMap buildPolarHeightMap(List<float[]> vertices,
                                                     double resolution,
                                                     double angleStepDeg,
                                                     StrategySlotConfig.RotaryAxis axis,
                                                     StlTransformSettings transformSettings,
                                                     double tailOffset,
                                                     StockDefinition stock) {
        if (vertices == null || vertices.isEmpty()) {
            return empty(resolution, angleStepDeg);
        }

        // Each point is stored as {axial, u, v}: the axial value and the two remaining
        // coordinates in the order angleForAxis reads them.
        double[][] points = new double[vertices.size()][];
        double minAxial = Double.POSITIVE_INFINITY;
        double maxAxial = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < vertices.size(); i++) {
            float[] t = StlAlignmentUtil.apply(vertices.get(i), transformSettings, tailOffset);
            points[i] = switch (axis) {
                case X -> new double[]{t[0], t[1], t[2]};
                case Y -> new double[]{t[1], t[0], t[2]};
                case Z -> new double[]{t[2], t[0], t[1]};
            };
            minAxial = Math.min(minAxial, points[i][0]);
            maxAxial = Math.max(maxAxial, points[i][0]);
        }

        // The stock cylinder runs from 0 to its length along the axis; material outside it does
        // not exist, so neither does the model surface there.
        if (stock != null && stock.getLengthMm() > 0 && axis != StrategySlotConfig.RotaryAxis.Z) {
            minAxial = Math.max(minAxial, 0.0);
            maxAxial = Math.min(maxAxial, stock.getLengthMm());
        }
        // Negated so NaN bounds are rejected too; a zero span still gets one row.
        if (!(maxAxial >= minAxial)) {
            return empty(resolution, angleStepDeg);
        }

        int yCount = Math.max(1, (int) Math.ceil((maxAxial - minAxial) / resolution));
        PolarHeightMap map = new PolarHeightMap(minAxial, maxAxial, resolution, angleStepDeg, yCount);

        for (int i = 0; i + 2 < points.length; i += 3) {
            double[] p0 = points[i];
            double[] p1 = points[i + 1];
            double[] p2 = points[i + 2];
            double tMin = Math.min(p0[0], Math.min(p1[0], p2[0]));
            double tMax = Math.max(p0[0], Math.max(p1[0], p2[0]));
            if (tMax < minAxial || tMin > maxAxial) {
                continue;
            }
            int yi0 = map.clampYIndex(tMin);
            int yi1 = map.clampYIndex(tMax);
            for (int yi = yi0; yi <= yi1; yi++) {
                // Slab bounds are inclusive, so a face lying exactly on a row boundary counts for
                // both rows; the last row ends at maxY.
                double lo = minAxial + yi * resolution;
                double hi = Math.min(lo + resolution, maxAxial);
                List<double[]> polygon = clipToSlab(List.of(p0, p1, p2), lo, hi);
                map.samplePolygon(yi, polygon);
            }
        }
        return map.sampled ? map : empty(resolution, angleStepDeg);
    }

    /**
     * True when no cell holds a sample.
     */
    public boolean isEmpty() {
        return !sampled;
    }

    public int getYCount() {
        return radius.length;
    }

    public int getAngleCount() {
        return radius[0].length;
    }

    public double getResolution() {
        return resolution;
    }

    public double getAngleStepDeg() {
        return angleStepDeg;
    }

    public double getMinY() {
        return minY;
    }

    /**
     * The fitted axial end of the model, not the end of the last row; callers treat axial values
     * beyond [getMinY, getMaxY] as off the model.
     */
    public double getMaxY() {
        return maxY;
    }

    /**
     * Positions beyond either end, and NaN, give the nearest edge row.
     */
    public int clampYIndex(double axial) {
        int idx = (int) Math.floor((axial - minY) / resolution);
        return Math.max(0, Math.min(idx, getYCount() - 1));
    }

    /**
     * The exact cell holding angleDeg in row yIndex, or NaN when no triangle reached it.
     */
    public double getRadiusAt(int yIndex, double angleDeg) {
        return valueOf(radius[yIndex][angleIndex(angleDeg)]);
    }

    /**
     * The exact cell, or when it is unsampled the largest of its eight neighbours (angles wrap
     * around the turn, rows stop at the ends). NaN when none of them is sampled.
     */
    public double getRadiusAtOrAdjacent(int yIndex, double angleDeg) {
        int ai = angleIndex(angleDeg);
        double r = radius[yIndex][ai];
        if (r != Double.NEGATIVE_INFINITY) {
            return r;
        }
        int angleCount = getAngleCount();
        for (int yi = Math.max(0, yIndex - 1); yi <= Math.min(getYCount() - 1, yIndex + 1); yi++) {
            for (int da = -1; da <= 1; da++) {
                r = Math.max(r, radius[yi][Math.floorMod(ai + da, angleCount)]);
            }
        }
        return valueOf(r);
    }

    /**
     * The exact cell, or else the nearest sampled cell by angle in the nearest row that has any
     * sample; at equal distance the larger radius wins. NaN only for a map with no sample.
     */
    public double getRadiusAtOrNearest(int yIndex, double angleDeg) {
        int ai = angleIndex(angleDeg);
        if (radius[yIndex][ai] != Double.NEGATIVE_INFINITY) {
            return radius[yIndex][ai];
        }
        int yCount = getYCount();
        int angleCount = getAngleCount();
        for (int dy = 0; dy < yCount; dy++) {
            double best = Double.NEGATIVE_INFINITY;
            for (int yi : new int[]{yIndex - dy, yIndex + dy}) {
                if (yi < 0 || yi >= yCount || maxRadiusPerY[yi] == Double.NEGATIVE_INFINITY) {
                    continue;
                }
                // The row has a sample, so the search ends at the first angular distance that
                // reaches one.
                for (int da = 0; da <= angleCount / 2; da++) {
                    double r = Math.max(radius[yi][Math.floorMod(ai - da, angleCount)],
                            radius[yi][Math.floorMod(ai + da, angleCount)]);
                    if (r != Double.NEGATIVE_INFINITY) {
                        best = Math.max(best, r);
                        break;
                    }
                }
            }
            if (best != Double.NEGATIVE_INFINITY) {
                return best;
            }
        }
        return Double.NaN;
    }

    /**
     * The largest radius over all angle steps of the row, or NaN for a row with no sample.
     */
    public double getMaxRadiusForY(int yIndex) {
        return valueOf(maxRadiusPerY[yIndex]);
    }

    /**
     * Only ever raises a cell; indices must lie inside the grid.
     */
    private void update(int yIndex, int angleIndex, double r) {
        if (r > radius[yIndex][angleIndex]) {
            radius[yIndex][angleIndex] = r;
        }
        if (r > maxRadiusPerY[yIndex]) {
            maxRadiusPerY[yIndex] = r;
        }
        sampled = true;
    }

    /**
     * Radius is a convex function of position, so its maximum over the polygon inside one angle
     * step lies at a corner of that intersection: a polygon corner inside the step, or a point
     * where a polygon edge crosses one of the step's boundary rays.
     */
    private void samplePolygon(int yIndex, List<double[]> polygon) {
        int n = polygon.size();
        int angleCount = getAngleCount();
        for (int k = 0; k < n; k++) {
            double[] a = polygon.get(k);
            double[] b = polygon.get((k + 1) % n);
            double ra = Math.hypot(a[1], a[2]);
            double rb = Math.hypot(b[1], b[2]);
            double angleA = Math.toDegrees(Math.atan2(a[2], a[1]));
            int ia = angleIndex(angleA);
            update(yIndex, ia, ra);
            double delta = ToolpathUtilities.shortestAngleDelta(angleA, Math.toDegrees(Math.atan2(b[2], b[1])));
            // An edge from a point on the axis, or through it, only meets the directions of its
            // ends, whose steps the corners already fill.
            if (ra < 1e-12 || rb < 1e-12 || Math.abs(delta) >= 180.0) {
                continue;
            }
            int ib = angleIndex(angleA + delta);
            // Number of step boundaries the edge sweeps over, turning toward increasing angle
            // when delta is positive.
            int steps = delta > 0 ? Math.floorMod(ib - ia, angleCount) : Math.floorMod(ia - ib, angleCount);
            for (int s = 0; s < steps; s++) {
                // The boundary ray between step `before` and the step after it.
                int before = delta > 0 ? Math.floorMod(ia + s, angleCount) : Math.floorMod(ia - s - 1, angleCount);
                double theta = Math.toRadians((before + 1) * angleStepDeg);
                double cu = Math.cos(theta);
                double cv = Math.sin(theta);
                // Solves cross(ray, a + t (b - a)) = 0 for the point where the edge meets the ray.
                double ca = cu * a[2] - cv * a[1];
                double cb = cu * b[2] - cv * b[1];
                double t = Math.max(0.0, Math.min(1.0, ca / (ca - cb)));
                double r = Math.hypot(a[1] + t * (b[1] - a[1]), a[2] + t * (b[2] - a[2]));
                update(yIndex, before, r);
                update(yIndex, Math.floorMod(before + 1, angleCount), r);
            }
        }
    }

    /**
     * Clips a polygon of {axial, u, v} points to lo <= axial <= hi (Sutherland-Hodgman against
     * both planes in turn).
     */
    private static List<double[]> clipToSlab(List<double[]> polygon, double lo, double hi) {
        return clipAxial(clipAxial(polygon, lo, 1.0), hi, -1.0);
    }

    /**
     * Keeps the part with sign * (axial - limit) >= 0, inserting the crossing point on every edge
     * that changes side.
     */
    private static List<double[]> clipAxial(List<double[]> polygon, double limit, double sign) {
        List<double[]> out = new ArrayList<>(polygon.size() + 2);
        int n = polygon.size();
        for (int k = 0; k < n; k++) {
            double[] a = polygon.get(k);
            double[] b = polygon.get((k + 1) % n);
            double da = sign * (a[0] - limit);
            double db = sign * (b[0] - limit);
            if (da >= 0) {
                out.add(a);
            }
            if ((da >= 0) != (db >= 0)) {
                double t = da / (da - db);
                out.add(new double[]{limit, a[1] + t * (b[1] - a[1]), a[2] + t * (b[2] - a[2])});
            }
        }
        return out;
    }

    /**
     * Wraps the angle into [0, 360) and picks its step; the clamp covers rounding that would give
     * the step count itself.
     */
    private int angleIndex(double angleDeg) {
        int idx = (int) Math.floor(ToolpathUtilities.normalizeAngle(angleDeg) / angleStepDeg);
        return Math.max(0, Math.min(idx, getAngleCount() - 1));
    }

    private static double valueOf(double r) {
        return r == Double.NEGATIVE_INFINITY ? Double.NaN : r;
    }
}
