/*
 * Makes the render geometry of the shapes every viewport draws around the model: wire frames of
 * cylinders and frustums along the rotary Y axis (stock, fixtures, envelope), the tail cone and the
 * chuck jaw cubes, all as LINES whose vertices pair up into independent segments, plus the STL
 * model as TRIANGLES placed by StlAlignmentUtil's transform. Round shapes put angle a at
 * (r·cos a, r·sin a) in X and Z, the same convention the chuck jaws are placed with.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;

import java.util.Arrays;
import java.util.List;

/** Static factories for scene wire frames and the transformed STL mesh. */
final class ScenePrimitives {
    /**
     * Tail cone proportions relative to the stock radius: for radius 20 the cone is 6 long and its
     * base radius is 3.5, as the Tail labels of the viewports assume.
     */
    private static final double TAIL_LENGTH = 0.3;
    private static final double TAIL_RADIUS = 0.175;

    private ScenePrimitives() {
    }

    /** Wire cylinder of the given radius along Y; see frustum for segments and rings. */
    static RenderGeometry cylinder(double radius, double yStart, double yEnd, int segments,
            int rings) {
        return frustum(radius, radius, yStart, yEnd, segments, rings);
    }

    /**
     * Wire frustum along Y from fromRadius at fromY to toRadius at toY. It draws rings + 1 circles
     * of segments chords each, evenly spaced from one end to the other, and one straight line per
     * segment joining the ends. A circle of zero radius, such as a cone's apex, is left out.
     */
    static RenderGeometry frustum(double fromRadius, double toRadius, double fromY, double toY,
            int segments, int rings) {
        RenderGeometry.Builder builder = RenderGeometry.builder(RenderGeometry.Topology.LINES);
        int steps = Math.max(1, rings);
        for (int ring = 0; ring <= steps; ring++) {
            double t = ring / (double) steps;
            double radius = fromRadius + (toRadius - fromRadius) * t;
            double y = fromY + (toY - fromY) * t;
            if (radius <= 0) continue;
            for (int s = 0; s < segments; s++) {
                builder.line(around(radius, y, s, segments), around(radius, y, s + 1, segments));
            }
        }
        for (int s = 0; s < segments; s++) {
            builder.line(around(fromRadius, fromY, s, segments), around(toRadius, toY, s, segments));
        }
        return builder.build();
    }

    /** Point number step of count around the Y axis at the given radius and height. */
    private static double[] around(double radius, double y, int step, int count) {
        double angle = 2.0 * Math.PI * step / count;
        return new double[] {radius * Math.cos(angle), y, radius * Math.sin(angle)};
    }

    /**
     * Wire cube of edge size centred on the given point and turned by angle radians about Y, so
     * its local +X face points at (cos angle, sin angle) in X and Z. Twelve edges, 24 vertices.
     */
    static RenderGeometry cube(double centerX, double centerY, double centerZ, double size,
            double angle) {
        double half = size / 2.0;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Corner bit 0 picks the X side, bit 1 the Y side and bit 2 the Z side.
        double[][] corners = new double[8][];
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? -half : half;
            double y = (i & 2) == 0 ? -half : half;
            double z = (i & 4) == 0 ? -half : half;
            corners[i] = new double[] {
                    centerX + x * cos - z * sin, centerY + y, centerZ + x * sin + z * cos};
        }
        RenderGeometry.Builder builder = RenderGeometry.builder(RenderGeometry.Topology.LINES);
        // Each edge joins two corners that differ in exactly one bit.
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((i & bit) == 0) builder.line(corners[i], corners[i | bit]);
            }
        }
        return builder.build();
    }

    /** Tail cone for a stock of the given radius, with its point at the stock start, Y = 0. */
    static RenderGeometry tailCone(double stockRadius) {
        return tailCone(stockRadius, 0.0);
    }

    /**
     * Tail centre cone with its point on the axis at y, widening towards negative Y to a base of
     * radius 0.175·size at y - 0.3·size.
     */
    static RenderGeometry tailCone(double size, double y) {
        return frustum(0.0, size * TAIL_RADIUS, y, y - size * TAIL_LENGTH, 24, 3);
    }

    /**
     * The model's triangles in display space, each vertex placed by StlAlignmentUtil.apply with
     * the tail offset, so the mesh sits where bounds, fitting and toolpaths expect it. Every vertex
     * carries its face's unit normal: the stored normal through applyNormal, or, when that is zero,
     * the normal of the placed triangle. An axis swap or the Y flip mirrors the model, so the
     * vertex order is then reversed to keep the winding counterclockwise seen from outside.
     * Triangles with a non-finite placed coordinate are skipped.
     */
    static RenderGeometry stl(StlModel model, StlTransformSettings transform, double tailOffsetY) {
        List<float[]> vertices = model.getVertices();
        List<float[]> normals = model.getNormals();
        boolean mirrored = (transform.getAxisPermutation() != AxisPermutationPreset.IDENTITY)
                != transform.isFlipY();
        float[] data = new float[model.triangleCount() * 18];
        int used = 0;
        for (int triangle = 0; triangle < model.triangleCount(); triangle++) {
            float[][] placed = new float[3][];
            for (int v = 0; v < 3; v++) {
                placed[mirrored && v > 0 ? 3 - v : v] = StlAlignmentUtil.apply(
                        vertices.get(triangle * 3 + v), transform, tailOffsetY);
            }
            float[] normal = unit(StlAlignmentUtil.applyNormal(normals.get(triangle), transform));
            if (normal == null) normal = faceNormal(placed);
            if (!finite(placed)) continue;
            for (float[] point : placed) {
                System.arraycopy(point, 0, data, used, 3);
                System.arraycopy(normal, 0, data, used + 3, 3);
                used += 6;
            }
        }
        return RenderGeometry.compactTriangles(used == data.length ? data : Arrays.copyOf(data, used));
    }

    /** Normal of a counterclockwise triangle, or zero when it has no area. */
    private static float[] faceNormal(float[][] p) {
        double ux = p[1][0] - p[0][0], uy = p[1][1] - p[0][1], uz = p[1][2] - p[0][2];
        double vx = p[2][0] - p[0][0], vy = p[2][1] - p[0][1], vz = p[2][2] - p[0][2];
        float[] normal = unit(new float[] {
                (float) (uy * vz - uz * vy), (float) (uz * vx - ux * vz), (float) (ux * vy - uy * vx)});
        return normal == null ? new float[3] : normal;
    }

    /** The vector scaled to length 1, or null when it is zero or not finite. */
    private static float[] unit(float[] n) {
        double length = Math.sqrt((double) n[0] * n[0] + (double) n[1] * n[1] + (double) n[2] * n[2]);
        if (!(length > 1e-12) || !Double.isFinite(length)) return null;
        return new float[] {(float) (n[0] / length), (float) (n[1] / length), (float) (n[2] / length)};
    }

    private static boolean finite(float[][] points) {
        for (float[] point : points) {
            for (float value : point) if (!Float.isFinite(value)) return false;
        }
        return true;
    }
}
