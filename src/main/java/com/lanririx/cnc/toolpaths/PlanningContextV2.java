/*
 * Bundles the inputs that one planning pass needs and hands them out unchanged through getters.
 * The constructor stores each argument as given, with two exceptions: null fixture settings become
 * an empty set, and every context creates its own SegmentLineageTrace, so all strategies holding
 * the same context record lineage into one trace. getOrBuildHeightMap is the single path for
 * obtaining height maps. It goes through the shared cache when one was supplied and otherwise
 * builds a new map on every call.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.geom.HeightMap;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.VoxelProjection;

/**
 * Bundles the inputs shared by planning strategies (model, tool, stock, fixtures,
 * height map cache and related state).
 */
public class PlanningContextV2 {
    private final StlModel stl;
    private final BitSetting tool;
    private final StrategySlotConfig config;
    private final RestMachiningState restState;
    private final StockDefinition stock;
    private final StlTransformSettings transformSettings;
    private final VoxelProjection.Projection projection;
    private final HeightMapCacheV2 heightMapCache;
    private final ToolPosition startSafePos;
    private final IndexedHeightMapState indexedHeightMapState;
    private final FixtureSettings fixtureSettings;
    private final double safeClearanceZ;
    private final SegmentLineageTrace segmentLineageTrace;

    public PlanningContextV2(StlModel stl,
            BitSetting tool,
            StrategySlotConfig config,
            RestMachiningState restState,
            StockDefinition stock,
            StlTransformSettings transformSettings,
            VoxelProjection.Projection projection,
            HeightMapCacheV2 heightMapCache,
            ToolPosition startSafePos,
            IndexedHeightMapState indexedHeightMapState,
            FixtureSettings fixtureSettings,
            double safeClearanceZ) {
        this.stl = stl;
        this.tool = tool;
        this.config = config;
        this.restState = restState;
        this.stock = stock;
        this.transformSettings = transformSettings;
        this.projection = projection;
        this.heightMapCache = heightMapCache;
        this.startSafePos = startSafePos;
        this.indexedHeightMapState = indexedHeightMapState;
        // Null is replaced here so getFixtureSettings never returns null and callers can read
        // fixtures without a null check.
        this.fixtureSettings = fixtureSettings == null ? FixtureSettings.empty() : fixtureSettings;
        this.safeClearanceZ = safeClearanceZ;
        // The trace is created here rather than passed in, so it lives exactly as long as this
        // context and is not shared with other contexts.
        this.segmentLineageTrace = new SegmentLineageTrace();
    }

    public StlModel getStl() {
        return stl;
    }

    public BitSetting getTool() {
        return tool;
    }

    public StrategySlotConfig getConfig() {
        return config;
    }

    public RestMachiningState getRestState() {
        return restState;
    }

    public StockDefinition getStock() {
        return stock;
    }

    public StlTransformSettings getTransformSettings() {
        return transformSettings;
    }

    public VoxelProjection.Projection getProjection() {
        return projection;
    }

    public HeightMapCacheV2 getHeightMapCache() {
        return heightMapCache;
    }

    public ToolPosition getStartSafePos() {
        return startSafePos;
    }

    public IndexedHeightMapState getIndexedHeightMapState() {
        return indexedHeightMapState;
    }

    public FixtureSettings getFixtureSettings() {
        return fixtureSettings;
    }

    public double getSafeClearanceZ() {
        return safeClearanceZ;
    }

    public SegmentLineageTrace getSegmentLineageTrace() {
        return segmentLineageTrace;
    }

    /**
     * With no cache, the builder runs on every call, even for a key that was built before. With a
     * cache, the cache's getOrBuild decides whether the builder runs for that key.
     */
    public HeightMap getOrBuildHeightMap(String key, HeightMapCacheV2.Builder builder) {
        if (heightMapCache == null) {
            return builder.build();
        }
        return heightMapCache.getOrBuild(key, builder);
    }
}
