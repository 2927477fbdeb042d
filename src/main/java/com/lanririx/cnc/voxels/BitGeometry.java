/*
 * Describes a cutting bit's shape and answers the two profile questions the removal code asks: how
 * wide the cutter is at a given height above its tip, and how high the profile sits at a given
 * radius. The three constructors chain into the last one. The five-argument form picks an initial
 * tip diameter for V-bits, and the six-argument form defaults the tip shape to SPHERICAL. The last
 * constructor validates the V-bit inputs and builds the VBitProfile that all V-bit queries are
 * delegated to.
 */
package com.lanririx.cnc.voxels;

public class BitGeometry {

    public enum Type {
        BALL_NOSE,
        FLAT_END,
        V_BIT
    }

    private final Type type;
    private final double diameterMm;
    private final double angleDeg;
    private final double fluteLengthMm;
    private final double cuttingDepthMm;
    private final double tipDiameterMm;
    private final VBitProfile vBitProfile;

    public BitGeometry(Type type, double diameterMm, double angleDeg, double fluteLengthMm,
                       double cuttingDepthMm) {
        this(type, diameterMm, angleDeg, fluteLengthMm, cuttingDepthMm,
                type == Type.V_BIT ? VBitProfile.initialTipDiameter(diameterMm) : 0.0);
    }

    public BitGeometry(Type type, double diameterMm, double angleDeg, double fluteLengthMm,
                       double cuttingDepthMm, double tipDiameterMm) {
        this(type, diameterMm, angleDeg, fluteLengthMm, cuttingDepthMm, tipDiameterMm,
                VBitProfile.TipShape.SPHERICAL);
    }

    public BitGeometry(Type type, double diameterMm, double angleDeg, double fluteLengthMm,
                       double cuttingDepthMm, double tipDiameterMm,
                       VBitProfile.TipShape tipShape) {
        // For V-bits, the check rejects a tip diameter that is NaN, infinite or not positive, a
        // non-finite diameter, and a tip wider than the diameter. For example, diameter 6 with tip
        // 7 throws. Other types skip the check entirely.
        if (type == Type.V_BIT && (!Double.isFinite(tipDiameterMm)
                || tipDiameterMm <= 0.0 || !Double.isFinite(diameterMm)
                || tipDiameterMm > diameterMm)) {
            throw new IllegalArgumentException(
                    "V-bit tip diameter must be positive and fit inside the flute");
        }
        // Non-V types always store a tip diameter of 0 and a null profile, whatever was passed in.
        this.tipDiameterMm = type == Type.V_BIT ? tipDiameterMm : 0.0;
        this.vBitProfile = type == Type.V_BIT
                ? new VBitProfile(angleDeg, tipDiameterMm, tipShape) : null;
        this.type = type;
        this.diameterMm = diameterMm;
        this.angleDeg = angleDeg;
        this.fluteLengthMm = fluteLengthMm;
        this.cuttingDepthMm = cuttingDepthMm;
    }

    public Type getType() { return type; }
    public double getDiameterMm() { return diameterMm; }
    public double getAngleDeg() { return angleDeg; }
    public double getFluteLengthMm() { return fluteLengthMm; }
    public double getCuttingDepthMm() { return cuttingDepthMm; }

    public double getMaxRadiusMm() { return diameterMm * 0.5; }

    /**
     * Ball-nose bits report half the diameter. Flat-end bits report 0, because their stored tip
     * diameter is forced to 0.
     */
    public double getTipRadiusMm() {
        return type == Type.BALL_NOSE ? getMaxRadiusMm() : tipDiameterMm / 2.0;
    }

    public double getTipDiameterMm() { return tipDiameterMm; }
    public VBitProfile.TipShape getTipShape() {
        return vBitProfile == null ? VBitProfile.TipShape.SPHERICAL
                : vBitProfile.tipShape();
    }
    public VBitProfile getVBitProfile() { return vBitProfile; }

    /**
     * Height is measured up from the tip. A ball nose is a circle of radius R whose centre sits R
     * above the tip, so r = sqrt(h(2R-h)); with R=3 and h=1 this gives sqrt(5), about 2.24.
     * Negative heights clamp to 0, and V-bit radii are capped at R.
     */
    public double radiusAtHeight(double height) {
        double maxR = getMaxRadiusMm();
        return switch (type) {
            case BALL_NOSE -> height >= maxR
                    ? maxR
                    : Math.sqrt(Math.max(0.0, height * (2.0 * maxR - height)));
            case FLAT_END -> maxR;
            case V_BIT -> Math.min(maxR, vBitProfile.radiusAtHeight(height));
        };
    }

    /**
     * Inverse of radiusAtHeight: a ball nose gives R - sqrt(R²-r²), so r=R=3 gives 3. A radius
     * beyond R also gives R, because of the max(0, …) clamp. Flat ends are always 0.
     */
    public double profileHeight(double radius) {
        return switch (type) {
            case BALL_NOSE -> getMaxRadiusMm()
                    - Math.sqrt(Math.max(0.0,
                    getMaxRadiusMm() * getMaxRadiusMm() - radius * radius));
            case FLAT_END -> 0.0;
            case V_BIT -> vBitProfile.heightAtRadius(radius);
        };
    }

    /**
     * Height at which the profile reaches full width: R for a ball nose, 0 for a flat end, and
     * whatever VBitProfile reports for a V-bit.
     */
    public double bodyStartHeight() {
        return profileHeight(getMaxRadiusMm());
    }

    public double getAngleRad() {
        return Math.toRadians(angleDeg);
    }
}
