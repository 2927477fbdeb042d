/*
 * Runs one Process job on a daemon thread. The job writes progress and preview into volatile
 * fields, and a 500 ms Swing timer polls them and forwards them to the `Listener` on the event
 * thread. `start` refuses while a run is active or after `close`. The final result comes back
 * through `invokeLater`, which clears `thread` and the timer so the next `start` can proceed.
 * `runEpoch` numbers each run, so a queued strategy callback from an older run is dropped. `close`
 * is final and silences the listener.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolpathProgressListener;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Owns one Process worker, its guarded progress timer, preview ownership, and lifecycle closure. */
final class ProcessingController {
    interface Listener { void progress(String stage, int done, int total); void preview(List<ToolpathData> paths); default void strategyCompleted(int done, int total) { } void completed(ProcessingInputs.Result result); void cancelled(); void failed(Throwable error); }
    interface Job { ProcessingInputs.Result run(ToolpathProgressListener listener, Consumer<List<ToolpathData>> preview); }
    private record Progress(String stage, int completed, int total) {}

    private Thread thread; private boolean cancelled, closed; private long runEpoch;
    private volatile Progress progress = new Progress("Preparing stock…", 0, 0);
    private volatile List<ToolpathData> preview = List.of(); private Timer timer;
    private List<ToolpathData> previewSources = List.of();
    private List<Long> previewRevisions = List.of();

    /**
     * Skips an empty preview, and one whose path list and per-path geometry revisions equal the
     * last published ones, so an unchanged preview is not resent on every tick. The listener
     * receives snapshots of the paths.
     */
    private void publishPreview(Listener listener) {
        List<ToolpathData> paths = preview;
        List<Long> revisions = paths.stream().map(ToolpathData::getGeometryRevision).toList();
        if (paths.isEmpty() || (paths.equals(previewSources) && revisions.equals(previewRevisions))) return;
        previewSources = paths; previewRevisions = revisions;
        listener.preview(paths.stream().map(ToolpathData::snapshot).toList());
    }

    boolean isRunning() { return thread != null; }

    boolean start(ProcessingInputs inputs, Listener listener) { return start(inputs::calculate, listener); }

    boolean start(Job job, Listener listener) {
        if (thread != null || closed) return false;
        // The epoch is captured per run; callbacks compare it with `runEpoch` to ignore stale
        // work.
        final long epoch = ++runEpoch; cancelled = false;
        progress = new Progress("Preparing stock…", 0, 0); preview = List.of();
        previewSources = List.of(); previewRevisions = List.of();
        timer = new Timer(500, e -> { if (!cancelled && !closed) { Progress current = progress; listener.progress(current.stage(), current.completed(), current.total()); publishPreview(listener); } });
        timer.start();
        thread = new Thread(() -> {
            ProcessingInputs.Result result = null; Throwable failure = null;
            try { result = job.run(new ToolpathProgressListener() {
                @Override public void onStrategyCompleted(int done, int total) { SwingUtilities.invokeLater(() -> { if (!closed && !cancelled && epoch == runEpoch && thread != null) listener.strategyCompleted(done, total); }); }
                @Override public void onStageChanged(String s) { progress = new Progress(s, 0, 0); }
                // A built plan sets the total and keeps the stage and completed count.
                @Override public void onPlanBuilt(int ops) { Progress current = progress; progress = new Progress(current.stage(), current.completed(), Math.max(0, ops)); }
                @Override public void onOpProcessed(int current, int total) { progress = new Progress(progress.stage(), Math.max(0, current), Math.max(0, total)); }
                // The segment count is used as progress only while no plan total is known; once
                // ops are counted, it is ignored.
                @Override public void onSegmentsEmitted(int segments, int total) { Progress current = progress; if (current.total() <= 0) progress = new Progress(current.stage(), Math.max(0, segments), 0); }
            }, value -> preview = value); }
            catch (Throwable error) { failure = error; }
            final ProcessingInputs.Result finished = result; final Throwable error = failure;
            // State is cleared before the listener is told, so the listener may start a new run at
            // once. A cancel flag or a `CancellationException` is reported as cancelled even if
            // the job returned a result, and a closed controller reports nothing.
            SwingUtilities.invokeLater(() -> { timer.stop(); timer = null; thread = null; preview = List.of(); if (closed) return; if (cancelled || error instanceof CancellationException) listener.cancelled(); else if (error != null) listener.failed(error); else listener.completed(finished); });
        }, "cnc-process"); thread.setDaemon(true); thread.start(); return true;
    }

    /**
     * The cancel flag alone decides that the run ends as cancelled, whatever the job does after
     * the interrupt.
     */
    void cancel() { if (thread != null) { cancelled = true; thread.interrupt(); } }
    void close() { closed = true; if (timer != null) timer.stop(); cancel(); }
}
