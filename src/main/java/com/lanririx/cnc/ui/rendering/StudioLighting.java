/*
 * Computes a brightness from an ambient term plus weighted key and fill lights, and emits the same
 * constants and formula as a GLSL stockLight function.
 */
package com.lanririx.cnc.ui.rendering;

import java.util.Locale;

/// Fixed key/fill studio lighting, available in Java and as a GLSL function.
public final class StudioLighting {
    private static final double AMBIENT = 0.25D;
    private static final double KEY_STRENGTH = 0.55D;
    private static final double FILL_STRENGTH = 0.20D;
    private static final double KEY_X = -0.5D;
    private static final double KEY_Y = 0.65D;
    private static final double KEY_Z = 0.75D;
    private static final double FILL_X = 0.65D;
    private static final double FILL_Y = -0.35D;
    private static final double FILL_Z = 0.65D;
    private static final double KEY_LENGTH =
        Math.sqrt(KEY_X * KEY_X + KEY_Y * KEY_Y + KEY_Z * KEY_Z);
    private static final double FILL_LENGTH =
        Math.sqrt(FILL_X * FILL_X + FILL_Y * FILL_Y + FILL_Z * FILL_Z);

    private StudioLighting() {
    }

    /// Returns the light intensity, capped at 1, for the supplied direction.
    public static double intensity(double x, double y, double z) {
        // Dividing each dot product by both lengths turns it into a cosine, and a near-zero vector
        // gets ambient only. Example: (0,0,1) gives key 0.675 and fill 0.661, so 0.25 + 0.371 +
        // 0.132 ≈ 0.753.
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length <= 1e-9) {
            return AMBIENT;
        }
        double key = Math.max(0,
            (x * KEY_X + y * KEY_Y + z * KEY_Z) / (length * KEY_LENGTH));
        double fill = Math.max(0,
            (x * FILL_X + y * FILL_Y + z * FILL_Z) / (length * FILL_LENGTH));
        return Math.min(1, AMBIENT + KEY_STRENGTH * key + FILL_STRENGTH * fill);
    }

    static String glslFunction() {
        // Locale.ROOT keeps a period as the decimal separator, which GLSL needs. Unlike intensity,
        // the GLSL version neither normalizes n nor guards a zero length, so callers must pass a
        // unit normal.
        return String.format(Locale.ROOT,
            "float stockLight(vec3 n) { return clamp(%.8f+%.8f*max(0.0,dot(n,normalize(vec3(%.8f,%.8f,%.8f))))"
                + "+%.8f*max(0.0,dot(n,normalize(vec3(%.8f,%.8f,%.8f)))),0.0,1.0); }\n",
            AMBIENT, KEY_STRENGTH, KEY_X, KEY_Y, KEY_Z,
            FILL_STRENGTH, FILL_X, FILL_Y, FILL_Z);
    }
}
