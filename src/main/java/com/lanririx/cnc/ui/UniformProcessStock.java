/*
 * Models the remaining workpiece as a SparseVoxelGrid of equal cubes, answering point, region,
 * subset and volume queries and carving material along straight tool moves. Its bounds run from
 * the grid's minimum X and Z, and from Y = 0, out to cell count times resolution on each axis.
 * Nearly every operation first calls check(), which turns a thread interrupt or the optional
 * cancellation supplier into a CancellationException. Long scans call it again inside their loops,
 * so cancellation takes effect partway through. A stock built with the public constructor has no
 * supplier, while copies take one from the caller.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.ToolpathRemoval;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Process stock backed by a uniform sparse voxel grid. */
public final class UniformProcessStock implements ProcessStock {
    /**
     * Scaled in anyOccupied by the cell's coordinate magnitude, so the allowed jitter grows with
     * distance from the origin.
     */
    private static final double RELATIVE_BOUNDARY_TOLERANCE = 1.0e-9;
    /**
     * Reports zero subdivisions because every cell has the same size, which is the grid
     * resolution.
     */
    private record UniformPrecision(double initialCellSizeMm, double shaftExtensionMm) implements Precision {
        @Override public int subdivisions() { return 0; }
    }

    private final SparseVoxelGrid grid;
    private final BooleanSupplier cancelled;
    private final Precision profile;
    /**
     * Owned by this instance and reused for every move; copies get their own.
     */
    private final ToolpathRemoval removal = new ToolpathRemoval();

    public UniformProcessStock(SparseVoxelGrid grid) {
        this(grid, null);
    }

    private UniformProcessStock(SparseVoxelGrid grid, BooleanSupplier cancelled) {
        this.grid = Objects.requireNonNull(grid, "grid");
        this.cancelled = cancelled;
        // The shaft extension is clamped at zero, so a negative margin constant yields 0.
        profile = new UniformPrecision(grid.getResolutionMm(),
                Math.max(0.0, AppLauncher.REST_MACHINING_SAFETY_MARGIN_MM));
    }

    SparseVoxelGrid grid() { return grid; }

    @Override public Precision profile() { return profile; }

    @Override
    public UniformProcessStock copy() {
        return copy(cancelled);
    }

    @Override
    public UniformProcessStock copy(BooleanSupplier cancelled) {
        UniformProcessStock result = new UniformProcessStock(grid.copyInterruptibly(), cancelled);
        // Checking right after the copy means a cancellation that arrived during copying throws
        // instead of returning the copy.
        result.check();
        return result;
    }

    @Override
    public Bounds bounds() {
        // Example: minX = -5, nx = 100 and a 0.1 mm resolution give maxX = -5 + 100 × 0.1 = 5.
        double size = grid.getResolutionMm();
        return new Bounds(grid.getMinX(), 0.0, grid.getMinZ(),
                grid.getMinX() + grid.getNx() * size,
                grid.getNy() * size,
                grid.getMinZ() + grid.getNz() * size);
    }

    @Override public boolean isEmpty() { check(); return grid.isEmpty(); }

    @Override
    public boolean contains(double x, double y, double z) {
        check();
        double size = grid.getResolutionMm();
        // Non-finite input is rejected before the floor-and-cast, because casting NaN to int gives
        // 0 and would map to a real cell.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        Bounds b = bounds();
        // The bounds are half-open, so a coordinate exactly on a max face is outside and the
        // computed index never reaches n.
        if (x < b.minX() || y < 0.0 || z < b.minZ()
                || x >= b.maxX() || y >= b.maxY() || z >= b.maxZ()) return false;
        return grid.getVoxel((int) Math.floor((x - grid.getMinX()) / size),
                (int) Math.floor(y / size), (int) Math.floor((z - grid.getMinZ()) / size));
    }

    @Override
    public boolean anyOccupied(Bounds bounds, Predicate<Cell> predicate) {
        check();
        Objects.requireNonNull(bounds); Objects.requireNonNull(predicate);
        double size = grid.getResolutionMm();
        // Each index range is widened by one cell on both sides and clamped to the grid. The exact
        // cube test below then filters out cells that do not touch the bounds.
        int x0 = index(bounds.minX(), grid.getMinX(), grid.getNx(), true);
        int x1 = index(bounds.maxX(), grid.getMinX(), grid.getNx(), false);
        int y0 = index(bounds.minY(), 0.0, grid.getNy(), true);
        int y1 = index(bounds.maxY(), 0.0, grid.getNy(), false);
        int z0 = index(bounds.minZ(), grid.getMinZ(), grid.getNz(), true);
        int z1 = index(bounds.maxZ(), grid.getMinZ(), grid.getNz(), false);
        for (int y = y0; y <= y1; y++) {
            check();
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    // Polls cancellation once every 256 Z steps, so long columns stay responsive
                    // without a check per voxel.
                    if ((z & 255) == 0) check();
                    if (!grid.getVoxel(x, y, z)) continue;
                    double loX = grid.getMinX() + x * size;
                    double loY = y * size;
                    double loZ = grid.getMinZ() + z * size;
                    double guard = RELATIVE_BOUNDARY_TOLERANCE * Math.max(1.0,
                            Math.abs(loX) + Math.abs(loY) + Math.abs(loZ) + size);
                    // Uniform candidate ranges are bracketed by one cell.
                    // Reject any cube outside the requested bounds beyond
                    // numerical jitter.
                    if (loX > bounds.maxX() + guard || loX + size < bounds.minX() - guard
                            || loY > bounds.maxY() + guard || loY + size < bounds.minY() - guard
                            || loZ > bounds.maxZ() + guard || loZ + size < bounds.minZ() - guard) continue;
                    // The predicate receives the cell's lower corner and edge length, and the
                    // first match ends the whole scan.
                    if (predicate.test(new Cell(loX, loY, loZ, size))) return true;
                }
            }
        }
        return false;
    }

    private int index(double coordinate, double origin, int count, boolean lower) {
        // Example: coordinate 1.0, origin 0 and resolution 0.5 give floor 2. The lower index
        // becomes 1 and the upper becomes 3, each then clamped to 0..count-1.
        double index = Math.floor((coordinate - origin) / grid.getResolutionMm()) + (lower ? -1 : 1);
        return (int) Math.max(0, Math.min(count - 1, index));
    }

    @Override
    public boolean isSubsetOf(ProcessStock other) {
        check();
        // Only stocks of the same type with equal bounds and identical resolution can be compared
        // voxel by voxel. Anything else throws rather than returning false.
        if (!(other instanceof UniformProcessStock uniform)
                || !bounds().equals(other.bounds())
                || grid.getResolutionMm() != uniform.grid.getResolutionMm()) {
            throw new IllegalArgumentException("Stock inclusion requires matching uniform grids");
        }
        uniform.check();
        // A one-element array lets the lambda record a mismatch. The scan still visits every
        // filled voxel after one is found.
        boolean[] subset = {true};
        grid.forEachFilledVoxel((x, y, z) -> {
            check();
            if (!uniform.grid.getVoxel(x, y, z)) subset[0] = false;
        });
        return subset[0];
    }

    @Override
    public void applyMove(ToolPosition rawStart, ToolPosition rawEnd, BitGeometry bit) {
        check();
        // An empty grid has nothing to remove, so command positions are never computed.
        if (grid.isEmpty()) return;
        // Removal works on command positions, both treated as cutting.
        ToolPosition start = SnapmakerMotionModel.commandPosition(rawStart);
        ToolPosition end = SnapmakerMotionModel.commandPosition(rawEnd);
        start.isCutting = true;
        end.isCutting = true;
        // A two-point list makes the removal sweep exactly one straight segment from start to end.
        removal.applyToolpath(grid, List.of(start, end), bit);
        // Checking again after removal surfaces a cancellation raised while the sweep ran.
        check();
    }

    @Override public double volumeMm3() {
        check();
        long[] count = {0};
        grid.forEachFilledVoxel((x, y, z) -> { check(); count[0]++; });
        // Example: 1000 filled voxels at 0.5 mm give 1000 × 0.125 = 125 mm³.
        return count[0] * Math.pow(grid.getResolutionMm(), 3.0);
    }

    @Override
    public long estimatedCopyBytes() {
        check();
        return grid.estimatedCopyBytes();
    }

    private void check() {
        // isInterrupted reads the flag without clearing it. With no supplier, only an interrupt
        // cancels.
        if (Thread.currentThread().isInterrupted()
                || cancelled != null && cancelled.getAsBoolean()) {
            throw new CancellationException(
                    "Uniform Process stock operation cancelled");
        }
    }
}
