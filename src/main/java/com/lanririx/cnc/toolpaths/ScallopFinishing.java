/*
 * Plans a finishing toolpath over a mesh held on a rotary axis, so that each facet is reached
 * within a crest height. Longitudinal passes run along Y at evenly spaced rotary angles. The gaps
 * between them are then bisected wherever facets still qualify as targets. Four fixed indexed
 * views then sweep rows across X, with bisection between rows. Every pass goes through one
 * ScallopEmitter, whose mark callback flags facets of the shared ScallopSurface as touched, and
 * the touched count decides whether refinement keeps splitting and feeds the coverage summary.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.MachineConfiguration;
import com.lanririx.cnc.ui.MachiningToolGeometry;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Instances are single-use: pass counters and the surface's touched flags only accumulate, and
 * nothing here resets them between generate calls.
 */
final class ScallopFinishing {
    /**
     * Height margin in mm shared with ScallopPrecision. It caps the simplification allowance, and
     * it is subtracted from the path height before the tool footprint is sized.
     */
    static final double GUARD = 0.001;
    /**
     * MAX_LINES bounds the initial longitudinal passes and the rows per indexed side.
     * MAX_REFINEMENT bounds bisection depth to 0–5, so one gap yields at most 1+2+4+8+16+32 = 63
     * refinement passes.
     */
    private static final int MAX_LINES = 20_000, MAX_REFINEMENT = 6;
    private final ScallopSurface surface;
    private final ScallopEmitter emitter;
    private final BitGeometry tool;
    private final ToolpathProgressListener progress;
    /**
     * step is the stepover. minStep stops bisection once a gap is that small. pitch is the Y
     * spacing of the tip samples taken in candidate. floor is the stock radius less the slot's
     * reach depth and is the lower bound of facet queries.
     */
    private final double allowance, height, contactSize, step, minStep, pitch, floor;
    private final ScallopPrecision precision;
    /**
     * Multiplies every planned rotary angle and the facet angles compared in candidate; it comes
     * from the machine for the slot's milling direction.
     */
    private final int sign;
    private int primaryPasses, localPasses, indexedPasses, afterLongitudinal;
    private ScallopCoverage coverage;
    /**
     * Stays null unless setPreparationWorkers is called; when set, indexed rows collect their
     * candidate facets in parallel.
     */
    private RoutingCostBatch preparationWorkers;

    /**
     * Order matters here: the tool is validated before ScallopPrecision sizes a footprint from it,
     * and the surface is built at the contact size before the emitter, whose callback writes
     * touched flags into that surface.
     */
    ScallopFinishing(StlModel model, StlTransformSettings transform,
                     StockDefinition stock, StrategySlotConfig slot,
                     BitSetting bit, FixtureSettings fixtures,
                     RestMachiningState shared,
                     MachineConfiguration machine,
                     ToolpathProgressListener progress,
                     ToolpathSegmentListener listener) {
        this.progress = progress;
        allowance = slot.getApproachAllowanceMm();
        tool = MachiningToolGeometry.of(bit, slot, stock.getLengthMm());
        if (tool.getFluteLengthMm() <= 0 || tool.getMaxRadiusMm() <= 0)
            throw new IllegalArgumentException(
                    "Positive tool diameter and cutting length required");
        precision = ScallopPrecision.of(
                slot.getScallopHeightMm(), tool);
        height = precision.pathHeightMm();
        contactSize = precision.contactSizeMm();
        step = precision.stepoverMm();
        if (progress != null)
            progress.onStageChanged("scallop.contact-mesh");
        surface = new ScallopSurface(model, transform, contactSize);
        // Example: step 0.5 gives minStep 0.0625 and pitch 0.5, while step 0.004 gives minStep
        // 0.002 and pitch 0.01.
        minStep = Math.max(.002, step / 8);
        pitch = Math.max(.01, step);
        floor = stock.getRadiusMm() - slot.getMaxReachDepthMm();
        sign = machine.longitudinalIndexSign(
                slot.getMillingDirection());
        // The mark callback flags the facets reached by each emitted line, judged at the target
        // crest height rather than the lower path height.
        emitter = new ScallopEmitter(surface.original, model,
                transform, stock, slot, bit, fixtures, shared,
                progress, listener,
                (a, b, view) -> surface.mark(a, b, view,
                        tool, allowance, precision.targetHeightMm()),
                false);
    }

    /**
     * Takes effect only if called before generate; the same batch is handed to the emitter for
     * line preparation.
     */
    void setPreparationWorkers(RoutingCostBatch workers) {
        preparationWorkers = workers;
        emitter.setPreparationWorkers(workers);
    }

    /**
     * Runs the longitudinal, local and indexed stages in that order, then records coverage and
     * returns the emitter's finished path. Any runtime failure clears coverage and aborts the
     * emitter before being rethrown.
     */
    List<ToolPosition> generate() {
        try {
            ScallopSurface.check();
            // Enough passes that neighbours are one stepover apart at the largest radius, never
            // fewer than four: maxRadius 20 and step 0.5 give ceil(251.3) = 252.
            int primary = Math.max(4,
                    (int) Math.ceil(Math.PI * 2
                            * surface.maxRadius / step));
            if (primary > MAX_LINES)
                throw new IllegalArgumentException(
                        "Longitudinal finishing exceeds 20,000 "
                                + "initial passes; increase Crest Target");
            if (progress != null) {
                progress.onStageChanged("scallop.longitudinal");
                progress.onPlanBuilt(primary);
            }
            // A window of 1 emits each pass straight away. Larger windows prepare several passes
            // together and then emit them one by one in angle order.
            int batch = emitter.lineWindowSize();
            for (int first = 0; first < primary; ) {
                int firstAngle = first;
                int count = Math.min(batch, primary - first);
                if (batch == 1) {
                    ScallopSurface.View view = view(
                            sign * 360.0 * first / primary);
                    // The range covers the whole model in Y plus one tool radius past each end.
                    if (line(view, 0, List.of(new Range(
                            surface.minY - tool.getMaxRadiusMm(),
                            surface.maxY + tool.getMaxRadiusMm()))))
                        primaryPasses++;
                    if (progress != null)
                        progress.onOpProcessed(first + 1, primary);
                    first++;
                    continue;
                }
                ArrayList<ScallopEmitter.LineRequest>
                        requests = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    int passIndex = first + i;
                    requests.add(new ScallopEmitter.LineRequest(
                            sign * 360.0 * passIndex / primary, 0,
                            List.of(new ScallopEmitter.Range(
                                    surface.minY - tool.getMaxRadiusMm(),
                                    surface.maxY + tool.getMaxRadiusMm()))));
                }
                // One prepared line comes back per request, in request order. Emitting them
                // serially keeps the pass counter and progress numbering identical to the
                // single-line path.
                List<ScallopEmitter.PreparedLine> batchPrepared =
                        emitter.prepareLines(requests, null);
                for (int i = 0; i < count; i++) {
                    if (emitter.emitPrepared(batchPrepared.get(i)))
                        primaryPasses++;
                    if (progress != null)
                        progress.onOpProcessed(firstAngle + i + 1, primary);
                }
                first += count;
            }
            // Tags later emitter output as belonging to the local stage; the indexed stage is
            // tagged the same way.
            emitter.stage = "local";
            if (progress != null) {
                progress.onStageChanged("scallop.local-refinement");
                progress.onPlanBuilt(primary);
            }
            // Bisects each gap between neighbouring passes. The angles passed here are unsigned,
            // because refineAngular applies sign to the view and candidate applies it to facet
            // angles.
            for (int i = 0; i < primary; i++) {
                refineAngular(360.0 * i / primary,
                        360.0 * (i + 1) / primary, 0);
                if (progress != null)
                    progress.onOpProcessed(i + 1, primary);
            }
            // This count includes both the longitudinal passes and the local refinement, and
            // coverage reports it apart from the final total.
            afterLongitudinal = surface.touchedCount();
            emitter.stage = "indexed";
            for (int side = 0; side < 4; side++) {
                if (progress != null)
                    progress.onStageChanged(
                            "scallop.indexed." + (90 * side));
                // 360 plus 90 per side gives the 0, 90, 180 and 270 degree orientations shifted by
                // a full turn, each scaled by sign.
                ScallopSurface.View view = view(sign * (360.0 + 90 * side));
                double min = view.minX() - tool.getMaxRadiusMm();
                double max = view.maxX() + tool.getMaxRadiusMm();
                // Example: a 10 mm span with step 0.5 gives 20 intervals, 21 rows including both
                // edges, and a progress plan of 41 (21 rows plus 20 gaps).
                int intervals = Math.max(1, (int) Math.ceil(
                        (max - min) / step));
                if (intervals > MAX_LINES)
                    throw new IllegalArgumentException(
                            "Indexed finishing exceeds 20,000 "
                                    + "initial rows");
                if (progress != null)
                    progress.onPlanBuilt(2 * intervals + 1);
                int rowBatch = emitter.fixedViewWindowSize();
                for (int first = 0; first <= intervals; ) {
                    int firstRow = first, count = Math.min(
                            rowBatch, intervals + 1 - first);
                    if (preparationWorkers == null) {
                        double x = round(min
                                + (max - min) * first / intervals);
                        if (line(view, x, targets(view, x,
                                Double.NaN, Double.NaN)))
                            indexedPasses++;
                        if (progress != null)
                            progress.onOpProcessed(
                                    first + 1, 2 * intervals + 1);
                    } else {
                        // Candidate facets are collected in parallel, each worker on its own view copy
                        List<BitSet> candidateBatch =
                                preparationWorkers.map(
                                        count, i -> {
                                            double x = round(
                                                    min + (max - min)
                                                            * (firstRow + i)
                                                            / intervals);
                                            ScallopSurface.View privateView =
                                                    new ScallopSurface.View(
                                                            view.b(),
                                                            view.c(),
                                                            view.s(),
                                                            view.minX(),
                                                            view.maxX(),
                                                            view.maxZ(),
                                                            view.contact()
                                                                    .fork());
                                            // Sized to the facet count so that query ids can be
                                            // set directly. The set is later read back by
                                            // targetRanges for the row at the same index.
                                            BitSet ids = new BitSet(
                                                    surface.facets.length);
                                            queryTargets(privateView, x,
                                                    id -> {
                                                        if (candidate(
                                                                privateView,
                                                                x, Double.NaN,
                                                                Double.NaN,
                                                                id))
                                                            ids.set(id);
                                                    });
                                            return ids;
                                        });
                        // Emission stays serial in row order. Each row reuses the candidate set
                        // from its worker instead of calling candidate again.
                        for (int i = 0; i < count; i++) {
                            double x = round(min
                                    + (max - min) * (first + i)
                                    / intervals);
                            if (line(view, x, targetRanges(
                                    view, x, candidateBatch.get(i))))
                                indexedPasses++;
                            if (progress != null)
                                progress.onOpProcessed(
                                        first + i + 1, 2 * intervals + 1);
                        }
                    }
                    first += count;
                }
                // Bisects each gap between adjacent rows. The gap bounds are passed unrounded, and
                // only the midpoints that become passes are rounded.
                for (int i = 0; i < intervals; i++) {
                    refineIndexed(view, min + (max - min) * i / intervals,
                            min + (max - min) * (i + 1.0) / intervals, 0);
                    if (progress != null)
                        progress.onOpProcessed(
                                intervals + 2 + i, 2 * intervals + 1);
                }
            }
            // Reports both the longitudinal and final touched counts, the areas, per-stage pass
            // counts, four indexed sides, the precision figures and the emitter's segment
            // statistics.
            coverage = new ScallopCoverage(surface.facets.length,
                    afterLongitudinal, surface.touchedCount(),
                    surface.totalArea, surface.touchedArea(),
                    primaryPasses, localPasses, indexedPasses, 4,
                    precision.targetHeightMm(), contactSize,
                    precision.simplificationMm(), step,
                    emitter.referenceSegments, emitter.compactSegments,
                    emitter.maximumDeviation);
            return emitter.finish();
        } catch (RuntimeException failure) {
            coverage = null;
            emitter.abort();
            throw failure;
        }
    }

    /**
     * Bisects the angular window from start to end, in degrees. It stops at depth 6 or when the
     * arc at maxRadius is no longer than minStep: a 1.4286° gap at radius 20 is 0.499 mm, which
     * halves to 0.062 ≤ 0.0625 by depth 3. Only facets whose centroid angle lies inside the window
     * are targeted, and a window with no targets is not split.
     */
    private void refineAngular(double start, double end, int depth) {
        ScallopSurface.check();
        if (depth >= MAX_REFINEMENT || Math.toRadians(end - start)
                * surface.maxRadius <= minStep) return;
        ScallopSurface.View view = view(sign * (start + end) / 2);
        List<Range> intervals = targets(view, 0, start, end);
        if (intervals.isEmpty()) return;
        int before = surface.touchedCount();
        if (line(view, 0, intervals)) localPasses++;
        // Past the first levels, stop splitting once a pass touches nothing new
        if (depth < 2 || surface.touchedCount() != before) {
            refineAngular(start, (start + end) / 2, depth + 1);
            refineAngular((start + end) / 2, end, depth + 1);
        }
    }

    /**
     * Applies the same bisection across X within one fixed view, with no angle filter. The
     * midpoint is rounded like the row positions, and a gap with no targets stops there.
     */
    private void refineIndexed(ScallopSurface.View view, double start,
                               double end, int depth) {
        ScallopSurface.check();
        if (depth >= MAX_REFINEMENT || end - start <= minStep) return;
        double middle = round((start + end) / 2);
        List<Range> intervals = targets(view, middle,
                Double.NaN, Double.NaN);
        if (!intervals.isEmpty()) {
            int before = surface.touchedCount();
            if (line(view, middle, intervals)) indexedPasses++;
            if (depth < 2 || surface.touchedCount() != before) {
                refineIndexed(view, start, middle, depth + 1);
                refineIndexed(view, middle, end, depth + 1);
            }
        }
    }

    /**
     * Y ranges of the facets near x that pass candidate, padded and merged. Passing NaN angles
     * turns off the angle filter, because the isFinite test fails.
     */
    private List<Range> targets(ScallopSurface.View view, double x,
                                double minAngle, double maxAngle) {
        ArrayList<Range> ranges = new ArrayList<>();
        queryTargets(view, x, id -> {
            if (candidate(view, x, minAngle, maxAngle, id))
                addTargetRange(ranges, id);
        });
        return mergeRanges(ranges);
    }

    /**
     * Searches a box reaching one tool radius plus allowance either side of x, from a path height
     * below the floor up to the view's top plus allowance, across the full model Y range.
     * stockBounds turns that view box into the four bounds passed to query.
     */
    private void queryTargets(ScallopSurface.View view, double x,
                              IntConsumer consumer) {
        ScallopSurface.check();
        double r = tool.getMaxRadiusMm() + allowance;
        double[] b = view.stockBounds(x - r, floor - height,
                x + r, view.maxZ() + allowance);
        surface.query(b[0], surface.minY, b[1], b[2], surface.maxY,
                b[3], consumer);
    }

    /**
     * Decides from the facet centroid whether a pass at x can reach the facet: the facet must lie
     * inside the angle window when one is given, within a tool radius plus allowance sideways, and
     * close enough below the tool tip sampled near its Y.
     */
    private boolean candidate(ScallopSurface.View view, double x,
                              double minAngle, double maxAngle, int id) {
        ScallopSurface.check();
        double r = tool.getMaxRadiusMm() + allowance;
        double[] t = surface.facets[id];
        double mx = (t[0] + t[3] + t[6]) / 3.0;
        double my = (t[1] + t[4] + t[7]) / 3.0;
        double mz = (t[2] + t[5] + t[8]) / 3.0;
        if (Double.isFinite(minAngle)) {
            // The centroid's angle around the axis, scaled by sign and folded into [0, 360): −30
            // becomes (−30 % 360 + 360) % 360 = 330.
            double angle = ((sign * Math.toDegrees(Math.atan2(-mx, mz)))
                    % 360.0 + 360.0) % 360.0;
            if (angle < minAngle || angle > maxAngle) return false;
        }
        // Rotates the centroid into the view frame, where px is the offset compared against x and
        // pz is its height.
        double px = mx * view.c() + mz * view.s();
        double pz = mz * view.c() - mx * view.s();
        if (Math.abs(px - x) > r) return false;
        // Samples the tip on the two pitch grid lines around the centroid's Y: pitch 0.5 and my
        // 3.7 give 3.5 and 4.0. These Y values are rounded to 0.0001 like the row positions.
        double leftY = round(pitch * Math.floor(my / pitch));
        double left = tip(view, x, leftY, x, leftY);
        double rightY = round(leftY + pitch);
        double right = tip(view, x, rightY, x, rightY);
        // Takes the lower of two finite samples, or else whichever one is finite. If neither is
        // finite, the facet is rejected below.
        double tip = Double.isFinite(left) && Double.isFinite(right)
                ? Math.min(left, right)
                : Double.isFinite(left) ? left : right;
        // The tip may sit no more than the path height plus allowance plus one tool radius above
        // the facet. Also, the tool profile at the facet's sideways offset (less the allowance,
        // floored at zero) may sit at most 1.5 path heights plus one contact size above it.
        return Double.isFinite(tip) && !(tip > pz + height + allowance
                + tool.getMaxRadiusMm())
                && !(tip + tool.profileHeight(Math.max(0,
                Math.abs(px - x) - allowance))
                - pz - allowance > height * 1.5 + contactSize);
    }

    /**
     * Same ranges as targets, but candidate membership comes from a precomputed set.
     */
    private List<Range> targetRanges(ScallopSurface.View view, double x,
                                     BitSet candidates) {
        ArrayList<Range> ranges = new ArrayList<>();
        queryTargets(view, x, id -> {
            if (candidates.get(id)) addTargetRange(ranges, id);
        });
        return mergeRanges(ranges);
    }

    /**
     * The facet's Y extent, widened by contactSize at both ends.
     */
    private void addTargetRange(List<Range> ranges, int id) {
        double[] t = surface.facets[id];
        ranges.add(new Range(
                Math.min(t[1], Math.min(t[4], t[7])) - contactSize,
                Math.max(t[1], Math.max(t[4], t[7])) + contactSize));
    }

    /**
     * Sorts the input list in place by start, then joins ranges whose gap is at most contactSize.
     * With contactSize 0.1, [0,1] and [1.05,2] become [0,2], while [0,1] and [1.2,2] stay apart.
     */
    private List<Range> mergeRanges(List<Range> ranges) {
        ranges.sort(Comparator.comparingDouble(Range::from));
        ArrayList<Range> merged = new ArrayList<>();
        for (Range range : ranges)
            if (!merged.isEmpty()
                    && range.from <= merged.get(merged.size() - 1).to + contactSize) {
                Range old = merged.remove(merged.size() - 1);
                merged.add(new Range(old.from, Math.max(old.to, range.to)));
            } else merged.add(range);
        return merged;
    }

    /**
     * Converts the ranges to the emitter's Range type. The returned flag decides whether the
     * calling stage counts a pass.
     */
    private boolean line(ScallopSurface.View view, double x,
                         List<Range> ranges) {
        return emitter.line(view, x,
                ranges.stream().map(r -> new ScallopEmitter.Range(
                                r.from, r.to))
                        .toList());
    }

    /**
     * Delegates to the emitter. candidate passes the same point twice to sample one position, and
     * treats a non-finite result as no sample.
     */
    private double tip(ScallopSurface.View view, double x0,
                       double y0, double x1, double y1) {
        return emitter.tip(view, x0, y0, x1, y1);
    }

    FinalPathCheck finalCheck() {
        return emitter.finalCheck();
    }

    private ScallopSurface.View view(double angle) {
        return emitter.view(angle);
    }

    /**
     * Rounds to 0.0001 mm, so 1.23456 becomes 1.2346.
     */
    private static double round(double value) {
        return Math.round(value * 10_000.0) / 10_000.0;
    }

    /**
     * Null until generate completes, and null again after a failed run.
     */
    ScallopCoverage coverage() {
        return coverage;
    }

    /**
     * Copies of the facets never marked touched, in an unmodifiable list, so callers cannot change
     * the surface through it.
     */
    List<double[]> remainingTriangles() {
        ArrayList<double[]> result = new ArrayList<>();
        for (int i = 0; i < surface.facets.length; i++)
            if (!surface.touched[i]) result.add(surface.facets[i].clone());
        return List.copyOf(result);
    }

    /**
     * Y interval for one pass, from start to end, in mm.
     */
    private record Range(double from, double to) {}
}
