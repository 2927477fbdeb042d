/*
 * Orders rotary runs greedily by always picking the run whose entry is cheapest from the current
 * exit, and each run may be traversed in either direction. Run endpoints are embedded in 3D as Y
 * plus a point on a circle at angle B, so angles that differ by whole turns coincide. A k-d tree
 * over those points supplies up to eight geometrically nearest unvisited endpoints, and the
 * caller's cost function makes the final choice among them. Visited runs are removed by
 * decrementing subtree live counts instead of rebuilding the tree.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CancellationException;
import java.util.function.ToDoubleBiFunction;

/** Greedy nearest-neighbour ordering of rotary runs, using a k-d tree over run endpoints. */
final class RotaryPassOrder {
    /**
     * Only this many nearest endpoints are scored with the cost function, so a cheaper endpoint
     * further away can be missed.
     */
    static final int CANDIDATES = 8;

    record Run(int first, int end, ToolPosition start, ToolPosition finish, double airSeconds) { }
    record Visit(Run run, boolean reverse) {
        ToolPosition entry() { return reverse ? run.finish() : run.start(); }
        ToolPosition exit() { return reverse ? run.start() : run.finish(); }
    }
    private record Neighbor(Endpoint endpoint, double distance) { }
    private RotaryPassOrder() { }

    static List<Visit> nearby(List<Run> runs, ToolPosition current, double radius,
            ToDoubleBiFunction<ToolPosition, ToolPosition> cost) {
        if (runs.isEmpty()) return List.of();
        // Slot 2i holds run i's start (forward) and slot 2i+1 its finish (reverse).
        Endpoint[] endpoints = new Endpoint[2 * runs.size()];
        for (int i = 0; i < runs.size(); i++) {
            endpoints[2 * i] = new Endpoint(i, false, runs.get(i).start(), radius);
            endpoints[2 * i + 1] = new Endpoint(i, true, runs.get(i).finish(), radius);
        }
        // The copy keeps that slot order, because build sorts the endpoints array in place.
        Endpoint[] index = endpoints.clone();
        Node root = build(endpoints, 0, endpoints.length, 0, null);
        boolean[] visited = new boolean[runs.size()];
        List<Visit> plan = new ArrayList<>(runs.size());
        ToolPosition cursor = current;
        while (plan.size() < runs.size()) {
            checkCancelled();
            // With no cursor, the first visit is run 0 traversed forward.
            Endpoint best = index[0];
            if (cursor != null) {
                double[] query = coordinates(cursor, radius);
                // This is a max-heap on squared distance, so peek returns the worst of the kept
                // candidates.
                PriorityQueue<Neighbor> nearest = new PriorityQueue<>(Comparator
                        .comparingDouble(Neighbor::distance).reversed());
                nearest(root, query, visited, nearest);
                double bestCost = Double.POSITIVE_INFINITY;
                for (Neighbor value : nearest) {
                    Endpoint candidate = value.endpoint();
                    double entryCost = cost.applyAsDouble(cursor, candidate.pose);
                    // Costs within tolerance tie; ties prefer the lower run, then the forward direction.
                    if (entryCost < bestCost - 1e-9
                            || (Math.abs(entryCost - bestCost) <= 1e-9
                                && (candidate.run < best.run
                                    || (candidate.run == best.run && !candidate.reverse)))) {
                        best = candidate; bestCost = entryCost;
                    }
                }
            }
            Visit visit = new Visit(runs.get(best.run), best.reverse);
            plan.add(visit); visited[best.run] = true;
            // Both endpoints of the run are removed so neither can be offered again.
            remove(index[2 * best.run].node); remove(index[2 * best.run + 1].node);
            cursor = visit.exit();
        }
        return plan;
    }

    static double shiftTo(ToolPosition current, ToolPosition target) {
        // Returns a whole-turn offset for target's B. With no current pose it brings target into 0
        // to 360: 725 gives -720. Otherwise it picks the turn count nearest current: current 1090
        // and target 10 give 1080.
        return current == null ? -360.0 * Math.floor(target.axisRot / 360.0)
                : 360.0 * Math.rint((current.axisRot - target.axisRot) / 360.0);
    }

    private static double[] coordinates(ToolPosition pose, double radius) {
        double angle = Math.toRadians(pose.axisRot % 360.0);
        return new double[]{pose.y, radius * Math.cos(angle), radius * Math.sin(angle)};
    }
    private static final class Endpoint {
        final int run; final boolean reverse; final ToolPosition pose; final double[] point; Node node;
        Endpoint(int run, boolean reverse, ToolPosition pose, double radius) {
            this.run = run; this.reverse = reverse; this.pose = pose; this.point = coordinates(pose, radius);
        }
    }
    private static final class Node {
        final Endpoint endpoint; final int axis; final Node parent; Node left, right; int alive;
        Node(Endpoint endpoint, int axis, Node parent) { this.endpoint = endpoint; this.axis = axis; this.parent = parent; }
    }
    private static Node build(Endpoint[] points, int first, int end, int axis, Node parent) {
        if (first == end) return null;
        checkCancelled();
        // The axis is copied to an effectively final local so the sort lambda can capture it.
        int mid = (first + end) / 2; int next = axis;
        Arrays.sort(points, first, end, Comparator.comparingDouble(point -> point.point[next]));
        Node node = new Node(points[mid], axis, parent);
        node.left = build(points, first, mid, (axis + 1) % 3, node);
        // Each node is placed at the median along the cycling axis; alive starts as the subtree
        // size.
        node.right = build(points, mid + 1, end, (axis + 1) % 3, node); node.alive = end - first;
        node.endpoint.node = node; return node;
    }
    private static void remove(Node node) { for (Node n = node; n != null; n = n.parent) n.alive--; }
    private static void nearest(Node node, double[] query, boolean[] visited, PriorityQueue<Neighbor> out) {
        // Subtrees whose endpoints are all removed are skipped whole; a live node's own endpoint
        // is still filtered by visited.
        if (node == null || node.alive == 0) return;
        checkCancelled();
        double delta = query[node.axis] - node.endpoint.point[node.axis];
        Node first = delta <= 0 ? node.left : node.right, second = delta <= 0 ? node.right : node.left;
        nearest(first, query, visited, out);
        if (!visited[node.endpoint.run]) {
            double distance = 0; for (int i = 0; i < 3; i++) {
                double value = query[i] - node.endpoint.point[i]; distance += value * value;
            }
            if (out.size() < CANDIDATES || distance < out.peek().distance()) {
                out.add(new Neighbor(node.endpoint, distance)); if (out.size() > CANDIDATES) out.remove();
            }
        }
        // The far side is searched only if the splitting plane is within the current worst squared
        // distance.
        if (out.size() < CANDIDATES || delta * delta <= out.peek().distance()) nearest(second, query, visited, out);
    }

    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Rotary ordering cancelled");
        }
    }
}
