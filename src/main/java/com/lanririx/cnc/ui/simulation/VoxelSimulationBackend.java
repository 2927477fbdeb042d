/*
 * Runs a uniform-grid material removal simulation. It fills a sparse voxel grid with cylindrical
 * stock and trims the ends to the Y span the toolpaths reach. Each toolpath then goes through the
 * removal algorithm named by the request's provenance. A per-segment callback keeps a running mean
 * of the empty percentage, periodically deletes voxels cut off from the body while keeping those
 * inside fixture sections, and throttles preview snapshots. A final cleanup and snapshot form the
 * result, and cancellation is polled between steps and inside the callback.
 */
package com.lanririx.cnc.ui.simulation;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.FixtureGeometry;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.voxels.ShapingOperations;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.ToolpathRemoval;
import com.lanririx.cnc.voxels.VoxelPredicate;

import java.util.List;
import java.util.function.BooleanSupplier;

public class VoxelSimulationBackend implements SimulationBackend {

    @Override
    public SimulationBackendResult simulate(SimulationBackendRequest request,
                                            SimulationProgressListener progressListener,
                                            BooleanSupplier cancelled) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        if (request.provenance().engine() != SimulationEngine.UNIFORM) {
            throw new IllegalArgumentException("Uniform backend requires a uniform request");
        }
        SimulationCancellation.check(cancelled);

        double stockDiameter = request.stockDiameterMm();
        double stockLength = request.stockLengthMm();
        double voxelSize = request.voxelSizeMm();
        double radius = stockDiameter * 0.5;

        // The diameter is given for both cross-section extents and the length for the axial one;
        // the protection predicate below relies on this by centering X and Z on the axis and
        // starting Y at zero.
        SparseVoxelGrid grid = new SparseVoxelGrid(voxelSize, stockDiameter, stockLength, stockDiameter);
        if (progressListener != null) {
            progressListener.onProgress(new SimulationProgress("Initializing sparse voxel grid...", 0, 0.0, null));
        }
        SimulationCancellation.check(cancelled);
        // Filling must come before trimming, which only clears voxels; the first snapshot
        // therefore already shows the trimmed stock.
        new ShapingOperations().fillCylindricalStock(grid, radius, stockLength);
        trimStockToToolpaths(grid, request.toolpaths(), stockLength);
        if (progressListener != null) {
            progressListener.onProgress(new SimulationProgress(
                    "Sparse voxel grid initialized",
                    0,
                    0.0,
                    UniformSimulationSnapshot.capture(grid)
            ));
        }

        ToolpathRemoval removal = request.provenance().algorithm().createRemoval(cancelled);
        int totalToolpaths = request.toolpaths().size();
        int totalSegments = request.totalSegments();
        int processedSegments = 0;
        double avgEmptyPercent = 0.0;
        FixtureSettings cleanupFixtures = request.fixtureSettings();
        // The interval is floored at 250 ms so a zero or negative setting cannot trigger a full
        // connectivity cleanup on every segment.
        long cleanupIntervalMs = Math.max(250L, request.cleanupIntervalMs());
        // Single-element arrays let the callback lambda update these deadlines, since captured
        // locals must be effectively final.
        long[] nextCleanupAt = {System.currentTimeMillis() + cleanupIntervalMs};
        long[] lastPreviewAt = {System.nanoTime()};

        for (int i = 0; i < totalToolpaths; i++) {
            SimulationCancellation.check(cancelled);
            SimulationToolpathSpec spec = request.toolpaths().get(i);
            List<ToolPosition> positions = spec.positions();
            // A toolpath with fewer than two positions has no segment, so its segmentCount is not
            // added to processedSegments; only the final progress reports totalSegments.
            if (positions.size() < 2) {
                continue;
            }
            String prefix = resolveStatusPrefix(spec, i + 1, totalToolpaths);
            int base = processedSegments;
            int totalForToolpath = spec.segmentCount();
            // The running mean is copied into a mutable holder for the lambda and copied back
            // after the toolpath finishes.
            double[] avgRef = {avgEmptyPercent};
            removal.applyToolpath(
                    grid,
                    positions,
                    spec.geometry(),
                    (processed, total, emptyPercent) -> {
                        SimulationCancellation.check(cancelled);
                        int global = base + processed;
                        // Incremental mean over all segments so far: with a mean of 10, a new
                        // value of 40 and global 3, the mean becomes 10 + 30/3 = 20; Math.max
                        // keeps the divisor at least 1 when global is 0.
                        avgRef[0] += (emptyPercent - avgRef[0]) / Math.max(1, global);
                        long now = System.currentTimeMillis();
                        // The next deadline counts from the moment cleanup ran, not from the
                        // previous deadline, so a slow cleanup cannot queue back-to-back runs.
                        if (now >= nextCleanupAt[0]) {
                            removeDisconnectedVoxels(grid, stockLength, cleanupFixtures);
                            nextCleanupAt[0] = now + cleanupIntervalMs;
                        }
                        long previewNow = System.nanoTime();
                        // A preview goes out on the toolpath's last segment, on every 250th
                        // segment, or when 100 ms (100,000,000 ns) have passed since the last
                        // preview.
                        if (progressListener != null
                                && (processed == total || processed % 250 == 0
                                || previewNow - lastPreviewAt[0] >= 100_000_000L)) {
                            progressListener.onProgress(new SimulationProgress(
                                    prefix,
                                    global,
                                    avgRef[0],
                                    UniformSimulationSnapshot.capture(grid)
                            ));
                            lastPreviewAt[0] = previewNow;
                        }
                    }
            );
            // The counter advances by the spec's declared segment count, not by what the callback
            // reported, so the next toolpath's base stays aligned with the spec totals.
            processedSegments += totalForToolpath;
            avgEmptyPercent = avgRef[0];
            if (progressListener != null) {
                progressListener.onProgress(new SimulationProgress(
                        prefix,
                        processedSegments,
                        avgEmptyPercent,
                        UniformSimulationSnapshot.capture(grid)
                ));
            }
        }

        SimulationCancellation.check(cancelled);
        // This final cleanup always runs, whatever the timer state, so the result never holds
        // detached voxels left over from the last interval.
        removeDisconnectedVoxels(grid, stockLength, cleanupFixtures);
        SimulationCancellation.check(cancelled);
        if (progressListener != null) {
            progressListener.onProgress(new SimulationProgress(
                    "Simulation complete",
                    totalSegments,
                    avgEmptyPercent,
                    UniformSimulationSnapshot.capture(grid)
            ));
        }
        return new SimulationBackendResult(request.provenance(), UniformSimulationSnapshot.capture(grid));
    }

    /**
     * Returns the spec's label if it is not blank, otherwise a 1-based position such as "Toolpath
     * 2/5".
     */
    private String resolveStatusPrefix(SimulationToolpathSpec spec, int toolpathIndex, int totalToolpaths) {
        String label = spec.label();
        if (label != null && !label.isBlank()) {
            return label;
        }
        return "Toolpath " + toolpathIndex + "/" + totalToolpaths;
    }

    /**
     * Finds the lowest and highest Y over all segment endpoints, clamps both into [0,
     * stockLength], and clears the full-width slabs outside that span. For example, with a length
     * of 100 and toolpaths spanning Y 20 to 130, the clamped span is 20 to 100, so only 0 to 20 is
     * cleared.
     */
    private void trimStockToToolpaths(SparseVoxelGrid grid,
                                      List<SimulationToolpathSpec> toolpaths,
                                      double stockLength) {
        if (grid == null || toolpaths == null || toolpaths.isEmpty() || stockLength <= 0.0) {
            return;
        }
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (SimulationToolpathSpec spec : toolpaths) {
            if (spec == null) {
                continue;
            }
            List<ToolPosition> positions = spec.positions();
            // A spec with a single position contributes no endpoints, because the loop needs a
            // following position.
            for (int i = 0; i + 1 < positions.size(); i++) {
                ToolPosition start = positions.get(i);
                ToolPosition end = positions.get(i + 1);
                minY = Math.min(minY, Math.min(start.y, end.y));
                maxY = Math.max(maxY, Math.max(start.y, end.y));
            }
        }
        if (minY == Double.POSITIVE_INFINITY || maxY == Double.NEGATIVE_INFINITY) {
            return;
        }
        double clampedMin = Math.max(0.0, Math.min(stockLength, minY));
        double clampedMax = Math.max(0.0, Math.min(stockLength, maxY));
        // The toolpaths cover the whole length, so there is nothing to clear.
        if (clampedMin <= 0.0 && clampedMax >= stockLength) {
            return;
        }
        double[] minBounds = grid.getMinBounds();
        double[] maxBounds = grid.getMaxBounds();
        ShapingOperations shaping = new ShapingOperations();
        if (clampedMin > 0.0) {
            shaping.clearRectangularRegion(grid, minBounds[0], maxBounds[0], 0.0, clampedMin, minBounds[2], maxBounds[2]);
        }
        if (clampedMax < stockLength) {
            shaping.clearRectangularRegion(grid, minBounds[0], maxBounds[0], clampedMax, stockLength, minBounds[2], maxBounds[2]);
        }
    }

    private int removeDisconnectedVoxels(SparseVoxelGrid grid, double stockLength, FixtureSettings fixtures) {
        if (grid == null) {
            return 0;
        }
        // A null predicate means no fixture can protect voxels, so the grid's unprotected removal
        // is used.
        VoxelPredicate protectedVoxels = buildFixtureProtectionPredicate(grid, stockLength, fixtures);
        if (protectedVoxels == null) {
            return grid.removeDisconnectedVoxels();
        }
        return grid.removeDisconnectedVoxels(protectedVoxels);
    }

    private VoxelPredicate buildFixtureProtectionPredicate(SparseVoxelGrid grid,
                                                           double stockLength,
                                                           FixtureSettings fixtures) {
        if (grid == null || fixtures == null || !fixtures.isEnabled() || stockLength <= 0.0) {
            return null;
        }
        List<FixtureGeometry.Section> sections = FixtureGeometry.sections(fixtures, stockLength);
        if (sections.isEmpty()) {
            return null;
        }
        double resolution = grid.getResolutionMm();
        // X and Z run from minus half to plus half of the grid extent; Y starts at zero.
        double minX = -grid.getMaxXmm() * 0.5;
        double minZ = -grid.getMaxZmm() * 0.5;
        return (ix, iy, iz) -> {
            // Maps the voxel index to its center. For example, with resolution 0.5 and a maximum X
            // of 20, minX is -10 and ix 0 gives x = -9.75.
            double x = minX + (ix + 0.5) * resolution;
            double y = (iy + 0.5) * resolution;
            double z = minZ + (iz + 0.5) * resolution;
            for (FixtureGeometry.Section section : sections) {
                if (section.contains(x, y, z)) {
                    return true;
                }
            }
            return false;
        };
    }
}
