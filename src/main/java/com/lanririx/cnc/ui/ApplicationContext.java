/*
 * Bundles the settings store, the loaded settings and the resolved rendering and theme sessions
 * into one record that rejects null components. The static load methods build it in a fixed order:
 * read the settings from the store, install the theme, resolve the rendering engine against a JOGL
 * runtime probe, print each session's description and any non-empty detail to standard output,
 * then build the record.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.JoglRuntime;
import com.lanririx.cnc.ui.rendering.RenderingSession;

import java.util.Objects;

/** Immutable, resolved application context. */
public record ApplicationContext(SettingsStore settingsStore, AppSettings settings, RenderingSession rendering, ThemeSession theme) {
    public ApplicationContext {
        Objects.requireNonNull(settingsStore, "settingsStore");
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(rendering, "rendering");
        Objects.requireNonNull(theme, "theme");
    }

    /**
     * Derives the theme from the settings through ThemeSession.current, whereas load calls
     * ThemeSession.install.
     */
    public ApplicationContext(SettingsStore settingsStore, AppSettings settings, RenderingSession rendering) {
        this(settingsStore, settings, rendering, ThemeSession.current(settings.getUiTheme()));
    }

    /** Create viewport panels according to this session's rendering decision. */
    public ViewportFactory viewports() {
        // Each call returns a new factory bound to this context's rendering session.
        return new ViewportFactory(rendering);
    }

    /** Load persisted settings, then resolve the theme and rendering engine. */
    public static ApplicationContext load() {
        SettingsStore settingsStore = new SettingsStore();
        // One store instance is used both to read the settings and as the context's store.
        return load(settingsStore, settingsStore.load());
    }

    /** Install the theme and resolve the rendering engine for the given settings. */
    public static ApplicationContext load(SettingsStore settingsStore, AppSettings settings) {
        // The theme is installed before the rendering engine is resolved, and both happen before
        // the record is built.
        ThemeSession theme = ThemeSession.install(settings.getUiTheme());
        System.out.println(theme.description());
        if (!theme.detail().isEmpty()) {
            System.out.println(theme.detail());
        }
        // The probe is passed as a lambda, so it runs only if and when resolve invokes it.
        RenderingSession rendering = RenderingSession.resolve(
                settings.getRenderingEngine(), () -> JoglRuntime.probe());
        System.out.println(rendering.description());
        if (!rendering.detail().isEmpty()) {
            System.out.println(rendering.detail());
        }
        return new ApplicationContext(settingsStore, settings, rendering, theme);
    }
}
