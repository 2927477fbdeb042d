/*
 * Shared cancellation check for simulation loops. It throws CancellationException when the current
 * thread is interrupted or the optional supplier reports true.
 */
package com.lanririx.cnc.ui.simulation;

import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

final class SimulationCancellation {
    private SimulationCancellation() {}

    static void check(BooleanSupplier cancelled) {
        if (Thread.currentThread().isInterrupted()
                || (cancelled != null && cancelled.getAsBoolean())) {
            throw new CancellationException("Simulation cancelled");
        }
    }
}
