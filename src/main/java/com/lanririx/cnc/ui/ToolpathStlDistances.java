/*
 * Measures how close one tool move comes to an STL target held in a bounding volume hierarchy. It
 * gives a tip distance along the tip's path and, when a Flank is given, a distance for the
 * cutter's flank surface. measure takes square roots of both squared results, and the flank
 * distance is NaN without a Flank. Flank checks without rotation use a single swept-surface query.
 * Rotary flank checks sample poses, bound how fast the flank can move, and refine the most
 * promising interval first. All sampling loops check the thread's interrupt flag and throw
 * CancellationException.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlBvh;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CancellationException;

/**
 * Toolpath-to-STL distance calculations.
 */
final class ToolpathStlDistances {
    /**
     * Distances in millimetres; rotary is true when the move changes the rotary angle.
     */
    record Result(double tipMm, double flankMm, boolean rotary) {}

    private ToolpathStlDistances() {}

    static Result measure(StlBvh target, ToolPosition start, ToolPosition end,
                          Flank flank) {
        boolean rotary = start.axisRot != end.axisRot;
        double tip = tipSquared(target, start, end);
        double side = flank == null ? Double.NaN : flank.minimumSquared(target, start, end);
        return new Result(Math.sqrt(tip), Math.sqrt(side), rotary);
    }

    // A move without rotation is one chord; a rotary move gets more chords the
    // more its tip path curves, at most 256.
    private static double tipSquared(StlBvh target, ToolPosition start, ToolPosition end) {
        double omega = Math.abs(Math.toRadians(end.axisRot - start.axisRot));
        double radius = Math.max(Math.hypot(start.x, start.z), Math.hypot(end.x, end.z));
        double radialTravel = Math.hypot(end.x - start.x, end.z - start.z);
        double curvature = omega * omega * radius + 2 * omega * radialTravel;
        // Example: a 90 degree move at radius 10 with no radial travel has a curvature of about
        // 24.67. sqrt(24.67 / 0.032) rounds up to 28, which gives 56 chords.
        int chords = omega == 0 ? 1 : 2 * Math.max(1, Math.min(128, (int) Math.ceil(
                Math.sqrt(curvature / 0.032))));
        double[] previous = ToolpathProximityUtil.stockPointAt(start, end, 0.0);
        double best = Double.POSITIVE_INFINITY;
        // Each chord query gets the best squared distance so far as its limit, and the loop stops
        // once that reaches 0.
        for (int i = 1; i <= chords && best > 0; i++) {
            checkCancelled();
            double[] point = ToolpathProximityUtil.stockPointAt(start, end, i / (double) chords);
            best = target.closestSegmentDistanceSquared(previous, point, best);
            previous = point;
        }
        return best;
    }

    private static final double TIP_CHORD_ERROR_MM = 0.001;
    /**
     * Number of equal intervals sampled before any refinement.
     */
    private static final int INITIAL_ROTARY_INTERVALS = 10;
    /**
     * Cap on the number of poses sampled for one rotary move, the first 11 included.
     */
    private static final int MAX_ROTARY_FLANK_POSES = 65;
    /**
     * Refinement stops once no interval's lower bound is more than this below the best sample.
     */
    private static final double ROTARY_FLANK_TOLERANCE_MM = 0.01;
    private static final int MAX_TIP_CHORDS = 256;

    /**
     * A flank exists only for a bit whose maximum radius and flute length are both finite and
     * positive.
     */
    static boolean hasFlank(BitGeometry bit) {
        return bit != null && Double.isFinite(bit.getMaxRadiusMm()) && bit.getMaxRadiusMm() > 0
                && Double.isFinite(bit.getFluteLengthMm()) && bit.getFluteLengthMm() > 0;
    }

    static final class Flank {
        private final double[] localTriangles;
        /**
         * hypot of max radius and flute length, used as the distance from the tip to the farthest
         * flank point when bounding flank motion.
         */
        private final double reachFromTip;

        Flank(BitGeometry bit) {
            reachFromTip = Math.hypot(bit.getMaxRadiusMm(), bit.getFluteLengthMm());
            // Flattens the flank mesh vertices into x,y,z triples, so every nine values form one
            // triangle.
            List<float[]> vertices = ToolMeshBuilder.buildFlank(bit).getVertices();
            localTriangles = new double[vertices.size() * 3];
            for (int i = 0; i < vertices.size(); i++) {
                float[] vertex = vertices.get(i);
                for (int axis = 0; axis < 3; axis++) localTriangles[3 * i + axis] = vertex[axis];
            }
        }

        private double minimumSquared(StlBvh target, ToolPosition start, ToolPosition end) {
            double[] transformed = new double[localTriangles.length];
            // Without rotation every flank point moves by the same vector, so one swept-surface
            // query from the start pose covers the whole move.
            if (start.axisRot == end.axisRot) {
                double[] first = putAtPose(start, end, 0.0, transformed);
                double[] last = ToolpathProximityUtil.stockPointAt(start, end, 1.0);
                double[] travel = {
                        last[0] - first[0],
                        last[1] - first[1],
                        last[2] - first[2]};
                return target.closestSweptSurfaceDistanceSquared(
                        transformed, travel, Double.POSITIVE_INFINITY);
            }
            return rotaryMinimumSquared(target, start, end, transformed);
        }

        private record Interval(double from, double to, double first, double last,
                                double lower) {}

        private double rotaryMinimumSquared(StlBvh target, ToolPosition start,
                                            ToolPosition end, double[] transformed) {
            double omega = Math.abs(Math.toRadians(end.axisRot - start.axisRot));
            double radius = Math.max(Math.hypot(start.x, start.z), Math.hypot(end.x, end.z));
            double travel = Math.hypot(Math.hypot(end.x - start.x, end.y - start.y), end.z - start.z);
            // speed bounds how far any flank point moves per unit of t: the linear travel plus the
            // angle times the largest distance from the rotary axis.
            double speed = travel + omega * (radius + reachFromTip);
            PriorityQueue<Interval> pending = new PriorityQueue<>(
                    Comparator.comparingDouble(Interval::lower));
            // distanceAt returns plain, not squared, distances, so the result is squared at the
            // end.
            double previous = distanceAt(target, start, end, 0, transformed, Double.POSITIVE_INFINITY);
            double best = previous;
            for (int i = 1; i <= INITIAL_ROTARY_INTERVALS && best > 0; i++) {
                double t = i / (double) INITIAL_ROTARY_INTERVALS;
                double distance = distanceAt(target, start, end, t, transformed, best);
                pending.add(interval((i - 1) / (double) INITIAL_ROTARY_INTERVALS,
                        t, previous, distance, speed));
                previous = distance;
                best = Math.min(best, distance);
            }
            int samples = INITIAL_ROTARY_INTERVALS + 1;
            // The interval with the lowest lower bound is split at its middle. This repeats until
            // that bound is within the tolerance of the best sample or the pose cap is reached.
            while (samples < MAX_ROTARY_FLANK_POSES && !pending.isEmpty()) {
                Interval next = pending.remove();
                if (best - next.lower() <= ROTARY_FLANK_TOLERANCE_MM) break;
                double middle = (next.from() + next.to()) / 2;
                double distance = distanceAt(target, start, end, middle, transformed, best);
                samples++;
                best = Math.min(best, distance);
                pending.add(interval(next.from(), middle, next.first(), distance, speed));
                pending.add(interval(middle, next.to(), distance, next.last(), speed));
            }
            return best * best;
        }

        private static Interval interval(double from, double to, double first,
                                         double last, double speed) {
            // A point moving at most speed per unit t can't come closer than half of (first + last
            // - speed * width). Example: ends at 3 and 4 mm, speed 20 and width 0.1 give 2.5 mm.
            double lower = Math.max(0, (first + last - speed * (to - from)) / 2);
            return new Interval(from, to, first, last, lower);
        }

        /**
         * Places the flank at fraction t and queries the nearest surface, with the square of limit
         * as the cutoff.
         */
        private double distanceAt(StlBvh target, ToolPosition start,
                                  ToolPosition end, double t, double[] transformed,
                                  double limit) {
            checkCancelled();
            putAtPose(start, end, t, transformed);
            return Math.sqrt(target.closestSurfaceDistanceSquared(
                    transformed, limit * limit));
        }

        /**
         * Overwrites transformed with the flank rotated about the Y axis by the negated
         * interpolated angle and moved to the tip; Y is only translated. Returns the tip.
         */
        private double[] putAtPose(ToolPosition start, ToolPosition end,
                                   double t, double[] transformed) {
            double[] tip = ToolpathProximityUtil.stockPointAt(start, end, t);
            double radians = -Math.toRadians(ToolpathUtilities.lerpAngle(
                    start.axisRot, end.axisRot, t));
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);
            for (int i = 0; i < localTriangles.length; i += 3) {
                double x = localTriangles[i];
                double z = localTriangles[i + 2];
                transformed[i] = tip[0] + x * cos + z * sin;
                transformed[i + 1] = tip[1] + localTriangles[i + 1];
                transformed[i + 2] = tip[2] - x * sin + z * cos;
            }
            return tip;
        }
    }

    /**
     * isInterrupted leaves the flag set, so callers further up still see the interruption.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
    }
}
