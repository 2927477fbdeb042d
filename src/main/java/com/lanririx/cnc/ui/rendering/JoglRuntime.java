/*
 * Checks that OpenGL rendering works by creating a small GL2 canvas, drawing one triangle through
 * JoglSceneRenderer and reading the frame back. The scene is submitted and capture is armed before
 * display() renders. On success it returns the renderer name and GL version. Any failure surfaces
 * as an exception, which RenderingSession.resolve can catch.
 */
package com.lanririx.cnc.ui.rendering;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.ui.rendering.geometry.ViewportCamera;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/// Performs the OpenGL startup check by rendering and reading back one frame.
///
/// Must be called on the Swing event dispatch thread.
public final class JoglRuntime {
    private JoglRuntime() {
    }

    public static String probe() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("GLCanvas creation must run on the Swing EDT");
        }
        GLCapabilities capabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2));
        capabilities.setDepthBits(24);
        GLCanvas canvas = new GLCanvas(capabilities);
        JoglSceneRenderer renderer = new JoglSceneRenderer();
        canvas.addGLEventListener(renderer);
        RenderGeometry geometry = RenderGeometry.builder(RenderGeometry.Topology.TRIANGLES)
            .triangle(new double[] {-1, -1, 0}, new double[] {1, -1, 0}, new double[] {0, 1, 0},
                new double[] {0, 0, 1})
            .build();
        // The camera's 160x120 viewport matches the canvas's preferred size set below.
        ViewportCamera camera = new ViewportCamera(160, 120, 0.0, 0.0, 40.0, 0.0, 0.0, 0.0, 0.0);
        renderer.submit(new SceneFrame(camera,
            List.of(new SceneFrame.Item("probe", geometry, Color.WHITE, true, false, false, 1f)),
            List.of(), true));
        JFrame frame = new JFrame("CNC OpenGL startup check");
        try {
            canvas.setPreferredSize(new Dimension(160, 120));
            frame.add(canvas);
            frame.pack();
            // The frame is shown so the canvas is realized with a GL context before display()
            // draws.
            frame.setVisible(true);
            renderer.captureNextFrame();
            canvas.display();
            // Failure means a missing captured image or any upload count other than exactly one
            // for the single probe geometry. GLException is a RuntimeException.
            if (renderer.capturedImage() == null || renderer.diagnostics().geometryUploads() != 1L) {
                throw new GLException("CNC renderer produced no framebuffer/VBO");
            }
            JoglSceneRenderer.Diagnostics diagnostics = renderer.diagnostics();
            return diagnostics.renderer() + "; OpenGL " + diagnostics.version();
        } finally {
            // The nested finally disposes the frame even if destroying the canvas throws.
            try {
                canvas.destroy();
            } finally {
                frame.dispose();
            }
        }
    }
}
