/*
 * Runs a staged OpenGL self-test and reports each stage through `CheckSupervisor.emit` as START,
 * PASS and INFO lines, ending with DONE or FAIL. `run` first loads the native libraries and a GL2
 * profile. It then builds, on the Swing event thread, a window whose canvas draws two overlapping
 * triangles at different depths. It renders the scene twice, the second time with the submission
 * order reversed. The pixels, framebuffer equality, VBO upload count and context and buffer
 * cleanup are all checked. The GL listener's `init` and first `display` callbacks close some steps
 * and open the next, so step lines interleave between `render` and those callbacks.
 */
package com.lanririx.cnc.openglcheck;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.lanririx.cnc.openglcheck.CheckReport.Step;
import com.lanririx.cnc.ui.rendering.JoglSceneRenderer;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry.Topology;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.ui.rendering.geometry.ViewportCamera;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

final class GraphicsWorker {
  private GraphicsWorker() {
  }

  static int run() {
    try {
      start(Step.NATIVES);
      GLProfile.initSingleton();
      var profile = GLProfile.get(GLProfile.GL2);
      info("jogl", "2.6.0");
      info("gluegen", "2.6.0");
      pass(Step.NATIVES);
      // `invokeAndWait` blocks until `render` finishes on the event thread, and wraps anything it
      // throws in an `InvocationTargetException`. That wrapping is why the catch below walks the
      // cause chain.
      SwingUtilities.invokeAndWait(() -> render(profile));
      CheckSupervisor.emit("DONE", "PASSED");
      return 0;
    } catch (Throwable problem) {
      // Report the innermost cause, stopping at self-referencing causes
      var cause = problem;
      while (cause.getCause() != null && cause.getCause() != cause) {
        cause = cause.getCause();
      }
      CheckSupervisor.emit("FAIL", cause.toString());
      problem.printStackTrace(System.err);
      return 1;
    }
  }

  private static void render(GLProfile profile) {
    start(Step.CONTEXT);
    var capabilities = new GLCapabilities(profile);
    capabilities.setDepthBits(24);
    var canvas = new GLCanvas(capabilities);
    var renderer = new JoglSceneRenderer();
    var window = new JFrame("Mekabits OpenGL Check \u2014 test scene");
    window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // The 480x320 size matches the canvas's preferred size set below, which `sample` relies on to
    // scale projected points into the image.
    var camera = new ViewportCamera(480, 320, 0, 0, 80, 0, 0, 0, 0);
    // The rear triangle lies at z=0 and the smaller front one at z=1. World point (1.2, -1.0) is
    // inside the rear triangle, whose right edge at y=-1.0 is near x=1.67. It is outside the front
    // one, whose base is at y=-0.6, so only blue shows there.
    var rear = triangle(-2, -1.5, 2, -1.5, 0, 1.5, 0);
    var front = triangle(-0.8, -0.6, 0.8, -0.6, 0, 0.8, 1);
    var frontItem = new SceneFrame.Item("near", front, new Color(225, 55, 55), false, false, false, 1);
    var rearItem = new SceneFrame.Item("far", rear, new Color(45, 105, 235), false, false, false, 1);
    renderer.submit(new SceneFrame(camera, List.of(frontItem, rearItem), List.of(), false));
    canvas.addGLEventListener(new GLEventListener() {
      // Limits the step transitions to the first frame, because `display` runs again for the
      // second capture and for any repaint.
      private boolean first = true;

      @Override public void init(GLAutoDrawable drawable) {
        var gl = drawable.getGL().getGL2();
        info("vendor", gl.glGetString(GL2.GL_VENDOR));
        info("renderer", gl.glGetString(GL2.GL_RENDERER));
        info("version", gl.glGetString(GL2.GL_VERSION));
        pass(Step.CONTEXT);
        start(Step.SHADERS);
        renderer.init(drawable);
        pass(Step.SHADERS);
        start(Step.RENDER);
      }

      @Override public void display(GLAutoDrawable drawable) {
        renderer.display(drawable);
        if (first) {
          first = false;
          // One upload per triangle is expected after the first frame.
          require(renderer.diagnostics().geometryUploads() == 2, "Expected two uploaded CNC geometry VBOs");
          pass(Step.RENDER);
          start(Step.PIXELS);
        }
      }

      @Override public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        renderer.reshape(drawable, x, y, width, height);
      }

      @Override public void dispose(GLAutoDrawable drawable) {
        renderer.dispose(drawable);
      }
    });
    // Stays false unless every pixel check passes, so the cleanup assertions below never hide an
    // earlier failure.
    boolean checksPassed = false;
    try {
      canvas.setPreferredSize(new Dimension(480, 320));
      window.add(canvas);
      window.pack();
      window.setLocationRelativeTo(null);
      window.setVisible(true);
      // Arming the capture before the synchronous `canvas.display()` makes that call both draw and
      // grab the frame.
      renderer.captureNextFrame();
      canvas.display();
      var image = renderer.capturedImage();
      checkPixels(image, camera);
      // Recorded before resubmitting, so the reversed pass can be shown to reuse the existing
      // VBOs.
      var uploads = renderer.diagnostics().geometryUploads();
      renderer.submit(new SceneFrame(camera, List.of(rearItem, frontItem), List.of(), false));
      renderer.captureNextFrame();
      canvas.display();
      var reversed = renderer.capturedImage();
      checkPixels(reversed, camera);
      // Identical frames in both orders show that the depth test, not draw order, decides
      // occlusion.
      require(same(image, reversed), "Depth result changed when triangle submission order was reversed");
      require(renderer.diagnostics().geometryUploads() == uploads,
              "Reordering identical geometry unexpectedly uploaded VBOs");
      var diagnostics = renderer.diagnostics();
      info("depthBits", diagnostics.depthBits());
      info("framebuffer", image.getWidth() + "x" + image.getHeight());
      info("geometryUploads", diagnostics.geometryUploads());
      info("pixelChecks", "near red / exposed far blue / background");
      info("reverseOrderChecks", "identical framebuffer; VBOs reused");
      pass(Step.PIXELS);
      start(Step.CLEANUP);
      checksPassed = true;
    } finally {
      // The nested finally disposes the window even if destroying the canvas throws. The counters
      // are then reported whether or not the checks passed.
      try {
        canvas.destroy();
      } finally {
        window.dispose();
      }
      var diagnostics = renderer.diagnostics();
      info("contextsCreated", diagnostics.contextsCreated());
      info("contextsDisposed", diagnostics.contextsDisposed());
      info("liveBuffers", diagnostics.liveBuffers() + diagnostics.liveColorBuffers());
    }
    if (checksPassed) {
      var diagnostics = renderer.diagnostics();
      require(diagnostics.contextsCreated() == 1 && diagnostics.contextsDisposed() == 1,
              "The graphics context was not released exactly once");
      require(diagnostics.liveBuffers() == 0 && diagnostics.liveColorBuffers() == 0,
              "GPU buffers remain live after cleanup");
      pass(Step.CLEANUP);
    }
  }

  /**
   * Builds a flat triangle at constant depth `z`, with every vertex facing +Z through the normal
   * (0,0,1).
   */
  private static RenderGeometry triangle(double ax, double ay, double bx, double by, double cx, double cy, double z) {
    return RenderGeometry.builder(Topology.TRIANGLES)
            .triangle(new double[]{ax, ay, z}, new double[]{bx, by, z}, new double[]{cx, cy, z},
                    new double[]{0, 0, 1})
            .build();
  }

  /**
   * Samples three points and tests loose colour thresholds. The centre must be red, because the
   * near triangle covers the far one. The exposed rear point must be blue. The point at (width/20,
   * height/2), which is (24, 160) for 480x320, must be dark background.
   */
  static void checkPixels(BufferedImage image, ViewportCamera camera) {
    require(image != null && image.getWidth() >= camera.width() && image.getHeight() >= camera.height(),
            "No usable framebuffer was captured");
    var center = sample(image, camera, 0, 0);
    var exposedRear = sample(image, camera, 1.2, -1.0);
    var corner = new Color(image.getRGB(image.getWidth() / 20, image.getHeight() / 2));
    require(center.getRed() > 180 && center.getGreen() < 100 && center.getBlue() < 100,
            "The front triangle did not occlude the rear triangle");
    require(exposedRear.getBlue() > 180 && exposedRear.getRed() < 100 && exposedRear.getGreen() < 150,
            "The rear triangle color is missing");
    require(corner.getRed() < 70 && corner.getGreen() < 70 && corner.getBlue() < 80,
            "Unexpected framebuffer background");
  }

  /**
   * Projects a world point to camera pixels, then rescales to the image size, since `checkPixels`
   * accepts images larger than the camera. For example, an x of 240 in a 960-wide image with a
   * 480-wide camera reads pixel 480.
   */
  private static Color sample(BufferedImage image, ViewportCamera camera, double x, double y) {
    var point = camera.project(x, y, 0);
    return new Color(image.getRGB((int) (point[0] * image.getWidth() / camera.width()),
            (int) (point[1] * image.getHeight() / camera.height())));
  }

  /**
   * Returns false for a null second image or different dimensions. Otherwise it compares packed
   * ARGB values pixel by pixel and stops at the first difference.
   */
  private static boolean same(BufferedImage first, BufferedImage second) {
    if (second == null || first.getWidth() != second.getWidth() || first.getHeight() != second.getHeight()) {
      return false;
    }
    for (int y = 0; y < first.getHeight(); y++) {
      for (int x = 0; x < first.getWidth(); x++) {
        if (first.getRGB(x, y) != second.getRGB(x, y)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Throws `GLException` so that any failed check surfaces in `run`'s catch as a FAIL line with
   * exit status 1.
   */
  private static void require(boolean condition, String message) {
    if (!condition) {
      throw new GLException(message);
    }
  }

  private static void start(Step step) {
    CheckSupervisor.emit("START", step.name());
  }

  private static void pass(Step step) {
    CheckSupervisor.emit("PASS", step.name());
  }

  /**
   * `String.valueOf` turns a null value, such as a missing GL string, into the text "null" instead
   * of throwing.
   */
  private static void info(String key, Object value) {
    CheckSupervisor.emit("INFO:" + key, String.valueOf(value));
  }
}
