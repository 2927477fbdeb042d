/*
 * Orders raster runs for machining by first joining runs that continue one another into chains,
 * then repeatedly taking the unvisited chain whose start is nearest the current tool position in
 * XY. A 2-d tree over chain start points prunes that search, using per-subtree bounding boxes and
 * counts of unvisited chains. Taking a chain decrements the counts up to the root. An optional row
 * rule, driven by aisleStep, steers the choice toward chains with a free neighbouring row. Long
 * loops poll the thread's interrupt flag and abort with CancellationException.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

final class IndexedZoneOrder {

    record Run(ToolPosition start, ToolPosition end) {}
    record Statistics(int comparedLayers, int selectedLayers, int stockFallbacks,
                      double rasterSeconds, double selectedSeconds) {}

    /**
     * Tree node wrapping one chain: remaining counts unconsumed chains in its subtree, and the
     * min/max fields bound the start points of the whole subtree; row, lo and hi are filled only
     * when rows are used.
     */
    private static final class Node {
        final int index;
        final List<Run> chain;
        Node left;
        Node right;
        Node parent;
        int remaining;
        boolean consumed;
        double minX;
        double maxX;
        double minY;
        double maxY;

        /**
         * Row number plus the chain's extent along the run direction; a chain spanning x from 4 to
         * 9, with runs along X, gets lo 4 and hi 9.
         */
        long row;
        double lo;
        double hi;

        Node(int index, List<Run> chain) {
            this.index = index;
            this.chain = chain;
        }
        ToolPosition start() { return chain.get(0).start(); }
        ToolPosition end() { return chain.get(chain.size() - 1).end(); }
    }

    private IndexedZoneOrder() {}

    /**
     * Same greedy order with the row rule turned off.
     */
    static List<Run> nearby(List<Run> raster, ToolPosition from) {
        return nearby(raster, from, 0);
    }

    /**
     * Orders the chains of the raster greedily by nearest start point.
     *
     * <p>When {@code aisleStep} is positive, chains are grouped into rows of that
     * step; a chain is preferred only while at least one neighbouring row has no
     * unconsumed chain overlapping it. If no chain qualifies, the nearest one is taken.
     */
    static List<Run> nearby(List<Run> raster, ToolPosition from, double aisleStep) {
        List<List<Run>> chains = chains(raster);
        Node[] nodes = new Node[chains.size()];
        for (int i = 0; i < nodes.length; i++) nodes[i] = new Node(i, chains.get(i));
        Map<Long, List<Node>> rows = null;
        if (aisleStep > 0) {
            // Run direction comes from the first run lying purely along X or purely along Y; if no
            // run does, X is assumed.
            boolean alongX = true;
            for (Run r : raster) {
                if (r.start().y == r.end().y && r.start().x != r.end().x) break;
                if (r.start().x == r.end().x && r.start().y != r.end().y) { alongX = false; break; }
            }
            rows = new HashMap<>();
            for (Node n : nodes) {
                // The row is the cross coordinate of the chain start divided by the step and
                // rounded, so start y 2.4 with step 1.0 lands in row 2.
                n.row = Math.round((alongX ? n.start().y : n.start().x) / aisleStep);
                n.lo = Double.POSITIVE_INFINITY;
                n.hi = Double.NEGATIVE_INFINITY;
                for (Run r : n.chain) {
                    for (ToolPosition p : new ToolPosition[] { r.start(), r.end() }) {
                        double u = alongX ? p.x : p.y;
                        n.lo = Math.min(n.lo, u);
                        n.hi = Math.max(n.hi, u);
                    }
                }
                rows.computeIfAbsent(n.row, k -> new ArrayList<>()).add(n);
            }
        }
        final Map<Long, List<Node>> byRow = rows;
        // A chain is allowed when row-1 or row+1 has no unconsumed chain whose [lo, hi] overlaps
        // its own, so a chain with an empty neighbouring row is always allowed.
        Predicate<Node> allowed = byRow == null ? n -> true
                : n -> !occupied(byRow.get(n.row - 1), n) || !occupied(byRow.get(n.row + 1), n);
        Node root = build(nodes, 0, nodes.length, 0, null);
        ArrayList<Run> ordered = new ArrayList<>(raster.size());
        ToolPosition cursor = from;
        // Each pass consumes one whole chain, and the chains together hold exactly the raster's
        // runs, so the loop ends once every chain is taken.
        while (ordered.size() < raster.size()) {
            checkCancelled();
            Node next = nearest(root, cursor, null, allowed);
            // When the row rule blocks every remaining chain, the plain nearest chain is taken, so
            // each pass still makes progress.
            if (next == null) next = nearest(root, cursor, null, n -> true);
            ordered.addAll(next.chain);
            // Decrementing remaining along the parent path lets nearest and bound skip fully
            // consumed subtrees; the consumed node itself stays in the tree.
            for (Node node = next; node != null; node = node.parent) node.remaining--;
            next.consumed = true;
            // The next search starts from the end of the chain just taken.
            cursor = next.end();
        }
        return ordered;
    }

    /** Splits the raster into chains of runs where each run starts where the previous one ended. */
    static List<List<Run>> chains(List<Run> raster) {
        ArrayList<List<Run>> result = new ArrayList<>();
        List<Run> chain = null;
        ToolPosition previous = null;
        for (Run run : raster) {
            checkCancelled();
            // A new chain starts whenever a run's start differs in x, y, z or axisRot from the
            // previous end, using exact equality: A(0→1), B(1→2), C(5→6) give [[A, B], [C]].
            if (previous == null
                    || previous.x != run.start().x
                    || previous.y != run.start().y
                    || previous.z != run.start().z
                    || previous.axisRot != run.start().axisRot) {
                chain = new ArrayList<>();
                result.add(chain);
            }
            chain.add(run);
            previous = run.end();
        }
        return result;
    }

    /**
     * Builds a balanced tree in place, splitting on start x at even depths and start y at odd
     * ones; sorting ties by index keeps the result deterministic. Each node's remaining is set to
     * its subtree size, and its box is filled only after both children are built.
     */
    private static Node build(Node[] nodes, int from, int to, int depth, Node parent) {
        checkCancelled();
        if (from == to) return null;
        Comparator<Node> comparator = depth % 2 == 0
                ? Comparator.comparingDouble(n -> n.start().x)
                : Comparator.comparingDouble(n -> n.start().y);
        Arrays.sort(nodes, from, to, comparator.thenComparingInt(n -> n.index));
        int middle = (from + to) >>> 1;
        Node n = nodes[middle];
        n.parent = parent;
        n.remaining = to - from;
        n.left = build(nodes, from, middle, depth + 1, n);
        n.right = build(nodes, middle + 1, to, depth + 1, n);
        n.minX = n.maxX = n.start().x;
        n.minY = n.maxY = n.start().y;
        for (Node child : new Node[] { n.left, n.right }) if (child != null) {
            n.minX = Math.min(n.minX, child.minX);
            n.maxX = Math.max(n.maxX, child.maxX);
            n.minY = Math.min(n.minY, child.minY);
            n.maxY = Math.max(n.maxY, child.maxY);
        }
        return n;
    }

    /**
     * True when the row holds an unconsumed chain whose closed interval overlaps n's; touching
     * ends such as [0,5] and [5,8] count as overlap.
     */
    private static boolean occupied(List<Node> row, Node n) {
        if (row == null) return false;
        for (Node m : row) {
            if (m.consumed) continue;
            if (m.lo <= n.hi && n.lo <= m.hi) return true;
        }
        return false;
    }

    /**
     * Branch-and-bound search for the nearest allowed unconsumed start. Pruning uses a strict
     * comparison, so equal-distance subtrees are still searched and the lower index wins ties. The
     * child with the nearer box is searched first, so best shrinks early.
     */
    private static Node nearest(Node n, ToolPosition p, Node best, Predicate<Node> allowed) {
        checkCancelled();
        if (n == null || n.remaining == 0) return best;
        if (best != null && bound(n, p) > distance(best, p)) return best;
        if (!n.consumed && (best == null
                || distance(n, p) < distance(best, p)
                || (distance(n, p) == distance(best, p) && n.index < best.index))) {
            // A node failing the row rule never becomes best, but its subtrees are still searched.
            if (allowed.test(n)) best = n;
        }
        Node a = n.left;
        Node b = n.right;
        if (bound(a, p) > bound(b, p)) { a = n.right; b = n.left; }
        best = nearest(a, p, best, allowed);
        return nearest(b, p, best, allowed);
    }

    /**
     * Squared XY distance to the chain start; z and rotation are ignored, and squaring keeps the
     * ordering without a square root.
     */
    private static double distance(Node n, ToolPosition p) {
        double dx = n.start().x - p.x;
        double dy = n.start().y - p.y;
        return dx * dx + dy * dy;
    }

    /**
     * Squared distance from p to the subtree's box, zero when p lies inside; the box still covers
     * consumed starts, so it can only underestimate.
     */
    private static double bound(Node n, ToolPosition p) {
        if (n == null || n.remaining == 0) return Double.POSITIVE_INFINITY;
        double dx = Math.max(0, Math.max(n.minX - p.x, p.x - n.maxX));
        double dy = Math.max(0, Math.max(n.minY - p.y, p.y - n.maxY));
        return dx * dx + dy * dy;
    }

    /**
     * isInterrupted leaves the flag set, so the caller still sees the interrupt after handling the
     * exception.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Indexed zone ordering cancelled");
        }
    }
}
