/*
 * Turns the axis-aligned square patches of voxel render data into a smoothed triangle surface
 * split into GPU-sized parts. Patch corners are snapped to a grid of QUANTUM steps and merged in a
 * hash table. Each patch outline is then widened with any vertices lying on its edges, and edge
 * use counts mark boundary and non-manifold vertices as fixed. Free vertices move toward the
 * centers of the patches around them, normals are rebuilt from the moved polygons and smoothed
 * over the edge graph, and each polygon is emitted as a triangle fan. All stages share parallel
 * arrays indexed by vertex id or by polygon offset, and cancellation is polled throughout.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.simulation.SimulationSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** Builds a smoothed high-quality surface from voxel render data. */
public final class HighQualitySurfaceBuilder {
    /** Maximum 16,384 triangles, or 49,152 vertices, per render part. */
    public static final int TRIANGLES_PER_PART = 16_384;
    /**
     * Snapping step: coordinates are stored as longs equal to round(value / QUANTUM), so corners
     * within half a step of each other become one vertex, and every conversion back to double
     * multiplies by this value.
     */
    private static final double QUANTUM = 1.0e-8;

    /** Immutable, GPU-ready high-quality surface parts. */
    public record Result(
            List<RenderGeometry> geometries, int vertices, int fixedVertices, double maxDisplacementMm,
            long elapsedNanos, long sourceId, long revision) {
        /**
         * Stores an unmodifiable list via List.copyOf, which also rejects null elements.
         */
        public Result { geometries = List.copyOf(geometries); }

        public long vertexCount() {
            // Sums each part's own vertex count, where every fan triangle emits its three
            // vertices; the vertices component instead holds the number of distinct welded
            // positions.
            return geometries.stream().mapToLong(RenderGeometry::vertexCount).sum();
        }

        public RenderGeometry geometry() {
            // Valid only for single-part results; a surface with more than TRIANGLES_PER_PART
            // triangles is split and must be read through geometries().
            if (geometries.size() != 1) {
                throw new IllegalStateException("Surface has multiple parts; use geometries()");
            }
            return geometries.get(0);
        }
    }

    /** Convenience entry that extracts the final stock surface from a simulation snapshot first. */
    public Result build(
            SimulationSnapshot snapshot, BooleanSupplier cancelled, Consumer<String> progress) {
        // Polls before extraction so that a pending cancel skips it; the extraction receives the
        // same supplier.
        check(cancelled);
        progress.accept("Extracting the final stock surface…");
        return build(snapshot.newSurfaceBuilder().build(snapshot, cancelled), cancelled, progress);
    }

    /** Builds from extracted render data; must run off the event dispatch thread. */
    public Result build(
            VoxelRenderData data, BooleanSupplier cancelled, Consumer<String> progress) {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Surface preparation must run off EDT");
        }
        long start = System.nanoTime();
        var faces = data.getSurfaceFaces();
        int faceCount = faces.size();
        // One table entry per distinct snapped corner; corners holds four vertex ids per patch and
        // directions one code per patch, both indexed by patch number.
        var table = new VertexTable(faceCount);
        int[] corners = new int[Math.multiplyExact(faceCount, 4)];
        byte[] directions = new byte[faceCount];
        progress.accept("Indexing " + String.format(Locale.ROOT, "%,d", faceCount)
                + " surface patches…");
        for (int f = 0; f < faceCount; f++) {
            // Polls cancellation once every 4,096 patches, when the low twelve bits of f are zero.
            if ((f & 0xFFF) == 0) check(cancelled);
            var face = faces.get(f);
            double size = face.getSizeMm(data.getVoxelSizeMm());
            // The negated test also rejects NaN, which fails every comparison.
            if (!(size > 0) || !Double.isFinite(size)) {
                throw new IllegalArgumentException("Invalid surface patch size");
            }
            double[] normal = face.getNormal();
            int axis = Math.abs(normal[0]) > .5 ? 0 : Math.abs(normal[1]) > .5 ? 1 : 2;
            // Encodes axis * 2 plus 1 for the positive side; for example a normal of (0, 0, -1)
            // gives 4 and (0, 1, 0) gives 3. Later stages read the axis as the code divided by 2
            // and the sign from the low bit.
            directions[f] = (byte) (axis * 2 + (normal[axis] > 0 ? 1 : 0));
            double[][] points = VoxelMeshBuilder.faceCorners(face.getCenter(), normal, size * .5);
            // Later stages treat consecutive corners as the ends of one patch edge; corners shared
            // by neighboring patches resolve to the same id.
            for (int j = 0; j < 4; j++) corners[f * 4 + j] = table.id(points[j]);
        }
        int count = table.count;
        // Drops the hash slots, so id must not be called after this; the coordinate array stays in
        // use.
        table.releaseIndex();
        long[] coordinates = table.coordinates;
        int[][] sorted = new int[3][count];
        progress.accept("Joining adaptive surface boundaries…");
        for (int axis = 0; axis < 3; axis++) {
            for (int i = 0; i < count; i++) sorted[axis][i] = i;
            // compare orders ids by the two other axes first and this axis last, so all vertices
            // on one line parallel to the axis form a contiguous run sorted along it.
            sort(sorted[axis], 0, count - 1, coordinates, axis, cancelled);
        }

        IntList polygon = new IntList(corners.length);
        int[] offsets = new int[faceCount + 1];
        double[] sizes = new double[count];
        Arrays.fill(sizes, Double.POSITIVE_INFINITY);
        double[] normals = new double[Math.multiplyExact(count, 3)];
        EdgeTable edges = new EdgeTable(faceCount);
        for (int f = 0; f < faceCount; f++) {
            if ((f & 0xFFF) == 0) check(cancelled);
            offsets[f] = polygon.size;
            double size = faces.get(f).getSizeMm(data.getVoxelSizeMm());
            for (int j = 0; j < 4; j++) {
                int a = corners[f * 4 + j];
                int b = corners[f * 4 + (j + 1) % 4];
                // Edges are axis-aligned, so the first differing coordinate gives the edge
                // direction. The two lower bounds find both endpoints in the run for that line,
                // and every id between them lies on the edge, such as a corner of a smaller
                // neighboring patch.
                int axis = edgeAxis(coordinates, a, b);
                int lo = lowerBound(sorted[axis], coordinates, axis,
                        coordinates[a * 3 + axis] < coordinates[b * 3 + axis] ? a : b);
                int hi = lowerBound(sorted[axis], coordinates, axis,
                        coordinates[a * 3 + axis] < coordinates[b * 3 + axis] ? b : a);
                boolean forward = coordinates[a * 3 + axis] < coordinates[b * 3 + axis];
                // Walks from a toward b, taking a and every vertex between but not b, which
                // becomes the start of the next edge, so the outline keeps the patch's winding.
                // Forward edges use slots lo to hi - 1; backward ones use hi down to lo + 1.
                for (int k = forward ? lo : hi; forward ? k < hi : k > lo;
                        k += forward ? 1 : -1) {
                    int id = sorted[axis][k];
                    // sizes keeps the smallest patch size touching each vertex, used later as its
                    // offset scale and smoothing radius.
                    sizes[id] = Math.min(sizes[id], size);
                    polygon.add(id);
                }
            }
            // Adds every outline edge, including the closing one back to the first entry, so each
            // undirected edge is counted once per patch that uses it.
            for (int j = offsets[f]; j < polygon.size; j++) {
                edges.add(polygon.values[j], polygon.values[
                        j + 1 == polygon.size ? offsets[f] : j + 1]);
            }
        }
        // Closing sentinel, so offsets[f + 1] ends patch f for every f, including the last.
        offsets[faceCount] = polygon.size;
        sorted = null;
        corners = null;

        int[] neighborOffsets = new int[count + 1];
        boolean[] fixed = new boolean[count];
        // Builds a compressed neighbor list: each edge adds one to the degree of both ends, stored
        // one slot ahead so the prefix sum below turns the counts into start offsets.
        for (int i = 0; i < edges.keys.length; i++) {
            if (edges.keys[i] == 0) continue;
            int a = (int) (edges.keys[i] >>> 32);
            int b = (int) edges.keys[i];
            ++neighborOffsets[a + 1];
            ++neighborOffsets[b + 1];
            // An edge used by one patch, or by more than two, lies on an open boundary or a
            // non-manifold junction, so both ends stay at their snapped positions.
            if (edges.counts[i] != 2) {
                fixed[a] = true;
                fixed[b] = true;
            }
        }
        for (int i = 0; i < count; i++) {
            neighborOffsets[i + 1] = Math.addExact(
                    neighborOffsets[i + 1], neighborOffsets[i]);
        }
        int[] neighbors = new int[neighborOffsets[count]];
        // cursor starts at each vertex's offset and advances as neighbors are written, filling
        // each range exactly once.
        int[] cursor = neighborOffsets.clone();
        for (long key : edges.keys) {
            if (key == 0) continue;
            int a = (int) (key >>> 32);
            int b = (int) key;
            neighbors[cursor[a]++] = b;
            neighbors[cursor[b]++] = a;
        }
        edges = null;
        cursor = null;

        progress.accept("Reconstructing the full/empty surface net…");
        // points first collects offset sums and only becomes absolute positions in the loop after
        // this one.
        double[] points = new double[count * 3];
        int[] crossings = new int[count];
        for (int f = 0; f < faceCount; f++) {
            if ((f & 0xFFF) == 0) check(cancelled);
            double[] faceCenter = faces.get(f).getCenter();
            double half = faces.get(f).getSizeMm(data.getVoxelSizeMm()) * .5;
            int axis = directions[f] / 2;
            int u = (axis + 1) % 3;
            int v = (axis + 2) % 3;
            for (int at = offsets[f]; at < offsets[f + 1]; at++) {
                int id = polygon.values[at];
                int p = id * 3;
                double pu = coordinates[p + u] * QUANTUM;
                double pv = coordinates[p + v] * QUANTUM;
                // un is 1 when the point lies past the patch's low edge along u, up when it lies
                // short of the high edge, each with half a quantum of slack; so cu is 1 on a u
                // edge and 2 inside the span, and cv works the same way along v.
                int un = pu > faceCenter[u] - half + QUANTUM * .5 ? 1 : 0;
                int up = pu < faceCenter[u] + half - QUANTUM * .5 ? 1 : 0;
                int vn = pv > faceCenter[v] - half + QUANTUM * .5 ? 1 : 0;
                int vp = pv < faceCenter[v] + half - QUANTUM * .5 ? 1 : 0;
                int cu = un + up, cv = vn + vp;
                // Accumulate an offset toward the patch center, weighted by where the
                // point lies on the patch boundary.
                if (cu == 0 || cv == 0) throw new IllegalArgumentException(
                        "Invalid surface junction");
                // Example: a vertex shared by four coplanar patches of size s gets (+s/2, +s/2),
                // (-s/2, +s/2), (+s/2, -s/2) and (-s/2, -s/2), which cancel, so flat regions stay
                // flat; a vertex midway along a low-u edge has cu = 1 and cv = 2 and gains a full
                // s along u.
                points[p + u] += (up - un) * sizes[id] * .5 * cv;
                points[p + v] += (vp - vn) * sizes[id] * .5 * cu;
                // Adds the patch's signed axis direction with the same weight, giving a rough
                // normal that is zero where opposite-facing patches cancel.
                normals[p + axis] += ((directions[f] & 1) * 2 - 1) * cu * cv;
                // Every patch use adds a weight of at least one, so the divide below never sees
                // zero and averages the offsets.
                crossings[id] += cu * cv;
            }
        }
        int fixedCount = 0;
        for (int i = 0; i < count; i++) {
            if ((i & 0xFFF) == 0) check(cancelled);
            // A zero accumulated normal also fixes the vertex.
            if (dot(normals, i * 3, normals, i * 3) == 0) fixed[i] = true;
            if (fixed[i]) ++fixedCount;
            for (int a = 0; a < 3; a++) {
                int p = i * 3 + a;
                // Fixed vertices keep their snapped position; free ones add their weighted mean
                // offset.
                points[p] = coordinates[p] * QUANTUM
                        + (fixed[i] ? 0 : points[p] / crossings[i]);
            }
        }
        crossings = null;
        // Reuses the array for area-weighted normals of the moved surface.
        Arrays.fill(normals, 0);
        double[] center = new double[3];
        double[] cross = new double[3];
        for (int f = 0; f < faceCount; f++) {
            if ((f & 0xFFF) == 0) check(cancelled);
            center(points, polygon.values, offsets[f], offsets[f + 1], center);
            for (int at = offsets[f]; at < offsets[f + 1]; at++) {
                int a = polygon.values[at] * 3;
                int b = polygon.values[at + 1 == offsets[f + 1]
                        ? offsets[f] : at + 1] * 3;
                cross(points, a, b, center, cross);
                // Reject patches whose reconstructed winding no longer matches their
                // outward direction.
                if (cross[directions[f] / 2] * ((directions[f] & 1) * 2 - 1) <= QUANTUM * QUANTUM) {
                    throw new IllegalArgumentException("Surface reconstruction would invert a patch.");
                }
                for (int axis = 0; axis < 3; axis++) {
                    // The unnormalized cross product is twice the triangle's area times its unit
                    // normal, so larger triangles weigh more in both vertex normals.
                    normals[a + axis] += cross[axis];
                    normals[b + axis] += cross[axis];
                }
            }
        }
        normalizeAll(normals);
        progress.accept("Smoothing surface normals…");
        normals = filterNormals(normals, 2, fixed, sizes, coordinates, neighborOffsets,
                neighbors, cancelled);

        progress.accept("Preparing GPU surface parts…");
        Parts output = new Parts();
        double[] centerNormal = new double[3];
        for (int f = 0; f < faceCount; f++) {
            if ((f & 0xFFF) == 0) check(cancelled);
            center(points, polygon.values, offsets[f], offsets[f + 1], center);
            // A patch touching any fixed vertex counts as a crease and is shaded from its own
            // geometry.
            boolean crease = false;
            for (int a = offsets[f]; a < offsets[f + 1]; a++) {
                crease |= fixed[polygon.values[a]];
            }
            // Creased patches use their own geometric normal at the center; smooth ones
            // average the corner normals.
            Arrays.fill(centerNormal, 0);
            for (int a = offsets[f]; a < offsets[f + 1]; a++) {
                int p = polygon.values[a] * 3;
                int n = polygon.values[a + 1 == offsets[f + 1]
                        ? offsets[f] : a + 1] * 3;
                cross(points, p, n, center, cross);
                for (int axis = 0; axis < 3; axis++) {
                    centerNormal[axis] += crease ? cross[axis] : normals[p + axis];
                }
            }
            normalize(centerNormal, 0);
            for (int a = offsets[f]; a < offsets[f + 1]; a++) {
                int p = polygon.values[a] * 3;
                int n = polygon.values[a + 1 == offsets[f + 1]
                        ? offsets[f] : a + 1] * 3;
                cross(points, p, n, center, cross);
                normalize(cross, 0);
                // Emits one fan triangle per outline edge: center, start, end. A fixed vertex
                // takes that triangle's unit normal so creases stay sharp, a free one its smoothed
                // normal; the normal offset is p into normals but 0 into cross.
                output.vertex(center, 0, centerNormal, 0);
                output.vertex(points, p, fixed[p / 3] ? cross : normals,
                        fixed[p / 3] ? 0 : p);
                output.vertex(points, n, fixed[n / 3] ? cross : normals,
                        fixed[n / 3] ? 0 : n);
            }
        }
        // Reports the largest distance any vertex moved from its snapped position.
        double maxMovement = 0;
        for (int i = 0; i < count; i++) {
            int p = i * 3;
            double x = points[p] - coordinates[p] * QUANTUM;
            double y = points[p + 1] - coordinates[p + 1] * QUANTUM;
            double z = points[p + 2] - coordinates[p + 2] * QUANTUM;
            maxMovement = Math.max(maxMovement, Math.sqrt(x * x + y * y + z * z));
        }
        check(cancelled);
        return new Result(output.finish(), count, fixedCount, maxMovement,
                System.nanoTime() - start, data.getSourceId(), data.getRevision());
    }

    /**
     * Runs Jacobi-style passes: each reads only the previous array and writes a fresh copy, so
     * visit order does not matter. A free vertex adds each neighbor's normal weighted by min(1,
     * own size / snapped distance) and is renormalized; with size 1, a neighbor at distance 2
     * weighs 0.5 and one at 0.5 weighs 1. Fixed vertices are copied unchanged.
     */
    private static double[] filterNormals(
            double[] input, int passes, boolean[] fixed, double[] sizes,
            long[] coordinates, int[] offsets, int[] neighbors, BooleanSupplier cancelled) {
        for (int pass = 0; pass < passes; pass++) {
            double[] next = input.clone();
            for (int i = 0; i < sizes.length; i++) {
                if ((i & 0x7FF) == 0) check(cancelled);
                if (fixed[i]) continue;
                int p = i * 3;
                for (int at = offsets[i]; at < offsets[i + 1]; at++) {
                    int j = neighbors[at];
                    double w = Math.min(1, sizes[i] / Math.max(
                            QUANTUM, originalDistance(coordinates, i, j)));
                    for (int axis = 0; axis < 3; axis++) next[p + axis] += input[j * 3 + axis] * w;
                }
                normalize(next, p);
            }
            input = next;
        }
        return input;
    }

    /**
     * Writes the unweighted mean of the vertices listed in polygon from lo up to hi into out.
     */
    private static void center(double[] p, int[] polygon, int lo, int hi, double[] out) {
        Arrays.fill(out, 0);
        for (int i = lo; i < hi; i++) {
            for (int a = 0; a < 3; a++) out[a] += p[polygon[i] * 3 + a] / (hi - lo);
        }
    }

    /**
     * Cross product of (a - c) and (b - c), with a and b as offsets into p; its direction follows
     * the a-to-b winding around c and its length is twice the triangle's area.
     */
    private static void cross(double[] p, int a, int b, double[] c, double[] out) {
        double ax = p[a] - c[0], ay = p[a + 1] - c[1], az = p[a + 2] - c[2];
        double bx = p[b] - c[0], by = p[b + 1] - c[1], bz = p[b + 2] - c[2];
        out[0] = ay * bz - az * by;
        out[1] = az * bx - ax * bz;
        out[2] = ax * by - ay * bx;
    }

    /**
     * Uses snapped, unmoved positions, so smoothing weights do not depend on the reconstruction.
     */
    private static double originalDistance(long[] c, int a, int b) {
        double x = (c[a * 3] - c[b * 3]) * QUANTUM;
        double y = (c[a * 3 + 1] - c[b * 3 + 1]) * QUANTUM;
        double z = (c[a * 3 + 2] - c[b * 3 + 2]) * QUANTUM;
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static double dot(double[] a, int p, double[] b, int q) {
        return a[p] * b[q] + a[p + 1] * b[q + 1] + a[p + 2] * b[q + 2];
    }

    private static void normalizeAll(double[] a) {
        for (int p = 0; p < a.length; p += 3) normalize(a, p);
    }

    private static void normalize(double[] a, int p) {
        double length = Math.sqrt(dot(a, p, a, p));
        // Near-zero vectors are cleared rather than normalized.
        if (length > 1.0e-12) for (int i = 0; i < 3; i++) a[p + i] /= length;
        else Arrays.fill(a, p, p + 3, 0);
    }

    /**
     * Returns the first axis on which the two vertices differ, which for an axis-aligned edge is
     * its direction.
     */
    private static int edgeAxis(long[] c, int a, int b) {
        for (int axis = 0; axis < 3; axis++) {
            if (c[a * 3 + axis] != c[b * 3 + axis]) return axis;
        }
        throw new IllegalArgumentException("Zero-length patch edge");
    }

    /**
     * Orders by the axis after the given one, then the next, and the given axis last; for axis 0
     * that is y, then z, then x.
     */
    private static int compare(long[] c, int a, int b, int axis) {
        for (int step = 1; step <= 3; step++) {
            int k = (axis + step) % 3;
            int value = Long.compare(c[a * 3 + k], c[b * 3 + k]);
            if (value != 0) return value;
        }
        return 0;
    }

    /**
     * Binary search for the first position whose vertex does not sort before point; when point is
     * in ids this is its own index, since distinct ids have distinct coordinates.
     */
    private static int lowerBound(int[] ids, long[] c, int axis, int point) {
        int lo = 0, hi = ids.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compare(c, ids[mid], point, axis) < 0) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /**
     * In-place quicksort with a middle pivot, polling cancellation on every partition; a range
     * with hi below lo, as for zero vertices, does nothing.
     */
    private static void sort(
            int[] ids, int lo, int hi, long[] c, int axis, BooleanSupplier cancelled) {
        while (lo < hi) {
            check(cancelled);
            int i = lo, j = hi;
            int pivot = ids[(lo + hi) >>> 1];
            while (i <= j) {
                while (compare(c, ids[i], pivot, axis) < 0) ++i;
                while (compare(c, ids[j], pivot, axis) > 0) --j;
                if (i <= j) {
                    int t = ids[i];
                    ids[i++] = ids[j];
                    ids[j--] = t;
                }
            }
            // Quicksort the smaller partition recursively, but iterate on the larger
            // one. This keeps the call stack bounded.
            if (j - lo < hi - i) {
                if (lo < j) sort(ids, lo, j, c, axis, cancelled);
                lo = i;
            } else {
                if (i < hi) sort(ids, i, hi, c, axis, cancelled);
                hi = j;
            }
        }
    }

    /**
     * Mixes all 64 bits with xor-shifts and multiplications so the low bits used as a table index
     * depend on every input bit.
     */
    private static int hash(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return (int) (value ^ (value >>> 31));
    }

    /**
     * Smallest power of two, at least 16, whose 65 percent load covers expected; for 100 that is
     * 256, since 128 * 0.65 = 83.2 is too small. Power-of-two sizes let callers index with a mask,
     * and sizes stop at 2^29.
     */
    private static int capacity(int expected) {
        int result = 16;
        while (result * .65 < expected) {
            if (result >= (1 << 29)) throw new IllegalArgumentException(
                    "Surface exceeds Java array capacity");
            result <<= 1;
        }
        return result;
    }

    /**
     * Open-addressing map from snapped coordinates to dense ids in insertion order; slots hold id
     * + 1 so 0 means empty, and coordinates keeps three longs per id.
     */
    private static final class VertexTable {
        long[] coordinates;
        int[] slots;
        int count;

        VertexTable(int expected) {
            coordinates = new long[Math.max(48, Math.multiplyExact(expected, 3))];
            slots = new int[capacity(expected)];
        }

        int slot(long x, long y, long z, int mask) {
            return hash(x * 31 + y * 971 + z * 104729) & mask;
        }

        int id(double[] p) {
            long x = java.lang.Math.round(p[0] / QUANTUM);
            long y = java.lang.Math.round(p[1] / QUANTUM);
            long z = java.lang.Math.round(p[2] / QUANTUM);
            // Grows before probing so an empty slot always remains and the probe loop ends.
            if (count + 1 > slots.length * .65) rehash();
            int at = slot(x, y, z, slots.length - 1);
            while (slots[at] != 0) {
                int id = slots[at] - 1;
                int q = id * 3;
                if (coordinates[q] == x && coordinates[q + 1] == y
                        && coordinates[q + 2] == z) return id;
                at = (at + 1) & (slots.length - 1);
            }
            if ((count + 1) * 3 > coordinates.length) coordinates = Arrays.copyOf(
                    coordinates, Math.multiplyExact(coordinates.length, 2));
            coordinates[count * 3] = x;
            coordinates[count * 3 + 1] = y;
            coordinates[count * 3 + 2] = z;
            // Stores the new id plus one, then returns the id.
            slots[at] = ++count;
            return count - 1;
        }

        /**
         * Doubles the slots and reinserts every id without an equality test, since stored
         * coordinates are already distinct.
         */
        void rehash() {
            slots = new int[Math.multiplyExact(slots.length, 2)];
            for (int i = 0; i < count; i++) {
                int at = slot(coordinates[i * 3], coordinates[i * 3 + 1],
                        coordinates[i * 3 + 2], slots.length - 1);
                while (slots[at] != 0) at = (at + 1) & (slots.length - 1);
                slots[at] = i + 1;
            }
        }

        void releaseIndex() { slots = null; }
    }

    /**
     * Counts how often each undirected vertex pair is added, with the smaller id in the high 32
     * bits so (a, b) and (b, a) share one key; key 0 marks an empty slot, which is why the pair
     * (0, 0) is rejected.
     */
    private static final class EdgeTable {
        long[] keys;
        int[] counts;
        int size;

        EdgeTable(int faces) {
            int n = capacity(Math.multiplyExact(faces, 2));
            keys = new long[n];
            counts = new int[n];
        }

        void add(int a, int b) {
            long key = (((long) Math.min(a, b)) << 32) | (Math.max(a, b) & 0xFFFFFFFFL);
            if (key == 0) throw new IllegalArgumentException("Collapsed surface edge");
            if (size + 1 > keys.length * .65) grow();
            int at = hash(key) & (keys.length - 1);
            while (keys[at] != 0 && keys[at] != key) at = (at + 1) & (keys.length - 1);
            if (keys[at] == 0) {
                keys[at] = key;
                ++size;
            }
            ++counts[at];
        }

        /**
         * Doubles both arrays and moves each key together with its count.
         */
        void grow() {
            long[] old = keys;
            int[] oldCounts = counts;
            keys = new long[Math.multiplyExact(old.length, 2)];
            counts = new int[keys.length];
            for (int i = 0; i < old.length; i++) {
                if (old[i] == 0) continue;
                int at = hash(old[i]) & (keys.length - 1);
                while (keys[at] != 0) at = (at + 1) & (keys.length - 1);
                keys[at] = old[i];
                counts[at] = oldCounts[i];
            }
        }
    }

    /**
     * Growable int array; callers read values and size directly.
     */
    private static final class IntList {
        int[] values;
        int size;

        IntList(int initial) { values = new int[Math.max(16, initial)]; }

        void add(int value) {
            if (size == values.length) values = Arrays.copyOf(
                    values, Math.multiplyExact(size, 2));
            values[size++] = value;
        }
    }

    /**
     * Collects interleaved position and normal floats, six per vertex, and cuts them into parts of
     * at most TRIANGLES_PER_PART triangles.
     */
    private static final class Parts {
        final List<RenderGeometry> parts = new ArrayList<>();
        final float[] buffer = new float[TRIANGLES_PER_PART * 3 * 6];
        int used;

        void vertex(double[] p, int pi, double[] n, int ni) {
            if (used == buffer.length) flush();
            for (int a = 0; a < 3; a++) {
                buffer[used + a] = (float) p[pi + a];
                buffer[used + 3 + a] = (float) n[ni + a];
            }
            used += 6;
        }

        void flush() {
            parts.add(RenderGeometry.sharedTriangles(
                    used == buffer.length ? buffer : Arrays.copyOf(buffer, used)));
            used = 0;
        }

        List<RenderGeometry> finish() {
            // Also flushes when nothing was emitted, so the result always holds at least one part,
            // possibly empty.
            if (used != 0 || parts.isEmpty()) flush();
            return parts;
        }
    }

    /**
     * Throws on a set interrupt flag or a true supplier; isInterrupted leaves the flag set for the
     * caller.
     */
    private static void check(BooleanSupplier cancelled) {
        if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
    }
}
