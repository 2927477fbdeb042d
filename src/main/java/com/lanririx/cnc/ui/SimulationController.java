/*
 * Runs at most one backend simulation at a time on a background daemon thread and reports its
 * outcome to a Listener on the Swing event thread. thread and closed are read and written without
 * locks, both by callers and in the event-thread callback, so start, cancel, close and isRunning
 * are expected to run on the event thread. Only cancelled is volatile, because the worker reads
 * it.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.simulation.SimulationBackend;
import com.lanririx.cnc.ui.simulation.SimulationBackendRequest;
import com.lanririx.cnc.ui.simulation.SimulationBackendResult;
import com.lanririx.cnc.ui.simulation.SimulationProgressListener;

import java.util.concurrent.CancellationException;

import javax.swing.SwingUtilities;

/** Serializes simulation execution and owns interrupt-based cancellation. */
final class SimulationController implements AutoCloseable {
    /** Receives completion events on the EDT. */
    interface Listener {
        /** Publishes a successful simulation. */
        void completed(SimulationBackendResult result);

        /** Publishes a cancelled simulation. */
        void cancelled();

        /** Publishes an unexpected failure. */
        void failed(Throwable error);
    }

    private Thread thread;
    private volatile boolean cancelled;
    private boolean closed;

    /** Returns whether one simulation is executing. */
    boolean isRunning() { return thread != null; }

    /** Starts one simulation. */
    boolean start(SimulationBackend backend, SimulationBackendRequest request,
                  SimulationProgressListener progress, Listener listener) {
        if (closed) { return false; }
        if (thread != null) { return false; }
        // Reset before the worker exists, so a cancel from an earlier run cannot stop this one.
        cancelled = false;
        thread = new Thread(() -> {
            SimulationBackendResult result = null; Throwable failure = null;
            try {
                // The backend polls this supplier; it turns true once cancel sets the flag or
                // interrupts the thread.
                result = backend.simulate(request, progress,
                        () -> cancelled || Thread.currentThread().isInterrupted());
            } catch (Throwable error) { failure = error; }
            SimulationBackendResult finalResult = result;
            Throwable finalFailure = failure;
            SwingUtilities.invokeLater(() -> {
                // Cleared only here, so isRunning stays true and start refuses a new run until
                // this callback runs.
                thread = null;
                if (closed) { return; }
                // A cancel request wins even if the backend finished normally.
                if (cancelled || finalFailure instanceof CancellationException) {
                    listener.cancelled();
                } else if (finalFailure != null) {
                    listener.failed(finalFailure);
                } else {
                    listener.completed(finalResult);
                }
            });
        }, "cnc-simulation");
        // Daemon, so a running simulation does not keep the JVM alive.
        thread.setDaemon(true); thread.start(); return true;
    }

    /** Requests cooperative cancellation. */
    void cancel() {
        if (thread != null) { cancelled = true; thread.interrupt(); }
    }

    /**
     * Does not wait for the worker; closed makes its pending callback return without notifying the
     * listener.
     */
    @Override public void close() { closed = true; cancel(); }
}
