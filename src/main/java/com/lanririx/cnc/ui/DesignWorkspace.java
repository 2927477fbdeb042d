/*
 * Builds the main window's docking shell. A toolbar container wraps a card panel that switches
 * between the Design docking desktop and any added result perspectives, each keyed by name. The
 * constructor registers the Design panels and a global key dispatcher. activate moves between
 * cards, hiding the floating windows of the perspective being left and showing Design's hidden
 * ones again on return. resetLayout rebuilds the default arrangement and defers divider sizing,
 * guarded by a revision counter, while publishState mirrors each panel's dock location into a
 * client property. One shortcut map is shared with perspectives and floating windows; close
 * removes the dispatcher and closes every panel.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.vlsolutions.swing.docking.AutoHidePolicy;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.DockingPreferences;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.TabbedDockableContainer;
import com.vlsolutions.swing.docking.ui.DockingUISettings;
import com.vlsolutions.swing.toolbars.ToolBarConstraints;
import com.vlsolutions.swing.toolbars.ToolBarContainer;
import com.vlsolutions.swing.toolbars.VLToolBar;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** A persistable docking desktop hosting the Design panels and the result perspectives in one shell. */
final class DesignWorkspace {
    /**
     * Makes the global docking setup run once per process; it is read and set without
     * synchronization, so calls are expected on one thread.
     */
    private static boolean initialized;

    /**
     * Pairs a key with its component. toString returns the key's name, which the View menu uses in
     * its "Show ..." labels through string concatenation.
     */
    record Dock(DockKey key, JComponent component) implements Dockable {
        @Override public DockKey getDockKey() { return key; }
        @Override public Component getComponent() { return component; }
        @Override public String toString() { return key.getName(); }
    }

    /**
     * Sets lightweight docking and click-to-expand auto-hide, installs the library UI, then
     * applies UiStyle defaults after it; later calls return at once.
     */
    static void initialize() {
        if (initialized) { return; }
        DockingPreferences.initHeavyWeightUsage(false);
        DockingPreferences.getAutoHidePolicy().setExpandMode(AutoHidePolicy.ExpandMode.EXPAND_ON_CLICK);
        DockingUISettings.getInstance().installUI();
        UiStyle.installDockingDefaults();
        initialized = true;
    }

    final DockingDesktop desktop = CncUiMetadata.tag(new DockingDesktop("Design"),
            "workspace.design", "section");
    final ToolBarContainer shell = ToolBarContainer.createDefaultContainer(true, true, true, true);
    /**
     * Design panels by id in registration order; that order drives the View menu, focus cycling
     * and the published state.
     */
    final Map<String, Dock> docks = new LinkedHashMap<>();
    private final Map<String, Action> showActions = new LinkedHashMap<>();
    /**
     * Clears persistence for the active perspective first, then rebuilds Design's default layout
     * or delegates to the active perspective's reset. The lookup never misses because activate
     * only accepts registered names.
     */
    final Action reset = new AbstractAction("Reset Design layout") {
        @Override public void actionPerformed(ActionEvent e) {
            if (persistence != null) { persistence.forget(active); }
            if (active.equals("Design")) { resetLayout(); }
            else { perspectives.get(active).reset(); }
        }
    };

    private WorkspacePersistence persistence;
    /**
     * Persistence starts once; a second call is ignored even with another directory, so the first
     * directory stays in use.
     */
    void restoreLayouts(Path directory, Consumer<String> feedback) {
        if (persistence != null) { return; }
        persistence = new WorkspacePersistence(this, new WorkspaceLayoutStore(directory), feedback);
        persistence.start();
    }
    /**
     * Does nothing until restoreLayouts has run.
     */
    void saveLayouts() { if (persistence != null) { persistence.save(); } }
    /**
     * Bumped by every resetLayout; a deferred divider pass runs only if no later reset followed
     * it.
     */
    private int layoutRevision;
    /**
     * Set by close; makes close idempotent and cancels pending divider passes.
     */
    private boolean closed;
    private final JFrame frame;
    /**
     * Shared by reference with every perspective made by perspective(String) and rebound into
     * floating Design windows.
     */
    private final Map<KeyStroke,Action> shortcuts = new LinkedHashMap<>();
    private final KeyEventDispatcher workspaceShortcuts = this::dispatchWorkspaceShortcut;
    /**
     * Blocks a reentrant resetLayout while one is already rebuilding the desktop.
     */
    private boolean resetting;

    /**
     * Handles only key presses from a showing component, and only F1 without modifiers or any key
     * in a Canvas, which as an AWT component never reaches Swing input maps. The source window
     * must be the frame or hold a Design or perspective panel, so other windows keep their keys.
     * Returning true consumes the event; false lets normal dispatch continue.
     */
    private boolean dispatchWorkspaceShortcut(KeyEvent event) {
        if (event.getID() != KeyEvent.KEY_PRESSED || event.getComponent() == null
                || !event.getComponent().isShowing()) { return false; }
        boolean help = event.getKeyCode() == KeyEvent.VK_F1 && event.getModifiersEx() == 0;
        // Example: Ctrl+S typed in a text field returns false here and is left to the root-pane
        // bindings; the same keys in a viewport Canvas go on.
        if (!help && !(event.getComponent() instanceof Canvas)) { return false; }
        var window = SwingUtilities.getWindowAncestor(event.getComponent());
        boolean owned = window == frame
                || docks.values().stream().anyMatch(d ->
                        SwingUtilities.getWindowAncestor(d.component) == window)
                || perspectives.values().stream().flatMap(p -> p.docks.values().stream()).anyMatch(d ->
                        SwingUtilities.getWindowAncestor(d.component()) == window);
        if (!owned) { return false; }
        // The stroke comes from a press event, so only actions registered as key-press strokes can
        // match.
        Action action = shortcuts.get(KeyStroke.getKeyStrokeForEvent(event));
        if (action == null || !action.isEnabled()) { return false; }
        event.consume();
        // Help runs after the current key event has been dispatched.
        if (help) {
            SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(event.getComponent(),
                    ActionEvent.ACTION_PERFORMED, "workspace-shortcut")));
        } else {
            action.actionPerformed(new ActionEvent(event.getComponent(),
                    ActionEvent.ACTION_PERFORMED, "workspace-shortcut"));
        }
        return true;
    }
    /**
     * One card per perspective name plus "Design"; only the active card is visible.
     */
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards = new JPanel(cardLayout);
    final Map<String, ResultPerspective> perspectives = new LinkedHashMap<>();
    /**
     * Floating Design windows hidden when Design was left, made visible again when it is
     * reactivated.
     */
    private final List<Window> hiddenDesignWindows = new ArrayList<>();
    private String active = "Design";
    /**
     * A single listener; onPerspectiveChanged replaces it rather than adding one.
     */
    private Runnable perspectiveChanged = () -> { };

    String activePerspective() { return active; }

    void onPerspectiveChanged(Runnable listener) { perspectiveChanged = listener; }

    /**
     * Must happen before viewMenu is built for the perspective to get a submenu.
     */
    void addPerspective(ResultPerspective perspective) {
        perspectives.put(perspective.name, perspective);
        cards.add(perspective.desktop, perspective.name);
    }

    /**
     * Creates a perspective sharing the frame and shortcut map but does not register it; pass it
     * to addPerspective to make it selectable.
     */
    ResultPerspective perspective(String name) { return new ResultPerspective(name, frame, shortcuts); }

    /**
     * Activating the current name does nothing, and an unknown name other than Design throws
     * before any state changes. The old perspective's floating windows are hidden and a saved
     * layout for the new one is restored before its card shows; listeners run last, after the
     * card, client property and reset label all reflect the new name.
     */
    void activate(String name) {
        if (active.equals(name)) { return; }
        if (!perspectives.containsKey(name) && !name.equals("Design")) {
            throw new IllegalArgumentException(name);
        }
        // Hide the floating panels of the perspective being left.
        if (active.equals("Design")) { hideDesignFloating(); }
        else { perspectives.get(active).hideFloating(); }
        // Only result perspectives are restored on a switch.
        if (persistence != null && !name.equals("Design")) { persistence.restore(name); }
        active = name;
        cardLayout.show(cards, name);
        if (name.equals("Design")) {
            hiddenDesignWindows.forEach(w -> w.setVisible(true));
            hiddenDesignWindows.clear();
        } else { perspectives.get(name).activate(); }
        shell.putClientProperty("ui.perspective", name);
        // Example: activating a perspective named "Toolpaths" relabels the menu item "Reset
        // Toolpaths layout".
        reset.putValue(Action.NAME, "Reset " + name + " layout");
        perspectiveChanged.run();
    }

    /**
     * Each window is recorded once, so repeated calls never list it twice, and the main frame is
     * never hidden.
     */
    void hideDesignFloating() {
        for (Dock dock : docks.values()) {
            if (dock.key.getLocation() != DockableState.Location.FLOATING) { continue; }
            Window w = SwingUtilities.getWindowAncestor(dock.component);
            if (w != null && w != frame && w.isVisible() && !hiddenDesignWindows.contains(w)) {
                hiddenDesignWindows.add(w);
                w.setVisible(false);
            }
        }
    }

    /**
     * name must be a registered perspective, or activate throws.
     */
    void showResult(String name, String id) {
        activate(name);
        perspectives.get(name).show(id);
    }

    /**
     * Adds the global dispatcher immediately, so close must run to remove it. Project holds the
     * viewport with the feedback panel above it and cannot be closed; Visibility auto-hides to the
     * left edge.
     */
    DesignWorkspace(JFrame frame, PreparationPanels panels, CncViewport viewport) {
        this.frame = frame;
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addKeyEventDispatcher(workspaceShortcuts);
        CncUiMetadata.tag(shell, "main.workspace", "section");
        JPanel center = new JPanel(new BorderLayout());
        center.add(viewport.component(), BorderLayout.CENTER);
        center.add(panels.feedback, BorderLayout.NORTH);
        add("project", "Project", center, 300); docks.get("project").key.setCloseEnabled(false);
        add("stock", "Stock", PreparationPanels.formScroll(panels.stock), 300);
        add("fixtures", "Fixtures", PreparationPanels.formScroll(panels.fixtures), 300);
        add("model", "Model", panels.model, 300);
        add("strategies", "Strategies", panels.strategies, 380);
        add("visibility", "Visibility", PreparationPanels.scroll(panels.rendering), 300);
        docks.get("visibility").key.setAutoHideBorder(DockingConstants.HIDE_LEFT);
        cards.add(desktop, "Design");
        JPanel workspaceBody = new JPanel(new BorderLayout());
        workspaceBody.add(panels.feedback.alert(), BorderLayout.NORTH);
        workspaceBody.add(cards, BorderLayout.CENTER);
        shell.add(workspaceBody, BorderLayout.CENTER);
        // After each dock state change, publishes state and, one event pass later when floating
        // windows exist, tags each floating Design window once and binds every shortcut into its
        // root pane, because bindings on the frame's root pane do not reach other windows.
        desktop.addDockableStateChangeListener(e -> { publishState();
            SwingUtilities.invokeLater(() -> { for (Dock dock : docks.values()) {
                if (dock.key.getLocation() != DockableState.Location.FLOATING) { continue; }
                var window = SwingUtilities.getWindowAncestor(dock.component);
                if (window instanceof RootPaneContainer root && window != frame) {
                    JComponent content = (JComponent) root.getContentPane();
                    if (content.getClientProperty("ui.windowDefinitionId") == null) {
                        CncUiMetadata.window(root, "workspace.floating");
                    }
                    // Rebinding on every change only overwrites the same map keys, since bind
                    // derives them from the stroke.
                    shortcuts.forEach((key, action) -> bind(root.getRootPane(), key, action));
                } } }); });
    }

    /**
     * Project gets a 240 px minimum width, others 180; preferred size is the given width by 350.
     * Registers the dock as "design." plus id and creates the Show action that viewMenu lists.
     */
    private void add(String id, String title, JComponent content, int width) {
        content.setMinimumSize(new Dimension(id.equals("project") ? 240 : 180, 120));
        content.setPreferredSize(new Dimension(width, 350));
        CncUiMetadata.tag(content, "workspace.panel." + id, "detailsPanel", "focus");
        DockKey key = new DockKey("design." + id, title); key.setFloatEnabled(true);
        Dock dock = new Dock(key, content); docks.put(id, dock); desktop.registerDockable(dock);
        DockableHelp.install(dock, "Design", id);
        WorkspaceResizeWeights.register(desktop, dock, id.equals("project"));
        showActions.put(id, new AbstractAction("Show " + title) {
            @Override public void actionPerformed(ActionEvent e) { show(id); } });
    }

    /**
     * Buttons that UiStyle treats as workflow buttons keep their own appearance and skip the
     * toolbar's mouse handler; the bar goes into the North panel at the given row, column 0.
     */
    VLToolBar toolbar(String name, int row) {
        VLToolBar styledBar = new VLToolBar(name) {
            @Override public void configureButton(AbstractButton button) { super.configureButton(button); if (UiStyle.isWorkflowButton(button)) { UiStyle.retainButtonAppearance(button); } }
            @Override public void installMouseHandler(AbstractButton button) { if (!UiStyle.isWorkflowButton(button)) { super.installMouseHandler(button); } }
        };
        VLToolBar bar = CncUiMetadata.tag(styledBar,
                "workspace.toolbar." + name.toLowerCase(Locale.ROOT), "toolbar", "focus");
        bar.setUseCustomUI(false);
        bar.setCollapsible(true);
        bar.setToolTipText("Drag the grip to move; double-click to fold");
        shell.registerToolBar(bar);
        shell.getToolBarPanelAt("North").add(bar, new ToolBarConstraints(row, 0)); return bar;
    }

    /**
     * Design entries and perspective submenus are fixed when the menu is built; a perspective's
     * own panels are re-read each time its submenu opens.
     */
    JMenu viewMenu() {
        JMenu menu = new JMenu("View");
        showActions.forEach((id, action) -> menu.add(CncUiMetadata.tag(new JMenuItem(action),
                "workspace.menu.show-" + id, "secondaryAction", "click", "focus")));
        for (ResultPerspective perspective : perspectives.values()) {
            JMenu group = new JMenu(perspective.name);
            // The menu lists the perspective's panels as they are when it is opened.
            Runnable populate = () -> {
                group.removeAll();
                perspective.docks.forEach((id, dock) -> group.add(CncUiMetadata.tag(new JMenuItem(
                        new AbstractAction("Show " + dock) {
                            @Override public void actionPerformed(ActionEvent e) {
                                showResult(perspective.name, id); } }),
                        "workspace.menu.show-" + id, "secondaryAction", "click", "focus"))); };
            populate.run();
            group.addMenuListener(new MenuListener() {
                @Override public void menuSelected(MenuEvent event) { populate.run(); }
                @Override public void menuDeselected(MenuEvent event) { }
                @Override public void menuCanceled(MenuEvent event) { } });
            menu.add(group);
        }
        menu.addSeparator();
        menu.add(CncUiMetadata.tag(new JMenuItem(reset), "workspace.reset",
                "secondaryAction", "click", "focus"));
        menu.add(CncUiMetadata.tag(new JMenuItem(new AbstractAction("Show Workflow toolbar") {
            @Override public void actionPerformed(ActionEvent e) { showWorkflow(); } }),
                "workspace.show-workflow", "secondaryAction", "click", "focus"));
        menu.add(CncUiMetadata.tag(new JMenuItem(new AbstractAction("Reset all layouts and toolbar") {
            @Override public void actionPerformed(ActionEvent e) { resetAllLayouts(); } }),
                "workspace.reset-all", "secondaryAction", "click", "focus"));
        reset.putValue(Action.SHORT_DESCRIPTION, "Restore the current perspective's panels without changing project inputs or results."); return menu;
    }

    /** Returns a folded Workflow toolbar to its default docked position. */
    void showWorkflow() {
        // With no such toolbar this is a no-op. Detaching it first lets it return to row 0, column
        // 0 of the North panel even after being dragged elsewhere.
        VLToolBar bar = shell.getToolBarByName("workspace.toolbar.workflow");
        if (bar == null) { return; }
        if (bar.getParent() != null) { bar.getParent().remove(bar); }
        bar.setCollapsed(false);
        shell.getToolBarPanelAt("North").add(bar, new ToolBarConstraints(0, 0));
        shell.revalidate(); shell.repaint();
    }

    /**
     * Resets only perspectives whose initialized() is true and leaves the active perspective
     * unchanged.
     */
    void resetAllLayouts() {
        if (persistence != null) { persistence.forgetAll(); }
        resetLayout();
        for (ResultPerspective perspective : perspectives.values()) {
            if (perspective.initialized()) { perspective.reset(); }
        }
        showWorkflow();
    }

    /**
     * Default arrangement: Stock split left of Project at .25, Model under Stock at .46,
     * Strategies right of Project at .62, Fixtures tabbed with Stock, and Visibility docked then
     * auto-hidden.
     */
    void resetLayout() {
        if (resetting) { return; }
        resetting = true;
        try {
        // A maximized dock is restored first so closing and clearing act on the normal layout.
        Dockable maximized = desktop.getMaximizedDockable(); if (maximized != null) { desktop.restore(maximized); }
        for (Dock dock : docks.values()) { DockableState state = desktop.getDockableState(dock); if (state != null && !state.isClosed()) { desktop.close(dock); } }
        // The remembered windows belonged to floating docks that were just closed.
        hiddenDesignWindows.clear();
        desktop.clear();
        // Relies on the ids registered in the constructor.
        Dock project = docks.get("project"), stock = docks.get("stock");
        desktop.addDockable(project);
        desktop.split(project, stock, DockingConstants.SPLIT_LEFT, .25);
        desktop.split(stock, docks.get("model"), DockingConstants.SPLIT_BOTTOM, .46);
        desktop.split(project, docks.get("strategies"), DockingConstants.SPLIT_RIGHT, .62);
        desktop.createTab(stock, docks.get("fixtures"), 1);
        desktop.addDockable(docks.get("visibility")); desktop.setAutoHide(docks.get("visibility"), true);
        // Divider sizes are applied two event-queue passes later; a newer reset or close skips it.
        int revision = ++layoutRevision;
        // Example: two resets in a row yield revisions 1 and 2; the first deferred task sees 1
        // against 2 and skips, so only the last reset sizes dividers.
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
            if (!closed && revision == layoutRevision) { finishDefaultLayout(); }
        }));
        } finally { resetting = false; publishState(); }
    }

    /**
     * Sets pixel dividers once the splits have real sizes. The horizontal split around Project is
     * "right" and the horizontal split around that is "outer", both found by walking ancestors.
     */
    private void finishDefaultLayout() {
        desktop.validate();
        JSplitPane right = ancestorSplit(docks.get("project").component, JSplitPane.HORIZONTAL_SPLIT);
        JSplitPane outer = right == null ? null
                : ancestorSplit(right, JSplitPane.HORIZONTAL_SPLIT);
        if (outer != null) {
            // 25% of desktop width clamped to 180..330: width 1000 gives 250, width 1600 gives 400
            // clamped to 330.
            outer.setDividerLocation(Math.min(330, Math.max(180, (int) (desktop.getWidth() * .25))));
            outer.doLayout();
        }
        if (right != null) {
            // Leaves a third of desktop width, clamped to 220..380, for the right side, with at
            // least 240 on the left. Example: desktop 1200 gives 400, clamped to 380; a 900 px
            // split gets 520.
            int target = Math.max(240, right.getWidth()
                    - Math.min(380, Math.max(220, desktop.getWidth() / 3)));
            // Apply before and after the split's layout so the target location sticks.
            right.setDividerLocation(target);
            right.doLayout();
            right.setDividerLocation(target);
        }
        JSplitPane vertical = ancestorSplit(docks.get("stock").component, JSplitPane.VERTICAL_SPLIT);
        if (vertical != null) {
            // Example: a 500 px tall split puts the divider at 220.
            vertical.setDividerLocation((int) (vertical.getHeight() * .44));
            vertical.doLayout();
        }
        desktop.revalidate(); desktop.repaint();
        WorkspaceResizeWeights.schedule(desktop);
    }

    /**
     * Starts at the parent, so a split passed in is never returned itself; null when no ancestor
     * matches.
     */
    private static JSplitPane ancestorSplit(Component component, int orientation) {
        for (Container c = component.getParent(); c != null; c = c.getParent()) {
            if (c instanceof JSplitPane split && split.getOrientation() == orientation) {
                return split;
            }
        }
        return null;
    }

    /**
     * An unknown id throws NullPointerException with the id as message.
     */
    void show(String id) { show(Objects.requireNonNull(docks.get(id), id)); }

    /** Opens/focuses a Design panel, then focuses its preferred region when the window gains focus. */
    void show(String id, Runnable focusTarget) {
        // focusTarget always runs later on the event thread. If the panel's window is not focused,
        // it waits for that window's next focus gain and removes the listener first, so the target
        // runs once.
        Dock dock = Objects.requireNonNull(docks.get(id), id);
        show(dock);
        Window window = SwingUtilities.getWindowAncestor(dock.component);
        if (window != null && !window.isFocused()) {
            // Wait until the window actually gains focus before focusing the target.
            window.addWindowFocusListener(new WindowAdapter() {
                @Override public void windowGainedFocus(WindowEvent event) {
                    window.removeWindowFocusListener(this);
                    SwingUtilities.invokeLater(focusTarget);
                }
            });
            window.toFront();
            window.requestFocus();
        } else {
            SwingUtilities.invokeLater(focusTarget);
        }
    }

    /**
     * Switches to Design first, since the dock lives on its desktop. A different maximized dock is
     * restored so this one shows; a closed or never-added dock is added, an auto-hidden one is
     * docked back, and its tab is selected before its window is raised and focus requested.
     */
    private void show(Dock dock) {
        activate("Design");
        Dockable max = desktop.getMaximizedDockable(); if (max != null && max != dock) { desktop.restore(max); }
        DockableState state = desktop.getDockableState(dock);
        if (state == null || state.isClosed()) { desktop.addDockable(dock); } else if (state.isHidden()) { desktop.setAutoHide(dock, false); }
        TabbedDockableContainer tabs = DockingUtilities.findTabbedDockableContainer(dock);
        if (tabs != null) { tabs.setSelectedDockable(dock); }
        var window = SwingUtilities.getWindowAncestor(dock.component);
        if (window != null) { window.toFront(); }
        dock.component.requestFocusInWindow();
        publishState();
    }

    /**
     * Storing the pair serves the dispatcher and floating windows; a repeated stroke replaces the
     * earlier action. Floating windows that already exist get the binding only at the next dock
     * state change.
     */
    void shortcut(KeyStroke key, Action action) {
        shortcuts.put(key, action);
        bind(frame.getRootPane(), key, action);
    }

    /** Moves focus through the visible major panels of the active perspective. */
    void focusPanel(int direction) {
        // Candidates are the active perspective's showing panels in registration order; the last
        // one holding the focus owner counts as current. With none current, forward starts at the
        // first and backward at the last; otherwise the index wraps, so with 4 panels, current 0
        // and direction -1, floorMod gives 3.
        var visible = (active.equals("Design") ? docks : perspectives.get(active).docks)
                .values().stream().filter(dock -> dock.component().isShowing()).toList();
        if (visible.isEmpty()) { return; }
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        int current = -1;
        for (int i = 0; i < visible.size(); i++) {
            if (focused != null && SwingUtilities.isDescendingFrom(
                    focused, visible.get(i).component()))
            {
                current = i;
            }
        }
        int next = current < 0
                ? (direction > 0 ? 0 : visible.size() - 1)
                : Math.floorMod(current + direction, visible.size());
        // A panel with nothing focusable leaves focus where it is.
        Component target = firstFocusable(visible.get(next).component());
        if (target != null) {
            Window owner = SwingUtilities.getWindowAncestor(target);
            if (owner != null) {
                owner.toFront();
                owner.requestFocus();
            }
            target.requestFocusInWindow();
        }
    }
    /**
     * Depth-first, and a hidden or disabled component prunes its whole subtree. Plain panels
     * (except viewports), scroll panes and read-only text areas are not returned as targets, but
     * their children are still searched.
     */
    static Component firstFocusable(Component component) {
        if (!component.isShowing() || !component.isEnabled()) { return null; }
        if (component.isFocusable()
                && (!(component instanceof JPanel) || component instanceof AbstractCncViewport)
                && !(component instanceof JScrollPane)
                && (!(component instanceof JTextArea area) || area.isEditable()))
        {
            return component;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = firstFocusable(child);
                if (found != null) { return found; }
            }
        }
        return null;
    }

    /**
     * The action key is built from the stroke's text, so binding the same stroke again replaces
     * both entries instead of adding one.
     */
    static void bind(JRootPane root, KeyStroke key, Action action) {
        String id = "workspace.shortcut." + key;
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, id);
        root.getActionMap().put(id, action);
    }

    /**
     * Covers Design docks only, keyed by panel id in registration order, and stores the snapshot
     * on the desktop as an unmodifiable map.
     */
    private void publishState() {
        Map<String, String> state = new LinkedHashMap<>();
        docks.forEach((id, dock) -> state.put(id, dock.key.getLocation().name()));
        desktop.putClientProperty("ui.dockingState", Collections.unmodifiableMap(state));
    }

    /**
     * Setting closed first also cancels pending divider passes; perspectives close before the
     * Design docks are closed and the desktop cleared.
     */
    void close() {
        if (closed) { return; }
        closed = true;
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .removeKeyEventDispatcher(workspaceShortcuts);
        perspectives.values().forEach(ResultPerspective::close);
        hiddenDesignWindows.clear();
        Dockable maximized = desktop.getMaximizedDockable();
        if (maximized != null) { desktop.restore(maximized); }
        for (Dock dock : docks.values()) { desktop.close(dock); }
        desktop.clear();
    }
}
