/*
 * Builds a bounding-box tree over STL triangles and answers exact nearest-surface distance
 * queries. The constructor validates the flat coordinate array, nine values per triangle. build
 * then sorts the triangle array in place into contiguous leaf ranges. nearest walks the tree with
 * branch-and-bound on squared distances, and classify turns one distance into an inside, outside
 * or ambiguous verdict for a voxel. Every stage calls check, so a cancel request or a thread
 * interrupt aborts with CancellationException.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

import com.lanririx.cnc.ui.simulation.SimulationTarget;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** AABB tree for exact unsigned distance queries against STL triangles. */
public final class TriangleDistanceIndex {
    private final Triangle[] triangles;
    private final Branch root;
    private final BooleanSupplier cancelled;
    /**
     * Counts distance calls on this instance; copies made by withCancellation start at zero.
     */
    private long queries;

    public enum Band { OUTSIDE, INSIDE, AMBIGUOUS }

    public TriangleDistanceIndex(SimulationTarget target,
                                 BooleanSupplier cancelled) {
        this.cancelled = cancelled;
        check();
        if (target == null) throw new IllegalArgumentException(
            "Adaptive simulation requires a usable STL target");
        double[] coordinates = target.triangles();
        if (coordinates.length == 0) throw new IllegalArgumentException(
            "Adaptive STL target is empty");
        // A trailing group of fewer than nine values is dropped.
        triangles = new Triangle[coordinates.length / 9];
        for (int i = 0; i < triangles.length; i++) {
            check();
            double[] vertices = Arrays.copyOfRange(
                coordinates, i * 9, i * 9 + 9);
            for (double v : vertices)
                if (!Double.isFinite(v) || Math.abs(v) > 1e6)
                    throw new IllegalArgumentException(
                        "Adaptive STL coordinate must be finite and " +
                            "within ±1e6 mm");
            triangles[i] = new Triangle(vertices);
        }
        root = build(0, triangles.length);
    }

    public long queryCount() { return queries; }
    public int triangleCount() { return triangles.length; }

    public TriangleDistanceIndex withCancellation(BooleanSupplier cancelled) {
        return new TriangleDistanceIndex(this, cancelled);
    }

    /**
     * Shares the triangles and tree, which nothing modifies after build, and changes only the
     * cancellation source.
     */
    private TriangleDistanceIndex(TriangleDistanceIndex source,
                                  BooleanSupplier cancelled) {
        triangles = source.triangles;
        root = source.root;
        this.cancelled = cancelled;
        check();
    }

    /** Absolute exact Euclidean distance to the target surface. */
    public double distance(double x, double y, double z) {
        check();
        queries++;
        return Math.sqrt(nearest(root, x, y, z, Double.POSITIVE_INFINITY));
    }

    public Band classify(double x, double y, double z, double voxelSize,
                         double shellSigned) {
        // radius is half a voxel's space diagonal, so every point of the voxel lies within radius
        // of its centre. Distance changes by at most the length of a move, so d ± radius bounds
        // the distance over the whole voxel. E.g. voxel 2, d 5 and shell 3: 5 - 1.73 > 3 gives
        // OUTSIDE.
        double d = distance(x, y, z), radius = voxelSize * Math.sqrt(3) / 2;
        // Work in millimeters and include conservative distance/box rounding.
        double slack = 1e-9 * Math.max(1, Math.abs(x) + Math.abs(y) +
            Math.abs(z) + d + voxelSize);
        if (d - radius > shellSigned + slack) return Band.OUTSIDE;
        if (d + radius < shellSigned - slack) return Band.INSIDE;
        return Band.AMBIGUOUS;
    }

    private Branch build(int from, int to) {
        check();
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY}, hi = {Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = from; i < to; i++) {
            // Cancellation is polled every 1024 triangles to keep the scan cheap.
            if ((i & 1023) == 0) check();
            for (int d = 0; d < 3; d++) {
                lo[d] = Math.min(lo[d], triangles[i].lo[d]);
                hi[d] = Math.max(hi[d], triangles[i].hi[d]);
            }
        }
        if (to - from <= 8) return new Branch(lo, hi, from, to, null, null);
        int axis = 0;
        for (int d = 1; d < 3; d++) if (hi[d] - lo[d] > hi[axis] - lo[axis])
            axis = d;
        final int splitAxis = axis;
        // Sorting by lo + hi, twice the box centre, and then halving the range gives a median
        // split along the widest axis; leaves of up to eight triangles stop the recursion.
        Arrays.sort(triangles, from, to, Comparator
            .comparingDouble(t -> t.lo[splitAxis] + t.hi[splitAxis]));
        // Addition binds tighter than >>>, so this is (from + to) / 2 without int overflow.
        int mid = from + to >>> 1;
        return new Branch(lo, hi, from, to, build(from, mid), build(mid, to));
    }

    private double nearest(Branch b, double x, double y, double z, double best) {
        check();
        // The box distance and best are both squared, so no square roots are taken while
        // searching.
        if (boxDistance(b, x, y, z) > best) return best;
        if (b.left == null) {
            for (int i = b.from; i < b.to; i++)
                best = Math.min(best, triangles[i].distanceSquared(x, y, z));
            return best;
        }
        Branch first = b.left, second = b.right;
        // Visiting the nearer child first shrinks best early and lets the other child be pruned.
        if (boxDistance(first, x, y, z) > boxDistance(second, x, y, z)) {
            first = b.right; second = b.left;
        }
        best = nearest(first, x, y, z, best);
        return nearest(second, x, y, z, best);
    }

    private static double boxDistance(Branch b, double x, double y, double z) {
        double dx = Math.max(0, Math.max(b.lo[0] - x, x - b.hi[0]));
        double dy = Math.max(0, Math.max(b.lo[1] - y, y - b.hi[1]));
        double dz = Math.max(0, Math.max(b.lo[2] - z, z - b.hi[2]));
        return dx * dx + dy * dy + dz * dz;
    }

    private void check() {
        // isInterrupted leaves the interrupt flag set.
        if (Thread.currentThread().isInterrupted() || cancelled != null &&
                cancelled.getAsBoolean()) throw new CancellationException(
            "Adaptive preparation cancelled");
    }

    private record Branch(double[] lo, double[] hi, int from, int to,
                          Branch left, Branch right) {}

    private static final class Triangle {
        final double[] vertices; final double[] lo = new double[3],
            hi = new double[3];
        Triangle(double[] vertices) {
            this.vertices = vertices;
            for (int d = 0; d < 3; d++) {
                lo[d] = Math.min(vertices[d], Math.min(vertices[d + 3],
                    vertices[d + 6])); hi[d] = Math.max(vertices[d],
                        Math.max(vertices[d + 3], vertices[d + 6]));
            }
        }
        /**
         * Returns squared distance: the plane distance when the projection falls inside the
         * triangle, otherwise the distance to the nearest edge.
         */
        double distanceSquared(double x, double y, double z) {
            double[] v = vertices; double ux = v[3]-v[0], uy = v[4]-v[1],
                uz = v[5]-v[2], vx = v[6]-v[0], vy = v[7]-v[1], vz = v[8]-v[2];
            double nx = uy*vz-uz*vy, ny = uz*vx-ux*vz, nz = ux*vy-uy*vx;
            double n2 = nx * nx + ny * ny + nz * nz;
            double px = x - v[0], py = y - v[1], pz = z - v[2];
            // Degenerate triangles with a zero normal fall through to the edge checks.
            if (n2 > 0) {
                // Barycentric coordinates of the projection onto the plane.
                double cx = py*vz-pz*vy, cy = pz*vx-px*vz, cz = px*vy-py*vx;
                // With p = a u + b v + h n, (p × v) · n = a n2 and (u × p) · n = b n2, which gives
                // a and b.
                double a = (cx*nx+cy*ny+cz*nz)/n2;
                cx = uy*pz-uz*py; cy = uz*px-ux*pz; cz = ux*py-uy*px;
                double b = (cx*nx+cy*ny+cz*nz)/n2;
                if (a >= 0 && b >= 0 && a + b <= 1) {
                    double h = px*nx+py*ny+pz*nz; return h*h/n2;
                }
            }
            return Math.min(edge(x,y,z,0,3), Math.min(edge(x,y,z,3,6),
                edge(x,y,z,6,0)));
        }
        double edge(double x, double y, double z, int a, int b) {
            double[] v = vertices; double ex = v[b]-v[a], ey = v[b+1]-v[a+1],
                ez = v[b+2]-v[a+2]; double t = (x-v[a])*ex+(y-v[a+1])*ey+(z-v[a+2])*ez;
            // Clamped projection onto the edge; a zero-length edge measures to its start vertex.
            double l = ex*ex+ey*ey+ez*ez; t = l == 0 ? 0 : Math.max(0, Math.min(1, t/l));
            ex = x-v[a]-t*ex; ey = y-v[a+1]-t*ey; ez = z-v[a+2]-t*ez;
            return ex*ex+ey*ey+ez*ez;
        }
    }
}
