/*
 * Writes and reads a binary sidecar file next to an image, holding a height-map grid at full
 * double precision. The layout is: the magic string written with writeUTF, the x and y counts as
 * ints, then minX, minY, resolution and angle as doubles, then the Z values row by row with y in
 * the outer loop. read checks the magic, reads the same fields in the same order and wraps them in
 * DebugData, whose zAt indexes y·width + x. The write and read orders must stay in step.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.geom.HeightMap;
import com.lanririx.cnc.ui.SettingsStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Save/load custom debug sidecar files for heightmap verification.
 *
 * <p>The sidecar sits next to the image file and carries the full
 * floating-point Z data.</p>
 */
public final class HeightMapDebugFileCodec {

    public static final String SIDECAR_EXTENSION = ".hmapdbg";

    private static final String MAGIC = "HMAPDBG1";

    private HeightMapDebugFileCodec() {
    }

    /**
     * Creates the debug folder under the settings folder if it is missing, on every call.
     */
    public static Path getDebugDirectoryPath() throws IOException {
        Path folder = SettingsStore.getSettingsFolderPath().resolve("debug");
        Files.createDirectories(folder);
        return folder;
    }

    /**
     * Appends the extension to the whole file name. For example, scan.png becomes scan.png.hmapdbg
     * in the same directory.
     */
    public static Path sidecarPath(Path imagePath) {
        if (imagePath == null) {
            throw new IllegalArgumentException("imagePath must not be null");
        }
        Path name = imagePath.getFileName();
        if (name == null) {
            throw new IllegalArgumentException("imagePath must include a file name");
        }
        return imagePath.resolveSibling(name.toString() + SIDECAR_EXTENSION);
    }

    public static void write(Path imagePath, HeightMap map, double angleDeg) throws IOException {
        if (imagePath == null || map == null) {
            throw new IllegalArgumentException("imagePath and map must not be null");
        }
        Path sidecar = sidecarPath(imagePath);
        // With default options, Files.newOutputStream creates the sidecar or truncates an existing
        // one.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(sidecar)))) {
            out.writeUTF(MAGIC);
            out.writeInt(map.xCount());
            out.writeInt(map.yCount());
            out.writeDouble(map.getMinX());
            out.writeDouble(map.getMinY());
            out.writeDouble(map.getResolution());
            out.writeDouble(angleDeg);
            for (int y = 0; y < map.yCount(); y++) {
                for (int x = 0; x < map.xCount(); x++) {
                    out.writeDouble(map.maxZAt(x, y));
                }
            }
        }
    }

    public static DebugData read(Path imagePath) throws IOException {
        if (imagePath == null) {
            throw new IllegalArgumentException("imagePath must not be null");
        }
        Path sidecar = sidecarPath(imagePath);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(sidecar)))) {
            String magic = in.readUTF();
            // A wrong header is rejected before any dimensions are trusted.
            if (!MAGIC.equals(magic)) {
                throw new IOException("Invalid heightmap debug sidecar format.");
            }
            int width = in.readInt();
            int height = in.readInt();
            double minX = in.readDouble();
            double minY = in.readDouble();
            double resolution = in.readDouble();
            double angleDeg = in.readDouble();
            // A negative product gives an empty array. A file shorter than the declared grid ends
            // in an EOFException from readDouble.
            double[] z = new double[Math.max(0, width * height)];
            for (int i = 0; i < z.length; i++) {
                z[i] = in.readDouble();
            }
            return new DebugData(width, height, minX, minY, resolution, angleDeg, z);
        }
    }

    public static final class DebugData {
        private final int width;
        private final int height;
        private final double minX;
        private final double minY;
        private final double resolution;
        private final double angleDeg;
        private final double[] z;

        private DebugData(int width,
                          int height,
                          double minX,
                          double minY,
                          double resolution,
                          double angleDeg,
                          double[] z) {
            this.width = width;
            this.height = height;
            this.minX = minX;
            this.minY = minY;
            this.resolution = resolution;
            this.angleDeg = angleDeg;
            // A null array is replaced by an empty one so that zAt can always index it.
            this.z = z == null ? new double[0] : z;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public double minX() {
            return minX;
        }

        public double minY() {
            return minY;
        }

        public double resolution() {
            return resolution;
        }

        public double angleDeg() {
            return angleDeg;
        }

        /**
         * Out-of-range coordinates return NaN instead of throwing. The second check covers an
         * array shorter than width·height.
         */
        public double zAt(int x, int y) {
            if (x < 0 || y < 0 || x >= width || y >= height) {
                return Double.NaN;
            }
            int idx = y * width + x;
            if (idx < 0 || idx >= z.length) {
                return Double.NaN;
            }
            return z[idx];
        }
    }
}
