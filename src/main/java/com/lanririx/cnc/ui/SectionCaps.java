/*
 * Builds flat caps that close the holes a section cuts into a triangle mesh: one on the band's
 * lower plane facing -axis and one on its upper plane facing +axis. Each plane slices every
 * triangle into a 2D segment, then sweeps these upward along yAxis. Between consecutive segment
 * end heights it sorts the live segments by x and fills between alternate pairs with trapezoids,
 * each split into two triangles.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Closes the two model cuts created by an axis-aligned section. */
final class SectionCaps {
    /**
     * A slice segment with a holding the smaller yAxis value; x() interpolates its xAxis
     * coordinate at height y and needs a non-horizontal edge. Record equality compares arrays by
     * reference, so every Edge instance is distinct in the active set.
     */
    private record Edge(double[] a, double[] b) {
        double x(double y, int xAxis, int yAxis) {
            return a[xAxis] + (b[xAxis] - a[xAxis])
                    * (y - a[yAxis]) / (b[yAxis] - a[yAxis]);
        }
    }

    private SectionCaps() {
    }

    static RenderGeometry build(RenderGeometry source, SectionBand band) {
        RenderGeometry.Builder result = RenderGeometry.builder(
                RenderGeometry.Topology.TRIANGLES);
        plane(source, band.axis().ordinal(), band.min(), -1, result);
        plane(source, band.axis().ordinal(), band.max(), 1, result);
        return result.build();
    }

    private static void plane(RenderGeometry source, int axis, double coordinate,
                              int sign, RenderGeometry.Builder result) {
        // Cyclic choice of the two in-plane axes, so xAxis × yAxis points along +axis; Z gives X
        // and Y, X gives Y and Z.
        int xAxis = (axis + 1) % 3;
        int yAxis = (axis + 2) % 3;
        TreeMap<Double, List<Edge>> starts = new TreeMap<>();
        TreeMap<Double, List<Edge>> ends = new TreeMap<>();
        for (int i = 0; i < source.vertexCount(); i += 3) {
            SectionTarget.checkCancelled();
            List<double[]> crossings = new ArrayList<>(3);
            for (int e = 0; e < 3; e++) {
                double[] a = source.point(i + e);
                double[] b = source.point(i + (e + 1) % 3);
                // A half-open test (below versus at-or-above) counts a vertex lying on the plane
                // on one side only, so a triangle always yields zero or two crossings.
                if ((a[axis] < coordinate) != (b[axis] < coordinate)) {
                    double[] p = ToolpathUtilities.lerp(a, b,
                            (coordinate - a[axis]) / (b[axis] - a[axis]));
                    p[axis] = coordinate;
                    crossings.add(p);
                }
            }
            // Near-horizontal segments add no height to the sweep and would make x() divide by
            // almost zero, so they are dropped.
            if (crossings.size() != 2 || Math.abs(crossings.get(0)[yAxis]
                    - crossings.get(1)[yAxis]) < 0.0000000001) {
                continue;
            }
            Edge edge = crossings.get(0)[yAxis] < crossings.get(1)[yAxis]
                    ? new Edge(crossings.get(0), crossings.get(1))
                    : new Edge(crossings.get(1), crossings.get(0));
            starts.computeIfAbsent(edge.a[yAxis], ignored -> new ArrayList<>()).add(edge);
            ends.computeIfAbsent(edge.b[yAxis], ignored -> new ArrayList<>()).add(edge);
        }

        TreeSet<Double> events = new TreeSet<>(starts.keySet());
        events.addAll(ends.keySet());
        Set<Edge> active = new HashSet<>();
        Double previous = null;
        for (double y : events) {
            SectionTarget.checkCancelled();
            // Strips thinner than 1e-10 are skipped. Because active is updated only after the
            // strip is filled, it holds exactly the edges spanning previous..y.
            if (previous != null && y - previous > 0.0000000001) {
                double mid = (previous + y) / 2.0;
                List<Edge> sorted = new ArrayList<>(active);
                sorted.sort(Comparator.comparingDouble(
                        candidate -> candidate.x(mid, xAxis, yAxis)));
                // An odd count means an open contour at this height, so the strip is left unfilled
                // rather than paired wrongly.
                if (sorted.size() % 2 == 0) {
                    for (int e = 0; e + 1 < sorted.size(); e += 2) {
                        Edge left = sorted.get(e);
                        Edge right = sorted.get(e + 1);
                        double[] a = point(axis, coordinate, xAxis,
                                left.x(previous, xAxis, yAxis), yAxis, previous);
                        double[] b = point(axis, coordinate, xAxis,
                                right.x(previous, xAxis, yAxis), yAxis, previous);
                        double[] c = point(axis, coordinate, xAxis,
                                right.x(y, xAxis, yAxis), yAxis, y);
                        double[] dPoint = point(axis, coordinate, xAxis,
                                left.x(y, xAxis, yAxis), yAxis, y);
                        double[] normal = new double[3];
                        normal[axis] = sign;
                        // Left-to-right then upward winding is counter-clockwise in (xAxis, yAxis)
                        // and faces +axis; the lower cap reverses it to face -axis.
                        if (sign > 0) {
                            result.triangle(a, b, c, normal);
                            result.triangle(a, c, dPoint, normal);
                        } else {
                            result.triangle(a, c, b, normal);
                            result.triangle(a, dPoint, c, normal);
                        }
                    }
                }
            }
            // Ends are removed before starts are added, so an edge ending at y and one starting
            // there hand over cleanly.
            active.removeAll(ends.getOrDefault(y, List.of()));
            active.addAll(starts.getOrDefault(y, List.of()));
            previous = y;
        }
    }

    private static double[] point(int axis, double coordinate, int xAxis, double x,
                                  int yAxis, double y) {
        double[] p = new double[3];
        p[axis] = coordinate;
        p[xAxis] = x;
        p[yAxis] = y;
        return p;
    }
}
