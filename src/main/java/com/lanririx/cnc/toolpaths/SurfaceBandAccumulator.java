/*
 * Merges axial intervals per integer line key and pitch, joining overlapping or touching intervals
 * as they arrive, while a Budget charges for the lines created and the intervals kept. Callers
 * call add repeatedly and then drain once. drain empties the accumulator in ascending key order
 * and hands each line's intervals to a consumer after SurfaceRiskPlanner.merge has combined them.
 * The Budget also runs a cancellation check once every 4096 requests and records the request
 * count, the current number of retained intervals and their peak.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/** Per-line interval accounting with band/line budgets and cancellation checks. */
final class SurfaceBandAccumulator {
    static final class Budget {
        private final int maxBands;
        private final int maxLines;
        private long requests;
        private int retained;
        private int peak;
        private int lines;

        Budget(int maxBands, int maxLines) {
            if (maxBands <= 0 || maxLines <= 0) {
                throw new IllegalArgumentException("Positive band and line budgets required");
            }
            this.maxBands = maxBands;
            this.maxLines = maxLines;
        }

        private void request() {
            // The mask tests the count before it is incremented, so the check runs on the first
            // request and then on every 4096th (0, 4096, 8192, …).
            if ((requests++ & 0xFFFL) == 0L) ScallopSurface.check();
        }

        private void line() {
            // Counts every distinct line ever created; nothing decrements lines, so the cap holds
            // for the Budget's whole lifetime, even across drains.
            if (lines >= maxLines) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                        "Surface-guided finishing exceeds %,d planned lines; increase Crest Target", maxLines));
            }
            lines++;
        }

        private void retain(int delta) {
            // Comparing delta with the remaining room avoids the int overflow of retained + delta,
            // and negative deltas always pass; with maxBands 10 and retained 10, a delta of 1
            // gives 1 > 0 and throws.
            if (delta > 0 && delta > maxBands - retained) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                        "Surface-guided finishing exceeds %,d retained bands after compaction; simplify the machining region or increase Crest Target",
                        maxBands));
            }
            retained += delta;
            peak = Math.max(peak, retained);
        }

        long requests() {
            return requests;
        }

        int retained() {
            return retained;
        }

        int peak() {
            return peak;
        }
    }

    private static final class Line {
        /**
         * Maps each pitch to its disjoint intervals, sorted and stored as start mapped to end;
         * intervals counts the entries across all pitches.
         */
        final NavigableMap<Double, NavigableMap<Double, Double>> byPitch = new TreeMap<>();
        int intervals;
    }

    private final Budget budget;
    private final NavigableMap<Integer, Line> lines = new TreeMap<>();

    SurfaceBandAccumulator(Budget budget) {
        this.budget = budget;
    }

    void add(int key, ScallopEmitter.Range range) {
        budget.request();
        if (!Double.isFinite(range.pitch()) || range.pitch() <= 0.0) {
            throw new IllegalArgumentException("Positive finite axial pitch required");
        }
        Line line = lines.get(key);
        if (line == null) {
            // The line is charged before the emptiness test below, so a range that rounds to
            // nothing still uses up line budget.
            budget.line();
            line = new Line();
            lines.put(key, line);
        }
        // Rounding to 1e-4 lets endpoints that are nearly equal compare as equal; 1.23456 becomes
        // 1.2346.
        double from = round(range.from());
        double to = round(range.to());
        // Empty or reversed ranges are dropped after rounding, e.g. from 1.00001 and to 1.00004
        // both become 1.0.
        if (to <= from) return;
        NavigableMap<Double, Double> intervals = line.byPitch.computeIfAbsent(range.pitch(), p -> new TreeMap<>());
        Map.Entry<Double, Double> left = intervals.floorEntry(from);
        // The new range lies wholly inside the interval that starts at or before from, so nothing
        // changes.
        if (left != null && left.getValue() >= to) return;
        // Touching counts as overlap: an existing [0,2] and a new [2,5] become [0,5].
        if (left != null && left.getValue() >= from) {
            from = left.getKey();
            to = Math.max(to, left.getValue());
            intervals.remove(left.getKey());
            line.intervals--;
            budget.retain(-1);
        }
        Map.Entry<Double, Double> next;
        // Absorbs every interval that starts inside the growing span, including one starting
        // exactly at to; for example, [3,4] and [4.5,6] plus a new [2,4.5] end as [2,6].
        while ((next = intervals.ceilingEntry(from)) != null && next.getKey() <= to) {
            ScallopSurface.check();
            to = Math.max(to, next.getValue());
            intervals.remove(next.getKey());
            line.intervals--;
            budget.retain(-1);
        }
        // Merged neighbours are released before this charge, so only a net new interval can reach
        // the limit.
        budget.retain(1);
        intervals.put(from, to);
        line.intervals++;
    }

    void drain(BiConsumer<Integer, List<ScallopEmitter.Range>> consumer) {
        ScallopSurface.check();
        while (!lines.isEmpty()) {
            ScallopSurface.check();
            Map.Entry<Integer, Line> entry = lines.pollFirstEntry();
            Line line = entry.getValue();
            ArrayList<ScallopEmitter.Range> ranges = new ArrayList<>(line.intervals);
            for (Map.Entry<Double, NavigableMap<Double, Double>> pitch : line.byPitch.entrySet()) {
                for (Map.Entry<Double, Double> interval : pitch.getValue().entrySet()) {
                    ScallopSurface.check();
                    ranges.add(new ScallopEmitter.Range(interval.getKey(), interval.getValue(), pitch.getKey()));
                }
            }
            // Merging may change the number of intervals, so retained is adjusted by the
            // difference rather than released; after drain the budget still counts the canonical
            // intervals handed out.
            List<ScallopEmitter.Range> canonical = SurfaceRiskPlanner.merge(ranges);
            budget.retain(canonical.size() - line.intervals);
            consumer.accept(entry.getKey(), canonical);
        }
    }

    private static double round(double value) {
        return Math.round(value * 10000.0) / 10000.0;
    }
}
