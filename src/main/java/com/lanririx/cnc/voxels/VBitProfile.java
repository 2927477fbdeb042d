/*
 * Describes a V-bit cross-section as a radius-versus-height curve measured up from the tip. The
 * tip is either a flat disk or a sphere tangent to the cone sides, and a straight cone continues
 * above it. The constructor derives the slope and join point once, and radiusAtHeight,
 * heightAtRadius and distanceToTipArc all read those fields.
 */
package com.lanririx.cnc.voxels;

/** Rotational radius and height profile for a V-bit tip. */
public final class VBitProfile {
    public static final double DEFAULT_TIP_DIAMETER_MM = 0.15;

    public enum TipShape {
        FLAT("Flat circular tip"),
        SPHERICAL("Spherical tip (legacy)");

        private final String label;
        TipShape(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    private final TipShape shape;
    private final double sphereRadius;
    private final double slope;
    private final double shift;
    private final double joinRadius;
    private final double joinHeight;

    public VBitProfile(double angleDeg, double tipDiameterMm) {
        // Defaults to the spherical tip.
        this(angleDeg, tipDiameterMm, TipShape.SPHERICAL);
    }

    public VBitProfile(double angleDeg, double tipDiameterMm, TipShape shape) {
        if (shape == null) throw new IllegalArgumentException("A V-bit tip shape is required");
        this.shape = shape;
        if (!Double.isFinite(angleDeg) || angleDeg <= 0.0 || angleDeg >= 180.0 || !Double.isFinite(tipDiameterMm) || tipDiameterMm <= 0.0) {
            throw new IllegalArgumentException("V-bit requires an angle between 0 and 180 and a positive finite tip diameter");
        }
        // angleDeg is the full included angle, and slope is the radius gained per unit of height;
        // e.g. 90 degrees give slope 1.
        double half = Math.toRadians(angleDeg) / 2.0;
        sphereRadius = tipDiameterMm / 2.0;
        slope = Math.tan(half);
        // shift places the cone line radius = (height + shift) * slope so it meets the tip: a flat
        // tip gets the tip radius at height 0, and a sphere is met tangentially at joinHeight.
        // E.g. 90 degrees with a 0.15 tip give a flat shift of 0.075; a spherical tip gives a
        // shift of about 0.031 and joins at height about 0.022, radius about 0.053.
        shift = shape == TipShape.FLAT ? sphereRadius / slope : sphereRadius * ((1.0 / Math.sin(half)) - 1.0);
        joinRadius = shape == TipShape.FLAT ? sphereRadius : sphereRadius * Math.cos(half);
        joinHeight = shape == TipShape.FLAT ? 0.0 : sphereRadius * (1.0 - Math.sin(half));
    }

    public static double initialTipDiameter(double toolDiameterMm) {
        // Caps the default tip diameter at the tool diameter; e.g. a 0.1 tool gives 0.1.
        return Math.min(DEFAULT_TIP_DIAMETER_MM, toolDiameterMm);
    }

    public TipShape tipShape() { return shape; }
    public double sphereRadiusMm() { return sphereRadius; }
    public double joinRadiusMm() { return joinRadius; }
    public double joinHeightMm() { return joinHeight; }

    /**
     * A flat tip starts at the tip radius at height 0 and gives 0 below it; a spherical tip
     * follows the sphere arc up to joinHeight and the cone above. E.g. 90 degrees, a 0.15 tip and
     * height 1 give 1.075 flat and about 1.031 spherical.
     */
    public double radiusAtHeight(double height) {
        if (shape == TipShape.FLAT) return height < 0.0 ? 0.0 : sphereRadius + height * slope;
        if (height <= 0.0) return 0.0;
        return height < joinHeight
                ? Math.sqrt(Math.max(0.0, height * (2.0 * sphereRadius - height)))
                : (height + shift) * slope;
    }

    /**
     * Inverse of radiusAtHeight, where a flat tip maps any radius up to the tip radius to height
     * 0. The sphere branch equals R - sqrt(R² - r²), written so that no two nearly equal numbers
     * are subtracted.
     */
    public double heightAtRadius(double radius) {
        if (shape == TipShape.FLAT) return Math.max(0.0, (radius - sphereRadius) / slope);
        if (radius <= 0.0) return 0.0;
        return radius < joinRadius
                ? radius * radius / (sphereRadius + Math.sqrt(Math.max(0.0, sphereRadius * sphereRadius - radius * radius)))
                : radius / slope - shift;
    }

    public double distanceToTipArc(double rho, double height) {
        // Distance in the profile plane from (rho, height) to the flat disk, or to the nearest
        // sphere-arc point, whose angle from the downward axis is clamped between 0 and the join
        // angle.
        if (shape == TipShape.FLAT) return Math.hypot(Math.max(0.0, rho - sphereRadius), height);
        double phi = Math.max(0.0, Math.min(Math.atan2(joinRadius, sphereRadius - joinHeight), Math.atan2(rho, sphereRadius - height)));
        return Math.hypot(rho - sphereRadius * Math.sin(phi), height - sphereRadius * (1.0 - Math.cos(phi)));
    }
}
