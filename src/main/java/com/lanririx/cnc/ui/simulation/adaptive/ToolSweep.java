/*
 * Models one straight tool move, optionally with rotation, as a solid and measures points against
 * it. The constructor validates the bit and derives its reach and a travel bound. fixedFlat and
 * fixedProfile tell callers when the exact tests flatContact and fixedProfileDistance apply;
 * otherwise distance samples the tool at a fraction of the move. Every query rotates the point
 * about the Y axis into the tool frame, offsets it by the tip and compares it with a profile in
 * radius and height.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

import com.lanririx.cnc.toolpaths.MachineMotion;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.VBitProfile;

/** Occupancy of a tool swept between two positions, including A-axis rotation. */
final class ToolSweep {
    final MachineMotion motion;
    final ToolPosition start, end;
    final double radius;
    final double reach;
    final double coneHeight;
    final double travel;
    final BitGeometry.Type type;
    final BitGeometry geometry;

    ToolSweep(
        ToolPosition start,
        ToolPosition end,
        BitGeometry geometry,
        MaterialPrecision precision
    ) {
        motion = new MachineMotion(start, end);
        this.start = start;
        this.end = end;
        this.geometry = geometry;
        type = geometry.getType();
        radius = geometry.getMaxRadiusMm();
        // isFinite rejects NaN and infinities; radius must lie in (0, 1000] and cutting depth must
        // not be negative.
        if (
            type == null ||
            !Double.isFinite(radius) ||
            radius <= 0 ||
            radius > 1000.0 ||
            !Double.isFinite(geometry.getCuttingDepthMm()) ||
            geometry.getCuttingDepthMm() < 0
        ) throw new IllegalArgumentException("Invalid adaptive tool dimensions");
        if (type == BitGeometry.Type.V_BIT && (
            !Double.isFinite(geometry.getAngleDeg()) ||
            geometry.getAngleDeg() <= 0 || geometry.getAngleDeg() >= 180)
        ) throw new IllegalArgumentException(
            "V-bit angle must be between 0 and 180 degrees"
        );
        coneHeight = type == BitGeometry.Type.V_BIT ? geometry.bodyStartHeight() : 0;
        double tipReach = type == BitGeometry.Type.BALL_NOSE ? radius :
            coneHeight;
        // Example: a 3 mm ball nose with 2 mm cutting depth and 5 mm extension gives reach max(2,
        // 3) + 5 = 8.
        reach = Math.max(geometry.getCuttingDepthMm(), tipReach) +
            precision.shaftExtensionMm();
        if (
            !Double.isFinite(reach) || reach > MAX_COORDINATE_MM
        ) throw new IllegalArgumentException("Unsupported tool reach");
        // Upper bound on the path of any tool point: tip distance plus arc length at the point
        // farthest from the rotation axis; a (3, 4, 0) move without rotation gives 5.
        travel = Math.sqrt(square(end.x - start.x) +
            square(end.y - start.y) + square(end.z - start.z)) +
            (motion.maxTipRadius() + Math.hypot(radius, reach)) *
            Math.abs(Math.toRadians(motion.deltaB()));
        if (!Double.isFinite(travel)) throw new IllegalArgumentException(
            "Unsupported tool motion"
        );
    }

    boolean fixedFlat() {
        return type == BitGeometry.Type.FLAT_END &&
            start.axisRot == end.axisRot;
    }

    /**
     * A level move or a pure plunge without rotation, the only cases fixedProfileDistance handles.
     */
    boolean fixedProfile() {
        return start.axisRot == end.axisRot &&
            (start.z == end.z || start.x == end.x && start.y == end.y);
    }

    double fixedProfileDistance(double x, double y, double z) {
        double theta = Math.toRadians(Math.IEEEremainder(start.axisRot, 360.0));
        double c = Math.cos(theta), s = Math.sin(theta);
        // Rotation about Y into the tool frame, offset by the start tip; dz gets its base height
        // in each branch below.
        double dx = x * c + z * s - start.x;
        double dy = y - start.y;
        double dz = -x * s + z * c;
        if (start.z == end.z) {
            double vx = end.x - start.x, vy = end.y - start.y;
            double l2 = vx * vx + vy * vy;
            double segment = l2 == 0 ? 0 : Math.max(0, Math.min(1,
                (dx * vx + dy * vy) / l2));
            dx -= segment * vx;
            dy -= segment * vy;
            dz -= start.z;
            return profileDistance(Math.hypot(dx, dy), dz, reach);
        }
        // Pure plunge: the tool column is extended by the vertical travel.
        double vertical = end.z - start.z;
        // Height is measured from the lower end, so up and down plunges give the same column.
        return profileDistance(Math.hypot(dx, dy),
            dz - Math.min(start.z, end.z), reach + Math.abs(vertical));
    }

    private static final double MAX_COORDINATE_MM = 1e6;

    /**
     * Exact test whether a point lies within shellDistance of a flat end mill moved without
     * rotation; a negative shell shrinks the tool.
     */
    boolean flatContact(double x, double y, double z, double shellDistance) {
        double effectiveRadius = radius + shellDistance;
        double minHeight = -shellDistance;
        double maxHeight = reach + shellDistance;
        if (effectiveRadius < 0 || minHeight > maxHeight) return false;
        double theta = Math.toRadians(start.axisRot);
        double c = Math.cos(theta), s = Math.sin(theta);
        double dx = x * c + z * s - start.x;
        double dy = y - start.y;
        double dz = -x * s + z * c - start.z;
        double lo = 0, hi = 1;
        double ax = end.x - start.x, ay = end.y - start.y, az = end.z - start.z;
        if (az == 0) {
            if (dz < minHeight || dz > maxHeight) return false;
        } else {
            // Tool-frame height at fraction t is dz - t * az; e.g. dz 5, az -10, reach 20 and
            // shell 0 give fractions -0.5 and 1.5, clipped to [0, 1].
            double a = (dz - minHeight) / az, b = (dz - maxHeight) / az;
            lo = Math.max(lo, Math.min(a, b));
            hi = Math.min(hi, Math.max(a, b));
            if (lo > hi) return false;
        }
        double l2 = ax * ax + ay * ay;
        // Horizontal distance is convex in t, so clamping its free minimum to [lo, hi] gives the
        // exact closest allowed position.
        double t = l2 == 0 ? lo : Math.max(lo, Math.min(hi,
            (dx * ax + dy * ay) / l2));
        return Math.hypot(dx - t * ax, dy - t * ay) <= effectiveRadius;
    }

    /**
     * Returns [minX, maxX, minZ, maxZ] in the rotation plane, built from the axis at the tip and
     * at reach, widened by the radius and by a small relative rounding pad.
     */
    double[] bounds() {
        double[] tip = axisBounds(0);
        double[] shank = axisBounds(reach);
        double padding = 1e-9 * Math.max(1,
            motion.maxTipRadius() + reach + radius);
        return new double[] {
            Math.min(tip[0], shank[0]) - radius - padding,
            Math.max(tip[1], shank[1]) + radius + padding,
            Math.min(tip[2], shank[2]) - radius - padding,
            Math.max(tip[3], shank[3]) + radius + padding
        };
    }

    /**
     * axial is the farthest the axis point gets from the rotation axis. Both endpoints use the
     * start angle, and swing covers the turn: it is the rotation's arc length capped at the
     * diameter, e.g. axial 10 over 90 degrees gives min(20, 15.71). Results stay inside [-axial,
     * axial].
     */
    private double[] axisBounds(double height) {
        double axial = Math.max(Math.hypot(start.x, start.z + height),
            Math.hypot(end.x, end.z + height));
        double currentAngle = Math.toRadians(start.axisRot);
        double currentCos = Math.cos(currentAngle);
        double currentSin = Math.sin(currentAngle);
        double startX = start.x * currentCos - (start.z + height) * currentSin;
        double endX = end.x * currentCos - (end.z + height) * currentSin;
        double startZ = start.x * currentSin + (start.z + height) * currentCos;
        double endZ = end.x * currentSin + (end.z + height) * currentCos;
        double swing = Math.min(2 * axial,
            axial * Math.abs(Math.toRadians(end.axisRot - start.axisRot)));
        return new double[] {
            Math.max(-axial, Math.min(startX, endX) - swing),
            Math.min(axial, Math.max(startX, endX) + swing),
            Math.max(-axial, Math.min(startZ, endZ) - swing),
            Math.min(axial, Math.max(startZ, endZ) + swing)
        };
    }

    /**
     * Signed distance, negative inside, to the tool at fraction alpha, with position interpolated
     * linearly and the angle taken from motion.
     */
    double distance(double x, double y, double z, double alpha) {
        double theta = Math.toRadians(motion.angleAt(alpha));
        double c = Math.cos(theta), s = Math.sin(theta);
        double tx = start.x + (end.x - start.x) * alpha;
        double ty = start.y + (end.y - start.y) * alpha;
        double tz = start.z + (end.z - start.z) * alpha;
        double dx = x * c + z * s - tx;
        double dy = y - ty;
        double dz = -x * s + z * c - tz;
        double rho = Math.hypot(dx, dy);
        return profileDistance(rho, dz, reach);
    }

    private double profileDistance(double rho, double z, double correctedTop) {
        if (type == BitGeometry.Type.FLAT_END)
            return cylinder(rho, z, radius, 0, correctedTop);
        if (type == BitGeometry.Type.BALL_NOSE) {
            // Below height radius the tip is a sphere centred at that height, and above it a
            // cylinder side; the top cap then cuts the shape off.
            double tip = z < radius ? Math.hypot(rho, z - radius) - radius :
                rho - radius;
            return z <= correctedTop ? Math.max(tip, z - correctedTop) :
                Math.hypot(Math.max(0, rho - radius), z - correctedTop);
        }

        VBitProfile profile = geometry.getVBitProfile();
        // Unsigned distance to the V-bit outline: the tip arc, the cone up to coneHeight, the side
        // up to the top, and the top disc back to the axis; radiusAtHeight supplies the sign.
        double d = Math.min(profile.distanceToTipArc(rho, z), Math.min(
            segmentDistance(rho, z, profile.joinRadiusMm(),
                profile.joinHeightMm(), radius, coneHeight),
            Math.min(segmentDistance(rho, z, radius, coneHeight,
                radius, correctedTop),
                segmentDistance(rho, z, radius, correctedTop,
                    0, correctedTop))));
        boolean inside = z >= 0 && z <= correctedTop &&
            rho <= geometry.radiusAtHeight(z);
        return inside ? -d : d;
    }

    /**
     * Signed 2D box distance: with r 2 and heights 0 to 10, rho 3 at z 5 gives 1, and rho 1 at z 5
     * gives -1.
     */
    private static double cylinder(double rho, double z,
                                   double r, double h0, double h1) {
        double radial = rho - r;
        double axial = Math.max(h0 - z, z - h1);
        return Math.hypot(Math.max(0, radial), Math.max(0, axial)) +
            Math.min(0, Math.max(radial, axial));
    }

    private static double segmentDistance(double x, double z,
                                          double ax, double az,
                                          double bx, double bz) {
        double cx = bx - ax, cz = bz - az;
        double len2 = cx * cx + cz * cz;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1,
            ((x - ax) * cx + (z - az) * cz) / len2));
        return Math.hypot(x - ax - t * cx, z - az - t * cz);
    }

    private static double square(double v) { return v * v; }
}
