/*
 * Finds, for a point or an axis-aligned segment in XY, the highest tool-tip height at which the
 * bit's profile, grown by the allowance, still touches a triangle mesh. The constructor builds a
 * tree of XY bounding boxes once. height walks that tree and skips boxes that are out of reach or
 * too low to beat the best height found so far. At the leaves it tests each triangle's three edges
 * and its plane, taking heights from the profile and derivative helpers. Forks share the tree
 * without changing it, and each instance keeps its own point cache.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.VBitProfile;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/** Tool contact heights over a triangle mesh, found through a bounding-box tree of the triangles. */
final class ScallopContact {
    /**
     * Slack added to the leaf culling tests so that rounding in the distance and bound sums cannot
     * discard a triangle that exactly touches.
     */
    private static final double CULL_MARGIN = 1e-7;

    private final BitGeometry tool;
    private final double allowance;
    /**
     * Horizontal reach of the tool including the allowance; geometry farther than this in XY is
     * never touched.
     */
    private final double radius;
    private final boolean analyticProfiles;
    private final boolean prune;
    /**
     * Half-angle terms for the cone formulas; cotHalfAngle is the profile slope on a cone flank.
     */
    private final double tanHalfAngle;
    private final double cotHalfAngle;
    private final double maxRadius;
    private final Node root;
    /**
     * Point-query results keyed by exact coordinates; each instance has its own, since the
     * initializer runs in both constructors.
     */
    private final Map<Point, Double> pointHeights = new HashMap<>();

    ScallopContact(double[][] triangles, BitGeometry tool, double allowance) {
        this(triangles, tool, allowance, false);
    }

    ScallopContact(double[][] triangles, BitGeometry tool, double allowance, boolean analyticProfiles) {
        this(triangles, tool, allowance, analyticProfiles, true);
    }

    ScallopContact(
            double[][] triangles,
            BitGeometry tool,
            double allowance,
            boolean analyticProfiles,
            boolean prune
    ) {
        this.prune = prune;
        this.analyticProfiles = analyticProfiles;
        this.tool = tool;
        this.allowance = allowance;
        radius = tool.getMaxRadiusMm() + allowance;
        tanHalfAngle = Math.tan(Math.toRadians(tool.getAngleDeg()) / 2);
        cotHalfAngle = 1 / Math.tan(Math.toRadians(tool.getAngleDeg()) / 2);
        maxRadius = tool.getMaxRadiusMm();
        // The outer array is cloned because build sorts it in place; the vertex arrays inside are
        // shared, not copied.
        root = build(triangles.clone(), 0, triangles.length);
    }

    /**
     * Shares the tree and tool settings but starts with an empty point cache.
     */
    ScallopContact fork() {
        return new ScallopContact(this);
    }

    private ScallopContact(ScallopContact source) {
        tool = source.tool;
        allowance = source.allowance;
        radius = source.radius;
        analyticProfiles = source.analyticProfiles;
        prune = source.prune;
        tanHalfAngle = source.tanHalfAngle;
        cotHalfAngle = source.cotHalfAngle;
        maxRadius = source.maxRadius;
        root = source.root;
    }

    double height(double x0, double y0, double x1, double y1) {
        // A footprint must be a point or a segment along x or y, because edge relies on it being a
        // rectangle.
        if (x0 != x1 && y0 != y1) throw new IllegalArgumentException("Axis-aligned footprint required");
        if (x0 == x1 && y0 == y1) {
            Point key = new Point(x0, y0);
            Double cached = pointHeights.get(key);
            if (cached != null) return cached;
            double value = height(root, x0, y0, x1, y1, Double.NEGATIVE_INFINITY);
            // The cache stops growing at 100,000 entries, but entries already stored are still
            // returned.
            if (pointHeights.size() < 100_000) pointHeights.put(key, value);
            return value;
        }
        // Endpoints are ordered so the search can treat the segment as a box from min to max.
        return height(root, Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), Double.NEGATIVE_INFINITY);
    }

    /**
     * Returns the larger of best and the highest contact under n. dx and dy are the XY gaps
     * between footprint and node box, zero where they overlap, so r is the closest approach. A
     * node is skipped when it is out of reach, or when its top vertex, lowered by the profile at
     * r, cannot beat best. Passing best down tightens pruning as the search goes on.
     */
    private double height(Node n, double x0, double y0, double x1, double y1, double best) {
        ScallopSurface.check();
        double dx = Math.max(0.0, Math.max(n.x0 - x1, x0 - n.x1));
        double dy = Math.max(0.0, Math.max(n.y0 - y1, y0 - n.y1));
        double r = Math.hypot(dx, dy);
        if (r > radius || n.z1 + allowance - profile(r) <= best) return best;
        if (n.triangles != null) {
            for (int i = 0; i < n.triangles.length; i++) {
                double[] box = n.boxes[i];
                double tx = Math.max(0.0, Math.max(box[0] - x1, x0 - box[2]));
                double ty = Math.max(0.0, Math.max(box[1] - y1, y0 - box[3]));
                double tr = Math.hypot(tx, ty);
                if (!prune) {
                    best = Math.max(best, triangle(n.triangles[i], x0, y0, x1, y1, true));
                } else if (!(tr > radius + CULL_MARGIN)) {
                    double bound = box[4] + allowance - profile(tr);
                    // Edges are tried only when bound can beat best. The plane gets a looser test,
                    // widened by the plane margin scaled by extent and radius, so rounding in the
                    // plane formula cannot hide a real contact.
                    boolean edges = bound + CULL_MARGIN > best;
                    boolean plane = edges || bound + CULL_MARGIN + box[5] * (1 + box[6] + radius) > best;
                    if (plane) best = Math.max(best, triangle(n.triangles[i], x0, y0, x1, y1, edges));
                }
            }
            return best;
        }
        // The child with the higher top is searched first so its result raises best and prunes
        // more of the other.
        Node first = n.left.z1 >= n.right.z1 ? n.left : n.right;
        Node second = first == n.left ? n.right : n.left;
        best = height(first, x0, y0, x1, y1, best);
        return height(second, x0, y0, x1, y1, best);
    }

    /**
     * v holds three xyz vertices. The face contact uses the plane's z gradient (gx, gy): the tool
     * touches a sloped plane contactRadius(slope) uphill of its axis. So each footprint end is
     * shifted that far along the gradient and kept only if barycentric a and b place it inside the
     * triangle. The plane term is linear along a segment, so its two ends bound it.
     */
    private double triangle(double[] v, double x0, double y0, double x1, double y1, boolean edges) {
        double best = Double.NEGATIVE_INFINITY;
        if (edges) {
            for (int i = 0; i < 3; i++) {
                best = Math.max(best, edge(v, 3 * i, 3 * ((i + 1) % 3), x0, y0, x1, y1));
            }
        }
        double ux = v[3] - v[0], uy = v[4] - v[1], uz = v[5] - v[2];
        double vx = v[6] - v[0], vy = v[7] - v[1], vz = v[8] - v[2];
        double det = ux * vy - uy * vx;
        // Triangles that are degenerate in XY have no gradient, so only their edges count.
        if (!(Math.abs(det) > 1e-18)) return best;
        double gx = (uz * vy - uy * vz) / det;
        double gy = (ux * vz - uz * vx) / det;
        double slope = Math.hypot(gx, gy);
        double r = contactRadius(slope);
        for (int endpoint = 0; endpoint < 2; endpoint++) {
            double cx = endpoint == 0 ? x0 : x1;
            double cy = endpoint == 0 ? y0 : y1;
            double x = cx + (slope == 0 ? 0 : r * gx / slope);
            double y = cy + (slope == 0 ? 0 : r * gy / slope);
            double a = ((x - v[0]) * vy - (y - v[1]) * vx) / det;
            double b = (ux * (y - v[1]) - uy * (x - v[0])) / det;
            if (a >= -1e-12 && b >= -1e-12 && a + b <= 1 + 1e-12) {
                best = Math.max(best, v[2] + gx * (x - v[0]) + gy * (y - v[1]) + allowance - profile(r));
            }
        }
        return best;
    }

    /**
     * Best tool height touching the edge from offset a to b. t in [0,1] is cut where the edge
     * crosses the footprint's x and y bounds. Within each piece the nearest footprint point has a
     * fixed form, so the horizontal offset is (ax + bx·t, ay + by·t). The coefficient is zero on
     * an axis where the edge lies inside the footprint's range.
     */
    private double edge(double[] v, int a, int b, double x0, double y0, double x1, double y1) {
        double ex = v[b] - v[a], ey = v[b + 1] - v[a + 1], ez = v[b + 2] - v[a + 2];
        double[] breaks = new double[6];
        int count = 2;
        breaks[0] = 0; breaks[1] = 1;
        if (ex != 0) {
            double t = (x0 - v[a]) / ex;
            if (t > 0 && t < 1) breaks[count++] = t;
            t = (x1 - v[a]) / ex;
            if (t > 0 && t < 1) breaks[count++] = t;
        }
        if (ey != 0) {
            double t = (y0 - v[a + 1]) / ey;
            if (t > 0 && t < 1) breaks[count++] = t;
            t = (y1 - v[a + 1]) / ey;
            if (t > 0 && t < 1) breaks[count++] = t;
        }
        // Insertion sort of at most six break values.
        for (int i = 1; i < count; i++) {
            double value = breaks[i];
            int j = i - 1;
            while (j >= 0 && breaks[j] > value) {
                breaks[j + 1] = breaks[j];
                j--;
            }
            breaks[j + 1] = value;
        }
        double best = Double.NEGATIVE_INFINITY;
        for (int j = 1; j < count; j++) {
            double lo = breaks[j - 1], hi = breaks[j];
            double mid = (lo + hi) / 2;
            double qx = v[a] + ex * mid, qy = v[a + 1] + ey * mid;
            double ax = qx < x0 ? v[a] - x0 : (qx > x1 ? v[a] - x1 : 0);
            double ay = qy < y0 ? v[a + 1] - y0 : (qy > y1 ? v[a + 1] - y1 : 0);
            double bx = qx < x0 || qx > x1 ? ex : 0;
            double by = qy < y0 || qy > y1 ? ey : 0;
            // aa·t² + 2bb·t + cc ≤ 0 marks where the offset is within radius, and its roots narrow
            // [lo, hi]; a piece with no such t is skipped. When aa is zero the offset is constant
            // and the piece is kept only if it is already in reach.
            double aa = bx * bx + by * by;
            double bb = ax * bx + ay * by;
            double cc = ax * ax + ay * ay - radius * radius;
            if (aa == 0) {
                if (cc > 1e-12) continue;
            } else {
                double discriminant = bb * bb - aa * cc;
                if (discriminant < 0) continue;
                double root = Math.sqrt(discriminant);
                lo = Math.max(lo, (-bb - root) / aa);
                hi = Math.min(hi, (-bb + root) / aa);
                if (lo > hi) continue;
            }
            if (analyticProfiles && tool.getType() == BitGeometry.Type.V_BIT
                    && tool.getTipShape() == VBitProfile.TipShape.FLAT) {
                best = Math.max(best, flatConeEdge(v[a + 2], ez, ax, ay, bx, by, aa, bb, lo, hi));
            } else {
                double l = lo, h = hi;
                // A flat end's profile is constant within reach, so the higher end of the edge
                // wins.
                if (tool.getType() == BitGeometry.Type.FLAT_END) {
                    l = h = ez >= 0 ? hi : lo;
                } else if (tool.getType() == BitGeometry.Type.BALL_NOSE && allowance == 0) {
                    // With a ball and zero allowance, the contact t has a closed form, clamped to
                    // the piece.
                    double t = aa == 0
                            ? (ez >= 0 ? hi : lo)
                            : -bb / aa + ez * Math.sqrt(Math.max(0, (radius * radius
                                    - Math.max(0, ax * ax + ay * ay - bb * bb / aa)) / (aa * (aa + ez * ez))));
                    l = h = Math.max(lo, Math.min(hi, t));
                } else {
                    // Otherwise 32 bisection steps follow the sign of d, the derivative of height
                    // in t: positive raises the low end, otherwise the high end drops.
                    for (int k = 0; k < 32; k++) {
                        double t = (l + h) / 2;
                        double dx = ax + bx * t, dy = ay + by * t;
                        double r = Math.hypot(dx, dy);
                        double d = ez - (r == 0 ? 0 : derivative(r) * (dx * bx + dy * by) / r);
                        if (d > 0) l = t; else h = t;
                    }
                }
                // The interior candidate is always compared with both ends of the piece.
                for (double t : new double[]{lo, hi, (l + h) / 2}) {
                    best = Math.max(best, v[a + 2] + ez * t + allowance
                            - profile(Math.hypot(ax + bx * t, ay + by * t)));
                }
            }
        }
        return best;
    }

    /**
     * Flat-tipped V-bit maximum over [lo, hi]. Candidates are the ends, the points where the
     * offset equals the flat radius and the profile turns from flat to cone, and the point where
     * the edge slope matches the cone slope, each clamped.
     */
    private double flatConeEdge(
            double z,
            double dz,
            double ax,
            double ay,
            double bx,
            double by,
            double aa,
            double bb,
            double lo,
            double hi
    ) {
        double best = Math.max(edgeValue(z, dz, ax, ay, bx, by, lo), edgeValue(z, dz, ax, ay, bx, by, hi));
        if (aa == 0) return best;
        // center is the t of closest approach to the axis; perpendicular is the squared distance
        // there.
        double center = -bb / aa;
        double perpendicular = Math.max(0, ax * ax + ay * ay - bb * bb / aa);
        double flat = allowance + tool.getTipRadiusMm();
        if (perpendicular <= flat * flat) {
            double offset = Math.sqrt(Math.max(0, (flat * flat - perpendicular) / aa));
            double t = Math.max(lo, Math.min(hi, center - offset));
            best = Math.max(best, edgeValue(z, dz, ax, ay, bx, by, t));
            t = Math.max(lo, Math.min(hi, center + offset));
            best = Math.max(best, edgeValue(z, dz, ax, ay, bx, by, t));
        }
        double q = dz * tanHalfAngle;
        // A non-positive denominator means the edge is at least as steep as the flank, leaving no
        // interior stationary point.
        double denominator = aa - q * q;
        if (denominator > 0) {
            double t = center + q * Math.sqrt(perpendicular / (aa * denominator));
            if (Double.isFinite(t)) {
                best = Math.max(best, edgeValue(z, dz, ax, ay, bx, by, Math.max(lo, Math.min(hi, t))));
            }
        }
        return best;
    }

    private double edgeValue(double z, double dz, double ax, double ay, double bx, double by, double t) {
        double x = ax + bx * t, y = ay + by * t;
        return z + dz * t + allowance - profile(Math.sqrt(x * x + y * y));
    }

    /**
     * The allowance is taken off first, so offsets within it read the profile at the axis; offsets
     * beyond the bit are clamped to its radius.
     */
    private double profile(double r) {
        return tool.profileHeight(Math.min(maxRadius, Math.max(0, r - allowance)));
    }

    /**
     * Profile slope at offset r: zero on a flat end or flat tip, cotHalfAngle on a cone flank, and
     * r/√(s²−r²) on a sphere of radius s. The 1e-24 floor avoids dividing by zero at the rim.
     */
    private double derivative(double r) {
        r = Math.max(0, r - allowance);
        if (r == 0 || tool.getType() == BitGeometry.Type.FLAT_END) return 0;
        if (tool.getType() == BitGeometry.Type.V_BIT
                && tool.getVBitProfile().tipShape() == VBitProfile.TipShape.FLAT) {
            return r <= tool.getTipRadiusMm() ? 0 : cotHalfAngle;
        }
        if (tool.getType() == BitGeometry.Type.V_BIT && r >= tool.getVBitProfile().joinRadiusMm()) {
            return cotHalfAngle;
        }
        double sphere = tool.getType() == BitGeometry.Type.BALL_NOSE
                ? tool.getMaxRadiusMm() : tool.getTipRadiusMm();
        return r / Math.sqrt(Math.max(1e-24, sphere * sphere - r * r));
    }

    /**
     * Horizontal distance from the axis to the contact with a plane of this slope. A flat end
     * touches at the rim unless the plane is level, and a V touches at the rim once the plane is
     * steeper than the flank. A sphere touches at s·slope/√(1+slope²), plus the allowance when
     * sloped: s = 3 and slope 1 give about 2.121.
     */
    private double contactRadius(double slope) {
        if (tool.getType() == BitGeometry.Type.FLAT_END) return slope == 0 ? 0 : radius;
        if (tool.getType() == BitGeometry.Type.V_BIT && slope >= cotHalfAngle) return radius;
        if (tool.getType() == BitGeometry.Type.V_BIT
                && tool.getVBitProfile().tipShape() == VBitProfile.TipShape.FLAT) {
            return slope == 0 ? 0 : allowance + tool.getTipRadiusMm();
        }
        double sphere = tool.getType() == BitGeometry.Type.BALL_NOSE
                ? tool.getMaxRadiusMm() : tool.getTipRadiusMm();
        return (slope == 0 ? 0 : allowance) + sphere * slope / Math.hypot(1, slope);
    }

    /**
     * Builds over triangles[from, to), reordering that range. Up to eight triangles form a leaf.
     * Larger ranges are sorted on the longer axis by the sum of vertex coordinates and split at
     * the median index, so depth grows with log n.
     */
    private static Node build(double[][] triangles, int from, int to) {
        ScallopSurface.check();
        // Only an empty input mesh gets here, since splits of nine or more triangles leave both
        // halves nonempty.
        if (from == to) throw new IllegalArgumentException("A nonempty mesh is required");
        Node n = new Node();
        for (int i = from; i < to; i++) for (int j = 0; j < 9; j += 3) {
            double[] v = triangles[i];
            n.x0 = Math.min(n.x0, v[j]);
            n.x1 = Math.max(n.x1, v[j]);
            n.y0 = Math.min(n.y0, v[j + 1]);
            n.y1 = Math.max(n.y1, v[j + 1]);
            n.z1 = Math.max(n.z1, v[j + 2]);
        }
        if (to - from <= 8) {
            n.triangles = Arrays.copyOfRange(triangles, from, to);
            n.boxes = new double[n.triangles.length][];
            for (int i = 0; i < n.triangles.length; i++) {
                double[] v = n.triangles[i];
                double bx0 = Math.min(v[0], Math.min(v[3], v[6]));
                double by0 = Math.min(v[1], Math.min(v[4], v[7]));
                double bx1 = Math.max(v[0], Math.max(v[3], v[6]));
                double by1 = Math.max(v[1], Math.max(v[4], v[7]));
                // x/y bounds, top z, plane error margin, largest extent
                n.boxes[i] = new double[] {bx0, by0, bx1, by1, Math.max(v[2], Math.max(v[5], v[8])),
                        planeMargin(v), Math.max(bx1 - bx0, by1 - by0)};
            }
            return n;
        }
        int axis = n.x1 - n.x0 > n.y1 - n.y0 ? 0 : 1;
        Arrays.sort(triangles, from, to, Comparator.comparingDouble(v -> v[axis] + v[axis + 3] + v[axis + 6]));
        int mid = (from + to) / 2;
        n.left = build(triangles, from, mid);
        n.right = build(triangles, mid, to);
        return n;
    }

    /**
     * Rounding tolerance for evaluating the plane. It grows with steepness, with skew
     * (conditioning is 1 for a right angle and large for slivers) and with z magnitude.
     * Near-degenerate or overflowing cases give infinity, which makes the plane test always pass.
     */
    private static double planeMargin(double[] v) {
        double ux = v[3] - v[0], uy = v[4] - v[1], uz = v[5] - v[2];
        double vx = v[6] - v[0], vy = v[7] - v[1], vz = v[8] - v[2];
        double det = ux * vy - uy * vx;
        if (!(Math.abs(det) > 1e-12)) return Double.POSITIVE_INFINITY;
        double slope = Math.abs((uz * vy - uy * vz) / det) + Math.abs((ux * vz - uz * vx) / det);
        double conditioning = Math.hypot(ux, uy) * Math.hypot(vx, vy) / Math.abs(det);
        double z = Math.max(Math.abs(v[2]), Math.max(Math.abs(v[5]), Math.abs(v[8])));
        double margin = 1e-9 * (1 + slope) * (1 + conditioning) * (1 + z);
        return Double.isFinite(margin) ? margin : Double.POSITIVE_INFINITY;
    }

    /**
     * Bounds start at opposite infinities so the first vertex sets them; a node is a leaf exactly
     * when triangles is non-null.
     */
    private static final class Node {
        double x0 = Double.POSITIVE_INFINITY, y0 = x0, x1 = Double.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
        Node left, right;
        double[][] triangles;
        double[][] boxes;
    }

    /**
     * Cache key; record equality compares both coordinates exactly.
     */
    private record Point(double x, double y) {}
}
