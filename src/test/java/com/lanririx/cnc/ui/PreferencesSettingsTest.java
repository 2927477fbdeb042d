/*
 * File > Preferences and --reset-bit-library as they reach settings.txt: the values the
 * Preferences dialog hands to AppSettings survive SettingsStore.save and a fresh load, and the bit
 * reset brings back the bundled bits while keeping the other settings and a backup of the file; a
 * bit line of an unknown type is skipped instead of stopping the load.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.ui.rendering.RenderingEngine;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesSettingsTest {
    @TempDir Path dir;

    @Test
    void savedPreferencesLoadBack() {
        // Loading from an empty folder gives the defaults, and nothing is written until save.
        SettingsStore store = new SettingsStore(dir);
        AppSettings settings = store.load();
        settings.setPreferredProjectSaveDir(dir.toString());
        settings.setCuttingSpeed(750);
        settings.setChuckReserveMm(22.5);
        // After the round trip the configuration is compared with equals, so all three of its
        // values must be saved and read back.
        settings.setMachineConfiguration(new MachineConfiguration(
                MachineConfiguration.SpindleDirection.COUNTERCLOCKWISE,
                MachineConfiguration.PositiveB.TOP_TOWARDS_POSITIVE_X,
                MachineConfiguration.CncToolhead.STANDARD));
        settings.setProcessStockMode(ProcessStockMode.UNIFORM);
        settings.setProcessWorkers(2);
        settings.setUiTheme(UiTheme.LIGHT);
        settings.setRenderingEngine(RenderingEngine.JAVA2D);
        store.save(settings);

        // A new store reads settings.txt from disk, so the checks below see what was written and
        // not the in-memory object.
        AppSettings loaded = new SettingsStore(dir).load();
        assertEquals(dir.toString(), loaded.getPreferredProjectSaveDir());
        assertEquals(750, loaded.getCuttingSpeed());
        assertEquals(22.5, loaded.getChuckReserveMm());
        assertEquals(settings.getMachineConfiguration(), loaded.getMachineConfiguration());
        assertEquals(ProcessStockMode.UNIFORM, loaded.getProcessStockMode());
        assertEquals(2, loaded.getProcessWorkers());
        assertEquals(UiTheme.LIGHT, loaded.getUiTheme());
        assertEquals(RenderingEngine.JAVA2D, loaded.getRenderingEngine());
    }

    @Test
    void bitResetRestoresBundledBitsAndKeepsBackup() throws Exception {
        SettingsStore store = new SettingsStore(dir);
        // Without settings.txt, the reset does nothing and creates no file, backup included.
        store.resetBitLibrary();
        assertFalse(Files.exists(dir.resolve("settings.txt")), "no settings file: nothing to reset");

        AppSettings settings = store.load();
        // The default bit labels are recorded here as the list the reset must bring back, in
        // order.
        List<String> bundled = labels(settings.getBits());
        // The whole bit list is replaced by one custom bit. The cutting speed of 750 is a non-bit
        // value that must survive the reset.
        settings.setBits(List.of(new BitSetting("Own flat 6 mm", SimulationSettings.ToolType.FLAT_END, 6, 0, 20)));
        settings.setCuttingSpeed(750);
        store.save(settings);
        // The full file text before the reset is kept, to compare against the backup's content.
        String before = Files.readString(dir.resolve("settings.txt"));

        store.resetBitLibrary();

        AppSettings reset = new SettingsStore(dir).load();
        assertEquals(bundled, labels(reset.getBits()));
        assertEquals(750, reset.getCuttingSpeed());
        // Exactly one file may start with settings.before-bit-reset-, and its text must equal the
        // file as it was before the reset.
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> backups = files.filter(f -> f.getFileName().toString()
                    .startsWith("settings.before-bit-reset-")).toList();
            assertEquals(1, backups.size());
            assertEquals(before, Files.readString(backups.get(0)));
        }
    }

    @Test
    void bitLineOfAnUnknownTypeIsSkippedAndTheRestLoads() throws Exception {
        // The lowercase "flat_end" is not accepted as a type, so only that line is dropped. These
        // lines also carry 5 fields where a saved bit line has 12, and the shorter "Kept" line
        // still loads.
        Files.write(dir.resolve("settings.txt"), List.of(
                "bit=Own|flat_end|6.0|0.0|20.0", "bit=Kept|FLAT_END|6.0|0.0|20.0", "cuttingSpeed=750"));
        AppSettings loaded = new SettingsStore(dir).load();
        assertTrue(labels(loaded.getBits()).contains("Kept"));
        assertFalse(labels(loaded.getBits()).contains("Own"));
        // Lines after the skipped one, including the non-bit cuttingSpeed line, are still read.
        assertEquals(750, loaded.getCuttingSpeed());
    }

    /**
     * Labels are listed in bit order, so equality checks order as well as content.
     */
    private static List<String> labels(List<BitSetting> bits) {
        return bits.stream().map(BitSetting::getLabel).toList();
    }
}
