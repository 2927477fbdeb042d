/*
 * Keeps one packed ARGB int per vertex and writes them as four RGBA floats each in 0..1, flipping
 * the buffer afterwards for reading.
 */
package com.lanririx.cnc.ui.rendering.geometry;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.util.List;

/** Optional retained-mode vertex colours. */
public final class VertexColors {
    private final int[] colors;

    public VertexColors(List<Color> colors) {
        this.colors = colors.stream().mapToInt(Color::getRGB).toArray();
    }

    public int size() { return colors.length; }
    /**
     * The true flag keeps the stored alpha.
     */
    public Color color(int vertex) { return new Color(colors[vertex], true); }
    public void write(FloatBuffer target) {
        for (int color : colors) {
            // ARGB is reordered to R, G, B, A; e.g. 0x80FF0000 writes 1, 0, 0 and about 0.502.
            target.put(((color >>> 16) & 0xff) / 255.0f)
                    .put(((color >>> 8) & 0xff) / 255.0f)
                    .put((color & 0xff) / 255.0f)
                    .put(((color >>> 24) & 0xff) / 255.0f);
        }
        target.flip();
    }
}
