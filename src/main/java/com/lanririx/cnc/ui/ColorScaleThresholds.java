/*
 * Stores three millimetre thresholds for a colour scale and keeps them ordered. The constructor
 * and update both end in normalize, so after either call 0 ≤ green ≤ blue ≤ yellow holds.
 */
package com.lanririx.cnc.ui;

public class ColorScaleThresholds {

    public static final double DEFAULT_GREEN_MAX_MM = 0.1;
    public static final double DEFAULT_BLUE_MAX_MM = 0.5;
    public static final double DEFAULT_YELLOW_MIN_MM = 1.0;

    private double greenMaxMm;
    private double blueMaxMm;
    private double yellowMinMm;

    public ColorScaleThresholds() {
        this(DEFAULT_GREEN_MAX_MM, DEFAULT_BLUE_MAX_MM, DEFAULT_YELLOW_MIN_MM);
    }

    public ColorScaleThresholds(double greenMaxMm, double blueMaxMm, double yellowMinMm) {
        this.greenMaxMm = greenMaxMm;
        this.blueMaxMm = blueMaxMm;
        this.yellowMinMm = yellowMinMm;
        normalize();
    }

    public double getGreenMaxMm() { return greenMaxMm; }
    public double getBlueMaxMm() { return blueMaxMm; }
    public double getYellowMinMm() { return yellowMinMm; }

    public void update(double greenMaxMm, double blueMaxMm, double yellowMinMm) {
        this.greenMaxMm = greenMaxMm;
        this.blueMaxMm = blueMaxMm;
        this.yellowMinMm = yellowMinMm;
        normalize();
    }

    public void normalize() {
        // Negative inputs are clamped to zero before ordering.
        greenMaxMm = Math.max(0.0, greenMaxMm);
        blueMaxMm = Math.max(0.0, blueMaxMm);
        yellowMinMm = Math.max(0.0, yellowMinMm);

        // Swaps green and blue if they arrive reversed, then raises yellow to blue: (0.6, 0.2,
        // 0.3) becomes green 0.2, blue 0.6, yellow 0.6.
        double lower = Math.min(greenMaxMm, blueMaxMm);
        double upper = Math.max(greenMaxMm, blueMaxMm);
        greenMaxMm = lower;
        blueMaxMm = upper;

        if (yellowMinMm < blueMaxMm) {
            yellowMinMm = blueMaxMm;
        }
    }
}
