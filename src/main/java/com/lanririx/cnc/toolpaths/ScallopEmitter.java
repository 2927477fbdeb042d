/*
 * Generates finishing passes along the axial direction for one rotary angle at a time, turns them
 * into tool positions and streams those positions to listeners in batches. Each line's ranges are
 * sampled into intervals by recursive bisection, either directly in line or ahead of time through
 * prepareLines and prepareLine and then replayed by emitPrepared. Every position goes through
 * append, which carves a private copy of the stock and records segment lineage. Runs of cutting
 * moves are compacted and joined by retract-and-traverse links. The caller must end with finish,
 * which flushes the last batch and commits the carved stock, and may then take finalCheck.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.FixtureGeometry;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.MachiningToolGeometry;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Streams verified finishing positions in deterministic batches. */
final class ScallopEmitter {
    /**
     * Added above the higher of the contact and fixture heights in tip before rounding up, so
     * every sampled tip clears its requirement by at least 0.001 mm.
     */
    private static final double GUARD = 0.001;
    /**
     * MAX_POSITIONS is the cap enforced by append; SEGMENT_BATCH_SIZE is how many new positions
     * let flush stream a batch without being forced.
     */
    private static final int MAX_POSITIONS = 2_000_000, SEGMENT_BATCH_SIZE = 500;
    /**
     * Divided by the triangle count of original in lineWindowSize, so a larger mesh allows fewer
     * lines to build their own view at the same time.
     */
    private static final int MAX_WINDOW_TRIANGLES = 200_000;
    /**
     * Interval budget for one prepared line; going over it makes prepareLine fall back to in-line
     * sampling instead of failing.
     */
    private static final int MAX_PREPARED_INTERVALS = 100_000;
    private static final int SAMPLE_WORK_LIMIT = 2_000_000;

    record Range(double from, double to, double pitch) {
        Range(double from, double to) { this(from, to, Double.NaN); }
    }

    record LineRequest(double b, double x, List<Range> ranges) {
        LineRequest { ranges = List.copyOf(ranges); }
    }

    record PreparedLine(ScallopSurface.View view, double x, List<Range> ranges, List<List<Interval>> groups) { }

    @FunctionalInterface interface CutObserver { void onCut(ToolPosition from, ToolPosition to, ScallopSurface.View view); }

    private final double[][] original;
    private final StockDefinition stock;
    private final BitGeometry tool;
    private final FixtureSettings fixtures;
    private final List<FixtureGeometry.Section> fixtureSections;
    private final RestMachiningState restState, material;
    private final RotaryClearanceEnvelope rotaryEnvelope;
    private final RotaryLinkClearance links;
    private final ToolpathProgressListener progress;
    private final ToolpathSegmentListener listener;
    private final CutObserver observer;
    private final boolean analyticTriangles;
    private RoutingCostBatch preparationWorkers;
    private final SegmentLineageTrace trace = new SegmentLineageTrace();
    private final List<ToolPosition> positions = new ArrayList<>();
    private final double safeZ, allowance, height, pitch, floor;
    private final ScallopPrecision precision;
    /**
     * Keyed by the index in positions of each compacted cut's end point; finalCheck re-keys the
     * entries by segment id.
     */
    private final Map<Integer, ScallopPolyline.Certificate> certificates = new HashMap<>();
    long referenceSegments, compactSegments;
    double maximumDeviation;
    /**
     * batchStart indexes the first position of the batch not yet streamed; operations counts
     * completed lines and is capped in completeLine.
     */
    private int batchStart, batchIndex, operations;
    String stage = "longitudinal";

    ScallopEmitter(double[][] original, StlModel model, StlTransformSettings transform, StockDefinition stock,
                          StrategySlotConfig layer, BitSetting bit, FixtureSettings fixtures, RestMachiningState restState,
                          ToolpathProgressListener progress, ToolpathSegmentListener listener, CutObserver observer,
                          boolean analyticTriangles) {
        this.original = original; this.stock = stock; this.observer = observer; this.analyticTriangles = analyticTriangles;
        // The fixture settings are resolved on the object held here, and an absent setting becomes
        // an empty one.
        this.fixtures = fixtures == null ? FixtureSettings.empty() : fixtures.copy();
        this.fixtures.resolve(model, transform, stock); this.fixtures.requireResolved();
        fixtureSections = FixtureGeometry.sections(this.fixtures, stock);
        this.restState = restState;
        this.progress = progress; this.listener = listener;
        allowance = layer.getApproachAllowanceMm(); tool = MachiningToolGeometry.of(bit, layer, stock.getLengthMm());
        if (tool.getFluteLengthMm() <= 0 || tool.getMaxRadiusMm() <= 0)
            throw new IllegalArgumentException("Positive tool diameter and cutting length required");
        precision = ScallopPrecision.of(layer.getScallopHeightMm(), tool);
        // The 0.01 mm lower bound on pitch keeps the per-range interval count finite; floor is the
        // lowest tip radius the layer may reach.
        height = precision.pathHeightMm(); pitch = Math.max(0.01, precision.stepoverMm()); floor = stock.getRadiusMm() - layer.getMaxReachDepthMm();
        this.rotaryEnvelope = new RotaryClearanceEnvelope(model, transform, bit, allowance, stock, this.fixtures);
        // Rounded up to the 0.0001 mm grid, so rounding can never bring the travel height below
        // the envelope's value.
        safeZ = Math.ceil(rotaryEnvelope.safeTravelZ(stock.getRadiusMm()) * 10000) / 10000.0;
        // Without earlier stock, a full cylindrical voxel stock is built; otherwise a copy is
        // carved, and the caller's state changes only in finish.
        if (restState == null || restState.getStock() == null) {
            material = new RestMachiningState(new SparseVoxelGrid(stock.getVoxelSizeMm(), 2 * stock.getRadiusMm(), stock.getLengthMm(),
                    2 * stock.getRadiusMm()));
            material.initializeCylindricalStock(stock.getRadiusMm(), stock.getLengthMm());
        } else {
            material = restState.copy();
        }
        links = new RotaryLinkClearance(material.getStock(), tool, safeZ);
    }

    void setPreparationWorkers(RoutingCostBatch workers) { preparationWorkers = workers; }

    List<ToolPosition> finish() {
        if (!positions.isEmpty()) {
            // A final retract to safeZ at the last pose, so the path never ends inside the stock.
            ToolPosition p = new ToolPosition(last()); p.z = safeZ; p.isCutting = false; p.origin = 12; append(p);
        }
        ScallopSurface.check(); flush(true); ScallopSurface.check();
        if (progress != null) progress.onStageChanged("Committing generated stock"); ScallopSurface.check();
        // The stock carved by append becomes the caller's rest state only here, after the last
        // batch has gone out.
        if (restState != null) restState.commitTransferFrom(material);
        return List.copyOf(positions);
    }

    void abort() { if (listener != null) listener.onSegmentsCleared(); }

    /**
     * Samples and emits each group of touching ranges in turn, on the calling thread; sampleRange
     * may still spread one long range over workers.
     */
    boolean line(ScallopSurface.View view, double x, List<Range> rs) {
        ScallopSurface.check();
        boolean any = false;
        for (int i = 0; i < rs.size();) {
            SampledGroup group = sampleGroup(view, x, rs, i, null);
            i = group.nextRange();
            any |= emitIntervals(view, x, group.intervals());
        }
        return completeLine(any);
    }

    private boolean completeLine(boolean any) {
        // Each emitted line counts once, whether or not it produced any cut.
        if (++operations > 100_000) throw new IllegalArgumentException("Finishing exceeds 100,000 pass operations; increase Crest Target");
        return any;
    }

    int lineWindowSize() {
        // Example: with 8 workers and a 50,000-triangle mesh, 200,000 / 50,000 = 4 lines may be
        // prepared at once.
        return preparationWorkers == null ? 1 : Math.max(1, Math.min(
                preparationWorkers.workerCount(), MAX_WINDOW_TRIANGLES / original.length));
    }

    int fixedViewWindowSize() {
        return preparationWorkers == null ? 1 : preparationWorkers.workerCount();
    }

    List<PreparedLine> prepareLines(List<LineRequest> requests, ScallopSurface.View shared) {
        int limit = shared == null ? lineWindowSize() : fixedViewWindowSize();
        if (preparationWorkers == null || requests.size() > limit)
            throw new IllegalArgumentException("Scallop preparation window exceeds its budget");
        // Results come back by request index, so emission order does not depend on which worker
        // finishes first.
        return preparationWorkers.map(requests.size(), i -> {
            LineRequest request = requests.get(i);
            // A shared view holds one rotary angle, so each request's B, rounded like view rounds
            // it, must match it exactly.
            if (shared != null && round(request.b()) != shared.b())
                throw new IllegalArgumentException("Shared Scallop view requires identical B");
            // Each request gets either its own view or the shared view with a forked contact, so
            // no two workers use the same contact object.
            ScallopSurface.View view = shared == null ? view(request.b())
                    : new ScallopSurface.View(shared.b(), shared.c(), shared.s(), shared.minX(),
                    shared.maxX(), shared.maxZ(), shared.contact().fork());
            return prepareLine(view, request.x(), request.ranges());
        });
    }

    PreparedLine prepareLine(ScallopSurface.View view, double x, List<Range> rs) {
        ScallopSurface.check();
        ArrayList<List<Interval>> groups = new ArrayList<>();
        try {
            // Overflow in this budget throws PreparationLimit, not an error, so one line that is
            // too dense cannot fail the whole window.
            ReferenceBudget budget = new ReferenceBudget(0, MAX_PREPARED_INTERVALS, true);
            for (int i = 0; i < rs.size();) {
                SampledGroup group = sampleGroup(view, x, rs, i, budget);
                i = group.nextRange();
                groups.add(group.intervals());
            }
        } catch (PreparationLimit overflow) {
            // Null groups make emitPrepared sample the line again through line, which runs under
            // the larger SAMPLE_WORK_LIMIT.
            return new PreparedLine(view, x, rs, null);
        }
        return new PreparedLine(view, x, rs, groups);
    }

    private SampledGroup sampleGroup(ScallopSurface.View view, double x, List<Range> rs,
            int i, ReferenceBudget preparationBudget) {
        ArrayList<Interval> intervals = new ArrayList<>();
        Range r;
        // Ranges are merged while the next one starts exactly where the current one ends after
        // rounding, e.g. [0,5] and [5,8] form one group, but [0,5] and [6,8] form two, and each
        // group is linked on its own.
        do {
            r = rs.get(i++); double a = round(r.from), b = round(r.to);
            double localPitch = Double.isFinite(r.pitch) ? r.pitch : pitch;
            // Example: a 10 mm range at a 0.3 mm pitch gives ceil(33.33) = 34 equal starting
            // intervals, which sample may then bisect.
            int n = Math.max(1, (int) Math.ceil((b - a) / localPitch));
            if (n > MAX_PREPARED_INTERVALS)
                throw new IllegalArgumentException("Finishing line exceeds 100,000 intervals");
            if (preparationBudget == null) sampleRange(view, x, a, b, n, intervals);
            else for (int q = 0; q < n; q++)
                sample(view, x, round(a + (b - a) * q / n), round(a + (b - a) * (q + 1) / n),
                        0, intervals, preparationBudget);
        } while (i < rs.size() && round(rs.get(i).from) == round(r.to));
        return new SampledGroup(i, intervals);
    }

    boolean emitPrepared(PreparedLine line) {
        ScallopSurface.check();
        boolean any = false;
        // Prepared lines and in-line sampling both pass through completeLine, so the operation
        // count is the same on either path.
        if (line.groups() == null)
            return line(line.view(), line.x(), line.ranges());
        for (List<Interval> intervals : line.groups())
            any |= emitIntervals(line.view(), line.x(), intervals);
        return completeLine(any);
    }

    private boolean emitIntervals(ScallopSurface.View view, double x, List<Interval> intervals) {
        boolean any = false;
        for (int i = 0; i < intervals.size();) {
            Interval first = intervals.get(i);
            // An interval with a non-finite tip ends the current run; the next finite interval
            // begins a new run, reached through a link.
            if (!Double.isFinite(first.z)) { i++; continue; }
            int end = i + 1;
            while (end < intervals.size() && Double.isFinite(intervals.get(end).z)) end++;
            ArrayList<ToolPosition> path = new ArrayList<>();
            // The path starts at the first interval's start, which needs only that interval's tip
            // height.
            path.add(p(x, first.from, first.z, view.b(), true, 27));
            double[] allowances = new double[end - i];
            for (int k = i; k < end; k++) {
                Interval segment = intervals.get(k); allowances[k - i] = segment.z;
                // An inner boundary point belongs to two intervals, so it takes the higher tip:
                // tips 1.0 and 1.5 put the shared point at 1.5.
                double endZ = k + 1 < end ? Math.max(segment.z, intervals.get(k + 1).z) : segment.z;
                path.add(p(x, segment.to, endZ, view.b(), true, 28));
            }
            var reference = new ScallopPolyline.Reference(path, allowances);
            // allowances keeps each interval's own required height next to the path, so
            // ScallopPolyline can check the compacted spans against it.
            var compact = ScallopPolyline.compact(reference, precision.simplificationMm());
            referenceSegments += allowances.length; compactSegments += compact.size();
            // The entry point is approached by linkTo's retract, traverse and plunge before the
            // first cut is added.
            ToolPosition entry = path.get(0); linkTo(entry); append(entry);
            for (ScallopPolyline.Span segment : compact) {
                ToolPosition previous = last(); int moveIndex = positions.size(); append(segment.end());
                // The certificate is checked on the positions as append stored them, and it is
                // recorded under the index of the move's end point.
                segment.certificate().verify(previous, last()); certificates.put(moveIndex, segment.certificate());
                maximumDeviation = Math.max(maximumDeviation, segment.certificate().maximumDeviation());
                if (observer != null) observer.onCut(previous, last(), view);
            }
            i = end; any = true;
        }
        // Streams a batch once at least 500 positions are waiting, so memory held by listeners
        // grows in steps.
        flush(false); return any;
    }

    private void sampleRange(ScallopSurface.View view, double x, double a, double b,
            int n, List<Interval> out) {
        // Fewer than 8 intervals, or no workers, are sampled on this thread without a budget;
        // sample's out.size() check then limits the work.
        if (preparationWorkers == null || n < 8) {
            for (int i = 0; i < n; i++)
                sample(view, x, round(a + (b - a) * i / n), round(a + (b - a) * (i + 1) / n),
                        0, out, null);
            return;
        }
        int workers = Math.min(n, preparationWorkers.workerCount());
        int publishedIntervals = out.size();
        // The shared budget starts at the intervals already in out, so all workers together stay
        // within the same SAMPLE_WORK_LIMIT that the serial path enforces.
        ReferenceBudget budget = new ReferenceBudget(publishedIntervals, SAMPLE_WORK_LIMIT, false);
        List<ArrayList<Interval>> parts = preparationWorkers.map(workers, w -> {
            ScallopContact contact = view.contact().fork();
            ScallopSurface.View localView = new ScallopSurface.View(view.b(), view.c(), view.s(), view.minX(),
                    view.maxX(), view.maxZ(), contact);
            ArrayList<Interval> local = new ArrayList<>();
            // Each worker takes a contiguous block of indices: for n = 10 and 4 workers the blocks
            // are [0,2), [2,5), [5,7) and [7,10).
            for (int i = w * n / workers; i < (w + 1) * n / workers; i++)
                sample(localView, x, round(a + (b - a) * i / n), round(a + (b - a) * (i + 1) / n),
                        0, local, budget);
            return local;
        });
        // Blocks are appended in worker order, so the intervals stay sorted along the axis, just
        // as on the serial path.
        for (ArrayList<Interval> part : parts) out.addAll(part);
    }

    private void sample(ScallopSurface.View view, double x, double a, double b, int depth,
            List<Interval> out, ReferenceBudget preparationBudget) {
        ScallopSurface.check();
        if (a >= b) return;
        double zm = tip(view, x, a, x, b), w = b - a;
        // Bisects only while the tip is finite, the depth is below 14 (at most 16,384 pieces per
        // starting interval) and the width exceeds max(0.001, height/8).
        if (Double.isFinite(zm) && depth < 14 && w > Math.max(0.001, height / 8)) {
            double za = tip(view, x, a, x, a), zb = tip(view, x, b, x, b);
            // Splits where the segment's tip rises more than height/4 above its lower end point.
            // If an end-point tip is NaN, the comparison is false and the interval is kept whole.
            if (zm - Math.min(za, zb) > height / 4) {
                // The midpoint is rounded to the 0.0001 mm grid; if that lands on an end point,
                // the interval is kept whole, which ends the recursion.
                double m = round((a + b) / 2); if (m > a && m < b) {
                    sample(view, x, a, m, depth + 1, out, preparationBudget);
                    sample(view, x, m, b, depth + 1, out, preparationBudget); return;
                }
            }
        }
        // Budgeted calls count through ReferenceBudget, which is safe to share between workers.
        // Unbudgeted calls check the size of the list, which only one thread writes.
        if (preparationBudget != null) preparationBudget.add();
        if (preparationBudget == null && out.size() >= SAMPLE_WORK_LIMIT)
            throw new IllegalArgumentException("Finishing reference line exceeds its numerical budget; increase Crest Target");
        // Intervals without a finite tip split the emitted runs.
        out.add(new Interval(a, b, zm));
    }

    /** Minimum tip coordinate valid for the whole segment, not merely its endpoints. */
    double tip(ScallopSurface.View view, double x0, double y0, double x1, double y1) {
        double triangle = view.contact().height(x0, y0, x1, y1);
        // A contact height more than one path height below the reach floor marks the segment as
        // unreachable, which splits the run.
        if (!Double.isFinite(triangle) || triangle < floor - height) return Double.NaN;
        double fixture = fixtureHeight(x0, y0, x1, y1);
        // Example: contact 3.21234, fixture 2.0 and floor 1.0 give 3.21334, rounded up to 3.2134.
        return ceil(Math.max(floor, Math.max(triangle, fixture) + GUARD));
    }

    private double fixtureHeight(double x0, double y0, double x1, double y1) {
        return FixtureGeometry.requiredTipZ(fixtureSections, x0, x1, y0, y1, tool.getMaxRadiusMm(), allowance);
    }

    private void linkTo(ToolPosition e) {
        // The first link starts from (0, 0, safeZ) with B at 0, so every later link has a previous
        // pose.
        if (positions.isEmpty()) { append(p(0, 0, safeZ, 0, false, 1)); }
        ToolPosition s = last();
        // The envelope takes local phases; both poses are reduced by the start pose's turn.
        double phase = 360 * Math.floor(s.axisRot / 360);
        // Example: start at B 370 and entry at B 380 both lose 360, giving 10 and 20. The margin
        // of sqrt(3) times the voxel size is a cell's diagonal.
        double interval = rotaryEnvelope.requiredTipZ(
                        s.x, e.x, s.y, e.y, s.axisRot - phase, e.axisRot - phase),
                clearance = Math.max(interval, Math.max(s.z, e.z)
                        + (Math.sqrt(3) * material.getStock().profile().initialCellSizeMm() + 1e-3));
        double z = links.height(s, e, clearance);
        // Retract at the start pose, traverse at the link height (turning B on the way) and plunge
        // at the entry, all as non-cutting moves.
        append(p(s.x, s.y, z, s.axisRot, false, 40));
        append(p(e.x, e.y, z, e.axisRot, false, 41));
        append(p(e.x, e.y, e.z, e.axisRot, false, 16));
    }

    private void append(ToolPosition e) {
        ScallopSurface.check();
        // Positions are stored in command form, so the duplicate test, stock carving and the final
        // check all see the same values.
        e = SnapmakerMotionModel.commandPosition(e);
        if (positions.size() >= MAX_POSITIONS)
            throw new IllegalArgumentException("Finishing exceeds 2,000,000 positions; increase Crest Target");
        if (!positions.isEmpty()) {
            // A move to an identical pose with the same cutting flag is dropped, so no zero-length
            // segment is traced or carved.
            ToolPosition s = last(); if (s.x == e.x && s.y == e.y && s.z == e.z && s.axisRot == e.axisRot
                    && s.isCutting == e.isCutting) return;
            e.trace = trace; e.incomingSegmentId = trace.record(s, e, "EMITTER", "scallop." + stage
                    + (e.isCutting ? ".cut" : ".link"), new int[0]);
            // The very first position carves nothing; every later one removes the swept tool
            // volume from the private stock copy.
            material.applyMove(s, e, tool);
        }
        positions.add(e);
    }

    FinalPathCheck finalCheck() {
        HashMap<Integer, ScallopPolyline.Certificate> byMove = new HashMap<>();
        // ScallopFinalCheck looks certificates up by the segment id that append stamped on each
        // end point.
        certificates.forEach((i,c) -> byMove.put(positions.get(i).incomingSegmentId, c));
        return new ScallopFinalCheck(original, tool, fixtureSections,
                allowance, rotaryEnvelope, byMove);
    }

    private void flush(boolean force) {
        // Fewer than two waiting positions make no segment. Without force, a batch also needs at
        // least 500.
        if (positions.size() - batchStart < 2 || !force && positions.size() - batchStart < SEGMENT_BATCH_SIZE) return;
        if (listener != null) {
            SegmentBatchV2 batch = new SegmentBatchV2(batchIndex);
            batch.addSegment(new LogicalSegmentV2(batchIndex, operations,
                    positions.subList(batchStart, positions.size())));
            listener.onSegmentBatch(batch);
        }
        // The next batch starts at the last streamed position, so consecutive batches share an end
        // point and leave no gap between them.
        batchIndex++; batchStart = positions.size() - 1;
        if (progress != null) progress.onSegmentsEmitted(batchIndex, batchIndex);
    }

    ScallopSurface.View view(double b) {
        ScallopSurface.check(); return ScallopSurface.view(original, round(b), tool, allowance, analyticTriangles);
    }
    private ToolPosition last() { return positions.get(positions.size() - 1); }
    /**
     * Rounds to the nearest 0.0001 mm, e.g. 1.23456 becomes 1.2346; ceil below rounds up on the
     * same grid.
     */
    private static double round(double v) { return Math.round(v * 10000) / 10000.0; }
    private static double ceil(double v) { return Math.ceil(v * 10000) / 10000.0; }
    private static ToolPosition p(double x, double y, double z, double b, boolean c, int o) {
        ToolPosition p = new ToolPosition(); p.x = x; p.y = y; p.z = z; p.axisRot = b; p.isCutting = c; p.origin = o; return p;
    }

    private record SampledGroup(int nextRange, List<Interval> intervals) { }

    private static final class PreparationLimit extends RuntimeException {
        /**
         * No stack trace is filled, so the out-of-band overflow used to abort preparation costs
         * little.
         */
        PreparationLimit() { super(null, null, false, false); }
    }

    private static final class ReferenceBudget {
        private final AtomicInteger published;
        private final int limit;
        private final boolean outOfBandOverflow;

        ReferenceBudget(int current, int limit, boolean outOfBandOverflow) {
            published = new AtomicInteger(current);
            this.limit = limit;
            this.outOfBandOverflow = outOfBandOverflow;
        }

        void add() {
            // getAndIncrement lets several workers count at once; the call that finds the count
            // already at the limit is the one that throws.
            if (published.getAndIncrement() >= limit) {
                if (outOfBandOverflow) throw new PreparationLimit();
                throw new IllegalArgumentException("Finishing reference line exceeds its numerical budget; increase Crest Target");
            }
        }
    }

    /** Local reference sample valid for the axial open interval (from,to). */
    private record Interval(double from, double to, double z) { }
}
