/*
 * Plans longitudinal roughing as layers that step down from the stock radius by the depth of cut
 * until they reach a floor set by the maximum reach. Each layer adds a ring of one-way, along-Y
 * raster ops at evenly spaced B angles. lineCount sizes the ring from the stepover and from how
 * far the tool profile reaches at that layer. The total number of ops is capped, and cancellation
 * is polled while planning.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.MachineConfiguration;
import com.lanririx.cnc.ui.MachiningToolGeometry;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;

/**
 * Plans longitudinal Y roughing layers at evenly spaced B-axis positions.
 */
public final class LongitudinalRoughingPlanner implements PlannerV2 {
    /**
     * The limit applies to the whole plan across all layers, not to each layer.
     */
    private static final int MAX_LINES = 1_000_000;
    private final MachineConfiguration machine;

    public LongitudinalRoughingPlanner(MachineConfiguration machine) {
        this.machine = Objects.requireNonNull(machine);
    }

    @Override
    public PlanV2 buildPlan(PlanningContextV2 ctx) {
        StrategySlotConfig cfg = ctx.getConfig();
        if (cfg.getRotaryAxis() != StrategySlotConfig.RotaryAxis.Y) {
            throw new IllegalArgumentException(
                "Longitudinal Roughing requires the rotary axis along Y");
        }
        requirePositive(cfg.getDepthOfCutMm(), "Depth of cut");
        requirePositive(cfg.getMaxReachDepthMm(), "Maximum reach");
        requirePositive(cfg.getStepoverMm(), "Circumferential stepover");
        PlanV2 plan = new PlanV2();
        StockDefinition stock = ctx.getStock();
        double radius = stock.getRadiusMm();
        double lowerLimit = radius - cfg.getMaxReachDepthMm();
        // Example: radius 10 and reach 25 give max(-10, -15) = -10, so the deepest layer reaches
        // the far side of the axis.
        double minZ = Math.ceil(Math.max(-radius, lowerLimit) * 10_000.0)
            / 10_000.0;
        // An empty plan is returned when rounding leaves no depth between the floor and the stock
        // surface.
        if (minZ >= radius) return plan;
        BitGeometry tool = MachiningToolGeometry.of(
            ctx.getTool(), cfg, stock.getLengthMm());
        // Extend the Y bounds past both stock ends by the tool radius.
        double entryMargin = tool.getMaxRadiusMm() + 0.001;
        Bounds2DV2 bounds = new Bounds2DV2(
            0.0, 0.0, -entryMargin, stock.getLengthMm() + entryMargin);
        int sign = machine.longitudinalIndexSign(cfg.getMillingDirection());
        double outer = radius;
        for (int layer = 0; outer > minZ; layer++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException(
                    "Longitudinal planning cancelled");
            }
            // Example: radius 10, depth of cut 3 and floor 2 give layers at 7, 4 and 2, with the
            // last one clamped to the floor.
            double targetZ = Math.max(minZ, outer - cfg.getDepthOfCutMm());
            // Without this check, a depth too small to change outer would leave outer unchanged
            // and the loop would never end.
            if (targetZ >= outer) {
                throw new IllegalArgumentException(
                    "Depth of cut is below numeric precision");
            }
            // Layers below the axis are spaced against the full stock radius.
            double representativeOuter = targetZ < 0.0 ? radius : outer;
            int count = lineCount(
                representativeOuter, targetZ, cfg.getStepoverMm(), tool);
            // The check uses a long and runs before any op of the layer is added, so the plan
            // never exceeds the limit.
            long projected = (long) plan.getOps().size() + count;
            if (projected > MAX_LINES) {
                throw new IllegalArgumentException(
                    "Longitudinal Roughing exceeds 1,000,000 candidate lines; increase stepover or depth of cut");
            }
            for (int i = 0; i < count; i++) {
                // Cancellation is polled every 256 lines to keep the check cheap in long rings.
                if ((i & 255) == 0
                    && Thread.currentThread().isInterrupted()) {
                    throw new CancellationException(
                        "Longitudinal planning cancelled");
                }
                // The 360 * layer term carries each layer on into a further full turn instead of
                // restarting at 0. Example: layer 1 with count 4 gives 360, 450, 540 and 630
                // before the sign is applied.
                double angle = sign * (360.0 * layer + 360.0 * i / count);
                plan.add(new OpV2(
                    OpTypeV2.RASTER_XY_AT_ANGLE, Map.of(
                        "angle", angle,
                        "bounds", bounds,
                        "stepover", cfg.getStepoverMm(),
                        "targetZ", targetZ,
                        "direction", RasterDirectionV2.ALONG_Y,
                        "unidirectional", true)));
            }
            // Each layer's target becomes the next layer's outer radius.
            outer = targetZ;
        }
        return plan;
    }

    /**
     * Bisects the half-angle over 60 rounds between 0 and the angle the tool radius subtends at
     * outer. It keeps the largest angle at which the stock surface still lies at least the tool
     * profile height above targetZ. The usable angle is the requested stepover arc or 1.6 times
     * that half-angle, whichever is smaller, less one B command step. Example: stepover 2 on outer
     * 10 gives 0.2 rad; with a half-angle of 0.1 the usable angle is 0.16 rad, which gives 40
     * lines.
     */
    static int lineCount(
        double outer, double targetZ, double requestedMm, BitGeometry tool) {
        // Bisect for the largest half-angle at which the tool profile still reaches targetZ.
        double low = 0.0;
        double high = Math.asin(Math.min(1.0, tool.getMaxRadiusMm() / outer));
        for (int i = 0; i < 60; i++) {
            double half = (low + high) / 2.0;
            double radius = outer * Math.sin(half);
            double stockZ = outer * Math.cos(half);
            if (stockZ - targetZ >= tool.profileHeight(radius)) low = half;
            else high = half;
        }
        double maxAngle = Math.min(requestedMm / outer, 1.6 * low);
        // One 0.0001-degree B command step, kept off the usable angle.
        double commandGuard = Math.toRadians(0.0001);
        // Non-finite or too-small angles are rejected before they can reach the division.
        if (!Double.isFinite(maxAngle) || maxAngle <= commandGuard) {
            throw new IllegalArgumentException(
                "Circumferential step cannot be represented at B precision");
        }
        double count = Math.ceil(2.0 * Math.PI / (maxAngle - commandGuard));
        if (count > MAX_LINES) {
            throw new IllegalArgumentException(
                "Circumferential step requires too many lines");
        }
        // The result is never below four lines.
        return Math.max(4, (int) count);
    }

    /**
     * Rejects NaN, infinities, zero and negative values, and puts the label in the message.
     */
    private static void requirePositive(double value, String label) {
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(label + " must be finite and positive");
        }
    }
}
