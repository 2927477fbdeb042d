/*
 * Draws the CNC viewport on a Swing canvas in one of two ways. In section or analysis mode it
 * shows a cached image from an AnalysisImageRenderer. A short timer tracks camera movement so that
 * renderer can deliver a lighter image while the view is moving. In every other mode it projects
 * voxels, the STL model, stock, fixtures, toolpaths, axes and a highlighted segment itself, using
 * a spin, an X/Y rotation and an orthographic projection. All layers share one center and scale
 * per paint, and the spin fields must be set by setSpin before rotate runs.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.ui.rendering.geometry.ViewportCamera;
import com.lanririx.cnc.voxels.BitGeometry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.Timer;

// CanvasViewportPanel: 2D canvas-based 3D viewport using software 3D projection
public final class CanvasViewportPanel extends AbstractCncViewport implements AutoCloseable {

    /**
     * Produces and caches the section/analysis image off the paint path and calls repaint when a
     * new image is ready. Paint code reads its image, its rendered frame, its pending state and
     * its counters.
     */
    private final AnalysisImageRenderer analysisImages = new AnalysisImageRenderer(this::repaint);
    /**
     * True while the camera is moving in analysis or section mode. It is passed to the renderer
     * with every request and cleared by cameraSettled.
     */
    private boolean interactiveCamera;
    /**
     * Single-shot timer: 150 ms after the last camera interaction it clears interactiveCamera and
     * repaints, so a full-quality image gets requested.
     */
    private final javax.swing.Timer cameraSettled = new javax.swing.Timer(
            150, event -> { interactiveCamera = false; repaint(); });

    /** Marks a camera interaction so preview mode can accept a lighter image. */
    void cameraInteraction() {
        // Outside analysis/section mode the direct drawing path does not use the flag, so it is
        // never set there.
        if (!scene.analysisMode && !scene.sectionMode) return;
        interactiveCamera = true;
        cameraSettled.setRepeats(false);
        // Restarting on every interaction pushes the settle point back, so continuous dragging
        // keeps the view interactive until input stops for 150 ms.
        cameraSettled.restart();
    }

    @Override
    public void close() {
        // Stops the timer so it cannot fire repaint after shutdown, then releases the image
        // renderer.
        cameraSettled.stop();
        analysisImages.close();
    }

    /**
     * Tells whether picking and measurement may use the displayed image. That needs a rendered
     * frame whose camera and pickable items both equal those of the current inspection frame.
     */
    boolean inspectionImageReady() {
        SceneFrame displayed = analysisImages.rendered();
        if (displayed == null) return false;
        SceneFrame current = frameForInspection();
        // A camera that has changed invalidates the cached picking data even
        // while a replacement image is still being rendered.
        return current.camera().equals(displayed.camera())
                && pickableItems(current).equals(pickableItems(displayed));
    }

    /**
     * Builds the item list used in the staleness comparison, with the item whose id is
     * "analysis-hover" removed.
     */
    private static java.util.List<SceneFrame.Item> pickableItems(SceneFrame frame) {
        // The transient hover item never makes the rendered model itself stale.
        return frame.items().stream()
                .filter(item -> !item.id().equals("analysis-hover"))
                .toList();
    }

    /**
     * One renderer per layer, owned by this panel. stlRenderer keeps geometry derived from the
     * model, which must be invalidated whenever the model changes.
     */
    private final StlRenderer stlRenderer = new StlRenderer();
    private final ToolpathRenderer toolpathRenderer = new ToolpathRenderer();
    private final VoxelRenderer voxelRenderer = new VoxelRenderer();
    private final ViewportOverlay viewOverlay = new ViewportOverlay();

    public CanvasViewportPanel(ViewportState viewportState) {
        super(viewportState);
    }

    @Override
    public void setStlModel(StlModel model) {
        // Drops the cached STL geometry before the base class stores the new model, so the next
        // render cannot reuse geometry from the previous model.
        stlRenderer.invalidateGeometry();
        super.setStlModel(model);
    }

    @Override
    public void setStlModelNoFit(StlModel model) {
        // Only clearing the model drops the analysis image at once. A replacement model is picked
        // up by the next request from paintComponent.
        if (model == null) analysisImages.invalidate();
        stlRenderer.invalidateGeometry();
        super.setStlModelNoFit(model);
    }

    @Override
    public void setToolpathsNoFit(List<ToolpathData> paths) {
        // An empty or null toolpath list clears the analysis image in the same way as clearing the
        // model.
        if (paths == null || paths.isEmpty()) analysisImages.invalidate();
        super.setToolpathsNoFit(paths);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Works on a copy so color, stroke and hint changes do not leak into the caller's
        // Graphics. The copy is disposed on both return paths.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setColor(new Color(26, 26, 31)); // Dark background
        g2d.fillRect(0, 0, getWidth(), getHeight());

        if (scene.sectionMode || scene.analysisMode) {
            // A request is made on every paint. The image returned may still belong to an earlier
            // frame while a newer one is pending.
            analysisImages.request(frameForInspection(), interactiveCamera);
            BufferedImage image = analysisImages.image();
            if (image != null) {
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                ViewportCamera rendered = analysisImages.rendered().camera();
                // Drawn at the size of the camera it was rendered for, not the current panel size,
                // so an older image is not stretched after a resize.
                g2d.drawImage(image, 0, 0, rendered.width(), rendered.height(), null);
            }
            if (analysisImages.isPending()) {
                g2d.setColor(new Color(240, 210, 130));
                g2d.drawString("Updating view…", 12, 20);
            }
            // These hidden performance probes make the live rendering path observable
            // without altering the UI. They are intentionally not visible in the panel.
            putClientProperty("ui.renderPending", analysisImages.isPending());
            putClientProperty("ui.renderQuality", analysisImages.renderedInteractive()
                    ? "INTERACTIVE" : "FINAL");
            putClientProperty("ui.renderedFrames", analysisImages.completed());
            putClientProperty("ui.renderMillis", analysisImages.renderMillis());
            // Keep state/navigation badges visible in breakdown mode. They describe
            // the view and mode; the hidden probes above keep render timing available
            // without drawing diagnostic text inside the viewport.
            if (scene.showViewOverlay) viewOverlay.paint(g2d, getWidth(), getHeight(),
                    viewportState.getWorkpieceSpin());
            paintRenderingBadge(g2d);
            ResultWarning.paint(g2d, viewportState.getResultWarning(), getWidth(), getHeight());
            // Measurements are only drawn once the displayed image matches the current frame.
            if (scene.measurementOverlay != null && inspectionImageReady()) {
                scene.measurementOverlay.paint(g2d, getWidth(), getHeight());
            }
            g2d.dispose();
            // Returning here skips the whole projected-layer path below.
            return;
        }

        // Compute center and scale from current data
        double[] center = scene.computeCenter();
        // Center and scale are computed once and passed to every layer, so voxels, model, stock
        // and toolpaths line up in the same projection.
        double scale = scene.computeScale(center, getWidth(), getHeight(), viewportState.getZoom());

        // --- Start of layer rendering logic ---

        // 1. Render Voxels
        if (viewportState.isShowVoxels() && scene.voxelData != null) {
            // Layers are painted back to front. Voxels come first, so every later layer draws over
            // them.
            voxelRenderer.render(g2d, scene.voxelData, getWidth(), getHeight(), viewportState, center, scale, scene.simulationRenderOptions, scene.remainingStockColorScale);
        }

        // 2. Render STL Model
        if (viewportState.isShowModel() && scene.stlModel != null) {
            stlRenderer.render(g2d, scene.stlModel, getWidth(), getHeight(), viewportState, center, scale, scene.stlTransformSettings, scene.stlTailOffsetY, viewportState.isShowWireframe());
        }
        // 2b. Render orientation guide (viewport-only visual asset)
        if (scene.orientationGuide != null) {
            // Built from the same center, scale, rotation, pan and spin as the other layers, so
            // the guide moves with them.
            ViewportCamera cam = new ViewportCamera(getWidth(), getHeight(), center[0], center[1], scale,
                    viewportState.getRotationX(), viewportState.getRotationY(),
                    viewportState.getOffsetX(), viewportState.getOffsetY(), viewportState.getWorkpieceSpin());
            scene.orientationGuide.paint(g2d, cam);
        }

        // 3. Render Stock Outline
        if (viewportState.isShowStock()) {
            renderStock(g2d, center, scale);
        }

        // 4. Render possibly-animated or stacked Toolpaths
        if (viewportState.isShowToolpath() && scene.toolpaths != null && !scene.toolpaths.isEmpty()) {
            List<ToolpathData> visibleToolpaths = scene.getVisibleToolpaths();
            if (scene.timelineMode && !visibleToolpaths.isEmpty()) {
                // The total covers only visible toolpaths. Each toolpath then owns a fraction of
                // the 0..1 timeline in proportion to its segment count.
                double totalSegments = 0;
                for (ToolpathData tp : visibleToolpaths) {
                    totalSegments += tp.getSegmentCount();
                }
                if (totalSegments > 0) {
                    double cumulativeSegments = 0;
                    int globalIndex = 0;
                    // Loops over all toolpaths, not just the visible list, so globalIndex stays
                    // aligned with the palette and with toolpathBitGeometries. Skipped entries
                    // advance the index but not cumulativeSegments.
                    for (ToolpathData tp : scene.toolpaths) {
                        if(!tp.isVisible() || tp.isEmpty()) {
                            globalIndex++;
                            continue;
                        }
                        double tpSegments = tp.getSegmentCount();
                        if (tpSegments <= 0) {
                            globalIndex++;
                            continue;
                        }
                        // Example with counts 30 and 70: the second toolpath spans 0.3..1.0. With
                        // timelineStart 0 and progress 0.65 it renders 0.3..0.65, which is local 0
                        // to 0.35/0.7 = 0.5.
                        double tpStartRatio = cumulativeSegments / totalSegments;
                        double tpEndRatio = (cumulativeSegments + tpSegments) / totalSegments;
                        double renderStart = Math.max(tpStartRatio, scene.timelineStart);
                        double renderEnd = Math.min(tpEndRatio, scene.timelineProgress);
                        // A toolpath that lies wholly before timelineStart or after the progress
                        // point gives renderEnd < renderStart and is not drawn.
                        if (renderEnd >= renderStart) {
                            double localStart = (renderStart - tpStartRatio) / (tpEndRatio - tpStartRatio);
                            double localEnd = (renderEnd - tpStartRatio) / (tpEndRatio - tpStartRatio);
                            // A tool length of 50 is passed only for the toolpath whose window
                            // reaches the progress point. Earlier finished toolpaths get 0. The
                            // 1e-9 absorbs rounding in the ratio arithmetic.
                            double toolLength = (scene.showTool && renderEnd >= scene.timelineProgress - 1e-9) ? 50.0 : 0.0;
                            // Pass stlModel and stlTransformSettings for consistent rendering
                            BitGeometry bg = globalIndex < scene.toolpathBitGeometries.size() ? scene.toolpathBitGeometries.get(globalIndex) : null;
                            toolpathRenderer.renderTimelineRangeWithSegmentTypes(g2d, tp, getWidth(), getHeight(), viewportState, center, scale, localStart, localEnd, toolLength, toolpathRenderer.getPaletteColor(globalIndex), scene.stlModel, scene.stlTransformSettings, bg);
                        }
                        cumulativeSegments += tpSegments;
                        globalIndex++;
                    }
                }
            } else {
                int globalIndex = 0;
                for (ToolpathData tp : scene.toolpaths) {
                    // Outside timeline mode, visibility comes from the scene by index rather than
                    // from the toolpath itself. Empty toolpaths are skipped either way.
                    if(!scene.isToolpathVisible(globalIndex) || tp.isEmpty()) {
                        globalIndex++;
                        continue;
                    }
                    // Pass stlModel and stlTransformSettings for consistent rendering
                    toolpathRenderer.render(g2d, tp, getWidth(), getHeight(), viewportState, center, scale, toolpathRenderer.getPaletteColor(globalIndex), scene.stlModel, scene.stlTransformSettings);
                    globalIndex++;
                }
            }
        }
        // --- End of layer rendering logic ---

        // Render coordinate axes (if enabled)
        if (viewportState.isShowAxes()) {
            // Axes, the highlight, overlays and the badge are drawn after the layers, so they stay
            // on top.
            renderAxes(g2d, center, scale);
        }

        // Highlighted segment
        renderHighlightedSegment(g2d, center, scale);

        // Navigation aids sit above model, stock and toolpaths and stay fixed
        // in screen space so they remain available while the camera moves.
        if (scene.showViewOverlay) viewOverlay.paint(g2d, getWidth(), getHeight(),
                viewportState.getWorkpieceSpin());
        // Small renderer status badge.
        paintRenderingBadge(g2d);
        ResultWarning.paint(g2d, viewportState.getResultWarning(), getWidth(), getHeight());
        g2d.dispose();
    }

    /**
     * Draws an 82x24 rounded label 12 px from the bottom-right corner.
     */
    private void paintRenderingBadge(Graphics2D g2d) {
        final int width = 82;
        final int height = 24;
        final int margin = 12;
        int x = getWidth() - margin - width;
        int y = getHeight() - margin - height;
        // The badge is skipped when the panel is narrower than 106 px or shorter than 48 px,
        // because it would not fit inside the margins.
        if (x < margin || y < margin) return;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(new Color(20, 31, 38, 240));
        g2d.fillRoundRect(x, y, width, height, 12, 12);
        g2d.setColor(new Color(92, 158, 194, 217));
        g2d.setStroke(new BasicStroke(1f));
        g2d.drawRoundRect(x, y, width, height, 12, 12);
        g2d.setColor(new Color(102, 212, 166));
        g2d.fillOval(x + 10, y + 10, 5, 5);
        g2d.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g2d.setColor(new Color(184, 222, 242));
        g2d.drawString("Java 2D", x + 22, y + 16);
    }

    /**
     * Draws three axes from the origin through the shared rotation and projection. Each line is
     * labelled at its end.
     */
    private void renderAxes(Graphics2D g2d, double[] center, double scale) {
        // Calculate an appropriate axis length based on model size or use default
        double axisLength = 50.0; // Default fallback
        double[] minBounds = scene.computeMinBounds();
        double[] maxBounds = scene.computeMaxBounds();

        // Without scene bounds the 50-unit default is kept.
        if (minBounds != null && maxBounds != null) {
            // Use 40% of the largest dimension for better visibility
            double sizeX = maxBounds[0] - minBounds[0];
            double sizeY = maxBounds[1] - minBounds[1];
            double sizeZ = maxBounds[2] - minBounds[2];
            double maxSize = Math.max(Math.max(sizeX, sizeY), sizeZ);
            // Example: extents 100, 40 and 40 give a largest size of 100 and an axis length of 40.
            axisLength = maxSize * 0.4;
        }

        // Screen translation: the panel middle, minus the scaled scene center, plus the user pan.
        // The Y term adds the center because projectY negates y.
        double offsetX = getWidth() / 2.0 - center[0] * scale + viewportState.getOffsetX();
        double offsetY = getHeight() / 2.0 + center[1] * scale + viewportState.getOffsetY();

        double rotationX = Math.toRadians(viewportState.getRotationX());
        double rotationY = Math.toRadians(viewportState.getRotationY());
        double cosX = Math.cos(rotationX);
        double sinX = Math.sin(rotationX);
        double cosY = Math.cos(rotationY);
        double sinY = Math.sin(rotationY);
        // rotate reads the spin fields, so the spin must be refreshed here before any rotate call
        // in this method.
        setSpin(viewportState.getWorkpieceSpin());

        // X axis (red)
        double[] xStart = {0, 0, 0};
        double[] xEnd = {axisLength, 0, 0};
        drawAxis(g2d, xStart, xEnd, offsetX, offsetY, scale, cosX, sinX, cosY, sinY, Color.RED, "X");

        // For a right-handed CNC coordinate system with B rotation:
        // B axis (green) represents the rotary axis (workpiece rotation)
        double[] bStart = {0, 0, 0};
        // The Y direction is drawn green and labelled "B".
        double[] bEnd = {0, axisLength, 0};
        drawAxis(g2d, bStart, bEnd, offsetX, offsetY, scale, cosX, sinX, cosY, sinY, Color.GREEN, "B");

        // Z axis (blue)
        double[] zStart = {0, 0, 0};
        double[] zEnd = {0, 0, axisLength};
        drawAxis(g2d, zStart, zEnd, offsetX, offsetY, scale, cosX, sinX, cosY, sinY, Color.BLUE, "Z");
    }

    /**
     * Draws the scene's highlighted segment as a red polyline, sampled densely enough to follow
     * the rendered curve when the rotary angle changes.
     */
    private void renderHighlightedSegment(Graphics2D g2d, double[] center, double scale) {
        if (scene.highlightSegmentIndex < 0 || scene.toolpaths == null || scene.toolpaths.isEmpty()) return;
        if (scene.highlightToolpathIndex < 0 || scene.highlightToolpathIndex >= scene.toolpaths.size()) return;
        ToolpathData t = scene.toolpaths.get(scene.highlightToolpathIndex);
        if (t == null || t.isEmpty()) return;
        int segmentCount = t.getSegmentCount();
        // Segment i runs from position i to position i+1, so the index must be below the segment
        // count.
        if (scene.highlightSegmentIndex >= segmentCount) {
            return;
        }
        ToolPosition p1 = t.getPosition(scene.highlightSegmentIndex);
        ToolPosition p2 = t.getPosition(scene.highlightSegmentIndex + 1);
        if (p1 == null || p2 == null) return;

        double offsetX = getWidth() / 2.0 - center[0] * scale + viewportState.getOffsetX();
        double offsetY = getHeight() / 2.0 + center[1] * scale + viewportState.getOffsetY();
        double rotationX = Math.toRadians(viewportState.getRotationX());
        double rotationY = Math.toRadians(viewportState.getRotationY());
        double cosX = Math.cos(rotationX);
        double sinX = Math.sin(rotationX);
        double cosY = Math.cos(rotationY);
        double sinY = Math.sin(rotationY);
        setSpin(viewportState.getWorkpieceSpin());

        double[] startWorld = new double[] {p1.x, p1.y, p1.z};
        double[] endWorld = new double[] {p2.x, p2.y, p2.z};
        double startAngle = p1.axisRot;
        double endAngle = p2.axisRot;
        // Interpolation happens in world position and axis angle. Each sample is then mapped into
        // the render frame, so a segment with B motion is drawn as a curve, not a chord.
        int steps = computeRenderStepsWithRotation(startWorld, endWorld, startAngle, endAngle);
        double[] prev = toRenderPoint(startWorld, startAngle);
        g2d.setColor(new Color(0.95f, 0.2f, 0.2f, 0.9f));
        g2d.setStroke(new BasicStroke(2.2f));
        // Starts at 1 because prev already holds the sample at u = 0. The last sample lands
        // exactly on the end position.
        for (int s = 1; s <= steps; s++) {
            double u = (double) s / (double) steps;
            double[] worldPoint = lerp(startWorld, endWorld, u);
            double angle = ToolpathUtilities.lerpAngle(startAngle, endAngle, u);
            double[] p = toRenderPoint(worldPoint, angle);
            // prev is kept in the render frame before view rotation, and both ends are rotated for
            // each line.
            double[] a = rotate(prev, cosX, sinX, cosY, sinY);
            double[] b = rotate(p, cosX, sinX, cosY, sinY);
            drawLine(g2d, a, b, offsetX, offsetY, scale);
            prev = p;
        }
    }

    /**
     * Maps a world point into the stock frame at the given axis angle when the viewport renders
     * toolpaths in the stock frame. Otherwise it returns the same array unchanged.
     */
    private double[] toRenderPoint(double[] worldPoint, double axisRotationDegrees) {
        // Recompute between declared workpiece frames instead of drawing
        // linearly interpolated cutting-tool positions.
        if (!viewportState.isToolpathRenderInStockFrame()) return worldPoint;

        return ToolpathUtilities.transformToStock(worldPoint, axisRotationDegrees);
    }

    /** Densify continuous B motion so highlights remain on the rendered curve. */
    private int computeRenderStepsWithRotation(double[] p1, double[] p2, double a1, double a2) {
        double[] q1 = toRenderPoint(p1, a1);
        double[] q2 = toRenderPoint(p2, a2);
        double len = distance(q1, q2);
        // The step length limit is a fifth of the larger distance of either end from the Y axis,
        // but never below 1. Points far from the axis sweep longer arcs per degree.
        double maxLinear = Math.max(1.0,
                Math.max(Math.hypot(q1[0], q1[2]), Math.hypot(q2[0], q2[2])) / 5.0);
        int stepsLinear = (int) Math.max(1, Math.ceil(len / maxLinear));
        // Angular steps keep each sample within 5 of the plain difference between the two angles.
        // Example: ends (10,0,0) and (0,30,10) with a 90 change give max(ceil(33.17/2)=17, 18) =
        // 18 steps.
        double dA = Math.abs(a2 - a1); int stepsAngular = (int) Math.max(1, Math.ceil(dA / 5.0));
        return Math.max(stepsLinear, stepsAngular);
    }

    /**
     * Linear interpolation per component. t is not clamped, so t = 0 gives a and t = 1 gives b.
     */
    private double[] lerp(double[] a, double[] b, double t) { return new double[] {a[0] + (b[0]-a[0])*t, a[1] + (b[1]-a[1])*t, a[2] + (b[2]-a[2])*t}; }

    /**
     * Euclidean distance between two 3D points.
     */
    private double distance(double[] a, double[] b) { double dx=b[0]-a[0], dy=b[1]-a[1], dz=b[2]-a[2]; return Math.sqrt(dx*dx+dy*dy+dz*dz); }

    /**
     * Draws the primary and secondary stock outlines, the tail and chuck markers, optional
     * fixtures and the origin marker, all with one projection.
     */
    private void renderStock(Graphics2D g2d, double[] center, double scale) {
        double offsetX = getWidth() / 2.0 - center[0] * scale + viewportState.getOffsetX();
        double offsetY = getHeight() / 2.0 + center[1] * scale + viewportState.getOffsetY();
        double rotationX = Math.toRadians(viewportState.getRotationX());
        double rotationY = Math.toRadians(viewportState.getRotationY());
        double cosX = Math.cos(rotationX);
        double sinX = Math.sin(rotationX);
        double cosY = Math.cos(rotationY);
        double sinY = Math.sin(rotationY);
        setSpin(viewportState.getWorkpieceSpin());

        // A null secondary stock is ignored inside renderStockOutline.
        renderStockOutline(g2d, scene.stockDefinition, scene.stockColor, offsetX, offsetY, scale, cosX, sinX, cosY, sinY);
        renderStockOutline(g2d, scene.secondaryStockDefinition, scene.secondaryStockColor, offsetX, offsetY, scale, cosX, sinX, cosY, sinY);

        // Render B-axis tail and chuck blocks
        if (scene.stockDefinition != null) {
            double radius = scene.stockDefinition.getRadiusMm();
            double length = scene.stockDefinition.getLengthMm();
            // Tail and chuck sizes are fractions of the stock radius, so they are drawn only for
            // positive dimensions.
            if (radius > 0 && length > 0) {
                // This color is also used for the Tail and Chuck labels, because drawLabel does
                // not set its own color.
                g2d.setColor(new Color(0.7f, 0.7f, 0.9f, 0.7f));
                renderTailCone(g2d, radius, offsetX, offsetY, scale, cosX, sinX, cosY, sinY);
                renderChuckBlocks(g2d, radius, length, offsetX, offsetY, scale, cosX, sinX, cosY, sinY);
            }
        }

        // Optional physical fixtures are drawn with the same projection as the stock.
        if (scene.showFixtures) {
            renderFixtures(g2d, offsetX, offsetY, scale, cosX, sinX, cosY, sinY);
        }

        // Render origin marker
        renderOriginMarker(g2d, offsetX, offsetY, scale, cosX, sinX, cosY, sinY);
    }

    /**
     * Draws fixtures only when there is stock with positive size and the fixture settings exist
     * and are enabled.
     */
    private void renderFixtures(Graphics2D g2d, double offsetX, double offsetY, double scale,
                                double cosX, double sinX, double cosY, double sinY) {
        if (scene.stockDefinition == null) return;
        double radius = scene.stockDefinition.getRadiusMm();
        double length = scene.stockDefinition.getLengthMm();
        if (radius <= 0 || length <= 0) return;
        FixtureSettings fixtures = viewportState.getFixtureSettings();
        if (fixtures == null || !fixtures.isEnabled()) return;
        g2d.setColor(new Color(0.7f, 0.7f, 0.9f, 0.7f));
        // The tail fixture sits at the stock start, the head fixture at the stock end.
        renderFixtureCylinder(g2d, fixtures.getTail(), 0, length,
                offsetX, offsetY, scale, cosX, sinX, cosY, sinY);
        // Only whether headDistance is positive reaches FixtureGeometry. Length is known to be
        // positive here, so the head call always passes true and the tail call false.
        renderFixtureCylinder(g2d, fixtures.getHead(), length, length,
                offsetX, offsetY, scale, cosX, sinX, cosY, sinY);
    }

    /**
     * Draws each section returned by FixtureGeometry as a frustum between its two radii and Y
     * positions.
     */
    private void renderFixtureCylinder(Graphics2D g2d, FixtureDefinition fixture,
                                       double headDistance, double stockLength,
                                       double offsetX, double offsetY, double scale,
                                       double cosX, double sinX, double cosY, double sinY) {
        for (FixtureGeometry.Section section : FixtureGeometry.sections(
                fixture, stockLength, headDistance > 0)) {
            // Sections with equal radii pass 24 and 6 to frustum, tapered ones 48 and 8.
            drawGeometry(g2d, ScenePrimitives.frustum(
                    section.fromRadius(), section.toRadius(), section.fromY(), section.toY(),
                    section.fromRadius() == section.toRadius() ? 24 : 48,
                    section.fromRadius() == section.toRadius() ? 6 : 8), offsetX, offsetY, scale,
                    cosX, sinX, cosY, sinY);
        }
    }

    /**
     * Draws a constant-radius cylinder between two Y positions along the stock axis, passing 24
     * and 6 to the cylinder primitive.
     */
    private void renderCylinderSegment(Graphics2D g2d, double radius, double yStart, double yEnd,
                                       double offsetX, double offsetY, double scale,
                                       double cosX, double sinX, double cosY, double sinY) {
        drawGeometry(g2d, ScenePrimitives.cylinder(radius, yStart, yEnd, 24, 6), offsetX, offsetY,
                scale, cosX, sinX, cosY, sinY);
    }

    /**
     * Draws the tail cone geometry for the stock radius, then places a "Tail" label beyond it
     * along negative Y.
     */
    private void renderTailCone(Graphics2D g2d, double stockRadius, double offsetX, double offsetY, double scale,
                                double cosX, double sinX, double cosY, double sinY) {
        drawGeometry(g2d, ScenePrimitives.tailCone(stockRadius), offsetX, offsetY, scale, cosX, sinX, cosY, sinY);

        // Example: radius 20 gives coneTopY -6 and bottom radius 3.5, so the label sits at y = -6
        // - 1.4 - 5 = -12.4.
        double coneBottomRadius = stockRadius * 0.175;
        double coneTopY = -stockRadius * 0.3;
        double[] pos = rotate(new double[]{0.0, coneTopY - coneBottomRadius * 0.4 - 5.0, 0.0}, cosX, sinX, cosY, sinY);
        drawLabel(g2d, pos, "Tail", offsetX, offsetY, scale);
    }

    /**
     * Places three blocks evenly round the stock just past its end at Y = length, then labels them
     * "Chuck".
     */
    private void renderChuckBlocks(Graphics2D g2d, double stockRadius, double stockLength, double offsetX, double offsetY, double scale,
                                   double cosX, double sinX, double cosY, double sinY) {
        double chuckRadius = stockRadius;
        // Example: radius 20 gives blocks of size 3 centred 21.5 from the axis at Y = length +
        // 1.5.
        double blockSize = stockRadius * 0.15;
        double blockCenterY = stockLength + blockSize * 0.5;

        int numBlocks = 3;
        for (int i = 0; i < numBlocks; i++) {
            // Angles 0, 2π/3 and 4π/3. Each angle also turns its cube to face the axis direction
            // it sits on.
            double angle = i * 2.0 * Math.PI / numBlocks;
            double centerX = Math.cos(angle) * (chuckRadius + blockSize * 0.5);
            double centerZ = Math.sin(angle) * (chuckRadius + blockSize * 0.5);

            renderCube(g2d, centerX, blockCenterY, centerZ, blockSize, angle,
                offsetX, offsetY, scale, cosX, sinX, cosY, sinY);
        }
        double[] pos = rotate(new double[]{0.0, blockCenterY + blockSize * 0.6, 0.0}, cosX, sinX, cosY, sinY);
        drawLabel(g2d, pos, "Chuck", offsetX, offsetY, scale);
    }

    /**
     * Wraps the cube primitive so the chuck code shares drawGeometry's projection.
     */
    private void renderCube(Graphics2D g2d, double centerX, double centerY, double centerZ, double size, double angle,
                            double offsetX, double offsetY, double scale, double cosX, double sinX, double cosY, double sinY) {
        drawGeometry(g2d, ScenePrimitives.cube(centerX, centerY, centerZ, size, angle), offsetX, offsetY,
                scale, cosX, sinX, cosY, sinY);
    }

    /**
     * The position must already be rotated. Only x and y are projected, and the text is offset 6
     * px right and 6 px up from that point.
     */
    private void drawLabel(Graphics2D g2d, double[] position, String text, double offsetX, double offsetY, double scale) {
        if (text == null || text.isBlank()) return;

        int px = (int) projectX(position[0], scale, offsetX);
        int py = (int) projectY(position[1], scale, offsetY);

        g2d.drawString(text, px + 6, py - 6);
    }

    /**
     * Draws a stock as a cylinder along Y from 0 to its length, passing 32 and 8 to the cylinder
     * primitive.
     */
    private void renderStockOutline(Graphics2D g2d, StockDefinition stockDefinition, Color color,
                                   double offsetX, double offsetY, double scale,
                                   double cosX, double sinX, double cosY, double sinY) {
        if (stockDefinition == null) return;
        g2d.setColor(color);

        drawGeometry(g2d, ScenePrimitives.cylinder(
                stockDefinition.getRadiusMm(), 0.0, stockDefinition.getLengthMm(), 32, 8), offsetX, offsetY, scale, cosX, sinX, cosY, sinY);
    }

    /** Draws the geometry as line segments between consecutive vertex pairs. */
    private void drawGeometry(Graphics2D g2d, RenderGeometry geometry,
                              double offsetX, double offsetY, double scale,
                              double cosX, double sinX, double cosY, double sinY) {
        // Vertices are read as independent pairs (0,1), (2,3) and so on, so geometries must supply
        // an even vertex count.
        for (int i = 0; i < geometry.vertexCount(); i += 2) {
            drawLine(g2d, rotate(geometry.point(i), cosX, sinX, cosY, sinY),
                    rotate(geometry.point(i + 1), cosX, sinX, cosY, sinY),
                    offsetX, offsetY, scale);
        }
    }

    private void renderOriginMarker(Graphics2D g2d, double offsetX, double offsetY, double scale,
                                   double cosX, double sinX, double cosY, double sinY) {
        g2d.setColor(new Color(0.9f, 0.3f, 0.3f, 0.9f));

        // The cross spans 6 units each way along X and Y only. Z is not marked.
        double markerSize = 6.0;

        // Origin cross
        double[] originXNeg = rotate(new double[]{-markerSize, 0, 0}, cosX, sinX, cosY, sinY);
        double[] originXPos = rotate(new double[]{markerSize, 0, 0}, cosX, sinX, cosY, sinY);
        double[] originYNeg = rotate(new double[]{0, -markerSize, 0}, cosX, sinX, cosY, sinY);
        double[] originYPos = rotate(new double[]{0, markerSize, 0}, cosX, sinX, cosY, sinY);

        drawLine(g2d, originXNeg, originXPos, offsetX, offsetY, scale);
        drawLine(g2d, originYNeg, originYPos, offsetX, offsetY, scale);
    }

    /**
     * Expects points that are already rotated. Depth is ignored and screen coordinates are
     * truncated to int.
     */
    private void drawLine(Graphics2D g2d, double[] pStart, double[] pEnd,
                         double offsetX, double offsetY, double scale) {
        double x1 = projectX(pStart[0], scale, offsetX);
        double y1 = projectY(pStart[1], scale, offsetY);
        double x2 = projectX(pEnd[0], scale, offsetX);
        double y2 = projectY(pEnd[1], scale, offsetY);

        g2d.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
    }

    /**
     * Rotates and projects the axis end points, draws the line, and puts the label 4 px right and
     * 4 px up from the projected end.
     */
    private void drawAxis(Graphics2D g2d, double[] start, double[] end,
                         double offsetX, double offsetY, double scale,
                         double cosX, double sinX, double cosY, double sinY,
                         Color color, String label) {
        double[] pStart = rotate(start, cosX, sinX, cosY, sinY);
        double[] pEnd = rotate(end, cosX, sinX, cosY, sinY);

        double x1 = projectX(pStart[0], scale, offsetX);
        double y1 = projectY(pStart[1], scale, offsetY);
        double x2 = projectX(pEnd[0], scale, offsetX);
        double y2 = projectY(pEnd[1], scale, offsetY);

        g2d.setColor(color);
        g2d.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
        g2d.drawString(label, (int) x2 + 4, (int) y2 - 4);
    }

    /**
     * Spin state shared by rotate and refreshed by each render method through setSpin. spun lets
     * rotate skip the spin when the angle is exactly 0.
     */
    private double spinCos = 1.0, spinSin = 0.0; private boolean spun;

    // Optional workpiece-frame rotation applied about the stock axis FIRST.
    private void setSpin(double degrees) { this.spun = degrees != 0; double rad = Math.toRadians(degrees); spinCos = Math.cos(rad); spinSin = Math.sin(rad); }
    /**
     * Applies spin about Y, then rotationX about the X axis, then rotationY about the Y axis.
     * Example: (0,10,0) with rotationX 90 and rotationY 0 becomes (0,0,10) and projects onto the
     * origin.
     */
    private double[] rotate(double[] point, double cosX, double sinX, double cosY, double sinY) {
        double x = point[0], y = point[1], z = point[2];
        // The spin turns within the x-z plane, that is about the stock axis Y, before the view
        // rotations.
        if (spun) { double nx = x * spinCos + z * spinSin; double nz = -x * spinSin + z * spinCos; x = nx; z = nz; }
        double y1 = y * cosX - z * sinX;
        double z1 = y * sinX + z * cosX;
        // The Y rotation mixes x with the already tilted z, and the y from the X rotation is
        // returned unchanged.
        double x2 = x * cosY + z1 * sinY;
        double z2 = -x * sinY + z1 * cosY;
        return new double[]{x2, y1, z2};
    }

    /**
     * Orthographic projection: Z never reaches screen space, only scale and offset apply.
     */
    private double projectX(double x, double scale, double offsetX) {
        return x * scale + offsetX;
    }

    private double projectY(double y, double scale, double offsetY) {
        // Y is negated because screen y grows downward. Example: scale 2 and offset 400 map y = 10
        // to 380.
        return -y * scale + offsetY;
    }
}
