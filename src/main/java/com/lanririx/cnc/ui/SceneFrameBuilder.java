/*
 * Turns a viewport scene and its view state into one SceneFrame of items, labels and a camera, on
 * the Swing thread only. Simple shapes are built through geometry, which caches them under Shape
 * value keys. Each prepare clears used, every geometry call marks its key, and unmarked entries
 * are evicted at the end, so the cache holds only the previous frame's shapes. STL and toolpath
 * meshes come from their own caches, and geometryBuilds sums builds across all three.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.ui.rendering.geometry.ViewportCamera;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/** Builds scene frames and caches the geometry they reference. */
public final class SceneFrameBuilder {
    /**
     * Record equality makes equal kind and numbers reuse one cached geometry. What a through e
     * mean depends on kind.
     */
    private record Shape(String kind, double a, double b, double c,
            double d, double e) {}
    private final ToolpathSceneBuilder toolpaths = new ToolpathSceneBuilder();
    private final StlGeometryCache stl = new StlGeometryCache();
    private final Map<Object, RenderGeometry> cache = new HashMap<>();
    private final Set<Object> used = new HashSet<>();
    /**
     * Counts only factory runs inside geometry.
     */
    private long geometryBuilds;

    /** Total number of geometry builds, including the STL and toolpath caches. */
    public long geometryBuilds() {
        return geometryBuilds + stl.builds() + toolpaths.builds();
    }

    public void invalidateStl() {
        stl.invalidate();
    }

    /** Must run on the Swing EDT. */
    public SceneFrame prepare(
            ViewportScene scene, ViewportState state, int width, int height) {
        // cache and used are plain HashMap and HashSet, so they are touched from the event thread
        // only.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Scene preparation requires EDT");
        }
        used.clear();
        List<SceneFrame.Item> items = new ArrayList<>();
        List<SceneFrame.Label> labels = new ArrayList<>();
        // Section mode returns early. It skips model, stock, voxels and axes, and never evicts, so
        // the cache keeps its older entries.
        if (scene.sectionMode) {
            if (scene.sectionData != null) {
                scene.sectionData.append(scene, state, items);
            } else if (scene.sectionPreview != null) {
                scene.sectionPreview.append(state, items);
            }
            toolpaths.appendCurrentTool(scene, state, items);
            SegmentPicker.highlight(scene, items);
            double[] center = scene.computeCenter();
            double scale = scene.computeScale(
                    center, width, height, state.getZoom());
            // Width and height are clamped to at least 1 for the camera.
            return new SceneFrame(new ViewportCamera(
                    Math.max(1, width), Math.max(1, height),
                    center[0], center[1], scale, state.getRotationX(),
                    state.getRotationY(), state.getOffsetX(),
                    state.getOffsetY(), state.getWorkpieceSpin()),
                    items, labels, scene.getShowViewOverlay(),
                    state.getResultWarning());
        }
        // The STL model is skipped when absent or when it has no triangles.
        if (state.isShowModel() && scene.getStlModel() != null
                && scene.getStlModel().triangleCount() > 0) {
            items.add(new SceneFrame.Item("stl", stl.get(scene.getStlModel(),
                    scene.getStlTransformSettings(),
                    scene.getStlTailOffsetY()), Color.WHITE, true,
                    state.isShowWireframe(),
                    state.isStlTriangleEdgesEnabled(), 1));
        }
        if (scene.orientationGuide != null) {
            scene.orientationGuide.append(items, labels);
        }
        if (state.isShowStock()) {
            stock(items, "stock", scene.getStockDefinition(),
                    scene.getStockColor());
            stock(items, "secondary-stock", scene.getSecondaryStockDefinition(),
                    scene.getSecondaryStockColor());
            StockDefinition stock = scene.getStockDefinition();
            Color aux = new Color(0.7f, 0.7f, 0.9f, 0.7f);
            if (stock != null && stock.getRadiusMm() > 0
                    && stock.getLengthMm() > 0) {
                double r = stock.getRadiusMm();
                double l = stock.getLengthMm();
                line(items, "tail", geometry(
                        new Shape("cone", r, 0, 0, 0, 0),
                        () -> ScenePrimitives.tailCone(r)), aux);
                // The label sits just below the tail cone, offset by the cone's radius.
                labels.add(new SceneFrame.Label(
                        "Tail", 0, -r * .3 - r * .175 * .4 - 5, 0, aux));
                // Three chuck jaws sit 120 degrees apart at radius r plus half their size. For
                // r=20, size is 3 and the jaws sit at radius 21.5 and height l+1.5.
                double size = r * .15;
                for (int i = 0; i < 3; i++) {
                    double a = i * Math.PI * 2 / 3;
                    double x = Math.cos(a) * (r + size * .5);
                    double z = Math.sin(a) * (r + size * .5);
                    // The key holds position and angle, so each jaw is cached separately.
                    line(items, "chuck-" + i, geometry(new Shape(
                            "cube", x, l + size * .5, z, size, a),
                            () -> ScenePrimitives.cube(
                                    x, l + size * .5, z, size, a)), aux);
                }
                labels.add(new SceneFrame.Label(
                        "Chuck", 0, l + size * 1.1, 0, aux));
                if (scene.getShowFixtures()
                        && state.getFixtureSettings().isEnabled()) {
                    fixture(items, "tail-fixture",
                            state.getFixtureSettings().getTail(), l, false, aux);
                    fixture(items, "head-fixture",
                            state.getFixtureSettings().getHead(), l, true, aux);
                }
            }
            // A cross spanning 12 units along X and Y at the origin.
            line(items, "origin", geometry(new Shape("origin", 0, 0, 0, 0, 0),
                    () -> RenderGeometry.builder(RenderGeometry.Topology.LINES)
                    .line(new double[] {-6, 0, 0}, new double[] {6, 0, 0})
                    .line(new double[] {0, -6, 0}, new double[] {0, 6, 0})
                    .build()),
                    new Color(0.9f, 0.3f, 0.3f, 0.9f));
        }
        toolpaths.append(scene, state, items);
        // Solid chunks are used when enabled and present; otherwise point clouds are used. Voxel
        // meshes come from the data itself and bypass the cache.
        if (state.isShowVoxels() && scene.getVoxelData() != null) {
            VoxelRenderData data = scene.getVoxelData();
            SimulationRenderOptions options = scene.getSimulationRenderOptions();
            boolean solid = options.isSolidFacesEnabled()
                    && !data.getChunkGeometries().isEmpty();
            Map<Long, RenderGeometry> geometries = solid
                    ? data.getChunkGeometries() : data.getPointGeometries();
            RemainingStockColorScale colors = options.isColorScaleEnabled()
                    ? scene.getRemainingStockColorScale() : null;
            int stride = solid ? 1 : data.getPointSampleStride();
            long offset = 0;
            // A sorted key order keeps the stride phase stable across chunks.
            for (Map.Entry<Long, RenderGeometry> entry
                    : new TreeMap<>(geometries).entrySet()) {
                RenderGeometry geometry = entry.getValue();
                // Keeps every stride-th vertex counted across all chunks. With stride 3, a
                // 10-vertex first chunk draws 0,3,6,9 (count 4). The next chunk then starts at
                // floorMod(-10,3)=2, which is global index 12.
                int first = Math.floorMod(-offset, stride);
                int count = Math.max(
                        0, (geometry.vertexCount() - first + stride - 1) / stride);
                items.add(new SceneFrame.Item(
                        "voxel-" + data.getSourceId() + "-" + entry.getKey(),
                        geometry, solid ? new Color(.85f, .85f, .95f)
                        : new Color(.85f, .85f, .95f, .8f), solid
                        && options.isLightingEnabled(), false, false,
                        solid ? 1 : 2, first, count,
                        SceneFrame.Pose.IDENTITY,
                        solid && colors != null ? colors.getColors(geometry) : null,
                        false, solid, stride));
                offset += geometry.vertexCount();
            }
        }
        if (state.isShowAxes()) {
            // The axis length is 50 without bounds, or 0.4 of the largest extent otherwise; bounds
            // of 100x40x20 give 40.
            double len = 50;
            double[] min = scene.computeMinBounds();
            double[] max = scene.computeMaxBounds();
            if (min != null && max != null) {
                len = 0.4 * Math.max(max[0] - min[0],
                        Math.max(max[1] - min[1], max[2] - min[2]));
            }
            Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
            // Axis i runs from the origin to len along coordinate i, labelled X, B and Z.
            String[] names = {"X", "B", "Z"};
            for (int i = 0; i < 3; i++) {
                double[] end = new double[3];
                end[i] = len;
                line(items, "axis-" + names[i], geometry(new Shape(
                        "axis", i, len, 0, 0, 0),
                        () -> RenderGeometry.builder(RenderGeometry.Topology.LINES)
                        .line(new double[3], end).build()), colors[i]);
                labels.add(new SceneFrame.Label(names[i], end[0], end[1],
                        end[2], colors[i]));
            }
        }
        if (scene.analysisMode) {
            SegmentPicker.highlight(scene, items);
        }
        // Drops every cached shape not requested in this frame.
        cache.keySet().retainAll(used);
        double[] center = scene.computeCenter();
        double scale = scene.computeScale(
                center, width, height, state.getZoom());
        ViewportCamera camera = new ViewportCamera(
                Math.max(1, width), Math.max(1, height), center[0],
                center[1], scale, state.getRotationX(), state.getRotationY(),
                state.getOffsetX(), state.getOffsetY(), state.getWorkpieceSpin());
        return new SceneFrame(camera, items, labels,
                scene.getShowViewOverlay(), state.getResultWarning());
    }

    /**
     * Marks the key used and runs the factory only on a cache miss, counting each build.
     */
    private RenderGeometry geometry(Object key, Supplier<RenderGeometry> factory) {
        used.add(key);
        return cache.computeIfAbsent(key, k -> {
            geometryBuilds++;
            return factory.get();
        });
    }

    /**
     * Stock with a non-positive radius or length adds nothing.
     */
    private void stock(List<SceneFrame.Item> items, String id,
            StockDefinition stock, Color color) {
        if (stock == null || stock.getRadiusMm() <= 0
                || stock.getLengthMm() <= 0) {
            return;
        }
        double r = stock.getRadiusMm();
        double l = stock.getLengthMm();
        line(items, id, geometry(new Shape("stock", r, l, 0, 0, 0),
                () -> ScenePrimitives.cylinder(r, 0, l, 32, 8)), color);
    }

    /**
     * The first section uses id, the second gets "-connection", and all later ones share "-neck".
     * Sections with equal end radii get fewer segments than tapered ones.
     */
    private void fixture(List<SceneFrame.Item> items, String id,
            FixtureDefinition fixture, double length, boolean head, Color color) {
        int section = 0;
        for (FixtureGeometry.Section part
                : FixtureGeometry.sections(fixture, length, head)) {
            String sectionId = section == 0 ? id
                    : section == 1 ? id + "-connection" : id + "-neck";
            section++;
            Shape key = new Shape("fixture", part.fromRadius(), part.fromY(),
                    part.toY(), part.toRadius(), 0);
            line(items, sectionId, geometry(key, () -> ScenePrimitives.frustum(
                    part.fromRadius(), part.toRadius(), part.fromY(), part.toY(),
                    part.fromRadius() == part.toRadius() ? 24 : 48,
                    part.fromRadius() == part.toRadius() ? 6 : 8)), color);
        }
    }

    /**
     * Adds a plain item with the fixed flags off and a final argument of 1.
     */
    private static void line(
            List<SceneFrame.Item> items, String id, RenderGeometry geometry,
            Color color) {
        items.add(new SceneFrame.Item(id, geometry, color, false, false,
                false, 1));
    }
}
