/*
 * Holds the editor's mutable settings in plain fields with getters and setters, with defaults
 * taken from the public constants and field initialisers. Setters treat bad input in different
 * ways: some replace null or invalid values with a default or an empty string, some reject them
 * with an exception, and the rest store whatever they get. Only the machine configuration,
 * simulation engine, algorithm, voxel size, adaptive resolution and strategy-cache setters report
 * changes through the shared PropertyChangeSupport, so listeners registered by property name hear
 * about those alone. List settings are copied into lists this object owns and are handed out as
 * read-only views.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.RenderingEngine;
import com.lanririx.cnc.ui.simulation.SimulationAlgorithm;
import com.lanririx.cnc.ui.simulation.SimulationEngine;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveResolution;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Persistent, boundary-owned editor settings. */
public class AppSettings {
    /**
     * Default speeds for each kind of move; lift-up and safe moves default to four times the
     * cutting and lift-down rate (2400 against 600).
     */
    public static final double DEFAULT_CUTTING_SPEED = 600;
    public static final double DEFAULT_LIFT_UP_SPEED = 2400;
    public static final double DEFAULT_LIFT_DOWN_SPEED = 600;
    public static final double DEFAULT_SAFE_MOVE_SPEED = 2400;
    public static final double DEFAULT_AIR_CUT_SPEED = 1200;
    /**
     * Picks the air-cut default by strategy: INDEXED_FINISHING gets 2400, and every other type,
     * including null, gets 1200. Using the constant declared below is allowed because the
     * reference sits inside a method body.
     */
    public static double defaultAirCutSpeed(StrategyType type) { return type == StrategyType.INDEXED_FINISHING ? DEFAULT_FINISHING_AIR_CUT_SPEED : DEFAULT_AIR_CUT_SPEED; }
    public static final double DEFAULT_FINISHING_AIR_CUT_SPEED = 2400;
    public static final double LEGACY_LIFT_UP_SPEED = 900;
    public static final double LEGACY_SAFE_MOVE_SPEED = 1200;
    public static final double DEFAULT_SPINDLE_RPM = 12_000;
    private double spindleRpm = DEFAULT_SPINDLE_RPM;

    /** Chuck reserve in millimetres; non-positive or non-finite values fall back to the default. */
    public static final double DEFAULT_CHUCK_RESERVE_MM = 15;
    private double chuckReserveMm = DEFAULT_CHUCK_RESERVE_MM;
    public double getChuckReserveMm() { return chuckReserveMm; }
    public void setChuckReserveMm(double value) { chuckReserveMm = Double.isFinite(value) && value > 0 ? value : DEFAULT_CHUCK_RESERVE_MM; }
    public double getSpindleRpm() { return spindleRpm; }
    /**
     * Follows the same fallback rule as the chuck reserve, so 0, a negative value, NaN or infinity
     * all leave the rpm at 12,000.
     */
    public void setSpindleRpm(double value) { spindleRpm = Double.isFinite(value) && value > 0 ? value : DEFAULT_SPINDLE_RPM; }
    private MachineConfiguration machineConfiguration = MachineConfiguration.DEFAULT;
    public MachineConfiguration getMachineConfiguration() { return machineConfiguration; }
    /**
     * The old value is read first and the null check runs before assignment, so a null argument
     * throws without changing the field or firing. PropertyChangeSupport drops events whose old
     * and new values are equal and non-null, so setting the same configuration again notifies
     * nobody.
     */
    public void setMachineConfiguration(MachineConfiguration configuration) { var previous = machineConfiguration; machineConfiguration = Objects.requireNonNull(configuration, "configuration"); changes.firePropertyChange("machineConfiguration", previous, configuration); }
    private double stockDiameter = 100;
    private double stockLength = 150;
    private double voxelSize = 1;
    private double simulationVoxelSize = 1;
    private AdaptiveResolution simulationAdaptiveResolution = AdaptiveResolution.FINE;
    private boolean overlayEnabled = true;
    private UiTheme uiTheme = UiTheme.DEFAULT;
    private RenderingEngine renderingEngine = RenderingEngine.DEFAULT;
    private SimulationEngine simulationEngine = SimulationEngine.UNIFORM;
    private SimulationAlgorithm simulationAlgorithm = SimulationAlgorithm.REFERENCE;
    /**
     * Shared by every notifying setter. Listeners are keyed by property name strings such as
     * "simulationEngine", which must match the names passed to firePropertyChange exactly.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private TimelineViewMode timelineViewMode = TimelineViewMode.FULL_RANGE;
    private boolean stlWireframeEnabled = true;
    private boolean stlTriangleEdgesEnabled = false;
    private boolean preserveViewOnProcessComplete = true;
    public RenderingEngine getRenderingEngine() { return renderingEngine; }
    public UiTheme getUiTheme() { return uiTheme; }
    /**
     * Null-checked but fires no change event, unlike the simulation setters.
     */
    public void setUiTheme(UiTheme theme) { uiTheme = Objects.requireNonNull(theme, "theme"); }
    public SimulationEngine getSimulationEngine() { return simulationEngine; }
    public void setSimulationEngine(SimulationEngine engine) { var previous = simulationEngine; simulationEngine = Objects.requireNonNull(engine, "engine"); changes.firePropertyChange("simulationEngine", previous, engine); }
    public SimulationAlgorithm getSimulationAlgorithm() { return simulationAlgorithm; }
    public void setSimulationAlgorithm(SimulationAlgorithm algorithm) { var previous = simulationAlgorithm; simulationAlgorithm = Objects.requireNonNull(algorithm, "algorithm"); changes.firePropertyChange("simulationAlgorithm", previous, algorithm); }
    /**
     * Listeners are registered per property name, so one added under one name is never called for
     * other properties and must be removed with the same name and instance.
     */
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) { changes.removePropertyChangeListener(property, listener); }
    public void addPropertyChangeListener(String property, PropertyChangeListener l) { changes.addPropertyChangeListener(property, l); }

    /** Persist the effective rendering choice, including a startup software-rendering session. */
    public void setRenderingEngine(RenderingEngine renderingEngine) {
        // Stores the value without firing an event, so no listener learns of this change.
        this.renderingEngine = Objects.requireNonNull(renderingEngine, "renderingEngine");
    }
    
    
    
    public double getStockDiameter() {
        return stockDiameter;
    }

    /**
     * No range check is applied to the stock dimensions; values are stored as given.
     */
    public void setStockDiameter(double stockDiameter) {
        this.stockDiameter = stockDiameter;
    }

    public double getStockLength() {
        return stockLength;
    }

    public void setStockLength(double stockLength) {
        this.stockLength = stockLength;
    }

    public double getSimulationVoxelSize() { return simulationVoxelSize; }
    public AdaptiveResolution getSimulationAdaptiveResolution() { return simulationAdaptiveResolution; }
    public void setSimulationAdaptiveResolution(AdaptiveResolution resolution) { var previous = simulationAdaptiveResolution; simulationAdaptiveResolution = Objects.requireNonNull(resolution, "resolution"); changes.firePropertyChange("simulationAdaptiveResolution", previous, resolution); }
    /**
     * Validates before touching state: NaN, infinities and anything below 0.1 throw. For example
     * 0.05 is rejected, while 0.1 is accepted and fires simulationVoxelSize. This is a different
     * field from voxelSize, whose setter checks nothing.
     */
    public void setSimulationVoxelSize(double voxelSize) { if (!Double.isFinite(voxelSize) || voxelSize < 0.1) throw new IllegalArgumentException("Uniform simulation voxel size must be at least 0.1 mm"); var previous=simulationVoxelSize; simulationVoxelSize=voxelSize; changes.firePropertyChange("simulationVoxelSize", previous, voxelSize); }

    public double getVoxelSize() {
        return voxelSize;
    }

    public void setVoxelSize(double voxelSize) {
        this.voxelSize = voxelSize;
    }

    public double getCuttingSpeed() {
        return cuttingSpeed;
    }

    public void setCuttingSpeed(double cuttingSpeed) {
        this.cuttingSpeed = cuttingSpeed;
    }

    public double getLiftUpSpeed() {
        return liftUpSpeed;
    }

    public void setLiftUpSpeed(double liftUpSpeed) {
        this.liftUpSpeed = liftUpSpeed;
    }

    public double getLiftDownSpeed() {
        return liftDownSpeed;
    }

    public void setLiftDownSpeed(double liftDownSpeed) {
        this.liftDownSpeed = liftDownSpeed;
    }

    public double getSafeMoveSpeed() {
        return safeMoveSpeed;
    }

    public void setSafeMoveSpeed(double safeMoveSpeed) {
        this.safeMoveSpeed = safeMoveSpeed;
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    public void setOverlayEnabled(boolean overlayEnabled) {
        this.overlayEnabled = overlayEnabled;
    }

    public TimelineViewMode getTimelineViewMode() {
        return timelineViewMode;
    }

    public void setTimelineViewMode(TimelineViewMode timelineViewMode) {
        // Null is mapped to FULL_RANGE, so the getter never returns null.
        this.timelineViewMode = timelineViewMode == null ? TimelineViewMode.FULL_RANGE : timelineViewMode;
    }

    public boolean isStlWireframeEnabled() {
        return stlWireframeEnabled;
    }

    public void setStlWireframeEnabled(boolean stlWireframeEnabled) {
        this.stlWireframeEnabled = stlWireframeEnabled;
    }

    public boolean isStlTriangleEdgesEnabled() {
        return stlTriangleEdgesEnabled;
    }

    public void setStlTriangleEdgesEnabled(boolean stlTriangleEdgesEnabled) {
        this.stlTriangleEdgesEnabled = stlTriangleEdgesEnabled;
    }

    public boolean isPreserveViewOnProcessComplete() {
        return preserveViewOnProcessComplete;
    }

    public void setPreserveViewOnProcessComplete(boolean preserveViewOnProcessComplete) {
        this.preserveViewOnProcessComplete = preserveViewOnProcessComplete;
    }


    public String getLastBitLabel() {
        return lastBitLabel;
    }

    /** Strategy cache preference. */
    private boolean strategyCacheEnabled = true;
    public boolean isStrategyCacheEnabled() { return strategyCacheEnabled; }
    /**
     * Booleans are boxed for the event, and equal old and new values fire nothing, so calling this
     * with true twice notifies at most once.
     */
    public void setStrategyCacheEnabled(boolean enabled) { var previous = strategyCacheEnabled; strategyCacheEnabled = enabled; changes.firePropertyChange("strategyCacheEnabled", previous, enabled); }

    /**
     * Unlike the directory setters below, null is stored here unchanged.
     */
    public void setLastBitLabel(String lastBitLabel) {
        this.lastBitLabel = lastBitLabel;
    }

    public String getPreferredProjectSaveDir() {
        return preferredProjectSaveDir;
    }

    public void setPreferredProjectSaveDir(String preferredProjectSaveDir) {
        // Null becomes the empty string, which the field comment treats as no stored directory, so
        // these getters never return null.
        this.preferredProjectSaveDir = preferredProjectSaveDir == null ? "" : preferredProjectSaveDir;
    }

    public String getPreferredStlOpenDir() {
        return preferredStlOpenDir;
    }

    public void setPreferredStlOpenDir(String preferredStlOpenDir) {
        this.preferredStlOpenDir = preferredStlOpenDir == null ? "" : preferredStlOpenDir;
    }

    public String getPreferredGcodeSaveDir() {
        return preferredGcodeSaveDir;
    }

    public void setPreferredGcodeSaveDir(String preferredGcodeSaveDir) {
        this.preferredGcodeSaveDir = preferredGcodeSaveDir == null ? "" : preferredGcodeSaveDir;
    }

    private String lastBitLabel = "";
    /** Remembered directories for the Open/Save pickers; empty means none stored. */
    private String preferredProjectSaveDir = "";
    private String preferredStlOpenDir = "";
    private String preferredGcodeSaveDir = "";
    /**
     * Three strings that start empty and are written together by the three-argument setter below,
     * each passed through clean.
     */
    private String snapmakerHost = "", snapmakerName = "", snapmakerToken = "";
    public String getSnapmakerHost() { return snapmakerHost; }
    public String getSnapmakerName() { return snapmakerName; }
    public String getSnapmakerToken() { return snapmakerToken; }
    /**
     * Example: " a\nb " is stored as "ab", because line breaks are removed anywhere in the string,
     * not only at the ends.
     */
    public void setSnapmaker(String host,String name,String token) { snapmakerHost=clean(host); snapmakerName=clean(name); snapmakerToken=clean(token); }
    /** Strips line breaks and surrounding whitespace; null becomes empty. */
    private static String clean(String value) { return value == null ? "" : value.replaceAll("[\\r\\n]","").trim(); }
    /** Persisted Processing Setup window bounds; negative values mean not stored yet. */
    private int processingWindowX = -1;
    private int processingWindowY = -1;
    private int processingWindowWidth = -1;
    private int processingWindowHeight = -1;
    /** Persisted main-editor bounds; negative values mean not stored yet. */
    private int mainWindowX = -1;
    private int mainWindowY = -1;
    private int mainWindowWidth = -1;
    private int mainWindowHeight = -1;

    public int getProcessingWindowX() { return processingWindowX; }
    public int getProcessingWindowY() { return processingWindowY; }
    public int getProcessingWindowWidth() { return processingWindowWidth; }
    public int getProcessingWindowHeight() { return processingWindowHeight; }
    /**
     * Stores all four values as given without checks, so passing -1 puts the window back into the
     * not-stored state.
     */
    public void setProcessingWindowBounds(int x, int y, int width, int height) {
        processingWindowX = x; processingWindowY = y; processingWindowWidth = width; processingWindowHeight = height;
    }
    public int getMainWindowX() { return mainWindowX; }
    public int getMainWindowY() { return mainWindowY; }
    public int getMainWindowWidth() { return mainWindowWidth; }
    public int getMainWindowHeight() { return mainWindowHeight; }
    /**
     * Same rule as the processing window: no checks, and -1 means not stored.
     */
    public void setMainWindowBounds(int x, int y, int width, int height) { mainWindowX=x; mainWindowY=y; mainWindowWidth=width; mainWindowHeight=height; }

    /** Recently opened project files. */
    private final List<String> recentProjects = new ArrayList<>();
    /** The last project file path; empty when none. */
    private String lastProjectPath = "";
    public String getLastProjectPath() { return lastProjectPath; }
    /**
     * Null is stored as the empty string, matching the none-stored convention.
     */
    public void setLastProjectPath(String path) { lastProjectPath = path == null ? "" : path; }
    private final List<BitSetting> bits = new ArrayList<>();

    public List<String> getRecentProjects() {
        // Returns a read-only view over the live list, so a view obtained earlier shows the
        // entries from any later setRecentProjects call.
        return Collections.unmodifiableList(recentProjects);
    }

    public void setRecentProjects(List<String> entries) {
        // Clearing comes first, so null leaves the list empty. Entries are copied, so later
        // changes to the caller's list have no effect here. Passing the view from
        // getRecentProjects keeps its entries, because they are copied before the list is cleared.
        if (entries != null) entries = new ArrayList<>(entries);
        recentProjects.clear();
        if (entries != null) {
            recentProjects.addAll(entries);
        }
    }


    /**
     * Speed fields start at the DEFAULT_ constants above, and their setters store any value
     * unchecked.
     */
    private double cuttingSpeed = DEFAULT_CUTTING_SPEED;
    private double liftUpSpeed = DEFAULT_LIFT_UP_SPEED;
    private double liftDownSpeed = DEFAULT_LIFT_DOWN_SPEED;
    private double safeMoveSpeed = DEFAULT_SAFE_MOVE_SPEED;

    private ProcessStockMode processStockMode = ProcessStockMode.ADAPTIVE;
    public ProcessStockMode getProcessStockMode() { return processStockMode; }
    /**
     * Null is rejected, so the mode always stays a real constant, ADAPTIVE by default.
     */
    public void setProcessStockMode(ProcessStockMode mode) { processStockMode = Objects.requireNonNull(mode, "mode"); }
    private int processStockSubdivisions = 2;
    public int getProcessStockSubdivisions() { return processStockSubdivisions; }
    /**
     * Accepts 0 through 4 inclusive and throws otherwise, for example on 5 or -1, leaving the
     * previous depth (2 by default) in place.
     */
    public void setProcessStockSubdivisions(int depth) { if (depth < 0 || depth > 4) throw new IllegalArgumentException("Process subdivisions must be between 0 and 4"); processStockSubdivisions = depth; }

    /** Process worker count: 0, 1, 2 or 4. */
    public static final int DEFAULT_PROCESS_WORKERS = 4;
    private int processWorkers = DEFAULT_PROCESS_WORKERS;
    public int getProcessWorkers() { return processWorkers; }
    public void setProcessWorkers(int count) {
        // Only the four listed counts pass, so 3 throws even though it lies between valid values.
        if (count != 0 && count != 1 && count != 2 && count != 4) {
            throw new IllegalArgumentException("Process workers must be 0, 1, 2 or 4");
        }
        processWorkers = count;
    }

    public List<BitSetting> getBits() {
        return Collections.unmodifiableList(bits);
    }

    /**
     * Same replace-all pattern as the recent projects: cleared first, null leaves the list empty,
     * and the list is exposed only through a read-only view.
     */
    public void setBits(List<BitSetting> newBits) {
        if (newBits != null) newBits = new ArrayList<>(newBits);
        bits.clear();
        if (newBits != null) {
            bits.addAll(newBits);
        }
    }
}
