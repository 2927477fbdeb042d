/*
 * Builds the Swing panel that inspects computed toolpaths in a 3D viewport. It offers a timeline
 * of programmed segments, display options, interaction modes for selecting or measuring motion,
 * camera following of the current segment and a per-segment diagnostics dialog. setInputs loads
 * paths, slots, bits, stock and STL; resetTimelineControls then rebuilds the cumulative segment
 * offsets, and applyTimelineProgress turns the two slider positions into scene state, the current
 * segment index and status text. Hover and click picking run SegmentPicker on SwingWorker threads
 * against a captured frame, and revision counters plus a pickStamp list discard results that no
 * longer match the view. The updatingTimeline flag keeps the slider, spinner and combo listeners,
 * which trigger one another, from re-entering.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlBvh;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.toolpaths.ToolpathBuilder;
import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;

/**
 * Segment indices here are global and zero-based. They count segments across all loaded toolpaths
 * in list order, so a global index maps to a toolpath by subtracting each path's segment count in
 * turn.
 */
final class AnalysisPanel {
    /**
     * Decides what a click and a hover in the viewport do. updateInspectionHandlers routes the
     * navigation callbacks to match, and setInteractionMode keeps the three radio buttons in sync
     * with it.
     */
    private enum InteractionMode {
        NAVIGATION,
        SELECT_SEGMENT,
        MEASURE_DISTANCE
    }

    /**
     * Prefix for every metadata id built by id(): "analysis" gives "analysis.viewport". Instances
     * with different prefixes keep their ids apart.
     */
    private final String prefix;
    private final SectionAnalysis sectionAnalysis;
    /**
     * Background click pick. cancelPicking bumps pickRevision, so a finished worker compares the
     * token it captured and drops its result if a cancel or a newer pick happened meanwhile.
     */
    private SwingWorker<SegmentPicker.Hit, Void> picking;
    private long pickRevision;
    /**
     * Same token scheme for hover. clearHover increments it, and the worker from prepareHover
     * applies its hit only while the captured value still matches.
     */
    private long hoverRevision;
    private SwingWorker<SegmentPicker.Hit, Void> hovering;
    /**
     * Debounce timer, made non-repeating in the constructor. hoverSegment restarts it with a
     * shortened initial delay, so a hover pick fires about 60 ms after the pointer first moved,
     * not after it stopped.
     */
    private final Timer hoverDelay = new Timer(60, e -> prepareHover());
    private int hoverX;
    private int hoverY;
    /**
     * System.nanoTime() when the current debounce window opened. It is kept while the timer is
     * still running, so repeated moves don't push the deadline back.
     */
    private long hoverScheduledAt;
    private final JRadioButton navigationMode = new JRadioButton("Navigation", true);
    private final JRadioButton pickingEnabled = new JRadioButton("Select segment");
    private final JRadioButton measureEnabled = new JRadioButton("Measure distance");
    private final javax.swing.ButtonGroup interactionModes = new javax.swing.ButtonGroup();
    private InteractionMode interactionMode = InteractionMode.NAVIGATION;
    private final JCheckBox focusEnabled = new JCheckBox("Follow timeline segment");
    private final FollowStlDistances followDistances;
    private final JLabel interactionHint = new JLabel(" ");
    private final JPanel interactionHints = new JPanel(new java.awt.CardLayout());
    private final DistanceMeasurement measurement;
    /**
     * Bounds last handed to followBounds, and the segment they belonged to. updateFocus compares
     * against both so it does not re-issue the same camera follow; null forces the next call to
     * follow again.
     */
    private double[] focusedBounds;
    private int focusedIndex = -1;
    /**
     * Run on any viewport interaction or focus gain. It defaults to a no-op, so callers need not
     * register one.
     */
    private Runnable activated = () -> { };
    void onActivated(Runnable listener) { activated = listener; }

    private Consumer<String> sectionTitle = title -> { };
    private final JComboBox<TimelineViewMode> timelineModeBox =
            new JComboBox<>(TimelineViewMode.values());
    private final JSlider timelineStartSlider = new JSlider(0, 1000, 0);
    private final TimelineSlider timelineSlider = new TimelineSlider();
    private final JLabel timelineStartLabel = new JLabel("0");
    private final JLabel timelineEndLabel = new JLabel("0");
    private final JButton backTenButton = new JButton();
    private final JButton backOneButton = new JButton();
    private final JButton forwardOneButton = new JButton();
    private final JButton forwardTenButton = new JButton();
    private final JButton debugSegmentButton = new JButton("Debug…");
    /**
     * Cumulative end offsets of every segment, starting with 0.0. Each segment has unit length, so
     * the list reads 0, 1, 2, …, N, and its size minus one is the total segment count.
     */
    private final List<Double> timelineSegmentOffsets = new ArrayList<>();
    private double timelineTotalLength = 0.0;
    /**
     * Re-entrancy guard. It is set while code itself moves the sliders or spinner, so their change
     * listeners neither re-run applyTimelineProgress nor copy the spinner back into the slider.
     */
    private boolean updatingTimeline = false;
    /**
     * Global index of the current segment, which is the end of the displayed range, or -1 when
     * nothing is loaded. It drives focus, status checks, tip distances and diagnostics.
     */
    private int currentSegmentIndex = -1;
    private final JLabel rangeSummary = new JLabel("No programmed segments");
    private final JLabel bottomStatusLabel = new JLabel(" ");
    private final List<ToolpathData> lastToolpaths = new ArrayList<>();
    private final List<StrategySlotConfig> strategySlots = new ArrayList<>();
    /**
     * Slot index for each loaded toolpath, by position: entry i is the strategy slot that produced
     * lastToolpaths.get(i). It maps a toolpath back to its StrategySlotConfig.
     */
    private final List<Integer> processedSlotIndices = new ArrayList<>();
    private final List<BitSetting> bitSettings = new ArrayList<>();
    private JComboBox<String> toolpathVisibility;
    private final StrategyVisibilityPanel strategyVisibility;
    private final JFrame frame;
    final CncViewport viewportPanel;
    final JPanel toolpaths = new JPanel(new BorderLayout());
    final JPanel visibility = new JPanel(new GridLayout(0, 1, 0, 12));
    private final AppSettings appSettings;
    private StlModel stlModel;
    private StlTransformSettings stlTransformSettings = new StlTransformSettings();
    private StlBvh stlBvh;
    /**
     * Cached tip-to-STL distances for one segment: at the start, at the end and the sampled
     * minimum, plus the end tip point. tipDistances() reuses the cache only while segment equals
     * currentSegmentIndex; setInputs and clear drop it.
     */
    private record TipDistances(int segment, double first, double last, double minimum, double[] end) { }
    private TipDistances tipDistances;
    private StockDefinition stockDefinition;
    private RestMachiningState restMachiningState;
    void setRestMachiningState(RestMachiningState state) { this.restMachiningState = state; }
    private final JLabel empty = new JLabel("Run Process to inspect the programmed toolpaths.");
    /**
     * The initial model has maximum 0. resetTimelineControls replaces it with one bounded by the
     * loaded segment count.
     */
    private final JSpinner segment = new JSpinner(new SpinnerNumberModel(0, 0, 0, 1));

    /**
     * Standalone variant, with the "analysis" prefix and no section-analysis strip.
     */
    AnalysisPanel(JFrame owner, ApplicationContext context) { this(owner, context, "analysis", false); }

    /**
     * Wiring order matters here. measurement and followDistances must exist before
     * buildBottomPanel, which embeds measurement.status and followDistances.row. Combo values are
     * set before their listeners are added, so construction does not fire the change handlers
     * early.
     */
    AnalysisPanel(JFrame owner, ApplicationContext context, String prefix, boolean includeSection) {
        this.prefix = prefix;
        this.followDistances = new FollowStlDistances(prefix);
        CncUiMetadata.tag(toolpaths, id("toolpaths"), "section");
        CncUiMetadata.tag(visibility, id("visibility"), "form");
        CncUiMetadata.tag(empty, id("empty"), "emptyState");
        CncUiMetadata.tag(rangeSummary, id("range-summary"), "statusMessage");
        CncUiMetadata.tag(segment, id("segment-control"), "field", "focus");
        this.frame = owner;
        this.appSettings = context.settings();
        // This viewport state belongs to the panel; the display combos below write straight into
        // it.
        ViewportState viewportState = new ViewportState();
        viewportState.setToolpathFarTransparencyPercent(0);
        viewportPanel = context.viewports().create(viewportState, id("viewport"));
        viewportPanel.getScene().colorToolpathsByStrategy = true;
        strategyVisibility = new StrategyVisibilityPanel(prefix, viewportPanel.getScene(), timelineSlider, this::appearanceChanged);
        measurement = new DistanceMeasurement(prefix, viewportPanel, measureEnabled,
                () -> lastToolpaths, this::pickStamp, this::inspectionImageReady, toolpaths);
        interactionModes.add(navigationMode);
        interactionModes.add(pickingEnabled);
        interactionModes.add(measureEnabled);
        viewportPanel.getScene().analysisMode = true;
        hoverDelay.setRepeats(false);
        viewportPanel.getNavigation().onInteraction(() -> activated.run());
        // A camera move makes a hover highlight and the measurement's view-dependent data stale,
        // so both are dropped. Canvas viewports are also told about the interaction.
        viewportPanel.getNavigation().onCameraChanged(() -> {
            clearHover();
            measurement.invalidateView();
            if (viewportPanel instanceof CanvasViewportPanel canvas) canvas.cameraInteraction();
        });
        // A view reset moves the camera away from the followed segment, so following is switched
        // off. The focus item listener then clears the pivot through updateFocus.
        viewportPanel.getNavigation().onReset(() -> focusEnabled.setSelected(false));
        viewportPanel.component().addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent event) { activated.run(); }
        });
        // Resizing changes the projection, so measurements are invalidated. When following is on,
        // focusedBounds is cleared so updateFocus re-issues followBounds even for the same
        // segment.
        viewportPanel.component().addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                measurement.invalidateView();
                if (focusEnabled.isSelected()) { focusedBounds = null; updateFocus(); }
            }
        });
        viewportPanel.setShowViewOverlay(true);
        viewportPanel.setShowFixtures(true);
        segment.setEditor(new JSpinner.NumberEditor(segment, "0"));
        javax.swing.JFormattedTextField segmentInput = ((JSpinner.NumberEditor) segment.getEditor()).getTextField();
        CncUiMetadata.tag(segmentInput, id("segment"), "field", "setValue", "focus");
        FormHelp.apply(segmentInput, "analysis.segment");
        // PERSIST leaves invalid text in the field after focus loss instead of reverting it, so
        // the error stays next to the text that caused it.
        segmentInput.setFocusLostBehavior(JFormattedTextField.PERSIST);
        // Commit handler: it parses the typed index and moves the end slider, whose listener then
        // applies the position. Out-of-range values are turned into a NumberFormatException so
        // they share the error path. With 100 segments (maximum 99), typing 120 shows "Segment
        // must be between 0 and 99.". Nothing happens while the code itself is updating the
        // timeline.
        CommitText.install(segmentInput, () -> {
            if (updatingTimeline) return;
            try {
                int value = Integer.parseInt(segmentInput.getText().trim());
                if (value < 0 || value > timelineSlider.getMaximum()) throw new NumberFormatException();
                timelineSlider.setValue(value);
                bottomStatusLabel.setText(" ");
                ValidationFeedback.error(segmentInput, null);
            } catch (NumberFormatException error) {
                String message = "Segment must be between 0 and " + timelineSlider.getMaximum() + ".";
                bottomStatusLabel.setText(message);
                ValidationFeedback.error(segmentInput, message);
            }
        });
        CncUiMetadata.tag(bottomStatusLabel, id("status"), "statusMessage");
        FormHelp.set(timelineStartSlider, "First displayed programmed segment; editable in selected-interval mode. Does not change material.");
        FormHelp.set(timelineSlider, "Current programmed segment and end of the displayed interval. Does not change material.");
        configureTimelineButtons();
        toolpaths.add(empty, BorderLayout.NORTH);
        toolpaths.add(viewportPanel.component(), BorderLayout.CENTER);
        JPanel analysisBottom = new JPanel(new BorderLayout());
        // The section strip exists only when includeSection is true. Its title callback forwards
        // the title and refreshes the status, because a changed section can include or exclude the
        // current segment.
        sectionAnalysis = includeSection ? new SectionAnalysis(prefix, viewportPanel, title -> {
            sectionTitle.accept(title);
            updateSectionStatus();
        }) : null;
        if (sectionAnalysis != null) analysisBottom.add(sectionAnalysis.panel, BorderLayout.NORTH);
        analysisBottom.add(buildBottomPanel(), BorderLayout.CENTER);
        toolpaths.add(analysisBottom, BorderLayout.SOUTH);
        visibility.setLayout(new BoxLayout(visibility, BoxLayout.Y_AXIS));
        visibility.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // The listeners test combo indices. For toolpaths, 0 is visible; for STL, 0 is hidden, 1
        // is wireframe and 2 is solid; for the tool, 0 is visible.
        JComboBox<String> pathVisibility = CncUiMetadata.tag(new JComboBox<>(new String[]{"Visible", "Hidden"}),
                id("show-toolpaths"), "field", "selectValue", "focus");
        JComboBox<String> model = CncUiMetadata.tag(new JComboBox<>(new String[]{"Hidden", "Wireframe", "Solid"}),
                id("stl-display"), "field", "selectValue", "focus");
        JComboBox<String> toolVisibility = CncUiMetadata.tag(new JComboBox<>(new String[]{"Visible", "Hidden"}),
                id("show-tool"), "field", "selectValue", "focus");
        // Set before the listener is attached, so no action fires. The lines further down put
        // viewportState into the matching state (model shown with wireframe) directly.
        model.setSelectedItem("Wireframe");
        // Toolpath visibility also updates the global state of the per-strategy panel. Every
        // display change goes through appearanceChanged, which cancels picks and hovers made
        // against the old image.
        pathVisibility.addActionListener(e -> {
            viewportPanel.setShowToolpath(pathVisibility.getSelectedIndex() == 0);
            strategyVisibility.globalChanged(pathVisibility.getSelectedIndex() == 0);
            appearanceChanged();
        });
        // Index 0 hides the STL, 1 shows it as wireframe, and 2 shows the model without wireframe.
        model.addActionListener(e -> {
            viewportState.setShowModel(model.getSelectedIndex() != 0);
            viewportState.setShowWireframe(model.getSelectedIndex() == 1);
            appearanceChanged();
        });
        toolVisibility.addActionListener(e -> {
            viewportPanel.setShowTool(toolVisibility.getSelectedIndex() == 0);
            appearanceChanged();
        });
        // Kept so that selectVerifiedMovement can force paths visible through the combo, which
        // keeps the combo selection and the viewport in step.
        this.toolpathVisibility = pathVisibility;
        displayRow("Toolpaths", pathVisibility, "Show or hide paths in this analysis only.");
        JComboBox<String> pathColor = CncUiMetadata.tag(new JComboBox<>(new String[]{"Strategy", "Motion type"}),
                id("toolpath-colors"), "field", "selectValue", "focus");
        pathColor.addActionListener(event -> {
            viewportPanel.getScene().colorToolpathsByStrategy = pathColor.getSelectedIndex() == 0;
            appearanceChanged();
        });
        displayRow("Colors", pathColor, "Strategy uses the same colors as Design. Motion type distinguishes cutting from non-cutting movements.");
        displayRow("STL", model, "Hide the STL, show its triangle wireframe, or show an opaque solid. Solid faces can obscure motion picking.");
        displayRow("Tool", toolVisibility, "Show or hide the current tool at physical scale in this analysis only.");
        // The checkbox is applied and initialized in both variants but added to the form only when
        // there is no section strip. With a section strip, stock-frame rendering stays on.
        JCheckBox toolpathStockFrame = CncUiMetadata.tag(new JCheckBox("Render with stock rotation", true),
                id("stock-frame"), "field", "click", "focus");
        toolpathStockFrame.addActionListener(e -> {
            viewportState.setToolpathRenderInStockFrame(toolpathStockFrame.isSelected());
            appearanceChanged();
        });
        // Initial viewport state matching the combo and checkbox defaults. It is set directly
        // because none of their listeners fire during setup.
        viewportState.setShowModel(true);
        viewportState.setShowWireframe(true);
        viewportState.setToolpathRenderInStockFrame(true);
        viewportPanel.setShowTool(true);
        if (!includeSection) visibility.add(toolpathStockFrame);
        CncUiMetadata.tag(navigationMode, id("navigation-mode"), "field", "click", "focus");
        navigationMode.setToolTipText("Navigate without selecting a segment on click. Drag to rotate, Shift+drag to pan and wheel to zoom in every mode.");
        navigationMode.addActionListener(event -> setInteractionMode(InteractionMode.NAVIGATION));
        CncUiMetadata.tag(pickingEnabled, id("enable-picking"), "field", "click", "focus");
        pickingEnabled.setToolTipText("Enable hover preview and click selection of displayed motion. Yellow previews the candidate; coral marks the current segment.");
        pickingEnabled.addActionListener(event -> setInteractionMode(InteractionMode.SELECT_SEGMENT));
        CncUiMetadata.tag(measureEnabled, id("measure-distance"), "field", "click", "focus");
        measureEnabled.setToolTipText("Click a cutting segment to fix A without changing the timeline or camera. Hover another for the minimum 3D tip-path distance over both complete motions, in the workpiece frame. Escape clears A.");
        measureEnabled.addActionListener(event -> setInteractionMode(InteractionMode.MEASURE_DISTANCE));
        bindInteractionKeys();
        CncUiMetadata.tag(focusEnabled, id("focus-current"), "field", "click", "focus");
        focusEnabled.setToolTipText("Center the current segment by translation, preserving zoom and angles; orbit/zoom around it. Suspended while the segment is excluded; uncheck to keep the camera without the pivot.");
        // Any toggle clears focusedBounds. Enabling then follows immediately; disabling clears the
        // pivot.
        focusEnabled.addItemListener(event -> { focusedBounds = null; updateFocus(); });
        CncUiMetadata.tag(timelineModeBox, id("timeline-mode"), "field", "selectValue", "focus");
        timelineModeBox.setToolTipText("Centered view shows 10 previous segments in blue and 10 following segments in green, plus 100 faint segments on each side.");
        // The section variant always starts on the full range; the standalone variant restores the
        // saved mode.
        timelineModeBox.setSelectedItem(includeSection
                ? TimelineViewMode.FULL_RANGE
                : appSettings.getTimelineViewMode());
        timelineModeBox.addActionListener(e -> onTimelineModeChanged());
        // Steps go through the end slider, and its change listener applies the new position.
        backTenButton.addActionListener(e -> shiftCurrentSegment(-10));
        backOneButton.addActionListener(e -> shiftCurrentSegment(-1));
        forwardOneButton.addActionListener(e -> shiftCurrentSegment(1));
        forwardTenButton.addActionListener(e -> shiftCurrentSegment(10));
        debugSegmentButton.addActionListener(e -> showSegmentDiagnostics());
        CncUiMetadata.tag(debugSegmentButton, id("debug-segment"), "secondaryAction", "click", "focus");
        CncUiMetadata.tag(timelineStartSlider, id("timeline-start"), "field", "focus");
        CncUiMetadata.tag(timelineSlider, id("timeline-end"), "field", "focus");
        // Spinner arrow changes move the end slider. They are skipped during updatingTimeline
        // because applyTimelineProgress writes the spinner itself.
        segment.addChangeListener(e -> {
            if (!updatingTimeline) timelineSlider.setValue(((Number) segment.getValue()).intValue());
        });
        // Initial state with no inputs. Hover is cleared, focus is set to OFF, an empty timeline
        // is built (which disables the controls and shows "No programmed segments"), and the
        // NAVIGATION handlers are installed.
        clearHover();
        updateFocus();
        resetTimelineControls();
        updateInspectionHandlers();
    }
    /**
     * On each mode radio button, while it has focus, Left/Up steps to the previous mode and
     * Right/Down to the next.
     */
    private void bindInteractionKeys() {
        java.util.List<JRadioButton> modes = java.util.List.of(navigationMode, pickingEnabled, measureEnabled);
        for (int position = 0; position < modes.size(); position++) {
            // Copy of the loop variable, because the anonymous action must capture an effectively
            // final value.
            int index = position;
            JRadioButton mode = modes.get(position);
            for (int direction : new int[] {-1, 1}) {
                String key = direction < 0 ? "interaction.previous" : "interaction.next";
                mode.getActionMap().put(key, new javax.swing.AbstractAction() {
                    @Override public void actionPerformed(ActionEvent event) {
                        // Move to the next enabled mode in this direction, wrapping around.
                        for (int step = 1; step <= modes.size(); step++) {
                            // Worked wrap: going back from Navigation (0), step 1 gives
                            // floorMod(-1, 3) = 2, Measure. If that is disabled (no segments),
                            // step 2 gives 1, Select, also disabled then, and step 3 returns to 0.
                            // doClick fires the button's action listener and so calls
                            // setInteractionMode.
                            JRadioButton target = modes.get(Math.floorMod(index + direction * step, modes.size()));
                            if (target.isEnabled()) {
                                target.doClick(0);
                                target.requestFocusInWindow();
                                return;
                            }
                        }
                    }
                });
                for (String binding : direction < 0 ? new String[] {"LEFT", "UP"} : new String[] {"RIGHT", "DOWN"}) {
                    mode.getInputMap(JComponent.WHEN_FOCUSED)
                            .put(KeyStroke.getKeyStroke(binding), key);
                }
            }
        }
    }

    /**
     * Switches the mode and syncs the radio selection, which also covers calls made from code.
     * Only a real change cancels picks, hovers and any measurement in progress; handlers and hints
     * are reinstalled every time.
     */
    private void setInteractionMode(InteractionMode value) {
        boolean changed = interactionMode != value;
        interactionMode = value;
        switch (value) {
            case NAVIGATION -> navigationMode.setSelected(true);
            case SELECT_SEGMENT -> pickingEnabled.setSelected(true);
            case MEASURE_DISTANCE -> measureEnabled.setSelected(true);
        }
        if (changed) {
            cancelPicking();
            clearHover();
            measurement.reset();
        }
        updateInspectionHandlers();
        toolpaths.revalidate();
    }

    /**
     * Routes the viewport click and hover callbacks. Navigation passes null to remove them, Select
     * uses this panel's pickers, and Measure hands both to DistanceMeasurement. The mode is also
     * published as a client property, and either the "measure" card (measurement.status) or the
     * "navigation" card with the mode hint is shown.
     */
    private void updateInspectionHandlers() {
        ViewportNavigation navigation = viewportPanel.getNavigation();
        switch (interactionMode) {
            case NAVIGATION -> {
                navigation.onSelection(null);
                navigation.onHover(null);
            }
            case SELECT_SEGMENT -> {
                navigation.onSelection(this::pickSegment);
                navigation.onHover(this::hoverSegment);
            }
            case MEASURE_DISTANCE -> {
                navigation.onSelection(measurement::click);
                navigation.onHover(measurement::hover);
            }
        }
        viewportPanel.component().putClientProperty("ui.interactionMode", interactionMode.name());
        interactionHint.setText(interactionMode == InteractionMode.SELECT_SEGMENT
                ? "Click a visible motion to select the timeline segment."
                : "Drag to rotate · Shift+drag to pan · wheel to zoom.");
        // All cards are hidden first; CardLayout.show then makes only the chosen card visible.
        for (java.awt.Component component : interactionHints.getComponents()) component.setVisible(false);
        ((java.awt.CardLayout) interactionHints.getLayout()).show(interactionHints,
                interactionMode == InteractionMode.MEASURE_DISTANCE ? "measure" : "navigation");
    }

    /**
     * Adds a labelled combo row to the visibility form. The fixed 70-pixel label width lines up
     * the combos, and the capped maximum height stops BoxLayout from stretching rows vertically.
     */
    private void displayRow(String text, JComboBox<String> box, String help) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        JLabel label = new JLabel(text);
        label.setLabelFor(box);
        label.setPreferredSize(new java.awt.Dimension(70, label.getPreferredSize().height));
        box.setToolTipText(help);
        row.add(label, BorderLayout.WEST);
        row.add(box, BorderLayout.CENTER);
        row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        row.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        visibility.add(row);
        visibility.add(Box.createVerticalStrut(12));
    }
    void setResultWarning(String value) {
        viewportPanel.setResultWarning(value);
    }
    /**
     * A display change alters what the picker would see. Pending picks and hovers are therefore
     * dropped before status and focus are recomputed and the view repaints.
     */
    private void appearanceChanged() {
        cancelPicking();
        clearHover();
        updateSectionStatus();
        viewportPanel.repaint();
    }
    /**
     * Overload without an explicit processed-slot list, so path-to-slot mapping falls back to the
     * enabled slots.
     */
    void setInputs(List<ToolpathData> paths, List<StrategySlotConfig> slots, List<BitSetting> bits,
                   StockDefinition stock, FixtureSettings fixtures, StlModel model,
                   StlTransformSettings stlTransformSettings) {
        setInputs(paths, slots, bits, stock, fixtures, model, stlTransformSettings, List.of());
    }

    /**
     * Loads a new computation result. In-flight picks, hovers and measurements are cancelled first
     * because their snapshots refer to the old paths. The STL transform is stored as a copy, and
     * the BVH for distance queries is rebuilt from the model. resetTimelineControls runs last
     * because it counts segments from lastToolpaths.
     */
    void setInputs(List<ToolpathData> paths, List<StrategySlotConfig> slots, List<BitSetting> bits,
                   StockDefinition stock, FixtureSettings fixtures, StlModel model,
                   StlTransformSettings stlTransformSettings, List<Integer> processedIndices) {
        clearHover();
        cancelPicking();
        measurement.reset();
        this.stockDefinition = stock;
        this.stlModel = model;
        this.stlTransformSettings = stlTransformSettings.copy();
        strategySlots.clear();
        strategySlots.addAll(slots);
        bitSettings.clear();
        bitSettings.addAll(bits);
        lastToolpaths.clear();
        lastToolpaths.addAll(paths);
        stlBvh = model == null ? null : ToolpathProximityUtil.buildBvh(model, stlTransformSettings);
        followDistances.setTarget(stlBvh);
        tipDistances = null;
        viewportPanel.setStockDefinition(stock);
        viewportPanel.setFixtureSettings(fixtures);
        viewportPanel.setStlModel(model);
        viewportPanel.setStlTransformSettings(stlTransformSettings);
        viewportPanel.setToolpaths(paths);
        List<com.lanririx.cnc.voxels.BitGeometry> geometries = new ArrayList<>();
        // Maps each toolpath to the slot that produced it. With processedIndices [2, 5] and two
        // paths, path 0 belongs to slot 2 and path 1 to slot 5. With an empty list, the enabled
        // slots' indices are used in list order.
        List<Integer> slotIndices = processedIndices.isEmpty()
                ? slots.stream().filter(StrategySlotConfig::isEnabled).map(StrategySlotConfig::getSlotIndex).toList()
                : processedIndices;
        processedSlotIndices.clear();
        processedSlotIndices.addAll(slotIndices);
        strategyVisibility.inputs(paths, slots, slotIndices);
        // Builds one geometry per path, in path order. A path with no matching slot gets null, so
        // later paths keep their positions. A tool geometry combines the slot's bit (with the
        // first-bit fallback), its effective cutting depth and the stock length.
        for (int index = 0; index < paths.size(); index++) {
            int slotIndex = index < slotIndices.size() ? slotIndices.get(index) : -1;
            StrategySlotConfig slot = slots.stream().filter(candidate -> candidate.getSlotIndex() == slotIndex)
                    .findFirst().orElse(null);
            geometries.add(slot == null ? null : MachiningToolGeometry.of(resolveBitSettingForSlot(slot),
                    slot.getEffectiveCuttingDepthMmForToolGeometry(), stock.getLengthMm()));
        }
        viewportPanel.setToolpathBitGeometries(geometries);
        // A missing model or an empty path list clears the section strip, and a present model
        // re-feeds it. A model with no paths is therefore cleared and then given an empty path
        // list.
        if (sectionAnalysis != null && (model == null || paths.isEmpty())) sectionAnalysis.clear();
        if (sectionAnalysis != null && model != null) {
            sectionAnalysis.inputs(ScenePrimitives.stl(model, stlTransformSettings,
                            StlAlignmentUtil.computeTailOffsetY(model, stlTransformSettings)),
                    paths.stream().map(ToolpathData::snapshot).toList(),
                    java.util.Collections.unmodifiableList(new ArrayList<>(geometries)));
        }
        empty.setVisible(paths.isEmpty());
        resetTimelineControls();
    }

    /**
     * Stops camera following and drops the orbit pivot, so follow mode does not re-centre a
     * selection requested from outside.
     */
    void prepareVerificationSelection() {
        focusEnabled.setSelected(false);
        viewportPanel.getNavigation().clearOrbitPivot();
    }

    /**
     * Shows one movement, given as a global index, for verification; indices outside the loaded
     * range are ignored. It forces Navigation mode, visible toolpaths and a full-range timeline
     * from 0 to the movement, and it can also reveal the movement's strategy and zoom to it.
     */
    void selectVerifiedMovement(int movement, boolean focus) {
        if (movement < 0 || movement >= getTotalSegments()) return;
        prepareVerificationSelection();
        setInteractionMode(InteractionMode.NAVIGATION);
        if (focus) {
            // Finds the toolpath that owns the movement. With paths of 100 and 50 segments,
            // movement 120 passes the first path (remaining becomes 20) and reveals path 1.
            int remaining = movement;
            for (int path = 0; path < lastToolpaths.size(); path++) {
                ToolpathData toolpath = lastToolpaths.get(path);
                if (remaining < toolpath.getSegmentCount()) {
                    strategyVisibility.reveal(path);
                    break;
                }
                remaining -= toolpath.getSegmentCount();
            }
        }
        toolpathVisibility.setSelectedIndex(0);
        viewportPanel.setShowToolpath(true);
        timelineModeBox.setSelectedItem(TimelineViewMode.FULL_RANGE);
        timelineStartSlider.setValue(0);
        timelineSlider.setValue(movement);
        // Called explicitly because setValue raises no change event when the slider already holds
        // that value, and the focus bounds below read the updated scene.
        applyTimelineProgress();
        if (focus) {
            double[] bounds = SegmentPicker.bounds(viewportPanel.frameForInspection(),
                    SegmentPicker.offsets(viewportPanel.getScene()), movement);
            viewportPanel.getNavigation().focusBounds(bounds, 2.0);
            viewportPanel.repaint();
        }
        bottomStatusLabel.setText("Verification diagnostic · segment " +
                UiNumbers.integer(movement) + " (zero-based)");
    }

    /**
     * In the section variant focus goes to the section strip; otherwise it goes to the segment
     * index text field.
     */
    void focusSelection() {
        if (sectionAnalysis != null) sectionAnalysis.focusCenter();
        else ((JSpinner.NumberEditor) segment.getEditor()).getTextField().requestFocusInWindow();
    }
    /**
     * Empties the panel but keeps stock, slots, bits, the STL model field, the interaction mode
     * and the camera view. The viewport is emptied through its NoFit setters rather than the
     * setters setInputs uses.
     */
    void clear() {
        measurement.reset();
        clearHover();
        focusEnabled.setSelected(false);
        viewportPanel.getNavigation().clearOrbitPivot();
        cancelPicking();
        if (sectionAnalysis != null) sectionAnalysis.clear();
        restMachiningState = null;
        this.stlBvh = null;
        this.tipDistances = null;
        followDistances.setTarget(null);
        lastToolpaths.clear();
        processedSlotIndices.clear();
        viewportPanel.setToolpathsNoFit(List.of());
        strategyVisibility.inputs(List.of(), List.of(), List.of());
        viewportPanel.setStlModelNoFit(null);
        empty.setVisible(true);
        resetTimelineControls();
    }
    /**
     * Full reset for another project. It does everything clear() does and also resets the mode,
     * the focus cache, stock, fixtures, slots, bits, the timeline mode and the camera view.
     */
    void resetForProject() {
        clear();
        setInteractionMode(InteractionMode.NAVIGATION);
        focusedBounds = null;
        focusedIndex = -1;
        stlModel = null;
        stockDefinition = null;
        strategySlots.clear();
        bitSettings.clear();
        viewportPanel.setStockDefinition(null);
        viewportPanel.setFixtureSettings(FixtureSettings.empty());
        viewportPanel.setToolpathBitGeometries(List.of());
        timelineModeBox.setSelectedItem(TimelineViewMode.FULL_RANGE);
        resetTimelineControls();
        bottomStatusLabel.setText(" ");
        viewportPanel.getNavigation().resetView();
    }

    String sectionTitle() { return sectionAnalysis == null ? "Toolpaths" : sectionAnalysis.title(); }
    String sectionPrefix() { return prefix; }
    private String id(String name) { return prefix + "." + name; }
    void onSectionTitle(Consumer<String> listener) { this.sectionTitle = listener; }
    /**
     * Recomputes the bottom status for the current segment, then the focus. Messages are matched
     * by their text, so the hidden-strategy message is removed only when it is the one shown, and
     * other messages stay.
     */
    void updateSectionStatus() {
        clearHover();
        measurement.invalidateView();
        if (sectionAnalysis != null) {
            SectionViewData data = viewportPanel.getScene().sectionData;
            // In the section variant this message is set or blanked on every call.
            bottomStatusLabel.setText(data != null && currentSegmentIndex >= 0
                    && !data.containsSegment(currentSegmentIndex)
                    ? "Current segment is outside the band or excluded by proximity." : " ");
        }
        ViewportScene scene = viewportPanel.getScene();
        int offset = 0;
        // Finds the path that holds currentSegmentIndex from cumulative offsets. With sizes 10 and
        // 5, index 12 lands in path 1; when the index is -1 no path matches and the label is left
        // alone.
        for (int path = 0; path < lastToolpaths.size(); path++) {
            int size = lastToolpaths.get(path).getSegmentCount();
            if (currentSegmentIndex < offset || currentSegmentIndex >= offset + size) {
                offset += size;
                continue;
            }
            if (!scene.isToolpathVisible(path))
                bottomStatusLabel.setText("Current segment belongs to a hidden strategy.");
            else if (bottomStatusLabel.getText().equals("Current segment belongs to a hidden strategy."))
                bottomStatusLabel.setText(" ");
            break;
        }
        updateFocus();
    }

    /**
     * Keeps the camera on the current segment while following is on. It publishes "ui.focusState"
     * as OFF when unchecked, SUSPENDED when the segment has no displayed bounds, and ACTIVE
     * otherwise. The follow-distance row is refreshed first in every case.
     */
    private void updateFocus() {
        updateFollowDistance();
        ViewportNavigation navigation = viewportPanel.getNavigation();
        if (!focusEnabled.isSelected()) {
            navigation.clearOrbitPivot();
            focusedBounds = null;
            viewportPanel.component().putClientProperty("ui.focusState", "OFF");
            // Only focus messages are cleared, identified by their prefix.
            if (bottomStatusLabel.getText().startsWith("Focus "))
                bottomStatusLabel.setText(" ");
            return;
        }
        com.lanririx.cnc.ui.ViewportScene scene = viewportPanel.getScene();
        double[] bounds = currentSegmentIndex < 0 ? null : SegmentPicker.bounds(viewportPanel.frameForInspection(),
                SegmentPicker.offsets(scene), currentSegmentIndex);
        if (bounds == null) {
            navigation.clearOrbitPivot();
            focusedBounds = null;
            viewportPanel.component().putClientProperty("ui.focusState", "SUSPENDED");
            bottomStatusLabel.setText("Focus suspended — current segment is not displayed.");
            return;
        }
        viewportPanel.component().putClientProperty("ui.focusState", "ACTIVE");
        if (bottomStatusLabel.getText().startsWith("Focus suspended"))
            bottomStatusLabel.setText("Focus follows the current displayed segment.");
        // Skips the camera move when the same segment has the same bounds, so unrelated status
        // refreshes don't keep re-centring. The clone keeps the stored copy independent of the
        // array that was returned.
        if (focusedIndex == currentSegmentIndex && java.util.Arrays.equals(focusedBounds, bounds)) return;
        focusedIndex = currentSegmentIndex;
        focusedBounds = bounds.clone();
        navigation.followBounds(bounds);
    }

    /**
     * While following, passes the current segment's endpoints and the displayed tool geometry to
     * the follow-distance row. With following off, or no segment, the span values are null.
     */
    private void updateFollowDistance() {
        boolean active = focusEnabled.isSelected();
        SegmentSpan span = active ? resolveSegmentSpan(currentSegmentIndex) : null;
        followDistances.show(active, currentSegmentIndex, span == null ? null : span.start,
                span == null ? null : span.end,
                span == null ? null : viewportPanel.getScene().getDisplayedToolGeometry());
    }

    /**
     * Releases the child panels, cancels workers and detaches the viewport callbacks, then closes
     * the viewport itself if it is AutoCloseable. A close failure is printed and otherwise
     * ignored.
     */
    void close() {
        strategyVisibility.close();
        measurement.close();
        followDistances.close();
        cancelPicking();
        clearHover();
        viewportPanel.getNavigation().onSelection(null);
        viewportPanel.getNavigation().onHover(null);
        viewportPanel.getNavigation().clearOrbitPivot();
        if (sectionAnalysis != null) sectionAnalysis.close();
        if (viewportPanel instanceof AutoCloseable closeable) {
            try { closeable.close(); } catch (Exception error) { error.printStackTrace(); }
        }
    }

    /**
     * Builds the footer. The interaction row and hint cards sit on top, followed by the titled
     * motion panel with its header rows, the two timeline rows and the status bar.
     */
    private JPanel buildBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(8, 8, 8, 8),
                BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(),
                        "Programmed motion · segments"
                )
        ));
        JPanel topRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        CncUiMetadata.tag(panel, id("motion-controls"), "form");
        topRow.add(new JLabel("Timeline view"));
        topRow.add(timelineModeBox);
        topRow.add(new JLabel("Segment (exact index)"));
        topRow.add(segment);
        JPanel stepRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        stepRow.add(new JLabel("Move by segments"));
        stepRow.add(backTenButton);
        stepRow.add(backOneButton);
        stepRow.add(forwardOneButton);
        stepRow.add(forwardTenButton);
        topRow.add(debugSegmentButton);
        JPanel headerPanel = new JPanel(new GridLayout(0, 1, 0, 6));
        headerPanel.add(topRow);
        headerPanel.add(stepRow);
        headerPanel.add(rangeSummary);
        panel.add(headerPanel, BorderLayout.NORTH);
        JPanel timelinePanel = new JPanel(new BorderLayout(0, 4));
        JPanel startRow = new JPanel(new BorderLayout(6, 0));
        JPanel endRow = new JPanel(new BorderLayout(6, 0));
        JLabel startRowLabel = new JLabel("First segment");
        JLabel endRowLabel = new JLabel("Current segment");
        // Both row labels get the width of the wider text, so the two sliders start at the same x
        // position.
        int startLabelWidth = startRowLabel.getFontMetrics(startRowLabel.getFont()).stringWidth(startRowLabel.getText());
        int endLabelWidth = endRowLabel.getFontMetrics(endRowLabel.getFont()).stringWidth(endRowLabel.getText());
        int labelColumnWidth = Math.max(startLabelWidth, endLabelWidth);
        int labelHeight = Math.max(startRowLabel.getPreferredSize().height, endRowLabel.getPreferredSize().height);
        java.awt.Dimension rowLabelSize = new java.awt.Dimension(labelColumnWidth, labelHeight);
        startRowLabel.setPreferredSize(rowLabelSize);
        startRowLabel.setMinimumSize(rowLabelSize);
        endRowLabel.setPreferredSize(rowLabelSize);
        endRowLabel.setMinimumSize(rowLabelSize);
        // Fixed 60-pixel counters on both sides keep the sliders from shifting as the number width
        // changes.
        java.awt.Dimension rangeCounterSize = new java.awt.Dimension(60, timelineStartLabel.getPreferredSize().height);
        timelineStartLabel.setPreferredSize(rangeCounterSize);
        timelineStartLabel.setMinimumSize(rangeCounterSize);
        timelineEndLabel.setPreferredSize(rangeCounterSize);
        timelineEndLabel.setMinimumSize(rangeCounterSize);
        endRowLabel.setVerticalAlignment(JLabel.TOP);
        timelineEndLabel.setVerticalAlignment(JLabel.TOP);
        startRow.add(startRowLabel, BorderLayout.WEST);
        startRow.add(timelineStartSlider, BorderLayout.CENTER);
        startRow.add(timelineStartLabel, BorderLayout.EAST);
        endRow.add(endRowLabel, BorderLayout.WEST);
        JPanel timelineSelectionPanel = new JPanel(new BorderLayout(0, 2));
        timelineSelectionPanel.add(timelineSlider, BorderLayout.NORTH);
        timelineSelectionPanel.add(strategyVisibility, BorderLayout.CENTER);
        endRow.add(timelineSelectionPanel, BorderLayout.CENTER);
        endRow.add(timelineEndLabel, BorderLayout.EAST);
        // Both sliders start disabled; updateTimelineControlsEnabled enables them once segments
        // exist.
        timelineStartSlider.setEnabled(false);
        timelineStartSlider.setValue(0);
        timelineStartSlider.addChangeListener(this::onTimelineChanged);
        timelineStartSlider.setPaintTicks(false);
        timelineSlider.setEnabled(false);
        timelineSlider.setValue(timelineSlider.getMaximum());
        timelineSlider.addChangeListener(this::onTimelineChanged);
        timelineSlider.setPaintTicks(false);
        timelinePanel.add(startRow, BorderLayout.NORTH);
        timelinePanel.add(endRow, BorderLayout.CENTER);
        panel.add(timelinePanel, BorderLayout.CENTER);
        bottomStatusLabel.setHorizontalAlignment(JLabel.LEFT);
        JPanel statusBar = new JPanel(new BorderLayout(12, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        statusBar.add(followDistances.row, BorderLayout.WEST);
        statusBar.add(bottomStatusLabel, BorderLayout.CENTER);
        panel.add(statusBar, BorderLayout.SOUTH);
        JPanel interactionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        CncUiMetadata.tag(interactionRow, id("interaction-modes"), "form");
        interactionRow.add(new JLabel("Interaction"));
        interactionRow.add(navigationMode);
        interactionRow.add(pickingEnabled);
        interactionRow.add(measureEnabled);
        javax.swing.JSeparator separator = new javax.swing.JSeparator(javax.swing.SwingConstants.VERTICAL);
        separator.setPreferredSize(new java.awt.Dimension(1, 18));
        interactionRow.add(separator);
        interactionRow.add(focusEnabled);
        CncUiMetadata.tag(interactionHint, id("interaction-hint"), "statusMessage");
        interactionHints.add(interactionHint, "navigation");
        interactionHints.add(measurement.status, "measure");
        // A preferred width of 1 keeps the hint text from widening the footer; only the height is
        // taken from the hint label.
        interactionHints.setPreferredSize(
                new java.awt.Dimension(1, interactionHint.getPreferredSize().height));
        JPanel interactionControlPanel = new JPanel(new BorderLayout(0, 4));
        interactionControlPanel.setBorder(BorderFactory.createEmptyBorder(4, 12, 0, 12));
        CncUiMetadata.tag(interactionControlPanel, id("tracking-controls"), "toolbar");
        interactionControlPanel.add(interactionRow, BorderLayout.NORTH);
        interactionControlPanel.add(interactionHints, BorderLayout.SOUTH);
        JPanel controlsWithInteraction = new JPanel(new BorderLayout(0, 0));
        CncUiMetadata.tag(controlsWithInteraction, id("analysis-footer"), "section");
        controlsWithInteraction.add(interactionControlPanel, BorderLayout.NORTH);
        controlsWithInteraction.add(panel, BorderLayout.CENTER);
        return controlsWithInteraction;
    }

    /**
     * Invalidates any hover in flight (revision bump, timer stop, worker cancel) and resets the
     * published hover state. It repaints only if a highlight was actually drawn.
     */
    private void clearHover() {
        hoverRevision++;
        hoverDelay.stop();
        if (hovering != null) hovering.cancel(true);
        viewportPanel.component().putClientProperty("ui.hoverPhase", "IDLE");
        viewportPanel.component().putClientProperty("ui.hoveredSegment", -1);
        if (viewportPanel.getScene().analysisHover != -1) {
            viewportPanel.getScene().analysisHover = -1;
            viewportPanel.repaint();
        }
    }

    /**
     * Debounced hover handler for Select mode. The timer state is read before clearHover stops the
     * timer, so a move inside a running window keeps that window's start time.
     */
    private void hoverSegment(int x, int y) {
        boolean waiting = hoverDelay.isRunning();
        clearHover();
        if (!pickingEnabled.isSelected() || x < 0 || y < 0) return;
        // Keep the original deadline while the pointer keeps moving during the delay.
        if (!waiting) hoverScheduledAt = System.nanoTime();
        // First move at t=0 gives a 60 ms delay. A move at t=25 while still waiting gives 35 ms,
        // so the pick still fires at t=60. The 1 ms floor covers windows already past 60 ms.
        long elapsedMs = (System.nanoTime() - hoverScheduledAt) / 1_000_000L;
        int delay = Math.max(1, 60 - (int) elapsedMs);
        hoverX = x;
        hoverY = y;
        viewportPanel.component().putClientProperty("ui.hoverPhase", "WAITING");
        hoverDelay.setInitialDelay(delay);
        hoverDelay.restart();
    }

    /**
     * Timer callback; it returns early when picking is off or the canvas inspection image isn't
     * ready. It captures the token, stamp, frame snapshot, offsets and pointer on the event thread
     * and picks in the background. Back in done(), it applies the hit only if neither a newer
     * hover nor a view change happened, and a null hit sets the highlight to -1.
     */
    private void prepareHover() {
        if (!pickingEnabled.isSelected() || !inspectionImageReady()) return;
        long token = hoverRevision;
        List<Object> stamp = pickStamp();
        SceneFrame snapshot = viewportPanel.frameForInspection();
        int[] offsets = SegmentPicker.offsets(viewportPanel.getScene());
        int x = hoverX;
        int y = hoverY;
        viewportPanel.component().putClientProperty("ui.hoverPhase", "HOVERING");
        hovering = new SwingWorker<SegmentPicker.Hit, Void>() {
            @Override protected SegmentPicker.Hit doInBackground() {
                return SegmentPicker.pick(snapshot, offsets, x, y);
            }
            @Override protected void done() {
                if (token != hoverRevision || !pickingEnabled.isSelected()) return;
                viewportPanel.component().putClientProperty("ui.hoverPhase", "IDLE");
                if (!stamp.equals(pickStamp())) return;
                try {
                    SegmentPicker.Hit hit = get();
                    int index = hit == null ? -1 : hit.index();
                    viewportPanel.getScene().analysisHover = index;
                    viewportPanel.component().putClientProperty("ui.hoveredSegment", index);
                    viewportPanel.repaint();
                } catch (java.util.concurrent.CancellationException ignored) {
                } catch (Exception error) {
                    Logger.getLogger(AnalysisPanel.class.getName()).log(Level.WARNING, "Segment hover failed", error);
                }
            }
        };
        hovering.execute();
    }

    /**
     * Bumping the revision makes any running pick's done() return early, even when cancel(true)
     * comes too late to stop the background work.
     */
    private void cancelPicking() {
        pickRevision++;
        if (picking != null) picking.cancel(true);
        viewportPanel.component().putClientProperty("ui.pickPhase", "IDLE");
    }

    // Captures everything that affects what is drawn; a pick result is discarded if this changed meanwhile.
    private List<Object> pickStamp() {
        // Two stamps are equal only when every entry is equal element by element. Any change of
        // section data, size, camera, display flags, timeline range, colouring, per-path
        // visibility or path geometry revision therefore counts as a different view.
        ViewportScene scene = viewportPanel.getScene();
        ViewportState state = viewportPanel.getViewportState();
        List<Object> stamp = new ArrayList<>(java.util.Arrays.asList(
                scene.sectionData, scene.sectionPreview,
                viewportPanel.component().getWidth(), viewportPanel.component().getHeight(),
                state.getRotationX(), state.getRotationY(),
                state.getWorkpieceSpin(), state.getZoom(), state.getOffsetX(), state.getOffsetY(),
                state.isShowModel(), state.isShowWireframe(), state.isShowToolpath(),
                state.isToolpathRenderInStockFrame(), scene.getShowTool(),
                scene.getTimelineStart(), scene.getTimelineProgress()));
        stamp.add(scene.colorToolpathsByStrategy);
        stamp.add(scene.centeredTimeline);
        for (int path = 0; path < lastToolpaths.size(); path++) {
            stamp.add(scene.isToolpathVisible(path));
            stamp.add(lastToolpaths.get(path).getGeometryRevision());
        }
        return stamp;
    }

    private boolean inspectionImageReady() {
        // Viewports other than CanvasViewportPanel are always treated as ready.
        return !(viewportPanel instanceof CanvasViewportPanel canvas) || canvas.inspectionImageReady();
    }

    /**
     * Click handler for Select mode. The image must be ready, because the pick reads the current
     * frame; otherwise the user is asked to retry. A hit moves the end slider to the hit segment
     * and applies it. A stale stamp, no hit and a failure each get their own status message.
     */
    private void pickSegment(int x, int y) {
        if (!pickingEnabled.isSelected()) return;
        if (!inspectionImageReady()) {
            bottomStatusLabel.setText("View updating — select a segment when the image is ready.");
            viewportPanel.repaint();
            return;
        }
        clearHover();
        cancelPicking();
        long token = pickRevision;
        SceneFrame snapshot = viewportPanel.frameForInspection();
        List<Object> stamp = pickStamp();
        int[] offsets = SegmentPicker.offsets(viewportPanel.getScene());
        bottomStatusLabel.setText("Selecting visible segment…");
        viewportPanel.component().putClientProperty("ui.pickPhase", "PICKING");
        picking = new SwingWorker<SegmentPicker.Hit, Void>() {
            @Override protected SegmentPicker.Hit doInBackground() {
                return SegmentPicker.pick(snapshot, offsets, x, y);
            }
            @Override protected void done() {
                // A newer pick or cancel owns the status and the pick phase, so this result is
                // dropped without a message.
                if (token != pickRevision) return;
                viewportPanel.component().putClientProperty("ui.pickPhase", "IDLE");
                if (!stamp.equals(pickStamp())) {
                    bottomStatusLabel.setText("View changed — click a visible motion again.");
                    return;
                }
                try {
                    SegmentPicker.Hit hit = get();
                    if (hit == null) {
                        bottomStatusLabel.setText("No visible motion near this point. Click closer to a displayed path.");
                        return;
                    }
                    timelineSlider.setValue(hit.index());
                    applyTimelineProgress();
                    bottomStatusLabel.setText("Selected segment " + UiNumbers.integer(hit.index()) + ".");
                } catch (java.util.concurrent.CancellationException ignored) {
                } catch (Exception error) {
                    bottomStatusLabel.setText("Segment selection failed. Please try again.");
                    Logger.getLogger(AnalysisPanel.class.getName()).log(Level.WARNING, "Segment picking failed", error);
                }
            }
        };
        picking.execute();
    }

    /**
     * Tags the single-step buttons and the position label, then gives the four step buttons their
     * text, tooltips and one shared fixed size so they line up.
     */
    private void configureTimelineButtons() {
        CncUiMetadata.tag(backOneButton, id("previous-segment"), "secondaryAction", "click", "focus");
        CncUiMetadata.tag(forwardOneButton, id("next-segment"), "secondaryAction", "click", "focus");
        CncUiMetadata.tag(timelineEndLabel, id("timeline-position"), "statusMessage");
        backTenButton.setToolTipText("Go back ten programmed segments.");
        backTenButton.setText("−10");
        backOneButton.setToolTipText("Go back one programmed segment.");
        backOneButton.setText("−1");
        forwardOneButton.setToolTipText("Advance one programmed segment.");
        forwardOneButton.setText("+1");
        forwardTenButton.setToolTipText("Advance ten programmed segments.");
        forwardTenButton.setText("+10");
        backTenButton.setToolTipText("Back 10 segments");
        backOneButton.setToolTipText("Back 1 segment");
        forwardOneButton.setToolTipText("Forward 1 segment");
        forwardTenButton.setToolTipText("Forward 10 segments");
        java.awt.Dimension navigationButtonSize = new java.awt.Dimension(58, 28);
        backTenButton.setPreferredSize(navigationButtonSize);
        backOneButton.setPreferredSize(navigationButtonSize);
        forwardOneButton.setPreferredSize(navigationButtonSize);
        forwardTenButton.setPreferredSize(navigationButtonSize);
    }

    /**
     * A mode change alters which slider is editable and how the start index is derived, so both
     * are recomputed.
     */
    private void onTimelineModeChanged() {
        updateTimelineControlsEnabled();
        applyTimelineProgress();
    }

    /**
     * Shared by both sliders; ignored while code itself is moving them.
     */
    private void onTimelineChanged(ChangeEvent event) {
        if (updatingTimeline) return;
        applyTimelineProgress();
    }

    /**
     * Rebuilds the offsets from lastToolpaths and resets the range to show everything: start at 0,
     * end at the last segment. The updates run under updatingTimeline so no listener reacts to
     * intermediate values, and the result is applied once afterwards. With no segments the maximum
     * is clamped to 0.
     */
    private void resetTimelineControls() {
        rebuildTimelineSegments();
        int maxSegmentIndex = Math.max(0, getTotalSegments() - 1);
        updatingTimeline = true;
        try {
            segment.setModel(new SpinnerNumberModel(0, 0, maxSegmentIndex, 1));
            timelineStartSlider.setMaximum(maxSegmentIndex);
            timelineSlider.setMaximum(maxSegmentIndex);
            timelineStartSlider.setValue(0);
            timelineSlider.setValue(maxSegmentIndex);
        } finally {
            updatingTimeline = false;
        }
        updateTimelineControlsEnabled();
        applyTimelineProgress();
    }

    /**
     * Enables controls from the segment count and the slider position. Picking, measuring, the
     * spinner and debug need segments; the start slider also needs full-range mode. The step
     * buttons need a possible move in their direction, so back is off at 0 and forward is off at
     * the maximum.
     */
    private void updateTimelineControlsEnabled() {
        boolean hasSegments = getTotalSegments() > 0;
        measureEnabled.setEnabled(hasSegments);
        pickingEnabled.setEnabled(hasSegments);
        segment.setEnabled(hasSegments);
        TimelineViewMode mode = getTimelineViewMode();
        boolean startFullRangeEnabled = hasSegments && mode == TimelineViewMode.FULL_RANGE;
        timelineStartSlider.setEnabled(startFullRangeEnabled);
        timelineSlider.setEnabled(hasSegments);
        backTenButton.setEnabled(hasSegments && timelineSlider.getValue() > 0);
        backOneButton.setEnabled(hasSegments && timelineSlider.getValue() > 0);
        forwardOneButton.setEnabled(hasSegments && timelineSlider.getValue() < timelineSlider.getMaximum());
        forwardTenButton.setEnabled(hasSegments && timelineSlider.getValue() < timelineSlider.getMaximum());
        debugSegmentButton.setEnabled(hasSegments);
    }

    /**
     * Clamped step: with 25 segments at index 20, +10 gives min(24, 30) = 24; at index 3, -10
     * gives 0. Nothing happens when the clamped index equals the current one.
     */
    private void shiftCurrentSegment(int delta) {
        int totalSegments = getTotalSegments();
        if (totalSegments <= 0) return;
        int maxSegmentIndex = totalSegments - 1;
        int newIndex = Math.max(0, Math.min(maxSegmentIndex, timelineSlider.getValue() + delta));
        if (newIndex == timelineSlider.getValue()) return;
        timelineSlider.setValue(newIndex);
    }

    /**
     * Central update from the two sliders to the scene, labels, spinner, current segment and
     * status. The guard stops re-entry, because the setValue calls inside fire the slider and
     * spinner listeners. With no segments it shows everything (start 0, progress 1) and sets the
     * selection to -1.
     */
    private void applyTimelineProgress() {
        if (updatingTimeline) return;
        updatingTimeline = true;
        try {
            ViewportScene scene = viewportPanel.getScene();
            int totalSegments = getTotalSegments();
            if (totalSegments <= 0) {
                scene.centeredTimeline = null;
                viewportPanel.setTimelineMode(false);
                viewportPanel.setTimelineStart(0.0);
                viewportPanel.setTimelineProgress(1.0);
                timelineStartLabel.setText("0");
                timelineEndLabel.setText("0");
                rangeSummary.setText("No programmed segments");
                currentSegmentIndex = -1;
                scene.analysisSelection = -1;
                viewportPanel.component().putClientProperty("ui.selectedSegment", -1);
                segment.setValue(0);
                publishCurrentTool();
                updateSectionStatus();
                viewportPanel.repaint();
                return;
            }
            TimelineViewMode mode = getTimelineViewMode();
            int maxSegmentIndex = totalSegments - 1;
            int endIndex = Math.max(0, Math.min(maxSegmentIndex, timelineSlider.getValue()));
            int startIndex = Math.max(0, Math.min(maxSegmentIndex, timelineStartSlider.getValue()));
            // Start index by mode. Centered uses the start of the CenteredTimeline window, and
            // current-only starts at the end. Full range keeps the start slider but raises the end
            // to it when start passes end, so start 50 with end 30 makes both 50.
            CenteredTimeline centeredTimeline = mode == TimelineViewMode.CENTERED_10
                    ? new CenteredTimeline(endIndex, totalSegments) : null;
            scene.centeredTimeline = centeredTimeline;
            if (centeredTimeline != null) {
                startIndex = centeredTimeline.start();
                timelineStartSlider.setValue(startIndex);
            } else if (mode == TimelineViewMode.CURRENT_ONLY) {
                startIndex = endIndex;
                timelineStartSlider.setValue(startIndex);
            } else if (startIndex > endIndex) {
                endIndex = startIndex;
                timelineSlider.setValue(endIndex);
            }
            // With 4 segments, index 1 spans fractions 0.25 to 0.5 of the timeline.
            double startProgress = getSegmentStartFraction(startIndex, totalSegments);
            double endProgress = getSegmentEndFraction(endIndex, totalSegments);
            viewportPanel.setTimelineMode(true);
            viewportPanel.setTimelineStart(startProgress);
            viewportPanel.setTimelineProgress(endProgress);
            timelineStartLabel.setText(UiNumbers.integer(startIndex));
            timelineEndLabel.setText(UiNumbers.integer(endIndex));
            currentSegmentIndex = endIndex;
            scene.analysisSelection = endIndex;
            viewportPanel.component().putClientProperty("ui.selectedSegment", endIndex);
            publishCurrentTool();
            // Runs after currentSegmentIndex is updated, because the section and hidden-strategy
            // checks and the focus read it.
            updateSectionStatus();
            segment.setValue(endIndex);
            // In centered mode the summary reports the window's last visible segment,
            // endExclusive() - 1, rather than the current segment.
            int visibleEndIndex = centeredTimeline == null ? endIndex : centeredTimeline.endExclusive() - 1;
            rangeSummary.setText("Segment " + UiNumbers.integer(endIndex)
                    + " of " + UiNumbers.integer(maxSegmentIndex)
                    + " · visible " + UiNumbers.integer(startIndex) + "–"
                    + UiNumbers.integer(visibleEndIndex) + " · zero-based indices");
            updateTimelineControlsEnabled();
            viewportPanel.repaint();
        } finally {
            updatingTimeline = false;
        }
    }

    /**
     * A cleared combo selection falls back to full range.
     */
    private TimelineViewMode getTimelineViewMode() {
        TimelineViewMode selected = (TimelineViewMode) timelineModeBox.getSelectedItem();
        return selected == null ? TimelineViewMode.FULL_RANGE : selected;
    }

    /**
     * Publishes the displayed tool and its strategy as viewport client properties. Missing values
     * become -1, "" or null.
     */
    private void publishCurrentTool() {
        ViewportScene scene = viewportPanel.getScene();
        CncViewport.DisplayedSegment selected = scene.getDisplayedTipSegment();
        StrategySlotConfig strategy = selected == null ? null : resolveSlotForToolpath(selected.toolpathIndex());
        com.lanririx.cnc.voxels.BitGeometry tool = scene.getDisplayedToolGeometry();
        javax.swing.JComponent component = viewportPanel.component();
        component.putClientProperty("ui.currentStrategyId", strategy == null ? -1 : strategy.getSlotIndex());
        component.putClientProperty("ui.currentToolLabel", strategy == null ? "" : strategy.getBitLabel());
        component.putClientProperty("ui.currentToolType", tool == null ? "" : tool.getType().name());
        component.putClientProperty("ui.currentToolDiameterMm", tool == null ? null : tool.getDiameterMm());
        component.putClientProperty("ui.currentToolFluteLengthMm", tool == null ? null : tool.getFluteLengthMm());
        component.putClientProperty("ui.currentToolAngleDeg", tool == null ? null : tool.getAngleDeg());
        component.putClientProperty("ui.currentToolTipDiameterMm", tool == null ? null : tool.getTipDiameterMm());
        component.putClientProperty("ui.currentToolTipShape", tool == null ? "" : tool.getTipShape().name());
    }

    /**
     * The offsets always begin with 0.0, so an empty timeline yields 0 rather than -1.
     */
    private int getTotalSegments() {
        return Math.max(0, timelineSegmentOffsets.size() - 1);
    }

    /**
     * Each non-empty toolpath adds one offset per segment, each weighing 1.0. Segment counts 2 and
     * 3 give offsets 0, 1, 2, 3, 4, 5 and a total length of 5.
     */
    private void rebuildTimelineSegments() {
        timelineSegmentOffsets.clear();
        timelineSegmentOffsets.add(0.0);
        timelineTotalLength = 0.0;
        if (lastToolpaths == null || lastToolpaths.isEmpty()) {
            return;
        }
        for (ToolpathData toolpath : lastToolpaths) {
            if (toolpath == null || toolpath.isEmpty()) {
                continue;
            }
            int segmentCount = toolpath.getSegmentCount();
            for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
                timelineTotalLength += 1.0;
                timelineSegmentOffsets.add(timelineTotalLength);
            }
        }
    }

    /**
     * Start fraction of a segment: its offset divided by the total length. The division fallback
     * covers an empty offset table, and the clamp maps indices past the end to the last segment's
     * start.
     */
    private double getSegmentStartFraction(int segmentIndex, int totalSegments) {
        if (timelineTotalLength <= 0.0 || timelineSegmentOffsets.size() < 2) {
            return (double) segmentIndex / Math.max(1, totalSegments);
        }
        int safeIndex = Math.max(0, Math.min(segmentIndex, timelineSegmentOffsets.size() - 2));
        return timelineSegmentOffsets.get(safeIndex) / timelineTotalLength;
    }

    /**
     * End fraction: the offset at index + 1, clamped to the final entry, so the last segment ends
     * at 1.0.
     */
    private double getSegmentEndFraction(int segmentIndex, int totalSegments) {
        if (timelineTotalLength <= 0.0 || timelineSegmentOffsets.size() < 2) {
            return (double) (segmentIndex + 1) / Math.max(1, totalSegments);
        }
        int safeIndex = Math.max(0, Math.min(segmentIndex + 1, timelineSegmentOffsets.size() - 1));
        return timelineSegmentOffsets.get(safeIndex) / timelineTotalLength;
    }

    /**
     * Endpoints and kind of one segment, resolved from a global index.
     */
    private static final class SegmentSpan {
        private final ToolPosition start;
        private final ToolPosition end;
        private final ToolpathData.SegmentKind kind;

        private SegmentSpan(ToolPosition start, ToolPosition end, ToolpathData.SegmentKind kind) {
            this.start = start;
            this.end = end;
            this.kind = kind;
        }
    }

    /**
     * Converts a global index to a path-local one by subtracting each non-empty path's count. The
     * segment is the motion from position local to local + 1. Returns null for negative or
     * past-the-end indices.
     */
    private SegmentSpan resolveSegmentSpan(int segmentIndex) {
        if (segmentIndex < 0) {
            return null;
        }
        int remaining = segmentIndex;
        for (ToolpathData toolpath : lastToolpaths) {
            if (toolpath == null || toolpath.isEmpty()) {
                continue;
            }
            int localSegments = toolpath.getSegmentCount();
            if (remaining < localSegments) {
                ToolPosition start = toolpath.getPosition(remaining);
                ToolPosition end = toolpath.getPosition(remaining + 1);
                ToolpathData.SegmentKind kind = toolpath.getSegmentKind(remaining);
                return new SegmentSpan(start, end, kind);
            }
            remaining -= localSegments;
        }
        return null;
    }

    /**
     * Distances from the tool tip to the STL for the current segment, using points from
     * ToolpathProximityUtil.stockPointAt. Squared distances are taken at the start, the end and
     * fractions 0.1 to 0.9, 11 poses in all. Sampling stops early once a zero distance is found,
     * and square roots are taken only when caching. Returns null with no STL BVH or no segment.
     */
    private TipDistances tipDistances() {
        if (tipDistances != null && tipDistances.segment() == currentSegmentIndex) return tipDistances;
        if (stlBvh == null || stlBvh.isEmpty()) return null;
        SegmentSpan span = resolveSegmentSpan(currentSegmentIndex);
        if (span == null) return null;
        double[] start = ToolpathProximityUtil.stockPointAt(span.start, span.end, 0.0);
        double[] end = ToolpathProximityUtil.stockPointAt(span.start, span.end, 1.0);
        double first = ToolpathProximityUtil.pointMinDistanceSquared(start, stlBvh);
        double last = ToolpathProximityUtil.pointMinDistanceSquared(end, stlBvh);
        double minimum = Math.min(first, last);
        for (int index = 1; minimum > 0.0 && index < 10; index++) {
            double ratio = index / 10.0;
            double[] point = ToolpathProximityUtil.stockPointAt(span.start, span.end, ratio);
            minimum = Math.min(minimum, ToolpathProximityUtil.pointMinDistanceSquared(point, stlBvh));
        }
        tipDistances = new TipDistances(currentSegmentIndex, Math.sqrt(first), Math.sqrt(last),
                Math.sqrt(minimum), end);
        return tipDistances;
    }

    private String measurementSummary() {
        TipDistances measured = tipDistances();
        if (measured == null) return "Tip measurements: no STL/segment available.\n";
        double[] tip = measured.end();
        // Locale.ROOT makes decimals always use a point. Radius and angle are taken in the X–Z
        // plane: a tip at X 3, Z 4 gives radius 5.000 and angle 53.130°.
        return String.format(java.util.Locale.ROOT, "Segment index (zero-based): %d%n"
                        + "Tip to STL — start (mm): %.3f%n"
                        + "Tip to STL — end (mm): %.3f%n"
                        + "Tip to STL — minimum of 11 sampled poses (mm): %.3f%n"
                        + "Tip X — end, workpiece (mm): %.3f%n"
                        + "Tip Y — end, workpiece (mm): %.3f%n"
                        + "Tip Z — end, workpiece (mm): %.3f%n"
                        + "Tip radius — end (mm): %.3f%n"
                        + "Tip angle around Y — end (deg): %.3f%n"
                        + "%nDistances are unsigned, from the tip to the real STL; these are not the cutting-solid proximity filter.%n",
                currentSegmentIndex, measured.first(), measured.last(), measured.minimum(), tip[0], tip[1], tip[2],
                Math.hypot(tip[0], tip[2]), Math.toDegrees(Math.atan2(tip[2], tip[0])));
    }

    /**
     * Opens the diagnostics dialog for the current segment, always with the tip measurements. The
     * machining report from ToolpathBuilder is appended only when the debug flag is set and slot,
     * bit, STL model and stock definition all resolve; otherwise the dialog shows the measurements
     * alone.
     */
    private void showSegmentDiagnostics() {
        SegmentSelection selection = resolveSegmentSelection();
        if (selection == null) {
            bottomStatusLabel.setText("Debug: no segment selected.");
            return;
        }
        String measurements = measurementSummary();
        if (!AppLauncher.DEBUG_SEGMENT_DIAGNOSTICS) {
            SegmentDiagnosticsDialog.open(frame, currentSegmentIndex,
                    measurements);
            return;
        }
        StrategySlotConfig slot = resolveSlotForToolpath(selection.toolpathIndex);
        BitSetting bit = resolveBitSettingForSlot(slot);
        StockDefinition stockDefinition = resolveStockDefinitionForDebug();
        if (slot == null || bit == null || stlModel == null || stockDefinition == null) {
            SegmentDiagnosticsDialog.open(frame, currentSegmentIndex,
                    measurements);
            return;
        }
        // Tells the report whether rest machining has a stock.
        boolean restActive = restMachiningState != null && restMachiningState.getStock() != null;
        String report = ToolpathBuilder.createDefault().buildSegmentDebugSummary(
                selection.start, selection.end, selection.kind,
                slot, stockDefinition, stlModel, stlTransformSettings, bit, restActive);
        bottomStatusLabel.setText("Segment diagnostics opened.");
        SegmentDiagnosticsDialog.open(frame, currentSegmentIndex,
                measurements + "\nMachining diagnostics\n" + report);
    }

    /**
     * Prefers the segment the viewport reports under the tool tip, when it resolves to a valid
     * path-local segment. Otherwise it maps currentSegmentIndex through the path segment counts,
     * as resolveSegmentSpan does.
     */
    private SegmentSelection resolveSegmentSelection() {
        if (lastToolpaths == null || lastToolpaths.isEmpty()) {
            return null;
        }
        CncViewport.DisplayedSegment selected = viewportPanel.getDisplayedTipSegment();
        if (selected != null) {
            SegmentSelection selection = resolveSegmentSelection(selected.getToolpathIndex(), selected.getSegmentIndex());
            if (selection != null) {
                return selection;
            }
        }
        if (currentSegmentIndex < 0) {
            return null;
        }
        int remaining = currentSegmentIndex;
        for (int i = 0; i < lastToolpaths.size(); i++) {
            ToolpathData toolpath = lastToolpaths.get(i);
            if (toolpath == null || toolpath.isEmpty()) {
                continue;
            }
            int localSegments = toolpath.getSegmentCount();
            if (remaining < localSegments) {
                ToolPosition start = toolpath.getPosition(remaining);
                ToolPosition end = toolpath.getPosition(remaining + 1);
                ToolpathData.SegmentKind kind = toolpath.getSegmentKind(remaining);
                return new SegmentSelection(i, remaining, toolpath, start, end, kind);
            }
            remaining -= localSegments;
        }
        return null;
    }

    /**
     * Checks a path-local reference and returns null for a bad index or an empty path.
     */
    private SegmentSelection resolveSegmentSelection(int toolpathIndex, int segmentIndex) {
        if (toolpathIndex < 0 || toolpathIndex >= lastToolpaths.size()) {
            return null;
        }
        ToolpathData toolpath = lastToolpaths.get(toolpathIndex);
        if (toolpath == null || toolpath.isEmpty()) {
            return null;
        }
        int localSegments = toolpath.getSegmentCount();
        if (segmentIndex < 0 || segmentIndex >= localSegments) {
            return null;
        }
        ToolPosition start = toolpath.getPosition(segmentIndex);
        ToolPosition end = toolpath.getPosition(segmentIndex + 1);
        ToolpathData.SegmentKind kind = toolpath.getSegmentKind(segmentIndex);
        return new SegmentSelection(toolpathIndex, segmentIndex, toolpath, start, end, kind);
    }

    /**
     * Uses processedSlotIndices to find the slot that produced the toolpath at this position.
     * Returns null when the position or the slot index is unknown.
     */
    private StrategySlotConfig resolveSlotForToolpath(int toolpathIndex) {
        if (toolpathIndex < 0) {
            return null;
        }
        if (toolpathIndex >= processedSlotIndices.size()) {
            return null;
        }
        int slotIndex = processedSlotIndices.get(toolpathIndex);
        return strategySlots.stream()
                .filter(slot -> slot.getSlotIndex() == slotIndex)
                .findFirst()
                .orElse(null);
    }

    /**
     * Looks up the bit for a slot by label. With no slot, a blank label or no match, it falls back
     * to the first bit setting, or to null when there are none.
     */
    private BitSetting resolveBitSettingForSlot(StrategySlotConfig slot) {
        if (slot == null) {
            return bitSettings.isEmpty() ? null : bitSettings.get(0);
        }
        String label = slot.getBitLabel();
        if (label == null || label.isBlank()) {
            return bitSettings.isEmpty() ? null : bitSettings.get(0);
        }
        return bitSettings.stream()
                .filter(bit -> label.equals(bit.getLabel()))
                .findFirst()
                .orElseGet(() -> bitSettings.isEmpty() ? null : bitSettings.get(0));
    }

    /**
     * Prefers the stock from the last inputs. Otherwise it builds one from the app settings,
     * passing half the stored diameter, the length and the voxel size. Any non-positive setting
     * gives null, and then no machining report is produced.
     */
    private StockDefinition resolveStockDefinitionForDebug() {
        if (this.stockDefinition != null) {
            return this.stockDefinition;
        }
        double diameterMm = appSettings.getStockDiameter();
        double lengthMm = appSettings.getStockLength();
        double voxelMm = appSettings.getVoxelSize();
        if (diameterMm <= 0.0 || lengthMm <= 0.0 || voxelMm <= 0.0) {
            return null;
        }
        return new StockDefinition(
                appSettings.getStockDiameter() / 2.0,
                appSettings.getStockLength(),
                voxelMm
        );
    }

    /**
     * A resolved segment with its path position, local index, endpoints and kind, for the
     * diagnostics dialog.
     */
    private static final class SegmentSelection {
        private final int toolpathIndex;
        private final int segmentIndex;
        private final ToolpathData toolpath;
        private final ToolPosition start;
        private final ToolPosition end;
        private final ToolpathData.SegmentKind kind;

        private SegmentSelection(
                int toolpathIndex,
                int segmentIndex,
                ToolpathData toolpath,
                ToolPosition start,
                ToolPosition end,
                ToolpathData.SegmentKind kind
        ) {
            this.toolpathIndex = toolpathIndex;
            this.segmentIndex = segmentIndex;
            this.toolpath = toolpath;
            this.start = start;
            this.end = end;
            this.kind = kind;
        }
    }
}
