/*
 * Saves and restores the docking layouts of the workspace, one per perspective, through a
 * WorkspaceLayoutStore. Each docking desktop writes and reads its own layout as XML. start lays
 * out Design from its saved layout or, failing that, from the default; a result perspective is
 * restored the first time it is activated, before it would build its default layout. Docks named
 * in a saved layout that no longer exist, such as the temporary section docks of an earlier
 * session, are resolved to placeholders that are closed and dropped once the layout is read. No
 * layout problem is fatal: it goes to the feedback callback and the default layout stays.
 */
package com.lanririx.cnc.ui;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.DockableResolver;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingContext;
import com.vlsolutions.swing.docking.DockingDesktop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JPanel;

/** Workspace layouts kept across sessions. */
final class WorkspacePersistence {
    private final DesignWorkspace workspace;
    private final WorkspaceLayoutStore store;
    /**
     * Receives one readable sentence per problem; the main window shows it as the "Layout notice".
     */
    private final Consumer<String> feedback;

    WorkspacePersistence(DesignWorkspace workspace, WorkspaceLayoutStore store, Consumer<String> feedback) {
        this.workspace = Objects.requireNonNull(workspace, "workspace");
        this.store = Objects.requireNonNull(store, "store");
        this.feedback = Objects.requireNonNull(feedback, "feedback");
    }

    /**
     * Nothing else lays out Design, so without a usable saved layout the default one is built
     * here. Result perspectives wait for restore.
     */
    void start() {
        if (read(workspace.desktop, "Design")) {
            WorkspaceResizeWeights.schedule(workspace.desktop);
        } else {
            workspace.resetLayout();
        }
    }

    /**
     * Does nothing for an unknown name, for a perspective already laid out in this session or when
     * no layout was saved; a failed read leaves the perspective to build its default layout.
     */
    void restore(String name) {
        ResultPerspective perspective = workspace.perspectives.get(name);
        if (perspective == null || perspective.initialized()) {
            return;
        }
        if (read(perspective.desktop, name)) {
            perspective.restored();
            WorkspaceResizeWeights.schedule(perspective.desktop);
        }
    }

    /**
     * Writes Design and every perspective laid out in this session; the saved layout of a
     * perspective never opened is kept as it was. Runs on close, so failures are reported and
     * never thrown.
     */
    void save() {
        write(workspace.desktop, "Design");
        for (ResultPerspective perspective : workspace.perspectives.values()) {
            if (perspective.initialized()) {
                write(perspective.desktop, perspective.name);
            }
        }
    }

    /**
     * Drops the saved layout, so the next start uses the default unless a later save writes one.
     */
    void forget(String name) {
        try {
            store.delete(name);
        } catch (IOException failure) {
            feedback.accept("Could not remove the saved " + name + " layout: " + message(failure));
        }
    }

    void forgetAll() {
        try {
            store.deleteAll();
        } catch (IOException failure) {
            feedback.accept("Could not remove the saved layouts: " + message(failure));
        }
    }

    /**
     * Returns true only when a saved layout was read completely. readXML clears the desktop first,
     * so after a failure the caller rebuilds the default layout over whatever was read.
     */
    private boolean read(DockingDesktop desktop, String name) {
        byte[] layout;
        try {
            layout = store.read(name);
        } catch (IOException failure) {
            feedback.accept("Could not read the saved " + name + " layout; the default layout is used. "
                    + message(failure));
            return false;
        }
        if (layout == null) {
            return false;
        }
        // The context calls the resolver for every key it does not know and registers the result.
        DockingContext context = desktop.getContext();
        DockableResolver previous = context.getDockableResolver();
        List<DesignWorkspace.Dock> placeholders = new ArrayList<>();
        context.setDockableResolver(key -> {
            DesignWorkspace.Dock placeholder = new DesignWorkspace.Dock(new DockKey(key), new JPanel());
            placeholders.add(placeholder);
            return placeholder;
        });
        try {
            desktop.readXML(new ByteArrayInputStream(layout));
            return true;
        } catch (Exception failure) {
            // Besides parser and I/O errors, the library throws unchecked exceptions for a layout
            // that names another desktop or has an unexpected structure.
            feedback.accept("The saved " + name + " layout could not be restored; the default layout is used. "
                    + message(failure));
            return false;
        } finally {
            context.setDockableResolver(previous);
            for (DesignWorkspace.Dock placeholder : placeholders) {
                DockableState state = desktop.getDockableState(placeholder);
                if (state != null && !state.isClosed()) {
                    desktop.close(placeholder);
                }
                desktop.unregisterDockable(placeholder);
            }
        }
    }

    private void write(DockingDesktop desktop, String name) {
        try {
            ByteArrayOutputStream layout = new ByteArrayOutputStream();
            desktop.writeXML(layout);
            store.write(name, layout.toByteArray());
        } catch (IOException | RuntimeException failure) {
            // The library throws a NullPointerException for a desktop outside any window; closing
            // must go on either way.
            feedback.accept("Could not save the " + name + " layout: " + message(failure));
        }
    }

    private static String message(Exception failure) {
        return Objects.requireNonNullElse(failure.getMessage(), failure.getClass().getSimpleName());
    }
}
