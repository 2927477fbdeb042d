/*
 * Turns a slot configuration into an ordered list of planner operations for indexed rotary
 * machining. For each indexing angle it moves to a safe height, rotates, then emits one XY raster
 * per depth level from the stock top down to a floor set by tool length and reach depth. The
 * private helpers compute the depth range, the XY bounds per depth and the entry widening for each
 * angle. The same helpers also feed an optional stock-bounded floor, which is merged into every
 * raster op of that angle. The only state is the two floor map keys shared with the raster op
 * parameters.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.VoxelProjection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RotaryIndexedPlannerV2 implements PlannerV2 {
    /**
     * Parameter key for the floor depth that stockBoundedFloor adds to raster ops.
     */
    static final String STOCK_BOUNDED_Z = "stockBoundedZ";
    /**
     * Parameter key for the XY bounds at that floor depth.
     */
    static final String STOCK_BOUNDED_BOUNDS = "stockBoundedBounds";

    @Override
    public PlanV2 buildPlan(PlanningContextV2 ctx) {
        PlanV2 plan = new PlanV2();
        if (ctx == null || ctx.getConfig() == null) {
            return plan;
        }
        StrategySlotConfig cfg = ctx.getConfig();
        double safeZ = resolveSafeZ(ctx);

        plan.add(comment("Rotary Indexed Plan"));
        plan.add(moveSafe(safeZ));

        List<Double> angles = IndexedOrientations.angles(cfg);
        for (int index = 0; index < angles.size(); index++) {
            double angle = angles.get(index);
            // The comment, the safe move and the rotation are emitted even when the angle turns
            // out to have no passes.
            plan.add(comment("Angle " + formatAngle(angle)));
            plan.add(moveSafe(safeZ));
            plan.add(rotateAxis(angle));
            IndexedAnglePlanV2 anglePlan = planAnglePasses(ctx, angle, index);
            // The floor is computed before the empty check, so it is worked out for an angle even
            // if that angle emits no raster.
            Map<String, Object> floor = stockBoundedFloor(ctx, index);
            if (anglePlan.passes.isEmpty()) {
                plan.add(comment("No passes at angle " + formatAngle(angle)));
                continue;
            }
            for (int p = 0; p < anglePlan.passes.size(); p++) {
                IndexedPassV2 pass = anglePlan.passes.get(p);
                // Only the first depth level gets an explicit approach to its approachZ. Later
                // levels follow a bare retract from the level above.
                if (p == 0) {
                    plan.add(approachToZ(pass.approachZ));
                }
                plan.add(rasterXYAtAngleOp(angle, pass, floor));
                // Retracts between levels carry no z parameter, while the last level retracts to
                // safeZ before the next rotation.
                if (p < anglePlan.passes.size() - 1) {
                    plan.add(new OpV2(OpTypeV2.RETRACT, Map.of()));
                } else {
                    plan.add(retract(safeZ));
                }
            }
        }

        plan.add(moveSafe(safeZ));
        plan.add(comment("End of Indexed Plan"));
        return plan;
    }

    private IndexedAnglePlanV2 planAnglePasses(PlanningContextV2 ctx, double angle,
                                              int angleIndex) {
        StrategySlotConfig cfg = ctx.getConfig();
        double[] zRange = computeZRangeForAngle(ctx.getStock(), ctx.getTool(), cfg);
        // Rounds the floor up to the next 0.0001 mm, so -4.99993 becomes -4.9999.
        // stockBoundedFloor uses the same rounding, so its floor depth matches the deepest pass.
        double zMin = Math.ceil(zRange[0] * 10000.0) / 10000.0;
        double zMax = zRange[1];
        // The 1e-6 minimums keep z strictly falling and the stepover positive when the
        // configuration gives zero or negative values.
        double stepDown = Math.max(cfg.getDepthOfCutMm(), 1.0e-6);
        double stepover = Math.max(cfg.getStepoverMm(), 1.0e-6);
        double leadIn = Math.max(0.0, cfg.getApproachAllowanceMm());
        double samplePitch = resolveSamplePitch(ctx);
        // Even angle indices raster along X and odd indices along Y. Every pass is zig-zag.
        RasterDirectionV2 direction = chooseRasterDirection(cfg, angleIndex);
        boolean zigZag = true;
        Bounds2DV2 baseBounds = computeXYBoundsForAngle(
                ctx.getStl(),
                ctx.getProjection(),
                ctx.getStock(),
                ctx.getTransformSettings(),
                cfg
        );

        List<IndexedPassV2> passes = new ArrayList<>();
        // The range is empty, for example, when the stock radius is zero: both ends are 0 and no
        // pass is made.
        if (zMax <= zMin) {
            return new IndexedAnglePlanV2(angle, passes);
        }

        // Steps down from the top, clamping the last step to zMin. With zMax 10, zMin 4.5 and a
        // step of 2 the levels are 10, 8, 6 and 4.5; the break at zMin ends the loop because the
        // clamp would repeat 4.5.
        for (double z = zMax; z >= zMin; z = Math.max(zMin, z - stepDown)) {
            double approachZ = z + leadIn;
            // Each level narrows the X bounds to the stock chord at that depth, then widens them
            // for tool entry along the raster direction.
            Bounds2DV2 bounds = adjustBoundsForZ(baseBounds, ctx.getStock(), cfg, z);
            bounds = expandBoundsForEntry(bounds, direction, stepover, resolveToolRadius(ctx.getTool()));
            IndexedPassV2 pass = new IndexedPassV2(bounds, stepover, z, approachZ,
                    direction, samplePitch, zigZag);
            passes.add(pass);
            if (z == zMin) {
                break;
            }
        }
        return new IndexedAnglePlanV2(angle, passes);
    }

    /**
     * Uses stock extents by default. Model bounds replace them for non-cylindrical setups, and the
     * widest projection row is used when there is no model. A stock that is null or has no
     * positive radius is not cylindrical and starts with X bounds of 0 to 0.
     */
    private Bounds2DV2 computeXYBoundsForAngle(StlModel model, VoxelProjection.Projection projection,
                                               StockDefinition stock,
                                               StlTransformSettings transformSettings,
                                               StrategySlotConfig cfg) {
        double stockRadius = stock != null ? Math.max(0.0, stock.getRadiusMm()) : 0.0;
        boolean cylindrical = isCylindricalStock(stock, cfg);
        double xMin = -stockRadius;
        double xMax = stockRadius;
        double yMin = 0.0;
        double yMax = stock != null && stock.getLengthMm() > 0.0 ? stock.getLengthMm() : 0.0;
        // Non-cylindrical stock is centred on Y = 0. Cylindrical stock runs from 0 to its length.
        if (!cylindrical && stock != null && stock.getLengthMm() > 0.0) {
            double halfLength = stock.getLengthMm() * 0.5;
            yMin = -halfLength;
            yMax = halfLength;
        }

        if (!cylindrical && model != null) {
            double tailOffset = StlAlignmentUtil.computeTailOffsetY(model, transformSettings);
            // Takes entries 0 and 1 as the minimum X and Y and entries 3 and 4 as the maximum X
            // and Y of the transformed model bounds.
            double[] bounds = StlAlignmentUtil.transformBounds(model.getMinBounds(), model.getMaxBounds(),
                    transformSettings, tailOffset);
            xMin = bounds[0];
            yMin = bounds[1];
            xMax = bounds[3];
            yMax = bounds[4];
        }
        if (projection != null && !cylindrical && model == null) {
            // The largest radius over all Y rows becomes a symmetric X half-width.
            stockRadius = projection.getMaxRadiusForY(0);
            for (int i = 0; i < projection.getYCount(); i++) {
                stockRadius = Math.max(stockRadius, projection.getMaxRadiusForY(i));
            }
            xMin = -stockRadius;
            xMax = stockRadius;
            yMin = projection.getMinY();
            yMax = projection.getMaxY();
        }

        if (stock != null && stock.getLengthMm() > 0.0 && cylindrical) {
            yMin = 0.0;
            yMax = stock.getLengthMm();
        }
        return new Bounds2DV2(xMin, xMax, yMin, yMax);
    }

    /**
     * Returns {zMin, zMax}, with zMax the stock radius. For example, radius 10, flute length 12,
     * safe length 3 and reach 20 give a tool limit of max(-10, 10-15) = -5 and a reach limit of
     * max(-10, -10) = -10. The result is {-5, 10}.
     */
    static double[] computeZRangeForAngle(StockDefinition stock, BitSetting bitSetting,
                                          StrategySlotConfig cfg) {
        double stockRadius = stock != null ? Math.max(0.0, stock.getRadiusMm()) : 0.0;
        double zMinByTool = -stockRadius;
        if (bitSetting != null) {
            double flute = Math.max(0.0, bitSetting.getFluteLength());
            double safeAbove = Math.max(0.0, bitSetting.getSafeLengthAboveFlute());
            zMinByTool = Math.max(-stockRadius, stockRadius - (flute + safeAbove));
        }
        // Without a configuration the reach depth defaults to 20 mm.
        double maxReachDepth = cfg == null ? 20.0 : Math.max(0.0, cfg.getMaxReachDepthMm());
        double zMinByReach = stockRadius - maxReachDepth;
        zMinByReach = Math.max(-stockRadius, Math.min(stockRadius, zMinByReach));
        double zMin = Math.max(zMinByTool, zMinByReach);
        zMin = Math.min(zMin, stockRadius);
        return new double[]{zMin, stockRadius};
    }

    private RasterDirectionV2 chooseRasterDirection(StrategySlotConfig cfg,
                                                    int angleIndex) {
        // The configuration is not consulted; only the parity of the angle index decides the
        // direction.
        return (angleIndex % 2 == 0)
                ? RasterDirectionV2.ALONG_X
                : RasterDirectionV2.ALONG_Y;
    }

    private double resolveSafeZ(PlanningContextV2 ctx) {
        StockDefinition stock = ctx.getStock();
        // The safe height is 5 mm above the stock radius, so radius 25 gives 30. A missing or
        // negative radius gives 5.
        double radius = stock != null ? Math.max(0.0, stock.getRadiusMm()) : 0.0;
        return radius + 5.0;
    }

    private double resolveSamplePitch(PlanningContextV2 ctx) {
        VoxelProjection.Projection projection = ctx.getProjection();
        // Falls back to a 1 mm pitch when there is no projection or its resolution is not
        // positive.
        if (projection != null && projection.getResolution() > 0) {
            return projection.getResolution();
        }
        return 1.0;
    }

    private Bounds2DV2 expandBoundsForEntry(Bounds2DV2 bounds, RasterDirectionV2 direction,
                                           double stepover, double toolRadius) {
        if (bounds == null || stepover <= 0.0) {
            return bounds;
        }
        // Widens the bounds only by the part of the tool radius that exceeds the stepover. For a 6
        // mm tool and a 1 mm stepover, the bounds grow by 2 mm on each side along the raster
        // direction. A stepover at or above the radius adds nothing.
        double entry = Math.max(0.0, toolRadius - stepover);
        double xMin = bounds.xMin;
        double xMax = bounds.xMax;
        double yMin = bounds.yMin;
        double yMax = bounds.yMax;
        if (direction == RasterDirectionV2.ALONG_X) {
            xMin -= entry;
            xMax += entry;
        } else {
            yMin -= entry;
            yMax += entry;
        }
        return new Bounds2DV2(xMin, xMax, yMin, yMax);
    }

    private Bounds2DV2 adjustBoundsForZ(Bounds2DV2 bounds, StockDefinition stock,
                                        StrategySlotConfig cfg, double z) {
        if (bounds == null || stock == null) {
            return bounds;
        }
        if (!isCylindricalStock(stock, cfg)) {
            return bounds;
        }
        double radius = Math.max(0.0, stock.getRadiusMm());
        if (radius <= 0.0) {
            return bounds;
        }
        // Clamps z into [-r, r] so the square root never sees a negative value. For r 10 and z 6
        // the half-width is 8, giving X from -8 to 8 with Y unchanged.
        double zClamped = Math.max(-radius, Math.min(radius, z));
        double span = Math.sqrt(Math.max(0.0, radius * radius - zClamped * zClamped));
        return new Bounds2DV2(-span, span, bounds.yMin, bounds.yMax);
    }

    private double resolveToolRadius(BitSetting bitSetting) {
        if (bitSetting == null) {
            return 0.0;
        }
        return Math.max(0.0, bitSetting.getDiameter() * 0.5);
    }

    private boolean isCylindricalStock(StockDefinition stock, StrategySlotConfig cfg) {
        // Only stock with a positive radius counts as cylindrical. Without a configuration such
        // stock is assumed cylindrical; otherwise the rotary axis must be Y.
        if (stock == null || stock.getRadiusMm() <= 0.0) {
            return false;
        }
        if (cfg == null) {
            return true;
        }
        return cfg.getRotaryAxis() == StrategySlotConfig.RotaryAxis.Y;
    }

    private String formatAngle(double angle) {
        return String.format(Locale.ROOT, "%.2f", angle);
    }

    private OpV2 comment(String text) {
        return new OpV2(OpTypeV2.COMMENT, Map.of("text", text));
    }

    private OpV2 moveSafe(double z) {
        return new OpV2(OpTypeV2.MOVE_SAFE, Map.of("z", z));
    }

    private OpV2 rotateAxis(double angle) {
        return new OpV2(OpTypeV2.ROTATE_AXIS, Map.of("angle", angle));
    }

    private OpV2 approachToZ(double z) {
        return new OpV2(OpTypeV2.APPROACH_TO_Z, Map.of("z", z));
    }

    private OpV2 retract(double z) {
        return new OpV2(OpTypeV2.RETRACT, Map.of("z", z));
    }

    private OpV2 rasterXYAtAngleOp(double angle, IndexedPassV2 pass,
                                   Map<String, Object> floor) {
        // Map.of results cannot be modified, so the parameters are copied into a HashMap before
        // the floor entries are added.
        HashMap<String, Object> params = new HashMap<>(Map.of(
                "angle", angle,
                "bounds", pass.bounds,
                "stepover", pass.stepover,
                "targetZ", pass.targetZ,
                "direction", pass.direction,
                "samplePitch", pass.samplePitch,
                "zigZag", pass.zigZag
        ));
        params.putAll(floor);
        return new OpV2(OpTypeV2.RASTER_XY_AT_ANGLE, params);
    }

    private Map<String, Object> stockBoundedFloor(PlanningContextV2 ctx, int angleIndex) {
        StrategySlotConfig cfg = ctx.getConfig();
        // Stock-bounded floors apply only to indexed finishing with the indexed stock map enabled.
        // Other strategies get an empty map, which adds nothing to the raster parameters.
        if (cfg.getStrategyType() != StrategyType.INDEXED_FINISHING
                || !cfg.isIndexedStockMap()) {
            return Map.of();
        }
        double zMin = Math.ceil(computeZRangeForAngle(
                ctx.getStock(), ctx.getTool(), cfg)[0] * 10000.0) / 10000.0;
        Bounds2DV2 base = computeXYBoundsForAngle(
                ctx.getStl(), ctx.getProjection(), ctx.getStock(),
                ctx.getTransformSettings(), cfg);
        // Rebuilds the bounds of the deepest level the same way planAnglePasses does, using the
        // chord at zMin and the entry widening for this angle's direction.
        Bounds2DV2 bounds = expandBoundsForEntry(
                adjustBoundsForZ(base, ctx.getStock(), cfg, zMin),
                chooseRasterDirection(cfg, angleIndex),
                Math.max(cfg.getStepoverMm(), 1.0e-6),
                resolveToolRadius(ctx.getTool()));
        return Map.of(STOCK_BOUNDED_Z, zMin, STOCK_BOUNDED_BOUNDS, bounds);
    }
}
