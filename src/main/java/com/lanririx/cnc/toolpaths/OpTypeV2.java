/*
 * Lists the operation kinds an OpV2 can carry. The longitudinal planners here produce
 * RASTER_XY_AT_ANGLE, whose settings travel in the op's parameter map under named keys.
 */
package com.lanririx.cnc.toolpaths;

/**
 * V2 operation primitives for the planning pipeline.
 */
public enum OpTypeV2 {
    MOVE_SAFE,           // rapid traverse ensuring Z safety
    ROTATE_AXIS,         // rotate B-axis
    MOVE_Y,              // linear Y move at current Z
    MOVE_XY,             // linear XY move at current Z
    APPROACH_TO_Z,       // safe approach from retract plane to target Z
    RASTER_XZ_AT_Y,      // single-strip XZ raster at specified Y
    RASTER_XY_AT_ANGLE,  // XY raster sweep at specified angle
    RETRACT,             // safe retract
    TOOL_CHANGE,         // tool change operation
    COMMENT,             // comment/marker in toolpath
}
