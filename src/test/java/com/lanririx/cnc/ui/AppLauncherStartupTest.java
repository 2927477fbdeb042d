/*
 * The start of the desktop program without its window: --settings-dir= reaches the settings store
 * the way AppLauncher.main hands it on, and startupProject picks the project opened at start.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.ui.agent.ApplicationLaunchOptions;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppLauncherStartupTest {
    @TempDir Path dir;

    @Test
    void settingsDirOptionChoosesTheSettingsFolderAndItsLastProject() throws Exception {
        // The project file must exist on disk, because the next test shows that startupProject
        // drops a remembered path whose file is missing.
        Path project = Files.writeString(dir.resolve("part.cncproj"), "version=1\n");
        ApplicationLaunchOptions options = ApplicationLaunchOptions.parse(
                new String[] {"--settings-dir=" + dir.resolve("settings")});
        // The settings folder is read from a JVM-wide system property, so the previous value is
        // restored in finally to keep other tests unaffected.
        String previous = System.getProperty("cnc.settings.directory");
        try {
            System.setProperty("cnc.settings.directory", options.settingsDirectory().toString());
            SettingsStore store = new SettingsStore();
            AppSettings settings = store.load();
            // installInitialSettings writes settings.txt into the folder named by --settings-dir,
            // and the next line checks that it is there.
            store.installInitialSettings(settings);
            assertTrue(Files.isRegularFile(dir.resolve("settings/settings.txt")));
            settings.setLastProjectPath(project.toString());
            store.save(settings);
            // A fresh store reads the saved file again. No project argument was given, so the
            // result comes from the remembered last project.
            assertEquals(project, AppLauncher.startupProject(options.project(), new SettingsStore().load()));
        } finally {
            if (previous == null) System.clearProperty("cnc.settings.directory");
            else System.setProperty("cnc.settings.directory", previous);
        }
    }

    @Test
    void explicitProjectWinsAndRememberedOnesMustExist() throws Exception {
        Path recent = Files.writeString(dir.resolve("recent.cncproj"), "version=1\n");
        AppSettings settings = new AppSettings();
        Path missing = dir.resolve("missing.cncproj");
        // An explicit project is returned as given even when its file does not exist. Only
        // remembered paths are checked for existence.
        assertEquals(missing, AppLauncher.startupProject(missing, settings));
        assertNull(AppLauncher.startupProject(null, settings));
        settings.setRecentProjects(List.of(recent.toString()));
        // With only the recent list set, its existing entry is chosen.
        assertEquals(recent, AppLauncher.startupProject(null, settings));
        settings.setLastProjectPath(missing.toString());
        // A last project path whose file is missing gives null, even though the recent list still
        // holds an existing file.
        assertNull(AppLauncher.startupProject(null, settings));
        settings.setLastProjectPath("bad\0path");
        // A path containing a NUL character gives null instead of an exception.
        assertNull(AppLauncher.startupProject(null, settings));
    }
}
