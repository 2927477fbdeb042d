/*
 * Holds three margins in millimetres: one radial margin and separate head and tail margins, which
 * default to 1, 5 and 5. The setters store values without checks.
 */
package com.lanririx.cnc.ui;

public final class StockFitSettings {
    private double radialMarginMm = 1.0;
    private double headMarginMm = 5.0;
    private double tailMarginMm = 5.0;

    public StockFitSettings() {
    }

    /**
     * The source must be non-null, and all three margins are copied; copyFrom does the same on an
     * existing instance.
     */
    public StockFitSettings(StockFitSettings source) {
        this.radialMarginMm = source.radialMarginMm;
        this.headMarginMm = source.headMarginMm;
        this.tailMarginMm = source.tailMarginMm;
    }

    public double getRadialMarginMm() {
        return radialMarginMm;
    }

    public void setRadialMarginMm(double value) {
        this.radialMarginMm = value;
    }

    public double getHeadMarginMm() {
        return headMarginMm;
    }

    public void setHeadMarginMm(double value) {
        this.headMarginMm = value;
    }

    public double getTailMarginMm() {
        return tailMarginMm;
    }

    public void setTailMarginMm(double value) {
        this.tailMarginMm = value;
    }

    /**
     * Overwrites this instance in place, so every holder of the reference sees the new margins.
     */
    public void copyFrom(StockFitSettings source) {
        this.radialMarginMm = source.radialMarginMm;
        this.headMarginMm = source.headMarginMm;
        this.tailMarginMm = source.tailMarginMm;
    }
}
