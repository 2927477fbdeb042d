/*
 * Hosts a JOGL GLCanvas in a Swing panel and drives a JoglSceneRenderer from the event dispatch
 * thread. repaint merges requests through the pending flag into one later renderNow call.
 * renderNow builds a SceneFrame from the scene and viewport state, can swap its items for prepared
 * high-quality surfaces, hands the frame and measurement overlay to the renderer and calls display
 * on the canvas. Failures from painting or rendering go to showRenderFailure, which records them,
 * shows a red label and fires renderingError; the next successful render clears all of that. close
 * destroys the canvas and drops the frame state, after which repaint does nothing and renderNow
 * throws.
 */
package com.lanririx.cnc.ui;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.rendering.HighQualityMaterial;
import com.lanririx.cnc.ui.rendering.JoglSceneRenderer;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** GPU viewport backed by a JOGL canvas. Access is EDT-only. */
public final class JoglViewportPanel extends AbstractCncViewport implements AutoCloseable {
  /**
   * setStlModel and setStlModelNoFit call invalidateStl on this builder before the model changes;
   * geometryBuilds reports its count.
   */
  private final SceneFrameBuilder builder = new SceneFrameBuilder();
  private final JoglSceneRenderer renderer = new JoglSceneRenderer();
  /**
   * True while a render is queued on the EDT, so a burst of repaint calls leads to one renderNow.
   */
  private final AtomicBoolean pending = new AtomicBoolean();
  private final GLCanvas canvas;
  private boolean closed;
  /**
   * The last rendering failure; it is null again after any renderNow that completes.
   */
  private RuntimeException renderFailure;
  private SceneFrame publishedFrame;

  /**
   * When non-null, these surfaces replace the scene items in each frame, and the error texts
   * advise closing the dialogue instead of switching to Java2D.
   */
  private List<RenderGeometry> highQualitySurfaces;

  /** Displays one prepared OpenGL high-quality surface. EDT-only. */
  public void setHighQualitySurface(RenderGeometry geometry, HighQualityMaterial material) {
    setHighQualitySurfaces(List.of(geometry), material);
  }

  /** Displays prepared OpenGL high-quality surfaces. EDT-only. */
  public void setHighQualitySurfaces(
      List<RenderGeometry> geometries, HighQualityMaterial material) {
    requireEdt();
    // List.copyOf takes a snapshot and throws NullPointerException on a null list or a null
    // element.
    highQualitySurfaces = List.copyOf(geometries);
    renderer.setHighQualityMaterial(material);
    repaint();
  }

  /**
   * Weak, so the last logged voxel data is not kept alive; it is used only to log metrics once per
   * new object.
   */
  private WeakReference<VoxelRenderData> measuredMaterial =
      new WeakReference<>(null);
  private final JLabel errorLabel = new JLabel();

  JoglViewportPanel(ViewportState state) {
    super(state);
    requireEdt();
    setLayout(new BorderLayout());
    setDoubleBuffered(false);
    GLCapabilities capabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2));
    // Requests a 24-bit depth buffer on the GL2 profile.
    capabilities.setDepthBits(24);
    canvas =
        new GLCanvas(capabilities) {
          @Override
          public void paint(Graphics graphics) {
            // Errors thrown by the GL listener while painting are shown in the panel rather than
            // escaping into AWT.
            try {
              super.paint(graphics);
            } catch (RuntimeException | LinkageError exception) {
              showRenderFailure(exception);
            }
          }

          @Override
          public void print(Graphics graphics) {
            // Printing draws a GPU capture into the target graphics; after a failure it fills a
            // dark background instead of touching GL again.
            if (closed || !isDisplayable()) return;
            if (renderFailure == null) {
              graphics.drawImage(captureGpu(), 0, 0, getWidth(), getHeight(), null);
            } else {
              graphics.setColor(new Color(26, 26, 31));
              graphics.fillRect(0, 0, getWidth(), getHeight());
            }
          }
        };
    canvas.addGLEventListener(renderer);
    canvas.setName("cnc.jogl-surface");
    canvas.getAccessibleContext().setAccessibleName("CNC OpenGL surface");
    // The canvas covers the panel, so navigation input is attached to the canvas itself.
    getNavigation().attachInputSurface(canvas);
    add(canvas, BorderLayout.CENTER);
    errorLabel.setVisible(false);
    errorLabel.setForeground(Color.RED);
    add(errorLabel, BorderLayout.SOUTH);
    // Frames are built at the canvas size, so a resize must trigger a new render.
    canvas.addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent event) {
            repaint();
          }
        });
  }

  @Override
  public void repaint() {
    super.repaint();
    // Swing can call repaint while constructing a component before this subclass's
    // initializers execute. Viewport construction is EDT-only; any reentrant paint is EDT too.
    if (canvas == null || pending == null || closed || !pending.compareAndSet(false, true)) return;
    SwingUtilities.invokeLater(
        () -> {
          // The flag is cleared before rendering, so a repaint during renderNow queues another
          // render.
          pending.set(false);
          if (closed || !isShowing()) return;
          try {
            renderNow();
          } catch (RuntimeException | LinkageError exception) {
            showRenderFailure(exception);
          }
        });
  }

  private void showRenderFailure(Throwable exception) {
    String recovery =
        highQualitySurfaces == null
            ? "Select Java2D in Preferences and restart."
            : "Close the high-quality dialogue and try again.";
    String message = "OpenGL rendering failed: " + exception.getMessage() + ". " + recovery;
    // A LinkageError is wrapped so the field keeps its RuntimeException type.
    renderFailure =
        exception instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception);
    Object previous = getClientProperty("ui.renderingError");
    putClientProperty("ui.renderingError", message);
    errorLabel.setText(
        highQualitySurfaces == null
            ? "OpenGL error. Choose Java2D in Preferences; restart."
            : "OpenGL error. Close this dialogue and try again.");
    errorLabel.setToolTipText(message);
    errorLabel.setVisible(true);
    // The stack trace and event come only when the message changes, so a failure repeated every
    // frame is reported once.
    if (!message.equals(previous)) {
      exception.printStackTrace();
      firePropertyChange("renderingError", previous, message);
    }
  }

  @Override
  public SceneFrame frameForInspection() {
    requireEdt();
    // Builds a frame at the current canvas size without publishing it or rendering.
    return builder.prepare(scene, viewportState, canvas.getWidth(), canvas.getHeight());
  }

  void renderNow() {
    requireEdt();
    if (closed) throw new IllegalStateException("Viewport closed");
    publishedFrame = builder.prepare(scene, viewportState, canvas.getWidth(), canvas.getHeight());
    if (highQualitySurfaces != null) {
      // Each surface becomes an item with id high-quality-stock-i, a fixed light blue-grey colour,
      // the identity pose and its whole vertex range from 0 to vertexCount.
      List<SceneFrame.Item> items = new ArrayList<>(highQualitySurfaces.size());
      for (int i = 0; i < highQualitySurfaces.size(); i++) {
        RenderGeometry geometry = highQualitySurfaces.get(i);
        items.add(
            new SceneFrame.Item(
                "high-quality-stock-" + i,
                geometry,
                new Color(0.85f, 0.85f, 0.95f),
                true,
                false,
                false,
                1f,
                0,
                geometry.vertexCount(),
                SceneFrame.Pose.IDENTITY,
                null,
                false,
                true));
      }
      // The new frame keeps the camera, overlay and result warning from the built frame but drops
      // its scene items, and passes an empty list for the third component.
      publishedFrame =
          new SceneFrame(
              publishedFrame.camera(),
              items,
              List.of(),
              publishedFrame.overlay(),
              publishedFrame.resultWarning());
    }
    renderer.submit(publishedFrame);
    renderer.setMeasurementOverlay(scene.getMeasurementOverlay());
    // Without a native peer, the frame is only submitted; it is drawn once the canvas becomes
    // displayable.
    if (canvas.isDisplayable()) canvas.display();
    VoxelRenderData material = scene.voxelData;
    // Compared by identity, so metrics are logged once for each new VoxelRenderData object.
    if (material != null && material != measuredMaterial.get()) {
      measuredMaterial = new WeakReference<>(material);
      Logger.getLogger(JoglViewportPanel.class.getName())
          .info(
              "OpenGL material metrics source="
                  + material.getSourceId()
                  + " revision="
                  + material.getRevision()
                  + " "
                  + renderer.diagnostics());
    }
    // Reached only when nothing above threw. The event fires only if an error was being shown.
    renderFailure = null;
    Object previous = getClientProperty("ui.renderingError");
    putClientProperty("ui.renderingError", null);
    errorLabel.setVisible(false);
    if (previous != null) firePropertyChange("renderingError", previous, null);
  }

  /** Synchronously submits and renders the current frame, then copies `GLCanvas`. */
  public BufferedImage captureGpu() {
    requireEdt();
    // Capture needs the native GL surface, which exists only once the canvas is displayable.
    if (!canvas.isDisplayable()) throw new IllegalStateException("Open the viewport before GPU capture");
    renderNow();
    // The order matters: renderNow submits and displays the frame, this arms the renderer for
    // read-back, and the second display fills capturedImage.
    renderer.captureNextFrame();
    canvas.display();
    BufferedImage result = renderer.capturedImage();
    if (result == null) throw new IllegalStateException("GLCanvas produced no framebuffer");
    return result;
  }

  public JoglSceneRenderer.Diagnostics diagnostics() { return renderer.diagnostics(); }

  public SceneFrame publishedFrame() { requireEdt(); return publishedFrame; }
  public long geometryBuilds() { requireEdt(); return builder.geometryBuilds(); }
  public RuntimeException renderFailure() { requireEdt(); return renderFailure; }
  JLabel errorLabel() { return errorLabel; }

  @Override
  public void setStlModel(StlModel model) {
    // The builder's STL state is invalidated before the new model is passed to the base class.
    builder.invalidateStl();
    super.setStlModel(model);
  }

  @Override
  public void setStlModelNoFit(StlModel model) {
    builder.invalidateStl();
    super.setStlModelNoFit(model);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Once the native peer exists, the first frame can be rendered.
    repaint();
  }

  @Override
  public boolean requestFocusInWindow() {
    // canvas is still null while the base class constructor runs.
    return canvas == null ? super.requestFocusInWindow() : canvas.requestFocusInWindow();
  }

  @Override
  public void close() {
    requireEdt();
    // Repeated calls do nothing after the first.
    if (!closed) {
      closed = true;
      canvas.destroy();
      highQualitySurfaces = null;
      publishedFrame = null;
      // Clears the renderer's frame and overlay so they no longer hold scene data.
      renderer.submit(null);
      renderer.setMeasurementOverlay(null);
    }
  }

  private static void requireEdt() {
    if (!SwingUtilities.isEventDispatchThread())
      throw new IllegalStateException("Viewport access requires EDT");
  }
}
