/*
 * Draws a scene frame in software with a painter's algorithm. Each item's triangles, lines or
 * points are posed and projected once, culled when wholly beyond one side of the viewport, and
 * optionally shaded. They are then sorted so overlays come last and, within each group, lower
 * depth is drawn first. Drawing reuses one path and one ellipse and caches colours and strokes, so
 * Graphics2D state changes only when a value differs. Lines can go to an InteractiveLineRaster
 * instead, labels are drawn last over everything, and interrupting the calling thread aborts
 * painting with a CancellationException.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.ui.rendering.geometry.ViewportCamera;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/** Paints {@link SceneFrame} using one shared camera transform. */
final class SectionFramePainter {
    /**
     * One projected primitive: screen x, y and depth per vertex, the mean depth used for sorting,
     * and a brightness factor.
     */
    private record Primitive(
            SceneFrame.Item item,
            double[][] points,
            double depth,
            float light
    ) {
    }

    private SectionFramePainter() {
    }

    static void paint(Graphics2D graphics, SceneFrame frame) {
        paint(graphics, frame, null);
    }

    static void paint(
            Graphics2D graphics,
            SceneFrame frame,
            InteractiveLineRaster preview
    ) {
        // Paints on a copy so hint, colour and stroke changes never leak into the caller's
        // Graphics2D; the copy is disposed even when painting is cancelled.
        Graphics2D layer = (Graphics2D) graphics.create();
        try {
            paintFrame(layer, frame, preview);
        } finally {
            layer.dispose();
        }
    }

    private static void paintFrame(
            Graphics2D graphics,
            SceneFrame frame,
            InteractiveLineRaster preview
    ) {
        List<Primitive> primitives = new ArrayList<>();
        Projection projection = new Projection(frame.camera());
        for (SceneFrame.Item item : frame.items()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Analysis render cancelled");
            }
            RenderGeometry mesh = item.geometry();
            // Vertices per primitive follow the topology: 3 for triangles, 2 for lines, 1 for
            // anything else.
            int vertices = mesh.topology() == RenderGeometry.Topology.TRIANGLES
                    ? 3
                    : mesh.topology() == RenderGeometry.Topology.LINES ? 2 : 1;
            for (int i = item.firstVertex();
                 i < item.firstVertex() + item.vertexCount();
                 i += vertices) {
                // The interrupt flag is polled only when i is a multiple of 1024, which keeps the
                // check cheap on large meshes.
                if ((i & 1023) == 0 && Thread.currentThread().isInterrupted()) {
                    throw new CancellationException("Analysis render cancelled");
                }
                double[][] points = new double[vertices][];
                double depth = 0.0;
                for (int v = 0; v < vertices; v++) {
                    double[] p = pose(mesh.point(i + v), item.pose());
                    points[v] = projection.project(p[0], p[1], p[2]);
                    // Depth is the mean of the projected third coordinate, which carries no scale
                    // or offset.
                    depth += points[v][2] / vertices;
                }
                boolean left = true;
                boolean right = true;
                boolean above = true;
                boolean below = true;
                // A primitive is dropped only when every vertex lies beyond the same edge, so one
                // straddling a corner is kept. The margin grows with line width: width 2 gives 20
                // px, and widths under 0.1 still get 1 px.
                double margin = Math.max(1.0f, item.lineWidth() * 10.0f);
                for (double[] point : points) {
                    left &= point[0] < -margin;
                    right &= point[0] > frame.camera().width() + margin;
                    above &= point[1] < -margin;
                    below &= point[1] > frame.camera().height() + margin;
                }
                if (left || right || above || below) {
                    continue;
                }
                float light = 1.0f;
                // The normal gets only the item's Y rotation, with no translation, and the change
                // in projected depth from origin to normal tip measures how far it faces the
                // viewer. The absolute value lights both sides alike; for a unit normal light runs
                // from 0.4 edge-on to 1.0 facing.
                if (item.lit()) {
                    SceneFrame.Pose n = new SceneFrame.Pose(
                            0, 0, 0, item.pose().rotationY());
                    double[] normal = pose(new double[]{
                            mesh.normal(i, 0), mesh.normal(i, 1), mesh.normal(i, 2)}, n);
                    double[] origin = projection.project(0, 0, 0);
                    double[] end = projection.project(normal[0], normal[1], normal[2]);
                    light = (float) (
                            0.4 + 0.6 * Math.abs(end[2] - origin[2]));
                }
                primitives.add(new Primitive(item, points, depth, light));
            }
        }
        // Boolean ordering puts non-overlay items first; List.sort is stable, so equal depths keep
        // their item order.
        primitives.sort(Comparator
                .comparing((Primitive primitive) -> primitive.item.overlay())
                .thenComparingDouble(primitive -> primitive.depth));
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Path2D.Double shape = new Path2D.Double(Path2D.WIND_NON_ZERO, 4);
        Ellipse2D.Double pointShape = new Ellipse2D.Double();
        Map<Integer, Color> colors = new HashMap<>();
        Map<Float, BasicStroke> strokes = new HashMap<>();
        int previousColor = 0;
        boolean hasColor = false;
        float previousWidth = -1.0f;
        for (Primitive primitive : primitives) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Analysis render cancelled");
            }
            SceneFrame.Item item = primitive.item;
            Color base = item.color();
            // Alpha is kept while RGB is scaled by light and clamped; red 200 at light 0.7 becomes
            // 140.
            int argb = base.getAlpha() << 24
                    | Math.min(255, Math.round(base.getRed() * primitive.light)) << 16
                    | Math.min(255, Math.round(base.getGreen() * primitive.light)) << 8
                    | Math.min(255, Math.round(base.getBlue() * primitive.light));
            // hasColor forces the first setColor even when the packed value happens to be 0.
            if (!hasColor || argb != previousColor) {
                graphics.setColor(colors.computeIfAbsent(argb,
                        value -> new Color(value, true)));
                previousColor = argb;
                hasColor = true;
            }
            // previousWidth starts at -1 so the first primitive always sets a stroke.
            if (item.lineWidth() != previousWidth) {
                graphics.setStroke(strokes.computeIfAbsent(
                        item.lineWidth(), BasicStroke::new));
                previousWidth = item.lineWidth();
            }
            double[][] p = primitive.points;
            // With a preview raster every line goes there instead of to Graphics2D, still in the
            // packed shaded colour.
            if (p.length == 2 && preview != null) {
                preview.line(p[0][0], p[0][1], p[1][0], p[1][1], item.lineWidth(), argb);
                continue;
            }
            // Points are filled circles whose diameter is the line width.
            if (p.length == 1) {
                double size = item.lineWidth();
                pointShape.setFrame(p[0][0] - size / 2.0,
                        p[0][1] - size / 2.0, size, size);
                graphics.fill(pointShape);
                continue;
            }
            shape.reset();
            shape.moveTo(p[0][0], p[0][1]);
            for (int v = 1; v < p.length; v++) {
                shape.lineTo(p[v][0], p[v][1]);
            }
            // Triangles are closed, then filled unless the item is wireframe; lines are stroked as
            // open paths.
            if (p.length == 3) {
                shape.closePath();
            }
            if (p.length == 3 && !item.wireframe()) {
                graphics.fill(shape);
            } else {
                graphics.draw(shape);
            }
        }
        for (SceneFrame.Label label : frame.labels()) {
            // Labels use the camera's own projection rather than Projection and are not
            // depth-sorted.
            double[] point = frame.camera().project(label.x(), label.y(), label.z());
            graphics.setColor(label.color());
            graphics.drawString(label.text(), (float) point[0], (float) point[1]);
        }
    }

    /**
     * Computes the camera's sines and cosines once per frame, so each vertex projection needs only
     * multiplies and adds.
     */
    private static final class Projection {
        private final double cx;
        private final double sx;
        private final double cy;
        private final double sy;
        private final double cs;
        private final double ss;
        private final double scale;
        private final double ox;
        private final double oy;
        private final boolean spun;

        Projection(ViewportCamera camera) {
            spun = camera.spin() != 0.0;
            cs = Math.cos(Math.toRadians(camera.spin()));
            ss = Math.sin(Math.toRadians(camera.spin()));
            cx = Math.cos(Math.toRadians(camera.rotationX()));
            sx = Math.sin(Math.toRadians(camera.rotationX()));
            cy = Math.cos(Math.toRadians(camera.rotationY()));
            sy = Math.sin(Math.toRadians(camera.rotationY()));
            scale = camera.scale();
            ox = camera.offsetX();
            oy = camera.offsetY();
        }

        /**
         * Applies the optional spin about Y, then the X tilt, then the Y rotation. x and y are
         * scaled and offset to pixels with screen y flipped, and the third value is unscaled
         * depth.
         */
        double[] project(double x, double y, double z) {
            if (spun) {
                double spunX = x * cs + z * ss;
                z = -x * ss + z * cs;
                x = spunX;
            }
            double y1 = y * cx - z * sx;
            double z1 = y * sx + z * cx;
            return new double[]{
                    ox + (x * cy + z1 * sy) * scale,
                    oy - y1 * scale,
                    -x * sy + z1 * cy
            };
        }
    }

    /**
     * Rotates about Y by the pose angle in degrees, then translates by the pose offset.
     */
    private static double[] pose(double[] point, SceneFrame.Pose pose) {
        double a = Math.toRadians(pose.rotationY());
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new double[]{
                point[0] * c + point[2] * s + pose.x(),
                point[1] + pose.y(),
                -point[0] * s + point[2] * c + pose.z()
        };
    }
}
