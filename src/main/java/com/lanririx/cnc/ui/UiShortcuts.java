/*
 * Binds the platform save shortcut in a window's root pane so that it presses a given save button.
 */
package com.lanririx.cnc.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/** Window-scoped keyboard accelerators for the UI. */
public final class UiShortcuts {
    private UiShortcuts() {}

    /** Adds the platform save gesture in the window's focused-component input scope. */
    public static void bindSave(JRootPane root, JButton save) {
        // The menu shortcut mask is Ctrl on most platforms and Command on macOS, so this is Ctrl+S
        // or Cmd+S.
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_S,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "save-preferences");
        root.getActionMap().put("save-preferences", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                // A disabled button is not pressed, so the shortcut follows the button's own
                // enablement.
                if (save.isEnabled()) save.doClick();
            }
        });
        save.putClientProperty("ui.shortcut", key.toString());
    }
}
