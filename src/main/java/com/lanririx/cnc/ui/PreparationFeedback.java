/*
 * Swing panel holding a readiness button and a result label in one row, plus a separate alert
 * panel that the owner places through alert(). update() replaces the issue list and recomputes
 * every text, count and visibility. The readiness button pops up a menu of all issues, and See
 * error jumps to the first non-warning issue, both through the callback set by onNavigate.
 * Warnings are counted and listed but never show the alert.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Readiness badge, result state and error alert for the machine-preparation
 * blocks.  Clicking the badge lists all issues; "See error" navigates to the
 * first error.
 */
final class PreparationFeedback extends JPanel {
    /**
     * panel and field say where navigation should lead; the four-argument constructor sets
     * slotIndex to 0.
     */
    record Issue(String panel, JComponent field,
                 String message, boolean warning, int slotIndex) {
        Issue(String panel, JComponent field,
              String message, boolean warning) {
            this(panel, field, message, warning, 0);
        }
    }

    private final JLabel result = CncUiMetadata.tag(new JLabel("Not processed"), "preparation.result-state", "statusMessage");
    private final JButton readiness = CncUiMetadata.tag(new JButton("Preparation"), "preparation.readiness", "secondaryAction", "click", "focus", "hover");
    private final JPanel alert = CncUiMetadata.tag(new JPanel(new BorderLayout(12, 0)), "preparation.alert", "errorMessage");
    private final JLabel alertTitle = CncUiMetadata.tag(new JLabel(), "preparation.alert-title", "errorMessage");
    private final JLabel alertMessage = CncUiMetadata.tag(new JLabel(), "preparation.alert-message", "errorMessage");
    private final JButton seeError = CncUiMetadata.tag(new JButton("See error"), "preparation.see-error", "secondaryAction", "click", "focus");
    /**
     * Until update and onNavigate are called there are no issues and navigation does nothing, so
     * early clicks are harmless.
     */
    private List<Issue> issues = List.of();
    private Consumer<Issue> navigate = issue -> { };

    PreparationFeedback() {
        super(new BorderLayout(8, 0));
        CncUiMetadata.tag(this, "preparation.feedback", "section");
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        readiness.setMargin(new Insets(3, 6, 3, 6));
        add(readiness, BorderLayout.WEST);
        add(result, BorderLayout.CENTER);

        // Tints the alert background nine parts theme background to one part error color, per
        // channel; background red 255 and error red 200 give (2295 + 200) / 10 = 249. White is
        // used when the theme has no Panel.background.
        Color error = UiStyle.errorColor();
        Color background = UIManager.getColor("Panel.background");
        if (background == null) background = Color.WHITE;
        alert.setBackground(new Color(
                (background.getRed() * 9 + error.getRed()) / 10,
                (background.getGreen() * 9 + error.getGreen()) / 10,
                (background.getBlue() * 9 + error.getBlue()) / 10));
        alert.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 4, 0, 0, error),
                BorderFactory.createEmptyBorder(12, 16, 12, 16)));
        alertTitle.setForeground(error);
        alertTitle.setFont(alertTitle.getFont().deriveFont(Font.BOLD));
        alertTitle.setIcon(ValidationFeedback.errorIcon());
        alertTitle.setIconTextGap(8);
        // A minimum width of 1 lets a long message shrink in the layout instead of forcing the
        // alert wide.
        alertMessage.setMinimumSize(new Dimension(1,
                alertMessage.getPreferredSize().height));
        JPanel description = new JPanel(new GridLayout(2, 1, 0, 4));
        description.setOpaque(false);
        description.add(alertTitle);
        description.add(alertMessage);
        alert.add(description, BorderLayout.CENTER);
        JPanel actions = new JPanel(new GridBagLayout());
        actions.setOpaque(false);
        actions.add(seeError);
        alert.add(actions, BorderLayout.EAST);
        seeError.setToolTipText("Open the panel containing the first preparation error and focus its field.");
        // Reads the issues field at click time, so it always follows the latest update.
        seeError.addActionListener(e -> issues.stream().filter(i -> !i.warning())
                .findFirst().ifPresent(navigate));
        alert.setVisible(false);
        readiness.addActionListener(e -> {
            // With no issues, no menu is shown.
            if (issues.isEmpty()) return;
            var menu = CncUiMetadata.tag(new JPopupMenu(), "preparation.issues", "contextMenu");
            // A one-element array because the counter changes inside a lambda; it gives each menu
            // item a distinct tag.
            int[] n = {0};
            for (Issue issue : issues) {
                var item = CncUiMetadata.tag(new JMenuItem(
                        (issue.warning ? "Warning: " : "") + issue.message),
                        "preparation.issue." + n[0]++, "secondaryAction", "click", "focus");
                // Hides the menu before navigating so focus can move to the target field.
                item.addActionListener(ev -> { menu.setVisible(false); navigate.accept(issue); });
                menu.add(item);
            }
            menu.show(readiness, 0, readiness.getHeight());
        });
    }

    JComponent alert() { return alert; }
    void onNavigate(Consumer<Issue> navigate) { this.navigate = navigate; }

    void update(List<Issue> issues, String state, String detail) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list don't
        // affect the menu.
        this.issues = List.copyOf(issues);
        long errors = issues.stream().filter(i -> !i.warning).count();
        long warnings = issues.size() - errors;
        Issue firstError = issues.stream().filter(issue -> !issue.warning()).findFirst().orElse(null);
        // The title is updated even without errors, but the alert stays hidden then.
        alertTitle.setText("Preparation invalid · "
                + errors + (errors == 1 ? " error" : " errors"));
        alertMessage.setText(firstError == null ? "" : firstError.message());
        alertMessage.setToolTipText(firstError == null ? null
                : ValidationFeedback.html(firstError.message()));
        alert.getAccessibleContext().setAccessibleDescription(
                firstError == null ? null : alertTitle.getText()
                        + ". " + firstError.message());
        seeError.setEnabled(firstError != null);
        alert.setVisible(firstError != null);
        // Errors are shown as issues, with warnings appended; 1 error and 2 warnings give
        // "Preparation: 1 issue · 2 warnings", and 0 errors with 1 warning gives "Preparation:
        // ready · 1 warning".
        readiness.setText(errors == 0 ? "Preparation: ready"
                : "Preparation: " + errors + (errors == 1 ? " issue" : " issues"));
        if (warnings > 0) readiness.setText(readiness.getText()
                + " · " + warnings + (warnings == 1 ? " warning" : " warnings"));
        // The tooltip lists every message, one per line, through ValidationFeedback.html.
        readiness.setToolTipText(issues.isEmpty()
                ? "Ready to Process. Model and strategy edits are checked when the action is used."
                : ValidationFeedback.html(String.join("\n", issues.stream().map(i -> i.message).toList())
                        + "\nClick to locate an issue."));
        // state and detail come from the caller as given and are independent of the issue list.
        result.setText(state);
        result.setToolTipText(detail);
        result.getAccessibleContext().setAccessibleDescription(detail);
    }
}
