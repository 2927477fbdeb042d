/*
 * Builds the application's modal message dialogs: a scrollable error with an optional clipboard
 * copy, a plain info box, a blocking OpenGL notice that reports how it was closed, and two warning
 * dialogs for theme and rendering fallbacks. Each dialog is shown with setVisible and returns only
 * once it closes, so callers wait until the user responds. Dialogs, text areas and buttons are
 * passed to CncUiMetadata with fixed identifiers. The tag helpers walk each JOptionPane's
 * component tree because JOptionPane builds its own option buttons.
 */
package com.lanririx.cnc.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public final class UiMessages {
    /**
     * Shared display labels for the four strategy kinds; nothing in this class reads them.
     */
    public static final String INDEXED_ROUGHING_LABEL = "Indexed Roughing";
    public static final String INDEXED_FINISHING_LABEL = "Indexed Finishing";
    public static final String PARALLEL_ROUGHING_LABEL = "Parallel Roughing";
    public static final String PARALLEL_FINISHING_LABEL = "Parallel Finishing";

    private UiMessages() {}

    /** Shows a compact error and offers an explicit clipboard copy action. */
    public static void showError(Component parent, String message) {
        // The message is recorded before any UI is built, so it is passed on even if building or
        // showing the dialog fails.
        com.lanririx.cnc.support.SupportDiagnostics.recordMessage("UI error: " + message);
        JTextArea area = new JTextArea(message);
        com.lanririx.cnc.ui.agent.CncUiMetadata.tag(area, "error.message", "errorMessage");
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Putting the caret at 0 keeps a long message scrolled to its first line rather than its
        // end.
        area.setCaretPosition(0);

        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(520, 220));

        // options[1] is the initial value, so OK is the default choice, while the copy button
        // comes first.
        Object[] options = {"Copy message", "OK"};
        JOptionPane pane = new JOptionPane(scroll, JOptionPane.ERROR_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, options, options[1]);
        // createDialog returns a modal dialog, so setVisible below blocks until a button is
        // pressed or the window is closed.
        JDialog dialog = pane.createDialog(parent, "Error");
        com.lanririx.cnc.ui.agent.CncUiMetadata.window(dialog, "error.dialog");
        tagErrorButtons(pane);
        dialog.setVisible(true);
        dialog.dispose();
        // getValue holds the option object that was pressed; closing the window leaves some other
        // value, so only an explicit Copy click reaches the clipboard.
        if (options[0].equals(pane.getValue())) {
            // The full message is copied, with no clipboard owner to notify.
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(message), null);
        }
    }

    /**
     * Depth-first walk over the pane's components. A button labelled exactly OK becomes the
     * confirm action and every other button the copy action, which relies on showError offering
     * only these two options.
     */
    private static void tagErrorButtons(Container c) {
        for (Component component : c.getComponents()) {
            if (component instanceof AbstractButton b) {
                String id = "OK".equals(b.getText()) ? "error.confirm-action" : "error.copy-action";
                com.lanririx.cnc.ui.agent.CncUiMetadata.tag(b, id, "secondaryAction", "click", "focus");
            } else if (component instanceof Container child && !(component instanceof JScrollBar)) {
                tagErrorButtons(child);
            }
        }
    }

    /**
     * Uses JOptionPane's static helper, so this dialog gets no metadata tags.
     */
    public static void showInfo(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Info", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows a modal OpenGL notice and returns whether it was acknowledged or cancelled. */
    public static String showOpenGlRequired(Window owner, UUID interactionId) {
        // APPLICATION_MODAL makes setVisible block the application's other windows until finish
        // disposes the dialog.
        JDialog dialog = new JDialog(owner, "OpenGL required", Dialog.ModalityType.APPLICATION_MODAL);
        // The title-bar close does nothing by itself; windowClosing below turns it into a
        // CANCELLED outcome, so every exit goes through finish.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(0, 16));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        dialog.setContentPane(content);
        com.lanririx.cnc.ui.agent.CncUiMetadata.window(dialog, "high-quality-required.dialog");
        // The interaction id, the possible outcomes and later the chosen outcome are kept as
        // client properties on the content panel; interactionId must be non-null.
        content.putClientProperty("ui.interactionId", interactionId.toString());
        content.putClientProperty("ui.availableOutcomes", "ACKNOWLEDGED,CANCELLED");
        // The trailing backslash in the text block joins the lines, so the label holds one HTML
        // line broken only by the br tag.
        JLabel message = new JLabel("""
                <html>High-quality rendering requires OpenGL.<br>\
                Choose OpenGL in Preferences, then restart the application.</html>""");
        com.lanririx.cnc.ui.agent.CncUiMetadata.tag(message, "high-quality-required.message", "statusMessage");
        content.add(message, BorderLayout.CENTER);
        // A one-element array lets the lambda record the result, since captured locals must be
        // effectively final.
        String[] outcome = {null};
        java.util.function.Consumer<String> finish = result -> {
            // The first result wins, so a later Escape or close event is ignored and the outcome
            // is logged and the dialog disposed only once.
            if (outcome[0] != null) return;
            outcome[0] = result;
            content.putClientProperty("ui.outcome", result);
            Logger.getLogger(UiMessages.class.getName()).info("HQ invitation interaction=" + interactionId
                    + " outcome=" + result);
            dialog.dispose();
        };
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        JButton acknowledge = new JButton("OK");
        com.lanririx.cnc.ui.agent.CncUiMetadata.tag(acknowledge, "high-quality-required.confirm", "primaryAction", "click", "focus");
        acknowledge.addActionListener(e -> finish.accept("ACKNOWLEDGED"));
        actions.add(acknowledge);
        content.add(actions, BorderLayout.SOUTH);
        // Enter presses OK through the default button; Escape is mapped to cancel for the whole
        // focused window.
        dialog.getRootPane().setDefaultButton(acknowledge);
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
        dialog.getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { finish.accept("CANCELLED"); }
        });
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowOpened(java.awt.event.WindowEvent event) {
                // Focus goes to OK once the window opens, so keyboard use works without a click.
                acknowledge.requestFocusInWindow();
            }
            @Override public void windowClosing(java.awt.event.WindowEvent event) {
                finish.accept("CANCELLED");
            }
        });
        dialog.pack();
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        // Reached after dispose ends the modal loop; if the dialog closed without finish running,
        // this throws instead of returning null.
        return Objects.requireNonNull(outcome[0], "OpenGL invitation closed without outcome");
    }

    /**
     * theme supplies the effective theme, the requested theme and a detail text, which fill the
     * three %s slots in that order.
     */
    public static void showThemeFallback(Component parent, ThemeSession theme) {
        JTextArea message = new JTextArea("""
                FlatLaf could not be loaded. %s will be used for this session.
                Your %s theme preference is kept for the next startup.

                %s""".formatted(theme.effective(), theme.requested(), theme.detail()), 7, 55);
        message.setEditable(false);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        com.lanririx.cnc.ui.agent.CncUiMetadata.tag(message, "theme-fallback.message", "statusMessage");
        // Uses JOptionPane's default OK-only option set; the text area is 7 rows by 55 columns
        // inside a scroll pane.
        JOptionPane pane = new JOptionPane(new JScrollPane(message), JOptionPane.WARNING_MESSAGE);
        JDialog dialog = pane.createDialog(parent, "Interface fallback");
        com.lanririx.cnc.ui.agent.CncUiMetadata.window(dialog, "theme-fallback.dialog");
        tagThemeFallbackButtons(pane);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Every button found is tagged as the confirm action, since the default option set holds only
     * OK.
     */
    private static void tagThemeFallbackButtons(Container c) {
        for (Component component : c.getComponents()) {
            if (component instanceof AbstractButton b) {
                com.lanririx.cnc.ui.agent.CncUiMetadata.tag(b, "theme-fallback.confirm-action", "primaryAction", "click", "focus");
            } else if (component instanceof Container child && !(component instanceof JScrollBar)) tagThemeFallbackButtons(child);
        }
    }

    /**
     * detail is appended after a blank line; otherwise this mirrors showThemeFallback with its own
     * identifiers.
     */
    public static void showRenderingFallback(Component parent, String detail) {
        JTextArea message = new JTextArea("""
                Java2D will be used for this session.
                Your OpenGL preference is kept for the next startup.

                %s""".formatted(detail), 7, 55);
        message.setEditable(false);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        com.lanririx.cnc.ui.agent.CncUiMetadata.tag(message, "rendering-fallback.message", "statusMessage");
        JOptionPane pane = new JOptionPane(new JScrollPane(message), JOptionPane.WARNING_MESSAGE);
        JDialog dialog = pane.createDialog(parent, "Rendering fallback");
        com.lanririx.cnc.ui.agent.CncUiMetadata.window(dialog, "rendering-fallback.dialog");
        tagFallbackButtons(pane);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Same walk as tagThemeFallbackButtons, using the rendering-fallback identifier.
     */
    private static void tagFallbackButtons(Container c) {
        for (Component component : c.getComponents()) {
            if (component instanceof AbstractButton b) {
                com.lanririx.cnc.ui.agent.CncUiMetadata.tag(b, "rendering-fallback.confirm-action", "primaryAction", "click", "focus");
            } else if (component instanceof Container child && !(component instanceof JScrollBar)) tagFallbackButtons(child);
        }
    }
}
