/*
 * Adds an inline validation marker, tooltip and details popup to a Swing input, and offers numeric
 * validators that return null or a message. Each feedback object is stored as a client property on
 * its field, so the static helpers can find it from the field alone. attach or wrap must run
 * first, because help, error, warning, message, watch and refresh dereference that property. set
 * is the one place that syncs the message, icon, severity property, tooltips, accessibility text
 * and outline. watch drives set from a validator through document and focus listeners with a 450
 * ms debounce, and the marker click or F1 opens a popup showing the marker's tooltip.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Reusable validation marker, tooltip, and details popup for input fields. */
final class ValidationFeedback {
    /**
     * Client-property key under which a field keeps its feedback object.
     */
    private static final String KEY = "cnc.validationFeedback";

    private final JComponent field;
    private final JButton marker;
    /**
     * Holds the field's own tooltip, captured at construction, which set restores whenever the
     * message clears.
     */
    private String help;
    private String message;
    private Timer delay;
    private Supplier<String> validator;
    private JPopupMenu details;

    private ValidationFeedback(JComponent field, String id) {
        this.field = field;
        help = field.getToolTipText();
        // The marker's test id is the field id plus ".validation", and the details popup appends
        // ".details" to it.
        marker = CncUiMetadata.tag(new JButton(), id + ".validation",
                "errorMessage", "click", "focus", "hover");
        // A fixed size keeps the row layout from shifting when the icon appears or disappears.
        marker.setPreferredSize(new Dimension(22, 28));
        marker.setMinimumSize(new Dimension(22, 28));
        marker.setMargin(new Insets(0, 0, 0, 0));
        marker.setBorderPainted(false);
        marker.setContentAreaFilled(false);
        marker.addActionListener(e -> showDetails());
        // F1 is bound in the field's focused input map, so it opens details only while the field
        // has focus.
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
                "validation.details");
        field.getActionMap().put("validation.details", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { showDetails(); }
        });
        set(null, false);
    }

    static void attach(JComponent field) {
        // Repeated attach calls leave the first feedback in place. attach does not place the
        // marker in any container, and showDetails returns early while the marker is not showing.
        if (feedback(field) != null) return;
        // The id comes from the field's "ui.testId" property, or "inline-input" when that is
        // absent.
        String id = Objects.toString(field.getClientProperty("ui.testId"), "inline-input");
        field.putClientProperty(KEY, new ValidationFeedback(field, id));
    }

    static JPanel wrap(JComponent field, String id) {
        return wrap(field, id, BorderLayout.EAST);
    }

    static JPanel wrapLeading(JComponent field, String id) {
        return wrap(field, id, BorderLayout.WEST);
    }

    private static JPanel wrap(JComponent field, String id, String markerPosition) {
        // Unlike attach, wrap always creates a new feedback object and replaces any existing one.
        ValidationFeedback feedback = new ValidationFeedback(field, id);
        field.putClientProperty(KEY, feedback);
        JPanel row = new JPanel(new BorderLayout(4, 0));
        row.setOpaque(false);
        row.add(field, BorderLayout.CENTER);
        row.add(feedback.marker, markerPosition);
        return row;
    }

    static void help(JComponent field, String text) {
        ValidationFeedback f = feedback(field);
        f.help = text;
        // Re-applies the current message with its current severity, read back from the marker, so
        // changing help does not turn a warning into an error.
        f.set(f.message, "WARNING".equals(f.marker.getClientProperty("ui.validationSeverity")));
    }

    static void error(JComponent field, String message) {
        feedback(field).set(message, false);
    }

    static void warning(JComponent field, String message) {
        feedback(field).set(message, true);
    }

    static String message(JComponent field) {
        return feedback(field).message;
    }

    private static ValidationFeedback feedback(JComponent field) {
        return (ValidationFeedback) field.getClientProperty(KEY);
    }

    static void watch(JTextField field, Supplier<String> validator) {
        ValidationFeedback feedback = feedback(field);
        feedback.validator = validator;
        // A non-repeating timer, so validation runs once after 450 ms without further edits.
        feedback.delay = new Timer(450, e -> feedback.validateNow());
        feedback.delay.setRepeats(false);
        field.getDocument().addDocumentListener(new DocumentListener() {
            private void changed() {
                // A passing value clears the marker at once, while a failing one restarts the
                // delay so the error appears only after typing pauses. This calls the validator an
                // extra time.
                if (validator.get() == null) feedback.validateNow();
                else feedback.delay.restart();
            }
            @Override public void insertUpdate(DocumentEvent e) { changed(); }
            @Override public void removeUpdate(DocumentEvent e) { changed(); }
            @Override public void changedUpdate(DocumentEvent e) { changed(); }
        });
        field.addFocusListener(new FocusAdapter() {
            // Leaving the field validates immediately, without waiting for the delay.
            @Override public void focusLost(FocusEvent e) { feedback.validateNow(); }
        });
    }

    static void refresh(JComponent field) {
        ValidationFeedback feedback = feedback(field);
        // Does nothing for fields without a watched validator.
        if (feedback.validator != null) feedback.validateNow();
    }

    private void validateNow() {
        // Stops any pending timer so a stale delayed run cannot overwrite this result. Validator
        // results are always shown as errors, never warnings.
        if (delay != null) delay.stop();
        set(validator.get(), false);
    }

    private void set(String value, boolean warning) {
        // Closes an open popup when the text changes, so it never shows an outdated message.
        if (!Objects.equals(message, value) && details != null) {
            details.setVisible(false);
            details = null;
        }
        message = value;
        field.putClientProperty("cnc.validationMessage", value);
        marker.setIcon(value == null ? null : new Triangle(warning));
        marker.setEnabled(value != null);
        marker.setFocusable(value != null);
        marker.putClientProperty("ui.validationSeverity",
                value == null ? "NONE" : (warning ? "WARNING" : "ERROR"));
        // Example: the warning "Too deep" becomes "Warning: Too deep" in the tooltip and
        // accessible name.
        String description = value == null ? null : ((warning ? "Warning: " : "Error: ") + value);
        marker.setToolTipText(description == null ? null : html(description));
        marker.getAccessibleContext().setAccessibleName(
                description == null ? "No validation issue" : description);
        marker.getAccessibleContext().setAccessibleDescription(description);
        field.putClientProperty("JComponent.outline",
                value == null ? null : (warning ? "warning" : "error"));
        // html escapes angle brackets, so tags in help are stripped first instead of showing
        // literally. Help goes on a second line after the F1 hint.
        field.setToolTipText(value == null ? help
                : html(description + " (F1 for details)"
                        + (help == null ? "" : "\n" + help.replaceAll("<[^>]*>", ""))));
        field.getAccessibleContext().setAccessibleDescription(value == null ? help : description);
        marker.repaint();
    }

    private void showDetails() {
        // No popup opens without a message or while the marker is off screen.
        if (message == null || !marker.isShowing()) return;
        if (details != null) details.setVisible(false);
        JPopupMenu popup = CncUiMetadata.tag(new JPopupMenu(),
                marker.getClientProperty("ui.testId") + ".details", "contextMenu");
        // Reuses the marker tooltip, which is already escaped HTML.
        JLabel label = CncUiMetadata.tag(new JLabel(marker.getToolTipText()),
                "validation.details.message", "errorMessage");
        label.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        popup.add(label);
        details = popup;
        // Anchored at the marker's bottom-left corner, so the popup opens just below it.
        popup.show(marker, 0, marker.getHeight());
    }

    static String html(String text) {
        return "<html><body style='width:300px'>"
                + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\n", "<br>")
                + "</body></html>";
    }

    static String positive(String raw, String label) {
        return numeric(raw, label, false);
    }

    static String nonNegative(String raw, String label) {
        return numeric(raw, label, true);
    }

    static String groupedPositive(String raw, String label) {
        return numeric(raw, label, false, true);
    }

    static String groupedNonNegative(String raw, String label) {
        return numeric(raw, label, true, true);
    }

    private static String numeric(String raw, String label, boolean zero) {
        return numeric(raw, label, zero, false);
    }

    private static String numeric(String raw, String label, boolean zero, boolean grouped) {
        try {
            // Grouped input goes through UiNumbers.parseGrouped, and other input is trimmed before
            // parseDouble.
            double number = grouped ? UiNumbers.parseGrouped(raw)
                    : Double.parseDouble(raw.trim());
            // "NaN" and "Infinity" parse but fail isFinite. Example: "0" passes nonNegative but
            // fails positive.
            if (Double.isFinite(number) && (zero ? number >= 0 : number > 0)) return null;
        } catch (NumberFormatException | NullPointerException ignored) { }
        return label + " must be a finite number " + (zero ? "zero or greater." : "greater than 0.");
    }

    static Icon errorIcon() { return new Triangle(false); }

    private record Triangle(boolean warning) implements Icon {
        @Override public int getIconWidth() { return 16; }
        @Override public int getIconHeight() { return 16; }
        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Draws on a copy so the translate and hints do not leak into the caller's Graphics,
            // and the copy is disposed in finally.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.translate(x, y);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(warning ? new Color(227, 139, 23) : UiStyle.errorColor());
                // A triangle with its apex at top centre, filling the 16 px box.
                g.fillPolygon(new int[] { 8, 15, 1 }, new int[] { 1, 14, 14 }, 3);
                // The exclamation mark is drawn in the panel background colour so it reads as cut
                // out of the triangle.
                g.setColor(UIManager.getColor("Panel.background"));
                g.setStroke(new BasicStroke(1.5f));
                g.drawLine(8, 6, 8, 9);
                g.fillOval(7, 11, 2, 2);
            } finally {
                g.dispose();
            }
        }
    }
}
