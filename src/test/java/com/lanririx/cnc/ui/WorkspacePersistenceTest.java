/*
 * Checks the docking layouts kept in a temporary settings folder, through DesignWorkspace as the
 * main window joins it: a changed layout saved on close comes back in the next window, Reset
 * layout drops it, and an unreadable saved layout is reported through the feedback while the
 * default layout stays. The docking desktop needs a real window, so these tests need a display
 * (DISPLAY set; CI starts Xvfb).
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vlsolutions.swing.docking.DockableState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspacePersistenceTest {
    @TempDir Path settings;
    private final List<String> notices = new ArrayList<>();
    private final List<JFrame> frames = new ArrayList<>();

    /** A Design workspace in a shown frame, with its saved layouts restored as MainWindow does. */
    private DesignWorkspace open() {
        DesignWorkspace.initialize();
        JFrame frame = new JFrame();
        frames.add(frame);
        CanvasViewportPanel viewport = new CanvasViewportPanel(new ViewportState());
        PreparationPanels panels = new PreparationPanels(new MainWindowState(), new AppSettings(),
                new ViewportState(), viewport, new AbstractAction() {
                    @Override public void actionPerformed(java.awt.event.ActionEvent e) { }
                }, t -> { }, t -> { }, () -> { });
        DesignWorkspace workspace = new DesignWorkspace(frame, panels, viewport);
        frame.add(workspace.shell);
        frame.setSize(1200, 800);
        frame.setVisible(true);
        frame.validate();
        workspace.restoreLayouts(settings, notices::add);
        return workspace;
    }

    private static DockableState.Location model(DesignWorkspace workspace) {
        return workspace.desktop.getDockableState(workspace.docks.get("model")).getLocation();
    }

    @AfterEach
    void closeFrames() throws Exception {
        SwingUtilities.invokeAndWait(() -> frames.forEach(JFrame::dispose));
    }

    @Test
    void savedLayoutComesBackUntilReset() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            DesignWorkspace first = open();
            first.desktop.setAutoHide(first.docks.get("model"), true);
            first.saveLayouts();
            first.close();
            DesignWorkspace second = open();
            assertEquals(DockableState.Location.HIDDEN, model(second));
            second.reset.actionPerformed(null);
            assertEquals(DockableState.Location.DOCKED, model(second));
            assertFalse(Files.exists(settings.resolve("layout-design.xml")));
            second.close();
        });
        assertEquals(List.of(), notices);
    }

    @Test
    void unreadableLayoutIsReportedAndDefaultKept() throws Exception {
        Files.writeString(settings.resolve("layout-design.xml"), "<VLDocking version=\"2.1\"><DockingDesktop");
        SwingUtilities.invokeAndWait(() -> {
            DesignWorkspace workspace = open();
            assertEquals(DockableState.Location.DOCKED, model(workspace));
            workspace.close();
        });
        assertEquals(1, notices.size());
        assertTrue(notices.get(0).contains("saved Design layout could not be restored"), notices.get(0));
    }
}
