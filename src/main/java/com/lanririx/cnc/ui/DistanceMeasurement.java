/*
 * Lets the user click a cutting segment to fix reference A, then hover over another segment to see
 * the minimum distance between the two segments' tool-tip motions. The result is drawn as an
 * overlay and published as client properties on the viewport component. Clicks and hovers snapshot
 * the frame, paths, offsets and stamp on the event thread, then run picking and distance work on
 * SwingWorkers. Each worker's done callback drops its result if the generation or hover counter
 * has moved on, measurement is inactive, or the stamp changed. Hover work waits behind a one-shot
 * timer, and computed distances go into a small LRU cache.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Segment-to-segment distance measurement on the complete per-path tool-tip
 * coordinates.
 */
final class DistanceMeasurement implements AutoCloseable {
    /** Start and end tool positions of one segment. */
    private record Motion(ToolPosition start, ToolPosition end) {}
    /**
     * Cache key holding the reference and target indices plus every path's geometry revision, so a
     * result stops matching once any path's geometry revision differs.
     */
    private record Key(int from, int to, List<Long> revisions) {}
    /**
     * Worker outcome: target -1 with a null result means no measurement; a null result with a
     * non-empty note marks A as suspended in show.
     */
    private record Candidate(int target, SegmentDistance.Result result, String note,
                             List<MeasurementOverlay.Line> lines) {}

    private final CncViewport view;
    private final AbstractButton enabled;
    final JLabel status;
    private final Supplier<List<ToolpathData>> paths;
    /**
     * Compared at the start and end of every worker; any difference discards the result and clears
     * the target.
     */
    private final Supplier<List<Object>> stamp;
    /**
     * While this returns false, clicks report that the view is updating and hover timers do
     * nothing.
     */
    private final BooleanSupplier imageReady;
    /**
     * One-shot 60 ms timer restarted by every hover, so measuring starts only after the pointer
     * has rested.
     */
    private final Timer delay;
    private SwingWorker<SegmentPicker.Hit, Void> picking;
    private SwingWorker<Candidate, Void> measuring;
    /**
     * Incremented by invalidateView; a worker that captured an older value ignores its own result.
     */
    private long generation;
    /**
     * Incremented by clearTarget, so a measuring worker started before the latest hover or clear
     * discards what it computed.
     */
    private long hoverVersion;
    /**
     * Index into the segments of all paths taken in order, or -1 while no reference A is set.
     */
    private int reference = -1;
    private int pointerX;
    private int pointerY;
    private boolean closed;
    private boolean referenceSuspended;
    /**
     * Access-ordered map (third argument true) that evicts the least recently used entry once it
     * holds more than 32; it is only touched on the event thread.
     */
    private final Map<Key, SegmentDistance.Result> cache =
            new LinkedHashMap<>(32, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Key, SegmentDistance.Result> eldest) {
                    return size() > 32;
                }
            };

    /**
     * Escape is bound on the viewport while it has focus and on scope whenever one of its
     * descendants has focus; it clears everything only while the toggle is selected.
     */
    DistanceMeasurement(String prefix, CncViewport view, AbstractButton enabled,
                        Supplier<List<ToolpathData>> paths, Supplier<List<Object>> stamp,
                        BooleanSupplier imageReady, JComponent scope) {
        this.view = view;
        this.enabled = enabled;
        this.paths = paths;
        this.stamp = stamp;
        this.imageReady = imageReady;
        status = CncUiMetadata.tag(new JLabel(" "), prefix + ".measure-status", "statusMessage");
        // Minimum width 1 with the preferred height lets the label narrow horizontally while
        // keeping one text line of height.
        status.setMinimumSize(new Dimension(1, status.getPreferredSize().height));
        delay = new Timer(60, event -> prepareHover());
        delay.setRepeats(false);
        AbstractAction escape = new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                if (DistanceMeasurement.this.enabled.isSelected()) reset();
            }
        };
        for (JComponent component : List.of(view.component(), scope)) {
            component.getActionMap().put("measure.clear-reference", escape);
            component.getInputMap(component == scope
                            ? JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT : JComponent.WHEN_FOCUSED)
                    .put(KeyStroke.getKeyStroke("ESCAPE"), "measure.clear-reference");
        }
        // Publishes the initial phase and status visibility from the toggle's current state.
        reset();
    }

    /**
     * Once close has run, this stays false regardless of the toggle.
     */
    boolean active() { return enabled.isSelected() && !closed; }

    void reset() {
        // Runs before reference is cleared, so the suspension check there still sees the old A;
        // the lines below then overwrite that state.
        invalidateView();
        reference = -1;
        referenceSuspended = false;
        cache.clear();
        view.getScene().measuringDistance = active();
        view.component().putClientProperty("ui.measureReference", -1);
        publishState(active() ? "REFERENCE_REQUIRED" : "OFF",
                active() ? "Click a cutting segment to set reference A; hover another to measure." : " ");
        // The status label is shown only while measurement is active.
        status.setVisible(active());
    }

    /** Drops everything derived from the displayed geometry/clock; A may stay. */
    void invalidateView() {
        ++generation;
        if (picking != null) picking.cancel(true);
        picking = null;
        clearTarget();
        // A stays set but is suspended when SegmentPicker.bounds finds nothing for it in the
        // current frame.
        referenceSuspended = active() && reference >= 0
                && SegmentPicker.bounds(view.frameForInspection(),
                        SegmentPicker.offsets(view.getScene()), reference) == null;
        // Overrides the message clearTarget published above, which was built from the flag's
        // earlier value.
        if (referenceSuspended) publishState("SUSPENDED",
                "Reference A is outside the displayed motion; measurement suspended.");
    }

    private void clearTarget() {
        // Cancelling alone does not keep done from running, so the version bump is what makes a
        // finished worker ignore its result.
        ++hoverVersion;
        delay.stop();
        if (measuring != null) measuring.cancel(true);
        measuring = null;
        view.getScene().measurementOverlay = null;
        view.component().putClientProperty("ui.measureTarget", -1);
        view.component().putClientProperty("ui.measureDistanceMm", null);
        view.component().putClientProperty("ui.measureErrorMm", null);
        view.component().putClientProperty("ui.measureNote", "");
        // Phase precedence: OFF if inactive, otherwise REFERENCE_REQUIRED without A, then
        // SUSPENDED, otherwise REFERENCE with A's index.
        publishState(!active() ? "OFF" : reference < 0 ? "REFERENCE_REQUIRED" :
                referenceSuspended ? "SUSPENDED" : "REFERENCE",
                !active() ? " " : reference < 0
                        ? "Click a cutting segment to set reference A; hover another to measure."
                        : referenceSuspended
                        ? "Reference A is outside the displayed motion; measurement suspended."
                        : "Reference A: " + reference
                        + " · hover another cutting segment · Escape clears A.");
        view.repaint();
    }

    private void publishState(String phase, String message) {
        // Re-tags the label under its existing test id, switching the metadata kind to
        // errorMessage only for UNAVAILABLE.
        CncUiMetadata.tag(status, String.valueOf(status.getClientProperty("ui.testId")),
                "UNAVAILABLE".equals(phase) ? "errorMessage" : "statusMessage");
        status.setForeground("UNAVAILABLE".equals(phase)
                ? UiStyle.errorColor() : UIManager.getColor("Label.foreground"));
        view.component().putClientProperty("ui.measurePhase", phase);
        status.setText(message);
        status.putClientProperty("ui.measurePhase", phase);
    }

    void click(int x, int y) {
        if (!active()) return;
        // Cancels any pending pick and hover measurement, so each click starts from a clean
        // target.
        invalidateView();
        if (!imageReady.getAsBoolean()) {
            publishState("VIEW_UPDATING", "View updating — click when the current image is ready.");
            return;
        }
        SceneFrame frame = view.frameForInspection();
        List<Object> capturedStamp = stamp.get();
        // Unmodifiable snapshot, so the background thread iterates a list that later changes to
        // the supplier's list cannot alter.
        List<ToolpathData> capturedPaths = List.copyOf(paths.get());
        int[] offsets = SegmentPicker.offsets(view.getScene());
        long token = generation;
        publishState("PICKING", "Selecting measurement reference…");
        picking = new SwingWorker<>() {
            @Override protected SegmentPicker.Hit doInBackground() {
                return SegmentPicker.pick(frame, offsets, x, y,
                        index -> cutting(capturedPaths, index));
            }
            @Override protected void done() {
                // A stale worker leaves picking untouched, because that field may already hold a
                // newer click's worker.
                if (token != generation || !active()) return;
                picking = null;
                if (!capturedStamp.equals(stamp.get())) { clearTarget(); return; }
                try {
                    SegmentPicker.Hit hit = get();
                    // A miss keeps the current reference and only reports the phase.
                    if (hit == null) {
                        publishState(reference < 0 ? "REFERENCE_REQUIRED" : "REFERENCE",
                                "No visible cutting segment here; reference A is unchanged.");
                        return;
                    }
                    reference = hit.index();
                    referenceSuspended = false;
                    view.component().putClientProperty("ui.measureReference", reference);
                    // Runs after A is updated so the status text names the new reference; show
                    // then outlines A at the click point.
                    clearTarget();
                    show(new Candidate(-1, null, "",
                            SegmentPicker.outline(frame, offsets, reference, MeasurementOverlay.REFERENCE)), x, y);
                } catch (CancellationException ignored) {
                } catch (Exception error) { failure(error); }
            }
        };
        picking.execute();
    }

    void hover(int x, int y) {
        if (!active()) return;
        clearTarget();
        // Negative coordinates only clear the target without scheduling a measurement.
        if (x < 0 || y < 0) return;
        // Hover measuring waits until a pending reference pick has finished.
        if (picking != null) return;
        pointerX = x;
        pointerY = y;
        // Only the latest pointer position is kept; restarting the timer drops earlier hovers.
        delay.restart();
    }

    private void prepareHover() {
        // Runs on the timer; it does nothing while a pick is pending or the image is not ready.
        if (!active() || picking != null || !imageReady.getAsBoolean()) return;
        long token = generation;
        long hoverToken = hoverVersion;
        SceneFrame frame = view.frameForInspection();
        List<Object> capturedStamp = stamp.get();
        List<ToolpathData> capturedPaths = List.copyOf(paths.get());
        int[] offsets = SegmentPicker.offsets(view.getScene());
        int aIndex = reference;
        int x = pointerX;
        int y = pointerY;
        SectionViewData section = view.getScene().sectionData;
        boolean stockFrame = view.getViewportState().isToolpathRenderInStockFrame();
        ViewportScene scene = view.getScene();
        double start = scene.getTimelineMode() ? scene.getTimelineStart() : 0.0;
        CenteredTimeline centered = scene.centeredTimeline;
        // Displayed range as fractions of the whole run; for example, a centered timeline with
        // endExclusive 30 of total 120 gives end 0.25, and without timeline mode the range is 0 to
        // 1.
        double end = centered != null ? centered.endExclusive() / (double) centered.total()
                : (scene.getTimelineMode() ? scene.getTimelineProgress() : 1.0);
        // Local mutable holders: the worker may cache its result.
        final Key[] key = {null};
        final SegmentDistance.Result[] existing = {null};
        // Immutable snapshot for the background thread; get on the access-ordered map would
        // reorder it off the event thread.
        Map<Key, SegmentDistance.Result> cached = Map.copyOf(cache);
        publishState("MEASURING", aIndex < 0
                ? "Click a cutting segment to set reference A."
                : "Finding the closest points…");
        measuring = new SwingWorker<>() {
            @Override protected Candidate doInBackground() {
                ArrayList<MeasurementOverlay.Line> lines = new ArrayList<>();
                if (aIndex >= 0) {
                    lines.addAll(SegmentPicker.outline(frame, offsets, aIndex,
                            MeasurementOverlay.REFERENCE));
                    // An empty outline means A is not in the displayed motion, so the candidate
                    // carries the suspension note.
                    if (lines.isEmpty()) return new Candidate(-1, null,
                            "Reference A is outside the displayed motion; measurement suspended.", lines);
                }
                SegmentPicker.Hit hit = SegmentPicker.pick(frame, offsets, x, y,
                        index -> cutting(capturedPaths, index));
                // No hit, or hovering over A itself, yields outlines only.
                if (hit == null || hit.index() == aIndex)
                    return new Candidate(-1, null, "", lines);
                lines.addAll(SegmentPicker.outline(frame, offsets, hit.index(),
                        MeasurementOverlay.TARGET));
                // Without A, only the hovered segment is outlined.
                if (aIndex < 0) return new Candidate(-1, null, "", lines);
                SegmentDistance.Result result;
                key[0] = new Key(aIndex, hit.index(), capturedPaths.stream()
                        .map(ToolpathData::getGeometryRevision).toList());
                result = cached.get(key[0]);
                Motion a = motion(capturedPaths, aIndex);
                Motion b = motion(capturedPaths, hit.index());
                // The distance is computed only on a cache miss.
                if (result == null) {
                    result = SegmentDistance.minimum(a.start(), a.end(), b.start(), b.end());
                }
                // Set on cache hits too, so storing it in done also refreshes the entry's LRU
                // position.
                existing[0] = result;
                boolean firstShown = poseShown(capturedPaths, section, start, end, aIndex,
                        result.firstTime());
                boolean secondShown = poseShown(capturedPaths, section, start, end, hit.index(),
                        result.secondTime());
                String note = (firstShown && secondShown)
                        ? (stockFrame ? "" : "Distance in workpiece frame") : "Minimum outside displayed portion";
                // The witness line is drawn only when both closest points are on
                // screen and unoccluded; the numeric result is reported either way.
                if (firstShown && secondShown && stockFrame) {
                    // The projected third coordinate serves as depth for the occlusion test in
                    // visible.
                    double[] p = frame.camera().project(result.first().x(), result.first().y(), result.first().z());
                    double[] q = frame.camera().project(result.second().x(), result.second().y(), result.second().z());
                    if (visible(frame, p) && visible(frame, q)) {
                        lines.add(new MeasurementOverlay.Line(p[0], p[1], q[0], q[1], MeasurementOverlay.WITNESS, 1.5f));
                        // Marks each closest point with a small cross whose arms reach 4 pixels
                        // each way.
                        for (double[] point : new double[][] {p, q}) {
                            lines.add(new MeasurementOverlay.Line(point[0] - 4, point[1], point[0] + 4, point[1], MeasurementOverlay.WITNESS, 2f));
                            lines.add(new MeasurementOverlay.Line(point[0], point[1] - 4, point[0], point[1] + 4, MeasurementOverlay.WITNESS, 2f));
                        }
                    }
                }
                return new Candidate(hit.index(), result, note, lines);
            }
            @Override protected void done() {
                if (token != generation || hoverToken != hoverVersion || !active()) return;
                measuring = null;
                if (!capturedStamp.equals(stamp.get())) { clearTarget(); return; }
                try {
                    Candidate value = get();
                    // The cache is updated only when the result is actually shown.
                    if (key[0] != null && existing[0] != null) cache.put(key[0], existing[0]);
                    show(value, x, y);
                } catch (CancellationException ignored) {
                } catch (Exception error) { failure(error); }
            }
        };
        measuring.execute();
    }

    private void show(Candidate value, int x, int y) {
        // Only a null result with a note, which is the suspension candidate, sets the flag; any
        // other candidate clears it.
        referenceSuspended = value.result() == null && !value.note().isEmpty();
        java.util.List<String> text = new java.util.ArrayList<>();
        if (value.result() != null) {
            SegmentDistance.Result result = value.result();
            text.add("A " + reference + " ↔ B " + value.target() + " · ≈ "
                    + String.format(Locale.ROOT, "%.3f mm", result.distance()));
            if (!value.note().isEmpty()) text.add(value.note());
            view.component().putClientProperty("ui.measureTarget", value.target());
            view.component().putClientProperty("ui.measureDistanceMm", result.distance());
            view.component().putClientProperty("ui.measureErrorMm", result.error());
            view.component().putClientProperty("ui.measureNote", value.note());
            publishState("READY", "Complete tip paths · workpiece frame · precision ≤ 0.001 mm.");
        } else {
            if (!value.note().isEmpty()) publishState("SUSPENDED", value.note());
            else publishState(reference < 0 ? "REFERENCE_REQUIRED" : "REFERENCE",
                    reference < 0 ? "Click a cutting segment to set reference A; hover another to measure."
                            : "Reference A: " + reference + " · hover another cutting segment · Escape clears A.");
        }
        // The overlay text is anchored at the pointer position passed in.
        view.getScene().measurementOverlay =
                new MeasurementOverlay(value.lines(), text, x, y);
        view.repaint();
    }

    private void failure(Exception error) {
        clearTarget();
        // Clears the target before reporting, so no stale distance remains in the client
        // properties.
        publishState("UNAVAILABLE", "Distance unavailable at the required precision; choose another segment.");
        Logger.getLogger(DistanceMeasurement.class.getName()).log(Level.WARNING, "Distance measurement failed", error);
    }

    /**
     * True only when the point falls within the camera's pixel bounds and SegmentPicker.occluded
     * rejects a synthetic hit carrying its depth.
     */
    private static boolean visible(SceneFrame frame, double[] p) {
        return p[0] >= 0 && p[0] < frame.camera().width() && p[1] >= 0 && p[1] < frame.camera().height()
                && !SegmentPicker.occluded(frame, new SegmentPicker.Hit(-1, 0, p[2], p[0], p[1]));
    }

    /**
     * Maps a global index by subtracting each path's segment count in turn; with paths of 10 and 5
     * segments, index 12 is segment 2 of the second path, and negative or out-of-range indices
     * give false.
     */
    private static boolean cutting(List<ToolpathData> paths, int index) {
        for (ToolpathData path : paths) {
            if (index < path.getSegmentCount()) {
                return index >= 0 && path.getSegmentKind(index) == ToolpathData.SegmentKind.CUT;
            }
            index -= path.getSegmentCount();
        }
        return false;
    }

    /**
     * Segment i runs from position i to position i+1 of its path; an index past every path throws.
     */
    private static Motion motion(List<ToolpathData> paths, int index) {
        for (ToolpathData path : paths) {
            if (index < path.getSegmentCount()) {
                return new Motion(new ToolPosition(path.getPosition(index)),
                        new ToolPosition(path.getPosition(index + 1)));
            }
            index -= path.getSegmentCount();
        }
        throw new IllegalArgumentException("Missing measurement segment");
    }

    /**
     * Whether the pose lies in the displayed timeline range and, with a section
     * view, inside one of its drawn spans.
     */
    private static boolean poseShown(List<ToolpathData> paths, SectionViewData section,
                                     double from, double to, int index, double time) {
        int total = paths.stream().mapToInt(ToolpathData::getSegmentCount).sum();
        // With total 200 and the range 0 to 0.5, index 99 with time 0.6 gives 99.6, which is
        // within 100 and shown.
        double global = index + time;
        if (global < from * total - 1e-8 || global > to * total + 1e-8) return false;
        if (section == null) return true;
        int offset = 0;
        for (SectionViewData.Path projected : section.paths) {
            // Skips section paths that come before the one containing index, accumulating their
            // segment counts into offset.
            if (index - offset >= projected.source().getSegmentCount()) {
                offset += projected.source().getSegmentCount();
                continue;
            }
            double local = index - offset + time;
            for (SectionViewData.Lines lines : List.of(projected.inner(), projected.influence())) {
                for (SectionViewData.Span span : lines.spans()) {
                    // A pose counts as drawn when it falls, within 1e-9, inside any inner or
                    // influence span.
                    if (span.from() <= local + 1e-9 && span.to() >= local - 1e-9) return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Setting closed first makes active() false, so reset publishes OFF and hides the status
     * label.
     */
    @Override public void close() { closed = true; reset(); }
}
