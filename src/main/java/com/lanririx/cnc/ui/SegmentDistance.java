/*
 * Computes a lower and an upper bound on the closest approach between two tool motions, where each
 * motion runs between two ToolPositions and the rotary axis may turn, and narrows them until they
 * differ by at most TOLERANCE_MM. On a parameter interval, each motion is replaced by its straight
 * chord plus a bound on how far the true path can stray from it. Chord distance minus those bounds
 * gives a lower limit, and sampling the true paths gives the best distance found. minimum runs a
 * best-first search over interval pairs, and one Search instance keeps the best sample across all
 * of them.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.CancellationException;

/**
 * Conservative minimum between two toolpath segments.
 */
final class SegmentDistance {
    /**
     * Allowed gap between the best sampled distance and the proven lower limit; the precision
     * checks in Motion and Search reserve fractions of it for rounding.
     */
    static final double TOLERANCE_MM = 0.0005;
    /**
     * Default number of pair expansions minimum performs before it gives up with an
     * IllegalStateException.
     */
    private static final int MAX_NODES = 200_000;

    record Point(double x, double y, double z) {
        double[] array() { return new double[] { x, y, z }; }
    }

    /**
     * distance is the best sampled separation, error is how far the true minimum could lie below
     * it, the times are motion fractions in [0, 1], and the points are where the two motions were
     * sampled.
     */
    record Result(double distance, double error,
                  double firstTime, double secondTime,
                  Point first, Point second) {}

    /** Motion between two tool positions, with a bound on its deviation from a straight chord. */
    private static final class Motion {
        private final ToolPosition start;
        private final ToolPosition end;
        private final double curvature;
        private final double roundoff;

        Motion(ToolPosition a, ToolPosition b) {
            start = new ToolPosition(a);
            end = new ToolPosition(b);
            for (ToolPosition p : new ToolPosition[] { a, b }) {
                if (!Double.isFinite(p.x) || !Double.isFinite(p.y)
                        || !Double.isFinite(p.z) || !Double.isFinite(p.axisRot)) {
                    throw new IllegalArgumentException("Non-finite motion");
                }
            }
            // Sweep of the rotary axis in radians; with the distance from the rotation axis and
            // the x-z travel it gives a bound treated as the path's second derivative, so
            // curvature times squared width over 8 bounds chord deviation. Example: a 90 degree
            // sweep at radius 10 with no x-z travel gives about 2.467 * 10 = 24.67, so the
            // interval [0, 1] may stray 3.08 and each half 0.77.
            double delta = Math.toRadians(Math.abs(b.axisRot - a.axisRot));
            double radius = Math.max(Math.hypot(a.x, a.z), Math.hypot(b.x, b.z));
            curvature = delta * delta * radius + 2 * delta * Math.hypot(b.x - a.x, b.z - a.z);
            if (!Double.isFinite(curvature)) {
                throw new IllegalArgumentException("Motion exceeds distance range");
            }
            // Rounding in the rotation grows with the largest angle handled and with radius; the
            // motion is refused when that rounding would use more than an eighth of TOLERANCE_MM.
            double diameter = Math.toRadians(Math.max(Math.abs(a.axisRot), Math.abs(b.axisRot))) + delta;
            roundoff = 128 * Math.ulp(Math.max(1, diameter)) * radius;
            if (!Double.isFinite(roundoff) || roundoff > 0.125 * TOLERANCE_MM) {
                throw new IllegalArgumentException("Rotation exceeds distance precision");
            }
        }
        /**
         * Position along the motion at fraction f, where 0 is the start and 1 the end.
         */
        Point at(double f) {
            double[] p = ToolpathProximityUtil.stockPointAt(start, end, f);
            return new Point(p[0], p[1], p[2]);
        }
        /**
         * The error is the chord-deviation bound for width to - from, so halving an interval
         * quarters it.
         */
        Interval interval(double from, double to) {
            return new Interval(from, to, at(from), at(to),
                    curvature * (to - from) * (to - from) / 8.0);
        }
    }

    /**
     * One instance is shared by every pair, so the best sample, and with it the upper bound,
     * tightens across the whole search.
     */
    private static final class Search {
        private final Motion a;
        private final Motion b;
        private Result best;
        Search(Motion a, Motion b) { this.a = a; this.b = b; }
        Pair pair(Interval first, Interval second) {
            // Closest points between the two chords, mapped back from chord fractions to motion
            // fractions, give a promising place to sample the true paths.
            Closest c = closest(first.first(), first.last(), second.first(), second.last());
            double fs = first.from() + c.s() * (first.to() - first.from());
            double ft = second.from() + c.t() * (second.to() - second.from());
            consider(fs, ft);
            consider(first.from(), second.from());
            consider(first.to(), second.to());
            // Rounding in the chord arithmetic scales with the largest coordinate, taken as at
            // least 1, and is added to each motion's rotation rounding; the total must stay within
            // a quarter of TOLERANCE_MM.
            double size = Math.max(1.0,
                    Math.max(norm(first.first()),
                    Math.max(norm(first.last()),
                    Math.max(norm(second.first()), norm(second.last())))));
            double roundoff = 128 * Math.ulp(size) + a.roundoff + b.roundoff;
            if (roundoff > TOLERANCE_MM * 0.25) {
                throw new IllegalArgumentException("Coordinates exceed distance precision");
            }
            // True separation on these intervals is at least the chord distance minus both
            // deviation bounds and rounding; a negative result is clamped to zero.
            return new Pair(first, second, Math.max(0, c.distance()
                    - first.error() - second.error() - roundoff));
        }
        void consider(double first, double second) {
            Point p = a.at(first);
            Point q = b.at(second);
            double distance = norm(subtract(p, q));
            if (!Double.isFinite(distance)) {
                throw new IllegalArgumentException("Distance exceeds numeric range");
            }
            // Keeps the earlier sample on ties; the error of 0 is replaced by result once the
            // search ends.
            if (best == null || distance < best.distance()) {
                best = new Result(distance, 0, first, second, p, q);
            }
        }
        /**
         * error is the gap between the best sample and the lower limit of the pair that ended the
         * search.
         */
        Result result(double lower) {
            return new Result(best.distance(), Math.max(0, best.distance() - lower),
                    best.firstTime(), best.secondTime(), best.first(), best.second());
        }
    }

    private SegmentDistance() {}

    static Result minimum(ToolPosition a, ToolPosition b, ToolPosition c, ToolPosition d) {
        return minimum(a, b, c, d, MAX_NODES);
    }

    static Result minimum(ToolPosition a, ToolPosition b, ToolPosition c, ToolPosition d, int budget) {
        Motion first = new Motion(a, b);
        Motion second = new Motion(c, d);
        Search search = new Search(first, second);
        // Ordered by lower limit, so the head is the pair whose true minimum could be smallest;
        // once the best sample is within tolerance of it, no other pair can beat the sample by
        // more than that.
        PriorityQueue<Pair> pending = new PriorityQueue<>(Comparator.comparingDouble(Pair::lower));
        pending.add(search.pair(first.interval(0, 1), second.interval(0, 1)));
        int nodes = 0;
        while (!pending.isEmpty()) {
            // Cancellation is checked once per expansion, so an interrupted thread stops with
            // CancellationException.
            if (Thread.currentThread().isInterrupted()) { throw new CancellationException(); }
            Pair current = pending.remove();
            if (search.best.distance() - current.lower() <= TOLERANCE_MM) {
                return search.result(current.lower());
            }
            if (++nodes > budget) {
                throw new IllegalStateException("Distance precision budget exceeded");
            }
            Interval i = current.a();
            Interval j = current.b();
            // Halving the interval with the larger deviation bound cuts that bound to a quarter;
            // ties split the first motion.
            if (i.error() >= j.error()) {
                double middle = (i.from() + i.to()) / 2;
                pending.add(search.pair(first.interval(i.from(), middle), j));
                pending.add(search.pair(first.interval(middle, i.to()), j));
            } else {
                double middle = (j.from() + j.to()) / 2;
                pending.add(search.pair(i, second.interval(j.from(), middle)));
                pending.add(search.pair(i, second.interval(middle, j.to())));
            }
        }
        throw new IllegalStateException("Distance search exhausted");
    }

    private record Interval(double from, double to, Point first, Point last, double error) {}

    private record Pair(Interval a, Interval b, double lower) {}

    private record Closest(double s, double t, double distance) {}

    /**
     * Closest points between segments p1-p2 and q1-q2 as fractions s and t in [0, 1], plus their
     * distance. Example: (0,0,0)-(1,0,0) against (0.5,1,0)-(0.5,-1,0) gives u x v = (0,0,-2), s =
     * 2 / 4 = 0.5, t = (0 * 0.5 + 2) / 4 = 0.5 and distance 0.
     */
    private static Closest closest(Point p1, Point p2, Point q1, Point q2) {
        Point u = subtract(p2, p1);
        Point v = subtract(q2, q1);
        Point w = subtract(p1, q1);
        double a = dot(u, u), b = dot(u, v), c = dot(v, v);
        double d = dot(u, w), e = dot(v, w), s = 0, t = 0;
        // A zero-length first segment reduces to projecting p1 onto the second; if both have zero
        // length, both fractions stay 0.
        if (a == 0) { t = c == 0 ? 0 : clamp(e / c); }
        else if (c == 0) { s = clamp(-d / a); }
        else {
            Point cross = new Point(u.y() * v.z() - u.z() * v.y(),
                    u.z() * v.x() - u.x() * v.z(),
                    u.x() * v.y() - u.y() * v.x());
            double denominator = dot(cross, cross);
            Point vw = new Point(v.y() * w.z() - v.z() * w.y(),
                    v.z() * w.x() - v.x() * w.z(),
                    v.x() * w.y() - v.y() * w.x());
            // Parallel chords have a zero cross product, so s falls back to 0 and t is chosen for
            // that point.
            s = denominator == 0 ? 0 : clamp(dot(vw, cross) / denominator);
            t = (b * s + e) / c;
            // When t leaves [0, 1] it is clamped to the nearer end, and s is recomputed against
            // that fixed point.
            if (t < 0) { t = 0; s = clamp(-d / a); }
            else if (t > 1) { t = 1; s = clamp((b - d) / a); }
        }
        Point p = lerp(p1, p2, s), q = lerp(q1, q2, t);
        return new Closest(s, t, norm(subtract(p, q)));
    }

    private static Point lerp(Point a, Point b, double t) {
        return new Point(a.x() + t * (b.x() - a.x()), a.y() + t * (b.y() - a.y()),
                a.z() + t * (b.z() - a.z()));
    }
    private static Point subtract(Point a, Point b) {
        return new Point(a.x() - b.x(), a.y() - b.y(), a.z() - b.z());
    }
    private static double dot(Point a, Point b) {
        return a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
    }
    /**
     * Nested hypot avoids overflow in the squared terms for large coordinates.
     */
    private static double norm(Point a) { return Math.hypot(Math.hypot(a.x(), a.y()), a.z()); }
    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }
}
