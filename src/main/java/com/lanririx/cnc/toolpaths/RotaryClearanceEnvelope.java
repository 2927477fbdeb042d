/*
 * Builds a bounding-volume tree over the transformed STL triangles and finds how high the tool tip
 * must sit so a padded tool clears the padded mesh and the resolved fixtures while the part turns
 * by B about the Y axis. The constructor validates its inputs, copies the tool and fixtures, and
 * transforms every vertex. It also records the largest distance of any vertex from the Y axis,
 * which later scales the B-rounding allowance and the choice between splitting B and splitting a
 * triangle. Queries over a B interval run a best-first branch-and-bound until an upper bound lies
 * within tolerance of a sampled witness. Fixed-angle queries walk the tree and pass rotated
 * triangles to ExactToolClearance. Results are rounded outward, and the gaps left by the
 * refinement cap are tallied in counters guarded by this object's monitor.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.FixtureGeometry;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.SimulationSettings;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CancellationException;

/** Spatial profile proving whether every head orientation remains above the loaded STL. */
public final class RotaryClearanceEnvelope {
    /** Queueing upper height within this measurement tolerance of the proven height. */
    public static final double HEIGHT_TOLERANCE_MM = 0.01;

    /** Numeric guard added to the allowance when padding the tool. */
    public static final double NUMERIC_GUARD_MM = 0.001;

    /**
     * Caps the refinement loop of the B-interval query; when it stops early, the top remaining
     * bound becomes the answer and the gap is counted as a fallback.
     */
    private static final int MAX_REFINEMENTS = 4096;

    /**
     * Tree built once in the constructor; its leaves are the original triangle nodes, and queries
     * only read it.
     */
    private final Node root;
    private final BitSetting bit;
    /**
     * toolRadius is half the bit diameter; padding is the allowance plus NUMERIC_GUARD_MM and is
     * added to the mesh and the fixtures in every height bound.
     */
    private final double toolRadius, padding;
    private final FixtureSettings fixtures;
    private final double stockLength;
    private final List<FixtureGeometry.Section> fixtureSections;
    /**
     * Largest distance of any transformed vertex from the Y axis, written only during
     * construction.
     */
    private double maxRadius;
    /**
     * Created after maxRadius is known, so its paddings can include the rotation term.
     */
    private final ExactToolClearance exact;

    /** Upper bounds for floating-point trigonometric rounding at 5e-5 degree B rounding. */
    private static final double B_ROUNDING_RAD = Math.toRadians(5e-5);
    /**
     * Rounding of 0.0001 mm in both X and Y, combined along the diagonal.
     */
    private static final double XY_ROUNDING_MM = 0.0001 * Math.sqrt(2.0);

    /**
     * Written only by recordUncertainty and read by synchronized getters, so both counters share
     * this object's monitor.
     */
    private long conservativeFallbacks;
    private double maxUncertainty;

    public RotaryClearanceEnvelope(StlModel model, StlTransformSettings transform, BitSetting bit,
            double allowance, StockDefinition stock, FixtureSettings fixtures) {
        // Because && binds tighter than ||, the V_BIT clauses reject only a V-bit whose angle is
        // non-finite or outside the open range 0 to 180 degrees; other tool types skip the angle
        // check.
        if (model == null || model.triangleCount() == 0 || bit == null || bit.getType() == null
                || !Double.isFinite(bit.getDiameter()) || bit.getDiameter() <= 0
                || !Double.isFinite(allowance) || allowance < 0
                || (bit.getType() == SimulationSettings.ToolType.V_BIT
                 && !Double.isFinite(bit.getAngleDeg()) || bit.getType() == SimulationSettings.ToolType.V_BIT
                 && (bit.getAngleDeg() <= 0 || bit.getAngleDeg() >= 180))) {
            throw new IllegalArgumentException(
                    "A finite mesh, allowance and valid cutting tool are required");
        }
        // Builds a separate BitSetting for this instance; the tip diameter is carried over only
        // for V-bits, while the tip shape is always copied.
        this.bit = new BitSetting(bit.getLabel(), bit.getType(), bit.getDiameter(),
                bit.getAngleDeg(), bit.getFluteLength());
        if (bit.getType() == SimulationSettings.ToolType.V_BIT) {
            this.bit.setTipDiameterMm(bit.getTipDiameterMm());
        }
        this.bit.setTipShape(bit.getTipShape());
        this.toolRadius = bit.getDiameter() / 2.0;
        this.padding = allowance + NUMERIC_GUARD_MM;
        // A null setting becomes an empty one; otherwise resolution runs on the copy rather than
        // on the caller's object.
        this.fixtures = fixtures == null ? FixtureSettings.empty() : fixtures.copy();
        this.stockLength = stock == null ? 0.0 : stock.getLengthMm();
        // Resolution must come before requireResolved and before the sections are taken, since the
        // sections are derived from the resolved settings.
        this.fixtures.resolve(model, transform, stock);
        this.fixtures.requireResolved();
        this.fixtureSections = FixtureGeometry.sections(this.fixtures, stock);
        double tail = StlAlignmentUtil.computeTailOffsetY(model, transform);
        List<Node> triangles = new ArrayList<>();
        List<float[]> vertices = model.getVertices();
        // Each consecutive triple of vertices forms one triangle, and each triangle becomes a leaf
        // node.
        for (int i = 0; i < vertices.size(); i += 3) {
            double[][] triangle = new double[3][];
            for (int j = 0; j < 3; j++) {
                float[] v = vertices.get(i + j);
                triangle[j] = StlAlignmentUtil.apply(new double[] { v[0], v[1], v[2] }, transform, tail);
                for (double coordinate : triangle[j]) {
                    if (!Double.isFinite(coordinate)) {
                        throw new IllegalArgumentException("Non-finite STL coordinate");
                    }
                }
                // B turns about Y, so a vertex's radius is the hypot of its X and Z; for example
                // (3, y, 4) gives 5.
                maxRadius = Math.max(maxRadius, Math.hypot(triangle[j][0], triangle[j][2]));
            }
            triangles.add(new Node(triangle));
        }
        root = build(triangles.toArray(Node[]::new), 0, triangles.size());
        // A B rounding of 5e-5 degrees moves a point at maxRadius by at most maxRadius times that
        // angle; for 100 mm this is about 0.000087 mm. It is added to both paddings given to the
        // exact solver, and the first of these also carries the XY rounding term.
        double rotation = maxRadius * B_ROUNDING_RAD;
        exact = ExactToolClearance.of(this.bit,
                padding + XY_ROUNDING_MM + rotation, padding + rotation);
    }

    /** Conservative travel height clearing the stock, the padded mesh and enabled fixtures. */
    public double safeTravelZ(double stockRadius) {
        // Takes the largest of the stock radius, the padded mesh radius and, when fixtures are
        // enabled, the padded fixture radii, then adds 5 mm; stock 20, mesh radius 18 and padding
        // 0.501 give 25.
        double radius = Math.max(stockRadius, maxRadius + padding);
        if (fixtures.isEnabled()) {
            radius = Math.max(radius, Math.max(FixtureGeometry.maxRadius(fixtures.getHead()),
                    FixtureGeometry.maxRadius(fixtures.getTail())) + padding);
        }
        return radius + 5.0;
    }

    /** Count and magnitude of bounding fallbacks. */
    public synchronized long conservativeFallbacks() {
        return conservativeFallbacks;
    }

    /**
     * Largest gap between a returned upper bound and its witness height over all B-interval
     * queries so far.
     */
    public synchronized double maxUncertaintyMm() {
        return maxUncertainty;
    }

    /** Highest mesh surface along the radial direction given by sin and cos at the given Y. */
    double radialSurface(double y, double sin, double cos) {
        // Starts from negative infinity, which comes back unchanged when no triangle meets the ray
        // at this Y.
        return radialSurface(root, y, sin, cos, Double.NEGATIVE_INFINITY);
    }

    /**
     * Works in a frame turned by the given angle, where u runs across the ray and w along it; only
     * points with u at zero and w non-negative count, and the largest such w wins.
     */
    private static double radialSurface(Node node, double y, double sin, double cos, double best) {
        double eps = 1e-10;
        if (y < node.minY - eps || y > node.maxY + eps) {
            return best;
        }
        // Since u and w are sums of separate X and Z terms, each term takes its extremes at the
        // box limits, so these are exact ranges of u and w over the box.
        double minU = Math.min(node.minX * cos, node.maxX * cos)
                + Math.min(node.minZ * sin, node.maxZ * sin);
        double maxU = Math.max(node.minX * cos, node.maxX * cos)
                + Math.max(node.minZ * sin, node.maxZ * sin);
        double maxW = Math.max(-node.minX * sin, -node.maxX * sin)
                + Math.max(node.minZ * cos, node.maxZ * cos);
        // A box lying entirely on one side of u = 0 cannot meet the ray, and a box whose largest w
        // is below zero or below the current best cannot raise it.
        if (minU > eps || maxU < -eps || maxW < Math.max(0.0, best)) {
            return best;
        }
        // The left result becomes the best passed to the right child, which tightens that child's
        // pruning.
        if (node.triangle == null) {
            double first = radialSurface(node.left, y, sin, cos, best);
            return radialSurface(node.right, y, sin, cos, first);
        }
        // NaN marks that no crossing has been found yet; each later crossing is paired with the
        // first to form a slice segment.
        double firstU = Double.NaN;
        double firstW = 0.0;
        for (int i = 0; i < 3; i++) {
            double[] a = node.triangle[i];
            double[] b = node.triangle[(i + 1) % 3];
            double dy = b[1] - a[1];
            // An edge lying in the slice plane is tested as a whole; a nearly flat edge away from
            // the slice is skipped rather than divided by a tiny dy.
            if (Math.abs(dy) <= eps) {
                if (Math.abs(y - a[1]) > eps) {
                    continue;
                }
                double au = a[0] * cos + a[2] * sin;
                double bu = b[0] * cos + b[2] * sin;
                double aw = -a[0] * sin + a[2] * cos;
                double bw = -b[0] * sin + b[2] * cos;
                best = radialEdge(au, aw, bu, bw, best);
                continue;
            }
            double fraction = (y - a[1]) / dy;
            // Both ends are inclusive, so a slice through a shared vertex reports that point from
            // two edges; the repeated point only forms a zero-length segment, which radialEdge
            // handles through its endpoint tests.
            if (fraction < 0.0 || fraction > 1.0) {
                continue;
            }
            double x = a[0] + fraction * (b[0] - a[0]);
            double z = a[2] + fraction * (b[2] - a[2]);
            double u = x * cos + z * sin;
            double w = -x * sin + z * cos;
            if (Double.isNaN(firstU)) {
                firstU = u;
                firstW = w;
            } else {
                best = radialEdge(firstU, firstW, u, w, best);
            }
        }
        return best;
    }

    /**
     * Raises best to the w where the segment meets u = 0 on the non-negative side, checking
     * endpoints lying on u = 0 and strict sign changes separately.
     */
    private static double radialEdge(double u0, double w0, double u1, double w1, double best) {
        if (Math.abs(u0) < 1e-10 && w0 >= 0) {
            best = Math.max(best, w0);
        }
        if (Math.abs(u1) < 1e-10 && w1 >= 0) {
            best = Math.max(best, w1);
        }
        if ((u0 < 0 && u1 > 0) || (u1 < 0 && u0 > 0)) {
            // Interpolates w to u = 0; u0 = -1, w0 = 2, u1 = 1, w1 = 4 give w = 2 - 2 * (-1) / 2 =
            // 3.
            double w = w0 - (w1 - w0) * u0 / (u1 - u0);
            if (w >= 0) {
                best = Math.max(best, w);
            }
        }
        return best;
    }

    /** Lowest controller Z proven above fixtures and every triangle in the interval. */
    public double requiredTipZ(double y0, double y1, double b0, double b1) {
        // Holds the tool at X = 0 for the whole move.
        return requiredTipZ(0, 0, y0, y1, b0, b1);
    }

    public double requiredTipZ(double x0, double x1, double y0, double y1, double b0, double b1) {
        checkCancelled();
        if (!Double.isFinite(x0) || !Double.isFinite(x1) || !Double.isFinite(y0)
                || !Double.isFinite(y1) || !Double.isFinite(b0) || !Double.isFinite(b1)) {
            throw new IllegalArgumentException("Clearance interval must be finite");
        }
        // A single angle needs no B refinement, so the exact tree walk answers it.
        if (b0 == b1) {
            return exactRequiredTipZ(x0, x1, y0, y1, b0);
        }
        // The X and Y ranges are widened by 0.0001 mm and B by 5e-5 degrees on each side to cover
        // rounding of the commanded position and angle.
        double toolX0 = Math.min(x0, x1) - 0.0001;
        double toolX1 = Math.max(x0, x1) + 0.0001;
        double minY = Math.min(y0, y1) - 0.0001, maxY = Math.max(y0, y1) + 0.0001;
        double minB = Math.toRadians(Math.min(b0, b1) - 5e-5);
        double maxB = Math.toRadians(Math.max(b0, b1) + 5e-5);
        // Fixture clearance is the starting witness, so queue entries that do not exceed it are
        // never added.
        double best = fixtureHeight(toolX0, toolX1, minY, maxY);
        // Highest upper bound first, so the top of the queue is always the current bound on the
        // answer.
        PriorityQueue<Bound> queue = new PriorityQueue<>(
                Comparator.comparingDouble(Bound::upper).reversed());
        offer(queue, root, minB, maxB, minY, maxY, toolX0, toolX1, best);
        int refinements = 0;
        // Stops once the top bound is within HEIGHT_TOLERANCE_MM of the witness or after
        // MAX_REFINEMENTS iterations; the post-increment allows exactly that many.
        while (!queue.isEmpty() && queue.peek().upper > best + HEIGHT_TOLERANCE_MM
                && refinements++ < MAX_REFINEMENTS) {
            if ((refinements & 63) == 0) {
                checkCancelled();
            }
            Bound bound = queue.remove();
            Node node = bound.node;
            if (node.triangle == null) {
                offer(queue, node.left, bound.b0, bound.b1, minY, maxY, toolX0, toolX1, best);
                offer(queue, node.right, bound.b0, bound.b1, minY, maxY, toolX0, toolX1, best);
                continue;
            }
            // Each sampled height comes from a real point at a real angle, so it raises the
            // witness without passing the true requirement.
            best = Math.max(best, witnessHeight(
                    node.triangle, bound.b0, bound.b1, minY, maxY, toolX0, toolX1));
            // A bound already within tolerance is re-offered rather than dropped, so the final
            // upper still includes it; offer discards it only if it no longer exceeds best.
            if (bound.upper <= best + HEIGHT_TOLERANCE_MM) {
                offer(queue, node, bound.b0, bound.b1, minY, maxY, toolX0, toolX1, best);
                continue;
            }
            double[][] v = node.triangle;
            int a = 0, b = 1;
            double edge = distanceSq(v[0], v[1]);
            for (int i = 0; i < 3; i++) {
                int j = (i + 1) % 3;
                double candidate = distanceSq(v[i], v[j]);
                if (candidate > edge) {
                    edge = candidate;
                    a = i;
                    b = j;
                }
            }
            // Compares how far the B interval sweeps the farthest point with the longest edge.
            // With maxRadius 50 and an interval of 0.02 rad the sweep is 1 mm, so a 3 mm edge is
            // split, while a 0.5 mm edge makes the B range halve instead.
            if (maxRadius * (bound.b1 - bound.b0) > Math.sqrt(edge)) {
                double mid = (bound.b0 + bound.b1) / 2.0;
                offer(queue, node, bound.b0, mid, minY, maxY, toolX0, toolX1, best);
                offer(queue, node, mid, bound.b1, minY, maxY, toolX0, toolX1, best);
            } else {
                // Split the longest edge at its midpoint into two child triangles.
                double[] mid = { (v[a][0] + v[b][0]) / 2, (v[a][1] + v[b][1]) / 2,
                        (v[a][2] + v[b][2]) / 2 };
                // An array clone copies only the vertex references, so replacing one slot in each
                // copy leaves v untouched; together the two halves cover the original triangle.
                double[][] first = v.clone();
                double[][] second = v.clone();
                first[a] = mid;
                second[b] = mid;
                offer(queue, new Node(first), bound.b0, bound.b1, minY, maxY, toolX0, toolX1, best);
                offer(queue, new Node(second), bound.b0, bound.b1, minY, maxY, toolX0, toolX1, best);
            }
        }
        // The answer is the top remaining bound, or best when the queue has drained.
        double upper = queue.isEmpty() ? best : Math.max(best, queue.peek().upper);
        // Negative infinity means nothing reaches the tool; it is returned without being recorded.
        if (upper == Double.NEGATIVE_INFINITY) {
            return upper;
        }
        // The gap exceeds the tolerance only when the refinement cap ended the loop.
        double gap = upper - best;
        recordUncertainty(gap);
        // nextUp moves the result up by one unit in the last place so rounding cannot leave it
        // below the bound.
        return Math.nextUp(upper);
    }

    /**
     * Fixed-angle walk: each triangle is turned into machine coordinates and passed to
     * exact.capsule along the XY path, and the walk stops, with no tolerance, once no queued bound
     * exceeds best.
     */
    private double exactRequiredTipZ(double x0, double x1, double y0, double y1, double bDeg) {
        double b = Math.toRadians(bDeg);
        double best = fixtureHeight(Math.min(x0, x1) - 0.0001,
                Math.max(x0, x1) + 0.0001,
                Math.min(y0, y1) - 0.0001, Math.max(y0, y1) + 0.0001);
        double c = Math.cos(b), s = Math.sin(b);
        double sx0 = Math.min(x0, x1), sx1 = Math.max(x0, x1);
        double sy0 = Math.min(y0, y1), sy1 = Math.max(y0, y1);
        PriorityQueue<Bound> queue = new PriorityQueue<>(
                Comparator.comparingDouble(Bound::upper).reversed());
        double rootUpper = exactUpper(root, b, sx0, sx1, sy0, sy1, 0.0);
        if (rootUpper > best) {
            queue.add(new Bound(root, b, b, rootUpper));
        }
        // Reused buffer for the nine machine coordinates of the current triangle.
        double[] machine = new double[9];
        int visited = 0;
        while (!queue.isEmpty() && queue.peek().upper > best) {
            if ((++visited & 255) == 0) {
                checkCancelled();
            }
            Node node = queue.remove().node;
            if (node.triangle == null) {
                for (Node child : new Node[] { node.left, node.right }) {
                    double upper = exactUpper(child, b, sx0, sx1, sy0, sy1, 0.0);
                    if (upper > best) {
                        queue.add(new Bound(child, b, b, upper));
                    }
                }
                continue;
            }
            toMachine(node.triangle, c, s, machine);
            best = Math.max(best, exact.capsule(machine, x0, y0, x1, y1));
        }
        return best == Double.NEGATIVE_INFINITY ? best : Math.nextUp(best);
    }

    /** Lower bound on the required tip Z for a Y-only move at a fixed B angle. */
    double longitudinalTipZLowerBound(double y0, double y1, double bDeg) {
        // Builds a value kept below the tip Z that a Y-only move at X = 0 needs, from the fixtures
        // and from per-triangle endpoint requirements.
        checkCancelled();
        if (!Double.isFinite(y0) || !Double.isFinite(y1) || !Double.isFinite(bDeg)) {
            throw new IllegalArgumentException("Clearance interval must be finite");
        }
        double b = Math.toRadians(bDeg);
        double midpoint = 0.5 * y0 + 0.5 * y1;
        double reach = toolRadius + padding + 0.0001;
        // Y range within reach of both endpoints; y0 = 0, y1 = 10 and a reach of 3 give 7 to 3, an
        // empty range, so no fixture counts.
        double sharedMinY = Math.max(y0, y1) - reach, sharedMaxY = Math.min(y0, y1) + reach;
        double best = Double.NEGATIVE_INFINITY;
        if (sharedMinY <= sharedMaxY) {
            for (FixtureGeometry.Section section : fixtureSections) {
                double radius = section.maximumRadius(sharedMinY, sharedMaxY);
                if (radius >= 0) {
                    best = Math.max(best, radius + padding);
                }
            }
        }
        PriorityQueue<Bound> queue = new PriorityQueue<>(
                Comparator.comparingDouble(Bound::upper).reversed());
        // Tree bounds are taken at the midpoint Y, with zero width at X = 0.
        double upper = exactUpper(root, b, 0, 0, midpoint, midpoint, 0);
        if (upper > best) {
            queue.add(new Bound(root, b, b, upper));
        }
        double c = Math.cos(b), s = Math.sin(b);
        double[] machine = new double[9];
        int visited = 0;
        while (!queue.isEmpty() && queue.peek().upper > best) {
            if ((++visited & 255) == 0) {
                checkCancelled();
            }
            Node node = queue.remove().node;
            if (node.triangle == null) {
                for (Node child : new Node[] { node.left, node.right }) {
                    upper = exactUpper(child, b, 0, 0, midpoint, midpoint, 0);
                    if (upper > best) {
                        queue.add(new Bound(child, b, b, upper));
                    }
                }
                continue;
            }
            toMachine(node.triangle, c, s, machine);
            // Degenerate capsules give the requirement at each endpoint alone; the end is
            // evaluated only when the start could raise best.
            double start = exact.capsule(machine, 0, y0, 0, y0);
            if (start <= best) {
                continue;
            }
            double end = exact.capsule(machine, 0, y1, 0, y1);
            // The smaller endpoint value minus 1e-6 stays below both endpoint requirements for
            // this triangle.
            double lower = Math.min(start, end) - 1e-6;
            best = Math.max(best, lower);
        }
        // nextDown keeps the rounded bound from rising above the value it bounds.
        return best == Double.NEGATIVE_INFINITY ? best : Math.nextDown(best);
    }

    /** Clearance gap of a tilted linear move against the mesh and fixtures, relative to its lowest Z. */
    public double clearanceGap(double x0, double y0, double z0,
            double x1, double y1, double z1, double bDeg) {
        checkCancelled();
        if (!Double.isFinite(x0) || !Double.isFinite(x1) || !Double.isFinite(y0)
                || !Double.isFinite(y1) || !Double.isFinite(z0) || !Double.isFinite(z1)
                || !Double.isFinite(bDeg)) {
            throw new IllegalArgumentException("Clearance move must be finite");
        }
        double b = Math.toRadians(bDeg);
        // The fixture height and the tree bounds are reduced by the lower endpoint Z, while
        // exact.sloped receives both endpoint heights itself.
        double zMin = Math.min(z0, z1);
        double best = fixtureHeight(Math.min(x0, x1) - 0.0001,
                Math.max(x0, x1) + 0.0001,
                Math.min(y0, y1) - 0.0001, Math.max(y0, y1) + 0.0001) - zMin;
        double c = Math.cos(b), s = Math.sin(b);
        double sx0 = Math.min(x0, x1), sx1 = Math.max(x0, x1);
        double sy0 = Math.min(y0, y1), sy1 = Math.max(y0, y1);
        PriorityQueue<Bound> queue = new PriorityQueue<>(
                Comparator.comparingDouble(Bound::upper).reversed());
        double rootUpper = exactUpper(root, b, sx0, sx1, sy0, sy1, zMin);
        if (rootUpper > best) {
            queue.add(new Bound(root, b, b, rootUpper));
        }
        double[] machine = new double[9];
        int visited = 0;
        while (!queue.isEmpty() && queue.peek().upper > best) {
            if ((++visited & 255) == 0) {
                checkCancelled();
            }
            Node node = queue.remove().node;
            if (node.triangle == null) {
                for (Node child : new Node[] { node.left, node.right }) {
                    double upper = exactUpper(child, b, sx0, sx1, sy0, sy1, zMin);
                    if (upper > best) {
                        queue.add(new Bound(child, b, b, upper));
                    }
                }
                continue;
            }
            toMachine(node.triangle, c, s, machine);
            // The flat capsule value acts as a cheaper pre-check; exact.sloped is evaluated only
            // when the triangle could raise best.
            if (exact.capsule(machine, x0, y0, x1, y1) - zMin <= best) {
                continue;
            }
            best = Math.max(best, exact.sloped(machine, x0, y0, z0, x1, y1, z1));
        }
        return best == Double.NEGATIVE_INFINITY ? best : Math.nextUp(best);
    }

    /**
     * Bounds, minus zMin, what exact.capsule could return for any triangle under the node at angle
     * b along the XY range, or returns negative infinity when the node lies beyond exact.reach().
     */
    private double exactUpper(Node node, double b, double sx0, double sx1,
            double sy0, double sy1, double zMin) {
        double dy = Math.max(0, Math.max(node.minY - sy1, sy0 - node.maxY));
        if (dy > exact.reach()) {
            return Double.NEGATIVE_INFINITY;
        }
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // For an inner node the four XZ corners of its box are turned; since the rotation is
        // linear, the turned box lies within their extremes. The Y slot is not read.
        double[][] points = node.triangle != null ? node.triangle : new double[][] {
                { node.minX, 0, node.minZ }, { node.minX, 0, node.maxZ },
                { node.maxX, 0, node.minZ }, { node.maxX, 0, node.maxZ } };
        for (double[] v : points) {
            // With from equal to to, maximum reduces to a * cos b + c * sin b, so these give the
            // turned X range and the turned top Z, matching toMachine.
            minX = Math.min(minX, -maximum(-v[0], -v[2], b, b));
            maxX = Math.max(maxX, maximum(v[0], v[2], b, b));
            maxZ = Math.max(maxZ, maximum(v[2], -v[0], b, b));
        }
        double dx = Math.max(0, Math.max(minX - sx1, sx0 - maxX));
        double d = Math.hypot(dx, dy);
        if (d > exact.reach()) {
            return Double.NEGATIVE_INFINITY;
        }
        // The 1e-9 margin keeps the bound from dropping below an exact value because of rounding.
        return maxZ - exact.height(d) - zMin + 1e-9;
    }

    /**
     * Turns each vertex about Y by the angle with the given cosine and sine, packing x, y and z of
     * each vertex in turn into out.
     */
    private static void toMachine(double[][] t, double c, double s, double[] out) {
        for (int k = 0; k < 3; k++) {
            double x = t[k][0], y = t[k][1], z = t[k][2];
            out[3 * k] = x * c + z * s;
            out[3 * k + 1] = y;
            out[3 * k + 2] = z * c - x * s;
        }
    }

    private synchronized void recordUncertainty(double gap) {
        maxUncertainty = Math.max(maxUncertainty, gap);
        if (gap > HEIGHT_TOLERANCE_MM) {
            conservativeFallbacks++;
        }
    }

    /**
     * Queue entry holding a node, the B interval in radians it covers, and its upper bound;
     * fixed-angle walks store the same angle twice.
     */
    private record Bound(Node node, double b0, double b1, double upper) {
    }

    private void offer(PriorityQueue<Bound> queue, Node node, double b0, double b1,
            double minY, double maxY, double toolX0, double toolX1, double best) {
        double upper = upperHeight(node, b0, b1, minY, maxY, toolX0, toolX1);
        if (upper > best) {
            queue.add(new Bound(node, b0, b1, upper));
        }
    }

    /**
     * Upper bound on the required tip Z over the node for any B in the interval: the highest
     * turned Z it can reach plus padding, minus the tool profile at the smallest lateral distance
     * to the tool path.
     */
    private double upperHeight(Node node, double b0, double b1, double minY, double maxY,
            double toolX0, double toolX1) {
        double dy = Math.max(0, Math.max(node.minY - maxY, minY - node.maxY));
        if (dy > toolRadius + padding) {
            return Double.NEGATIVE_INFINITY;
        }
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        double[][] points = node.triangle != null ? node.triangle : new double[][] {
                { node.minX, 0, node.minZ }, { node.minX, 0, node.maxZ },
                { node.maxX, 0, node.minZ }, { node.maxX, 0, node.maxZ } };
        for (double[] v : points) {
            minX = Math.min(minX, -maximum(-v[0], -v[2], b0, b1));
            maxX = Math.max(maxX, maximum(v[0], v[2], b0, b1));
            maxZ = Math.max(maxZ, maximum(v[2], -v[0], b0, b1));
        }
        double dx = Math.max(0, Math.max(minX - toolX1, toolX0 - maxX));
        // Padding grows the mesh outward, so it is taken off the distance before the tool profile
        // is read.
        double lateral = Math.max(0, Math.hypot(dx, dy) - padding);
        if (lateral > toolRadius) {
            return Double.NEGATIVE_INFINITY;
        }
        return maxZ + padding - profileHeight(lateral);
    }

    private static double distanceSq(double[] a, double[] b) {
        double x = a[0] - b[0];
        double y = a[1] - b[1];
        double z = a[2] - b[2];
        return x * x + y * y + z * z;
    }

    private double witnessHeight(double[][] v, double b0, double b1,
            double minY, double maxY, double toolX0, double toolX1) {
        double best = Double.NEGATIVE_INFINITY;
        double[] center = { (v[0][0] + v[1][0] + v[2][0]) / 3.0,
                (v[0][1] + v[1][1] + v[2][1]) / 3.0,
                (v[0][2] + v[1][2] + v[2][2]) / 3.0 };
        // The two ends and the middle of the B interval, times the three vertices and the
        // centroid, give twelve samples.
        for (double b : new double[] { b0, (b0 + b1) / 2.0, b1 }) {
            for (double[] p : new double[][] { v[0], v[1], v[2], center }) {
                double x = p[0] * Math.cos(b) + p[2] * Math.sin(b);
                double z = p[2] * Math.cos(b) - p[0] * Math.sin(b);
                double dy = Math.max(0, Math.max(p[1] - maxY, minY - p[1]));
                double dx = Math.max(0, Math.max(x - toolX1, toolX0 - x));
                double lateral = Math.max(0, Math.hypot(dx, dy) - padding);
                if (lateral <= toolRadius) {
                    best = Math.max(best, z + padding - profileHeight(lateral));
                }
            }
        }
        return best;
    }

    private double fixtureHeight(double toolX0, double toolX1, double minY, double maxY) {
        return FixtureGeometry.requiredTipZ(fixtureSections, toolX0, toolX1, minY, maxY,
                toolRadius, padding);
    }

    /**
     * Height of the tool profile at the given radius: zero for a flat end, and for a ball nose of
     * radius 3 it is 0 at the centre and 3 at radius 3.
     */
    private double profileHeight(double radius) {
        return switch (bit.getType()) {
            case FLAT_END -> 0.0;
            // max(0, ...) stops tiny negative values from reaching sqrt.
            case BALL_NOSE -> toolRadius - Math.sqrt(
                    Math.max(0, toolRadius * toolRadius - radius * radius));
            case V_BIT -> bit.vBitProfile().heightAtRadius(radius);
        };
    }

    /**
     * Maximum over angles in the range of a cos t + b sin t, which equals hypot(a, b) cos(t -
     * phase). The peak is reached only if some phase + 2πk lies in the range; otherwise the larger
     * endpoint wins. For a = 1, b = 0 and a range of -0.1 to 0.1, ceil gives 0 and floor gives 0,
     * so the result is 1.
     */
    private static double maximum(double a, double b, double from, double to) {
        double phase = Math.atan2(b, a);
        if (to - from >= 2 * Math.PI
                || Math.ceil((from - phase) / (2 * Math.PI))
                <= Math.floor((to - phase) / (2 * Math.PI))) {
            return Math.hypot(a, b);
        }
        return Math.max(a * Math.cos(from) + b * Math.sin(from),
                a * Math.cos(to) + b * Math.sin(to));
    }

    /**
     * Splits at the median along the widest axis of the combined box, sorting the slice in place;
     * a single node is returned as is, so at least one node is required.
     */
    private static Node build(Node[] nodes, int from, int to) {
        if (to - from == 1) {
            return nodes[from];
        }
        Node box = new Node(nodes, from, to);
        double[] spans = { box.maxX - box.minX, box.maxY - box.minY, box.maxZ - box.minZ };
        int axis = spans[1] > spans[0] ? 1 : 0;
        if (spans[2] > spans[axis]) {
            axis = 2;
        }
        int splitAxis = axis;
        Arrays.sort(nodes, from, to,
                Comparator.comparingDouble((Node n) -> n.center(splitAxis)));
        // Integer halving; for example, five nodes split into 2 and 3.
        int mid = (from + to) / 2;
        box.left = build(nodes, from, mid);
        box.right = build(nodes, mid, to);
        return box;
    }

    /**
     * The interrupt flag is only read, not cleared, so later checks still see the cancellation.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Rotary planning cancelled");
        }
    }

    /**
     * A leaf holds a triangle; an inner node has none and holds children. The infinite starting
     * limits make the first include set the box.
     */
    private static final class Node {
        final double[][] triangle;
        Node left, right;
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;

        Node(double[][] vertices) {
            triangle = vertices;
            for (double[] v : vertices) {
                include(v[0], v[1], v[2]);
            }
        }

        Node(Node[] nodes, int from, int to) {
            triangle = null;
            for (int i = from; i < to; i++) {
                Node n = nodes[i];
                include(n.minX, n.minY, n.minZ);
                include(n.maxX, n.maxY, n.maxZ);
            }
        }

        void include(double x, double y, double z) {
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }

        /**
         * Returns min plus max, twice the centre, which sorts the same way as the centre.
         */
        double center(int axis) {
            return axis == 0 ? minX + maxX : axis == 1 ? minY + maxY : minZ + maxZ;
        }
    }
}
