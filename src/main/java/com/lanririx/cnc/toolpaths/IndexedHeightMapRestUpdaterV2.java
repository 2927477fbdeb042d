/*
 * Carries material removal from indexed height maps into the rest voxel grid. Whenever a
 * rotate-axis op ends, and once at finish, finalizeIndex takes the maps held in the context's
 * IndexedHeightMapState and writes a debug image of the current map. It then clears voxels for
 * every cell where the current map sits below the base write map and trims small floating
 * components. Finally it clears the state so the same delta is never applied twice; individual
 * moves are ignored.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.geom.HeightMap;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.StrategyType;
import com.lanririx.cnc.voxels.SparseVoxelGrid;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * RestUpdaterV2 for indexed (multi-angle) strategies.
 *
 * <p>When the rotary axis turns and when planning finishes, applies the current
 * angle's height-map delta to the rest voxel grid and exports the resulting
 * (after) heightmap image for debugging.
 */
public class IndexedHeightMapRestUpdaterV2 implements RestUpdaterV2 {

    @Override
    public void onMove(ToolPosition from, ToolPosition to, PlanningContextV2 ctx) {
        if (!isRotaryIndexed(ctx)) {
            return;
        }
    }

    @Override
    public void onOpEnd(OpV2 op, PlanningContextV2 ctx) {
        if (!isRotaryIndexed(ctx) || op == null) {
            return;
        }
        // Only rotate-axis ops close an angle; other ops leave the pending maps untouched.
        if (op.getType() == OpTypeV2.ROTATE_AXIS) {
            finalizeIndex(ctx);
        }
    }

    @Override
    public void onFinish(PlanningContextV2 ctx) {
        // Runs even for non-indexed strategies, where it returns early unless height maps are
        // present.
        finalizeIndex(ctx);
        // Whole-grid cleanup runs only for indexed strategies, and only after the last delta has
        // been applied.
        if (isRotaryIndexed(ctx) && ctx != null && ctx.getRestState() != null && ctx.getRestState().getGrid() != null) {
            int removed = ctx.getRestState().getGrid().removeDisconnectedVoxels();
            if (removed > 0) {
                System.out.println("Removed " + removed + " disconnected voxels at end of indexed passes");
            }
        }
    }

    private boolean isRotaryIndexed(PlanningContextV2 ctx) {
        if (ctx == null || ctx.getConfig() == null) {
            return false;
        }
        return StrategyType.isIndexed(ctx.getConfig().getStrategyType());
    }

    private void finalizeIndex(PlanningContextV2 ctx) {
        if (ctx == null) {
            return;
        }
        IndexedHeightMapState indexedHeightState = ctx.getIndexedHeightMapState();
        if (indexedHeightState == null || !indexedHeightState.hasMaps()) {
            return;
        }
        RestMachiningState restState = ctx.getRestState();
        // Without a grid, the pending maps are dropped rather than kept for a later call.
        if (restState == null || restState.getGrid() == null) {
            indexedHeightState.clear();
            return;
        }
        // The image is written before the delta is applied; it shows the current map under the
        // label after.
        exportHeightMapImage(indexedHeightState.getCurrentMap(),
            buildIndexedHeightmapName(indexedHeightState.getAngleDeg(), "after"),
            indexedHeightState.getAngleDeg());
        applyHeightMapDelta(indexedHeightState.getBaseWriteMap(),
            indexedHeightState.getCurrentMap(),
            restState.getGrid(),
            indexedHeightState.getAngleDeg());
            trimSmallDebris(restState.getGrid());
        // Because the state is cleared here, a later onFinish finds no maps and applies nothing
        // more.
        indexedHeightState.clear();
    }

    private void trimSmallDebris(SparseVoxelGrid grid) {
        if (grid == null) {
            return;
        }
        double res = grid.getResolutionMm();
        double voxelVolume = res * res * res;
        // Components under about 2 cubic units, and never fewer than 4 voxels, are removed:
        // resolution 0.5 gives 0.125 per voxel and a limit of 16, while resolution 1 gives ceil(2)
        // = 2, raised to 4.
        int minVoxels = Math.max(4, (int) Math.ceil(2.0 / voxelVolume));
        int removed = grid.removeSmallDisconnectedComponents(minVoxels);
        if (removed > 0) {
            System.out.println("Trimmed " + removed + " floating voxels (small debris) after index pass");
        }
    }

    private void applyHeightMapDelta(HeightMap baseMap, HeightMap currentMap, SparseVoxelGrid grid, double angleDeg) {
        if (baseMap == null || currentMap == null || grid == null) {
            return;
        }

        double rad = Math.toRadians(angleDeg);
        double c = Math.cos(rad);
        double s = Math.sin(rad);

        // Only the index range both maps share is compared; cells are matched by index, and
        // positions come from the base map.
        int xCount = Math.min(baseMap.xCount(), currentMap.xCount());
        int yCount = Math.min(baseMap.yCount(), currentMap.yCount());
        double step = Math.max(1e-6, grid.getResolutionMm());

        for (int ix = 0; ix < xCount; ix++) {
            double u = baseMap.xForIndex(ix);
            for (int iy0 = 0; iy0 < yCount; iy0++) {
                double baseZ = baseMap.maxZAt(ix, iy0);
                double curZ = currentMap.maxZAt(ix, iy0);
                if (Double.isNaN(baseZ) || Double.isNaN(curZ)) {
                    continue;
                }
                // Cells that did not get lower by more than 1e-9 keep their voxels.
                if (curZ >= baseZ - 1e-9) {
                    continue;
                }

                double vy = baseMap.yForIndex(iy0);
                // The rotation leaves Y unchanged, so the cell maps straight to a grid Y index.
                int iy = grid.toIndexY(vy);
                if (iy < 0 || iy >= grid.getNy()) {
                    continue;
                }

                double removedDepth = baseZ - curZ;
                // The removed column from curZ to baseZ is sampled at steps + 1 evenly spaced
                // heights no more than one voxel apart; e.g. depth 1.2 at resolution 0.5 gives 3
                // steps, with samples at +0, +0.4, +0.8 and +1.2.
                int steps = Math.max(1, (int) Math.ceil(removedDepth / step));
                for (int i = 0; i <= steps; i++) {
                    double t = steps == 0 ? 0.0 : (double) i / (double) steps;
                    double z = curZ + removedDepth * t;
                    // Rotates (u, z) from the height-map frame by angleDeg into grid X and Z; at
                    // 90 degrees, rx = -z and rz = u.
                    double rx = u * c - z * s;
                    double rz = u * s + z * c;

                    int ixVox = grid.toIndexX(rx);
                    int izVox = grid.toIndexZ(rz);
                    // Samples outside the grid are skipped rather than clamped.
                    if (ixVox < 0 || ixVox >= grid.getNx() || izVox < 0 || izVox >= grid.getNz()) {
                        continue;
                    }
                    grid.setVoxel(ixVox, iy, izVox, false);
                }
            }
        }
    }

    private void exportHeightMapImage(HeightMap map, String filename, double angleDeg) {
        if (map == null || map.isEmpty()) {
            return;
        }

        int w = map.xCount();
        int h = map.yCount();
        if (w <= 0 || h <= 0) {
            return;
        }

        // The range covers non-NaN cells only; an all-NaN map leaves infinities, and nothing is
        // written.
        double zMin = Double.POSITIVE_INFINITY;
        double zMax = Double.NEGATIVE_INFINITY;
        for (int ix = 0; ix < w; ix++) {
            for (int iy = 0; iy < h; iy++) {
                double z = map.maxZAt(ix, iy);
                if (!Double.isNaN(z)) {
                    zMin = Math.min(zMin, z);
                    zMax = Math.max(zMax, z);
                }
            }
        }
        if (!Double.isFinite(zMin) || !Double.isFinite(zMax)) {
            return;
        }
        double span = zMax - zMin;
        // A flat map would divide by zero, so span 1 is used and every cell becomes 0.
        if (span <= 1e-9) {
            span = 1.0;
        }

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = image.getRaster();
        for (int iy = 0; iy < h; iy++) {
            for (int ix = 0; ix < w; ix++) {
                double z = map.maxZAt(ix, iy);
                int gray;
                if (Double.isNaN(z)) {
                    gray = 0;
                } else {
                    // Heights scale linearly to 0 to 255; NaN cells are black, the same as the
                    // lowest height.
                    double t = (z - zMin) / span;
                    t = Math.max(0.0, Math.min(1.0, t));
                    gray = (int) Math.round(t * 255.0);
                }
                raster.setSample(ix, iy, 0, gray);
            }
        }
        // Any IOException from either write is ignored, so debug export never stops finalization.
        try {
            // The same path is passed to HeightMapDebugFileCodec.write after the PNG is written.
            Path out = HeightMapDebugFileCodec.getDebugDirectoryPath().resolve(filename);
            ImageIO.write(image, "png", out.toFile());
            HeightMapDebugFileCodec.write(out, map, angleDeg);
        } catch (IOException ioe) {
            // Swallow for non-fatal debug export.
        }
    }

    private String buildIndexedHeightmapName(double angleDeg, String stage) {
        // Locale.ROOT keeps a dot separator before it is replaced by p: 12.5 gives
        // rest-heightmap-angle12p50-after.png.
        String angleLabel = String.format(Locale.ROOT, "%.2f", angleDeg).replace('.', 'p');
        return "rest-heightmap-angle" + angleLabel + "-" + stage + ".png";
    }
}
