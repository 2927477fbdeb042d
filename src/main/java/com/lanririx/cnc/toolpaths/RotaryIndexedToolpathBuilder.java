/*
 * Generates indexed roughing moves for a part turned about the Y axis. For each angle from
 * IndexedOrientations it builds a height map of the model at that rotation. It then cuts
 * horizontal planes from the stock radius downward, one raster row per map Y index. Inside a row
 * the tool stays at the plane height until the tool-footprint clearance rises above it. There it
 * follows that clearance with non-cutting moves, then drops back and jumps ahead to the next
 * collision. Every point is built in the rotated map frame and rotated by the negative angle
 * before it is emitted. Rows, planes and orientations are chained through carried end points, so
 * each one starts where the previous transition left the tool.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.geom.HeightMap;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.ToolpathData;
import com.lanririx.cnc.ui.ToolpathUtilities;
import com.lanririx.cnc.ui.VoxelProjection;

import java.util.List;

/// Builds rotary indexed roughing toolpaths using a stepped Z roughing pattern.
public class RotaryIndexedToolpathBuilder extends ToolpathBuilder {
    @Override
    public StrategyType getStrategyType() {
        return StrategyType.INDEXED_ROUGHING;
    }

    @Override
    protected void buildToolpathInternal() {
        ToolpathData data = getData();
        StrategySlotConfig slot = getSlot();
        VoxelProjection.Projection projection = getProjection();
        StockDefinition stock = getStock();
        StlModel model = getModel();
        StlTransformSettings transformSettings = getTransformSettings();
        BitSetting bitSetting = getBitSetting();
        // Negative slot settings are floored at zero, so the depth and clearance arithmetic below
        // never uses a negative step or allowance.
        final double approachAllowance = Math.max(0.0, slot.getApproachAllowanceMm());
        final double depthOfCut = Math.max(0.0, slot.getDepthOfCutMm());
        // The axis is fixed to Y, so every `axis == Y` test below always holds and only the
        // stock-radius part of those conditions varies.
        final StrategySlotConfig.RotaryAxis axis = StrategySlotConfig.RotaryAxis.Y;
        final double tailOffset = StlAlignmentUtil.computeTailOffsetY(model, transformSettings);
        final List<Double> angles = IndexedOrientations.angles(slot);
        final int angleSteps = angles.size();
        double stockRadius = resolveStockRadius(stock, projection);

        List<float[]> vertices = model.getVertices();
        if (vertices == null || vertices.isEmpty()) {
            return;
        }

        // The depth-adjusted tip radius sizes the footprint scan in toolClearanceZ. The full tool
        // radius only widens the row span.
        double toolRadius = bitSetting.getDiameter() / 2.0;
        double tipRadius = ToolpathUtilities.toolRadiusAtDepth(bitSetting, toolRadius, depthOfCut);
        double maxOffset = ToolpathUtilities.maxToolOffset(bitSetting, tipRadius);
        // A row counts as free of material only if its highest point plus this margin (allowance
        // plus the largest tool-profile offset) lies below the plane.
        double clearance = approachAllowance + maxOffset;
        // Stepping down by at least one map cell keeps the plane loop moving even when the depth
        // of cut is zero.
        double safeDepth = Math.max(depthOfCut, projection.getResolution());
        int passCount = computeDepthPassCount(stockRadius, safeDepth);

        for (int step = 0; step < angleSteps; step++) {
            double angleDeg = angles.get(step);
            HeightMap map = HeightMap.buildHeightMap(vertices, projection.getResolution(),
                    axis, transformSettings, tailOffset, angleDeg, stock);
            // This holds the last emitted point of the current orientation, so the link to the
            // next angle starts from where the tool actually finished.
            double[] lastPlaneEnd = null;
            for (int passIndex = 0; passIndex < passCount; passIndex++) {
                // Planes step down from the stock radius. With radius 10 and step 3 the planes are
                // at 10, 7, 4 and 1, and the loop stops at -2 even though computeDepthPassCount
                // allowed 8 passes.
                double passZ = stockRadius - passIndex * safeDepth;
                if (passZ < 0.0) {
                    break;
                }
                // This is the half-chord of the stock circle at this height. With radius 10 and
                // passZ 6 it gives 8, so the row spans ±(8 + tool radius).
                double radiusAtZ = Math.sqrt(Math.max(0.0, stockRadius * stockRadius - passZ * passZ));
                // The next row's start point, already reached by the row transition, is carried
                // here so the next row's first cut is joined to it.
                double[] carryPrev = null;
                double[] lastPassEnd = null;
                for (int yIndex = 0; yIndex < map.yCount(); yIndex++) {
                    double y = map.yForIndex(yIndex);
                    double[] prev = null;
                    if (carryPrev != null) {
                        prev = carryPrev;
                        carryPrev = null;
                    }
                    double maxZForY = map.maxZForY(yIndex);
                    int yReach = (int) Math.ceil(toolRadius / Math.max(map.getResolution(), 1.0e-9));
                    for (int yi = Math.max(0, yIndex - yReach); yi <= Math.min(map.yCount() - 1, yIndex + yReach); yi++) {
                        double nz = map.maxZForY(yi);
                        if (!Double.isNaN(nz) && (Double.isNaN(maxZForY) || nz > maxZForY)) {
                            maxZForY = nz;
                        }
                    }
                    double rowLimit = map.xEdgeForIndex(map.xCount());
                    // Only this assignment takes effect: the row runs across the stock chord
                    // widened by the tool radius on each side.
                    rowLimit = radiusAtZ + toolRadius;
                    // A NaN maximum means no row within the tool radius has samples, so it falls through to the
                    // per-edge walk instead of the straight full-width cut.
                    if (!Double.isNaN(maxZForY) && maxZForY + clearance < passZ) {
                        double startX = -rowLimit;
                        double endX = rowLimit;
                        double[] start = new double[] {startX, y, passZ};
                        double[] end = new double[] {endX, y, passZ};
                        // Rotating by -angleDeg maps the point from the orientation's height-map
                        // frame back into the model frame used for output.
                        double[] startRot = ToolpathUtilities.rotatePointForAxis(axis, start, -angleDeg);
                        double[] endRot = ToolpathUtilities.rotatePointForAxis(axis, end, -angleDeg);
                        addSegmentLimited(data, startRot, endRot, angleDeg, true);
                        prev = endRot;
                        if (yIndex + 1 < map.yCount()) {
                            double nextY = map.yForIndex(yIndex + 1);
                            double[] nextStart = new double[] {startX, nextY, passZ};
                            double[] nextStartRot = ToolpathUtilities.rotatePointForAxis(axis, nextStart, -angleDeg);
                            // The full-width row ends at +rowLimit, so safeMoveTo carries the tool
                            // back to -rowLimit on the next row. That raster therefore always cuts
                            // in the same direction.
                            safeMoveTo(data, endRot, nextStartRot, angleDeg, angleDeg);
                            carryPrev = nextStartRot;
                            prev = nextStartRot;
                        }
                        if (prev != null) {
                            lastPlaneEnd = prev;
                        }
                        continue;
                    }

                    boolean lifted = false;
                    int xIndex = 0;
                    int lastXIndex = 0;
                    final int fineStep = 1;
                    // The loop walks cell edges 0..xCount inclusive, so there is one more edge
                    // than there are cells.
                    while (xIndex <= map.xCount()) {
                        double x = map.xEdgeForIndex(xIndex);
                        // Edges outside the stock chord are skipped. lastXIndex follows them, so a
                        // row that ends outside the chord gets no closing segment at the end.
                        if (axis == StrategySlotConfig.RotaryAxis.Y
                                && stockRadius > 0.0
                                && Math.abs(x) > rowLimit) {
                            xIndex += fineStep;
                            lastXIndex = xIndex;
                            continue;
                        }
                        // Cell indices stop at xCount-1, so the final edge reuses the last cell's
                        // clearance.
                        double targetZ = toolClearanceZ(map, Math.min(xIndex, map.xCount() - 1),
                                yIndex, tipRadius, approachAllowance, bitSetting);
                        // With no material under the footprint the clearance is taken as zero.
                        // Otherwise it is passed through clampDepth against the stock radius and
                        // never allowed below zero.
                        double safeZ = Double.isNaN(targetZ) ? 0.0 : Math.max(0.0, ToolpathUtilities.clampDepth(targetZ, stockRadius));
                        boolean collision = safeZ > passZ;
                        double z = collision ? safeZ : passZ;
                        double[] point = new double[] {x, y, z};
                        double[] rotated = ToolpathUtilities.rotatePointForAxis(axis, point, -angleDeg);
                        if (collision) {
                            // On the first colliding edge of a run, a vertical lift at the current
                            // X is emitted before the surface-following moves. Those moves and the
                            // later drop use the false flag, while moves at plane height use true.
                            if (!lifted) {
                                double[] lift = ToolpathUtilities.rotatePointForAxis(axis, new double[] {x, y, safeZ}, -angleDeg);
                                if (prev != null) {
                                    addSegmentLimited(data, prev, lift, angleDeg, false);
                                }
                                prev = lift;
                                lifted = true;
                            }
                            if (prev != null) {
                                addSegmentLimited(data, prev, rotated, angleDeg, false);
                            }
                            prev = rotated;
                            xIndex += fineStep;
                            continue;
                        }
                        // Back below the plane, the tool first drops vertically to passZ at this X
                        // before any cutting move.
                        if (lifted) {
                            double[] drop = ToolpathUtilities.rotatePointForAxis(axis, new double[]{x, y, passZ}, -angleDeg);
                            if (prev != null) {
                                addSegmentLimited(data, prev, drop, angleDeg, false);
                            }
                            prev = drop;
                            lifted = false;
                        }
                        if (prev != null) {
                            addSegmentLimited(data, prev, rotated, angleDeg, true);
                        }
                        prev = rotated;
                        // The search starts one edge ahead, so the current edge is never reported
                        // as the next collision.
                        int nextCollisionIndex = findNextCollisionIndex(map, yIndex, xIndex + fineStep, passZ,
                                clearance, rowLimit, axis, stockRadius, tipRadius, approachAllowance, bitSetting);
                        if (nextCollisionIndex >= 0) {
                                    // The jump stops one cell short of the next collision. If that
                                    // would not move forward the tool stays at x.
                                    // For example, with x 2.0, resolution 0.5 and collision edge
                                    // 2.4, the point 1.9 lies behind x, so the tool stays at 2.0.
                                    double nextX = map.xEdgeForIndex(nextCollisionIndex) - map.getResolution();
                                    if (nextX <= x) {
                                        nextX = x;
                                    }
                            double[] jump = ToolpathUtilities.rotatePointForAxis(axis,
                                    new double[]{nextX, y, passZ}, -angleDeg);
                            if (prev != null) {
                                addSegmentLimited(data, prev, jump, angleDeg, true);
                            }
                            prev = jump;
                            // Resuming at the collision index makes the next iteration handle that
                            // edge as a collision and lift there.
                            xIndex = nextCollisionIndex;
                            lastXIndex = xIndex;
                            continue;
                        }
                        {
                            // With no collision left in the row, one straight cut finishes the row
                            // at +rowLimit.
                            double endX = rowLimit;
                            double[] end = ToolpathUtilities.rotatePointForAxis(axis,
                                    new double[]{endX, y, passZ}, -angleDeg);
                            if (prev != null) {
                                addSegmentLimited(data, prev, end, angleDeg, true);
                            }
                            prev = end;
                        }
                        // Setting the index past xCount marks the row as closed, so the tail
                        // segment below is skipped.
                        lastXIndex = map.xCount() + 1;
                        break;
                    }

                    // This covers a walk that ran out of edges without the closing cut. An example
                    // is a row that ended inside a lifted collision run, after which the tool
                    // still returns to plane height at +rowLimit.
                    if (lastXIndex < map.xCount()) {
                        double endX = rowLimit;
                        double[] end = ToolpathUtilities.rotatePointForAxis(axis,
                                new double[]{endX, y, passZ}, -angleDeg);
                        if (prev != null) {
                            addSegmentLimited(data, prev, end, angleDeg, true);
                        }
                        prev = end;
                    }

                    if (yIndex + 1 < map.yCount() && prev != null) {
                        double nextY = map.yForIndex(yIndex + 1);
                        double startX = -rowLimit;
                        double[] nextStart = ToolpathUtilities.rotatePointForAxis(axis,
                                new double[]{startX, nextY, passZ}, -angleDeg);
                        // Unlike the clear-row case, this link uses addSafeTransition with the
                        // stock radius, because the tool may stand anywhere along the row when it
                        // ends.
                        addSafeTransition(data, prev, nextStart, angleDeg, angleDeg, stockRadius);
                        carryPrev = nextStart;
                        prev = nextStart;
                    }
                    if (prev != null) {
                        lastPassEnd = prev;
                    }
                }
                if (lastPassEnd != null) {
                    lastPlaneEnd = lastPassEnd;
                }
            }

            // The link to the next orientation targets the first map row of the next angle, at the
            // top plane (passZ = stockRadius). The last orientation gets no outgoing link.
            if (step + 1 < angleSteps && lastPlaneEnd != null) {
                double nextAngle = angles.get(step + 1);
                HeightMap nextMap = HeightMap.buildHeightMap(vertices, projection.getResolution(),
                        axis, transformSettings, tailOffset, nextAngle, stock);
                if (!nextMap.isEmpty()) {
                    double nextY = nextMap.yForIndex(0);
                    double nextRowLimit = nextMap.xEdgeForIndex(nextMap.xCount());
                    double nextPassZ = stockRadius;
                    // Because nextPassZ equals stockRadius, this chord is 0 whenever the stock
                    // radius is positive, so the target X becomes -toolRadius.
                    double nextRadiusAtZ = stockRadius > 0.0 && axis == StrategySlotConfig.RotaryAxis.Y
                            ? Math.sqrt(Math.max(0.0, stockRadius * stockRadius - nextPassZ * nextPassZ))
                            : stockRadius;
                    if (axis == StrategySlotConfig.RotaryAxis.Y && stockRadius > 0.0) {
                        nextRowLimit = nextRadiusAtZ + toolRadius;
                    }
                    double nextStart = -nextRowLimit;
                    double[] nextStartPoint = ToolpathUtilities.rotatePointForAxis(axis,
                            new double[] {nextStart, nextY, nextPassZ}, -nextAngle);
                    addSafeTransition(data, lastPlaneEnd, nextStartPoint, angleDeg, nextAngle, stockRadius);
                }
            }
        }
    }

    /**
     * The pass count covers the full stock diameter plus one. For example, radius 10 and step 3
     * give ceil(20/3) + 1 = 8. A missing radius or step gives a single pass.
     */
    private int computeDepthPassCount(double stockRadius, double depthOfCut) {
        if (stockRadius <= 0.0 || depthOfCut <= 0.0) {
            return 1;
        }
        double total = stockRadius * 2.0;
        return Math.max(1, (int) Math.ceil(total / depthOfCut) + 1);
    }

    /**
     * This scans edges from startIndex using the same chord filter and clearance test as the main
     * walk. It returns the first edge whose clearance exceeds passZ, or -1. The approachAllowance
     * argument is not read.
     */
    private int findNextCollisionIndex(HeightMap map, int yIndex, int startIndex, double passZ,
                                       double approachAllowance, double rowLimit,
                                       StrategySlotConfig.RotaryAxis axis,
                                       double stockRadius, double tipRadius,
                                       double allowance, BitSetting bitSetting) {
        int maxIndex = map.xCount();
        for (int xIndex = startIndex; xIndex <= maxIndex; xIndex++) {
            double x = map.xEdgeForIndex(xIndex);
            if (axis == StrategySlotConfig.RotaryAxis.Y
                    && stockRadius > 0.0
                    && Math.abs(x) > rowLimit) {
                continue;
            }
            double targetZ = toolClearanceZ(map, Math.min(xIndex, map.xCount() - 1),
                    yIndex, tipRadius, allowance, bitSetting);
            double safeZ = Double.isNaN(targetZ) ? 0.0 : Math.max(0.0, ToolpathUtilities.clampDepth(targetZ, stockRadius));
            if (safeZ > passZ) {
                return xIndex;
            }
        }
        return -1;
    }

    /**
     * Returns the highest required tool height over the footprint, which is every sample within
     * tipRadius of the cell centre. Each sample adds the allowance and subtracts the profile offset at its
     * distance. The result is NaN when the map is null or no sample in reach has data.
     */
    private double toolClearanceZ(HeightMap map, int xIndex, int yIndex,
                                  double tipRadius, double allowance, BitSetting bitSetting) {
        if (map == null) {
            return Double.NaN;
        }
        // A zero-radius tip reduces to the single cell's height plus the allowance.
        if (tipRadius <= 0.0) {
            double z = map.maxZAt(xIndex, yIndex);
            return Double.isNaN(z) ? Double.NaN : z + allowance;
        }
        double resolution = map.getResolution();
        // The scan window's half-width in cells, with the divisor guarded against a zero
        // resolution. A tip radius of 3 at resolution 1 gives 3 cells, a 7×7 window trimmed to the
        // map bounds.
        int radiusCells = (int) Math.ceil(tipRadius / Math.max(resolution, 1.0e-9));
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
     * Returns the profile height of the tool at a horizontal distance from its axis, with the
     * distance capped at the tip radius. A flat end always gives 0, and so does a null bit or a
     * zero distance.
     */
    private double toolOffsetAtDistance(BitSetting bitSetting, double tipRadius, double distance) {
        if (distance <= 0.0) {
            return 0.0;
        }
        double clamped = Math.min(distance, tipRadius);
        if (bitSetting == null) {
            return 0.0;
        }
        return switch (bitSetting.getType()) {
            case FLAT_END -> 0.0;
            // This is the spherical cap height. For tip radius 3 and distance 3 it gives 3. At
            // distance 0 the earlier guard returns 0.
            case BALL_NOSE -> tipRadius - Math.sqrt(Math.max(0.0, tipRadius * tipRadius - clamped * clamped));
            case V_BIT -> {
                double angleRad = Math.toRadians(bitSetting.getAngleDeg());
                // A V angle that is effectively zero is treated as having no profile, so the V
                // profile is never consulted for it.
                if (angleRad <= 1.0e-6) {
                    yield 0.0;
                }
                yield bitSetting.vBitProfile().heightAtRadius(clamped);
            }
        };
    }

}
