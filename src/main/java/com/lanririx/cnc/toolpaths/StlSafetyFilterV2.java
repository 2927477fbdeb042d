/*
 * Keeps tool positions above a clearance surface taken from the STL model's height map, and adds
 * lift, traverse and plunge points to non-cutting moves whose straight line would dip below that
 * surface or pass through rest material. filter first raises the target point with filterPoint and
 * clampZToStl, then samples the segment with computeMaxSafeZAlongSegment and asks intersectsRest
 * whether rest material is hit; if so, the start safe position's Z becomes a floor. Height maps
 * come from the context's cache under a key built from the fixed Y rotary axis and the normalized
 * angle, so all methods sampling the same angle share one map. For indexed strategies, clearances
 * are also held above the stock radius minus the configured max reach depth.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.geom.HeightMap;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.ToolpathUtilities;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.ToolpathRemoval;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Toolpath filter that keeps positions above a loaded STL model and lifts
 * non-cutting moves that would collide with the model or with rest material.
 */
public class StlSafetyFilterV2 implements SafetyFilterV2 {

    /**
     * Returns the ordered points to emit in place of nextPos. The result is empty for a null
     * target and is the single clamped target when no lift is needed. Otherwise it holds up to
     * three points: a lift at prev's XY, a traverse at next's XY and angle, then the clamped
     * target. Example: prev z=2, next z=1, safe 5 gives lift(prev XY, 5), traverse(next XY, 5),
     * then next at z=1.
     */
    @Override
    public List<ToolPosition> filter(ToolPosition prevPos, ToolPosition nextPos, PlanningContextV2 ctx) {
        if (nextPos == null) {
            return List.of();
        }

        // The target is clamped before any other check, so both the returned point and the segment
        // end used below already sit on or above the STL clearance.
        ToolPosition adjustedNext = filterPoint(nextPos, ctx);

        // If no previous position, no segment to check.
        if (prevPos == null || ctx == null) {
            return List.of(adjustedNext);
        }

        // SKIP: Only moves where neither end cuts material are checked.
        if (prevPos.isCutting || adjustedNext.isCutting) {
            return List.of(adjustedNext);
        }

        // NaN here means no sample along the segment found height-map data: there is no STL, the
        // map is empty, or no cell under the tool has a height.
        double maxSafeZ = computeMaxSafeZAlongSegment(prevPos, adjustedNext, ctx);

        boolean restCollision = intersectsRest(prevPos, adjustedNext, ctx);

        // On a rest hit the start safe Z and the model clearance are combined by max, so the move
        // rises at least to the start safe height. Example: clearance 3 and start safe Z 10 give
        // 10; a NaN clearance uses the start safe Z alone.
        if (restCollision) {
            double globalSafe = resolveGlobalSafeZ(ctx);
            if (!Double.isNaN(globalSafe)) {
                maxSafeZ = Double.isNaN(maxSafeZ) ? globalSafe : Math.max(maxSafeZ, globalSafe);
            }
        }

        // With no height from either source, the move passes through unchanged.
        if (Double.isNaN(maxSafeZ)) {
            return List.of(adjustedNext);
        }

        double safeZ = maxSafeZ;
        // The 1e-9 tolerance keeps a point that already sits at the safe height, equal up to
        // rounding after clamping, from triggering a redundant lift.
        double eps = 1e-9;
        boolean needsLift = prevPos.z < (safeZ - eps)
                || adjustedNext.z < (safeZ - eps);

        if (!needsLift) {
            return List.of(adjustedNext);
        }

        List<ToolPosition> out = new ArrayList<>();

        // Lift and traverse moves are emitted as non-cutting moves at the safe height.
        if (prevPos.z < safeZ - eps) {
            // The lift copies prev, so XY and angle stay put and only Z rises.
            ToolPosition lift = new ToolPosition(prevPos);
            lift.z = safeZ;
            lift.isCutting = false;
            out.add(lift);
        }

        // The comparison uses exact != on doubles, so any difference in XY or angle counts as
        // motion. A traverse is also forced after a lift. If prev is already high and the target
        // differs only in Z, the plunge is emitted alone.
        if (prevPos.x != adjustedNext.x
                || prevPos.y != adjustedNext.y
                || prevPos.axisRot != adjustedNext.axisRot
                || prevPos.z < safeZ - eps) {
            ToolPosition traverse = new ToolPosition(adjustedNext);
            traverse.z = safeZ;
            traverse.isCutting = false;
            out.add(traverse);
        }

        // The target is appended as a final descent from safe height, or as a final rise when it
        // lies above it. When it sits at the safe height it is not appended, so the sequence ends
        // at the traverse point at safeZ.
        if (adjustedNext.z < safeZ - eps || adjustedNext.z > safeZ + eps) {
            out.add(adjustedNext);
        } else if (out.isEmpty()) {
            out.add(adjustedNext);
        }

        return out;
    }

    /**
     * Returns the same object when no raise is needed and a flagged copy otherwise, so callers
     * must not assume a new instance.
     */
    private ToolPosition filterPoint(ToolPosition nextPos, PlanningContextV2 ctx) {
        if (nextPos == null || ctx == null) {
            return nextPos;
        }
        double safeZ = clampZToStl(nextPos.x, nextPos.y, nextPos.z, nextPos.axisRot, ctx);
        if (nextPos.z >= safeZ) {
            return nextPos;
        }
        ToolPosition adjusted = new ToolPosition(nextPos);
        adjusted.z = safeZ;
        adjusted.clamped = true;
        return adjusted;
    }

    /**
     * Raises z to the STL clearance at (x, y) for the given angle, then to the indexed reach
     * floor. When there is no STL, projection, usable map or clearance, only the reach floor
     * applies. When config or stock is missing, z comes back unchanged.
     */
    static double clampZToStl(double x, double y, double z, double axisRot, PlanningContextV2 ctx) {
        if (ctx == null || ctx.getConfig() == null || ctx.getStock() == null) {
            return z;
        }
        if (ctx.getStl() == null || ctx.getProjection() == null) {
            return clampToIndexedMaxReachDepth(z, ctx);
        }

        StrategySlotConfig cfg = ctx.getConfig();
        // The axis is fixed to Y whatever the config says, so only the angle varies the cache key.
        StrategySlotConfig.RotaryAxis axis = StrategySlotConfig.RotaryAxis.Y;
        double angle = ToolpathUtilities.normalizeAngle(axisRot);
        double resolution = ctx.getProjection().getResolution();
        // The key rounds the angle to three decimals, so nearby angles share one cached map.
        // Example: 45.0001 and 45.0004 both give "stl-map-Y-45.000".
        String key = String.format (Locale.ROOT, "stl-map-%s-%.3f", axis, angle);
        double tailOffset = StlAlignmentUtil.computeTailOffsetY(ctx.getStl(), ctx.getTransformSettings());
        // The tail offset is computed on every call, before the cache lookup; the supplier only
        // describes how to build the map for this key.
        HeightMap map = ctx.getOrBuildHeightMap(key, () -> HeightMap.buildHeightMap(
                ctx.getStl().getVertices(),
                resolution,
                axis,
                ctx.getTransformSettings(),
                tailOffset,
                angle,
                ctx.getStock()
        ));
        if (map == null || map.isEmpty()) {
            return clampToIndexedMaxReachDepth(z, ctx);
        }

        double tipRadius = resolveTipRadius(ctx.getTool());
        // A negative configured allowance is treated as zero.
        double allowance = cfg != null ? Math.max(0.0, cfg.getApproachAllowanceMm()) : 0.0;
        int xIndex = map.xIndexFor(x);
        int yIndex = map.yIndexFor(y);

        // Clearance is evaluated around the coordinate of the cell index rather than the exact x
        // and y, so the map resolution bounds the positional error.
        double clearance = toolClearanceZ(map, xIndex, yIndex, tipRadius, allowance, ctx.getTool());
        if (Double.isNaN(clearance)) {
            return clampToIndexedMaxReachDepth(z, ctx);
        }

        double stockRadius = ctx.getStock().getRadiusMm();
        double safeZ = ToolpathUtilities.clampDepth(clearance, stockRadius);
        // The result only ever raises z; a point already above the clearance keeps its height.
        double adjustedZ = z < safeZ ? safeZ : z;
        return clampToIndexedMaxReachDepth(adjustedZ, ctx);
    }

    /**
     * Applies only to indexed strategies with a positive stock radius. The floor is stockRadius −
     * maxReachDepth, kept within [−R, R]. Example: R=20 and reach 15 give floor 5; reach 50 gives
     * −30, clamped to −20.
     */
    private static double clampToIndexedMaxReachDepth(double z, PlanningContextV2 ctx) {
        if (ctx == null || ctx.getConfig() == null || ctx.getStock() == null) {
            return z;
        }
        StrategySlotConfig cfg = ctx.getConfig();
        if (!StrategyType.isIndexed(cfg.getStrategyType())) {
            return z;
        }
        double stockRadius = Math.max(0.0, ctx.getStock().getRadiusMm());
        if (stockRadius <= 0.0) {
            return z;
        }

        double maxReachDepth = Math.max(0.0, cfg.getMaxReachDepthMm());
        double minAllowedZ = stockRadius - maxReachDepth;
        minAllowedZ = Math.max(-stockRadius, Math.min(stockRadius, minAllowedZ));
        return Math.max(z, minAllowedZ);
    }

    /**
     * A null tool yields radius 0, which makes toolClearanceZ read a single cell.
     */
    private static double resolveTipRadius(BitSetting bitSetting) {
        if (bitSetting == null) {
            return 0.0;
        }
        return Math.max(0.0, bitSetting.getDiameter() / 2.0);
    }

    /**
     * Both branches return the same nonnegative stock radius, so the axis argument does not change
     * the result.
     */
    private double resolveStockRadius(StockDefinition stock, StrategySlotConfig.RotaryAxis axis) {
        if (stock == null) {
            return 0.0;
        }
        if (axis == StrategySlotConfig.RotaryAxis.Y) {
            return Math.max(0.0, stock.getRadiusMm());
        }
        return Math.max(0.0, stock.getRadiusMm());
    }

    /**
     * Samples the straight 3D segment at steps+1 evenly spaced points, including both ends, with
     * spacing at most max(0.5, resolution). Returns the highest per-sample safe Z, or NaN if no
     * sample had data. Example: distance 3 and resolution 0.2 give step 0.5, steps 6, seven
     * samples.
     */
    private double computeMaxSafeZAlongSegment(ToolPosition prevPos, ToolPosition nextPos, PlanningContextV2 ctx) {
        if (prevPos == null || nextPos == null || ctx == null || ctx.getStl() == null
                || ctx.getProjection() == null) {
            return Double.NaN;
        }
        double dx = nextPos.x - prevPos.x;
        double dy = nextPos.y - prevPos.y;
        double dz = nextPos.z - prevPos.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double resolution = ctx.getProjection().getResolution();
        double step = Math.max(0.5, resolution);
        // There is always at least one step, so a zero-length move still samples its single point
        // twice.
        int steps = (int) Math.max(1, Math.ceil(distance / Math.max(step, 1e-6)));
        double maxSafeZ = Double.NaN;
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0.0 : (double) i / steps;
            ToolPosition sample = new ToolPosition();
            sample.x = prevPos.x + dx * t;
            sample.y = prevPos.y + dy * t;
            sample.z = prevPos.z + dz * t;
            // The angle is interpolated, so rotary moves sample intermediate orientations, and
            // each distinct rounded angle has its own cache key.
            sample.axisRot = lerpAngle(prevPos.axisRot, nextPos.axisRot, t);
            double safeZ = computeSafeZ(sample, ctx);
            if (!Double.isNaN(safeZ)) {
                maxSafeZ = Double.isNaN(maxSafeZ) ? safeZ : Math.max(maxSafeZ, safeZ);
            }
        }
        return maxSafeZ;
    }

    /**
     * Performs the same height-map lookup as clampZToStl but returns the clearance itself, after
     * clampDepth and the reach floor, instead of raising a given z. pos.z is ignored, and NaN is
     * returned wherever clampZToStl would fall back.
     */
    private double computeSafeZ(ToolPosition pos, PlanningContextV2 ctx) {
        if (pos == null || ctx == null || ctx.getConfig() == null) {
            return Double.NaN;
        }
        StrategySlotConfig cfg = ctx.getConfig();
        StrategySlotConfig.RotaryAxis axis = StrategySlotConfig.RotaryAxis.Y;
        double angle = ToolpathUtilities.normalizeAngle(pos.axisRot);
        double resolution = ctx.getProjection().getResolution();
        String key = String.format(Locale.ROOT, "stl-map-%s-%.3f", axis, angle);
        double tailOffset = StlAlignmentUtil.computeTailOffsetY(ctx.getStl(), ctx.getTransformSettings());
        HeightMap map = ctx.getOrBuildHeightMap(key, () -> HeightMap.buildHeightMap(
                ctx.getStl().getVertices(),
                resolution,
                axis,
                ctx.getTransformSettings(),
                tailOffset,
                angle,
                ctx.getStock()
        ));
        if (map == null || map.isEmpty()) {
            return Double.NaN;
        }
        double tipRadius = resolveTipRadius(ctx.getTool());
        double allowance = Math.max(0.0, cfg.getApproachAllowanceMm());
        int xIndex = map.xIndexFor(pos.x);
        int yIndex = map.yIndexFor(pos.y);
        double clearance = toolClearanceZ(map, xIndex, yIndex, tipRadius, allowance, ctx.getTool());
        if (Double.isNaN(clearance)) {
            return Double.NaN;
        }
        double stockRadius = ctx.getStock().getRadiusMm();
        double clamped = ToolpathUtilities.clampDepth(clearance, stockRadius);
        return clampToIndexedMaxReachDepth(clamped, ctx);
    }

    /**
     * Indexed strategies with a nonempty base map from the indexed state use the height-map test.
     * Otherwise the voxel grid is tested through trimSegment with the tool geometry. Any missing
     * piece yields false, so absent rest data never forces a lift.
     */
    private boolean intersectsRest(ToolPosition prevPos, ToolPosition nextPos, PlanningContextV2 ctx) {
        if (ctx == null || ctx.getRestState() == null || prevPos == null || nextPos == null) {
            return false;
        }

        if (isRotaryIndexed(ctx)) {
            IndexedHeightMapState state = ctx.getIndexedHeightMapState();
            HeightMap baseMap = state != null ? state.getBaseMap() : null;
            if (baseMap != null && !baseMap.isEmpty()) {
                return intersectsRestHeightMap(prevPos, nextPos, ctx, baseMap);
            }
        }

        SparseVoxelGrid grid = ctx.getRestState().getGrid();
        ToolpathRemoval removal = ctx.getRestState().getRemoval();
        BitGeometry geometry = toBitGeometry(ctx.getTool(), ctx.getConfig());
        if (grid == null || removal == null || geometry == null) {
            return false;
        }
        return removal.trimSegment(grid, prevPos, nextPos, geometry).intersects();
    }

    /**
     * 이동 경로를 미세 분할해 rest 높이맵과 충돌하는지 검사한다.
     *
     * @param prevPos 이전 위치
     * @param nextPos 다음 위치
     * @param ctx 계획 컨텍스트
     * @param restMap rest 높이맵
     * @return 충돌 시 true
     */
    private boolean intersectsRestHeightMap(ToolPosition prevPos,
                                            ToolPosition nextPos,
                                            PlanningContextV2 ctx,
                                            HeightMap restMap) {
        if (ctx == null || restMap == null || restMap.isEmpty() || prevPos == null || nextPos == null) {
            return false;
        }

        BitSetting tool = ctx.getTool();
        // Tool radius is half the diameter, or 0 with no tool.
        double toolRadius = tool == null ? 0.0 : Math.max(0.0, tool.getDiameter() * 0.5);
        double dx = nextPos.x - prevPos.x;
        double dy = nextPos.y - prevPos.y;
        double dz = nextPos.z - prevPos.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Samples at map-resolution spacing. Example: length 2 and resolution 0.5 give 4 steps and
        // 5 samples.
        double step = Math.max(restMap.getResolution(), 1e-6);
        int steps = (int) Math.max(1, Math.ceil(length / step));

        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0.0 : (double) i / steps;
            double x = prevPos.x + dx * t;
            double y = prevPos.y + dy * t;
            double z = prevPos.z + dz * t;
            // Every sample uses prevPos.axisRot, so this test does not interpolate the angle the
            // way computeMaxSafeZAlongSegment does.
            if (potentialStockAt(restMap, x, y, z, prevPos.axisRot, toolRadius)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 지정한 좌표에서 rest 맵 상 stock 재질과의 충돌 가능성을 검사한다.
     *
     * @param map rest 높이맵
     * @param x world X 좌표
     * @param y world Y 좌표
     * @param z world Z 좌표
     * @param angle 회전 각도
     * @param toolRadius 툴 반경
     * @return 재질과 충돌 가능하면 true
     */
    private boolean potentialStockAt(HeightMap map,
                                     double x,
                                     double y,
                                     double z,
                                     double angle,
                                     double toolRadius) {
        // The point is moved into the rest map's tool-view frame before cell lookup, so the map is
        // read in the same rotated frame it describes.
        double[] toolView = toToolViewFromWorld(x, y, z, angle);
        double stockX = toolView[0];
        double stockY = toolView[1];
        double stockZ = toolView[2];
        double radius = Math.max(0.0, toolRadius);
        double resolution = Math.max(1e-6, map.getResolution());
        // A square window of cells around the point is clipped to the map bounds, then filtered to
        // the tool disc. Example: radius 1.5 and resolution 0.5 give 3 cells each side, a 7×7
        // window.
        int radiusCells = (int) Math.ceil(radius / resolution);
        int xi = map.xIndexFor(stockX);
        int yi = map.yIndexFor(stockY);
        double radiusSq = radius * radius;
        int xMin = Math.max(0, xi - radiusCells);
        int xMax = Math.min(map.xCount() - 1, xi + radiusCells);
        int yMin = Math.max(0, yi - radiusCells);
        int yMax = Math.min(map.yCount() - 1, yi + radiusCells);
        for (int xIndex = xMin; xIndex <= xMax; xIndex++) {
            double cx = map.xForIndex(xIndex);
            double dx = cx - stockX;
            for (int yIndex = yMin; yIndex <= yMax; yIndex++) {
                double cy = map.yForIndex(yIndex);
                double dy = cy - stockY;
                if ((dx * dx + dy * dy) > radiusSq) {
                    continue;
                }
                double mapZ = map.maxZAt(xIndex, yIndex);
                if (Double.isNaN(mapZ)) {
                    continue;
                }
                // A collision is any material top higher than the sample's tool-view height. The
                // whole disc is tested at the tip height, with no profile offset.
                if (mapZ > stockZ + 1e-9) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 월드 좌표를 현재 축 회전 각도의 tool view 좌표로 변환한다.
     *
     * @param x world X
     * @param y world Y
     * @param z world Z
     * @param angleDeg axis angle (deg)
     * @return tool view 좌표 배열
     */
    private static double[] toToolViewFromWorld(double x, double y, double z, double angleDeg) {
        // After transformToStock, X and Z are rotated by the same angle: v = x·cos + z·sin and h =
        // −x·sin + z·cos, with Y kept. Example: at 90° v is the stock Z and h is the negated stock
        // X.
        double[] stock = ToolpathUtilities.transformToStock(new double[]{x, y, z}, angleDeg);
        double rad = Math.toRadians(angleDeg);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double v = stock[0] * cos + stock[2] * sin;
        double h = (-stock[0] * sin) + (stock[2] * cos);
        return new double[]{v, stock[1], h};
    }

    /**
     * 컨텍스트가 로터리 인덱스 전략인지 여부를 반환한다.
     *
     * @param ctx 계획 컨텍스트
     * @return 인덱스 전략이면 true
     */
    private boolean isRotaryIndexed(PlanningContextV2 ctx) {
        if (ctx == null || ctx.getConfig() == null) {
            return false;
        }
        return StrategyType.isIndexed(ctx.getConfig().getStrategyType());
    }

    /**
     * Maps the bit type one-to-one into BitGeometry. The switch has no default, so every bit type
     * must be listed. Cutting depth comes from the config, floored at 0, and is 0 without a
     * config.
     */
    private BitGeometry toBitGeometry(BitSetting bitSetting, StrategySlotConfig config) {
        if (bitSetting == null) {
            return null;
        }
        BitGeometry.Type type = switch (bitSetting.getType()) {
            case BALL_NOSE -> BitGeometry.Type.BALL_NOSE;
            case V_BIT -> BitGeometry.Type.V_BIT;
            case FLAT_END -> BitGeometry.Type.FLAT_END;
        };
        double diameter = Math.max(0.0, bitSetting.getDiameter());
        double angleDeg = bitSetting.getAngleDeg();
        double fluteLength = Math.max(0.0, bitSetting.getFluteLength());
        double cuttingDepth = 0.0;
        if (config != null) {
            cuttingDepth = Math.max(0.0, config.getEffectiveCuttingDepthMmForToolGeometry());
        }
        return new BitGeometry(type, diameter, angleDeg, fluteLength, cuttingDepth,
            bitSetting.getTipDiameterMm(), bitSetting.getTipShape());
    }

    /**
     * Samples the segment like computeMaxSafeZAlongSegment, but each sample is max(sample z,
     * clearance), so the result is never below the segment's highest point. It is then capped by
     * the start safe Z using min. Example: samples peaking at 12 with start safe Z 10 give 10.
     * Returns NaN when no sample had data.
     */
    static double computeOptimalSafeZ(ToolPosition prevPos,
                                      ToolPosition nextPos,
                                      PlanningContextV2 ctx) {
        if (prevPos == null || nextPos == null || ctx == null ||
                ctx.getStl() == null || ctx.getProjection() == null || ctx.getStock() == null) {
            return Double.NaN;
        }

        double dx = nextPos.x - prevPos.x;
        double dy = nextPos.y - prevPos.y;
        double dz = nextPos.z - prevPos.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double resolution = ctx.getProjection().getResolution();
        double step = Math.max(0.5, resolution);
        int steps = (int) Math.max(1, Math.ceil(distance / Math.max(step, 1e-6)));

        double maxSafeZ = Double.NaN;
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0.0 : (double) i / steps;
            double x = prevPos.x + dx * t;
            double y = prevPos.y + dy * t;
            double z = prevPos.z + dz * t;
            double axisRot = ToolpathUtilities.lerpAngle(prevPos.axisRot, nextPos.axisRot, t);

            double safeZ = computeSafeZAtPoint(x, y, z, axisRot, ctx);
            if (!Double.isNaN(safeZ)) {
                maxSafeZ = Double.isNaN(maxSafeZ) ? safeZ : Math.max(maxSafeZ, safeZ);
            }
        }

        if (Double.isNaN(maxSafeZ)) {
            return Double.NaN;
        }

        double globalSafeZ = resolveGlobalSafeZValue(ctx);
        if (!Double.isNaN(globalSafeZ)) {
            return Math.min(maxSafeZ, globalSafeZ);
        }
        return maxSafeZ;
    }

    /**
     * Differs from computeSafeZ in two ways: it returns the larger of z and the clearance, and it
     * does not apply the indexed reach floor.
     */
    private static double computeSafeZAtPoint(double x,
                                              double y,
                                              double z,
                                              double axisRot,
                                              PlanningContextV2 ctx) {
        if (ctx == null || ctx.getStl() == null || ctx.getProjection() == null || ctx.getStock() == null) {
            return Double.NaN;
        }
        StrategySlotConfig cfg = ctx.getConfig();
        StrategySlotConfig.RotaryAxis axis = StrategySlotConfig.RotaryAxis.Y;
        double angle = ToolpathUtilities.normalizeAngle(axisRot);
        double resolution = ctx.getProjection().getResolution();
        String key = String.format(Locale.ROOT, "stl-map-%s-%.3f", axis, angle);
        double tailOffset = StlAlignmentUtil.computeTailOffsetY(ctx.getStl(), ctx.getTransformSettings());
        HeightMap map = ctx.getOrBuildHeightMap(key, () -> HeightMap.buildHeightMap(
                ctx.getStl().getVertices(),
                resolution,
                axis,
                ctx.getTransformSettings(),
                tailOffset,
                angle,
                ctx.getStock()
        ));
        if (map == null || map.isEmpty()) {
            return Double.NaN;
        }

        double tipRadius = resolveTipRadius(ctx.getTool());
        double allowance = cfg == null ? 0.0 : Math.max(0.0, cfg.getApproachAllowanceMm());
        int xIndex = map.xIndexFor(x);
        int yIndex = map.yIndexFor(y);
        double clearance = toolClearanceZ(map, xIndex, yIndex, tipRadius, allowance,
            ctx.getTool());
        if (Double.isNaN(clearance)) {
            return Double.NaN;
        }

        double stockRadius = ctx.getStock().getRadiusMm();
        double clampedZ = ToolpathUtilities.clampDepth(clearance, stockRadius);
        return z < clampedZ ? clampedZ : z;
    }

    /**
     * The start safe position's Z is used as the global height, or NaN when there is none.
     */
    private static double resolveGlobalSafeZValue(PlanningContextV2 ctx) {
        if (ctx == null || ctx.getStartSafePos() == null) {
            return Double.NaN;
        }
        return ctx.getStartSafePos().z;
    }

    private double resolveGlobalSafeZ(PlanningContextV2 ctx) {
        return resolveGlobalSafeZValue(ctx);
    }

    private double lerpAngle(double startDeg, double endDeg, double t) {
        return ToolpathUtilities.lerpAngle(startDeg, endDeg, t);
    }

    /**
     * Finds the lowest tip Z whose profile clears every map cell within tipRadius of the indexed
     * cell. Each cell contributes map Z + allowance − profile rise at its distance, and the
     * highest contribution wins. Returns NaN if no cell in the disc has data. Example: a ball of
     * radius 2 over an edge cell with Z 5 gives 5 − 2 = 3; a center cell with Z 4 gives 4, so the
     * result is 4.
     */
    private static double toolClearanceZ(HeightMap map,
                                         int xIndex,
                                         int yIndex,
                                         double tipRadius,
                                         double allowance,
                                         BitSetting bitSetting) {
        if (map == null) {
            return Double.NaN;
        }
        // With zero radius only the single cell is read, and no profile offset applies.
        if (tipRadius <= 0.0) {
            double z = map.maxZAt(xIndex, yIndex);
            if (Double.isNaN(z)) {
                return Double.NaN;
            }
            return z + allowance;
        }

        double resolution = map.getResolution();
        // The resolution is floored at 1e-9 to avoid division by zero; ceil makes the window cover
        // the full radius.
        int radiusCells = (int) Math.ceil(tipRadius / Math.max(resolution, 1e-9));
        double cx = map.xForIndex(xIndex);
        double cy = map.yForIndex(yIndex);
        double maxZ = Double.NaN;

        int minX = Math.max(0, xIndex - radiusCells);
        int maxX = Math.min(map.xCount() - 1, xIndex + radiusCells);
        int minY = Math.max(0, yIndex - radiusCells);
        int maxY = Math.min(map.yCount() - 1, yIndex + radiusCells);

        for (int xi = minX; xi <= maxX; xi++) {
            double x = map.xForIndex(xi);
            double dx = x - cx;
            for (int yi = minY; yi <= maxY; yi++) {
                double y = map.yForIndex(yi);
                double dy = y - cy;
                double distance = Math.hypot(dx, dy);
                if (distance > tipRadius) {
                    continue;
                }
                double z = map.maxZAt(xi, yi);
                if (Double.isNaN(z)) {
                    continue;
                }
                double offset = toolOffsetAtDistance(bitSetting, tipRadius, distance);
                double candidate = z + allowance - offset;
                if (Double.isNaN(maxZ) || candidate > maxZ) {
                    maxZ = candidate;
                }
            }
        }
        return maxZ;
    }

    /**
     * Returns how far the cutter surface rises above its tip at a radial distance. The rise is 0
     * at the center and for flat end bits. A ball nose gives r − √(r² − d²), a V-bit uses its
     * profile, and a near-zero V angle gives 0. Distance is capped at tipRadius. Example: ball r=3
     * at d=3 gives 3.
     */
    private static double toolOffsetAtDistance(BitSetting bitSetting, double tipRadius, double distance) {
        if (distance <= 0.0) {
            return 0.0;
        }
        double clamped = Math.min(distance, tipRadius);
        if (bitSetting == null) {
            return 0.0;
        }
        return switch (bitSetting.getType()) {
            case BALL_NOSE -> tipRadius - Math.sqrt(Math.max(0.0, tipRadius * tipRadius - clamped * clamped));
            case V_BIT -> {
                double angleRad = Math.toRadians(bitSetting.getAngleDeg());
                if (angleRad <= 1e-6) {
                    yield 0.0;
                }
                yield bitSetting.vBitProfile().heightAtRadius(clamped);
            }
            case FLAT_END -> 0.0;
        };
    }

    /**
     * Limits only negative z, to no deeper than −(R − flute − safe length). Example: R 25, flute
     * 10 and safe length 5 give a limit of 10, so z −14 becomes −10 while z −6 is unchanged. A
     * non-positive limit, non-positive radius or missing tool leaves z as is.
     */
    private double clampMaxDepthNegativeOnly(double z, double stockRadius, BitSetting bitSetting) {
        if (stockRadius <= 0.0 || bitSetting == null) {
            return z;
        }
        double flute = Math.max(0.0, bitSetting.getFluteLength());
        double safeAbove = Math.max(0.0, bitSetting.getSafeLengthAboveFlute());
        double maxDepth = stockRadius - (flute + safeAbove);
        if (maxDepth <= 0.0) {
            return z;
        }
        if (z >= 0.0) {
            return z;
        }
        return Math.max(z, -maxDepth);
    }
}
