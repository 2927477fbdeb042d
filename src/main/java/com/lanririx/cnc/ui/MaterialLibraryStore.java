/*
 * Reads and writes the user's Material Library as a plain UTF-8 text file in the settings folder,
 * in the same editable line style as settings.txt. A "material=" line starts a material and the
 * "preset=" lines after it belong to it; each preset is one pipe-separated line whose bit label
 * comes last, so a label may itself hold '|' or '='. The bundled library is a classpath resource in
 * the same format. Every change is written to a temporary file in the folder and moved over the
 * library inside withWriteLock, which holds SettingsStore's JVM-wide monitor and then an OS lock
 * on material-library.lock, so a save's check against the file and its replace cannot interleave
 * with another writer. parse and format share one layout, so a change to one must be mirrored in
 * the other.
 */
package com.lanririx.cnc.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;

/** Keeps the user's Material Library in the settings folder. */
final class MaterialLibraryStore {
    private static final String FILE = "material-library.txt";
    private static final String RESOURCE = "/defaults/material-library.txt";
    /**
     * Written at the top of every saved library; the preset columns follow Parameter's declaration
     * order, which parse and format both rely on.
     */
    private static final List<String> HEADER = List.of(
            "# Mekabits Material Library (editable)",
            "# material=<name>, followed by the presets of that material:",
            "# preset=<strategy>|<legacy slot, 0 for a regular preset>|<stepover>|<detail stepover>"
                    + "|<depth per layer>|<cutting feed>|<plunge feed>|<spindle rpm>"
                    + "|<bit type>|<bit diameter>|<bit label>",
            "# An empty value is not stored; a legacy preset may leave the three bit fields empty.");
    /**
     * Strategy, legacy slot, one column per Parameter, then bit type, diameter and label.
     */
    private static final int PRESET_FIELDS = 2 + MaterialLibrary.Parameter.values().length + 3;
    /**
     * Absolute, normalised settings folder holding the library, its lock, temporary files and
     * reset backups.
     */
    private final Path directory;

    MaterialLibraryStore(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
    }

    /**
     * Without a library file the bundled library is returned, as installDefaults would have
     * written it; a file that cannot be read or parsed throws, naming the file and line.
     */
    MaterialLibrary load() throws IOException {
        List<String> lines;
        try {
            lines = Files.readAllLines(resolvePath(), StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            return bundledDefaults();
        }
        return parse(lines, resolvePath().toString());
    }

    /**
     * Replaces the library with edited only while the file still holds opened, the library the
     * caller started from; otherwise the IOException asks to reopen, and the file is left as the
     * other writer made it.
     */
    void save(MaterialLibrary opened, MaterialLibrary edited) throws IOException {
        Objects.requireNonNull(edited, "edited");
        withWriteLock(() -> {
            if (!load().equals(opened)) {
                throw new IOException("The Material Library was changed elsewhere since it was opened."
                        + " Close this window and open the Material Library again.");
            }
            replace(format(edited));
        });
    }

    /**
     * Writes the bundled library only when the folder has no library file, so a user's library,
     * even an empty one, is never touched.
     */
    void installDefaults() throws IOException {
        // Read before taking the lock, so a bad bundled library fails before any file is touched.
        List<String> lines = format(bundledDefaults());
        withWriteLock(() -> {
            if (!Files.exists(resolvePath())) {
                replace(lines);
            }
        });
    }

    /**
     * Overwrites the library with the bundled one; an existing file is first copied to a kept
     * backup named material-library.before-reset-*.txt.
     */
    void resetToDefaults() throws IOException {
        List<String> lines = format(bundledDefaults());
        withWriteLock(() -> {
            String original;
            try {
                original = Files.readString(resolvePath(), StandardCharsets.UTF_8);
            } catch (NoSuchFileException missing) {
                original = null;
            }
            if (original != null) {
                Path backup = Files.createTempFile(directory, "material-library.before-reset-", ".txt");
                try {
                    Files.writeString(backup, original, StandardCharsets.UTF_8);
                } catch (IOException failure) {
                    // Only a partly written backup is removed; the library stays untouched.
                    Files.deleteIfExists(backup);
                    throw failure;
                }
            }
            replace(lines);
        });
    }

    /**
     * Reads the library shipped with the program; the resource is reread on every call.
     */
    static MaterialLibrary bundledDefaults() throws IOException {
        try (InputStream stream = MaterialLibraryStore.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IOException("Missing initial Material Library resource.");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return parse(reader.lines().toList(), "the initial Material Library");
        }
    }

    /**
     * Blank lines, '#' comments and unknown keys are skipped; a preset before any material, a
     * malformed preset or anything the MaterialLibrary records reject fails the whole library.
     */
    private static MaterialLibrary parse(List<String> lines, String source) throws IOException {
        List<MaterialLibrary.Material> materials = new ArrayList<>();
        String name = null;
        List<MaterialLibrary.Preset> presets = new ArrayList<>();
        int number = 0;
        try {
            for (String line : lines) {
                number++;
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // Only the key is stripped, so a bit label keeps its spaces.
                int equals = line.indexOf('=');
                String key = (equals < 0 ? line : line.substring(0, equals)).strip();
                String value = equals < 0 ? "" : line.substring(equals + 1);
                if (key.equals("material")) {
                    if (name != null) {
                        materials.add(new MaterialLibrary.Material(name, presets));
                    }
                    name = value;
                    presets = new ArrayList<>();
                } else if (key.equals("preset")) {
                    if (name == null) {
                        throw new IllegalArgumentException("A preset must follow its material line.");
                    }
                    presets.add(parsePreset(value));
                }
            }
            if (name != null) {
                materials.add(new MaterialLibrary.Material(name, presets));
            }
            return new MaterialLibrary(materials);
        } catch (IllegalArgumentException invalid) {
            // NumberFormatException and unknown enum names are IllegalArgumentExceptions too.
            throw new IOException("Invalid Material Library in " + source + " near line " + number
                    + ": " + invalid.getMessage(), invalid);
        }
    }

    /**
     * The split limit keeps every '|' after the tenth separator inside the bit label; an empty
     * bit type means the preset has no bit.
     */
    private static MaterialLibrary.Preset parsePreset(String body) {
        String[] fields = body.split("\\|", PRESET_FIELDS);
        if (fields.length != PRESET_FIELDS) {
            throw new IllegalArgumentException("A preset needs " + PRESET_FIELDS + " fields separated by '|'.");
        }
        StrategyType strategy = StrategyType.valueOf(fields[0].strip());
        int legacySlot = Integer.parseInt(fields[1].strip());
        EnumMap<MaterialLibrary.Parameter, Double> values = new EnumMap<>(MaterialLibrary.Parameter.class);
        for (MaterialLibrary.Parameter parameter : MaterialLibrary.Parameter.values()) {
            String text = fields[2 + parameter.ordinal()].strip();
            if (!text.isEmpty()) {
                values.put(parameter, Double.parseDouble(text));
            }
        }
        int bitField = PRESET_FIELDS - 3;
        MaterialLibrary.BitReference bit = fields[bitField].isBlank() ? null
                : new MaterialLibrary.BitReference(fields[bitField + 2],
                SimulationSettings.ToolType.valueOf(fields[bitField].strip()),
                Double.parseDouble(fields[bitField + 1]));
        return new MaterialLibrary.Preset(strategy, bit, values, legacySlot);
    }

    /**
     * Doubles use Double.toString, which parses back to exactly the same value, so a bit
     * diameter still matches its BitSetting after a round trip.
     */
    private static List<String> format(MaterialLibrary library) {
        List<String> lines = new ArrayList<>(HEADER);
        for (MaterialLibrary.Material material : library.materials()) {
            lines.add("material=" + material.name());
            for (MaterialLibrary.Preset preset : material.presets()) {
                StringBuilder line = new StringBuilder("preset=")
                        .append(preset.strategy().name()).append('|').append(preset.legacySlot());
                for (MaterialLibrary.Parameter parameter : MaterialLibrary.Parameter.values()) {
                    Double value = preset.values().get(parameter);
                    line.append('|').append(value == null ? "" : value.toString());
                }
                MaterialLibrary.BitReference bit = preset.bit();
                line.append('|').append(bit == null ? "||"
                        : bit.type().name() + "|" + bit.diameter() + "|" + bit.label());
                lines.add(line.toString());
            }
        }
        return lines;
    }

    /**
     * Writes a temporary file in the same folder and moves it over the library, so readers see
     * either the old file or the new one; must run inside withWriteLock.
     */
    private void replace(List<String> lines) throws IOException {
        Path pending = Files.createTempFile(directory, "material-library-", ".tmp");
        try {
            Files.write(pending, lines, StandardCharsets.UTF_8);
            Files.move(pending, resolvePath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the pending path no longer exists.
            Files.deleteIfExists(pending);
        }
    }

    /**
     * Runs action under SettingsStore's JVM-wide monitor and an OS lock on material-library.lock.
     */
    private void withWriteLock(SettingsStore.WriteAction action) throws IOException {
        SettingsStore.withWriteLock(directory, "material-library.lock", action);
    }

    private Path resolvePath() {
        return directory.resolve(FILE);
    }
}
