/*
 * Holds a checked root cell size, subdivision depth and shaft extension and serves them as a
 * MaterialPrecision. The root size doubles as the band width, and the fine and coarse motion
 * tolerances are fixed.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

/**
 * Validated multiresolution material variant.
 *
 * @param initialCellSizeMm root/maximum cell size in millimetres
 * @param subdivisions number of octree depths below that root cell
 * @param shaftExtensionMm swept volume above the physical cutting length
 */
public record ProcessStockProfile(double initialCellSizeMm, int subdivisions,
        double shaftExtensionMm) implements MaterialPrecision
{
    /**
     * defaults() uses this depth. The constructor allows 0 through MAX_SUBDIVISIONS, so a root
     * splits into at most 16 cells per edge.
     */
    public static final int DEFAULT_SUBDIVISIONS = 2;
    public static final int MAX_SUBDIVISIONS = 4;

    /** Budget of hierarchy nodes. */
    public static final long MAX_HIERARCHY_NODES = 4_000_000L;

    public ProcessStockProfile(double initialCellSizeMm, int subdivisions, double shaftExtensionMm)
    {
        // isFinite must run first, since NaN fails every comparison and would pass the range
        // tests.
        if (!Double.isFinite(initialCellSizeMm) || initialCellSizeMm < 0.1 || initialCellSizeMm > 1000)
            throw new IllegalArgumentException("Process initial cell size must be between 0.1 and 1000 mm");
        if (subdivisions < 0 || subdivisions > MAX_SUBDIVISIONS)
            throw new IllegalArgumentException("Process subdivisions must be between 0 and " + MAX_SUBDIVISIONS);
        if (!Double.isFinite(shaftExtensionMm) || shaftExtensionMm < 0 || shaftExtensionMm > 1000)
            throw new IllegalArgumentException("Process shaft extension must be between 0 and 1000 mm");
        this.initialCellSizeMm = initialCellSizeMm;
        this.subdivisions = subdivisions;
        this.shaftExtensionMm = shaftExtensionMm;
    }

    public static ProcessStockProfile defaults(double initialCellSizeMm, double shaftExtensionMm)
    {
        return new ProcessStockProfile(initialCellSizeMm, DEFAULT_SUBDIVISIONS, shaftExtensionMm);
    }

    @Override
    public double rootSizeMm()
    {
        return initialCellSizeMm;
    }

    @Override
    public int maxDepth()
    {
        return subdivisions;
    }

    @Override
    public double bandMm()
    {
        // Tied to the root size, so changing initialCellSizeMm moves the band too.
        return initialCellSizeMm;
    }

    @Override
    public double fineMotionErrorMm()
    {
        // The tolerances are fixed in millimetres and are the same for every profile.
        return 0.005;
    }

    @Override
    public double coarseMotionErrorMm()
    {
        return 0.08;
    }
}
