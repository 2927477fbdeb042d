/*
 * Models a cylindrical stock bar as a grid of root octrees and carves it with tool sweeps. X and z
 * are radial, centred on the bar axis through `origin`; y runs from 0 along the length. All of
 * them are integer counts of `unit` millimetres. The constructor builds each root by classifying
 * boxes against the cylinder and the triangle distance index. `cut` picks the roots that the sweep
 * bounds overlap and rebuilds them through one of three recursive cutters. Nodes are immutable and
 * shared, so `copy` and `snapshot` reuse subtrees. The `changed` array records, per root, the
 * `revision` of its last change.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.simulation.SimulationBackendRequest;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** Adaptive octree stock model that is carved by tool sweeps. */
final class AdaptiveStock {
    /**
     * These band codes index `Node.FULL`, so they must stay 0 to 3; UNKNOWN, being 0, also marks
     * an unused cache slot.
     */
    static final byte UNKNOWN = 0;
    static final byte OUTSIDE = 1;
    static final byte INSIDE = 2;
    static final byte AMBIGUOUS = 3;
    /**
     * Shared counter that gives every stock, copies included, a distinct `sourceId`.
     */
    static final AtomicLong SOURCES = new AtomicLong();

    /**
     * Field initializers run in every constructor, so a copy also draws a fresh id.
     */
    final long sourceId = SOURCES.incrementAndGet();
    final MaterialPrecision profile;
    final TriangleDistanceIndex index;
    final BooleanSupplier cancelled;
    final double diameter;
    final double length;
    final double origin;
    final double unit;
    final int nx;
    final int ny;
    final int rootUnits;
    final Node[] roots;
    /**
     * Per root, the revision at which that root's node was last replaced.
     */
    final long[] changed;
    final long maxHierarchyNodes;
    /**
     * Estimated node count: a complete octree with L leaves has (8L-1)/7 nodes, e.g. 8 leaves give
     * 63/7 = 9.
     */
    long hierarchyNodes;
    int occupiedRoots;
    long revision;
    long subdivisions;
    long cutTests;
    long wholeRemovals;
    long classificationCacheHits;
    /**
     * Direct-mapped cache of classification results; a colliding key simply overwrites the slot.
     */
    private final int cacheMask;
    private final long[] bandKeys;
    private final byte[] bandValues;

    AdaptiveStock(SimulationBackendRequest request, TriangleDistanceIndex index,
            BooleanSupplier cancelled) {
        this(request.stockDiameterMm(), request.stockLengthMm(),
                request.provenance().adaptiveProfile(), index, cancelled);
    }

    AdaptiveStock(double diameter, double length, MaterialPrecision profile,
            TriangleDistanceIndex index, BooleanSupplier cancelled) {
        // Process stock is capped at 4,000,000 hierarchy nodes; other profiles are effectively
        // unbounded.
        this(diameter, length, profile, index, cancelled,
                profile instanceof ProcessStockProfile ? 4_000_000L : Long.MAX_VALUE);
    }

    AdaptiveStock(double diameter, double length, MaterialPrecision profile,
            TriangleDistanceIndex index, BooleanSupplier cancelled,
            long hierarchyNodeBudget) {
        this.profile = Objects.requireNonNull(profile, "profile");
        this.maxHierarchyNodes = hierarchyNodeBudget;
        this.index = index; this.cancelled = cancelled; this.diameter = diameter;
        this.length = length; origin = -diameter / 2.0; unit = profile.minimumSizeMm();
        // Written as isFinite checks so that NaN and infinity are rejected along with out-of-range
        // sizes.
        if (!Double.isFinite(diameter) || !Double.isFinite(length) || diameter <= 0 || length <= 0
                || diameter > 1000 || length > 1000) {
            throw new IllegalArgumentException("Adaptive stock dimensions must be positive and at most 1000 mm");
        }
        rootUnits = 1 << profile.maxDepth();
        // `nx` roots span the diameter and serve for both x and z; e.g. diameter 50 with 8 mm
        // roots gives ceil(6.25) = 7.
        nx = (int) Math.ceil(diameter / profile.rootSizeMm());
        ny = (int) Math.ceil(length / profile.rootSizeMm());
        // The product is taken in long so the limit check sees the true count rather than an
        // overflowed int.
        long rootCount = (long) nx * nx * ny;
        if (nx <= 0 || ny <= 0 || rootCount > 2_000_000L) {
            throw new IllegalArgumentException("Adaptive stock exceeds 2,000,000 root blocks");
        }
        if (rootCount > hierarchyNodeBudget) {
            throw new IllegalArgumentException("Adaptive stock exceeds hierarchy node budget");
        }
        // Process stock uses a smaller classification cache.
        int bits = profile instanceof ProcessStockProfile ? 16 : 20;
        // 16 bits give 65,536 slots, and 20 bits give 1,048,576.
        cacheMask = (1 << bits) - 1;
        bandKeys = new long[cacheMask + 1];
        bandValues = new byte[cacheMask + 1];
        roots = new Node[(int) rootCount];
        changed = new long[roots.length];
        // The loops run z innermost, matching the order of `key`, and check the budget after each
        // root so that an oversized stock fails early.
        for (int y = 0; y < ny; y++) for (int x = 0; x < nx; x++) for (int z = 0; z < nx; z++) {
            check(); Node root = initialize(x * rootUnits, y * rootUnits, z * rootUnits, rootUnits, UNKNOWN);
            roots[key(x, y, z)] = root;
            if (root != Node.EMPTY) occupiedRoots++;
            hierarchyNodes += (8L * root.leaves - 1L) / 7L;
            checkNodeBudget();
        }
    }

    /**
     * Copies share Node instances, which are never mutated, but get a fresh cache, fresh
     * statistics counters and an index bound to the new cancellation supplier.
     */
    AdaptiveStock copy(BooleanSupplier newCancelled) { return new AdaptiveStock(this, newCancelled); }

    private AdaptiveStock(AdaptiveStock other, BooleanSupplier newCancelled) {
        // `cancelled` is assigned before `check()` so that the check consults the new supplier.
        cancelled = newCancelled; check(); profile = other.profile; index = other.index.withCancellation(newCancelled); diameter = other.diameter;
        length = other.length; origin = other.origin; unit = other.unit; nx = other.nx; ny = other.ny;
        rootUnits = other.rootUnits; cacheMask = other.cacheMask;
        maxHierarchyNodes = other.maxHierarchyNodes;
        hierarchyNodes = other.hierarchyNodes;
        occupiedRoots = other.occupiedRoots;
        bandKeys = new long[cacheMask + 1]; bandValues = new byte[cacheMask + 1];
        roots = other.roots.clone(); changed = other.changed.clone(); revision = other.revision;
        check();
    }

    /**
     * Flattens with z fastest, then x, then y; with nx = 7, (x=1, y=2, z=3) maps to (2*7+1)*7+3 =
     * 108.
     */
    int key(int x, int y, int z) { return (y * nx + x) * nx + z; }

    void checkNodeBudget() {
        if (hierarchyNodes > maxHierarchyNodes) {
            throw new IllegalStateException("Adaptive stock exceeds hierarchy node budget");
        }
    }

    void check() {
        // `cancelled` may be null, in which case only thread interruption cancels.
        if (Thread.currentThread().isInterrupted() || cancelled != null && cancelled.getAsBoolean()) {
            throw new CancellationException("Adaptive material operation cancelled");
        }
    }

    byte classify(int x,int y,int z,int size,byte parent) {
        // A definite parent band is inherited without querying the index.
        if (parent == OUTSIDE || parent == INSIDE) return parent;
        // Packs the coordinates and size into one long, which serves both as the cache key and as
        // the hash input.
        long key = ((long) x << 43) | ((long) y << 24) | ((long) z << 5) | size;
        long hashed = (key ^ (key >>> 27)) * 0x9e3779b97f4a7c15L;
        int slot = (int) (hashed ^ (hashed >>> 32)) & cacheMask;
        byte cached = bandValues[slot];
        // Slot contents count only when the stored band is set and the full key matches, so an
        // empty slot or a collision falls through to the index.
        if (cached != UNKNOWN && bandKeys[slot] == key) {
            classificationCacheHits++;
            return cached;
        }
        // Queries the box centre in millimetres; x and z are shifted by `origin`, while y starts
        // at the bar's end.
        var result = index.classify(origin + (x + size * .5) * unit,
                (y + size * .5) * unit, origin + (z + size * .5) * unit,
                size * unit, profile.bandMm());
        byte band = switch (result) {
            case INSIDE -> INSIDE;
            case OUTSIDE -> OUTSIDE;
            case AMBIGUOUS -> AMBIGUOUS;
        };
        bandKeys[slot] = key;
        bandValues[slot] = band;
        return band;
    }

    /**
     * Builds the subtree for one cube, with `dependentBand` as the parent's band.
     */
    private Node initialize(int x,int y,int z,int size,byte dependentBand) {
        check(); double x0 = origin + x * unit, x1 = x0 + size * unit, y0 = y * unit,
                y1 = y0 + size * unit, z0 = origin + z * unit, z1 = z0 + size * unit,
                radius = diameter / 2;
        // `nearestRadial` and `farthestRadial` are the smallest and largest distances from the bar
        // axis to any point of the box in the x-z plane.
        double nearestRadial = Math.hypot(Math.max(0, Math.max(x0, -x1)),
                Math.max(0, Math.max(z0, -z1)));
        double farthestRadial = Math.hypot(Math.max(Math.abs(x0), Math.abs(x1)),
                Math.max(Math.abs(z0), Math.abs(z1)));
        // A box wholly beyond the radius or the length is empty; a box wholly within takes the
        // parent's band without classification.
        if (nearestRadial > radius || y0 >= length) return Node.EMPTY;
        if (farthestRadial <= radius && y1 <= length) return Node.full(dependentBand);
        byte band = classify(x,y,z,size,dependentBand);
        // At unit size, or when the band is OUTSIDE, subdivision stops and the box is filled only
        // if its centre lies in the cylinder.
        if (size == 1 || band == OUTSIDE) {
            boolean centerFilled = Math.hypot((x0+x1)*.5,(z0+z1)*.5) <= radius
                    && (y0+y1)*.5 < length;
            return centerFilled ? Node.full(band) : Node.EMPTY;
        }
        int half = size / 2; Node[] children = new Node[8]; subdivisions++;
        // Child index bits select the half: bit 0 is x, bit 1 is y, bit 2 is z, so child 5 (binary
        // 101) sits at x+half, y, z+half.
        for (int child = 0; child < 8; child++) children[child] = initialize(
                x + (child & 1) * half, y + ((child >> 1) & 1) * half,
                z + ((child >> 2) & 1) * half, half, band);
        return Node.branch(children, band);
    }

    void cut(ToolPosition from, ToolPosition to, BitGeometry geometry) {
        check();
        ToolSweep sweep = new ToolSweep(from, to, geometry, profile);
        // The revision is bumped before any root changes, so this cut's changes are all stamped
        // with the new value.
        revision++;
        var bounds = sweep.bounds();
        // `bounds` is read as x min, x max, z min, z max. The y range comes from the endpoints
        // widened by the tool radius. Clamping keeps out-of-range sweeps on the edge roots, where
        // the cutters leave untouched nodes as they are.
        int x0 = clamp((int) Math.floor((bounds[0] - origin) / profile.rootSizeMm()), nx);
        int x1 = clamp((int) Math.floor((bounds[1] - origin) / profile.rootSizeMm()), nx);
        int z0 = clamp((int) Math.floor((bounds[2] - origin) / profile.rootSizeMm()), nx);
        int z1 = clamp((int) Math.floor((bounds[3] - origin) / profile.rootSizeMm()), nx);
        int y0 = clamp((int) Math.floor((Math.min(from.y, to.y) - sweep.radius) / profile.rootSizeMm()), ny);
        int y1 = clamp((int) Math.floor((Math.max(from.y, to.y) + sweep.radius) / profile.rootSizeMm()), ny);
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            check(); int k = key(x,y,z); Node before = roots[k];
            roots[k] = cutNode(before, x * rootUnits, y * rootUnits, z * rootUnits, rootUnits, sweep, 0, 1);
            // Cuts only remove material, so the occupied count only ever decreases here.
            if (before != Node.EMPTY && roots[k] == Node.EMPTY) occupiedRoots--;
            // Adjusts the node estimate by the change in leaves; integer division truncates toward
            // zero for removals as well.
            hierarchyNodes += 8L * (roots[k].leaves - before.leaves) / 7L;
            checkNodeBudget();
            // Identity comparison works because the cutters return the same instance when nothing
            // changed.
            if (before != roots[k]) changed[k] = revision;
        }
    }

    private static int clamp(int value, int n) { return Math.max(0, Math.min(n - 1, value)); }

    /**
     * General cutter for the time interval [t0, t1] of the sweep. `d` is the signed distance to
     * the tool at the midpoint, and `travel` bounds how far the tool moves within half the
     * interval.
     */
    private Node cutNode(Node node,int x,int y,int z,int size,ToolSweep sweep,double t0,double t1) {
        if (node == Node.EMPTY) return node;
        if (sweep.fixedFlat()) return cutFlatNode(node, x, y, z, size, sweep);
        if (profile instanceof ProcessStockProfile && sweep.fixedProfile()) {
            return cutFixedProfileNode(node, x, y, z, size, sweep);
        }
        check(); cutTests++; double cx = origin + (x + size * .5) * unit,
                cy = (y + size * .5) * unit, cz = origin + (z + size * .5) * unit;
        double mid = (t0 + t1) * .5, travel = sweep.travel * (t1 - t0) * .5;
        double d = sweep.distance(cx, cy, cz, mid);
        double boundRadius = size * unit * Math.sqrt(3) / 2;
        double epsilon = 1e-9;
        // The node's bounding sphere stays clear of the tool throughout the interval, so the node
        // is kept unchanged.
        if (d > boundRadius + travel + epsilon) return node;
        if (d + boundRadius < -epsilon) { wholeRemovals++; return Node.EMPTY; }
        // When the motion exceeds half the node size, the interval is split and the two halves are
        // applied in sequence.
        if (travel > size * unit * .5) return cutNode(cutNode(node,x,y,z,size,sweep,t0,mid),x,y,z,size,sweep,mid,t1);
        byte band = node.band == UNKNOWN ? classify(x,y,z,size,UNKNOWN) : node.band;
        if (size != 1 && band != OUTSIDE) {
            // Children are cloned, never edited in place, because the old node may be shared with
            // copies and snapshots.
            int half = size / 2; Node[] children = node.children == null ? new Node[8] : node.children.clone();
            if (node.children == null) { Arrays.fill(children, Node.full(band)); subdivisions++; }
            for (int child = 0; child < 8; child++) {
                Node childNode = children[child];
                // An AMBIGUOUS leaf is reset to UNKNOWN so the child is reclassified at its
                // smaller size instead of inheriting the coarse band.
                if (childNode.children == null && childNode != Node.EMPTY && childNode.band == AMBIGUOUS) {
                    childNode = Node.full(UNKNOWN);
                }
                children[child] = cutNode(childNode, x + (child & 1) * half, y + ((child >> 1) & 1) * half,
                        z + ((child >> 2) & 1) * half, half, sweep, t0, t1);
            }
            // If every child and the band are unchanged, the original node is returned, so the
            // caller sees no change.
            if (node.children != null && band == node.band) {
                boolean same = true; for (int child = 0; child < 8 && same; child++) same &= children[child] == node.children[child];
                if (same) return node;
            }
            return Node.branch(children, band);
        }
        // Unit cells and OUTSIDE cells end here; OUTSIDE cells tolerate the coarser motion error.
        double tolerance = band == OUTSIDE ? profile.coarseMotionErrorMm() : profile.fineMotionErrorMm();
        if (d < -epsilon) return Node.EMPTY;
        // `mid == t0` or `mid == t1` means the interval can no longer be halved in double
        // precision, which stops the recursion.
        if (travel <= tolerance || mid == t0 || mid == t1) {
            return d <= travel + epsilon ? Node.EMPTY : Node.full(band);
        }
        return cutNode(cutNode(Node.full(band),x,y,z,size,sweep,t0,mid),x,y,z,size,sweep,mid,t1);
    }

    /** Fast path for fixed-axis flat tool sweeps. */
    private Node cutFlatNode(Node node, int x, int y, int z, int size, ToolSweep sweep) {
        if (node == Node.EMPTY) return node;
        check(); cutTests++;
        double cx = origin + (x + size * .5) * unit, cy = (y + size * .5) * unit,
                cz = origin + (z + size * .5) * unit;
        double boundRadius = size * unit * Math.sqrt(3) / 2;
        // A positive margin asks whether the tool can touch the bounding sphere at all, and a
        // negative margin asks whether it covers the whole sphere.
        if (!sweep.flatContact(cx, cy, cz, boundRadius + 1e-9)) return node;
        if (sweep.flatContact(cx, cy, cz, -boundRadius - 1e-9)) { wholeRemovals++; return Node.EMPTY; }
        byte band = node.band == UNKNOWN ? classify(x, y, z, size, UNKNOWN) : node.band;
        if (size != 1 && band != OUTSIDE) {
            int half = size / 2; Node[] children = node.children == null ? new Node[8] : node.children.clone();
            if (node.children == null) { Arrays.fill(children, Node.full(band)); subdivisions++; }
            for (int child = 0; child < 8; child++) {
                Node childNode = children[child];
                if (childNode.children == null && childNode != Node.EMPTY && childNode.band == AMBIGUOUS) {
                    childNode = Node.full(UNKNOWN);
                }
                children[child] = cutFlatNode(childNode, x + (child & 1) * half, y + ((child >> 1) & 1) * half,
                        z + ((child >> 2) & 1) * half, half, sweep);
            }
            if (node.children != null && band == node.band) {
                boolean same = true; for (int child = 0; child < 8 && same; child++) same &= children[child] == node.children[child];
                if (same) return node;
            }
            return Node.branch(children, band);
        }
        // At unit size or OUTSIDE, the centre point alone decides removal.
        return sweep.flatContact(cx, cy, cz, 1e-9) ? Node.EMPTY : Node.full(band);
    }

    /**
     * Cutter for process stock when the sweep has a fixed profile: one distance query per node,
     * with no splitting of the time interval.
     */
    private Node cutFixedProfileNode(Node node, int x, int y, int z, int size, ToolSweep sweep) {
        if (node == Node.EMPTY) return node;
        check(); cutTests++;
        double cx = origin + (x + size * .5) * unit, cy = (y + size * .5) * unit,
                cz = origin + (z + size * .5) * unit;
        double boundRadius = size * unit * Math.sqrt(3) / 2;
        double d = sweep.fixedProfileDistance(cx, cy, cz);
        if (d > boundRadius + 1e-9) return node;
        if (d < -boundRadius - 1e-9) { wholeRemovals++; return Node.EMPTY; }
        byte band = node.band == UNKNOWN ? classify(x, y, z, size, UNKNOWN) : node.band;
        if (size != 1 && band != OUTSIDE) {
            int half = size / 2; Node[] children = node.children == null ? new Node[8] : node.children.clone();
            if (node.children == null) { Arrays.fill(children, Node.full(band)); subdivisions++; }
            for (int child = 0; child < 8; child++) {
                Node childNode = children[child];
                if (childNode.children == null && childNode != Node.EMPTY
                        && childNode.band == AMBIGUOUS) {
                    childNode = Node.full(UNKNOWN);
                }
                children[child] = cutFixedProfileNode(childNode, x + (child & 1) * half,
                        y + ((child >> 1) & 1) * half, z + ((child >> 2) & 1) * half,
                        half, sweep);
            }
            if (node.children != null && band == node.band) {
                boolean same = true;
                for (int child = 0; child < 8 && same; child++) {
                    same &= children[child] == node.children[child];
                }
                if (same) return node;
            }
            return Node.branch(children, band);
        }
        return d <= 1e-9 ? Node.EMPTY : Node.full(band);
    }

    AdaptiveSnapshot snapshot() {
        check();
        // Only simulation profiles can be published; process stock throws here.
        if (profile instanceof AdaptiveProfile simulationProfile) {
            return new AdaptiveSnapshot(sourceId, revision, diameter, length, nx, ny, unit,
                    roots, changed, simulationProfile);
        }
        throw new IllegalStateException("Process material cannot be published as a simulation result");
    }

    /**
     * Immutable octree node. A leaf has null children, and `band` is the classification of the
     * region the node covers.
     */
    static final class Node {
        /**
         * EMPTY is a single shared unfilled leaf, so callers test emptiness by identity.
         */
        static final Node EMPTY = new Node(false, null, OUTSIDE);
        private static final Node[] FULL = {
                new Node(true, null, UNKNOWN), new Node(true, null, OUTSIDE),
                new Node(true, null, INSIDE), new Node(true, null, AMBIGUOUS)
        };
        final boolean filled; final Node[] children; final byte band; final long leaves;
        /**
         * `fraction` is the filled volume fraction: 1 or 0 for a leaf, the mean of the children
         * for a branch, e.g. 4 full and 4 empty children give 0.5.
         */
        final double fraction;
        private Node(boolean filled, Node[] children, byte band) {
            this.filled=filled; this.children=children; this.band=band; long count=1;
            double value = filled ? 1 : 0;
            if(children!=null){count=0;value=0;for(Node child:children){count+=child.leaves; value += child.fraction / 8;}}
            leaves=count; fraction=value;
        }
        /**
         * Full leaves are shared per band, so `band` must be 0 to 3.
         */
        static Node full(byte band) { return FULL[band]; }
        static Node branch(Node[] children, byte band) {
            boolean allEmpty = true, allFull = true;
            for(Node child:children){allEmpty &= child == EMPTY; allFull &= child.children == null && child.filled;}
            // A branch collapses to EMPTY when all children are EMPTY, and to a full leaf with the
            // branch's band when all are full leaves, whatever their own bands.
            if(allEmpty) return EMPTY; if(allFull) return full(band); return new Node(false, children, band);
        }
    }

}
