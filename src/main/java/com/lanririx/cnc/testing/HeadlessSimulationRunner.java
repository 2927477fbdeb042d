/*
 * Replays a processing result on a voxel model of the stock. It fills a cylindrical grid from the
 * stock definition and clears material outside the Y range the toolpaths cover. It then builds one
 * bit geometry per enabled slot and removes material along each toolpath in turn. The result
 * carries the final grid plus the toolpath and segment counts. Toolpath i uses geometry i, so both
 * lists depend on the same enabled-slot order produced by the processing runner.
 */
package com.lanririx.cnc.testing;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.MachiningToolGeometry;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.ToolpathData;
import com.lanririx.cnc.ui.simulation.SimulationToolpathSpec;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.ShapingOperations;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.ToolpathRemoval;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HeadlessSimulationRunner {
    public SimulationResult simulate(HeadlessProcessingRunner.ProcessingResult processingResult) throws IOException {
        if (processingResult == null) {
            throw new IOException("Processing result is required for simulation.");
        }
        StockDefinition stock = processingResult.getStockDefinition();
        if (stock == null) {
            throw new IOException("Stock definition is required for simulation.");
        }
        List<ToolpathData> toolpaths = processingResult.getToolpaths();
        // getToolpaths never returns null in ProcessingResult, so an empty check is enough here.
        if (toolpaths.isEmpty()) {
            throw new IOException("No toolpaths available for simulation.");
        }

        double stockDiameter = stock.getRadiusMm() * 2.0;
        double stockLength = stock.getLengthMm();
        double voxelSize = stock.getVoxelSizeMm();

        SparseVoxelGrid grid = new SparseVoxelGrid(voxelSize, stockDiameter, stockLength, stockDiameter);
        ShapingOperations shaping = new ShapingOperations();
        shaping.fillCylindricalStock(grid, stock.getRadiusMm(), stockLength);

        // Trimming happens before any removal, so stock beyond the toolpaths' Y extent never
        // appears as uncut material.
        trimStockToToolpaths(grid, toolpaths, stockLength);

        List<BitGeometry> geometries = buildBitGeometries(processingResult.getStrategySlots(),
                processingResult.getBitSettings(), stockLength);
        ToolpathRemoval removal = new ToolpathRemoval();
        // The segment total is counted from every toolpath up front and reported unchanged;
        // removal does not alter it.
        int totalSegments = 0;
        for (ToolpathData toolpath : toolpaths) {
            totalSegments += toolpath.getSegmentCount();
        }
        for (int i = 0; i < toolpaths.size(); i++) {
            ToolpathData toolpath = toolpaths.get(i);
            // When there are more toolpaths than geometries, the extra toolpaths use the first
            // geometry. buildBitGeometries always returns at least one entry, so get(0) is always
            // valid.
            BitGeometry geometry = i < geometries.size() ? geometries.get(i) : geometries.get(0);
            removal.applyToolpath(grid, SimulationToolpathSpec.fromToolpath(toolpath, geometry, true).positions(), geometry);
        }
        return new SimulationResult(grid, toolpaths.size(), totalSegments);
    }

    /**
     * Produces one geometry per enabled slot, in slot order. When no slot is enabled, it produces
     * a single default geometry with a null label and cutting depth 1.0. The stock length serves
     * as the default flute length.
     */
    private List<BitGeometry> buildBitGeometries(List<StrategySlotConfig> slots, List<BitSetting> bitSettings, double defaultFluteLength) {
        List<BitGeometry> geometries = new ArrayList<>();
        List<StrategySlotConfig> enabledSlots = new ArrayList<>();
        if (slots != null) {
            for (StrategySlotConfig slot : slots) {
                if (slot != null && slot.isEnabled()) {
                    enabledSlots.add(slot);
                }
            }
        }
        int total = enabledSlots.isEmpty() ? 1 : enabledSlots.size();
        for (int i = 0; i < total; i++) {
            StrategySlotConfig slot = i < enabledSlots.size() ? enabledSlots.get(i) : null;
            String bitLabel = slot != null ? slot.getBitLabel() : null;
            double cuttingDepth = slot != null ? slot.getEffectiveCuttingDepthMmForToolGeometry() : 1.0;
            geometries.add(buildBitGeometryForBit(bitLabel, cuttingDepth, defaultFluteLength, bitSettings));
        }
        return geometries;
    }

    /**
     * Resolves the label by exact match and otherwise falls back to the first bit. The bit list
     * must be non-null; ProcessingResult guarantees this. When the list is empty, a null bit is
     * passed to MachiningToolGeometry.of.
     */
    private BitGeometry buildBitGeometryForBit(String bitLabel, double cuttingDepth, double defaultFluteLength, List<BitSetting> bitSettings) {
        BitSetting resolved = null;
        if (bitLabel != null && !bitLabel.isBlank()) {
            for (BitSetting bit : bitSettings) {
                if (bit.getLabel().equals(bitLabel)) {
                    resolved = bit;
                    break;
                }
            }
        }
        if (resolved == null && !bitSettings.isEmpty()) {
            resolved = bitSettings.get(0);
        }
        return MachiningToolGeometry.of(resolved, cuttingDepth, defaultFluteLength);
    }

    /**
     * Clears the slabs of stock along Y that lie outside the span touched by toolpath segments.
     * Only consecutive position pairs count, so a toolpath with fewer than two positions adds
     * nothing. The span is clamped to [0, stockLength]. For example, stock length 100 with y from
     * 10 to 80 clears 0–10 and 80–100. A span from -5 to 120 clamps to 0–100 and clears nothing.
     */
    private void trimStockToToolpaths(SparseVoxelGrid grid, List<ToolpathData> toolpaths, double stockLength) {
        if (grid == null || toolpaths == null || toolpaths.isEmpty() || stockLength <= 0.0) {
            return;
        }
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (ToolpathData toolpath : toolpaths) {
            if (toolpath == null) {
                continue;
            }
            List<ToolPosition> positions = toolpath.getPositions();
            for (int i = 0; i + 1 < positions.size(); i++) {
                ToolPosition start = positions.get(i);
                ToolPosition end = positions.get(i + 1);
                minY = Math.min(minY, Math.min(start.y, end.y));
                maxY = Math.max(maxY, Math.max(start.y, end.y));
            }
        }
        // No toolpath had a segment, so no span was found and the stock is left whole.
        if (minY == Double.POSITIVE_INFINITY || maxY == Double.NEGATIVE_INFINITY) {
            return;
        }
        minY = Math.max(0.0, Math.min(stockLength, minY));
        maxY = Math.max(0.0, Math.min(stockLength, maxY));
        if (minY <= 0.0 && maxY >= stockLength) {
            return;
        }
        double[] minBounds = grid.getMinBounds();
        double[] maxBounds = grid.getMaxBounds();
        ShapingOperations shaping = new ShapingOperations();
        // Each slab covers the grid's full X and Z bounds, so the whole cross-section outside the
        // span is removed.
        if (minY > 0.0) {
            shaping.clearRectangularRegion(grid, minBounds[0], maxBounds[0], 0.0, minY, minBounds[2], maxBounds[2]);
        }
        if (maxY < stockLength) {
            shaping.clearRectangularRegion(grid, minBounds[0], maxBounds[0], maxY, stockLength, minBounds[2], maxBounds[2]);
        }
    }

    /**
     * Plain holder for the simulated grid and the counts taken before removal.
     */
    public static class SimulationResult {
        private final SparseVoxelGrid grid;
        private final int toolpathCount;
        private final int segmentCount;

        public SimulationResult(SparseVoxelGrid grid, int toolpathCount, int segmentCount) {
            this.grid = grid;
            this.toolpathCount = toolpathCount;
            this.segmentCount = segmentCount;
        }

        public SparseVoxelGrid getGrid() {
            return grid;
        }

        public int getToolpathCount() {
            return toolpathCount;
        }

        public int getSegmentCount() {
            return segmentCount;
        }
    }
}
