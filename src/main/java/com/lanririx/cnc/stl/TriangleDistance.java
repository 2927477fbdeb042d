/*
 * Computes squared Euclidean distances between triangles, between a segment and a triangle, and
 * between a triangle swept along a travel vector and another triangle, returning 0.0 as soon as
 * contact or a crossing is found. Triangles are read from flat double arrays of nine values, and
 * each one caches its edges and unnormalised normal so repeated queries reuse them. Every distance
 * is the minimum over vertex-to-triangle, point-to-edge and edge-to-edge candidates, tracked as a
 * running best. Values stay squared throughout.
 */
package com.lanririx.cnc.stl;

final class TriangleDistance {
    private TriangleDistance() {}

    record Point(double x, double y, double z) {
        /**
         * Reads three consecutive values starting at offset; for example, offset 3 takes
         * values[3], values[4] and values[5].
         */
        static Point at(double[] values, int offset) {
            return new Point(values[offset], values[offset + 1], values[offset + 2]);
        }
        Point minus(Point p) { return new Point(x - p.x, y - p.y, z - p.z); }
        Point plusScaled(Point p, double t) {
            return new Point(x + t * p.x, y + t * p.y, z + t * p.z);
        }
        double dot(Point p) { return x * p.x + y * p.y + z * p.z; }
        Point cross(Point p) {
            return new Point(y * p.z - z * p.y, z * p.x - x * p.z, x * p.y - y * p.x);
        }
        double squared() { return dot(this); }
    }

    static final class Triangle {
        /**
         * ab, bc and ca run around the triangle in vertex order, and normal is ab × bc, so for
         * every directed edge the inside of the triangle lies on the side where edge × (p − start)
         * points along normal.
         */
        private final Point a, b, c, ab, bc, ca, normal;
        private final double normalSquared;
        Triangle(double[] coordinates, int offset) {
            this(Point.at(coordinates, offset), Point.at(coordinates, offset + 3),
                    Point.at(coordinates, offset + 6));
        }
        private Triangle(Point a, Point b, Point c) {
            this.a = a; this.b = b; this.c = c;
            this.ab = b.minus(a); this.bc = c.minus(b); this.ca = a.minus(c);
            // normalSquared is zero for a degenerate triangle (repeated or collinear vertices);
            // pointSquared then relies on edge distances alone.
            normal = ab.cross(bc); normalSquared = normal.squared();
        }
        /**
         * True when p projects inside the triangle or onto its border. With a=(0,0,0), b=(1,0,0),
         * c=(0,1,0) and normal (0,0,1), the point p=(0.2,0.2,5) passes all three tests.
         */
        private boolean withinEdges(Point p) {
            return ab.cross(p.minus(a)).dot(normal) >= 0.0
                    && bc.cross(p.minus(b)).dot(normal) >= 0.0
                    && ca.cross(p.minus(c)).dot(normal) >= 0.0;
        }
        /**
         * Inside the edges, the nearest point is the foot of the perpendicular, so the squared
         * distance is ((p−a)·n)² / |n|²; in the example above this is (5·1)²/1 = 25. Otherwise the
         * nearest point lies on one of the three edges.
         */
        private double pointSquared(Point p) {
            if (normalSquared > 0.0 && withinEdges(p)) {
                double plane = p.minus(a).dot(normal);
                return plane * plane / normalSquared;
            }
            return Math.min(pointEdgeSquared(p.minus(a), ab),
                    Math.min(pointEdgeSquared(p.minus(b), bc), pointEdgeSquared(p.minus(c), ca)));
        }
        /**
         * t is where the segment from origin to origin+direction meets the plane, accepted only
         * within [0,1] and inside the edges. A segment parallel to the plane (zero denominator)
         * never counts, even when it lies within the plane.
         */
        private boolean intersects(Point origin, Point direction) {
            double denominator = direction.dot(normal);
            if (denominator == 0.0) return false;
            double t = a.minus(origin).dot(normal) / denominator;
            return t >= 0.0 && t <= 1.0 && withinEdges(origin.plusScaled(direction, t));
        }
    }

    /** The solid swept by moving a triangle along a travel vector. */
    static final class Sweep {
        private final Triangle start;
        private final Point travel;
        /**
         * The part of travel along the start normal; zero means the triangle slides within its own
         * plane, which skips the containment test in squaredTo.
         */
        private final double normalTravel;
        private final Triangle[] faces;

        Sweep(Triangle start, Point travel) {
            this.start = start; this.travel = travel; normalTravel = start.normal.dot(travel);
            Point a = start.a, b = start.b, c = start.c;
            Point ae = a.plusScaled(travel, 1.0), be = b.plusScaled(travel, 1.0),
                    ce = c.plusScaled(travel, 1.0);
            // These faces bound the swept prism: the start and end caps, plus two triangles for
            // each side quad joining an edge to the same edge moved by travel.
            faces = new Triangle[] {
                    start,
                    new Triangle(ae, be, ce),
                    new Triangle(a, b, be), new Triangle(a, be, ae),
                    new Triangle(b, c, ce), new Triangle(b, ce, be),
                    new Triangle(c, a, ae), new Triangle(c, ae, ce)
            };
        }

        /**
         * First tests whether target's vertex a lies inside the prism by pulling it back along
         * travel to the start plane. For example, with start normal (0,0,1), travel (0,0,2) and a
         * at (0.2,0.2,1), t = 1/2 and the pulled-back point (0.2,0.2,0) lies within the start
         * triangle, giving 0. Otherwise it returns the least face-to-target distance, stopping at
         * the first zero.
         */
        double squaredTo(Triangle target) {
            if (normalTravel != 0.0) {
                double t = target.a.minus(start.a).dot(start.normal) / normalTravel;
                if (t >= 0.0 && t <= 1.0 && start.withinEdges(target.a.plusScaled(travel, -t))) {
                    return 0.0;
                }
            }
            double best = Double.POSITIVE_INFINITY;
            for (Triangle face : faces) {
                best = Math.min(best, squared(face, target));
                if (best == 0.0) return 0.0;
            }
            return best;
        }
    }

    /**
     * A crossing gives zero. Otherwise the result is the minimum of the endpoint-to-triangle,
     * triangle-vertex-to-segment and segment-to-edge distances.
     */
    static double segmentSquared(Point p0, Point p1, Triangle triangle) {
        Point direction = p1.minus(p0);
        if (triangle.intersects(p0, direction)) return 0.0;
        double best = Math.min(triangle.pointSquared(p0), triangle.pointSquared(p1));
        best = Math.min(best, pointEdgeSquared(triangle.a.minus(p0), direction));
        best = Math.min(best, pointEdgeSquared(triangle.b.minus(p0), direction));
        best = Math.min(best, pointEdgeSquared(triangle.c.minus(p0), direction));
        return edgeToEdgesSquared(p0, direction, triangle, best);
    }

    static double squared(Triangle first, Triangle second) {
        // Any edge of either triangle crossing the other triangle's face means the triangles
        // touch, so all six edge-face pairs are tried first.
        if (first.intersects(second.a, second.ab) || first.intersects(second.b, second.bc)
                || first.intersects(second.c, second.ca) || second.intersects(first.a, first.ab)
                || second.intersects(first.b, first.bc) || second.intersects(first.c, first.ca)) {
            return 0.0;
        }
        double best = Math.min(Math.min(first.pointSquared(second.a), first.pointSquared(second.b)),
                first.pointSquared(second.c));
        best = Math.min(best, Math.min(Math.min(second.pointSquared(first.a),
                second.pointSquared(first.b)), second.pointSquared(first.c)));
        // Once a vertex lies on the other triangle, no edge pair can beat zero, so the edge-pair
        // search is skipped.
        if (best == 0.0) return 0.0;
        best = edgeToEdgesSquared(first.a, first.ab, second, best);
        best = edgeToEdgesSquared(first.b, first.bc, second, best);
        return edgeToEdgesSquared(first.c, first.ca, second, best);
    }

    /**
     * Folds the distance from one segment to each of the triangle's three edges into the running
     * best.
     */
    private static double edgeToEdgesSquared(Point origin, Point direction, Triangle triangle,
                                             double best) {
        best = Math.min(best, interiorEdgesSquared(origin, direction, triangle.a, triangle.ab));
        best = Math.min(best, interiorEdgesSquared(origin, direction, triangle.b, triangle.bc));
        return Math.min(best, interiorEdgesSquared(origin, direction, triangle.c, triangle.ca));
    }

    /**
     * Closest points of the segments p0+t·d0 and p1+u·d1 along their common normal, counted only
     * when both t and u fall in [0,1]; endpoint cases and parallel edges are covered by the
     * point-to-edge and vertex candidates. For example, p0=(0,0,0), d0=(1,0,0), p1=(0.5,−1,1),
     * d1=(0,2,0) gives t=u=0.5 and a squared distance of 1.
     */
    private static double interiorEdgesSquared(Point p0, Point d0, Point p1, Point d1) {
        Point normal = d0.cross(d1);
        double denominator = normal.squared();
        if (denominator == 0.0) return Double.POSITIVE_INFINITY;
        Point offset = p1.minus(p0);
        double t = offset.cross(d1).dot(normal) / denominator;
        double u = offset.cross(d0).dot(normal) / denominator;
        if (t < 0.0 || t > 1.0 || u < 0.0 || u > 1.0) {
            return Double.POSITIVE_INFINITY;
        }
        return p0.plusScaled(d0, t).minus(p1.plusScaled(d1, u)).squared();
    }

    /**
     * The point is given relative to the segment start, and the projection parameter is clamped to
     * [0,1]. For example, relative (2,1,0) and edge (1,0,0) give t=1 and a result of 2. A
     * zero-length edge reduces to the plain point distance.
     */
    private static double pointEdgeSquared(Point relative, Point edge) {
        double lengthSquared = edge.squared();
        if (lengthSquared == 0.0) return relative.squared();
        double t = Math.max(0.0, Math.min(1.0, relative.dot(edge) / lengthSquared));
        return relative.plusScaled(edge, -t).squared();
    }
}
