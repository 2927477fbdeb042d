/*
 * Exposes an AdaptiveStock octree as a ProcessStock, supporting cutting moves, fixed-B carving
 * runs, point and region queries, subset tests and size estimates. X and Z are measured from
 * material.origin and Y from zero, and roots are indexed through material.key. A cut that throws
 * marks the object failed, and check() then rejects every later call. Every public call and
 * recursion step also runs material.check().
 */
package com.lanririx.cnc.ui.simulation.adaptive;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.ProcessStock;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.simulation.SimulationTarget;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public final class AdaptiveProcessStock implements ProcessStock {
    private final AdaptiveStock material;
    /**
     * Set only when a cut throws; after that, copy and all queries throw IllegalStateException.
     */
    private boolean failed;

    public AdaptiveProcessStock(double diameterMm, double lengthMm, ProcessStockProfile profile,
                                SimulationTarget target, BooleanSupplier cancelled) {
        material = new AdaptiveStock(diameterMm, lengthMm, Objects.requireNonNull(profile, "profile"),
                new TriangleDistanceIndex(target, cancelled), cancelled);
    }

    private AdaptiveProcessStock(AdaptiveStock material) {
        this.material = material;
    }

    @Override
    public ProcessStockProfile profile() {
        return (ProcessStockProfile) material.profile;
    }

    @Override
    public AdaptiveProcessStock copy() {
        return copy(material.cancelled);
    }

    @Override
    public AdaptiveProcessStock copy(BooleanSupplier cancelled) {
        ensureUsable();
        return new AdaptiveProcessStock(material.copy(cancelled));
    }

    @Override
    public Bounds bounds() {
        double size = profile().rootSizeMm();
        // nx roots span both X and Z, giving a square cross-section, while ny roots span Y.
        return new Bounds(material.origin, 0, material.origin,
                material.origin + material.nx * size, material.ny * size, material.origin + material.nx * size);
    }

    @Override
    public boolean isEmpty() {
        check();
        return material.occupiedRoots == 0;
    }

    @Override
    public boolean isSubsetOf(ProcessStock other) {
        check();
        // Profiles, diameter and length must match so both root arrays line up index for index.
        if (!(other instanceof AdaptiveProcessStock adaptive)
                || !profile().equals(other.profile())
                || material.diameter != adaptive.material.diameter
                || material.length != adaptive.material.length) {
            throw new IllegalArgumentException("Stock inclusion requires matching adaptive profiles and dimensions");
        }
        adaptive.check();
        for (int i = 0; i < material.roots.length; i++) {
            if (!subset(material.roots[i], adaptive.material.roots[i])) return false;
        }
        return true;
    }

    private boolean subset(AdaptiveStock.Node a, AdaptiveStock.Node b) {
        check();
        // A shared node, an empty node in this stock, or a full leaf in the other stock settles
        // the test as true. Otherwise, an empty node in the other stock or a leaf here settles it
        // as false, and two branches are compared child by child.
        if (a == b || a == AdaptiveStock.Node.EMPTY || (b.children == null && b.filled)) return true;
        if (b == AdaptiveStock.Node.EMPTY || a.children == null) return false;
        for (int c = 0; c < 8; c++) if (!subset(a.children[c], b.children[c])) return false;
        return true;
    }

    @Override
    public void applyMove(ToolPosition start, ToolPosition end, BitGeometry geometry) {
        check();
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(geometry, "geometry");
        try {
            // Both poses go through the motion model's commandPosition before cutting.
            material.cut(SnapmakerMotionModel.commandPosition(start), SnapmakerMotionModel.commandPosition(end), geometry);
        } catch (RuntimeException failure) {
            failed = true;
            throw failure;
        }
    }

    public void applyFixedBRun(List<ToolPosition> poses, BitGeometry geometry) {
        check();
        Objects.requireNonNull(poses, "poses");
        Objects.requireNonNull(geometry, "geometry");
        if (poses.size() < 2) return;
        FixedBCarve carve = new FixedBCarve(material, poses, geometry);
        try {
            carve.run();
        } catch (RuntimeException failure) {
            failed = true;
            throw failure;
        }
    }

    @Override
    public boolean contains(double x, double y, double z) {
        check();
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        // Converts to fine units; the cross-section axes are shifted by the origin, and Y is not.
        double lx = (x - material.origin) / material.unit, ly = y / material.unit,
                lz = (z - material.origin) / material.unit;
        // The Z limit reuses nx, matching the square cross-section in bounds().
        if (lx < 0 || ly < 0 || lz < 0 || lx >= material.nx * material.rootUnits
                || ly >= material.ny * material.rootUnits || lz >= material.nx * material.rootUnits) return false;
        int ix = (int) Math.floor(lx), iy = (int) Math.floor(ly), iz = (int) Math.floor(lz);
        int size = material.rootUnits;
        AdaptiveStock.Node node = material.roots[material.key(ix / size, iy / size, iz / size)];
        // Each level halves the size and picks the octant from the quotient bits. With rootUnits
        // 16 and offset (9,3,12), the first step selects child 5 at size 8 and leaves offset
        // (1,3,4).
        ix %= size; iy %= size; iz %= size;
        while (node.children != null) {
            size /= 2;
            node = node.children[(ix / size) | ((iy / size) << 1) | ((iz / size) << 2)];
            ix %= size; iy %= size; iz %= size;
        }
        return node.filled;
    }

    @Override
    public boolean anyOccupied(Bounds bounds, Predicate<Cell> predicate) {
        check();
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(predicate, "predicate");
        // Each range is widened by one root on both sides and then clamped, so cells on a root
        // boundary are not missed.
        int x0 = rootIndex(bounds.minX(), material.origin, material.nx, true);
        int x1 = rootIndex(bounds.maxX(), material.origin, material.nx, false);
        int y0 = rootIndex(bounds.minY(), 0, material.ny, true);
        int y1 = rootIndex(bounds.maxY(), 0, material.ny, false);
        int z0 = rootIndex(bounds.minZ(), material.origin, material.nx, true);
        int z1 = rootIndex(bounds.maxZ(), material.origin, material.nx, false);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    if (visit(material.roots[material.key(x, y, z)], x * material.rootUnits,
                            y * material.rootUnits, z * material.rootUnits, material.rootUnits, bounds, predicate)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int rootIndex(double coordinate, double origin, int count, boolean lower) {
        // For example, with root size 0.8, origin -4 and coordinate 0.5 as a lower bound,
        // floor(4.5/0.8) = 5 and subtracting 1 gives 4.
        double index = Math.floor((coordinate - origin) / profile().rootSizeMm()) + (lower ? -1 : 1);
        return (int) Math.max(0, Math.min(count - 1, index));
    }

    private boolean visit(AdaptiveStock.Node node, int x, int y, int z, int size,
                          Bounds bounds, Predicate<Cell> predicate) {
        check();
        if (node == AdaptiveStock.Node.EMPTY) return false;
        double minX = material.origin + x * material.unit, minY = y * material.unit,
                minZ = material.origin + z * material.unit, side = size * material.unit;
        // A tolerance scaled by coordinate magnitude keeps cells that only touch the bounds
        // despite rounding.
        double guard = 1e-9 * Math.max(1, Math.abs(minX) + Math.abs(minY) + Math.abs(minZ) + side);
        if (minX > bounds.maxX() + guard || minX + side < bounds.minX() - guard
                || minY > bounds.maxY() + guard || minY + side < bounds.minY() - guard
                || minZ > bounds.maxZ() + guard || minZ + side < bounds.minZ() - guard) return false;
        // The predicate sees only filled leaves, and the search stops at the first one it accepts.
        if (node.children == null) return node.filled && predicate.test(new Cell(minX, minY, minZ, side));
        int half = size / 2;
        for (int c = 0; c < 8; c++) {
            if (visit(node.children[c], x + (c & 1) * half, y + ((c >> 1) & 1) * half,
                    z + ((c >> 2) & 1) * half, half, bounds, predicate)) return true;
        }
        return false;
    }

    @Override
    public double volumeMm3() {
        check();
        double fraction = 0;
        for (AdaptiveStock.Node root : material.roots) {
            check();
            fraction += root.fraction;
        }
        // Root fractions are summed in units of whole roots and then scaled by one root's volume.
        return fraction * Math.pow(profile().rootSizeMm(), 3);
    }

    public long[] leavesByLevel() {
        check();
        // One counter per depth from the root (level 0) down to the finest subdivision.
        long[] counts = new long[profile().subdivisions() + 1];
        for (AdaptiveStock.Node root : material.roots) count(root, 0, counts);
        return counts;
    }

    private void count(AdaptiveStock.Node node, int level, long[] counts) {
        check();
        if (node.children == null) {
            counts[level]++;
        } else for (AdaptiveStock.Node child : node.children) count(child, level + 1, counts);
    }

    @Override
    public long estimatedCopyBytes() {
        check();
        // A fixed base plus 16 bytes per root slot and 160 per hierarchy node, plus a constant
        // term.
        return 512 + 16L * material.roots.length + 160L * material.hierarchyNodes + 589824L;
    }

    private void check() {
        ensureUsable();
        material.check();
    }

    private void ensureUsable() {
        if (failed) throw new IllegalStateException("Discard Process material after a failed or cancelled cut");
    }
}
