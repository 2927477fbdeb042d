/*
 * Swing form that shows a loaded STL model's name, triangle count and transformed bounds, and
 * edits how the model is permuted, scaled, flipped, tail-aligned, shifted in Y and centered on the
 * rotary axis. Edits feed a draft copy of the committed settings: typing in the text fields only
 * marks the panel dirty, CommitText applies them through applyPending, and combo and check boxes
 * apply at once through commitChoice. applyPending runs validateInput, which builds the candidate
 * settings, fits the axis centering and checks the bounds, then publishes a copy only when the
 * settings really changed. load and restoreControls rewrite every control from the committed
 * settings while the loading flag stops those writes from counting as edits.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** STL import and coordinate-system preparation controls. */
final class ModelEditorPanel extends JPanel {
    private final JComboBox<AxisPermutationPreset> permutation =
            tag(new JComboBox<>(AxisPermutationPreset.values()), "model.permutation", "field", "selectValue", "focus");
    private final JTextField scale = field("model.scale");
    private final JTextField offset = field("model.y-offset");
    private final JCheckBox flip = check("Flip Y", "model.flip-y");
    private final JCheckBox tail = check("Align tail to Y=0", "model.align-tail");
    private final JCheckBox axis = check("Center on rotary axis", "model.center-axis");
    private final JLabel file = tag(new JLabel("No model loaded"), "main.model-summary", "value");
    private final JLabel size = tag(new JLabel("—"), "model.size", "value");
    private final JLabel triangles = new JLabel("—");
    /**
     * Per-axis bound labels in X, Y, Z order; they are only laid out and updated when
     * rotaryDimensions is false.
     */
    private final JLabel[] bounds = {new JLabel("—"), new JLabel("—"), new JLabel("—")};
    private final JLabel rotaryDiameter = tag(new JLabel("—"), "model.rotary-diameter", "value");
    private final JLabel rotaryLength = tag(new JLabel("—"), "model.rotary-length", "value");
    /**
     * When true, the footer shows the B-axis envelope diameter and length instead of bounds and
     * size rows, and updateBounds does nothing.
     */
    private final boolean rotaryDimensions;
    private final JLabel status = tag(new JLabel("Load an STL to edit alignment."), "model.status", "statusMessage");
    private final Consumer<StlTransformSettings> publish;
    private final JButton loadButton;

    /**
     * Null means no model is loaded: controls are disabled, edits are ignored and validateInput
     * accepts anything.
     */
    private StlModel model;
    /**
     * Settings last applied and handed to publish; load and applyPending replace them, and
     * controls are always restored from them.
     */
    private StlTransformSettings committed = new StlTransformSettings();
    /**
     * Candidate settings from the last successful prepare in validateInput; it keeps fitted X/Z
     * translations that later prepares reuse.
     */
    private StlTransformSettings draft = committed.copy();
    /**
     * Set only while restoreControls writes controls, so the document and action listeners they
     * trigger do not mark the panel dirty.
     */
    private boolean loading;
    private boolean dirty;
    /**
     * While busy, edits are ignored, applyPending refuses to apply and all editing controls are
     * disabled.
     */
    private boolean busy;

    /**
     * Uses the per-axis bounds layout rather than the rotary envelope summary.
     */
    ModelEditorPanel(Action load, Consumer<StlTransformSettings> preview,
                     Consumer<StlTransformSettings> publish) {
        this(load, preview, publish, false);
    }

    ModelEditorPanel(Action load, Consumer<StlTransformSettings> preview,
                     Consumer<StlTransformSettings> publish, boolean rotaryDimensions) {
        super(new BorderLayout(0, 8));
        tag(this, "main.model-panel", "form");
        this.publish = publish;
        this.rotaryDimensions = rotaryDimensions;
        permutation.setPreferredSize(new Dimension(120, 28));
        permutation.setMinimumSize(new Dimension(1, 28));
        // Shows each preset's label instead of the enum constant's default text.
        permutation.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof AxisPermutationPreset preset) label.setText(preset.getLabel());
                return label;
            }
        });
        JPanel form = tag(new JPanel(new GridBagLayout()), "model.fields", "section");
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        // A preferred width of 1 stops a long file name from widening the form; horizontal fill
        // still stretches the label to the column.
        file.setPreferredSize(new Dimension(1, 28));
        row(form, 0, "File", file);
        row(form, 1, "Triangles", triangles);
        loadButton = tag(new JButton(load), "main.load-stl", "secondaryAction", "click", "focus");
        span(form, 2, loadButton);
        row(form, 3, "Permutation", permutation);
        row(form, 4, "Scale", scale);
        span(form, 5, flip);
        span(form, 6, tail);
        row(form, 7, "Y offset (mm)", offset);
        span(form, 8, axis);
        // Rows 9 to 12 exist only in the bounds layout, so the rotary layout ends at row 8.
        if (!rotaryDimensions) {
            for (int i = 0; i < 3; i++) {
                bounds[i].setPreferredSize(new Dimension(1, 28));
                tag(bounds[i], "model.bounds." + "xyz".charAt(i), "value");
                row(form, 9 + i, "Bounds " + "XYZ".charAt(i), bounds[i]);
            }
            size.setPreferredSize(new Dimension(1, 28));
            row(form, 12, "Size (mm)", size);
        }
        add(PreparationPanels.formScroll(form), BorderLayout.CENTER);
        JPanel footer = tag(new JPanel(new BorderLayout(0, 8)), "model.actions", "actionBar");
        footer.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));
        footer.add(ValidationFeedback.wrap(status, "model.status"), BorderLayout.NORTH);
        if (rotaryDimensions) footer.add(rotarySummary(), BorderLayout.SOUTH);
        add(footer, BorderLayout.SOUTH);
        status.addPropertyChangeListener("text", event -> {
            // The footer hides when the status is blank unless it must keep showing the rotary
            // summary.
            footer.setVisible(rotaryDimensions || !status.getText().isBlank());
            revalidate();
            repaint();
        });
        // Typing in scale or offset only marks the panel dirty; applying waits for the commit
        // handled by CommitText.
        DocumentListener listener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { changed(); }
            @Override public void removeUpdate(DocumentEvent e) { changed(); }
            @Override public void changedUpdate(DocumentEvent e) { changed(); }
        };
        scale.getDocument().addDocumentListener(listener);
        offset.getDocument().addDocumentListener(listener);
        CommitText.install(scale, this::applyPending);
        CommitText.install(offset, this::applyPending);
        // Discrete choices are applied immediately through commitChoice rather than waiting for a
        // commit.
        permutation.addActionListener(e -> commitChoice());
        flip.addActionListener(e -> commitChoice());
        tail.addActionListener(e -> commitChoice());
        axis.addActionListener(e -> commitChoice());
        // Fills the controls with placeholders and default settings; the scale field is still
        // empty here, so load cannot take its early return.
        load(null, "", 0, committed);
    }

    private JPanel rotarySummary() {
        JPanel summary = tag(new JPanel(new BorderLayout(0, 6)), "model.rotary-envelope", "section");
        JLabel heading = tag(new JLabel("B-axis envelope"), "model.rotary-envelope-title",
                "heading");
        heading.setFont(heading.getFont().deriveFont(java.awt.Font.BOLD));
        summary.add(heading, BorderLayout.NORTH);
        JPanel dimensions = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        JLabel diameter = new JLabel("Diameter (mm)"); diameter.setLabelFor(rotaryDiameter);
        JLabel length = new JLabel("Length (mm)"); length.setLabelFor(rotaryLength);
        rotaryDiameter.setToolTipText("Twice the greatest distance from the model to the B axis");
        rotaryLength.setToolTipText("Distance from the Tail end of the model to the Chuck end along B");
        dimensions.add(diameter); dimensions.add(rotaryDiameter);
        dimensions.add(length); dimensions.add(rotaryLength);
        summary.add(dimensions, BorderLayout.CENTER);
        return summary;
    }

    /**
     * Name and triangle labels always refresh, but when the same model instance comes back with
     * equal settings and filled fields, the method returns before restoreControls so pending edits
     * survive. Otherwise the model and a copy of the settings replace the current ones and every
     * control is reset.
     */
    void load(StlModel nextModel, String name, int triangleCount, StlTransformSettings settings) {
        file.setText(nextModel == null ? "No model loaded" : name);
        file.setToolTipText(name);
        triangles.setText(nextModel == null ? "—" : UiNumbers.integer(triangleCount));
        if (model == nextModel && same(committed, settings) && !scale.getText().isEmpty()) return;
        model = nextModel;
        committed = settings.copy();
        restoreControls();
    }

    /**
     * Checks the typed numbers without building settings, as a side effect marking invalid fields;
     * the status text becomes the single error, and the list is empty when nothing is pending or
     * the input is valid.
     */
    List<String> pendingErrors() {
        return dirty && !validateInput(false) ? List.of(status.getText()) : List.of();
    }
    boolean hasPendingChanges() { return dirty; }

    void setBusy(boolean value) {
        busy = value;
        updateEnabled();
    }

    /**
     * Returns true when nothing is pending, and false while busy or when validation fails, leaving
     * the edit pending. On success the draft becomes committed and restoreControls rewrites the
     * fields in Double.toString form, so typing 2 shows 2.0. The consumer gets its own copy, so it
     * cannot alter the committed settings.
     */
    boolean applyPending() {
        if (!dirty) return true;
        if (busy) return false;
        if (!validateInput(true)) return false;
        boolean changed = !same(committed, draft);
        committed = draft.copy();
        restoreControls();
        if (changed) publish.accept(committed.copy());
        return true;
    }

    void focusPlacement() {
        permutation.requestFocusInWindow();
    }

    void focusLoadAction() {
        loadButton.requestFocusInWindow();
    }
    /**
     * Null clears both labels to a dash. Locale.ROOT keeps the decimal point a dot; for example,
     * radius 12.345 gives diameter 24.69.
     */
    void setRotaryDimensions(ModelOrientationGuide.Cylinder cylinder) {
        rotaryDiameter.setText(cylinder == null ? "—"
                : String.format(java.util.Locale.ROOT, "%.2f", cylinder.diameter()));
        rotaryLength.setText(cylinder == null ? "—"
                : String.format(java.util.Locale.ROOT, "%.2f", cylinder.length()));
    }

    void focusInvalidField() {
        // Laying out the window first gives the field its current size and position before its
        // rectangle is converted into the scrolled view.
        Window owner = SwingUtilities.getWindowAncestor(this);
        if (owner != null) owner.validate();
        // Scale wins when its outline is marked as an error; otherwise the offset field is treated
        // as the invalid one.
        JTextField invalid = "error".equals(scale.getClientProperty("JComponent.outline")) ? scale : offset;
        JViewport view = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, invalid);
        if (view != null) {
            Rectangle target = SwingUtilities.convertRectangle(invalid,
                    new Rectangle(0, 0, invalid.getWidth(), invalid.getHeight()), view.getView());
            ((JComponent) view.getView()).scrollRectToVisible(target);
        }
        invalid.requestFocusInWindow();
    }

    /**
     * Clears dirty and all error marks, resets the status text and refreshes bounds, enablement
     * and preparation state; draft restarts as a copy of committed.
     */
    private void restoreControls() {
        loading = true;
        permutation.setSelectedItem(committed.getAxisPermutation());
        scale.setText(Double.toString(committed.getUniformScale()));
        offset.setText(Double.toString(committed.getTranslateY()));
        flip.setSelected(committed.isFlipY());
        tail.setSelected(committed.isAlignTail());
        axis.setSelected(committed.isAlignAxis());
        draft = committed.copy();
        dirty = false;
        loading = false;
        ValidationFeedback.error(scale, null);
        ValidationFeedback.error(offset, null);
        ValidationFeedback.error(status, null);
        status.setForeground(javax.swing.UIManager.getColor("Label.foreground"));
        status.setText(model == null ? "Load an STL to edit alignment." : "");
        updateBounds();
        updateEnabled();
        feedbackChanged();
    }

    private void changed() {
        // Ignores events from programmatic writes, from edits while busy and from edits made with
        // no model.
        if (loading || busy || model == null) return;
        dirty = true;
        status.setText("Press Enter or leave the field to apply.");
        feedbackChanged();
    }

    /**
     * Marks the panel dirty, then applies at once; if a text field holds an invalid number, the
     * apply fails and the choice stays pending with the rest.
     */
    private void commitChoice() {
        if (loading || busy) return;
        changed();
        applyPending();
    }

    /**
     * With prepare false it only checks the two numbers. With prepare true it builds the next
     * settings from committed plus the current controls, sets the axis centering, rejects
     * non-finite transformed bounds and stores the result as draft. Failures leave draft unchanged
     * and put the message in the status label.
     */
    private boolean validateInput(boolean prepare) {
        if (model == null) return true;
        Double scaleValue = number(scale.getText());
        Double y = number(offset.getText());
        boolean validScale = scaleValue != null && scaleValue > 0;
        ValidationFeedback.error(scale, validScale ? null : "Scale must be a finite number greater than 0.");
        ValidationFeedback.error(offset, y != null ? null : "Y offset must be a finite number in mm.");
        ValidationFeedback.error(status, null);
        if (!validScale || y == null) {
            error(!validScale ? "Use a finite scale greater than 0." : "Use a finite Y offset.");
            return false;
        }
        if (!prepare) return true;
        StlTransformSettings next = committed.copy();
        next.setAxisPermutation((AxisPermutationPreset) permutation.getSelectedItem());
        next.setUniformScale(scaleValue);
        next.setFlipY(flip.isSelected());
        next.setAlignTail(tail.isSelected());
        next.setTranslateY(y);
        next.setAlignAxis(axis.isSelected());
        // Turning centering off drops the fitted X/Z shift instead of keeping a translation that
        // no longer applies.
        if (committed.isAlignAxis() && !next.isAlignAxis()) {
            next.setTranslateX(0);
            next.setTranslateZ(0);
        }
        if (next.isAlignAxis()) {
            // The previous fit is reused only if the draft was centered with the same permutation
            // and exact scale, because flip, tail and Y offset changes do not trigger a new fit
            // here.
            StlTransformSettings fitSource = draft.isAlignAxis()
                    && draft.getAxisPermutation() == next.getAxisPermutation()
                    && draft.getUniformScale() == next.getUniformScale() ? draft : null;
            if (fitSource != null) {
                next.setTranslateX(fitSource.getTranslateX());
                next.setTranslateZ(fitSource.getTranslateZ());
            } else {
                StlAlignmentUtil.BoundingCylinderFit fit =
                        StlAlignmentUtil.computeBoundingCylinderFit(model, next);
                if (fit == null) {
                    error("Unable to center this model.");
                    return false;
                }
                // Negating the fitted center moves it onto the axis; for example, center (3, -2)
                // gives translate X -3 and Z 2.
                next.setTranslateX(-fit.getCenterX());
                next.setTranslateZ(-fit.getCenterZ());
            }
        }
        // A very large scale can push the transformed bounds to infinity, which is rejected here
        // before the draft is stored.
        double[] transformed = bounds(next);
        for (double value : transformed) if (!Double.isFinite(value)) {
            error("Transformed bounds are too large.");
            return false;
        }
        draft = next;
        updateBounds();
        status.setForeground(javax.swing.UIManager.getColor("Label.foreground"));
        status.setText("");
        return true;
    }

    /**
     * The old value is null, so the event fires even when dirty has not changed.
     */
    private void feedbackChanged() { firePropertyChange("cnc.preparationState", null, dirty); }
    private void error(String message) {
        // The status gets its own error mark only when neither field already carries a message, so
        // the same problem is not flagged twice; its text and colour are always set.
        if (ValidationFeedback.message(scale) == null && ValidationFeedback.message(offset) == null)
            ValidationFeedback.error(status, message);
        status.setText(message);
        status.setForeground(UiStyle.errorColor());
    }

    /**
     * Returns six values, min X, Y, Z then max X, Y, Z, including the tail alignment offset; the
     * model must not be null.
     */
    private double[] bounds(StlTransformSettings transform) {
        return StlAlignmentUtil.transformBounds(model.getMinBounds(), model.getMaxBounds(),
                transform, StlAlignmentUtil.computeTailOffsetY(model, transform));
    }

    /**
     * For values [-10, 0, -5, 10, 40, 5], the X bound reads -10.00 … 10.00 mm and the size reads
     * 20.00 × 40.00 × 10.00.
     */
    private void updateBounds() {
        if (rotaryDimensions) return;
        double[] values = model == null ? null : bounds(draft);
        for (int i = 0; i < 3; i++) bounds[i].setText(values == null ? "—"
                : String.format(java.util.Locale.ROOT, "%.2f … %.2f mm", values[i], values[i + 3]));
        size.setText(values == null ? "—" : String.format(java.util.Locale.ROOT, "%.2f × %.2f × %.2f",
                values[3] - values[0], values[4] - values[1], values[5] - values[2]));
        if (values != null) for (int i = 0; i < 3; i++)
            bounds[i].setToolTipText(String.format(java.util.Locale.ROOT, "Size: %.2f mm",
                    values[i + 3] - values[i]));
    }

    private void updateEnabled() {
        // The load button is not in this list, so a model can still be loaded while the editing
        // controls are disabled.
        for (JComponent c : new JComponent[] {permutation, scale, offset, flip, tail, axis})
            c.setEnabled(model != null && !busy);
    }

    /**
     * Trims the text and returns null for unparsable text, NaN or infinity; for example, 1e400
     * parses to infinity and is rejected.
     */
    private static Double number(String raw) {
        try {
            double value = Double.parseDouble(raw.trim());
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException e) { return null; }
    }

    /**
     * Compares every setting exactly, so any difference in a double, however small, counts as a
     * change to publish.
     */
    private static boolean same(StlTransformSettings a, StlTransformSettings b) {
        return a.getAxisPermutation() == b.getAxisPermutation()
            && a.getUniformScale() == b.getUniformScale()
            && a.isFlipY() == b.isFlipY() && a.isAlignTail() == b.isAlignTail()
            && a.isAlignAxis() == b.isAlignAxis() && a.getTranslateX() == b.getTranslateX()
            && a.getTranslateY() == b.getTranslateY() && a.getTranslateZ() == b.getTranslateZ();
    }

    private static JTextField field(String id) {
        return tag(UiNumbers.rightAligned(new JTextField(8)), id, "field", "setValue", "focus");
    }
    private static JCheckBox check(String label, String id) {
        return tag(new JCheckBox(label), id, "field", "click", "focus");
    }

    /**
     * The label column has a fixed 94-pixel width and the field column takes the extra space; text
     * fields are wrapped for validation feedback under their ui.testId client property.
     */
    private static void row(JPanel panel, int row, String text, JComponent field) {
        GridBagConstraints c = constraints(row);
        c.gridx = 0;
        c.insets.right = 8;
        JLabel label = new JLabel(text);
        label.setLabelFor(field);
        label.setPreferredSize(new Dimension(94, 28));
        panel.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        c.insets.right = 0;
        panel.add(field instanceof JTextField ? ValidationFeedback.wrapLeading(field,
                (String) field.getClientProperty("ui.testId")) : field, c);
    }

    /**
     * Puts one component across both columns of the given row.
     */
    private static void span(JPanel panel, int row, JComponent component) {
        GridBagConstraints c = constraints(row);
        c.gridx = 0;
        c.gridwidth = 2;
        c.weightx = 1;
        panel.add(component, c);
    }

    /**
     * Every row anchors west, fills horizontally and leaves an 8-pixel gap below.
     */
    private static GridBagConstraints constraints(int row) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 8, 0);
        return c;
    }

    private static <T extends JComponent> T tag(T component, String id, String role,
                                                String... capabilities) {
        return CncUiMetadata.tag(component, id, role, capabilities);
    }
}
