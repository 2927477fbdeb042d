/*
 * Wires a text field so one commit callback runs on Enter and on a permanent loss of focus, after
 * attaching validation feedback.
 */
package com.lanririx.cnc.ui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

final class CommitText {
    private CommitText() {}

    static void install(JTextField field, Runnable commit) {
        ValidationFeedback.attach(field);
        field.addActionListener(e -> commit.run());
        if (field instanceof JFormattedTextField formatted) {
            // PERSIST neither commits nor reverts the edited text on focus loss. The Enter binding
            // in the focused input map replaces the field's own Enter handling, so the key runs
            // commit directly.
            formatted.setFocusLostBehavior(JFormattedTextField.PERSIST);
            String key = "cnc.commit-text";
            field.getInputMap().put(KeyStroke.getKeyStroke(
                    KeyEvent.VK_ENTER, 0), key);
            field.getActionMap().put(key, new AbstractAction() {
                public void actionPerformed(ActionEvent e) { commit.run(); }
            });
        }
        field.addFocusListener(new FocusAdapter() {
            // Temporary losses, such as a popup opening, are ignored, but commit can still run
            // twice: once on Enter and again when focus later leaves.
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) commit.run();
            }
        });
    }
}
