/*
 * Turns keyboard, mouse, wheel and overlay-button input on one viewport into changes to its
 * ViewportState: rotation, workpiece spin, zoom and pixel offsets. The constructor registers every
 * command once as a named Swing Action bound to keystrokes, and the mouse handlers, the popup menu
 * and attached input surfaces all reuse those same actions. Rotation, spin, zoom and presets
 * project a pivot through a fresh ViewportCamera before and after the change, then shift the
 * offsets so the pivot stays where it was on screen. Every change runs the cameraChanged callback
 * and repaints, and shared values are published as client properties on the viewport component.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.lanririx.cnc.ui.rendering.geometry.ViewportCamera;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/** Owns the complete non-destructive camera model for one viewport. */
public final class ViewportNavigation {
    private final CncViewport viewport;
    private final ViewportState state;
    private final ViewportOverlay overlay = new ViewportOverlay();
    /**
     * Insertion-ordered, so the published ui.cameraActions list and the name/description pass in
     * the constructor follow registration order.
     */
    private final Map<String, Action> actions = new LinkedHashMap<>();
    /**
     * True when the current press began on an overlay command or was a right-click or popup
     * trigger; it blocks drag-rotation and click-selection until the next press.
     */
    private boolean overlayGesture;
    /**
     * Pointer position of the press or of the last applied drag step; drag deltas are measured
     * from here, not from the press point.
     */
    private int lastX;
    private int lastY;
    /**
     * Set once a drag passes the 4-pixel threshold, so the release that follows is not treated as
     * a selection click.
     */
    private boolean dragged;
    private BiConsumer<Integer, Integer> selection;
    /**
     * Receives (-1, -1) to signal that no scene point is hovered.
     */
    private BiConsumer<Integer, Integer> hover;
    /**
     * No-op defaults let the callbacks be run without null checks until handlers are installed.
     */
    private Runnable interaction = () -> { };
    private Runnable cameraChanged = () -> { };
    private Runnable reset = () -> { };
    /**
     * World point {x, y, z} from the last focusBounds/followBounds. While set, it overrides the
     * rotation supplier and anchors zoom; when null, zoom keeps no point fixed.
     */
    private double[] orbitPivot;
    /**
     * Degrees per keyboard, menu or plain-click spin command.
     */
    public static final double SPIN_STEP = 15.0;
    /**
     * Either supplier may return null, meaning there is no point to keep fixed.
     */
    private Supplier<double[]> rotationPivot = () -> null;
    private Supplier<double[]> spinPivot = () -> null;
    /** Pointer spin gestures snap to whole degrees and are capped at one complete
     * revolution in either direction. */
    public static final double SPIN_DRAG_DEGREES_PER_PIXEL = 1.0;
    public static final double SPIN_DRAG_LIMIT = 360.0;
    /**
     * Name of the overlay command that started the active spin gesture ("spin.ccw" or "spin.cw"),
     * or null when no gesture is active.
     */
    private String spinGesture;
    private int spinGestureStartX;
    /**
     * Cumulative degrees already sent to spin() during this gesture, so each drag event applies
     * only the difference.
     */
    private double spinGestureApplied;
    private boolean spinGestureDragging;

    /** Sets the rotation and spin pivot suppliers; null means no pivot. */
    public void setPivotProviders(Supplier<double[]> rotation, Supplier<double[]> spin) {
        // Null arguments become suppliers that return null, so later get() calls need no null
        // check.
        this.rotationPivot = rotation == null ? () -> null : rotation;
        this.spinPivot = spin == null ? () -> null : spin;
    }
    public void onHover(BiConsumer<Integer, Integer> handler) { this.hover = handler; }
    public void onInteraction(Runnable handler) { this.interaction = handler; }
    public void onCameraChanged(Runnable handler) { this.cameraChanged = handler; }
    public void onReset(Runnable handler) { this.reset = handler; }
    public void clearOrbitPivot() {
        // Once cleared, rotation falls back to the rotation supplier and zoom no longer anchors
        // any point.
        orbitPivot = null;
        viewport.component().putClientProperty("ui.orbitPivot", null);
    }

    /** Zooms this viewport to frame the supplied bounds and centers the view on their midpoint,
     * which becomes the orbit pivot. */
    public void focusBounds(double[] bounds, double minimumContext) {
        // Bounds are read as {minX, minY, minZ, maxX, maxY, maxZ}, pairing index i with i + 3; any
        // other shape leaves the camera untouched.
        if (bounds == null || bounds.length != 6) {
            return;
        }
        setPivot(bounds);
        // Span is the 3D diagonal, floored at minimumContext. Example: extents 30, 40 and 0 give
        // hypot(hypot(30, 40), 0) = 50, and a minimumContext of 80 raises it to 80.
        double span = Math.max(minimumContext, Math.hypot(
                Math.hypot(bounds[3] - bounds[0], bounds[4] - bounds[1]), bounds[5] - bounds[2]));
        JComponent c = viewport.component();
        ViewportScene scene = viewport.getScene();
        double[] center = scene.computeCenter();
        // Base scale at zoom 1.0, with both dimensions floored at 1 so a not-yet-laid-out
        // component still yields a value.
        double base = scene.computeScale(center, Math.max(1, c.getWidth()),
                Math.max(1, c.getHeight()), 1.0);
        // Zoom = 0.55 × smaller side / span / base, clamped to [0.1, 10000]. Example: 800×600,
        // span 50, base 2 gives 0.55 × 600 / 50 / 2 = 3.3.
        state.setZoom(Math.max(0.1, Math.min(10_000.0,
                0.55 * Math.max(1, Math.min(c.getWidth(), c.getHeight())) / Math.max(0.001, span) / base)));
        // Centering runs after the zoom is set because the projection depends on the new zoom.
        centerPivot();
    }
    /**
     * Centers this viewport on the midpoint of the supplied world-space bounds while
     * preserving the current zoom.
     */
    public void followBounds(double[] bounds) {
        if (bounds == null || bounds.length != 6) {
            return;
        }
        setPivot(bounds);
        centerPivot();
    }
    /** Stores the midpoint of the bounds as the orbit pivot and publishes it. */
    private void setPivot(double[] bounds) {
        orbitPivot = new double[] {
                (bounds[0] + bounds[3]) / 2,
                (bounds[1] + bounds[4]) / 2,
                (bounds[2] + bounds[5]) / 2 };
        viewport.component().putClientProperty("ui.orbitPivot", List.of(
                orbitPivot[0], orbitPivot[1], orbitPivot[2]));
    }
    private void centerPivot() {
        centerPoint(orbitPivot);
    }
    /** Preserve scale while moving any supplied world point to the viewport center. */
    private void centerPoint(double[] point) {
        JComponent c = viewport.component();
        // Offsets are shifted by the gap between the component center and the projected point.
        // Example: width 800 with the point at x = 300 adds 100 to offsetX.
        double[] projected = projectPoint(point);
        if (projected != null) {
            state.setOffsetX(state.getOffsetX() + c.getWidth() / 2.0 - projected[0]);
            state.setOffsetY(state.getOffsetY() + c.getHeight() / 2.0 - projected[1]);
        }
        // Runs even when the point is null, so callers always get a change notification and a
        // repaint.
        cameraChanged.run();
        viewport.repaint();
    }

    /** Return where a world point currently lands in this viewport's screen space. */
    private double[] projectPoint(double[] point) {
        if (point == null) {
            return null;
        }
        ViewportScene scene = viewport.getScene();
        JComponent c = viewport.component();
        double[] center = scene.computeCenter();
        double scale = scene.computeScale(center, c.getWidth(), c.getHeight(), state.getZoom());
        // A new camera is built from the current state on every call, so calling this before and
        // after a state change yields the two positions that keepPoint compares.
        return new ViewportCamera(
                Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), center[0], center[1], scale,
                state.getRotationX(), state.getRotationY(), state.getOffsetX(),
                state.getOffsetY(), state.getWorkpieceSpin()).project(point[0], point[1], point[2]);
    }

    /** Apply the pixel translation needed to keep this world point under the same screen
     * location after a rotation or zoom. */
    private void keepPoint(double[] point, double[] before) {
        if (point == null || before == null) {
            return;
        }
        double[] after = projectPoint(point);
        // Example: the point was at x = 400 and now lands at x = 430, so offsetX drops by 30 and
        // the point returns to 400.
        state.setOffsetX(state.getOffsetX() + before[0] - after[0]);
        state.setOffsetY(state.getOffsetY() + before[1] - after[1]);
    }

    /** Rotation pivot: the orbit pivot if set, otherwise the injected rotation pivot. */
    private double[] rotationPivot() {
        return orbitPivot != null ? orbitPivot : rotationPivot.get();
    }

    private void publishSpin() {
        // Republished after every path that may alter spin, so listeners of ui.workpieceSpin see
        // the current value.
        viewport.component().putClientProperty("ui.workpieceSpin", state.getWorkpieceSpin());
    }

    public void onSelection(BiConsumer<Integer, Integer> handler) { this.selection = handler; }

    ViewportNavigation(CncViewport viewport) {
        this.viewport = Objects.requireNonNull(viewport, "viewport");
        this.state = viewport.getViewportState();
        // Arrow keys step 5°. Up/down change rotationX (the first argument) and left/right change
        // rotationY; keystroke strings use KeyStroke.getKeyStroke syntax.
        bind("rotLeft", () -> rotate(0, -5), "LEFT");
        bind("rotRight", () -> rotate(0, 5), "RIGHT");
        bind("rotUp", () -> rotate(-5, 0), "UP");
        bind("rotDown", () -> rotate(5, 0), "DOWN");
        bind("zoomIn", () -> zoomBy(1.1), "PLUS", "EQUALS");
        bind("zoomOut", () -> zoomBy(0.9), "MINUS");
        bind("panLeft", () -> pan(-10, 0), "Q");
        bind("panRight", () -> pan(10, 0), "D");
        bind("panUp", () -> pan(0, -10), "Z");
        bind("panDown", () -> pan(0, 10), "S");
        bind("fitView", viewport::fitViewToContent, "HOME");
        // Presets get actions but no default keystroke.
        for (ViewPreset preset : ViewPreset.values()) {
            bind("preset." + preset.name(), () -> applyPreset(preset));
        }
        bind("spin.ccw", () -> spin(-SPIN_STEP), "shift LEFT");
        bind("spin.cw", () -> spin(SPIN_STEP), "shift RIGHT");
        bind("camera", () -> showCameraMenu(12, 12), "shift F10", "CONTEXT_MENU");
        // Names and tooltips are assigned after all binds so every registered action, presets
        // included, receives them.
        actions.forEach((key, action) -> {
            action.putValue(Action.NAME, label(key));
            action.putValue(Action.SHORT_DESCRIPTION, description(key));
        });
        viewport.component().putClientProperty("ui.cameraActions", List.copyOf(actions.keySet()));
        publishSpin();
        // Overlay hit areas are republished on each resize; the property stays unset until the
        // first resize event.
        viewport.component().addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                JComponent c = viewport.component();
                c.putClientProperty("ui.cameraBounds",
                        overlay.commandBounds(c.getWidth(), c.getHeight()));
            }
        });
        // The viewport's own component receives the same mouse handling as any surface later
        // passed to attachInputSurface.
        installMouseHandlers(viewport.component());
    }

    public Action getAction(String name) {
        // Unknown names throw, so every overlay command string must match a name registered in the
        // constructor.
        Action action = actions.get(name);
        if (action == null) {
            throw new IllegalArgumentException("Unknown viewport action: " + name);
        }
        return action;
    }

    public void rotate(double dx, double dy) {
        // dx adds to rotationX and dy to rotationY. With a null pivot, keepPoint does nothing and
        // the view turns without offset correction.
        double[] pivot = rotationPivot();
        double[] before = projectPoint(pivot);
        state.setRotationX(state.getRotationX() + dx);
        state.setRotationY(state.getRotationY() + dy);
        keepPoint(pivot, before);
        cameraChanged.run();
        viewport.repaint();
    }

    /** Spins the displayed workpiece, keeping the spin pivot at its screen position. */
    public void spin(double degrees) {
        // Zero and non-finite amounts return before any state change or callback, so idle drag
        // events cost nothing.
        if (!Double.isFinite(degrees) || degrees == 0) {
            return;
        }
        double[] pivot = spinPivot.get();
        double[] before = projectPoint(pivot);
        state.setWorkpieceSpin(state.getWorkpieceSpin() + degrees);
        keepPoint(pivot, before);
        publishSpin();
        cameraChanged.run();
        viewport.repaint();
    }

    /** One in-progress spin-handle gesture. Drag distance maps to whole 1° steps; releasing
     * without enough travel falls back to the normal fifteen-degree command. */
    void beginSpinGesture(String command, int x) {
        spinGesture = command;
        spinGestureStartX = x;
        spinGestureApplied = 0;
        spinGestureDragging = false;
        // The press alone does not spin; the command runs either as drag steps or, on release, as
        // the normal 15° action.
        viewport.component().putClientProperty("ui.spinGesture", "PRESSED");
    }

    void dragSpinGesture(int x) {
        if (spinGesture == null) {
            return;
        }
        int dx = x - spinGestureStartX;
        // A 4-pixel dead zone applies only before the first drag step; once dragging starts, every
        // pixel counts.
        if (!spinGestureDragging && Math.abs(dx) < 4) {
            return;
        }
        spinGestureDragging = true;
        viewport.component().putClientProperty("ui.spinGesture", "DRAGGING");
        // Total is cumulative rounded degrees since the press, clamped to ±360. Example: start x
        // 100, x 112 gives 12 and spins 12; moving back to 110 gives 10 and spins −2; x 600 caps
        // at 360.
        double total = Math.max(-SPIN_DRAG_LIMIT,
                Math.min(SPIN_DRAG_LIMIT, Math.round(dx * SPIN_DRAG_DEGREES_PER_PIXEL)));
        double delta = total - spinGestureApplied;
        if (delta != 0) {
            spinGestureApplied = total;
            spin(delta);
        }
    }

    void endSpinGesture() {
        if (spinGesture == null) {
            return;
        }
        // Gesture state is cleared before the action runs, so the spin() reached through the
        // action sees no active gesture.
        String command = spinGesture;
        boolean wasDragging = spinGestureDragging;
        spinGesture = null;
        spinGestureDragging = false;
        viewport.component().putClientProperty("ui.spinGesture", "IDLE");
        // A press and release that never crossed the dead zone acts as a plain button click: the
        // full SPIN_STEP command.
        if (!wasDragging) {
            getAction(command).actionPerformed(new ActionEvent(
                    viewport.component(), ActionEvent.ACTION_PERFORMED, command));
        }
    }

    public void pan(double dx, double dy) {
        // Offsets are in screen pixels and ignore any pivot, so panning never consults the
        // projection.
        state.setOffsetX(state.getOffsetX() + dx);
        state.setOffsetY(state.getOffsetY() + dy);
        cameraChanged.run();
        viewport.repaint();
    }

    /**
     * Multiplicative, so zooming in then out is not exact: 1.1 × 0.9 = 0.99.
     */
    public void zoomBy(double factor) { setZoom(state.getZoom() * factor); }

    private void setZoom(double zoom) {
        double[] before = projectPoint(orbitPivot);
        // Only a 0.1 floor applies here; the 10000 cap exists only in focusBounds. The anchor is
        // orbitPivot alone, not the rotation supplier.
        state.setZoom(Math.max(0.1, zoom));
        keepPoint(orbitPivot, before);
        cameraChanged.run();
        viewport.repaint();
    }

    /** Restore the default view of this camera. */
    public void resetView() {
        // The orbit pivot is cleared and the reset callback runs before the state is zeroed; all
        // six camera values then return to their identity values.
        clearOrbitPivot();
        reset.run();
        state.setRotationX(0);
        state.setRotationY(0);
        state.setWorkpieceSpin(0);
        state.setZoom(1.0);
        state.setOffsetX(0);
        state.setOffsetY(0);
        publishSpin();
        cameraChanged.run();
        viewport.repaint();
    }

    /** Apply a view preset, keeping the orbit pivot in place or centering the rotation pivot
     * or the stock. */
    public void applyPreset(ViewPreset preset) {
        if (preset == null) return;
        // First case: with an orbit pivot, the pivot keeps its current screen position across the
        // orientation change.
        if (orbitPivot != null) {
            double[] before = projectPoint(orbitPivot);
            state.applyPreset(preset);
            keepPoint(orbitPivot, before);
            publishSpin();
            cameraChanged.run();
            viewport.repaint();
            return;
        }
        // Second case: with no orbit pivot but a rotation-supplier point, that point is moved to
        // the component center.
        double[] section = rotationPivot.get();
        if (section != null) {
            state.applyPreset(preset);
            // Spin is published after each state.applyPreset so the property reflects whatever
            // spin the preset leaves.
            publishSpin();
            centerPoint(section);
            return;
        }
        state.applyPreset(preset);
        publishSpin();
        ViewportScene scene = viewport.getScene();
        StockDefinition stock = scene.getStockDefinition();
        double[] center = scene.computeCenter();
        JComponent surface = viewport.component();
        double scale = scene.computeScale(center, surface.getWidth(), surface.getHeight(), state.getZoom());
        double xAngle = Math.toRadians(state.getRotationX());
        double yAngle = Math.toRadians(state.getRotationY());
        // Last case: the target is the stock point (0, length/2, 0), or the scene center when
        // there is no stock definition.
        double x = stock == null ? center[0] : 0.0;
        double y = stock == null ? center[1] : stock.getLengthMm() / 2.0;
        double z = stock == null ? center[2] : 0.0;
        // The point is rotated about X by rotationX, then only its X coordinate is rotated about
        // Y, because just rotatedX and rotatedY feed the offsets.
        double rotatedY = y * Math.cos(xAngle) - z * Math.sin(xAngle);
        double rotatedZ = y * Math.sin(xAngle) + z * Math.cos(xAngle);
        double rotatedX = x * Math.cos(yAngle) + rotatedZ * Math.sin(yAngle);
        // Offsets are computed from scratch and any earlier pan is discarded; the X term is center
        // minus rotated, while the Y term is rotated minus center.
        state.setOffsetX((center[0] - rotatedX) * scale);
        state.setOffsetY((rotatedY - center[1]) * scale);
        cameraChanged.run();
        viewport.repaint();
    }

    private void bind(String name, Runnable command, String... keys) {
        Action action = new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { command.run(); }
        };
        // Each action is stored both in the local map (getAction, menus) and in the component's
        // ActionMap (keystrokes, attachInputSurface).
        actions.put(name, action);
        JComponent surface = viewport.component();
        surface.getActionMap().put(name, action);
        for (String key : keys) {
            // WHEN_FOCUSED only, so these keys fire only while the viewport component itself has
            // focus; other surfaces go through attachInputSurface.
            surface.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key), name);
        }
    }

    /** Return the overlay command at the given point, or null if there is none or the overlay is hidden. */
    private String overlayCommand(int x, int y) {
        // With the overlay hidden, no point counts as a command, so clicks and drags there reach
        // the scene.
        if (!viewport.getScene().getShowViewOverlay()) return null;
        JComponent c = viewport.component();
        return overlay.commandAt(x, y, c.getWidth(), c.getHeight());
    }

    private static String label(String key) {
        return switch (key) {
            case "zoomIn" -> "Zoom in";
            case "zoomOut" -> "Zoom out";
            case "fitView" -> "Fit view";
            case "camera" -> "Camera settings…";
            case "spin.ccw" -> "Spin part counterclockwise 15°";
            case "spin.cw" -> "Spin part clockwise 15°";
            default -> key.startsWith("preset.")
                    ? ViewPreset.valueOf(key.substring(7)).getLabel() + " view" : key;
        };
    }

    private static String description(String key) {
        return switch (key) {
            case "zoomIn" -> "Enlarge this view (+). Other cameras and machining inputs are unchanged.";
            case "zoomOut" -> "Reduce this view (−). Other cameras and machining inputs are unchanged.";
            case "fitView" -> "Frame the content of this viewport (Home).";
            case "camera" -> "Camera settings and exact angles (Shift+F10). Changes only this view.";
            case "spin.ccw", "spin.cw" -> "Turn the displayed part 15° around its rotary axis (Shift+"
                    + ("spin.cw".equals(key) ? "Right" : "Left")
                    + "). Drag from either button for 1° steps up to a full turn (right = clockwise). View only: programmed B and machine positions are unchanged; presets and Fit reset it.";
            default -> key.startsWith("preset.")
                    ? "Orient this camera to the "
                        + ViewPreset.valueOf(key.substring(7)).getLabel().toLowerCase() + " face; keep zoom."
                    : "Adjust this viewport's camera.";
        };
    }

    /** Pointer-driven exact-value and preset editor for this viewport's camera. */
    private void showCameraMenu(int x, int y) {
        JPopupMenu menu = new JPopupMenu();
        CncUiMetadata.tag(menu, "viewport.camera-menu", "contextMenu");
        // Test ids for the menu items are prefixed with the component's ui.testId property;
        // String.valueOf turns an unset property into the text "null".
        String id = String.valueOf(viewport.component().getClientProperty("ui.testId"));
        for (String key : new String[] {"zoomIn", "zoomOut", "fitView"}) {
            JMenuItem item = menu.add(getAction(key));
            CncUiMetadata.tag(item, id + ".camera." + key, "secondaryAction", "click", "focus");
        }
        menu.addSeparator();
        for (ViewPreset preset : ViewPreset.values()) {
            JMenuItem item = menu.add(getAction("preset." + preset.name()));
            CncUiMetadata.tag(item, id + ".camera.preset."
                    + preset.name().toLowerCase(Locale.ROOT), "secondaryAction", "click", "focus");
        }
        menu.addSeparator();
        for (String key : new String[] {"spin.ccw", "spin.cw"}) {
            JMenuItem item = menu.add(getAction(key));
            CncUiMetadata.tag(item, id + ".camera." + key, "secondaryAction", "click", "focus");
        }
        menu.addSeparator();
        // Exact camera angles; these steer only this viewport, never machine state.
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        // Two rows are built, Y (horizontal) first and then X, each a label plus an unbounded
        // spinner with a 1° step that starts at the current angle.
        for (boolean horizontal : new boolean[] {true, false}) {
            String axis = horizontal ? "Y" : "X";
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(
                    Double.valueOf(horizontal ? state.getRotationY() : state.getRotationX()),
                    null, null, Double.valueOf(1.0)));
            CncUiMetadata.tag(spinner, "viewport.camera-" + axis.toLowerCase(),
                    "field", "focus");
            FormHelp.set(spinner, "Camera rotation around " + axis
                    + ", in degrees. Changes the view only; machine XYZ/B positions remain unchanged.");
            JFormattedTextField input =
                    ((JSpinner.NumberEditor) spinner.getEditor()).getTextField();
            // Typed text is parsed on commit; non-finite or unparsable values show an error and
            // leave the spinner unchanged, and valid ones go through setValue, which fires the
            // change listener.
            CommitText.install(input, () -> {
                try {
                    String text = input.getText().trim();
                    DecimalFormat format = ((JSpinner.NumberEditor) spinner.getEditor()).getFormat();
                    ParsePosition position = new ParsePosition(0);
                    Number parsed = format.parse(text, position);
                    if (parsed == null || position.getIndex() != text.length()) {
                        throw new NumberFormatException();
                    }
                    double value = parsed.doubleValue();
                    if (!Double.isFinite(value)) {
                        throw new NumberFormatException();
                    }
                    ValidationFeedback.error(input, null);
                    spinner.setValue(value);
                } catch (NumberFormatException error) {
                    ValidationFeedback.error(input,
                            "Camera rotation must be a finite number of degrees.");
                }
            });
            // The absolute angle is turned into a delta for rotate(), so pivot preservation still
            // applies. Example: rotationY 30 and value 45 give rotate(0, 15).
            spinner.addChangeListener(e -> {
                double value = ((Number) spinner.getValue()).doubleValue();
                if (!Double.isFinite(value)) {
                    return;
                }
                if (horizontal) {
                    rotate(0, value - state.getRotationY());
                } else {
                    rotate(value - state.getRotationX(), 0);
                }
            });
            JLabel label = new JLabel("Camera " + axis + " (deg)");
            label.setLabelFor(spinner);
            form.add(label);
            form.add(spinner);
        }
        menu.add(form);
        DockableHelp.appendFor(menu, viewport.component());
        // Opens at the pointer for mouse use, or at (12, 12) from the keyboard "camera" action.
        menu.show(viewport.component(), x, y);
    }
    public void attachInputSurface(Component surface) {
        installMouseHandlers(surface);
        surface.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent event) {
                // Ctrl, Meta and Alt combinations are ignored; Shift passes through so "shift
                // LEFT"/"shift RIGHT" still resolve.
                if (event.isControlDown() || event.isMetaDown() || event.isAltDown()) return;
                JComponent c = viewport.component();
                // The lookup uses the viewport's own input map, so a surface that never had
                // bindings shares the same keys.
                Object actionName = c.getInputMap(JComponent.WHEN_FOCUSED)
                        .get(KeyStroke.getKeyStrokeForEvent(event));
                // Fallback when the keystroke is unmapped but the typed character is '+'.
                if (actionName == null && event.getKeyChar() == '+') actionName = "zoomIn";
                if (actionName != null && c.getActionMap().get(actionName) != null) {
                    c.getActionMap().get(actionName).actionPerformed(
                            new ActionEvent(surface,
                                    ActionEvent.ACTION_PERFORMED, actionName.toString()));
                    // Consumed only when an action ran; unmatched keys propagate normally.
                    event.consume();
                }
            }
        });
    }

    private void installMouseHandlers(Component surface) {
        MouseAdapter adapter = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent event) {
                // Every press notifies interaction, clears hover and takes focus, before deciding
                // what the press means.
                interaction.run();
                if (hover != null) hover.accept(-1, -1);
                surface.requestFocusInWindow();
                // A view-control click belongs to the viewport chrome, not the 3D scene.
                String command = overlayCommand(event.getX(), event.getY());
                // Recorded before branching, so a right-click or overlay press keeps the drag and
                // click handlers out of it for the whole gesture.
                overlayGesture = command != null || event.isPopupTrigger()
                        || SwingUtilities.isRightMouseButton(event);
                // A right-click opens the camera menu even over an overlay button.
                if (event.isPopupTrigger() || SwingUtilities.isRightMouseButton(event)) {
                    showCameraMenu(event.getX(), event.getY());
                } else if ("camera".equals(command)) {
                    showCameraMenu(event.getX(), event.getY());
                } else if (command != null && command.startsWith("spin.")) {
                    beginSpinGesture(command, event.getX());
                } else if (command != null) {
                    // Other overlay commands fire on press, not on release or click.
                    getAction(command).actionPerformed(new ActionEvent(
                            surface, ActionEvent.ACTION_PERFORMED, command));
                }
                // Drag tracking restarts at every press, so drag deltas never span two gestures.
                dragged = false; lastX = event.getX(); lastY = event.getY();
            }
            @Override public void mouseClicked(MouseEvent event) {
                // A selection needs a plain left click that started and ended off the overlay,
                // with no drag. Only the first click selects; a double-click on this path returns
                // without resetting.
                if (selection != null && !overlayGesture && !dragged
                        && SwingUtilities.isLeftMouseButton(event)
                        && !event.isShiftDown() && !event.isControlDown()
                        && !event.isMetaDown() && !event.isAltDown()
                        && overlayCommand(event.getX(), event.getY()) == null) {
                    if (event.getClickCount() == 1) {
                        selection.accept(event.getX(), event.getY());
                    }
                    return;
                }
                // Reset therefore happens on a double-click only when the selection path was
                // skipped, for example with no selection handler or with a modifier held.
                if (overlayCommand(event.getX(), event.getY()) == null
                        && event.getClickCount() == 2) {
                    resetView();
                }
            }
            // Does nothing unless a spin gesture is active.
            @Override public void mouseReleased(MouseEvent event) { endSpinGesture(); }
            @Override public void mouseDragged(MouseEvent event) {
                // An active spin gesture takes every drag event, ahead of the overlay and rotation
                // handling.
                if (spinGesture != null) {
                    dragSpinGesture(event.getX());
                    return;
                }
                if (overlayGesture) {
                    return;
                }
                int dx = event.getX() - lastX;
                int dy = event.getY() - lastY;
                // Threshold is the Manhattan distance of 4 pixels, checked only until the first
                // step is applied.
                if (!dragged && Math.abs(dx) + Math.abs(dy) < 4) return;
                dragged = true;
                if (event.isShiftDown()) pan(dx, dy);
                else rotate(dy * 0.5, dx * 0.5);
                lastX = event.getX(); lastY = event.getY();
            }
            @Override public void mouseMoved(MouseEvent event) {
                if (hover != null) {
                    // Hover is suppressed over overlay commands and while any modifier is held.
                    boolean allowed = overlayCommand(event.getX(), event.getY()) == null
                            && !event.isShiftDown() && !event.isControlDown()
                            && !event.isMetaDown() && !event.isAltDown();
                    hover.accept(allowed ? event.getX() : -1, allowed ? event.getY() : -1);
                }
                // The hand cursor marks overlay hit areas.
                surface.setCursor(Cursor.getPredefinedCursor(
                        overlayCommand(event.getX(), event.getY()) == null
                                ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
            }
            @Override public void mouseExited(MouseEvent event) {
                if (hover != null) hover.accept(-1, -1);
            }
            @Override public void mouseWheelMoved(MouseWheelEvent event) {
                // Additive, not multiplicative: one notch forward (rotation 1) takes 0.1 off the
                // zoom and a backward notch adds it. Example: 0.15 − 0.1 = 0.05, which setZoom
                // floors to 0.1.
                setZoom(state.getZoom() - event.getPreciseWheelRotation() * 0.1);
            }
        };
        // One adapter instance serves button, motion and wheel events, so they all share the press
        // and drag fields.
        surface.addMouseListener(adapter);
        surface.addMouseMotionListener(adapter);
        surface.addMouseWheelListener(adapter);
    }
}
