/*
 * Manages one docking desktop of result panels. It holds a fixed set of panels registered by local
 * id, plus temporary panels added while the program runs. It builds one of three default layouts,
 * chosen by the perspective name. Callers register panels with add, then activate or reset lays
 * them out, and select or show brings one forward and reports its id to the selection listener.
 * Desktop listeners map selections back to ids, dispose temporary panels whose dock closes, and
 * republish dock locations after each change. The rearranging and closed flags mute those
 * listeners, and revision cancels stale deferred layout passes.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.TabbedDockableContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

final class ResultPerspective {
    final String name;
    final DockingDesktop desktop;
    /**
     * Keyed by local id, not by DockKey key. Insertion order makes layout rebuilds and the
     * published state map follow registration order.
     */
    final Map<String, DesignWorkspace.Dock> docks = new LinkedHashMap<>();
    /**
     * Maps each temporary panel id to the dispose callback run once when it is removed. Being a
     * key here is what marks a dock as temporary.
     */
    final Map<String, Runnable> temporary = new LinkedHashMap<>();
    /**
     * Holds the prefixed DockKey keys of temporary panels; the shown code only adds to it.
     */
    final Set<String> temporaryKeys = new LinkedHashSet<>();
    private final JFrame owner;
    private final Map<KeyStroke, Action> shortcuts;
    /**
     * Floating windows that hideFloating made invisible, which activate shows again.
     */
    private final List<Window> hidden = new ArrayList<>();
    private boolean initialized;
    /**
     * Bumped by reset and restored. A deferred finishDefaultLayout runs only while its captured
     * value still matches.
     */
    private int revision;
    /**
     * True while reset closes every dock, so the close listener does not treat those closes as a
     * reason to dispose temporary panels.
     */
    private boolean rearranging;
    private boolean closed;
    /**
     * A no-op default, so select and the selection listener can call it before onSelection is
     * used.
     */
    private Consumer<String> selected = id -> {};

    /**
     * Replaces any earlier listener rather than adding another.
     */
    void onSelection(Consumer<String> listener) {
        selected = listener;
    }

    boolean initialized() {
        return initialized;
    }

    /**
     * Marks the layout as set without running reset, so activate will not rebuild it. The revision
     * bump voids any pending finishDefaultLayout from an earlier reset.
     */
    void restored() {
        initialized = true;
        revision++;
        hidden.clear();
    }

    ResultPerspective(String name, JFrame owner, Map<KeyStroke, Action> shortcuts) {
        this.name = name;
        this.owner = owner;
        this.shortcuts = shortcuts;
        this.desktop = CncUiMetadata.tag(
                new DockingDesktop(name), "workspace." + name.toLowerCase(Locale.ROOT), "section");
        // Matches by DockKey key string, and reports every id whose dock carries the selected key.
        desktop.addDockableSelectionListener(e -> {
            Dockable dockable = e.getSelectedDockable();
            if (closed || dockable == null) {
                return;
            }
            docks.forEach((id, dock) -> {
                if (dock.getDockKey().getKey().equals(dockable.getDockKey().getKey())) {
                    selected.accept(id);
                }
            });
        });
        // Finds the id by dock identity. An unregistered dock gives null, which never matches a
        // temporary entry. Removal is posted to a later event so the desktop is not changed while
        // it is still delivering this state change.
        desktop.addDockableStateChangeListener(e -> {
            if (!closed && !rearranging && e.getNewState().isClosed()) {
                Dockable dockable = e.getNewState().getDockable();
                String closedId = docks.entrySet().stream()
                        .filter(entry -> entry.getValue() == dockable)
                        .map(Map.Entry::getKey).findFirst().orElse(null);
                if (temporary.containsKey(closedId)) {
                    SwingUtilities.invokeLater(() -> removeTemporary(closedId));
                }
            }
        });
        // Runs after the change settles. It records each dock's location name by id under
        // ui.dockingState. For any window other than the owner frame, it tags the window once and
        // rebinds all shortcuts on every change.
        desktop.addDockableStateChangeListener(e -> SwingUtilities.invokeLater(() -> {
            Map<String, String> states = new LinkedHashMap<>();
            docks.forEach((id, dock) -> {
                states.put(id, dock.key().getLocation().name());
                Window window = SwingUtilities.getWindowAncestor(dock.component());
                if (window instanceof RootPaneContainer root && window != owner) {
                    JComponent content = (JComponent) root.getContentPane();
                    if (content.getClientProperty("ui.windowDefinitionId") == null) {
                        CncUiMetadata.window(root, "workspace.floating");
                    }
                    shortcuts.forEach((key, action) -> DesignWorkspace.bind(root.getRootPane(), key, action));
                }
            });
            desktop.putClientProperty("ui.dockingState", Collections.unmodifiableMap(states));
        }));
    }

    void add(String id, String title, JComponent content, int width) {
        // Wide panels (600 or more) get a 240 minimum width and others 180. For example,
        // addTemporary's 650 gives a minimum of 240x120 and a preferred size of 650x400.
        content.setMinimumSize(new Dimension(width >= 600 ? 240 : 180, 120));
        content.setPreferredSize(new Dimension(width, 400));
        JPanel wrapper = CncUiMetadata.tag(new JPanel(new BorderLayout()), "workspace.panel." + id, "section");
        wrapper.add(content, BorderLayout.CENTER);
        wrapper.setMinimumSize(content.getMinimumSize());
        wrapper.setPreferredSize(content.getPreferredSize());
        // Prefixes the id with the lower-cased perspective name, so "Analysis" and "report" give
        // "analysis.report"; the selection listener compares these strings.
        DockKey key = new DockKey(name.toLowerCase(Locale.ROOT) + "." + id, title);
        key.setFloatEnabled(true);
        DesignWorkspace.Dock dock = new DesignWorkspace.Dock(key, wrapper);
        docks.put(id, dock);
        desktop.registerDockable(dock);
        DockableHelp.install(dock, name, id);
        // These ids are the central panels, so they get the resize weight flag.
        WorkspaceResizeWeights.register(desktop, dock,
                Set.of("toolpaths", "report", "verification", "simulated-stock", "hq").contains(id));
    }

    /**
     * Builds the default layout on first use, then shows the hidden floating windows again if they
     * still have native peers.
     */
    void activate() {
        if (!initialized) {
            reset();
        }
        hidden.forEach(w -> { if (w.isDisplayable()) w.setVisible(true); });
        hidden.clear();
    }

    /**
     * Runs reset first if needed so the toolpaths anchor is placed. It then restores any maximized
     * dock, reopens or pins the anchor, and tabs the new panel at index 1 beside it. The panel's
     * resize weight is registered again after it joins the tab group.
     */
    void addTemporary(String id, String title, JComponent content, Runnable dispose) {
        if (!initialized) {
            reset();
        }
        add(id, title, content, 650);
        temporary.put(id, dispose);
        temporaryKeys.add(docks.get(id).key().getKey());
        DesignWorkspace.Dock anchor = docks.get("toolpaths");
        Dockable maximized = desktop.getMaximizedDockable();
        if (maximized != null) {
            desktop.restore(maximized);
        }
        DockableState state = desktop.getDockableState(anchor);
        if (state == null || state.isClosed()) {
            desktop.addDockable(anchor);
        } else if (state.isHidden()) {
            desktop.setAutoHide(anchor, false);
        }
        desktop.createTab(anchor, docks.get(id), 1, true);
        WorkspaceResizeWeights.register(desktop, docks.get(id), true);
    }

    /**
     * Does nothing for ids that are not temporary, so a second call is harmless. Otherwise it
     * restores, closes and unregisters the dock, then runs dispose.
     */
    void removeTemporary(String id) {
        Runnable dispose = temporary.remove(id);
        if (dispose == null) {
            return;
        }
        DesignWorkspace.Dock dock = docks.remove(id);
        if (dock != null) {
            // Captured before close detaches the component. The window leaves hidden only if no
            // remaining dock lives in it, so activate never reshows an emptied window.
            Window ancestor = SwingUtilities.getWindowAncestor(dock.component());
            if (desktop.getMaximizedDockable() == dock) {
                desktop.restore(dock);
            }
            DockableState state = desktop.getDockableState(dock);
            if (state != null && !state.isClosed()) {
                desktop.close(dock);
            }
            desktop.unregisterDockable(dock);
            if (docks.values().stream().noneMatch(entry -> SwingUtilities.getWindowAncestor(entry.component()) == ancestor)) {
                hidden.remove(ancestor);
            }
        }
        dispose.run();
    }

    /**
     * Hides only visible floating windows other than the owner frame, recording each window once
     * even when it holds several docks.
     */
    void hideFloating() {
        for (DesignWorkspace.Dock dock : docks.values()) {
            if (dock.key().getLocation() == DockableState.Location.FLOATING) {
                Window window = SwingUtilities.getWindowAncestor(dock.component());
                if (window != null && window != owner && window.isVisible() && !hidden.contains(window)) {
                    hidden.add(window);
                    window.setVisible(false);
                }
            }
        }
    }

    /**
     * Closes every open dock with rearranging set, then rebuilds by name. Analysis puts toolpaths
     * in the center, analysis-visibility on the left at 0.22, and report and an optional
     * verification as tabs. Rendering puts hq in the center with rendering-controls on the left at
     * 0.26. Every other name puts simulated-stock in the center, engine on the left at 0.24 and
     * inspection on the right at 0.74.
     */
    void reset() {
        rearranging = true;
        Dockable maximized = desktop.getMaximizedDockable();
        if (maximized != null) {
            desktop.restore(maximized);
        }
        for (DesignWorkspace.Dock dock : docks.values()) {
            DockableState state = desktop.getDockableState(dock);
            if (state != null && !state.isClosed()) {
                desktop.close(dock);
            }
        }
        hidden.clear();
        desktop.clear();
        if (name.equals("Analysis")) {
            DesignWorkspace.Dock center = docks.get("toolpaths");
            desktop.addDockable(center);
            desktop.split(center, docks.get("analysis-visibility"), DockingConstants.SPLIT_LEFT, 0.22);
            desktop.createTab(center, docks.get("report"), 1);
            if (docks.containsKey("verification")) {
                desktop.createTab(center, docks.get("verification"), 2);
            }
        } else if (name.equals("Rendering")) {
            DesignWorkspace.Dock viewport = docks.get("hq");
            desktop.addDockable(viewport);
            desktop.split(viewport, docks.get("rendering-controls"), DockingConstants.SPLIT_LEFT, 0.26);
        } else {
            DesignWorkspace.Dock center = docks.get("simulated-stock");
            desktop.addDockable(center);
            desktop.split(center, docks.get("engine"), DockingConstants.SPLIT_LEFT, 0.24);
            desktop.split(center, docks.get("inspection"), DockingConstants.SPLIT_RIGHT, 0.74);
        }
        initialized = true;
        desktop.revalidate();
        desktop.repaint();
        // Each temporary panel is tabbed at index 1 beside toolpaths, so later ones land ahead of
        // earlier ones.
        for (String id : temporary.keySet()) {
            desktop.createTab(docks.get("toolpaths"), docks.get(id), 1);
        }
        rearranging = false;
        // Two nested invokeLater calls defer pixel sizing by two event cycles. The captured
        // revision drops the pass if reset, restored or close intervened.
        final int current = ++revision;
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
            if (!closed && current == revision) {
                finishDefaultLayout();
            }
        }));
    }

    /**
     * Sets divider pixels once the splits exist. For Analysis and Rendering, the divider is a
     * third of the desktop width clamped to 180..300: 1200 gives 300 and 450 gives 180.
     */
    private void finishDefaultLayout() {
        desktop.validate();
        String centerId = name.equals("Analysis") ? "toolpaths"
                : name.equals("Rendering") ? "hq" : "simulated-stock";
        JSplitPane split = ancestorSplit(docks.get(centerId).component());
        if (name.equals("Analysis") || name.equals("Rendering")) {
            if (split != null) {
                split.setDividerLocation(Math.min(300,
                        Math.max(180, desktop.getWidth() / 3)));
                split.doLayout();
            }
        } else if (split != null) {
            JSplitPane outer = ancestorSplit(split);
            // A quarter of the width clamped to 180..330. A 1200-wide desktop gives 300, set as
            // the outer divider. The inner divider goes to the inner split width minus 300, at
            // least 240; an inner split 900 wide gives 600, set again after doLayout because
            // layout can move it.
            int inspectorWidth = Math.min(330, Math.max(180, desktop.getWidth() / 4));
            if (outer != null) {
                outer.setDividerLocation(inspectorWidth);
                outer.doLayout();
            }
            int centerWidth = Math.max(240, split.getWidth() - inspectorWidth);
            split.setDividerLocation(centerWidth);
            split.doLayout();
            split.setDividerLocation(centerWidth);
        }
        desktop.revalidate();
        desktop.repaint();
        WorkspaceResizeWeights.schedule(desktop);
    }

    /**
     * Returns the nearest horizontal JSplitPane ancestor, skipping vertical ones; null if there is
     * none.
     */
    private static JSplitPane ancestorSplit(Component component) {
        for (Container parent = component.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof JSplitPane split && split.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                return split;
            }
        }
        return null;
    }

    /**
     * Throws NullPointerException for an unknown id. Restores only a different maximized dock,
     * reopens or pins this dock, selects its tab, and always reports the id itself.
     */
    void select(String id) {
        DesignWorkspace.Dock dock = Objects.requireNonNull(docks.get(id));
        Dockable maximized = desktop.getMaximizedDockable();
        if (maximized != null && maximized != dock) {
            desktop.restore(maximized);
        }
        DockableState state = desktop.getDockableState(dock);
        if (state == null || state.isClosed()) {
            desktop.addDockable(dock);
        } else if (state.isHidden()) {
            desktop.setAutoHide(dock, false);
        }
        TabbedDockableContainer tabs = DockingUtilities.findTabbedDockableContainer(dock);
        if (tabs != null) {
            tabs.setSelectedDockable(dock);
        }
        selected.accept(id);
    }

    /**
     * Also raises the dock's window, which matters when it floats, and asks for focus on it.
     */
    void show(String id) {
        select(id);
        DesignWorkspace.Dock dock = docks.get(id);
        Window window = SwingUtilities.getWindowAncestor(dock.component());
        if (window != null) {
            window.toFront();
        }
        dock.component().requestFocusInWindow();
    }

    /**
     * Runs only once. closed is set first so both listeners and any pending layout pass ignore
     * what follows. Temporary dispose callbacks are not run here.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        Dockable maximized = desktop.getMaximizedDockable();
        if (maximized != null) {
            desktop.restore(maximized);
        }
        for (DesignWorkspace.Dock dock : docks.values()) {
            desktop.close(dock);
        }
        hidden.clear();
        desktop.clear();
    }
}
