/*
 * Removes floating material from adaptive stock. It snapshots the stock, lists occupied leaves and
 * joins face-adjacent leaves into groups with union-find. It then sums each group's volume and
 * flags groups with any leaf touching a fixture section. Leaves in unflagged groups other than the
 * largest are erased from the stock's octree by rebuilding the nodes along their path.
 * stock.check() is called in every loop.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

import com.lanririx.cnc.ui.FixtureGeometry;
import com.lanririx.cnc.ui.FixtureSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AdaptiveCleanup {
    // Erases every connected body except the largest one and those touching a fixture; returns the removed volume.
    static double apply(AdaptiveStock stock, FixtureSettings fixtures) {
        AdaptiveSnapshot snapshot = stock.snapshot();
        List<FixtureGeometry.Section> sections = FixtureGeometry.sections(fixtures, snapshot.length);
        List<AdaptiveSnapshot.Leaf> leaves = snapshot.occupiedLeaves();
        if (leaves.isEmpty()) return 0;
        int[] parent = new int[leaves.size()];
        Map<AdaptiveSnapshot.Leaf, Integer> ids = new HashMap<>();
        for (int i = 0; i < parent.length; i++) { stock.check(); parent[i] = i; ids.put(leaves.get(i), i); }
        for (int i = 0; i < leaves.size(); i++) {
            stock.check();
            int current = i;
            for (int axis = 0; axis < 3; axis++) {
                // Each neighbor reported across this axis is merged into the current leaf's group.
                snapshot.faceNeighbors(leaves.get(i), axis, true, neighbor -> union(parent, current, ids.get(neighbor)));
            }
        }
        double[] volume = new double[parent.length];
        boolean[] protectedBody = new boolean[parent.length];
        for (int i = 0; i < leaves.size(); i++) {
            stock.check();
            int group = find(parent, i);
            AdaptiveSnapshot.Leaf leaf = leaves.get(i);
            // Volume is only accumulated at group roots, so non-root entries of volume stay zero
            // and cannot win the largest-group search.
            volume[group] += Math.pow(snapshot.sizeMm(leaf), 3);
            protectedBody[group] |= protectedLeaf(snapshot, leaf, sections);
        }
        // On equal volumes the lowest root index is kept as the main body.
        int main = 0; for (int i = 1; i < volume.length; i++) if (volume[i] > volume[main]) main = i;
        // The revision is raised once before erasing, so every root touched in this pass is
        // stamped with the same new revision.
        double removed = 0; stock.revision++;
        for (int i = 0; i < leaves.size(); i++) {
            stock.check();
            int group = find(parent, i);
            if (group != main && !protectedBody[group]) { AdaptiveSnapshot.Leaf leaf = leaves.get(i); removed += Math.pow(snapshot.sizeMm(leaf), 3); erase(stock, leaf); }
        }
        return removed;
    }

    private static boolean protectedLeaf(AdaptiveSnapshot snapshot, AdaptiveSnapshot.Leaf leaf, List<FixtureGeometry.Section> sections) {
        double[] center = snapshot.centerMm(leaf);
        double half = snapshot.sizeMm(leaf) / 2;
        for (FixtureGeometry.Section section : sections) if (section.intersects(center[0], center[1], center[2], half)) return true;
        return false;
    }

    /**
     * Path halving: each step points a node at its grandparent, which shortens later lookups.
     */
    private static int find(int[] parents, int i) { while (parents[i] != i) { parents[i] = parents[parents[i]]; i = parents[i]; } return i; }

    private static void union(int[] parents, int a, int b) {
        int ra = find(parents, a), rb = find(parents, b);
        // The larger root is attached under the smaller, so a group's root is always its lowest
        // leaf index.
        if (ra != rb) parents[Math.max(ra, rb)] = Math.min(ra, rb);
    }

    private static void erase(AdaptiveStock stock, AdaptiveSnapshot.Leaf leaf) {
        // Leaf coordinates are in fine units with 16 per root: dividing picks the root, and the
        // remainder is the offset inside it.
        int k = stock.key(leaf.x() / 16, leaf.y() / 16, leaf.z() / 16);
        stock.roots[k] = erase(stock.roots[k], leaf.x() % 16, leaf.y() % 16, leaf.z() % 16, 16, leaf.size());
        stock.changed[k] = stock.revision;
    }

    /**
     * Descends by halves until the node size equals the leaf size, then replaces that node with
     * EMPTY. The child index packs the octant bits as x=1, y=2, z=4: at size 16, offset (9,3,12)
     * gives child 1|0|4 = 5. The children array is cloned and a new branch built with the same
     * band, so the original node is left unmodified.
     */
    private static AdaptiveStock.Node erase(AdaptiveStock.Node node, int x, int y, int z, int size, int targetSize) {
        if (size == targetSize) return AdaptiveStock.Node.EMPTY;
        int half = size / 2;
        int c = x / half | (y / half << 1) | (z / half << 2);
        AdaptiveStock.Node[] children = node.children.clone();
        children[c] = erase(children[c], x % half, y % half, z % half, half, targetSize);
        return AdaptiveStock.Node.branch(children, node.band);
    }
}
