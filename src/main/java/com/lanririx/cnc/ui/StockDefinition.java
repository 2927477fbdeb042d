/*
 * Mutable stock dimensions in millimetres: radius, length and voxel size. Values are stored as
 * given, with no range checks in the constructors or setters.
 */
package com.lanririx.cnc.ui;

public class StockDefinition {
    private double radiusMm;
    private double lengthMm;
    private double voxelSizeMm;

    /**
     * Uses a 1.0 mm voxel size when none is given.
     */
    public StockDefinition(double radiusMm, double lengthMm) {
        this(radiusMm, lengthMm, 1.0);
    }

    public StockDefinition(double radiusMm, double lengthMm, double voxelSizeMm) {
        this.radiusMm = radiusMm;
        this.lengthMm = lengthMm;
        this.voxelSizeMm = voxelSizeMm;
    }

    public double getRadiusMm() {
        return radiusMm;
    }

    public void setRadiusMm(double radiusMm) {
        this.radiusMm = radiusMm;
    }

    public double getLengthMm() {
        return lengthMm;
    }

    public void setLengthMm(double lengthMm) {
        this.lengthMm = lengthMm;
    }

    public double getVoxelSizeMm() {
        return voxelSizeMm;
    }

    public void setVoxelSizeMm(double voxelSizeMm) {
        this.voxelSizeMm = voxelSizeMm;
    }
}
