/*
 * Builds a fixed plan of machining ops from a DebugPlanSpec, reading the context only for the
 * emitter depth of cut. Every plan starts with a COMMENT op that carries the spec label. In
 * emitter mode it moves to safe Z once. Then, for each of two or four angles, it rotates, rasters
 * at Z 10, optionally steps down to Z 0, and retracts. Otherwise it emits either one raster at
 * angle 0, or the same rotate, raster and retract sequence at four angles over a smaller area at Z
 * 5.
 */
package com.lanririx.cnc.debug;

import com.lanririx.cnc.toolpaths.Bounds2DV2;
import com.lanririx.cnc.toolpaths.OpTypeV2;
import com.lanririx.cnc.toolpaths.OpV2;
import com.lanririx.cnc.toolpaths.PlanV2;
import com.lanririx.cnc.toolpaths.PlannerV2;
import com.lanririx.cnc.toolpaths.PlanningContextV2;
import com.lanririx.cnc.toolpaths.RasterDirectionV2;

import java.util.Map;

public class DebugPlanner implements PlannerV2 {
    /**
     * Read on every buildPlan call and the planner holds no other state, so the same spec and
     * config always yield the same sequence of ops.
     */
    private final DebugPipeline.DebugPlanSpec spec;

    public DebugPlanner(DebugPipeline.DebugPlanSpec spec) {
        this.spec = spec;
    }

    @Override
    public PlanV2 buildPlan(PlanningContextV2 ctx) {
        PlanV2 plan = new PlanV2();
        // safeZ is the travelZ of every raster and also the height of the MOVE_SAFE and RETRACT
        // ops.
        double safeZ = 15.0;
        double targetZ = 5.0;
        double stepover = spec.stepover;
        Bounds2DV2 bounds = new Bounds2DV2(-10.0, 10.0, 0.0, 20.0);

        plan.add(new OpV2(OpTypeV2.COMMENT, Map.of("text", spec.label)));

        if (spec.mode == DebugPipeline.DebugPlanSpec.Mode.EMITTER) {
            Bounds2DV2 emitterBounds = new Bounds2DV2(-20.0, 20.0, -20.0, 20.0);
            double emitterTargetZ = 10.0;
            // Depth of cut is clamped to at least 1e-6 so the step-down loop always lowers z and
            // ends; with no context or config the step falls back to 1.0.
            double stepDown = (ctx != null && ctx.getConfig() != null)
                ? Math.max(1e-6, ctx.getConfig().getDepthOfCutMm())
                : 1.0;
            plan.add(new OpV2(OpTypeV2.MOVE_SAFE, Map.of("z", safeZ)));
            double[] angles = spec.restrictToTwoAngles
                ? new double[] { 0.0, 90.0 }
                : new double[] { 0.0, 90.0, 180.0, 270.0 };
            for (double angle : angles) {
                plan.add(new OpV2(OpTypeV2.ROTATE_AXIS, Map.of("angle", angle)));
                plan.add(new OpV2(OpTypeV2.RASTER_XY_AT_ANGLE, Map.of(
                    "angle", angle,
                    "boundsXY", emitterBounds,
                    "stepover", stepover,
                    "targetZ", emitterTargetZ,
                    "dir", RasterDirectionV2.ALONG_Y,
                    "samplePitch", 1.0,
                    "zigZag", false,
                    "travelZ", safeZ
                )));
                if (spec.extraPassAtZero) {
                    // Passes start at 10 minus stepDown and continue while z stays above 1e-9, so
                    // stepDown 3 gives 7, 4 and 1. A z that rounding leaves just above zero is
                    // skipped, since the fixed Z 0 pass below covers it.
                    for (double z = emitterTargetZ - stepDown; z > 1e-9; z -= stepDown) {
                        plan.add(new OpV2(OpTypeV2.RASTER_XY_AT_ANGLE, Map.of(
                            "angle", angle,
                            "boundsXY", emitterBounds,
                            "stepover", stepover,
                            "targetZ", z,
                            "dir", RasterDirectionV2.ALONG_Y,
                            "samplePitch", 1.0,
                            "zigZag", false,
                            "travelZ", safeZ
                        )));
                    }
                    plan.add(new OpV2(OpTypeV2.RASTER_XY_AT_ANGLE, Map.of(
                        "angle", angle,
                        "boundsXY", emitterBounds,
                        "stepover", stepover,
                        "targetZ", 0.0,
                        "dir", RasterDirectionV2.ALONG_Y,
                        "samplePitch", 1.0,
                        "zigZag", false,
                        "travelZ", safeZ
                    )));
                }
                plan.add(new OpV2(OpTypeV2.RETRACT, Map.of("z", safeZ)));
            }
            return plan;
        }

        // This is an exact comparison, and the spec angle is not used otherwise: any nonzero value
        // selects the four-angle sequence. The single raster has no MOVE_SAFE, ROTATE_AXIS or
        // RETRACT around it.
        if (spec.angle == 0.0) {
            plan.add(new OpV2(OpTypeV2.RASTER_XY_AT_ANGLE, Map.of(
                "angle", 0.0,
                "boundsXY", bounds,
                "stepover", stepover,
                "targetZ", targetZ,
                "dir", RasterDirectionV2.ALONG_Y,
                "samplePitch", 1.0,
                "zigZag", false,
                "travelZ", safeZ
            )));
        } else {
            double[] angles = new double[] { 0.0, 90.0, 180.0, 270.0 };
            plan.add(new OpV2(OpTypeV2.MOVE_SAFE, Map.of("z", safeZ)));
            for (double angle : angles) {
                plan.add(new OpV2(OpTypeV2.ROTATE_AXIS, Map.of("angle", angle)));
                plan.add(new OpV2(OpTypeV2.RASTER_XY_AT_ANGLE, Map.of(
                    "angle", angle,
                    "boundsXY", bounds,
                    "stepover", stepover,
                    "targetZ", targetZ,
                    "dir", RasterDirectionV2.ALONG_Y,
                    "samplePitch", 1.0,
                    "zigZag", false,
                    "travelZ", safeZ
                )));
                plan.add(new OpV2(OpTypeV2.RETRACT, Map.of("z", safeZ)));
            }
        }
        return plan;
    }
}
