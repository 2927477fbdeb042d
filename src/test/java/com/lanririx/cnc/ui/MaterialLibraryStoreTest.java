/*
 * Checks the Material Library file in a temporary settings folder: an edited library survives a
 * save and a load unchanged, the first install writes the bundled library but never replaces a
 * user's, a save is refused once the file changed since the library was opened, and a reset
 * brings the bundled library back while keeping a backup.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaterialLibraryStoreTest {
    @TempDir Path settings;

    /** Every field differs from the bundled library, including a legacy preset without a bit. */
    private static MaterialLibrary edited() {
        var bit = new MaterialLibrary.BitReference("Flat | 1/8\" = 3.175", SimulationSettings.ToolType.FLAT_END, 3.175);
        var roughing = new MaterialLibrary.Preset(StrategyType.LONGITUDINAL_ROUGHING, bit, Map.of(
                MaterialLibrary.Parameter.STEPOVER, 1.2, MaterialLibrary.Parameter.STEP_DOWN, 0.7,
                MaterialLibrary.Parameter.SPINDLE_RPM, 11000.0));
        var ridge = new MaterialLibrary.Preset(StrategyType.RIDGE_VALLEY_FINISHING, bit,
                Map.of(MaterialLibrary.Parameter.DETAIL_STEPOVER, 0.15, MaterialLibrary.Parameter.CUTTING_FEED, 750.5));
        var legacy = new MaterialLibrary.Preset(StrategyType.PARALLEL_FINISHING, null, Map.of(
                MaterialLibrary.Parameter.STEPOVER, 0.2, MaterialLibrary.Parameter.STEP_DOWN, 1.0), 3);
        return new MaterialLibrary(List.of(
                new MaterialLibrary.Material("Oak = hard", List.of(roughing, ridge, legacy)),
                new MaterialLibrary.Material("Empty", List.of())));
    }

    @Test
    void savedLibraryLoadsBackWithEveryField() throws IOException {
        var store = new MaterialLibraryStore(settings);
        store.installDefaults();
        store.save(store.load(), edited());
        assertEquals(edited(), new MaterialLibraryStore(settings).load());
    }

    @Test
    void installWritesBundledLibraryOnlyWhenUserHasNone() throws IOException {
        var store = new MaterialLibraryStore(settings);
        store.installDefaults();
        assertTrue(Files.exists(settings.resolve("material-library.txt")));
        assertEquals(MaterialLibraryStore.bundledDefaults(), store.load());
        store.save(store.load(), edited());
        store.installDefaults();
        assertEquals(edited(), store.load());
    }

    @Test
    void saveRefusedWhenFileChangedSinceOpened() throws IOException {
        var store = new MaterialLibraryStore(settings);
        store.installDefaults();
        MaterialLibrary opened = store.load();
        // Another window or program instance saves in between.
        new MaterialLibraryStore(settings).save(opened, edited());
        var mine = new MaterialLibrary(List.of(new MaterialLibrary.Material("Mine", List.of())));
        assertThrows(IOException.class, () -> store.save(opened, mine));
        assertEquals(edited(), store.load());
    }

    @Test
    void resetBringsBundledLibraryBackAndKeepsBackup() throws IOException {
        var store = new MaterialLibraryStore(settings);
        store.installDefaults();
        store.save(store.load(), edited());
        store.resetToDefaults();
        assertEquals(MaterialLibraryStore.bundledDefaults(), store.load());
        try (var backups = Files.newDirectoryStream(settings, "material-library.before-reset-*.txt")) {
            Path backup = backups.iterator().next();
            assertTrue(Files.readString(backup).contains("material=Oak = hard"));
        }
    }
}
