/*
 * Reads an STL file into an StlModel by first sniffing its opening bytes to pick the binary or
 * ASCII parser, then passing each parsed triangle (a normal and three vertices) to the model. load
 * owns the stream: it marks it, lets isLikelyBinary read up to 84 bytes, and resets it so
 * whichever parser runs starts at byte zero. Both parsers throw when the file yields no triangles,
 * so a returned model always has at least one.
 */
package com.lanririx.cnc.stl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Loads STL models in either ASCII or binary form.
 */
public class StlLoader {

    /**
     * Fixed header length of binary STL; the 4-byte triangle count that follows it makes up the 84
     * bytes that sniffing reads.
     */
    private static final int BINARY_HEADER_BYTES = 80;
    /**
     * Each binary record holds twelve 4-byte floats (normal, then three vertices, 48 bytes)
     * followed by a 2-byte attribute count.
     */
    private static final int BYTES_PER_TRIANGLE = 50;

    public StlModel load(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("File is required");
        }
        if (!file.exists()) {
            throw new IOException("File not found: " + file.getAbsolutePath());
        }
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // The mark limit must cover the 84 bytes isLikelyBinary may consume, otherwise the
            // reset below would fail.
            in.mark(BINARY_HEADER_BYTES + 4);
            boolean binary = isLikelyBinary(in);
            in.reset();
            return binary ? loadBinary(in) : loadAscii(in);
        }
    }

    /**
     * A binary header may also begin with "solid", so that prefix alone does not mean ASCII. For
     * example, a full 84-byte read starting "solid part" with no "facet" in it is treated as
     * binary, while a file shorter than 6 bytes goes to the ASCII parser, which then rejects it
     * for having no triangles.
     */
    private boolean isLikelyBinary(BufferedInputStream in) throws IOException {
        byte[] header = new byte[BINARY_HEADER_BYTES + 4];
        int read = in.read(header);
        if (read < 6) {
            return false;
        }
        String start = new String(header, 0, Math.min(read, 5), StandardCharsets.US_ASCII)
                .toLowerCase(Locale.ROOT);
        if (start.startsWith("solid")) {
            // ASCII is chosen when the sniff read returned fewer than 84 bytes or when those bytes
            // contain "facet".
            return read == header.length && !hasAsciiFacet(header);
        }
        return true;
    }

    private boolean hasAsciiFacet(byte[] header) {
        String s = new String(header, StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT);
        return s.contains("facet");
    }

    private StlModel loadBinary(BufferedInputStream in) throws IOException {
        StlModel model = new StlModel();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[BINARY_HEADER_BYTES];
        data.readFully(header);
        // The count is stored little-endian but DataInputStream reads big-endian, so the bytes are
        // reversed and then widened as unsigned, which keeps counts above Integer.MAX_VALUE from
        // turning negative.
        long triCountUnsigned = Integer.toUnsignedLong(Integer.reverseBytes(data.readInt()));
        byte[] triBytes = new byte[BYTES_PER_TRIANGLE];
        // One little-endian buffer is reused for every record; rewind returns its position to 0
        // before each record is decoded.
        ByteBuffer buffer = ByteBuffer.wrap(triBytes).order(ByteOrder.LITTLE_ENDIAN);

        for (long i = 0; i < triCountUnsigned; i++) {
            int bytesRead = data.read(triBytes);
            if (bytesRead < BYTES_PER_TRIANGLE) {
                throw new IOException("Unexpected end of file while reading triangle " + i);
            }
            buffer.rewind();
            float nx = buffer.getFloat();
            float ny = buffer.getFloat();
            float nz = buffer.getFloat();
            float[] normal = {nx, ny, nz};
            float[] v1 = {buffer.getFloat(), buffer.getFloat(), buffer.getFloat()};
            float[] v2 = {buffer.getFloat(), buffer.getFloat(), buffer.getFloat()};
            float[] v3 = {buffer.getFloat(), buffer.getFloat(), buffer.getFloat()};
            model.addTriangle(normal, v1, v2, v3);
            // attribute byte count ignored
            buffer.getShort();
        }
        // A header count of zero ends here with an exception rather than returning an empty model.
        if (model.triangleCount() == 0) {
            throw new IOException("No triangles found in STL");
        }
        return model;
    }

    private StlModel loadAscii(BufferedInputStream in) throws IOException {
        StlModel model = new StlModel();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            String line;
            // normal also marks whether a facet is open: it is set by "facet normal" and cleared
            // after "endfacet". Each vertex line stores a freshly parsed array, so arrays already
            // handed to addTriangle are never overwritten.
            float[] normal = null;
            float[][] vertices = new float[3][];
            int vertexIndex = 0;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines beginning with anything else, such as the solid, loop and endsolid lines,
                // are skipped without checks.
                if (line.startsWith("facet normal")) {
                    normal = parseNormal(line);
                    vertexIndex = 0;
                } else if (line.startsWith("vertex")) {
                    if (vertexIndex >= 3) {
                        throw new IOException("Too many vertices for a facet");
                    }
                    vertices[vertexIndex++] = parseVertex(line);
                } else if (line.startsWith("endfacet")) {
                    // A facet is accepted only with a preceding normal and exactly three vertices;
                    // the fourth-vertex case was already rejected above.
                    if (normal == null || vertexIndex != 3) {
                        throw new IOException("Incomplete facet encountered");
                    }
                    model.addTriangle(normal, vertices[0], vertices[1], vertices[2]);
                    normal = null;
                }
            }
        }
        if (model.triangleCount() == 0) {
            throw new IOException("No triangles found in STL");
        }
        return model;
    }

    private float[] parseNormal(String line) throws IOException {
        // line format: 'facet normal nx ny nz'
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // facet
        tok.nextToken(); // normal
        return new float[]{parseFloat(tok), parseFloat(tok), parseFloat(tok)};
    }

    private float[] parseVertex(String line) throws IOException {
        // line format: 'vertex x y z'
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken(); // vertex
        return new float[]{parseFloat(tok), parseFloat(tok), parseFloat(tok)};
    }

    /**
     * A missing token and unparsable text both become IOException, so callers see a single failure
     * type for malformed lines.
     */
    private float parseFloat(StringTokenizer tok) throws IOException {
        if (!tok.hasMoreTokens()) {
            throw new IOException("Expected numeric value");
        }
        try {
            return Float.parseFloat(tok.nextToken());
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid numeric value", ex);
        }
    }
}
