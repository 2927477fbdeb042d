/*
 * Shows tip-to-STL and flank-to-STL distances for the toolpath segment being followed, measuring
 * them on a SwingWorker off the event thread. show runs at most one worker at a time, stop cancels
 * and forgets it, and done publishes a result only while it is still the current worker. Results
 * are cached per segment index and flank profiles per bit; setTarget drops both.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlBvh;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

/** Off-EDT owner and stale-result guard for visible Follow-mode distances. */
final class FollowStlDistances implements AutoCloseable {
  private static final int CACHED_SEGMENTS = 32;

  final Box row = Box.createHorizontalBox();
  private final JLabel tip = new JLabel();
  private final JLabel flank = new JLabel();

  /**
   * Access-ordered, so both get and put refresh an entry; adding a 33rd segment evicts the least
   * recently used one.
   */
  private final Map<Integer, ToolpathStlDistances.Result> distances = new LinkedHashMap<>(
      CACHED_SEGMENTS, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, ToolpathStlDistances.Result> entry) {
      return size() > CACHED_SEGMENTS;
    }
  };

  /**
   * Concurrent because workers fill it from background threads; setTarget swaps in a new map, so
   * running workers keep the one they captured.
   */
  private Map<BitGeometry, ToolpathStlDistances.Flank> flanks = new ConcurrentHashMap<>();

  private SwingWorker<ToolpathStlDistances.Result, Void> worker;
  private StlBvh target;
  /**
   * Set to -1 by stop, so the next show measures whatever index it receives.
   */
  private int segment = -1;

  FollowStlDistances(String prefix) {
    CncUiMetadata.tag(tip, prefix + ".follow-distance", "statusMessage");
    CncUiMetadata.tag(flank, prefix + ".follow-flank-distance", "statusMessage");
    tip.setToolTipText(
        "Minimum unsigned distance from the programmed tip point to the aligned STL in the workpiece frame. "
            + "Rotary motion uses short chords.");
    flank.setToolTipText(
        "Minimum unsigned distance from the cutting flank to the aligned STL. Uses the tool profile and flute "
            + "length. Rotary motion uses up to 65 poses.");
    row.add(tip);
    row.add(Box.createHorizontalStrut(16));
    row.add(flank);
    row.setVisible(false);
  }

  /** Forgets measurements and flank profiles from a replaced model. */
  void setTarget(StlBvh target) {
    // Stopping first makes a pending worker for the old model fail the identity check in done.
    stop();
    this.target = target;
    distances.clear();
    flanks = new ConcurrentHashMap<>();
  }

  void show(boolean following, int index, ToolPosition start, ToolPosition end, BitGeometry bit) {
    row.setVisible(following);
    if (!following) {
      stop();
      return;
    }
    // Also stops, so segment stays -1 and this index is measured once the inputs are present.
    if (target == null || target.isEmpty() || start == null || end == null) {
      stop();
      showResult(null);
      return;
    }
    // Same segment: its result is already shown or its worker is still running.
    if (segment == index) {
      return;
    }
    stop();
    segment = index;
    // A cache hit still records the segment, so repeated calls return early.
    ToolpathStlDistances.Result cached = distances.get(index);
    if (cached != null) {
      showResult(cached);
      return;
    }
    boolean flankAvailable = ToolpathStlDistances.hasFlank(bit);
    showValue(tip, "Tip → STL", "calculating…", null);
    showValue(flank, "Flank → STL", flankAvailable ? "calculating…" : "unavailable", null);
    // The captured fields and rebuilt positions keep later setTarget calls or caller changes out
    // of the running computation.
    StlBvh capturedTarget = target;
    Map<BitGeometry, ToolpathStlDistances.Flank> capturedFlanks = flanks;
    ToolPosition from = new ToolPosition(start);
    ToolPosition to = new ToolPosition(end);
    worker = new SwingWorker<>() {
      @Override
      protected ToolpathStlDistances.Result doInBackground() {
        ToolpathStlDistances.Flank tool = flankAvailable
            ? capturedFlanks.computeIfAbsent(bit, ToolpathStlDistances.Flank::new) : null;
        return ToolpathStlDistances.measure(capturedTarget, from, to, tool);
      }

      @Override
      protected void done() {
        // stop sets worker to null before cancelling, so cancelled or superseded workers return
        // here before get could throw CancellationException.
        if (worker != this) {
          return;
        }
        worker = null;
        try {
          ToolpathStlDistances.Result result = get();
          // Cached under the index captured at launch, even if the view has moved on.
          distances.put(index, result);
          showResult(result);
        } catch (InterruptedException error) {
          // Restores the interrupt status, which is cleared when InterruptedException is thrown.
          Thread.currentThread().interrupt();
          showResult(null);
        } catch (ExecutionException error) {
          Logger.getLogger(FollowStlDistances.class.getName()).log(Level.WARNING,
              "Cannot measure tool-to-STL distances", error.getCause());
          showResult(null);
        }
      }
    };
    worker.execute();
  }

  private void stop() {
    SwingWorker<ToolpathStlDistances.Result, Void> pending = worker;
    worker = null;
    segment = -1;
    if (pending != null) {
      pending.cancel(true);
    }
  }

  private void showResult(ToolpathStlDistances.Result result) {
    if (result == null) {
      showValue(tip, "Tip → STL", "unavailable", null);
      showValue(flank, "Flank → STL", "unavailable", null);
      return;
    }
    // The tip is marked approximate only for rotary moves; the flank always is.
    showDistance(tip, "Tip → STL", result.tipMm(), result.rotary());
    showDistance(flank, "Flank → STL", result.flankMm(), true);
  }

  private static void showDistance(JLabel label, String name, double distance,
      boolean approximate) {
    if (!Double.isFinite(distance)) {
      showValue(label, name, "unavailable", null);
      return;
    }
    // Locale.ROOT keeps a dot as the decimal separator; 1.23456 with approximate true gives "≈
    // 1.235 mm".
    String value = (approximate ? "≈ " : "") + String.format(Locale.ROOT, "%.3f mm", distance);
    showValue(label, name, value, distance);
  }

  private static void showValue(JLabel label, String name, String text, Double distance) {
    label.setText(name + "  " + text);
    // Null while the label shows calculating or unavailable.
    label.putClientProperty("ui.distanceMm", distance);
  }

  @Override
  public void close() {
    // Cancels any worker and empties both caches.
    setTarget(null);
  }
}
