/*
 * Shows a modal editor for one StrategySlotConfig and writes the edited values back into that same
 * object. The constructor fills the bit list, copies the config into the controls and builds the
 * form. It then wires listeners so that updateTypeFields shows, hides, enables or disables rows
 * for the selected strategy type. The fields displayedType, legacyStepoverDraft and
 * detailStepoverDraft let the single stepover field keep one draft for detail finishing and one
 * for every other type. On Save, onSave parses the fields that the selected type uses and collects
 * every error first. It writes to the config only when no error was found, then sets the flag that
 * wasSaved returns.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Modal dialog used to edit a strategy configuration.
 *
 * <p>The dialog exposes parameters such as strategy type, bit label, milling direction, depth of cut,
 * stepover, spindle RPM, and feed speeds. Values are validated on save and applied to the supplied
 * {@link StrategySlotConfig}.</p>
 */
public class StrategySettingsDialog extends JDialog {

    /**
     * Key in the config's parameter map for spindle RPM; the value is read as a Double in
     * applyConfigToFields and stored back as a Double in onSave.
     */
    private static final String KEY_RPM = "rpm";

    private final JComboBox<StrategyType> typeBox = FormHelp.set(
        StrategyTypeRenderer.install(new JComboBox<>(StrategyType.values())),
        "Machining pattern, grouped by role: roughing removes stock and leaves an allowance; "
                + "finishing follows the surface. Changing it requires a new Process.");
    private final JComboBox<MillingDirection> millingBox = new JComboBox<>(MillingDirection.values());
    private final JLabel stepoverLabel = new JLabel("Stepover (mm)");
    private final JComboBox<String> bitBox = FormHelp.set(new JComboBox<>(),
        "Tool from Bit Library. Its physical shape is used for clearance, material removal and export grouping.");
    private final JTextField depthField = FormHelp.set(new JTextField(8),
        "Radial depth of each machining layer, in mm; enter a finite value greater than 0.");
    private final JTextField maxReachDepthField = FormHelp.set(new JTextField(8),
        "Maximum reachable cutting depth, in mm; enter a value greater than 0. Also determines the "
                + "known cutting envelope for V-bits.");
    private final JTextField stepoverField = FormHelp.set(new JTextField(8),
        "Spacing between neighbouring cutting passes, in mm; enter a finite value greater than 0.");

    private final JLabel safetyRetractLabel = new JLabel("Safety retract (mm)");
    private final JTextField safetyRetractField = FormHelp.set(new JTextField(8),
        FormHelp.text("strategy.safety-retract"));
    private final JLabel longitudinalToleranceLabel = new JLabel("Profile tolerance (mm)");
    private final JCheckBox longitudinalCrestPassesBox = new JCheckBox("Double passes on remaining crests");
    private final JTextField longitudinalCrestTargetField = new JTextField(8);
    private final JLabel longitudinalCrestTargetLabel = new JLabel("Crest target (mm)");
    private final JTextField longitudinalToleranceField = new JTextField(8);
    private final JLabel depthLabel = new JLabel("Depth of cut (mm)");
    private final JComboBox<FinishingVersion> finishingVersionBox = FormHelp.set(new JComboBox<>(FinishingVersion.values()),
        "Contact guided refines passes from estimated surface contact. Surface guided "
                + "(default, experimental) plans face/edge risk bands upfront, without measured coverage. "
                + "Requires Process.");
    private final JLabel finishingVersionLabel = new JLabel("Finishing method");
    /**
     * Takes an empty callback, so changes in the panel trigger nothing here; onSave reads its
     * state through hasSelection and the sharp/rounded getters.
     */
    private final DetailDetectionPanel detailDetectors = new DetailDetectionPanel(() -> { });
    private final JLabel detailDetectorsLabel = new JLabel("Detail selection");
    private final JTextField detailPassesField = new JTextField(8);
    private final JLabel detailPassesLabel = new JLabel("Extra passes / side");
    private final JTextField scallopField = FormHelp.set(new JTextField(8),
        "Target crest in mm, at least 0.004. Spacing and contact precision are automatic; path "
                + "approximation is limited to the smaller of 0.001 mm and 5% of the target. Contact "
                + "coverage remains an approximation.");
    private final JLabel finishingNote = new JLabel("<html>Near-finished stock required. Indexed rest: 0 / 90 / 180 / 270°.<br>"
        + "Remaining surface areas are reported.</html>");
    private final JTextField rpmField = FormHelp.set(new JTextField(8),
        "Spindle rotation speed, in revolutions per minute; enter a finite value greater than 0.");
    private final JTextField cuttingSpeedField = FormHelp.set(new JTextField(8),
        "Feed for planned cutting moves, in mm/min; greater than 0. Used by G-code export and "
                + "nominal time estimates.");
    private final JTextField liftUpSpeedField = FormHelp.set(new JTextField(8),
        "Feed for tool withdrawal moves, in mm/min; enter a finite value greater than 0.");
    private final JTextField liftDownSpeedField = FormHelp.set(new JTextField(8),
        "Feed for descending approach moves, in mm/min; enter a finite value greater than 0.");
    private final JTextField safeMoveSpeedField = FormHelp.set(new JTextField(8),
        "Feed for clearance transfers, in mm/min; enter a finite value greater than 0.");
    private final JTextField indexOffsetField = FormHelp.set(new JTextField(8),
        "First indexed orientation, at least 0 and less than 360 degrees. All orientations are "
                + "shifted by this angle.");
    private final JTextField indexStepField = FormHelp.set(new JTextField(8),
        "Angular spacing between indexed orientations, in degrees: greater than 0 and at most 360. "
                + "Used only by indexed machining.");
    private final JTextField approachAllowanceField = FormHelp.set(new JTextField(8),
        "Material allowance to leave around the STL, in mm; 0 or greater. Does not enlarge the "
                + "physical tool used for stock removal.");
    /**
     * The object that onSave writes into directly; nothing changes in it until every check in
     * onSave has passed.
     */
    private final StrategySlotConfig config;
    /**
     * Set to true only at the end of a successful onSave; Cancel, Escape and the window close
     * button all leave it false.
     */
    private boolean saved = false;
    /**
     * The type whose stepover text the stepover field holds now; the type listener compares it
     * with the new selection to decide whether to swap drafts.
     */
    private StrategyType displayedType;
    /**
     * Stepover text kept for every type except RIDGE_VALLEY_FINISHING; null until that side has
     * been shown at least once.
     */
    private String legacyStepoverDraft;
    /**
     * Stepover text kept for RIDGE_VALLEY_FINISHING; null until that type has been shown at least
     * once.
     */
    private String detailStepoverDraft;

    /**
     * Creates a modal strategy editor dialog.
     *
     * @param owner    owner frame for modality and positioning
     * @param config   strategy configuration object to edit in place
     * @param bitLabels available bit labels for tool selection
     */
    public StrategySettingsDialog(JFrame owner, StrategySlotConfig config, List<String> bitLabels) {
        super(owner, "Edit Strategy", true);
        this.config = config;
        // Registers every numeric text field with UiNumbers in one call, before any text is loaded
        // into them.
        UiNumbers.strategyFields(depthField, maxReachDepthField, stepoverField, rpmField,
                cuttingSpeedField, liftUpSpeedField, liftDownSpeedField, safeMoveSpeedField,
                indexStepField, indexOffsetField, approachAllowanceField, scallopField,
                safetyRetractField, detailPassesField, longitudinalToleranceField,
                longitudinalCrestTargetField);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        // The bit list must be filled before applyConfigToFields, so the configured bit label can
        // be selected among the loaded entries.
        populateBitLabels(bitLabels);
        // This runs before the type listener is added, so the setSelectedItem call inside it
        // cannot start a draft swap while displayedType is still null.
        applyConfigToFields();
        displayedType = config.getStrategyType();
        // Seeds only the draft for the loaded type; the other draft stays null and is read from
        // the config on the first switch.
        if (displayedType == StrategyType.RIDGE_VALLEY_FINISHING) {
            detailStepoverDraft = stepoverField.getText();
        } else {
            legacyStepoverDraft = stepoverField.getText();
        }

        JPanel form = buildForm();
        JScrollPane scroll = new JScrollPane(form);
        scroll.setBorder(null);
        add(scroll, BorderLayout.CENTER);
        add(buildButtons(), BorderLayout.SOUTH);

        // Detail finishing and the other strategies keep separate stepover drafts.
        typeBox.addActionListener(e -> {
            StrategyType selected = (StrategyType) typeBox.getSelectedItem();
            boolean wasDetail = displayedType == StrategyType.RIDGE_VALLEY_FINISHING;
            boolean detail = selected == StrategyType.RIDGE_VALLEY_FINISHING;
            if (wasDetail != detail) {
                if (wasDetail) {
                    detailStepoverDraft = stepoverField.getText();
                } else {
                    legacyStepoverDraft = stepoverField.getText();
                }
                String draft = detail ? detailStepoverDraft : legacyStepoverDraft;
                if (draft == null) {
                    // Fallback when a side has never been shown: its stored parameter, or 0.1 when
                    // the key is missing.
                    draft = Double.toString(config.getParameters().getOrDefault(
                            detail ? "detailStepoverMm" : "stepover",
                            detail ? 0.1D : 0.1D).doubleValue());
                }
                stepoverField.setText(draft);
            }
            // Updated after the swap, so the next change compares against the type now on screen.
            displayedType = selected;
            updateTypeFields();
        });
        finishingVersionBox.addActionListener(e -> updateTypeFields());
        longitudinalCrestPassesBox.addActionListener(e -> updateTypeFields());
        // Runs once before pack so that only the rows the loaded type uses are visible when the
        // dialog is sized.
        updateTypeFields();
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
                javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
        // Caps the height at 850 pixels; the form sits in a scroll pane, so rows beyond that stay
        // reachable by scrolling.
        setSize(getWidth(), Math.min(getHeight(), 850));
        // Deferred to the event queue because a focus request only takes effect once the window
        // can take focus.
        SwingUtilities.invokeLater(() -> typeBox.requestFocusInWindow());
        // Placed after pack and setSize so that centering on the owner uses the final dialog size.
        setLocationRelativeTo(owner);
    }

    /**
     * Returns whether the user confirmed changes.
     *
     * @return true when values were validated and applied
     */
    public boolean wasSaved() {
        return saved;
    }

    /**
     * Populates available bit labels in the tool selector.
     *
     * @param labels bit labels, or null/empty for a placeholder entry
     */
    private void populateBitLabels(List<String> labels) {
        // Clearing first means a second call replaces the list instead of adding to it.
        bitBox.removeAllItems();
        if (labels == null || labels.isEmpty()) {
            // This placeholder is treated as "no bit" by onSave, which refuses to save while it is
            // selected.
            bitBox.addItem("Select bit...");
        } else {
            for (String label : labels) {
                bitBox.addItem(label);
            }
        }
    }

    /**
     * Applies current config values to all editable fields.
     */
    private void applyConfigToFields() {
        detailDetectors.load(config);
        typeBox.setSelectedItem(config.getStrategyType());
        millingBox.setSelectedItem(config.getMillingDirection());
        // A null or blank stored label leaves the combo on its current entry instead of trying to
        // select a blank item.
        if (config.getBitLabel() != null && !config.getBitLabel().isBlank()) {
            bitBox.setSelectedItem(config.getBitLabel());
        }
        // Uses SURFACE_GUIDED when no "finishingVersion" parameter is stored, instead of the
        // getter's value.
        finishingVersionBox.setSelectedItem(config.getParameters().containsKey("finishingVersion")
                ? config.getFinishingVersion()
                : FinishingVersion.SURFACE_GUIDED);
        scallopField.setText(formatNumber(config.getScallopHeightMm()));
        depthField.setText(formatNumber(config.getDepthOfCutMm()));
        maxReachDepthField.setText(formatNumber(config.getMaxReachDepthMm()));
        stepoverField.setText(formatNumber(config.getStepoverMm()));
        safetyRetractField.setText(formatNumber(config.getSafetyRetractMm()));
        // These two values are shown with Double.toString rather than formatNumber, so they keep
        // the plain Java number text, e.g. "0.01".
        longitudinalToleranceField.setText(Double.toString(config.getLongitudinalToleranceMm()));
        longitudinalCrestPassesBox.setSelected(config.isLongitudinalCrestPasses());
        longitudinalCrestTargetField.setText(Double.toString(config.getLongitudinalCrestTargetMm()));
        // Integral pass counts are shown without a decimal part; see formatPasses.
        detailPassesField.setText(formatPasses(config.getDetailExtraPassesValue()));
        // A missing RPM entry gives null, which formatNumber turns into an empty field.
        rpmField.setText(formatNumber(config.getParameters().get(KEY_RPM)));
        cuttingSpeedField.setText(formatNumber(config.getCuttingSpeed()));
        liftUpSpeedField.setText(formatNumber(config.getLiftUpSpeed()));
        liftDownSpeedField.setText(formatNumber(config.getLiftDownSpeed()));
        safeMoveSpeedField.setText(formatNumber(config.getSafeMoveSpeed()));
        indexStepField.setText(formatNumber(config.getIndexStepDeg()));
        indexOffsetField.setText(formatNumber(config.getIndexOffsetDeg()));
        approachAllowanceField.setText(formatNumber(config.getApproachAllowanceMm()));
    }

    /**
     * Builds the main parameter form.
     *
     * @return populated settings form panel
     */
    private JPanel buildForm() {
        // All rows share one GridBagConstraints object; each add copies its current values, so any
        // setting made here stays in force for later rows until it is reset.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        c.insets = new Insets(0, 0, 12, 12);
        c.anchor = GridBagConstraints.WEST;
        // HORIZONTAL fill stretches every control to its column width.
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel("Strategy type"), c);
        c.gridx = 1;
        panel.add(typeBox, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("Bit"), c);
        c.gridx = 1;
        panel.add(bitBox, c);

        c.gridx = 0;
        // The label column gets no extra width in this row.
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Milling direction"), c);
        c.gridx = 1;
        // weightx is not set back to 0 below, so every later cell, labels included, is added with
        // weight 1.
        c.weightx = 1;
        panel.add(millingBox, c);
        CncUiMetadata.tag(millingBox,
            "strategy.milling-direction", "field", "selectValue", "focus");
        // Help text for the milling combo; the combo is enabled only for longitudinal and adaptive
        // scallop types, as set in updateTypeFields.
        FormHelp.set(millingBox, "Longitudinal Roughing: intended climb or conventional engagement on "
                + "overlapping bands. Cuts always follow +Y; B indexing is deduced from the spindle "
                + "convention captured at Process. The first groove and interrupted entries can engage "
                + "both sides.");

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("Index step (deg)"), c);
        c.gridx = 1;
        panel.add(indexStepField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("Index offset (deg)"), c);
        c.gridx = 1;
        panel.add(indexOffsetField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("Approach allowance (mm)"), c);
        c.gridx = 1;
        panel.add(approachAllowanceField, c);

        c.gridx = 0;
        c.gridy++;
        // Linking the label to its field lets the label's mnemonic and accessible name refer to
        // that field.
        depthLabel.setLabelFor(depthField);
        panel.add(depthLabel, c);
        c.gridx = 1;
        panel.add(depthField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("Maximum reach depth (mm)"), c);
        c.gridx = 1;
        panel.add(maxReachDepthField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(stepoverLabel, c);
        c.gridx = 1;
        panel.add(stepoverField, c);

        c.gridx = 0;
        c.gridy++;
        longitudinalToleranceLabel.setLabelFor(longitudinalToleranceField);
        panel.add(longitudinalToleranceLabel, c);
        c.gridx = 1;
        panel.add(longitudinalToleranceField, c);
        FormHelp.apply(longitudinalToleranceField, "strategy.longitudinal-tolerance");
        CncUiMetadata.tag(longitudinalToleranceLabel,
            "strategy.longitudinal-tolerance-label", "label");
        CncUiMetadata.tag(longitudinalToleranceField,
            "strategy.longitudinal-tolerance", "field", "setValue", "focus");

        c.gridx = 0;
        c.gridy++;
        // The checkbox spans both columns; gridwidth is set back to 1 right away so the following
        // rows keep two columns.
        c.gridwidth = 2;
        panel.add(longitudinalCrestPassesBox, c);
        c.gridwidth = 1;
        // gridx is still 0 from the full-width row, so this label lands in the first column.
        c.gridy++;
        longitudinalCrestTargetLabel.setLabelFor(longitudinalCrestTargetField);
        panel.add(longitudinalCrestTargetLabel, c);
        c.gridx = 1;
        panel.add(longitudinalCrestTargetField, c);
        FormHelp.apply(longitudinalCrestPassesBox, "strategy.longitudinal-crest-passes");
        FormHelp.apply(longitudinalCrestTargetField, "strategy.longitudinal-crest-target");
        CncUiMetadata.tag(longitudinalCrestPassesBox,
            "strategy.longitudinal-crest-passes", "field", "click", "focus");
        CncUiMetadata.tag(longitudinalCrestTargetField,
            "strategy.longitudinal-crest-target", "field", "setValue", "focus");

        c.gridx = 0;
        c.gridy++;
        panel.add(detailDetectorsLabel, c);
        c.gridx = 1;
        // The detector panel takes the control column; updateTypeFields hides it and its label
        // unless the type is RIDGE_VALLEY_FINISHING.
        panel.add(detailDetectors, c);

        c.gridx = 0;
        c.gridy++;
        detailPassesLabel.setLabelFor(detailPassesField);
        panel.add(detailPassesLabel, c);
        c.gridx = 1;
        panel.add(detailPassesField, c);
        CncUiMetadata.tag(detailPassesField,
            "strategy.detail-extra-passes", "field", "setValue", "focus");
        FormHelp.set(detailPassesField, "Extra tracks per side, integer 0 to 32; zero requests only the initial detail. "
                + "Does not guarantee covered width. Requires Process.");

        c.gridx = 0;
        c.gridy++;
        safetyRetractLabel.setLabelFor(safetyRetractField);
        panel.add(safetyRetractLabel, c);
        c.gridx = 1;
        panel.add(safetyRetractField, c);
        CncUiMetadata.tag(safetyRetractField,
            "strategy.safety-retract", "field", "setValue", "focus");

        c.gridx = 0;
        c.gridy++;
        finishingVersionLabel.setLabelFor(finishingVersionBox);
        panel.add(finishingVersionLabel, c);
        c.gridx = 1;
        panel.add(finishingVersionBox, c);
        CncUiMetadata.tag(finishingVersionBox,
            "strategy.finishing-version", "field", "selectValue", "focus");

        c.gridx = 0;
        c.gridy++;
        // The only label created locally; it stays visible for every type, while updateTypeFields
        // only enables or disables the field.
        JLabel crestLabel = new JLabel("Crest target (mm)");
        crestLabel.setLabelFor(scallopField);
        panel.add(crestLabel, c);
        c.gridx = 1;
        panel.add(scallopField, c);
        c.gridx = 0;
        c.gridy++;
        // The note spans both columns, like the crest-passes checkbox; its text is rewritten in
        // updateTypeFields for each finishing version.
        c.gridwidth = 2;
        panel.add(finishingNote, c);
        c.gridwidth = 1;
        CncUiMetadata.tag(scallopField,
            "strategy.scallop-height", "field", "setValue", "focus");

        c.gridx = 0;
        c.gridy++;
        // Speed, lift and RPM rows are shown for every type and are always checked on save.
        panel.add(new JLabel("Cutting speed (units/min)"), c);
        c.gridx = 1;
        panel.add(cuttingSpeedField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("Lift up speed (units/min)"), c);
        c.gridx = 1;
        panel.add(liftUpSpeedField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("Lift down speed (units/min)"), c);
        c.gridx = 1;
        panel.add(liftDownSpeedField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("Safe move speed (units/min)"), c);
        c.gridx = 1;
        panel.add(safeMoveSpeedField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("Spindle RPM"), c);
        c.gridx = 1;
        panel.add(rpmField, c);

        return panel;
    }

    /**
     * Builds Save and Cancel buttons.
     *
     * @return button panel
     */
    private JPanel buildButtons() {
        // Right-aligned flow with 12-pixel gaps; Cancel is added first, so Save ends up on the
        // right.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(e -> onSave());
        JButton cancelButton = new JButton("Cancel");
        // Closing through Cancel leaves the saved flag false and the config unchanged.
        cancelButton.addActionListener(e -> dispose());
        panel.add(cancelButton);
        panel.add(saveButton);
        // Makes Enter act as Save anywhere in the dialog, which starts validation.
        getRootPane().setDefaultButton(saveButton);
        return panel;
    }

    /**
     * Validates all form values and writes them into the target config.
     */
    private void onSave() {
        // Every check adds to this list instead of returning early, so the user sees all problems
        // in one message.
        List<String> errors = new ArrayList<>();
        StrategyType selectedType = (StrategyType) typeBox.getSelectedItem();
        // The same type tests as in updateTypeFields decide which fields are parsed, so text in
        // hidden or disabled fields can never block a save.
        boolean relief = selectedType == StrategyType.LONGITUDINAL_FINISHING;
        Double tolerance = relief ? parsePositive(longitudinalToleranceField.getText(),
            "Profile tolerance", errors) : null;
        // parsePositive only checks for a value above zero; e.g. 0.0005 passes it but is rejected
        // here.
        if (tolerance != null && tolerance < 0.001d) {
            errors.add("Profile tolerance must be at least 0.001 mm.");
        }
        // The crest target is read only when the profile type is chosen and the crest-passes box
        // is ticked, matching when its field is enabled.
        Double crestTarget = relief && longitudinalCrestPassesBox.isSelected()
                ? parsePositive(longitudinalCrestTargetField.getText(), "Crest target", errors)
                : null;
        boolean finishing = typeBox.getSelectedItem() == StrategyType.ADAPTIVE_SCALLOP_FINISHING;
        Double crest = finishing
            ? parsePositive(scallopField.getText(), "Crest target", errors)
                : null;
        // Example: 0.003 is positive and so parses, but this check rejects it; 0.004 is accepted.
        if (crest != null && crest < 0.004d) {
            errors.add("Crest target must be at least 0.004 mm.");
        }
        boolean detail = typeBox.getSelectedItem() == StrategyType.RIDGE_VALLEY_FINISHING;
        // Detail finishing needs at least one detector ticked.
        if (detail && !detailDetectors.hasSelection()) {
            errors.add("Select at least one detail detector.");
        }
        Double passes = detail
                ? parseNonNegative(detailPassesField.getText(), "Extra passes per side", errors)
                : null;
        // Example: 2.5 differs from its rounded value 2.0 and 33 is above 32, so both are
        // rejected; 0 and 32 are accepted.
        if (passes != null && (passes > 32d || passes.doubleValue() != Math.rint(passes))) {
            errors.add("Extra passes per side must be an integer from 0 to 32.");
        }
        // Depth is left out for adaptive scallop, detail and profile finishing, the types where
        // updateTypeFields hides or disables the depth field.
        Double depth = finishing || detail || relief ? null : parsePositive(depthField.getText(), "Depth of cut", errors);
        // Maximum reach depth, RPM, the four feeds and the approach allowance are checked for
        // every strategy type.
        Double maxReachDepth = parsePositive(maxReachDepthField.getText(), "Maximum reach depth", errors);
        Double stepover = finishing ? null : parsePositive(stepoverField.getText(), "Stepover", errors);
        // Safety retract is required only for types that report isLongitudinal, the types where
        // the field is visible.
        Double retract = selectedType != null && selectedType.isLongitudinal()
                ? parsePositive(safetyRetractField.getText(), "Safety retract", errors) : null;
        Double rpm = parsePositive(rpmField.getText(), "Spindle RPM", errors);
        Double cuttingSpeed = parsePositive(cuttingSpeedField.getText(), "Cutting speed", errors);
        Double liftUpSpeed = parsePositive(liftUpSpeedField.getText(), "Lift up speed", errors);
        Double liftDownSpeed = parsePositive(liftDownSpeedField.getText(), "Lift down speed", errors);
        Double safeMoveSpeed = parsePositive(safeMoveSpeedField.getText(), "Safe move speed", errors);
        Double indexStep = null;
        Double indexOffset = null;
        // Index offset and step are checked only for indexed types; for the others, whatever text
        // the disabled fields hold is ignored.
        if (StrategyType.isIndexed(selectedType)) {
            indexOffset = parseNonNegative(indexOffsetField.getText(), "Index offset", errors);
            // The offset must lie in [0, 360); 360 is rejected while 359.9 is accepted.
            if (indexOffset != null && indexOffset >= 360.0) {
                errors.add("Index offset must be less than 360 degrees.");
            }
            indexStep = parsePositive(indexStepField.getText(), "Index step", errors);
            // parsePositive has already ruled out values of 0 or below, so in practice only steps
            // above 360 reach this message.
            if (indexStep != null && (indexStep <= 0 || indexStep > 360.0)) {
                errors.add("Index step must be between 0 and 360 degrees.");
            }
        }
        Double approachAllowance = parseNonNegative(approachAllowanceField.getText(), "Approach allowance", errors);
        Object bitSelection = bitBox.getSelectedItem();
        // The placeholder entry from populateBitLabels counts as no selection.
        if (bitSelection == null || "Select bit...".equals(bitSelection)) {
            errors.add("Select a bit.");
        }

        // Nothing is written to the config unless every check passed, so a failed save leaves it
        // exactly as it was.
        if (!errors.isEmpty()) {
            showErrors("Please fix the strategy settings:", errors);
            return;
        }

        config.setStrategyType(selectedType);
        // The milling direction is stored only for the types where the milling combo is enabled.
        if (selectedType != null && (selectedType.isLongitudinal() || finishing)) {
            config.setMillingDirection((MillingDirection) millingBox.getSelectedItem());
        }
        // Validation above guarantees a selected item that is not the placeholder.
        config.setBitLabel(bitSelection.toString());
        if (depth != null) {
            config.setDepthOfCutMm(depth);
        }
        if (maxReachDepth != null) {
            config.setMaxReachDepthMm(maxReachDepth);
        }
        if (stepover != null) {
            config.setStepoverMm(stepover);
        }
        // Detector choices are written only for detail finishing, so a config of another type
        // keeps its earlier detector flags.
        if (detail) {
            config.setDetailDetectSharp(detailDetectors.sharpSelected());
            config.setDetailDetectRounded(detailDetectors.roundedSelected());
        }
        if (passes != null) {
            // The pass count has already been proved to be a whole number from 0 to 32, so
            // intValue loses nothing.
            config.setDetailExtraPasses(passes.intValue());
        }
        if (crest != null) {
            config.setScallopHeightMm(crest);
        }
        if (finishing) {
            config.setFinishingVersion((FinishingVersion) finishingVersionBox.getSelectedItem());
        }
        if (retract != null) {
            config.setSafetyRetractMm(retract);
        }
        // The setter runs only when the value differs from the stored one, so an unchanged
        // tolerance leaves the config as it was.
        if (tolerance != null && config.getLongitudinalToleranceMm() != tolerance.doubleValue()) {
            config.setLongitudinalToleranceMm(tolerance);
        }
        if (relief) {
            config.setLongitudinalCrestPasses(longitudinalCrestPassesBox.isSelected());
        }
        if (crestTarget != null && config.getLongitudinalCrestTargetMm() != crestTarget.doubleValue()) {
            config.setLongitudinalCrestTargetMm(crestTarget);
        }
        // RPM goes straight into the parameter map under KEY_RPM, where applyConfigToFields reads
        // it back.
        config.getParameters().put(KEY_RPM, rpm);
        if (indexOffset != null) {
            config.setIndexOffsetDeg(indexOffset);
        }
        if (indexStep != null) {
            config.setIndexStepDeg(indexStep);
        }
        if (approachAllowance != null) {
            config.setApproachAllowanceMm(approachAllowance);
        }
        if (cuttingSpeed != null) {
            config.setCuttingSpeed(cuttingSpeed);
        }
        if (liftUpSpeed != null) {
            config.setLiftUpSpeed(liftUpSpeed);
        }
        if (liftDownSpeed != null) {
            config.setLiftDownSpeed(liftDownSpeed);
        }
        if (safeMoveSpeed != null) {
            config.setSafeMoveSpeed(safeMoveSpeed);
        }

        // Set before dispose so that a caller returning from the modal setVisible already sees
        // wasSaved as true.
        saved = true;
        dispose();
    }

    /**
     * Parses a strictly positive numeric field.
     *
     * @return value when valid, null when invalid
     */
    private Double parsePositive(String raw, String label, List<String> errors) {
        // A null or blank field counts as missing and gets its own message, separate from bad
        // number text.
        if (raw == null || raw.isBlank()) {
            errors.add(label + " is required.");
            return null;
        }
        try {
            // A NumberFormatException from this parse becomes a "must be a number" message instead
            // of leaving the method.
            double value = UiNumbers.parseGrouped(raw);
            // NaN and infinity fail the finiteness test; e.g. "0" or "-1" gives "must be
            // positive".
            if (!Double.isFinite(value) || value <= 0) {
                errors.add(label + " must be positive.");
                return null;
            }
            // A null return always comes with a message added to errors, so callers only need to
            // check the list.
            return value;
        } catch (NumberFormatException ex) {
            errors.add(label + " must be a number.");
            return null;
        }
    }

    /**
     * Parses a non-negative numeric field.
     *
     * @return value when valid, null when invalid
     */
    private Double parseNonNegative(String raw, String label, List<String> errors) {
        // Same flow as parsePositive, except that zero is accepted here.
        if (raw == null || raw.isBlank()) {
            errors.add(label + " is required.");
            return null;
        }
        try {
            double value = UiNumbers.parseGrouped(raw);
            // Example: "0" is accepted and "-0.5" is rejected.
            if (!Double.isFinite(value) || value < 0) {
                errors.add(label + " must be zero or greater.");
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            errors.add(label + " must be a number.");
            return null;
        }
    }

    private String formatPasses(double value) {
        // Whole finite values go through UiNumbers.integer, e.g. 3.0 shows as an integer; 2.5 and
        // NaN keep their Double.toString text.
        return !Double.isFinite(value) || value != Math.rint(value)
                ? Double.toString(value)
                : UiNumbers.integer((long) value);
    }

    /**
     * Formats optional numeric values for display.
     *
     * @return rendered numeric text
     */
    private String formatNumber(Double value) {
        // Null becomes an empty field, which the matching parse reports as required if that field
        // is checked on save.
        if (value == null) {
            return "";
        }
        return UiNumbers.strategyNumber(value);
    }

    /**
     * Enables/disables strategy-specific controls based on selected type.
     */
    private void updateTypeFields() {
        // Called at startup and again whenever the type, the finishing version or the crest-passes
        // box changes, so every per-type control state is set here from the current selections.
        StrategyType type = (StrategyType) typeBox.getSelectedItem();
        boolean indexed = StrategyType.isIndexed(type);
        boolean longitudinal = type != null && type.isLongitudinal();
        boolean relief = type == StrategyType.LONGITUDINAL_FINISHING;
        boolean finishing = type == StrategyType.ADAPTIVE_SCALLOP_FINISHING;
        boolean detail = type == StrategyType.RIDGE_VALLEY_FINISHING;
        detailDetectors.setEditingEnabled(detail);
        detailDetectors.setVisible(detail);
        detailDetectorsLabel.setVisible(detail);
        detailPassesField.setEnabled(detail);
        detailPassesField.setVisible(detail);
        detailPassesLabel.setVisible(detail);
        // Retract is shown for every type that reports isLongitudinal, which can include the
        // profile type.
        safetyRetractField.setEnabled(longitudinal);
        safetyRetractField.setVisible(longitudinal);
        safetyRetractLabel.setVisible(longitudinal);
        // The crest field stays visible for every type and is only enabled for adaptive scallop
        // finishing.
        scallopField.setEnabled(finishing);
        finishingNote.setVisible(finishing);
        // Depth stays visible but disabled for adaptive scallop and detail finishing; for the
        // profile type it is hidden.
        depthField.setEnabled(!finishing && !detail && !relief);
        depthField.setVisible(!relief);
        depthLabel.setVisible(!relief);
        longitudinalToleranceField.setEnabled(relief);
        longitudinalToleranceField.setVisible(relief);
        longitudinalToleranceLabel.setVisible(relief);
        longitudinalCrestPassesBox.setVisible(relief);
        longitudinalCrestTargetField.setVisible(relief);
        longitudinalCrestTargetLabel.setVisible(relief);
        // The crest target becomes editable only when the profile type is chosen and the box is
        // ticked; this is why the checkbox listener calls this method.
        longitudinalCrestTargetField.setEnabled(relief && longitudinalCrestPassesBox.isSelected());
        // The help text follows the finishing-version combo even while that combo is hidden.
        FormHelp.set(scallopField, finishingVersionBox.getSelectedItem() == FinishingVersion.SURFACE_GUIDED
            ? "Target crest drives upfront face/edge density and bounded path approximation. "
                    + "Contact coverage and physical finish are not measured. Minimum 0.004 mm."
            : "Target crest in mm, at least 0.004. Spacing and contact precision are automatic; "
                    + "contact coverage remains an approximation.");
        finishingVersionBox.setEnabled(finishing);
        finishingVersionBox.setVisible(finishing);
        finishingVersionLabel.setVisible(finishing);
        finishingNote.setText(finishingVersionBox.getSelectedItem() == FinishingVersion.SURFACE_GUIDED
            ? "<html>Near-finished stock required. Indexed: 0 / 90 / 180 / 270°.<br>"
                    + "Face/edge risk bands; coverage not measured.</html>"
            : "<html>Near-finished stock required. Indexed rest: 0 / 90 / 180 / 270°.<br>"
                    + "Remaining surface areas are reported.</html>");
        // Same condition as the milling-direction write in onSave.
        millingBox.setEnabled(longitudinal || finishing);
        stepoverField.setVisible(!finishing);
        stepoverField.setEnabled(!finishing);
        stepoverLabel.setVisible(!finishing);
        // Longitudinal types label the same field as a circumferential step; onSave still stores
        // it with setStepoverMm.
        stepoverLabel.setText(longitudinal ? "Circumferential step (mm)" : "Stepover (mm)");
        // The profile type is tested first, so it gets its own help key even when it also reports
        // isLongitudinal.
        if (relief) {
            FormHelp.apply(stepoverField, "strategy.longitudinal-finishing-stepover");
        } else if (longitudinal) {
            FormHelp.set(stepoverField, "Maximum arc spacing in mm at the outside of each radial layer. "
                    + "Converted to a closed set of B orientations and reduced when needed to overlap the "
                    + "actual tool profile. A smaller value adds lines; it is not an angle or a finishing tolerance.");
        } else if (detail) {
            FormHelp.set(stepoverField, "Nominal transverse spacing on the cylinder at the initial tip radius; "
                    + "local 3D frame at singularities. Does not guarantee covered width.");
        } else {
            FormHelp.apply(stepoverField, "strategy.stepover");
        }
        // The index fields stay visible for every type; only whether they can be edited changes.
        indexStepField.setEnabled(indexed);
        indexOffsetField.setEnabled(indexed);
    }

    /**
     * Shows validation errors as a single message list.
     */
    private void showErrors(String header, List<String> errors) {
        // Produces the header followed by one "- " line per error, in the order the checks added
        // them.
        StringBuilder message = new StringBuilder(header);
        for (String error : errors) {
            message.append("\n- ").append(error);
        }
        UiMessages.showError(this, message.toString());
    }

    /**
     * Convenience factory that creates the dialog, shows it on the EDT and returns it.
     */
    public static StrategySettingsDialog open(JFrame owner, StrategySlotConfig config,
            List<String> bitLabels) {
        StrategySettingsDialog dialog = new StrategySettingsDialog(owner, config, bitLabels);
        // On the event thread, setVisible on this modal dialog blocks until it closes, so the
        // returned dialog's wasSaved reflects the user's choice.
        if (SwingUtilities.isEventDispatchThread()) {
            dialog.setVisible(true);
        } else {
            // Off the event thread, showing is queued and this method returns at once, before the
            // user has acted, so wasSaved is still false at that point.
            SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        }
        return dialog;
    }
}
