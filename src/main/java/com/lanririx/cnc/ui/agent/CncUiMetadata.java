/*
 * Attaches form help and SwingUiMetadata tags to Swing components, and marks a window's content
 * pane with its role and a fresh identifier.
 */
package com.lanririx.cnc.ui.agent;

import com.lanririx.cnc.ui.FormHelp;

import fr.lilianchamontin.mcpswing.runtime.metadata.SwingUiMetadata;

import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

public final class CncUiMetadata {

    private CncUiMetadata() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends JComponent> T tag(T component, String tag, String role,
                                               String... actions) {
        FormHelp.apply(component, tag);
        return (T) SwingUiMetadata.tag(component, tag, role, actions);
    }

    public static void window(RootPaneContainer owner, String role) {
        // The content pane must be a JComponent or this cast throws. The random UUID gives each
        // call a distinct id, even for two windows with the same role.
        JComponent content = (JComponent) owner.getContentPane();
        tag(content, role, "window");
        String id = role + "#" + UUID.randomUUID();
        SwingUiMetadata.setWindowMetadata(content, role, id);
    }
}
