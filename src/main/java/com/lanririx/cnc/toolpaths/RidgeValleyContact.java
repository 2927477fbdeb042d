/*
 * Finds a machine pose that touches a surface point with a V-bit, either on its cone flank or at
 * its tip. candidates builds flank and tip options at several B angles and heights, sorted by a
 * rank that favours staying near a reference angle. solve turns each option into a machine
 * command, lifts it to the clearance envelope and rejects poses needing more than the contact
 * tolerance. It then picks a cone pose first and falls back to tip poses. The reference is the
 * previous pose's B, or the normal's own angle for the first point.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.VBitProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class RidgeValleyContact {
    static final double CONTACT_TOLERANCE_MM = 0.025;

    enum Mode { CONE, FLAT_FACE, FLAT_EDGE, SPHERICAL_LEGACY }

    /**
     * contact and normal are the requested surface point and its normal, not the tip position, and
     * clearanceLiftMm is the lift added for clearance.
     */
    record Pose(ToolPosition command, Mode mode, double clearanceLiftMm,
                RidgeValleyGeometry.V contact, RidgeValleyGeometry.V normal) {}

    record Candidate(RidgeValleyGeometry.V tip, double b, Mode mode,
                     double height, double rank) {}

    private final BitGeometry tool;
    private final RotaryClearanceEnvelope envelope;
    private final double allowance;
    /**
     * Lowest allowed command Z: poses more than the tolerance below it are dropped, and others are
     * raised to it.
     */
    private final double floor;

    RidgeValleyContact(BitGeometry tool, RotaryClearanceEnvelope envelope,
                       double allowance, double floor) {
        this.tool = tool;
        this.envelope = envelope;
        this.allowance = allowance;
        this.floor = floor;
    }

    Pose solve(RidgeValleyGeometry.V point, RidgeValleyGeometry.V normal, Pose previous) {
        // With no previous pose, the reference is the normal's angle in the XZ plane, so a normal
        // of (0,0,1) gives 0 degrees.
        double reference = previous == null
                ? Math.toDegrees(Math.atan2(-normal.x(), normal.z())) : previous.command.axisRot;
        List<Candidate> candidates = candidates(point, normal, reference);
        Pose deferredCone = null;
        // Cone contacts are tried first; a cone needing a large B change is deferred
        // and kept only if no tip pose is clearly closer to the reference angle.
        for (ModeFamily family : ModeFamily.values()) {
            Pose best = null;
            double bestRank = Double.POSITIVE_INFINITY;
            for (Candidate candidate : candidates) {
                RidgeValleyGeometry.check();
                // The final rank only adds non-negative lift and travel terms, so a candidate
                // whose base rank already exceeds the best total cannot win.
                if (((candidate.mode == Mode.CONE) ? 1 : 0) != ((family == ModeFamily.CONE) ? 1 : 0)
                        || candidate.rank > bestRank) continue;
                ToolPosition command = RidgeValleyGeometry.machine(candidate.tip, candidate.b);
                if (command.z < floor - CONTACT_TOLERANCE_MM) continue;
                // The envelope is queried for a zero-length move at the pose itself, and the extra
                // 0.0002 mm keeps the lift above zero.
                double required = required(command, command);
                double lift = Math.max(0.0, required - command.z) + 0.0002;
                // Reject poses that need more clearance lift than the contact tolerance.
                if (!Double.isFinite(lift) || lift > CONTACT_TOLERANCE_MM) continue;
                // Z is raised by the lift, kept at or above floor and rounded up to 0.0001 mm; for
                // example, 1.23451 plus 0.0002 becomes 1.2348.
                command.z = Math.ceil(Math.max(floor, command.z + lift) * 10000.0) / 10000.0;
                // Reject if the lifted, rounded Z drifts beyond tolerance from the contact Z.
                double rounded = command.z
                        - RidgeValleyGeometry.machine(candidate.tip, candidate.b).z;
                if (rounded > CONTACT_TOLERANCE_MM) continue;
                double travel = 0.0;
                if (previous != null) {
                    double[] tip = new MachineMotion(previous.command, previous.command).stockAt(0.0);
                    travel = candidate.tip.sub(new RidgeValleyGeometry.V(tip[0], tip[1], tip[2])).norm();
                }
                // On top of the base rank, lift is weighted 5 per mm and tip travel from the
                // previous pose 2 per mm.
                double rank = candidate.rank + lift * 5.0 + travel * 2.0;
                if (rank < bestRank) {
                    bestRank = rank;
                    best = new Pose(command, candidate.mode, lift, point, normal);
                }
            }
            if (best == null) continue;
            if (family == ModeFamily.CONE) {
                // With previous B at 0 and the best cone at B 20, the 10-degree limit is exceeded,
                // so the cone is deferred. A later tip pose at B 3 scores 8, below 20, and wins;
                // one at B 16 scores 21, so the cone is kept.
                if (previous == null || Math.abs(best.command.axisRot - reference) <= 10.0) return best;
                deferredCone = best;
                continue;
            }
            if (deferredCone == null
                    || Math.abs(best.command.axisRot - reference) + 5.0
                    < Math.abs(deferredCone.command.axisRot - reference)) return best;
            return deferredCone;
        }
        // Reached when no tip pose passes: it returns the deferred cone, or null when nothing
        // fits.
        return deferredCone;
    }

    private enum ModeFamily { CONE, TIP }

    List<Candidate> candidates(RidgeValleyGeometry.V p, RidgeValleyGeometry.V n, double reference) {
        n = n.unit();
        ArrayList<Candidate> result = new ArrayList<>();
        // Half the bit's included angle, whose sine is the smallest normal component along the
        // axis at which a flank can touch.
        double half = Math.toRadians(tool.getAngleDeg()) / 2.0;
        double sin = Math.sin(half), cos = Math.cos(half);
        double projected = Math.hypot(n.x(), n.z());
        double phi = Math.toDegrees(Math.atan2(-n.x(), n.z()));

        // When the normal allows a cone-flank contact, try both B orientations
        // and several heights along the flank.
        if (projected >= sin - 1e-12) {
            double delta = Math.toDegrees(
                    Math.acos(Math.min(1.0, sin / Math.max(sin, projected))));
            for (double orientation : new double[]{phi - delta, phi + delta}) {
                double b = RidgeValleyGeometry.unwrap(orientation, reference);
                RidgeValleyGeometry.V u = RidgeValleyGeometry.axis(b);
                RidgeValleyGeometry.V radial = n.mul(-1.0).add(u.mul(sin)).mul(1.0 / cos);
                // Heights start just above the tip-to-cone join and stop below the flute length or
                // body start, whichever is lower; fixed heights outside that range are skipped.
                double low = tool.getVBitProfile().joinHeightMm() + 0.005;
                double high = Math.min(tool.getFluteLengthMm(), tool.bodyStartHeight()) - 0.0001;
                for (double h : new double[]{low, 0.05, 0.2, 0.5, 1.0}) {
                    if (h < low - 1e-10 || h > high) continue;
                    // The tip lies back along the axis by h and inward by the cone radius at h,
                    // then moves out along the normal by the allowance.
                    RidgeValleyGeometry.V tip = p.sub(u.mul(h))
                            .sub(radial.mul(tool.radiusAtHeight(h)))
                            .add(n.mul(allowance));
                    result.add(new Candidate(tip, b, Mode.CONE, h,
                            Math.abs(b - reference) * 2.0 + h * 0.2));
                }
            }
        }

        // Tip contacts at a range of B offsets around the normal's angle,
        // ranked by distance from the reference angle.
        for (double delta : new double[]{reference - phi, 0.0, -5.0, 5.0, -15.0, 15.0,
                -30.0, 30.0, -45.0, 45.0, -60.0, 60.0}) {
            double b = RidgeValleyGeometry.unwrap(phi + delta, reference);
            RidgeValleyGeometry.V u = RidgeValleyGeometry.axis(b);
            double m = n.dot(u);
            // Offsets that tilt the axis too far from the normal for the tip to touch are skipped.
            if (m < sin - 1e-10) continue;
            RidgeValleyGeometry.V lateral = n.sub(u.mul(m));
            double l = lateral.norm();
            RidgeValleyGeometry.V radial = l > 1e-12 ? lateral.mul(-1.0 / l)
                    : new RidgeValleyGeometry.V(0, 0, 0);
            double rho, h;
            Mode mode;
            // A flat tip touches with its face when the normal lies along the axis and with its
            // edge otherwise. A rounded tip touches on a sphere of the tip radius.
            if (tool.getTipShape() == VBitProfile.TipShape.FLAT) {
                rho = l > 1e-10 ? tool.getTipRadiusMm() : 0.0;
                h = 0.0;
                mode = l > 1e-10 ? Mode.FLAT_EDGE : Mode.FLAT_FACE;
            } else {
                rho = tool.getTipRadiusMm() * l;
                h = tool.getTipRadiusMm() * (1.0 - m);
                mode = Mode.SPHERICAL_LEGACY;
            }
            RidgeValleyGeometry.V tip = p.sub(u.mul(h)).sub(radial.mul(rho))
                    .add(n.mul(allowance));
            result.add(new Candidate(tip, b, mode, h, Math.abs(b - reference) * 2.0));
        }
        result.sort(Comparator.comparingDouble(Candidate::rank));
        return result;
    }

    double required(ToolPosition a, ToolPosition b) {
        // Both angles shift by whole turns so the first lands in [0, 360), keeping their
        // difference; for example, 370 and 380 become 10 and 20.
        double phase = 360.0 * Math.floor(a.axisRot / 360.0);
        return envelope.requiredTipZ(a.x, b.x, a.y, b.y, a.axisRot - phase, b.axisRot - phase);
    }
}
