/*
 * Base viewport panel that stores scene inputs in a ViewportScene, display toggles in a
 * ViewportState, and hands view resets to ViewportNavigation. Most setters come in pairs: the
 * plain form calls fitViewToContent after storing the value, and the NoFit form only repaints, so
 * callers choose whether the camera moves. Subclasses render from the shared scene, and
 * frameForInspection builds a SceneFrame from the same scene, state and current size.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.voxels.BitGeometry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Shared viewport scene forwarding and navigation. */
public abstract class AbstractCncViewport extends JPanel implements CncViewport {
  /**
   * Setters write this scene's fields directly; subclasses read it when painting.
   */
  protected final ViewportScene scene = new ViewportScene();
  protected final ViewportState viewportState;
  private final ViewportNavigation navigation;
  /**
   * A single builder is reused for every inspection request on this viewport.
   */
  protected final SceneFrameBuilder inspectionBuilder = new SceneFrameBuilder();

  @Override
  public SceneFrame frameForInspection() {
    // Uses the component's current size, which is 0×0 before the panel has been laid out.
    return inspectionBuilder.prepare(scene, viewportState, getWidth(), getHeight());
  }

  /**
   * state must not be null. Navigation is created last, passing this, after focus and the
   * preferred size are set.
   */
  protected AbstractCncViewport(ViewportState state) {
    this.viewportState = Objects.requireNonNull(state, "state");
    setFocusable(true);
    setDoubleBuffered(true);
    setPreferredSize(new Dimension(800, 800));
    navigation = new ViewportNavigation(this);
  }

  /**
   * Always null, so this panel shows no tooltips whatever text is set on it.
   */
  @Override
  public String getToolTipText(MouseEvent event) {
    return null;
  }

  @Override
  public JComponent component() {
    return this;
  }

  @Override
  public ViewportScene getScene() {
    return scene;
  }

  @Override
  public ViewportNavigation getNavigation() {
    return navigation;
  }

  @Override
  public DisplayedSegment getDisplayedTipSegment() {
    return scene.getDisplayedTipSegment();
  }

  @Override
  public void setStlModel(StlModel stlModel) {
    // The STL tail offset is recomputed whenever the model or its transform settings change.
    scene.stlModel = stlModel;
    scene.recalculateStlTailOffset();
    fitViewToContent();
  }

  @Override
  public void setStlModelNoFit(StlModel stlModel) {
    scene.stlModel = stlModel;
    scene.recalculateStlTailOffset();
    repaint();
  }

  @Override
  public void setStlTransformSettings(StlTransformSettings settings) {
    setStlTransformSettingsNoFit(settings);
    fitViewToContent();
  }

  @Override
  public void setStlTransformSettingsNoFit(StlTransformSettings settings) {
    // null becomes a default StlTransformSettings; otherwise the scene stores settings.copy(), not
    // the caller's instance.
    scene.stlTransformSettings = settings == null ? new StlTransformSettings() : settings.copy();
    scene.recalculateStlTailOffset();
    repaint();
  }

  @Override
  public void setStockDefinition(StockDefinition stockDefinition) {
    // Delegates to the NoFit form and then refits, instead of repainting twice.
    setStockDefinitionNoFit(stockDefinition);
    fitViewToContent();
  }

  @Override
  public void setStockDefinitionNoFit(StockDefinition stockDefinition) {
    scene.stockDefinition = stockDefinition;
    repaint();
  }

  @Override
  public void setStockDefinitionColor(Color stockColor) {
    // A null color keeps the previous color, but a repaint still happens.
    if (stockColor != null) {
      scene.stockColor = stockColor;
    }
    repaint();
  }

  /**
   * Unlike the primary stock, the secondary stock has no NoFit form, so setting it always refits
   * the view.
   */
  @Override
  public void setSecondaryStockDefinition(StockDefinition stockDefinition) {
    scene.secondaryStockDefinition = stockDefinition;
    fitViewToContent();
  }

  @Override
  public void setSecondaryStockDefinitionColor(Color stockColor) {
    if (stockColor != null) {
      scene.secondaryStockColor = stockColor;
    }
    repaint();
  }

  @Override
  public void setShowFixtures(boolean showFixtures) {
    scene.showFixtures = showFixtures;
    repaint();
  }

  @Override
  public void setFixtureSettings(FixtureSettings fixtureSettings) {
    viewportState.setFixtureSettings(fixtureSettings);
    repaint();
  }

  @Override
  public void setToolpath(ToolpathData toolpath) {
    // A single toolpath goes through setToolpaths, so null clears the list and refits like any
    // other change.
    if (toolpath == null) {
      setToolpaths(Collections.emptyList());
    } else {
      setToolpaths(Collections.singletonList(toolpath));
    }
  }

  @Override
  public void setToolpaths(List<ToolpathData> toolpaths) {
    if (toolpaths == null) {
      scene.toolpaths = Collections.emptyList();
    } else {
      // The list is copied into a new ArrayList, so later changes to the caller's list do not
      // reach the scene. Per-toolpath visibility is reset to null whenever the toolpaths are
      // replaced.
      scene.toolpaths = new ArrayList<>(toolpaths);
    }
    scene.setToolpathVisibility(null);
    fitViewToContent();
  }

  @Override
  public void setToolpathBitGeometries(List<BitGeometry> toolpathBitGeometries) {
    if (toolpathBitGeometries == null) {
      scene.toolpathBitGeometries = Collections.emptyList();
    } else {
      scene.toolpathBitGeometries = new ArrayList<>(toolpathBitGeometries);
    }
    repaint();
  }

  @Override
  public void setShowTool(boolean showTool) {
    scene.showTool = showTool;
    repaint();
  }

  @Override
  public void setHighlightedSegment(int toolpathIndex, int segmentIndex) {
    scene.highlightToolpathIndex = toolpathIndex;
    scene.highlightSegmentIndex = segmentIndex;
    repaint();
  }

  @Override
  public void setToolpathsNoFit(List<ToolpathData> toolpaths) {
    scene.toolpaths = toolpaths == null ? Collections.emptyList() : new ArrayList<>(toolpaths);
    scene.setToolpathVisibility(null);
    repaint();
  }

  @Override
  public void setVoxelRenderData(VoxelRenderData voxelData) {
    scene.voxelData = voxelData;
    fitViewToContent();
  }

  @Override
  public void setVoxelRenderDataNoFit(VoxelRenderData voxelData) {
    scene.voxelData = voxelData;
    repaint();
  }

  @Override
  public void setSimulationRenderOptions(SimulationRenderOptions options) {
    // A null options value becomes a default instance, so the scene never holds null here.
    scene.simulationRenderOptions = options == null ? new SimulationRenderOptions() : options;
    repaint();
  }

  @Override
  public void setRemainingStockColorScale(RemainingStockColorScale colorScale) {
    scene.remainingStockColorScale = colorScale;
    repaint();
  }

  @Override
  public void setShowToolpath(boolean showToolpath) {
    viewportState.setShowToolpath(showToolpath);
    repaint();
  }

  @Override
  public void setShowVoxels(boolean showVoxels) {
    viewportState.setShowVoxels(showVoxels);
    repaint();
  }

  @Override
  public void setTimelineMode(boolean enabled) {
    scene.timelineMode = enabled;
    repaint();
  }

  @Override
  public void setTimelineProgress(double progress) {
    // Clamped to the 0–1 range: 1.3 becomes 1.0 and -0.2 becomes 0.0. setTimelineStart clamps the
    // same way.
    scene.timelineProgress = Math.max(0.0, Math.min(1.0, progress));
    repaint();
  }

  @Override
  public void setTimelineStart(double start) {
    scene.timelineStart = Math.max(0.0, Math.min(1.0, start));
    repaint();
  }

  @Override
  public void setShowModel(boolean showModel) {
    viewportState.setShowModel(showModel);
    repaint();
  }

  @Override
  public void setShowViewOverlay(boolean showViewOverlay) {
    scene.showViewOverlay = showViewOverlay;
    repaint();
  }

  @Override
  public ViewportState getViewportState() {
    return viewportState;
  }

  @Override
  public void resetView() {
    navigation.resetView();
  }

  /**
   * Fitting to content does exactly what resetView does; both call navigation.resetView().
   */
  @Override
  public void fitViewToContent() {
    navigation.resetView();
  }
}
