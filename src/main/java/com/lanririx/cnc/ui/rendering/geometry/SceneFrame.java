/*
 * Bundles everything needed to draw one frame: camera, drawable items, text labels, an overlay
 * flag and warning text. Item's compact constructor checks that its draw range, sampling stride
 * and colours fit its geometry before a renderer sees it. depthRadius bounds the scene's depth
 * from geometry radii and pose translations.
 */
package com.lanririx.cnc.ui.rendering.geometry;

import java.awt.Color;
import java.util.List;

/**
 * Complete data contract consumed by the renderers.
 * It contains no Swing state.
 */
public record SceneFrame(ViewportCamera camera, List<SceneFrame.Item> items, List<SceneFrame.Label> labels,
        boolean overlay, String resultWarning) {
    public SceneFrame(ViewportCamera camera, List<Item> items, List<Label> labels, boolean overlay) {
        this(camera, items, labels, overlay, "");
    }
    /**
     * Both lists are copied, so the frame does not change when the caller's lists change.
     */
    public SceneFrame { items = List.copyOf(items); labels = List.copyOf(labels); }

    public record Pose(double x, double y, double z, double rotationY) {
        public static final Pose IDENTITY = new Pose(0, 0, 0, 0);
    }

    public record Item(String id, RenderGeometry geometry, Color color, boolean lit,
            boolean wireframe, boolean edges, float lineWidth,
            int firstVertex, int vertexCount, Pose pose, VertexColors colors,
            boolean overlay, boolean studioLighting, int sampleStride) {
        public Item(String id, RenderGeometry geometry, Color color, boolean lit,
                boolean wireframe, boolean edges, float lineWidth,
                int firstVertex, int vertexCount, Pose pose, VertexColors colors,
                boolean overlay, boolean studioLighting) {
            this(id, geometry, color, lit, wireframe, edges, lineWidth, firstVertex,
                    vertexCount, pose, colors, overlay, studioLighting, 1);
        }
        public Item(String id, RenderGeometry geometry, Color color, boolean lit,
                boolean wireframe, boolean edges, float lineWidth) {
            // Draws every vertex of the geometry with identity pose, no per-vertex colours and a
            // stride of 1.
            this(id, geometry, color, lit, wireframe, edges, lineWidth, 0,
                    geometry.vertexCount(), Pose.IDENTITY, null, false, false);
        }
        public Item {
            // The last sampled vertex is firstVertex + (vertexCount - 1) * sampleStride, computed
            // in long to avoid overflow; e.g. first 2, count 4, stride 3 reaches vertex 11, so the
            // geometry needs 12 vertices.
            if (sampleStride < 1 || firstVertex < 0 || vertexCount < 0
                    || vertexCount > 0 && (long) firstVertex + (long) (vertexCount - 1)
                            * sampleStride >= geometry.vertexCount()) {
                throw new IllegalArgumentException("Draw range outside geometry");
            }
            if (sampleStride != 1 && geometry.topology() != RenderGeometry.Topology.POINTS) {
                throw new IllegalArgumentException("Sampling is only supported for points");
            }
            // Colours cover the whole geometry, not just the drawn range.
            if (colors != null && colors.size() != geometry.vertexCount()) {
                throw new IllegalArgumentException(
                        "Color count must match geometry");
            }
        }
    }

    public record Label(String text, double x, double y, double z, Color color) {}

    /** Pose translations are included in the depth radius. */
    public double depthRadius() {
        // Starts at 1.0, so an empty frame still has a positive depth.
        double radius = 1.0;
        for (Item item : items) {
            radius = Math.max(radius, item.geometry().radius()
                    + Math.hypot(Math.hypot(item.pose().x(), item.pose().y()),
                            item.pose().z()));
        }
        // A 5% margin plus 1; e.g. radius 10 gives 11.5.
        return radius * 1.05 + 1.0;
    }
}
