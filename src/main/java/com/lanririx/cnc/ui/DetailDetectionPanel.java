/*
 * Offers two detail-detector checkboxes and keeps at least one selected while the user edits. One
 * shared listener reverts an uncheck that would leave none and otherwise reports the change
 * through the callback; load copies a config into the boxes with the callback suppressed.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Strategy selection of the detail detectors to use. */
final class DetailDetectionPanel extends JPanel {
    /**
     * Both boxes start checked, so a new panel already satisfies the one-detector rule.
     */
    private final JCheckBox sharp = CncUiMetadata.tag(
            new JCheckBox("Sharp creases (25° or more)", true),
            "strategy.detail-detect-sharp", "field", "click", "focus");
    private final JCheckBox rounded = CncUiMetadata.tag(
            new JCheckBox("Localized rounded details", true),
            "strategy.detail-detect-rounded", "field", "click", "focus");
    private final JLabel note = CncUiMetadata.tag(new JLabel("Select at least one detector."),
            "strategy.detail-detectors-note", "statusMessage");
    /**
     * True only while load copies values in, so the listener ignores those changes.
     */
    private boolean loading;

    DetailDetectionPanel(Runnable changed) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        CncUiMetadata.tag(this, "strategy.detail-detectors", "section");
        FormHelp.set(sharp, "Detect ridges and valleys where neighboring facets form at least 25 degrees.");
        FormHelp.set(rounded, "Detect localized normal transitions: at least 20 degrees inside a 1 mm band, stronger than the neighboring flanks, with a persistent guide of at least 0.5 mm. Broad uniform curvature and isolated fragments are excluded.");
        add(sharp); add(rounded); add(note);
        ActionListener listener = event -> {
            if (loading) return;
            if (!hasSelection()) {
                // Undo the uncheck so that at least one detector stays selected.
                ((JCheckBox) event.getSource()).setSelected(true);
                note.setText("Keep at least one detector selected.");
                return;
            }
            note.setText("Select at least one detector.");
            changed.run();
        };
        sharp.addActionListener(listener); rounded.addActionListener(listener);
    }

    /**
     * A config with both detectors off is shown as it is, without the revert; the note then asks
     * for a selection before Process, and that text stays until the next user click.
     */
    void load(StrategySlotConfig config) {
        loading = true; sharp.setSelected(config.isDetailDetectSharp());
        rounded.setSelected(config.isDetailDetectRounded()); loading = false;
        note.setText(hasSelection() ? "Select at least one detector."
                                    : "Select a detail detector before Process.");
    }

    boolean hasSelection() { return sharp.isSelected() || rounded.isSelected(); }
    boolean sharpSelected() { return sharp.isSelected(); }
    boolean roundedSelected() { return rounded.isSelected(); }
    /**
     * Disables both boxes together; the note stays as it is.
     */
    void setEditingEnabled(boolean enabled) {
        sharp.setEnabled(enabled); rounded.setEnabled(enabled);
    }
    void focusFirst() { sharp.requestFocusInWindow(); }
}
