/*
 * Starts the desktop application. It parses the launch options, applies an optional settings
 * directory as a system property, installs diagnostics and prepares the material and bit
 * libraries. It then loads settings, sets macOS appearance properties and can start an agent HTTP
 * server, before building the window on the Event Dispatch Thread. A failed library reset ends
 * startup with an exception, while a failed first install of the material library only prints a
 * warning. After the window is shown, the UI step opens a startup project and reports theme or
 * rendering fallbacks.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.support.SupportDiagnostics;
import com.lanririx.cnc.ui.agent.ApplicationLaunchOptions;

import fr.lilianchamontin.mcpswing.server.AgentHttpServer;
import fr.lilianchamontin.mcpswing.server.RuntimeLog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

/**
 * Applies the launch options and settings, configures the macOS appearance
 * via system properties, then launches the Swing UI on the Event Dispatch Thread.
 */
public final class AppLauncher {

    public static final boolean DEBUG_ALTERNATING_TOOLPATH_COLORS = false;

    public static final boolean DEBUG_EXPORT_POLAR_HEIGHTMAP = false;

    public static final boolean DEBUG_EXPORT_REST_HEIGHTMAP = false;

    public static final boolean DEBUG_EXPORT_REST_HEIGHTMAP_90 = false;

    public static final boolean DEBUG_EXPORT_REST_HEIGHTMAP_WRITE = false;

    public static final boolean DEBUG_EXPORT_INDEXED_HEIGHTMAP_PASSES = true;

    public static double REST_MACHINING_SAFETY_MARGIN_MM = 5.0;

    public static boolean DEBUG_SEGMENT_DIAGNOSTICS = true;

    private AppLauncher() {
    }

    /**
     * Application entry point. Reads the settings and libraries before building the UI.
     *
     * @param args command-line launch options
     */
    public static void main(String[] args) {
        ApplicationIdentity.configureName();
        ApplicationLaunchOptions options = ApplicationLaunchOptions.parse(args);
        // This runs before diagnostics and the settings store are created, so the property is
        // already set when they are constructed.
        if (options.settingsDirectory() != null)
            System.setProperty("cnc.settings.directory",
                options.settingsDirectory().toString());
        SupportDiagnostics.install();
        SettingsStore store = new SettingsStore();
        MaterialLibraryStore materialLibrary = new MaterialLibraryStore(store.directory());
        // A reset failure throws and stops main before any UI exists, while a failure in the
        // normal install is only printed.
        if (options.resetMaterialLibrary()) {
            try {
                materialLibrary.resetToDefaults();
                System.out.println("Material Library reset in "+store.directory());
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not reset the Material Library in "
                    + store.directory(), failure);
            }
        } else {
            try {
                materialLibrary.installDefaults();
            } catch (IOException failure) {
                System.err.println("Could not install the initial Material Library: "+
                    failure.getMessage());
            }
        }
        // The bit library reset happens before store.load(), so the settings are read after it.
        if (options.resetBitLibrary()) {
            try {
                store.resetBitLibrary();
                System.out.println("Bit Library reset in "+store.directory());
            } catch (IOException failure) {
                throw new UncheckedIOException("Could not reset the Bit Library in "
                    + store.directory(), failure);
            }
        }
        AppSettings settings = store.load();
        store.installInitialSettings(settings);
        // These properties are set before any Swing code runs on the Event Dispatch Thread,
        // because AWT reads them when it initializes.
        enableMacOsAppearance(settings.getUiTheme());
        AgentHttpServer agentServer = null;
        if (options.agent().enabled()) {
            // The log file is configured before the server is created and started.
            RuntimeLog.configureFile(options.agent().logFilePath());
            agentServer = new AgentHttpServer();
            System.out.println("Agent interactions: " + agentServer.start(options.agent().port()));
            // This final copy exists because agentServer is reassigned and so cannot be captured
            // by the lambda.
            final AgentHttpServer server = agentServer;
            // The hook stops the agent server when the JVM shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "cnc-agent-shutdown"));
        }
        // Build the Swing UI on the EDT.
        SwingUtilities.invokeLater(() -> startUi(options, store, settings));
    }

    private static void startUi(ApplicationLaunchOptions options, SettingsStore store, AppSettings settings) {
        ApplicationContext context = ApplicationContext.load(store, settings);
        ApplicationIdentity.installTaskbarIcon();
        MainWindow window = new MainWindow(context);
        window.showWindow();
        if (java.awt.Desktop.isDesktopSupported()) {
            java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
            if (desktop.isSupported(java.awt.Desktop.Action.APP_ABOUT))
                desktop.setAboutHandler(event -> SwingUtilities.invokeLater(window::showAbout));
            if (desktop.isSupported(java.awt.Desktop.Action.APP_QUIT_HANDLER))
                desktop.setQuitHandler((event, response) -> {
                    if (window.requestApplicationClose()) response.performQuit();
                    else response.cancelQuit();
                });
        }
        requestForeground();
        // The project is opened only after the window is shown and the desktop handlers are
        // installed.
        Path startupProject = startupProject(options.project(), settings);
        if (startupProject != null) window.openProject(startupProject);
        // Fallback notices come last, so they appear over the window and any opened project.
        if (context.theme().fallback()) {
            window.showThemeFallback(context.theme());
        }
        if (context.rendering().status() == com.lanririx.cnc.ui.rendering.RenderingSession.Status.FALLBACK) {
            window.showRenderingFallback(context.rendering().detail());
        }
    }

    /**
     * An explicit path is returned without checking that it exists; only the remembered paths must
     * point to an existing regular file.
     */
    static java.nio.file.Path startupProject(java.nio.file.Path explicit, AppSettings settings) {
        if (explicit != null) return explicit;
        String last = settings.getLastProjectPath();
        // The else belongs to the inner if: a blank last path falls back to the first recent
        // project, and with no recent projects the result is null.
        if (last.isBlank())
            if (settings.getRecentProjects().isEmpty()) return null;
            else last = settings.getRecentProjects().get(0);
        // A remembered string that cannot form a path yields null instead of an exception.
        try { var path = java.nio.file.Path.of(last); return Files.isRegularFile(path)?path:null; }
        catch (java.nio.file.InvalidPathException error) { return null; }
    }

    /** Raises the app above other windows where the platform supports focus control. */
    public static void requestForeground() {
        // This does nothing where the desktop or the foreground action is unsupported.
        if (java.awt.Desktop.isDesktopSupported()) {
            java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
            if (desktop.isSupported(java.awt.Desktop.Action.APP_REQUEST_FOREGROUND))
                desktop.requestForeground(true);
        }
    }

    /**
     * On macOS, enables the screen menu bar and applies the theme's native appearance.
     */
    static void enableMacOsAppearance(UiTheme theme) {
        String os = System.getProperty("os.name");
        // The test is case-insensitive, and a missing os.name also skips these settings.
        if (os == null || !os.toLowerCase().contains("mac")) return;
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        // Only DARK selects the dark appearance; every other theme gets the light one.
        System.setProperty("apple.awt.application.appearance",
            theme == UiTheme.DARK ? "NSAppearanceNameDarkAqua" : "NSAppearanceNameAqua");
    }
}
