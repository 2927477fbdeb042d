/*
 * Holds a frozen view of adaptive stock as an nx × ny × nx grid of root nodes, each 16 minimum
 * units per axis. x and z span the diameter centred on zero, and y runs from 0 to the length.
 * Callers query it for containment, leaf enumeration, face neighbours, volume and leaf counts.
 * They also compare per-root revisions to find roots needing rebuild. Roots are indexed (y * nx +
 * x) * nx + z, and children use bit 0 for x, bit 1 for y and bit 2 for z.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

import com.lanririx.cnc.ui.AdaptiveMeshBuilder;
import com.lanririx.cnc.ui.simulation.SimulationSnapshot;
import com.lanririx.cnc.ui.simulation.SimulationSurfaceBuilder;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Consumer;

/** Immutable defensive snapshot of the adaptive hierarchy and its dirty coarse cells. */
public final class AdaptiveSnapshot implements SimulationSnapshot {
    /** Leaf cell in minimum-resolution units. */
    public record Leaf(int x, int y, int z, int size) {
        /**
         * Any axis other than 0 or 1 yields z.
         */
        int coordinate(int axis) { return axis == 0 ? x : axis == 1 ? y : z; }
    }

    private final long sourceId;
    private final long revision;
    final double diameter;
    final double length;
    final double unit;
    final double origin;
    final int nx;
    final int ny;
    /**
     * Only the array is copied; the Node objects are shared with the stock.
     */
    private final AdaptiveStock.Node[] roots;
    /**
     * Per-root revision numbers, compared against a caller's previous revision to find dirty
     * roots.
     */
    private final long[] changed;
    private final AdaptiveProfile profile;

    AdaptiveSnapshot(long sourceId, long revision, double diameter, double length,
                     int nx, int ny, double unit, AdaptiveStock.Node[] roots,
                     long[] changed, AdaptiveProfile profile) {
        this.sourceId = sourceId;
        this.revision = revision;
        this.diameter = diameter;
        this.length = length;
        this.nx = nx;
        this.ny = ny;
        this.unit = unit;
        this.origin = -diameter / 2.0;
        this.roots = roots.clone();
        this.changed = changed.clone();
        this.profile = profile;
    }

    @Override public long sourceId() { return sourceId; }
    @Override public long revision() { return revision; }

    @Override
    public double[] minBounds() { return new double[] { origin, 0, origin }; }

    @Override
    public double[] maxBounds() { return new double[] { -origin, length, -origin }; }

    public AdaptiveProfile profile() { return profile; }

    @Override
    public long cellCount() {
        long count = 0;
        for (AdaptiveStock.Node root : roots) count += root.leaves;
        return count;
    }

    public double volumeMm3() {
        double units = 0;
        for (AdaptiveStock.Node root : roots) units += root.fraction;
        // Fractions are in root volumes: with a 0.8 mm root, a total of 2.5 gives 2.5 × 0.512 =
        // 1.28 mm³.
        return units * Math.pow(profile.rootSizeMm(), 3);
    }

    /** Leaf counts by depth; level 0 is the root partition. */
    public long[] leavesByLevel() {
        // One slot per depth from 0 to profile.maxDepth(); every leaf is counted, filled or not.
        long[] counts = new long[profile.maxDepth() + 1];
        for (AdaptiveStock.Node root : roots) count(root, 0, counts);
        return counts;
    }

    private static void count(AdaptiveStock.Node n, int level, long[] counts) {
        if (n.children == null) counts[level]++;
        else for (AdaptiveStock.Node c : n.children) count(c, level + 1, counts);
    }

    public int[] rootsChangedSince(long previousRevision) {
        // -1 asks for every root; a revision above the current one is rejected.
        if (previousRevision < -1 || previousRevision > revision)
            throw new IllegalArgumentException("Invalid snapshot revision");
        BitSet dirty = new BitSet(changed.length);
        for (int k = 0; k < changed.length; k++) {
            if (previousRevision < 0 || changed[k] > previousRevision) {
                // Face-adjacent roots share a boundary with a changed root, so mark them too.
                dirty.set(k);
                // Decodes the root index; with nx = 4, key 21 gives z = 1, x = 1, y = 1.
                int z = k % nx;
                int x = (k / nx) % nx;
                int y = k / (nx * nx);
                if (x > 0) dirty.set(k - nx);
                if (x + 1 < nx) dirty.set(k + nx);
                if (y > 0) dirty.set(k - nx * nx);
                if (y + 1 < ny) dirty.set(k + nx * nx);
                if (z > 0) dirty.set(k - 1);
                if (z + 1 < nx) dirty.set(k + 1);
            }
        }
        // The BitSet merges roots marked by several neighbours, so indices come out ascending
        // without duplicates.
        return dirty.stream().toArray();
    }

    public boolean contains(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        // Indices are in minimum units from the lower corner; y needs no offset because the stock
        // starts at 0.
        int ix = (int) Math.floor((x - origin) / unit);
        int iy = (int) Math.floor(y / unit);
        int iz = (int) Math.floor((z - origin) / unit);
        if (x < origin || y < 0 || z < origin
                || ix >= nx * 16 || iy >= ny * 16 || iz >= nx * 16) return false;
        int rx = ix / 16, ry = iy / 16, rz = iz / 16;
        int size = 16;
        AdaptiveStock.Node node = roots[(ry * nx + rx) * nx + rz];
        int lx = ix % 16, ly = iy % 16, lz = iz % 16;
        // Each level halves the cell, picks the child by which half the local coordinate falls in,
        // and keeps the remainder: lx = 11 at size 8 selects the upper x child and continues with
        // lx = 3.
        while (node.children != null) {
            size /= 2;
            int index = (lx / size) | ((ly / size) << 1) | ((lz / size) << 2);
            node = node.children[index];
            lx %= size;
            ly %= size;
            lz %= size;
        }
        return node.filled;
    }

    public double[] centerMm(Leaf leaf) {
        // Adding half the size to the unit coordinate gives the centre; only x and z get the
        // origin offset.
        return new double[] {
                origin + (leaf.x + leaf.size * 0.5) * unit,
                (leaf.y + leaf.size * 0.5) * unit,
                origin + (leaf.z + leaf.size * 0.5) * unit
        };
    }

    public double sizeMm(Leaf leaf) { return leaf.size * unit; }

    public void forEachOccupied(Consumer<Leaf> consumer) {
        // Roots are visited in index order, so leaves come out grouped by root.
        for (int y = 0; y < ny; y++) for (int x = 0; x < nx; x++) for (int z = 0; z < nx; z++) {
            visit(roots[(y * nx + x) * nx + z], x * 16, y * 16, z * 16, 16, consumer);
        }
    }

    public void forEachOccupiedRoot(int key, Consumer<Leaf> consumer) {
        int z = key % nx;
        int x = (key / nx) % nx;
        int y = key / (nx * nx);
        visit(roots[key], x * 16, y * 16, z * 16, 16, consumer);
    }

    /**
     * Only leaves with filled set reach the consumer.
     */
    private static void visit(AdaptiveStock.Node n, int x, int y, int z, int size, Consumer<Leaf> consumer) {
        if (n.children == null) {
            if (n.filled) consumer.accept(new Leaf(x, y, z, size));
            return;
        }
        int h = size / 2;
        for (int c = 0; c < 8; c++) {
            visit(n.children[c], x + (c & 1) * h, y + ((c >> 1) & 1) * h,
                    z + ((c >> 2) & 1) * h, h, consumer);
        }
    }

    /** Supplies non-empty leaves in the plane adjacent to the given face of {@code leaf}. */
    public void faceNeighbors(Leaf leaf, int axis, boolean positive, Consumer<Leaf> consumer) {
        if (axis < 0 || axis > 2) throw new IllegalArgumentException("axis");
        // The plane is the unit layer just outside the face: coordinate + size on the positive
        // side, coordinate − 1 on the negative side.
        int plane = leaf.coordinate(axis) + (positive ? leaf.size : -1);
        int x = axis == 0 ? plane : leaf.x;
        int y = axis == 1 ? plane : leaf.y;
        int z = axis == 2 ? plane : leaf.z;
        if (x < 0 || y < 0 || z < 0 || x >= nx * 16 || y >= ny * 16 || z >= nx * 16) return;
        int rx = x / 16;
        int ry = y / 16;
        int rz = z / 16;
        // A leaf lies within one root, so the layer across its footprint lies in the single root
        // containing (x, y, z).
        face(roots[(ry * nx + rx) * nx + rz], rx * 16, ry * 16, rz * 16, 16, leaf, axis, plane, consumer);
    }

    private static void face(AdaptiveStock.Node n, int x, int y, int z, int size,
            Leaf face, int axis, int plane, Consumer<Leaf> consumer) {
        // The shared EMPTY node is skipped by identity, pruning its subtree.
        if (n == AdaptiveStock.Node.EMPTY) return;
        // Prunes nodes that miss the plane on the face axis or don't overlap the leaf's footprint
        // on the other two axes.
        for (int a = 0; a < 3; a++) {
            int lo = a == 0 ? x : a == 1 ? y : z;
            if (a == axis) {
                if (plane < lo || plane >= lo + size) return;
            } else if (face.coordinate(a) >= lo + size
                    || face.coordinate(a) + face.size <= lo) return;
        }
        // Any other leaf reached is reported with its own position and size, which may be larger
        // or smaller than the querying leaf.
        if (n.children == null) {
            consumer.accept(new Leaf(x, y, z, size));
            return;
        }
        int h = size / 2;
        for (int c = 0; c < 8; c++) {
            face(n.children[c], x + (c & 1) * h, y + ((c >> 1) & 1) * h,
                    z + ((c >> 2) & 1) * h, h, face, axis, plane, consumer);
        }
    }

    public long occupiedLeafCount() {
        // A one-element array lets the lambda increment the count.
        long[] count = { 0 };
        forEachOccupied(leaf -> count[0]++);
        return count[0];
    }

    public List<Leaf> occupiedLeaves() {
        List<Leaf> leaves = new ArrayList<>();
        forEachOccupied(leaves::add);
        return List.copyOf(leaves);
    }

    @Override
    public SimulationSurfaceBuilder newSurfaceBuilder() { return new AdaptiveMeshBuilder(); }
}
