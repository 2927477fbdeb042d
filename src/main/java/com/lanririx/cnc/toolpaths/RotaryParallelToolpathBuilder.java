/*
 * Plans a continuous helical rotary cut in which Y advances one stepover for every full B
 * revolution while Z holds the tool-tip radius. A first sweep asks the clearance envelope for the
 * lowest allowed radius on each small angular segment. A second sweep emits concentric passes that
 * step inward by the depth of cut and never drop below those per-segment limits. With rest stock
 * present the passes are handed to a rest planner; otherwise each pass is written straight to the
 * toolpath data, followed by lifting, returning to Y 0 and re-phasing B.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.MachiningToolGeometry;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.ToolpathData;

import java.util.concurrent.CancellationException;

/** XYZ + B-axis parallel rotary toolpath builder. */
public class RotaryParallelToolpathBuilder extends ToolpathBuilder {

    /**
     * Fixed per instance; the constructor rejects any type for which StrategyType.isParallel is
     * false.
     */
    private final StrategyType strategyType;
    /**
     * Overwritten on each build once validation passes, so it stays readable even when empty rest
     * stock ends the build early.
     */
    private RotaryClearanceEnvelope lastEnvelope;

    public RotaryParallelToolpathBuilder() { this(StrategyType.PARALLEL_ROUGHING); }
    public RotaryParallelToolpathBuilder(StrategyType strategyType) {
        if (!StrategyType.isParallel(strategyType)) throw new IllegalArgumentException("Not a parallel type: " + strategyType);
        this.strategyType = strategyType;
    }

    @Override public StrategyType getStrategyType() { return strategyType; }
    /** Clearance envelope used by the most recent build. */
    public RotaryClearanceEnvelope getLastEnvelope() { return lastEnvelope; }

    @Override protected void buildToolpathInternal() {
        ToolpathData data = getData(); StockDefinition stock = getStock(); StrategySlotConfig slot = getSlot();
        // Missing inputs or an empty model end the build quietly with no moves, unlike the invalid
        // numbers below, which throw.
        if (data == null || slot == null || getModel() == null || getModel().triangleCount() == 0) return;
        if (stock == null || !Double.isFinite(stock.getRadiusMm()) || stock.getRadiusMm() <= 0
                || !Double.isFinite(stock.getLengthMm()) || stock.getLengthMm() <= 0
                || !Double.isFinite(slot.getDepthOfCutMm()) || slot.getDepthOfCutMm() <= 0
                || !Double.isFinite(slot.getStepoverMm()) || slot.getStepoverMm() <= 0) {
            throw new IllegalArgumentException("Rotary parallel requires positive finite stock, stepover and depth");
        }
        // Built before the empty-rest-stock check so getLastEnvelope reflects this build even when
        // nothing is cut.
        lastEnvelope = new RotaryClearanceEnvelope(getModel(), getTransformSettings(), getBitSetting(), slot.getApproachAllowanceMm(), stock, getFixtureSettings());
        if (getRestState() != null && getRestState().getStock() != null
                && getRestState().getStock().isEmpty()) return;

        // Total helix angle: for example, a 100 mm length at 3 mm stepover gives 33.33
        // revolutions, or 12000 degrees.
        double totalB = stock.getLengthMm() / slot.getStepoverMm() * 360.0;
        // The angle step is clamped to 0.1 to 1.0 degrees, so the 12000-degree example yields
        // between 12000 and 120000 segments.
        double expectedSegments = Math.ceil(totalB / Math.min(1.0, Math.max(0.1, getProjection().getAngleStepDeg())));
        if (!Double.isFinite(expectedSegments) || expectedSegments > 5_000_000)
            throw new IllegalArgumentException("Rotary parallel exceeds supported segment count");
        int segmentCount = Math.max(1, (int) expectedSegments);
        double[] requiredRadius = new double[segmentCount];
        stage("Rotary parallel: STL and fixture envelope", segmentCount);
        double minimumRequired = Double.POSITIVE_INFINITY, maximumRequired = 0;
        for (int i = 0; i < segmentCount; i++) {
            checkCancelled();
            // Each segment's limit covers its own Y span and B span; negative envelope values are
            // clamped to zero.
            requiredRadius[i] = Math.max(0.0, lastEnvelope.requiredTipZ(y(i, segmentCount, stock), y(i + 1, segmentCount, stock), totalB * i / segmentCount, totalB * (i + 1) / segmentCount));
            minimumRequired = Math.min(minimumRequired, requiredRadius[i]);
            maximumRequired = Math.max(maximumRequired, requiredRadius[i]);
            progress(i + 1, segmentCount);
        }
        // Travel height is kept at least 5 mm above the highest required radius, even if the
        // envelope's own travel height is lower.
        double safeRadius = Math.max(lastEnvelope.safeTravelZ(stock.getRadiusMm()), maximumRequired + 5.0);
        double stepRadius = slot.getDepthOfCutMm();
        // Example: radius 20, lowest requirement 5, depth 3 gives ceil(15/3)+1 = 6 passes at 20,
        // 17, 14, 11, 8 and 5; the extra pass ends exactly at the lowest requirement.
        double requestedPasses = Math.max(1.0, Math.ceil(Math.max(0.0, stock.getRadiusMm() - minimumRequired) / stepRadius) + 1.0);
        // The cap limits passes times segments, which is roughly the number of emitted positions.
        if (!Double.isFinite(requestedPasses) || requestedPasses * segmentCount > 20_000_000)
            throw new IllegalArgumentException("Rotary parallel exceeds supported total path size");
        int passCount = (int) requestedPasses;
        stage("Rotary parallel: continuous XYZ/B moves", passCount);
        if (getRestState() != null && getRestState().getStock() != null) {
            RotaryRestPlanner rest = new RotaryRestPlanner(data, getRestState(),
                    MachiningToolGeometry.of(getBitSetting(), slot, stock.getLengthMm()), safeRadius,
                    getMovementSpeeds(), new SnapmakerMotionModel(stock), lastEnvelope,
                    stock.getRadiusMm(), slot.getStepoverMm());
            for (int pass = 0; pass < passCount; pass++) {
                checkCancelled();
                double passRadius = Math.max(minimumRequired, stock.getRadiusMm() - pass * stepRadius);
                rest.appendPass(segmentCount, station -> {
                    // A station lies on the boundary of two segments, so it takes the stricter of
                    // both limits; station 0 and the last station have only one neighbour.
                    double required = requiredRadius[Math.max(0, station - 1)];
                    if (station < segmentCount) required = Math.max(required, requiredRadius[station]);
                    return pose(y(station, segmentCount, stock), Math.max(passRadius, required), totalB * station / segmentCount, true);
                });
                progress(pass + 1, passCount);
            }
            rest.finish();
            return;
        }
        // The first pass starts from Y 0 at the safe radius and B 0.
        ToolPosition at = pose(0, safeRadius, 0, false); data.addPosition(at);
        double baseB = 0;
        for (int pass = 0; pass < passCount; pass++) {
            checkCancelled();
            double passRadius = Math.max(minimumRequired, stock.getRadiusMm() - pass * stepRadius);
            ToolPosition approach = pose(0, Math.max(passRadius, requiredRadius[0]), baseB, true);
            emit(data, at, approach, false); at = approach;
            for (int segment = 1; segment <= segmentCount; segment++) {
                // Checking the interrupt flag only every 256 segments keeps the check out of most
                // iterations of this hot loop.
                if ((segment & 255) == 0) checkCancelled();
                double required = requiredRadius[segment - 1];
                if (segment < segmentCount) required = Math.max(required, requiredRadius[segment]);
                ToolPosition next = pose(y(segment, segmentCount, stock), Math.max(passRadius, required),
                        baseB + totalB * segment / segmentCount, true);
                emit(data, at, next, true);
                at = next;
            }
            // Lifting happens at the far end before any Y travel, so the return to Y 0 runs
            // entirely at the safe radius.
            ToolPosition lift = pose(stock.getLengthMm(), safeRadius, at.axisRot, false);
            emit(data, at, lift, false);
            ToolPosition retract = pose(0, safeRadius, at.axisRot, false);
            emit(data, lift, retract, false);
            // B keeps accumulating instead of wrapping. It is rounded up to the next full turn so
            // every pass starts at the same angular phase: for example, 12000 rises to 12240, and
            // an exact multiple is left unchanged.
            double alignedAngle = Math.ceil(retract.axisRot / 360.0) * 360.0;
            ToolPosition shift = pose(0, safeRadius, alignedAngle, false);
            emit(data, retract, shift, false);
            at = shift; baseB = alignedAngle;
            progress(pass + 1, passCount);
        }
    }

    private void emit(ToolpathData data, ToolPosition a, ToolPosition b, boolean cutting) {
        // All moves go through the rest-aware segment writer; X is left at the ToolPosition
        // default.
        addSegmentRestAware(data, new double[]{a.x, a.y, a.z}, a.axisRot,
                new double[]{b.x, b.y, b.z}, b.axisRot, cutting);
    }
    private static ToolPosition pose(double y, double z, double b, boolean cutting) {
        ToolPosition result = new ToolPosition(); result.y = y; result.z = z; result.axisRot = b; result.isCutting = cutting; return result;
    }
    /**
     * Station i of n maps linearly onto the stock length, so station n lands at the far end.
     */
    private static double y(int i, int n, StockDefinition stock) { return stock.getLengthMm() * i / n; }
    private void stage(String label, int work) { ToolpathProgressListener listener = getProgressListener(); if (listener != null) { listener.onStageChanged(label); listener.onPlanBuilt(work); } }
    /**
     * Progress is throttled: every step when max is below 128, otherwise every 128th step and
     * always the final one.
     */
    private void progress(int value, int max) { ToolpathProgressListener listener = getProgressListener(); if (listener != null && (max < 128 || value == max || value % 128 == 0)) listener.onOpProcessed(value, max); }
    private static void checkCancelled() { if (Thread.currentThread().isInterrupted()) throw new CancellationException("Rotary planning cancelled"); }
}
