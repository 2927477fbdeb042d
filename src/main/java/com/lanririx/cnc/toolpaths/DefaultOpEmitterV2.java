/*
 * Converts each planned operation into an iterator of emit results: tool positions, segment
 * boundaries, a refinement request or an empty marker. Simple moves copy the last position from
 * the execution context and change one coordinate. The two raster operations sample lines, split
 * them into spans that do or do not meet remaining material, and wrap each cutting span in lift,
 * traverse, approach and micro-lift moves. Remaining material is judged from a voxel grid through
 * height maps built in a rotated tool view; for indexed strategies a per-angle map is carved as
 * cuts are planned, so later passes see the stock as removed. Instance fields carry a row counter,
 * a pass counter and single-entry caches between calls, so results depend on the order in which
 * operations are fed in.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.geom.HeightMap;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.ui.ToolpathUtilities;
import com.lanririx.cnc.ui.VoxelProjection;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.ToolpathRemoval;
import com.lanririx.cnc.voxels.VoxelConsumer;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/**
 * Stateful emitter: rasterRowIndex, rasterPassIndex and the cached height map and tool mask are
 * instance fields changed without synchronization, so each call can influence later calls on the
 * same instance.
 */
public class DefaultOpEmitterV2 implements OpEmitterV2 {
    /**
     * Counts XZ raster rows that asked for zig-zag; its parity decides whether the next such row's
     * X samples are reversed.
     */
    private int rasterRowIndex = 0;
    /**
     * Counts RASTER_XY_AT_ANGLE calls on this instance; it is read only by the debug export at the
     * end of emitRasterXYAtAngle.
     */
    private int rasterPassIndex = 0;
    /**
     * Cell size in mm of the rest height map cached by getRestHeightMap, and the fallback when the
     * voxel grid reports no positive resolution.
     */
    private static final double HEIGHT_MAP_RES_MM = 0.1;
    /**
     * Extra clearance in mm that canSkipSegment adds on top of the sampled height plus tool
     * radius.
     */
    private static final double HEIGHT_MAP_MARGIN_MM = 0.05;
    /**
     * Margins in mm passed to HeightMap.optimalSafeHeight; the vertical one is also added to the
     * stock radius in resolveSafeZ.
     */
    static final double SAFE_HEIGHT_RADIAL_MARGIN_MM = 5.0;
    static final double SAFE_HEIGHT_VERTICAL_MARGIN_MM = 5.0;
    private static final AtomicBoolean DEBUG_REST_HEIGHTMAP_EXPORTED = new AtomicBoolean(false);
    private static final AtomicBoolean DEBUG_REST_HEIGHTMAP_90_EXPORTED = new AtomicBoolean(false);
    private static final AtomicBoolean DEBUG_REST_HEIGHTMAP_WRITE_EXPORTED = new AtomicBoolean(false);
    /**
     * Single-entry cache for getRestHeightMap: the map is rebuilt when the requested angle differs
     * from cachedHeightAngle by more than 1e-6, and a null cachedRestHeightMap forces the first
     * build.
     */
    private double cachedHeightAngle = Double.NaN;
    private HeightMap cachedRestHeightMap;
    /**
     * Single-entry cache for getToolMask, reused while both the geometry key string and the map
     * resolution match.
     */
    private ToolMask cachedToolMask;
    private double cachedToolMaskResolution = Double.NaN;
    private String cachedToolMaskKey;

    /**
     * Dispatches on the operation type; a null op yields an empty iterator, and every handler
     * returns at least one result.
     */
    @Override
    public Iterator<EmitResultV2> emit(OpV2 op, ExecContextV2 exec) {
        if (op == null) {
            return Collections.emptyIterator();
        }
        return switch (op.getType()) {
            case COMMENT -> emitComment(op, exec);
            case TOOL_CHANGE -> emitToolChange(op, exec);
            case MOVE_SAFE -> emitMoveSafe(op, exec);
            case RETRACT -> emitRetract(op, exec);
            case ROTATE_AXIS -> emitRotate(op, exec);
            case MOVE_Y -> emitMoveY(op, exec);
            case MOVE_XY -> emitMoveXY(op, exec);
            case APPROACH_TO_Z -> emitApproachToZ(op, exec);
            case RASTER_XY_AT_ANGLE -> emitRasterXYAtAngle(op, exec);
            case RASTER_XZ_AT_Y -> emitRasterXZAtY(op, exec);
        };
    }

    /**
     * Comments produce no motion; one empty result is returned, matching the other handlers, which
     * never return an empty iterator for a non-null op.
     */
    private Iterator<EmitResultV2> emitComment(OpV2 op, ExecContextV2 exec) {
        return List.of(EmitResultV2.empty()).iterator();
    }

    /**
     * Lifts straight up to the stock clearance height (stock radius plus 5 mm) at the current X, Y
     * and rotation as a non-cutting move; unlike emitMoveSafe it emits the move even when the tool
     * is already at that height.
     */
    private Iterator<EmitResultV2> emitToolChange(OpV2 op, ExecContextV2 exec) {
        double zSafe = resolveSafeZ(exec);
        ToolPosition p = createPosition(
            exec.getLastPos().x,
            exec.getLastPos().y,
            zSafe,
            exec.getLastPos().axisRot,
            false,
            10
        );
        return List.of(posResult(p)).iterator();
    }

    /**
     * An explicit numeric "z" parameter overrides the stock-based height; any other parameter type
     * is ignored by resolveDoubleParam.
     */
    private Iterator<EmitResultV2> emitMoveSafe(OpV2 op, ExecContextV2 exec) {
        double zSafe = resolveDoubleParam(op, "z", resolveSafeZ(exec));
        // Already within 1e-9 of the target height: an empty result is returned instead of a
        // zero-length move.
        if (Math.abs(exec.getLastPos().z - zSafe) <= 1e-9) {
            return List.of(EmitResultV2.empty()).iterator();
        }
        ToolPosition p = createPosition(
            exec.getLastPos().x,
            exec.getLastPos().y,
            zSafe,
            exec.getLastPos().axisRot,
            false,
            11
        );
        return List.of(posResult(p)).iterator();
    }

    /**
     * Retracts vertically at the current X and Y. Without an explicit numeric "z", the height
     * comes from the height map over this single point and is capped by the stock-based fallback.
     */
    private Iterator<EmitResultV2> emitRetract(OpV2 op, ExecContextV2 exec) {
        PlanningContextV2 ctx = exec.getPlanningContext();
        double fallbackZ = resolveSafeZ(exec);
        Object explicitZ = op.getParam("z");
        double zSafe;
        if (explicitZ instanceof Number) {
            zSafe = ((Number) explicitZ).doubleValue();
        } else {
            double posX = exec.getLastPos().x;
            double posY = exec.getLastPos().y;
            double angle = exec.getLastPos().axisRot;
            // Start and end of the travel are the same point, so the height map only has to clear
            // the spot where the tool already is; with fallback 30 and a map result of 18 the
            // retract goes to 18.
            zSafe = resolveOptimalTravelZ(posX, posY, posX, posY, angle,
                ctx, fallbackZ);
        }
        if (Math.abs(exec.getLastPos().z - zSafe) <= 1e-9) {
            return List.of(EmitResultV2.empty()).iterator();
        }
        ToolPosition p = createPosition(
            exec.getLastPos().x,
            exec.getLastPos().y,
            zSafe,
            exec.getLastPos().axisRot,
            false,
            12
        );
        return List.of(posResult(p)).iterator();
    }

    /**
     * Changes only the rotary angle; X, Y and Z stay at the last position and no retract is added
     * here.
     */
    private Iterator<EmitResultV2> emitRotate(OpV2 op, ExecContextV2 exec) {
        double angle = resolveDoubleParam(op, "angle", exec.getLastPos().axisRot);
        ToolPosition p = createPosition(
            exec.getLastPos().x,
            exec.getLastPos().y,
            exec.getLastPos().z,
            angle,
            false,
            13
        );
        return List.of(posResult(p)).iterator();
    }

    /**
     * Moves only Y at the current height and rotation; a missing or non-numeric "y" repeats the
     * current Y.
     */
    private Iterator<EmitResultV2> emitMoveY(OpV2 op, ExecContextV2 exec) {
        double y = resolveDoubleParam(op, "y", exec.getLastPos().y);
        ToolPosition p = createPosition(
            exec.getLastPos().x,
            y,
            exec.getLastPos().z,
            exec.getLastPos().axisRot,
            false,
            14
        );
        return List.of(posResult(p)).iterator();
    }

    /**
     * Moves X and Y together at the current height; each missing coordinate keeps its last value.
     */
    private Iterator<EmitResultV2> emitMoveXY(OpV2 op, ExecContextV2 exec) {
        double x = resolveDoubleParam(op, "x", exec.getLastPos().x);
        double y = resolveDoubleParam(op, "y", exec.getLastPos().y);
        ToolPosition p = createPosition(
            x,
            y,
            exec.getLastPos().z,
            exec.getLastPos().axisRot,
            false,
            15
        );
        return List.of(posResult(p)).iterator();
    }

    /**
     * Vertical move to the requested Z, flagged non-cutting even when it goes down into the stock.
     */
    private Iterator<EmitResultV2> emitApproachToZ(OpV2 op, ExecContextV2 exec) {
        double z = resolveDoubleParam(op, "z", exec.getLastPos().z);
        ToolPosition p = createPosition(
            exec.getLastPos().x,
            exec.getLastPos().y,
            z,
            exec.getLastPos().axisRot,
            false,
            16
        );
        return List.of(posResult(p)).iterator();
    }

    /**
     * Rasters a rectangle at one fixed rotation and depth: each line is sampled and split into
     * spans with and without rest material, and only cut spans produce motion. lastPos starts at
     * the context's last position and is advanced after every emitted move, so each transition is
     * planned from where the tool actually ends up.
     */
    private Iterator<EmitResultV2> emitRasterXYAtAngle(OpV2 op, ExecContextV2 exec) {
        PlanningContextV2 ctx = exec.getPlanningContext();
        double angle = resolveDoubleParam(op, "angle", exec.getLastPos().axisRot);
        // Incremented once per call, before any early return, so it counts calls rather than
        // passes that emitted motion.
        rasterPassIndex++;
        // Each parameter falls back to a planning-context default; "bounds" and "direction" also
        // accept the alternate keys "boundsXY" and "dir".
        Bounds2DV2 bounds = resolveBounds(op.getParam("bounds"), op.getParam("boundsXY"));
        double stepover = resolveDoubleParam(op, "stepover", resolveStepover(ctx));
        double targetZ = resolveDoubleParam(op, "targetZ", exec.getLastPos().z);
        RasterDirectionV2 dir = resolveDirection(op.getParam("direction"), op.getParam("dir"));
        double pitch = resolveDoubleParam(op, "samplePitch", resolveSamplePitch(ctx));
        boolean zigZag = resolveBooleanParam(op, "zigZag", true);
        double travelZ = resolveDoubleParam(op, "travelZ", resolveSafeZ(exec));
        double microLift = resolveDoubleParam(op, "microLift", resolveMicroLift(ctx));
        // With zigZag on, line direction alternates so the end of one line lies near the start of
        // the next.
        List<Line2DV2> lines = buildRasterLinesXY(bounds, stepover, dir, zigZag);
        if (lines.isEmpty()) {
            return List.of(EmitResultV2.empty()).iterator();
        }
        // Capacity guess of eight results per line, at least 16; it only affects allocation.
        int estimatedResults = Math.max(16, lines.size() * 8);
        List<EmitResultV2> results = new ArrayList<>(estimatedResults);
        ToolPosition lastPos = exec.getLastPos();
        for (Line2DV2 line : lines) {
            List<Vec2V2> samples = sampleLine2D(line, pitch);
            // Spans keep sample order and alternate between cut and non-cut; a non-cut span
            // carries no motion here.
            List<XYSpanV2> spans = segmentByRestMaterial_XY(samples, angle, targetZ, ctx);
            // Only the first cut span of a line may use the short stepover move; later gaps on the
            // same line always lift.
            boolean firstSpanOnLine = true;
            for (XYSpanV2 span : spans) {
                if (span.isCutSpan) {
                    Vec2V2 start = span.points.get(0);
                    // With no previous position there is nothing to link from, so the span starts
                    // directly with its plunge.
                    if (lastPos != null) {
                        double dx = start.x - lastPos.x;
                        double dy = start.y - lastPos.y;
                        double transitionDist = Math.sqrt(dx * dx + dy * dy);
                        // Example: stepover 1.0, the previous line ended at (10, 0) and this line
                        // starts at (10, 1); the distance of 1.0 is at most 2.0, so the tool
                        // slides across at cutting depth. A first span that starts at (4, 1) is
                        // 6.0 away and takes the lift route instead.
                        boolean shortStepover = zigZag && firstSpanOnLine
                            && transitionDist <= stepover * 2.0;
                        if (shortStepover) {
                            // Short stepover transition: hold Z, single move
                            ToolPosition stepoverCut = createWorldPosition(
                                start.x, start.y, targetZ,
                                angle, true, 20
                            );
                            results.add(posResult(stepoverCut));
                            lastPos = stepoverCut;
                        } else if (zigZag) {
                            // Normal Z-up/translate/Z-down transition
                            double localTravelZ = resolveOptimalTravelZ(
                                lastPos.x, lastPos.y, start.x, start.y,
                                angle, ctx, travelZ);
                            // The travel height is the height-map clearance along the straight
                            // path from lastPos to the span start, never above travelZ; the lift
                            // is skipped when lastPos is already at that height, so no zero-length
                            // move is emitted.
                            if (Math.abs(lastPos.z - localTravelZ) > 1e-9) {
                                ToolPosition liftUp = createPosition(
                                    lastPos.x, lastPos.y, localTravelZ,
                                    angle, false, 21
                                );
                                results.add(posResult(liftUp));
                                lastPos = liftUp;
                            }
                            ToolPosition traverse = createPosition(
                                start.x, start.y, localTravelZ,
                                angle, false, 22
                            );
                            results.add(posResult(traverse));
                            lastPos = traverse;
                            // Stops microLift above the cut depth, so the plunge to targetZ that
                            // follows is short.
                            ToolPosition approach = createPosition(
                                start.x, start.y, targetZ + microLift,
                                angle, false, 23
                            );
                            results.add(posResult(approach));
                            lastPos = approach;
                        } else {
                            // Non-zigzag: Z-up + traverse + Z-down
                            double localTravelZ = resolveOptimalTravelZ(
                                lastPos.x, lastPos.y, start.x, start.y,
                                angle, ctx, travelZ);
                            // Same lift, traverse and approach sequence as the zig-zag branch;
                            // only the origin tags differ.
                            if (Math.abs(lastPos.z - localTravelZ) > 1e-9) {
                                ToolPosition liftUp = createPosition(
                                    lastPos.x, lastPos.y, localTravelZ,
                                    angle, false, 24
                                );
                                results.add(posResult(liftUp));
                                lastPos = liftUp;
                            }
                            ToolPosition traverse = createPosition(
                                start.x, start.y, localTravelZ,
                                angle, false, 25
                            );
                            results.add(posResult(traverse));
                            lastPos = traverse;
                            ToolPosition approach = createPosition(
                                start.x, start.y, targetZ + microLift,
                                angle, false, 26
                            );
                            results.add(posResult(approach));
                            lastPos = approach;
                        }
                    }
                    // Plunge to cut depth at the span start as a cutting move; the loop below
                    // emits the start point again before continuing along the span.
                    ToolPosition cutStart = createWorldPosition(
                        start.x, start.y, targetZ,
                        angle, true, 27
                    );
                    results.add(posResult(cutStart));
                    lastPos = cutStart;
                    ToolPosition prev = createWorldPosition(
                        start.x, start.y, targetZ,
                        angle, true, 28
                    );
                    // Every span point becomes a cutting move at the same targetZ; the height is
                    // not varied along the span.
                    for (Vec2V2 pt : span.points) {
                        ToolPosition p = createWorldPosition(
                            pt.x, pt.y, targetZ,
                            angle, true, 28
                        );
                        results.add(posResult(p));
                        prev = p;
                        lastPos = p;
                    }
                    // After the last point the tool rises microLift above the cut depth, so the
                    // next transition starts clear of the floor just cut.
                    ToolPosition lift = createPosition(
                        prev.x, prev.y, prev.z + microLift,
                        angle, false, 29
                    );
                    results.add(posResult(lift));
                    lastPos = lift;
                    // A boundary result closes the cut span; firstSpanOnLine is cleared so later
                    // spans on this line take the lift route.
                    results.add(boundaryResult());
                    firstSpanOnLine = false;
                } else {
                    // Non-cut spans emit only a boundary and leave lastPos unchanged, so the next
                    // cut span's transition starts from the end of the previous cut.
                    results.add(boundaryResult());
                }
            }
        }
        // DEBUG: export heightmap at pass 8, angle 0
        if (rasterPassIndex == 8 && Math.abs(angle) < 0.001) {
            // Writes out the height map that the travel-height logic would use at this angle, and
            // prints its extent and a sample row to standard output.
            HeightMap debugMap = resolveHeightMapForSafeHeight(ctx, angle);
            if (debugMap != null && !debugMap.isEmpty()) {
                exportRestHeightMap(debugMap,
                    "DEBUG-heightmap-pass" + rasterPassIndex + "-angle0.png", angle);
                System.out.println("[DEBUG] Exported heightmap at pass " + rasterPassIndex +
                    " angle=" + angle + " grid=" + debugMap.xCount() + "x" + debugMap.yCount() +
                    " xRange=[" + debugMap.getMinX() + ".." + debugMap.getMaxX() +
                    "] yRange=[" + debugMap.getMinY() + ".." + debugMap.getMaxY() + "]");
                // Print a few Z values along center row
                int yCenterIdx = debugMap.yCount() / 2;
                StringBuilder sb = new StringBuilder("[DEBUG] Center row Z values: ");
                // Prints about 20 evenly strided samples across the centre row; step is at least
                // 1, so narrow maps still advance.
                int step = Math.max(1, debugMap.xCount() / 20);
                for (int xi = 0; xi < debugMap.xCount(); xi += step) {
                    double z = debugMap.maxZAt(xi, yCenterIdx);
                    sb.append(String.format(Locale.ROOT, "x%d=%.2f ", xi, z));
                }
                System.out.println(sb.toString().trim());
            } else {
                System.out.println("[DEBUG] Pass " + rasterPassIndex + " angle=0: heightmap is null or empty!");
            }
        }
        // A trailing empty result follows every raster, including rasters that had no cut spans.
        results.add(EmitResultV2.empty());
        return results.iterator();
    }

    /**
     * Rasters one row along X at fixed Y, angle and depth. Rotation and Y are first aligned with
     * separate non-cutting moves, each skipped when already within 1e-9; then the row is sampled,
     * split into spans, and each span is emitted with travel and plunge moves at travelZ.
     */
    private Iterator<EmitResultV2> emitRasterXZAtY(OpV2 op, ExecContextV2 exec) {
        PlanningContextV2 ctx = exec.getPlanningContext();
        double angle = resolveDoubleParam(op, "angle", exec.getLastPos().axisRot);
        double y = resolveDoubleParam(op, "y", exec.getLastPos().y);
        double xMin = resolveDoubleParam(op, "xMin",  exec.getLastPos().x);
        double xMax = resolveDoubleParam(op, "xMax",  exec.getLastPos().x);
        double targetZ = resolveDoubleParam(op, "targetZ", exec.getLastPos().z);
        double pitchX = resolveDoubleParam(op, "samplePitchX", resolveSamplePitch(ctx));
        boolean zigZag = resolveBooleanParam(op, "zigZag", true);
        double travelZ = resolveDoubleParam(op, "travelZ", resolveSafeZ(exec));
        double microLift = resolveDoubleParam(op, "microLift", resolveMicroLift(ctx));
        List<EmitResultV2> results = new ArrayList<>(64);
        // The rotate and Y moves keep the last X and Z, so the tool is not lifted before them.
        if (Math.abs(exec.getLastPos().axisRot - angle) > 1e-9) {
            results.add(posResult(
                createPosition(exec.getLastPos().x, exec.getLastPos().y, exec.getLastPos().z,
                    angle, false, 30)
            ));
        }
        if (Math.abs(exec.getLastPos().y - y) > 1e-9) {
            results.add(posResult(
                createPosition(exec.getLastPos().x, y, exec.getLastPos().z,
                    angle, false, 31)
            ));
        }
        // Optional "validateYStep" map with numeric "y0" and "y1"; when needsYRefinement agrees,
        // the row is replaced by a refinement result and no cut moves are emitted, though the
        // rotate and Y moves above are kept.
        if (op.getParam("validateYStep") instanceof Map<?, ?> validateMap) {
            Object y0Obj = validateMap.get("y0");
            Object y1Obj = validateMap.get("y1");
            if (y0Obj instanceof Number y0Num && y1Obj instanceof Number y1Num) {
                if (needsYRefinement(ctx, angle, y0Num.doubleValue(), y1Num.doubleValue())) {
                    List<OpV2> refinedOps = refineYOpsForRaster(op, y0Num.doubleValue(), y1Num.doubleValue());
                    results.add(refineResult(refinedOps));
                    return results.iterator();
                }
            }
        }
        // A row count is used up only when zigZag is on, because && skips shouldReverseThisRow
        // otherwise; rows without zig-zag do not shift the alternation.
        List<Double> xs = sampleRange(xMin, xMax, pitchX, zigZag && shouldReverseThisRow());
        // Spans keep sample order, so after a reversal the first X of a span is the one the tool
        // reaches first.
        List<XZSpanV2> spans = segmentByRestMaterial_XZ(xs, angle, y, targetZ, ctx);
        for (XZSpanV2 span : spans) {
            // Each cut span moves to travelZ above its first X, plunges, cuts through its X values
            // and then lifts by microLift.
            if (span.isCutSpan) {
                double xStart = span.xs.get(0);
                // Only the X and Y of travelBase are used; the move itself is made at travelZ
                // above the span start.
                ToolPosition travelBase = createWorldPosition(
                    xStart, y, targetZ,
                    angle, false, 32
                );
                results.add(posResult(createPosition(
                    travelBase.x, travelBase.y, travelZ,
                    angle, false, 32
                )));
                // Plunge from travelZ to targetZ as a cutting move; the loop below emits the start
                // X again.
                results.add(posResult(createWorldPosition(
                    xStart, y, targetZ,
                    angle, true, 33
                )));
                ToolPosition prev = createWorldPosition(
                    xStart, y, targetZ,
                    angle, true, 34
                );
                for (double x : span.xs) {
                    ToolPosition p = createWorldPosition(
                        x, y, targetZ,
                        angle, true, 34
                    );
                    results.add(posResult(p));
                    prev = p;
                }
                // Micro-lift after the last X, as in the XY raster.
                results.add(posResult(createPosition(
                    prev.x, prev.y, prev.z + microLift,
                    angle, false, 35
                )));
                results.add(boundaryResult());
            } else {
                // Non-cut span: the tool goes to travelZ above its last X, which sits next to
                // where the following span begins, and a boundary is marked.
                double xEnd = span.xs.get(span.xs.size() - 1);
                ToolPosition travelBase = createWorldPosition(
                    xEnd, y, targetZ,
                    angle, false, 36
                );
                results.add(posResult(createPosition(
                    travelBase.x, travelBase.y, travelZ,
                    angle, false, 36
                )));
                results.add(boundaryResult());
            }
        }
        // Trailing empty result, as in the XY raster.
        results.add(EmitResultV2.empty());
        return results.iterator();
    }

    /**
     * Thin wrappers over the EmitResultV2 factories, used by every handler.
     */
    private EmitResultV2 posResult(ToolPosition p) {
        return EmitResultV2.position(p);
    }

    private EmitResultV2 refineResult(List<OpV2> ops) {
        return EmitResultV2.refinement(ops);
    }

    private EmitResultV2 boundaryResult() {
        return EmitResultV2.segmentBoundary();
    }

    /**
     * Builds parallel raster lines covering the bounds at stepover spacing: ALONG_Y gives lines of
     * constant X, and any other direction gives lines of constant Y. The loop adds 1e-9 to the
     * upper bound so floating-point drift does not drop the last line; X from 0 to 2 with stepover
     * 1 gives lines at 0, 1 and 2, the middle one running from yMax to yMin under zig-zag.
     */
    private List<Line2DV2> buildRasterLinesXY(Bounds2DV2 bounds, double stepover, RasterDirectionV2 dir, boolean zigZag) {
        if (bounds == null) {
            return List.of();
        }
        // A stepover of zero or less is raised to 1e-6 so the loops always advance.
        double step = Math.max(stepover, 1e-6);
        List<Line2DV2> lines = new ArrayList<>();
        int lineIndex = 0;
        if (dir == RasterDirectionV2.ALONG_Y) {
            for (double x = bounds.xMin; x <= bounds.xMax + 1e-9; x += step) {
                Vec2V2 a = new Vec2V2(x, bounds.yMin);
                Vec2V2 b = new Vec2V2(x, bounds.yMax);
                if (zigZag && (lineIndex % 2 == 1)) {
                    lines.add(new Line2DV2(b, a));
                } else {
                    lines.add(new Line2DV2(a, b));
                }
                lineIndex++;
            }
        } else {
            for (double y = bounds.yMin; y <= bounds.yMax + 1e-9; y += step) {
                Vec2V2 a = new Vec2V2(bounds.xMin, y);
                Vec2V2 b = new Vec2V2(bounds.xMax, y);
                if (zigZag && (lineIndex % 2 == 1)) {
                    lines.add(new Line2DV2(b, a));
                } else {
                    lines.add(new Line2DV2(a, b));
                }
                lineIndex++;
            }
        }
        return lines;
    }

    /**
     * Samples a line evenly from start to end inclusive, with spacing no larger than pitch: length
     * 10 and pitch 3 give ceil(10/3) = 4 steps of 2.5 mm and 5 points. A zero-length line still
     * yields two identical points, because steps is at least 1.
     */
    private List<Vec2V2> sampleLine2D(Line2DV2 line, double pitch) {
        if (line == null) {
            return List.of();
        }
        double dx = line.end.x - line.start.x;
        double dy = line.end.y - line.start.y;
        double length = Math.hypot(dx, dy);
        double step = Math.max(pitch, 1e-6);
        int steps = (int) Math.max(1, Math.ceil(length / step));
        List<Vec2V2> samples = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0.0 : (double) i / (double) steps;
            samples.add(new Vec2V2(line.start.x + dx * t, line.start.y + dy * t));
        }
        return samples;
    }

    /**
     * Splits sampled points into cut and non-cut spans using the voxel rest state. Each segment
     * between neighbours is first tested cheaply against the cached rest height map, and the voxel
     * intersection test runs only when that cannot rule out contact. A null ctx or rest state, or
     * a rest state without removal or grid, throws IllegalArgumentException; an empty sample list
     * returns no spans.
     */
    private List<XYSpanV2> segmentByRestMaterial_XY(List<Vec2V2> samples, double angle, double z, PlanningContextV2 ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("ctx must not be null");
        }
        if (samples == null || samples.isEmpty()) {
            return List.of();
        }
        if (ctx.getRestState() == null) {
            throw new IllegalArgumentException("restState must not be null");
        }
        // Indexed strategies that have an indexed height map state use the carved height map path
        // instead of the voxel grid.
        if (useIndexedHeightMap(ctx)) {
            return segmentByHeightMap_XY(samples, angle, z, ctx);
        }
        HeightMap restMap = getRestHeightMap(ctx, angle);
        double toolRadius = resolveToolRadius(ctx);
        ToolpathRemoval removal = ctx.getRestState().getRemoval();
        SparseVoxelGrid grid = ctx.getRestState().getGrid();
        if (removal == null || grid == null) {
            throw new IllegalArgumentException("restState must provide removal and grid");
        }
        BitGeometry geometry = toBitGeometry(ctx.getTool(), ctx.getConfig());
        int count = samples.size();
        // A single sample has no segment to test and is treated as one cut span.
        if (count == 1) {
            return List.of(new XYSpanV2(true, samples));
        }
        boolean[] cutSegments = new boolean[count - 1];
        for (int i = 0; i < count - 1; i++) {
            Vec2V2 a = samples.get(i);
            Vec2V2 b = samples.get(i + 1);
            // The height map shows the tool above material at both ends, so the segment is marked
            // clear without the costlier voxel test.
            if (canSkipSegment(restMap, a.x, a.y, b.x, b.y, z, toolRadius, angle)) {
                cutSegments[i] = false;
                continue;
            }
            ToolPosition start = createWorldPosition(a.x, a.y, z, angle, true, 28);
            ToolPosition end = createWorldPosition(b.x, b.y, z, angle, true, 28);
            // Otherwise the segment counts as cutting whenever the tool swept along it intersects
            // filled voxels.
            cutSegments[i] = removal.intersectsSegment(grid, start, end, geometry);
        }
        List<XYSpanV2> spans = new ArrayList<>();
        List<Vec2V2> current = new ArrayList<>();
        // Each point takes the flag of the segment that starts at it, and the last point takes the
        // flag of the last segment. Flags [F, T, T, F] over samples s0 to s4 give spans [s0]
        // non-cut, [s1, s2, s3] cut and [s3, s4] non-cut; a cut span also keeps the point where
        // its last cutting segment ends.
        boolean currentCut = cutSegments[0];
        current.add(samples.get(0));
        for (int i = 1; i < count; i++) {
            boolean cut = (i == count - 1) ? cutSegments[count - 2] : cutSegments[i];
            if (cut != currentCut) {
                if (currentCut) {
                    current.add(samples.get(i));
                }
                spans.add(new XYSpanV2(currentCut, current));
                current = new ArrayList<>();
                currentCut = cut;
            }
            current.add(samples.get(i));
        }
        if (!current.isEmpty()) {
            spans.add(new XYSpanV2(currentCut, current));
        }
        return spans;
    }

    /**
     * Segments samples against an indexed height map that is carved as cuts are planned. A sample
     * is checked in detail only when the base map shows potential stock near it; the entry into a
     * cut is located between samples at map resolution, and every sample inside a cut carves the
     * current map, so later rasters at the same angle see that material as removed.
     */
    private List<XYSpanV2> segmentByHeightMap_XY(List<Vec2V2> samples, double angle, double z, PlanningContextV2 ctx) {
        IndexedHeightMapState state = ctx.getIndexedHeightMapState();
        // Without usable state, maps or geometry the method falls back to one cut span covering
        // the whole line.
        if (state == null) {
            return List.of(new XYSpanV2(true, samples));
        }
        // First use of a new angle: the rest height map is built at grid resolution for both
        // reading and writing, and copies are handed to the state, the current map starting as a
        // copy of the write map. The read copy is also exported as the before image.
        if (!state.isActiveForAngle(angle)) {
            HeightMap baseRead = buildRestHeightMap(ctx, angle, resolveReadHeightMapResolution(ctx));
            if (baseRead == null || baseRead.isEmpty()) {
                return List.of(new XYSpanV2(true, samples));
            }
            HeightMap baseWrite = buildRestHeightMap(ctx, angle, resolveWriteHeightMapResolution(ctx));
            if (baseWrite == null || baseWrite.isEmpty()) {
                return List.of(new XYSpanV2(true, samples));
            }
            HeightMap baseReadCopy = HeightMap.copyOf(baseRead);
            HeightMap baseWriteCopy = HeightMap.copyOf(baseWrite);
            HeightMap currentWriteCopy = HeightMap.copyOf(baseWrite);
            state.beginAngle(angle, baseReadCopy, baseWriteCopy, currentWriteCopy);
            exportRestHeightMap(baseReadCopy, buildIndexedHeightmapName(angle, "before"), angle);
        }
        // The base map gives the coarse stock test; the current map holds the carving done by
        // earlier cuts at this angle.
        HeightMap baseMap = state.getBaseMap();
        HeightMap currentMap = state.getCurrentMap();
        if (baseMap == null || baseMap.isEmpty() || currentMap == null || currentMap.isEmpty()) {
            return List.of(new XYSpanV2(true, samples));
        }
        BitGeometry geometry = toBitGeometry(ctx.getTool(), ctx.getConfig());
        if (geometry == null) {
            return List.of(new XYSpanV2(true, samples));
        }
        // The coarse stock test uses the largest radius of the bit, with a negative value treated
        // as zero.
        double toolRadius = Math.max(0.0, geometry.getMaxRadiusMm());
        List<XYSpanV2> spans = new ArrayList<>();
        List<Vec2V2> current = new ArrayList<>();
        boolean inCut = false;
        Vec2V2 prev = samples.get(0);
        current.add(prev);
        for (int i = 1; i < samples.size(); i++) {
            Vec2V2 next = samples.get(i);
            // Outside a cut, the walk advances while the base map shows no stock within the tool
            // radius of the next sample.
            if (!inCut) {
                boolean potential = isPotentialStock(baseMap, next.x, next.y, z, angle, toolRadius);
                if (!potential) {
                    current.add(next);
                    prev = next;
                    continue;
                }
                // Potential stock: the stretch from prev to next is searched in the current map
                // for the first point where the tool would actually remove material.
                Vec2V2 cutPoint = findFirstCutPoint(currentMap, prev, next, z, angle, geometry);
                if (cutPoint == null) {
                    current.add(next);
                    prev = next;
                    continue;
                }
                // The cut point ends the non-cut span and also starts the cut span, so it appears
                // in both; it is not added twice when it equals the last point already held.
                if (!pointsEqual(current.get(current.size() - 1), cutPoint)
                    ) {
                    current.add(cutPoint);
                }
                spans.add(new XYSpanV2(false, current));
                current = new ArrayList<>();
                inCut = true;
                current.add(cutPoint);
                // Carves from the cut point to next, or only at next when the cut point is next
                // itself.
                if (!pointsEqual(cutPoint, next)
                    ) {
                    current.add(next);
                    updateHeightMapForSegment(currentMap, cutPoint, next, z, angle, geometry, ctx);
                } else {
                    applyToolToHeightMap(currentMap, next.x, next.y, z, angle, geometry, ctx);
                }
                prev = next;
                continue;
            }
            // Inside a cut, each new sample is added and the path from prev is carved into the
            // current map before testing for the exit.
            current.add(next);
            updateHeightMapForSegment(currentMap, prev, next, z, angle, geometry, ctx);
            // The exit test uses the base map, not the carved one; next closes the cut span and
            // also starts the new non-cut span.
            boolean potential = isPotentialStock(baseMap, next.x, next.y, z, angle, toolRadius);
            if (!potential) {
                spans.add(new XYSpanV2(true, current));
                current = new ArrayList<>();
                inCut = false;
                current.add(next);
            }
            prev = next;
        }
        // The final span keeps whatever cut state the walk ended in.
        if (!current.isEmpty()) {
            spans.add(new XYSpanV2(inCut, current));
        }
        return spans;
    }

    /**
     * Same voxel-backed segmentation as segmentByRestMaterial_XY, applied to X values along one
     * row at fixed Y; it has no indexed height map branch.
     */
    private List<XZSpanV2> segmentByRestMaterial_XZ(List<Double> xs, double angle, double y, double z, PlanningContextV2 ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("ctx must not be null");
        }
        if (xs == null || xs.isEmpty()) {
            return List.of();
        }
        if (ctx.getRestState() == null) {
            throw new IllegalArgumentException("restState must not be null");
        }
        HeightMap restMap = getRestHeightMap(ctx, angle);
        double toolRadius = resolveToolRadius(ctx);
        ToolpathRemoval removal = ctx.getRestState().getRemoval();
        SparseVoxelGrid grid = ctx.getRestState().getGrid();
        if (removal == null || grid == null) {
            throw new IllegalArgumentException("restState must provide removal and grid");
        }
        BitGeometry geometry = toBitGeometry(ctx.getTool(), ctx.getConfig());
        int count = xs.size();
        if (count == 1) {
            return List.of(new XZSpanV2(true, xs));
        }
        boolean[] cutSegments = new boolean[count - 1];
        for (int i = 0; i < count - 1; i++) {
            double x0 = xs.get(i);
            double x1 = xs.get(i + 1);
            if (canSkipSegment(restMap, x0, y, x1, y, z, toolRadius, angle)) {
                cutSegments[i] = false;
                continue;
            }
            ToolPosition start = createWorldPosition(x0, y, z, angle, true, 34);
            ToolPosition end = createWorldPosition(x1, y, z, angle, true, 34);
            cutSegments[i] = removal.intersectsSegment(grid, start, end, geometry);
        }
        List<XZSpanV2> spans = new ArrayList<>();
        List<Double> current = new ArrayList<>();
        boolean currentCut = cutSegments[0];
        current.add(xs.get(0));
        for (int i = 1; i < count; i++) {
            // Same grouping rule as the XY version: each X takes the flag of the segment it
            // starts, and the last X takes the flag of the last segment.
            boolean cut = (i == count - 1) ? cutSegments[count - 2] : cutSegments[i];
            if (cut != currentCut) {
                if (currentCut) {
                    current.add(xs.get(i));
                }
                spans.add(new XZSpanV2(currentCut, current));
                current = new ArrayList<>();
                currentCut = cut;
            }
            current.add(xs.get(i));
        }
        if (!current.isEmpty()) {
            spans.add(new XZSpanV2(currentCut, current));
        }
        return spans;
    }

    /**
     * Only indexed strategy types with an existing indexed state use the carved height map; a
     * missing config or state returns false.
     */
    private boolean useIndexedHeightMap(PlanningContextV2 ctx) {
        if (ctx == null || ctx.getConfig() == null) {
            return false;
        }
        if (ctx.getIndexedHeightMapState() == null) {
            return false;
        }
        return StrategyType.isIndexed(ctx.getConfig().getStrategyType());
    }

    /**
     * Coarse test for material inside the tool footprint. The point is converted to tool view and
     * the map cells whose centres lie within the tool radius are scanned. A cell counts when its
     * top is above the tool tip and its lowest recorded height is within radius plus one cell of
     * the tip.
     */
    private boolean isPotentialStock(HeightMap map, double x, double y, double targetZ, double angle, double toolRadius) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        double[] toolView = toToolViewFromWorld(x, y, targetZ, angle);
        double stockX = toolView[0];
        double stockY = toolView[1];
        double stockZ = toolView[2];
        double radius = Math.max(0.0, toolRadius);
        double resolution = Math.max(1e-6, map.getResolution());
        // A square window of cells, clamped to the map, encloses the circle; cells outside the
        // circle are skipped below.
        int radiusCells = (int) Math.ceil(radius / resolution);
        int xi = map.xIndexFor(stockX);
        int yi = map.yIndexFor(stockY);
        double radiusSq = radius * radius;
        int xMin = Math.max(0, xi - radiusCells);
        int xMax = Math.min(map.xCount() - 1, xi + radiusCells);
        int yMin = Math.max(0, yi - radiusCells);
        int yMax = Math.min(map.yCount() - 1, yi + radiusCells);
        // Example: tip at 10, radius 3, resolution 0.1. A cell with top 12 and bottom 8 counts (12
        // > 10 and 8 ≤ 13.1); a cell with top 20 and bottom 15 does not, because 15 > 13.1. NaN
        // tops are skipped and NaN bottoms count.
        double threshold = stockZ - 1e-6;
        double minThreshold = stockZ + radius + resolution;
        for (int xIndex = xMin; xIndex <= xMax; xIndex++) {
            double cx = map.xForIndex(xIndex);
            double dx = cx - stockX;
            for (int yIndex = yMin; yIndex <= yMax; yIndex++) {
                double cy = map.yForIndex(yIndex);
                double dy = cy - stockY;
                if (dx * dx + dy * dy > radiusSq) {
                    continue;
                }
                double zMax = map.maxZAt(xIndex, yIndex);
                if (Double.isNaN(zMax) || zMax <= threshold) {
                    continue;
                }
                double zMin = map.minZAt(xIndex, yIndex);
                if (Double.isNaN(zMin) || zMin <= minThreshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks from start to end at map resolution, both ends included, and returns the first point
     * where needsCutExact finds material; it returns null when there is none or any input is null.
     * A 0.35 mm stretch at 0.1 resolution is checked at t = 0, 0.25, 0.5, 0.75 and 1.
     */
    private Vec2V2 findFirstCutPoint(HeightMap map, Vec2V2 start, Vec2V2 end, double targetZ, double angle, BitGeometry geometry) {
        if (map == null || geometry == null || start == null || end == null) {
            return null;
        }
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double length = Math.hypot(dx, dy);
        double step = Math.max(map.getResolution(), 1e-6);
        int steps = (int) Math.max(1, Math.ceil(length / step));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0.0 : (double) i / (double) steps;
            double x = start.x + dx * t;
            double y = start.y + dy * t;
            if (needsCutExact(map, x, y, targetZ, angle, geometry)) {
                return new Vec2V2(x, y);
            }
        }
        return null;
    }

    /**
     * Exact test using the bit's surface profile: each mask cell places the tool surface at tip
     * height plus that cell's offset. A cell needs cutting when its top is above the tool surface
     * minus 1e-3 and its bottom is not more than one cell above that surface.
     */
    private boolean needsCutExact(HeightMap map, double x, double y, double targetZ, double angle, BitGeometry geometry) {
        if (map == null || geometry == null || map.isEmpty()) {
            return false;
        }
        double[] toolView = toToolViewFromWorld(x, y, targetZ, angle);
        double stockX = toolView[0];
        double stockY = toolView[1];
        double stockZ = toolView[2];
        // Mask offsets are counted in map cells, so the mask is built for this map's resolution.
        ToolMask mask = getToolMask(geometry, map.getResolution());
        if (mask == null) {
            return false;
        }
        // Mask cells are offset from the cell under the tool centre; cells that fall outside the
        // map are ignored.
        int xi = map.xIndexFor(stockX);
        int yi = map.yIndexFor(stockY);
        double resolution = Math.max(1e-6, map.getResolution());
        for (ToolMaskCell cell : mask.cells) {
            int xIndex = xi + cell.dx;
            int yIndex = yi + cell.dy;
            if (xIndex < 0 || xIndex >= map.xCount()) {
                continue;
            }
            if (yIndex < 0 || yIndex >= map.yCount()) {
                continue;
            }
            double currentZ = map.maxZAt(xIndex, yIndex);
            if (Double.isNaN(currentZ)) {
                continue;
            }
            // Example: a ball nose of radius 3 with its tip at 10 has its surface at 10.6 in a
            // cell 1.8 mm off centre, so material there must top 10.599 to count.
            double toolSurface = stockZ + cell.offset;
            double tolerance = 1e-3;
            if (!(currentZ > toolSurface - tolerance)) {
                continue;
            }
            double minZ = map.minZAt(xIndex, yIndex);
            // A cell whose material starts more than one cell above the tool surface is not
            // reached by this pass.
            if (!Double.isNaN(minZ) && minZ > toolSurface + resolution) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Carves the tool along a straight segment by stamping it at points no more than one map cell
     * apart, both ends included.
     */
    private void updateHeightMapForSegment(HeightMap map, Vec2V2 start, Vec2V2 end, double targetZ, double angle, BitGeometry geometry, PlanningContextV2 ctx) {
        if (map == null || geometry == null || start == null || end == null) {
            return;
        }
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double length = Math.hypot(dx, dy);
        double step = Math.max(map.getResolution(), 1e-6);
        int steps = (int) Math.max(1, Math.ceil(length / step));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0.0 : (double) i / (double) steps;
            double x = start.x + dx * t;
            double y = start.y + dy * t;
            applyToolToHeightMap(map, x, y, targetZ, angle, geometry, ctx);
        }
    }

    /**
     * Stamps the tool once: every mask cell whose top lies above the tool surface is lowered to
     * that surface. Only maximum heights change, and cells with no recorded material (NaN) stay
     * empty.
     */
    private void applyToolToHeightMap(HeightMap map, double x, double y, double targetZ, double angle, BitGeometry geometry, PlanningContextV2 ctx) {
        if (map == null || geometry == null || map.isEmpty()) {
            return;
        }
        // The depth first goes through StlSafetyFilterV2.clampZToStl, so the carved height can
        // differ from targetZ.
        double clampedZ = StlSafetyFilterV2.clampZToStl(x, y, targetZ, angle, ctx);
        double[] toolView = toToolViewFromWorld(x, y, clampedZ, angle);
        double stockX = toolView[0];
        double stockY = toolView[1];
        double stockZ = toolView[2];
        ToolMask mask = getToolMask(geometry, map.getResolution());
        if (mask == null) {
            return;
        }
        int xi = map.xIndexFor(stockX);
        int yi = map.yIndexFor(stockY);
        for (ToolMaskCell cell : mask.cells) {
            int xIndex = xi + cell.dx;
            int yIndex = yi + cell.dy;
            if (xIndex < 0 || xIndex >= map.xCount()) {
                continue;
            }
            if (yIndex < 0 || yIndex >= map.yCount()) {
                continue;
            }
            double currentZ = map.maxZAt(xIndex, yIndex);
            if (Double.isNaN(currentZ)) {
                continue;
            }
            double toolSurface = stockZ + cell.offset;
            // Heights are only ever lowered: a cell already below the tool surface keeps its
            // height.
            if (toolSurface < currentZ - 1e-9) {
                map.setMaxZ(xIndex, yIndex, toolSurface);
            }
        }
    }

    /**
     * Returns the cached mask while geometry and resolution match; otherwise builds a new one and
     * replaces the cache. Null geometry or a non-positive resolution returns null, which callers
     * treat as nothing to cut or carve.
     */
    private ToolMask getToolMask(BitGeometry geometry, double resolution) {
        if (geometry == null || resolution <= 0.0) {
            return null;
        }
        // The key is built from every geometry value that shapes the mask, formatted with
        // Locale.ROOT so the decimal separator does not vary.
        String key = String.format(Locale.ROOT, "%s-%.6f-%.6f-%.6f-%.6f-%.9f-%s",
            geometry.getType(),
            geometry.getDiameterMm(),
            geometry.getAngleDeg(),
            geometry.getFluteLengthMm(),
            geometry.getCuttingDepthMm(),
            geometry.getTipDiameterMm(),
            geometry.getTipShape());
        if (cachedToolMask != null
            && Math.abs(cachedToolMaskResolution - resolution) < 1e-9
            && key.equals(cachedToolMaskKey)) {
            return cachedToolMask;
        }
        cachedToolMask = ToolMask.build(geometry, resolution, effectiveReachForMap(geometry));
        cachedToolMaskResolution = resolution;
        cachedToolMaskKey = key;
        return cachedToolMask;
    }

    /**
     * Height of the tool surface above its tip at a given radial distance, or NaN when that ring
     * is outside the tool or beyond its reach. Flat end gives 0; ball nose follows the sphere, so
     * radius 3 at radial 1.8 gives 3 − sqrt(9 − 3.24) = 0.6; V-bit uses profileHeight; any other
     * type gives NaN.
     */
    private static double toolSurfaceOffset(BitGeometry geometry, double radial, double reach) {
        double maxRadius = Math.max(0.0, geometry.getMaxRadiusMm());
        if (radial > maxRadius) {
            return Double.NaN;
        }
        double offset;
        switch (geometry.getType()) {
            case FLAT_END -> offset = 0.0;
            case BALL_NOSE -> {
                double r = maxRadius;
                offset = r - Math.sqrt(Math.max(0.0, r * r - radial * radial));
            }
            case V_BIT -> {
                double halfAngle = geometry.getAngleRad() / 2.0;
                // A V-bit with no included angle has no profile, so it produces no offsets.
                if (halfAngle <= 1e-9) {
                    return Double.NaN;
                }
                offset = geometry.profileHeight(radial);
            }
            default -> offset = Double.NaN;
        }
        // Rings whose surface sits higher than reach are left out of the mask.
        if (offset > reach) {
            return Double.NaN;
        }
        return offset;
    }

    /**
     * Vertical reach that limits mask offsets: the larger of flute length and cutting depth, and
     * for a V-bit with a positive angle at least the height given by bodyStartHeight.
     */
    private double effectiveReachForMap(BitGeometry geometry) {
        double fluteLength = Math.max(0.0, geometry.getFluteLengthMm());
        double cuttingDepth = Math.max(0.0, geometry.getCuttingDepthMm());
        double reach = Math.max(fluteLength, cuttingDepth);
        if (geometry.getType() == BitGeometry.Type.V_BIT) {
            double angle = geometry.getAngleRad();
            if (angle > 0.0) {
                double vHeight = geometry.bodyStartHeight();
                reach = Math.max(reach, vHeight);
            }
        }
        return Math.max(0.0, reach);
    }

    /**
     * Two points are equal when both coordinates differ by less than 1e-9; null never equals
     * anything.
     */
    private boolean pointsEqual(Vec2V2 a, Vec2V2 b) {
        if (a == null || b == null) {
            return false;
        }
        return Math.abs(a.x - b.x) < 1e-9 && Math.abs(a.y - b.y) < 1e-9;
    }

    /**
     * One stamp cell: its offset from the centre cell, in cells, and the tool surface height above
     * the tip there.
     */
    private static final class ToolMaskCell {
        private final int dx;
        private final int dy;
        private final double offset;

        private ToolMaskCell(int dx, int dy, double offset) {
            this.dx = dx;
            this.dy = dy;
            this.offset = offset;
        }
    }

    /**
     * Precomputed footprint of the bit on a height map grid at one resolution.
     */
    private static final class ToolMask {
        private final List<ToolMaskCell> cells;

        private ToolMask(List<ToolMaskCell> cells) {
            this.cells = cells;
        }

        /**
         * Scans a square of (2n + 1)² cells with n = ceil(maxRadius / resolution) and keeps the
         * cells within the radius (plus 1e-9) that have a finite offset. Radius 0.25 at resolution
         * 0.1 gives n = 3 and 49 candidates; cell (2, 1) at 0.224 is kept and cell (3, 0) at 0.3
         * is dropped.
         */
        private static ToolMask build(BitGeometry geometry, double resolution, double reach) {
            double maxRadius = Math.max(0.0, geometry.getMaxRadiusMm());
            int radiusCells = (int) Math.ceil(maxRadius / resolution);
            List<ToolMaskCell> cells = new ArrayList<>();
            for (int dx = -radiusCells; dx <= radiusCells; dx++) {
                double x = dx * resolution;
                for (int dy = -radiusCells; dy <= radiusCells; dy++) {
                    double y = dy * resolution;
                    double radial = Math.hypot(x, y);
                    if (radial > maxRadius + 1e-9) {
                        continue;
                    }
                    double offset = DefaultOpEmitterV2.toolSurfaceOffset(geometry, radial, reach);
                    if (!Double.isNaN(offset)) {
                        cells.add(new ToolMaskCell(dx, dy, offset));
                    }
                }
            }
            return new ToolMask(cells);
        }
    }

    /**
     * Values from minV toward maxV in steps of pitch, including maxV only when it falls on a step
     * within 1e-9: 0 to 1 with pitch 0.4 gives 0, 0.4 and 0.8. When minV is above maxV the values
     * count downward, and reverse flips the list afterwards.
     */
    private List<Double> sampleRange(double minV, double maxV, double pitch, boolean reverse) {
        // Pitch is floored at 1e-6 so the loop always advances.
        double step = Math.max(pitch, 1e-6);
        List<Double> values = new ArrayList<>();
        if (minV <= maxV) {
            for (double v = minV; v <= maxV + 1e-9; v += step) {
                values.add(v);
            }
        } else {
            for (double v = minV; v >= maxV - 1e-9; v -= step) {
                values.add(v);
            }
        }
        if (reverse) {
            Collections.reverse(values);
        }
        return values;
    }

    /**
     * Returns true on every second call, starting with false, and advances the shared row counter
     * each time.
     */
    private boolean shouldReverseThisRow() {
        boolean reverse = (rasterRowIndex % 2 == 1);
        rasterRowIndex++;
        return reverse;
    }

    private boolean needsYRefinement(PlanningContextV2 ctx, double angle, double y0, double y1) {
        return false;
    }

    private List<OpV2> refineYOpsForRaster(OpV2 op, double y0, double y1) {
        return List.of(op);
    }

    /**
     * Plain factory for a ToolPosition; origin is the tag stored on the position, and the number
     * passed differs per call site.
     */
    private ToolPosition createPosition(double x, double y, double z, double axisRot, boolean isCutting, int origin) {
        ToolPosition p = new ToolPosition();
        p.x = x; p.y = y; p.z = z;
        p.axisRot = axisRot;
        p.isCutting = isCutting;
        p.origin = origin;
        return p;
    }

    /**
     * Passes its arguments to createPosition unchanged, so coordinates are used exactly as given.
     */
    private ToolPosition createWorldPosition(double x, double y, double z, double axisRot, boolean isCutting, int origin) {
        return createPosition(x, y, z, axisRot, isCutting, origin);
    }

    /**
     * Builds BitGeometry from the tool setting, clamping diameter and flute length at zero.
     * Cutting depth comes from the slot config and is 0 without one; a null tool yields null.
     */
    private BitGeometry toBitGeometry(BitSetting bitSetting, StrategySlotConfig config) {
        if (bitSetting == null) return null;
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
        return new BitGeometry(
            type,
            diameter,
            angleDeg,
            fluteLength,
            cuttingDepth,
            bitSetting.getTipDiameterMm(),
            bitSetting.getTipShape()
        );
    }

    /**
     * Two-move link between positions: a lift at the previous point to the travel height for the
     * straight path, then a traverse to the next start at that height. Returns an empty list when
     * either end is null.
     */
    private List<ToolPosition> emitSafeLink(ToolPosition prev, ToolPosition nextStart, ExecContextV2 exec) {
        List<ToolPosition> link = new ArrayList<>();
        if (prev != null && nextStart != null) {
            double fallbackSafeZ = resolveSafeZ(exec);
            double safeZ = resolveOptimalTravelZ(prev.x, prev.y, nextStart.x, nextStart.y,
                prev.axisRot, exec.getPlanningContext(), fallbackSafeZ);
            ToolPosition lift = createPosition(prev.x, prev.y, safeZ, prev.axisRot, false, 40);
            ToolPosition traverse = createPosition(nextStart.x, nextStart.y, safeZ, prev.axisRot, false, 41);
            link.add(lift);
            link.add(traverse);
        }
        return link;
    }

    /**
     * Takes the first Bounds2DV2 found under "bounds", then "boundsXY"; anything else gives
     * zero-size bounds, which buildRasterLinesXY turns into one zero-length line.
     */
    private Bounds2DV2 resolveBounds(Object bounds, Object boundsXY) {
        if (bounds instanceof Bounds2DV2) return (Bounds2DV2) bounds;
        if (boundsXY instanceof Bounds2DV2) return (Bounds2DV2) boundsXY;
        return new Bounds2DV2(0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Prefers "direction", then "dir", and defaults to ALONG_X, which gives lines of constant Y.
     */
    private RasterDirectionV2 resolveDirection(Object dir, Object altDir) {
        if (dir instanceof RasterDirectionV2) {
            return (RasterDirectionV2) dir;
        }
        if (altDir instanceof RasterDirectionV2) {
            return (RasterDirectionV2) altDir;
        }
        return RasterDirectionV2.ALONG_X;
    }

    /**
     * Maps a world point into the height map frame: first into stock coordinates through
     * ToolpathUtilities.transformToStock, then rotated by the same angle.
     */
    private static double[] toToolViewFromWorld(double x, double y, double z, double angleDeg) {
        double[] stock = ToolpathUtilities.transformToStock(
            new double[]{x, y, z}, angleDeg
        );
        return toToolViewFromStock(stock[0], stock[1], stock[2], angleDeg);
    }

    /**
     * Rotates stock X and Z about the Y axis by angleDeg; the result is [map X, map Y, height]. At
     * 0° the point is unchanged; at 90° a stock point with X = 5 and Z = 0 gives map X = 0 and
     * height −5.
     */
    private static double[] toToolViewFromStock(double stockX, double stockY, double stockZ, double angleDeg) {
        double rad = Math.toRadians(angleDeg);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double v = stockX * cos + stockZ * sin;
        double h = -stockX * sin + stockZ * cos;
        return new double[]{v, stockY, h};
    }

    /**
     * Only a real Boolean overrides the default; strings and numbers are ignored.
     */
    private boolean resolveBooleanParam(OpV2 op, String key, boolean defaultValue) {
        Object value = op.getParam(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return defaultValue;
    }

    /**
     * Any Number, such as an Integer or Double, is accepted and widened; other types fall back to
     * the default.
     */
    private double resolveDoubleParam(OpV2 op, String key, double defaultValue) {
        Object value = op.getParam(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return defaultValue;
    }

    /**
     * Stock radius plus SAFE_HEIGHT_VERTICAL_MARGIN_MM: radius 25 gives 30, and no stock or a
     * negative radius gives 5. The execution context and its planning context are dereferenced
     * without checks.
     */
    private double resolveSafeZ(ExecContextV2 exec) {
        PlanningContextV2 ctx = exec.getPlanningContext();
        StockDefinition stock = ctx.getStock();
        double radius = stock != null ? Math.max(0.0, stock.getRadiusMm()) : 0.0;
        return radius + SAFE_HEIGHT_VERTICAL_MARGIN_MM;
    }

    /**
     * Clearance along the straight path from (x0, y0) to (x1, y1) from
     * HeightMap.optimalSafeHeight, never above fallbackZ: with fallback 30, a map result of 18
     * gives 18 and 35 gives 30. A null context, a missing or empty map, or a NaN result returns
     * fallbackZ.
     */
    private double resolveOptimalTravelZ(double x0, double y0, double x1, double y1,
                                         double angle, PlanningContextV2 ctx, double fallbackZ) {
        if (ctx == null) {
            return fallbackZ;
        }
        HeightMap map = resolveHeightMapForSafeHeight(ctx, angle);
        if (map == null || map.isEmpty()) {
            return fallbackZ;
        }
        double toolRadius = resolveToolRadius(ctx);
        double optimal = map.optimalSafeHeight(x0, y0, x1, y1,
            toolRadius, SAFE_HEIGHT_RADIAL_MARGIN_MM, SAFE_HEIGHT_VERTICAL_MARGIN_MM);
        if (Double.isNaN(optimal)) {
            return fallbackZ;
        }
        return Math.min(fallbackZ, optimal);
    }

    /**
     * Order of preference: the carved current map of an active indexed angle, then its base map,
     * then the cached voxel rest map, then a height map of the STL model.
     */
    private HeightMap resolveHeightMapForSafeHeight(PlanningContextV2 ctx, double angle) {
        IndexedHeightMapState state = ctx.getIndexedHeightMapState();
        if (state != null && state.isActiveForAngle(angle)) {
            HeightMap current = state.getCurrentMap();
            if (current != null && !current.isEmpty()) {
                return current;
            }
            HeightMap base = state.getBaseMap();
            if (base != null && !base.isEmpty()) {
                return base;
            }
        }
        HeightMap rest = getRestHeightMap(ctx, angle);
        if (rest != null && !rest.isEmpty()) {
            return rest;
        }
        return resolveStlHeightMap(ctx, angle);
    }

    /**
     * Height map of the STL model for the Y rotary axis at the normalized angle, built through
     * ctx.getOrBuildHeightMap under a key made of axis and angle to three decimals, so angles that
     * round alike share one map. It needs STL, projection and stock, and returns null otherwise.
     */
    private HeightMap resolveStlHeightMap(PlanningContextV2 ctx, double angle) {
        if (ctx == null || ctx.getStl() == null || ctx.getProjection() == null || ctx.getStock() == null) {
            return null;
        }
        StrategySlotConfig.RotaryAxis axis = StrategySlotConfig.RotaryAxis.Y;
        double normAngle = ToolpathUtilities.normalizeAngle(angle);
        double resolution = ctx.getProjection().getResolution();
        String key = String.format(Locale.ROOT, "stl-map-%s-%.3f", axis, normAngle);
        double tailOffset = StlAlignmentUtil.computeTailOffsetY(
            ctx.getStl(), ctx.getTransformSettings());
        return ctx.getOrBuildHeightMap(key, () -> HeightMap.buildHeightMap(
            ctx.getStl().getVertices(),
            resolution,
            axis,
            ctx.getTransformSettings(),
            tailOffset,
            normAngle,
            ctx.getStock()
        ));
    }
    
    /**
     * Single-entry cache at 0.1 mm resolution, rebuilt when the angle moves more than 1e-6 from
     * the cached one; the rest grid itself is not part of the check.
     */
    private HeightMap getRestHeightMap(PlanningContextV2 ctx, double angle) {
        if (ctx == null) {
            throw new IllegalArgumentException("ctx must not be null");
        }
        if (cachedRestHeightMap == null
            || Math.abs(angle - cachedHeightAngle) > 1e-6) {
            cachedRestHeightMap = buildRestHeightMap(ctx, angle, HEIGHT_MAP_RES_MM);
            cachedHeightAngle = angle;
        }
        return cachedRestHeightMap;
    }

    /**
     * Debug image: each cell's top height is scaled from the map's lowest to highest finite value
     * onto 0 to 255 grey, with empty cells black; heights from 2 to 12 put a cell at 7 at
     * round(0.5 × 255) = 128. The PNG and a companion file from HeightMapDebugFileCodec go to its
     * debug directory, and IO errors are swallowed.
     */
    private void exportRestHeightMap(HeightMap map, String filename, double angleDeg) {
        if (map == null || map.isEmpty()) {
            return;
        }
        int width = map.xCount();
        int height = map.yCount();
        if (width <= 0 || height <= 0) {
            return;
        }
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                double z = map.maxZAt(x, y);
                if (!Double.isNaN(z)) {
                    minZ = Math.min(minZ, z);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        // No finite height at all, so there is nothing to draw.
        if (!Double.isFinite(minZ) || !Double.isFinite(maxZ)) {
            return;
        }
        // A flat map gets a range of 1 to avoid dividing by zero, and every cell then maps to 0.
        double range = maxZ - minZ;
        if (range <= 1e-9) {
            range = 1.0;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = image.getRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double z = map.maxZAt(x, y);
                int value;
                if (Double.isNaN(z)) {
                    value = 0;
                } else {
                    double norm = (z - minZ) / range;
                    value = (int) Math.round(Math.max(0.0, Math.min(1.0, norm)) * 255.0);
                }
                raster.setSample(x, y, 0, value);
            }
        }
        try {
            Path folder = HeightMapDebugFileCodec.getDebugDirectoryPath();
            Path output = folder.resolve(filename);
            ImageIO.write(image, "png", output.toFile());
            HeightMapDebugFileCodec.write(output, map, angleDeg);
        } catch (IOException ignored) {
            // Debug only.
        }
    }

    /**
     * Angle with two decimals and the point replaced by "p": 45.5 with stage "before" gives
     * rest-heightmap-angle45p50-before.png.
     */
    private String buildIndexedHeightmapName(double angleDeg, String stage) {
        String angle = String.format(Locale.ROOT, "%.2f", angleDeg).replace('.', 'p');
        return "rest-heightmap-angle" + angle + "-" + stage + ".png";
    }

    /**
     * Projects the filled voxels of the rest grid into a height map for one rotation. The map's X
     * and Y range comes from rotating sample points on the grid's bounding box into tool view, and
     * each filled voxel is then handed to HeightMapBuilder. Returns an empty map when there is no
     * rest state or grid, or when no voxel landed inside the map.
     */
    private HeightMap buildRestHeightMap(PlanningContextV2 ctx, double angleDeg, double resolutionMm) {
        if (ctx == null) {
            throw new IllegalArgumentException("ctx must not be null");
        }
        RestMachiningState restState = ctx.getRestState();
        if (restState == null) {
            return HeightMap.empty(resolutionMm);
        }
        SparseVoxelGrid grid = restState.getGrid();
        if (grid == null) {
            return HeightMap.empty(resolutionMm);
        }
        double[] min = grid.getMinBounds();
        double[] max = grid.getMaxBounds();
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double xSpan = max[0] - min[0];
        double ySpan = max[1] - min[1];
        double zSpan = max[2] - min[2];
        double avgSpan = (xSpan + ySpan + zSpan) / 3.0;
        // Spacing of the extra points along the box edges: the average side length divided by 30,
        // at least 0.5; sides of 30, 60 and 90 give 2.
        double edgeStep = Math.max(0.5, avgSpan / 30.0);
        List<double[]> samplePoints = new ArrayList<>();
        // Eight box corners first, then points along all twelve edges, then the centre and the six
        // face centres.
        for (double x : new double[]{min[0], max[0]}) {
            for (double y : new double[]{min[1], max[1]}) {
                for (double z : new double[]{min[2], max[2]}) {
                    samplePoints.add(new double[]{x, y, z});
                }
            }
        }
        for (double y : new double[]{min[1], max[1]}) {
            for (double z : new double[]{min[2], max[2]}) {
                for (double x = min[0] + edgeStep; x < max[0] - 1e-9; x += edgeStep) {
                    samplePoints.add(new double[]{x, y, z});
                }
            }
        }
        for (double x : new double[]{min[0], max[0]}) {
            for (double z : new double[]{min[2], max[2]}) {
                for (double y = min[1] + edgeStep; y < max[1] - 1e-9; y += edgeStep) {
                    samplePoints.add(new double[]{x, y, z});
                }
            }
        }
        for (double x : new double[]{min[0], max[0]}) {
            for (double y : new double[]{min[1], max[1]}) {
                for (double z = min[2] + edgeStep; z < max[2] - 1e-9; z += edgeStep) {
                    samplePoints.add(new double[]{x, y, z});
                }
            }
        }
        double cx = (min[0] + max[0]) / 2.0;
        double cy = (min[1] + max[1]) / 2.0;
        double cz = (min[2] + max[2]) / 2.0;
        samplePoints.add(new double[]{cx, cy, cz});
        samplePoints.add(new double[]{min[0], cy, cz});
        samplePoints.add(new double[]{max[0], cy, cz});
        samplePoints.add(new double[]{cx, min[1], cz});
        samplePoints.add(new double[]{cx, max[1], cz});
        samplePoints.add(new double[]{cx, cy, min[2]});
        samplePoints.add(new double[]{cx, cy, max[2]});
        for (double[] point : samplePoints) {
            double[] toolView = toToolViewFromStock(point[0], point[1], point[2], angleDeg);
            minX = Math.min(minX, toolView[0]);
            minY = Math.min(minY, toolView[1]);
            maxX = Math.max(maxX, toolView[0]);
            maxY = Math.max(maxY, toolView[1]);
        }
        double res = Math.max(1e-6, resolutionMm);
        // Cell counts round up and are at least 1: an extent of 12.34 at resolution 0.1 gives 124
        // cells.
        int xCount = Math.max(1, (int) Math.ceil((maxX - minX) / res));
        int yCount = Math.max(1, (int) Math.ceil((maxY - minY) / res));

        // Extra console output only at exactly 90° or 180°.
        boolean debugAngle = Math.abs(angleDeg - 90.0) < 1e-6 || Math.abs(angleDeg - 180.0) < 1e-6;
        if (debugAngle) {
            System.out.println("=== buildRestHeightMap at angle " + String.format(Locale.ROOT, "%.2f", angleDeg) + " ===");
            System.out.println("Grid bounds: min=" + Arrays.toString(min) + ", max=" + Arrays.toString(max));
            System.out.println("Heightmap bounds: minX=" + String.format(Locale.ROOT, "%.2f", minX) + 
                ", maxX=" + String.format(Locale.ROOT, "%.2f", maxX) + 
                ", minY=" + String.format(Locale.ROOT, "%.2f", minY) + 
                ", maxY=" + String.format(Locale.ROOT, "%.2f", maxY));
            System.out.println("Heightmap resolution=" + String.format(Locale.ROOT, "%.3f", res) + ", xCount=" + xCount + ", yCount=" + yCount);
        }

        HeightMap map = new HeightMap(minX, minY, res, xCount, yCount);
        HeightMapBuilder builder = new HeightMapBuilder(grid, map, angleDeg, debugAngle);
        // Visits every filled voxel; the builder records which ones fell inside the map.
        grid.forEachFilledVoxel(builder);
        
        if (debugAngle) {
            System.out.println("Voxels visited: " + builder.voxelCount + ", samples added: " + (builder.hasSamples ? "yes" : "no"));
            System.out.println("Voxels out of bounds: " + builder.outOfBoundsCount);
            if (builder.firstVoxelStock != null) {
                System.out.println("First voxel: stock=" + Arrays.toString(builder.firstVoxelStock) + " → toolView=" + Arrays.toString(builder.firstVoxelToolView));
            }
            if (builder.firstOutOfBoundsStock != null) {
                System.out.println("First out-of-bounds: stock=" + Arrays.toString(builder.firstOutOfBoundsStock) + " → toolView=" + Arrays.toString(builder.firstOutOfBoundsToolView) + " (xIdx=" + builder.firstOutOfBoundsXIndex + ", yIdx=" + builder.firstOutOfBoundsYIndex + ")");
            }
            System.out.println("=======");
        }
        
        return builder.hasSamples ? map : HeightMap.empty(res);
    }

    /**
     * Cheap test that a segment passes above material: it reads the map height only at the cells
     * under the two endpoints and returns true when the tool height at both ends exceeds the
     * higher one plus tool radius plus 0.05 mm. Heights 8 and 9.5 with radius 3 give 12.55, so a
     * tool at 13 skips and one at 12 does not. Empty maps and NaN heights never skip.
     */
    private boolean canSkipSegment(HeightMap map,
                                   double x0,
                                   double y0,
                                   double x1,
                                   double y1,
                                   double targetZ,
                                   double toolRadius,
                                   double angle) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        double[] r0 = toToolViewFromWorld(x0, y0, targetZ, angle);
        double[] r1 = toToolViewFromWorld(x1, y1, targetZ, angle);
        double h0 = map.maxZAt(map.xIndexFor(r0[0]), map.yIndexFor(r0[1]));
        double h1 = map.maxZAt(map.xIndexFor(r1[0]), map.yIndexFor(r1[1]));
        if (Double.isNaN(h0) || Double.isNaN(h1)) {
            return false;
        }
        double maxH = Math.max(h0, h1) + toolRadius + HEIGHT_MAP_MARGIN_MM;
        double minZ = Math.min(r0[2], r1[2]);
        return minZ > maxH;
    }

    /**
     * Half the tool diameter, or 0 without a tool; a null context throws.
     */
    private double resolveToolRadius(PlanningContextV2 ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("ctx must not be null");
        }
        BitSetting tool = ctx.getTool();
        if (tool == null) {
            return 0.0;
        }
        return Math.max(0.0, tool.getDiameter() * 0.5);
    }

    /**
     * Voxel visitor that drops each filled voxel's tool-view height into the map cell below it and
     * counts the voxels; the first in-range and first out-of-range voxel are kept only when debug
     * is on.
     */
    private static final class HeightMapBuilder implements VoxelConsumer {
        private final SparseVoxelGrid grid;
        private final HeightMap map;
        private final double angleDeg;
        private final boolean debug;
        private boolean hasSamples;
        private int voxelCount;
        private int outOfBoundsCount;
        private double[] firstVoxelStock;
        private double[] firstVoxelToolView;
        private double[] firstOutOfBoundsStock;
        private double[] firstOutOfBoundsToolView;
        private int firstOutOfBoundsXIndex;
        private int firstOutOfBoundsYIndex;

        private HeightMapBuilder(SparseVoxelGrid grid, HeightMap map, double angleDeg, boolean debug) {
            if (grid == null || map == null) {
                throw new IllegalArgumentException("grid and map must not be null");
            }
            this.grid = grid;
            this.map = map;
            this.angleDeg = angleDeg;
            this.debug = debug;
        }

        @Override
        public void accept(int ix, int iy, int iz) {
            double[] point = grid.indexToPoint(ix, iy, iz);
            double[] toolView = toToolViewFromStock(point[0], point[1], point[2], angleDeg);
            double resolution = Math.max(1e-6, map.getResolution());
            // Index = floor((value − min) / resolution); with min 0 and resolution 0.1, a value of
            // 0.37 lands in cell 3.
            int xIndex = (int) Math.floor((toolView[0] - map.getMinX()) / resolution);
            int yIndex = (int) Math.floor((toolView[1] - map.getMinY()) / resolution);
            voxelCount++;
            // Voxels outside the map are counted and otherwise ignored.
            if (xIndex < 0 || xIndex >= map.xCount() || yIndex < 0 || yIndex >= map.yCount()) {
                outOfBoundsCount++;
                if (firstOutOfBoundsStock == null && debug) {
                    firstOutOfBoundsStock = point;
                    firstOutOfBoundsToolView = toolView;
                    firstOutOfBoundsXIndex = xIndex;
                    firstOutOfBoundsYIndex = yIndex;
                }
                return;
            }
            // hasSamples becomes true once any voxel lands in the map; buildRestHeightMap returns
            // an empty map otherwise.
            map.update(xIndex, yIndex, toolView[2]);
            hasSamples = true;
            if (firstVoxelStock == null && debug) {
                firstVoxelStock = point;
                firstVoxelToolView = toolView;
            }
        }
    }

    /**
     * The sampling pitch defaults to the projection resolution, or 1.0 mm when it is not positive.
     */
    private double resolveSamplePitch(PlanningContextV2 ctx) {
        VoxelProjection.Projection projection = ctx.getProjection();
        if (projection != null && projection.getResolution() > 0.0) {
            return projection.getResolution();
        }
        return 1.0;
    }

    /**
     * Read and write maps use the same resolution.
     */
    private double resolveReadHeightMapResolution(PlanningContextV2 ctx) {
        return resolveWriteHeightMapResolution(ctx);
    }

    /**
     * The voxel grid's own resolution, or 0.1 mm when the grid or a positive resolution is
     * missing.
     */
    private double resolveWriteHeightMapResolution(PlanningContextV2 ctx) {
        if (ctx == null || ctx.getRestState() == null || ctx.getRestState().getGrid() == null) {
            return HEIGHT_MAP_RES_MM;
        }
        double resolution = ctx.getRestState().getGrid().getResolutionMm();
        return resolution > 0.0 ? resolution : HEIGHT_MAP_RES_MM;
    }

    /**
     * Config stepover when positive, otherwise 1.0 mm.
     */
    private double resolveStepover(PlanningContextV2 ctx) {
        StrategySlotConfig cfg = ctx.getConfig();
        if (cfg != null && cfg.getStepoverMm() > 0) {
            return cfg.getStepoverMm();
        }
        return 1.0;
    }

    /**
     * Half the projection resolution with a floor of 0.2 mm: resolution 0.25 gives 0.2, resolution
     * 1 gives 0.5, and no projection also gives 0.5.
     */
    private double resolveMicroLift(PlanningContextV2 ctx) {
        double resolution = 1.0;
        VoxelProjection.Projection projection = ctx.getProjection();
        if (projection != null && projection.getResolution() > 0.0) {
            resolution = projection.getResolution();
        }
        return Math.max(0.2, resolution * 0.5);
    }

    /**
     * Immutable 2D point in world X and Y.
     */
    private static final class Vec2V2 {
        private final double x;
        private final double y;

        private Vec2V2(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Directed raster line; start is where the tool enters it.
     */
    private static final class Line2DV2 {
        private final Vec2V2 start;
        private final Vec2V2 end;

        private Line2DV2(Vec2V2 start, Vec2V2 end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Run of consecutive XY samples and whether the tool cuts along it.
     */
    private static final class XYSpanV2 {
        private final boolean isCutSpan;
        private final List<Vec2V2> points;

        private XYSpanV2(boolean isCutSpan, List<Vec2V2> points) {
            this.isCutSpan = isCutSpan;
            this.points = points;
        }
    }

    /**
     * Run of consecutive X values on one XZ row and whether it cuts.
     */
    private static final class XZSpanV2 {
        private final boolean isCutSpan;
        private final List<Double> xs;

        private XZSpanV2(boolean isCutSpan, List<Double> xs) {
            this.isCutSpan = isCutSpan;
            this.xs = xs;
        }
    }
}
