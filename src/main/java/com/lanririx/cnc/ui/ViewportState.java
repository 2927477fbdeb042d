/*
 * Holds the user's view settings (camera rotation, workpiece spin, zoom, pan, display toggles,
 * toolpath transparency and fixture settings) as plain mutable fields behind accessors. Most
 * setters store their value as given; a few normalise it: the result message and fixture settings
 * are never null, spin is wrapped into (-180, 180], and transparency is clamped to 0..100.
 * applyPreset sets both rotations from a preset and resets only the spin, leaving zoom, pan and
 * toggles as they are.
 */
package com.lanririx.cnc.ui;

/**
 * Mutable state for the viewport controls.
 */
public class ViewportState {
    // Result message; never null.
    private String resultWarning = "";

    /** Gets the result message. @return status text */
    public String getResultWarning() { return resultWarning; }
    /** Sets the result message. @param message status text */
    public void setResultWarning(String message) { this.resultWarning = message == null ? "" : message; }

    // Rotation around X-axis
    private double rotationX = 0.0;
    // Rotation around Y-axis
    private double rotationY = 0.0;
    // Workpiece rotational position in degrees. Zero is the normal loaded orientation.
    private double workpieceSpin = 0.0;

    // Zoom level (1.0 = 100%)
    private double zoom = 1.0;

    // Pan offset X
    private double offsetX = 0.0;
    // Pan offset Y
    private double offsetY = 0.0;

    // Visibility toggles
    private boolean showModel = true;
    private boolean showToolpath = true;
    private boolean showVoxels = true;
    private boolean showWireframe = false;
    private boolean showStock = true;
    private boolean showAxes = true;  // Show coordinate axes X, Y, Z

    // STL model triangle edge wireframe
    private boolean stlTriangleEdgesEnabled = false;

    // Far-toolpath transparency in percent, clamped to 0..100
    private double toolpathFarTransparencyPercent = 80.0;

    // When true, workpiece-frame G-code is rendered inside the stock coordinate frame.
    private boolean toolpathRenderInStockFrame = false;

    // Fixture preview settings; never null.
    private FixtureSettings fixtureSettings = new FixtureSettings();

    public double getRotationX() {
        return rotationX;
    }

    public void setRotationX(double rotationX) {
        this.rotationX = rotationX;
    }

    public double getRotationY() {
        return rotationY;
    }

    public void setRotationY(double rotationY) {
        this.rotationY = rotationY;
    }

    /** Workpiece spin in degrees, normalized to (-180, 180]. */
    public double getWorkpieceSpin() {
        return workpieceSpin;
    }

    /**
     * NaN and infinite values are ignored and the previous spin is kept. Java's % keeps the
     * dividend's sign, so -190 stays -190 and then becomes 170; 540 gives 180, which is kept
     * because +180 is in range; -180 becomes 180.
     */
    public void setWorkpieceSpin(double degrees) {
        if (!Double.isFinite(degrees)) {
            return;
        }
        double normalized = degrees % 360.0;
        if (normalized <= -180.0) {
            normalized += 360.0;
        } else if (normalized > 180.0) {
            normalized -= 360.0;
        }
        // Turns -0.0 (for example from -360 % 360) into 0.0, so callers never see a negative zero.
        workpieceSpin = normalized == 0.0 ? 0.0 : normalized;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(double offsetX) {
        this.offsetX = offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(double offsetY) {
        this.offsetY = offsetY;
    }

    public boolean isShowModel() {
        return showModel;
    }

    public void setShowModel(boolean showModel) {
        this.showModel = showModel;
    }

    public boolean isShowToolpath() {
        return showToolpath;
    }

    public void setShowToolpath(boolean showToolpath) {
        this.showToolpath = showToolpath;
    }

    public boolean isShowVoxels() {
        return showVoxels;
    }

    public void setShowVoxels(boolean showVoxels) {
        this.showVoxels = showVoxels;
    }

    public boolean isShowWireframe() {
        return showWireframe;
    }

    public void setShowWireframe(boolean showWireframe) {
        this.showWireframe = showWireframe;
    }

    public boolean isShowStock() {
        return showStock;
    }

    public void setShowStock(boolean showStock) {
        this.showStock = showStock;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    public boolean isStlTriangleEdgesEnabled() {
        return stlTriangleEdgesEnabled;
    }

    public void setStlTriangleEdgesEnabled(boolean stlTriangleEdgesEnabled) {
        this.stlTriangleEdgesEnabled = stlTriangleEdgesEnabled;
    }

    public double getToolpathFarTransparencyPercent() {
        return toolpathFarTransparencyPercent;
    }

    public void setToolpathFarTransparencyPercent(double toolpathFarTransparencyPercent) {
        // Out-of-range input is pinned to the nearest end: 150 stores 100 and -5 stores 0.
        this.toolpathFarTransparencyPercent = Math.max(0.0, Math.min(100.0, toolpathFarTransparencyPercent));
    }

    public boolean isToolpathRenderInStockFrame() {
        return toolpathRenderInStockFrame;
    }

    public void setToolpathRenderInStockFrame(boolean toolpathRenderInStockFrame) {
        this.toolpathRenderInStockFrame = toolpathRenderInStockFrame;
    }

    /**
     * Gets the shared fixture preview settings.
     *
     * @return fixture settings
     */
    public FixtureSettings getFixtureSettings() {
        return fixtureSettings;
    }

    /**
     * Replaces the shared fixture preview settings.
     *
     * @param fixtureSettings fixture settings, or null for defaults
     */
    public void setFixtureSettings(FixtureSettings fixtureSettings) {
        this.fixtureSettings = fixtureSettings == null ? new FixtureSettings() : fixtureSettings;
    }

    /**
     * Applies a view preset.
     *
     * @param preset View preset to apply
     */
    public void applyPreset(ViewPreset preset) {
        // A null preset is ignored. Otherwise spin returns to 0, so the preset always shows the
        // workpiece in its loaded orientation.
        if (preset == null) {
            return;
        }
        setRotationX(preset.getRotationX());
        setRotationY(preset.getRotationY());
        setWorkpieceSpin(0.0);
    }

}
