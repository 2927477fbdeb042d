/*
 * Pairs the provenance a run actually used with the snapshot it produced. Both are required, and a
 * null throws NullPointerException.
 */
package com.lanririx.cnc.ui.simulation;

import java.util.Objects;

public record SimulationBackendResult(SimulationProvenance provenance, SimulationSnapshot snapshot) {
    public SimulationBackendResult {
        Objects.requireNonNull(provenance, "provenance");
        Objects.requireNonNull(snapshot, "snapshot");
    }
}
