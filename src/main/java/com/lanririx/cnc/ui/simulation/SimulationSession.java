/*
 * Tracks the one live run of a material representation and the latest snapshot accepted for it.
 * Every method is synchronized on the session. begin starts a run with a fresh id and clears
 * earlier state. publish accepts intermediate snapshots, complete accepts the final result and
 * freezes the run, and invalidate or close drop it. Run handles from earlier begin calls are
 * rejected, because isCurrent compares them with the current run.
 */
package com.lanririx.cnc.ui.simulation;

import java.util.Objects;

/** Synchronized lifecycle state for one active material representation. */
public final class SimulationSession {
    public record Run(long id, SimulationProvenance provenance) {}

    /**
     * Starts at 0, so begin's pre-increment hands out ids from 1 upward.
     */
    private long nextId;
    private Run current;
    private SimulationSnapshot snapshot;
    private boolean completed;

    public synchronized Run begin(SimulationProvenance provenance) {
        current = new Run(++nextId, Objects.requireNonNull(provenance, "provenance"));
        snapshot = null;
        completed = false;
        return current;
    }

    public synchronized boolean isCurrent(Run run) {
        // Run is a record, so equality compares both id and provenance.
        return run != null && run.equals(current);
    }

    public synchronized boolean publish(Run run, SimulationSnapshot candidate) {
        if (!isCurrent(run)) return false;
        Objects.requireNonNull(candidate, "snapshot");
        if (completed) return false;
        // Once a snapshot is held, a candidate must share its sourceId and must not go back in
        // revision. Equal revisions are accepted, so with revision 7 held, 6 is refused and 7 or 8
        // replaces it.
        if (snapshot != null && (snapshot.sourceId() != candidate.sourceId()
                || candidate.revision() < snapshot.revision())) return false;
        snapshot = candidate;
        return true;
    }

    public synchronized boolean complete(Run run, SimulationBackendResult result) {
        // The result must carry the provenance the run began with, and its snapshot must pass
        // publish before the run is marked completed.
        if (!isCurrent(run) || !run.provenance().equals(result.provenance())) return false;
        if (!publish(run, result.snapshot())) return false;
        completed = true;
        return true;
    }

    public synchronized void invalidate() {
        current = null;
        snapshot = null;
        completed = false;
    }

    public synchronized void close() {
        // A completed run and its snapshot survive close; an unfinished run is discarded.
        if (!completed) invalidate();
    }

    public synchronized Run current() { return current; }
    public synchronized SimulationSnapshot snapshot() { return snapshot; }
    public synchronized boolean isCompleted() { return completed; }
    public synchronized String describe() {
        return current == null ? "No simulation result \u2014 click Simulate"
                : completed ? "Simulation complete" : "Simulation running";
    }
}
