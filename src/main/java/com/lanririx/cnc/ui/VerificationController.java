/*
 * Runs one path verification job at a time on a daemon worker thread and reports back to a
 * Listener on the Swing event thread. The worker writes progress into a volatile record, and a 200
 * ms Swing timer polls that record and forwards it as progress callbacks. When the job ends, the
 * timer is stopped and the worker is cleared on the event thread before finished is delivered.
 * cancel and close set flags that turn the result into CANCELLED or suppress it entirely.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolpathProgressListener;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class VerificationController {

  interface Listener {
    void progress(String phase, int completed, int total);

    void finished(PathVerification.Result result);
  }

  interface Job {
    PathVerification.Result run(ToolpathProgressListener progress);
  }

  private record Progress(String phase, int completed, int total) {}

  /**
   * Stays non-null from start until the completion task runs on the event thread, so isRunning is
   * still true briefly after the job returns.
   */
  private Thread worker;
  private boolean cancelled;
  private boolean closed;
  private javax.swing.Timer timer;

  /**
   * Written only by the worker and read by the timer; each update replaces the whole record, so
   * phase and counts are always read as one consistent triple.
   */
  private volatile Progress progress = new Progress("Preparing verification…", 0, 0);

  boolean isRunning() {
    return worker != null;
  }

  boolean start(List<ToolpathData> paths, Listener listener) {
    return start(p -> PathVerification.run(paths, p), listener);
  }

  boolean start(Job job, Listener listener) {
    // A second start while a job runs, or any start after close, is refused and returns false.
    if (worker != null || closed) {
      return false;
    }
    cancelled = false;
    progress = new Progress("Preparing verification…", 0, 0);
    // Swing timers fire on the event thread, so listener.progress is never called from the worker;
    // a 1 s job yields about five updates.
    timer = new javax.swing.Timer(200, e -> {
      if (!closed && !cancelled) {
        var p = progress;
        listener.progress(p.phase(), p.completed(), p.total());
      }
    });
    timer.start();
    worker = new Thread(() -> {
      final long start = System.nanoTime();
      PathVerification.Result result;
      try {
        result = job.run(new ToolpathProgressListener() {
          public void onStageChanged(String phase) {
            progress = new Progress(phase, 0, 0);
          }

          public void onSegmentsEmitted(int emitted, int total) {}

          public void onOpProcessed(int completed, int total) {
            progress = new Progress(progress.phase(), completed, total);
          }

          public void onPlanBuilt(int total) {
            progress = new Progress(progress.phase(), 0, total);
          }
        });
      } catch (CancellationException cancelledEx) {
        // Exceptions are turned into terminal results here, so finished is always delivered unless
        // the controller was closed.
        result = terminal(PathVerification.State.CANCELLED,
            "Verification cancelled; unchecked moves remain.", start);
      } catch (Throwable verifyTechnical) {
        // Any other failure is logged, and its class and message are carried in a detail prefixed
        // "Technical error:", which the panel recognises.
        Logger.getLogger(VerificationController.class.getName())
            .log(Level.SEVERE, "Path verification could not complete", verifyTechnical);
        result = terminal(PathVerification.State.INCOMPLETE,
            "Technical error: " + verifyTechnical.getClass().getSimpleName() + ": "
                + verifyTechnical.getMessage(), start);
      }
      final PathVerification.Result finished = result;
      SwingUtilities.invokeLater(() -> {
        timer.stop();
        worker = null;
        if (closed) {
          return;
        }
        // A cancel request wins even if the job returned normally, so the listener sees CANCELLED
        // rather than a partial pass.
        listener.finished(cancelled
            ? terminal(PathVerification.State.CANCELLED,
                "Verification cancelled; unchecked moves remain.", start)
            : finished);
      });
    }, "cnc-path-verification");
    worker.setDaemon(true);
    worker.start();
    return true;
  }

  /**
   * Fills every slot except state and detail with -1, -1, empty text and zeros; the last argument
   * is the elapsed time since start.
   */
  private static PathVerification.Result terminal(
      PathVerification.State state, String detail, long start) {
    return new PathVerification.Result(
        state, -1, -1, "", detail, 0, 0, 0, System.nanoTime() - start);
  }

  /**
   * Only interrupts the worker; the job decides whether it stops. The flag alone silences timer
   * updates and forces a CANCELLED outcome.
   */
  void cancel() {
    if (worker != null) {
      cancelled = true;
      worker.interrupt();
    }
  }

  /**
   * Once closed, the controller accepts no new start and delivers no finished callback for a job
   * still running.
   */
  void close() {
    closed = true;
    if (timer != null) {
      timer.stop();
    }
    cancel();
  }
}
