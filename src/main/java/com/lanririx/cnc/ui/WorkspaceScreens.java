/*
 * Computes usable desktop rectangles and fits a requested window rectangle onto one of them.
 * available() reads each monitor's bounds minus its insets. fit() takes that list, or any
 * non-empty list in the same global coordinates, and picks a monitor by overlap area. It then
 * clamps the window's size and position inside that monitor.
 */
package com.lanririx.cnc.ui;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

/// Fits window bounds to the current graphics-device layout.
final class WorkspaceScreens {

    private WorkspaceScreens() {
    }

    /// Returns every monitor's bounds excluding its insets.
    static List<Rectangle> available() {
        List<Rectangle> screens = new ArrayList<>();
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration config = device.getDefaultConfiguration();
            Rectangle bounds = new Rectangle(config.getBounds());
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Insets insets = toolkit.getScreenInsets(config);
            // Insets shrink the rectangle from every side, so the origin moves right and down by
            // the left and top insets, and the size loses both opposite insets. A monitor left
            // with no positive width or height is dropped rather than returned.
            bounds.x += insets.left;
            bounds.y += insets.top;
            bounds.width -= insets.left + insets.right;
            bounds.height -= insets.top + insets.bottom;
            if (bounds.width > 0 && bounds.height > 0) {
                screens.add(bounds);
            }
        }
        return List.copyOf(screens);
    }

    /// Places a requested window on the monitor that owns most of it.
    /// If it overlaps no monitor, its clamped size is centered on the
    /// first monitor. Coordinates are never translated into another
    /// display's local space.
    static Rectangle fit(Rectangle requested, Dimension minimum, List<Rectangle> screens) {
        if (screens.isEmpty()) {
            throw new IllegalArgumentException("No usable screen");
        }
        Rectangle target = screens.get(0);
        long bestOverlap = 0;
        for (Rectangle screen : screens) {
            Rectangle overlap = screen.intersection(requested);
            // intersection yields a negative size for disjoint rectangles, hence the isEmpty
            // guard, and the long product avoids int overflow. Only a strictly larger area
            // replaces the current target, so on ties the earlier monitor wins.
            long area = overlap.isEmpty() ? 0 : (long) overlap.width * overlap.height;
            if (area > bestOverlap) {
                bestOverlap = area;
                target = screen;
            }
        }

        // Size is raised to the minimum, then capped by the monitor. Example: monitor 0,0
        // 1920x1040, request at 1800,100 of 400x300, minimum 800x600 gives 800x600; then x =
        // max(0, min(1800, 1120)) = 1120 and y stays 100.
        int width = Math.min(target.width, Math.max(minimum.width, requested.width));
        int height = Math.min(target.height, Math.max(minimum.height, requested.height));
        int x = bestOverlap == 0
            ? target.x + (target.width - width) / 2
            : Math.max(target.x, Math.min(requested.x, target.x + target.width - width));
        int y = bestOverlap == 0
            ? target.y + (target.height - height) / 2
            : Math.max(target.y, Math.min(requested.y, target.y + target.height - height));
        return new Rectangle(x, y, width, height);
    }
}
