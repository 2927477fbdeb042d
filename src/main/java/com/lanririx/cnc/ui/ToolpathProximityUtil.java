/*
 * Measures how close tool path geometry comes to an STL model. buildTransformedTriangles applies
 * the alignment transform to every triangle and packs the result into a flat array of nine doubles
 * per triangle. The brute-force routines scan that array, and buildBvh passes it to StlBvh for
 * point queries. All distances are squared, positive infinity stands for no geometry, and each
 * scan returns as soon as it reaches zero.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlBvh;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.toolpaths.ToolPosition;

import java.util.ArrayList;
import java.util.List;

public final class ToolpathProximityUtil {

    private ToolpathProximityUtil() {}

    /** Interpolates position and rotary angle at t and maps the point into stock coordinates. */
    public static double[] stockPointAt(ToolPosition start, ToolPosition end, double t) {
        // t = 0 gives the start, 1 the end and 0.5 the midpoint of both position and angle. t is
        // not clamped.
        return ToolpathUtilities.transformToStock(new double[] {
                start.x + (end.x - start.x) * t,
                start.y + (end.y - start.y) * t,
                start.z + (end.z - start.z) * t
        }, ToolpathUtilities.lerpAngle(start.axisRot, end.axisRot, t));
    }

    public static double[] buildTransformedTriangles(StlModel model, StlTransformSettings transform) {
        // A null or empty model yields an empty array, which the distance methods treat as
        // infinitely far. A null transform falls back to default settings.
        if (model == null || model.triangleCount() == 0) return new double[0];
        StlTransformSettings resolved = transform == null ? new StlTransformSettings() : transform;
        // The offset is computed once, so all vertices share it.
        double tailOffset = StlAlignmentUtil.computeTailOffsetY(model, resolved);

        List<float[]> vertices = model.getVertices();
        int triCount = model.triangleCount();
        double[] triangles = new double[triCount * 9];

        for (int i = 0; i < triCount; i++) {
            // Vertices come three per triangle, so triangle i reads vertices 3i to 3i+2 and fills
            // doubles 9i to 9i+8. Two triangles give 18 entries, with the second triangle starting
            // at index 9.
            int base = i * 3;
            float[] v0 = StlAlignmentUtil.apply(vertices.get(base), resolved, tailOffset);
            float[] v1 = StlAlignmentUtil.apply(vertices.get(base + 1), resolved, tailOffset);
            float[] v2 = StlAlignmentUtil.apply(vertices.get(base + 2), resolved, tailOffset);
            int idx = i * 9;
            triangles[idx] = v0[0];
            triangles[idx + 1] = v0[1];
            triangles[idx + 2] = v0[2];
            triangles[idx + 3] = v1[0];
            triangles[idx + 4] = v1[1];
            triangles[idx + 5] = v1[2];
            triangles[idx + 6] = v2[0];
            triangles[idx + 7] = v2[1];
            triangles[idx + 8] = v2[2];
        }
        return triangles;
    }

    public static StlBvh buildBvh(StlModel model, StlTransformSettings transform) {
        return new StlBvh(buildTransformedTriangles(model, transform));
    }

    public static double pointMinDistanceSquared(double[] point, StlBvh bvh) {
        // A missing or empty tree means there is no surface.
        if (bvh == null || bvh.isEmpty()) return Double.POSITIVE_INFINITY;
        return bvh.closestDistanceSquared(point);
    }

    /**
     * The result has one squared distance per segment, aligned with segment indices. An empty path
     * gives an empty list, and an absent triangle array gives infinity for every segment.
     * Positions are used as raw x, y, z without their rotary angle.
     */
    public static List<Double> computeSegmentProximitySquared(ToolpathData toolPath, double[] transformedTriangles) {
        List<Double> distances = new ArrayList<>();
        if (toolPath == null || toolPath.isEmpty()) return distances;
        if (transformedTriangles == null || transformedTriangles.length == 0) {
            for (int i = 0; i < toolPath.getSegmentCount(); i++) {
                distances.add(Double.POSITIVE_INFINITY);
            }
            return distances;
        }

        List<ToolPosition> positions = toolPath.getPositions();
        int segmentCount = toolPath.getSegmentCount();
        for (int i = 0; i < segmentCount; i++) {
            ToolPosition start = positions.get(i);
            ToolPosition end = positions.get(i + 1);
            distances.add(segmentMinDistanceSquared(
                    new double[]{start.x, start.y, start.z},
                    new double[]{end.x, end.y, end.z},
                    transformedTriangles));
        }
        return distances;
    }

    /**
     * Only the two endpoints and the midpoint are sampled. The result is the smallest of those
     * three distances and can exceed the closest approach along the whole segment.
     */
    public static double segmentMinDistanceSquared(double[] p0, double[] p1, double[] transformedTriangles) {
        if (transformedTriangles == null || transformedTriangles.length == 0) return Double.POSITIVE_INFINITY;

        double[] mid = lerp(p0, p1, 0.5);

        double minSq = Double.POSITIVE_INFINITY;
        // The i + 8 bound processes only whole triangles. A 20-entry array handles the triangles
        // at indices 0 and 9 and ignores the last two values.
        for (int i = 0; i + 8 < transformedTriangles.length; i += 9) {
            double ax = transformedTriangles[i];
            double ay = transformedTriangles[i + 1];
            double az = transformedTriangles[i + 2];
            double bx = transformedTriangles[i + 3];
            double by = transformedTriangles[i + 4];
            double bz = transformedTriangles[i + 5];
            double cx = transformedTriangles[i + 6];
            double cy = transformedTriangles[i + 7];
            double cz = transformedTriangles[i + 8];

            minSq = Math.min(minSq, distancePointTriangleSquared(p0, ax, ay, az, bx, by, bz, cx, cy, cz));
            minSq = Math.min(minSq, distancePointTriangleSquared(mid, ax, ay, az, bx, by, bz, cx, cy, cz));
            minSq = Math.min(minSq, distancePointTriangleSquared(p1, ax, ay, az, bx, by, bz, cx, cy, cz));
            // Zero means contact, which no later triangle can beat.
            if (minSq <= 0.0) return 0.0;
        }
        return minSq;
    }

    /**
     * This is the same scan for a single point, without a tree.
     */
    public static double pointMinDistanceSquared(double[] p, double[] tris) {
        if (tris == null || tris.length == 0) return Double.POSITIVE_INFINITY;
        double minSq = Double.POSITIVE_INFINITY;
        for (int i = 0; i + 8 < tris.length; i += 9) {
            double ax = tris[i], ay = tris[i + 1], az = tris[i + 2];
            double bx = tris[i + 3], by = tris[i + 4], bz = tris[i + 5];
            double cx = tris[i + 6], cy = tris[i + 7], cz = tris[i + 8];
            minSq = Math.min(minSq, distancePointTriangleSquared(
                    p, ax, ay, az, bx, by, bz, cx, cy, cz));
            if (minSq <= 0.0) return 0.0;
        }
        return minSq;
    }

    private static double[] lerp(double[] a, double[] b, double t) {
        return new double[]{
                a[0] + (b[0] - a[0]) * t,
                a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t
        };
    }

    /**
     * Finds the triangle region that P projects into, using dot products of edges AB and AC with
     * the vectors from each vertex to P. Vertex regions are tested first, then edges, then the
     * face. Each branch returns the squared distance to the closest point in its region.
     */
    private static double distancePointTriangleSquared(
            double[] p,
            double ax, double ay, double az,
            double bx, double by, double bz,
            double cx, double cy, double cz) {
        double px = p[0], py = p[1], pz = p[2];
        double abx = bx - ax, aby = by - ay, abz = bz - az;
        double acx = cx - ax, acy = cy - ay, acz = cz - az;
        double apx = px - ax, apy = py - ay, apz = pz - az;

        double d1 = abx * apx + aby * apy + abz * apz;
        double d2 = acx * apx + acy * apy + acz * apz;
        // P lies behind A along both edges, so vertex A is closest.
        if (d1 <= 0 && d2 <= 0) return apx * apx + apy * apy + apz * apz;

        double bpx = px - bx, bpy = py - by, bpz = pz - bz;
        double d3 = abx * bpx + aby * bpy + abz * bpz;
        double d4 = acx * bpx + acy * bpy + acz * bpz;
        // P lies past B along AB and no farther toward C than B is, so vertex B is closest.
        if (d3 >= 0 && d4 <= d3) return bpx * bpx + bpy * bpy + bpz * bpz;

        double vc = d1 * d4 - d3 * d2;
        // vc is a scaled barycentric weight. When it is non-positive and P falls between A and B
        // along AB, the closest point is on edge AB at fraction v from A: d1 = 1 and d3 = -3 give
        // v = 0.25.
        if (vc <= 0 && d1 >= 0 && d3 <= 0) {
            double v = d1 / (d1 - d3);
            double dx = apx - v * abx;
            double dy = apy - v * aby;
            double dz = apz - v * abz;
            return dx * dx + dy * dy + dz * dz;
        }

        double cpx = px - cx, cpy = py - cy, cpz = pz - cz;
        double d5 = abx * cpx + aby * cpy + abz * cpz;
        double d6 = acx * cpx + acy * cpy + acz * cpz;
        // This is the vertex C region, mirroring the vertex B test.
        if (d6 >= 0 && d5 <= d6) return cpx * cpx + cpy * cpy + cpz * cpz;

        double vb = d5 * d2 - d1 * d6;
        // This is the edge AC region, where w is the fraction from A toward C.
        if (vb <= 0 && d2 >= 0 && d6 <= 0) {
            double w = d2 / (d2 - d6);
            double dx = apx - w * acx;
            double dy = apy - w * acy;
            double dz = apz - w * acz;
            return dx * dx + dy * dy + dz * dz;
        }

        double va = d3 * d6 - d5 * d4;
        // This is the edge BC region, where w is measured from B toward C.
        if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
            double w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            double dx = bpx - w * (cx - bx);
            double dy = bpy - w * (cy - by);
            double dz = bpz - w * (cz - bz);
            return dx * dx + dy * dy + dz * dz;
        }

        // Otherwise P projects inside the face. Normalising the three weights gives barycentric v
        // and w, and AP minus v·AB minus w·AC is the perpendicular from the face.
        double denom = 1.0 / (va + vb + vc);
        double v = vb * denom;
        double w = vc * denom;
        double dx = apx - abx * v - acx * w;
        double dy = apy - aby * v - acy * w;
        double dz = apz - abz * v - acz * w;
        return dx * dx + dy * dy + dz * dz;
    }
}
