/*
 * Defines four fixed axis remappings and applies them to three-component vectors. Each constant
 * stores a display label and, for the new X, Y and Z, which source component to copy; apply reads
 * the first three entries and builds a fresh array through pick. Every preset is either the
 * identity or a swap of two axes, so applying the same preset twice returns the original vector.
 */
package com.lanririx.cnc.ui;

/**
 * Preset axis permutations for re-orienting an STL before strategy processing.
 * Each preset picks, for every new world axis, one of the source axes (X, Y, Z).
 */
public enum AxisPermutationPreset {
    IDENTITY("Identity (X→X, Y→Y, Z→Z)",       Axis.X, Axis.Y, Axis.Z),
    /**
     * Example: SWAP_YZ maps (1, 2, 3) to (1, 3, 2).
     */
    SWAP_YZ("Swap Y/Z (X→X, Y→Z, Z→Y)",         Axis.X, Axis.Z, Axis.Y),
    SWAP_XY("Swap X/Y (X→Y, Y→X, Z→Z)",         Axis.Y, Axis.X, Axis.Z),
    SWAP_XZ("Swap X/Z (X→Z, Y→Y, Z→X)",         Axis.Z, Axis.Y, Axis.X),
    ;

    private final String label;
    /** Source axis used for the new X, Y and Z components. */
    private final Axis mapX, mapY, mapZ;

    public enum Axis { X, Y, Z }

    AxisPermutationPreset(String label, Axis mapX, Axis mapY, Axis mapZ) {
        this.label = label;
        this.mapX = mapX;
        this.mapY = mapY;
        this.mapZ = mapZ;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns a new array and never modifies v. Null or fewer than three entries gives the zero
     * vector, and entries past index 2 are dropped, so (1, 2, 3, 4) under SWAP_XY becomes (2, 1,
     * 3).
     */
    public double[] apply(double[] v) {
        if(v == null || v.length < 3) {
            return new double[]{0, 0, 0};
        }

        double x = v[0];
        double y = v[1];
        double z = v[2];

        return new double[]{pick(mapX, x, y, z), pick(mapY, x, y, z), pick(mapZ, x, y, z)};
    }

    /**
     * Same mapping for floats. pick widens each value to double and the result is cast back, which
     * is exact because every float is representable as a double.
     */
    public float[] apply(float[] v) {
        if(v == null || v.length < 3) {
            return new float[]{0, 0, 0};
        }

        float x = v[0];
        float y = v[1];
        float z = v[2];

        return new float[]{
                (float)pick(mapX, x, y, z),
                (float)pick(mapY, x, y, z),
                (float)pick(mapZ, x, y, z)
        };
    }

    private double pick(Axis a, double x, double y, double z) {
        // The switch expression covers every Axis constant, so it needs no default branch; adding
        // a constant makes it fail to compile until the new case is handled.
        return switch(a) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }
}
