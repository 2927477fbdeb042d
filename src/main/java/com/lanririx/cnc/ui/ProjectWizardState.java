/*
 * Mutable holder for the values gathered across the project wizard steps. Most setters replace
 * null with a default (STL step, empty path, new transform or fixture objects), so the getters
 * don't return null. The one exception is the machining field. Stock-fit settings are copied into
 * a single final instance rather than replaced.
 */
package com.lanririx.cnc.ui;

// 项目创建向导状态（STL → 预备 → 毛坯 → 加工）。
public class ProjectWizardState {
    public enum Step { STL, PREPARATION, STOCK, MACHINING }

    private Step currentStep = Step.STL;
    private String stlPath = "";
    private double stlSizeX = 0;
    private double stlSizeY = 0;
    private double stlSizeZ = 0;
    private double stockDiameterMm = 0;
    private double stockLengthMm = 0;
    private double voxelSizeMm = 1.0;
    private StlTransformSettings stlTransformSettings = new StlTransformSettings();
    private FixtureSettings fixtureSettings = new FixtureSettings();
    /**
     * Final and only updated with copyFrom, so references obtained through the getter stay valid
     * after setStockFitSettings.
     */
    private final StockFitSettings stockFitSettings = new StockFitSettings();
    private boolean complete = false;
    // 向导期间累积的加工设置；null 表示尚未设置。
    private ProjectMachining machining;

    public Step getCurrentStep() { return currentStep; }
    /**
     * Null resets the wizard to the first step.
     */
    public void setCurrentStep(Step currentStep) { this.currentStep = currentStep == null ? Step.STL : currentStep; }
    public String getStlPath() { return stlPath; }
    public void setStlPath(String stlPath) { this.stlPath = stlPath == null ? "" : stlPath; }
    public double getStlSizeX() { return stlSizeX; }
    public double getStlSizeY() { return stlSizeY; }
    public double getStlSizeZ() { return stlSizeZ; }
    public void setStlSizes(double x, double y, double z) {
        // Negative sizes are clamped to 0, while NaN passes through Math.max unchanged. Example:
        // setStlSizes(-3, 10, 5) stores 0, 10 and 5.
        this.stlSizeX = Math.max(0, x);
        this.stlSizeY = Math.max(0, y);
        this.stlSizeZ = Math.max(0, z);
    }
    public double getStockDiameterMm() { return stockDiameterMm; }
    /**
     * Unlike the STL sizes, stock dimensions and voxel size are stored without any clamping.
     */
    public void setStockDiameterMm(double stockDiameterMm) { this.stockDiameterMm = stockDiameterMm; }
    public double getStockLengthMm() { return stockLengthMm; }
    public void setStockLengthMm(double stockLengthMm) { this.stockLengthMm = stockLengthMm; }
    public double getVoxelSizeMm() { return voxelSizeMm; }
    public void setVoxelSizeMm(double voxelSizeMm) { this.voxelSizeMm = voxelSizeMm; }
    public StlTransformSettings getStlTransformSettings() { return stlTransformSettings; }
    public void setStlTransformSettings(StlTransformSettings stlTransformSettings) {
        this.stlTransformSettings = stlTransformSettings == null ? new StlTransformSettings() : stlTransformSettings;
    }
    public FixtureSettings getFixtureSettings() { return fixtureSettings; }
    public void setFixtureSettings(FixtureSettings fixtureSettings) {
        this.fixtureSettings = fixtureSettings == null ? new FixtureSettings() : fixtureSettings;
    }
    public StockFitSettings getStockFitSettings() { return stockFitSettings; }
    public void setStockFitSettings(StockFitSettings v) { stockFitSettings.copyFrom(v); }

    /**
     * Package-private, and returns null until setMachining is called with a value.
     */
    ProjectMachining getMachining() { return machining; }
    void setMachining(ProjectMachining machining) { this.machining = machining; }

    public boolean isComplete() { return complete; }
    public void setComplete(boolean complete) { this.complete = complete; }
}
