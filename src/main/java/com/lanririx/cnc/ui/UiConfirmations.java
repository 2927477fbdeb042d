/*
 * Shows a modal confirm/cancel dialog and returns whether the user confirmed. confirm builds and
 * tags the components, then records an interaction id, the allowed outcomes and the chosen outcome
 * as client properties on the dialog's content pane. It blocks in setVisible until the dialog is
 * disposed. It then copies the interaction id and outcome onto the owner window's content pane.
 * One shared outcome slot lets the confirm button, cancel button, Escape and window close each
 * settle the result at most once.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

final class UiConfirmations {

  /**
   * errors is copied into an unmodifiable list; List.copyOf throws NullPointerException for a null
   * list or null elements.
   */
  record Input(
      String title,
      String question,
      List<String> errors,
      String cancelLabel,
      String confirmLabel) {

    Input {
      errors = List.copyOf(errors);
    }
  }

  private UiConfirmations() {}

  /**
   * Uses default button labels and no error list.
   */
  static boolean confirm(Component caller, String title, String question) {
    return confirm(caller, new Input(title, question, List.of(), "Cancel", "Confirm"));
  }

  static boolean confirm(Component caller, Input input) {
    Window owner = SwingUtilities.getWindowAncestor(caller);
    JDialog dialog =
        new JDialog(owner, input.title(), Dialog.ModalityType.APPLICATION_MODAL);
    CncUiMetadata.window(dialog, "confirmation.dialog");
    UUID interaction = UUID.randomUUID();
    // The cast relies on the content pane being a JComponent, which the default JDialog content
    // pane is.
    JComponent callee = (JComponent) dialog.getContentPane();
    callee.putClientProperty("ui.interactionId", interaction.toString());
    callee.putClientProperty("ui.availableOutcomes", "CONFIRMED,CANCELLED");
    if (owner instanceof RootPaneContainer root) {
      callee.putClientProperty(
          "ui.callerWindowInstanceId",
          ((JComponent) root.getContentPane()).getClientProperty("ui.windowInstanceId"));
    }
    // A one-element array lets the lambdas assign the result, and the null checks make the first
    // outcome final.
    String[] outcome = new String[1];
    Runnable cancel =
        () -> {
          if (outcome[0] == null) {
            outcome[0] = "CANCELLED";
            callee.putClientProperty("ui.outcome", outcome[0]);
            dialog.dispose();
          }
        };
    // Stops the window from closing on its own, so the close box runs cancel and records CANCELLED
    // before disposing.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            cancel.run();
          }
        });

    JPanel body = new JPanel(new BorderLayout(0, 16));
    body.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    JPanel messages = new JPanel(new BorderLayout(0, 12));
    messages.add(
        CncUiMetadata.tag(new JLabel(input.question()), "confirmation.message", "statusMessage"),
        BorderLayout.NORTH);
    if (!input.errors().isEmpty()) {
      JTextArea errors =
          CncUiMetadata.tag(
              new JTextArea(String.join("\n", input.errors())),
              "confirmation.errors",
              "errorMessage");
      errors.setEditable(false);
      errors.setLineWrap(true);
      errors.setWrapStyleWord(true);
      errors.setCaretPosition(0);
      errors.setForeground(UiStyle.errorColor());
      JScrollPane scroll = new JScrollPane(errors);
      scroll.setPreferredSize(new Dimension(480, 140));
      messages.add(scroll, BorderLayout.CENTER);
    }
    body.add(messages, BorderLayout.CENTER);

    JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton no =
        CncUiMetadata.tag(
            new JButton(input.cancelLabel()),
            "confirmation.cancel",
            "secondaryAction",
            "click",
            "focus",
            "hover");
    JButton yes =
        CncUiMetadata.tag(
            new JButton(input.confirmLabel()),
            "confirmation.confirm",
            "primaryAction",
            "click",
            "focus",
            "hover");
    no.setToolTipText("Return to the editor without applying this action.");
    yes.setToolTipText("Apply the action described above.");
    no.addActionListener(e -> cancel.run());
    yes.addActionListener(
        e -> {
          if (outcome[0] == null) {
            outcome[0] = "CONFIRMED";
            callee.putClientProperty("ui.outcome", outcome[0]);
            dialog.dispose();
          }
        });
    actions.add(no);
    actions.add(yes);
    body.add(actions, BorderLayout.SOUTH);
    dialog.getContentPane().add(body);
    // When errors are shown, Enter triggers cancel instead of confirm.
    dialog.getRootPane().setDefaultButton(input.errors().isEmpty() ? yes : no);
    dialog
        .getRootPane()
        .registerKeyboardAction(
            e -> cancel.run(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
    // Deferred so the cancel button gets initial focus once the dialog is displayed.
    SwingUtilities.invokeLater(no::requestFocusInWindow);
    // Because the dialog is APPLICATION_MODAL, this call returns only after it is disposed.
    dialog.setVisible(true);
    // Falls back to CANCELLED if the dialog closed without any handler setting an outcome.
    if (outcome[0] == null) {
      outcome[0] = "CANCELLED";
    }
    if (owner instanceof RootPaneContainer root) {
      JComponent content = (JComponent) root.getContentPane();
      content.putClientProperty("ui.lastInteraction", interaction.toString());
      content.putClientProperty("ui.lastOutcome", outcome[0]);
    }
    // Returns true only for CONFIRMED.
    return outcome[0].equals("CONFIRMED");
  }
}
