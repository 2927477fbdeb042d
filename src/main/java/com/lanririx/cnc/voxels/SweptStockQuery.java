/*
 * Answers whether a tool moving between two positions could touch any occupied stock, leaning
 * toward contact whenever it cannot decide. The positions become command positions, a
 * RotaryToolSweep supplies a padded bounding box, and the stock applies a predicate to each
 * occupied cell inside that box. The predicate bounds the moving tool over a parameter interval
 * held by a Frame, rejects cells the tool cannot reach, and otherwise halves the interval
 * recursively. The Frame tree grows lazily and is shared by all cells of one query, and only a
 * thread interrupt cancels.
 */
package com.lanririx.cnc.voxels;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.ProcessStock;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.UniformProcessStock;

import java.util.Objects;
import java.util.concurrent.CancellationException;

/** Conservative, cancellable intersection query around one real stock stroke. */
public final class SweptStockQuery {
    /**
     * Padding in mm added to every bound; MAX_UNCERTAIN_TRAVEL_MM is the leftover motion at or
     * below which an undecided cell counts as touched.
     */
    private static final double NUMERICAL_GUARD_MM = 0.0002;
    private static final double MAX_UNCERTAIN_TRAVEL_MM = 0.010;
    private final ProcessStock stock;
    private final BitGeometry tool;
    private final double radius;
    private final double reach;

    public SweptStockQuery(SparseVoxelGrid simulationSpace, BitGeometry tool) {
        this(new UniformProcessStock(simulationSpace), tool);
    }

    public SweptStockQuery(ProcessStock stock, BitGeometry tool) {
        this.stock = java.util.Objects.requireNonNull(stock);
        this.tool = java.util.Objects.requireNonNull(tool);
        radius = tool.getMaxRadiusMm();
        // The reach is the larger of the cutting depth and the type's tip height (0 for flat, body
        // start for a V-bit, the radius for a ball nose), then lengthened by the stock profile's
        // shaft extension.
        double effectiveReach = Math.max(tool.getCuttingDepthMm(), switch (tool.getType()) {
            case FLAT_END -> 0.0;
            case V_BIT -> tool.bodyStartHeight();
            case BALL_NOSE -> radius;
        });
        reach = effectiveReach + stock.profile().shaftExtensionMm();
        if (!Double.isFinite(radius) || radius < 0 || !Double.isFinite(reach) || reach < 0) {
            throw new IllegalArgumentException("Invalid stock query tool dimensions");
        }
    }

    public boolean intersects(ToolPosition start, ToolPosition end) {
        checkCancelled();
        if (stock.isEmpty()) return false;
        ToolPosition from = SnapmakerMotionModel.commandPosition(start);
        ToolPosition to = SnapmakerMotionModel.commandPosition(end);
        // The sweep takes the body reach and the extension separately, so the extension is
        // subtracted again here.
        double bodyReach = reach - stock.profile().shaftExtensionMm();
        RotaryToolSweep sweep = new RotaryToolSweep(from, to, radius, bodyReach,
                stock.profile().initialCellSizeMm(), stock.profile().shaftExtensionMm());
        Frame root = new Frame(from, to, 0, 1);
        ProcessStock.Bounds bounds = new ProcessStock.Bounds(
                sweep.minX - NUMERICAL_GUARD_MM, sweep.minY - NUMERICAL_GUARD_MM,
                sweep.minZ - NUMERICAL_GUARD_MM, sweep.maxX + NUMERICAL_GUARD_MM,
                sweep.maxY + NUMERICAL_GUARD_MM, sweep.maxZ + NUMERICAL_GUARD_MM);
        return stock.anyOccupied(bounds, cell -> {
            double half = cell.sizeMm() / 2;
            double cx = cell.minX() + half;
            double cy = cell.minY() + half;
            double cz = cell.minZ() + half;
            // Upper bound on any cell point's distance from the Y axis, used to limit how far
            // rotation can move it.
            double maxRadius = Math.hypot(Math.abs(cx) + half, Math.abs(cz) + half);
            return contact(root, cx, cy, cz, half, maxRadius, 0);
        });
    }

    /**
     * Runs a conservative test of one cube, given by its center and half side, against the tool
     * over the frame's interval, in tool coordinates where z runs along the shaft from the tip. It
     * ends as true once the remaining motion is at most MAX_UNCERTAIN_TRAVEL_MM or 24 halvings
     * deep: a 10 mm straight move has root dx = 5 and needs 9 halvings, since 5/512 is about
     * 0.0098.
     */
    private boolean contact(Frame frame, double cx, double cy, double cz, double half,
                            double maxRadius, int depth) {
        checkCancelled();
        double rotation = maxRadius * frame.rotationFactor;
        // Half extent of the world-aligned cube projected onto the rotated local x or z axis.
        double rx = half * (Math.abs(frame.cos) + Math.abs(frame.sin));
        double localX = cx * frame.cos + cz * frame.sin - frame.x;
        double radialY = cy - frame.y;
        double localZ = -cx * frame.sin + cz * frame.cos - frame.z;
        // The axial spread covers the cube, the rotation and the z half-travel; the cell is out if
        // this range misses [0, reach].
        double rz = rx + rotation + frame.dz + NUMERICAL_GUARD_MM;
        double zMin = localZ - rz;
        double zMax = localZ + rz;
        if (zMax < 0 || zMin > reach) return false;

        // Bounds total displacement over the half interval as the rotation chord plus the
        // straight-line translation.
        double motion = rotation + Math.hypot(Math.hypot(frame.dx, frame.dy), frame.dz) + NUMERICAL_GUARD_MM;
        double shaftRadius = radiusAt(Math.min(reach, zMax)) + motion;
        double radialGap = Math.max(0, Math.abs(radialY) - half);
        if (radialGap > shaftRadius) return false;
        // Half width of the shaft cross-section in the XZ plane at the cube's y gap.
        double xLimit = Math.sqrt(Math.max(0, shaftRadius * shaftRadius - radialGap * radialGap));
        double zCenter = reach / 2;
        double zHalf = reach / 2 + motion;
        double z = localZ - zCenter;
        double absCos = Math.abs(frame.cos);
        double absSin = Math.abs(frame.sin);
        // A separating-axis test in the XZ plane between the rotated cube and the motion-grown
        // shaft rectangle, first along local x and z, then along the cube's own axes.
        if (Math.abs(localX) > xLimit + rx
                || Math.abs(z) > zHalf + rx
                || Math.abs(localX * frame.cos - z * frame.sin)
                > half + xLimit * absCos + zHalf * absSin
                || Math.abs(localX * frame.sin + z * frame.cos)
                > half + xLimit * absSin + zHalf * absCos) {
            return false;
        }
        // A cube center inside the tool at the midpoint pose is a proven contact.
        if (localZ >= 0 && localZ <= reach && Math.hypot(localX, radialY) <= radiusAt(localZ)) {
            return true;
        }
        double motionScale = rotation + Math.max(frame.dx, Math.max(frame.dy, frame.dz));
        if (motionScale <= MAX_UNCERTAIN_TRAVEL_MM || depth >= 24) return true;
        // Children are created once and cached, so later cells reuse the same subdivision.
        frame.split();
        return contact(frame.left, cx, cy, cz, half, maxRadius, depth + 1)
                || contact(frame.right, cx, cy, cz, half, maxRadius, depth + 1);
    }

    private double radiusAt(double z) {
        return switch (tool.getType()) {
            case FLAT_END -> radius;
            case BALL_NOSE -> z >= radius ? radius : Math.sqrt(Math.max(0, 2 * radius * z - z * z));
            case V_BIT -> tool.radiusAtHeight(z);
        };
    }

    private static final class Frame {
        final ToolPosition a;
        final ToolPosition b;
        final double t0;
        final double t1;
        final double x;
        final double y;
        final double z;
        final double cos;
        final double sin;
        final double dx;
        final double dy;
        final double dz;
        final double rotationFactor;
        Frame left;
        Frame right;

        Frame(ToolPosition a, ToolPosition b, double t0, double t1) {
            this.a = a;
            this.b = b;
            this.t0 = t0;
            this.t1 = t1;
            double mid = (t0 + t1) / 2;
            double halfParam = (t1 - t0) / 2;
            x = a.x + (b.x - a.x) * mid;
            y = a.y + (b.y - a.y) * mid;
            z = a.z + (b.z - a.z) * mid;
            double angle = Math.toRadians(a.axisRot + (b.axisRot - a.axisRot) * mid);
            cos = Math.cos(angle);
            sin = Math.sin(angle);
            // Per-axis translation over half of this interval.
            dx = Math.abs(b.x - a.x) * halfParam;
            dy = Math.abs(b.y - a.y) * halfParam;
            dz = Math.abs(b.z - a.z) * halfParam;
            // Rotation through angle a moves a point at distance R by the chord 2R sin(a/2).
            // Capping the half angle at pi/2 limits the factor to 2.
            double angularHalfTravel = Math.min(Math.PI / 2,
                    Math.abs(Math.toRadians(b.axisRot - a.axisRot)) * halfParam / 2);
            rotationFactor = 2 * Math.sin(angularHalfTravel);
        }

        void split() {
            if (left != null) return;
            double mid = (t0 + t1) / 2;
            left = new Frame(a, b, t0, mid);
            right = new Frame(a, b, mid, t1);
        }
    }

    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Swept stock query cancelled");
        }
    }
}
