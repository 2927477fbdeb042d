/*
 * Runs surface-guided finishing in two phases. The constructor plans risk passes with
 * SurfaceRiskPlanner and times that work. generate() then streams the longitudinal passes, and
 * after them the indexed passes, through one ScallopEmitter and builds a summary. Runs of
 * consecutive passes with the same b share a view and are prepared as one batch. Other passes are
 * prepared in batches of up to lineWindowSize, and a lone pass is emitted directly. On any runtime
 * failure the summary is cleared and the emitter is aborted before the exception is rethrown.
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
import java.util.List;

/** Coordinates surface risk planning and streamed scallop emission. */
final class SurfaceGuidedFinishing {
    private final SurfaceRiskPlanner planner;
    private final SurfaceRiskPlanner.Plan plan;
    private final ScallopEmitter emitter;
    private final ScallopPrecision precision;
    private final ToolpathProgressListener progress;
    private final double planningSeconds;
    /**
     * Null until generate succeeds, and reset to null when generate fails.
     */
    private SurfaceFinishingSummary summary;

    SurfaceGuidedFinishing(StlModel model, StlTransformSettings transform, StockDefinition stock,
            StrategySlotConfig slot, BitSetting bit, FixtureSettings fixtures, RestMachiningState shared,
            MachineConfiguration machine, ToolpathProgressListener progress,
            ToolpathSegmentListener listener) {
        this.progress = progress;
        // The stage is reported before timing starts, so progress shows planning while
        // planner.plan() runs.
        if (progress != null) progress.onStageChanged("surface.planning");
        long start = System.nanoTime();
        BitGeometry tool = MachiningToolGeometry.of(bit, slot, stock.getLengthMm());
        this.precision = ScallopPrecision.of(slot.getScallopHeightMm(), tool);
        this.planner = new SurfaceRiskPlanner(model, transform, stock, slot, tool, machine);
        this.plan = planner.plan();
        // Seconds from nanoTime, covering tool geometry, precision setup, planner construction and
        // plan().
        this.planningSeconds = (System.nanoTime() - start) / 1_000_000_000.0;
        this.emitter = new ScallopEmitter(planner.original, model, transform, stock, slot, bit, fixtures,
                shared, progress, listener, null, true);
    }

    void setPreparationWorkers(RoutingCostBatch workers) {
        emitter.setPreparationWorkers(workers);
    }

    List<ToolPosition> generate() {
        long start = System.nanoTime();
        int main = 0;
        int local = 0;
        int indexed = 0;
        try {
            if (progress != null) {
                progress.onStageChanged("surface.longitudinal");
                progress.onPlanBuilt(plan.longitudinal().size());
            }
            // The slots are [primary, local, indexed]; a longitudinal run fills only slots 0 and
            // 1, and an indexed run fills only slot 2.
            int[] longitudinal = emitPasses(plan.longitudinal(), false);
            main = longitudinal[0];
            local = longitudinal[1];
            if (progress != null) {
                progress.onStageChanged("surface.indexed");
                progress.onPlanBuilt(plan.indexed().size());
            }
            indexed = emitPasses(plan.indexed(), true)[2];
            List<ToolPosition> positions = emitter.finish();
            // plannedPasses is plan.size(), while the pass counts include only emissions that
            // returned true, so their sum can be smaller.
            summary = new SurfaceFinishingSummary(plan.sourceFaces(), plan.riskFaces(), plan.riskEdges(),
                    main, local, indexed, plan.size(), precision.targetHeightMm(), precision.stepoverMm(),
                    precision.simplificationMm(), emitter.maximumDeviation, emitter.referenceSegments,
                    emitter.compactSegments, planningSeconds, (System.nanoTime() - start) / 1_000_000_000.0,
                    plan.bandRequests(), plan.retainedBands(), plan.peakRetainedBands());
            return positions;
        } catch (RuntimeException failure) {
            // Clears any summary from an earlier run so a failed run is never reported as
            // finished.
            summary = null;
            emitter.abort();
            throw failure;
        }
    }

    private int[] emitPasses(List<SurfaceRiskPlanner.Pass> passes, boolean indexed) {
        int[] counts = new int[3];
        // Kept across windows so that a later window with the same b reuses the view instead of
        // asking the emitter for a new one.
        ScallopSurface.View view = null;
        int base = 0;
        while (base < passes.size()) {
            ScallopSurface.check();
            SurfaceRiskPlanner.Pass first = passes.get(base);
            int same = 1;
            // Counts the run of passes whose b equals the first one, up to fixedViewWindowSize;
            // with b values 0,0,0,90 and a window of 8, same is 3.
            while (same < emitter.fixedViewWindowSize()
                    && base + same < passes.size()
                    && passes.get(base + same).b() == first.b()) {
                same++;
            }
            // With no run, takes a batch of up to lineWindowSize passes, clipped to what remains;
            // a window size of 4 with 2 passes left gives 2. The single-pass path is taken when
            // this comes to 1.
            int size = same > 1 ? same : Math.min(
                    emitter.lineWindowSize(), passes.size() - base);
            if (size == 1) {
                if (view == null || view.b() != first.b()) view = emitter.view(first.b());
                setStage(first, indexed);
                if (emitter.line(view, first.x(), first.ranges())) {
                    // A pass is counted only when the emitter reports that it emitted the line.
                    counts[indexed ? 2 : first.primary() ? 0 : 1]++;
                }
                if (progress != null) progress.onOpProcessed(base + 1, passes.size());
            } else {
                ArrayList<ScallopEmitter.LineRequest> requests = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    SurfaceRiskPlanner.Pass pass = passes.get(base + i);
                    requests.add(new ScallopEmitter.LineRequest(pass.b(), pass.x(), pass.ranges()));
                }
                ScallopSurface.View sharedView = null;
                // Only a run with the same b gets a shared view; a window with mixed b values
                // passes null.
                if (same > 1) {
                    if (view == null || view.b() != first.b()) view = emitter.view(first.b());
                    sharedView = view;
                }
                List<ScallopEmitter.PreparedLine> prepared = emitter.prepareLines(requests, sharedView);
                for (int i = 0; i < size; i++) {
                    SurfaceRiskPlanner.Pass pass = passes.get(base + i);
                    setStage(pass, indexed);
                    // Each prepared line is looked up by its request index i.
                    if (emitter.emitPrepared(prepared.get(i))) {
                        counts[indexed ? 2 : pass.primary() ? 0 : 1]++;
                    }
                    if (progress != null) progress.onOpProcessed(base + i + 1, passes.size());
                }
                // Carries the last prepared line's view forward, so the next window can reuse it
                // if its b matches.
                view = prepared.get(size - 1).view();
            }
            base += size;
        }
        return counts;
    }

    private void setStage(SurfaceRiskPlanner.Pass pass, boolean indexed) {
        // Set before each emission, so the emitter's stage always names the pass being emitted.
        emitter.stage = indexed ? "surface-indexed" : pass.primary() ? "surface-primary" : "surface-local";
    }

    SurfaceFinishingSummary summary() { return summary; }
    FinalPathCheck finalCheck() { return emitter.finalCheck(); }
}
