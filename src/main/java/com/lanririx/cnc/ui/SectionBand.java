/*
 * Models a slab between two parallel planes perpendicular to one axis, centred on center with
 * total width thickness. Points are tested by their coordinate on that axis, segments are reduced
 * to the fraction range lying inside, and triangle meshes are cut by clipping each triangle
 * against the lower plane, then the upper plane, and fanning what survives.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;

import java.util.ArrayList;
import java.util.List;

/**
 * One axis-aligned slab used for section mesh clipping and section motion filtering.
 */
public record SectionBand(Axis axis, double center, double thickness) {
    public enum Axis { X, Y, Z }

    /**
     * Rejects a missing axis, NaN or infinite values and zero or negative thickness, so min() is
     * always strictly below max().
     */
    public SectionBand {
        if (axis == null || !Double.isFinite(center)
                || !Double.isFinite(thickness) || thickness <= 0) {
            throw new IllegalArgumentException(
                    "A section needs an axis, finite center and positive thickness");
        }
    }

    public double min() { return center - thickness / 2.0; }
    public double max() { return center + thickness / 2.0; }

    /**
     * The point is indexed by axis ordinal, so it needs X, Y and Z entries; both boundaries count
     * as inside.
     */
    public boolean contains(double[] point) {
        return point[axis.ordinal()] >= min()
                && point[axis.ordinal()] <= max();
    }

    public double[] interval(double[] a, double[] b) {
        return interval(a, b, min(), max());
    }

    /**
     * Returns the fractions [start, end] of segment a to b that lie in [min, max], clamped to
     * 0..1, or null when none do. Example: axis values 0 to 10 with slab 2..4 give [0.2, 0.4];
     * from 10 to 0 the raw fractions 0.8 and 0.6 are swapped into [0.6, 0.8]. A segment flat on
     * the axis is either wholly inside ([0, 1]) or null.
     */
    static double[] interval(double[] a, double[] b, int axis, double min, double max) {
        double delta = b[axis] - a[axis];
        if (Math.abs(delta) < 1e-14) {
            return a[axis] >= min && a[axis] <= max ? new double[]{0.0, 1.0} : null;
        }
        double first = (min - a[axis]) / delta;
        double last = (max - a[axis]) / delta;
        double start = Math.max(0.0, Math.min(first, last));
        double end = Math.min(1.0, Math.max(first, last));
        return start <= end ? new double[]{start, end} : null;
    }

    private double[] interval(double[] a, double[] b, double min, double max) {
        return interval(a, b, axis.ordinal(), min, max);
    }

    /** Clips generated triangles exactly at the slab boundaries. */
    public RenderGeometry clip(RenderGeometry source) {
        if (source.topology() != RenderGeometry.Topology.TRIANGLES) {
            throw new IllegalArgumentException("Triangles required");
        }
        RenderGeometry.Builder result = RenderGeometry.builder(
                RenderGeometry.Topology.TRIANGLES);
        // Vertices are read in threes; each clipped polygon is convex and is fanned from its first
        // vertex, and an empty polygon adds nothing.
        for (int i = 0; i < source.vertexCount(); i += 3) {
            SectionTarget.checkCancelled();
            List<double[]> polygon = clipTriangle(
                    source.point(i), source.point(i + 1), source.point(i + 2));
            // The first vertex's normal serves every fan triangle, since clipping keeps them in
            // the original triangle's plane.
            double[] normal = {
                    source.normal(i, 0), source.normal(i, 1), source.normal(i, 2)};
            for (int v = 1; v + 1 < polygon.size(); v++) {
                result.triangle(polygon.get(0), polygon.get(v), polygon.get(v + 1), normal);
            }
        }
        return result.build();
    }

    List<double[]> clipTriangle(double[] a, double[] b, double[] c) {
        return plane(plane(List.of(a, b, c), min(), true), max(), false);
    }

    /**
     * One Sutherland–Hodgman pass, starting with the closing edge from the last point to the
     * first. Example with lower boundary 2 and axis values 0, 5, 5: the first vertex is dropped
     * and the result is a quadrilateral with two crossings at 2.
     */
    private List<double[]> plane(List<double[]> points, double boundary, boolean lower) {
        List<double[]> result = new ArrayList<>();
        if (points.isEmpty()) {
            return result;
        }
        double[] previous = points.get(points.size() - 1);
        boolean previousInside = lower
                ? previous[axis.ordinal()] >= boundary : previous[axis.ordinal()] <= boundary;
        for (double[] current : points) {
            boolean inside = lower
                    ? current[axis.ordinal()] >= boundary : current[axis.ordinal()] <= boundary;
            if (inside != previousInside) {
                double t = (boundary - previous[axis.ordinal()])
                        / (current[axis.ordinal()] - previous[axis.ordinal()]);
                double[] crossing = ToolpathUtilities.lerp(previous, current, t);
                // Snapped onto the boundary so rounding in lerp cannot leave the crossing just
                // outside the slab for the next pass.
                crossing[axis.ordinal()] = boundary;
                result.add(crossing);
            }
            if (inside) {
                result.add(current);
            }
            previous = current;
            previousInside = inside;
        }
        return result;
    }
}
