/*
 * Records which theme a session asked for, which look and feel is actually installed, and why they
 * differ. `install` tries the FlatLaf class by name and then applies UiStyle. Any failure is
 * caught and its class name and message are kept in `detail`, and the session is marked
 * `fallback`. `current` only inspects the look and feel already installed, while `description`
 * renders the effective name for display.
 */
package com.lanririx.cnc.ui;

import java.util.Objects;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Installs Light by default and Dark on explicit request. A missing library
 * falls back to the system or Metal look and feel instead of failing.
 */
public record ThemeSession(UiTheme requested, String effective,
                           boolean fallback, String detail) {
    /**
     * The compact constructor rejects nulls, which is why the success paths pass "" rather than
     * null for `detail`.
     */
    public ThemeSession {
        Objects.requireNonNull(requested, "requested");
        Objects.requireNonNull(effective, "effective");
        Objects.requireNonNull(detail, "detail");
    }

    public static ThemeSession install(UiTheme requested) {
        try {
            // Every theme other than DARK installs the light class.
            UIManager.setLookAndFeel(requested == UiTheme.DARK
                    ? "com.formdev.flatlaf.FlatDarkLaf"
                    : "com.formdev.flatlaf.FlatLightLaf");
            UiStyle.install();
            return new ThemeSession(requested, requested.toString(), false, "");
        } catch (Exception | LinkageError ex) {
            var detail = ex.getClass().getSimpleName() + ": " + ex.getMessage();
            try {
                UIManager.setLookAndFeel(
                        UIManager.getSystemLookAndFeelClassName());
            } catch (Exception | LinkageError systemFailure) {
                try {
                    // Metal ships with Swing, so a failure here is treated as unrecoverable and
                    // escapes as IllegalStateException.
                    UIManager.setLookAndFeel(new MetalLookAndFeel());
                } catch (UnsupportedLookAndFeelException impossible) {
                    throw new IllegalStateException(
                            "No usable Swing look and feel", impossible);
                }
                // The system step's error is appended only when it also fails, giving text such as
                // "ClassNotFoundException: ...; system look and feel: ...".
                detail += "; system look and feel: "
                        + systemFailure.getClass().getSimpleName();
            }
            // `effective` is read from the installed look and feel, so it names whichever fallback
            // actually succeeded.
            return new ThemeSession(requested, UIManager.getLookAndFeel()
                    .getName(), true, detail);
        }
    }

    public static ThemeSession current(UiTheme requested) {
        // Exact class-name comparison means a subclass of a FlatLaf theme is reported as a
        // fallback under its own display name.
        var name = UIManager.getLookAndFeel().getClass().getName();
        if (name.equals("com.formdev.flatlaf.FlatDarkLaf")) {
            return new ThemeSession(requested, "Dark", false, "");
        }
        if (name.equals("com.formdev.flatlaf.FlatLightLaf")) {
            return new ThemeSession(requested, "Light", false, "");
        }
        // No failure information is available here, so `detail` stays empty even when `fallback`
        // is true.
        return new ThemeSession(requested,
                UIManager.getLookAndFeel().getName(), true, "");
    }

    public String description() {
        return "Interface this session: " + effective
                + (fallback ? " (FlatLaf unavailable)" : "");
    }
}
