/*
 * Holds everything the viewport draws (STL model, toolpaths, voxel data, stock outlines,
 * orientation guide, timeline and cursor state) in package-visible fields that other classes in
 * the package set directly, and derives the displayed tool tip and the view framing from them.
 * getDisplayedTipSegment picks a segment from either the highlight cursor or the timeline
 * progress, and getDisplayedToolGeometry uses that segment to look up the matching bit geometry.
 * computeCenter and computeScale combine boxes from voxels, the transformed STL, contributing
 * toolpaths, both stocks and the guide, while computeMinBounds and computeMaxBounds take only the
 * first available source. Every STL bounds computation reads the cached stlTailOffsetY, which is
 * refreshed only by recalculateStlTailOffset.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.voxels.BitGeometry;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ViewportScene {

    /** Measurement overlay (null if none). */
    MeasurementOverlay measurementOverlay;
    /** Whether a distance measurement is in progress. */
    boolean measuringDistance;


    /** The loaded STL model (null if no STL loaded). */
    StlModel stlModel;

    public MeasurementOverlay getMeasurementOverlay() {
        return measurementOverlay;
    }

    /** The loaded toolpaths. */
    List<ToolpathData> toolpaths = new ArrayList<>();
    /**
     * Optional per-toolpath visibility override: when null, each toolpath's own isVisible()
     * decides. setToolpathVisibility stores it as an immutable copy.
     */
    private List<Boolean> toolpathVisibility;

    boolean colorToolpathsByStrategy;

    /** Optional per-toolpath bit geometry snapshots aligned with {@link #toolpaths}. */
    List<BitGeometry> toolpathBitGeometries = Collections.emptyList();

    /** Voxel render data (null if not available). */
    VoxelRenderData voxelData;

    /** STL alignment transform settings. */
    StlTransformSettings stlTransformSettings = new StlTransformSettings();
    /**
     * Y shift passed to StlAlignmentUtil.transformBounds by every STL bounds computation. It
     * changes only in recalculateStlTailOffset, so it stays at its old value if stlModel or
     * stlTransformSettings are replaced without that call.
     */
    double stlTailOffsetY = 0.0;

    /**
     * The bounds code boxes a stock as ±radius in X and Z and 0..length in Y; see
     * mergeStockBounds.
     */
    StockDefinition stockDefinition;
    StockDefinition secondaryStockDefinition;
    Color stockColor = new Color(0.9f, 0.7f, 0.2f, 0.4f); // Default yellowish transparent
    Color secondaryStockColor = new Color(0.6f, 0.6f, 0.6f, 0.35f); // Default neutral transparent

    /** Whether fixtures are shown. */
    boolean showFixtures = false;

    /** Optional orientation guide; extends the fit bounds when present. */
    ModelOrientationGuide orientationGuide;

    /** Timeline rendering mode. */
    boolean timelineMode = false;
    /**
     * Fraction of the whole timeline. Every reader clamps it to 0..1, so out-of-range values act
     * as the nearest end.
     */
    double timelineProgress = 1.0;
    /**
     * Lower end of the timeline window. In the length-based mapping, a progress below it is raised
     * to it.
     */
    double timelineStart = 0.0;

    /** View overlay toggle. */
    boolean showViewOverlay = false;

    boolean showTool = true;

    SimulationRenderOptions simulationRenderOptions = new SimulationRenderOptions();

    /** Remaining-stock colour scale (null if none). */
    RemainingStockColorScale remainingStockColorScale;

    /** Tool-position cursor used outside timeline mode: {@code highlightToolpathIndex} is a
     *  0-based toolpath index and {@code highlightSegmentIndex} a 0-based segment within that
     *  toolpath; a segment index outside the toolpath means no cursor. */
    int highlightToolpathIndex = 0;
    /**
     * Starts at -1, so no cursor is shown until a segment index is set.
     */
    int highlightSegmentIndex = -1;

    /**
     * Either mode switches the timeline to a mapping by global segment count and lets hidden,
     * non-empty toolpaths count toward the fitted bounds.
     */
    boolean sectionMode;
    boolean analysisMode;
    CenteredTimeline centeredTimeline;
    int analysisSelection = -1;
    int analysisHover = -1;
    SectionViewData sectionData;
    SectionPreview sectionPreview;

    /** Tolerance coupling continuous timeline fractions to discrete progress/segment steps. */
    static final double TIMELINE_EPS = 1.0e-9;


    /**
     * Gets the currently loaded STL model.
     *
     * @return The STL model, or null if none is loaded
     */
    public StlModel getStlModel() {
        return stlModel;
    }

    /**
     * Gets a defensive snapshot of the currently loaded toolpath history.
     *
     * @return Unmodifiable toolpath history
     */
    public List<ToolpathData> getToolpaths() {
        return Collections.unmodifiableList(toolpaths);
    }

    /**
     * A non-null list must have exactly one entry per current toolpath, otherwise
     * IllegalArgumentException is thrown; null removes the override. List.copyOf rejects null
     * elements and detaches the stored list from the caller's.
     */
    public void setToolpathVisibility(List<Boolean> visible) {
        if (visible != null && visible.size() != toolpaths.size()) {
            throw new IllegalArgumentException("Visibility must match the complete path list");
        }
        this.toolpathVisibility = visible == null ? null : List.copyOf(visible);
    }

    /**
     * Indices out of range and null entries are never visible. With an override, an index past its
     * end (possible if toolpaths grew after it was set) reads as hidden.
     */
    public boolean isToolpathVisible(int index) {
        if (index < 0 || index >= toolpaths.size() || toolpaths.get(index) == null) {
            return false;
        }
        return toolpathVisibility == null
                ? toolpaths.get(index).isVisible()
                : index < toolpathVisibility.size() && toolpathVisibility.get(index);
    }

    /**
     * Empty toolpaths never count. In analysis or section mode every non-empty toolpath counts;
     * otherwise only those whose own isVisible() is true, because the visibility override is not
     * consulted here.
     */
    private boolean contributesToBounds(ToolpathData toolpath) {
        return toolpath != null && !toolpath.isEmpty()
                && (analysisMode || sectionMode || toolpath.isVisible());
    }

    /**
     * Gets the per-toolpath bit geometry snapshots.
     *
     * @return Unmodifiable bit geometry list
     */
    public List<BitGeometry> getToolpathBitGeometries() {
        return Collections.unmodifiableList(toolpathBitGeometries);
    }

    public VoxelRenderData getVoxelData() {
        return voxelData;
    }

    /**
     * Gets the STL alignment transform settings.
     *
     * @return Transform settings for the STL model
     */
    public StlTransformSettings getStlTransformSettings() {
        return stlTransformSettings;
    }

    /**
     * Gets the Y-axis offset to align the model tail with the workspace origin.
     *
     * @return Y-offset in millimeters
     */
    public double getStlTailOffsetY() {
        return stlTailOffsetY;
    }

    /**
     * Gets the stock definition.
     *
     * @return The stock definition, or null
     */
    public StockDefinition getStockDefinition() {
        return stockDefinition;
    }

    /**
     * Gets the secondary stock outline.
     *
     * @return Secondary stock definition, or null
     */
    public StockDefinition getSecondaryStockDefinition() {
        return secondaryStockDefinition;
    }

    /**
     * Gets the color used for rendering the stock.
     *
     * @return The stock color
     */
    public Color getStockColor() {
        return stockColor;
    }

    /**
     * Gets the color used for the secondary stock outline.
     *
     * @return Secondary stock color
     */
    public Color getSecondaryStockColor() {
        return secondaryStockColor;
    }

    /**
     * Whether fixtures should be shown.
     *
     * @return true when fixture geometry may be rendered
     */
    public boolean getShowFixtures() {
        return showFixtures;
    }

    /**
     * Null clears the guide. An equal cylinder keeps the existing guide instance, so a new
     * ModelOrientationGuide is built only when the cylinder actually changes.
     */
    void setOrientationGuide(ModelOrientationGuide.Cylinder cylinder) {
        if (cylinder == null) {
            orientationGuide = null;
        } else if (orientationGuide == null || !orientationGuide.cylinder.equals(cylinder)) {
            orientationGuide = new ModelOrientationGuide(cylinder);
        }
    }

    /**
     * Gets the timeline mode state.
     *
     * @return true if the renderer is in timeline mode
     */
    public boolean getTimelineMode() {
        return timelineMode;
    }

    /**
     * Gets the timeline progress value.
     *
     * @return progress between 0.0 and 1.0
     */
    public double getTimelineProgress() {
        return timelineProgress;
    }

    /**
     * Gets the start offset for timeline windows.
     *
     * @return start value between 0.0 and 1.0
     */
    public double getTimelineStart() {
        return timelineStart;
    }

    /**
     * Whether the view overlay is shown.
     *
     * @return true if the view overlay is enabled
     */
    public boolean getShowViewOverlay() {
        return showViewOverlay;
    }

    /**
     * Whether the tool should be rendered.
     *
     * @return true if tool visualization is enabled
     */
    public boolean getShowTool() {
        return showTool;
    }

    /**
     * Gets the render options used by simulation meshing and color mapping.
     *
     * @return Active simulation render options
     */
    public SimulationRenderOptions getSimulationRenderOptions() {
        return simulationRenderOptions;
    }

    /** @return the remaining-stock colour scale, or {@code null} */
    public RemainingStockColorScale getRemainingStockColorScale() {
        return remainingStockColorScale;
    }

    /** @return 0-based toolpath index of the tool cursor */
    public int getHighlightToolpathIndex() {
        return highlightToolpathIndex;
    }

    /** @return 0-based segment index of the tool cursor within its toolpath */
    public int getHighlightSegmentIndex() {
        return highlightSegmentIndex;
    }

    /**
     * The bit geometry for the segment currently displayed as the tool tip.
     *
     * @return The active displayed bit geometry, or null
     */
    public BitGeometry getDisplayedToolGeometry() {
        CncViewport.DisplayedSegment displayed = getDisplayedTipSegment();
        // The geometry list may be shorter than toolpaths (it starts empty), so a tip on a
        // toolpath with no matching entry gives null.
        return displayed != null && displayed.toolpathIndex() < toolpathBitGeometries.size()
                ? toolpathBitGeometries.get(displayed.toolpathIndex()) : null;
    }

    /**
     * The segment currently displayed as the tool tip: the highlighted segment outside
     * timeline mode, otherwise the segment the timeline progress falls into.
     *
     * @return The active displayed tool segment, or null
     */
    public CncViewport.DisplayedSegment getDisplayedTipSegment() {
        if (toolpaths == null || toolpaths.isEmpty()) {
            return null;
        }
        // Outside timeline mode the highlight cursor is returned unchanged, provided it names an
        // existing non-empty toolpath and a segment inside it.
        if (!timelineMode) {
            if (highlightToolpathIndex < 0 || highlightToolpathIndex >= toolpaths.size()) {
                return null;
            }
            ToolpathData toolpath = toolpaths.get(highlightToolpathIndex);
            if (toolpath == null || toolpath.isEmpty()) {
                return null;
            }
            int segmentCount = toolpath.getSegmentCount();
            return highlightSegmentIndex >= 0 && highlightSegmentIndex < segmentCount
                    ? new CncViewport.DisplayedSegment(highlightToolpathIndex, highlightSegmentIndex) : null;
        }
        if (sectionMode || analysisMode) {
            // Section and analysis layers map progress onto the global segment count.
            int totalSegments = toolpaths.stream().mapToInt(ToolpathData::getSegmentCount).sum();
            // The cursor counts segments from the start of the first toolpath: progress 0.5 over
            // 10 segments in total gives 5.0. This branch ignores visibility and timelineStart.
            double cursor = Math.max(0.0, Math.min(1.0, timelineProgress)) * totalSegments;
            // Snapping values within TIMELINE_EPS of an integer keeps rounding noise from pushing
            // a cursor that sits exactly on a segment boundary into the next segment through ceil.
            if (Math.abs(cursor - Math.rint(cursor)) <= TIMELINE_EPS) {
                cursor = Math.rint(cursor);
            }
            int offset = 0;
            for (int toolpathIndex = 0; toolpathIndex < toolpaths.size(); toolpathIndex++) {
                int segmentCount = toolpaths.get(toolpathIndex).getSegmentCount();
                // A toolpath owns the cursor if the cursor is at or before its last segment end.
                // Example with toolpaths of 4 and 6 segments and cursor 5.0: the first is skipped
                // (5 > 4), then offset 4 gives ceil(1) - 1 = 0, the first segment of toolpath 1.
                // Cursor 0 gives -1, which the clamp raises to 0.
                if (segmentCount > 0
                        && cursor <= offset + segmentCount + TIMELINE_EPS) {
                    int segmentIndex = Math.max(0, Math.min(segmentCount - 1,
                            (int) Math.ceil(cursor - offset) - 1));
                    return new CncViewport.DisplayedSegment(toolpathIndex, segmentIndex);
                }
                offset += segmentCount;
            }
            return null; // every toolpath empty
        }
        // Otherwise progress maps onto the combined segment count, counting only non-empty toolpaths that
        // pass isToolpathVisible, so the override applies here.
        List<Integer> visibleToolpathIndexes = new ArrayList<>();
        double totalSegments = 0.0;
        for (int index = 0; index < toolpaths.size(); index++) {
            ToolpathData toolpath = toolpaths.get(index);
            if (toolpath != null && !toolpath.isEmpty()
                    && isToolpathVisible(index)) {
                visibleToolpathIndexes.add(index);
                totalSegments += toolpath.getSegmentCount();
            }
        }
        // With nothing visible or a zero segment count there is no tip.
        if (visibleToolpathIndexes.isEmpty() || totalSegments <= 0.0) {
            return null;
        }
        double cursor = Math.max(0.0, Math.min(1.0, timelineProgress));
        double start = Math.max(0.0, Math.min(1.0, timelineStart));
        // The cursor never sits before the window start: start 0.3 with progress 0.1 uses 0.3.
        if (cursor < start) {
            cursor = start;
        }
        double traversedSegments = 0.0;
        for (int index : visibleToolpathIndexes) {
            ToolpathData toolpath = toolpaths.get(index);
            double pathSegments = toolpath.getSegmentCount();
            if (pathSegments <= 0.0) {
                continue;
            }
            // Each toolpath covers [startFraction, endFraction] of the combined count. With
            // counts 30 and 70 and cursor 0.5, the first covers 0..0.3 and is passed; the second
            // covers 0.3..1.0 and gets local = (0.5 - 0.3) / 0.7 ≈ 0.286.
            double startFraction = traversedSegments / totalSegments;
            double endFraction = (traversedSegments + pathSegments) / totalSegments;
            if (cursor <= endFraction + TIMELINE_EPS) {
                // A span too small to divide by resolves to the toolpath's end.
                double local = endFraction - startFraction <= 1.0e-12 ? 1.0
                        : (cursor - startFraction) / (endFraction - startFraction);
                int segmentIndex = resolveTimelineSegmentIndex(toolpath, local);
                return segmentIndex >= 0 ? new CncViewport.DisplayedSegment(index, segmentIndex) : null;
            }
            traversedSegments += pathSegments;
        }
        // This line is reached only if rounding leaves the cursor beyond every end fraction plus
        // epsilon. The tip then falls on the final segment of the last visible toolpath.
        int lastIndex = visibleToolpathIndexes.get(visibleToolpathIndexes.size() - 1);
        ToolpathData last = toolpaths.get(lastIndex);
        return new CncViewport.DisplayedSegment(lastIndex, Math.max(0, last.getSegmentCount() - 1));
    }

    /**
     * Computes the center point for rotation based on bounding boxes.
     *
     * @return Array with [centerX, centerY, centerZ] in workspace coordinates
     */
    public double[] computeCenter() {
        // The initial arrays are only scratch until some source fills them. If no source does, the
        // centre is the origin.
        boolean hasBounds = false;
        double[] minBounds = {0.0, 0.0, 0.0};
        double[] maxBounds = {1.0, 1.0, 1.0};

        if (voxelData != null) {
            double[] voxelMin = voxelData.getMinBounds();
            double[] voxelMax = voxelData.getMaxBounds();
            // Copied because the merge helpers write into these arrays in place.
            minBounds = new double[]{voxelMin[0], voxelMin[1], voxelMin[2]};
            maxBounds = new double[]{voxelMax[0], voxelMax[1], voxelMax[2]};
            hasBounds = true;
        }

        // The STL box merges with the voxel box, so when both exist the centre covers both.
        if (stlModel != null && stlModel.triangleCount() > 0) {
            double[] stlBounds = StlAlignmentUtil.transformBounds(
                    stlModel.getMinBounds(), stlModel.getMaxBounds(), stlTransformSettings, stlTailOffsetY);
            for (int i = 0; i < 3; i++) {
                minBounds[i] = hasBounds ? Math.min(minBounds[i], stlBounds[i]) : stlBounds[i];
                maxBounds[i] = hasBounds ? Math.max(maxBounds[i], stlBounds[i + 3]) : stlBounds[i + 3];
            }
            hasBounds = true;
        }

        // Order matters: the first helper that finds data while hasBounds is false overwrites the
        // arrays, and later ones only widen them.
        hasBounds = mergeToolpathBounds(minBounds, maxBounds, hasBounds);
        hasBounds = mergeStockBounds(stockDefinition, minBounds, maxBounds, hasBounds);
        hasBounds = mergeStockBounds(secondaryStockDefinition, minBounds, maxBounds, hasBounds);
        // The guide widens the arrays but does not set hasBounds, so a guide on its own still
        // yields the origin.
        if (orientationGuide != null) {
            orientationGuide.extendFitBounds(minBounds, maxBounds);
        }

        if (!hasBounds) {
            return new double[]{0.0, 0.0, 0.0};
        }
        return new double[]{
            (minBounds[0] + maxBounds[0]) / 2.0,
            (minBounds[1] + maxBounds[1]) / 2.0,
            (minBounds[2] + maxBounds[2]) / 2.0
        };
    }

    /**
     * Computes the scale factor for rendering based on viewport size.
     *
     * @param center Center point from {@link #computeCenter()}
     * @param viewportWidth Viewport width in pixels
     * @param viewportHeight Viewport height in pixels
     * @param zoom Zoom multiplier to apply
     * @return Scale factor for rendering
     */
    public double computeScale(double[] center, int viewportWidth, int viewportHeight, double zoom) {
        // Starts from a 2-unit cube around the centre so the fitted size is never zero. Every
        // source then merges with hasBounds true, so voxels and STL both widen the box and
        // nothing overwrites it.
        double[] minBounds = {center[0] - 1.0, center[1] - 1.0, center[2] - 1.0};
        double[] maxBounds = {center[0] + 1.0, center[1] + 1.0, center[2] + 1.0};

        if (voxelData != null) {
            double[] voxelMin = voxelData.getMinBounds();
            double[] voxelMax = voxelData.getMaxBounds();
            minBounds[0] = Math.min(minBounds[0], voxelMin[0]);
            minBounds[1] = Math.min(minBounds[1], voxelMin[1]);
            minBounds[2] = Math.min(minBounds[2], voxelMin[2]);
            maxBounds[0] = Math.max(maxBounds[0], voxelMax[0]);
            maxBounds[1] = Math.max(maxBounds[1], voxelMax[1]);
            maxBounds[2] = Math.max(maxBounds[2], voxelMax[2]);
        }
        if (stlModel != null && stlModel.triangleCount() > 0) {
            double[] stlBounds = StlAlignmentUtil.transformBounds(
                    stlModel.getMinBounds(), stlModel.getMaxBounds(), stlTransformSettings, stlTailOffsetY);
            minBounds[0] = Math.min(minBounds[0], stlBounds[0]);
            minBounds[1] = Math.min(minBounds[1], stlBounds[1]);
            minBounds[2] = Math.min(minBounds[2], stlBounds[2]);
            maxBounds[0] = Math.max(maxBounds[0], stlBounds[3]);
            maxBounds[1] = Math.max(maxBounds[1], stlBounds[4]);
            maxBounds[2] = Math.max(maxBounds[2], stlBounds[5]);
        }
        mergeToolpathBounds(minBounds, maxBounds, true);
        mergeStockBounds(stockDefinition, minBounds, maxBounds, true);
        mergeStockBounds(secondaryStockDefinition, minBounds, maxBounds, true);
        if (orientationGuide != null) {
            orientationGuide.extendFitBounds(minBounds, maxBounds);
        }

        double sizeX = maxBounds[0] - minBounds[0];
        double sizeY = maxBounds[1] - minBounds[1];
        double sizeZ = maxBounds[2] - minBounds[2];
        double maxDim = Math.max(sizeX, Math.max(sizeY, sizeZ));
        // The largest extent fills 80% of the smaller viewport side: a 200-unit extent in an
        // 800×600 viewport gives 0.8 * 600 / 200 = 2.4 pixels per unit before zoom.
        double baseScale = maxDim > 0 ? 0.8 * Math.min(viewportWidth, viewportHeight) / maxDim : 1.0;
        return baseScale * zoom;
    }

    /**
     * Computes the minimum bounds in workspace coordinates.
     *
     * @return Array with [minX, minY, minZ]
     */
    double[] computeMinBounds() {
        // Uses only the first available source (voxels, then the transformed STL, then
        // contributing toolpaths) and never stock or the guide. Returns null when none applies,
        // and passes the voxel array through as getMinBounds returns it.
        if (voxelData != null) {
            return voxelData.getMinBounds();
        } else if (stlModel != null && stlModel.triangleCount() > 0) {
            double[] stlBounds = StlAlignmentUtil.transformBounds(
                    stlModel.getMinBounds(), stlModel.getMaxBounds(), stlTransformSettings, stlTailOffsetY);
            return new double[]{stlBounds[0], stlBounds[1], stlBounds[2]};
        } else {
            return computeToolpathBounds(true);
        }
    }

    /**
     * Computes the maximum bounds in workspace coordinates.
     *
     * @return Array with [maxX, maxY, maxZ]
     */
    double[] computeMaxBounds() {
        // Uses the same source priority as computeMinBounds, so a min and max pair always comes
        // from one source.
        if (voxelData != null) {
            return voxelData.getMaxBounds();
        } else if (stlModel != null && stlModel.triangleCount() > 0) {
            double[] stlBounds = StlAlignmentUtil.transformBounds(
                    stlModel.getMinBounds(), stlModel.getMaxBounds(), stlTransformSettings, stlTailOffsetY);
            return new double[]{stlBounds[3], stlBounds[4], stlBounds[5]};
        } else {
            return computeToolpathBounds(false);
        }
    }

    /**
     * Widens the arrays in place by each contributing toolpath's box; if hasBounds is false, the
     * first such toolpath replaces their contents. Returns whether the arrays now hold real
     * bounds.
     */
    private boolean mergeToolpathBounds(double[] minBounds, double[] maxBounds, boolean hasBounds) {
        if (toolpaths == null) {
            return hasBounds;
        }
        for (ToolpathData toolpath : toolpaths) {
            if (!contributesToBounds(toolpath)) {
                continue;
            }
            double[] min = toolpath.getMinBounds();
            double[] max = toolpath.getMaxBounds();
            if (!hasBounds) {
                minBounds[0] = min[0];
                minBounds[1] = min[1];
                minBounds[2] = min[2];
                maxBounds[0] = max[0];
                maxBounds[1] = max[1];
                maxBounds[2] = max[2];
                hasBounds = true;
                continue;
            }
            minBounds[0] = Math.min(minBounds[0], min[0]);
            minBounds[1] = Math.min(minBounds[1], min[1]);
            minBounds[2] = Math.min(minBounds[2], min[2]);
            maxBounds[0] = Math.max(maxBounds[0], max[0]);
            maxBounds[1] = Math.max(maxBounds[1], max[1]);
            maxBounds[2] = Math.max(maxBounds[2], max[2]);
        }
        return hasBounds;
    }

    /**
     * The stock is boxed as extending along +Y from 0 to its length and ±radius in X and Z: radius
     * 10 and length 50 give min (-10, 0, -10) and max (10, 50, 10). Always returns true, because a
     * stock supplies real bounds.
     */
    private boolean mergeStockBounds(StockDefinition stock, double[] minBounds, double[] maxBounds,
            boolean hasBounds) {
        if (stock == null) {
            return hasBounds;
        }
        double[] stockMin = {-stock.getRadiusMm(), 0.0, -stock.getRadiusMm()};
        double[] stockMax = {stock.getRadiusMm(), stock.getLengthMm(), stock.getRadiusMm()};
        if (!hasBounds) {
            minBounds[0] = stockMin[0];
            minBounds[1] = stockMin[1];
            minBounds[2] = stockMin[2];
            maxBounds[0] = stockMax[0];
            maxBounds[1] = stockMax[1];
            maxBounds[2] = stockMax[2];
            return true;
        }
        minBounds[0] = Math.min(minBounds[0], stockMin[0]);
        minBounds[1] = Math.min(minBounds[1], stockMin[1]);
        minBounds[2] = Math.min(minBounds[2], stockMin[2]);
        maxBounds[0] = Math.max(maxBounds[0], stockMax[0]);
        maxBounds[1] = Math.max(maxBounds[1], stockMax[1]);
        maxBounds[2] = Math.max(maxBounds[2], stockMax[2]);
        return true;
    }

    /**
     * Builds fresh arrays so the toolpaths' own bound arrays are never written. Returns null when
     * no toolpath contributes.
     */
    private double[] computeToolpathBounds(boolean minimum) {
        if (toolpaths == null) {
            return null;
        }
        double[] minBounds = null;
        double[] maxBounds = null;
        for (ToolpathData toolpath : toolpaths) {
            if (!contributesToBounds(toolpath)) {
                continue;
            }
            double[] min = toolpath.getMinBounds();
            double[] max = toolpath.getMaxBounds();
            if (minBounds == null) {
                minBounds = new double[]{min[0], min[1], min[2]};
                maxBounds = new double[]{max[0], max[1], max[2]};
                continue;
            }
            minBounds[0] = Math.min(minBounds[0], min[0]);
            minBounds[1] = Math.min(minBounds[1], min[1]);
            minBounds[2] = Math.min(minBounds[2], min[2]);
            maxBounds[0] = Math.max(maxBounds[0], max[0]);
            maxBounds[1] = Math.max(maxBounds[1], max[1]);
            maxBounds[2] = Math.max(maxBounds[2], max[2]);
        }
        return minimum ? minBounds : maxBounds;
    }

    /**
     * Unlike the bounds code, this applies the visibility override through isToolpathVisible. Null
     * and empty entries are skipped, and the result is a new list, or the shared empty list when
     * there are no toolpaths.
     */
    List<ToolpathData> getVisibleToolpaths() {
        if (toolpaths == null || toolpaths.isEmpty()) {
            return Collections.emptyList();
        }
        List<ToolpathData> visible = new ArrayList<>();
        for (int index = 0; index < toolpaths.size(); index++) {
            ToolpathData toolpath = toolpaths.get(index);
            if (toolpath != null && isToolpathVisible(index)
                    && !toolpath.isEmpty()) {
                visible.add(toolpath);
            }
        }
        return visible;
    }

    /**
     * Walks segmentCount consecutive one-unit intervals and returns the first whose range, widened
     * by TIMELINE_EPS, contains the clamped fraction times the segment count. A shared endpoint
     * goes to the earlier interval, and a distance beyond the last interval maps to the final
     * segment.
     */
    private int resolveTimelineSegmentIndex(ToolpathData toolpath, double progressFraction) {
        if (toolpath == null || toolpath.isEmpty()) {
            return -1;
        }
        int segmentCount = toolpath.getSegmentCount();
        if (segmentCount <= 0) {
            return -1;
        }
        double clamped = Math.max(0.0, Math.min(1.0, progressFraction));
        double targetDistance = segmentCount * clamped;
        double traveled = 0.0;
        for (int index = 0; index < segmentCount; index++) {
            double segmentStart = traveled;
            double segmentEnd = traveled + 1.0;
            if (targetDistance >= segmentStart - TIMELINE_EPS && targetDistance <= segmentEnd + TIMELINE_EPS) {
                return index;
            }
            traveled = segmentEnd;
        }
        if (targetDistance >= traveled - TIMELINE_EPS) {
            return segmentCount - 1;
        }
        return 0;
    }

    /**
     * Call this after replacing stlModel or changing stlTransformSettings, because every STL
     * bounds computation reads only the cached field.
     */
    void recalculateStlTailOffset() {
        this.stlTailOffsetY = StlAlignmentUtil.computeTailOffsetY(stlModel, stlTransformSettings);
    }

}
