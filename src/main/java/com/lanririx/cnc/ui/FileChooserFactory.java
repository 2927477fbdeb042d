/*
 * Builds file choosers for STL input, G-code files and folders, all from baseChooser, which
 * removes the accept-all filter and allows only one selection. The G-code export folder chooser
 * overrides createDialog so that each dialog it shows is tagged with window metadata, a new
 * interaction id, the allowed outcomes and the outcome that ends it. It also carries a safety
 * reminder panel as an accessory. Button tagging runs inside createDialog, after the chooser's
 * buttons and approve text exist.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class FileChooserFactory {
    /**
     * Extensions are listed without dots, as FileNameExtensionFilter expects; it matches them
     * regardless of case.
     */
    private static final String[] STL_EXTENSIONS = {"stl"};
    private static final String[] GCODE_EXTENSIONS = {"cnc", "gcode", "nc", "tap"};

    private FileChooserFactory() {
    }

    public static JFileChooser createStlChooser(File startDir) {
        JFileChooser chooser = baseChooser(startDir);
        chooser.setFileFilter(new FileNameExtensionFilter("STL Files (*.stl)", STL_EXTENSIONS));
        return chooser;
    }

    public static JFileChooser createGcodeChooser(File startDir) {
        JFileChooser chooser = baseChooser(startDir);
        chooser.setFileFilter(new FileNameExtensionFilter(
                "G-code Files (*.cnc, *.gcode, *.nc, *.tap)",
                GCODE_EXTENSIONS
        ));
        return chooser;
    }

    public static JFileChooser createDirectoryChooser(File startDir) {
        JFileChooser chooser = baseChooser(startDir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser;
    }

    public static JFileChooser createGcodeExportDirectoryChooser(File startDir) {
		JFileChooser chooser = new JFileChooser(startDir) {
			@Override protected JDialog createDialog(Component parent) {
				JDialog dialog = super.createDialog(parent);
				CncUiMetadata.window(dialog, "gcode-export.directory-dialog");
				JComponent content = (JComponent) dialog.getContentPane();
				// A new random id on every createDialog call, so each showing of the dialog can be
				// told apart.
				content.putClientProperty("ui.interactionId", java.util.UUID.randomUUID().toString());
				content.putClientProperty("ui.availableOutcomes", "APPROVED,CANCELLED");
				// The approve command records APPROVED; any other action command, cancel included,
				// records CANCELLED.
				addActionListener(event -> content.putClientProperty("ui.outcome",
						JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand()) ? "APPROVED" : "CANCELLED"));
				// Closing the window from its frame fires no chooser action, so the CANCELLED
				// outcome is recorded here as well.
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override public void windowClosing(java.awt.event.WindowEvent event) {
						content.putClientProperty("ui.outcome", "CANCELLED");
					}
				});
				tagDirectoryActions(this, getApproveButtonText());
				return dialog;
			}
		};
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogTitle("Export G-code — choose destination folder");
		// A custom dialog type lets the approve button use the custom text set below.
		chooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
        chooser.setApproveButtonText("Export to this folder");
        chooser.setApproveButtonToolTipText("Write the generated G-code files into the selected destination folder.");
		JPanel safety = CncUiMetadata.tag(new JPanel(new BorderLayout(0, 12)),
				"gcode-export.safety", "section");
		safety.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 0));
		JLabel title = new JLabel("Check before machining");
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		safety.add(title, BorderLayout.NORTH);
		JTextArea reminder = CncUiMetadata.tag(new JTextArea(
				"Verify this G-code before running it on a CNC machine. A successful simulation does not guarantee safe machining.",
				0, 24), "gcode-export.safety-reminder", "statusMessage");
		reminder.setEditable(false);
		reminder.setLineWrap(true);
		reminder.setWrapStyleWord(true);
		// The text area takes the label font and colours so the reminder reads like a label while
		// still wrapping words.
		reminder.setFont(UIManager.getFont("Label.font"));
		reminder.setForeground(UIManager.getColor("Label.foreground"));
		reminder.setBackground(UIManager.getColor("Panel.background"));
		reminder.setCaretPosition(0);
		safety.add(reminder, BorderLayout.CENTER);
		chooser.setAccessory(safety);
		CncUiMetadata.tag(chooser, "gcode-export.destination", "dialog");
        return chooser;
    }

	/**
	 * Searches every nested container, so buttons are found however deep the look and feel places
	 * them. The approve button is matched by its text. The cancel button is matched by its action
	 * command or by the look and feel's own cancel text; the null check covers a look and feel
	 * that has no such entry.
	 */
	private static void tagDirectoryActions(Container parent, String approveText) {
		for (Component child : parent.getComponents()) {
			if (child instanceof JButton button) {
				if (approveText.equals(button.getText())) {
					CncUiMetadata.tag(button, "gcode-export.confirm", "primaryAction", "click", "focus");
				} else if (JFileChooser.CANCEL_SELECTION.equals(button.getActionCommand())
						|| UIManager.getString("FileChooser.cancelButtonText", button.getLocale()) != null
								&& UIManager.getString("FileChooser.cancelButtonText", button.getLocale()).equals(button.getText())) {
					CncUiMetadata.tag(button, "gcode-export.cancel", "secondaryAction", "click", "focus");
				}
			}
			if (child instanceof Container container) {
				tagDirectoryActions(container, approveText);
			}
		}
	}

    private static JFileChooser baseChooser(File startDir) {
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        return chooser;
    }
}
