/*
 * Presents the application to the desktop. configureName sets a system property holding the
 * display name. icon lazily loads a bundled PNG through a holder class, and installTaskbarIcon
 * pushes that image to the taskbar or dock when the platform supports it. The image is read only
 * when IconHolder is first touched, so a missing or unreadable resource fails at that call and not
 * when the outer class loads.
 */
package com.lanririx.cnc.ui;

import java.awt.Taskbar;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Centralises how Mekabits presents itself to the host platform: the display name
 * used by the menu bar and the icon rendered by the operating-system taskbar or dock.
 */
final class ApplicationIdentity {

    static final String NAME = "Mekabits";
    private static final String ICON = "/com/lanririx/cnc/ui/brand/mekabits-icon.png";

    private ApplicationIdentity() {
    }

    /** Sets the application name used by the macOS menu bar and dock. */
    static void configureName() {
        System.setProperty("apple.awt.application.name", NAME);
    }

    /** Returns the application icon, loaded on first use. */
    static BufferedImage icon() {
        return IconHolder.IMAGE;
    }

    /** Applies the canonical icon to supported desktops without affecting others. */
    static void installTaskbarIcon() {
        // Both taskbar support and the icon-image feature are checked before icon() is called, so
        // the image is never loaded where either is lacking.
        if (!Taskbar.isTaskbarSupported()) {
            return;
        }
        Taskbar taskbar = Taskbar.getTaskbar();
        if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
            taskbar.setIconImage(icon());
        }
    }

    /** Lazily loads the icon image on first access. */
    private static final class IconHolder {
        /**
         * The JVM initialises this once, thread-safely, when IconHolder is first accessed. If load
         * throws, the failure surfaces as an ExceptionInInitializerError, and later accesses fail
         * with NoClassDefFoundError.
         */
        private static final BufferedImage IMAGE = load();

        private static BufferedImage load() {
            try (InputStream input = ApplicationIdentity.class.getResourceAsStream(ICON)) {
                // getResourceAsStream returns null rather than throwing when the resource is
                // absent, hence the explicit check.
                if (input == null) {
                    throw new IllegalStateException("Missing application icon: " + ICON);
                }
                BufferedImage image = ImageIO.read(input);
                // ImageIO.read returns null when no installed reader recognises the data.
                if (image == null) {
                    throw new IllegalStateException("Unreadable application icon: " + ICON);
                }
                return image;
            } catch (IOException error) {
                throw new IllegalStateException("Cannot read application icon: " + ICON, error);
            }
        }
    }
}
