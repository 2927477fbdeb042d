/*
 * Turns a sampled indexed line into certified cutting runs that stay above the required height.
 * Each pair of samples is split recursively wherever the required height over the pair rises above
 * its endpoints, and every piece becomes an interval with a rounded-up height no lower than topZ.
 * The intervals form a chain of nodes with one height per interval, expressed along Y, which
 * ScallopPolyline compacts into spans. Each span is checked against its certificate in both frames
 * before the run and certificate go to the callback.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.SnapmakerMotionModel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.ToDoubleBiFunction;

/**
 * Converts a sampled indexed line into compacted, certified cutting runs that
 * stay above the required-height envelope.
 */
final class IndexedSurfaceProfile {
    /**
     * Clearance added to every required height before rounding.
     */
    static final double GUARD_MM = 0.02;
    /**
     * A segment is split only when its height exceeds its lower endpoint by more than this.
     */
    static final double HEIGHT_VARIATION_MM = 0.02;
    private static final double MIN_INTERVAL_MM = 0.001;
    /**
     * Limits the number of intervals per line; going past it throws IllegalArgumentException.
     */
    private static final int MAX_INTERVALS = 1_000_000;

    private IndexedSurfaceProfile() {}

    /**
     * Pairs a proof with the axis flag so that verify can map a machine-frame move into the
     * proof's Y-along frame.
     */
    record Certificate(boolean alongX, ScallopPolyline.Certificate proof) {
        void verify(ToolPosition start, ToolPosition end) {
            start = canonical(start, alongX);
            end = canonical(end, alongX);
            // Orders the ends by Y so that a run cut in either direction checks against the same
            // proof.
            if (start.y > end.y) {
                ToolPosition swap = start;
                start = end;
                end = swap;
            }
            // Removes whole turns between the move's B and the proof's B; for example, B 725
            // against a proof B of 5 removes 720.
            double winding = 360.0 * Math.rint((start.axisRot - proof.b()) / 360.0);
            start.axisRot -= winding;
            end.axisRot -= winding;
            start = SnapmakerMotionModel.commandPosition(start);
            end = SnapmakerMotionModel.commandPosition(end);
            // Requires an exact X and B, Y within the proof's span, both ends cutting, and Z on
            // the proof's line within 1e-9.
            if (start.y < proof.y0() || end.y > proof.y1() || start.x != proof.x() || end.x != proof.x()
                    || start.axisRot != proof.b() || end.axisRot != proof.b()
                    || !start.isCutting || !end.isCutting || !onLine(start) || !onLine(end)) {
                throw new IllegalStateException(
                        "Indexed surface move does not match its continuous protection certificate");
            }
        }

        private boolean onLine(ToolPosition p) {
            // Interpolates Z linearly in Y, so z0 = 1, z1 = 3 over Y 0 to 10 expects 2 at Y = 5.
            double expected = proof.z0() + (proof.z1() - proof.z0())
                    * ((p.y - proof.y0()) / (proof.y1() - proof.y0()));
            return Double.isFinite(p.z) && Math.abs(p.z - expected) <= 1e-9;
        }
    }

    /**
     * One sub-segment with the single height it must stay above.
     */
    private record Interval(ToolPosition a, ToolPosition b, double height) {}

    static List<IndexedZoneOrder.Run> build(List<ToolPosition> samples, double topZ,
            boolean preserveLayerTransitions,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredHeight,
            BiConsumer<IndexedZoneOrder.Run, Certificate> certify) {
        ArrayList<Interval> intervals = new ArrayList<>();
        for (int i = 1; i < samples.size(); i++) {
            ToolPosition previous = SnapmakerMotionModel.commandPosition(samples.get(i - 1));
            ToolPosition current = SnapmakerMotionModel.commandPosition(samples.get(i));
            sample(previous, current, topZ, requiredHeight, intervals);
        }
        if (intervals.isEmpty()) return List.of();

        // The line counts as along X when the first and last samples share Y.
        boolean alongX = samples.get(0).y == samples.get(samples.size() - 1).y;
        ArrayList<ToolPosition> nodes = new ArrayList<>(intervals.size() + 1);
        double[] heights = new double[intervals.size()];
        for (int i = 0; i < intervals.size(); i++) {
            checkCancelled();
            Interval interval = intervals.get(i);
            ToolPosition direct = new ToolPosition(interval.a);
            ToolPosition next = new ToolPosition(interval.b);
            // Each endpoint takes the higher of this interval and its neighbour,
            // or the layer height at the ends of the line.
            direct.z = Math.max(interval.height, i == 0 ? topZ : intervals.get(i - 1).height);
            next.z = Math.max(interval.height,
                    i + 1 == intervals.size() ? topZ : intervals.get(i + 1).height);
            direct.isCutting = true;
            next.isCutting = true;
            direct.origin = 27;
            next.origin = 28;
            // Only the first interval adds its start node, and every interval adds its end node,
            // so heights[i] lies between nodes i and i + 1.
            if (i == 0) nodes.add(canonical(direct, alongX));
            nodes.add(canonical(next, alongX));
            heights[i] = interval.height;
        }
        ScallopPolyline.Reference reference = new ScallopPolyline.Reference(nodes, heights);
        // Layer transitions are found against the rounded topZ, because the node heights were
        // rounded the same way.
        List<ScallopPolyline.Span> spans = preserveLayerTransitions
                ? ScallopPolyline.compact(reference, 0.01,
                        layerTransitions(nodes, roundHeightUp(topZ)))
                : ScallopPolyline.compact(reference, 0.01);
        ArrayList<IndexedZoneOrder.Run> result = new ArrayList<>(spans.size());
        ToolPosition start = nodes.get(0);
        // Each run starts where the previous span ended. Swapping the axes again turns the
        // canonical nodes back into machine-frame positions.
        for (ScallopPolyline.Span span : spans) {
            IndexedZoneOrder.Run run = new IndexedZoneOrder.Run(canonical(start, alongX),
                    canonical(span.end(), alongX));
            Certificate full = new Certificate(alongX, span.certificate());
            // A mismatch in either frame throws IllegalStateException, so the callback only ever
            // receives runs that passed both checks.
            span.certificate().verify(start, span.end());
            full.verify(run.start(), run.end());
            certify.accept(run, full);
            result.add(run);
            start = span.end();
        }
        return result;
    }

    /**
     * Marks each interior node at topZ with exactly one neighbour at topZ; for heights topZ, topZ,
     * 2.5 the middle node is marked.
     */
    private static BitSet layerTransitions(List<ToolPosition> nodes, double topZ) {
        BitSet result = new BitSet();
        for (int i = 1; i < nodes.size() - 1; i++) {
            boolean surfacePrevious = nodes.get(i - 1).z == topZ;
            boolean surfaceCurrent = nodes.get(i).z == topZ;
            boolean surfaceNext = nodes.get(i + 1).z == topZ;
            if (surfaceCurrent && surfacePrevious != surfaceNext) result.set(i);
        }
        return result;
    }

    /** Swaps X and Y for lines along X so every profile is expressed along Y. */
    private static ToolPosition canonical(ToolPosition position, boolean alongX) {
        ToolPosition copy = new ToolPosition(position);
        if (alongX) {
            copy.x = position.y;
            copy.y = position.x;
        }
        return copy;
    }

    private static void sample(ToolPosition a, ToolPosition b, double topZ,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredHeight,
            List<Interval> result) {
        checkCancelled();
        // Pairs with no horizontal movement add no interval.
        if (a.x == b.x && a.y == b.y) return;
        double height = height(a, b, topZ, requiredHeight);
        double horizontal = Math.hypot(b.x - a.x, b.y - a.y);
        // Splits only when the segment rises above topZ and exceeds its lower endpoint by more
        // than 0.02 mm; for example, 3.0 against endpoints 2.95 and 2.99 differs by 0.05, so it is
        // split.
        if (horizontal > MIN_INTERVAL_MM && height > topZ) {
            double endpoints = Math.min(height(a, a, topZ, requiredHeight),
                    height(b, b, topZ, requiredHeight));
            if (height - endpoints > HEIGHT_VARIATION_MM) {
                ToolPosition mid = new ToolPosition(a);
                mid.x = (a.x + b.x) / 2;
                mid.y = (a.y + b.y) / 2;
                // The midpoint is snapped to a command position, and if it lands on either
                // endpoint the recursion stops and the segment is kept whole.
                mid = SnapmakerMotionModel.commandPosition(mid);
                if (mid.x != a.x || mid.y != a.y) {
                    if (mid.x != b.x || mid.y != b.y) {
                        sample(a, mid, topZ, requiredHeight, result);
                        sample(mid, b, topZ, requiredHeight, result);
                        return;
                    }
                }
            }
        }
        if (result.size() >= MAX_INTERVALS)
            throw new IllegalArgumentException("Indexed surface line exceeds its interval budget");
        result.add(new Interval(a, b, height));
    }

    private static double height(ToolPosition a, ToolPosition b, double topZ,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredHeight) {
        double required = requiredHeight.applyAsDouble(a, b);
        // NaN and positive infinity are rejected, while negative infinity is allowed and yields
        // topZ.
        if (Double.isNaN(required) || required == Double.POSITIVE_INFINITY)
            throw new IllegalArgumentException("Invalid indexed surface height");
        // With topZ 5 and a required height of 5.12345, adding the guard gives 5.14345, which
        // rounds up to 5.1435.
        return roundHeightUp(Math.max(topZ, required + GUARD_MM));
    }

    private static double roundHeightUp(double value) {
        // Rounds up to 0.0001 mm.
        return Math.ceil(value * 10_000.0) / 10_000.0;
    }

    /**
     * Polls the interrupt flag without clearing it, so recursion and compaction stop with a
     * CancellationException.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("Indexed surface planning cancelled");
    }
}
