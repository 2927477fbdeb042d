/*
 * Tracks the remaining material for rest machining as a ProcessStock, which is either a uniform
 * voxel grid or an adaptive stock, and subtracts tool moves from it. The stock reference can be
 * swapped by commitTransferFrom, which moves a separately computed stock in and clears it in the
 * source. Path replay walks consecutive position pairs, checks thread interruption before each
 * step and reports progress. For adaptive stock, long stretches at a constant B angle are applied
 * as one batch. Only uniform stock can be filled as a cylinder after creation.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.toolpaths.ToolpathProgressListener;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveProcessStock;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.ShapingOperations;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.ToolpathRemoval;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Holds the rest-material process stock used for rest machining, together with a
 * {@link ToolpathRemoval} helper and the shaping operations used to initialize uniform stock.
 */
public class RestMachiningState {

    /**
     * The field is volatile so that other threads see a reference installed by commitTransferFrom.
     * Null means there is no stock.
     */
    private volatile ProcessStock stock;
    /**
     * Each state constructs its own instance, so copies made through fromStock get a fresh helper
     * rather than a shared one.
     */
    private final ToolpathRemoval removal = new ToolpathRemoval();
    private final ShapingOperations shaping = new ShapingOperations();
    /**
     * The threshold counts moves, not positions. A run of 65 positions at the same B holds 64
     * moves and qualifies.
     */
    static final int MIN_FIXED_B_RUN = 64;

    public RestMachiningState(SparseVoxelGrid grid) {
        // A null grid leaves the state without stock.
        this.stock = grid == null ? null : new UniformProcessStock(grid);
    }

    public static RestMachiningState fromStock(ProcessStock stock) {
        // The state starts without stock and then installs the given one. requireNonNull rejects a
        // null argument.
        RestMachiningState state = new RestMachiningState((SparseVoxelGrid) null);
        state.stock = Objects.requireNonNull(stock);
        return state;
    }

    public ProcessStock getStock() {
        return stock;
    }

    /**
     * @return the uniform stock's grid, or {@code null} without stock; variable-size stock has no grid
     */
    public SparseVoxelGrid getGrid() {
        // The volatile field is read once, so the null check and the type test see the same
        // object.
        ProcessStock current = stock;
        if (current == null) {
            return null;
        }
        if (current instanceof UniformProcessStock uniform) {
            return uniform.grid();
        }
        throw new IllegalStateException("This Process stock has variable-size cells; use getStock()");
    }

    /**
     * Independent copy of the stock; the new state gets its own fresh removal helper.
     */
    public RestMachiningState copy() {
        return fromStock(stock.copy());
    }

    public RestMachiningState copy(BooleanSupplier cancelled) {
        return fromStock(stock.copy(cancelled));
    }

    /**
     * Takes ownership of a completed private stock and clears it from the source state.
     * The two states must not share the same stock or the same uniform grid.
     */
    public void commitTransferFrom(RestMachiningState completed) {
        Objects.requireNonNull(completed, "completed");
        // A self-transfer is rejected because it would null the very stock it just took.
        if (completed == this) {
            throw new IllegalArgumentException("Cannot transfer stock into itself");
        }
        ProcessStock transferred = completed.stock;
        if (transferred == null) {
            throw new IllegalStateException("Private stock has already been transferred or is absent");
        }
        // && binds tighter than ||, so the test rejects either the same stock object, or two
        // uniform stocks that wrap the same grid.
        if (transferred == stock
                || transferred instanceof UniformProcessStock from
                && stock instanceof UniformProcessStock to
                && from.grid() == to.grid()) {
            throw new IllegalArgumentException("Private and shared stock must have distinct ownership");
        }
        // Interruption is checked after all validation but before any mutation, so a cancelled
        // transfer leaves both states unchanged.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Stock transfer cancelled");
        }
        // The source is cleared, so a second commit from the same source fails the null check
        // above.
        completed.stock = null;
        stock = transferred;
    }

    public ToolpathRemoval getRemoval() {
        return removal;
    }

    /**
     * Subtracts the tool swept along one move; does nothing without stock or geometry, or on empty stock.
     */
    public void applyMove(ToolPosition start, ToolPosition end, BitGeometry geometry) {
        if (stock == null || geometry == null || stock.isEmpty()) return;
        stock.applyMove(start, end, geometry);
    }

    /**
     * Replays a final-program path move by move, stopping when the thread is interrupted.
     */
    public void applyFinalPath(List<ToolPosition> positions, BitGeometry geometry) {
        applyFinalPath(positions, geometry, null);
    }

    public void applyFinalPath(List<ToolPosition> positions, BitGeometry geometry,
                               ToolpathProgressListener progress) {
        // total is the number of moves. Five positions give 4 moves, while an empty or
        // single-element list gives 0, reports 0 of 0 and skips the loop.
        int total = Math.max(0, positions.size() - 1);
        if (progress != null) {
            progress.onOpProcessed(0, total);
        }
        for (int i = 1; i < positions.size(); i++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Rest stock replay cancelled");
            }
            applyMove(positions.get(i - 1), positions.get(i), geometry);
            // Progress is reported every 128 moves and at the last move. With a total of 300, the
            // reports are 128, 256 and 300.
            if (progress != null && (i % 128 == 0 || i == total)) {
                progress.onOpProcessed(i, total);
            }
        }
    }

    /**
     * For adaptive stock, runs of at least {@link #MIN_FIXED_B_RUN} moves at a constant B angle are
     * applied as one fixed-B run; shorter runs are replayed move by move. Other stock uses
     * {@link #applyFinalPath(List, BitGeometry, ToolpathProgressListener)}.
     */
    public void applyFinalPathByFixedBRuns(List<ToolPosition> positions, BitGeometry geometry,
                                           ToolpathProgressListener progress) {
        if (!(stock instanceof AdaptiveProcessStock adaptive)) {
            applyFinalPath(positions, geometry, progress);
            return;
        }
        int total = Math.max(0, positions.size() - 1);
        if (progress != null) {
            progress.onOpProcessed(0, total);
        }
        int start = 0;
        while (start < positions.size() - 1) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Rest stock replay cancelled");
            }
            // Runs are grouped by exact double equality of the commanded B (axisRot), taken from
            // SnapmakerMotionModel.commandPosition.
            double b = SnapmakerMotionModel.commandPosition(positions.get(start)).axisRot;
            int end = start;
            // Example: with B values [0,0,0,90,90] and start 0, end stops at 2.
            while (end + 1 < positions.size()
                    && SnapmakerMotionModel.commandPosition(positions.get(end + 1)).axisRot == b) {
                end++;
            }
            // A run covers end - start moves and is batched only with geometry and non-empty
            // stock. Otherwise applyMove replays each move and applies its own guards.
            if (end - start >= MIN_FIXED_B_RUN && geometry != null && !adaptive.isEmpty()) {
                adaptive.applyFixedBRun(positions.subList(start, end + 1), geometry);
            } else {
                for (int i = start + 1; i <= end; i++) {
                    applyMove(positions.get(i - 1), positions.get(i), geometry);
                }
            }
            // The move that changes B is always applied on its own, never inside a batch. In the
            // example, moves 0-1 and 1-2 form the run, 2-3 is the transition, and the next run
            // starts at 3.
            if (end + 1 < positions.size()) {
                applyMove(positions.get(end), positions.get(end + 1), geometry);
            }
            start = end + 1;
            if (progress != null) {
                // When a run reaches the last position, start becomes positions.size(), which is
                // total + 1, and min clamps the report to total.
                progress.onOpProcessed(Math.min(start, total), total);
            }
        }
    }

    // ===================== Stock lifecycle =====================

    public void initializeCylindricalStock(double radiusMm, double lengthMm) {
        if (stock == null) return;
        if (stock instanceof UniformProcessStock uniform) {
            // The grid is reshaped in place, so anything holding the same grid sees the filled
            // cylinder.
            shaping.fillCylindricalStock(uniform.grid(), radiusMm, lengthMm);
            return;
        }
        throw new IllegalStateException("Adaptive Process stock cannot be reshaped after initialization");
    }
}
