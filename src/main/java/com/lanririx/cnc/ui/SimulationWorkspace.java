/*
 * Runs the simulation tab. It takes processed project inputs, builds a cutter spec for each
 * toolpath, and runs a uniform or adaptive stock-removal simulation in the background. Snapshots
 * stream into the viewport while the last completed result is kept. Offered inputs stay pending
 * while a finished result is shown; onSimulate installs them, parseSettings validates,
 * buildSimulationSpecs pairs toolpaths with enabled strategy slots, and runSimulation starts the
 * controller and preview pipeline. A session run token gates every callback, and finishedResult,
 * finishedRender and finishedInputs are what restoreFinished returns to after a cancel or failure.
 * Settings changes arrive through appSettings property listeners and end in updateWarnings, which
 * marks a shown result out of date.
 */
package com.lanririx.cnc.ui;

import static com.lanririx.cnc.ui.agent.CncUiMetadata.tag;

import com.lanririx.cnc.stl.StlBvh;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.simulation.SimulationAlgorithm;
import com.lanririx.cnc.ui.simulation.SimulationBackend;
import com.lanririx.cnc.ui.simulation.SimulationBackendRequest;
import com.lanririx.cnc.ui.simulation.SimulationBackendResult;
import com.lanririx.cnc.ui.simulation.SimulationEngine;
import com.lanririx.cnc.ui.simulation.SimulationSession;
import com.lanririx.cnc.ui.simulation.SimulationSnapshot;
import com.lanririx.cnc.ui.simulation.SimulationTarget;
import com.lanririx.cnc.ui.simulation.SimulationToolpathSpec;
import com.lanririx.cnc.ui.simulation.VoxelSimulationBackend;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveResolution;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveSimulationBackend;
import com.lanririx.cnc.voxels.BitGeometry;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Holds all state of the simulation tab; the panels engine, inspection, stockView and highQuality
 * are exposed for the surrounding window to place.
 */
final class SimulationWorkspace {

    private static final long DISCONNECTED_VOXEL_CLEANUP_INTERVAL_MS = 4_000;

    private final JFrame frame;
    private final CncViewport viewportPanel;
    private final JLabel statusLabel = new JLabel("Ready");

    // Config panel
    private final JTextField stockDiameterField = new JTextField("100");
    private final JTextField stockLengthField = new JTextField("150");
    /**
     * Preset uniform voxel edges in mm; updateResolutionChoices inserts a saved size missing from
     * this list at its sorted position.
     */
    private final JComboBox<Double> voxelSizeBox = new JComboBox<>(new Double[]{0.25, 0.5, 1.0, 2.0});
    private final JComboBox<AdaptiveResolution> adaptiveResolutionBox = new JComboBox<>(AdaptiveResolution.values());
    /**
     * Card panel holding voxelSizeBox under the key "uniform" and adaptiveResolutionBox under
     * "adaptive"; updateAlgorithmStatus shows the card that matches the next engine.
     */
    private final JPanel resolutionChoices = new JPanel(new CardLayout());
    /**
     * updatingResolutionChoices is raised while the code selects items itself, so the two
     * resolution listeners do not write those selections back into appSettings.
     */
    private JLabel resolutionLabel; private boolean updatingResolutionChoices;
    private final JComboBox<SimulationEngine> simulationEngineBox =
            new JComboBox<>(SimulationEngine.values());
    private final JLabel resultStatusLabel = new JLabel();
    private final JLabel resultSizeLabel = new JLabel("No simulation result");
    private final JLabel resultAlgorithmLabel = new JLabel();
    private final JComboBox<SimulationAlgorithm> nextAlgorithmBox =
            new JComboBox<>(SimulationAlgorithm.values());
    private final JLabel colorStatus = tag(new JLabel(" "), "simulation.color-status", "statusMessage");
    private final JLabel nextAlgorithmLabel = new JLabel();
    private final JLabel allowanceLabel =
            tag(new JLabel(" "), "simulation.allowances", "statusMessage");

    /**
     * Action the Simulate button runs; it starts as simulate() and can be replaced through
     * onSimulate(Runnable), so the host can wrap or redirect a run.
     */
    private Runnable runCommand = this::simulate;

    void onSimulate(Runnable command) {
        runCommand = command;
    }
    /**
     * Free-text Y rotation in degrees, pushed into the viewport state each time the text is
     * committed.
     */
    private final JTextField viewRotationYField = new JTextField("0.0");

    private final JCheckBox stlWireframeToggle = new JCheckBox("Show STL (wireframe)", false);
    private final JCheckBox toolpathsToggle = new JCheckBox("Show toolpaths", true);
    private final JCheckBox simulatedStockToggle = new JCheckBox("Show simulated stock", true);
    private final JCheckBox solidFacesToggle = new JCheckBox("Solid stock faces", true);
    private final JCheckBox colorScaleToggle = new JCheckBox("Color scale (remaining stock)", false);
    private final JCheckBox toolToggle = new JCheckBox("Show tool", true);
    /**
     * When checked, toolpaths are drawn in the stock's rotating frame; its action listener writes
     * the flag into the viewport state created in the constructor.
     */
    private final JCheckBox toolpathFrameToggle = new JCheckBox("Render with stock rotation", true);

    /**
     * Working copy of the toolpaths; index i lines up with simulationBitGeometries, simulationUseB
     * and the i-th enabled strategy slot.
     */
    private final List<ToolpathData> lastToolpaths = new ArrayList<>();
    private final List<StrategySlotConfig> strategySlots = new ArrayList<>();
    private final List<BitSetting> bitSettings = new ArrayList<>();
    /**
     * simulationBitGeometries and simulationUseB are rebuilt together by buildSimulationSpecs, one
     * entry per toolpath, and read by index in buildSimulationToolpathSpecs.
     */
    private final List<BitGeometry> simulationBitGeometries = new ArrayList<>();
    private final List<Boolean> simulationUseB = new ArrayList<>();
    private final SimulationController controller = new SimulationController();
    /**
     * True from just before controller.start until the commit, cancel or failure path clears it;
     * it keeps isRunning true while the final snapshot is still being meshed after the backend
     * finished.
     */
    private boolean publishing;
    private final JLabel firstPreviewNote = tag(
            new JLabel("Choose settings, then Simulate."),
            "simulation.first-preview", "statusMessage");
    /**
     * Set by the host through setInputsAvailable; while false, Simulate stays disabled and
     * simulate() does nothing.
     */
    private boolean inputsAvailable;
    /**
     * Set by shutdown so completion callbacks that arrive late return before committing anything.
     */
    private boolean closed;
    /**
     * finishedResult and finishedRender, with finishedInputs, describe the last committed run;
     * restoreFinished shows them again, and updateWarnings compares the current settings and
     * inputs against them.
     */
    private SimulationBackendResult finishedResult;
    private VoxelRenderData finishedRender;
    /**
     * Three input slots: pending is the latest offered, active is the one installed in the view,
     * finished is the one active when the shown result was committed. Identity comparisons between
     * them decide installs and the stale-inputs warning.
     */
    private ProcessingInputs pendingInputs;
    private ProcessingInputs activeInputs;
    private ProcessingInputs finishedInputs;
    private RestMachiningState pendingRest;
    /**
     * Raised while installInputs runs, so the resetSimulationState calls made by the setters
     * return early instead of discarding the finished result.
     */
    private boolean installingInputs;

    void resetForProject() {
        // Puts the simulation settings back to project defaults and shows the first-run hint
        // again; the shown result itself is left alone.
        ProjectSimulationSettings.defaults().applyTo(appSettings);
        firstPreviewNote.setVisible(true);
    }

    /**
     * Externally set warning; the empty string means none, and a non-empty one takes priority over
     * both out-of-date messages.
     */
    private String processingWarning = "";
    /**
     * Per-run status timer, replaced by each runSimulation and stopped on commit, failure or
     * cancel.
     */
    private Timer progressTimer;

    /**
     * Offers new process inputs. They are installed right away only while no finished result is shown;
     * otherwise they are installed when the next simulation starts.
     */
    void offerInputs(ProcessingInputs inputs, RestMachiningState rest) {
        // The latest offer always becomes pending, even when it cannot be installed yet, so
        // onSimulate and updateWarnings see it.
        pendingInputs = inputs;
        pendingRest = rest;
        // Installing now would swap toolpaths and stock under the shown result, so with a result
        // on screen the inputs wait for onSimulate.
        if (finishedResult == null) installInputs(inputs);
        updateWarnings();
        updateControls();
    }

    private void installInputs(ProcessingInputs inputs) {
        // Null inputs, or the object that is already active, are skipped, so repeated offers of
        // the same inputs do no work.
        if (inputs == null || inputs == activeInputs) return;
        installingInputs = true;
        // Camera zoom and offsets are captured first and restored in finally, so the view stays
        // where the user left it, whatever the setters below do to the camera.
        var camera = viewportPanel.getViewportState();
        double zoom = camera.getZoom(), x = camera.getOffsetX(), y = camera.getOffsetY();
        try {
            var project = inputs.project();
            // Slots and bits are set before the toolpaths because setToolpaths rebuilds bit
            // geometries from both lists.
            setStrategySlots(project.getStrategySlots());
            setBitSettings(inputs.settings().getBits());
            setStockDefinition(project.getStockDefinition());
            setFixtureSettings(project.getFixtureSettings().copy());
            setStlModel(project.getStlModel(), project.getStlTransformSettings());
            setToolpaths(project.getToolpaths());
            // activeInputs is recorded only after every setter has returned; if one throws, the
            // finally block still restores the camera and lowers the flag.
            activeInputs = inputs;
        } finally {
            camera.setZoom(zoom); camera.setOffsetX(x); camera.setOffsetY(y);
            installingInputs = false;
        }
    }

    void setProcessingWarning(String warning) {
        // Null is normalised to the empty string, which means no processing warning.
        processingWarning = warning == null ? "" : warning;
        // A non-empty warning aborts a run in progress and puts the last committed result back on
        // screen.
        if (!processingWarning.isEmpty() && isRunning()) { cancelSimulation(); restoreFinished(); }
        updateWarnings();
    }

    /**
     * Picks the banner text for the viewport and the high-quality panel. A processing warning
     * wins; otherwise a finished result gets a stale-inputs message, a changed-settings message or
     * nothing.
     */
    private void updateWarnings() {
        String warning = processingWarning;
        if (warning.isEmpty() && finishedResult != null) {
            var provenance = finishedResult.provenance();
            // Identity comparison: any offer made after the result's inputs were installed makes
            // the result out of date.
            if (finishedInputs != pendingInputs) {
                warning = "OUT OF DATE · Toolpaths recalculated — run Simulate.";
            } else if (provenance.engine() != appSettings.getSimulationEngine()
                    || (provenance.engine() == SimulationEngine.UNIFORM
                    && (provenance.algorithm() != appSettings.getSimulationAlgorithm()
                    || provenance.resolutionMm() != appSettings.getSimulationVoxelSize()))
                    || (provenance.engine() == SimulationEngine.ADAPTIVE
                    && provenance.resolutionMm()
                    != appSettings.getSimulationAdaptiveResolution().minimumSizeMm())) {
                // Settings count as changed when the engine differs, or, for Uniform, when the
                // algorithm or voxel size differs, or, for Adaptive, when the selected
                // resolution's minimum size differs from the recorded resolution. Example: a
                // Uniform result at 0.5 mm with 1.0 mm now selected shows this text.
                warning = "OUT OF DATE · Simulation settings changed — run Simulate.";
            }
        }
        viewportPanel.setResultWarning(warning);
        highQuality.setResultWarning(warning);
    }

    /**
     * Runs whenever the status text or the result panel changes; the host installs it with
     * onActivity.
     */
    private Runnable activity = () -> {};

    void onActivity(Runnable listener) { activity = listener; }

    /** Human-readable simulation progress/completion text. */
    String status() { return statusLabel.getText(); }

    void focusSettings() { simulationEngineBox.requestFocusInWindow(); }
    void fitView() { viewportPanel.fitViewToContent(); }

    void setInputsAvailable(boolean available) {
        this.inputsAvailable = available;
        updateControls();
    }

    /**
     * Simulate needs inputs available, something to simulate (pending inputs or loaded toolpaths)
     * and no active run; Cancel is shown and enabled only while a run is active.
     */
    private void updateControls() {
        simulateButton.setEnabled(inputsAvailable && (pendingInputs != null || !lastToolpaths.isEmpty())
                && !isRunning());
        cancelButton.setEnabled(isRunning());
        cancelButton.setVisible(isRunning());
    }

    /**
     * Tracks the current run token, its published snapshots and the committed result; every
     * preview, timer and controller callback checks isCurrent against it.
     */
    private final SimulationSession simulationSession = new SimulationSession();
    /**
     * Preview pipeline of the current run; cancelSimulation closes it and sets it to null.
     */
    private VoxelPreviewPipeline voxelPreview;
    private final ApplicationContext applicationContext;
    private final SettingsStore settingsStore;
    private final AppSettings appSettings;
    private RestMachiningState restMachiningState;

    private StlModel stlModel;
    private StlTransformSettings stlTransformSettings = new StlTransformSettings();
    /**
     * Triangles of the STL after its transform, handed to the backend as the simulation target; an
     * empty array when there is no model.
     */
    private double[] stlTriangles = new double[0];
    /**
     * Bounding-volume hierarchy of the transformed STL, used here only for the remaining-stock
     * color scale.
     */
    private StlBvh stlBvh;
    private StockDefinition stockDefinition;
    private final SimulationRenderOptions renderOptions = new SimulationRenderOptions();
    private final ColorScaleThresholds colorScaleThresholds = new ColorScaleThresholds();
    /**
     * Rebuilt by updateRemainingStockColorScale; null while coloring is off or the BVH is missing
     * or empty.
     */
    private RemainingStockColorScale remainingStockColorScale;
    /**
     * Background job that precomputes colors for the current render data; queueColorScaleWarmup
     * keeps at most one and cancels older ones.
     */
    private SwingWorker<Void, Void> colorScaleWorker;
    /**
     * Latest render data on screen, from a preview or a restored result; color warmup works on
     * this value.
     */
    private VoxelRenderData lastVoxelRenderData;
    private final JTextField greenThresholdField = new JTextField();
    private final JTextField blueThresholdField = new JTextField();
    private final JTextField yellowThresholdField = new JTextField();
    private boolean updatingThresholdInputs = false;
    /**
     * Never null; setFixtureSettings swaps null for an empty value, and each simulation request
     * receives this field.
     */
    private FixtureSettings fixtureSettings = FixtureSettings.empty();

    /**
     * Viewport in the centre with the result summary column placed above it by the constructor.
     */
    final JPanel stockView = tag(new JPanel(new BorderLayout()),
            "simulation.stock-view", "section");
    private final JLabel empty = tag(
            new JLabel("Run Process, then Simulate to inspect remaining material."),
            "simulation.empty", "emptyState");
    final JPanel engine;
    final JPanel inspection;
    final JButton simulateButton = tag(new JButton("Simulate"),
            "simulation.simulate-action", "primaryAction", "click", "focus");
    final JButton cancelButton = tag(new JButton("Cancel simulation"),
            "simulation.cancel", "secondaryAction", "click", "focus");
    /**
     * Receives each committed render as its source and mirrors the same warning banner as the
     * viewport.
     */
    final HighQualityPanel highQuality;

    /**
     * Fires for the four simulation settings registered in the constructor; when a change arrives
     * off the event dispatch thread, the update is re-posted onto it before it touches components.
     */
    private final java.beans.PropertyChangeListener settingsListener = evt -> {
        if (SwingUtilities.isEventDispatchThread()) updateAlgorithmStatus();
        else SwingUtilities.invokeLater(this::updateAlgorithmStatus);
    };

    /**
     * Builds the panels, renderers and listeners, then loads the stored settings into the
     * controls; the settings listeners are registered last, after the controls already match
     * appSettings.
     */
    SimulationWorkspace(JFrame owner, ApplicationContext context) {
        UiNumbers.rightAlign(stockDiameterField, stockLengthField, viewRotationYField,
                greenThresholdField, blueThresholdField, yellowThresholdField);
        frame = owner;
        applicationContext = context;
        settingsStore = context.settingsStore();
        appSettings = context.settings();

        // A fresh viewport state with far-toolpath transparency set to 0; the stock-frame toggle
        // listener later writes into this same object.
        ViewportState state = new ViewportState();
        state.setToolpathFarTransparencyPercent(0);
        viewportPanel = context.viewports().create(state, "simulation.viewport");
        viewportPanel.setShowViewOverlay(true);
        viewportPanel.setShowFixtures(true);
        highQuality = new HighQualityPanel(context);

        // Panels are built before the renderers and listeners, because buildConfigPanel also
        // creates resolutionLabel, which updateAlgorithmStatus needs.
        engine = buildConfigPanel();
        inspection = buildInspectionPanel();
        // Engine entries are rendered as "Uniform" or "Adaptive" instead of the enum text.
        simulationEngineBox.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override public java.awt.Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean selected, boolean focus) {
                var label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof SimulationEngine engine) {
                    label.setText(engine == SimulationEngine.UNIFORM ? "Uniform" : "Adaptive");
                }
                return label;
            }
        });
        nextAlgorithmBox.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override public java.awt.Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean selected, boolean focus) {
                var label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof SimulationAlgorithm algorithm) label.setText(algorithm.shortLabel());
                return label;
            }
        });
        // Both resolution boxes right-align their values, matching the numeric text fields aligned
        // above.
        for (JComboBox<?> choice : new JComboBox[]{voxelSizeBox, adaptiveResolutionBox}) {
            choice.setRenderer(new javax.swing.DefaultListCellRenderer() {
                @Override public java.awt.Component getListCellRendererComponent(JList<?> list, Object value,
                        int index, boolean selected, boolean focus) {
                    var label = (JLabel) super.getListCellRendererComponent(
                            list, value, index, selected, focus);
                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                    return label;
                }
            });
        }

        stockView.add(viewportPanel.component(), BorderLayout.CENTER);
        JPanel summary = tag(new JPanel(), "simulation.current-result", "section");
        summary.setLayout(new BoxLayout(summary, BoxLayout.Y_AXIS));
        summary.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        summary.add(empty);
        summary.add(resultStatusLabel);
        summary.add(resultAlgorithmLabel);
        summary.add(resultSizeLabel);
        summary.add(allowanceLabel);
        stockView.add(summary, BorderLayout.NORTH);
        tag(statusLabel, "simulation.progress-status", "statusMessage");
        tag(resultStatusLabel, "simulation.result-status", "statusMessage");
        tag(voxelSizeBox, "simulation.voxel-size", "field", "selectValue", "focus");
        tag(adaptiveResolutionBox, "simulation.adaptive-resolution", "field", "selectValue", "focus");
        tag(simulationEngineBox, "simulation.engine-choice", "field", "selectValue", "focus");
        tag(viewRotationYField, "simulation.view-rotation", "field", "setValue", "focus");
        tag(resultSizeLabel, "simulation.result-size", "statusMessage");
        tag(resultAlgorithmLabel, "simulation.result-algorithm", "statusMessage");
        tag(nextAlgorithmLabel, "simulation.next-algorithm", "statusMessage");
        // Each display toggle is tagged under "simulation." plus its key; the iteration order of
        // Map.of does not matter here.
        for (var entry : Map.of("show-result", simulatedStockToggle,
                "show-toolpaths", toolpathsToggle, "show-tool", toolToggle,
                "show-stl", stlWireframeToggle, "solid-faces", solidFacesToggle,
                "color-scale", colorScaleToggle, "stock-frame", toolpathFrameToggle).entrySet()) {
            tag(entry.getValue(), "simulation." + entry.getKey(), "field", "click", "focus");
        }
        tag(greenThresholdField, "simulation.green-threshold", "field", "setValue", "focus");
        tag(blueThresholdField, "simulation.blue-threshold", "field", "setValue", "focus");
        tag(yellowThresholdField, "simulation.yellow-threshold", "field", "setValue", "focus");
        stockDiameterField.setEditable(false); stockLengthField.setEditable(false);
        // Every change to the progress text notifies the activity listener.
        statusLabel.addPropertyChangeListener("text", evt -> activity.run());
        simulateButton.addActionListener(e -> runCommand.run());
        cancelButton.addActionListener(e -> cancelRun());
        tag(nextAlgorithmBox, "simulation.next-algorithm-choice", "field", "selectValue", "focus");
        // Combo selections write straight into appSettings; the property change then comes back
        // through settingsListener and refreshes the labels and warnings.
        nextAlgorithmBox.addActionListener(e ->
                appSettings.setSimulationAlgorithm((SimulationAlgorithm) nextAlgorithmBox.getSelectedItem()));
        simulationEngineBox.addActionListener(e ->
                appSettings.setSimulationEngine((SimulationEngine) simulationEngineBox.getSelectedItem()));

        toolpathsToggle.addActionListener(e ->
                viewportPanel.setShowToolpath(toolpathsToggle.isSelected()));
        simulatedStockToggle.addActionListener(e ->
                viewportPanel.setShowVoxels(simulatedStockToggle.isSelected()));
        toolToggle.addActionListener(e -> viewportPanel.setShowTool(toolToggle.isSelected()));
        stlWireframeToggle.addActionListener(e -> updateStlWireframeVisibility());
        solidFacesToggle.addActionListener(e -> updateRenderOptionsFromUi());
        colorScaleToggle.addActionListener(e -> updateRenderOptionsFromUi());
        toolpathFrameToggle.addActionListener(e -> {
            state.setToolpathRenderInStockFrame(toolpathFrameToggle.isSelected());
            viewportPanel.repaint();
        });
        // Ignored while updateResolutionChoices is selecting programmatically; otherwise a Double
        // selection becomes the next uniform voxel size.
        voxelSizeBox.addActionListener(e -> {
            if (updatingResolutionChoices) return;
            Object item = voxelSizeBox.getSelectedItem();
            if (item instanceof Double value) appSettings.setSimulationVoxelSize(value);
        });
        adaptiveResolutionBox.addActionListener(e -> {
            if (updatingResolutionChoices) return;
            Object item = adaptiveResolutionBox.getSelectedItem();
            if (item instanceof AdaptiveResolution value) appSettings.setSimulationAdaptiveResolution(value);
        });
        attachThresholdListeners();
        attachViewRotationListener();
        // These calls fill the controls and result labels before any run exists.
        applySettingsToUi();
        updateResultStatus();
        appSettings.addPropertyChangeListener("simulationAlgorithm", settingsListener);
        appSettings.addPropertyChangeListener("simulationEngine", settingsListener);
        appSettings.addPropertyChangeListener("simulationVoxelSize", settingsListener);
        appSettings.addPropertyChangeListener("simulationAdaptiveResolution", settingsListener);
    }

    /**
     * Default Simulate action; it ignores the call while inputs are unavailable or a run is
     * active.
     */
    void simulate() { if (inputsAvailable && !isRunning()) onSimulate(); }
    /**
     * Running covers both the backend computation and the publishing phase that follows it.
     */
    boolean isRunning() { return controller.isRunning() || publishing; }
    /** Current simulation source selections and committed-result identity. */
    Map<String, String> supportState() {
        // String.valueOf keeps the last algorithm entry non-null, as Map.of requires, even if the
        // provenance holds no algorithm. The state is RUNNING first, then EMPTY or COMPLETED.
        return Map.of("simulation.nextEngine", appSettings.getSimulationEngine().name(),
                "simulation.nextAlgorithm", appSettings.getSimulationAlgorithm().name(),
                "simulation.state", isRunning() ? "RUNNING"
                        : finishedResult == null ? "EMPTY" : "COMPLETED",
                "simulation.lastCompletedEngine", finishedResult == null ? "none" :
                        finishedResult.provenance().engine().name(),
                "simulation.lastCompletedAlgorithm", finishedResult == null ? "none" :
                        String.valueOf(finishedResult.provenance().algorithm()));
    }

    void cancelRun() {
        // Stops the run, shows the previous finished result again, and reports "Cancelling" while
        // isRunning still holds (for example while the controller reports the worker alive),
        // otherwise "Simulation cancelled".
        cancelSimulation();
        restoreFinished();
        statusLabel.setText(isRunning() ? "Cancelling simulation…" : "Simulation cancelled");
        updateResultStatus();
    }

    private void restoreFinished() {
        // Re-installs the finished inputs and registers the finished result with the session as a
        // newly completed run, so describe, snapshot and current report it again; with no finished
        // result the viewport is cleared instead.
        if (finishedResult != null) {
            installInputs(finishedInputs);
            var restored = simulationSession.begin(finishedResult.provenance());
            simulationSession.complete(restored, finishedResult);
            lastVoxelRenderData = finishedRender;
            // The NoFit variant keeps the camera where it is when the earlier stock reappears.
            viewportPanel.setVoxelRenderDataNoFit(finishedRender);
            simulatedStockToggle.setEnabled(true);
            viewportPanel.getViewportState().setShowVoxels(simulatedStockToggle.isSelected());
        } else {
            lastVoxelRenderData = null;
            viewportPanel.setVoxelRenderData(null);
        }
        // Color availability depends on the session snapshot, which has just changed.
        updateColorScaleAvailability();
    }

    void shutdown() {
        // closed is set first so a completion arriving during teardown returns before committing;
        // settings are then saved and the listeners removed, so appSettings no longer calls into
        // this workspace.
        closed = true;
        cancelSimulation(false);
        controller.close();
        cancelColorScaleWarmup();
        saveSettingsFromUi();
        appSettings.removePropertyChangeListener("simulationAlgorithm", settingsListener);
        appSettings.removePropertyChangeListener("simulationEngine", settingsListener);
        appSettings.removePropertyChangeListener("simulationVoxelSize", settingsListener);
        appSettings.removePropertyChangeListener(
                "simulationAdaptiveResolution", settingsListener);
        highQuality.close();
        if (viewportPanel instanceof AutoCloseable closable) {
            // A close failure is only printed, so shutdown returns normally.
            try { closable.close(); } catch (Exception ex) { ex.printStackTrace(); }
        }
    }
    public void setFixtureSettings(FixtureSettings fixtureSettings) {
        this.fixtureSettings = fixtureSettings == null ? FixtureSettings.empty() : fixtureSettings;
        viewportPanel.setFixtureSettings(this.fixtureSettings);
        viewportPanel.repaint();
    }

    public void setStockDefinition(StockDefinition stock) {
        // A null stock, or one with non-positive radius or length, is ignored and the current
        // stock stays.
        if (stock == null) {
            return;
        }
        double radius = stock.getRadiusMm();
        double length = stock.getLengthMm();
        if (radius <= 0 || length <= 0) {
            return;
        }
        // The fields show the diameter, twice the radius, to two decimals: radius 50 gives
        // "100.00". parseSettings later reads these read-only fields back.
        stockDiameterField.setText(String.format(Locale.ROOT, "%.2f", radius * 2));
        stockLengthField.setText(String.format(Locale.ROOT, "%.2f", length));
        stockDefinition = new StockDefinition(radius, length, stock.getVoxelSizeMm());
        // The viewport receives its own StockDefinition instance rather than the one stored in the
        // field.
        viewportPanel.setStockDefinition(new StockDefinition(radius, length, stock.getVoxelSizeMm()));
        viewportPanel.repaint();
        // A changed stock discards the shown result, unless this call is part of installInputs.
        resetSimulationState("Stock updated");
    }

    public void setToolpaths(List<ToolpathData> toolpaths) {
        // Replaces the working toolpath list (null counts as empty), rebuilds bit geometries to
        // match it and resets the result.
        viewportPanel.setToolpaths(toolpaths);
        viewportPanel.setShowToolpath(toolpathsToggle.isSelected());
        lastToolpaths.clear();
        if (toolpaths != null) {
            lastToolpaths.addAll(toolpaths);
        }
        if (toolpaths != null && !toolpaths.isEmpty()) {
            // The first toolpath's label, when present and not blank, becomes the status text.
            String label = toolpaths.get(0).getLabel();
            if (label != null && !label.isBlank()) {
                statusLabel.setText("Loaded " + label);
            }
        }
        refreshSimulationBitGeometries();
        resetSimulationState("Toolpath updated");
    }

    public void setProcessingProgress(int completedSegments, int totalSegments) {
        // A non-positive total leaves the status unchanged.
        if (totalSegments <= 0) {
            return;
        }
        // Clamps completed into 0..total: 120 of 100 shows 100/100, and -3 shows 0.
        int safeCompleted = Math.max(0, Math.min(completedSegments, totalSegments));
        statusLabel.setText("Processing segments " + UiNumbers.integer(safeCompleted)
                + "/" + UiNumbers.integer(totalSegments));
    }

    public void setStrategySlots(List<StrategySlotConfig> slots) {
        strategySlots.clear();
        if (slots != null) {
            strategySlots.addAll(slots);
        }
        // Geometries are rebuilt after each slot change because toolpaths are paired with enabled
        // slots by position.
        refreshSimulationBitGeometries();
    }

    public void setBitSettings(List<BitSetting> bits) {
        bitSettings.clear();
        if (bits != null) {
            bitSettings.addAll(bits);
        }
        // Bit lookup goes by label through this list, so the geometries are rebuilt here as well.
        refreshSimulationBitGeometries();
    }

    public void setStlModel(StlModel model, StlTransformSettings settings) {
        stlModel = model;
        // A null transform is replaced by a default one; otherwise the result of settings.copy()
        // is stored and shared with the viewport.
        stlTransformSettings = settings == null ? new StlTransformSettings() : settings.copy();
        viewportPanel.setStlTransformSettings(stlTransformSettings);
        viewportPanel.setStlModel(stlModel);
        // The transformed triangles feed the simulation target and the BVH feeds the color scale;
        // both are empty or null without a model.
        stlTriangles = model == null ? new double[0]
                : com.lanririx.cnc.ui.ToolpathProximityUtil.buildTransformedTriangles(model, stlTransformSettings);
        stlBvh = model == null ? null : com.lanririx.cnc.ui.ToolpathProximityUtil.buildBvh(model, stlTransformSettings);
        // Color availability depends on stlModel, so it is recomputed before the reset.
        updateColorScaleAvailability();
        resetSimulationState("STL updated");
    }

    public void setRestMachiningState(RestMachiningState restMachiningState) {
        this.restMachiningState = restMachiningState;
    }

    /**
     * Lays out the Next simulation form in a two-column grid; c.gridy moves on after each row, so
     * the order of the add calls is the order on screen.
     */
    private JPanel buildConfigPanel() {
        JPanel panel = tag(new JPanel(new GridBagLayout()), "simulation.settings", "form");
        GridBagConstraints c = new GridBagConstraints();
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        c.insets = new Insets(6, 6, 6, 6);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;

        section(panel, c, "Next simulation");
        c.gridwidth = 2;
        panel.add(firstPreviewNote, c);
        c.gridy++; c.gridwidth = 1;

        addLabeledField(panel, c, "Engine", simulationEngineBox);
        resolutionChoices.add(voxelSizeBox, "uniform");
        resolutionChoices.add(adaptiveResolutionBox, "adaptive");
        // The shared label is kept so updateAlgorithmStatus can switch its text and its labelFor
        // target between the two resolution boxes.
        resolutionLabel = addLabeledField(panel, c, "Voxel size (mm)", resolutionChoices);
        tag(resolutionLabel, "simulation.resolution-label", "statusMessage");
        FormHelp.set(voxelSizeBox, "Uniform voxel edge length, in mm, for the next Simulate. Larger cells use less detail. A saved custom value is preserved.");
        FormHelp.set(adaptiveResolutionBox, "Smallest cell edge for the next Simulate, in mm. Four subdivisions give maximum cells of 0.8, 1.6 or 3.2 mm. The STL band is unchanged. Coarser stock also reduces HQ detail; this is not a global accuracy guarantee.");

        c.gridx = 0; c.gridwidth = 2;
        panel.add(nextAlgorithmLabel, c);
        c.gridy++;
        // The uniform algorithm chooser sits in a hidden sub-panel shown by the Advanced toggle;
        // revalidate makes the grid lay out again when it appears.
        JPanel advanced = new JPanel(new GridBagLayout());
        GridBagConstraints ac = new GridBagConstraints();
        ac.gridy = 0; ac.insets = new Insets(4, 0, 4, 0); ac.fill = GridBagConstraints.HORIZONTAL;
        addLabeledField(advanced, ac, "Uniform algorithm", nextAlgorithmBox);
        advanced.setVisible(false);
        JToggleButton advancedToggle = tag(new JToggleButton("Advanced settings"),
                "simulation.advanced", "secondaryAction", "click", "focus");
        advancedToggle.setToolTipText("Show the Uniform removal algorithm. Adaptive uses its internal profile; these settings affect the next run only.");
        advancedToggle.addActionListener(e -> {
            advanced.setVisible(advancedToggle.isSelected());
            panel.revalidate();
        });
        panel.add(advancedToggle, c);
        c.gridy++;
        panel.add(advanced, c);
        c.gridy++;
        panel.add(simulateButton, c);
        c.gridy++;
        panel.add(cancelButton, c);
        c.gridy++;

        section(panel, c, "Prepared stock · read only");
        addLabeledField(panel, c, "Diameter (mm)", stockDiameterField);
        addLabeledField(panel, c, "Length (mm)", stockLengthField);
        FormHelp.set(stockDiameterField, "Diameter of the applied stock, in mm. Change it in Design → Stock; it is captured with Process inputs.");
        FormHelp.set(stockLengthField, "Axial length of the applied stock, in mm. Change it in Design → Stock.");

        finishForm(panel, c);
        return panel;
    }

    /**
     * Adds a bold full-width title row. The first row gets no top gap and later sections get 24
     * px; insets are then reset for the rows that follow.
     */
    private static void section(JPanel panel, GridBagConstraints c, String title) {
        c.gridx = 0; c.gridwidth = 2; c.weightx = 1;
        c.insets = new Insets(c.gridy == 0 ? 0 : 24, 0, 12, 0);
        JLabel label = new JLabel(title);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        panel.add(label, c);
        c.gridy++;
        c.insets = new Insets(0, 0, 10, 0);
    }

    /**
     * A glue cell with weighty 1 below the last row takes the spare height, which keeps the rows
     * at the top of the panel.
     */
    private static void finishForm(JPanel panel, GridBagConstraints c) {
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridy = c.gridy; filler.gridwidth = 2; filler.weightx = 1;
        filler.weighty = 1; filler.fill = GridBagConstraints.BOTH;
        panel.add(Box.createGlue(), filler);
    }

    /**
     * Stacks four titled groups vertically; every group after the first gets a 24 px gap and a
     * one-pixel separator line above it.
     */
    private JPanel buildInspectionPanel() {
        JPanel panel = tag(new JPanel(new GridBagLayout()), "simulation.inspection", "form");
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        GridBagConstraints outer = new GridBagConstraints();
        outer.gridx = 0; outer.gridy = 0; outer.weightx = 1;
        outer.fill = GridBagConstraints.HORIZONTAL; outer.anchor = GridBagConstraints.NORTHWEST;

        JPanel objects = inspectionGroup("objects", "Visible objects");
        // Disabled until a snapshot exists; the preview callback and restoreFinished enable it.
        simulatedStockToggle.setEnabled(false);
        GridBagConstraints c = inspectionRows();
        for (JCheckBox toggle : new JCheckBox[]{simulatedStockToggle, stlWireframeToggle, toolpathsToggle, toolToggle}) {
            objects.add(toggle, c); c.gridy++;
        }

        JPanel appearance = inspectionGroup("appearance", "Stock appearance");
        appearance.add(solidFacesToggle, inspectionRows());

        JPanel colors = inspectionGroup("colors", "Stock deviation colors");
        c = inspectionRows();
        colors.add(colorScaleToggle, c); c.gridy++;
        colors.add(colorStatus, c); c.gridy++;
        // The threshold fields live in a hidden sub-panel shown by the Color thresholds toggle.
        JPanel thresholds = new JPanel(new GridBagLayout());
        GridBagConstraints tc = new GridBagConstraints();
        tc.gridy = 0; tc.insets = new Insets(4, 0, 4, 0); tc.fill = GridBagConstraints.HORIZONTAL;
        addLabeledField(thresholds, tc, "Green ≤ (mm)", greenThresholdField);
        addLabeledField(thresholds, tc, "Blue ≤ (mm)", blueThresholdField);
        addLabeledField(thresholds, tc, "Yellow ≥ (mm)", yellowThresholdField);
        JToggleButton details = tag(new JToggleButton("Color thresholds"),
                "simulation.color-details", "secondaryAction", "click", "focus");
        details.setToolTipText("Inspect or adjust distance bands relative to the STL, in mm. Red marks stock inside the STL.");
        thresholds.setVisible(false);
        details.addActionListener(e -> { thresholds.setVisible(details.isSelected()); panel.revalidate(); });
        colors.add(details, c); c.gridy++;
        colors.add(thresholds, c);

        JPanel reference = inspectionGroup("reference", "Display reference frame");
        reference.add(toolpathFrameToggle, inspectionRows());

        for (JPanel group : new JPanel[]{objects, appearance, colors, reference}) {
            if (outer.gridy > 0) {
                outer.insets = new Insets(24, 0, 0, 0);
                group.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")),
                        BorderFactory.createEmptyBorder(16, 0, 0, 0)));
            }
            panel.add(group, outer); outer.gridy++;
        }
        finishForm(panel, outer);
        return panel;
    }

    private static JPanel inspectionGroup(String id, String title) {
        JPanel group = tag(new JPanel(new GridBagLayout()),
                "simulation.inspection." + id, "section");
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = 0; c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        section(group, c, title);
        return group;
    }

    /**
     * Rows start at gridy 1 because inspectionGroup places the group title at row 0.
     */
    private static GridBagConstraints inspectionRows() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = 1; c.gridwidth = 2; c.weightx = 1;
        c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 8, 0);
        return c;
    }

    /**
     * Adds a fixed-width label and a stretching field on one row, moves c to the next row with
     * gridwidth 2 for full-width rows, and returns the label so it can be retitled later.
     */
    private JLabel addLabeledField(JPanel panel, GridBagConstraints c, String label, JComponent field) {
        c.gridwidth = 1;
        c.gridx = 0;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 10, 12);
        JLabel fieldLabel = new JLabel(label);
        fieldLabel.setLabelFor(field);
        fieldLabel.setPreferredSize(new Dimension(120, 28));
        fieldLabel.setMinimumSize(new Dimension(120, 28));
        field.setPreferredSize(new Dimension(100, 28));
        field.setMinimumSize(new Dimension(80, 28));
        panel.add(fieldLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        c.insets = new Insets(0, 0, 10, 0);
        panel.add(field, c);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        return fieldLabel;
    }

    private void attachThresholdListeners() {
        for (JTextField field : new JTextField[]{greenThresholdField, blueThresholdField, yellowThresholdField}) {
            // Each threshold field commits through CommitText, and any commit validates all three
            // together.
            CommitText.install(field, this::applyThresholdInputs);
        }
    }

    private void attachViewRotationListener() {
        CommitText.install(viewRotationYField, this::applyViewRotationInput);
    }

    private void applyViewRotationInput() {
        try {
            // Double.parseDouble accepts NaN and Infinity, so those are rejected below and get the
            // same message as text that does not parse.
            double value = Double.parseDouble(viewRotationYField.getText().trim());
            if (!Double.isFinite(value)) {
                throw new NumberFormatException();
            }
            ValidationFeedback.error(viewRotationYField, null);
            // Valid input clears the error and sets the view's Y rotation to the given degrees.
            viewportPanel.getViewportState().setRotationY(value);
            viewportPanel.repaint();
        } catch (NumberFormatException error) {
            ValidationFeedback.error(
                    viewRotationYField, "Rotation must be a finite number in degrees.");
        }
    }

    private void updateRenderOptionsFromUi() {
        renderOptions.setSolidFacesEnabled(solidFacesToggle.isSelected());
        // Lighting is always on; color availability is re-checked because solid faces are one of
        // its conditions.
        renderOptions.setLightingEnabled(true);
        renderOptions.setColorScaleEnabled(colorScaleToggle.isSelected());
        updateColorScaleAvailability();
        viewportPanel.setSimulationRenderOptions(renderOptions);
        viewportPanel.repaint();
    }

    private void updateColorScaleAvailability() {
        // Coloring needs an STL, a simulated snapshot and solid faces. When any is missing, the
        // toggle is disabled and unchecked and the option is switched off, so no stale scale stays
        // active.
        boolean available = stlModel != null
                && simulationSession.snapshot() != null
                && solidFacesToggle.isSelected();
        colorScaleToggle.setToolTipText(available
                ? "Color the visible stock by distance to the STL; red indicates material inside the model. Does not change simulated material."
                : "Color scale requires an STL, simulated stock and solid stock faces.");
        colorScaleToggle.setEnabled(available);
        if (!available) {
            colorScaleToggle.setSelected(false);
            renderOptions.setColorScaleEnabled(false);
        }
        updateRemainingStockColorScale();
    }

    private void updateRemainingStockColorScale() {
        // A new scale is built on every call from the current thresholds and BVH, and the forced
        // warmup starts precomputation over for it.
        remainingStockColorScale = renderOptions.isColorScaleEnabled()
                && stlBvh != null && !stlBvh.isEmpty()
                ? new RemainingStockColorScale(colorScaleThresholds, stlBvh)
                : null;
        viewportPanel.setRemainingStockColorScale(remainingStockColorScale);
        queueColorScaleWarmup(true);
        if (!renderOptions.isColorScaleEnabled()) {
            colorStatus.setText(" ");
            colorStatus.putClientProperty("ui.colorPhase", "OFF");
        }
    }

    private void queueColorScaleWarmup(boolean force) {
        // With force false, an unfinished worker is left running, and its done() re-queues once if
        // the render data moved on meanwhile; with force true, any running worker is cancelled and
        // a new one starts.
        if (!force && colorScaleWorker != null && !colorScaleWorker.isDone()) return;
        cancelColorScaleWarmup();
        if (!renderOptions.isColorScaleEnabled() || remainingStockColorScale == null) return;
        // Render data and scale are captured in locals, so the worker finishes on the values it
        // started with even if the fields change.
        VoxelRenderData renderData = lastVoxelRenderData;
        if (renderData == null || renderData.getSurfaceFaces().isEmpty()) return;
        RemainingStockColorScale scale = remainingStockColorScale;
        colorStatus.setText("Preparing stock colors…");
        colorStatus.putClientProperty("ui.colorPhase", "PREPARING");
        colorScaleWorker = new SwingWorker<>() {
            @Override protected Void doInBackground() {
                // The isCancelled supplier lets populateForData stop early after cancel(true).
                scale.populateForData(renderData, this::isCancelled);
                return null;
            }
            @Override protected void done() {
                if (isCancelled()) return;
                // A result for a scale that has since been replaced, or arriving after coloring
                // was switched off, is dropped without any message.
                if (scale != remainingStockColorScale || !renderOptions.isColorScaleEnabled()) return;
                try { get(); }
                catch (Exception error) {
                    colorStatus.setText("Cannot prepare stock colors");
                    colorStatus.setToolTipText(error.getMessage());
                    colorStatus.putClientProperty("ui.colorPhase", "ERROR");
                    return;
                }
                colorStatus.setText("<html>Red: inside STL<br>Other colors: outside distance bands (mm)</html>");
                colorStatus.putClientProperty("ui.colorPhase", "READY");
                viewportPanel.setRemainingStockColorScale(scale);
                // Catches up with render data that arrived while this worker ran; since this
                // worker is done, the non-forced call starts a new one.
                if (renderData != lastVoxelRenderData) queueColorScaleWarmup(false);
            }
        };
        colorScaleWorker.execute();
    }

    private void cancelColorScaleWarmup() {
        if (colorScaleWorker != null && !colorScaleWorker.isDone()) colorScaleWorker.cancel(true);
    }

    private void applyThresholdInputs() {
        // All three thresholds must be finite with 0 ≤ green ≤ blue ≤ yellow. For example, 0.1,
        // 0.5, 0.3 is rejected because yellow is below blue, and then every field shows the error.
        if (updatingThresholdInputs) {
            return;
        }
        try {
            double green = Double.parseDouble(greenThresholdField.getText().trim());
            double blue = Double.parseDouble(blueThresholdField.getText().trim());
            double yellow = Double.parseDouble(yellowThresholdField.getText().trim());
            if (!Double.isFinite(green) || !Double.isFinite(blue)
                    || !Double.isFinite(yellow) || green < 0 || blue < green || yellow < blue) {
                throw new NumberFormatException();
            }
            for (JTextField field : new JTextField[]{greenThresholdField, blueThresholdField, yellowThresholdField}) {
                ValidationFeedback.error(field, null);
            }
            colorScaleThresholds.update(green, blue, yellow);
            // New thresholds need a new scale, so it is rebuilt and warmed up again.
            updateRemainingStockColorScale();
            viewportPanel.repaint();
        } catch (NumberFormatException error) {
            for (JTextField field : new JTextField[]{greenThresholdField, blueThresholdField, yellowThresholdField}) {
                ValidationFeedback.error(field,
                        "Use finite thresholds with 0 ≤ Green ≤ Blue ≤ Yellow (mm).");
            }
        }
    }

    private String formatThreshold(double value) {
        // Three decimals with the root locale, so 0.05 always shows as "0.050".
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private void onSimulate() {
        // Pending inputs are installed first so the run uses the latest processed toolpaths;
        // settings and toolpaths are validated before anything visible changes.
        installInputs(pendingInputs);
        restMachiningState = pendingRest;
        SimulationRunSettings settings = parseSettings();
        if (settings == null) {
            return;
        }
        if (lastToolpaths.isEmpty()) {
            UiMessages.showError(frame, "Generate a toolpath in the main window before simulating.");
            return;
        }

        // Stock display is hidden and its toggle locked until the first preview arrives, and the
        // previous render is cleared.
        viewportPanel.setToolpaths(lastToolpaths);
        viewportPanel.getViewportState().setShowToolpath(settings.overlayEnabled);
        simulatedStockToggle.setSelected(true);
        simulatedStockToggle.setEnabled(false);
        viewportPanel.getViewportState().setShowVoxels(false);
        updateStlWireframeVisibility();
        viewportPanel.setVoxelRenderData(null);
        statusLabel.setText("Preparing simulation...");

        // Stock length is passed on as the default flute length for the tool geometry.
        buildSimulationSpecs(settings.stockLength);
        viewportPanel.setToolpathBitGeometries(simulationBitGeometries);
        firstPreviewNote.setVisible(false);
        try {
            runSimulation(settings);
        } catch (IllegalStateException ex) {
            cancelSimulation();
            restoreFinished();
            updateResultStatus();
            statusLabel.setText(ex.getMessage());
            UiMessages.showError(frame, ex.getMessage());
        }
    }

    private SimulationRunSettings parseSettings() {
        // Returns null after showing a dialog when a value is invalid; the 0.1 mm voxel minimum is
        // checked whichever engine is selected.
        try {
            double stockDiameter = parsePositive(stockDiameterField.getText(), "Stock diameter");
            double stockLength = parsePositive(stockLengthField.getText(), "Stock length");
            double voxelSize = appSettings.getSimulationVoxelSize();
            if (voxelSize < 0.1) {
                throw new IllegalArgumentException(
                        "Uniform simulation voxel size must be at least 0.1 mm");
            }
            boolean overlay = toolpathsToggle.isSelected();
            return new SimulationRunSettings(stockDiameter, stockLength, voxelSize, overlay);
        } catch (IllegalArgumentException ex) {
            UiMessages.showError(frame, ex.getMessage());
            return null;
        }
    }

    private double parsePositive(String text, String fieldName) {
        double value;
        // Text that does not parse yields "<name> must be a number"; NaN, infinities, zero and
        // negatives yield the finite-and-positive message, for example for "0" in Stock length.
        try {
            value = Double.parseDouble(text.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(fieldName + " must be a number");
        }
        if (!Double.isFinite(value) || value <= 0) {
            throw new IllegalArgumentException(fieldName + " must be finite and greater than 0");
        }
        return value;
    }

    private void maybeWarnHighVoxelCount(SimulationSnapshot snapshot) {
        // Shows an information dialog, without stopping anything, when the result has more than
        // 200,000,000 cells.
        long voxels = snapshot.cellCount();
        if (voxels > 200_000_000L) {
            UiMessages.showInfo(frame, "Warning: voxel count ~" + voxels + " may be slow in Java2D. Consider larger voxel size or smaller stock.");
        }
    }

    /**
     * Immutable bundle of validated run inputs passed from parseSettings to runSimulation.
     */
    private static class SimulationRunSettings {
        private final double stockDiameter;
        private final double stockLength;
        private final double voxelSize;
        private final boolean overlayEnabled;

        private SimulationRunSettings(double stockDiameter, double stockLength, double voxelSize, boolean overlayEnabled) {
            this.stockDiameter = stockDiameter;
            this.stockLength = stockLength;
            this.voxelSize = voxelSize;
            this.overlayEnabled = overlayEnabled;
        }
    }

    private void buildSimulationSpecs(double defaultFluteLength) {
        // Toolpath i takes the i-th enabled slot's bit label and cutting depth; when enabled slots
        // run out, it gets no label and a depth of 1.0. Every toolpath gets useB true.
        simulationBitGeometries.clear();
        simulationUseB.clear();
        List<StrategySlotConfig> enabledSlots = new ArrayList<>();
        for (StrategySlotConfig slot : strategySlots) {
            if (slot != null && slot.isEnabled()) {
                enabledSlots.add(slot);
            }
        }
        // The allowance summary is refreshed from the same list of enabled slots.
        allowanceLabel.setText(buildAllowanceSummary(enabledSlots));
        for (int i = 0; i < lastToolpaths.size(); i++) {
            StrategySlotConfig slot = i < enabledSlots.size() ? enabledSlots.get(i) : null;
            String bitLabel = slot != null ? slot.getBitLabel() : null;
            double cuttingDepth = slot != null ? slot.getEffectiveCuttingDepthMmForToolGeometry() : 1.0;
            simulationBitGeometries.add(buildBitGeometryForBit(bitLabel, cuttingDepth, defaultFluteLength));
            simulationUseB.add(Boolean.TRUE);
        }
    }

    private String buildAllowanceSummary(List<StrategySlotConfig> slots) {
        // Joins slots as "Slot <index> <allowance>mm", for example "Allowances: Slot 1 0.50mm |
        // Slot 2 0.20mm"; null entries are skipped.
        if (slots == null || slots.isEmpty()) {
            return "Allowances: none";
        }
        StringBuilder summary = new StringBuilder("Allowances: ");
        boolean first = true;
        for (StrategySlotConfig slot : slots) {
            if (slot == null) {
                continue;
            }
            if (!first) {
                summary.append(" | ");
            }
            summary.append("Slot ")
                    .append(slot.getSlotIndex())
                    .append(" ")
                    .append(String.format(Locale.ROOT, "%.2fmm", slot.getApproachAllowanceMm()));
            first = false;
        }
        return summary.toString();
    }

    private BitGeometry buildBitGeometryForBit(String bitLabel, double cuttingDepth, double defaultFluteLength) {
        // Finds the bit whose label is exactly equal; a blank or unknown label falls back to the
        // first configured bit, and with no bits at all null is passed on.
        BitSetting resolved = null;
        if (bitLabel != null && !bitLabel.isBlank()) {
            for (BitSetting bit : bitSettings) {
                if (bit.getLabel().equals(bitLabel)) {
                    resolved = bit;
                    break;
                }
            }
        }
        if (resolved == null && !bitSettings.isEmpty()) {
            resolved = bitSettings.get(0);
        }
        return MachiningToolGeometry.of(resolved, cuttingDepth, defaultFluteLength);
    }

    private void applySettingsToUi() {
        // Copies stored settings into the controls and the viewport; the stock fields filled here
        // are overwritten once setStockDefinition receives a project stock.
        stockDiameterField.setText(String.valueOf(appSettings.getStockDiameter()));
        stockLengthField.setText(String.valueOf(appSettings.getStockLength()));
        updateResolutionChoices();
        toolpathsToggle.setSelected(appSettings.isOverlayEnabled());
        toolpathFrameToggle.setSelected(true);
        simulatedStockToggle.setSelected(true);
        // The stock toggle is usable only when the session already holds a snapshot.
        simulatedStockToggle.setEnabled(simulationSession.snapshot() != null);
        solidFacesToggle.setSelected(true);
        colorScaleToggle.setSelected(false);
        greenThresholdField.setText(formatThreshold(colorScaleThresholds.getGreenMaxMm()));
        blueThresholdField.setText(formatThreshold(colorScaleThresholds.getBlueMaxMm()));
        yellowThresholdField.setText(formatThreshold(colorScaleThresholds.getYellowMinMm()));
        stlWireframeToggle.setSelected(appSettings.isStlWireframeEnabled());
        viewportPanel.setTimelineMode(false);
        viewportPanel.setShowToolpath(toolpathsToggle.isSelected());
        viewportPanel.getViewportState().setShowVoxels(simulatedStockToggle.isSelected());
        viewportPanel.setShowTool(toolToggle.isSelected());
        viewportPanel.getViewportState().setToolpathRenderInStockFrame(toolpathFrameToggle.isSelected());
        updateRenderOptionsFromUi();
        updateStockEnvelopeFromFields();
        updateStlWireframeVisibility();
    }

    private void updateStlWireframeVisibility() {
        boolean show = stlWireframeToggle.isSelected();
        viewportPanel.getViewportState().setShowModel(show);
        viewportPanel.getViewportState().setShowWireframe(show);
        viewportPanel.repaint();
    }

    private void saveSettingsFromUi() {
        // Only the overlay and wireframe choices are written back before saving; a failing save is
        // swallowed so shutdown continues.
        appSettings.setOverlayEnabled(toolpathsToggle.isSelected());
        appSettings.setStlWireframeEnabled(stlWireframeToggle.isSelected());
        try {
            settingsStore.save(appSettings);
        } catch (Exception ignored) {
            // settings save failed; ignore
        }
    }

    private void updateStockEnvelopeFromFields() {
        // Text that does not parse falls back to the stored setting; the envelope takes the
        // radius, so a 100 mm diameter gives 50.
        double stockDiameter = safeParse(stockDiameterField.getText(), appSettings.getStockDiameter());
        double stockLength = safeParse(stockLengthField.getText(), appSettings.getStockLength());
        double voxelSize = appSettings.getSimulationVoxelSize();
        if (stockDiameter <= 0 || stockLength <= 0) {
            return;
        }
        viewportPanel.setStockDefinition(new StockDefinition(stockDiameter / 2.0, stockLength, voxelSize));
    }

    private void refreshSimulationBitGeometries() {
        // The length field, or the stored length when the field does not parse, becomes the
        // default flute length.
        double stockLength = safeParse(stockLengthField.getText(), appSettings.getStockLength());
        buildSimulationSpecs(stockLength);
        viewportPanel.setToolpathBitGeometries(simulationBitGeometries);
    }

    private double safeParse(String text, double fallback) {
        // Any exception, including one from null text, returns the fallback.
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception ex) {
            return fallback;
        }
    }

    private void runSimulation(SimulationRunSettings settings) {
        // Stops any earlier run before starting; toolpaths and geometries are then copied so later
        // edits to the working lists cannot alter this request.
        cancelSimulation();
        // The validated voxel size is stored back into the settings.
        appSettings.setSimulationVoxelSize(settings.voxelSize);
        double radius = settings.stockDiameter / 2.0;
        viewportPanel.setStockDefinition(new StockDefinition(radius, settings.stockLength, settings.voxelSize));
        viewportPanel.repaint();

        List<ToolpathData> toolpaths = new ArrayList<>(lastToolpaths);
        List<BitGeometry> geometries = new ArrayList<>(simulationBitGeometries);
        List<SimulationToolpathSpec> simulationToolpaths = buildSimulationToolpathSpecs(toolpaths, geometries);
        SimulationEngine engine = appSettings.getSimulationEngine();
        // Adaptive runs take their cell sizes from the adaptive resolution setting; uniform runs
        // use the parsed voxel size and the selected algorithm.
        SimulationBackend backend = engine == SimulationEngine.ADAPTIVE
                ? new AdaptiveSimulationBackend() : new VoxelSimulationBackend();
        SimulationBackendRequest request = engine == SimulationEngine.ADAPTIVE
                ? SimulationBackendRequest.adaptiveForStrategies(settings.stockDiameter, settings.stockLength,
                simulationToolpaths, fixtureSettings,
                stlModel == null ? null : new SimulationTarget(stlTriangles),
                appSettings.getSimulationAdaptiveResolution())
                : new SimulationBackendRequest(settings.stockDiameter, settings.stockLength,
                settings.voxelSize, simulationToolpaths, fixtureSettings, DISCONNECTED_VOXEL_CLEANUP_INTERVAL_MS,
                appSettings.getSimulationAlgorithm(),
                stlModel == null ? null : new SimulationTarget(stlTriangles));
        // begin returns the run token that every callback below checks with isCurrent.
        var run = simulationSession.begin(request.provenance());
        updateResultStatus();
        updateColorScaleAvailability();
        // Atomic holders carry values written by the progress callback to the one-second timer
        // that formats the status.
        AtomicReference<String> currentStatus = new AtomicReference<>("Simulating…");
        int finalTotalSegments = request.totalSegments();
        AtomicInteger processedSegments = new AtomicInteger(0);
        AtomicReference<Double> avgEmptyPercent = new AtomicReference<>(0.0);

        // The wall-clock start drives the elapsed and ETA text; the nanoTime start measures the
        // computation and publication times that get logged.
        long startMillis = System.currentTimeMillis();
        currentStatus.set("Starting simulation…");
        long startNanos = System.nanoTime();
        AtomicLong computationNanos = new AtomicLong();
        AtomicLong voxelCount = new AtomicLong(0L);

        // Receives meshed render data, shows it without refitting the camera, unlocks the stock
        // toggle, records revision and build figures as client properties, and queues a non-forced
        // color warmup.
        var preview = new VoxelPreviewPipeline(renderData -> {
            if (!simulationSession.isCurrent(run)) return;
            lastVoxelRenderData = renderData;
            viewportPanel.setVoxelRenderDataNoFit(renderData);
            simulatedStockToggle.setEnabled(true);
            viewportPanel.getViewportState().setShowVoxels(simulatedStockToggle.isSelected());
            viewportPanel.component().putClientProperty("ui.voxelRevision", renderData.getRevision());
            viewportPanel.component().putClientProperty("ui.voxelChunkBuilds", renderData.getChunkBuilds());
            viewportPanel.component().putClientProperty("ui.voxelPreparationNanos", renderData.getPreparationNanos());
            queueColorScaleWarmup(false);
            viewportPanel.repaint();
        }, error -> {
            // A meshing failure stops the run and shows the previous finished result with the
            // error text.
            if (!simulationSession.isCurrent(run)) return;
            cancelSimulation(); restoreFinished(); updateResultStatus();
            statusLabel.setText("Voxel preview failed: " + error.getMessage());
            viewportPanel.component().putClientProperty("ui.renderingError", error.getMessage());
        });
        voxelPreview = preview;
        // Rewrites the status once a second from the atomic holders while this run is current.
        progressTimer = new Timer(1000, e -> {
            if (!simulationSession.isCurrent(run)) return;
            statusLabel.setText(
                    formatSimulationStatus(currentStatus.get(), processedSegments.get(), finalTotalSegments,
                            voxelCount.get(), avgEmptyPercent.get(), startMillis));
        });
        progressTimer.setRepeats(true);
        progressTimer.start();
        // publishing is raised before start, so isRunning is already true when the first callback
        // arrives.
        publishing = true;
        controller.start(backend, request, progress -> {
            // Null progress or progress from a stale run is ignored; a blank status keeps the
            // previous text.
            if (progress == null || !simulationSession.isCurrent(run)) return;
            if (progress.status() != null && !progress.status().isBlank()) {
                currentStatus.set(progress.status());
            }
            processedSegments.set(progress.processedSegments());
            avgEmptyPercent.set(progress.avgEmptyPercent());
            SimulationSnapshot snapshot = progress.snapshot();
            // Only snapshots the session accepts for this run update the count and reach the
            // preview.
            if (snapshot != null && simulationSession.publish(run, snapshot)) {
                voxelCount.set(snapshot.cellCount());
                preview.offer(snapshot);
            }
        }, new SimulationController.Listener() {
            @Override public void completed(SimulationBackendResult result) {
                if (progressTimer != null) progressTimer.stop();
                // A stale run or a closed workspace only clears publishing; nothing is committed.
                if (!simulationSession.isCurrent(run) || closed) { publishing = false; updateResultStatus(); return; }
                if (result == null) { fail(new IllegalStateException("Simulation produced no result")); return; }
                computationNanos.set(System.nanoTime() - startNanos);
                maybeWarnHighVoxelCount(result.snapshot());
                // The commit waits until the preview has meshed the final snapshot, so
                // finishedRender is the render of the result rather than an earlier partial one.
                preview.finish(result.snapshot(), () -> {
                    if (!simulationSession.isCurrent(run) || closed) return;
                    // These assignments make this result the one restoreFinished and
                    // updateWarnings fall back to; finishedInputs takes whatever is active at
                    // commit time.
                    simulationSession.complete(run, result);
                    finishedResult = result;
                    finishedRender = lastVoxelRenderData;
                    finishedInputs = activeInputs;
                    highQuality.setSource(finishedRender);
                    // publishing drops only after the commit, so Simulate stays disabled until the
                    // result is fully published.
                    publishing = false;
                    java.util.logging.Logger.getLogger(SimulationWorkspace.class.getName())
                            .info("Simulation metrics engine=" + request.provenance().engine().name()
                                    + " computationSeconds=" + computationNanos.get() / 1_000_000_000d
                                    + " meshingSeconds=" + preview.meshingNanos() / 1_000_000_000d
                                    + " surfacesBuilt=" + preview.surfacesBuilt()
                                    + " totalToPublicationSeconds="
                                    + (System.nanoTime() - startNanos) / 1_000_000_000d);
                    updateResultStatus(); updateColorScaleAvailability();
                    viewportPanel.setSimulationRenderOptions(renderOptions);
                    voxelCount.set(result.snapshot().cellCount());
                    // Processed is passed as the total, so the final line shows 100% and an ETA of
                    // "--".
                    statusLabel.setText(formatSimulationStatus(
                            "Simulation complete", finalTotalSegments, finalTotalSegments,
                            voxelCount.get(), avgEmptyPercent.get(), startMillis));
                });
            }
            // Cancellation only clears publishing and reports it.
            @Override public void cancelled() { publishing = false; updateResultStatus(); statusLabel.setText("Simulation cancelled"); }
            @Override public void failed(Throwable error) { fail(error); }
            // Shared failure path: closes the preview, invalidates the session so the remaining
            // callbacks are dropped, restores the last finished result, and reports the error in
            // the status and in a dialog.
            private void fail(Throwable error) {
                if (progressTimer != null) progressTimer.stop();
                preview.close(); simulationSession.invalidate(); publishing = false;
                restoreFinished(); updateResultStatus();
                statusLabel.setText("Simulation failed: " + error.getMessage());
                UiMessages.showError(frame, statusLabel.getText());
            }
        });
        updateResultStatus();
    }

    private List<SimulationToolpathSpec> buildSimulationToolpathSpecs(List<ToolpathData> toolpaths,
                                                                      List<BitGeometry> geometries) {
        // Pairs toolpath i with geometry i (or geometry 0 when there are fewer), useB flag i and
        // the i-th enabled slot's approach allowance; null or empty toolpaths are skipped but
        // still use up their index.
        List<SimulationToolpathSpec> specs = new ArrayList<>();
        if (toolpaths == null || toolpaths.isEmpty()) {
            return specs;
        }
        java.util.List<StrategySlotConfig> enabled = strategySlots.stream()
                .filter(s -> s != null && s.isEnabled()).toList();
        for (int i = 0; i < toolpaths.size(); i++) {
            ToolpathData toolpath = toolpaths.get(i);
            if (toolpath == null || toolpath.isEmpty()) {
                continue;
            }
            BitGeometry geometry = i < geometries.size() ? geometries.get(i) : geometries.get(0);
            boolean useB = i < simulationUseB.size() && simulationUseB.get(i);
            // A toolpath without a matching enabled slot has no allowance to use, so the run is
            // refused with a prompt to process again.
            if (i >= enabled.size()) {
                throw new IllegalStateException("Missing processed strategy; run Process again");
            }
            specs.add(SimulationToolpathSpec.fromToolpath(toolpath, geometry, useB,
                    enabled.get(i).getApproachAllowanceMm()));
        }
        return specs;
    }

    private void cancelSimulation() {
        cancelSimulation(false);
    }

    private void cancelSimulation(boolean preserveCompleted) {
        // The preview is torn down first so no more render data lands. The session is then closed
        // when preserveCompleted is true and invalidated otherwise, the controller is cancelled
        // and the timer stopped.
        if (voxelPreview != null) { voxelPreview.close(); voxelPreview = null; }
        if (preserveCompleted) { simulationSession.close(); }
        else { simulationSession.invalidate(); }
        controller.cancel();
        publishing = false;
        if (progressTimer != null) {
            progressTimer.stop();
        }
        updateResultStatus();
    }

    private void updateResultStatus() {
        // Refreshes the session text, the phase property, the controls, the algorithm labels and
        // the result size. The size is the snapshot's bounding box: min (-50, -50, 0) and max (50,
        // 50, 150) give "100.0 × 100.0 × 150.0 mm".
        String status = simulationSession.describe();
        resultStatusLabel.setText(status);
        resultStatusLabel.setToolTipText(status);
        var run = simulationSession.current();
        resultStatusLabel.setVisible(true);
        updateControls();
        updateAlgorithmStatus();
        resultStatusLabel.putClientProperty("ui.simulationPhase",
                run == null ? "EMPTY" : simulationSession.isCompleted() ? "COMPLETED" : "RUNNING");
        SimulationSnapshot snapshot = simulationSession.snapshot();
        resultSizeLabel.setVisible(snapshot != null);
        empty.setVisible(snapshot == null);
        // Notifies the host each time the result status is refreshed.
        activity.run();
        double[] min = snapshot == null ? new double[3] : snapshot.minBounds();
        double[] max = snapshot == null ? new double[3] : snapshot.maxBounds();
        resultSizeLabel.setText(snapshot == null ? "No simulation result" : String.format(
                Locale.ROOT, "Result size: %.1f × %.1f × %.1f mm",
                max[0] - min[0], max[1] - min[1], max[2] - min[2]));
    }

    private void updateAlgorithmStatus() {
        // Describes the current run's engine, profile or algorithm and resolution, then syncs the
        // next-run controls with appSettings and ends with updateWarnings, so every settings
        // change also re-checks the out-of-date banner.
        var run = simulationSession.current(); resultAlgorithmLabel.setVisible(run != null);
        var provenance = run == null ? null : run.provenance();
        boolean adaptive = provenance != null && provenance.engine() == SimulationEngine.ADAPTIVE;
        String description = run == null ? "—" : adaptive
                ? "<html>Adaptive<br>Profile: " + provenance.adaptiveProfile().version() + " — "
                + adaptiveRange(provenance.adaptiveProfile().minimumSizeMm(),
                provenance.adaptiveProfile().rootSizeMm()) + "<br>STL band: ±"
                + UiNumbers.decimals(3).format(provenance.adaptiveProfile().bandMm()) + " mm</html>"
                : provenance.algorithm().shortLabel();
        // Adaptive results use the HTML description unchanged; uniform results read "Result:
        // Uniform · <algorithm> · <resolution> mm".
        resultAlgorithmLabel.setText(adaptive ? description : "Result: Uniform · " + description
                + (provenance == null ? "" : " · " + provenance.resolutionMm() + " mm"));
        resultAlgorithmLabel.setToolTipText(run == null ? "No simulation result"
                : adaptive ? "Adaptive sizes are subdivision levels, not a global accuracy guarantee."
                : "Uniform — " + provenance.algorithm() + " — " + provenance.resolutionMm() + " mm");
        resultAlgorithmLabel.putClientProperty("ui.simulationEngine",
                run == null ? "NONE" : provenance.engine().name());
        resultAlgorithmLabel.putClientProperty("ui.simulationResolution",
                run == null ? null : provenance.resolutionMm());
        resultAlgorithmLabel.putClientProperty("ui.simulationAlgorithm",
                run == null || adaptive ? "NONE" : provenance.algorithm().name());
        resultAlgorithmLabel.putClientProperty("ui.simulationProfile",
                adaptive ? provenance.adaptiveProfile().version() : "NONE");
        resultAlgorithmLabel.putClientProperty("ui.simulationBandMm",
                adaptive ? provenance.adaptiveProfile().bandMm() : null);
        resultAlgorithmLabel.putClientProperty("ui.simulationMaximumSize",
                adaptive ? provenance.adaptiveProfile().rootSizeMm() : null);
        boolean nextAdaptive = appSettings.getSimulationEngine() == SimulationEngine.ADAPTIVE;
        // The box is re-selected only when it disagrees with appSettings, so a selection that
        // already matches is left alone.
        if (simulationEngineBox.getSelectedItem() != appSettings.getSimulationEngine()) {
            simulationEngineBox.setSelectedItem(appSettings.getSimulationEngine());
        }
        var nextResolution = appSettings.getSimulationAdaptiveResolution();
        nextAlgorithmLabel.setText("Next: " + (nextAdaptive
                ? "Adaptive · " + adaptiveRange(
                nextResolution.minimumSizeMm(), nextResolution.rootSizeMm()) : "Uniform · "
                + appSettings.getSimulationVoxelSize() + " mm · "
                + appSettings.getSimulationAlgorithm().shortLabel()));
        updateResolutionChoices();
        resolutionLabel.setText(nextAdaptive ? "Finest cell (mm)" : "Voxel size (mm)");
        resolutionLabel.setLabelFor(nextAdaptive ? adaptiveResolutionBox : voxelSizeBox);
        ((java.awt.CardLayout) resolutionChoices.getLayout()).show(
                resolutionChoices, nextAdaptive ? "adaptive" : "uniform");
        // Only the controls for the next engine are enabled; the algorithm chooser applies to
        // Uniform only.
        voxelSizeBox.setEnabled(!nextAdaptive);
        adaptiveResolutionBox.setEnabled(nextAdaptive);
        nextAlgorithmBox.setEnabled(!nextAdaptive);
        if (nextAlgorithmBox.getSelectedItem() != appSettings.getSimulationAlgorithm()) {
            nextAlgorithmBox.setSelectedItem(appSettings.getSimulationAlgorithm());
        } updateWarnings();
    }

    private static String adaptiveRange(double minimum, double maximum) {
        // Concatenates the two doubles, so 0.5 and 8.0 give "0.5–8.0 mm".
        return minimum + "–" + maximum + " mm";
    }

    private void updateResolutionChoices() {
        // Selects the stored voxel size and adaptive resolution with the update flag raised. A
        // stored size not in the list is inserted in order: 0.75 goes into 0.25, 0.5, 1.0, 2.0 at
        // index 2.
        updatingResolutionChoices = true;
        try {
            double size = appSettings.getSimulationVoxelSize();
            DefaultComboBoxModel<Double> model = (DefaultComboBoxModel<Double>) voxelSizeBox.getModel();
            if (model.getIndexOf(size) < 0) {
                int i = 0; while (i < model.getSize() && model.getElementAt(i) < size) i++;
                model.insertElementAt(size, i);
            }
            voxelSizeBox.setSelectedItem(size);
            adaptiveResolutionBox.setSelectedItem(appSettings.getSimulationAdaptiveResolution());
        } finally { updatingResolutionChoices = false; }
    }

    private void resetSimulationState(String message) {
        // Does nothing while installInputs runs. Otherwise it discards everything tied to the old
        // inputs: the three input slots, the pending rest state, the warning, the finished result
        // and render, the running job and the color scale.
        if (installingInputs) return;
        pendingInputs = null; activeInputs = null; finishedInputs = null; pendingRest = null;
        processingWarning = ""; finishedResult = null; finishedRender = null;
        cancelSimulation();
        viewportPanel.setVoxelRenderData(null);
        viewportPanel.setRemainingStockColorScale(null);
        lastVoxelRenderData = null;
        highQuality.setSource(null);
        updateWarnings();
        cancelColorScaleWarmup();
        simulatedStockToggle.setSelected(true);
        simulatedStockToggle.setEnabled(false);
        viewportPanel.getViewportState().setShowVoxels(false);
        if (message != null && !message.isBlank()) {
            statusLabel.setText(message);
        }
        updateColorScaleAvailability();
    }

    private String formatSimulationStatus(String label,
                                          int processed,
                                          int total,
                                          long voxelCount,
                                          double avgEmptyPercent,
                                          long startMillis) {
        // The percentage is rounded, so 3 of 7 segments gives 43; a zero total reports 100.
        int percent = total > 0 ? (int) Math.round((processed / (double) total) * 100.0) : 100;
        long elapsedMillis = Math.max(0L, System.currentTimeMillis() - startMillis);
        String elapsed = formatDuration(elapsedMillis);
        String eta = formatEta(elapsedMillis, processed, total);
        var run = simulationSession.current();
        // Adaptive runs label the count as leaves and leave out the empty-average figure.
        boolean adaptive = run != null
                && run.provenance().engine() == SimulationEngine.ADAPTIVE;
        return label
                + (adaptive ? " — Leaves " : " — Voxels ") + UiNumbers.integer(voxelCount)
                + " | Segments " + UiNumbers.integer(processed) + "/"
                + UiNumbers.integer(total) + " (" + percent + "%)"
                + (adaptive ? "" : " | Empty avg "
                + String.format(Locale.ROOT, "%.1f%%", avgEmptyPercent))
                + " | Elapsed " + elapsed
                + " | ETA " + eta;
    }

    private String formatDuration(long millis) {
        // Splits into hours, minutes and seconds by truncating division: 3,725,000 ms gives "1h 2m
        // 5s", and 65,000 ms gives "1m 5s".
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long remSeconds = seconds % 60;
        long remMinutes = minutes % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%dh %dm %ds", hours, remMinutes, remSeconds);
        }
        if (minutes > 0) {
            return String.format(Locale.ROOT, "%dm %ds", minutes, remSeconds);
        }
        return String.format(Locale.ROOT, "%ds", remSeconds);
    }

    private String formatEta(long elapsedMillis, int processed, int total) {
        // Projects the remaining time from the average rate so far: 25 of 100 segments after
        // 10,000 ms is 0.0025 per ms, leaving 75 / 0.0025 = 30,000 ms, shown as "30s". No
        // progress, or a finished run, shows "--".
        if (processed <= 0 || total <= 0 || processed >= total) {
            return "--";
        }
        // Elapsed time is floored at 1 ms so the rate stays finite right after the start.
        double rate = processed / (double) Math.max(1L, elapsedMillis);
        long remainingMillis = Math.round((total - processed) / rate);
        return formatDuration(remainingMillis);
    }
}
