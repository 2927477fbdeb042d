/*
 * Draws an STL model into a Graphics2D using back-to-front painting. Each render takes the cached
 * transformed geometry and rotates every vertex and face normal by the workpiece spin and then the
 * viewport's X and Y rotations. It then sorts the triangles by average depth and paints them in
 * that order. The spin lives in fields that render sets before any call to rotate reads them.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class StlRenderer {
    private final StlGeometryCache geometryCache = new StlGeometryCache();

    public void invalidateGeometry() {
        geometryCache.invalidate();
    }

    public void render(Graphics2D g2,
                       StlModel stl,
                       int width,
                       int height,
                       ViewportState viewport,
                       double[] renderCenter,
                       double renderScale,
                       StlTransformSettings transformSettings,
                       double tailOffsetY,
                       boolean phantomStyle) {
        if (g2 == null || stl == null || stl.triangleCount() == 0) {
            return;
        }

        // Sets the screen origin as the panel centre, shifted so renderCenter lands there, plus
        // the viewport pan. For example, width 800, renderCenter X 10 and scale 2 with no pan give
        // 400 - 20 = 380, so a point at X 10 projects to 10 * 2 + 380 = 400. The Y term is added
        // because projectY negates Y.
        double centerX = width / 2.0 - renderCenter[0] * renderScale + viewport.getOffsetX();
        double centerY = height / 2.0 + renderCenter[1] * renderScale + viewport.getOffsetY();
        RenderGeometry geometry = geometryCache.get(stl, transformSettings, tailOffsetY);
        // The geometry holds three consecutive vertices per triangle, and each face normal is read
        // at the triangle's first vertex.
        int triangleCount = geometry.vertexCount() / 3;
        g2.setStroke(new BasicStroke(1.0f));

        // Convert degrees to radians for rotation
        double rotXRad = Math.toRadians(viewport.getRotationX());
        double rotYRad = Math.toRadians(viewport.getRotationY());
        double cosX = Math.cos(rotXRad);
        double sinX = Math.sin(rotXRad);
        double cosY = Math.cos(rotYRad);
        double sinY = Math.sin(rotYRad);
        // This must run before the loop below, because rotate reads the spin fields that it sets.
        setSpin(viewport.getWorkpieceSpin());

        List<TriangleData> triangles = new ArrayList<>(triangleCount);
        for (int i = 0; i < triangleCount; i++) {
            int index = i * 3;
            float[] v1 = rotate(point(geometry, index), cosX, sinX, cosY, sinY);
            float[] v2 = rotate(point(geometry, index + 1), cosX, sinX, cosY, sinY);
            float[] v3 = rotate(point(geometry, index + 2), cosX, sinX, cosY, sinY);
            float[] n = rotate(new float[]{(float) geometry.normal(index, 0), (float) geometry.normal(index, 1), (float) geometry.normal(index, 2)}, cosX, sinX, cosY, sinY);
            float zAvg = (v1[2] + v2[2] + v3[2]) / 3f;
            triangles.add(new TriangleData(v1, v2, v3, n, zAvg));
        }

        // Ascending order puts the most negative Z first, so triangles with larger Z are painted
        // later and cover those behind them.
        triangles.sort(Comparator.comparingDouble(t -> t.depth));

        for (TriangleData tri : triangles) {
            Path2D.Float shape = new Path2D.Float();
            shape.moveTo(projectX(tri.v1[0], renderScale, centerX), projectY(tri.v1[1], renderScale, centerY));
            shape.lineTo(projectX(tri.v2[0], renderScale, centerX), projectY(tri.v2[1], renderScale, centerY));
            shape.lineTo(projectX(tri.v3[0], renderScale, centerX), projectY(tri.v3[1], renderScale, centerY));
            shape.closePath();

            // Light falls along view Z. A normal facing away gets the 0.2 floor, and a normal Z of
            // 0.5 gives 0.2 + 0.4 = 0.6.
            float lightDir = Math.max(0f, tri.normal[2]); // view-space Z
            float shade = clamp(0.2f + 0.8f * lightDir);
            if (!phantomStyle) {
                g2.setColor(new Color(shade, shade, shade));
                g2.fill(shape);
                // Optional triangle border, enabled from the viewport state
                if (viewport.isStlTriangleEdgesEnabled()) {
                    g2.setColor(new Color(0f, 0f, 0f, 0.4f));
                    g2.draw(shape);
                }
            } else {
                // Phantom style draws only translucent light outlines with no fill, and it ignores
                // the triangle-edge setting.
                g2.setColor(new Color(0.9f, 0.9f, 0.9f, 0.8f));
                g2.draw(shape);
            }
        }
    }

    private float[] point(RenderGeometry geometry, int vertex) {
        return new float[]{(float) geometry.coordinate(vertex, 0),
                (float) geometry.coordinate(vertex, 1), (float) geometry.coordinate(vertex, 2)};
    }

    private double projectX(float x, double scale, double centerX) {
        return x * scale + centerX;
    }

    private double projectY(float y, double scale, double centerY) {
        // Screen Y grows downward, so model Y is negated.
        return -y * scale + centerY;
    }

    private float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    // Workpiece spin about the Y axis, applied before the view rotation.
    private double spinCos = 1;
    private double spinSin;
    /**
     * When the angle is exactly zero, rotate skips the spin step.
     */
    private boolean spun;

    private void setSpin(double degrees) {
        spun = degrees != 0;
        spinCos = Math.cos(Math.toRadians(degrees));
        spinSin = Math.sin(Math.toRadians(degrees));
    }

    /**
     * The steps run in a fixed order: spin about Y, then the view rotation about X, then about Y.
     * The X rotation leaves x unchanged, so the Y rotation combines the original x with the
     * X-rotated z.
     */
    private float[] rotate(float[] v, double cosX, double sinX, double cosY, double sinY) {
        double x = v[0], y = v[1], z = v[2];
        if (spun) {
            // Rotation about the Y axis.
            double nx = x * spinCos + z * spinSin;
            double nz = -x * spinSin + z * spinCos;
            x = nx;
            z = nz;
        }
        // Rotate around X axis
        double y1 = y * cosX - z * sinX;
        double z1 = y * sinX + z * cosX;
        // Rotate around Y axis
        double x2 = x * cosY + z1 * sinY;
        double z2 = -x * sinY + z1 * cosY;
        return new float[]{(float) x2, (float) y1, (float) z2};
    }

    /**
     * Holds one rotated triangle with its rotated normal and its average Z, which serves as the
     * sort key.
     */
    private static class TriangleData {
        private final float[] v1;
        private final float[] v2;
        private final float[] v3;
        private final float[] normal;
        private final float depth;

        private TriangleData(float[] v1, float[] v2, float[] v3, float[] normal, float depth) {
            this.v1 = v1;
            this.v2 = v2;
            this.v3 = v3;
            this.normal = normal;
            this.depth = depth;
        }
    }
}
