/*
 * Contract of the remaining workpiece that Process carries from one strategy to the next: point,
 * region, subset and volume queries, carving along straight tool moves, and copies. The uniform
 * voxel grid and the adaptive stock implement it.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Remaining material of a process run. */
public interface ProcessStock {
    /** Axis-aligned box in workpiece millimetres. */
    record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) { }

    /** One occupied cubic cell, given by its lower corner and edge length. */
    record Cell(double minX, double minY, double minZ, double sizeMm) { }

    /** Cell sizes of a stock representation. */
    interface Precision {
        /** Edge length of a cell before any subdivision. */
        double initialCellSizeMm();

        /** Number of times a cell may be halved near the model. */
        int subdivisions();

        /** Extra length added to the tool shaft when carving. */
        double shaftExtensionMm();

        /** Edge length of the finest cell. */
        default double minimumSizeMm() {
            return Math.scalb(initialCellSizeMm(), -subdivisions());
        }
    }

    Precision profile();

    ProcessStock copy();

    /** Copies the stock; the copy polls {@code cancelled} and throws a CancellationException once it answers true. */
    ProcessStock copy(BooleanSupplier cancelled);

    Bounds bounds();

    boolean isEmpty();

    boolean contains(double x, double y, double z);

    /** Whether an occupied cell touching {@code bounds} satisfies {@code predicate}; the first match ends the scan. */
    boolean anyOccupied(Bounds bounds, Predicate<Cell> predicate);

    /** Hands every occupied cell touching {@code bounds} to {@code action}. */
    default void forEachOccupied(Bounds bounds, Consumer<Cell> action) {
        anyOccupied(bounds, cell -> {
            action.accept(cell);
            return false;
        });
    }

    boolean isSubsetOf(ProcessStock other);

    /** Removes the material that {@code bit} sweeps along the straight move from start to end. */
    void applyMove(ToolPosition start, ToolPosition end, BitGeometry bit);

    double volumeMm3();

    long estimatedCopyBytes();
}
