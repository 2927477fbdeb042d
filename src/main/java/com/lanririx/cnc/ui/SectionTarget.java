/*
 * Decides whether an analysis tool at a tip position and B angle comes within a threshold of the
 * model inside a section band. It keeps a tree over the clipped band's triangles, built once per
 * target, and a whole-model StlBvh shared through a weak cache keyed by the complete geometry,
 * which warmUp can fill ahead on the common pool. near first tries point-in-model tests against
 * the whole model, then walks the tree with a box around the tool and subdivides candidate
 * triangles until distance settles the answer or a work budget runs out. Long work checks for
 * interruption of both the current thread and the thread registered through onBehalfOf.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlBvh;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

final class SectionTarget {
    /**
     * Slack added to every distance comparison; it is also the edge length at which subdivision
     * stops.
     */
    static final double TOLERANCE_MM = 0.02;

    /**
     * Holds one row per clipped triangle with the x, y, z of its three vertices. Tree node ranges
     * index into this array, and build reorders it.
     */
    private final double[][] triangles;
    private final Node root;
    private final StlBvh whole;

    /**
     * Each node covers triangles [first, last) and stores their axis-aligned bounds. Leaves have
     * null children.
     */
    private record Node(double[] min, double[] max, Node left, Node right,
                        int first, int last) {}
    private final SectionBand band;

    SectionTarget(RenderGeometry complete, RenderGeometry clipped, SectionBand band) {
        this(wholeModel(complete), clipped, band);
    }

    SectionTarget(StlBvh whole, RenderGeometry clipped, SectionBand band) {
        this.band = band;
        this.whole = whole;
        // Integer division drops any trailing partial triangle.
        triangles = new double[clipped.vertexCount() / 3][9];
        for (int i = 0; i < triangles.length; i++) {
            for (int v = 0; v < 3; v++) {
                for (int a = 0; a < 3; a++) {
                    triangles[i][v * 3 + a] = clipped.coordinate(i * 3 + v, a);
                }
            }
        }
        // With no clipped triangles the root is null, so visit returns false at once.
        root = triangles.length == 0 ? null : build(0, triangles.length);
    }

    /**
     * Weak keys let a cached tree be dropped once its geometry is no longer referenced elsewhere.
     * The synchronized wrapper runs computeIfAbsent under its lock, so concurrent callers wait for
     * a single build.
     */
    private static final Map<RenderGeometry, StlBvh> WHOLE =
            Collections.synchronizedMap(new WeakHashMap<>());

    static StlBvh wholeModel(RenderGeometry complete) {
        return WHOLE.computeIfAbsent(complete, SectionTarget::buildWhole);
    }

    /** Builds the whole-model BVH in the background if it is not cached yet. */
    static void warmUp(RenderGeometry complete) {
        if (complete == null || complete.vertexCount() == 0 || WHOLE.containsKey(complete)) {
            return;
        }
        ForkJoinPool.commonPool().execute(() -> wholeModel(complete));
    }

    private static StlBvh buildWhole(RenderGeometry complete) {
        // Flattens every vertex into consecutive x, y, z values.
        double[] wholeTriangles = new double[complete.vertexCount() * 3];
        for (int i = 0; i < complete.vertexCount(); i++) {
            for (int a = 0; a < 3; a++) {
                wholeTriangles[i * 3 + a] = complete.coordinate(i, a);
            }
        }
        return new StlBvh(wholeTriangles);
    }

    StlBvh wholeModel() {
        return whole;
    }

    private Node build(int first, int last) {
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY};
        for (int i = first; i < last; i++) {
            for (int v = 0; v < 3; v++) {
                for (int a = 0; a < 3; a++) {
                    min[a] = Math.min(min[a], triangles[i][v * 3 + a]);
                    max[a] = Math.max(max[a], triangles[i][v * 3 + a]);
                }
            }
        }
        // Ranges of up to 8 triangles become leaves.
        if (last - first <= 8) {
            return new Node(min, max, null, null, first, last);
        }
        int axis = 0;
        for (int a = 1; a < 3; a++) {
            if (max[a] - min[a] > max[axis] - min[axis]) {
                axis = a;
            }
        }
        final int sortAxis = axis;
        // Sorts only this range by centroid along the widest axis, then splits it at the middle
        // index. Children sort only within their own halves, so every ancestor's range still holds
        // the same triangles. For example, [0, 20) splits into [0, 10) and [10, 20).
        Arrays.sort(triangles, first, last, Comparator.comparingDouble(t ->
                (t[sortAxis] + t[3 + sortAxis] + t[6 + sortAxis]) / 3.0));
        int middle = (first + last) / 2;
        return new Node(min, max, build(first, middle), build(middle, last), first, last);
    }

    boolean near(AnalysisToolShape tool, double[] tip, double b, double threshold) {
        checkCancelled();
        double[] stockTip = ToolpathUtilities.transformToStock(tip, b);
        // A tip that is inside both the band and the whole model counts as near, whatever the
        // threshold.
        if (band.contains(stockTip) && whole.isPointInside(stockTip)) {
            return true;
        }
        // Probe a point of the tool, clamped into the band along the section axis,
        // for lying inside the whole model.
        double[] direction = AnalysisToolShape.localDirection(band.axis().ordinal(), b);
        double[] high = tool.supportPoint(direction);
        double[] opposite = {-direction[0], -direction[1], -direction[2]};
        double[] low = tool.supportPoint(opposite);
        // The support points in the plus and minus band-axis directions give the tool's extent
        // along that axis, shifted by the tip's stock coordinate. The check upper > lower skips a
        // tool with no extent along it.
        double lower = stockTip[band.axis().ordinal()] + dot(low, direction);
        double upper = stockTip[band.axis().ordinal()] + dot(high, direction);
        if (upper >= band.min() && lower <= band.max() && upper > lower) {
            // Takes the midpoint clamped into the band, then interpolates between the two support
            // points to reach it. With lower 2, upper 10 and band [5, 6], the coordinate is 6 and
            // the fraction is 0.5.
            double coordinate = Math.max(band.min(), Math.min(band.max(), (lower + upper) / 2.0));
            double[] witness = ToolpathUtilities.lerp(low, high,
                    (coordinate - lower) / (upper - lower));
            for (int a = 0; a < 3; a++) {
                witness[a] += tip[a];
            }
            if (whole.isPointInside(ToolpathUtilities.transformToStock(witness, b))) {
                return true;
            }
        }
        double[] min = new double[3];
        double[] max = new double[3];
        // Builds a box around the tool in stock axes, widened by threshold and tolerance, which
        // visit uses to prune nodes.
        for (int a = 0; a < 3; a++) {
            direction = AnalysisToolShape.localDirection(a, b);
            max[a] = stockTip[a] + tool.support(direction) + threshold + TOLERANCE_MM;
            for (int c = 0; c < 3; c++) {
                direction[c] = -direction[c];
            }
            min[a] = stockTip[a] - tool.support(direction) - threshold - TOLERANCE_MM;
        }
        // The one-element array is a budget of triangle tests that all recursion under this call
        // shares.
        return visit(root, min, max, tool, tip, b, threshold, new int[] {8192});
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private boolean visit(Node node, double[] min, double[] max, AnalysisToolShape tool,
                          double[] tip, double b, double threshold, int[] budget) {
        if (node == null) {
            return false;
        }
        checkCancelled();
        for (int a = 0; a < 3; a++) {
            // Bounds that are disjoint on any axis rule out the whole subtree.
            if (node.min[a] > max[a] || node.max[a] < min[a]) {
                return false;
            }
        }
        if (node.left != null) {
            return visit(node.left, min, max, tool, tip, b, threshold, budget)
                    || visit(node.right, min, max, tool, tip, b, threshold, budget);
        }
        for (int i = node.first; i < node.last; i++) {
            double[][] points = new double[3][3];
            for (int v = 0; v < 3; v++) {
                // Moves each vertex into the tool's local frame relative to tip and b before it is
                // tested.
                points[v] = AnalysisToolShape.localPoint(
                        Arrays.copyOfRange(triangles[i], v * 3, v * 3 + 3), tip, b);
            }
            if (triangleNear(points[0], points[1], points[2], tool, threshold, budget)) {
                return true;
            }
        }
        return false;
    }

    private boolean triangleNear(double[] a, double[] b, double[] c,
                                 AnalysisToolShape tool, double threshold, int[] budget) {
        // When the budget is used up the answer is near, so a capped search leans toward reporting
        // contact.
        if (--budget[0] <= 0) {
            return true;
        }
        checkCancelled();
        double[] center = {(a[0] + b[0] + c[0]) / 3.0, (a[1] + b[1] + c[1]) / 3.0,
                (a[2] + b[2] + c[2]) / 3.0};
        // radius is the largest centroid-to-vertex distance, so every point of the triangle lies
        // within it of the centroid.
        double radius = Math.max(ToolpathUtilities.distance(center, a),
                Math.max(ToolpathUtilities.distance(center, b),
                        ToolpathUtilities.distance(center, c)));
        double distance = tool.distance(center);
        if (distance <= threshold + TOLERANCE_MM) {
            return true;
        }
        // A centroid that is farther than the limit plus radius rules out the whole triangle
        // without splitting.
        if (distance - radius > threshold + TOLERANCE_MM) {
            return false;
        }
        double ab = ToolpathUtilities.distance(a, b);
        double bc = ToolpathUtilities.distance(b, c);
        double ca = ToolpathUtilities.distance(c, a);
        // A triangle shrunk below the tolerance without being rejected counts as near.
        if (Math.max(ab, Math.max(bc, ca)) <= TOLERANCE_MM) {
            return true;
        }
        // Splits the longest edge at its midpoint and tests the half on the first vertex's side
        // before the other.
        if (ab >= bc && ab >= ca) {
            double[] mid = ToolpathUtilities.lerp(a, b, 0.5);
            return triangleNear(a, mid, c, tool, threshold, budget)
                    || triangleNear(mid, b, c, tool, threshold, budget);
        }
        if (bc >= ca) {
            double[] mid = ToolpathUtilities.lerp(b, c, 0.5);
            return triangleNear(a, b, mid, tool, threshold, budget)
                    || triangleNear(a, mid, c, tool, threshold, budget);
        }
        double[] mid = ToolpathUtilities.lerp(c, a, 0.5);
        return triangleNear(a, b, mid, tool, threshold, budget)
                || triangleNear(mid, b, c, tool, threshold, budget);
    }

    /**
     * Holds a thread whose interrupt also cancels work running on the current thread; onBehalfOf
     * sets it.
     */
    private static final ThreadLocal<Thread> OWNER = new ThreadLocal<>();

    /** Runs the work so that cancellation checks also follow the owner thread's interrupt. */
    static <T> T onBehalfOf(Thread owner, Supplier<T> work) {
        // Saves the earlier owner and restores it afterwards, so nested calls unwind correctly.
        // The entry is removed when there was none before.
        Thread previous = OWNER.get();
        OWNER.set(owner);
        try {
            return work.get();
        } finally {
            if (previous == null) {
                OWNER.remove();
            } else {
                OWNER.set(previous);
            }
        }
    }

    /**
     * Called at each tree node and subdivision step. It throws when either the current thread or
     * the registered owner is interrupted.
     */
    static void checkCancelled() {
        Thread owner = OWNER.get();
        if (Thread.currentThread().isInterrupted()
                || owner != null && owner.isInterrupted()) {
            throw new CancellationException();
        }
    }
}
