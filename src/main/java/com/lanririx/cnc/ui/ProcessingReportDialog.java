/*
 * Shows a processing report in a modal dialog that wraps ProcessingReportPanel. The dialog has one
 * Close button. The button, the window close box and Escape all go through the same finish action.
 * That action records a "CLOSED" outcome on the root pane and then disposes the dialog.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Modal dialog displaying the nominal time & distance processing report.
 */
public final class ProcessingReportDialog extends JDialog {

    public ProcessingReportDialog(JFrame owner, ProcessingReport report) {
        super(owner, "Processing Report", true);
        CncUiMetadata.window(this, "processing-report.dialog");
        add(new ProcessingReportPanel(this, report), BorderLayout.CENTER);

        JButton close = CncUiMetadata.tag(new JButton("Close"), "processing-report.close-action", "primaryAction", "click", "focus");
        // The outcome property is set before dispose, so it is already in place once the window is
        // gone.
        Runnable finish = () -> { getRootPane().putClientProperty("ui.outcome", "CLOSED");
            dispose(); };
        close.addActionListener(_event -> finish.run());
        add(close, BorderLayout.SOUTH);
        // DO_NOTHING_ON_CLOSE stops Swing from hiding the window on its own. The listener below
        // can then route the close box through finish.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) { finish.run(); }
        });
        getRootPane().registerKeyboardAction(_event -> finish.run(),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // As the default button, Close also fires on Enter.
        getRootPane().setDefaultButton(close);
        setSize(1100, 700);
        setLocationRelativeTo(owner);
    }

    public static void open(JFrame owner, ProcessingReport report) {
        // The dialog is modal, so setVisible blocks the caller until finish disposes it.
        new ProcessingReportDialog(owner, report).setVisible(true);
    }

}
