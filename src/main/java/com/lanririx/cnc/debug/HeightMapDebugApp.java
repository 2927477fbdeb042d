/*
 * Entry point that creates and shows a HeightMapDebugWindow on the Swing event thread.
 */
package com.lanririx.cnc.debug;

import javax.swing.SwingUtilities;

public final class HeightMapDebugApp {
    private HeightMapDebugApp() {
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            HeightMapDebugWindow window = new HeightMapDebugWindow();
            window.setVisible(true);
        });
    }
}
