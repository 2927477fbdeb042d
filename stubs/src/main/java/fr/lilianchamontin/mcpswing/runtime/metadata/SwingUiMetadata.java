/*
 * Small stand-in for the agent library fr.lilianchamontin.mcpswing, written for this project
 * because that library is not available from any registry. It stores the agent metadata of a
 * Swing component (tag, role, actions, window ids, interaction id, context-menu support) as
 * client properties, where the agent server and any other inspector read them. A window has no
 * client properties of its own, so its values go on its root pane.
 */
package fr.lilianchamontin.mcpswing.runtime.metadata;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

/**
 * Static helpers that write and read the "ui.*" client properties.
 */
public final class SwingUiMetadata {

    public static final String TAG = "ui.testId";
    public static final String ROLE = "ui.role";
    public static final String ACTIONS = "ui.interactions";
    public static final String WINDOW_DEFINITION_ID = "ui.windowDefinitionId";
    public static final String WINDOW_INSTANCE_ID = "ui.windowInstanceId";
    public static final String INTERACTION_ID = "ui.interactionId";
    public static final String SUPPORTS_CONTEXT_MENU = "ui.supportsContextMenu";

    private SwingUiMetadata() {
    }

    /**
     * Gives the component its tag (also its name), role and the actions a client may perform on
     * it, and returns the same component so calls can be chained.
     */
    public static <C extends Component> C tag(C component, String tag, String role,
                                              String... actions) {
        component.setName(tag);
        JComponent holder = holder(component);
        holder.putClientProperty(TAG, tag);
        holder.putClientProperty(ROLE, role);
        holder.putClientProperty(ACTIONS, List.of(actions));
        return component;
    }

    /**
     * Marks the component as the root of a window: the window kind and this window's own id.
     */
    public static void setWindowMetadata(Component component, String definitionId,
                                         String instanceId) {
        JComponent holder = holder(component);
        holder.putClientProperty(WINDOW_DEFINITION_ID, definitionId);
        holder.putClientProperty(WINDOW_INSTANCE_ID, instanceId);
    }

    /**
     * Returns the window instance id of the component or of the nearest enclosing component that
     * has one (for a window, its root or content pane), or null when none is set.
     */
    public static String windowInstanceId(Component component) {
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof RootPaneContainer window
                    && window.getContentPane() instanceof JComponent content
                    && content.getClientProperty(WINDOW_INSTANCE_ID) instanceof String id) {
                return id;
            }
            if ((c instanceof JComponent || c instanceof RootPaneContainer)
                    && holder(c).getClientProperty(WINDOW_INSTANCE_ID) instanceof String id) {
                return id;
            }
        }
        return null;
    }

    /**
     * Records the id of the interaction (for example a dialog request) the component answers.
     */
    public static void setInteractionId(Component component, String interactionId) {
        holder(component).putClientProperty(INTERACTION_ID, interactionId);
    }

    /**
     * Records whether the component offers a context menu.
     */
    public static void setSupportsContextMenu(Component component, boolean supported) {
        holder(component).putClientProperty(SUPPORTS_CONTEXT_MENU, supported);
    }

    /**
     * The component that carries the client properties: the component itself, or a window's root
     * pane. Any other AWT component is refused.
     */
    private static JComponent holder(Component component) {
        if (component instanceof JComponent swing) return swing;
        if (component instanceof RootPaneContainer window) return window.getRootPane();
        throw new IllegalArgumentException("No client properties on " + component.getClass().getName());
    }
}
