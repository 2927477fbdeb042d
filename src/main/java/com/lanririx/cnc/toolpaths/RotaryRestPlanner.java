/*
 * Rest-machining path of rotary parallel roughing. Each concentric pass arrives as its helix
 * stations; every segment between two stations is asked whether it would still remove rest stock,
 * and the segments that would form runs. An air gap inside a pass is bridged along the helix when
 * that is no slower than lifting out and coming back, and its time is recorded as the run's air
 * seconds. A pass's runs are ordered greedily by RotaryPassOrder, each shifted by whole turns of B
 * to start near the current angle. Runs are joined by a lift, a traverse at the lowest height
 * clearing the clearance envelope and the stock, and a plunge. Every cut is carved from the rest
 * state as it is written, so later passes see the material already gone.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.SpeedProfile;
import com.lanririx.cnc.ui.ToolpathData;
import com.lanririx.cnc.ui.UniformProcessStock;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.SweptStockQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/** Emits only the parts of rotary parallel passes that still meet rest stock. */
final class RotaryRestPlanner {
    private final ToolpathData data;
    private final RestMachiningState rest;
    private final BitGeometry tool;
    private final double safeRadius, stockRadius;
    private final SpeedProfile speeds;
    private final SnapmakerMotionModel motion;
    private final RotaryClearanceEnvelope envelope;
    private final SweptStockQuery contact;
    /** The rest grid when the stock is uniform, otherwise null. */
    private final SparseVoxelGrid grid;
    private final RotaryLinkClearance links;
    /**
     * Current pose. Before the first run it is the start pose at Y 0, the safe radius and B 0,
     * which is written only when a first run exists.
     */
    private ToolPosition at;

    /**
     * The stepover is already encoded in the stations the builder hands over, so it is not read
     * here.
     */
    RotaryRestPlanner(ToolpathData data, RestMachiningState rest, BitGeometry tool, double safeRadius,
                      SpeedProfile speeds, SnapmakerMotionModel motion, RotaryClearanceEnvelope envelope,
                      double stockRadius, double stepover) {
        this.data = data; this.rest = rest; this.tool = tool; this.safeRadius = safeRadius;
        this.speeds = speeds; this.motion = motion; this.envelope = envelope; this.stockRadius = stockRadius;
        contact = new SweptStockQuery(rest.getStock(), tool);
        grid = rest.getStock() instanceof UniformProcessStock ? rest.getGrid() : null;
        links = new RotaryLinkClearance(rest.getStock(), tool, safeRadius);
        at = lifted(new ToolPosition(), safeRadius);
    }

    /**
     * Cuts one pass given as segmentCount + 1 stations. Runs are found against the stock as it
     * stands before the pass; cutting only removes material, so no stretch that still meets stock
     * is skipped. Run ends are station indexes, the end exclusive.
     */
    void appendPass(int segmentCount, IntFunction<ToolPosition> stationPose) {
        List<RotaryPassOrder.Run> runs = new ArrayList<>();
        // first is the first station of the open run (-1 for none); gap is the first station of
        // the air stretch behind it (-1 while the run still cuts).
        int first = -1, gap = -1;
        double air = 0, gapSeconds = 0;
        ToolPosition a = stationPose.apply(0), firstPose = null, gapPose = null;
        for (int s = 0; s < segmentCount; s++) {
            ToolPosition b = stationPose.apply(s + 1);
            if (removes(a, b)) {
                // A gap is bridged when crossing it at feed is no slower than the lifted link.
                if (gap >= 0 && gapSeconds <= linkSeconds(gapPose, a)) air += gapSeconds;
                else if (gap >= 0) {
                    runs.add(new RotaryPassOrder.Run(first, gap + 1, firstPose, gapPose, air));
                    first = -1;
                }
                if (first < 0) { first = s; firstPose = a; air = 0; }
                gap = -1;
            } else if (first >= 0) {
                if (gap < 0) { gap = s; gapPose = a; gapSeconds = 0; }
                gapSeconds += motion.evaluate(a, b, speeds, false).seconds();
            }
            a = b;
        }
        if (first >= 0) runs.add(gap < 0 ? new RotaryPassOrder.Run(first, segmentCount + 1, firstPose, a, air)
                : new RotaryPassOrder.Run(first, gap + 1, firstPose, gapPose, air));
        for (RotaryPassOrder.Visit visit : RotaryPassOrder.nearby(runs, at, stockRadius, this::linkSeconds)) {
            RotaryPassOrder.Run run = visit.run();
            double shift = RotaryPassOrder.shiftTo(at, visit.entry());
            link(shifted(visit.entry(), shift));
            for (int k = 1; k < run.end() - run.first(); k++) {
                int station = visit.reverse() ? run.end() - 1 - k : run.first() + k;
                ToolPosition next = shifted(stationPose.apply(station), shift);
                move(at, next, true);
                rest.applyMove(at, next, tool);
                at = next;
            }
        }
    }

    /** Ends the path with a retract to the safe radius; a path without cuts stays empty. */
    void finish() {
        if (!data.isEmpty()) move(at, lifted(at, safeRadius), false);
    }

    /**
     * Uniform stock answers with the removal's own test on the commanded poses, so a stretch
     * already cut is never cut again; other stock falls back to the conservative swept query.
     */
    private boolean removes(ToolPosition a, ToolPosition b) {
        return grid == null ? contact.intersects(a, b) : rest.getRemoval().intersectsSegment(grid,
                SnapmakerMotionModel.commandPosition(a), SnapmakerMotionModel.commandPosition(b), tool);
    }

    /**
     * Lifts from the current pose, traverses and plunges to entry. The first link starts from the
     * start pose at the safe radius; later ones travel at the lowest height that clears both the
     * envelope over the traverse and the remaining stock.
     */
    private void link(ToolPosition entry) {
        double height = safeRadius;
        if (data.isEmpty()) data.addPosition(at);
        else height = links.height(at, entry, envelope.requiredTipZ(at.y, entry.y, at.axisRot, entry.axisRot));
        ToolPosition up = lifted(at, height), over = lifted(entry, height);
        move(at, up, false); move(up, over, false); move(over, entry, false);
        at = entry;
    }

    /**
     * Prices a link as lift, traverse and plunge through the safe radius, with the target moved by
     * whole turns to the angle nearest the source as the emitted link would be.
     */
    private double linkSeconds(ToolPosition from, ToolPosition to) {
        ToolPosition target = shifted(to, RotaryPassOrder.shiftTo(from, to));
        ToolPosition up = lifted(from, safeRadius), over = lifted(target, safeRadius);
        return motion.evaluate(from, up, speeds, false).seconds() + motion.evaluate(up, over, speeds, false).seconds()
                + motion.evaluate(over, target, speeds, false).seconds();
    }

    /** Writes one move as the builder's non-rest path does, X left at the pose's value. */
    private void move(ToolPosition a, ToolPosition b, boolean cutting) {
        data.addMove(new double[]{a.x, a.y, a.z}, a.axisRot, new double[]{b.x, b.y, b.z}, b.axisRot, cutting);
    }

    private static ToolPosition lifted(ToolPosition pose, double z) {
        ToolPosition result = new ToolPosition(pose); result.z = z; result.isCutting = false; return result;
    }

    private static ToolPosition shifted(ToolPosition pose, double shift) {
        ToolPosition result = new ToolPosition(pose); result.axisRot += shift; result.isCutting = true; return result;
    }
}
