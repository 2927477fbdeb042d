/*
 * Contract for a simulator: it takes one request, reports progress through a listener, polls for
 * cancellation and returns one result.
 */
package com.lanririx.cnc.ui.simulation;

import java.util.function.BooleanSupplier;

/** Immutable-input simulator contract. */
public interface SimulationBackend {
    SimulationBackendResult simulate(SimulationBackendRequest request,
                                     SimulationProgressListener progress,
                                     BooleanSupplier cancelled);
}
