/*
 * Finds a travel height for indexed link moves. It starts at the higher endpoint, or at a
 * protected floor, and rises in steps of the stock's initial cell size. At each height it asks a
 * swept-stock query whether moving the tool there hits remaining stock. It stops at the first
 * height that clears, or at the safe Z once that is reached or the probe budget runs out.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.ProcessStock;
import com.lanririx.cnc.ui.UniformProcessStock;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.SweptStockQuery;

import java.util.concurrent.CancellationException;

/// Live-stock clearance guard for indexed travel links.
final class RotaryLinkClearance {
    /**
     * Since the step is at least 0.1 mm, the probes can rise at least 6.3 mm above the start
     * before falling back to the safe Z.
     */
    private static final int MAX_STOCK_PROBES = 64;

    private final SweptStockQuery travelQuery;
    private final double safeZ;
    private final double step;

    RotaryLinkClearance(SparseVoxelGrid grid, BitGeometry tool, double safeZ) {
        this(new UniformProcessStock(grid), tool, safeZ);
    }

    RotaryLinkClearance(ProcessStock stock, BitGeometry tool, double safeZ) {
        this.safeZ = safeZ;
        this.step = Math.max(0.1, stock.profile().initialCellSizeMm());
        // The query tool copies the given bit but has a cutting depth of at least twice the safe
        // Z.
        this.travelQuery = new SweptStockQuery(stock, new BitGeometry(
                tool.getType(), tool.getDiameterMm(), tool.getAngleDeg(),
                tool.getFluteLengthMm(), Math.max(tool.getCuttingDepthMm(), 2.0 * safeZ),
                tool.getTipDiameterMm(), tool.getTipShape()));
    }

    /// Lowest probed travel height that clears the stock, or the safe Z if none does.
    double height(ToolPosition from, ToolPosition to, double protectedFloor) {
        double candidate = Math.max(Math.max(from.z, to.z), protectedFloor);
        for (int probe = 0; probe < MAX_STOCK_PROBES; probe++) {
            // The interrupt flag is checked on every probe, so a cancelled planning thread stops
            // here with a CancellationException.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException(
                        "Rotary link clearance cancelled");
                }
            // Rounding up to 0.0001 mm never lowers the candidate. For example, 12.34561 becomes
            // 12.3457.
            double rounded = Math.ceil(candidate * 10_000.0) / 10_000.0;
            if (rounded >= safeZ) return safeZ;
            ToolPosition lift = new ToolPosition(from); lift.z = rounded;
            ToolPosition travel = new ToolPosition(to); travel.z = rounded;
            if (!travelQuery.intersects(lift, travel)) return rounded;
            candidate += step;
        }
        return safeZ;
    }
}
