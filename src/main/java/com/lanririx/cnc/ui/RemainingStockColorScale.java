/*
 * Colors the remaining stock by comparing points against an STL model held in a bounding-volume
 * hierarchy. Red means inside the model, green and blue mean within the threshold distances, and
 * yellow means farther away or not measurable. Background threads fill two concurrent caches
 * through populateForData or populateForFaces, keyed by voxel face and by chunk geometry, and
 * rendering then only reads them. The model's axis-aligned bounds are computed once in the
 * constructor, and far-away points use them to skip the BVH query.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlBvh;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.VertexColors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

public class RemainingStockColorScale {
    private static final Color COLOR_RED = new Color(0.85f, 0.20f, 0.20f);
    private static final Color COLOR_GREEN = new Color(0.20f, 0.70f, 0.20f);
    private static final Color COLOR_BLUE = new Color(0.20f, 0.40f, 0.90f);
    private static final Color COLOR_YELLOW = new Color(0.90f, 0.80f, 0.20f);

    private final ColorScaleThresholds thresholds;
    private final StlBvh bvh;
    /**
     * The bounds start inverted, as +infinity for the minimum and -infinity for the maximum. With
     * an empty model they stay that way, so no point is ever in bounds.
     */
    private final double[] minBounds;
    private final double[] maxBounds;
    /**
     * Face and mesh caches are concurrent because they are filled off the EDT and read during
     * rendering.
     */
    private final ConcurrentHashMap<VoxelRenderData.VoxelFace, Color> faceColors = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<RenderGeometry, VertexColors> meshColors = new ConcurrentHashMap<>();

    /**
     * Returns null until populateForData has processed the geometry.
     */
    public VertexColors getColors(RenderGeometry geometry) {
        return meshColors.get(geometry);
    }

    // 后台预计算表面面色与各 mesh 的顶点色（每 6 个顶点按第 1 与第 3 个顶点的中点着色），
    // 渲染端只需查表。必须在 EDT 之外调用。
    public void populateForData(VoxelRenderData data, BooleanSupplier cancelled) {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Stock color preparation must run off EDT");
        }
        // This path calls cancelled directly, so it needs a non-null supplier, unlike
        // populateForFaces.
        populateForFaces(data.getSurfaceFaces(), cancelled);
        for (RenderGeometry geometry : data.getChunkGeometries().values()) {
            if (cancelled.getAsBoolean()) return;
            // Geometry already in the cache is reused, so repeated calls only color newly added
            // chunks.
            if (meshColors.containsKey(geometry)) continue;
            List<Color> colors = new ArrayList<>(geometry.vertexCount());
            for (int vertex = 0; vertex < geometry.vertexCount(); vertex += 6) {
                if (cancelled.getAsBoolean()) return;
                double[] min = geometry.point(vertex);
                double[] max = geometry.point(vertex + 2);
                Color color = computeColorForPoint(new double[]{
                        (min[0] + max[0]) / 2.0, (min[1] + max[1]) / 2.0, (min[2] + max[2]) / 2.0
                });
                // Adds six copies of the same color so that the list has one entry per vertex.
                for (int i = 0; i < 6; i++) colors.add(color);
            }
            meshColors.put(geometry, new VertexColors(colors));
        }
        // 只保留当前几何与表面面的颜色缓存
        meshColors.keySet().retainAll(data.getChunkGeometries().values());
        faceColors.keySet().retainAll(data.getSurfaceFaces());
    }

    public RemainingStockColorScale(ColorScaleThresholds thresholds, StlBvh bvh) {
        this.thresholds = thresholds != null ? thresholds : new ColorScaleThresholds();
        // A null BVH becomes an empty one, which leaves the bounds inverted as described above.
        this.bvh = bvh != null ? bvh : new StlBvh(new double[0]);
        this.minBounds = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        this.maxBounds = new double[]{Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        updateBounds();
    }

    public Color getColorForPoint(double[] point) {
        return computeColorForPoint(point);
    }

    public Color getColorForFace(VoxelRenderData.VoxelFace face) {
        if (face == null) {
            return null;
        }
        return faceColors.get(face);
    }

    // 预计算表面面色（按面中心着色），渲染端 getColorForFace 查表即可；每 500 个面额外检查一次取消。
    public void populateForFaces(List<VoxelRenderData.VoxelFace> faces, BooleanSupplier cancelled) {
        if (faces == null || faces.isEmpty()) return;
        int counter = 0;
        for (VoxelRenderData.VoxelFace face : faces) {
            if (face == null) continue;
            if (cancelled != null && cancelled.getAsBoolean()) return;
            faceColors.put(face, computeColorForPoint(face.getCenter()));
            counter++;
            // Cancellation is checked both before each face and again every 500 faces.
            if (counter % 500 == 0 && cancelled != null && cancelled.getAsBoolean()) return;
        }
    }

    private void updateBounds() {
        double[] triangles = bvh.getTriangles();
        if (triangles == null || triangles.length == 0) return;
        // Triangles are packed as nine doubles each, three xyz vertices. The i + 8 test drops a
        // trailing incomplete triangle. Example: with length 20 the loop handles i = 0 and i = 9
        // and stops before 18.
        for (int i = 0; i + 8 < triangles.length; i += 9) {
            updateBoundsWithVertex(triangles[i], triangles[i + 1], triangles[i + 2]);
            updateBoundsWithVertex(triangles[i + 3], triangles[i + 4], triangles[i + 5]);
            updateBoundsWithVertex(triangles[i + 6], triangles[i + 7], triangles[i + 8]);
        }
    }

    private void updateBoundsWithVertex(double x, double y, double z) {
        if (x < minBounds[0]) minBounds[0] = x;
        if (y < minBounds[1]) minBounds[1] = y;
        if (z < minBounds[2]) minBounds[2] = z;
        if (x > maxBounds[0]) maxBounds[0] = x;
        if (y > maxBounds[1]) maxBounds[1] = y;
        if (z > maxBounds[2]) maxBounds[2] = z;
    }

    private Color computeColorForPoint(double[] point) {
        // A null or short point is colored yellow instead of throwing.
        if (point == null || point.length < 3) {
            return COLOR_YELLOW;
        }

        double px = point[0], py = point[1], pz = point[2];
        boolean inBounds = px >= minBounds[0] && px <= maxBounds[0] &&
                          py >= minBounds[1] && py <= maxBounds[1] &&
                          pz >= minBounds[2] && pz <= maxBounds[2];
        double yellowMin = thresholds.getYellowMinMm();

        // Example: with an empty model the bounds are infinite, so distSq is infinite and every
        // point returns yellow whenever yellowMin > 0.
        if (!inBounds && yellowMin > 0.0) {
            double distSq = distanceToBoundsSquared(px, py, pz);
            if (!Double.isNaN(distSq) && distSq >= yellowMin * yellowMin) {
                return COLOR_YELLOW; // 离模型包围盒足够远，免去 BVH 查询
            }
        }

        // The inside test runs only for points within the box, since a point outside the box can't
        // be inside the model.
        boolean inside = inBounds && bvh.isPointInside(point);
        if (inside) return COLOR_RED;

        double closestDistSq = bvh.closestDistanceSquared(point);
        double dist = Math.sqrt(closestDistSq);
        if (Double.isInfinite(dist) || Double.isNaN(dist)) return COLOR_YELLOW;

        double greenMax = thresholds.getGreenMaxMm();
        double blueMax = thresholds.getBlueMaxMm();

        // Bands are checked in order. Example: with greenMax 0.5 and blueMax 2, a distance of 1.2
        // gives blue and 3 gives yellow.
        if (dist <= greenMax) return COLOR_GREEN;
        if (dist <= blueMax) return COLOR_BLUE;
        if (dist >= yellowMin) return COLOR_YELLOW;
        return COLOR_YELLOW;
    }

    /**
     * The gap on each axis is zero inside that axis's range. Example: for a box [0,10] on all
     * three axes, the point (13, 5, -4) gives 9 + 0 + 16 = 25, a distance of 5.
     */
    private double distanceToBoundsSquared(double x, double y, double z) {
        double dxo = 0;
        if (x < minBounds[0]) dxo = minBounds[0] - x;
        else if (x > maxBounds[0]) dxo = x - maxBounds[0];
        double dyo = 0;
        if (y < minBounds[1]) dyo = minBounds[1] - y;
        else if (y > maxBounds[1]) dyo = y - maxBounds[1];
        double dzo = 0;
        if (z < minBounds[2]) dzo = minBounds[2] - z;
        else if (z > maxBounds[2]) dzo = z - maxBounds[2];
        return dxo * dxo + dyo * dyo + dzo * dzo;
    }
}
