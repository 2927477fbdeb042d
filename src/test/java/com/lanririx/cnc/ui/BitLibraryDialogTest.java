/*
 * File > Bit Library as MainWindow wires it: the dialog's save handler puts the bits into
 * AppSettings and saves them. A flat end with a negative diameter is refused and nothing is
 * saved; once corrected, "Save as new bit" writes it to settings.txt. Needs a display (DISPLAY,
 * as CI's Xvfb gives).
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BitLibraryDialogTest {
    @TempDir Path dir;

    @Test
    void negativeDiameterIsRefusedThenTheFlatEndIsSaved() throws Exception {
        // The store is rooted at the temporary folder, so settings.txt can only appear in dir.
        SettingsStore store = new SettingsStore(dir);
        AppSettings settings = store.load();
        // All dialog work runs on the Event Dispatch Thread, as Swing requires. invokeAndWait
        // returns only after the second save, so the file check below sees its result.
        SwingUtilities.invokeAndWait(() -> {
            // This handler is the only route from the dialog to disk. If it is not called, no
            // settings.txt is written.
            BitLibraryDialog dialog = new BitLibraryDialog(null, settings.getBits(), bits -> {
                settings.setBits(bits);
                store.save(settings);
            });
            try {
                // Components are looked up by their setName names. After a rename, find returns
                // null and the cast or call that follows fails.
                click(dialog, "bit-library.new-action");
                text(dialog, "bit-library.label", "Flat 6 mm");
                ((JComboBox<?>) find(dialog, "bit-library.type")).setSelectedItem(SimulationSettings.ToolType.FLAT_END);
                text(dialog, "bit-library.diameter", "-6");
                text(dialog, "bit-library.flute-length", "20");
                text(dialog, "bit-library.safe-length", "5");
                text(dialog, "bit-library.speed", "800");
                click(dialog, "bit-library.save-as-new-action");
                assertEquals("Flute diameter must be positive.",
                        ((JLabel) find(dialog, "bit-library.error")).getText());
                // The refusal shows in the error label and the handler is not called, so
                // settings.txt still does not exist.
                assertTrue(Files.notExists(dir.resolve("settings.txt")));

                // Only the diameter is corrected. The label, type, lengths and speed keep the
                // values entered above for the second save.
                text(dialog, "bit-library.diameter", "6");
                click(dialog, "bit-library.save-as-new-action");
            } finally {
                dialog.dispose();
            }
        });
        // The saved bit line is pipe-separated. The entered label, type, diameter 6.0, flute
        // length 20.0, safe length 5.0 and speed 800.0 appear in that order among fields the
        // dialog filled itself.
        assertTrue(Files.readAllLines(dir.resolve("settings.txt"))
                .contains("bit=Flat 6 mm|FLAT_END|6.0|0.0|20.0|5.0|800.0|||0.0|SPHERICAL"));
    }

    private static void click(Container root, String name) {
        ((AbstractButton) find(root, name)).doClick();
    }

    private static void text(Container root, String name, String value) {
        ((JTextField) find(root, name)).setText(value);
    }

    /**
     * Searches the tree depth-first by component name and returns the first match, or null if none
     * matches. A child's own name is checked before its children are searched, and root itself is
     * never compared.
     */
    private static Component find(Container root, String name) {
        for (Component child : root.getComponents()) {
            if (name.equals(child.getName())) return child;
            if (child instanceof Container container) {
                Component found = find(container, name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
