/*
 * Runs a material-removal simulation in several steps. It builds a triangle distance index from
 * the request target, then builds adaptive stock over that index. It then cuts the stock along
 * each consecutive pair of tool positions in every toolpath. Debris cleanup runs after each
 * toolpath and once more at the end. Snapshots go to an optional listener at start, every 250
 * segments and at completion, and the phase times and counters from the index and stock are
 * gathered into Metrics.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.simulation.SimulationBackend;
import com.lanririx.cnc.ui.simulation.SimulationBackendRequest;
import com.lanririx.cnc.ui.simulation.SimulationBackendResult;
import com.lanririx.cnc.ui.simulation.SimulationEngine;
import com.lanririx.cnc.ui.simulation.SimulationProgress;
import com.lanririx.cnc.ui.simulation.SimulationProgressListener;
import com.lanririx.cnc.ui.simulation.SimulationToolpathSpec;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

/** Adaptive stock backend for toolpath material removal and debris cleanup. */
public final class AdaptiveSimulationBackend implements SimulationBackend {

    /** Coarse diagnostics for the adaptive cut kernel. */
    public record Metrics(double preparationSeconds, double initializationSeconds,
            double removalSeconds, double cleanupSeconds, double snapshotSeconds,
            long distanceQueries, long subdivisions, long cutTests,
            long wholeRemovals, long[] leavesByLevel, long activeHierarchyBytesEstimate,
            double debrisRemovedMm3, int triangles, long classificationCacheHits) {
        /**
         * The per-level array is copied on construction and on every read, so callers cannot alter
         * the recorded counts; a null array throws here.
         */
        public Metrics {
            leavesByLevel = leavesByLevel.clone();
        }

        @Override
        public long[] leavesByLevel() {
            return leavesByLevel.clone();
        }
    }

    /** Simulation outcome plus its kernel diagnostics. */
    public record MeasuredResult(SimulationBackendResult result, Metrics metrics) {}

    /**
     * Delegates to simulateMeasured, logs the phase timings and hierarchy estimate at info level,
     * then returns only the result.
     */
    @Override
    public SimulationBackendResult simulate(SimulationBackendRequest request, SimulationProgressListener listener, BooleanSupplier cancelled) {
        MeasuredResult measured = simulateMeasured(request, listener, cancelled);
        Metrics metrics = measured.metrics();
        Logger.getLogger(AdaptiveSimulationBackend.class.getName()).info(
                "Adaptive phases preparationSeconds=" + metrics.preparationSeconds()
                + " initializationSeconds=" + metrics.initializationSeconds()
                + " removalSeconds=" + metrics.removalSeconds()
                + " cleanupSeconds=" + metrics.cleanupSeconds()
                + " snapshotSeconds=" + metrics.snapshotSeconds()
                + " hierarchyBytesEstimate=" + metrics.activeHierarchyBytesEstimate()
                + " leavesByLevel=" + Arrays.toString(metrics.leavesByLevel()));
        return measured.result();
    }

    public MeasuredResult simulateMeasured(SimulationBackendRequest request, SimulationProgressListener listener, BooleanSupplier cancelled) {
        // A null request is rejected with the same exception as a request whose provenance names
        // another engine.
        if (request == null || request.provenance().engine() != SimulationEngine.ADAPTIVE) {
            throw new IllegalArgumentException("Adaptive backend requires an adaptive request");
        }
        long prepared, initialized;
        long start = System.nanoTime();
        // Index construction and stock initialization are timed apart from cutting; both receive
        // the cancellation supplier.
        TriangleDistanceIndex index = new TriangleDistanceIndex(request.target(), cancelled);
        prepared = System.nanoTime();
        AdaptiveStock stock = new AdaptiveStock(request, index, cancelled);
        initialized = System.nanoTime();
        long snapshotNanos = 0L;
        long removalNanos = 0L;
        long cleanupNanos = 0L;
        double debrisRemovedMm3 = 0;
        // The initial snapshot is taken only when there is a listener, and its time still counts
        // toward snapshotSeconds.
        if (listener != null) {
            long phaseStart = System.nanoTime();
            AdaptiveSnapshot snapshot = stock.snapshot();
            snapshotNanos += System.nanoTime() - phaseStart;
            listener.onProgress(new SimulationProgress("Adaptive stock initialized", 0, 0.0, snapshot));
        }
        int completed = 0;
        for (SimulationToolpathSpec spec : request.toolpaths()) {
            List<ToolPosition> positions = spec.positions();
            // Each segment joins position i to i + 1, so a toolpath with fewer than two positions
            // cuts nothing but still gets a cleanup pass.
            for (int i = 0; i + 1 < positions.size(); i++) {
                stock.check();
                long phaseStart = System.nanoTime();
                stock.cut(positions.get(i), positions.get(i + 1), spec.geometry());
                removalNanos += System.nanoTime() - phaseStart;
                completed++;
                // completed counts segments across all toolpaths, so reports fall every 250
                // segments overall; the progress fraction is always 0.0.
                if (listener != null && completed % 250 == 0) {
                    phaseStart = System.nanoTime();
                    AdaptiveSnapshot snapshot = stock.snapshot();
                    snapshotNanos += System.nanoTime() - phaseStart;
                    listener.onProgress(new SimulationProgress(spec.label(), completed, 0.0, snapshot));
                }
            }
            stock.check();
            long phaseStart = System.nanoTime();
            debrisRemovedMm3 += AdaptiveCleanup.apply(stock, request.fixtureSettings());
            cleanupNanos += System.nanoTime() - phaseStart;
        }
        // This final cleanup also runs when the request has no toolpaths.
        stock.check();
        long phaseStart = System.nanoTime();
        debrisRemovedMm3 += AdaptiveCleanup.apply(stock, request.fixtureSettings());
        cleanupNanos += System.nanoTime() - phaseStart;
        stock.check();
        phaseStart = System.nanoTime();
        // The final snapshot is always taken, even without a listener, because it becomes the
        // backend result.
        AdaptiveSnapshot snapshot = stock.snapshot();
        snapshotNanos += System.nanoTime() - phaseStart;
        if (listener != null) {
            listener.onProgress(new SimulationProgress("Simulation complete", completed, 0.0, snapshot));
        }
        stock.check();
        long[] leaves = snapshot.leavesByLevel();
        // Splitting a leaf into 8 children adds 7 leaves, so branches = (leaves − roots) / 7; one
        // root split once gives (8 − 1) / 7 = 1.
        long branchNodes = (snapshot.cellCount() - stock.roots.length) / 7L;
        // Rough estimate at 128 bytes per branch node plus 16 bytes per root.
        long hierarchyBytes = branchNodes * 128L + stock.roots.length * 16L;
        return new MeasuredResult(
                new SimulationBackendResult(request.provenance(), snapshot),
                new Metrics((prepared - start) / 1e9, (initialized - prepared) / 1e9,
                        removalNanos / 1e9, cleanupNanos / 1e9, snapshotNanos / 1e9,
                        index.queryCount(), stock.subdivisions, stock.cutTests,
                        stock.wholeRemovals, leaves, hierarchyBytes, debrisRemovedMm3,
                        index.triangleCount(), stock.classificationCacheHits));
    }
}
