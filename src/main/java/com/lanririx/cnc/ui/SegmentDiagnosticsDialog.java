/*
 * Shows a modal, read-only dialog with one segment's diagnostic summary, a Copy button and a Close
 * button, and returns once the dialog is gone. Every way of closing it (Close, Enter through the
 * default button, Escape, or the window's close control) ends in dispose. The dispose override
 * records the single CLOSED result and marks the dialog's content pane. The input and the outcome
 * are also written as client properties on the dialog and on the parent, which links this
 * interaction to its caller by a fresh id.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

final class SegmentDiagnosticsDialog {

    record Input(UUID interactionId, String callerWindowId, int segmentIndex, String summary) {
    }

    enum Outcome {
        CLOSED
    }

    record Result(UUID interactionId, Outcome outcome) {
    }

    static Result open(JFrame parent, int segmentIndex, String summary) {
        // The caller id is read from a property on the parent's content pane; String.valueOf turns
        // a missing one into "null". The cast requires that pane to be a JComponent.
        Input input = new Input(UUID.randomUUID(), String.valueOf(((JComponent) parent.getContentPane()).getClientProperty("ui.windowInstanceId")), segmentIndex, summary);
        // A one-slot holder that the dispose override fills and that is read after setVisible
        // returns.
        Result[] result = new Result[1];
        JDialog dialog = new JDialog(parent, "Segment " + segmentIndex + " diagnostics", true) {
            @Override
            public void dispose() {
                // The guard makes repeated dispose calls keep the first result.
                if (result[0] == null) {
                    result[0] = new Result(input.interactionId(), Outcome.CLOSED);
                    ((JComponent) getContentPane()).putClientProperty("ui.outcome", "CLOSED");
                }
                super.dispose();
            }
        };
        CncUiMetadata.window(dialog, "segment-debug.dialog");
        JPanel content = (JPanel) dialog.getContentPane();
        content.setLayout(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        content.putClientProperty("ui.interactionId", input.interactionId().toString());
        content.putClientProperty("ui.callerWindowInstanceId", input.callerWindowId());
        content.putClientProperty("ui.availableOutcomes", "CLOSED");

        JTextArea text = CncUiMetadata.tag(new JTextArea(input.summary()), "segment-debug.summary", "statusMessage");
        text.setEditable(false);
        content.add(new JScrollPane(text), BorderLayout.CENTER);

        Runnable finish = dialog::dispose;
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        JButton copy = CncUiMetadata.tag(new JButton("Copy"), "segment-debug.copy", "secondaryAction", "click", "focus");
        // Copies the full summary to the system clipboard and leaves the dialog open.
        copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(input.summary()), null));
        actions.add(copy);
        JButton close = CncUiMetadata.tag(new JButton("Close"), "segment-debug.close", "primaryAction", "click", "focus");
        close.addActionListener(e -> finish.run());
        actions.add(close);
        content.add(actions, BorderLayout.SOUTH);

        // Closing is set to do nothing so that the listener below routes it through finish, and so
        // through dispose.
        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                finish.run();
            }

            @Override
            public void windowOpened(WindowEvent e) {
                close.requestFocusInWindow();
            }
        });
        dialog.getRootPane().setDefaultButton(close);
        dialog.getRootPane().registerKeyboardAction(
                e -> finish.run(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setSize(900, 650);
        dialog.setLocationRelativeTo(parent);
        // The dialog is modal, so this call blocks until the dialog is disposed.
        dialog.setVisible(true);
        // requireNonNull fails if the dialog went away without dispose filling the result.
        Result terminal = Objects.requireNonNull(result[0]);
        ((JComponent) parent.getContentPane()).putClientProperty("ui.lastDebugInteraction", terminal.interactionId().toString());
        ((JComponent) parent.getContentPane()).putClientProperty("ui.lastDebugOutcome", terminal.outcome().name());
        return terminal;
    }
}
