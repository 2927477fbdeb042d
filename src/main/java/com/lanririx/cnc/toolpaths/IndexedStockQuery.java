/*
 * Finds where a straight cut at fixed B and Z, along X or along Y, meets occupied stock. Both
 * entry points convert the endpoints to command positions and reject any other kind of move. They
 * then build a world-space box for the swept tool by rotating the corners of its X–Z extent by B,
 * and visit the occupied cells inside that box. Each cell centre is rotated into the tool frame,
 * and its half-size is grown to bound the rotated cube. contactRanges returns merged intervals
 * along the move axis, while intersects reports only whether any cell is touched.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.ProcessStock;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.UniformProcessStock;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Computes swept-material contact for one straight indexed cut at fixed B.
 *
 * <p>Stock cells are rotated about the machine X axis into the tool frame and
 * tested against the tool widened by a small guard.</p>
 */
final class IndexedStockQuery {
    /**
     * Widens the radius and the height band by 0.2 µm so that a cell exactly touching the tool
     * still counts.
     */
    private static final double GUARD_MM = 0.0002;

    private IndexedStockQuery() {}

    /**
     * A closed interval, in mm, of the coordinate along the move axis.
     */
    record Range(double from, double to) {}

    static List<Range> contactRanges(SparseVoxelGrid grid, ToolPosition from, ToolPosition to, BitGeometry bit) {
        return contactRanges(new UniformProcessStock(grid), from, to, bit);
    }

    static List<Range> contactRanges(ProcessStock grid, ToolPosition from, ToolPosition to, BitGeometry bit) {
        checkCancelled();
        ToolPosition start = SnapmakerMotionModel.commandPosition(from);
        ToolPosition end = SnapmakerMotionModel.commandPosition(to);
        // A zero-length move passes this check.
        if (start.axisRot != end.axisRot || start.z != end.z || (start.x != end.x && start.y != end.y))
            throw new IllegalArgumentException("Indexed stock query requires a straight planar cut at fixed B");
        if (grid.isEmpty()) return List.of();

        // The move counts as along X when Y is fixed, which includes a zero-length move.
        boolean moveX = start.y == end.y;
        double axisMin = moveX ? Math.min(start.x, end.x) : Math.min(start.y, end.y);
        double axisMax = moveX ? Math.max(start.x, end.x) : Math.max(start.y, end.y);
        // Folds B into the range −180 to 180 before converting it to radians.
        double rad = Math.toRadians(Math.IEEEremainder(start.axisRot, 360));
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        double radius = bit.getMaxRadiusMm() + GUARD_MM;
        // The band above the tip that the swept body can reach is the larger of the cutting depth
        // and the body start height, plus the profile's shaft extension.
        double cutBottom = Math.max(bit.getCuttingDepthMm(), bit.bodyStartHeight())
                + grid.profile().shaftExtensionMm();
        double minZ = start.z - GUARD_MM;
        double maxZ = start.z + cutBottom + GUARD_MM;
        double fromMinX = Math.min(start.x, end.x), fromMaxX = Math.max(start.x, end.x);
        double fromMinY = Math.min(start.y, end.y), fromMaxY = Math.max(start.y, end.y);
        double minRx = Double.POSITIVE_INFINITY, maxRx = Double.NEGATIVE_INFINITY;
        double minRz = Double.POSITIVE_INFINITY, maxRz = Double.NEGATIVE_INFINITY;
        // Maps the four X–Z corners of the swept region through the B rotation, leaving Y
        // unchanged; the min and max give an axis-aligned box around the rotated rectangle. At B =
        // 90, rx = −zz and rz = xx.
        for (double xx : new double[] { fromMinX - radius, fromMaxX + radius }) {
            for (double zz : new double[] { minZ, maxZ }) {
                double rx = xx * cos - zz * sin;
                double rz = xx * sin + zz * cos;
                minRx = Math.min(minRx, rx); maxRx = Math.max(maxRx, rx);
                minRz = Math.min(minRz, rz); maxRz = Math.max(maxRz, rz);
            }
        }

        ProcessStock.Bounds bounds = new ProcessStock.Bounds(minRx, fromMinY - radius, minRz,
                maxRx, fromMaxY + radius, maxRz);

        ArrayList<Range> found = new ArrayList<>();
        grid.forEachOccupied(bounds, cell -> {
            checkCancelled();
            double half = cell.sizeMm() / 2;
            // Half-extent of the cell's square once it is rotated in the X–Z plane; at B = 45 this
            // is about 1.414 × half.
            double ax = half * (Math.abs(cos) + Math.abs(sin));
            double material = cell.minX() + half;
            double lateral = cell.minY() + half;
            double height = cell.minZ() + half;
            // Applies the inverse of the box rotation, so the cell centre ends up in the tool
            // frame; at B = 0 it is unchanged.
            double x = material * cos + height * sin;
            double z = height * cos - material * sin;
            // Skips any cell lying wholly below the tip or wholly above cutBottom, measured from
            // start.z.
            if (z + ax - start.z + GUARD_MM < 0 || z - ax - start.z - GUARD_MM > cutBottom) return;
            // Uses the bit radius at the cell's top height above the tip, capped at cutBottom, so
            // the widest part of the tool that the cell can meet decides contact.
            double allowedRadius = bit.radiusAtHeight(Math.min(cutBottom, z + ax - start.z + GUARD_MM)) + GUARD_MM;
            double along, across;
            if (moveX) {
                along = x; across = lateral;
            } else {
                along = lateral; across = x;
            }
            // For X moves, the across axis is Y, which is not rotated, so it uses half; for Y
            // moves it is the rotated X, which uses ax.
            double acrossDistance = moveX ? Math.max(0, Math.abs(across - start.y) - half)
                    : Math.max(0, Math.abs(across - start.x) - ax);
            if (acrossDistance > allowedRadius) return;
            // Half-chord of the tool circle at that offset; an allowed radius of 3 with an across
            // distance of 1.8 gives a reach of 2.4.
            double reach = Math.sqrt(Math.max(0, allowedRadius * allowedRadius - acrossDistance * acrossDistance));
            double centre = along;
            double halfWidth = moveX ? ax : half;
            // Rounds outward to 0.0001 mm and clips to the move's extent; with a centre of 10,
            // half-width 0.25 and reach 2.4 this gives 7.35 to 12.65 before clipping.
            double a = Math.max(axisMin, Math.floor((centre - halfWidth - reach) * 10000.0) / 10000.0);
            double b = Math.min(axisMax, Math.ceil((centre + halfWidth + reach) * 10000.0) / 10000.0);
            // a exceeds b only when the cell's span lies wholly beyond the move.
            if (a <= b) found.add(new Range(a, b));
        });
        // Sorting by start lets a single pass merge overlapping or touching ranges, since equal
        // ends do not open a new range.
        found.sort(Comparator.comparingDouble(Range::from));
        ArrayList<Range> merged = new ArrayList<>();
        for (Range range : found) {
            checkCancelled();
            if (merged.isEmpty() || range.from > merged.get(merged.size() - 1).to) merged.add(range);
            else {
                Range last = merged.remove(merged.size() - 1);
                merged.add(new Range(last.from, Math.max(last.to, range.to)));
            }
        }
        return merged;
    }

    /** Checks a straight indexed cut against a uniform voxel grid. */
    static boolean intersects(SparseVoxelGrid grid, ToolPosition from, ToolPosition to, BitGeometry bit) {
        return intersects(new UniformProcessStock(grid), from, to, bit);
    }

    /** Returns true when a straight indexed cut at fixed B reaches occupied process stock. */
    static boolean intersects(ProcessStock grid, ToolPosition from, ToolPosition to, BitGeometry bit) {
        if (grid.isEmpty()) return false;
        from = SnapmakerMotionModel.commandPosition(from);
        to = SnapmakerMotionModel.commandPosition(to);
        if (from.axisRot != to.axisRot || from.z != to.z || (from.x != to.x && from.y != to.y))
            throw new IllegalArgumentException("Indexed stock query requires a straight planar cut at fixed B");

        // B goes to radians as given, without folding.
        double rad = Math.toRadians(from.axisRot);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        double radius = bit.getMaxRadiusMm() + GUARD_MM;
        // The height band depends on bit type: the body start height for V-bits, the maximum
        // radius for ball noses and 0 otherwise, and the larger of this and the cutting depth, plus
        // the profile's shaft extension, sets maxZ.
        double cutBottom = bit.getType() == BitGeometry.Type.V_BIT ? bit.bodyStartHeight()
                : (bit.getType() == BitGeometry.Type.BALL_NOSE ? bit.getMaxRadiusMm() : 0);
        double minZ = from.z - GUARD_MM;
        double maxZ = from.z + Math.max(bit.getCuttingDepthMm(), cutBottom)
                + grid.profile().shaftExtensionMm() + GUARD_MM;
        double fromMinX = Math.min(from.x, to.x), fromMaxX = Math.max(from.x, to.x);
        double fromMinY = Math.min(from.y, to.y), fromMaxY = Math.max(from.y, to.y);
        double minRx = Double.POSITIVE_INFINITY, maxRx = Double.NEGATIVE_INFINITY;
        double minRz = Double.POSITIVE_INFINITY, maxRz = Double.NEGATIVE_INFINITY;
        for (double xx : new double[] { fromMinX - radius, fromMaxX + radius }) {
            for (double zz : new double[] { minZ, maxZ }) {
                double rx = xx * cos - zz * sin;
                double rz = xx * sin + zz * cos;
                minRx = Math.min(minRx, rx); maxRx = Math.max(maxRx, rx);
                minRz = Math.min(minRz, rz); maxRz = Math.max(maxRz, rz);
            }
        }
        return grid.anyOccupied(new ProcessStock.Bounds(minRx, fromMinY - radius, minRz,
                maxRx, fromMaxY + radius, maxRz), cell -> {
                    checkCancelled();
                    double half = cell.sizeMm() / 2;
                    double ax = half * (Math.abs(cos) + Math.abs(sin));
                    double material = cell.minX() + half;
                    double lateral = cell.minY() + half;
                    double height = cell.minZ() + half;
                    double x = material * cos + height * sin;
                    double z = height * cos - material * sin;
                    if (z + ax < minZ || z - ax > maxZ) return false;
                    // Gap between the cell's rotated box and the move's XY rectangle on each axis,
                    // 0 when they overlap; contact means this gap is within the guarded radius.
                    double dx = Math.max(0, Math.max(fromMinX - (x + ax), x - ax - fromMaxX));
                    double dy = Math.max(0, Math.max(fromMinY - (lateral + half), lateral - half - fromMaxY));
                    return dx * dx + dy * dy <= radius * radius;
                });
    }

    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("Indexed stock query cancelled");
    }
}
