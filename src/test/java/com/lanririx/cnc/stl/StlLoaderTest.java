/*
 * Loads an ASCII and a binary STL file through StlLoader and checks the model it fills.
 */
package com.lanririx.cnc.stl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StlLoaderTest {
    /**
     * A fresh folder is made for each test, so the two written files, part.stl and part-bin.stl,
     * never meet and nothing is left behind.
     */
    @TempDir
    Path dir;

    @Test
    void loadsAsciiTrianglesAndBounds() throws Exception {
        // The second facet stretches the bounds past the first one on two axes: its vertex 0 0 -2
        // lowers the minimum Z, and its vertex 10 5 7 raises the maximum Z.
        Path file = Files.writeString(dir.resolve("part.stl"), """
                solid part
                facet normal 0 0 1
                 outer loop
                  vertex 0 0 0
                  vertex 10 0 0
                  vertex 0 5 0
                 endloop
                endfacet
                facet normal 0 0 1
                 outer loop
                  vertex 0 0 -2
                  vertex 10 5 7
                  vertex 0 5 0
                 endloop
                endfacet
                endsolid part
                """);
        StlModel model = new StlLoader().load(file.toFile());
        assertEquals(2, model.triangleCount());
        // Two triangles give six vertices even though 0 5 0 appears in both facets, so vertices
        // are kept per triangle and not merged.
        assertEquals(6, model.getVertices().size());
        // Bounds are taken axis by axis over every vertex: X min 0, Y min 0 and Z min -2 come from
        // different vertices.
        assertArrayEquals(new float[] {0, 0, -2}, model.getMinBounds());
        assertArrayEquals(new float[] {10, 5, 7}, model.getMaxBounds());
    }

    @Test
    void loadsBinaryTriangles() throws Exception {
        // Binary STL layout: an 80-byte header, a little-endian 4-byte triangle count, then 50
        // bytes per triangle, which are twelve 4-byte floats and a 2-byte attribute count.
        ByteBuffer buffer = ByteBuffer.allocate(84 + 50).order(ByteOrder.LITTLE_ENDIAN);
        // The header is skipped and left as zero bytes, since only the count and the triangles
        // matter to the loader.
        buffer.position(80);
        buffer.putInt(1);
        // The first three floats are the normal 0 0 1, and the next nine are the vertices 1 2 3, 4
        // 2 3 and 1 6 9.
        for (float value : new float[] {0, 0, 1, 1, 2, 3, 4, 2, 3, 1, 6, 9}) buffer.putFloat(value);
        buffer.putShort((short) 0);
        Path file = Files.write(dir.resolve("part-bin.stl"), buffer.array());
        StlModel model = new StlLoader().load(file.toFile());
        assertEquals(1, model.triangleCount());
        assertArrayEquals(new float[] {0, 0, 1}, model.getNormals().get(0));
        // The minimum is 1 2 3 and not 0 0 1, so the normal read first is kept apart and never
        // counted in the bounds.
        assertArrayEquals(new float[] {1, 2, 3}, model.getMinBounds());
        assertArrayEquals(new float[] {4, 6, 9}, model.getMaxBounds());
    }

    @Test
    void refusesFileWithoutTriangles() throws Exception {
        Path file = Files.writeString(dir.resolve("empty.stl"), "solid empty\nendsolid empty\n");
        // A solid with no facets is refused with an IOException rather than returned as an empty
        // model.
        assertThrows(IOException.class, () -> new StlLoader().load(file.toFile()));
    }
}
