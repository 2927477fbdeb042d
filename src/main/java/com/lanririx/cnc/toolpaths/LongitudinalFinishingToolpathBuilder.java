/*
 * Validates a finishing slot and plans one RASTER_XY_AT_ANGLE op for each B orientation, spread
 * evenly over a full turn. Every op gets the same Y bounds over the stock length and the same
 * floor Z. The angular spacing comes from the stepover measured as arc length at the stock radius,
 * minus one B command step. createPlanner exposes buildPlan as the PlannerV2.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;

import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Longitudinal finishing: full-length Y passes at evenly spaced B orientations
 * around the stock circumference, with at least four passes.
 */
public final class LongitudinalFinishingToolpathBuilder
        extends RotaryIndexedToolpathBuilderV2 {
    /**
     * One 0.0001-degree B command step in radians, removed from the usable angle so a rounded B
     * command cannot widen the spacing past the stepover.
     */
    private static final double B_COMMAND_STEP_RAD = Math.toRadians(0.0001);
    private static final int MAX_PASSES = 1_000_000;

    @Override
    public StrategyType getStrategyType() {
        return StrategyType.LONGITUDINAL_FINISHING;
    }

    @Override
    protected PlannerV2 createPlanner() {
        return this::buildPlan;
    }

    private PlanV2 buildPlan(PlanningContextV2 ctx) {
        StrategySlotConfig slot = ctx.getConfig();
        StockDefinition stock = ctx.getStock();
        double step = slot.getStepoverMm();
        double reach = slot.getMaxReachDepthMm();
        double allowance = slot.getApproachAllowanceMm();
        double tolerance = slot.getLongitudinalToleranceMm();
        // Only Y-axis rotary setups are accepted; any other axis throws before the numeric checks.
        if (slot.getRotaryAxis() != StrategySlotConfig.RotaryAxis.Y) {
            throw new IllegalArgumentException(
                "Longitudinal Finishing requires the rotary axis along Y");
        }
        if (!Double.isFinite(step) || step <= 0.0
            || !Double.isFinite(reach) || reach <= 0.0
            || !Double.isFinite(allowance) || allowance < 0.0) {
            throw new IllegalArgumentException(
                "Longitudinal Finishing requires positive step and reach and non-negative allowance");
        }
        if (!Double.isFinite(tolerance) || tolerance < 0.001) {
            throw new IllegalArgumentException(
                "Profile tolerance must be finite and at least 0.001 mm");
        }
        if (slot.isLongitudinalCrestPasses()
            && (!Double.isFinite(slot.getLongitudinalCrestTargetMm())
                || slot.getLongitudinalCrestTargetMm() <= 0.0)) {
            throw new IllegalArgumentException("Crest target must be finite and positive");
        }
        // Example: a 1 mm stepover on a 10 mm radius gives about 0.1 rad minus 0.0000017 rad; 2π
        // divided by that is about 62.83, so 63 passes.
        double maxAngle = step / stock.getRadiusMm() - B_COMMAND_STEP_RAD;
        double requiredPasses = Math.ceil(2.0 * Math.PI / maxAngle);
        // maxAngle is checked after the division, so a zero or negative angle still reaches this
        // throw rather than producing a pass count.
        if (maxAngle <= 0.0 || requiredPasses > MAX_PASSES) {
            throw new IllegalArgumentException(
                "Circumferential stepover requires too many B orientations");
        }
        // Thin stock or a coarse stepover still gets four passes.
        int count = Math.max(4, (int) requiredPasses);
        // The floor is stock radius minus reach, never below -radius, rounded up to 0.0001 mm.
        // Example: radius 10 and reach 3 give 7; reach 25 gives -10.
        double minZ = LongitudinalFinishingProfile.ceilZ(Math.max(
            -stock.getRadiusMm(), stock.getRadiusMm() - reach));
        // The sign from the machine configuration sets the direction in which the orientations
        // advance for the chosen milling direction.
        int sign = getMachineConfiguration()
            .longitudinalIndexSign(slot.getMillingDirection());
        Bounds2DV2 bounds =
            new Bounds2DV2(0.0, 0.0, 0.0, stock.getLengthMm());
        PlanV2 plan = new PlanV2();
        for (int i = 0; i < count; i++) {
            // Cancellation is checked once per pass, so an interrupted thread stops with a
            // CancellationException.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException(
                    "Longitudinal Finishing planning cancelled");
            }
            // Example: count 4 with sign -1 gives angles 0, -90, -180 and -270.
            plan.add(new OpV2(OpTypeV2.RASTER_XY_AT_ANGLE, Map.of(
                "angle", sign * (360.0 * i / count),
                "bounds", bounds,
                "targetZ", minZ)));
        }
        return plan;
    }
}
