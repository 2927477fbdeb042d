/*
 * Removes material from the rest-machining voxel grid along each cutting move, building the bit
 * geometry from the context's tool and strategy settings.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;
import com.lanririx.cnc.voxels.ToolpathRemoval;

import java.util.List;

public class VoxelRestUpdaterV2 implements RestUpdaterV2 {

    @Override
    public void onMove(ToolPosition prev, ToolPosition next, PlanningContextV2 ctx) {
        if (prev == null || next == null || ctx == null) return;

        // Only carve material when both endpoints of the move are cutting.
        if (!prev.isCutting || !next.isCutting) return;

        RestMachiningState restState = ctx.getRestState();
        SparseVoxelGrid grid = restState.getGrid();

        // A null tool yields null geometry, which is passed to applyToolpath as it is.
        BitGeometry geometry = toBitGeometry(ctx.getTool(), ctx.getConfig());
        ToolpathRemoval removal = restState.getRemoval();
        removal.applyToolpath(grid, List.of(prev, next), geometry);
    }

    /**
     * Maps each bit type one to one. Diameter, flute length and cutting depth are clamped at zero,
     * so a diameter of -1 becomes 0. Angle and tip values pass through unchanged, and a missing
     * config leaves the cutting depth at 0.
     */
    private BitGeometry toBitGeometry(BitSetting bit, StrategySlotConfig config) {
        if (bit == null) return null;
        BitGeometry.Type type = switch (bit.getType()) {
            case BALL_NOSE -> BitGeometry.Type.BALL_NOSE;
            case V_BIT -> BitGeometry.Type.V_BIT;
            case FLAT_END -> BitGeometry.Type.FLAT_END;
        };
        double diameter = Math.max(0.0, bit.getDiameter());
        double angleDeg = bit.getAngleDeg();
        double fluteLength = Math.max(0.0, bit.getFluteLength());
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
                bit.getTipDiameterMm(),
                bit.getTipShape()
        );
    }
}
