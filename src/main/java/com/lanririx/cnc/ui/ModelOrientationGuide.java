/*
 * Precomputes a wireframe guide around a model on the rotary B axis: an envelope cylinder along Y,
 * a tail cone past the tail end, three chuck jaws past the chuck end, and Tail and Chuck labels.
 * measure derives the cylinder from the fixture section geometry, and the constructor sizes every
 * shape from the larger of diameter and length. Callers then append the items to a scene, widen
 * fit bounds with them, or paint them directly through a camera.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.ui.rendering.geometry.ViewportCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/** Immutable scene dressing for orienting an STL on a rotary axis. */
final class ModelOrientationGuide {

    /** Envelope of the model around the B axis, from the fixture section geometry. */
    record Cylinder(double radius, double tailY, double chuckY) {
        /**
         * For radius 12.5 the diameter is 25; for tailY 4 and chuckY 64 the length is 60.
         */
        double diameter() { return 2d * radius; }
        double length() { return chuckY - tailY; }
    }

    private static final Color ENVELOPE = new Color(110, 183, 238, 175);
    private static final Color ENDS = new Color(187, 219, 249);

    final Cylinder cylinder;
    private final List<SceneFrame.Item> items;
    private final List<SceneFrame.Label> labels;
    /**
     * Outer radial reach of the chuck jaws, used as the X and Z extent when widening fit bounds.
     */
    private final double frameRadius;

    /** Measures the rotary envelope of the transformed model, or null when it has no section. */
    static Cylinder measure(StlModel model, StlTransformSettings transform) {
        // Returns null when there is no section geometry or its envelope has no radius samples;
        // the envelope's Y extent is shifted by the Y translation to give the two ends.
        FixtureSectionGeometry geometry = FixtureSectionGeometry.of(model, transform);
        if (geometry == null || geometry.envelope().radius().length == 0) return null;
        FixtureSectionGeometry.Envelope envelope = geometry.envelope();
        double shift = transform.getTranslateY();
        return new Cylinder(envelope.maxRadius(),
                envelope.minY() + shift, envelope.maxY() + shift);
    }

    ModelOrientationGuide(Cylinder cylinder) {
        this.cylinder = cylinder;
        // For radius 10 and ends 0 and 60: span 60, gap 3.3, tail -3.3, chuck 63.3, jaw size 3.3,
        // jaw radius 11.65 and frame radius 14.95.
        double span = Math.max(cylinder.diameter(), cylinder.length());
        double gap = span * 0.055;
        double tail = cylinder.tailY() - gap;
        double chuck = cylinder.chuckY() + gap;
        double jawSize = span * 0.055;
        double jawRadius = cylinder.radius() + jawSize / 2d;
        frameRadius = jawRadius + jawSize;

        ArrayList<SceneFrame.Item> lines = new ArrayList<>();
        // A zero radius or length would make a degenerate cylinder, so only the tail and jaws are
        // drawn then.
        if (cylinder.radius() > 0 && cylinder.length() > 0) {
            lines.add(line("model-guide-cylinder", ScenePrimitives.cylinder(cylinder.radius(),
                    cylinder.tailY(), cylinder.chuckY(), 48, 12), ENVELOPE));
        }
        lines.add(line("model-guide-tail", ScenePrimitives.tailCone(span * 0.32, tail), ENDS));
        // Places the three jaws 120 degrees apart in the X-Z plane, just beyond the chuck end.
        for (int i = 0; i < 3; i++) {
            double angle = i * Math.PI * 2d / 3d;
            lines.add(line("model-guide-chuck-" + i, ScenePrimitives.cube(
                    jawRadius * Math.cos(angle), chuck + jawSize / 2d,
                    jawRadius * Math.sin(angle), jawSize, angle), ENDS));
        }
        items = List.copyOf(lines);
        // Tail must stay first and Chuck second, because extendFitBounds reads the labels by
        // index.
        labels = List.of(
                new SceneFrame.Label("Tail", 0, tail - span * 0.17, 0, ENDS),
                new SceneFrame.Label("Chuck", 0, chuck + span * 0.08, 0, ENDS));
    }

    private static SceneFrame.Item line(String id, RenderGeometry geometry, Color color) {
        return new SceneFrame.Item(id, geometry, color, false, false, false, 1f);
    }

    /**
     * Widens the given arrays in place: X and Z to plus or minus frameRadius, and Y to both label
     * positions so the labels stay in view.
     */
    void extendFitBounds(double[] min, double[] max) {
        min[0] = Math.min(min[0], -frameRadius);
        min[1] = Math.min(min[1], labels.get(0).y());
        min[2] = Math.min(min[2], -frameRadius);
        max[0] = Math.max(max[0], frameRadius);
        max[1] = Math.max(max[1], labels.get(1).y());
        max[2] = Math.max(max[2], frameRadius);
    }
    void append(List<SceneFrame.Item> sceneItems, List<SceneFrame.Label> sceneLabels) {
        sceneItems.addAll(items);
        sceneLabels.addAll(labels);
    }

    void paint(Graphics2D graphics, ViewportCamera camera) {
        for (SceneFrame.Item item : items) {
            graphics.setColor(item.color());
            RenderGeometry geometry = item.geometry();
            // Treats consecutive vertex pairs as the two ends of one line segment.
            for (int i = 0; i < geometry.vertexCount(); i += 2) {
                double[] a = project(camera, geometry, i);
                double[] b = project(camera, geometry, i + 1);
                graphics.drawLine((int) a[0], (int) a[1], (int) b[0], (int) b[1]);
            }
        }
        for (SceneFrame.Label label : labels) {
            double[] p = camera.project(label.x(), label.y(), label.z());
            graphics.setColor(label.color());
            graphics.drawString(label.text(), (int) p[0] + 5, (int) p[1] - 4);
        }
    }

    private static double[] project(ViewportCamera camera, RenderGeometry geometry, int vertex) {
        return camera.project(geometry.coordinate(vertex, 0), geometry.coordinate(vertex, 1),
                geometry.coordinate(vertex, 2));
    }
}
