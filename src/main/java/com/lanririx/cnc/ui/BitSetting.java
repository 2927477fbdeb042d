/*
 * Holds one user-defined cutting tool: its identity strings, geometry, flute data and feed rate,
 * plus a lazily built VBitProfile. vBitProfile() builds the profile on its first call from
 * angleDeg, tipDiameterMm and tipShape. Each setter of those three fields clears the cache, so the
 * next call rebuilds it. The tip diameter gets a starting value from
 * VBitProfile.initialTipDiameter when the type becomes V_BIT, either in the constructor or through
 * setType.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.voxels.VBitProfile;

import java.util.Objects;

/**
 * User-managed bit/tool definition. The tip diameter is initialised only when type is V_BIT.
 */
public class BitSetting {
    private String label;
    private String makerName;
    private String productId;
    private SimulationSettings.ToolType type;
    private double diameter;
    private double angleDeg;
    private double tipDiameterMm;
    /**
     * Built on demand by vBitProfile() and reset to null whenever the angle, tip diameter or tip
     * shape changes; other setters leave it alone because the profile reads only those three
     * fields.
     */
    private VBitProfile cachedVBitProfile;
    private VBitProfile.TipShape tipShape = VBitProfile.TipShape.SPHERICAL;
    private double fluteLength;
    /**
     * Neither constructor sets this, so it stays 0 until setFluteCount is called.
     */
    private int fluteCount;
    private double safeLengthAboveFlute;
    private double recommendedCuttingSpeedMmPerMin;

    public BitSetting(String label, SimulationSettings.ToolType type,
                     double diameter, double angleDeg, double fluteLength,
                     double safeLengthAboveFlute, double recommendedCuttingSpeedMmPerMin,
                     String makerName, String productId) {
        this.label = label;
        this.type = type;
        this.diameter = diameter;
        this.angleDeg = angleDeg;
        this.tipDiameterMm = type == SimulationSettings.ToolType.V_BIT
                ? VBitProfile.initialTipDiameter(diameter) : 0;
        this.fluteLength = fluteLength;
        this.safeLengthAboveFlute = safeLengthAboveFlute;
        this.recommendedCuttingSpeedMmPerMin = recommendedCuttingSpeedMmPerMin;
        this.makerName = makerName;
        this.productId = productId;
    }

    public BitSetting(String label, SimulationSettings.ToolType type,
                     double diameter, double angleDeg, double fluteLength) {
        // Defaults are no safe length above the flute, a recommended speed of 1000 mm/min, and
        // empty maker and product strings.
        this(label, type, diameter, angleDeg, fluteLength, 0, 1000, "", "");
    }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getMakerName() { return makerName; }
    public void setMakerName(String makerName) { this.makerName = makerName; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public SimulationSettings.ToolType getType() { return type; }
    public void setType(SimulationSettings.ToolType type) {
        this.type = type;
        // Fills in a tip only when none is set yet, so switching from V_BIT to another type and
        // back keeps the earlier tip value; leaving V_BIT does not clear it.
        if (type == SimulationSettings.ToolType.V_BIT && tipDiameterMm <= 0) {
            tipDiameterMm = VBitProfile.initialTipDiameter(diameter);
        }
    }
    public double getDiameter() { return diameter; }
    public void setDiameter(double diameter) { this.diameter = diameter; }
    public double getAngleDeg() { return angleDeg; }
    public void setAngleDeg(double angleDeg) { this.angleDeg = angleDeg; cachedVBitProfile = null; }
    public double getTipDiameterMm() { return tipDiameterMm; }
    public void setTipDiameterMm(double tipDiameterMm) {
        // Accepts values in (0, diameter]: with a 6 mm diameter, 6 is kept, while 0, 6.1, NaN or
        // infinity throw and leave the old tip and cache untouched.
        if (!Double.isFinite(tipDiameterMm) || tipDiameterMm <= 0 || tipDiameterMm > diameter) {
            throw new IllegalArgumentException(
                    "Tip diameter must be positive and no larger than flute diameter");
        }
        this.tipDiameterMm = tipDiameterMm;
        cachedVBitProfile = null;
    }
    public VBitProfile.TipShape getTipShape() { return tipShape; }
    public void setTipShape(VBitProfile.TipShape tipShape) {
        // A null shape throws NullPointerException before the field or the cache changes.
        this.tipShape = Objects.requireNonNull(tipShape);
        cachedVBitProfile = null;
    }
    public VBitProfile vBitProfile() {
        if (cachedVBitProfile == null) {
            cachedVBitProfile = new VBitProfile(angleDeg, tipDiameterMm, tipShape);
        }
        return cachedVBitProfile;
    }
    public int getFluteCount() { return fluteCount; }
    public void setFluteCount(int fluteCount) {
        // Zero is allowed and matches the default.
        if (fluteCount < 0) {
            throw new IllegalArgumentException("Flute count must not be negative");
        }
        this.fluteCount = fluteCount;
    }
    public double getFluteLength() { return fluteLength; }
    public void setFluteLength(double fluteLength) { this.fluteLength = fluteLength; }
    public double getSafeLengthAboveFlute() { return safeLengthAboveFlute; }
    public void setSafeLengthAboveFlute(double safeLengthAboveFlute) { this.safeLengthAboveFlute = safeLengthAboveFlute; }
    public double getRecommendedCuttingSpeedMmPerMin() { return recommendedCuttingSpeedMmPerMin; }
    public void setRecommendedCuttingSpeedMmPerMin(double recommendedCuttingSpeedMmPerMin) {
        this.recommendedCuttingSpeedMmPerMin = recommendedCuttingSpeedMmPerMin;
    }
}
