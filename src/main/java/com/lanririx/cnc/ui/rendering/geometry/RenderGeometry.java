/*
 * Holds the vertices of one list of render primitives in one of three layouts: six doubles per
 * vertex from the Builder, six floats per vertex from compactTriangles, or deduplicated float
 * tuples plus u16 indices from sharedTriangles. coordinate, normal and writeInterleaved hide which
 * layout is in use; the indexed case is resolved through tupleOffset. The constructor computes the
 * bounding radius once, from those accessors, after all fields are set. Segments label vertex
 * ranges and are recorded by the Builder.
 */
package com.lanririx.cnc.ui.rendering.geometry;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Immutable GPU vertex buffer. Positions and normals are stored together as
 * {@code [x, y, z, nx, ny, nz]}.
 */
public final class RenderGeometry {
    public enum Topology { TRIANGLES, LINES, POINTS }

    /**
     * firstVertex and vertexCount are in vertex units; Builder.segment derives the count as the
     * vertices added since firstVertex.
     */
    public record Segment(int firstVertex, int vertexCount, int segmentIndex, String kind) {}

    private final Topology topology;
    /**
     * Six doubles per vertex, set only through the Builder; when non-null it takes precedence over
     * compactData in every accessor.
     */
    private final double[] data;
    // Single-precision alternative to data; used when data is null.
    private final float[] compactData;
    // TRIANGLES may be deduplicated when the unique vertex count fits u16.
    // Otherwise compactData already contains one interleaved xyz/normal tuple
    // per triangle vertex and must not receive an indirect element buffer.
    private final short[] sharedVertices;
    private final List<Segment> segments;
    /**
     * Distance of the farthest position from the origin, not from a centroid; 0 when there are no
     * vertices.
     */
    private final double radius;

    private RenderGeometry(Topology topology, double[] data, List<Segment> segments) {
        this(topology, data, null, segments);
    }

    private RenderGeometry(Topology topology, double[] data, float[] compactData,
            List<Segment> segments) {
        this(topology, data, compactData, null, segments);
    }

    private RenderGeometry(Topology topology, double[] data, float[] compactData,
            short[] sharedVertices, List<Segment> segments) {
        this.topology = topology;
        this.data = data;
        this.compactData = compactData;
        this.sharedVertices = sharedVertices;
        // List.copyOf throws on null elements, so a segment list containing null is rejected here.
        this.segments = List.copyOf(segments);
        double max = 0;
        // vertexCount and coordinate read the fields assigned above, so those assignments must
        // come first; in the indexed layout repeated face vertices are measured again.
        for (int v = 0; v < vertexCount(); v++) {
            max = Math.max(max, Math.hypot(Math.hypot(coordinate(v, 0),
                    coordinate(v, 1)), coordinate(v, 2)));
        }
        this.radius = max;
    }

    public static RenderGeometry compactTriangles(float[] interleaved) {
        // 18 floats are one triangle: three vertices of position plus normal.
        if (interleaved.length % 18 != 0) throw new IllegalArgumentException("Incomplete triangles");
        for (float value : interleaved) if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite geometry");
        return new RenderGeometry(Topology.TRIANGLES, null, interleaved.clone(), List.of());
    }

    /**
     * Build an indexed mesh from one interleaved triangle vertex per face.
     * Identical xyz/normal tuples share a vertex; no quantisation is performed.
     * The indexed path is used only when every vertex referenced by a face
     * fits the u16 element type, and only when vertices + u16 indices use less
     * memory than the already-compacted unindexed triangle tuples.
     */
    public static RenderGeometry sharedTriangles(float[] interleaved) {
        if (interleaved.length % 18 != 0) throw new IllegalArgumentException("Incomplete triangles");
        int faceVertices = interleaved.length / 6;
        // With at most 65536 face vertices the unique count cannot exceed 65536, so every index
        // fits u16.
        if (faceVertices > 65536) return compactTriangles(interleaved);
        int capacity = 16;
        while (capacity < faceVertices * 2) capacity *= 2;
        // Slots hold the unique vertex number plus one, so 0 marks an empty slot.
        int[] slots = new int[capacity];
        short[] indices = new short[faceVertices];
        float[] unique = new float[interleaved.length];
        int vertices = 0;
        for (int v = 0; v < faceVertices; v++) {
            int offset = v * 6;
            int hash = 1;
            for (int axis = 0; axis < 6; axis++) {
                float value = interleaved[offset + axis];
                if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite geometry");
                // Hashing raw bits keeps the hash consistent with sameTuple's bitwise test; 0.0
                // and -0.0 therefore become different vertices.
                hash = 31 * hash + Float.floatToRawIntBits(value);
            }
            // Folds the high bits into the low bits, which are the only ones the mask keeps.
            hash ^= hash >>> 16;
            int at = hash & (capacity - 1);
            while (slots[at] != 0 && !sameTuple(interleaved, offset, unique, (slots[at] - 1) * 6)) {
                at = (at + 1) & (capacity - 1);
            }
            if (slots[at] == 0) {
                System.arraycopy(interleaved, offset, unique, vertices * 6, 6);
                slots[at] = ++vertices;
            }
            // Numbers up to 65535 wrap to negative shorts here and are read back with
            // Short.toUnsignedInt.
            indices[v] = (short) (slots[at] - 1);
        }
        // E.g. 300 face vertices (7200 bytes unindexed) with 120 unique give 2880 + 600 = 3480
        // bytes, so indexing wins; with all 300 unique, 7200 + 600 is not smaller and the
        // unindexed path is used.
        long indexedBytes = (long) vertices * 6 * Float.BYTES + faceVertices * (long) Short.BYTES;
        if (indexedBytes >= (long) interleaved.length * Float.BYTES) {
            return compactTriangles(interleaved);
        }
        // Trims the worst-case unique buffer to the vertices actually found.
        return new RenderGeometry(Topology.TRIANGLES, null,
                Arrays.copyOf(unique, vertices * 6), indices, List.of());
    }

    private static boolean sameTuple(float[] left, int leftOffset,
            float[] right, int rightOffset) {
        for (int axis = 0; axis < 6; axis++) {
            if (Float.floatToRawIntBits(left[leftOffset + axis])
                    != Float.floatToRawIntBits(right[rightOffset + axis])) return false;
        }
        return true;
    }

    /** Host-memory bytes owned by retained arrays, excluding GPU copies. */
    public long storageBytes() {
        // In the indexed layout this counts the unique floats plus the index array.
        return data != null
                ? data.length * (long) Double.BYTES
                : compactData.length * (long) Float.BYTES
                        + (sharedVertices == null ? 0 : sharedVertices.length * (long) Short.BYTES);
    }

    public Topology topology() { return topology; }
    public int vertexCount() {
        // Indexed geometry reports one vertex per face vertex, not per unique tuple, so draw
        // ranges are the same in every layout.
        return sharedVertices != null
                ? sharedVertices.length
                : (data == null ? compactData.length : data.length) / 6;
    }
    public double radius() { return radius; }
    public List<Segment> segments() { return segments; }

    private int tupleOffset(int vertex) {
        // Converts a vertex number to a float offset, going through the index when the geometry is
        // shared.
        return (sharedVertices == null ? vertex : Short.toUnsignedInt(
                sharedVertices[vertex])) * 6;
    }

    public double coordinate(int vertex, int axis) {
        return data == null
                ? compactData[tupleOffset(vertex) + axis]
                : data[vertex * 6 + axis];
    }
    public double normal(int vertex, int axis) {
        return data == null
                ? compactData[tupleOffset(vertex) + 3 + axis]
                : data[vertex * 6 + 3 + axis];
    }
    public double[] point(int vertex) {
        return new double[] {coordinate(vertex, 0), coordinate(vertex, 1), coordinate(vertex, 2)};
    }

    /** Writes one interleaved tuple per vertex: position, then normal. */
    public void writeInterleaved(FloatBuffer target) {
        // Expands indices back to one tuple per face vertex, so the target always needs
        // vertexCount() * 6 floats; FloatBuffer.put throws if it has less room.
        if (sharedVertices != null) {
            for (short vertex : sharedVertices) {
                target.put(compactData, Short.toUnsignedInt(vertex) * 6, 6);
            }
        } else if (data == null) {
            target.put(compactData);
        } else {
            // Narrows each double to float.
            for (double value : data) target.put((float) value);
        }
        // Flip leaves the written range ready to read from position 0.
        target.flip();
    }

    public static Builder builder(Topology topology) { return new Builder(topology); }

    public static final class Builder {
        private final Topology topology;
        /**
         * Room for 32 vertices before the first growth.
         */
        private double[] data = new double[192];
        private int size;
        private final List<Segment> segments = new ArrayList<>();

        private Builder(Topology topology) { this.topology = topology; }

        public int vertexCount() { return size / 6; }

        public Builder vertex(double[] point, double[] normal) {
            // One check is enough because a vertex needs 6 slots and doubling adds at least 192.
            if (size + 6 > data.length) data = Arrays.copyOf(data, data.length * 2);
            for (int axis = 0; axis < 3; axis++) {
                // A null normal is stored as zeros, which is what line vertices receive.
                if (!Double.isFinite(point[axis])
                        || normal != null && !Double.isFinite(normal[axis])) {
                    throw new IllegalArgumentException("Non-finite render vertex/normal");
                }
                data[size + axis] = point[axis];
                data[size + 3 + axis] = normal == null ? 0 : normal[axis];
            }
            size += 6;
            return this;
        }

        public Builder line(double[] start, double[] end) {
            return vertex(start, null).vertex(end, null);
        }

        public Builder triangle(double[] a, double[] b, double[] c, double[] normal) {
            return vertex(a, normal).vertex(b, normal).vertex(c, normal);
        }

        /**
         * Call with the vertexCount() captured before adding the segment's vertices; the range
         * ends at the current count.
         */
        public Builder segment(int firstVertex, int index, String kind) {
            segments.add(new Segment(firstVertex, vertexCount() - firstVertex, index, kind));
            return this;
        }

        public RenderGeometry build() {
            // Vertices per primitive; build rejects a count that leaves a partial triangle or
            // line.
            int primitive = topology == Topology.TRIANGLES ? 3 : topology == Topology.LINES ? 2 : 1;
            if (vertexCount() % primitive != 0) {
                throw new IllegalStateException("Incomplete " + topology);
            }
            return new RenderGeometry(topology, Arrays.copyOf(data, size), segments);
        }
    }
}
