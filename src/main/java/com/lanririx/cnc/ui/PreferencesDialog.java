/*
 * Shows a modal preferences form, fills it from an Input snapshot of application settings, and
 * turns the user's decision into a single immutable Result. The constructor builds and tags the
 * controls, lays them out in a scrollable grid, copies each Input value into its control, and only
 * then attaches the listeners that keep the process precision preview current. Save checks the
 * process voxel field first and then the remaining fields. Only when both pass does finish(SAVED)
 * read every control back into a new Input. Cancel, Escape and closing the window all call
 * finish(CANCELLED), which carries no values; finish records the first outcome only and then
 * disposes the dialog.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.lanririx.cnc.ui.rendering.RenderingEngine;
import com.lanririx.cnc.ui.rendering.RenderingSession;
import com.lanririx.cnc.ui.simulation.SimulationAlgorithm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PreferencesDialog extends JDialog {

    /**
     * Used only to log each finished interaction together with its outcome.
     */
    private static final Logger LOG = Logger.getLogger(PreferencesDialog.class.getName());
    /**
     * Generated once per dialog instance. It is published as a client property on the content
     * pane, copied into the Result and included in the log line, so all three can be matched to
     * one interaction.
     */
    private final UUID interactionId = UUID.randomUUID();

    /** Physical machine conventions captured at the next Process. */
    private final JComboBox<MachineConfiguration.SpindleDirection> spindleBox =
        new JComboBox<>(MachineConfiguration.SpindleDirection.values());
    private final JComboBox<MachineConfiguration.PositiveB> positiveBBox =
        new JComboBox<>(MachineConfiguration.PositiveB.values());
    private final JComboBox<MachineConfiguration.CncToolhead> cncToolheadBox =
        new JComboBox<>(MachineConfiguration.CncToolhead.values());

    /** Application theme applied at the next startup. */
    private final JComboBox<UiTheme> themeBox = new JComboBox<>(UiTheme.values());
    /**
     * Shows the ThemeSession description; its tooltip is set only when the session detail is
     * non-empty.
     */
    private final JLabel themeStatus = new JLabel();
    /**
     * Required and non-null, checked in the constructor. The same instance is passed back
     * unchanged in a saved Input.
     */
    private final ThemeSession themeSession;

    /** Rendering engine applied at the next startup. */
    private final JComboBox<RenderingEngine> renderingBox =
        new JComboBox<>(RenderingEngine.values());

    /** Algorithm used for Uniform simulations. */
    private final JComboBox<SimulationAlgorithm> simulationBox =
        new JComboBox<>(SimulationAlgorithm.values());
    /** Reuse checkpoints for unchanged strategies. */
    private final JCheckBox strategyCacheCheck = new JCheckBox("Use strategy cache");

    /**
     * Shows the RenderingSession description, with the same tooltip rule as themeStatus.
     */
    private final JLabel sessionStatus = new JLabel();
    /**
     * Required and non-null. A saved Input carries it back as the session component.
     */
    private final RenderingSession renderingSession;
    /**
     * Null until finish runs for the first time. It never changes after that, because finish
     * returns early once it is set.
     */
    private PreferencesDialog.Result result;

    /**
     * Values shown in and captured from the preferences dialog.
     */
    public record Input(
        String projectDir, String stlDir, String gcodeDir,
        double cuttingSpeed, double liftUpSpeed, double liftDownSpeed, double safeMoveSpeed,
        RenderingEngine requested, RenderingSession session, SimulationAlgorithm simulationAlgorithm,
        UiTheme requestedTheme, ThemeSession themeSession, MachineConfiguration machine, double spindleRpm,
        boolean strategyCacheEnabled, double processVoxelSize, ProcessStockMode processStockMode,
        int processStockSubdivisions, int processWorkers, double chuckReserveMm
    ) {
        /**
         * Each shorter constructor drops trailing components and delegates to the next longer one.
         * The 13-argument form therefore resolves as spindle RPM 12000, strategy cache true, voxel
         * 1.0, ADAPTIVE stock mode, 2 subdivisions, 4 workers and 15.0 mm chuck reserve.
         */
        public Input(String projectDir, String stlDir, String gcodeDir,
                     double cuttingSpeed, double liftUpSpeed, double liftDownSpeed, double safeMoveSpeed,
                     RenderingEngine requested, RenderingSession session,
                     SimulationAlgorithm simulationAlgorithm,
                     UiTheme requestedTheme, ThemeSession themeSession,
                     MachineConfiguration machine, double spindleRpm,
                     boolean strategyCacheEnabled, double processVoxelSize,
                     ProcessStockMode processStockMode, int processStockSubdivisions) {
            // Fills in 4 process workers and a 15.0 mm chuck reserve.
            this(projectDir, stlDir, gcodeDir, cuttingSpeed, liftUpSpeed, liftDownSpeed,
                 safeMoveSpeed, requested, session, simulationAlgorithm, requestedTheme, themeSession,
                 machine, spindleRpm, strategyCacheEnabled, processVoxelSize,
                 processStockMode, processStockSubdivisions, 4, 15.0);
        }
        public Input(String projectDir, String stlDir, String gcodeDir,
                     double cuttingSpeed, double liftUpSpeed, double liftDownSpeed, double safeMoveSpeed,
                     RenderingEngine requested, RenderingSession session,
                     SimulationAlgorithm simulationAlgorithm,
                     UiTheme requestedTheme, ThemeSession themeSession,
                     MachineConfiguration machine, double spindleRpm,
                     boolean strategyCacheEnabled, double processVoxelSize) {
            // Fills in ADAPTIVE stock mode with 2 local subdivisions, which then cascade to the
            // worker and chuck defaults above.
            this(projectDir, stlDir, gcodeDir, cuttingSpeed, liftUpSpeed, liftDownSpeed,
                 safeMoveSpeed, requested, session, simulationAlgorithm, requestedTheme, themeSession,
                 machine, spindleRpm, strategyCacheEnabled, processVoxelSize,
                 ProcessStockMode.ADAPTIVE, 2);
        }

        public Input(String projectDir, String stlDir, String gcodeDir,
                     double cuttingSpeed, double liftUpSpeed, double liftDownSpeed, double safeMoveSpeed,
                     RenderingEngine requested, RenderingSession session,
                     SimulationAlgorithm simulationAlgorithm,
                     UiTheme requestedTheme, ThemeSession themeSession,
                     MachineConfiguration machine, double spindleRpm,
                     boolean strategyCacheEnabled) {
            // Fills in a 1.0 process voxel size.
            this(projectDir, stlDir, gcodeDir, cuttingSpeed, liftUpSpeed, liftDownSpeed,
                 safeMoveSpeed, requested, session, simulationAlgorithm, requestedTheme, themeSession,
                 machine, spindleRpm, strategyCacheEnabled, 1.0);
        }

        public Input(String projectDir, String stlDir, String gcodeDir,
                     double cuttingSpeed, double liftUpSpeed, double liftDownSpeed, double safeMoveSpeed,
                     RenderingEngine requested, RenderingSession session,
                     SimulationAlgorithm simulationAlgorithm,
                     UiTheme requestedTheme, ThemeSession themeSession,
                     MachineConfiguration machine, double spindleRpm) {
            // Fills in strategy cache enabled.
            this(projectDir, stlDir, gcodeDir, cuttingSpeed, liftUpSpeed, liftDownSpeed,
                 safeMoveSpeed, requested, session, simulationAlgorithm, requestedTheme, themeSession,
                 machine, spindleRpm, true);
        }

        public Input(String projectDir, String stlDir, String gcodeDir,
                     double cuttingSpeed, double liftUpSpeed, double liftDownSpeed, double safeMoveSpeed,
                     RenderingEngine requested, RenderingSession session,
                     SimulationAlgorithm simulationAlgorithm,
                     UiTheme requestedTheme, ThemeSession themeSession,
                     MachineConfiguration machine) {
            // Fills in 12000 spindle RPM, the same value finish uses when the RPM field cannot be
            // parsed.
            this(projectDir, stlDir, gcodeDir, cuttingSpeed, liftUpSpeed, liftDownSpeed,
                 safeMoveSpeed, requested, session, simulationAlgorithm, requestedTheme, themeSession,
                 machine, 12_000.0);
        }

        /**
         * Derives the theme session from the settings' own UI theme, then continues down the
         * overload chain.
         */
        public static Input from(AppSettings settings, RenderingSession session) {
            return from(settings, session, ThemeSession.current(settings.getUiTheme()));
        }

        /**
         * Takes the process voxel size from the settings' voxel size, so callers that know a
         * project-specific voxel use the four-argument overload instead.
         */
        public static Input from(AppSettings settings, RenderingSession session, ThemeSession theme) {
            return from(settings, session, theme, settings.getVoxelSize());
        }

        public static Input from(AppSettings settings, RenderingSession session, ThemeSession theme,
                                 double processVoxelSize) {
            // Copies every settings value in the canonical component order. Only the session, the
            // theme and the voxel size come from the caller.
            return new Input(settings.getPreferredProjectSaveDir(),
                             settings.getPreferredStlOpenDir(),
                             settings.getPreferredGcodeSaveDir(),
                             settings.getCuttingSpeed(),
                             settings.getLiftUpSpeed(),
                             settings.getLiftDownSpeed(),
                             settings.getSafeMoveSpeed(),
                             settings.getRenderingEngine(),
                             session,
                             settings.getSimulationAlgorithm(),
                             settings.getUiTheme(),
                             theme,
                             settings.getMachineConfiguration(),
                             settings.getSpindleRpm(),
                             settings.isStrategyCacheEnabled(),
                             processVoxelSize,
                             settings.getProcessStockMode(),
                             settings.getProcessStockSubdivisions(),
                             settings.getProcessWorkers(),
                             settings.getChuckReserveMm());
        }
    }

    /** Explicit preferences decision. */
    public enum Outcome { SAVED, CANCELLED }

    /** Immutable dialog result retaining its exact decision. */
    public record Result(UUID interactionId, Outcome outcome, Input values) {
    }
    /**
     * The three folder fields are free text. An empty value passes validateDirectory, and the
     * getters return it trimmed.
     */
    private final JTextField projectSaveDirField = new JTextField(28);
    private final JTextField stlOpenDirField = new JTextField(28);
    private final JTextField gcodeSaveDirField = new JTextField(28);
    /**
     * Speed fields show values formatted by formatNumber. When the text cannot be parsed, the
     * getters fall back to per-field defaults.
     */
    private final JTextField cuttingSpeedField = new JTextField(12);
    private final JTextField liftUpSpeedField = new JTextField(12);
    private final JTextField liftDownSpeedField = new JTextField(12);
    private final JTextField safeMoveSpeedField = new JTextField(12);
    /** Default spindle speed proposed in newly created strategies. */
    private final JTextField spindleRpmField = new JTextField(12);
    /** Protected length measured from the Chuck end of the stock along B. */
    private final JTextField chuckReserveField = new JTextField(12);
    /**
     * Changing this text re-runs updateProcessPrecision through the document listener that the
     * constructor adds.
     */
    private final JTextField processVoxelSizeField = new JTextField(12);
    /** Worker count for the next Process. */
    private final JComboBox<String> processWorkersBox =
        new JComboBox<>(new String[] { "Disabled", "1", "2", "4" });
    /** Global precision mode applied to the next Process. */
    private final JComboBox<ProcessStockMode> processStockModeBox =
        new JComboBox<>(ProcessStockMode.values());
    /** Explicit 0-4 local subdivisions for Adaptive mode. */
    private final JComboBox<Integer> processSubdivisionsBox =
        new JComboBox<>(new Integer[] { 0, 1, 2, 3, 4 });
    /** Derived minimum material cell. */
    private final JLabel processMinimumSize = new JLabel();

    /**
     * Builds its Input from a fresh AppSettings and a session resolved for JAVA2D, for callers
     * that have neither at hand.
     */
    public PreferencesDialog(JFrame owner) {
        this(owner, PreferencesDialog.Input.from(
            new AppSettings(),
            RenderingSession.resolve(RenderingEngine.JAVA2D, () -> "")));
    }

    /**
     * Order matters here. The controls are populated before the precision listeners are attached,
     * so loading values does not fire updateProcessPrecision repeatedly; one explicit call
     * afterwards syncs the preview.
     */
    public PreferencesDialog(JFrame owner, PreferencesDialog.Input input) {
        super(owner, "Preferences", true);
        // Right-aligns the numeric text fields.
        UiNumbers.rightAlign(cuttingSpeedField, liftUpSpeedField, liftDownSpeedField,
                             safeMoveSpeedField, spindleRpmField, processVoxelSizeField,
                             chuckReserveField);
        // Both sessions are checked for null before any control is built, so a bad Input fails
        // before the dialog exists.
        this.themeSession = Objects.requireNonNull(input.themeSession(), "themeSession");
        this.renderingSession = Objects.requireNonNull(input.session(), "session");
        // The window manager's close button must not dispose directly. windowClosing below routes
        // it through finish so that a CANCELLED result is always recorded.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(0, 16));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        setContentPane(content);
        CncUiMetadata.window(this, "preferences.dialog");
        content.putClientProperty("ui.interactionId", interactionId.toString());
        // Advertises the outcomes that finish can produce. finish later adds the chosen one under
        // ui.outcome.
        content.putClientProperty("ui.availableOutcomes", "SAVED,CANCELLED");
        // tagFields runs before buildForm. addRow and addSimpleRow build the label and
        // browse-button ids from field.getName(), and read it at layout time.
        tagFields();
        JScrollPane scroll = new JScrollPane(buildForm());
        CncUiMetadata.tag(scroll, "preferences.form-scroll", "scrollPane");
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // Scrolls 28 pixels per unit, which matches the 28-pixel row height used in addSimpleRow.
        scroll.getVerticalScrollBar().setUnitIncrement(28);
        add(scroll, BorderLayout.CENTER);
        add(buildButtons(), BorderLayout.SOUTH);
        setPreferredProjectSaveDir(input.projectDir());
        setPreferredStlOpenDir(input.stlDir());
        setPreferredGcodeSaveDir(input.gcodeDir());
        setCuttingSpeed(input.cuttingSpeed());
        setLiftUpSpeed(input.liftUpSpeed());
        setLiftDownSpeed(input.liftDownSpeed());
        setSafeMoveSpeed(input.safeMoveSpeed());
        // The RPM shares formatNumber's three decimals, while the chuck reserve and voxel use
        // Double.toString. For example 12000 shows as "12000.000" but a 15 mm reserve shows as
        // "15.0".
        spindleRpmField.setText(formatNumber(input.spindleRpm()));
        chuckReserveField.setText(Double.toString(input.chuckReserveMm()));
        processVoxelSizeField.setText(Double.toString(input.processVoxelSize()));
        // Zero maps to the "Disabled" entry; other counts are matched by their string form. The
        // combo is not editable, so a count missing from the list, such as 3, leaves the current
        // selection unchanged.
        processWorkersBox.setSelectedItem(input.processWorkers() == 0
            ? "Disabled" : Integer.toString(input.processWorkers()));
        processStockModeBox.setSelectedItem(input.processStockMode());
        processSubdivisionsBox.setSelectedItem(input.processStockSubdivisions());
        processStockModeBox.addActionListener(e -> updateProcessPrecision());
        processSubdivisionsBox.addActionListener(e -> updateProcessPrecision());
        // All three document events recompute the preview, so typing, deleting and pasting all
        // update the minimum cell label and the voxel error state.
        processVoxelSizeField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { updateProcessPrecision(); }
            @Override
            public void removeUpdate(DocumentEvent e) { updateProcessPrecision(); }
            @Override
            public void changedUpdate(DocumentEvent e) { updateProcessPrecision(); }
        });
        // Required once, because the values above were set before the listeners existed.
        updateProcessPrecision();
        strategyCacheCheck.setSelected(input.strategyCacheEnabled());
        spindleBox.setSelectedItem(input.machine().spindle());
        positiveBBox.setSelectedItem(input.machine().positiveB());
        cncToolheadBox.setSelectedItem(input.machine().cncToolhead());
        themeBox.setSelectedItem(input.requestedTheme());
        themeStatus.setText(themeSession.description());
        // A null tooltip removes it, so an empty detail shows no tooltip at all.
        themeStatus.setToolTipText(themeSession.detail().isEmpty() ? null : themeSession.detail());
        renderingBox.setSelectedItem(input.requested());
        // Unlike the other combo values, a null simulation algorithm is rejected here rather than
        // silently left unselected.
        simulationBox.setSelectedItem(Objects.requireNonNull(input.simulationAlgorithm(), "simulationAlgorithm"));
        sessionStatus.setText(renderingSession.description());
        sessionStatus.setToolTipText(renderingSession.detail().isEmpty() ? null : renderingSession.detail());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                // Gives the rendering choice initial focus once the window is actually showing,
                // because focus requests made before that point may be ignored.
                renderingBox.requestFocusInWindow();
            }
            @Override
            public void windowClosing(WindowEvent e) {
                // The close button becomes a cancel. finish ignores it if Save already completed.
                finish(Outcome.CANCELLED);
            }
        });
        // Binding at root-pane level with WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever
        // control has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-preferences");
        getRootPane().getActionMap().put("cancel-preferences", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                finish(Outcome.CANCELLED);
            }
        });
        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Width is at least 800. Height is at least 760 but capped at screen height minus 100. For
        // example, a 1080-pixel screen with a packed height of 900 gives min(900, 980) = 900,
        // while a 768-pixel screen gives min(760, 668) = 668.
        setSize(Math.max(800, getWidth()), Math.min(Math.max(760, getHeight()),
            screen.height - 100));
        // Lets the user shrink the dialog below the initial size down to 800 by 520; the scroll
        // pane absorbs the rest.
        setMinimumSize(new Dimension(800, 520));
        setLocationRelativeTo(owner);
    }

    /** Indicates whether the preferences were explicitly saved. */
    public boolean wasSaved() { return result != null && result.outcome() == Outcome.SAVED; }

    /** Returns the explicit interaction outcome once the dialog is complete. */
    public Result result() { return result; }

    /**
     * The combo holds only RenderingEngine values, so the cast matches what the constructor and
     * the combo model put in.
     */
    public RenderingEngine getRenderingEngine() {
        return (RenderingEngine) renderingBox.getSelectedItem();
    }

    /** Gives preference controls stable diagnostic identities. */
    private void tagFields() {
        // Each control gets an id, a role and the interactions it supports, and most also get help
        // text. FormHelp.apply in buildForm covers the rendering, theme and simulation choices
        // separately.
        CncUiMetadata.tag(processWorkersBox, "preferences.process-workers", "field", "selectValue", "focus");
        FormHelp.set(processWorkersBox, "Workers for Indexed preparation, Scallop height sampling and "
                + "routing costs when enabled: Disabled, 1, 2 or 4 (default). Applies to the next "
                + "Process without restart; finished results and cache remain valid. Material removal "
                + "stays sequential. Parallel, Longitudinal and Simulate are unchanged.");
        CncUiMetadata.tag(processStockModeBox, "preferences.process-stock-mode", "field", "selectValue", "focus");
        FormHelp.set(processStockModeBox, "Material precision for the next Process. Adaptive refines "
                + "partial cuts near the STL from roughing onward. Uniform uses the historical sampler. "
                + "Saving a changed mode requires Process again; Simulate is independent.");
        CncUiMetadata.tag(processSubdivisionsBox, "preferences.process-subdivisions", "field", "selectValue", "focus");
        FormHelp.set(processSubdivisionsBox, "Number of local halvings, 0 to 4; default 2. Minimum cell = "
                + "initial Process voxel / 2^levels. Zero keeps the adaptive cutting kernel without "
                + "subdivision; select Uniform for historical behavior.");
        CncUiMetadata.tag(processMinimumSize, "preferences.process-minimum-size", "statusMessage");
        CncUiMetadata.tag(processVoxelSizeField, "preferences.process-voxel-size", "field", "setValue", "focus");
        FormHelp.set(processVoxelSizeField, "Voxel size for Process and rest machining, in mm; greater than 0 "
                + "(Adaptive: 0.1 to 1000). Saving applies to the current project and future new projects. "
                + "Requires Process again. Uniform retains its historical minimum of 0.1 mm. "
                + "Simulation has a separate resolution.");
        // The voxel field uses processVoxelError as its validator, so the same rule drives the
        // live feedback, the preview and the Save check.
        ValidationFeedback.attach(processVoxelSizeField);
        ValidationFeedback.watch(processVoxelSizeField, this::processVoxelError);
        CncUiMetadata.tag(strategyCacheCheck, "preferences.strategy-cache", "field", "click", "focus");
        FormHelp.set(strategyCacheCheck, "Reuse unchanged strategies at the next Process. Enabled by "
                + "default; retains checkpoints in memory for this project session. Disable to release the "
                + "cache and recalculate all strategies. No restart required; finished results remain valid.");
        CncUiMetadata.tag(projectSaveDirField, "preferences.project-folder", "field", "setValue", "focus");
        CncUiMetadata.tag(stlOpenDirField, "preferences.stl-folder", "field", "setValue", "focus");
        CncUiMetadata.tag(gcodeSaveDirField, "preferences.gcode-folder", "field", "setValue", "focus");
        CncUiMetadata.tag(cuttingSpeedField, "preferences.cutting-speed", "field", "setValue", "focus");
        CncUiMetadata.tag(liftUpSpeedField, "preferences.lift-up-speed", "field", "setValue", "focus");
        CncUiMetadata.tag(liftDownSpeedField, "preferences.lift-down-speed", "field", "setValue", "focus");
        CncUiMetadata.tag(safeMoveSpeedField, "preferences.safe-move-speed", "field", "setValue", "focus");
        CncUiMetadata.tag(spindleRpmField, "preferences.spindle-rpm", "field", "setValue", "focus");
        FormHelp.set(spindleRpmField, "Default spindle RPM proposed in newly created strategies. "
                + "Existing strategies keep their values; Snapmaker export retains its current "
                + "power-percent command.");
        CncUiMetadata.tag(chuckReserveField, "preferences.chuck-reserve", "field", "setValue", "focus");
        FormHelp.set(chuckReserveField, "Protected length measured from the Chuck end of the "
                + "stock along B. Applied to new projects.");
        // The chuck reserve field is watched live with the same positivity rule that
        // validateInputs applies on Save.
        ValidationFeedback.attach(chuckReserveField);
        ValidationFeedback.watch(chuckReserveField, () -> ValidationFeedback.positive(
                chuckReserveField.getText(), "Chuck reserve"));
        CncUiMetadata.tag(spindleBox, "preferences.machine-spindle", "field", "selectValue", "focus");
        CncUiMetadata.tag(cncToolheadBox, "preferences.machine-cnc-toolhead", "field", "selectValue", "focus");
        FormHelp.set(cncToolheadBox, "Installed Snapmaker CNC module: standard or 200 W. Captured "
                + "at the next Process and written to each .cnc header. Default: CNC 200 W for "
                + "this A350 installation. This setting does not command spindle RPM.");
        CncUiMetadata.tag(positiveBBox, "preferences.machine-positive-b", "field", "selectValue", "focus");
        FormHelp.set(spindleBox, "Physical spindle rotation viewed from the spindle towards the stock "
                + "(+Z towards -Z). Snapmaker uses clockwise M3; select M4 only for hardware that "
                + "supports reverse rotation. Changing conventions requires Process again.");
        FormHelp.set(positiveBBox, "For a positive B command, does a mark at the top of the "
                + "stock move towards machine +X or -X? View from above, +Z towards -Z. "
                + "Snapmaker defaults to -X; select +X for an opposite mounting. A new Process "
                + "captures changes.");
        CncUiMetadata.tag(themeBox, "preferences.theme-choice", "field", "selectValue", "focus");
        CncUiMetadata.tag(themeStatus, "preferences.theme-status", "statusMessage");
        CncUiMetadata.tag(renderingBox, "preferences.rendering-choice", "field", "selectValue", "focus");
        CncUiMetadata.tag(simulationBox, "preferences.simulation-choice", "field", "selectValue", "focus");
        CncUiMetadata.tag(sessionStatus, "preferences.rendering-status", "statusMessage");
    }

    /**
     * The generic positivity check runs first. The parse below relies on it having returned null
     * for this text, and the mode-dependent range check is applied only after that.
     */
    private String processVoxelError() {
        String positive = ValidationFeedback.positive(processVoxelSizeField.getText(),
                "Process voxel size (mm)");
        if (positive != null) {
            return positive;
        }
        double voxel = Double.parseDouble(processVoxelSizeField.getText().trim());
        // Only ADAPTIVE limits the range. A Uniform voxel of 0.05 passes here, and
        // updateProcessPrecision then shows it raised to 0.1.
        if (processStockModeBox.getSelectedItem() == ProcessStockMode.ADAPTIVE
            && (voxel < 0.1 || voxel > 1000.0)) {
            return "Adaptive Process voxel size must be between 0.1 and 1000 mm.";
        }
        return null;
    }

    /**
     * Recomputes the subdivision enable state, the voxel error marker and the minimum cell label
     * from the current mode, level and voxel text. It is called from the mode and level combos,
     * the voxel document listener and the constructor.
     */
    private void updateProcessPrecision() {
        boolean adaptive = processStockModeBox.getSelectedItem()
            == ProcessStockMode.ADAPTIVE;
        // Subdivisions matter only in ADAPTIVE mode. Disabling the combo keeps its value, and
        // finish still saves that value.
        processSubdivisionsBox.setEnabled(adaptive);
        ValidationFeedback.error(processVoxelSizeField, processVoxelError());
        // On an invalid voxel the label shows a prompt, and the method returns before the parse
        // below can see bad text.
        if (processVoxelError() != null) {
            processMinimumSize.setText("Enter a valid Process voxel size");
            return;
        }
        double voxel = Double.parseDouble(processVoxelSizeField.getText().trim());
        if (!adaptive) {
            // Uniform mode never previews a cell below 0.1 mm, even though validation accepts
            // smaller positive values in that mode.
            voxel = Math.max(voxel, 0.1);
        }
        // Uniform always uses level 0, so the cell equals the voxel.
        int levels = adaptive
            ? ((Integer) processSubdivisionsBox.getSelectedItem()).intValue() : 0;
        // Divides by 2^levels. Because the divisor is a power of two, the decimal quotient always
        // terminates, so the exact BigDecimal divide cannot throw. For example, 1.0 with 2 levels
        // gives 1.0 / 4 = "0.25", and 0.5 with 3 levels gives "0.0625".
        String cell = BigDecimal.valueOf(voxel)
            .divide(BigDecimal.valueOf(1L << levels))
            .stripTrailingZeros().toPlainString();
        // The suffix separates three cases: ADAPTIVE with zero levels, ADAPTIVE with at least one
        // level, and Uniform.
        processMinimumSize.setText(cell + (adaptive
            ? (levels == 0 ? " · Adaptive, no subdivision" : " · near the STL")
            : " · Uniform"));
    }

    /**
     * The single exit path for every way of closing the dialog. The first call fixes the Result,
     * and later calls, such as a window-close event arriving after Save, return without effect.
     */
    private void finish(Outcome outcome) {
        if (result != null) {
            return;
        }
        // Values are captured only for SAVED, and CANCELLED results carry null values. SAVED is
        // reached only from the Save button after both validation steps, so the direct parses of
        // the voxel and chuck reserve fields run on text that has already passed the positivity
        // checks.
        PreferencesDialog.Input values = outcome == Outcome.SAVED
            ? new PreferencesDialog.Input(
                getPreferredProjectSaveDir(),
                getPreferredStlOpenDir(),
                getPreferredGcodeSaveDir(),
                getCuttingSpeed(),
                getLiftUpSpeed(),
                getLiftDownSpeed(),
                getSafeMoveSpeed(),
                getRenderingEngine(),
                renderingSession,
                (SimulationAlgorithm) simulationBox.getSelectedItem(),
                (UiTheme) themeBox.getSelectedItem(),
                themeSession,
                new MachineConfiguration(
                    (MachineConfiguration.SpindleDirection) spindleBox.getSelectedItem(),
                    (MachineConfiguration.PositiveB) positiveBBox.getSelectedItem(),
                    (MachineConfiguration.CncToolhead) cncToolheadBox.getSelectedItem()),
                parseDouble(spindleRpmField.getText(), 12_000.0),
                strategyCacheCheck.isSelected(),
                Double.parseDouble(processVoxelSizeField.getText().trim()),
                (ProcessStockMode) processStockModeBox.getSelectedItem(),
                ((Integer) processSubdivisionsBox.getSelectedItem()).intValue(),
                processWorkersBox.getSelectedIndex() == 0
                    ? 0 : Integer.parseInt((String) processWorkersBox.getSelectedItem()),
                Double.parseDouble(chuckReserveField.getText().trim()))
            : null;
        // The Result is stored before dispose, so wasSaved and result report the decision once the
        // modal setVisible call returns.
        result = new Result(interactionId, outcome, values);
        ((JComponent) getContentPane()).putClientProperty("ui.outcome", outcome.name());
        LOG.info("Preferences interaction=" + interactionId + " outcome=" + outcome);
        dispose();
    }

    /**
     * Null becomes an empty field, which validation treats as "no preference" rather than an
     * error.
     */
    public void setPreferredProjectSaveDir(String dir) {
        projectSaveDirField.setText(dir == null ? "" : dir);
    }

    /**
     * Returns the field text trimmed, possibly empty, and never null.
     */
    public String getPreferredProjectSaveDir() {
        return projectSaveDirField.getText().trim();
    }

    public void setPreferredStlOpenDir(String dir) {
        stlOpenDirField.setText(dir == null ? "" : dir);
    }

    public String getPreferredStlOpenDir() {
        return stlOpenDirField.getText().trim();
    }

    public void setPreferredGcodeSaveDir(String dir) {
        gcodeSaveDirField.setText(dir == null ? "" : dir);
    }

    public String getPreferredGcodeSaveDir() {
        return gcodeSaveDirField.getText().trim();
    }

    public void setCuttingSpeed(double value) {
        cuttingSpeedField.setText(formatNumber(value));
    }

    /**
     * An empty or non-numeric field yields 600.0. On Save this fallback is not reached, because
     * validateInputs rejects such text first.
     */
    public double getCuttingSpeed() {
        return parseDouble(cuttingSpeedField.getText(), 600.0);
    }

    public void setLiftUpSpeed(double value) {
        liftUpSpeedField.setText(formatNumber(value));
    }

    /**
     * Fallback 2400.0 for empty or non-numeric text.
     */
    public double getLiftUpSpeed() {
        return parseDouble(liftUpSpeedField.getText(), 2400.0);
    }

    public void setLiftDownSpeed(double value) {
        liftDownSpeedField.setText(formatNumber(value));
    }

    /**
     * Fallback 600.0 for empty or non-numeric text.
     */
    public double getLiftDownSpeed() {
        return parseDouble(liftDownSpeedField.getText(), 600.0);
    }

    public void setSafeMoveSpeed(double value) {
        safeMoveSpeedField.setText(formatNumber(value));
    }

    /**
     * Fallback 2400.0 for empty or non-numeric text.
     */
    public double getSafeMoveSpeed() {
        return parseDouble(safeMoveSpeedField.getText(), 2400.0);
    }

    /**
     * Lays the form out in a three-column grid of label, control and optional browse button, using
     * fixed row indices 0 to 35. The helpers mutate one shared GridBagConstraints, so each helper
     * must set every property it relies on rather than assume values left by the previous row.
     */
    private JPanel buildForm() {
        JPanel panel = CncUiMetadata.tag(new JPanel(new GridBagLayout()), "preferences.form", "form");
        GridBagConstraints gbc = new GridBagConstraints();
        // Default bottom gap of 12 pixels between rows; addSimpleRow and addRow overwrite the
        // insets per cell.
        gbc.insets = new Insets(0, 0, 12, 0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        addHeading(panel, gbc, 0, "Appearance and rendering", "rendering");
        addSimpleRow(panel, gbc, 1, "Rendering at next startup", renderingBox);
        FormHelp.apply(renderingBox, "preferences.rendering-choice");
        addWide(panel, gbc, 2, sessionStatus);
        JLabel note = CncUiMetadata.tag(new JLabel(
            "<html>Theme and rendering changes apply at the next startup.<br>"
          + "The same rendering engine is used by all CNC views.</html>"),
          "preferences.restart-note", "statusMessage");
        addWide(panel, gbc, 3, note);
        addSimpleRow(panel, gbc, 4, "Theme at next startup", themeBox);
        FormHelp.apply(themeBox, "preferences.theme-choice");
        addWide(panel, gbc, 5, themeStatus);
        addHeading(panel, gbc, 6, "Folders", "folders");
        addRow(panel, gbc, 7, "Project save folder", projectSaveDirField);
        addRow(panel, gbc, 8, "STL open folder", stlOpenDirField);
        addRow(panel, gbc, 9, "G-code save folder", gcodeSaveDirField);
        addHeading(panel, gbc, 10, "New strategy defaults", "speeds");
        addSimpleRow(panel, gbc, 11, "Cutting (mm/min)", cuttingSpeedField);
        addSimpleRow(panel, gbc, 12, "Lift up (mm/min)", liftUpSpeedField);
        addSimpleRow(panel, gbc, 13, "Lift down (mm/min)", liftDownSpeedField);
        addSimpleRow(panel, gbc, 14, "Safe move (mm/min)", safeMoveSpeedField);
        addSimpleRow(panel, gbc, 15, "Spindle RPM", spindleRpmField);
        addWide(panel, gbc, 16, CncUiMetadata.tag(new JLabel(
        "<html>Used to prefill new strategies.<br>Existing strategies keep their own values.</html>"),
        "preferences.strategy-defaults-note", "statusMessage"));
        addHeading(panel, gbc, 17, "Simulation", "simulation");
        addSimpleRow(panel, gbc, 18, "Uniform algorithm", simulationBox);
        FormHelp.apply(simulationBox, "preferences.simulation-choice");
        JLabel simulationNote = CncUiMetadata.tag(new JLabel(
            "<html>Choose Uniform or Adaptive in Simulation settings.<br>"
          + "This algorithm applies only to Uniform simulations.<br>"
          + "Optimized and Spatial filtering are experimental.</html>"),
          "preferences.simulation-note", "statusMessage");
        addWide(panel, gbc, 19, simulationNote);
        addHeading(panel, gbc, 20, "Machine / Rotary Module", "machine");
        addSimpleRow(panel, gbc, 21, "Spindle rotation (viewed from above)", spindleBox);
        addSimpleRow(panel, gbc, 22, "Positive B moves the stock top", positiveBBox);
        addSimpleRow(panel, gbc, 23, "CNC module", cncToolheadBox);
        addSimpleRow(panel, gbc, 24, "Chuck reserve (mm)", chuckReserveField);
        JLabel machineNote = CncUiMetadata.tag(new JLabel("<html>Rotary axis along Y; +Y follows "
            + "increasing project Y.<br>Snapmaker default: positive B moves the stock top "
            + "towards -X.<br>Changes apply to the next Process. Existing results keep their "
            + "captured conventions.<br>Feeds and timing retain the Snapmaker model; this is "
            + "not a generic machine driver.</html>"), "preferences.machine-note",
        "statusMessage");
        addWide(panel, gbc, 25, machineNote);
        // The diagram reads the Positive B selection through a supplier every time it paints, so
        // the listener below only needs to request a repaint.
        MachineConventionDiagram conventionDiagram =
            new MachineConventionDiagram(
                () -> (MachineConfiguration.PositiveB) positiveBBox.getSelectedItem());
        positiveBBox.addActionListener(event -> conventionDiagram.repaint());
        addWide(panel, gbc, 26, conventionDiagram);
        addHeading(panel, gbc, 27, "Processing", "processing");
        addSimpleRow(panel, gbc, 28, "Process voxel (mm)", processVoxelSizeField);
        addSimpleRow(panel, gbc, 29, "Process stock", processStockModeBox);
        addSimpleRow(panel, gbc, 30, "Local subdivisions", processSubdivisionsBox);
        addSimpleRow(panel, gbc, 31, "Minimum cell (mm)", processMinimumSize);
        JLabel processNote = CncUiMetadata.tag(new JLabel("<html>Applies to the next Process, "
            + "without restart. Changed precision requires Process again.<br>Completed results "
            + "keep their captured precision. Simulation settings are separate.</html>"),
            "preferences.process-note", "statusMessage");
        addWide(panel, gbc, 32, processNote);
        // An empty label keeps the checkbox in the control column, aligned with the other rows.
        addSimpleRow(panel, gbc, 33, "", strategyCacheCheck);
        addSimpleRow(panel, gbc, 34, "Process workers", processWorkersBox);
        // A filler in the last row takes all the extra vertical weight, which keeps the rows
        // packed at the top when the dialog is taller than the form.
        gbc.gridy = 35; gbc.gridx = 0; gbc.gridwidth = 3; gbc.weighty = 1;
        panel.add(new JPanel(), gbc);
        return panel;
    }

    /** Adds a prominent form section title. */
    private void addHeading(JPanel panel, GridBagConstraints gbc,
                            int y, String text, String id) {
        JLabel heading = CncUiMetadata.tag(new JLabel(text), "preferences." + id + "-title",
                "section");
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        addWide(panel, gbc, y, heading);
    }

    /** Adds a three-column component spanning the form. */
    private void addWide(JPanel panel, GridBagConstraints gbc, int y, JComponent component) {
        // Spans all three columns. Resetting gridwidth afterwards matters, because later rows
        // would otherwise inherit the span; weightx, by contrast, stays at 1 until the next
        // addSimpleRow resets it.
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 3; gbc.weightx = 1;
        panel.add(component, gbc);
        gbc.gridwidth = 1;
    }

    /**
     * Adds the label and field through addSimpleRow, then puts a browse button in column 2 with a
     * 12-pixel left gap and no horizontal weight, so the text field takes the extra width.
     */
    private void addRow(JPanel panel, GridBagConstraints gbc, int y, String label, JTextField field) {
        addSimpleRow(panel, gbc, y, label, field);
        JButton browse = CncUiMetadata.tag(new JButton("Browse..."), field.getName() + "-browse",
                "secondaryAction", "click", "focus");
        browse.addActionListener(e -> chooseDirectory(field));
        gbc.gridx = 2; gbc.weightx = 0; gbc.insets = new Insets(0, 12, 12, 0);
        panel.add(browse, gbc);
    }

    private void addSimpleRow(JPanel panel, GridBagConstraints gbc, int y, String label, JComponent field) {
        // Resets the column, weight and insets every time, because addWide and addRow leave
        // different values in the shared constraints.
        gbc.gridy = y; gbc.gridx = 0; gbc.weightx = 0; gbc.insets = new Insets(0, 0, 12, 12);
        JLabel lbl = CncUiMetadata.tag(new JLabel(label), field.getName() + "-label", "label");
        lbl.setLabelFor(field);
        // A fixed 260-pixel label width keeps every control column aligned across the form.
        lbl.setPreferredSize(new Dimension(260, 28));
        panel.add(lbl, gbc);
        gbc.gridx = 1; gbc.weightx = 1; gbc.insets = new Insets(0, 0, 12, 0);
        // Keeps each control's natural width but forces a height of 28 pixels, so text fields and
        // combos line up in uniform rows.
        field.setPreferredSize(new Dimension(field.getPreferredSize().width, 28));
        panel.add(field, gbc);
    }

    /**
     * Builds the right-aligned Cancel and Save buttons. Save is also the root pane's default
     * button and is bound through UiShortcuts.bindSave.
     */
    private JPanel buildButtons() {
        JPanel panel = CncUiMetadata.tag(new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0)),
                "preferences.actions", "actionBar");
        JButton cancelButton = CncUiMetadata.tag(new JButton("Cancel"), "preferences.cancel-action",
                "secondaryAction", "click", "focus");
        cancelButton.addActionListener(e -> finish(Outcome.CANCELLED));
        JButton saveButton = CncUiMetadata.tag(new JButton("Save"), "preferences.save-action",
                "primaryAction", "click", "focus");
        saveButton.addActionListener(e -> {
            // The voxel check runs first and on its own. On failure it marks the field, reveals
            // and focuses it, and stops before the folder and speed checks are reported.
            String voxelError = processVoxelError();
            ValidationFeedback.error(processVoxelSizeField, voxelError);
            if (voxelError != null) {
                PreparationPanels.reveal(processVoxelSizeField);
                processVoxelSizeField.requestFocusInWindow();
                return;
            }
            // Collects every remaining problem at once, so the user sees all failing fields in one
            // message rather than one per attempt.
            List<String> errors = validateInputs();
            if (!errors.isEmpty()) {
                showErrors("Please fix the preferences below:", errors);
                return;
            }
            finish(Outcome.SAVED);
        });
        panel.add(cancelButton);
        panel.add(saveButton);
        getRootPane().setDefaultButton(saveButton);
        UiShortcuts.bindSave(getRootPane(), saveButton);
        return panel;
    }

    /**
     * Opens the chooser at the field's current folder, or with no start folder when the typed path
     * does not exist. It replaces the text only when the user approves a non-null selection.
     */
    private void chooseDirectory(JTextField target) {
        File startDir = new File(target.getText().trim());
        JFileChooser chooser = FileChooserFactory.createDirectoryChooser(startDir.exists() ? startDir : null);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selected = chooser.getSelectedFile();
            if (selected != null) {
                target.setText(selected.getAbsolutePath());
            }
        }
    }

    /**
     * Folder checks come first, then the numeric checks in form order, which sets the order of
     * lines in the error message. The voxel size is absent because the Save action checks it
     * separately.
     */
    private List<String> validateInputs() {
        List<String> errors = new ArrayList<>();
        validateDirectory(errors, "Project save folder", getPreferredProjectSaveDir(), true);
        validateDirectory(errors, "STL open folder", getPreferredStlOpenDir(), false);
        validateDirectory(errors, "G-code save folder", getPreferredGcodeSaveDir(), true);
        validatePositive(errors, "Default cutting speed", cuttingSpeedField.getText());
        validatePositive(errors, "Default lift up speed", liftUpSpeedField.getText());
        validatePositive(errors, "Default lift down speed", liftDownSpeedField.getText());
        validatePositive(errors, "Default safe move speed", safeMoveSpeedField.getText());
        validatePositive(errors, "Default spindle RPM", spindleRpmField.getText());
        validatePositive(errors, "Chuck reserve", chuckReserveField.getText());
        return errors;
    }

    /**
     * A blank path means "no preference" and is accepted. Otherwise the checks run in order:
     * existence, then being a directory, then writability for save folders or readability for the
     * STL folder. Only the first failure is reported per field.
     */
    private void validateDirectory(List<String> errors, String label, String path, boolean requireWritable) {
        if (path == null || path.isBlank()) {
            return;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            errors.add(label + " does not exist.");
        } else if (!dir.isDirectory()) {
            errors.add(label + " is not a directory.");
        } else if (requireWritable && !dir.canWrite()) {
            errors.add(label + " is not writable.");
        } else if (!requireWritable && !dir.canRead()) {
            errors.add(label + " is not readable.");
        }
    }

    /**
     * Blank text is reported as missing rather than non-numeric. Text such as "Infinity" or "NaN"
     * parses, but isFinite rejects it as not positive, as are zero and negatives.
     */
    private void validatePositive(List<String> errors, String label, String raw) {
        if (raw == null || raw.isBlank()) {
            errors.add(label + " is required.");
            return;
        }
        try {
            double value = Double.parseDouble(raw.trim());
            if (!Double.isFinite(value) || value <= 0) {
                errors.add(label + " must be positive.");
            }
        } catch (NumberFormatException e) {
            errors.add(label + " must be a number.");
        }
    }

    /**
     * Joins the header and each error onto its own "- " line in a single message.
     */
    private void showErrors(String header, List<String> errors) {
        StringBuilder message = new StringBuilder(header);
        for (String error : errors) {
            message.append("\n- ").append(error);
        }
        UiMessages.showError(this, message.toString());
    }

    /**
     * Returns the fallback for null, blank or unparseable text, so callers never see a
     * NumberFormatException.
     */
    private double parseDouble(String raw, double fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Locale.ROOT always gives a dot decimal separator, which Double.parseDouble reads back. For
     * example, 600 becomes "600.000".
     */
    private String formatNumber(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /** Shows the dialog on the EDT and returns it. */
    public static PreferencesDialog open(JFrame owner) {
        // Builds the dialog from fresh settings through the owner-only constructor.
        PreferencesDialog dialog = new PreferencesDialog(owner);
        // The dialog is modal. On the event thread setVisible blocks until finish disposes it, so
        // result() is set when this returns. From another thread the show is queued, and the
        // dialog returns before the user has decided.
        if (SwingUtilities.isEventDispatchThread()) {
            dialog.setVisible(true);
        } else {
            SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        }
        return dialog;
    }
}
