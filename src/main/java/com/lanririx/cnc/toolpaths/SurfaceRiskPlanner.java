/*
 * Plans finishing tracks for a part that turns about the Y axis. The constructor transforms every
 * STL triangle and measures how it faces the axis and how finely it must be tracked. It pairs
 * triangles along shared edges to find creased, open and non-manifold edges, and records padded
 * angular and axial patches for risky faces and edges. plan() then places coarse longitudinal
 * tracks over the full Y extent, adds finer tracks over each patch, and builds indexed rows at
 * four B orientations from visible faces and risk edges, all through SurfaceBandAccumulator
 * instances that share one budget. Levels are powers of two up to MAX_LEVEL, so every fine track
 * index is a multiple of MAX_LEVEL / level.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.MachineConfiguration;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Deterministically selects and densifies finishing tracks from a surface-local cusp error model.
 *
 * <p>Faces whose local spacing or axial extent needs finer tracks, together with creased, open and non-manifold
 * edges, add denser longitudinal bands; steep faces add none. Every visible face and risk edge also receives
 * indexed tracks at four B orientations.</p>
 */
final class SurfaceRiskPlanner {
    /**
     * Finest subdivision of the coarse track spacing; every level used here is 1, 2, 4 or 8, so
     * MAX_LEVEL / level is always a whole stride.
     */
    static final int MAX_LEVEL = 8;
    /**
     * MAX_LINES caps the coarse track count from initialLongitudinalCount; MAX_PASSES caps the
     * total number of passes and is also the budget's pass limit.
     */
    private static final int MAX_LINES = 20_000, MAX_PASSES = 100_000;
    private static final int MAX_RETAINED_BANDS = 2_000_000;

    /**
     * Two adjacent face normals whose dot product falls below this are treated as a crease.
     */
    private static final double EDGE_COS = Math.cos(Math.toRadians(25));
    /**
     * One nine-element array per STL triangle holding the transformed x, y, z of its three
     * vertices; degenerate triangles are kept here but not added to faces.
     */
    final double[][] original;
    /**
     * faces holds only nondegenerate triangles; minY, maxY and maxRadius (largest distance from
     * the Y axis in x–z) cover every transformed vertex, degenerate ones included.
     */
    final List<Face> faces = new ArrayList<>(); final double minY, maxY, maxRadius;
    /**
     * padding widens every patch and row; floor is the stock radius minus the maximum reach depth;
     * sign orients all B angles.
     */
    private final double step, pitch, height, padding, floor; private final int sign;
    private final BitGeometry tool; private final List<Patch> patches = new ArrayList<>();
    /**
     * riskFaces counts faces with level or axialLevel above 1, including steep ones that received
     * no patch.
     */
    private final List<Edge> riskEdges = new ArrayList<>(); private int riskFaces;

    /**
     * b is the B angle rounded to four decimals, x the indexed offset (0 for longitudinal passes);
     * primary marks coarse tracks whose index is a multiple of MAX_LEVEL.
     */
    record Pass(double b, double x, List<ScallopEmitter.Range> ranges, boolean primary, boolean indexed) {}

    record Plan(List<Pass> longitudinal, List<Pass> indexed, int sourceFaces, int riskFaces, int riskEdges,
            long bandRequests, int retainedBands, int peakRetainedBands) {
        int size() { return longitudinal.size() + indexed.size(); }
    }

    /**
     * v holds nine coordinates; area is half the cross-product length; minRadius is the closest
     * approach of the x–z projection to the axis; level and axialLevel are angular and axial
     * subdivisions.
     */
    record Face(double[] v, double nx, double ny, double nz, double area, double minRadius,
            double startAngle, double angleSpan, int level, double radialFacing, double transverseCosine,
            int axialLevel) {}

    // Angular range [start, start + span) in signed degrees, axial range [y0, y1].
    private record Patch(double start, double span, double y0, double y1, int level, int axialLevel,
            double minRadius) {}
    /**
     * Keys vertices by raw coordinate bits; the ternary turns -0.0 into 0.0 so both signed zeros
     * share an id.
     */
    private record Vertex(long x, long y, long z) {
        Vertex(double[] v, int i) { this(bits(v[i]), bits(v[i + 1]), bits(v[i + 2])); }
        private static long bits(double v) { return Double.doubleToLongBits(v == 0 ? 0 : v); }
    }

    /**
     * first is the face that created the edge, second the next face to share it, and multiple is
     * set once a third face uses it.
     */
    private static final class Edge {
        final double[] a, b; final Face first; Face second; boolean multiple;
        Edge(double[] a, double[] b, Face first) { this.a = a; this.b = b; this.first = first; }
    }

    /**
     * Throws IllegalArgumentException on any non-finite transformed coordinate or when every
     * triangle is degenerate; vertices are read as consecutive triples, so a remainder of one or
     * two is ignored.
     */
    SurfaceRiskPlanner(StlModel model, StlTransformSettings transform, StockDefinition stock,
            StrategySlotConfig slot, BitGeometry tool, MachineConfiguration machine) {
        this.tool = tool;
        ScallopPrecision precision = ScallopPrecision.of(slot.getScallopHeightMm(), tool);
        step = precision.stepoverMm(); pitch = Math.max(0.01, step);
        height = precision.pathHeightMm();
        padding = Math.max(step, height) + slot.getApproachAllowanceMm();
        floor = stock.getRadiusMm() - slot.getMaxReachDepthMm();
        sign = machine.longitudinalIndexSign(slot.getMillingDirection());
        List<float[]> vertices = model.getVertices();
        original = new double[vertices.size() / 3][];
        double tail = StlAlignmentUtil.computeTailOffsetY(model, transform);
        double lo = Double.POSITIVE_INFINITY, hi = -lo, radius = 0;
        // Vertices are identified by their exact coordinate bits so shared edges can be found by vertex ids.
        HashMap<Vertex, Integer> ids = new HashMap<>();
        // Insertion order keeps edges in first-seen order, so riskEdges and patches come out
        // identically for identical input.
        LinkedHashMap<Long, Edge> edges = new LinkedHashMap<>();
        for (int i = 0; i < original.length; i++) {
            ScallopSurface.check();
            double[] v = new double[9]; original[i] = v;
            for (int j = 0; j < 3; j++) {
                float[] p = vertices.get(3 * i + j);
                double[] t = StlAlignmentUtil.apply(new double[]{p[0], p[1], p[2]}, transform, tail);
                for (double c : t) {
                    if (!Double.isFinite(c)) {
                        throw new IllegalArgumentException("Non-finite STL coordinate");
                    }
                }
                // The Y range and radius are updated before the degenerate-triangle test, so
                // skipped triangles still widen minY, maxY and maxRadius.
                System.arraycopy(t, 0, v, 3 * j, 3); lo = Math.min(lo, t[1]); hi = Math.max(hi, t[1]);
                radius = Math.max(radius, Math.hypot(t[0], t[2]));
            }
            // Cross product of two edge vectors; its length is twice the triangle area.
            double ax = v[3] - v[0], ay = v[4] - v[1], az = v[5] - v[2], bx = v[6] - v[0],
                    by = v[7] - v[1], bz = v[8] - v[2], nx = ay * bz - az * by, ny = az * bx - ax * bz,
                    nz = ax * by - ay * bx, length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Degenerate triangles stay in original but get no face and contribute no edges.
            if (length <= 2e-16) {
                continue;
            }
            nx /= length;
            ny /= length;
            nz /= length;
            double r = minimumRadius(v);
            double[] angles = angularBounds(v, r);
            double radialFacing = 1.0, transverse = 1.0;
            // p = 0, 3, 6 visit the vertices and p = 9 the centroid; each result keeps the minimum
            // over the four points.
            for (int p = 0; p < 12; p += 3) {
                double x = p < 9 ? v[p] : (v[0] + v[3] + v[6]) / 3;
                double z = p < 9 ? v[p + 2] : (v[2] + v[5] + v[8]) / 3;
                double m = Math.hypot(x, z);
                // A point on the axis has no radial direction, so radialFacing drops to 0, and
                // transverse drops to 0 unless the normal is parallel to Y.
                if (m < 1e-10) {
                    radialFacing = 0;
                    if (Math.hypot(nx, nz) > 1e-12) {
                        transverse = 0;
                    }
                } else {
                    // n and t are the normal's radial and tangential components; hypot(n, t)
                    // equals the normal's x–z length, so the ratio is the cosine between that
                    // projection and the radial direction.
                    double n = (nx * x + nz * z) / m, t = (nx * z - nz * x) / m;
                    radialFacing = Math.min(radialFacing, Math.abs(n));
                    double tangential = Math.hypot(n, t);
                    if (tangential > 1e-12) {
                        transverse = Math.min(transverse, Math.abs(n) / tangential);
                    }
                }
            }
            // Provisional level; the second pass below recomputes it from transverseCosine once
            // maxRadius is known.
            int level = spacingLevel(transverse);
            double outer = 0;
            for (int p = 0; p < 9; p += 3) {
                outer = Math.max(outer, Math.hypot(v[p], v[p + 2]));
            }
            // cusp is how far the face spans radially; arcWidth is its angular span as arc length
            // at the outer radius.
            double cusp = outer - r, arcWidth = outer * Math.toRadians(angles[1]);
            // Narrow faces that stand out radially need enough tracks to land at least two across their width.
            if (cusp > height / 2 && arcWidth > 0 && arcWidth < 2 * step) {
                level = Math.max(level, featureLevel(step, arcWidth));
            }
            // radialFacing is floored at 0.125 so near-steep faces stay bounded: ny 0.5, width 0.4
            // and facing 0.05 give 0.5 * 0.4 / 0.125 = 1.6.
            double axialWidth = maxY(v) - minY(v),
                    axialCusp = Math.abs(ny) * axialWidth / Math.max(0.125, radialFacing);
            int axialLevel = axialCusp > height / 2 && axialWidth > 0 && axialWidth < 2 * pitch
                    ? featureLevel(pitch, axialWidth) : 1;
            Face face = new Face(v, nx, ny, nz, length / 2, r, angles[0], angles[1], level, radialFacing,
                    transverse, axialLevel);
            faces.add(face);
            int[] ids3 = new int[3];
            for (int p = 0; p < 3; p++) {
                // Ids are handed out in order of first appearance.
                ids3[p] = ids.computeIfAbsent(new Vertex(v, 3 * p), k -> ids.size());
            }
            for (int p = 0; p < 3; p++) {
                int q = (p + 1) % 3, lo2 = Math.min(ids3[p], ids3[q]), hi2 = Math.max(ids3[p], ids3[q]);
                // The smaller id goes in the high 32 bits and the larger in the low, so both
                // directions of an edge map to one key.
                long key = ((long) lo2 << 32) | (hi2 & 0xffffffffL);
                Edge edge = edges.get(key);
                if (edge == null) {
                    edges.put(key, new Edge(Arrays.copyOfRange(v, 3 * p, 3 * p + 3),
                            Arrays.copyOfRange(v, 3 * q, 3 * q + 3), face));
                } else if (edge.second == null) {
                    edge.second = face;
                } else {
                    edge.multiple = true;
                }
            }
        }
        if (faces.isEmpty()) {
            throw new IllegalArgumentException("The STL has no nondegenerate surface");
        }
        minY = lo;
        maxY = hi;
        maxRadius = radius;
        // The track spacing is set at the largest radius, so faces at smaller radii are re-levelled against
        // the correspondingly smaller local stepover.
        for (int i = 0; i < faces.size(); i++) {
            ScallopSurface.check();
            Face face = faces.get(i);
            double outer = 0;
            for (int p = 0; p < 9; p += 3) {
                outer = Math.max(outer, Math.hypot(face.v[p], face.v[p + 2]));
            }
            // Scaling by maxRadius / outer raises the cosine on inner faces: transverseCosine 0.3
            // at outer 25 with maxRadius 50 gives 0.6, level 2 instead of 4.
            double cos = face.transverseCosine * maxRadius / Math.max(1e-12, outer),
                    localPitch = step * outer / Math.max(1e-12, maxRadius),
                    width = outer * Math.toRadians(face.angleSpan);
            int level = spacingLevel(cos);
            if (outer - face.minRadius > height / 2 && width > 0 && width < 2 * localPitch) {
                level = Math.max(level, featureLevel(localPitch, width));
            }
            faces.set(i, new Face(face.v, face.nx, face.ny, face.nz, face.area, face.minRadius,
                    face.startAngle, face.angleSpan, level, face.radialFacing, face.transverseCosine,
                    face.axialLevel));
            // Facing is recomputed at the centroid only, independent of the per-vertex minimum
            // stored in the face.
            double cx = (face.v[0] + face.v[3] + face.v[6]) / 3, cz = (face.v[2] + face.v[5] + face.v[8]) / 3,
                    radialFacing = Math.abs(face.nx * cx + face.nz * cz) / Math.max(1e-12, Math.hypot(cx, cz));
            if (level > 1 || face.axialLevel > 1) {
                riskFaces++;
                // Steep risk faces are left to the indexed passes.
                if (radialFacing >= 0.125) {
                    patches.add(new Patch(face.startAngle, face.angleSpan, minY(face.v) - padding,
                            maxY(face.v) + padding, level, face.axialLevel, face.minRadius));
                }
            }
        }
        // Open, non-manifold and creased edges (normals more than 25 degrees apart) become risk edges.
        for (Edge edge : edges.values()) {
            ScallopSurface.check();
            // An open edge gets -1, which always fails EDGE_COS; the negated test also treats a
            // NaN dot product as a crease.
            double dot = edge.second == null ? -1
                    : edge.first.nx * edge.second.nx + edge.first.ny * edge.second.ny
                    + edge.first.nz * edge.second.nz;
            if (edge.multiple || edge.second == null || !(dot >= EDGE_COS)) {
                riskEdges.add(edge);
                // The segment is passed as the degenerate triangle a, b, a: the zero denominator
                // skips minimumRadius's containment test, leaving the segment's distance to the
                // axis.
                double[] edgeVertices = {edge.a[0], edge.a[1], edge.a[2], edge.b[0], edge.b[1],
                        edge.b[2], edge.a[0], edge.a[1], edge.a[2]};
                double[] edgeAngles = angularBounds(edgeVertices, minimumRadius(edgeVertices));
                double dy = Math.abs(edge.b[1] - edge.a[1]),
                        planVector = Math.hypot(edge.b[0] - edge.a[0], edge.b[2] - edge.a[2]),
                        edgeLength = Math.hypot(dy, planVector);
                // Edges running mostly along the axis need finer angular spacing; edges running mostly around
                // it need finer axial spacing.
                int level = dy > 0.25 * edgeLength ? 4 : 1;
                // An oblique edge can get both levels of 4 when both its axial and plan components
                // exceed a quarter of its length.
                int axialLevel = planVector > 0.25 * edgeLength ? 4 : 1;
                patches.add(new Patch(edgeAngles[0], edgeAngles[1],
                        Math.min(edge.a[1], edge.b[1]) - padding, Math.max(edge.a[1], edge.b[1]) + padding,
                        level, axialLevel, minimumRadius(edgeVertices)));
                if (dy > padding) {
                    // Long axial edges also get finely pitched bands around each endpoint.
                    for (double y : new double[]{edge.a[1], edge.b[1]}) {
                        patches.add(new Patch(edgeAngles[0], edgeAngles[1], y - padding, y + padding, level,
                                4, minimumRadius(edgeVertices)));
                    }
                }
            }
        }
    }

    /**
     * Throws when the coarse count exceeds MAX_LINES or the final pass total exceeds MAX_PASSES;
     * the returned lists are unmodifiable copies.
     */
    Plan plan() {
        ScallopSurface.check();
        int initial = initialLongitudinalCount();
        if (initial > MAX_LINES) {
            throw new IllegalArgumentException(
                    "Surface-guided finishing exceeds 20,000 initial passes; increase Crest Target");
        }
        // This local step shadows the field and counts fine angular slots: 90 coarse tracks give
        // 720 slots of 0.5 degrees, with coarse tracks every 4 degrees.
        int step = initial * MAX_LEVEL;
        SurfaceBandAccumulator.Budget budget = new SurfaceBandAccumulator.Budget(
                MAX_RETAINED_BANDS, MAX_PASSES);
        SurfaceBandAccumulator rows = new SurfaceBandAccumulator(budget);
        // Coarse tracks reach one tool radius past each end of the part at the base pitch.
        var fullRange = new ScallopEmitter.Range(minY - tool.getMaxRadiusMm(),
                maxY + tool.getMaxRadiusMm(), pitch);
        for (int i = 0; i < step; i += MAX_LEVEL) {
            rows.add(i, fullRange);
        }
        for (Patch p : patches) {
            ScallopSurface.check();
            // Widen the patch by the angle the padding subtends at its smallest radius.
            double span = p.span, radius = p.minRadius,
                    pad = radius > padding ? Math.toDegrees(Math.asin(padding / radius)) : 180;
            double start = p.start - pad;
            span = Math.min(360, span + 2 * pad);
            int multiple = MAX_LEVEL / p.level;
            // With 80 slots, start 10 and span 20 at level 2 (stride 4): 10/360*80/4 = 0.56 floors
            // to index 0 and 30/360*80/4 = 1.67 ceils to 8, giving rows 0, 4, 8.
            int i0 = (int) Math.floor(start / 360 * step / multiple) * multiple;
            int i1 = (int) Math.ceil((start + span) / 360 * step / multiple) * multiple;
            if (span >= 360) {
                i0 = 0;
                // A full-circle patch covers every stride-aligned row once, without a duplicate at
                // step.
                i1 = step - multiple;
            }
            var requested = new ScallopEmitter.Range(p.y0, p.y1, pitch / p.axialLevel);
            for (int i = i0; i <= i1; i += multiple) {
                // floorMod wraps negative indices, so a patch crossing 0 degrees continues at the
                // top of the circle.
                rows.add(Math.floorMod(i, step), requested);
            }
        }
        var longitudinal = new ArrayList<Pass>();
        // Each slot index becomes a B angle of sign * 360 * i / step; only multiples of MAX_LEVEL
        // are primary.
        rows.drain((i, ranges) -> longitudinal.add(new Pass(round(sign * 360.0 * i / step), 0, ranges,
                i % MAX_LEVEL == 0, false)));
        var indexed = new ArrayList<Pass>();
        for (int quarter = 0; quarter < 4; quarter++) {
            ScallopSurface.check();
            // Multiples of 90 beyond 360 have the same cosine and sine as 0, 90, 180 and 270
            // degrees.
            double b = sign * (360 + 90 * quarter);
            double a = Math.toRadians(b), c = Math.cos(a), s = Math.sin(a);
            // Rows of all faces and edges at this B are aggregated before they become passes.
            var trough = new SurfaceBandAccumulator(budget);
            for (Face face : faces) {
                ScallopSurface.check();
                // Normal rotated about Y by b: nz is its component along the rotated z, nx along
                // the rotated x.
                double nz = face.nz * c - face.nx * s, nx = face.nx * c + face.nz * s;
                // Faces nearly edge-on to the rotated z direction get no indexed rows.
                if (Math.abs(nz) < .1) {
                    continue;
                }
                // x0 and x1 bound the face in rotated x; below is its highest rotated z.
                double x0 = Double.POSITIVE_INFINITY, x1 = -x0, below = -x0;
                for (int p = 0; p < 9; p += 3) {
                    double x = face.v[p] * c + face.v[p + 2] * s;
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    below = Math.max(below, face.v[p + 2] * c - face.v[p] * s);
                }
                // Only faces with a vertex at or above floor - height get rows.
                if (!(below < floor - height)) {
                    // The cosine between the rotated z axis and the normal's x–z projection picks
                    // the row density.
                    int level = spacingLevel(Math.abs(nz) / Math.max(1e-12, Math.hypot(nx, nz)));
                    indexedRows(trough, x0 - padding, x1 + padding, minY(face.v) - padding,
                            maxY(face.v) + padding, level, 1);
                }
            }
            for (Edge edge : riskEdges) {
                ScallopSurface.check();
                // An edge counts as visible through whichever adjacent face points more along
                // rotated z.
                double nz = Math.abs(edge.first.nz * c - edge.first.nx * s);
                if (edge.second != null) {
                    nz = Math.max(nz, Math.abs(edge.second.nz * c - edge.second.nx * s));
                }
                if (nz < .1) {
                    continue;
                }
                double x0 = edge.a[0] * c + edge.a[2] * s, x1 = edge.b[0] * c + edge.b[2] * s,
                        below = Math.max(edge.a[2] * c - edge.a[0] * s, edge.b[2] * c - edge.b[0] * s);
                if (!(below < floor - height)) {
                    double dy = Math.abs(edge.b[1] - edge.a[1]), dx = Math.abs(x1 - x0),
                            length = Math.hypot(dx, dy);
                    // An edge with almost no projected length gets the finest angular and axial
                    // treatment.
                    int level = length < 1e-12 || dy > .25 * length ? 4 : 1;
                    int axialLevel = length < 1e-12 || dx > .25 * length ? 4 : 1;
                    indexedRows(trough, Math.min(x0, x1) - padding, Math.max(x0, x1) + padding,
                            Math.min(edge.a[1], edge.b[1]) - padding, Math.max(edge.a[1], edge.b[1]) + padding,
                            level, axialLevel);
                    // Long axial edges also get finely pitched rows around each endpoint.
                    if (dy > padding) {
                        for (double[] endpoint : new double[][]{edge.a, edge.b}) {
                            double x = endpoint[0] * c + endpoint[2] * s;
                            indexedRows(trough, x - padding, x + padding, endpoint[1] - padding,
                                    endpoint[1] + padding, level, 4);
                        }
                    }
                }
            }
            // Row code maps to offset code * stepover / MAX_LEVEL; this.step is needed because the local
            // step shadows the field.
            trough.drain((code, ranges) -> indexed.add(new Pass(round(b), round(code * this.step / MAX_LEVEL),
                    ranges, false, true)));
        }
        if (longitudinal.size() + indexed.size() > MAX_PASSES) {
            throw new IllegalArgumentException(
                    "Surface-guided finishing exceeds 100,000 planned lines; increase Crest Target");
        }
        return new Plan(List.copyOf(longitudinal), List.copyOf(indexed), faces.size(), riskFaces,
                riskEdges.size(), budget.requests(), budget.retained(), budget.peak());
    }

    private int initialLongitudinalCount() {
        // A part lying entirely on the axis still gets four tracks.
        if (maxRadius <= 0) {
            return 4;
        }
        // Bisects the largest half-angle at which the tool profile, placed at the target height above the
        // outer radius, still clears that radius with a small command margin.
        double low = 0, high = Math.min(Math.PI / 4, step / (2 * maxRadius));
        double sweep = maxRadius + height;
        // Forty-eight halvings narrow the bracket far below the later angle margin.
        for (int i = 0; i < 48; i++) {
            double b = (low + high) / 2;
            // radius is the lateral offset of the swept circle at half-angle b; zLimit is the
            // height left above the outer radius after the margins.
            double radius = sweep * Math.sin(b), zLimit = sweep * Math.cos(b) - maxRadius - .001 - 1e-4;
            if (radius <= tool.getMaxRadiusMm() && zLimit >= tool.profileHeight(radius)) {
                low = b;
            } else {
                high = b;
            }
        }
        double angleEpsilon = Math.toRadians(5e-5);
        // A further 5e-5 degrees is removed; if bisection never accepted a value, low goes
        // negative and the method throws.
        low -= angleEpsilon;
        if (low <= 0) {
            throw new IllegalArgumentException("Surface-guided cylinder spacing is below command precision");
        }
        // Tracks sit 2 * low apart, so pi / low of them fill the circle: low = 0.02 gives
        // ceil(157.08) = 158.
        return Math.max(4, (int) Math.ceil(Math.PI / low));
    }

    /**
     * Requests the y range on every indexed row between xFrom and xTo, at the row stride of the given angular
     * level and the pitch of the given axial level.
     */
    private void indexedRows(SurfaceBandAccumulator rows, double xFrom, double xTo, double y0, double y1,
            int angularLevel, int axialLevel) {
        int multiple = MAX_LEVEL / angularLevel;
        // Rows are spaced stepover / MAX_LEVEL apart: stepover 0.5, x from -1.2 to 0.3 at level 2
        // (stride 4) gives -4.8 to -5 and 1.2 to 2, so rows -20 to 8 cover x -1.25 to 0.5.
        double low = Math.floor(xFrom / step * MAX_LEVEL / multiple),
                high = Math.ceil(xTo / step * MAX_LEVEL / multiple);
        // Bounding indices by Integer.MAX_VALUE / 8 keeps the product with a stride of at most 8
        // within int range.
        if (high - low > 160_000 || Math.abs(low) > Integer.MAX_VALUE / 8.0
                || Math.abs(high) > Integer.MAX_VALUE / 8.0) {
            throw new IllegalArgumentException(
                    "Surface-guided indexed extent exceeds its numerical budget");
        }
        var requested = new ScallopEmitter.Range(y0, y1, pitch / axialLevel);
        for (int i = (int) low * multiple; i <= (int) high * multiple; i += multiple) {
            rows.add(i, requested);
        }
    }
    private static int featureLevel(double pitch, double arcWidth) {
        // Doubles until the pitch fits twice across the width: pitch 1, width 0.6 goes 1, 2, 4 and
        // stops because 0.25 <= 0.3.
        int level = 1; while (level < MAX_LEVEL && pitch / level > arcWidth / 2) {
            level *= 2;
        }
        return level;
    }
    static int spacingLevel(double cosine) {
        // Example: cosine 0.6 gives 2 and 0.1 gives MAX_LEVEL; a NaN cosine also falls through to
        // MAX_LEVEL.
        return cosine >= .90 ? 1 : cosine >= .50 ? 2 : cosine >= .25 ? 4 : MAX_LEVEL;
    }
    private static double minY(double[] v) {
        return Math.min(v[1], Math.min(v[4], v[7]));
    }
    private static double maxY(double[] v) {
        return Math.max(v[1], Math.max(v[4], v[7]));
    }
    private static double round(double value) {
        // Rounds to four decimals, for example 12.345678 to 12.3457.
        return Math.round(value * 10000) / 10000.0;
    }

    /** Sweep-line union of ranges; each merged piece takes the finest pitch active over it. */
    static List<ScallopEmitter.Range> merge(List<ScallopEmitter.Range> ranges) {
        record Event(double pitch, int delta) {}
        var events = new TreeMap<Double, List<Event>>();
        for (ScallopEmitter.Range range : ranges) {
            ScallopSurface.check();
            // Rounding lets endpoints that differ only by noise share one event key; empty or
            // reversed ranges are dropped.
            double from = round(range.from()), to = round(range.to());
            if (to <= from) {
                continue;
            }
            events.computeIfAbsent(from, ignored -> new ArrayList<>()).add(new Event(range.pitch(), 1));
            events.computeIfAbsent(to, ignored -> new ArrayList<>()).add(new Event(range.pitch(), -1));
        }
        // Counts open ranges per pitch; for [0,10) at pitch 1 and [4,6) at 0.25 the result is
        // [0,4) 1, [4,6) 0.25, [6,10) 1.
        var active = new TreeMap<Double, Integer>();
        var result = new ArrayList<ScallopEmitter.Range>();
        Double previous = null;
        for (var entry : events.entrySet()) {
            ScallopSurface.check();
            double position = entry.getKey();
            // A piece is emitted only where some range is open, so gaps between disjoint ranges
            // stay gaps.
            if (previous != null && position > previous && !active.isEmpty()) {
                // The smallest key is the finest active pitch.
                double pitch = active.firstKey();
                // A piece continuing the previous one at the same pitch extends it instead of
                // adding another.
                if (!result.isEmpty() && result.get(result.size() - 1).to() == previous
                        && result.get(result.size() - 1).pitch() == pitch) {
                    var last = result.remove(result.size() - 1);
                    result.add(new ScallopEmitter.Range(last.from(), position, pitch));
                } else {
                    result.add(new ScallopEmitter.Range(previous, position, pitch));
                }
            }
            // Events are applied after emitting the piece that ends here, so ranges starting at
            // this position never color the piece before it.
            for (Event event : entry.getValue()) {
                int count = active.getOrDefault(event.pitch, 0) + event.delta;
                if (count == 0) {
                    active.remove(event.pitch);
                } else {
                    active.put(event.pitch, count);
                }
            }
            previous = position;
        }
        return List.copyOf(result);
    }

    private double[] angularBounds(double[] v, double radius) {
        // A shape touching the axis is seen from every angle.
        if (radius < 1e-9) {
            return new double[]{0, 360};
        }
        double[] angles = new double[3];
        for (int i = 0; i < 3; i++) {
            // Each vertex angle is sign * atan2(-x, z), normalized to [0, 360).
            angles[i] = ((sign * Math.toDegrees(Math.atan2(-v[3 * i], v[3 * i + 2])) % 360) + 360) % 360;
        }
        Arrays.sort(angles);
        double largestGap = -1;
        int endpoint = 0;
        for (int i = 0; i < 3; i++) {
            // Angles 10, 20, 350 give gaps 10, 330 and 20; the 330 gap wins, so the bounds start
            // at 350 with span 30.
            double gap = (i == 2 ? angles[0] + 360 : angles[i + 1]) - angles[i];
            if (gap > largestGap) {
                largestGap = gap;
                endpoint = (i + 1) % 3;
            }
        }
        return new double[]{angles[endpoint], 360 - largestGap};
    }
    private static double minimumRadius(double[] v) {
        // The weights of the axis point in the x–z projection; when all three are non-negative the
        // axis passes through the triangle and the radius is 0.
        double denominator = (v[3] - v[0]) * (v[8] - v[2]) - (v[5] - v[2]) * (v[6] - v[0]);
        if (Math.abs(denominator) > 1e-18) {
            double a = (v[3] * v[8] - v[5] * v[6]) / denominator;
            double b = (v[6] * v[2] - v[8] * v[0]) / denominator;
            if (a >= -1e-12 && b >= -1e-12 && a + b <= 1 + 1e-12) {
                return 0;
            }
        }
        // Otherwise the nearest point is on an edge, found by clamping the axis's projection onto
        // each segment; a zero-length edge uses its vertex.
        double result = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            int a = 3 * i, b = 3 * ((i + 1) % 3);
            double dx = v[b] - v[a], dz = v[b + 2] - v[a + 2],
                    length = dx * dx + dz * dz, value = length == 0 ? 0
                            : Math.max(0, Math.min(1, -(v[a] * dx + v[a + 2] * dz) / length));
            result = Math.min(result, Math.hypot(v[a] + value * dx, v[a + 2] + value * dz));
        }
        return result;
    }
}
