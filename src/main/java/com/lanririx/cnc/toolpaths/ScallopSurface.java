/*
 * Turns an STL model into a contact surface for scallop finishing. Each triangle is moved into
 * machine coordinates and kept whole in original, and it is also bisected into pieces whose edges
 * are no longer than crest; those pieces form facets. A bounding-box tree over facets lets mark
 * find pieces near a straight tool move, and mark flags a piece as touched once all three of its
 * corners fall inside the volume the bit sweeps. The touched flags, touchedCount and touchedArea
 * accumulate across mark calls. view rotates a triangle set about Y by a B angle, and
 * View.stockBounds maps a rotated box back so the tree can be queried.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.IntConsumer;

/** One-time subdivision and spatial indexing of the contact surface. */
final class ScallopSurface {
    /**
     * Maximum surface triangles a scallop computation will process. Contact
     * subdivision fails with an exception once this many triangles exist.
     */
    static final int MAX_TRIANGLES = 2_000_000;

    /**
     * One 9-double array per input triangle, holding corners x,y,z three times in transformed
     * coordinates; entry i comes from vertices 3i..3i+2, and degenerate triangles are kept here
     * too.
     */
    final double[][] original;
    /**
     * Subdivided pieces in the same 9-double layout; their indexes are the ids used by touched,
     * the tree leaves and query callbacks.
     */
    final double[][] facets;
    /**
     * Once set, query stops reporting that facet, so each piece adds to touchedCount and
     * touchedArea at most once.
     */
    final boolean[] touched;
    final double minY;
    final double maxY;
    /**
     * Largest distance of any transformed vertex from the Y axis, measured as hypot(x, z).
     */
    final double maxRadius;
    /**
     * Sum of the areas of all original triangles, including near-zero ones that produced no
     * facets.
     */
    final double totalArea;
    private final Node root;
    private int touchedCount;
    private double touchedArea;

    /**
     * Reads the vertex list as consecutive triples; integer division drops a trailing one or two
     * vertices. crest is squared before subdivision because split compares squared edge lengths,
     * so crest 0.5 becomes 0.25.
     */
    ScallopSurface(StlModel model, StlTransformSettings transform, double crest) {
        List<float[]> vertices = model.getVertices();
        original = new double[vertices.size() / 3][];
        ArrayList<double[]> pieces = new ArrayList<>();
        // The tail offset is computed once and applied to every vertex, so all triangles share one
        // transform.
        double tail = StlAlignmentUtil.computeTailOffsetY(model, transform);
        double low = Double.POSITIVE_INFINITY;
        double high = -low;
        double radius = 0.0;
        double area = 0.0;
        for (int i = 0; i < original.length; i++) {
            check();
            double[] t = new double[9];
            for (int j = 0; j < 3; j++) {
                float[] v = vertices.get(i * 3 + j);
                double[] p = StlAlignmentUtil.apply(
                        new double[] {v[0], v[1], v[2]}, transform, tail);
                for (double d : p) {
                    // Any NaN or infinite coordinate after the transform rejects the whole model.
                    if (!Double.isFinite(d)) {
                        throw new IllegalArgumentException("Non-finite STL coordinate");
                    }
                }
                System.arraycopy(p, 0, t, j * 3, 3);
                low = Math.min(low, p[1]);
                high = Math.max(high, p[1]);
                radius = Math.max(radius, Math.hypot(p[0], p[2]));
            }
            original[i] = t;
            double a = area(t);
            area += a;
            // Triangles with area at most 1e-16 still count toward totalArea but yield no pieces,
            // which avoids splitting slivers down to the depth limit.
            if (a > 1e-16) {
                split(t, crest * crest, pieces, 0);
            }
        }
        if (pieces.isEmpty()) throw new IllegalArgumentException("The STL has no nondegenerate surface");
        facets = pieces.toArray(double[][]::new);
        touched = new boolean[facets.length];
        // Ids are boxed because Arrays.sort with a Comparator needs objects; build reorders this
        // array, while facets keeps its order.
        Integer[] ids = new Integer[facets.length];
        for (int i = 0; i < ids.length; i++) ids[i] = i;
        root = build(ids, 0, ids.length);
        minY = low;
        maxY = high;
        maxRadius = radius;
        totalArea = area;
    }

    int touchedCount() { return touchedCount; }
    double touchedArea() { return touchedArea; }

    /**
     * Rotates the whole original triangles, not the subdivided facets.
     */
    View view(double degrees, BitGeometry bit, double allowance) {
        return view(original, degrees, bit, allowance);
    }

    static View view(double[][] source, double degrees, BitGeometry bit, double allowance) {
        return view(source, degrees, bit, allowance, false);
    }

    /**
     * Rotates about Y: x' = x·cos + z·sin and z' = z·cos − x·sin, with Y unchanged; at 90 degrees
     * the point (1,0,0) maps to about (0,0,−1). Only the low and high X and the high Z of the
     * rotated corners are tracked for the View.
     */
    static View view(double[][] source, double degrees, BitGeometry bit, double allowance,
            boolean exactProfile) {
        double radians = Math.toRadians(degrees);
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        double[][] rotated = new double[source.length][];
        double lowX = Double.POSITIVE_INFINITY;
        double highX = -lowX;
        double highZ = -lowX;
        for (int i = 0; i < source.length; i++) {
            // Checks for cancellation once every 1024 triangles.
            if ((i & 1023) == 0) check();
            double[] t = source[i];
            double[] r = new double[9];
            rotated[i] = r;
            for (int j = 0; j < 9; j += 3) {
                r[j] = t[j] * c + t[j + 2] * s;
                r[j + 1] = t[j + 1];
                r[j + 2] = t[j + 2] * c - t[j] * s;
                lowX = Math.min(lowX, r[j]);
                highX = Math.max(highX, r[j]);
                highZ = Math.max(highZ, r[j + 2]);
            }
        }
        return new View(degrees, c, s, lowX, highX, highZ,
                new ScallopContact(rotated, bit, allowance, exactProfile));
    }

    /**
     * Reports the ids of untouched facets in every leaf whose box overlaps the given box. The box
     * is in the unrotated frame, and boxes that only share a face still count because the tests
     * are strict.
     */
    void query(double x0, double y0, double z0, double x1, double y1, double z1, IntConsumer out) {
        query(root, x0, y0, z0, x1, y1, z1, out);
    }

    private void query(Node n, double x0, double y0, double z0, double x1, double y1, double z1, IntConsumer out) {
        // Skips the whole subtree when the boxes are disjoint on any axis.
        if (n.x0 > x1 || n.x1 < x0 || n.y0 > y1 || n.y1 < y0 || n.z0 > z1 || n.z1 < z0) return;
        if (n.ids != null) {
            for (int id : n.ids) if (!touched[id]) out.accept(id);
        } else {
            query(n.left, x0, y0, z0, x1, y1, z1, out);
            query(n.right, x0, y0, z0, x1, y1, z1, out);
        }
    }

    /**
     * a and b are in the view's rotated frame. The search box grows by radial in X and Y, by axial
     * below Z, and by flute length plus axial above Z. Its X/Z part is mapped back through
     * stockBounds, while Y passes through unchanged. For example, allowance 0.1 and uncertainty
     * 0.2 give axial 0.1 + 0.2/√2 ≈ 0.241.
     */
    void mark(ToolPosition a, ToolPosition b, View view, BitGeometry bit, double allowance,
            double horizontalUncertainty) {
        // A single View angle is used to rotate facet corners, so both ends must share the same B.
        if (a.axisRot != b.axisRot) throw new IllegalArgumentException("Contact marking requires fixed B");
        double axial = allowance + horizontalUncertainty / Math.sqrt(2.0);
        double radial = bit.getMaxRadiusMm() + axial;
        double minX = Math.min(a.x, b.x) - radial;
        double maxX = Math.max(a.x, b.x) + radial;
        double minZ = Math.min(a.z, b.z) - axial;
        double maxZ = Math.max(a.z, b.z) + bit.getFluteLengthMm() + axial;
        double[] local = view.stockBounds(minX, minZ, maxX, maxZ);
        query(local[0], Math.min(a.y, b.y) - radial, local[1], local[2],
                Math.max(a.y, b.y) + radial, local[3], id -> {
                    double[] t = facets[id];
                    boolean all = true;
                    // A facet is marked only when all three corners are covered; the loop stops at
                    // the first uncovered corner.
                    for (int j = 0; j < 9 && all; j += 3) {
                        double x = t[j] * view.c + t[j + 2] * view.s;
                        double z = t[j + 2] * view.c - t[j] * view.s;
                        all = covered(x, t[j + 1], z, a, b, bit, allowance, horizontalUncertainty);
                    }
                    if (all) {
                        touched[id] = true;
                        touchedCount++;
                        touchedArea += area(t);
                    }
                });
    }

    /**
     * Tests whether the rotated point lies inside the bit's swept volume for tool positions a +
     * t·(b − a), with t in [0,1]. The flute-top limit bounds t from below when dz > 0 and from
     * above when dz < 0. The radius limit solves A·t² − 2B·t + C ≤ 0, whose roots are (B ± √(B² −
     * AC))/A.
     */
    static boolean covered(double x, double y, double z, ToolPosition a, ToolPosition b,
            BitGeometry bit, double radialAllowance, double horizontalUncertainty) {
        double allowance = radialAllowance + horizontalUncertainty / Math.sqrt(2.0);
        double tolerance = 0.0;
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double dz = b.z - a.z;
        double low = 0.0;
        double high = 1.0;
        double cylinderTop = bit.getFluteLengthMm();
        if (dz == 0) {
            if (z - a.z > cylinderTop + allowance) return false;
        } else {
            double bound = (z - a.z - cylinderTop - allowance) / dz;
            if (dz > 0) low = Math.max(low, bound); else high = Math.min(high, bound);
        }
        double maxRadius = bit.getMaxRadiusMm() + allowance;
        double px = x - a.x;
        double py = y - a.y;
        double A = dx * dx + dy * dy;
        double B = px * dx + py * dy;
        double C = px * px + py * py - maxRadius * maxRadius;
        // When the move has no horizontal motion, t is unconstrained horizontally and the point
        // just has to lie within the radius, with 1e-12 slack.
        if (A == 0) {
            if (C > 1e-12) return false;
        } else {
            double d = B * B - A * C;
            if (d < 0) return false;
            low = Math.max(low, (B - Math.sqrt(d)) / A);
            high = Math.min(high, (B + Math.sqrt(d)) / A);
        }
        if (low > high) return false;
        // Ternary search for the smallest gap inside the feasible interval
        double l = low;
        double h = high;
        for (int i = 0; i < 28; i++) {
            double first = (2 * l + h) / 3;
            double second = (l + 2 * h) / 3;
            if (gap(first, px, py, dx, dy, dz, a.z, z, bit, allowance) <= gap(second, px, py, dx, dy, dz, a.z, z, bit, allowance)) h = second; else l = first;
        }
        double gap = Math.min(gap(low, px, py, dx, dy, dz, a.z, z, bit, allowance),
                gap(high, px, py, dx, dy, dz, a.z, z, bit, allowance));
        gap = Math.min(gap, gap((l + h) / 2, px, py, dx, dy, dz, a.z, z, bit, allowance));
        // Because tolerance is 0, the point is covered only when the best gap is at least 1e-7
        // below zero.
        return gap <= tolerance - 1e-7;
    }

    /**
     * Returns the tip height at t, plus the bit profile height at the horizontal offset, minus z
     * and allowance. The offset first has allowance subtracted, is clamped at 0, and is capped at
     * the maximum radius.
     */
    private static double gap(double t, double px, double py, double dx, double dy, double dz,
            double tipZ, double z, BitGeometry bit, double allowance) {
        double horizontal = Math.max(0, Math.hypot(px - t * dx, py - t * dy) - allowance);
        return tipZ + t * dz + bit.profileHeight(Math.min(bit.getMaxRadiusMm(), horizontal))
                - z - allowance;
    }

    /**
     * Bisects the longest edge recursively until every edge's squared length is at most
     * crestSquared. Each split cuts the triangle into two halves that share the edge midpoint.
     */
    private static void split(double[] t, double crestSquared, List<double[]> result, int depth) {
        // Checks for cancellation whenever the output size is a multiple of 4096, which includes
        // every call before the first piece is added.
        if ((result.size() & 4095) == 0) check();
        int edgeA = 0, edgeB = 3;
        double longest = distance(t, edgeA, edgeB);
        // The first pass repeats edge 0–1, and a strict comparison keeps the earliest of equally
        // long edges.
        for (int i = 0; i < 3; i++) {
            int i0 = i * 3;
            int i1 = ((i + 1) % 3) * 3;
            double d = distance(t, i0, i1);
            if (d > longest) {
                edgeA = i0;
                edgeB = i1;
                longest = d;
            }
        }
        if (longest <= crestSquared) {
            // The limit is tested before adding, so result never holds more than MAX_TRIANGLES
            // pieces.
            if (result.size() >= MAX_TRIANGLES) {
                throw new IllegalArgumentException("Contact mesh exceeds 2,000,000 triangles; increase Crest Target or simplify the input mesh");
            }
            result.add(t);
            return;
        }
        // Each split halves one edge, so 48 levels only run out for edges vastly longer than
        // crest.
        if (depth >= 48) {
            throw new IllegalArgumentException("Contact subdivision is not representable");
        }
        double[] a = t.clone();
        double[] b = t.clone();
        for (int i = 0; i < 3; i++) {
            // Half a keeps corner edgeB and moves corner edgeA to the midpoint; half b does the
            // reverse.
            double mid = (t[edgeA + i] + t[edgeB + i]) / 2;
            a[edgeA + i] = mid;
            b[edgeB + i] = mid;
        }
        split(a, crestSquared, result, depth + 1);
        split(b, crestSquared, result, depth + 1);
    }

    /**
     * Half the length of the cross product of the two edges leaving the first corner.
     */
    static double area(double[] t) {
        double ux = t[3] - t[0], uy = t[4] - t[1], uz = t[5] - t[2];
        double vx = t[6] - t[0], vy = t[7] - t[1], vz = t[8] - t[2];
        return 0.5 * Math.sqrt(Math.pow(uy * vz - uz * vy, 2)
                + Math.pow(uz * vx - ux * vz, 2)
                + Math.pow(ux * vy - uy * vx, 2));
    }

    /**
     * Squared distance between the corners starting at offsets a and b, left unsquared-rooted to
     * match crestSquared.
     */
    static double distance(double[] t, int a, int b) {
        return Math.pow(t[a] - t[b], 2)
                + Math.pow(t[a + 1] - t[b + 1], 2)
                + Math.pow(t[a + 2] - t[b + 2], 2);
    }

    /**
     * Reads the interrupt flag without clearing it, so later checks in the same thread keep
     * failing.
     */
    static void check() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Scallop finishing cancelled");
        }
    }

    /**
     * The node box spans every corner of facets ids[from..to). Ranges of 12 or fewer become
     * leaves. Larger ranges are sorted along the box's longest axis by the sum of the three corner
     * coordinates (three times the centroid) and split at the median, so 30 pieces become 15 and
     * 15, then leaves of 7 and 8.
     */
    private Node build(Integer[] ids, int from, int to) {
        check();
        Node n = new Node();
        for (int i = from; i < to; i++) for (int j = 0; j < 9; j += 3) {
            double[] t = facets[ids[i]];
            n.x0 = Math.min(n.x0, t[j]); n.x1 = Math.max(n.x1, t[j]);
            n.y0 = Math.min(n.y0, t[j + 1]); n.y1 = Math.max(n.y1, t[j + 1]);
            n.z0 = Math.min(n.z0, t[j + 2]); n.z1 = Math.max(n.z1, t[j + 2]);
        }
        if (to - from <= 12) {
            n.ids = new int[to - from];
            for (int i = from; i < to; i++) n.ids[i - from] = ids[i];
        } else {
            double dx = n.x1 - n.x0, dy = n.y1 - n.y0, dz = n.z1 - n.z0;
            int axis = dx >= dy && dx >= dz ? 0 : dy >= dz ? 1 : 2;
            Arrays.sort(ids, from, to, Comparator.comparingDouble(id ->
                    facets[id][axis] + facets[id][axis + 3] + facets[id][axis + 6]));
            int mid = (from + to) / 2;
            n.left = build(ids, from, mid); n.right = build(ids, mid, to);
        }
        return n;
    }

    /**
     * Bounds start at ±infinity so the first corner sets them; ids is non-null only in leaves.
     */
    private static final class Node {
        double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
        double x1 = Double.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
        Node left, right;
        int[] ids;
    }

    /**
     * b holds the angle in degrees, and c and s hold its cosine and sine.
     */
    record View(double b, double c, double s, double minX, double maxX, double maxZ,
            ScallopContact contact) {
        /**
         * Applies the inverse rotation to the four corners of an X/Z rectangle and returns {minX,
         * minZ, maxX, maxZ} of their enclosing box in the unrotated frame.
         */
        double[] stockBounds(double x0, double z0, double x1, double z1) {
            double minX = Double.POSITIVE_INFINITY;
            double minZ = minX;
            double maxX = -minX;
            double maxZ = -minX;
            for (double x : new double[] {x0, x1})
                for (double z : new double[] {z0, z1}) {
                    double rx = x * c - z * s;
                    double rz = x * s + z * c;
                    minX = Math.min(minX, rx);
                    maxX = Math.max(maxX, rx);
                    minZ = Math.min(minZ, rz);
                    maxZ = Math.max(maxZ, rz);
                }
            return new double[] {minX, minZ, maxX, maxZ};
        }
    }
}
