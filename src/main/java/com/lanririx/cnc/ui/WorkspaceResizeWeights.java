/*
 * Gives the central panels of a docking desktop the extra space when the window is resized. Docks
 * registered as primary carry a client property; after a layout pass, schedule walks the desktop's
 * split panes and sets each one's resize weight towards the side that holds a primary dock (1 for
 * the left or top side, 0 for the right or bottom side, 0.5 when both or neither do).
 */
package com.lanririx.cnc.ui;

import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingDesktop;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/** Resize weights of the workspace split panes. */
final class WorkspaceResizeWeights {
    private static final String PRIMARY = "cnc.workspace.primaryDock";

    private WorkspaceResizeWeights() {
    }

    /** Marks or unmarks the dock's component as a central panel of {@code desktop}. */
    static void register(DockingDesktop desktop, Dockable dock, boolean primary) {
        if (dock != null && dock.getComponent() instanceof JComponent component) {
            component.putClientProperty(PRIMARY, primary ? desktop : null);
        }
    }

    /** Re-applies the resize weights once the pending layout pass has run. */
    static void schedule(DockingDesktop desktop) {
        SwingUtilities.invokeLater(() -> apply(desktop, desktop));
    }

    private static void apply(DockingDesktop desktop, Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof JSplitPane split) {
                boolean first = holdsPrimary(desktop, split.getLeftComponent());
                boolean second = holdsPrimary(desktop, split.getRightComponent());
                split.setResizeWeight(first == second ? 0.5 : first ? 1.0 : 0.0);
            }
            if (child instanceof Container nested) {
                apply(desktop, nested);
            }
        }
    }

    private static boolean holdsPrimary(DockingDesktop desktop, Component component) {
        if (component instanceof JComponent marked && marked.getClientProperty(PRIMARY) == desktop) {
            return true;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                if (holdsPrimary(desktop, child)) return true;
            }
        }
        return false;
    }
}
