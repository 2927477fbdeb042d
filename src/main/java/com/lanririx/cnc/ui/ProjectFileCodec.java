/*
 * Converts project settings to and from a line-based key=value text file and holds them in two
 * nested classes. Saving runs encode, which emits a header and one line per setting, with per-slot
 * keys of the form slotN.field, and write stores those lines as UTF-8. Loading runs read, which
 * passes the file's lines to decode and then records the source path. decode fills a fresh
 * ProjectData by key name and sets slot and simulation keys aside. Only after every line is seen
 * does it build the slot list, the material and the simulation settings, so key order in the file
 * does not matter. Unknown or malformed entries mostly fall back to defaults instead of failing.
 */
package com.lanririx.cnc.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Reads and writes project configuration files.
 */
public class ProjectFileCodec {
    /**
     * Written as the version line; decode never checks it, so the version key lands in the ignored
     * default case.
     */
    private static final String VERSION = "1";

    /**
     * Files.write with default options creates or truncates the file and ends every line, the last
     * included, with the platform line separator.
     */
    public void write(Path path, ProjectData data) throws IOException {
        Files.write(path, encode(data), StandardCharsets.UTF_8);
    }

    /**
     * The path is set after decode because decode builds ProjectData without knowing a source; a
     * ProjectData from decode alone has a null project file.
     */
    public ProjectData read(Path path) throws IOException {
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        ProjectData data = decode(lines);
        data.setProjectFile(path);
        return data;
    }

    /**
     * Key names here must match the cases in decode exactly; a renamed key is silently ignored on
     * load and its value reverts to the default.
     */
    public List<String> encode(ProjectData data) {
        List<String> out = new ArrayList<>();
        out.add("# CNC4thAxis project file");
        out.add("version=" + VERSION);
        // A null project still yields the header and version lines, which decode reads back as an
        // all-default ProjectData.
        if (data == null) return out;
        out.add("stlPath=" + safe(data.getStlPath()));
        // Only stockMaterialName is written; decode also accepts a stockMaterial key and passes
        // both to MaterialLibrary.projectMaterial.
        if (!data.getStockMaterial().isEmpty()) {
            out.add("stockMaterialName=" + data.getStockMaterial());
        }
        out.add("stockRadius=" + Double.toString(data.getStockRadius()));
        out.add("stockLength=" + Double.toString(data.getStockLength()));
        out.add("stockVoxelSize=" + Double.toString(data.getStockVoxelSize()));
        ProjectSimulationSettings simulation = data.getSimulationSettings();
        // Enum constants are stored by name() and read back case-sensitively by parseEnum, so
        // renaming a constant makes existing files fall back to the default.
        out.add("simulationEngine=" + simulation.engine().name());
        out.add("simulationVoxelSize=" + Double.toString(simulation.uniformSizeMm()));
        out.add("simulationAlgorithm=" + simulation.algorithm().name());
        out.add("simulationAdaptiveResolution=" + simulation.adaptiveResolution().name());
        AxisPermutationPreset axisPermutation = data.getAxisPermutation();
        // A null preset is written as an empty value, which parsePermutation turns back into
        // IDENTITY.
        out.add("axisPermutation=" + (axisPermutation == null ? "" : axisPermutation.name()));
        out.add("stlUniformScale=" + Double.toString(data.getStlUniformScale()));
        out.add("stlFlipY=" + data.isStlFlipY());
        out.add("stlAlignTail=" + data.isStlAlignTail());
        out.add("stlAlignAxis=" + data.isStlAlignAxis());
        out.add("stlTranslateY=" + Double.toString(data.getStlTranslateY()));
        out.add("stlTranslateX=" + Double.toString(data.getStlTranslateX()));
        out.add("stlTranslateZ=" + Double.toString(data.getStlTranslateZ()));
        out.add("fixturesEnabled=" + data.isFixturesEnabled());
        out.add("fixtureHeadEnabled=" + data.isFixtureHeadEnabled());
        out.add("fixtureTailEnabled=" + data.isFixtureTailEnabled());
        out.add("stockMarginRadial=" + Double.toString(data.getStockFitSettings().getRadialMarginMm()));
        out.add("stockMarginChuck=" + Double.toString(data.getStockFitSettings().getHeadMarginMm()));
        out.add("stockMarginTail=" + Double.toString(data.getStockFitSettings().getTailMarginMm()));
        out.add("fixtureHeadLength=" + Double.toString(data.getFixtureHeadLength()));
        out.add("fixtureHeadRadius=" + Double.toString(data.getFixtureHeadRadius()));
        // The key is omitted for zero, the default, because decode passes the value straight to
        // setChuckReserveMm, which throws for anything not positive and finite.
        if (data.getChuckReserveMm() > 0.0) {
            out.add("chuckReserveMm=" + data.getChuckReserveMm());
        }
        out.add("fixtureTailLength=" + Double.toString(data.getFixtureTailLength()));
        out.add("fixtureTailRadius=" + Double.toString(data.getFixtureTailRadius()));
        // Runs once for the head connection and once for the tail, building keys such as
        // fixtureHeadEndRadius and fixtureTailEndRadius that match the per-side cases in decode.
        for (boolean head : new boolean[]{true, false}) {
            String p = head ? "fixtureHead" : "fixtureTail";
            FixtureConnection connection = head
                    ? data.getHeadConnection() : data.getTailConnection();
            out.add(p + "TouchModel=" + connection.isTouchModel());
            out.add(p + "EndRadius=" + Double.toString(connection.getEndRadiusMm()));
            out.add(p + "Penetration=" + Double.toString(connection.getPenetrationMm()));
            out.add(p + "ExplicitProfile=" + connection.isExplicitProfile());
            out.add(p + "ConeLength=" + Double.toString(connection.getConeLengthMm()));
            out.add(p + "CylinderLength=" + Double.toString(connection.getCylinderLengthMm()));
            out.add(p + "DerivedCone=" + connection.isDerivedCone());
        }

        // Slots are written in list order; decode regroups them by index, so the order on disk
        // carries no meaning.
        for (StrategySlotData slot : data.getStrategySlots()) {
            if (slot == null) continue;
            // The index becomes part of every key, for example slot2.enabled; parseSlot reads it
            // back from the text before the first dot.
            String prefix = "slot" + slot.getSlotIndex() + ".";
            out.add(prefix + "enabled=" + slot.isEnabled());
            StrategyType strategyType = slot.getStrategyType();
            out.add(prefix + "strategyType=" + (strategyType == null ? "" : strategyType.name()));
            out.add(prefix + "bitLabel=" + safe(slot.getBitLabel()));
            // Parameters come out in HashMap iteration order, which is unspecified, so the
            // parameter lines of a slot may be ordered differently between saves.
            for (Map.Entry<String, Double> entry : slot.getParameters().entrySet()) {
                // These keys, plus detailStepoverMm, always use Double.toString; all others go
                // through formatNumber. Both forms parse back to the same double, so the choice
                // only affects how the text looks.
                boolean contactTolerance = entry.getKey().equals("indexOffsetDeg")
                        || entry.getKey().equals("safetyRetractMm")
                        || entry.getKey().equals("longitudinalToleranceMm")
                        || entry.getKey().equals("longitudinalCrestTargetMm")
                        || entry.getKey().equals("scallopHeightMm")
                        || entry.getKey().equals("contactSizeMm");
                out.add(prefix + "param." + entry.getKey() + "="
                        + (contactTolerance || entry.getKey().equals("detailStepoverMm") ? Double.toString(entry.getValue()) : formatNumber(entry.getValue())));
            }
        }
        return out;
    }

    /**
     * Each trimmed line is split at its first '=', so values may themselves contain '='. Blank
     * lines, lines starting with '#' and lines without '=' are skipped. A repeated key keeps its
     * last value.
     */
    public ProjectData decode(List<String> lines) {
        ProjectData data = new ProjectData();
        if (lines == null) return data;
        // TreeMap orders slots by ascending index, so the final list is sorted whatever order the
        // slot lines appeared in.
        Map<Integer, StrategySlotData> slotMap = new TreeMap<>();
        // Simulation keys are gathered here because ProjectSimulationSettings is built from all
        // four values at once after the loop.
        Map<String, String> simulationValues = new HashMap<>();
        // Both material keys are held until the end so projectMaterial sees them together
        // regardless of line order.
        String stockMaterial = null;
        String stockMaterialName = null;
        for (String rawLine : lines) {
            if (rawLine == null) continue;
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("=", 2);
            if (parts.length != 2) continue;
            String key = parts[0].trim();
            String value = parts[1].trim();
            // This check runs before the slot-prefix test and the switch, so a key listed in
            // PROPERTIES is never handled anywhere else.
            if (ProjectSimulationSettings.PROPERTIES.contains(key)) {
                simulationValues.put(key, value);
                continue;
            }

            // Any key starting with slot goes to parseSlot, which drops those it cannot parse.
            if (key.startsWith("slot")) {
                parseSlot(slotMap, key, value);
                continue;
            }

            switch (key) {
                case "projectName" -> data.setProjectName(value);
                case "stlPath" -> data.setStlPath(value);
                case "stockMaterial" -> stockMaterial = value;
                case "stockMaterialName" -> stockMaterialName = value;
                case "stockRadius" -> data.setStockRadius(parseDouble(value, 0.0));
                case "stockLength" -> data.setStockLength(parseDouble(value, 0.0));
                case "stockVoxelSize" -> data.setStockVoxelSize(parseDouble(value, 1.0));
                case "axisPermutation" -> data.setAxisPermutation(parsePermutation(value));
                case "stlUniformScale" -> data.setStlUniformScale(parseDouble(value, 1.0));
                case "stlFlipY" -> data.setStlFlipY(parseBoolean(value));
                case "stlAlignTail" -> data.setStlAlignTail(parseBoolean(value));
                case "stlAlignAxis" -> data.setStlAlignAxis(parseBoolean(value));
                case "stlTranslateY" -> data.setStlTranslateY(parseDouble(value, 0.0));
                case "stlTranslateX" -> data.setStlTranslateX(parseDouble(value, 0.0));
                case "stlTranslateZ" -> data.setStlTranslateZ(parseDouble(value, 0.0));
                case "fixturesEnabled" -> data.setFixturesEnabled(parseBoolean(value));
                case "fixtureHeadEnabled" -> data.setFixtureHeadEnabled(parseBoolean(value));
                case "fixtureTailEnabled" -> data.setFixtureTailEnabled(parseBoolean(value));
                // A margin that fails to parse is passed on as NaN; how NaN is treated is up to
                // StockFitSettings.
                case "stockMarginRadial" -> data.getStockFitSettings().setRadialMarginMm(
                        parseDouble(value, Double.NaN));
                case "stockMarginChuck" -> data.getStockFitSettings().setHeadMarginMm(
                        parseDouble(value, Double.NaN));
                case "stockMarginTail" -> data.getStockFitSettings().setTailMarginMm(
                        parseDouble(value, Double.NaN));
                case "fixtureHeadLength" -> data.setFixtureHeadLength(parseDouble(value, 5.0));
                case "fixtureHeadRadius" -> data.setFixtureHeadRadius(parseDouble(value, 10.0));
                // Unlike the other keys this uses Double.parseDouble with no fallback, so
                // malformed text, or a value not above zero rejected by the setter, makes decode
                // throw.
                case "chuckReserveMm" -> data.setChuckReserveMm(Double.parseDouble(value));
                case "fixtureTailLength" -> data.setFixtureTailLength(parseDouble(value, 5.0));
                case "fixtureTailRadius" -> data.setFixtureTailRadius(parseDouble(value, 10.0));
                // The head and tail connections are mutated in place through their getters, not
                // replaced.
                case "fixtureHeadTouchModel" -> data.getHeadConnection().setTouchModel(parseBoolean(value));
                case "fixtureHeadEndRadius" -> data.getHeadConnection().setEndRadiusMm(
                        parseDouble(value, Double.NaN));
                case "fixtureHeadPenetration" -> data.getHeadConnection().setPenetrationMm(
                        parseDouble(value, Double.NaN));
                case "fixtureHeadExplicitProfile" -> data.getHeadConnection().setExplicitProfile(
                        parseBoolean(value));
                case "fixtureHeadConeLength" -> data.getHeadConnection().setConeLengthMm(
                        parseDouble(value, Double.NaN));
                case "fixtureHeadCylinderLength" -> data.getHeadConnection().setCylinderLengthMm(
                        parseDouble(value, Double.NaN));
                case "fixtureHeadDerivedCone" -> data.getHeadConnection().setDerivedCone(
                        parseBoolean(value));
                case "fixtureTailTouchModel" -> data.getTailConnection().setTouchModel(parseBoolean(value));
                case "fixtureTailEndRadius" -> data.getTailConnection().setEndRadiusMm(
                        parseDouble(value, Double.NaN));
                case "fixtureTailPenetration" -> data.getTailConnection().setPenetrationMm(
                        parseDouble(value, Double.NaN));
                case "fixtureTailExplicitProfile" -> data.getTailConnection().setExplicitProfile(
                        parseBoolean(value));
                case "fixtureTailConeLength" -> data.getTailConnection().setConeLengthMm(
                        parseDouble(value, Double.NaN));
                case "fixtureTailCylinderLength" -> data.getTailConnection().setCylinderLengthMm(
                        parseDouble(value, Double.NaN));
                case "fixtureTailDerivedCone" -> data.getTailConnection().setDerivedCone(
                        parseBoolean(value));
                // Unknown keys, version included, are ignored.
                default -> {
                }
            }
        }

        data.setStockMaterial(MaterialLibrary.projectMaterial(stockMaterial, stockMaterialName));
        data.setStrategySlots(new ArrayList<>(slotMap.values()));
        ProjectSimulationSettings defaults = ProjectSimulationSettings.defaults();
        // A missing voxel size reads as 2.0. The result must be finite and at least 0.1 or the
        // default size is used: 0.05 falls back to the default, while unparseable text yields 2.0,
        // which passes.
        double voxel = parseDouble(simulationValues.getOrDefault("simulationVoxelSize", "2"), 2.0);
        data.setSimulationSettings(new ProjectSimulationSettings(
                parseEnum(simulationValues.get("simulationEngine"), defaults.engine()),
                Double.isFinite(voxel) && voxel >= 0.1 ? voxel : defaults.uniformSizeMm(),
                parseEnum(simulationValues.get("simulationAlgorithm"), defaults.algorithm()),
                parseEnum(simulationValues.get("simulationAdaptiveResolution"),
                        defaults.adaptiveResolution())));
        return data;
    }

    /**
     * Returns fallback for a null or unknown name; names match case-sensitively. fallback must be
     * non-null because its declaring class picks the enum type, and getDeclaringClass gives the
     * right type even for constants with their own bodies.
     */
    private <E extends Enum<E>> E parseEnum(String value, E fallback) {
        if (value == null) return fallback;
        try { return Enum.valueOf(fallback.getDeclaringClass(), value); }
        catch (IllegalArgumentException e) { return fallback; }
    }

    /**
     * For slot3.param.depthMm the text before the first dot is slot3, removing slot leaves 3, and
     * the remainder param.depthMm names the parameter depthMm. A key without a dot or with a
     * non-numeric index is dropped.
     */
    private void parseSlot(Map<Integer, StrategySlotData> slotMap, String key, String value) {
        int dot = key.indexOf('.');
        if (dot < 0) return;
        String slotPart = key.substring(0, dot);
        String slotIdx = slotPart.replace("slot", "");
        int index;
        try {
            index = Integer.parseInt(slotIdx);
        } catch (NumberFormatException e) {
            return;
        }
        // The slot is created before the field is checked, so even an unrecognized field such as
        // slot4.foo yields an empty slot 4 in the result.
        StrategySlotData slot = slotMap.computeIfAbsent(index, StrategySlotData::new);
        String field = key.substring(dot + 1);
        if ("enabled".equals(field)) {
            slot.setEnabled(parseBoolean(value));
        } else if ("strategyType".equals(field)) {
            slot.setStrategyType(parseStrategyType(value));
            // The legacy flag is derived from the raw stored text, independently of what
            // parseStrategyType returned.
            slot.setLegacyStrategyType(StrategyType.isLegacyName(value));
        } else if ("bitLabel".equals(field)) {
            slot.setBitLabel(value);
        } else if (field.startsWith("param.")) {
            String p = field.substring("param.".length());
            // An unparseable parameter value is stored as 0.0 rather than skipped.
            slot.getParameters().put(p, parseDouble(value, 0.0));
        }
    }

    /**
     * Blank or unrecognized names fall back to IDENTITY, matching what encode writes for a null
     * preset.
     */
    private AxisPermutationPreset parsePermutation(String value) {
        if (value == null || value.isBlank()) {
            return AxisPermutationPreset.IDENTITY;
        }
        try {
            return AxisPermutationPreset.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return AxisPermutationPreset.IDENTITY;
        }
    }

    private StrategyType parseStrategyType(String value) {
        // Blank text means no strategy type, the same empty value encode writes for null.
        if (value == null || value.isBlank()) return null;
        return StrategyType.fromStored(value, false);
    }

    /**
     * Keeps encode from writing the text null for a missing string.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Uses four decimals when that text parses back to exactly the same double, and full precision
     * otherwise. 0.5 gives 0.5000, which round-trips; 0.12345 gives 0.1235, which does not, so
     * 0.12345 is written. Locale.ROOT keeps the decimal separator a dot whatever the system
     * locale.
     */
    private String formatNumber(double value) {
        String formatted = String.format(Locale.ROOT, "%.4f", value);
        double parsed = Double.parseDouble(formatted);
        return parsed == value ? formatted : Double.toString(value);
    }

    /**
     * Only NumberFormatException is caught; text such as NaN or Infinity parses successfully and
     * is returned rather than replaced by the fallback.
     */
    private double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Accepts true and yes in any case, or 1; everything else, empty text included, is false.
     */
    private boolean parseBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
    }

    /**
     * Mutable holder for every saved setting, whose field defaults are what decode keeps for any
     * key absent from the file. Several setters normalize their input instead of rejecting it.
     */
    public static class ProjectData {
        private Path projectFile;
        private String projectName = "";
        private String stlPath = "";
        /**
         * Read and written only within this package; after decode it holds whatever
         * MaterialLibrary.projectMaterial returned.
         */
        private String stockMaterial = "";

        String getStockMaterial() {
            return stockMaterial;
        }

        void setStockMaterial(String material) {
            this.stockMaterial = material;
        }
        private double stockRadius = 0.0;
        private double stockLength = 0.0;
        private double stockVoxelSize = 1.0;
        private AxisPermutationPreset axisPermutation = AxisPermutationPreset.IDENTITY;
        private double stlUniformScale = 1.0;
        private boolean stlFlipY = false;
        private boolean stlAlignTail = false;
        private boolean stlAlignAxis = false;
        private double stlTranslateY = 0.0;
        private double stlTranslateX = 0.0;
        private double stlTranslateZ = 0.0;
        private boolean fixturesEnabled = true;
        private boolean fixtureHeadEnabled = true;
        private boolean fixtureTailEnabled = true;
        /**
         * Final and exposed by its getter, so decode and callers change margins on this one
         * instance.
         */
        private final StockFitSettings stockFitSettings = new StockFitSettings();
        public boolean isFixtureHeadEnabled(){return fixtureHeadEnabled;}
        public boolean isFixtureTailEnabled(){return fixtureTailEnabled;}
        public void setFixtureHeadEnabled(boolean value){fixtureHeadEnabled=value;}
        public void setFixtureTailEnabled(boolean value){fixtureTailEnabled=value;}
        public StockFitSettings getStockFitSettings(){return stockFitSettings;}
        private double fixtureHeadLength = 5.0;
        private double fixtureHeadRadius = 10.0;
        /**
         * Zero means no reserve; the setter accepts only positive finite values, so once set it
         * cannot be returned to zero through the setter.
         */
        private double chuckReserveMm;

        public double getChuckReserveMm(){return chuckReserveMm;}
        public void setChuckReserveMm(double value){
            if(!Double.isFinite(value)||value<=0.0)throw new IllegalArgumentException("Invalid Chuck reserve.");
            chuckReserveMm=value;
        }
        private double fixtureTailLength = 5.0;
        private double fixtureTailRadius = 10.0;
        /**
         * The getters hand out these live objects, while the setters store a copy of the argument,
         * so later changes by the caller do not reach this project.
         */
        private FixtureConnection headConnection = new FixtureConnection();
        private FixtureConnection tailConnection = new FixtureConnection();

        public FixtureConnection getHeadConnection(){return headConnection;}
        public FixtureConnection getTailConnection(){return tailConnection;}
        public void setHeadConnection(FixtureConnection value){
            headConnection=new FixtureConnection(value);
        }
        public void setTailConnection(FixtureConnection value){
            tailConnection=new FixtureConnection(value);
        }
        private List<StrategySlotData> strategySlots = new ArrayList<>();
        private ProjectSimulationSettings simulationSettings =
                ProjectSimulationSettings.defaults();
        public ProjectSimulationSettings getSimulationSettings(){return simulationSettings;}
        /**
         * A null value throws NullPointerException, so the settings are never null.
         */
        public void setSimulationSettings(ProjectSimulationSettings value){
            simulationSettings=Objects.requireNonNull(value);
        }

        public Path getProjectFile() { return projectFile; }

        public void setProjectFile(Path projectFile) { this.projectFile = projectFile; }

        public String getProjectName() { return projectName; }

        /**
         * Null becomes empty text here and in setStlPath, so those getters never return null.
         */
        public void setProjectName(String projectName) { this.projectName = projectName == null ? "" : projectName; }

        public String getStlPath() { return stlPath; }

        public void setStlPath(String stlPath) { this.stlPath = stlPath == null ? "" : stlPath; }

        public double getStockRadius() { return stockRadius; }

        public void setStockRadius(double stockRadius) { this.stockRadius = stockRadius; }

        public double getStockLength() { return stockLength; }

        public void setStockLength(double stockLength) { this.stockLength = stockLength; }

        public double getStockVoxelSize() { return stockVoxelSize; }

        public void setStockVoxelSize(double stockVoxelSize) { this.stockVoxelSize = stockVoxelSize; }

        public AxisPermutationPreset getAxisPermutation() { return axisPermutation; }
        public void setAxisPermutation(AxisPermutationPreset value) {
            this.axisPermutation = value == null ? AxisPermutationPreset.IDENTITY : value;
        }

        public double getStlUniformScale() { return stlUniformScale; }
        /**
         * Zero, negative and NaN scales all become 1.0, since NaN > 0 is false.
         */
        public void setStlUniformScale(double stlUniformScale) {
            this.stlUniformScale = stlUniformScale > 0.0 ? stlUniformScale : 1.0;
        }

        public boolean isStlFlipY() { return stlFlipY; }
        public void setStlFlipY(boolean stlFlipY) { this.stlFlipY = stlFlipY; }
        public boolean isStlAlignTail() { return stlAlignTail; }
        public void setStlAlignTail(boolean value) { this.stlAlignTail = value; }
        public boolean isStlAlignAxis() { return stlAlignAxis; }
        public void setStlAlignAxis(boolean value) { this.stlAlignAxis = value; }

        public double getStlTranslateY() { return stlTranslateY; }
        /**
         * Non-finite offsets become 0.0; the X and Z setters below follow the same rule.
         */
        public void setStlTranslateY(double stlTranslateY) {
            this.stlTranslateY = Double.isFinite(stlTranslateY) ? stlTranslateY : 0.0;
        }
        public double getStlTranslateX() { return stlTranslateX; }
        public void setStlTranslateX(double value) {
            this.stlTranslateX = Double.isFinite(value) ? value : 0.0; }
        public double getStlTranslateZ() { return stlTranslateZ; }
        public void setStlTranslateZ(double value) {
            this.stlTranslateZ = Double.isFinite(value) ? value : 0.0; }

        public boolean isFixturesEnabled() { return fixturesEnabled; }

        public void setFixturesEnabled(boolean fixturesEnabled) { this.fixturesEnabled = fixturesEnabled; }

        public double getFixtureHeadLength() { return fixtureHeadLength; }

        /**
         * Negative lengths and radii clamp to zero here and in the three setters below.
         */
        public void setFixtureHeadLength(double fixtureHeadLength) { this.fixtureHeadLength = Math.max(0.0, fixtureHeadLength); }

        public double getFixtureHeadRadius() { return fixtureHeadRadius; }

        public void setFixtureHeadRadius(double fixtureHeadRadius) { this.fixtureHeadRadius = Math.max(0.0, fixtureHeadRadius); }

        public double getFixtureTailLength() { return fixtureTailLength; }

        public void setFixtureTailLength(double fixtureTailLength) { this.fixtureTailLength = Math.max(0.0, fixtureTailLength); }

        public double getFixtureTailRadius() { return fixtureTailRadius; }

        public void setFixtureTailRadius(double fixtureTailRadius) { this.fixtureTailRadius = Math.max(0.0, fixtureTailRadius); }

        public List<StrategySlotData> getStrategySlots() { return strategySlots; }

        /**
         * A null list becomes a new empty list; any other list is stored as given, not copied.
         */
        public void setStrategySlots(List<StrategySlotData> strategySlots) {
            this.strategySlots = strategySlots == null ? new ArrayList<>() : strategySlots;
        }
    }

    /**
     * One numbered strategy slot as read or written by the codec; the index is fixed at
     * construction and forms the slotN prefix of its keys.
     */
    public static class StrategySlotData {
        private final int slotIndex;
        private boolean enabled;
        private StrategyType strategyType;
        /**
         * Set by parseSlot from StrategyType.isLegacyName on the stored text; encode never writes
         * it, so it is only meaningful on loaded data.
         */
        private boolean legacyStrategyType;
        private String bitLabel = "";
        /**
         * Final and returned directly by its getter, so parseSlot and other callers add parameters
         * by mutating this map.
         */
        private final Map<String, Double> parameters = new HashMap<>();

        public StrategySlotData(int slotIndex) {
            this.slotIndex = slotIndex;
        }

        public int getSlotIndex() { return slotIndex; }

        public boolean isEnabled() { return enabled; }

        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public StrategyType getStrategyType() { return strategyType; }

        public void setStrategyType(StrategyType strategyType) { this.strategyType = strategyType; }

        public boolean isLegacyStrategyType() { return legacyStrategyType; }

        public void setLegacyStrategyType(boolean legacyStrategyType) {
            this.legacyStrategyType = legacyStrategyType;
        }

        public String getBitLabel() { return bitLabel; }

        public void setBitLabel(String bitLabel) { this.bitLabel = bitLabel == null ? "" : bitLabel; }

        public Map<String, Double> getParameters() { return parameters; }
    }
}
