/*
 * Checks a finished finishing path move by move before it is used. Cutting moves are checked
 * against the certificate stored for their segment. Straight non-cutting moves at a fixed angle
 * are checked against the contact surface and the fixtures, and all other moves against the rotary
 * clearance envelope. Any move whose lower commanded Z is below what it requires raises an anomaly
 * that names the move.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.FixtureGeometry;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.List;
import java.util.Map;

final class ScallopFinalCheck implements FinalPathCheck {
    private final double[][] original;
    private final BitGeometry tool;
    private final List<FixtureGeometry.Section> fixtureSections; private final double allowance;
    private final RotaryClearanceEnvelope envelope;
    private final Map<Integer, ScallopPolyline.Certificate> certificates;

    ScallopFinalCheck(double[][] original, BitGeometry tool, List<FixtureGeometry.Section> fixtureSections,
                       double allowance,
                       RotaryClearanceEnvelope envelope,
                       Map<Integer, ScallopPolyline.Certificate> certificates) {
        this.original = original; this.tool = tool;
        this.fixtureSections = fixtureSections;
        this.allowance = allowance; this.envelope = envelope;
        // The certificate map is copied here, so later changes to the emitter's map do not reach
        // this check.
        this.certificates = Map.copyOf(certificates);
    }

    @Override
    public void verify(List<ToolPosition> positions, ToolpathProgressListener progress) {
        // The view is built lazily and reused while consecutive moves keep the same B, since
        // building one per move would repeat the same work.
        ScallopSurface.View view = null; int total = Math.max(0, positions.size() - 1);
        if (progress != null) progress.onOpProcessed(0, total);
        for (int moveIndex = 1; moveIndex < positions.size(); moveIndex++) {
            ScallopSurface.check();
            // Progress is reported every 128 moves, plus once at the start and once at the end.
            if (progress != null && (moveIndex - 1) % 128 == 0) progress.onOpProcessed(moveIndex - 1, total);
            ToolPosition s = SnapmakerMotionModel.commandPosition(positions.get(moveIndex - 1)),
                    e = SnapmakerMotionModel.commandPosition(positions.get(moveIndex));
            double required;
            if (s.isCutting && e.isCutting) {
                var certificate = certificates.get(e.incomingSegmentId);
                if (certificate == null) throw new FinalPathCheck.Anomaly(moveIndex - 1,
                        "Finishing certificate", "Missing finishing move certificate");
                // Bring the move into the certificate's rotary turn before verifying it.
                double wrap = 360 * Math.rint((s.axisRot - certificate.b()) / 360);
                s.axisRot -= wrap; e.axisRot -= wrap;
                s = SnapmakerMotionModel.commandPosition(s);
                e = SnapmakerMotionModel.commandPosition(e);
                // A passing certificate skips the height test below; a failing one becomes an
                // anomaly at the move's start index.
                try { certificate.verify(s, e); continue; } catch (IllegalStateException exception) {
                    throw new FinalPathCheck.Anomaly(
                            moveIndex - 1, "Finishing certificate", exception.getMessage());
                }
            } else if (s.axisRot == e.axisRot && (s.x == e.x || s.y == e.y)) {
                if (view == null || view.b() != e.axisRot)
                    view = ScallopSurface.view(original, e.axisRot, tool, allowance);
                required = Math.max(view.contact().height(s.x, s.y, e.x, e.y),
                        FixtureGeometry.requiredTipZ(fixtureSections, s.x, e.x,
                                s.y, e.y, tool.getMaxRadiusMm(), allowance));
            } else {
                // Both angles are reduced by the start pose's whole turns, matching how the
                // emitter asked the envelope for its link heights.
                double phase = 360 * Math.floor(s.axisRot / 360);
                required = envelope.requiredTipZ(s.x, e.x, s.y, e.y,
                        s.axisRot - phase, e.axisRot - phase);
            }
            double commanded = Math.min(s.z, e.z);
            // The 1e-8 tolerance absorbs floating-point error. A non-finite commanded Z or a NaN
            // requirement always fails.
            if (!Double.isFinite(commanded) || Double.isNaN(required) || commanded + 1e-8 < required) {
                throw new FinalPathCheck.Anomaly(moveIndex - 1, "STL / fixture clearance",
                        "Final finishing path: minimum Z=" + commanded + ", required Z=" + required + " mm");
            }
        }
        if (progress != null) progress.onOpProcessed(total, total);
    }
}
