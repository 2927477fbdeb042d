/*
 * Reads and writes the application's settings as a plain key=value text file in a per-user folder,
 * turning it into an AppSettings object and back. load starts from AppSettings defaults and a bit
 * library read from a classpath resource, applies each recognised line in file order, then runs
 * upgrade steps driven by marker lines and fills gaps for missing keys. write and resetBitLibrary
 * change the file only inside withWriteLock, which holds a JVM-wide monitor and then an OS lock on
 * settings.lock, so threads and processes cannot interleave writes. parseBit and formatBit share
 * one pipe-separated bit layout, so a change to one must be mirrored in the other.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.RenderingEngine;
import com.lanririx.cnc.ui.simulation.SimulationAlgorithm;
import com.lanririx.cnc.ui.simulation.SimulationEngine;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveResolution;
import com.lanririx.cnc.voxels.VBitProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SettingsStore {
    private static final String FOLDER = ".mekabits";
    private static final String LEGACY_FOLDER = ".cnc4thaxis";
    private static final String FILE = "settings.txt";
    /**
     * Marker written on every save; when load finds it missing, it flips a stored
     * TOP_TOWARDS_POSITIVE_X to the negative direction, which lets it tell newly saved files from
     * older ones.
     */
    private static final String ROTARY_CONVENTION = "machineRotaryConvention=061-snapmaker-b-v2";
    /**
     * Marker for the current bit catalog; when present, load takes the file's bit lines as they
     * are (even none at all) and skips retired-bit removal and preset merging.
     */
    private static final String V_BIT_CATALOG = "vBitCatalog=without-generic-60-v2";
    /**
     * Earlier catalog marker: when it is present without V_BIT_CATALOG, load still drops
     * RETIRED_V_BIT but does not merge the preset V-bits back in.
     */
    private static final String PREVIOUS_V_BIT_CATALOG = "vBitCatalog=056-flat-tip-v1";
    /**
     * Exact formatBit output of a bit removed during the catalog upgrade; matching compares the
     * whole string, so a bit differing in any field, such as 3.18 instead of 3.175, is kept.
     */
    private static final String RETIRED_V_BIT =
            "V-bit 3.175mm|V_BIT|3.175|60.0|17.0|0.0|1000.0|||0.15|SPHERICAL";
    /**
     * Static so every SettingsStore in the JVM shares one monitor; FileChannel.lock throws
     * OverlappingFileLockException when another channel in the same JVM already holds the lock, so
     * in-process callers must queue here before taking the file lock.
     */
    private static final Object WRITE_LOCK = new Object();

    /**
     * Absolute, normalised folder holding settings.txt, settings.lock, temporary files and
     * bit-reset backups.
     */
    private final Path directory;

    public SettingsStore() {
        // Resolving the default folder can move an older folder into place as a side effect of
        // construction.
        this(getSettingsFolderPath());
    }

    public SettingsStore(Path directory) {
        // Normalising makes stores built from "a/../b" and "b" resolve the same files; a null
        // directory fails here rather than on first use.
        this.directory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
    }

    Path directory() {
        return directory;
    }

    /**
     * Never throws for a missing or unreadable settings file, but defaultBits throws
     * UncheckedIOException when the bundled bit library is missing or invalid, and that is not
     * caught here.
     */
    public AppSettings load() {
        Path path = resolvePath();
        AppSettings settings = new AppSettings();
        settings.setBits(defaultBits());
        // With no file, the result is AppSettings defaults, the resource bits and a simulation
        // voxel size of 1.0; none of the upgrade steps run.
        if (!Files.exists(path)) {
            settings.setSimulationVoxelSize(1.0);
            return settings;
        }

        try {
            // The raw line list is kept after parsing because the upgrade checks below search it
            // for markers and key prefixes.
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            // Stays null until a valid value is seen; the fallback is resolved after the loop
            // because it depends on voxelSize, which may appear later in the file.
            Double simulationVoxelSize = null;
            // Collected apart from settings so the resource defaults are replaced only when the
            // file supplies bits or the current catalog marker.
            List<BitSetting> bits = new ArrayList<>();
            List<String> recentProjects = new ArrayList<>();
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Bit lines may repeat, so they are handled before the single-value key split;
                // parseBit yields null for a body with fewer than five fields, which is then
                // skipped.
                if (line.startsWith("bit=")) {
                    BitSetting bit = parseBit(line.substring(4));
                    if (bit != null) {
                        bits.add(bit);
                    }
                    continue;
                }
                // Repeated entries keep file order; the first one can later become the last
                // project path.
                if (line.startsWith("recentProject=")) {
                    String pathValue = line.substring("recentProject=".length()).trim();
                    if (!pathValue.isEmpty()) {
                        recentProjects.add(pathValue);
                    }
                    continue;
                }
                // The split limit of 2 keeps any '=' inside the value, as in a path or token; a
                // line without '=' is ignored.
                String[] parts = line.split("=", 2);
                if (parts.length != 2) {
                    continue;
                }
                String key = parts[0].trim();
                String value = parts[1].trim();
                // Each case overwrites, so a key repeated later in the file wins; unknown keys
                // fall to default and are lost on the next save because write emits only known
                // keys.
                switch (key) {
                    // MachineConfiguration is rebuilt from the two components already loaded, so
                    // its three keys can appear in any order.
                    case "machineSpindleDirection" -> settings.setMachineConfiguration(new MachineConfiguration(
                            MachineConfiguration.spindleFromSetting(value),
                            settings.getMachineConfiguration().positiveB(),
                            settings.getMachineConfiguration().cncToolhead()));
                    case "machinePositiveB" -> settings.setMachineConfiguration(new MachineConfiguration(
                            settings.getMachineConfiguration().spindle(),
                            MachineConfiguration.positiveBFromSetting(value),
                            settings.getMachineConfiguration().cncToolhead()));
                    case "machineCncToolhead" -> settings.setMachineConfiguration(new MachineConfiguration(
                            settings.getMachineConfiguration().spindle(),
                            settings.getMachineConfiguration().positiveB(),
                            MachineConfiguration.cncToolheadFromSetting(value)));
                    // Anything other than "false" in any case enables the cache, including typos
                    // and an empty value.
                    case "strategyCacheEnabled" -> settings.setStrategyCacheEnabled(!"false".equalsIgnoreCase(value));
                    case "processWorkers" -> {
                        int count = parseInt(value, 4);
                        // Only 0, 1, 2 or 4 workers are accepted; "3" becomes 4 here, and "abc"
                        // reaches 4 through the parseInt fallback.
                        settings.setProcessWorkers(count == 0 || count == 1 || count == 2 || count == 4 ? count : 4);
                    }
                    case "processStockMode" -> settings.setProcessStockMode(ProcessStockMode.fromSetting(value));
                    case "processStockSubdivisions" -> {
                        // NumberFormatException is an IllegalArgumentException, so a non-numeric
                        // value and any such exception from the setter both fall back to 2.
                        try {
                            settings.setProcessStockSubdivisions(Integer.parseInt(value));
                        } catch (IllegalArgumentException ignored) {
                            settings.setProcessStockSubdivisions(2);
                        }
                    }
                    case "uiTheme" -> settings.setUiTheme(UiTheme.fromSetting(value));
                    case "simulationEngine" -> settings.setSimulationEngine(SimulationEngine.fromSetting(value));
                    case "simulationAdaptiveResolution" -> settings.setSimulationAdaptiveResolution(
                            AdaptiveResolution.fromSetting(value));
                    case "simulationAlgorithm" -> settings.setSimulationAlgorithm(SimulationAlgorithm.fromSetting(value));
                    // The enum name is matched case-insensitively by upper-casing first; an
                    // unknown name selects RenderingEngine.DEFAULT.
                    case "renderingEngine" -> {
                        try {
                            settings.setRenderingEngine(
                                    RenderingEngine.valueOf(value.toUpperCase(Locale.ROOT)));
                        } catch (IllegalArgumentException ignored) {
                            settings.setRenderingEngine(RenderingEngine.DEFAULT);
                        }
                    }
                    case "stockDiameter" -> settings.setStockDiameter(parseDouble(value, settings.getStockDiameter()));
                    case "stockLength" -> settings.setStockLength(parseDouble(value, settings.getStockLength()));
                    // Unlike its neighbours, an unparseable value falls back to the literal 15
                    // rather than the current setting.
                    case "chuckReserveMm" -> settings.setChuckReserveMm(parseDouble(value, 15));
                    case "simulationVoxelSize" -> {
                        // NaN as the fallback makes a parse failure fail the finiteness test;
                        // "NaN", "Infinity" and values below 0.1, such as "0.05", leave the field
                        // unset.
                        double candidate = parseDouble(value, Double.NaN);
                        if (Double.isFinite(candidate) && candidate >= 0.1) {
                            simulationVoxelSize = candidate;
                        }
                    }
                    case "voxelSize" -> settings.setVoxelSize(parseDouble(value, settings.getVoxelSize()));
                    case "lastProject" -> settings.setLastProjectPath(value);
                    case "spindleRpm" -> settings.setSpindleRpm(parseDouble(value, settings.getSpindleRpm()));
                    case "cuttingSpeed" -> settings.setCuttingSpeed(parseDouble(value, settings.getCuttingSpeed()));
                    case "liftUpSpeed" -> settings.setLiftUpSpeed(parseDouble(value, settings.getLiftUpSpeed()));
                    case "liftDownSpeed" -> settings.setLiftDownSpeed(parseDouble(value, settings.getLiftDownSpeed()));
                    case "safeMoveSpeed" -> settings.setSafeMoveSpeed(parseDouble(value, settings.getSafeMoveSpeed()));
                    case "overlayEnabled" -> settings.setOverlayEnabled(parseBoolean(value, settings.isOverlayEnabled()));
                    case "timelineViewMode" -> settings.setTimelineViewMode(
                            parseTimelineViewMode(value, settings.getTimelineViewMode()));
                    // Older boolean form: only a true value sets FULL_RANGE, and because keys
                    // apply in file order, timelineEnabled=true after timelineViewMode overrides
                    // it while false changes nothing.
                    case "timelineEnabled" -> {
                        boolean enabled = parseBoolean(value, false);
                        if (enabled) {
                            settings.setTimelineViewMode(TimelineViewMode.FULL_RANGE);
                        }
                    }
                    case "stlWireframeEnabled" -> settings.setStlWireframeEnabled(
                            parseBoolean(value, settings.isStlWireframeEnabled()));
                    case "stlTriangleEdgesEnabled" -> settings.setStlTriangleEdgesEnabled(
                            parseBoolean(value, settings.isStlTriangleEdgesEnabled()));
                    case "preserveViewOnProcessComplete" -> settings.setPreserveViewOnProcessComplete(
                            parseBoolean(value, settings.isPreserveViewOnProcessComplete()));
                    case "lastBitLabel" -> settings.setLastBitLabel(value);
                    case "preferredProjectSaveDir" -> settings.setPreferredProjectSaveDir(value);
                    case "preferredStlOpenDir" -> settings.setPreferredStlOpenDir(value);
                    case "preferredGcodeSaveDir" -> settings.setPreferredGcodeSaveDir(value);
                    // Host, name and token are stored together, so each key rebuilds the triple
                    // from the other two current values.
                    case "snapmakerHost" -> settings.setSnapmaker(value,
                            settings.getSnapmakerName(), settings.getSnapmakerToken());
                    case "snapmakerName" -> settings.setSnapmaker(settings.getSnapmakerHost(),
                            value, settings.getSnapmakerToken());
                    case "snapmakerToken" -> settings.setSnapmaker(settings.getSnapmakerHost(),
                            settings.getSnapmakerName(), value);
                    // Window bounds are set as a group; each of the four keys replaces one
                    // component and keeps the other three.
                    case "processingWindowX" -> settings.setProcessingWindowBounds(
                            parseInt(value, settings.getProcessingWindowX()),
                            settings.getProcessingWindowY(),
                            settings.getProcessingWindowWidth(),
                            settings.getProcessingWindowHeight());
                    case "processingWindowY" -> settings.setProcessingWindowBounds(
                            settings.getProcessingWindowX(),
                            parseInt(value, settings.getProcessingWindowY()),
                            settings.getProcessingWindowWidth(),
                            settings.getProcessingWindowHeight());
                    case "processingWindowWidth" -> settings.setProcessingWindowBounds(
                            settings.getProcessingWindowX(),
                            settings.getProcessingWindowY(),
                            parseInt(value, settings.getProcessingWindowWidth()),
                            settings.getProcessingWindowHeight());
                    case "processingWindowHeight" -> settings.setProcessingWindowBounds(
                            settings.getProcessingWindowX(),
                            settings.getProcessingWindowY(),
                            settings.getProcessingWindowWidth(),
                            parseInt(value, settings.getProcessingWindowHeight()));
                    case "mainWindowX" -> settings.setMainWindowBounds(
                            parseInt(value, settings.getMainWindowX()),
                            settings.getMainWindowY(),
                            settings.getMainWindowWidth(),
                            settings.getMainWindowHeight());
                    case "mainWindowY" -> settings.setMainWindowBounds(
                            settings.getMainWindowX(),
                            parseInt(value, settings.getMainWindowY()),
                            settings.getMainWindowWidth(),
                            settings.getMainWindowHeight());
                    case "mainWindowWidth" -> settings.setMainWindowBounds(
                            settings.getMainWindowX(),
                            settings.getMainWindowY(),
                            parseInt(value, settings.getMainWindowWidth()),
                            settings.getMainWindowHeight());
                    case "mainWindowHeight" -> settings.setMainWindowBounds(
                            settings.getMainWindowX(),
                            settings.getMainWindowY(),
                            settings.getMainWindowWidth(),
                            parseInt(value, settings.getMainWindowHeight()));
                    default -> {
                    }
                }
            }
            // Rotary upgrade: files without the marker that hold TOP_TOWARDS_POSITIVE_X get
            // TOP_TOWARDS_NEGATIVE_X; since write always emits the marker, this flip happens at
            // most once per file.
            if (lines.stream().map(String::trim).noneMatch(ROTARY_CONVENTION::equals)
                    && settings.getMachineConfiguration().positiveB()
                    == MachineConfiguration.PositiveB.TOP_TOWARDS_POSITIVE_X) {
                MachineConfiguration machine = settings.getMachineConfiguration();
                settings.setMachineConfiguration(new MachineConfiguration(machine.spindle(),
                        MachineConfiguration.PositiveB.TOP_TOWARDS_NEGATIVE_X,
                        machine.cncToolhead()));
            }
            // A missing key gets 900 rather than the AppSettings default; a present but
            // unparseable key keeps whatever the parse fallback left.
            if (lines.stream().map(String::trim).noneMatch(line -> line.startsWith("liftUpSpeed="))) {
                settings.setLiftUpSpeed(900);
            }
            if (lines.stream().map(String::trim).noneMatch(line -> line.startsWith("safeMoveSpeed="))) {
                settings.setSafeMoveSpeed(1200);
            }
            // Precedence for the simulation voxel size: a valid simulationVoxelSize, else
            // voxelSize when finite and at least 0.1, else 1.0; for example voxelSize=0.5 alone
            // gives 0.5, and voxelSize=0.05 gives 1.0.
            double legacySize = settings.getVoxelSize();
            settings.setSimulationVoxelSize(simulationVoxelSize != null
                    ? simulationVoxelSize
                    : Double.isFinite(legacySize) && legacySize >= 0.1 ? legacySize : 1.0);
            // With the current marker and no bit lines, the library ends up empty; lines.contains
            // here compares untrimmed lines, unlike the trimmed rotary check above.
            if (!bits.isEmpty() || lines.contains(V_BIT_CATALOG)) {
                settings.setBits(bits);
            }
            // Catalog upgrade for files without the current marker; the next save writes
            // V_BIT_CATALOG, so it runs once per file.
            if (!lines.contains(V_BIT_CATALOG)) {
                List<BitSetting> upgraded = new ArrayList<>(settings.getBits());
                upgraded.removeIf(bit -> RETIRED_V_BIT.equals(formatBit(bit)));
                if (!lines.contains(PREVIOUS_V_BIT_CATALOG)) {
                    for (BitSetting preset : SnapmakerTools.vBits()) {
                        // A preset counts as present when an existing bit shares its label, or
                        // shares its product id and has the fixed maker name ignoring case, so
                        // repeated loads never add duplicates.
                        boolean exists = upgraded.stream()
                                .anyMatch(existing -> preset.getLabel().equals(existing.getLabel())
                                        || (preset.getProductId().equals(existing.getProductId())
                                        && "Snapmaker".equalsIgnoreCase(existing.getMakerName())));
                        if (!exists) {
                            upgraded.add(preset);
                        }
                    }
                }
                settings.setBits(upgraded);
            }
            // The last project falls back to the first listed entry before trimming, so it can
            // name a file that no longer exists.
            if (!recentProjects.isEmpty()) {
                if (settings.getLastProjectPath().isBlank()) {
                    settings.setLastProjectPath(recentProjects.get(0));
                }
                settings.setRecentProjects(trimRecentProjects(recentProjects, 10));
            }
        } catch (IOException ignored) {
            // Use defaults when settings cannot be loaded.
        }
        // If reading fails, for instance on invalid UTF-8, settings holds defaults and resource
        // bits, and the simulation voxel size keeps the AppSettings default instead of 1.0.
        return settings;
    }

    /**
     * Rewrites the whole file from settings; I/O failures are swallowed and nothing reports
     * whether the save succeeded.
     */
    public void save(AppSettings settings) {
        write(settings);
    }

    /**
     * The existence check is repeated by CREATE_NEW: if another process creates the file in
     * between, the write fails and write swallows the error, so an existing file is never
     * overwritten.
     */
    void installInitialSettings(AppSettings settings) {
        if (!Files.exists(resolvePath())) {
            write(settings, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }
    }

    /**
     * Replaces only the bit and catalog lines and keeps every other line; does nothing when there
     * is no settings file, and unlike save it propagates I/O failures.
     */
    void resetBitLibrary() throws IOException {
        // Loaded before taking the lock, so a bad bundled library fails before any file is
        // touched.
        List<BitSetting> defaults = defaultBits();
        Path path = resolvePath();
        withWriteLock(() -> {
            String original;
            try {
                // Reading inside the lock keeps a concurrent save from slipping in between this
                // read and the replace.
                original = Files.readString(path, StandardCharsets.UTF_8);
            } catch (NoSuchFileException missing) {
                return;
            }
            List<String> lines = new ArrayList<>();
            // Lines are trimmed only for the test; kept lines stay verbatim and in their original
            // order, comments included.
            original.lines()
                    .filter(line -> {
                        String setting = line.trim();
                        return !setting.startsWith("bit=") && !setting.startsWith("vBitCatalog=");
                    })
                    .forEach(lines::add);
            // The marker makes the next load take these bits as they are instead of merging
            // presets again.
            lines.add(V_BIT_CATALOG);
            defaults.forEach(bit -> lines.add("bit=" + formatBit(bit)));
            // The temporary file is created in the same folder so ATOMIC_MOVE stays on one file
            // store and readers see either the old file or the new one.
            Path pending = Files.createTempFile(directory, "settings-", ".tmp");
            try {
                Files.write(pending, lines, StandardCharsets.UTF_8);
                // The original text is backed up under a unique generated name before the replace,
                // and the backup is kept after success.
                Path backup = Files.createTempFile(directory, "settings.before-bit-reset-", ".txt");
                try {
                    Files.writeString(backup, original, StandardCharsets.UTF_8);
                } catch (IOException failure) {
                    // Only a partly written backup is removed; the finally block removes the
                    // pending file, and settings.txt stays untouched.
                    Files.deleteIfExists(backup);
                    throw failure;
                }
                // After a successful move the pending path no longer exists, so the finally delete
                // does nothing.
                Files.move(pending, path,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(pending);
            }
        });
    }

    private void withWriteLock(WriteAction action) throws IOException {
        withWriteLock(directory, "settings.lock", action);
    }

    /**
     * The folder is created first because FileChannel.open does not create parents; the monitor is
     * taken before the file lock, and channel.lock blocks until another process releases it. The
     * Material Library store locks its own file in the same folder through this method too.
     */
    static void withWriteLock(Path directory, String lockFile, WriteAction action) throws IOException {
        Files.createDirectories(directory);
        synchronized (WRITE_LOCK) {
            // The lock lives on a separate file that is never deleted, so replacing settings.txt
            // (or the library) by a move never disturbs it.
            try (FileChannel channel = FileChannel.open(directory.resolve(lockFile),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = channel.lock()) {
                action.run();
            }
        }
    }

    /**
     * Builds the full text first and writes it under the lock; every IOException, including
     * failure to create the folder, is swallowed.
     */
    private void write(AppSettings settings, OpenOption... options) {
        Path path = resolvePath();
        try {
            List<String> lines = new ArrayList<>();
            lines.add("# CNC4thAxis settings (editable)");
            // Both markers are always written, so the upgrade steps in load never run again for a
            // file saved here.
            lines.add(V_BIT_CATALOG);
            lines.add("machineSpindleDirection=" + settings.getMachineConfiguration().spindle().name());
            lines.add("machinePositiveB=" + settings.getMachineConfiguration().positiveB().name());
            lines.add(ROTARY_CONVENTION);
            lines.add("machineCncToolhead=" + settings.getMachineConfiguration().cncToolhead().name());
            lines.add("uiTheme=" + settings.getUiTheme().name());
            lines.add("renderingEngine=" + settings.getRenderingEngine().name());
            lines.add("simulationEngine=" + settings.getSimulationEngine().name());
            lines.add("strategyCacheEnabled=" + settings.isStrategyCacheEnabled());
            lines.add("simulationAlgorithm=" + settings.getSimulationAlgorithm().name());
            lines.add("stockDiameter=" + settings.getStockDiameter());
            lines.add("stockLength=" + settings.getStockLength());
            lines.add("chuckReserveMm=" + settings.getChuckReserveMm());
            lines.add("voxelSize=" + settings.getVoxelSize());
            lines.add("processWorkers=" + settings.getProcessWorkers());
            lines.add("processStockMode=" + settings.getProcessStockMode().name());
            lines.add("processStockSubdivisions=" + settings.getProcessStockSubdivisions());
            lines.add("simulationVoxelSize=" + settings.getSimulationVoxelSize());
            // Stored as the minimum size in millimetres, so reading it back depends on
            // AdaptiveResolution.fromSetting accepting that number.
            lines.add("simulationAdaptiveResolution="
                    + settings.getSimulationAdaptiveResolution().minimumSizeMm());
            // Written even when empty, unlike the optional folder and host keys below.
            lines.add("lastProject=" + settings.getLastProjectPath());
            lines.add("spindleRpm=" + settings.getSpindleRpm());
            lines.add("cuttingSpeed=" + settings.getCuttingSpeed());
            lines.add("liftUpSpeed=" + settings.getLiftUpSpeed());
            lines.add("liftDownSpeed=" + settings.getLiftDownSpeed());
            lines.add("safeMoveSpeed=" + settings.getSafeMoveSpeed());
            lines.add("overlayEnabled=" + settings.isOverlayEnabled());
            lines.add("timelineViewMode=" + settings.getTimelineViewMode().name());
            lines.add("stlWireframeEnabled=" + settings.isStlWireframeEnabled());
            lines.add("stlTriangleEdgesEnabled=" + settings.isStlTriangleEdgesEnabled());
            lines.add("preserveViewOnProcessComplete=" + settings.isPreserveViewOnProcessComplete());
            lines.add("lastBitLabel=" + settings.getLastBitLabel());
            // Blank optional values are omitted, and a later load then keeps the AppSettings
            // defaults for them.
            if (!settings.getPreferredProjectSaveDir().isBlank()) {
                lines.add("preferredProjectSaveDir=" + settings.getPreferredProjectSaveDir());
            }
            if (!settings.getPreferredStlOpenDir().isBlank()) {
                lines.add("preferredStlOpenDir=" + settings.getPreferredStlOpenDir());
            }
            if (!settings.getPreferredGcodeSaveDir().isBlank()) {
                lines.add("preferredGcodeSaveDir=" + settings.getPreferredGcodeSaveDir());
            }
            // Name and token are written only when a host is set, so they are dropped on save
            // while the host is blank.
            if (!settings.getSnapmakerHost().isBlank()) {
                lines.add("snapmakerHost=" + settings.getSnapmakerHost());
                lines.add("snapmakerName=" + settings.getSnapmakerName());
                lines.add("snapmakerToken=" + settings.getSnapmakerToken());
            }
            // Bounds are written only when width and height are both positive; a width of 0 drops
            // all four keys.
            if (settings.getProcessingWindowWidth() > 0 && settings.getProcessingWindowHeight() > 0) {
                lines.add("processingWindowX=" + settings.getProcessingWindowX());
                lines.add("processingWindowY=" + settings.getProcessingWindowY());
                lines.add("processingWindowWidth=" + settings.getProcessingWindowWidth());
                lines.add("processingWindowHeight=" + settings.getProcessingWindowHeight());
            }
            if (settings.getMainWindowWidth() > 0 && settings.getMainWindowHeight() > 0) {
                lines.add("mainWindowX=" + settings.getMainWindowX());
                lines.add("mainWindowY=" + settings.getMainWindowY());
                lines.add("mainWindowWidth=" + settings.getMainWindowWidth());
                lines.add("mainWindowHeight=" + settings.getMainWindowHeight());
            }
            // Saving applies the same filter as loading: missing files and duplicates are dropped
            // and at most ten entries remain.
            List<String> recentProjects = trimRecentProjects(settings.getRecentProjects(), 10);
            for (String projectPath : recentProjects) {
                lines.add("recentProject=" + projectPath);
            }
            for (BitSetting bit : settings.getBits()) {
                lines.add("bit=" + formatBit(bit));
            }
            // With no options, Files.write creates or truncates settings.txt in place;
            // installInitialSettings passes CREATE_NEW to refuse an existing file.
            withWriteLock(() -> Files.write(path, lines, StandardCharsets.UTF_8, options));
        } catch (IOException ignored) {
            // Best effort.
        }
    }

    /**
     * A non-blank cnc.settings.directory property wins and skips migration; otherwise the folder
     * under user.home is used, and an existing legacy folder is moved into its place first.
     */
    public static Path getSettingsFolderPath() {
        String override = System.getProperty("cnc.settings.directory");
        if (override != null && !override.isBlank()) {
            return Paths.get(override).toAbsolutePath().normalize();
        }
        Path home = Paths.get(System.getProperty("user.home"));
        Path directory = home.resolve(FOLDER);
        Path legacy = home.resolve(LEGACY_FOLDER);
        // With NOFOLLOW_LINKS, even a dangling link at the new name counts as present, and
        // notExists is also false when existence cannot be determined, so no move is tried in
        // either case.
        if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(legacy)) {
            try {
                // The move has no options, so it fails if the target appears meanwhile or if a
                // non-empty folder cannot be renamed in place.
                Files.move(legacy, directory);
            } catch (IOException migrationFailure) {
                // Fall back to the legacy folder if it was not moved.
                if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(legacy)) {
                    return legacy;
                }
            }
        }
        return directory;
    }

    /**
     * Fields by index: label, type, diameter, angle, flute length, safe length, speed, maker,
     * product id, tip diameter, tip shape, flute count; only the first five are required.
     * String.split drops trailing empty fields but keeps inner ones, so RETIRED_V_BIT splits into
     * eleven parts with empty maker and product id.
     */
    private BitSetting parseBit(String body) {
        String[] parts = body.split("\\|");
        if (parts.length < 5) {
            return null;
        }
        String label = parts[0];
        // The type name must match an enum constant exactly, in the same case that formatBit
        // writes.
        SimulationSettings.ToolType type;
        try {
            type = SimulationSettings.ToolType.valueOf(parts[1]);
        } catch (IllegalArgumentException unknownType) {
            return null;
        }
        double diameter = parseDouble(parts[2], 3.175);
        double angle = parseDouble(parts[3], 0);
        double flute = parseDouble(parts[4], 17);
        double safeLength = parts.length > 5 ? parseDouble(parts[5], 0) : 0;
        double speed = parts.length > 6 ? parseDouble(parts[6], 1000) : 1000;
        String maker = parts.length > 7 ? parts[7] : "";
        String productId = parts.length > 8 ? parts[8] : "";
        BitSetting bit = new BitSetting(label, type, diameter, angle, flute,
                safeLength, speed, maker, productId);
        // Tip diameter applies to V-bits only and must be finite, positive and no larger than the
        // diameter: 0.15 with diameter 3.175 is applied, 4.0 is ignored.
        if (type == SimulationSettings.ToolType.V_BIT && parts.length > 9) {
            double tip = parseDouble(parts[9], bit.getTipDiameterMm());
            if (Double.isFinite(tip) && tip > 0 && tip <= diameter) {
                bit.setTipDiameterMm(tip);
            }
        }
        if (type == SimulationSettings.ToolType.V_BIT && parts.length > 10) {
            try {
                bit.setTipShape(VBitProfile.TipShape.valueOf(parts[10]));
            } catch (IllegalArgumentException ignored) {
                // Keep the default for older or malformed entries.
            }
        }
        // Parse flute count
        if (parts.length > 11) {
            // Flute count is read for every tool type; formatBit omits it when it is 0, so such
            // bits read back with the BitSetting default.
            try {
                bit.setFluteCount(Integer.parseInt(parts[11]));
            } catch (IllegalArgumentException ignored) {
                // Keep default flute count for older entries.
            }
        }
        return bit;
    }

    /**
     * Case-insensitive; the value LAST_10 is mapped to CENTERED_10, and blank or unknown names
     * return the fallback.
     */
    private TimelineViewMode parseTimelineViewMode(String value, TimelineViewMode fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String mode = value.trim().toUpperCase(Locale.ROOT);
        if (mode.equals("LAST_10")) {
            return TimelineViewMode.CENTERED_10;
        }
        try {
            return TimelineViewMode.valueOf(mode);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Always writes eleven fields, adding the flute count as a twelfth only when it is non-zero;
     * doubles use Double.toString, so 60 becomes "60.0", which the RETIRED_V_BIT string comparison
     * relies on.
     */
    private String formatBit(BitSetting bit) {
        return bit.getLabel() + "|"
                + bit.getType().name() + "|"
                + bit.getDiameter() + "|"
                + bit.getAngleDeg() + "|"
                + bit.getFluteLength() + "|"
                + bit.getSafeLengthAboveFlute() + "|"
                + bit.getRecommendedCuttingSpeedMmPerMin() + "|"
                + safe(bit.getMakerName()) + "|"
                + safe(bit.getProductId()) + "|"
                + bit.getTipDiameterMm() + "|"
                + bit.getTipShape().name()
                + (bit.getFluteCount() == 0 ? "" : "|" + bit.getFluteCount());
    }

    /**
     * Double.parseDouble accepts "NaN" and "Infinity", so callers that need a finite number must
     * test for it, as the simulation voxel size does.
     */
    private double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Integer.parseInt rejects signs other than a leading one, decimals and exponents, so "1e3" or
     * "2.0" return the fallback.
     */
    private int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Accepts true/1/yes and false/0/no in any case; anything else, including an empty value,
     * returns the fallback.
     */
    private boolean parseBoolean(String value, boolean fallback) {
        String v = value.toLowerCase(Locale.ROOT);
        if ("true".equals(v) || "1".equals(v) || "yes".equals(v)) {
            return true;
        }
        if ("false".equals(v) || "0".equals(v) || "no".equals(v)) {
            return false;
        }
        return fallback;
    }

    private Path resolvePath() {
        return directory.resolve(FILE);
    }

    /**
     * The resource is reread on every call; any line that is neither blank, a comment nor a
     * parseable bit fails the whole library with UncheckedIOException, which breaks load and
     * resetBitLibrary alike.
     */
    private List<BitSetting> defaultBits() {
        try (InputStream stream = SettingsStore.class.getResourceAsStream("/defaults/bit-library.txt")) {
            if (stream == null) {
                throw new IOException("Missing initial Bit Library resource.");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    stream, StandardCharsets.UTF_8));
            List<BitSetting> bits = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                BitSetting bit = line.startsWith("bit=")
                        ? parseBit(line.substring(4)) : null;
                if (bit == null) {
                    throw new IOException("Invalid entry in initial Bit Library.");
                }
                bits.add(bit);
            }
            return bits;
        } catch (IOException failure) {
            throw new UncheckedIOException(
                    "Could not load the initial Bit Library.", failure);
        }
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Keeps input order and drops null, blank, invalid and non-existent paths and exact string
     * duplicates, stopping at maxEntries; for example [a, a, missing, b] gives [a, b]. Relative
     * paths are checked against the working directory, and "x/./y" and "x/y" count as different
     * entries.
     */
    public List<String> trimRecentProjects(List<String> entries, int maxEntries) {
        List<String> trimmed = new ArrayList<>();
        if (entries == null || maxEntries <= 0) {
            return trimmed;
        }
        for (String entry : entries) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            try {
                if (!Files.exists(Path.of(entry))) {
                    continue;
                }
            } catch (InvalidPathException invalid) {
                continue;
            }
            if (trimmed.contains(entry)) {
                continue;
            }
            trimmed.add(entry);
            if (trimmed.size() >= maxEntries) {
                break;
            }
        }
        return trimmed;
    }

    /**
     * Like Runnable but allowed to throw IOException, so the lambdas passed to withWriteLock can
     * call Files methods directly.
     */
    @FunctionalInterface
    interface WriteAction {
        void run() throws IOException;
    }

}
