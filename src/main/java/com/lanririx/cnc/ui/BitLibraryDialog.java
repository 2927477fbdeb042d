/*
 * Runs a modal editor for a list of cutter bit settings. The left list shows the bits by label,
 * the centre form edits one bit, and the right panel draws a fixed schematic of a bit. Selecting a
 * row copies that bit into the form and records the form as a baseline FormState. Every later edit
 * compares the live form against that baseline to decide which buttons are enabled. Update writes
 * the parsed values back into the selected BitSetting, Save as new appends a new one, and Delete
 * removes one after confirmation. Each of these passes a copy of the whole list to the save
 * handler, and the suppressDirtyUpdates flag stops button updates while the code itself is filling
 * the form.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.lanririx.cnc.voxels.VBitProfile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BitLibraryDialog extends JDialog {
    /**
     * Mirrors the bits list in the same order. Only refreshList rebuilds it, so any change to bits
     * needs a refreshList call before the list view shows it.
     */
    private final DefaultListModel<BitSetting> listModel = new DefaultListModel<>();
    private final JList<BitSetting> bitList = new JList<>(listModel);

    private final JTextField labelField = new JTextField(16);
    private final JTextField makerField = new JTextField(16);
    private final JTextField productField = new JTextField(16);
    private final JTextField diameterField = new JTextField(10);
    private final JTextField fluteCountField = new JTextField(10);
    private final JTextField fluteLengthField = new JTextField(10);
    private final JTextField safeLengthField = new JTextField(10);
    private final JTextField tipDiameterField = new JTextField(10);
    /**
     * Offers every TipShape constant. It is only enabled for V-bits, and the diagram reads its
     * current value on each repaint.
     */
    private final JComboBox<VBitProfile.TipShape> tipShapeBox =
            new JComboBox<>(VBitProfile.TipShape.values());
    /**
     * Both message labels start as a single space rather than an empty string, so they keep their
     * text height and the layout does not jump when a message appears.
     */
    private final JLabel errorMessage = new JLabel(" ");
    private final JLabel statusMessage = new JLabel(" ");

    private final JTextField angleField = new JTextField(10);
    private final JTextField speedField = new JTextField(10);
    /**
     * Holds the tool type, shown as "Flute end shape". Its selection decides whether the angle,
     * tip diameter and tip shape inputs are active and validated.
     */
    private final JComboBox<SimulationSettings.ToolType> endShapeBox = new JComboBox<>(SimulationSettings.ToolType.values());

    /**
     * Working copy of the library that this dialog owns. Update mutates elements in place, while
     * Save as new and Delete change its membership.
     */
    private final List<BitSetting> bits = new ArrayList<>();
    /**
     * The element of bits that Update writes into. Null means the form describes a new, unsaved
     * bit, so Update stays disabled and Save as new becomes the default button.
     */
    private BitSetting selectedBit;
    /**
     * Receives a fresh ArrayList of the current bits after each successful change. When it is
     * null, changes stay in this dialog's list and no "saved" status is shown.
     */
    private final Consumer<List<BitSetting>> saveHandler;
    /**
     * Taken from labelField before any error marking and reapplied to every text field by
     * resetField. This assumes all the text fields share one look.
     */
    private final Border defaultFieldBorder;
    private final Border errorFieldBorder = BorderFactory.createLineBorder(UiStyle.errorColor());
    /**
     * The three action buttons only exist after buildButtons runs. updateDirtyState and
     * updateDeleteState return early while they are still null.
     */
    private JButton updateButton;
    private JButton saveAsNewButton;
    private JButton deleteButton;
    /**
     * Snapshot of the form right after it was last filled or saved. The form is "dirty" whenever
     * the live FormState differs from this snapshot.
     */
    private FormState baselineState;
    /**
     * Set while selectBit or clearSelection write into the fields, so the document and combo
     * listeners skip updateDirtyState until the baseline matches the new contents.
     */
    private boolean suppressDirtyUpdates;

    /**
     * The call order matters. Buttons exist before wireDirtyTracking, and clearSelection sets
     * new-bit defaults and a baseline. Selecting index 0 then fires the list listener, which calls
     * selectBit and replaces those defaults with the first bit. A null initialBits simply gives an
     * empty library.
     */
    public BitLibraryDialog(JFrame owner, List<BitSetting> initialBits, Consumer<List<BitSetting>> saveHandler) {
        super(owner, "Bit Library", true);
        UiNumbers.rightAlign(diameterField, fluteLengthField, fluteCountField, safeLengthField,
                tipDiameterField, angleField, speedField);
        this.saveHandler = saveHandler;
        if (initialBits != null) {
            bits.addAll(initialBits);
        }
        // Must be read before any field gets errorFieldBorder; otherwise resetField would restore
        // the error border.
        defaultFieldBorder = labelField.getBorder();

        CncUiMetadata.window(this, "bit-library.dialog");
        JPanel content = (JPanel) getContentPane();
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        setLayout(new BorderLayout(16, 16));
        add(buildListPanel(), BorderLayout.WEST);
        add(buildFormPanel(), BorderLayout.CENTER);
        add(buildButtons(), BorderLayout.SOUTH);
        wireDirtyTracking();
        refreshList();
        clearSelection();
        tagFields();
        installShortcuts();
        // With an empty library the form stays in new-bit mode with the defaults from
        // clearSelection.
        if (!bits.isEmpty()) {
            bitList.setSelectedIndex(0);
        }
        // The minimum size is set before pack, so pack never shrinks the dialog below 900 by 650.
        setMinimumSize(new Dimension(900, 650));
        pack();
        // Puts the caret in the label field once the window is shown. Requesting focus earlier,
        // before the window is visible, would have no effect.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                labelField.requestFocusInWindow();
            }
        });
        setLocationRelativeTo(owner);
    }

    /**
     * Builds the scrolling single-selection list whose selection drives the form through
     * selectBit.
     */
    private JPanel buildListPanel() {
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        CncUiMetadata.tag(panel, "bit-library.list-section", "section");
        CncUiMetadata.tag(bitList, "bit-library.bits", "list", "focus");
        panel.setBorder(BorderFactory.createTitledBorder("Bits"));
        bitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        bitList.setVisibleRowCount(10);
        // Ignores the intermediate events fired while a selection is still changing, so selectBit
        // runs once per final selection. A cleared selection arrives here as null.
        bitList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                selectBit(bitList.getSelectedValue());
            }
        });
        // Shows only the bit label. A new opaque JLabel is built for each cell, using the list's
        // own selection colours so selected rows look like standard list rows.
        bitList.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
            JLabel label = new JLabel(value == null ? "" : value.getLabel());
            label.setOpaque(true);
            if (isSelected) {
                label.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            } else {
                label.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }
            label.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            return label;
        });
        JScrollPane scroll = new JScrollPane(bitList);
        scroll.setPreferredSize(new Dimension(220, 220));
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Lays out a two-column grid of labels and inputs, one row per bit property in a fixed order,
     * with the diagram placed to the right.
     */
    private JPanel buildFormPanel() {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        CncUiMetadata.tag(panel, "bit-library.details", "detailsPanel");
        panel.setBorder(BorderFactory.createTitledBorder("Bit Details"));
        JPanel form = new JPanel(new GridBagLayout());
        CncUiMetadata.tag(form, "bit-library.form", "form");
        // Installs help tooltips before any validation. markFieldError later reads the help text
        // stored on each field.
        applyFieldTooltips();

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridx = 0;
        c.gridy = 0;
        form.add(new JLabel("Label"), c);
        c.gridx = 1;
        form.add(labelField, c);

        c.gridx = 0;
        c.gridy++;
        form.add(new JLabel("Maker (optional)"), c);
        c.gridx = 1;
        form.add(makerField, c);

        c.gridx = 0;
        c.gridy++;
        form.add(new JLabel("Product ID (optional)"), c);
        c.gridx = 1;
        form.add(productField, c);

        c.gridx = 0;
        c.gridy++;
        form.add(new JLabel("Flute diameter (mm)"), c);
        c.gridx = 1;
        form.add(diameterField, c);

        c.gridx = 0;
        c.gridy++;
        form.add(new JLabel("Flute length (mm)"), c);
        c.gridx = 1;
        form.add(fluteLengthField, c);

        c.gridx = 0;
        c.gridy++;
        form.add(new JLabel("Number of flutes (optional)"), c);
        c.gridx = 1;
        form.add(fluteCountField, c);

        c.gridx = 0;
        c.gridy++;
        form.add(new JLabel("Safe length above flute (mm)"), c);
        c.gridx = 1;
        form.add(safeLengthField, c);

        c.gridx = 0;
        c.gridy++;
        form.add(new JLabel("Flute angle (deg)"), c);
        c.gridx = 1;
        form.add(angleField, c);

        c.gridx = 0;
        c.gridy++;
        JLabel tipLabel = CncUiMetadata.tag(new JLabel("Tip diameter (mm)"),
                "bit-library.tip-diameter-label", "label");
        tipLabel.setLabelFor(tipDiameterField);
        form.add(tipLabel, c);
        c.gridx = 1;
        form.add(tipDiameterField, c);

        c.gridx = 0;
        c.gridy++;
        JLabel shapeLabel = new JLabel("V-bit tip shape");
        shapeLabel.setLabelFor(tipShapeBox);
        form.add(shapeLabel, c);
        c.gridx = 1;
        form.add(tipShapeBox, c);

        c.gridx = 0;
        c.gridy++;
        form.add(new JLabel("Flute end shape"), c);
        c.gridx = 1;
        form.add(endShapeBox, c);

        c.gridx = 0;
        c.gridy++;
        form.add(new JLabel("Cutting speed (mm/min)"), c);
        c.gridx = 1;
        form.add(speedField, c);

        // Relies on every row adding exactly a JLabel and then its input, so even indexes are
        // labels. Adding any other component here would break these casts. The loop gives labels a
        // fixed 210 by 28 size and every input a height of 28 while keeping its natural width.
        Component[] rows = form.getComponents();
        for (int i = 0; i + 1 < rows.length; i += 2) {
            JLabel label = (JLabel) rows[i];
            JComponent field = (JComponent) rows[i + 1];
            label.setPreferredSize(new Dimension(210, 28));
            label.setLabelFor(field);
            field.setPreferredSize(new Dimension(field.getPreferredSize().width, 28));
        }

        panel.add(PreparationPanels.formScroll(form), BorderLayout.CENTER);

        panel.add(buildDiagramPanel(), BorderLayout.EAST);
        return panel;
    }

    /**
     * Builds the action bar with the error and status lines stacked above it. Update, Save as new
     * and Delete start disabled until the first dirty or delete check.
     */
    private JPanel buildButtons() {
        JPanel panel = CncUiMetadata.tag(new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0)),
                "bit-library.action-bar", "actionBar");
        JButton newButton = new JButton("New bit");
        updateButton = new JButton("Update");
        saveAsNewButton = new JButton("Save as new bit");
        deleteButton = new JButton("Delete");
        JButton closeButton = new JButton("Close");

        // "New bit" only resets the form to new-bit defaults; nothing is added to the library
        // until Save as new succeeds.
        newButton.addActionListener(e -> clearSelection());
        updateButton.addActionListener(e -> onSave());
        saveAsNewButton.addActionListener(e -> onSaveAsNew());
        deleteButton.addActionListener(e -> onDelete());
        closeButton.addActionListener(e -> closeLibrary());

        CncUiMetadata.tag(newButton, "bit-library.new-action", "secondaryAction", "click");
        CncUiMetadata.tag(updateButton, "bit-library.update-action", "primaryAction", "click");
        CncUiMetadata.tag(saveAsNewButton, "bit-library.save-as-new-action",
                "secondaryAction", "click");
        CncUiMetadata.tag(deleteButton, "bit-library.delete-action", "secondaryAction", "click");
        CncUiMetadata.tag(closeButton, "bit-library.close-action", "secondaryAction", "click");
        updateButton.setEnabled(false);
        saveAsNewButton.setEnabled(false);
        deleteButton.setEnabled(false);

        panel.add(newButton);
        panel.add(saveAsNewButton);
        panel.add(deleteButton);
        panel.add(closeButton);
        // Added last so that, with right-aligned flow layout, Update sits at the far right of the
        // bar.
        panel.add(updateButton);
        JPanel bottom = new JPanel(new BorderLayout(0, 8));
        // Two rows: the first validation error on top, and the save status below it.
        JPanel messages = new JPanel(new GridLayout(2, 1));
        CncUiMetadata.tag(errorMessage, "bit-library.error", "errorMessage");
        errorMessage.setForeground(UiStyle.errorColor());
        CncUiMetadata.tag(statusMessage, "bit-library.status", "statusMessage");
        messages.add(errorMessage);
        messages.add(statusMessage);
        bottom.add(messages, BorderLayout.CENTER);
        bottom.add(panel, BorderLayout.SOUTH);
        return bottom;
    }

    /**
     * Gives each input a stable metadata id. The order of fields and ids must match index by
     * index, and it is the same pairing that applyFieldTooltips uses.
     */
    private void tagFields() {
        JTextField[] fields = {labelField, makerField, productField, diameterField, fluteLengthField,
            fluteCountField, safeLengthField, angleField, tipDiameterField, speedField};
        String[] ids = {"label", "maker", "product", "diameter", "flute-length", "flute-count",
            "safe-length", "angle", "tip-diameter", "speed"};
        for (int i = 0; i < fields.length; i++) {
            CncUiMetadata.tag(fields[i], "bit-library." + ids[i], "field", "setValue", "focus");
        }
        CncUiMetadata.tag(tipShapeBox, "bit-library.tip-shape", "field",
                "selectValue", "focus");
        // The end-shape combo carries the id "type", matching the ToolType it selects, not its
        // on-screen label.
        CncUiMetadata.tag(endShapeBox, "bit-library.type", "field",
                "selectValue", "focus");
    }

    /**
     * Single exit path for the Close button, the Escape key and the window close box. It records a
     * "CLOSED" outcome on the content pane before disposing, and nothing is saved here.
     */
    private void closeLibrary() {
        ((JComponent) getContentPane()).putClientProperty("ui.outcome", "CLOSED");
        dispose();
    }

    /**
     * Keyboard bindings. Escape closes; the menu shortcut key with S saves, preferring Update and
     * otherwise Save as new, and does nothing when neither button is enabled; the same key with N
     * starts a new bit and focuses the label field.
     */
    private void installShortcuts() {
        int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "close", this::closeLibrary);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuMask), "save", () -> {
            if (updateButton.isEnabled()) {
                onSave();
            } else if (saveAsNewButton.isEnabled()) {
                onSaveAsNew();
            }
        });
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_N, menuMask), "new", () -> {
            clearSelection();
            labelField.requestFocusInWindow();
        });
        // Delete is bound in the list's own focused input map, not the window-wide map. Pressing
        // Delete inside a text field therefore still edits text instead of removing a bit.
        bitList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-bit");
        bitList.getActionMap().put("delete-bit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (deleteButton.isEnabled()) {
                    onDelete();
                }
            }
        });
        // Makes Enter trigger Update at first. updateDirtyState swaps the default to Save as new
        // whenever no bit is selected.
        getRootPane().setDefaultButton(updateButton);
        // Sends the close box through closeLibrary so it records the same outcome as the Close
        // button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                closeLibrary();
            }
        });
    }

    /**
     * Registers the action in the root pane's WHEN_IN_FOCUSED_WINDOW map, so the key works
     * whichever component in the dialog has focus. Reusing a name replaces the earlier action.
     */
    private void bind(KeyStroke key, String name, Runnable action) {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, name);
        getRootPane().getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    /**
     * Rebuilds the model from bits and drops the selection. If a row was selected, this fires the
     * list listener with null, which clears selectedBit, so callers reselect afterwards with
     * selectBitByLabel.
     */
    private void refreshList() {
        listModel.clear();
        for (BitSetting bit : bits) {
            listModel.addElement(bit);
        }
        bitList.clearSelection();
    }

    /**
     * Copies a bit into the form. A null bit only clears selectedBit and leaves the field text as
     * it was. The baseline is taken after every field, including the angle rewrite from
     * updateAngleFieldForType, so these programmatic writes never count as user edits.
     */
    private void selectBit(BitSetting bit) {
        suppressDirtyUpdates = true;
        selectedBit = bit;
        if (bit == null) {
            suppressDirtyUpdates = false;
            return;
        }
        labelField.setText(bit.getLabel());
        makerField.setText(safe(bit.getMakerName()));
        productField.setText(safe(bit.getProductId()));
        diameterField.setText(formatNumber(bit.getDiameter()));
        fluteLengthField.setText(formatNumber(bit.getFluteLength()));
        // A flute count of 0 shows as blank, the same form that parseFluteCount reads back as 0.
        fluteCountField.setText(bit.getFluteCount() == 0 ? "" : Integer.toString(bit.getFluteCount()));
        safeLengthField.setText(formatNumber(bit.getSafeLengthAboveFlute()));
        angleField.setText(formatNumber(bit.getAngleDeg()));
        tipDiameterField.setText(formatNumber(bit.getTipDiameterMm()));
        tipShapeBox.setSelectedItem(bit.getTipShape());
        speedField.setText(formatNumber(bit.getRecommendedCuttingSpeedMmPerMin()));
        endShapeBox.setSelectedItem(bit.getType());
        // For non-V-bits this overwrites the angle text with "0.000" whatever the stored angle
        // was. The V-bit defaults only fill blank or "0.000" values.
        updateAngleFieldForType(bit.getType());
        setBaselineState();
        suppressDirtyUpdates = false;
        updateDirtyState();
        updateDeleteState();
    }

    /**
     * Resets the form to new-bit defaults: tip shape FLAT, tip diameter "0.150", type BALL_NOSE
     * and angle "0.000", with every other field empty. It then takes the baseline, so the blank
     * form counts as clean.
     */
    private void clearSelection() {
        suppressDirtyUpdates = true;
        selectedBit = null;
        tipShapeBox.setSelectedItem(VBitProfile.TipShape.FLAT);
        // Clearing the list selection may fire the selection listener with null, which runs
        // selectBit(null).
        bitList.clearSelection();
        labelField.setText("");
        makerField.setText("");
        productField.setText("");
        diameterField.setText("");
        fluteLengthField.setText("");
        fluteCountField.setText("");
        safeLengthField.setText("");
        speedField.setText("");
        tipDiameterField.setText(formatNumber(0.15));
        endShapeBox.setSelectedItem(SimulationSettings.ToolType.BALL_NOSE);
        updateAngleFieldForType(SimulationSettings.ToolType.BALL_NOSE);
        setBaselineState();
        suppressDirtyUpdates = false;
        updateDirtyState();
        updateDeleteState();
    }

    /**
     * Validates every field first, collecting all messages while bordering each bad field, and
     * saves nothing if any check fails. It then writes the parsed values into selectedBit in
     * place, rebuilds the list, reselects the bit and hands a copy of the list to the save
     * handler.
     */
    private void onSave() {
        clearFieldErrors();
        List<String> errors = new ArrayList<>();

        String label = labelField.getText().trim();
        // The selected bit is passed in so it is left out of the uniqueness check, which lets an
        // edited bit keep its own label.
        String labelError = ValidationUtil.validateBitLabelUnique(label, bits, selectedBit);
        if (labelError != null) {
            markFieldError(labelField, labelError, errors);
        }

        Double diameter = parsePositive(diameterField.getText(), "Flute diameter", diameterField, errors);
        Double fluteLength = parsePositive(fluteLengthField.getText(), "Flute length", fluteLengthField, errors);
        int fluteCount = parseFluteCount(errors);
        Double safeLength = parseNonNegative(safeLengthField.getText(), "Safe length above flute", safeLengthField, errors);
        Double speed = parsePositive(speedField.getText(), "Cutting speed", speedField, errors);

        SimulationSettings.ToolType type = (SimulationSettings.ToolType) endShapeBox.getSelectedItem();
        // Non-V-bits store an angle of 0. For V-bits the angle must be positive and below 180: for
        // example 179.9 passes and 180 is rejected.
        Double angle = 0.0;
        if (type == SimulationSettings.ToolType.V_BIT) {
            angle = parsePositive(angleField.getText(), "Flute angle", angleField, errors);
            if (angle != null && angle >= 180.0) {
                markFieldError(angleField, "Flute angle must be less than 180 degrees.", errors);
            }
        }

        // tip is only parsed for V-bits and stays null otherwise. A tip equal to the flute
        // diameter is allowed, but 7 against a diameter of 6 is rejected.
        Double tip = type == SimulationSettings.ToolType.V_BIT
                ? parsePositive(tipDiameterField.getText(), "Tip diameter (flat or sphere)", tipDiameterField, errors)
                : null;
        if (tip != null && diameter != null && tip > diameter) {
            markFieldError(tipDiameterField,
                    "Tip diameter (flat or sphere) must not exceed flute diameter.",
                    errors);
        }

        if (!errors.isEmpty()) {
            showErrors(errors);
            return;
        }

        // Without a selected bit there is nothing to update, so the method stops after validation
        // without saving.
        if (selectedBit == null) {
            return;
        }

        selectedBit.setLabel(label);
        selectedBit.setType(type);
        selectedBit.setDiameter(diameter);
        selectedBit.setAngleDeg(angle);
        // For non-V-bits the bit's stored tip diameter and tip shape are left as they were.
        if (tip != null) {
            selectedBit.setTipDiameterMm(tip);
            selectedBit.setTipShape((VBitProfile.TipShape) tipShapeBox.getSelectedItem());
        }
        selectedBit.setFluteLength(fluteLength);
        selectedBit.setFluteCount(fluteCount);
        selectedBit.setSafeLengthAboveFlute(safeLength);
        selectedBit.setRecommendedCuttingSpeedMmPerMin(speed);
        selectedBit.setMakerName(makerField.getText().trim());
        selectedBit.setProductId(productField.getText().trim());

        refreshList();
        // Reselecting by label calls selectBit, which reformats the fields to three decimals and
        // resets the baseline.
        selectBitByLabel(label);

        if (saveHandler != null) {
            // The handler gets a new list, but it holds the same BitSetting objects the dialog
            // keeps editing.
            saveHandler.accept(new ArrayList<>(bits));
            statusMessage.setText("Tool library saved.");
        }
        setBaselineState();
        updateDirtyState();
    }

    /**
     * Uses the same validation as onSave, but builds a new BitSetting and appends it to bits.
     * Flute count and the V-bit tip values are set after construction because the constructor does
     * not take them.
     */
    private void onSaveAsNew() {
        clearFieldErrors();
        List<String> errors = new ArrayList<>();

        String label = labelField.getText().trim();
        // Passing null checks the label against every existing bit, so saving under the selected
        // bit's unchanged label fails as a duplicate.
        String labelError = ValidationUtil.validateBitLabelUnique(label, bits, null);
        if (labelError != null) {
            markFieldError(labelField, labelError, errors);
        }

        Double diameter = parsePositive(diameterField.getText(), "Flute diameter", diameterField, errors);
        Double fluteLength = parsePositive(fluteLengthField.getText(), "Flute length", fluteLengthField, errors);
        int fluteCount = parseFluteCount(errors);
        Double safeLength = parseNonNegative(safeLengthField.getText(), "Safe length above flute", safeLengthField, errors);
        Double speed = parsePositive(speedField.getText(), "Cutting speed", speedField, errors);

        SimulationSettings.ToolType type = (SimulationSettings.ToolType) endShapeBox.getSelectedItem();
        Double angle = 0.0;
        if (type == SimulationSettings.ToolType.V_BIT) {
            angle = parsePositive(angleField.getText(), "Flute angle", angleField, errors);
            if (angle != null && angle >= 180.0) {
                markFieldError(angleField, "Flute angle must be less than 180 degrees.", errors);
            }
        }

        Double tip = type == SimulationSettings.ToolType.V_BIT
                ? parsePositive(tipDiameterField.getText(), "Tip diameter (flat or sphere)", tipDiameterField, errors)
                : null;
        if (tip != null && diameter != null && tip > diameter) {
            markFieldError(tipDiameterField,
                    "Tip diameter (flat or sphere) must not exceed flute diameter.",
                    errors);
        }

        if (!errors.isEmpty()) {
            showErrors(errors);
            return;
        }

        BitSetting bit = new BitSetting(
                label,
                type,
                diameter,
                angle,
                fluteLength,
                safeLength,
                speed,
                makerField.getText().trim(),
                productField.getText().trim());
        if (tip != null) {
            bit.setTipDiameterMm(tip);
            bit.setTipShape((VBitProfile.TipShape) tipShapeBox.getSelectedItem());
        }
        bit.setFluteCount(fluteCount);
        bits.add(bit);
        // refreshList may clear this through the selection listener; selectBitByLabel then selects
        // the new row, which sets it again through selectBit.
        selectedBit = bit;

        refreshList();
        selectBitByLabel(label);
        if (saveHandler != null) {
            saveHandler.accept(new ArrayList<>(bits));
            statusMessage.setText("Tool library saved.");
        }
        setBaselineState();
        updateDirtyState();
        updateDeleteState();
    }

    /**
     * Removes the selected bit only after a Yes answer; No or closing the prompt leaves everything
     * unchanged. The form keeps the deleted bit's text, but with selectedBit null Update stays
     * disabled, and the new baseline means Save as new needs a label change.
     */
    private void onDelete() {
        if (selectedBit == null) {
            return;
        }
        int result = JOptionPane.showConfirmDialog(this, "Delete the selected bit?", "Confirm Delete",
                JOptionPane.YES_NO_OPTION);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        bits.remove(selectedBit);
        selectedBit = null;
        // Changing the tip shape fires the combo listener, which repaints the diagram with the
        // flat tip.
        tipShapeBox.setSelectedItem(VBitProfile.TipShape.FLAT);
        refreshList();
        if (saveHandler != null) {
            saveHandler.accept(new ArrayList<>(bits));
            statusMessage.setText("Tool library saved.");
        }
        setBaselineState();
        updateDirtyState();
        updateDeleteState();
    }

    /**
     * Shows only the first collected message. The other invalid fields are still marked through
     * their borders and tooltips.
     */
    private void showErrors(List<String> errors) {
        errorMessage.setText(errors.get(0));
        statusMessage.setText("Changes have not been saved.");
    }

    /**
     * Clears the error line and all error borders before a new validation pass. Help tooltips are
     * reapplied because resetField and markFieldError replace them.
     */
    private void clearFieldErrors() {
        errorMessage.setText(" ");
        resetField(labelField);
        resetField(makerField);
        resetField(productField);
        resetField(diameterField);
        resetField(fluteLengthField);
        resetField(fluteCountField);
        resetField(safeLengthField);
        resetField(angleField);
        resetField(tipDiameterField);
        resetField(speedField);
        applyFieldTooltips();
    }

    private void resetField(JTextField field) {
        field.setBorder(defaultFieldBorder);
        field.setToolTipText(null);
    }

    /**
     * The tooltip combines the error message with the help text stored under the field's
     * "cnc.fieldHelp" client property. The message is also collected for showErrors.
     */
    private void markFieldError(JTextField field, String message, List<String> errors) {
        field.setBorder(errorFieldBorder);
        field.setToolTipText(ValidationFeedback.html(
                message + "\n" + field.getClientProperty("cnc.fieldHelp")));
        errors.add(message);
    }

    /**
     * A blank field means the count is unknown and gives 0 without an error. "4" gives 4, while
     * "0", "-2", "2.5" or "abc" mark an error and return 0. That 0 is never stored, because the
     * error stops the save.
     */
    private int parseFluteCount(List<String> errors) {
        String text = fluteCountField.getText().strip();
        if (text.isEmpty()) {
            return 0;
        }
        try {
            int count = Integer.parseInt(text);
            if (count > 0) {
                return count;
            }
        } catch (NumberFormatException ignored) {
            // Validation below gives the user a clear reason.
        }
        markFieldError(fluteCountField, "Number of flutes must be a positive whole number.", errors);
        return 0;
    }

    /**
     * Returns null after marking exactly one error: blank input is "required", text that is not a
     * number gets "must be a number", and zero, negative or non-finite values get "must be
     * positive". For example, "6.35" gives 6.35, "0" is rejected, and "Infinity" parses but fails
     * the finite check.
     */
    private Double parsePositive(String raw, String label, JTextField field, List<String> errors) {
        if (raw == null || raw.isBlank()) {
            markFieldError(field, label + " is required.", errors);
            return null;
        }
        try {
            double value = Double.parseDouble(raw.trim());
            if (!Double.isFinite(value) || value <= 0) {
                markFieldError(field, label + " must be positive.", errors);
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            markFieldError(field, label + " must be a number.", errors);
            return null;
        }
    }

    /**
     * Same as parsePositive except that zero is accepted: "0" gives 0.0, while "-1" is rejected as
     * "must be zero or greater".
     */
    private Double parseNonNegative(String raw, String label, JTextField field, List<String> errors) {
        if (raw == null || raw.isBlank()) {
            markFieldError(field, label + " is required.", errors);
            return null;
        }
        try {
            double value = Double.parseDouble(raw.trim());
            if (!Double.isFinite(value) || value < 0) {
                markFieldError(field, label + " must be zero or greater.", errors);
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            markFieldError(field, label + " must be a number.", errors);
            return null;
        }
    }

    /**
     * Always three decimals with a '.' separator under Locale.ROOT, so the output parses back with
     * Double.parseDouble: 6.35 becomes "6.350". The "0.000" checks in updateAngleFieldForType
     * depend on this exact format.
     */
    private String formatNumber(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Turns a missing maker or product into an empty field instead of the text "null".
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Selects the first row whose label matches exactly. The selection fires the list listener,
     * which loads that bit into the form. A blank label or no match leaves the selection
     * unchanged.
     */
    private void selectBitByLabel(String label) {
        if (label == null || label.isBlank()) {
            return;
        }
        for (int i = 0; i < listModel.getSize(); i++) {
            BitSetting bit = listModel.getElementAt(i);
            if (label.equals(bit.getLabel())) {
                bitList.setSelectedIndex(i);
                bitList.ensureIndexIsVisible(i);
                return;
            }
        }
    }

    /**
     * Enables the angle, tip diameter and tip shape inputs only for V_BIT. A V-bit gets defaults
     * where the text is blank or exactly "0.000": tip "0.150" and angle "60.000". Switching
     * ball-nose to V-bit therefore turns angle "0.000" into "60.000", but a typed "0" is not
     * replaced. Any other type forces the angle to "0.000" and leaves the tip text alone.
     */
    private void updateAngleFieldForType(SimulationSettings.ToolType type) {
        boolean isVBit = type == SimulationSettings.ToolType.V_BIT;
        angleField.setEnabled(isVBit);
        tipDiameterField.setEnabled(isVBit);
        tipShapeBox.setEnabled(isVBit);
        if (isVBit) {
            if (tipDiameterField.getText().isBlank() || "0.000".equals(tipDiameterField.getText())) {
                tipDiameterField.setText(formatNumber(0.15));
            }
            if (angleField.getText().isBlank() || "0.000".equals(angleField.getText())) {
                angleField.setText("60.000");
            }
        }
        if (!isVBit) {
            angleField.setText(formatNumber(0.0));
        }
    }

    /**
     * Any text change in the ten fields, or a change in either combo, re-runs updateDirtyState.
     */
    private void wireDirtyTracking() {
        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateDirtyState();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateDirtyState();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateDirtyState();
            }
        };
        labelField.getDocument().addDocumentListener(listener);
        makerField.getDocument().addDocumentListener(listener);
        productField.getDocument().addDocumentListener(listener);
        diameterField.getDocument().addDocumentListener(listener);
        fluteLengthField.getDocument().addDocumentListener(listener);
        fluteCountField.getDocument().addDocumentListener(listener);
        safeLengthField.getDocument().addDocumentListener(listener);
        angleField.getDocument().addDocumentListener(listener);
        tipDiameterField.getDocument().addDocumentListener(listener);
        speedField.getDocument().addDocumentListener(listener);
        // The diagram reads tipShapeBox while painting, so a shape change also needs a repaint.
        tipShapeBox.addActionListener(e -> {
            updateDirtyState();
            repaint();
        });
        // The angle fields are adjusted first, which may rewrite the angle text and fire the
        // document listener. The final updateDirtyState then sees the adjusted form.
        endShapeBox.addActionListener(e -> {
            SimulationSettings.ToolType type = (SimulationSettings.ToolType) endShapeBox.getSelectedItem();
            updateAngleFieldForType(type);
            updateDirtyState();
        });
    }

    /**
     * Update is enabled only when a bit is selected and the form differs from the baseline. Save
     * as new is enabled only when the trimmed label differs from the baseline label. In new-bit
     * mode the baseline label is "", so typing any label enables it.
     */
    private void updateDirtyState() {
        if (suppressDirtyUpdates || updateButton == null || saveAsNewButton == null) {
            return;
        }
        FormState current = getCurrentState();
        boolean dirty = baselineState == null || !baselineState.equals(current);
        boolean labelChanged = baselineState == null || !baselineState.label.equals(current.label);
        updateButton.setEnabled(selectedBit != null && dirty);
        // Enter saves into the current target: Save as new while no bit is selected, otherwise
        // Update.
        getRootPane().setDefaultButton(selectedBit == null ? saveAsNewButton : updateButton);
        saveAsNewButton.setEnabled(labelChanged);
    }

    private void setBaselineState() {
        baselineState = getCurrentState();
    }

    /**
     * Text is trimmed, so adding only leading or trailing spaces does not make the form dirty.
     */
    private FormState getCurrentState() {
        return new FormState(
                labelField.getText().trim(),
                makerField.getText().trim(),
                productField.getText().trim(),
                diameterField.getText().trim(),
                fluteLengthField.getText().trim(),
                fluteCountField.getText().trim(),
                safeLengthField.getText().trim(),
                angleField.getText().trim(),
                tipDiameterField.getText().trim(),
                (VBitProfile.TipShape) tipShapeBox.getSelectedItem(),
                speedField.getText().trim(),
                (SimulationSettings.ToolType) endShapeBox.getSelectedItem());
    }

    private void updateDeleteState() {
        if (deleteButton == null) {
            return;
        }
        deleteButton.setEnabled(selectedBit != null);
    }

    /**
     * Applies help under the same ids as tagFields. The flute count help is then overridden with
     * its own text about leaving the field blank.
     */
    private void applyFieldTooltips() {
        JTextField[] fields = {labelField, makerField, productField, diameterField, fluteLengthField,
            fluteCountField, safeLengthField, angleField, tipDiameterField, speedField};
        String[] ids = {"label", "maker", "product", "diameter", "flute-length", "flute-count",
            "safe-length", "angle", "tip-diameter", "speed"};
        for (int i = 0; i < fields.length; i++) {
            FormHelp.apply(fields[i], "bit-library." + ids[i]);
        }
        FormHelp.set(fluteCountField, "Number of cutting flutes. Leave blank when unknown.");
        FormHelp.apply(tipShapeBox, "bit-library.tip-shape");
        FormHelp.apply(endShapeBox, "bit-library.type");
    }

    private JPanel buildDiagramPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Bit Diagram"));
        DiagramPanel diagram = new DiagramPanel();
        diagram.setPreferredSize(new Dimension(260, 260));
        panel.add(diagram, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Draws a fixed schematic that does not scale with the entered values; only the tip shape
     * selection changes the picture. For a 260 by 260 panel: margins give x 30 to 230 and y 20 to
     * 240; shaft 33 wide, flute 27; holder 43 by 44 from y 20 to 64; safe section to 108; flute to
     * min(220, 218) = 218; tip height max(28, 12) = 28, ending at min(240, 246) = 240.
     */
    private final class DiagramPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int w = getWidth();
            int h = getHeight();
            int left = 30;
            int right = w - 30;
            int top = 20;
            int bottom = h - 20;

            int shaftWidth = Math.max(18, (right - left) / 6);
            int fluteWidth = Math.max(10, shaftWidth - 6);
            int holderWidth = shaftWidth + 10;
            int holderHeight = Math.max(32, (bottom - top) / 5);
            int fluteHeight = Math.max(70, (bottom - top) / 2);
            int safeHeight = Math.max(30, (bottom - top) / 5);

            int centerX = (left + right) / 2;
            int holderTop = top;
            int holderBottom = holderTop + holderHeight;
            int safeTop = holderBottom;
            int safeBottom = safeTop + safeHeight;
            int fluteTop = safeBottom;
            int fluteBottom = Math.min(bottom - 20, fluteTop + fluteHeight);

            g2.setColor(new Color(230, 230, 230));
            g2.fillRect(centerX - holderWidth / 2, holderTop, holderWidth, holderHeight);
            g2.setColor(Color.DARK_GRAY);
            g2.drawRect(centerX - holderWidth / 2, holderTop, holderWidth, holderHeight);
            drawLabel(g2, "Tool holder", centerX, holderTop - 4, true);

            g2.setColor(new Color(200, 200, 200));
            g2.fillRect(centerX - fluteWidth / 2, safeTop, fluteWidth, safeHeight);
            g2.setColor(Color.DARK_GRAY);
            g2.drawRect(centerX - fluteWidth / 2, safeTop, fluteWidth, safeHeight);
            drawSideLabel(g2, "Safe length", right - 4, safeTop + safeHeight / 2);

            g2.setColor(new Color(180, 200, 230));
            g2.fillRect(centerX - fluteWidth / 2, fluteTop, fluteWidth, fluteBottom - fluteTop);
            g2.setColor(Color.DARK_GRAY);
            g2.drawRect(centerX - fluteWidth / 2, fluteTop, fluteWidth, fluteBottom - fluteTop);
            g2.drawLine(centerX - fluteWidth / 2, fluteTop + 6, centerX + fluteWidth / 2, fluteBottom - 6);
            drawSideLabel(g2, "Flute length", right - 4, fluteTop + (fluteBottom - fluteTop) / 2);

            // The tip gets at least 28 pixels even when little room is left. tipBottom is then
            // clamped to the bottom margin.
            int tipHeight = Math.max(28, bottom - fluteBottom - 10);
            int tipTop = fluteBottom;
            int tipBottom = Math.min(bottom, tipTop + tipHeight);
            g2.setColor(new Color(160, 190, 220));
            Path2D tipShape = new Path2D.Double();
            tipShape.moveTo(centerX - fluteWidth / 2.0, tipTop);
            // A SPHERICAL tip ends in a curve whose control point lies 2 pixels below tipBottom.
            // Every other shape ends in a flat segment 10 pixels wide.
            if (BitLibraryDialog.this.tipShapeBox.getSelectedItem() == VBitProfile.TipShape.SPHERICAL) {
                tipShape.lineTo(centerX - 5, tipBottom - 5);
                tipShape.quadTo(centerX, tipBottom + 2, centerX + 5, tipBottom - 5);
            } else {
                tipShape.lineTo(centerX - 5, tipBottom);
                tipShape.lineTo(centerX + 5, tipBottom);
            }
            tipShape.lineTo(centerX + fluteWidth / 2.0, tipTop);
            tipShape.closePath();
            g2.fill(tipShape);
            g2.setColor(Color.DARK_GRAY);
            g2.draw(tipShape);
            drawSideLabel(g2, "Tip diameter", right - 4, (tipTop + tipBottom) / 2);
            // Draws a leader from the "Angle" text to the left corner of the tip's lower end.
            drawAngleLabel(g2, "Angle", left + 6, tipTop + 6, centerX - 5, tipBottom - 5);

            g2.setColor(getForeground());
            // The diameter dimension line sits 10 pixels above the flute top, spanning the flute
            // width with 4-pixel end ticks.
            int diameterY = fluteTop - 10;
            g2.drawLine(centerX - fluteWidth / 2, diameterY, centerX + fluteWidth / 2, diameterY);
            g2.drawLine(centerX - fluteWidth / 2, diameterY - 4, centerX - fluteWidth / 2, diameterY + 4);
            g2.drawLine(centerX + fluteWidth / 2, diameterY - 4, centerX + fluteWidth / 2, diameterY + 4);
            drawLabel(g2, "Diameter", centerX, diameterY - 6, true);
        }

        /**
         * Fills a background-coloured box behind the text first, so the label stays readable where
         * it overlaps drawn shapes. With center set, x is the text's midpoint.
         */
        private void drawLabel(Graphics2D g2, String text, int x, int y, boolean center) {
            g2.setColor(getForeground());
            FontMetrics fm = g2.getFontMetrics();
            int textWidth = fm.stringWidth(text);
            int drawX = center ? x - textWidth / 2 : x;
            g2.setColor(getBackground());
            g2.fillRect(drawX - 2, y - fm.getAscent(), textWidth + 4, fm.getHeight());
            g2.setColor(getForeground());
            g2.drawString(text, drawX, y);
        }

        /**
         * Right-aligns the text so it ends at x.
         */
        private void drawSideLabel(Graphics2D g2, String text, int x, int y) {
            g2.setColor(getForeground());
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(text, x - fm.stringWidth(text), y);
        }

        private void drawAngleLabel(Graphics2D g2, String text, int x, int y, int tipX, int tipY) {
            g2.setColor(getForeground());
            g2.drawString(text, x, y);
            g2.drawLine(x + 10, y + 4, tipX, tipY);
        }
    }

    /**
     * Immutable snapshot of the form used for dirty checks. The text values come from trimmed
     * field text and are compared by content, while the two combo selections are compared by
     * identity and may be null.
     */
    private static final class FormState {
        private final String label;
        private final String maker;
        private final String product;
        private final String diameter;
        private final String fluteLength;
        private final String fluteCount;
        private final String safeLength;
        private final String angle;
        private final String tipDiameter;
        private final VBitProfile.TipShape tipShape;
        private final String speed;
        private final SimulationSettings.ToolType type;

        private FormState(String label, String maker, String product, String diameter, String fluteLength,
                          String fluteCount, String safeLength, String angle, String tipDiameter,
                          VBitProfile.TipShape tipShape, String speed,
                          SimulationSettings.ToolType type) {
            this.label = label;
            this.maker = maker;
            this.product = product;
            this.diameter = diameter;
            this.fluteLength = fluteLength;
            this.fluteCount = fluteCount;
            this.safeLength = safeLength;
            this.angle = angle;
            this.tipDiameter = tipDiameter;
            this.tipShape = tipShape;
            this.speed = speed;
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof FormState)) {
                return false;
            }
            FormState other = (FormState) obj;
            return label.equals(other.label)
                    && maker.equals(other.maker)
                    && product.equals(other.product)
                    && diameter.equals(other.diameter)
                    && fluteLength.equals(other.fluteLength)
                    && fluteCount.equals(other.fluteCount)
                    && safeLength.equals(other.safeLength)
                    && angle.equals(other.angle)
                    && tipDiameter.equals(other.tipDiameter)
                    && tipShape == other.tipShape
                    && speed.equals(other.speed)
                    && type == other.type;
        }

        /**
         * Combines the same fields that equals compares, handling null for the two combo values,
         * so equal snapshots hash the same.
         */
        @Override
        public int hashCode() {
            int result = label.hashCode();
            result = 31 * result + maker.hashCode();
            result = 31 * result + product.hashCode();
            result = 31 * result + diameter.hashCode();
            result = 31 * result + fluteLength.hashCode();
            result = 31 * result + fluteCount.hashCode();
            result = 31 * result + safeLength.hashCode();
            result = 31 * result + angle.hashCode();
            result = 31 * result + tipDiameter.hashCode();
            result = 31 * result + Objects.hashCode(tipShape);
            result = 31 * result + speed.hashCode();
            result = 31 * result + (type == null ? 0 : type.hashCode());
            return result;
        }
    }
}
