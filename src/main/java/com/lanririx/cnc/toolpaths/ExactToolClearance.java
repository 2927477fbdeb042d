/*
 * Measures how far a triangle, given as nine xyz numbers, rises above a padded rotational tool
 * that is held still, swept horizontally or moved along a sloped line. capsule is the core: it
 * checks each vertex directly, each edge through edge (searches) or linearEdge (closed-form
 * candidates), and the plane's interior through facet. pose is capsule with a zero-length motion,
 * and sloped searches pose along the line. Every query measures planar distance with dseg and tool
 * height with height, and ignores any point farther than reach() from the axis path. The factory
 * of picks the profile and decides whether the linear fields are set.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.SimulationSettings;
import com.lanririx.cnc.voxels.VBitProfile;

import java.util.Arrays;

/**
 * Exact tool clearance against triangles, computed without any voxel grid.
 *
 * The tool is a surface of revolution described by its height profile over the
 * axis distance, widened by a lateral padding and lowered by a vertical padding.
 * A capsule is the planar region swept by the tool axis over one horizontal
 * motion; clearance queries return the largest amount by which a triangle rises
 * above the tool surface over that region (negative infinity when the triangle
 * is out of reach). Flat-end tools and flat-tipped V-bits have piecewise linear
 * profiles and use closed-form candidate points on triangle edges; other tools
 * use golden-section searches. Reported values are raised by
 * {@link #SEARCH_TOLERANCE_MM}.
 *
 * The object is immutable.
 */
final class ExactToolClearance {
    /**
     * Added to every finite result of edge, linearEdge, facet and sloped; vertex hits found
     * directly in capsule are not raised by it.
     */
    static final double SEARCH_TOLERANCE_MM = 1e-6;

    /**
     * Iteration count for the golden-section and bisection loops. 48 golden steps leave about
     * 0.618^48 ≈ 1e-10 of the start interval, and 48 halvings leave 2^-48.
     */
    private static final int GOLDEN = 48;
    /**
     * Its value is 1/φ², which equals 1 − 1/φ, so the two probes sit at 38.2% and 61.8% of the
     * current interval.
     */
    private static final double INV_PHI = 0.3819660112501051;

    /** Tool height as a function of the distance from the tool axis. */
    @FunctionalInterface
    interface Profile {
        /**
         * Called from height only with u in (0, radius], measured up from the tip.
         */
        double heightAt(double u);
    }

    private final Profile profile;
    private final double radius;
    private final double lateral;
    private final double vertical;
    /**
     * radius + lateral padding; points farther than this from the axis path cannot touch the tool.
     */
    private final double domain;

    /**
     * True only when both flat and slope are finite; selects linearEdge and the closed-form
     * contact radius in facet.
     */
    private final boolean linear;
    /**
     * The flat radius clamped to radius, then widened by the lateral padding; NaN for general
     * profiles.
     */
    private final double linearFlat;
    /**
     * Rise per mm of axis distance beyond the flat; 0 for flat-end tools.
     */
    private final double linearSlope;

    ExactToolClearance(Profile profile, double radius, double lateralPadding, double verticalPadding) {
        // NaN flat and slope mark the profile as general, so edge and facet fall back to searches.
        this(profile, radius, lateralPadding, verticalPadding, Double.NaN, Double.NaN);
    }

    private ExactToolClearance(Profile profile, double radius, double lateralPadding,
            double verticalPadding, double flat, double slope) {
        // !(radius > 0) also rejects a NaN radius.
        if (!(radius > 0) || !Double.isFinite(radius) || lateralPadding < 0 || verticalPadding < 0) {
            throw new IllegalArgumentException("A positive finite tool radius and non-negative padding are required");
        }
        this.profile = profile;
        this.radius = radius;
        this.lateral = lateralPadding;
        this.vertical = verticalPadding;
        this.domain = radius + lateralPadding;
        this.linear = Double.isFinite(flat) && Double.isFinite(slope);
        // Example: flat 0.5, radius 3 and lateral 0.2 give 0.7. A flat-end tool passes flat = r,
        // which gives r + lateral, so the whole reach is flat.
        this.linearFlat = linear ? Math.min(flat, radius) + lateralPadding : Double.NaN;
        this.linearSlope = slope;
    }

    /**
     * Factory dispatching on tool type. Flat-end tools and flat-tipped V-bits get
     * the piecewise linear model (flat radius and slope beyond it).
     */
    static ExactToolClearance of(BitSetting bit, double lateralPadding, double verticalPadding) {
        double r = bit.getDiameter() / 2.0;
        if (bit.getType() == SimulationSettings.ToolType.FLAT_END) {
            // The flat spans the full radius with slope 0, so the tool is level everywhere in
            // reach.
            return new ExactToolClearance(profileOf(bit), r, lateralPadding, verticalPadding, r, 0.0);
        }
        if (bit.getType() == SimulationSettings.ToolType.V_BIT
                && bit.getTipShape() == VBitProfile.TipShape.FLAT) {
            // The flat comes from sphereRadiusMm. The slope is 1/tan(angle/2): a 90° bit rises 1.0
            // mm per mm outward, and a 60° bit rises 1/tan 30° ≈ 1.732.
            VBitProfile p = bit.vBitProfile();
            return new ExactToolClearance(profileOf(bit), r, lateralPadding, verticalPadding,
                    p.sphereRadiusMm(), 1.0 / Math.tan(Math.toRadians(bit.getAngleDeg()) / 2.0));
        }
        // Ball-nose tools and V-bits with other tip shapes take the search-based path.
        return new ExactToolClearance(profileOf(bit), r, lateralPadding, verticalPadding);
    }

    /** The largest axis distance covered by this clearance model (radius plus lateral padding). */
    double reach() {
        return domain;
    }

    /** Padded tool height at the given distance from the tool axis. */
    double height(double r) {
        // The lateral padding shifts the profile outward: up to lateral mm from the axis the
        // height is the tip height 0, and past radius it is held at the rim height. The vertical
        // padding then lowers every point. Example: ball nose r = 3, lateral 0.5, vertical 0.1, r
        // = 2 gives u = 1.5, profile height 3 − √6.75 ≈ 0.402, and a result of 0.302.
        double u = r - lateral;
        return (u <= 0 ? 0.0 : profile.heightAt(Math.min(u, radius))) - vertical;
    }

    /**
     * Planar distance from the query point to the segment starting at (ax, ay)
     * with direction (ux, uy) and squared length l2; a zero-length segment is a point.
     */
    private static double dseg(double qx, double qy, double ax, double ay, double ux, double uy, double l2) {
        // The projection parameter is clamped to [0, 1], so the nearest point is on the segment or
        // at an end. Example: segment (0,0)→(4,0) and query (5,3) give t = 20/16 → 1, so the
        // distance is √10 ≈ 3.162.
        double t = l2 > 0 ? ((qx - ax) * ux + (qy - ay) * uy) / l2 : 0.0;
        if (t < 0) {
            t = 0.0;
        } else if (t > 1) {
            t = 1.0;
        }
        double dx = qx - ax - t * ux;
        double dy = qy - ay - t * uy;
        return Math.sqrt(dx * dx + dy * dy);
    }

    // ── Capsule sweep maximum (the swept-tool envelope) ─────────────────

    /**
     * Largest height of the triangle v (three xyz vertices) above the tool
     * surface while the tool axis moves horizontally from (ax, ay) to (bx, by).
     * Checks the vertices, the edges and the facet interior.
     */
    double capsule(double[] v, double ax, double ay, double bx, double by) {
        double ux = bx - ax;
        double uy = by - ay;
        double l2 = ux * ux + uy * uy;
        // Stays −∞ when no vertex is in reach and edge and facet also find nothing.
        double best = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < 3; k++) {
            double d = dseg(v[3 * k], v[3 * k + 1], ax, ay, ux, uy, l2);
            // A vertex beyond reach cannot touch; below reach the gap is vertex z minus tool
            // height at that distance.
            if (d <= domain) {
                best = Math.max(best, v[3 * k + 2] - height(d));
            }
        }
        // Edges catch contacts between vertices; facet catches contacts strictly inside the
        // triangle.
        for (int k = 0; k < 3; k++) {
            best = Math.max(best, edge(v, k, (k + 1) % 3, ax, ay, ux, uy, l2));
        }
        best = Math.max(best, facet(v, ax, ay, bx, by, ux, uy, l2));
        return best;
    }

    /**
     * Largest height of the triangle edge from vertex i to vertex j above the
     * tool surface over the capsule.
     */
    private double edge(double[] v, int i, int j, double ax, double ay, double ux, double uy, double l2) {
        if (linear) {
            return linearEdge(v, i, j, ax, ay, ux, uy, l2);
        }
        double px = v[3 * i], py = v[3 * i + 1], pz = v[3 * i + 2];
        double dx = v[3 * j] - px, dy = v[3 * j + 1] - py, dz = v[3 * j + 2] - pz;
        // golden-section search for the edge point closest to the motion segment
        double lo = 0.0;
        double hi = 1.0;
        // The distance from a point moving along the edge to the segment is convex in t, so this
        // search converges to its minimum.
        for (int it = 0; it < GOLDEN; it++) {
            double m1 = lo + (hi - lo) * INV_PHI;
            double m2 = hi - (hi - lo) * INV_PHI;
            if (dseg(px + m1 * dx, py + m1 * dy, ax, ay, ux, uy, l2)
                    < dseg(px + m2 * dx, py + m2 * dy, ax, ay, ux, uy, l2)) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        double tm = 0.5 * (lo + hi);
        // If even the closest edge point is out of reach, the whole edge is.
        if (dseg(px + tm * dx, py + tm * dy, ax, ay, ux, uy, l2) > domain) {
            return Double.NEGATIVE_INFINITY;
        }
        // bisect the parameter range of the edge that lies within reach
        double t0 = 0.0;
        double t1 = 1.0;
        // By convexity the in-reach part of the edge is one interval containing tm; bisecting
        // between an out-of-reach end and tm finds its start.
        if (dseg(px, py, ax, ay, ux, uy, l2) > domain) {
            double l = 0.0;
            double h = tm;
            for (int it = 0; it < GOLDEN; it++) {
                double m = 0.5 * (l + h);
                if (dseg(px + m * dx, py + m * dy, ax, ay, ux, uy, l2) > domain) {
                    l = m;
                } else {
                    h = m;
                }
            }
            // h is always the in-reach side, so t0 stays within reach up to bisection error.
            t0 = h;
        }
        // Same search from the far end; l is kept as the in-reach side.
        if (dseg(px + dx, py + dy, ax, ay, ux, uy, l2) > domain) {
            double l = tm;
            double h = 1.0;
            for (int it = 0; it < GOLDEN; it++) {
                double m = 0.5 * (l + h);
                if (dseg(px + m * dx, py + m * dy, ax, ay, ux, uy, l2) > domain) {
                    h = m;
                } else {
                    l = m;
                }
            }
            t1 = l;
        }
        // golden-section search for the largest height above the tool within reach
        lo = t0;
        hi = t1;
        for (int it = 0; it < GOLDEN; it++) {
            double m1 = lo + (hi - lo) * INV_PHI;
            double m2 = hi - (hi - lo) * INV_PHI;
            double g1 = pz + m1 * dz - height(Math.min(domain, dseg(px + m1 * dx, py + m1 * dy, ax, ay, ux, uy, l2)));
            double g2 = pz + m2 * dz - height(Math.min(domain, dseg(px + m2 * dx, py + m2 * dy, ax, ay, ux, uy, l2)));
            // Keeps the higher-probe side. This assumes one peak on [t0, t1]; the ends are also
            // tried below.
            if (g1 < g2) {
                lo = m1;
            } else {
                hi = m2;
            }
        }
        double best = Double.NEGATIVE_INFINITY;
        // The interval ends stay as candidates in case the maximum sits on a reach boundary.
        for (double t : new double[] { t0, t1, 0.5 * (lo + hi) }) {
            double d = dseg(px + t * dx, py + t * dy, ax, ay, ux, uy, l2);
            // 1e-12 slack admits end points that bisection left just outside reach.
            if (d <= domain + 1e-12) {
                best = Math.max(best, pz + t * dz - height(Math.min(d, domain)));
            }
        }
        // If no candidate passed, adding the tolerance to −∞ leaves −∞.
        return best + SEARCH_TOLERANCE_MM;
    }

    /**
     * Edge maximum for a piecewise linear tool profile. The edge is split where
     * its projection onto the motion segment leaves the segment; on each piece the
     * candidates are the piece ends and the points where the distance to the
     * segment crosses the flat radius, the reach or zero, plus the stationary
     * points of the sloped part near the segment ends.
     */
    private double linearEdge(double[] v, int i, int j, double ax, double ay, double ux, double uy, double l2) {
        double px = v[3 * i], py = v[3 * i + 1], pz = v[3 * i + 2];
        double dx = v[3 * j] - px, dy = v[3 * j + 1] - py, dz = v[3 * j + 2] - pz;
        // At most 3 pieces each add 2 ends plus at most 6 crossings or stationary points, so 24 of
        // the 32 slots are ever used.
        double[] cand = new double[32];
        int nc = 0;
        // breakpoints where the projection parameter onto the segment crosses 0 or 1
        double[] br = new double[4];
        int nb = 0;
        br[nb++] = 0.0;
        double lam0 = 0.0;
        double lam1 = 0.0;
        double l = Math.sqrt(l2);
        if (l2 > 0) {
            // lam0 + lam1·t is the projection parameter of the edge point at t onto the segment,
            // linear in t.
            lam0 = ((px - ax) * ux + (py - ay) * uy) / l2;
            lam1 = (dx * ux + dy * uy) / l2;
            // An edge perpendicular to the motion keeps lam constant, so there is no breakpoint.
            if (Math.abs(lam1) > 1e-15) {
                double t0 = -lam0 / lam1;
                double t1 = (1 - lam0) / lam1;
                // Example: lam0 = −0.5 and lam1 = 2 give breakpoints 0.25 and 0.75, which make
                // three pieces.
                if (t0 > 0 && t0 < 1) {
                    br[nb++] = t0;
                }
                if (t1 > 0 && t1 < 1) {
                    br[nb++] = t1;
                }
            }
        }
        br[nb++] = 1.0;
        // Sorting is needed because a negative lam1 puts the crossing of 1 before the crossing of
        // 0.
        Arrays.sort(br, 0, nb);
        double s = linearSlope;
        double r0 = linearFlat;
        for (int piece = 0; piece + 1 < nb; piece++) {
            double tl = br[piece];
            double th = br[piece + 1];
            cand[nc++] = tl;
            cand[nc++] = th;
            // lam crosses 0 or 1 only at breakpoints, so the midpoint decides the regime for the
            // whole piece.
            double tm = 0.5 * (tl + th);
            double lam = lam0 + lam1 * tm;
            // With l2 = 0 every piece takes the end-point branch with the end at (ax, ay).
            if (l2 > 0 && lam >= 0 && lam <= 1) {
                // beside the segment: the distance is linear in t along the segment normal
                double nx = -uy / l;
                double ny = ux / l;
                // The signed distance from the segment's line is al + be·t, and the true distance
                // is its absolute value.
                double al = (px - ax) * nx + (py - ay) * ny;
                double be = dx * nx + dy * ny;
                // be ≈ 0 means the edge runs parallel to the motion at constant distance, so the
                // piece ends are enough.
                if (Math.abs(be) > 1e-15) {
                    // Between the points where |al + be·t| hits 0, the flat radius or the reach,
                    // both the tool height and the edge z are linear in t. The maximum on each
                    // sub-piece therefore lies at one of these points or at a piece end.
                    for (double rr : new double[] { 0, r0, -r0, domain, -domain }) {
                        double t = (rr - al) / be;
                        if (t > tl && t < th) {
                            cand[nc++] = t;
                        }
                    }
                }
            } else {
                // beyond a segment end: the distance is to that end point
                double ex = l2 > 0 && lam > 1 ? ax + ux : ax;
                double ey = l2 > 0 && lam > 1 ? ay + uy : ay;
                // The squared distance to that end is A·t² + B·t + C.
                double A = dx * dx + dy * dy;
                double B = 2 * ((px - ex) * dx + (py - ey) * dy);
                double C = (px - ex) * (px - ex) + (py - ey) * (py - ey);
                if (A > 1e-18) {
                    for (double rr : new double[] { r0, domain }) {
                        // Roots of A·t² + B·t + C = rr² give where the distance crosses the flat
                        // radius or the reach.
                        double disc = B * B - 4 * A * (C - rr * rr);
                        if (disc >= 0) {
                            double q = Math.sqrt(disc);
                            double t1 = (-B - q) / (2 * A);
                            double t2 = (-B + q) / (2 * A);
                            if (t1 > tl && t1 < th) {
                                cand[nc++] = t1;
                            }
                            if (t2 > tl && t2 < th) {
                                cand[nc++] = t2;
                            }
                        }
                    }
                    // On the sloped part the objective is pz + t·dz − s·√(A·t² + B·t + C) plus a
                    // constant. Setting its derivative to zero and squaring gives (A·t + B/2)² =
                    // k2·(A·t² + B·t + C), which is A(A − k2)·t² + B(A − k2)·t + (B²/4 − k2·C) = 0
                    // divided by aa. Any extra roots from squaring are only evaluated as
                    // candidates.
                    if (s > 0) {
                        double k2 = (dz / s) * (dz / s);
                        double aa = A * (A - k2);
                        // aa ≈ 0 when the edge climbs at the tool slope (A = k2), which leaves no
                        // isolated stationary point.
                        if (Math.abs(aa) > 1e-18) {
                            double bb = B * (A - k2) / aa;
                            double cc = (B * B / 4 - k2 * C) / aa;
                            double disc = bb * bb - 4 * cc;
                            if (disc >= 0) {
                                double q = Math.sqrt(disc);
                                double r1 = (-bb - q) / 2;
                                double r2 = (-bb + q) / 2;
                                if (r1 > tl && r1 < th) {
                                    cand[nc++] = r1;
                                }
                                if (r2 > tl && r2 < th) {
                                    cand[nc++] = r2;
                                }
                            }
                        }
                    }
                }
            }
        }
        double best = Double.NEGATIVE_INFINITY;
        for (int c = 0; c < nc; c++) {
            double t = cand[c];
            double d = dseg(px + t * dx, py + t * dy, ax, ay, ux, uy, l2);
            // 1e-9 slack keeps crossings computed at exactly the reach despite rounding.
            if (d <= domain + 1e-9) {
                best = Math.max(best, pz + t * dz - height(Math.min(d, domain)));
            }
        }
        return best == Double.NEGATIVE_INFINITY ? best : best + SEARCH_TOLERANCE_MM;
    }

    /**
     * Largest height of the triangle's plane above the tool surface at interior
     * contact points. The contact radius rStar maximizes g * r - height(r) for the
     * plane's slope g; candidate points are offset from both motion ends along the
     * plane's gradient and the motion normal, and only those inside the triangle
     * are evaluated.
     */
    private double facet(double[] v, double ax, double ay, double bx, double by, double ux, double uy, double l2) {
        double e1x = v[3] - v[0], e1y = v[4] - v[1], e1z = v[5] - v[2];
        double e2x = v[6] - v[0], e2y = v[7] - v[1], e2z = v[8] - v[2];
        // n = e1 × e2. Its z part equals den, twice the signed projected area, so both tests below
        // differ only in threshold.
        double nx = e1y * e2z - e1z * e2y;
        double ny = e1z * e2x - e1x * e2z;
        double nz = e1x * e2y - e1y * e2x;
        double den = e1x * e2y - e1y * e2x;
        // vertical or degenerate triangles have no interior contact
        if (Math.abs(nz) <= 1e-14 || Math.abs(den) <= 1e-18) {
            return Double.NEGATIVE_INFINITY;
        }
        // The plane is z = v0z + gx·(x − v0x) + gy·(y − v0y), and g is its steepest slope.
        double gx = -nx / nz;
        double gy = -ny / nz;
        double g = Math.hypot(gx, gy);
        double rStar;
        if (linear) {
            // g·r − height(r) rises on the flat and then changes at rate g − slope. It peaks at
            // the flat edge when g < slope and keeps rising to the reach otherwise.
            rStar = g < linearSlope ? linearFlat : domain;
        } else {
            double lo = 0.0;
            double hi = domain;
            // Assumes g·r − height(r) has a single peak on [0, reach].
            for (int it = 0; it < GOLDEN; it++) {
                double m1 = lo + (hi - lo) * INV_PHI;
                double m2 = hi - (hi - lo) * INV_PHI;
                if (g * m1 - height(m1) < g * m2 - height(m2)) {
                    lo = m1;
                } else {
                    hi = m2;
                }
            }
            rStar = 0.5 * (lo + hi);
        }
        // A level facet has no uphill direction, so those offsets collapse onto the motion ends.
        double ex = g > 1e-14 ? gx / g : 0.0;
        double ey = g > 1e-14 ? gy / g : 0.0;
        double[][] offsets;
        // The highest plane point within distance r of a fixed axis lies r along the uphill
        // direction. Each motion end is therefore tried as is, shifted uphill by rStar and by the
        // reach, and shifted sideways by the reach on both sides of the motion.
        if (l2 > 0) {
            double l = Math.sqrt(l2);
            double mx = -uy / l;
            double my = ux / l;
            offsets = new double[][] { { 0.0, 0.0 }, { rStar * ex, rStar * ey }, { domain * ex, domain * ey },
                    { domain * mx, domain * my }, { -domain * mx, -domain * my } };
        } else {
            offsets = new double[][] { { 0.0, 0.0 }, { rStar * ex, rStar * ey }, { domain * ex, domain * ey } };
        }
        double best = Double.NEGATIVE_INFINITY;
        for (int e = 0; e < 2; e++) {
            double ox = e == 0 ? ax : bx;
            double oy = e == 0 ? ay : by;
            for (double[] o : offsets) {
                double qx = ox + o[0];
                double qy = oy + o[1];
                double rx = qx - v[0];
                double ry = qy - v[1];
                // barycentric coordinates of q in the triangle's projection
                double b1 = (rx * e2y - ry * e2x) / den;
                double b2 = (e1x * ry - e1y * rx) / den;
                if (b1 < -1e-12 || b2 < -1e-12 || b1 + b2 > 1.000000000001) {
                    continue;
                }
                double d = dseg(qx, qy, ax, ay, ux, uy, l2);
                // Offsets of exactly the reach land on the boundary; 1e-9 absorbs the rounding.
                if (d > domain + 1e-9) {
                    continue;
                }
                // Plane height at q, reached from vertex 0 along the gradient.
                best = Math.max(best, v[2] + gx * rx + gy * ry - height(Math.min(d, domain)));
            }
        }
        return best == Double.NEGATIVE_INFINITY ? best : best + SEARCH_TOLERANCE_MM;
    }

    /**
     * Largest height of the triangle above the tool surface while the tool moves
     * along the sloped line from (ax, ay, az) to (bx, by, bz), relative to the
     * tool's z along the move.
     */
    double sloped(double[] v, double ax, double ay, double az, double bx, double by, double bz) {
        // Follows the same steps as edge, but measures distance to the whole projected triangle
        // and scores each point as pose minus the tool's z at t.
        double ux = bx - ax, uy = by - ay;
        double lo = 0.0;
        double hi = 1.0;
        // The distance to a convex polygon is convex along a line, so the search converges to the
        // closest approach.
        for (int it = 0; it < GOLDEN; it++) {
            double m1 = lo + (hi - lo) * INV_PHI;
            double m2 = hi - (hi - lo) * INV_PHI;
            if (triangleDistance(v, ax + m1 * ux, ay + m1 * uy) < triangleDistance(v, ax + m2 * ux, ay + m2 * uy)) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        double tm = 0.5 * (lo + hi);
        if (triangleDistance(v, ax + tm * ux, ay + tm * uy) > domain) {
            // When the midpoint estimate is out of reach but an end is in reach, tm moves to that
            // end so each bisection starts from an in-reach point.
            if (triangleDistance(v, ax, ay) > domain && triangleDistance(v, bx, by) > domain) {
                return Double.NEGATIVE_INFINITY;
            }
            tm = triangleDistance(v, ax, ay) <= domain ? 0.0 : 1.0;
        }
        double t0 = 0.0;
        double t1 = 1.0;
        if (triangleDistance(v, ax, ay) > domain) {
            double l = 0.0;
            double h = tm;
            for (int it = 0; it < GOLDEN; it++) {
                double m = 0.5 * (l + h);
                if (triangleDistance(v, ax + m * ux, ay + m * uy) > domain) {
                    l = m;
                } else {
                    h = m;
                }
            }
            t0 = h;
        }
        if (triangleDistance(v, bx, by) > domain) {
            double l = tm;
            double h = 1.0;
            for (int it = 0; it < GOLDEN; it++) {
                double m = 0.5 * (l + h);
                if (triangleDistance(v, ax + m * ux, ay + m * uy) > domain) {
                    h = m;
                } else {
                    l = m;
                }
            }
            t1 = l;
        }
        double best = Double.NEGATIVE_INFINITY;
        lo = t0;
        hi = t1;
        // 36 steps, each costing two full capsule calls through pose, leave about 0.618^36 ≈ 3e-8
        // of [t0, t1].
        for (int it = 0; it < 36; it++) {
            double m1 = lo + (hi - lo) * INV_PHI;
            double m2 = hi - (hi - lo) * INV_PHI;
            // The tool's z is interpolated linearly: az = 2 and bz = −1 put it at 0.5 when t =
            // 0.5.
            double f1 = pose(v, ax + m1 * ux, ay + m1 * uy) - (az + m1 * (bz - az));
            double f2 = pose(v, ax + m2 * ux, ay + m2 * uy) - (az + m2 * (bz - az));
            if (f1 < f2) {
                lo = m1;
            } else {
                hi = m2;
            }
        }
        for (double t : new double[] { t0, t1, 0.5 * (lo + hi) }) {
            best = Math.max(best, pose(v, ax + t * ux, ay + t * uy) - (az + t * (bz - az)));
        }
        return best == Double.NEGATIVE_INFINITY ? best : best + SEARCH_TOLERANCE_MM;
    }

    /** Planar distance from a point to the triangle's projection; zero inside it. */
    private static double triangleDistance(double[] v, double x, double y) {
        // Edge cross products: all ≥ 0 or all ≤ 0 means the point is inside or on the boundary,
        // whatever the winding.
        double d0 = (v[3] - v[0]) * (y - v[1]) - (v[4] - v[1]) * (x - v[0]);
        double d1 = (v[6] - v[3]) * (y - v[4]) - (v[7] - v[4]) * (x - v[3]);
        double d2 = (v[0] - v[6]) * (y - v[7]) - (v[1] - v[7]) * (x - v[6]);
        boolean neg = d0 < 0 || d1 < 0 || d2 < 0;
        boolean pos = d0 > 0 || d1 > 0 || d2 > 0;
        // Mixed signs put the point outside, where the nearest point lies on one of the three
        // edges.
        if (neg && pos) {
            double best = Double.POSITIVE_INFINITY;
            for (int k = 0; k < 3; k++) {
                int j = (k + 1) % 3;
                double ux = v[3 * j] - v[3 * k];
                double uy = v[3 * j + 1] - v[3 * k + 1];
                best = Math.min(best, dseg(x, y, v[3 * k], v[3 * k + 1], ux, uy, ux * ux + uy * uy));
            }
            return best;
        }
        return 0.0;
    }

    /** Largest height of the triangle above the tool surface with the tool axis at (x, y). */
    double pose(double[] v, double x, double y) {
        // A zero-length motion makes dseg a plain point distance and limits facet to the three
        // offsets.
        return capsule(v, x, y, x, y);
    }

    /** The tool profile for a bit. V-bits use their own height profile. */
    static Profile profileOf(BitSetting bit) {
        double r = bit.getDiameter() / 2.0;
        // The switch expression over the enum has no default, so every ToolType must have a case
        // here.
        return switch (bit.getType()) {
            case FLAT_END -> u -> 0.0;
            // A sphere of radius r tangent at the tip: u = 0 gives 0 and u = r gives r. The max(0,
            // …) keeps √ from seeing a rounding-negative value at u = r.
            case BALL_NOSE -> u -> r - Math.sqrt(Math.max(0.0, r * r - u * u));
            case V_BIT -> {
                VBitProfile p = bit.vBitProfile();
                // V-bits take their height directly from VBitProfile.heightAtRadius.
                yield p::heightAtRadius;
            }
        };
    }
}
