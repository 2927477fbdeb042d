/*
 * Defines the contract for a Swing viewport that displays an STL model, stock definitions,
 * fixtures, toolpaths and voxel simulation results. Callers push content and display options in
 * through setters. They read state back through getViewportState, getScene, getNavigation and
 * frameForInspection, and get the widget to place in a layout from component().
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.voxels.BitGeometry;

import java.awt.Color;
import java.util.List;

import javax.swing.JComponent;

public interface CncViewport {
    JComponent component();

    ViewportScene getScene();

    ViewportNavigation getNavigation();

    void repaint();

    SceneFrame frameForInspection();

    void setStlModel(StlModel model);

    void setStlModelNoFit(StlModel model);

    void setStlTransformSettings(StlTransformSettings settings);

    void setStlTransformSettingsNoFit(StlTransformSettings settings);

    void setStockDefinition(StockDefinition stock);

    void setStockDefinitionNoFit(StockDefinition stock);

    void setStockDefinitionColor(Color color);

    void setSecondaryStockDefinition(StockDefinition stock);

    void setSecondaryStockDefinitionColor(Color color);

    void setShowFixtures(boolean visible);

    void setFixtureSettings(FixtureSettings settings);

    void setToolpath(ToolpathData toolpath);

    void setToolpaths(List<ToolpathData> paths);

    void setToolpathBitGeometries(List<BitGeometry> geometries);

    void setShowTool(boolean visible);

    void setHighlightedSegment(int pathIdx, int segIdx);

    DisplayedSegment getDisplayedTipSegment();

    void setToolpathsNoFit(List<ToolpathData> paths);

    void setVoxelRenderData(VoxelRenderData renderData);

    void setVoxelRenderDataNoFit(VoxelRenderData renderData);

    void setSimulationRenderOptions(SimulationRenderOptions options);

    void setRemainingStockColorScale(RemainingStockColorScale scale);

    void setShowToolpath(boolean visible);

    void setShowVoxels(boolean visible);

    void setTimelineMode(boolean enabled);

    void setTimelineProgress(double progress);

    void setTimelineStart(double start);

    void setShowModel(boolean visible);

    void setShowViewOverlay(boolean visible);

    ViewportState getViewportState();

    default void setResultWarning(String message) {
        // A null message is stored as an empty string, so all three receivers get a non-null
        // value.
        String warning = message == null ? "" : message;
        getViewportState().setResultWarning(warning);
        // The same text goes to the viewport state, to a client property and to the accessible
        // description, and then a repaint is requested.
        component().putClientProperty("ui.resultWarning", warning);
        component().getAccessibleContext().setAccessibleDescription(warning);
        repaint();
    }

    void resetView();

    void fitViewToContent();

    /**
     * Pairs a toolpath index with a segment index; the get-prefixed methods return the same values
     * as the record accessors.
     */
    record DisplayedSegment(int toolpathIndex, int segmentIndex) {
        public int getToolpathIndex() { return toolpathIndex; }
        public int getSegmentIndex() { return segmentIndex; }
    }
}
