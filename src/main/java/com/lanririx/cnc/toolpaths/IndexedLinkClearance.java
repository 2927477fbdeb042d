/*
 * Finds the lowest retract height at which a level link between two tool positions at the same B
 * angle stays clear of the stock, and falls back to safeZ when it cannot. The constructors fix a
 * clearance margin and a probe step from the stock's initial cell size. They also wrap a
 * swept-stock query built on a lengthened travel copy of the bit. height() starts above both
 * endpoints and any caller-supplied required height, then climbs by the step until the travel
 * probe reports no contact.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.ProcessStock;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.UniformProcessStock;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.SweptStockQuery;

import java.util.concurrent.CancellationException;
import java.util.function.ToDoubleBiFunction;

/** Chooses a swept-clear retract height for exact indexed cutting travel. */
final class IndexedLinkClearance {
    /**
     * Limits the probes per link so that a fine step cannot make height() loop for a long time;
     * once the limit is reached the answer is safeZ.
     */
    private static final int MAX_STOCK_PROBES = 64;

    private final double safeZ;
    private final double margin;
    private final double step;
    private final TravelProbe travelQuery;
    private final ToDoubleBiFunction<ToolPosition, ToolPosition> requiredHeight;

    interface TravelProbe {
        boolean intersects(ToolPosition start, ToolPosition end);
    }

    IndexedLinkClearance(SparseVoxelGrid grid, BitGeometry bit, double safeZ,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredHeight) {
        this(grid, bit, safeZ, requiredHeight, 0);
    }

    IndexedLinkClearance(SparseVoxelGrid grid, BitGeometry bit, double safeZ,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredHeight,
            double minimumRetractHeight) {
        this(new UniformProcessStock(grid), bit, safeZ, requiredHeight, minimumRetractHeight);
    }

    IndexedLinkClearance(ProcessStock stock, BitGeometry bit, double safeZ,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredHeight) {
        this(stock, bit, safeZ, requiredHeight, 0);
    }

    IndexedLinkClearance(ProcessStock stock, BitGeometry bit, double safeZ,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredHeight,
            double minimumRetractHeight) {
        this.safeZ = safeZ;
        this.requiredHeight = requiredHeight;
        // The margin is at least a cell's space diagonal plus 1 µm, so a 0.5 mm cell gives 0.866 +
        // 0.001 = 0.867 mm unless the minimum retract height is larger.
        margin = Math.max(minimumRetractHeight,
                Math.sqrt(3.0) * stock.profile().initialCellSizeMm() + 0.001);
        // The step follows the cell size but never drops below 0.1 mm, so a 0.05 mm cell still
        // climbs 0.1 mm per probe.
        step = Math.max(0.1, stock.profile().initialCellSizeMm());
        SweptStockQuery stockQuery = new SweptStockQuery(stock, travelTool(bit, safeZ));
        travelQuery = stockQuery::intersects;
    }

    /**
     * Derives the margin and step from the precision alone, with no minimum retract height, and
     * probes with the supplied TravelProbe instead of a stock query.
     */
    IndexedLinkClearance(ProcessStock.Precision precision, TravelProbe travelQuery,
            double safeZ, ToDoubleBiFunction<ToolPosition, ToolPosition> requiredHeight) {
        this(travelQuery, safeZ, requiredHeight,
                Math.sqrt(3.0) * precision.initialCellSizeMm() + 0.001,
                Math.max(0.1, precision.initialCellSizeMm()));
    }

    /**
     * Takes the margin and step exactly as given; no lower bound is applied here.
     */
    IndexedLinkClearance(TravelProbe travelQuery, double safeZ,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredHeight,
            double margin, double step) {
        this.safeZ = safeZ;
        this.requiredHeight = requiredHeight;
        this.margin = margin;
        this.step = step;
        this.travelQuery = travelQuery;
    }

    /** Copies the tool with its reach extended to at least twice the safe height. */
    static BitGeometry travelTool(BitGeometry reference, double safeZ) {
        // The reach is the larger of the cutting depth and twice safeZ, so a 20 mm depth with
        // safeZ 15 gives 30 mm.
        double travelReach = Math.max(reference.getCuttingDepthMm(), 2 * safeZ);
        return new BitGeometry(reference.getType(), reference.getDiameterMm(),
                reference.getAngleDeg(), reference.getFluteLengthMm(),
                travelReach, reference.getTipDiameterMm(), reference.getTipShape());
    }

    /**
     * Returns the retract height for a link; both positions are first converted to command
     * positions, so all comparisons use the commanded values.
     */
    double height(ToolPosition from, ToolPosition to) {
        checkCancelled();
        from = SnapmakerMotionModel.commandPosition(from);
        to = SnapmakerMotionModel.commandPosition(to);
        // A change of B is never probed and always retracts to safeZ.
        if (from.axisRot != to.axisRot) return safeZ;

        double required = Math.max(Math.max(from.z, to.z),
                requiredHeight.applyAsDouble(from, to));
        // Rounds up to the next 0.1 mm; a required height of 3.42 with a 0.867 margin gives 4.287,
        // which becomes 4.3.
        double candidate = Math.ceil((required + margin) * 10) / 10.0;
        // A candidate that reaches safeZ is never tested, because the loop exits and safeZ is
        // returned.
        for (int attempt = 0; attempt < MAX_STOCK_PROBES && candidate < safeZ;
                attempt++, candidate += step) {
            checkCancelled();
            // The copies keep the caller's positions unchanged, and both ends are set to the
            // candidate so the probed move is level.
            ToolPosition raisedFrom = new ToolPosition(from);
            ToolPosition raisedTo = new ToolPosition(to);
            raisedFrom.z = candidate;
            raisedTo.z = candidate;
            if (!travelQuery.intersects(raisedFrom, raisedTo)) return candidate;
        }
        // No clear height below safeZ within the probe budget.
        return safeZ;
    }

    /**
     * Polls the interrupt flag without clearing it, turning an interrupt into a
     * CancellationException.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("Indexed link clearance cancelled");
    }
}
