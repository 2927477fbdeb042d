/*
 * Starts the debug tool by building and showing a DebugWindow on the Swing event dispatch thread,
 * where Swing components must be created.
 */
package com.lanririx.cnc.debug;

import javax.swing.SwingUtilities;

/**
 * Debug entry point that opens the debug window.
 */
public final class DebugApp {
    private DebugApp() {
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            DebugWindow window = new DebugWindow();
            window.setVisible(true);
        });
    }
}
