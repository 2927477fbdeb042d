/*
 * Builds and shows an application-modal dialog with HTML help on workspaces, panel arrangement and
 * keyboard shortcuts, blocks until it closes, and returns whether it was acknowledged or
 * cancelled. The Close button, which is the default button, yields ACKNOWLEDGED; the window close
 * box and Escape yield CANCELLED. All three go through one finish callback that records the first
 * outcome, stores it as a client property, logs it with the interaction id and disposes the
 * dialog. The content panel also carries the interaction id, the possible outcomes and the
 * caller's window id.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;

/** Modal help describing the workspaces, panel layout and keyboard shortcuts. */
final class WorkspaceHelp {
    /**
     * ACKNOWLEDGED comes only from Close; CANCELLED comes from the close box or Escape.
     */
    enum Outcome { ACKNOWLEDGED, CANCELLED }

    private WorkspaceHelp() {}

    /**
     * Blocks inside setVisible because the dialog is application-modal. owner must be non-null
     * because its position is read to place the dialog.
     */
    static Outcome show(Window owner, UUID interaction) {
        JDialog dialog = new JDialog(owner, "Shortcuts and workspace", Dialog.ModalityType.APPLICATION_MODAL);
        JPanel body = new JPanel(new BorderLayout(0, 16));
        body.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        dialog.setContentPane(body);
        CncUiMetadata.window(dialog, "workspace-help.dialog");
        body.putClientProperty("ui.interactionId", interaction.toString());
        body.putClientProperty("ui.availableOutcomes", "ACKNOWLEDGED,CANCELLED");
        // Links the dialog to its caller by copying the owner's window instance id, which requires
        // the owner's content pane to be a JComponent.
        if (owner instanceof RootPaneContainer root) {
            body.putClientProperty("ui.callerWindowInstanceId",
                    ((JComponent) root.getContentPane()).getClientProperty("ui.windowInstanceId"));
        }

        // Where the menu shortcut mask includes META, as on macOS, the text names Command;
        // elsewhere it names Ctrl.
        String modifier = (Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
                & java.awt.event.InputEvent.META_DOWN_MASK) != 0 ? "Command" : "Ctrl";
        // The text has five %s placeholders, each filled with modifier, so the argument count must
        // match them.
        var text = CncUiMetadata.tag(new JEditorPane("text/html", """
                <html><body style='font-family:sans-serif'>
                <h2>Four workspaces</h2>
                <p><b>Design</b> prepares the model, stock, fixtures and strategies. Use <b>Process</b> to calculate toolpaths.</p>
                <p><b>Analysis</b> inspects programmed motion and the processing report.<br>
                <b>Simulation</b> runs material removal with <b>Simulate</b> and inspects the remaining stock.<br>
                <b>Rendering</b> renders the finished stock with <b>Render</b> (requires OpenGL).</p>
                <p>Changing workspace starts no calculation. Report and G-code export are in <b>Machining</b>.</p>
                <h2>Arrange and recover panels</h2>
                <p>Drag a panel title to dock, tab or float it. Use the title's pin to auto-hide a panel.
                Use <b>View → Show…</b> to recover a closed panel. <b>Reset … layout</b> restores the current workspace;
                <b>Reset all layouts and toolbar</b> restores every workspace. These actions preserve project inputs and results.</p>
                <p>The Workflow grip moves the toolbar; double-click folds it. <b>View → Show Workflow toolbar</b>
                unfolds it and brings it back to the top. In a small window, scroll forms or maximize a viewport from its title.</p>
                <h2>Keyboard and restart</h2>
                <p><b>%s+1 / 2 / 3 / 4</b>: Design / Analysis / Simulation / Rendering.<br>
                <b>%s+N / O / S</b>: New / Open / Save; <b>%s+Shift+S</b>: Save As.<br>
                <b>%s+Enter</b>: Process; <b>%s+F</b>: find a strategy.<br>
                <b>F6 / Shift+F6</b>: next / previous visible panel; <b>F1</b>: this help.<br>
                <b>Tab / Shift+Tab</b>: move between controls; <b>Escape</b>: cancel a dialog.</p>
                <p>Layouts, selected tabs and toolbar position are saved when the application closes normally,
                separately from CNC projects. Reopening a workspace does <b>not</b> restore Process, simulation or rendering results,
                cameras or timeline positions after restarting. Open the project and run the required calculations again.</p>
                </body></html>
                """.formatted(modifier, modifier, modifier, modifier, modifier)),
                "workspace-help.content", "detailsPanel", "focus");
        text.setEditable(false);
        // Puts the caret at the start so the view opens scrolled to the top.
        text.setCaretPosition(0);
        // Makes the HTML render with the font and foreground color set just below, rather than
        // with the editor's HTML defaults.
        text.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        text.setFont(UIManager.getFont("Label.font"));
        text.setForeground(UIManager.getColor("Label.foreground"));
        text.setBackground(UIManager.getColor("Panel.background"));
        body.add(new JScrollPane(text), BorderLayout.CENTER);

        // A one-element array lets the lambdas record the outcome from inside, since captured
        // locals must be effectively final.
        Outcome[] outcome = {null};
        Consumer<Outcome> finish = value -> {
            // Only the first outcome counts, so a later Escape or close event cannot overwrite it,
            // log twice or dispose again.
            if (outcome[0] != null) return;
            outcome[0] = value;
            body.putClientProperty("ui.outcome", value.name());
            Logger.getLogger(WorkspaceHelp.class.getName())
                    .info("Workspace help interaction=" + interaction + " outcome=" + value);
            dialog.dispose();
        };
        JPanel actions = CncUiMetadata.tag(new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0)),
                "workspace-help.actions", "section");
        JButton close = CncUiMetadata.tag(new JButton("Close"), "workspace-help.close",
                "primaryAction", "click", "focus");
        close.addActionListener(event -> finish.accept(Outcome.ACKNOWLEDGED));
        actions.add(close);
        body.add(actions, BorderLayout.SOUTH);
        // Suppresses the default close action, so the close box reaches windowClosing and records
        // CANCELLED through finish.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            // Moves focus to Close on open, so Enter and Space act on it at once.
            @Override public void windowOpened(WindowEvent event) { close.requestFocusInWindow(); }
            @Override public void windowClosing(WindowEvent event) { finish.accept(Outcome.CANCELLED); }
        });
        dialog.getRootPane().setDefaultButton(close);
        dialog.getRootPane().registerKeyboardAction(
                event -> finish.accept(Outcome.CANCELLED),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setSize(660, 650);
        // Places the dialog 40 px right of and below the owner's corner at 660x650, letting
        // WorkspaceScreens.fit adjust it to the available screens with a 400x300 minimum.
        dialog.setBounds(WorkspaceScreens.fit(new Rectangle(owner.getX() + 40, owner.getY() + 40, 660, 650),
                new Dimension(400, 300), WorkspaceScreens.available()));
        dialog.setVisible(true);
        // Reached after dispose ends the modal wait. If the dialog closed without finish running,
        // this throws NullPointerException with the given message.
        return Objects.requireNonNull(outcome[0], "Help closed without outcome");
    }
}
