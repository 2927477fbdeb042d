/*
 * Edits one strategy slot's cutting settings in a Swing form. Accepted values are written straight
 * into the shared StrategySlotConfig, and onApplied is called whenever something observable
 * changed. load copies a slot into the widgets and records a per-field snapshot of text and exact
 * value; after that, document edits mark the panel dirty. Each text field commits on its own
 * through commitField, combo and check-box choices commit through commitChoice and the other
 * commit methods, and onSave validates and writes the whole form at once for applyPending and the
 * confirm button. updateTypeFields shows only the rows the selected type uses, and a loading flag
 * mutes the listeners while the code rewrites widgets itself.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class StrategyEditorPanel extends JPanel {
    /**
     * Spindle speed has no dedicated accessor on the config; it lives in the parameters map under
     * this key, so every read and write of the RPM field goes through getParameters().
     */
    private static final String KEY_RPM = "rpm";
    private final JComboBox<StrategyType> typeBox =
            StrategyTypeRenderer.install(new JComboBox<>(StrategyType.values()));
    private final JComboBox<MillingDirection> millingBox = new JComboBox<>(MillingDirection.values());
    /**
     * Assigned in buildForm to the validation wrapper around stepoverField; updateTypeFields hides
     * this wrapper rather than the field itself, so buildForm must run before any type change is
     * handled.
     */
    private JComponent stepoverRow;
    private final JLabel stepoverLabel = new JLabel("Stepover (mm)");
    private final JComboBox<String> bitBox = new JComboBox<>();
    private final JTextField depthField = new JTextField(8);
    private final JTextField maxReachDepthField = new JTextField(8);
    private final JTextField stepoverField = new JTextField(8);
    private final JComboBox<FinishingVersion> finishingVersionBox =
            new JComboBox<>(FinishingVersion.values());
    private final DetailDetectionPanel detailDetectors =
            new DetailDetectionPanel(this::commitDetectors);
    private final JTextField detailPassesField = new JTextField(8);
    private final JLabel detailNote = new JLabel(
            "<html>Experimental · V-bit · near-finished stock required.<br>"
                    + "3D ridges, valleys and relief boundaries.<br>"
                    + "Unresolved portion count appears in Process report.</html>");
    private final JTextField scallopField = new JTextField(8);
    private final JTextField safetyRetractField = new JTextField(8);
    private final JTextField longitudinalToleranceField = new JTextField(8);
    private final JCheckBox longitudinalCrestPassesBox =
            new JCheckBox("Double passes on remaining crests");
    private final JTextField longitudinalCrestTargetField = new JTextField(8);
    private final JLabel safetyRetractLabel = new JLabel("Safety retract (mm)");
    private JComponent safetyRetractRow;
    private final JLabel finishingNote = new JLabel(
            "<html>Near-finished stock required.<br>"
                    + "Indexed rest: 0 / 90 / 180 / 270°.<br>"
                    + "Unresolved areas are reported.</html>");
    private final JTextField rpmField = new JTextField(8);
    private final JTextField cuttingSpeedField = new JTextField(8);
    private final JTextField airCutSpeedField = new JTextField(8);
    private final JTextField liftUpSpeedField = new JTextField(8);
    private final JTextField liftDownSpeedField = new JTextField(8);
    private final JTextField safeMoveSpeedField = new JTextField(8);
    private final JTextField indexStepField = new JTextField(8);
    private final JTextField indexOffsetField = new JTextField(8);
    private final JCheckBox stockMapBox =
            new JCheckBox("Fast height-map stock", true);
    private final JTextField approachAllowanceField = new JTextField(8);
    /**
     * The slot being edited, mutated in place by every commit path; null means nothing is
     * selected, and every commit method returns early in that case.
     */
    private StrategySlotConfig config;
    /**
     * Run after a commit that changed the type, bit, parameters or other observable config state,
     * so that the owner can refresh whatever depends on the slot.
     */
    private final Runnable onApplied;
    /**
     * Optional callback that rewrites a preset-pending slot's defaults for a newly chosen strategy
     * type; with the single-argument constructor it is null and type changes never apply presets.
     */
    private final BiConsumer<StrategySlotConfig, StrategyType> preset;
    /**
     * Set while the code itself writes text or selections, so that document and action listeners
     * do not treat those writes as user edits or commits.
     */
    private boolean loading;
    /**
     * True once any enabled field's text differs from its loaded snapshot; while false,
     * fieldError, pendingErrors and the bit check report nothing.
     */
    private boolean dirty;
    /**
     * Remembered so that load and updateTypeFields can reapply the read-only state; the status
     * text ties false to a running Process.
     */
    private boolean editingEnabled = true;
    /**
     * Maps each conditionally shown component to every panel cell on its grid row, and for the
     * finishing method box also the label row above it, so showRow can hide a label and its field
     * together. Keys are compared by identity.
     */
    private final Map<JComponent, List<Component>> conditionalRows =
            new IdentityHashMap<>();
    /**
     * Text each field held right after the last load or commit; updateDirty compares against it
     * and preciseText uses it to decide whether the field was edited.
     */
    private final Map<JTextField, String> loadedText = new IdentityHashMap<>();
    /**
     * Exact value behind each loaded text, possibly null, so that an unedited field is re-read at
     * full precision instead of from its formatted display text.
     */
    private final Map<JTextField, Double> loadedValues = new IdentityHashMap<>();
    private final JLabel error = new JLabel(" ");
    private final JLabel status = new JLabel(" ");
    /**
     * Hidden until the slot reports that its settings still need confirming; see
     * updateSettingsConfirmation.
     */
    private final JButton confirmSettings = tag(new JButton("Confirm cutting settings"),
            "strategy.confirm-cutting-settings", "secondaryAction", "click", "focus");

    /**
     * Editor without preset support: type changes only change the type and never rewrite defaults.
     */
    StrategyEditorPanel(Runnable onApplied) {
        this(null, onApplied);
    }

    /**
     * Order matters here: buildForm must create stepoverRow and conditionalRows before the type
     * listener can call updateTypeFields, and the field listeners are added after the form exists.
     */
    StrategyEditorPanel(BiConsumer<StrategySlotConfig, StrategyType> preset, Runnable onApplied) {
        this.preset = preset;
        this.onApplied = onApplied;
        // Hands the numeric fields to UiNumbers before any listener is attached, so whatever it
        // sets up happens while no change or commit handling is active.
        UiNumbers.strategyFields(fields());
        setLayout(new BorderLayout(0, 12));
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JPanel form = buildForm();
        JComponent scroll = PreparationPanels.formScroll(form);
        tag(scroll, "strategy.properties-scroll", "section");
        add(scroll, BorderLayout.CENTER);
        add(buildButtons(), BorderLayout.SOUTH);
        // A type change first reshapes the visible rows, then commits, so that commitChoice and
        // updateDirty see the enabled state of the new type.
        typeBox.addActionListener(e -> { updateTypeFields(); commitChoice(); });
        millingBox.addActionListener(e -> commitChoice());
        finishingVersionBox.addActionListener(e -> {
            updateFinishingNote();
            commitChoice();
        });
        bitBox.addActionListener(e -> commitChoice());
        stockMapBox.addActionListener(e -> commitStockMap());
        longitudinalCrestPassesBox.addActionListener(e -> commitCrestPasses());
        // Any text change, including paste or deletion, goes through changed(), which marks the
        // panel dirty unless loading is set.
        for (JTextField field : fields()) {
            field.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { changed(); }
                public void removeUpdate(DocumentEvent e) { changed(); }
                public void changedUpdate(DocumentEvent e) { changed(); }
            });
        }
        // CommitText triggers commitField for the field; the status text tells the user this
        // happens on Enter or when leaving the field.
        for (JTextField field : fields()) {
            CommitText.install(field, () -> commitField(field));
        }
        error.setForeground(UiStyle.errorColor());
        // Feedback per field is computed on demand by fieldError, which stays silent until the
        // panel is dirty.
        for (JTextField field : fields()) {
            ValidationFeedback.watch(field, () -> fieldError(field));
        }
        // Bit validation is queued with invokeLater, so it runs after the current event, by which
        // time any load that set loading has finished and commitChoice has updated the dirty
        // state.
        bitBox.addActionListener(e -> SwingUtilities.invokeLater(this::validateFields));
        tag(this, "strategy.editor", "detailsPanel");
        tag(error, "strategy.error", "errorMessage");
        tag(status, "strategy.status", "statusMessage");
        tag(typeBox, "strategy.type", "field", "selectValue", "focus");
        tag(bitBox, "strategy.bit", "field", "selectValue", "focus");
        tag(stockMapBox, "strategy.indexed-stock-map", "field", "click", "focus");
        FormHelp.set(stockMapBox,
                "Plans each orientation on a height map of the remaining stock, "
                        + "then removes the whole orientation from the 3D stock in one pass. "
                        + "Much faster; toolpaths can differ slightly from the legacy per-move "
                        + "stock. Clear to use the legacy algorithm. Requires Process.");
        tag(longitudinalCrestPassesBox, "strategy.longitudinal-crest-passes",
                "field", "click", "focus");
        FormHelp.apply(longitudinalCrestPassesBox, "strategy.longitudinal-crest-passes");
        // These two arrays are parallel: fields[i] is tagged with ids[i]. The crest target field
        // is absent here and is tagged on its own below, so adding a field means extending both
        // arrays at the same index.
        JTextField[] fields = {indexStepField, indexOffsetField, approachAllowanceField,
                depthField, maxReachDepthField, stepoverField, cuttingSpeedField,
                liftUpSpeedField, liftDownSpeedField, safeMoveSpeedField, rpmField,
                scallopField, safetyRetractField, detailPassesField,
                longitudinalToleranceField, airCutSpeedField};
        String[] ids = {"index-step", "index-offset", "allowance", "depth", "reach",
                "stepover", "cutting-speed", "lift-up-speed", "lift-down-speed",
                "safe-speed", "rpm", "scallop-height", "safety-retract",
                "detail-extra-passes", "longitudinal-tolerance", "air-cut-speed"};
        for (int i = 0; i < fields.length; i++)
            tag(fields[i], "strategy." + ids[i], "field", "setValue", "focus");
        tag(longitudinalCrestTargetField, "strategy.longitudinal-crest-target",
                "field", "setValue", "focus");
    }

    /**
     * Loads a slot into the form, or only refreshes the bit list. The labels become the bit
     * choices, and an empty or null list leaves just the placeholder.
     */
    void load(StrategySlotConfig slot, List<String> labels) {
        // Reloading the same slot while edits are pending only swaps the bit list and restores the
        // previous bit selection, so the user's unsaved text survives a refresh of the bit
        // library.
        if (slot == config && dirty) {
            loading = true;
            Object bit = bitBox.getSelectedItem();
            populateBitLabels(labels);
            selectBit(bit);
            loading = false;
            validateFields();
            return;
        }
        // Full reload: loading stays set until every widget holds the slot's values, so
        // populateBitLabels and the setters cannot trigger commits into the config.
        loading = true;
        config = slot;
        populateBitLabels(labels);
        if (slot != null) applyConfigToFields();
        // Snapshots are rebuilt from scratch; with a null slot they stay empty, and updateDirty
        // then compares every field against null.
        loadedText.clear();
        loadedValues.clear();
        // The values array must follow fields() order exactly, because snapshot i pairs
        // fields()[i] with values[i]; rpm can be null when the parameters map has no entry.
        if (slot != null) {
            Double[] values = {slot.getDepthOfCutMm(), slot.getMaxReachDepthMm(),
                    slot.getStepoverMm(), slot.getParameters().get(KEY_RPM),
                    slot.getCuttingSpeed(), slot.getLiftUpSpeed(),
                    slot.getLiftDownSpeed(), slot.getSafeMoveSpeed(),
                    slot.getIndexStepDeg(), slot.getIndexOffsetDeg(),
                    slot.getApproachAllowanceMm(), slot.getScallopHeightMm(),
                    slot.getSafetyRetractMm(), slot.getDetailExtraPassesValue(),
                    slot.getLongitudinalToleranceMm(),
                    slot.getLongitudinalCrestTargetMm(), slot.getAirCutSpeed()};
            JTextField[] fields = fields();
            for (int i = 0; i < fields.length; i++) {
                loadedText.put(fields[i], fields[i].getText());
                loadedValues.put(fields[i], values[i]);
            }
        }
        // Dirty is cleared only after the snapshots match the freshly written text, so the new
        // slot starts clean.
        dirty = false;
        error.setText(" ");
        error.setToolTipText(null);
        status.setText(slot == null ? "Select a strategy to edit its properties" : " ");
        loading = false;
        // Reapplying the current editing mode recomputes enabled and visible rows for the new
        // slot's type.
        setEditingEnabled(editingEnabled);
        if (slot == null) status.setText("Select a strategy to edit its properties");
        validateFields();
        feedbackChanged();
    }

    /**
     * Enables or disables editing. Controls become editable only with a loaded slot, so the config
     * reads below are reached only when editable is true, through short-circuit evaluation.
     */
    void setEditingEnabled(boolean enabled) {
        editingEnabled = enabled;
        boolean editable = enabled && config != null;
        typeBox.setEnabled(editable);
        bitBox.setEnabled(editable);
        stockMapBox.setEnabled(editable && StrategyType.isIndexed(config.getStrategyType()));
        millingBox.setEnabled(editable);
        finishingVersionBox.setEnabled(editable
                && config.getStrategyType() == StrategyType.ADAPTIVE_SCALLOP_FINISHING);
        // Every field is first set to the overall editable state; updateTypeFields then disables
        // the ones the type does not use. Without that second step a re-enable would unlock hidden
        // fields.
        for (JTextField field : fields()) field.setEnabled(editable);
        longitudinalCrestPassesBox.setEnabled(editable
                && config.getStrategyType() == StrategyType.LONGITUDINAL_FINISHING);
        detailDetectors.setEditingEnabled(editable
                && config.getStrategyType() == StrategyType.RIDGE_VALLEY_FINISHING);
        if (editable) updateTypeFields();
        updateSettingsConfirmation();
        // When read only, the Process message wins; otherwise the confirmation prompt is shown
        // whenever the confirm button is visible.
        status.setText(!enabled && config != null
                ? "Read only during Process. Cancel to edit."
                : (confirmSettings.isVisible() ? "Review the cutting settings for this operation." : " "));
    }

    /**
     * Canonical field order. load, onSave's committed array and the snapshot maps all depend on
     * this order, so a new field must be added in the same position everywhere.
     */
    private JTextField[] fields() {
        return new JTextField[] {depthField, maxReachDepthField, stepoverField, rpmField,
                cuttingSpeedField, liftUpSpeedField, liftDownSpeedField, safeMoveSpeedField,
                indexStepField, indexOffsetField, approachAllowanceField, scallopField,
                safetyRetractField, detailPassesField, longitudinalToleranceField,
                longitudinalCrestTargetField, airCutSpeedField};
    }

    /**
     * Lists current problems without committing anything. A clean panel reports none, so
     * validation only runs when there are edits; the result is an immutable list of per-field
     * messages followed by the bit message.
     */
    List<String> pendingErrors() {
        if (!dirty) return List.of();
        validateFields();
        List<String> errors = new ArrayList<>();
        for (JTextField field : fields()) {
            String message = fieldError(field);
            if (message != null) errors.add(message);
        }
        String bitError = ValidationFeedback.message(bitBox);
        if (bitError != null) errors.add(bitError);
        return List.copyOf(errors);
    }

    /**
     * True when nothing is pending; otherwise edits are saved only when editing is allowed and
     * onSave passes validation, so a read-only panel with edits returns false.
     */
    boolean applyPending() {
        return !dirty || (editingEnabled && onSave());
    }

    boolean isDirty() { return dirty; }

    void focusEditor() {
        typeBox.requestFocusInWindow();
    }

    /**
     * Focus order: for ridge/valley finishing with no detector chosen, the detector panel;
     * otherwise the first field with a validation message, then the bit box if it is flagged, else
     * the type box.
     */
    void focusFirstProblem() {
        if (config != null
                && config.getStrategyType() == StrategyType.RIDGE_VALLEY_FINISHING
                && !detailDetectors.hasSelection()) {
            detailDetectors.focusFirst();
            return;
        }
        // Fields are scanned after this default, so a bad field always takes precedence over a bit
        // error.
        JComponent target = ValidationFeedback.message(bitBox) != null ? bitBox : typeBox;
        for (JTextField field : fields()) {
            if (ValidationFeedback.message(field) != null) { target = field; break; }
        }
        PreparationPanels.reveal(target);
        target.requestFocusInWindow();
    }

    /**
     * Document edits only mark the panel dirty and clear the last save error; the value is not
     * written to the config until commitField or onSave.
     */
    private void changed() {
        if (!loading) {
            dirty = true;
            status.setText("Press Enter or leave the field to apply.");
            error.setText(" ");
            error.setToolTipText(null);
            feedbackChanged();
        }
    }

    /**
     * Called by the detector panel on each toggle. Both flags are always copied, but onApplied
     * runs only when one of them actually differs from the config.
     */
    private void commitDetectors() {
        if (loading || !editingEnabled || config == null
                || config.getStrategyType() != StrategyType.RIDGE_VALLEY_FINISHING) return;
        boolean changed = config.isDetailDetectSharp() != detailDetectors.sharpSelected()
                || config.isDetailDetectRounded() != detailDetectors.roundedSelected();
        config.setDetailDetectSharp(detailDetectors.sharpSelected());
        config.setDetailDetectRounded(detailDetectors.roundedSelected());
        if (changed) onApplied.run();
        feedbackChanged();
    }

    /**
     * Copies the fast stock-map choice for indexed types only; the config is not touched for other
     * types.
     */
    private void commitStockMap() {
        if (loading || !editingEnabled || config == null
                || !StrategyType.isIndexed(config.getStrategyType())) return;
        boolean changed = config.isIndexedStockMap() != stockMapBox.isSelected();
        config.setIndexedStockMap(stockMapBox.isSelected());
        if (changed) onApplied.run();
        feedbackChanged();
    }

    /**
     * Toggling crest passes changes which fields are enabled, so updateTypeFields runs before
     * updateDirty; otherwise the crest target field would be counted with its old enabled state.
     */
    private void commitCrestPasses() {
        if (loading || !editingEnabled || config == null
                || config.getStrategyType() != StrategyType.LONGITUDINAL_FINISHING) return;
        boolean selected = longitudinalCrestPassesBox.isSelected();
        boolean changed = config.isLongitudinalCrestPasses() != selected;
        config.setLongitudinalCrestPasses(selected);
        updateTypeFields();
        updateDirty();
        if (changed) onApplied.run();
        feedbackChanged();
    }

    /**
     * Commits type, milling direction, finishing method and bit selections. A preset-pending slot
     * that gets a new type with no unsaved edits is reset through the preset instead.
     */
    private void commitChoice() {
        if (loading || !editingEnabled || config == null) return;
        StrategyType type = (StrategyType) typeBox.getSelectedItem();
        Object bit = bitBox.getSelectedItem();
        // Presets apply only while the slot still holds untouched preset defaults; any edit to bit
        // or parameters clears presetPending and keeps the user's values.
        if (preset != null && config.isPresetPending()
                && type != null && type != config.getStrategyType() && !dirty) {
            preset.accept(config, type);
            // The current bit choices are rebuilt from the combo, excluding the placeholder, so
            // load can repopulate the list unchanged.
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < bitBox.getItemCount(); i++)
                if (!"Select bit...".equals(bitBox.getItemAt(i)))
                    labels.add(bitBox.getItemAt(i).toString());
            // Clearing config first makes load treat the slot as new, so it takes the full reload
            // path and rewrites every field from the preset values.
            StrategySlotConfig slot = config;
            config = null;
            load(slot, labels);
            onApplied.run();
            feedbackChanged();
            return;
        }
        // Milling direction is stored only for longitudinal and adaptive scallop types; for other
        // types a differing combo value is ignored and does not count as a change.
        MillingDirection milling = (MillingDirection) millingBox.getSelectedItem();
        boolean millingChanged = type != null
                && (type.isLongitudinal() || type == StrategyType.ADAPTIVE_SCALLOP_FINISHING)
                && config.getMillingDirection() != milling;
        FinishingVersion version =
                (FinishingVersion) finishingVersionBox.getSelectedItem();
        // The finishing method is likewise written only for adaptive scallop finishing.
        boolean versionChanged = type == StrategyType.ADAPTIVE_SCALLOP_FINISHING
                && config.getFinishingVersion() != version;
        boolean changed = config.getStrategyType() != type || millingChanged || versionChanged;
        if (versionChanged) config.setFinishingVersion(version);
        if (millingChanged) config.setMillingDirection(milling);
        // True when the type moves into or out of ridge/valley finishing, for example from
        // INDEXED_ROUGHING to RIDGE_VALLEY_FINISHING; the comparison reads the old type, so it
        // must come before setStrategyType.
        boolean detailChanged =
                (type == StrategyType.RIDGE_VALLEY_FINISHING)
                != (config.getStrategyType() == StrategyType.RIDGE_VALLEY_FINISHING);
        if (type != null) config.setStrategyType(type);
        // The stepover and passes text is re-read from the config after the type change, and both
        // snapshots are updated, so the rewritten text does not count as a user edit.
        if (detailChanged) {
            detailDetectors.load(config);
            loading = true;
            stepoverField.setText(formatNumber(config.getStepoverMm()));
            detailPassesField.setText(formatPasses(config.getDetailExtraPassesValue()));
            loading = false;
            loadedText.put(stepoverField, stepoverField.getText());
            loadedValues.put(stepoverField, config.getStepoverMm());
            loadedText.put(detailPassesField, detailPassesField.getText());
            loadedValues.put(detailPassesField,
                    config.getDetailExtraPassesValue());
        }
        // The placeholder is never stored as a bit. A real bit differing from the stored label
        // ends preset mode and counts as a change.
        if (bit != null && !"Select bit...".equals(bit)) {
            boolean bitChanged = !Objects.equals(config.getBitLabel(), bit.toString());
            if (bitChanged) config.setPresetPending(false);
            changed |= bitChanged;
            config.setBitLabel(bit.toString());
        }
        updateDirty();
        if (changed) onApplied.run();
        feedbackChanged();
    }

    /**
     * Commits one field when it is confirmed. Invalid text leaves the config untouched and shows
     * the message in the status line; disabled fields and read-only mode do nothing.
     */
    private void commitField(JTextField field) {
        if (loading || !editingEnabled || config == null || !field.isEnabled()) return;
        String problem = fieldError(field);
        ValidationFeedback.error(field, problem);
        if (problem != null) {
            status.setText(problem);
            feedbackChanged();
            return;
        }
        // preciseText lets an unedited field reuse its exact loaded value; a parse failure here,
        // after validation passed, just returns without committing.
        double value;
        try { value = UiNumbers.parseGrouped(preciseText(field)); }
        catch (NumberFormatException error) { return; }
        // Change detection compares a snapshot of the parameters map, so onApplied fires only when
        // the setter call altered that map, not merely when the number was retyped.
        HashMap<String, Double> previous = new HashMap<>(config.getParameters());
        if (field == depthField && config.getDepthOfCutMm() != value) config.setDepthOfCutMm(value);
        else if (field == maxReachDepthField && config.getMaxReachDepthMm() != value)
            config.setMaxReachDepthMm(value);
        else if (field == stepoverField && config.getStepoverMm() != value)
            config.setStepoverMm(value);
        else if (field == detailPassesField && config.getDetailExtraPassesValue() != value)
            config.setDetailExtraPasses((int) value);
        else if (field == safetyRetractField && config.getSafetyRetractMm() != value)
            config.setSafetyRetractMm(value);
        else if (field == longitudinalToleranceField
                && config.getLongitudinalToleranceMm() != value)
            config.setLongitudinalToleranceMm(value);
        else if (field == longitudinalCrestTargetField
                && config.getLongitudinalCrestTargetMm() != value)
            config.setLongitudinalCrestTargetMm(value);
        else if (field == scallopField && config.getScallopHeightMm() != value)
            config.setScallopHeightMm(value);
        else if (field == rpmField && !Objects.equals(config.getParameters().get(KEY_RPM), value))
            config.getParameters().put(KEY_RPM, value);
        else if (field == cuttingSpeedField && config.getCuttingSpeed() != value)
            config.setCuttingSpeed(value);
        else if (field == airCutSpeedField && config.getAirCutSpeed() != value)
            config.setAirCutSpeed(value);
        else if (field == liftUpSpeedField && config.getLiftUpSpeed() != value)
            config.setLiftUpSpeed(value);
        else if (field == liftDownSpeedField && config.getLiftDownSpeed() != value)
            config.setLiftDownSpeed(value);
        else if (field == safeMoveSpeedField && config.getSafeMoveSpeed() != value)
            config.setSafeMoveSpeed(value);
        else if (field == indexOffsetField && config.getIndexOffsetDeg() != value)
            config.setIndexOffsetDeg(value);
        else if (field == indexStepField && config.getIndexStepDeg() != value)
            config.setIndexStepDeg(value);
        else if (field == approachAllowanceField && config.getApproachAllowanceMm() != value)
            config.setApproachAllowanceMm(value);
        // Regrouping the text under loading keeps the document listener from marking the panel
        // dirty again, and the snapshot then records the regrouped text as the applied state.
        loading = true;
        field.setText(UiNumbers.groupFieldText(field.getText()));
        loading = false;
        loadedText.put(field, field.getText());
        loadedValues.put(field, value);
        updateDirty();
        // Any real change to a committed parameter ends preset mode, so later type changes keep
        // the user's values.
        if (!previous.equals(config.getParameters())) {
            config.setPresetPending(false);
            onApplied.run();
        }
        feedbackChanged();
    }

    /**
     * Recomputes dirty from enabled fields only; a disabled or hidden field with stale text never
     * keeps the panel dirty. The status then reads either the correction prompt or Applied.
     */
    private void updateDirty() {
        dirty = false;
        for (JTextField field : fields())
            if (field.isEnabled() && !Objects.equals(field.getText(), loadedText.get(field)))
                dirty = true;
        status.setText(dirty ? "Correct or finish the marked edits." : "Applied");
        if (!dirty) {
            error.setText(" ");
            error.setToolTipText(null);
        }
    }

    /**
     * The old value is null, so the property change event is delivered every time, carrying the
     * current dirty flag.
     */
    private void feedbackChanged() {
        firePropertyChange("cnc.preparationState", null, dirty);
    }

    /**
     * Returns the tagged component so that fields and labels can be tagged inline where they are
     * created.
     */
    private static <T extends JComponent> T tag(T c, String id, String role,
                                                String... capabilities) {
        return CncUiMetadata.tag(c, id, role, capabilities);
    }

    /**
     * Replaces the bit choices. With no labels the combo holds only the placeholder, which every
     * validation and commit path treats as no bit.
     */
    private void populateBitLabels(List<String> labels) {
        bitBox.removeAllItems();
        if (labels == null || labels.isEmpty()) { bitBox.addItem("Select bit..."); return; }
        for (String label : labels) bitBox.addItem(label);
    }

    /**
     * Clearing the selection first means a label missing from the list leaves nothing selected,
     * because a non-editable JComboBox ignores setSelectedItem for items it does not contain.
     */
    private void selectBit(Object label) {
        bitBox.setSelectedIndex(-1);
        bitBox.setSelectedItem(label);
    }

    /**
     * Copies every config value into its widget; callers hold loading so that none of these writes
     * commits or marks the panel dirty.
     */
    private void applyConfigToFields() {
        detailDetectors.load(config);
        typeBox.setSelectedItem(config.getStrategyType());
        millingBox.setSelectedItem(config.getMillingDirection());
        if (config.getBitLabel() != null && !config.getBitLabel().isBlank())
            selectBit(config.getBitLabel());
        // A slot with no stored finishingVersion parameter shows SURFACE_GUIDED rather than
        // whatever getFinishingVersion returns.
        finishingVersionBox.setSelectedItem(config.getParameters().containsKey("finishingVersion")
                ? config.getFinishingVersion() : FinishingVersion.SURFACE_GUIDED);
        scallopField.setText(formatNumber(config.getScallopHeightMm()));
        depthField.setText(formatNumber(config.getDepthOfCutMm()));
        maxReachDepthField.setText(formatNumber(config.getMaxReachDepthMm()));
        stepoverField.setText(formatNumber(config.getStepoverMm()));
        safetyRetractField.setText(formatNumber(config.getSafetyRetractMm()));
        longitudinalToleranceField.setText(formatNumber(config.getLongitudinalToleranceMm()));
        longitudinalCrestPassesBox.setSelected(config.isLongitudinalCrestPasses());
        longitudinalCrestTargetField.setText(
                Double.toString(config.getLongitudinalCrestTargetMm()));
        detailPassesField.setText(formatPasses(config.getDetailExtraPassesValue()));
        rpmField.setText(formatNumber(config.getParameters().get(KEY_RPM)));
        cuttingSpeedField.setText(formatNumber(config.getCuttingSpeed()));
        airCutSpeedField.setText(formatNumber(config.getAirCutSpeed()));
        liftUpSpeedField.setText(formatNumber(config.getLiftUpSpeed()));
        liftDownSpeedField.setText(formatNumber(config.getLiftDownSpeed()));
        safeMoveSpeedField.setText(formatNumber(config.getSafeMoveSpeed()));
        indexStepField.setText(formatNumber(config.getIndexStepDeg()));
        indexOffsetField.setText(formatNumber(config.getIndexOffsetDeg()));
        stockMapBox.setSelected(config.isIndexedStockMap());
        approachAllowanceField.setText(formatNumber(config.getApproachAllowanceMm()));
    }

    /**
     * Lays out a two-column GridBag form: type and bit span both columns with labels above, and
     * every other row pairs a label with its widget. Each row's gridy is later used to group cells
     * for showRow.
     */
    private JPanel buildForm() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 12, 12);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.weightx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1;
        JLabel typeLabel = new JLabel("Strategy type");
        typeLabel.setLabelFor(typeBox);
        c.insets.bottom = 4;
        panel.add(typeLabel, c);
        c.gridy++;
        c.insets.bottom = 12;
        panel.add(typeBox, c);
        c.gridy++;
        JLabel bitLabel = new JLabel("Bit");
        bitLabel.setLabelFor(bitBox);
        c.insets.bottom = 4;
        panel.add(bitLabel, c);
        c.gridy++;
        c.insets.bottom = 12;
        panel.add(ValidationFeedback.wrapLeading(bitBox, "strategy.bit"), c);
        // From here on, rows use one column for the label and one for the control, with only the
        // control column taking extra width.
        c.gridwidth = 1;
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Milling direction"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(millingBox, c);
        CncUiMetadata.tag(millingBox, "strategy.milling-direction",
                "field", "selectValue", "focus");
        FormHelp.set(millingBox,
                "Longitudinal cutting: intended climb or conventional engagement "
                        + "on overlapping bands. Cuts always follow +Y; B indexing is "
                        + "deduced from the spindle convention captured at Process. "
                        + "The first groove and interrupted entries can engage both sides.");
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Index step (deg)"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(indexStepField, "strategy.index-step"), c);
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Index offset (deg)"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(indexOffsetField, "strategy.index-offset"), c);
        FormHelp.apply(indexOffsetField, "strategy.index-offset");
        c.gridx = 0;
        c.weightx = 1;
        c.gridy++;
        c.gridwidth = 2;
        panel.add(stockMapBox, c);
        c.gridwidth = 1;
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Approach allowance (mm)"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(approachAllowanceField, "strategy.allowance"), c);
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Depth of cut (mm)"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(depthField, "strategy.depth"), c);
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Max. reach (mm)"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(maxReachDepthField, "strategy.reach"), c);
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(stepoverLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        // Kept in a field because updateTypeFields hides the stepover wrapper directly in addition
        // to its label.
        stepoverRow = ValidationFeedback.wrapLeading(stepoverField, "strategy.stepover");
        panel.add(stepoverRow, c);
        addFinishingRow(panel, c, "Profile tolerance (mm)",
                longitudinalToleranceField, "strategy.longitudinal-tolerance");
        FormHelp.apply(longitudinalToleranceField, "strategy.longitudinal-tolerance");
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        panel.add(longitudinalCrestPassesBox, c);
        c.gridwidth = 1;
        addFinishingRow(panel, c, "Crest target (mm)", longitudinalCrestTargetField,
                "strategy.longitudinal-crest-target");
        FormHelp.apply(longitudinalCrestTargetField, "strategy.longitudinal-crest-target");
        c.gridx = 0;
        c.gridy++;
        c.weightx = 0;
        panel.add(new JLabel("Detail selection"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(detailDetectors, c);
        addFinishingRow(panel, c, "Extra passes / side", detailPassesField,
                "strategy.detail-extra-passes");
        FormHelp.set(detailPassesField,
                "Integer from 0 to 32. Zero follows the initial detail only; "
                        + "each extra pass requests another nominal stepover on each "
                        + "side. Unresolved portions do not create automatic "
                        + "replacement passes. Requires Process.");
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.weightx = 1;
        tag(detailNote, "strategy.detail-note", "statusMessage");
        panel.add(detailNote, c);
        c.gridwidth = 1;
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        safetyRetractLabel.setLabelFor(safetyRetractField);
        tag(safetyRetractLabel, "strategy.safety-retract-label", "label");
        panel.add(safetyRetractLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        safetyRetractRow = ValidationFeedback.wrapLeading(safetyRetractField,
                "strategy.safety-retract");
        panel.add(safetyRetractRow, c);
        c.gridx = 0;
        c.gridy++;
        c.weightx = 1;
        c.gridwidth = 2;
        c.insets.bottom = 4;
        JLabel versionLabel = tag(
                new JLabel("Finishing method"),
                "strategy.finishing-version-label",
                "label");
        versionLabel.setLabelFor(finishingVersionBox);
        panel.add(versionLabel, c);
        c.gridy++;
        c.insets.bottom = 12;
        panel.add(finishingVersionBox, c);
        c.gridwidth = 1;
        tag(finishingVersionBox, "strategy.finishing-version",
                "field", "selectValue", "focus");
        FormHelp.set(finishingVersionBox,
                "Contact guided refines passes from estimated surface contact. "
                        + "Surface guided (default, experimental) plans denser face/edge "
                        + "risk bands upfront, including indexed passes; coverage is not "
                        + "measured. Changing the method requires Process.");
        addFinishingRow(panel, c, "Crest target (mm)", scallopField,
                "strategy.scallop-height");
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.weightx = 1;
        panel.add(finishingNote, c);
        c.gridwidth = 1;
        tag(finishingNote, "strategy.finishing-note", "statusMessage");
        FormHelp.set(scallopField,
                "Target residual crest in mm, at least 0.004. Tool-based spacing "
                        + "and coverage precision are automatic. A reserved "
                        + "approximation of at most 0.001 mm and 5% of this target "
                        + "compacts the path. Contact coverage remains an approximation, "
                        + "not a measured finish guarantee.");
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Cutting (mm/min)"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(cuttingSpeedField, "strategy.cutting-speed"), c);
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        JLabel airCutLabel = tag(
                new JLabel("Air cut (mm/min)"),
                "strategy.air-cut-speed-label",
                "label");
        airCutLabel.setLabelFor(airCutSpeedField);
        panel.add(airCutLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(airCutSpeedField,
                "strategy.air-cut-speed"), c);
        FormHelp.apply(airCutSpeedField, "strategy.air-cut-speed");
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Lift up (mm/min)"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(liftUpSpeedField, "strategy.lift-up-speed"), c);
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Lift down (mm/min)"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(liftDownSpeedField, "strategy.lift-down-speed"), c);
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Safe move (mm/min)"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(safeMoveSpeedField, "strategy.safe-speed"), c);
        c.gridx = 0;
        c.weightx = 0;
        c.gridy++;
        panel.add(new JLabel("Spindle RPM"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(rpmField, "strategy.rpm"), c);
        // Numeric inputs are pinned to the right of their cell at their natural width instead of
        // stretching. The cell is the field itself or the wrapper that wrapLeading placed in the
        // panel.
        GridBagLayout layout = (GridBagLayout) panel.getLayout();
        for (JTextField field : fields()) {
            Component cell = field.getParent() == panel ? field : field.getParent();
            GridBagConstraints numeric = layout.getConstraints(cell);
            numeric.fill = GridBagConstraints.NONE;
            numeric.anchor = GridBagConstraints.EAST;
            layout.setConstraints(cell, numeric);
        }
        // A fixed preferred width of 240 with a minimum width of 1 lets both combos shrink inside
        // a narrow scroll area instead of forcing the form wider.
        typeBox.setPreferredSize(new Dimension(240, typeBox.getPreferredSize().height));
        typeBox.setMinimumSize(new Dimension(1, typeBox.getMinimumSize().height));
        bitBox.setPreferredSize(new Dimension(240, bitBox.getPreferredSize().height));
        bitBox.setMinimumSize(new Dimension(1, bitBox.getMinimumSize().height));
        // Because the combo width is fixed, the tooltip carries the full bit label; with no
        // selection it falls back to the prompt text.
        bitBox.addActionListener(event -> bitBox.setToolTipText(
                Objects.toString(bitBox.getSelectedItem(), "Select a bit.")));
        // For each conditional component, every panel child sharing its grid row is recorded, so
        // hiding the component also hides its label. The finishing method box also takes the row
        // above, where its separate label sits.
        for (JComponent field : new JComponent[] {millingBox,
                indexStepField, indexOffsetField, stockMapBox, depthField, scallopField,
                maxReachDepthField, finishingVersionBox, detailPassesField, detailNote,
                detailDetectors, longitudinalToleranceField,
                longitudinalCrestPassesBox, longitudinalCrestTargetField,
                airCutSpeedField}) {
            Container cell = field.getParent() == panel ? field : field.getParent();
            int row = layout.getConstraints(cell).gridy;
            conditionalRows.put(field, Arrays.stream(panel.getComponents())
                    .filter(component -> layout.getConstraints(component).gridy == row
                            || (field == finishingVersionBox
                                && layout.getConstraints(component).gridy == row - 1))
                    .toList());
        }
        return panel;
    }

    /**
     * Adds a label and validated field on a new row and tags the label with the field id plus
     * "-label"; c.gridy is advanced, so callers continue below it.
     */
    private void addFinishingRow(JPanel panel, GridBagConstraints c, String text,
                                 JTextField field, String id) {
        c.gridx = 0;
        c.gridy++;
        c.weightx = 0;
        JLabel label = new JLabel(text);
        label.setLabelFor(field);
        panel.add(label, c);
        tag(label, id + "-label", "label");
        c.gridx = 1;
        c.weightx = 1;
        panel.add(ValidationFeedback.wrapLeading(field, id), c);
    }

    /**
     * Builds the area below the form with the error line and status stacked above the confirm
     * button.
     */
    private JPanel buildButtons() {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        JPanel messages = new JPanel();
        messages.setLayout(new BoxLayout(messages, BoxLayout.Y_AXIS));
        messages.add(error);
        messages.add(status);
        panel.add(messages, BorderLayout.NORTH);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        confirmSettings.setVisible(false);
        // Confirming first runs a full save. The settings-required flag is cleared only when
        // validation passes and the values are written.
        confirmSettings.addActionListener(e -> {
            if (config != null && onSave()) {
                config.setSettingsRequired(false);
                updateSettingsConfirmation();
                status.setText("Cutting settings confirmed.");
                onApplied.run();
            }
        });
        actions.add(confirmSettings);
        panel.add(actions, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * The button shows whenever the slot still needs confirmation, but it can only be clicked
     * while editing is allowed.
     */
    private void updateSettingsConfirmation() {
        boolean required = config != null && config.isSettingsRequired();
        confirmSettings.setVisible(required);
        confirmSettings.setEnabled(required && editingEnabled);
    }

    /**
     * Validates every field that the selected type uses and collects all problems. If any exist,
     * nothing is written to the config; otherwise all values are written, snapshots are refreshed
     * and the panel becomes clean.
     */
    private boolean onSave() {
        validateFields();
        List<String> errors = new ArrayList<>();
        StrategyType selectedType = (StrategyType) typeBox.getSelectedItem();
        boolean relief = selectedType == StrategyType.LONGITUDINAL_FINISHING;
        Double tolerance = relief ? parsePositive(preciseText(longitudinalToleranceField),
                "Profile tolerance", errors) : null;
        if (tolerance != null && tolerance < 0.001)
            errors.add("Profile tolerance must be at least 0.001 mm.");
        Double crestTarget = relief && longitudinalCrestPassesBox.isSelected()
                ? parsePositive(preciseText(longitudinalCrestTargetField),
                "Crest target", errors) : null;
        boolean finishing = typeBox.getSelectedItem()
                == StrategyType.ADAPTIVE_SCALLOP_FINISHING;
        Double crest = finishing ? parsePositive(preciseText(scallopField),
                "Crest target", errors) : null;
        if (crest != null && crest < 0.004)
            errors.add("Crest target must be at least 0.004 mm.");
        boolean detail = typeBox.getSelectedItem()
                == StrategyType.RIDGE_VALLEY_FINISHING;
        Double passes = detail ? parseNonNegative(preciseText(detailPassesField),
                "Extra passes per side", errors) : null;
        // Passes must be a whole number from 0 to 32: 2.5 fails because rint gives 2.0, 33 fails
        // the range, and 0 or 32 pass.
        if (passes != null && (passes > 32 || !passes.equals(Math.rint(passes))))
            errors.add("Extra passes per side must be an integer from 0 to 32.");
        // Depth of cut is skipped for adaptive scallop, ridge/valley and longitudinal finishing,
        // matching the rows updateTypeFields hides.
        Double depth = !finishing && !detail && !relief
                ? parsePositive(preciseText(depthField),
                "Depth of cut", errors) : null;
        // Parallel types do not use maximum reach, so its text is not checked for them.
        Double maxReachDepth = StrategyType.isParallel(typeBox.getSelectedItem())
                ? null : parsePositive(preciseText(maxReachDepthField),
                "Maximum reach depth", errors);
        Double stepover = finishing ? null
                : parsePositive(preciseText(stepoverField), "Stepover", errors);
        Double retract = selectedType != null && selectedType.isLongitudinal()
                ? parsePositive(preciseText(safetyRetractField), "Safety retract", errors)
                : null;
        Double rpm = parsePositive(preciseText(rpmField), "Spindle RPM", errors);
        Double cuttingSpeed = parsePositive(preciseText(cuttingSpeedField), "Cutting speed", errors);
        Double airCutSpeed = selectedType == StrategyType.INDEXED_ROUGHING
                || selectedType == StrategyType.INDEXED_FINISHING
                ? parsePositive(preciseText(airCutSpeedField), "Air cut speed", errors) : null;
        Double liftUpSpeed = parsePositive(preciseText(liftUpSpeedField), "Lift up speed", errors);
        Double liftDownSpeed = parsePositive(preciseText(liftDownSpeedField), "Lift down speed", errors);
        Double safeMoveSpeed = parsePositive(preciseText(safeMoveSpeedField), "Safe move speed", errors);
        Double indexStep = null;
        Double indexOffset = null;
        // Index angles are checked only for indexed types. An offset of 360 is rejected while
        // 359.9 passes; zero or negative steps already fail parsePositive, so the range check adds
        // the upper bound, e.g. 400 is rejected.
        if (StrategyType.isIndexed(selectedType)) {
            indexOffset = parseNonNegative(preciseText(indexOffsetField), "Index offset", errors);
            if (indexOffset != null && indexOffset >= 360.0)
                errors.add("Index offset must be less than 360 degrees.");
            indexStep = parsePositive(preciseText(indexStepField), "Index step", errors);
            if (indexStep != null && (indexStep <= 0.0 || indexStep > 360.0))
                errors.add("Index step must be between 0 and 360 degrees.");
        }
        Double approachAllowance = parseNonNegative(preciseText(approachAllowanceField), "Approach allowance", errors);
        Object bitSelection = bitBox.getSelectedItem();
        if (bitSelection == null || "Select bit...".equals(bitSelection))
            errors.add("Select a bit.");
        // The first failure stops the save before any setter runs, so the config never receives a
        // mix of old and new values.
        if (!errors.isEmpty()) {
            showErrors("Please fix the strategy settings:", errors);
            return false;
        }
        // Type, axis, bit and parameters are captured before writing, to decide afterwards whether
        // onApplied and preset clearing are needed.
        StrategyType previousType = config.getStrategyType();
        StrategySlotConfig.RotaryAxis previousAxis = config.getRotaryAxis();
        String previousBit = config.getBitLabel();
        HashMap<String, Double> previousParameters = new HashMap<>(config.getParameters());
        config.setStrategyType(selectedType);
        // Milling direction is written only for longitudinal or adaptive scallop types, the same
        // rule commitChoice uses.
        if ((selectedType != null && selectedType.isLongitudinal() || finishing)
                && config.getMillingDirection()
                != millingBox.getSelectedItem())
            config.setMillingDirection((MillingDirection) millingBox.getSelectedItem());
        config.setBitLabel(bitSelection.toString());
        if (depth != null && config.getDepthOfCutMm() != depth)
            config.setDepthOfCutMm(depth);
        if (maxReachDepth != null && config.getMaxReachDepthMm() != maxReachDepth)
            config.setMaxReachDepthMm(maxReachDepth);
        if (stepover != null && config.getStepoverMm() != stepover) config.setStepoverMm(stepover);
        if (passes != null) config.setDetailExtraPasses(passes.intValue());
        if (crest != null) config.setScallopHeightMm(crest);
        if (finishing) config.setFinishingVersion(
                (FinishingVersion) finishingVersionBox.getSelectedItem());
        if (retract != null && config.getSafetyRetractMm() != retract)
            config.setSafetyRetractMm(retract);
        if (tolerance != null && config.getLongitudinalToleranceMm() != tolerance)
            config.setLongitudinalToleranceMm(tolerance);
        if (crestTarget != null && config.getLongitudinalCrestTargetMm() != crestTarget)
            config.setLongitudinalCrestTargetMm(crestTarget);
        config.getParameters().put(KEY_RPM, rpm);
        if (indexOffset != null && config.getIndexOffsetDeg() != indexOffset)
            config.setIndexOffsetDeg(indexOffset);
        if (indexStep != null && config.getIndexStepDeg() != indexStep)
            config.setIndexStepDeg(indexStep);
        if (approachAllowance != null && config.getApproachAllowanceMm() != approachAllowance)
            config.setApproachAllowanceMm(approachAllowance);
        if (cuttingSpeed != null && config.getCuttingSpeed() != cuttingSpeed)
            config.setCuttingSpeed(cuttingSpeed);
        if (airCutSpeed != null && config.getAirCutSpeed() != airCutSpeed)
            config.setAirCutSpeed(airCutSpeed);
        if (liftUpSpeed != null && config.getLiftUpSpeed() != liftUpSpeed)
            config.setLiftUpSpeed(liftUpSpeed);
        if (liftDownSpeed != null && config.getLiftDownSpeed() != liftDownSpeed)
            config.setLiftDownSpeed(liftDownSpeed);
        if (safeMoveSpeed != null && config.getSafeMoveSpeed() != safeMoveSpeed)
            config.setSafeMoveSpeed(safeMoveSpeed);
        // Texts are regrouped under loading so that the rewrite does not mark the panel dirty;
        // texts that cannot be regrouped are left as typed.
        loading = true;
        for (JTextField field : fields()) {
            try {
                field.setText(UiNumbers.groupFieldText(field.getText()));
            } catch (NumberFormatException ignored) {
                // Text that cannot be regrouped is left as typed.
            }
        }
        loading = false;
        // Snapshots take the values back from the config in fields() order, so each field's exact
        // value matches what was stored, including values this save skipped for the type.
        Double[] committed = {config.getDepthOfCutMm(), config.getMaxReachDepthMm(),
                config.getStepoverMm(), config.getParameters().get(KEY_RPM),
                config.getCuttingSpeed(), config.getLiftUpSpeed(),
                config.getLiftDownSpeed(), config.getSafeMoveSpeed(),
                config.getIndexStepDeg(), config.getIndexOffsetDeg(),
                config.getApproachAllowanceMm(), config.getScallopHeightMm(),
                config.getSafetyRetractMm(), config.getDetailExtraPassesValue(),
                config.getLongitudinalToleranceMm(),
                config.getLongitudinalCrestTargetMm(), config.getAirCutSpeed()};
        JTextField[] inputs = fields();
        for (int i = 0; i < inputs.length; i++) {
            loadedText.put(inputs[i], inputs[i].getText());
            loadedValues.put(inputs[i], committed[i]);
        }
        dirty = false;
        error.setText(" ");
        error.setToolTipText(null);
        status.setText("Applied");
        // A changed bit or parameter turns the preset into a user configuration.
        if (!Objects.equals(previousBit, config.getBitLabel())
                || !previousParameters.equals(config.getParameters()))
            config.setPresetPending(false);
        // Listeners are notified only when the save changed type, rotary axis, bit or parameters;
        // a save that rewrote identical values stays silent.
        if (previousType != config.getStrategyType()
                || previousAxis != config.getRotaryAxis()
                || !Objects.equals(previousBit, config.getBitLabel())
                || !previousParameters.equals(config.getParameters()))
            onApplied.run();
        feedbackChanged();
        return true;
    }

    /**
     * Returns the exact loaded value as text when the field is unedited, so that a formatted
     * display value is never parsed back in its place. Once the text differs from the snapshot,
     * the typed text is used.
     */
    private String preciseText(JTextField field) {
        if (!Objects.equals(field.getText(), loadedText.get(field))
                || loadedValues.get(field) == null) return field.getText();
        return Double.toString(loadedValues.get(field));
    }

    /**
     * Blank input reports "is required"; unparsable input reports "must be a number"; zero,
     * negative, infinite or NaN values report "must be positive". In each case null is returned
     * and the message is added to errors.
     */
    private Double parsePositive(String raw, String label, List<String> errors) {
        if (raw == null || raw.isBlank()) { errors.add(label + " is required."); return null; }
        try {
            double value = UiNumbers.parseGrouped(raw);
            if (!Double.isFinite(value) || value <= 0) {
                errors.add(label + " must be positive.");
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            errors.add(label + " must be a number.");
            return null;
        }
    }

    /**
     * Same as parsePositive, except zero is accepted; for example 0 passes while -0.5 adds "must
     * be zero or greater".
     */
    private Double parseNonNegative(String raw, String label, List<String> errors) {
        if (raw == null || raw.isBlank()) { errors.add(label + " is required."); return null; }
        try {
            double value = UiNumbers.parseGrouped(raw);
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

    /**
     * A finite whole value such as 3.0 is shown through UiNumbers.integer; anything else, such as
     * 2.5, falls back to Double.toString.
     */
    private String formatPasses(double value) {
        return Double.isFinite(value) && value == Math.rint(value)
                ? UiNumbers.integer((long) value) : Double.toString(value);
    }

    /**
     * A missing value, such as an absent rpm parameter, becomes empty text, which later fails as
     * "is required".
     */
    private String formatNumber(Double n) {
        if (n == null) return "";
        return UiNumbers.strategyNumber(n);
    }

    /**
     * Shows and enables rows for the selected type. Indexed types get index angles and stock map;
     * longitudinal types get safety retract and milling direction; longitudinal finishing gets
     * profile tolerance and crest options; adaptive scallop gets crest target, method and note;
     * ridge/valley gets detectors, passes and note.
     */
    private void updateTypeFields() {
        StrategyType type = (StrategyType) typeBox.getSelectedItem();
        boolean indexed = StrategyType.isIndexed(type);
        boolean longitudinal = type != null && type.isLongitudinal();
        boolean relief = type == StrategyType.LONGITUDINAL_FINISHING;
        boolean finishing = type == StrategyType.ADAPTIVE_SCALLOP_FINISHING;
        boolean detail = type == StrategyType.RIDGE_VALLEY_FINISHING;
        detailDetectors.setEditingEnabled(detail && editingEnabled && config != null);
        showRow(detailDetectors, detail);
        detailPassesField.setEnabled(detail);
        showRow(detailPassesField, detail);
        showRow(detailNote, detail);
        safetyRetractField.setEnabled(longitudinal);
        safetyRetractRow.setVisible(longitudinal);
        safetyRetractLabel.setVisible(longitudinal);
        FormHelp.apply(safetyRetractField, "strategy.safety-retract");
        scallopField.setEnabled(finishing);
        finishingNote.setVisible(finishing);
        finishingVersionBox.setEnabled(finishing && editingEnabled && config != null);
        showRow(finishingVersionBox, finishing);
        updateFinishingNote();
        depthField.setEnabled(!finishing && !detail && !relief);
        depthField.setVisible(!finishing && !detail && !relief);
        longitudinalToleranceField.setEnabled(relief);
        longitudinalToleranceField.setVisible(relief);
        showRow(longitudinalToleranceField, relief);
        showRow(longitudinalCrestPassesBox, relief);
        showRow(longitudinalCrestTargetField, relief);
        longitudinalCrestPassesBox.setEnabled(relief && editingEnabled && config != null);
        longitudinalCrestTargetField.setEnabled(longitudinalCrestPassesBox.isEnabled()
                && longitudinalCrestPassesBox.isSelected());
        millingBox.setEnabled(longitudinal || finishing);
        maxReachDepthField.setEnabled(!StrategyType.isParallel(type));
        stepoverRow.setVisible(!finishing);
        stepoverField.setEnabled(!finishing);
        stepoverLabel.setVisible(!finishing);
        // Longitudinal types reuse the stepover field for the circumferential step, so only the
        // label and help text change.
        stepoverLabel.setText(longitudinal ? "Circumferential step (mm)" : "Stepover (mm)");
        if (relief) {
            FormHelp.apply(stepoverField, "strategy.longitudinal-finishing-stepover");
        } else if (longitudinal) {
            FormHelp.set(stepoverField,
                    "Maximum arc spacing in mm at the outside of each radial layer. "
                            + "Converted to a closed set of B orientations and reduced when "
                            + "needed to overlap the actual tool profile. A smaller value adds "
                            + "lines; it is not an angle or a finishing tolerance.");
        } else if (detail) {
            FormHelp.set(stepoverField,
                    "Nominal transverse spacing in mm on the cylinder at the initial "
                            + "tip radius. A local 3D frame handles cylindrical singularities. "
                            + "Does not guarantee covered width or a measured residual crest. "
                            + "Requires Process.");
        } else {
            FormHelp.apply(stepoverField, "strategy.stepover");
        }
        indexStepField.setEnabled(indexed);
        indexOffsetField.setEnabled(indexed);
        stockMapBox.setEnabled(indexed && editingEnabled && config != null);
        showRow(stockMapBox, indexed);
        // Air cut speed applies only to indexed roughing and indexed finishing, which onSave
        // validates the same way.
        boolean drivenFeed = type == StrategyType.INDEXED_ROUGHING
                || type == StrategyType.INDEXED_FINISHING;
        airCutSpeedField.setEnabled(drivenFeed);
        showRow(airCutSpeedField, drivenFeed);
        showRow(maxReachDepthField, !StrategyType.isParallel(type));
        showRow(millingBox, longitudinal || finishing);
        showRow(indexOffsetField, indexed);
        showRow(indexStepField, indexed);
        showRow(depthField, !finishing && !detail && !relief);
        showRow(scallopField, finishing);
        // Validation is refreshed here only when indexStepField carries the cnc.validationFeedback
        // client property.
        if (indexStepField.getClientProperty("cnc.validationFeedback") != null)
            validateFields();
        revalidate();
        repaint();
    }

    /**
     * The help text and note follow the chosen finishing method; any method other than
     * SURFACE_GUIDED gets the residual-crest wording.
     */
    private void updateFinishingNote() {
        FormHelp.set(scallopField,
                finishingVersionBox.getSelectedItem() == FinishingVersion.SURFACE_GUIDED
                        ? "Target crest in mm, at least 0.004. Tool-based initial spacing "
                                + "and conservative face/edge density are planned upfront. "
                                + "Path approximation is bounded; actual contact coverage and "
                                + "physical finish are not measured."
                        : "Target residual crest in mm, at least 0.004. Tool-based spacing "
                                + "and coverage precision are automatic. A reserved "
                                + "approximation of at most 0.001 mm and 5% of this target "
                                + "compacts the path. Contact coverage remains an approximation, "
                                + "not a measured finish guarantee.");
        finishingNote.setText(finishingVersionBox.getSelectedItem() == FinishingVersion.SURFACE_GUIDED
                ? "<html>Near-finished stock required.<br>"
                        + "Face/edge risk bands; indexed 0 / 90 / 180 / 270°.<br>"
                        + "Redundant passes; coverage not measured.</html>"
                : "<html>Near-finished stock required.<br>"
                        + "Indexed rest: 0 / 90 / 180 / 270°.<br>"
                        + "Unresolved areas are reported.</html>");
    }

    /**
     * Components without a recorded row group are ignored.
     */
    private void showRow(JComponent field, boolean visible) {
        for (Component component : conditionalRows.getOrDefault(field, List.of()))
            component.setVisible(visible);
    }

    /**
     * Returns the validation message for one field, or null. Clean panels, missing configs and
     * disabled fields never report errors, so hidden rows cannot block a commit.
     */
    private String fieldError(JTextField field) {
        if (config == null || !dirty || !field.isEnabled()) return null;
        // Extra passes must be an integer from 0 to 32; the range and integer check only runs once
        // the text parses as a non-negative number.
        if (field == detailPassesField) {
            String problem = ValidationFeedback.groupedNonNegative(
                    field.getText(), "Extra passes per side");
            if (problem != null) return problem;
            double value = UiNumbers.parseGrouped(field.getText());
            return value > 32 || value != Math.rint(value)
                    ? "Extra passes per side must be an integer from 0 to 32." : null;
        }
        if (field == safetyRetractField)
            return ValidationFeedback.groupedPositive(field.getText(), "Safety retract (mm)");
        if (field == longitudinalToleranceField) {
            String problem = ValidationFeedback.groupedPositive(
                    field.getText(), "Profile tolerance (mm)");
            if (problem != null) return problem;
            return UiNumbers.parseGrouped(field.getText()) < 0.001
                    ? "Profile tolerance must be at least 0.001 mm." : null;
        }
        if (field == longitudinalCrestTargetField)
            return ValidationFeedback.groupedPositive(field.getText(), "Crest target (mm)");
        if (field == scallopField) {
            String problem = ValidationFeedback.groupedPositive(
                    field.getText(), "Crest target (mm)");
            return problem != null ? problem
                    : (UiNumbers.parseGrouped(field.getText()) < 0.004
                    ? "Crest target must be at least 0.004 mm." : null);
        }
        if (field == indexOffsetField) {
            String problem = ValidationFeedback.groupedNonNegative(
                    field.getText(), "Index offset (degrees)");
            return problem != null ? problem
                    : (UiNumbers.parseGrouped(field.getText()) >= 360.0
                    ? "Index offset must be less than 360 degrees." : null);
        }
        // The index step upper bound is 360 inclusive, so 360 passes and 360.5 fails.
        if (field == indexStepField) {
            if (!StrategyType.isIndexed(typeBox.getSelectedItem())) return null;
            String error = ValidationFeedback.groupedPositive(
                    field.getText(), "Index step (degrees)");
            return error != null ? error
                    : (UiNumbers.parseGrouped(field.getText()) > 360.0
                    ? "Index step must be at most 360 degrees." : null);
        }
        if (field == approachAllowanceField)
            return ValidationFeedback.groupedNonNegative(
                    field.getText(), "Approach allowance (mm)");
        // Every other field only has to be positive; the label is picked by identity, and any
        // field not listed falls back to the safe move label.
        String label = field == depthField ? "Depth of cut (mm)"
                : field == maxReachDepthField ? "Maximum reach depth (mm)"
                : field == stepoverField ? "Stepover (mm)"
                : field == rpmField ? "Spindle RPM"
                : field == cuttingSpeedField ? "Cutting speed (mm/min)"
                : field == airCutSpeedField ? "Air cut speed (mm/min)"
                : field == liftUpSpeedField ? "Lift up speed (mm/min)"
                : field == liftDownSpeedField ? "Lift down speed (mm/min)"
                : "Safe move speed (mm/min)";
        return ValidationFeedback.groupedPositive(field.getText(), label);
    }

    /**
     * Refreshes every field's marker and the bit marker. It is skipped while loading, so
     * half-written widgets are never judged.
     */
    private void validateFields() {
        if (loading) return;
        for (JTextField field : fields()) ValidationFeedback.refresh(field);
        // The bit is flagged only once the panel has edits and no real bit is chosen, including
        // the placeholder.
        Object bit = bitBox.getSelectedItem();
        ValidationFeedback.error(bitBox,
                config != null && dirty && (bit == null
                        || "Select bit...".equals(bit))
                        ? "Select a bit from Bit Library for this strategy." : null);
    }

    /**
     * The error line shows the first message plus a count of the rest, e.g. three errors give
     * "first (+2)"; the tooltip lists all messages, one per line.
     */
    private void showErrors(String header, List<String> errors) {
        error.setText(errors.get(0) + (errors.size() > 1
                ? " (+" + (errors.size() - 1) + ")" : ""));
        error.setToolTipText(ValidationFeedback.html(String.join("\n", errors)));
    }
}
