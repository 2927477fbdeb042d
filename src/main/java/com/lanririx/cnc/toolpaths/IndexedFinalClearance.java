/*
 * Walks a path segment by segment and throws FinalPathCheck.Anomaly, carrying the zero-based
 * segment index, at the first segment whose commanded lowest Z is below the height it needs.
 * Segments at or above safeZ are skipped. On-axis depth moves can be checked against a
 * longitudinal envelope, and all other segments use the caller's height function.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.SnapmakerMotionModel;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.ToDoubleBiFunction;

/** Segment-by-segment clearance verification of a final indexed path. */
final class IndexedFinalClearance {
    private IndexedFinalClearance() {}

    static void verify(List<ToolPosition> path, double safeZ,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredTipZ) {
        verify(path, safeZ, requiredTipZ, null);
    }

    static void verify(List<ToolPosition> path, double safeZ,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredTipZ,
            ToolpathProgressListener progress) {
        verify(path, safeZ, requiredTipZ, null, progress);
    }

    static void verify(List<ToolPosition> path, double safeZ,
            ToDoubleBiFunction<ToolPosition, ToolPosition> requiredTipZ,
            RotaryClearanceEnvelope longitudinalEnvelope,
            ToolpathProgressListener progress) {
        int total = Math.max(0, path.size() - 1);
        if (progress != null) progress.onOpProcessed(0, total);
        for (int i = 1; i < path.size(); i++) {
            // Progress is reported every 128 segments, plus at the start and end; total is the
            // segment count, zero for paths under two points.
            if (progress != null && (i - 1) % 128 == 0) progress.onOpProcessed(i - 1, total);
            // Checked per segment, so a cancelled thread stops within one segment.
            if (Thread.currentThread().isInterrupted())
                throw new CancellationException("Indexed verification cancelled");
            ToolPosition raw0 = path.get(i - 1), raw1 = path.get(i);
            // Clearance is judged on commanded positions, not the planned ones.
            ToolPosition a = SnapmakerMotionModel.commandPosition(raw0);
            ToolPosition b = SnapmakerMotionModel.commandPosition(raw1);
            double safe = Math.min(a.z, b.z);
            if (safe >= safeZ) continue;
            // Applies only when an envelope is supplied and both ends are cutting at one angle,
            // with X exactly 0 and differing Z.
            if (longitudinalEnvelope != null && a.isCutting && b.isCutting
                    && a.axisRot == b.axisRot && a.x == 0.0 && b.x == 0.0
                    && a.z != b.z) {
                // Depth changes on the rotary axis line are checked against the longitudinal envelope.
                double violation = longitudinalEnvelope.clearanceGap(a.x, a.y, a.z, b.x, b.y, b.z, a.axisRot);
                // Written as !(violation <= 0.0) so that a NaN gap also fails.
                if (!(violation <= 0.0))
                    throw new FinalPathCheck.Anomaly(i - 1, "STL / fixture clearance",
                            "Longitudinal clearance failed at segment " + (i - 1) + " (zero-based): violation=" + violation);
                continue;
            }
            double limit = requiredTipZ.applyAsDouble(a, b);
            // A 1e-9 tolerance lets a segment exactly at the limit pass.
            if (safe + 1e-9 < limit)
                throw new FinalPathCheck.Anomaly(i - 1, "STL / fixture clearance",
                        "Clearance failed at segment " + (i - 1) + " (zero-based): minimum Z=" + safe + ", required Z=" + limit);
        }
        if (progress != null) progress.onOpProcessed(total, total);
    }
}
