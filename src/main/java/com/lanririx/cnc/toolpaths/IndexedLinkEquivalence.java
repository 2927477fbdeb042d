/*
 * Decides whether lifting a link to a chosen height leaves exactly the same rest stock as the
 * direct move. The direct move is applied to one copy of the committed stock, and the up, across
 * and down moves to another; the two copies are then compared. The committed stock itself is only
 * copied, never changed.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.concurrent.CancellationException;

/** Checks that a raised indexed transition leaves the same rest stock as the direct move. */
final class IndexedLinkEquivalence {
    private IndexedLinkEquivalence() {}

    /**
     * The three raised moves must run in this order, from `from` up, then level across, then down
     * to `to`, so that they trace the path the link would take.
     */
    static boolean preservesStock(RestMachiningState committedStock, BitGeometry bit,
            ToolPosition from, ToolPosition to, double selectedHeight) {
        checkCancelled();
        RestMachiningState direct = committedStock.copy();
        direct.applyMove(from, to, bit);

        RestMachiningState rapid = committedStock.copy();
        ToolPosition up = new ToolPosition(from);
        up.z = selectedHeight;
        ToolPosition across = new ToolPosition(to);
        across.z = selectedHeight;
        rapid.applyMove(from, up, bit);
        rapid.applyMove(up, across, bit);
        rapid.applyMove(across, to, bit);
        // A second check after the costly moves lets an interrupt stop the call before the
        // comparison runs.
        checkCancelled();

        // Equal when each stock is a subset of the other.
        return direct.getStock().isSubsetOf(rapid.getStock())
                && rapid.getStock().isSubsetOf(direct.getStock());
    }

    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("Indexed link comparison cancelled");
    }
}
