/*
 * Draws SceneFrames with OpenGL (GL2). The Swing thread hands frames, the measurement overlay and
 * the high-quality material over through volatile fields; init, display, reshape and dispose run
 * on the GL thread and alone touch GL state. init links one shader program from the StudioLighting
 * and HighQualityMaterial GLSL. display maps the ViewportCamera to the same pixels as the Java2D
 * painters, draws opaque items, then translucent items, then overlay items over everything, and
 * finally paints labels, the view cube, the result warning and the measurement overlay with
 * Java2D into an image that is blended over the scene. Geometry and vertex colours are uploaded to
 * VBOs once per object identity and kept only while the submitted frame still uses them. An armed
 * capture reads the finished frame back, bottom row first, into a BufferedImage.
 */
package com.lanririx.cnc.ui.rendering;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.lanririx.cnc.ui.MeasurementOverlay;
import com.lanririx.cnc.ui.ResultWarning;
import com.lanririx.cnc.ui.ViewportOverlay;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.ui.rendering.geometry.VertexColors;
import com.lanririx.cnc.ui.rendering.geometry.ViewportCamera;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// OpenGL scene renderer behind the JOGL viewport, the startup probe and the OpenGL Check tool.
///
/// `submit`, `setMeasurementOverlay`, `setHighQualityMaterial` and `captureNextFrame` may be
/// called from any thread; the [GLEventListener] methods run with the GL context current.
public final class JoglSceneRenderer implements GLEventListener {
    /// Counters and GL facts for logging and self-tests.
    ///
    /// `liveBuffers` counts geometry VBOs and `liveColorBuffers` vertex-colour VBOs still held.
    public record Diagnostics(String renderer, String version, int depthBits, long geometryUploads,
            long contextsCreated, long contextsDisposed, long liveBuffers, long liveColorBuffers) {
    }

    /// Same background as the Java2D viewport.
    private static final Color BACKGROUND = new Color(26, 26, 31);
    private static final int POSITION = 0;
    private static final int NORMAL = 1;
    private static final int COLOR = 2;
    /// Bytes per interleaved vertex: position then normal, three floats each.
    private static final int VERTEX_BYTES = 6 * Float.BYTES;
    private static final int COLOR_BYTES = 4 * Float.BYTES;
    /// Values of the uShading uniform.
    private static final int FLAT = 0;
    private static final int LIT = 1;
    private static final int STUDIO = 2;
    private static final int MATERIAL = 3;

    private static final String VERTEX_SHADER = """
        #version 120
        uniform mat4 uMatrix;
        uniform mat3 uNormalMatrix;
        attribute vec3 aPosition;
        attribute vec3 aNormal;
        attribute vec4 aColor;
        varying vec3 vNormal;
        varying vec3 vObject;
        varying vec4 vColor;
        void main() {
            vObject = aPosition;
            vNormal = uNormalMatrix * aNormal;
            vColor = aColor;
            gl_Position = uMatrix * vec4(aPosition, 1.0);
        }
        """;

    /// Lit shading faces every normal towards the viewer (+z), which lights both sides alike as
    /// the Java2D painter does; a zero normal keeps only the ambient terms.
    private static final String FRAGMENT_MAIN = """
        uniform int uShading;
        uniform int uMaterial;
        varying vec3 vNormal;
        varying vec3 vObject;
        varying vec4 vColor;
        void main() {
            vec3 rgb = vColor.rgb;
            if (uShading != 0) {
                vec3 n = length(vNormal) > 1e-6 ? normalize(vNormal) : vec3(0.0);
                if (n.z < 0.0) n = -n;
                if (uShading == 3) rgb = materialColor(uMaterial, vObject, n);
                else if (uShading == 2) rgb = clamp(rgb * stockLight(n), 0.0, 1.0);
                else rgb = clamp(rgb * (0.4 + 0.6 * n.z), 0.0, 1.0);
            }
            gl_FragColor = vec4(rgb, vColor.a);
        }
        """;

    private volatile SceneFrame frame;
    private volatile MeasurementOverlay measurementOverlay;
    private volatile HighQualityMaterial material;
    private volatile boolean captureArmed;
    private volatile BufferedImage capturedImage;

    private volatile String renderer = "";
    private volatile String version = "";
    private volatile int depthBits;
    private volatile long geometryUploads;
    private volatile long contextsCreated;
    private volatile long contextsDisposed;
    private volatile long liveBuffers;
    private volatile long liveColorBuffers;

    // GL-thread state, valid between init and dispose.
    private final Map<RenderGeometry, Integer> geometryBuffers = new IdentityHashMap<>();
    private final Map<VertexColors, Integer> colorBuffers = new IdentityHashMap<>();
    private final ViewportOverlay viewOverlay = new ViewportOverlay();
    private BufferedImage overlayImage;
    private int program;
    private int matrixUniform;
    private int normalMatrixUniform;
    private int shadingUniform;
    private int materialUniform;

    /// Hands the next frame to the GL thread; `null` drops the current frame.
    public void submit(SceneFrame frame) {
        this.frame = frame;
    }

    /// Shades lit studio-lighting items with the material, or with plain studio light when `null`.
    public void setHighQualityMaterial(HighQualityMaterial material) {
        this.material = material;
    }

    /// Sets the measurement drawn over the scene; `null` drops it.
    public void setMeasurementOverlay(MeasurementOverlay overlay) {
        this.measurementOverlay = overlay;
    }

    /// Makes the next `display` read the finished frame back; until then `capturedImage` is null.
    public void captureNextFrame() {
        capturedImage = null;
        captureArmed = true;
    }

    /// The frame read back by the last armed `display`, at surface size, or null.
    public BufferedImage capturedImage() {
        return capturedImage;
    }

    /// A snapshot of the counters, safe to take from any thread.
    public Diagnostics diagnostics() {
        return new Diagnostics(renderer, version, depthBits, geometryUploads, contextsCreated,
            contextsDisposed, liveBuffers, liveColorBuffers);
    }

    /// Counts a new context, records the GL strings and depth bits and links the shader program.
    @Override
    public void init(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();
        contextsCreated++;
        renderer = gl.glGetString(GL.GL_RENDERER);
        version = gl.glGetString(GL.GL_VERSION);
        depthBits = drawable.getChosenGLCapabilities().getDepthBits();
        int vertex = compile(gl, GL2.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment;
        try {
            fragment = compile(gl, GL2.GL_FRAGMENT_SHADER, "#version 120\n"
                + StudioLighting.glslFunction() + HighQualityMaterial.fragmentFunctions() + FRAGMENT_MAIN);
        } catch (GLException failure) {
            gl.glDeleteShader(vertex);
            throw failure;
        }
        program = gl.glCreateProgram();
        gl.glAttachShader(program, vertex);
        gl.glAttachShader(program, fragment);
        gl.glBindAttribLocation(program, POSITION, "aPosition");
        gl.glBindAttribLocation(program, NORMAL, "aNormal");
        gl.glBindAttribLocation(program, COLOR, "aColor");
        gl.glLinkProgram(program);
        // Deleted shaders live on while attached, so the program owns them from here.
        gl.glDeleteShader(vertex);
        gl.glDeleteShader(fragment);
        int[] status = new int[1];
        gl.glGetProgramiv(program, GL2.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String message = log(gl, program, false);
            gl.glDeleteProgram(program);
            program = 0;
            throw new GLException("Shader link failed: " + message);
        }
        matrixUniform = gl.glGetUniformLocation(program, "uMatrix");
        normalMatrixUniform = gl.glGetUniformLocation(program, "uNormalMatrix");
        shadingUniform = gl.glGetUniformLocation(program, "uShading");
        materialUniform = gl.glGetUniformLocation(program, "uMaterial");
    }

    /// Clears, draws the submitted frame and overlay, drops buffers the frame no longer uses and
    /// performs an armed capture. A GL error raised while drawing is thrown as [GLException].
    @Override
    public void display(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();
        int width = drawable.getSurfaceWidth();
        int height = drawable.getSurfaceHeight();
        gl.glViewport(0, 0, width, height);
        gl.glClearColor(BACKGROUND.getRed() / 255f, BACKGROUND.getGreen() / 255f,
            BACKGROUND.getBlue() / 255f, 1f);
        gl.glClearDepth(1.0);
        gl.glDepthMask(true);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        SceneFrame current = frame;
        if (current != null) {
            drawItems(gl, current);
        }
        release(gl, current);
        drawOverlay(gl, current, measurementOverlay, width, height);
        int error = gl.glGetError();
        if (error != GL.GL_NO_ERROR) {
            throw new GLException("OpenGL error 0x" + Integer.toHexString(error));
        }
        if (captureArmed) {
            captureArmed = false;
            capturedImage = readBack(gl, width, height);
        }
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        drawable.getGL().glViewport(x, y, width, height);
    }

    /// Frees every buffer and the shader program; a later `init` starts afresh.
    @Override
    public void dispose(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();
        release(gl, null);
        if (program != 0) {
            gl.glDeleteProgram(program);
            program = 0;
        }
        contextsDisposed++;
    }

    /// Opaque items first, then translucent ones without depth writes, then overlay items on top.
    private void drawItems(GL2 gl, SceneFrame current) {
        List<SceneFrame.Item> items = new ArrayList<>(current.items());
        items.sort(Comparator.comparingInt(item -> item.overlay() ? 2 : item.color().getAlpha() < 255 ? 1 : 0));
        ViewportCamera camera = current.camera();
        double depth = current.depthRadius();
        HighQualityMaterial hq = material;
        gl.glUseProgram(program);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthFunc(GL.GL_LESS);
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        // Pushes filled triangles back a little so their own edges stay visible.
        gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
        gl.glPolygonOffset(1f, 1f);
        gl.glEnableVertexAttribArray(POSITION);
        gl.glEnableVertexAttribArray(NORMAL);
        for (SceneFrame.Item item : items) {
            if (item.vertexCount() == 0) continue;
            if (item.overlay()) gl.glDisable(GL.GL_DEPTH_TEST);
            gl.glDepthMask(!item.overlay() && item.color().getAlpha() == 255);
            float[][] matrices = matrices(camera, item.pose(), depth);
            gl.glUniformMatrix4fv(matrixUniform, 1, false, matrices[0], 0);
            gl.glUniformMatrix3fv(normalMatrixUniform, 1, false, matrices[1], 0);
            int stride = item.sampleStride();
            gl.glBindBuffer(GL.GL_ARRAY_BUFFER, geometryBuffer(gl, item.geometry()));
            long first = (long) item.firstVertex() * VERTEX_BYTES;
            gl.glVertexAttribPointer(POSITION, 3, GL.GL_FLOAT, false, VERTEX_BYTES * stride, first);
            gl.glVertexAttribPointer(NORMAL, 3, GL.GL_FLOAT, false, VERTEX_BYTES * stride,
                first + 3 * Float.BYTES);
            if (item.colors() != null) {
                gl.glBindBuffer(GL.GL_ARRAY_BUFFER, colorBuffer(gl, item.colors()));
                gl.glVertexAttribPointer(COLOR, 4, GL.GL_FLOAT, false, COLOR_BYTES * stride,
                    (long) item.firstVertex() * COLOR_BYTES);
                gl.glEnableVertexAttribArray(COLOR);
            } else {
                float[] rgba = item.color().getRGBComponents(null);
                gl.glDisableVertexAttribArray(COLOR);
                gl.glVertexAttrib4f(COLOR, rgba[0], rgba[1], rgba[2], rgba[3]);
            }
            gl.glUniform1i(shadingUniform, !item.lit() ? FLAT
                : !item.studioLighting() ? LIT : hq == null ? STUDIO : MATERIAL);
            gl.glUniform1i(materialUniform, hq == null ? 0 : hq.shaderId());
            gl.glLineWidth(item.lineWidth());
            gl.glPointSize(item.lineWidth());
            int mode = switch (item.geometry().topology()) {
                case TRIANGLES -> GL.GL_TRIANGLES;
                case LINES -> GL.GL_LINES;
                case POINTS -> GL.GL_POINTS;
            };
            if (mode == GL.GL_TRIANGLES && item.wireframe()) {
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
            }
            gl.glDrawArrays(mode, 0, item.vertexCount());
            if (mode == GL.GL_TRIANGLES && item.edges() && !item.wireframe()) {
                // Translucent black outlines, as the Java2D STL painter draws them.
                gl.glDisableVertexAttribArray(COLOR);
                gl.glVertexAttrib4f(COLOR, 0f, 0f, 0f, 0.4f);
                gl.glUniform1i(shadingUniform, FLAT);
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
                gl.glDepthFunc(GL.GL_LEQUAL);
                gl.glDrawArrays(mode, 0, item.vertexCount());
                gl.glDepthFunc(GL.GL_LESS);
            }
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
        }
        gl.glDisableVertexAttribArray(POSITION);
        gl.glDisableVertexAttribArray(NORMAL);
        gl.glDisableVertexAttribArray(COLOR);
        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
        gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDepthMask(true);
        gl.glUseProgram(0);
    }

    /// Returns the VBO of the geometry, uploading it on first use.
    private int geometryBuffer(GL2 gl, RenderGeometry geometry) {
        return geometryBuffers.computeIfAbsent(geometry, key -> {
            FloatBuffer data = Buffers.newDirectFloatBuffer(key.vertexCount() * 6);
            key.writeInterleaved(data);
            geometryUploads++;
            return upload(gl, data);
        });
    }

    private int colorBuffer(GL2 gl, VertexColors colors) {
        return colorBuffers.computeIfAbsent(colors, key -> {
            FloatBuffer data = Buffers.newDirectFloatBuffer(key.size() * 4);
            key.write(data);
            return upload(gl, data);
        });
    }

    private static int upload(GL2 gl, FloatBuffer data) {
        int[] name = new int[1];
        gl.glGenBuffers(1, name, 0);
        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, name[0]);
        gl.glBufferData(GL.GL_ARRAY_BUFFER, (long) data.remaining() * Float.BYTES, data,
            GL.GL_STATIC_DRAW);
        return name[0];
    }

    /// Deletes the buffers of every geometry and colour set the frame no longer uses; a null
    /// frame releases all of them.
    private void release(GL2 gl, SceneFrame current) {
        Set<Object> used = Collections.newSetFromMap(new IdentityHashMap<>());
        if (current != null) {
            for (SceneFrame.Item item : current.items()) {
                used.add(item.geometry());
                if (item.colors() != null) used.add(item.colors());
            }
        }
        List<Integer> names = new ArrayList<>();
        geometryBuffers.entrySet().removeIf(entry -> !used.contains(entry.getKey())
            && names.add(entry.getValue()));
        colorBuffers.entrySet().removeIf(entry -> !used.contains(entry.getKey())
            && names.add(entry.getValue()));
        if (!names.isEmpty()) {
            gl.glDeleteBuffers(names.size(), names.stream().mapToInt(Integer::intValue).toArray(), 0);
        }
        liveBuffers = geometryBuffers.size();
        liveColorBuffers = colorBuffers.size();
    }

    /// Builds the column-major clip matrix and normal matrix of one item. The rotation is the
    /// pose's turn about Y, then the camera spin, X tilt and Y rotation; x and y then map to the
    /// pixels ViewportCamera.project gives, and view depth z to -z/depth, so larger z is nearer.
    private static float[][] matrices(ViewportCamera camera, SceneFrame.Pose pose, double depth) {
        double ax = Math.toRadians(camera.rotationX());
        double[][] tilt = {{1, 0, 0}, {0, Math.cos(ax), -Math.sin(ax)}, {0, Math.sin(ax), Math.cos(ax)}};
        double[][] view = multiply(rotationY(camera.rotationY()), multiply(tilt, rotationY(camera.spin())));
        double[][] rotation = multiply(view, rotationY(pose.rotationY()));
        double[] t = {pose.x(), pose.y(), pose.z()};
        double[] scaleRow = {2 * camera.scale() / camera.width(), 2 * camera.scale() / camera.height(), -1 / depth};
        double[] shift = {2 * camera.offsetX() / camera.width() - 1, 1 - 2 * camera.offsetY() / camera.height(), 0};
        float[] clip = new float[16];
        float[] normal = new float[9];
        for (int row = 0; row < 3; row++) {
            double translated = 0;
            for (int column = 0; column < 3; column++) {
                clip[column * 4 + row] = (float) (scaleRow[row] * rotation[row][column]);
                normal[column * 3 + row] = (float) rotation[row][column];
                translated += view[row][column] * t[column];
            }
            clip[12 + row] = (float) (scaleRow[row] * translated + shift[row]);
        }
        clip[15] = 1f;
        return new float[][] {clip, normal};
    }

    /// Rotation about Y as ViewportCamera applies it: x' = x cos + z sin, z' = -x sin + z cos.
    private static double[][] rotationY(double degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        return new double[][] {{c, 0, s}, {0, 1, 0}, {-s, 0, c}};
    }

    private static double[][] multiply(double[][] a, double[][] b) {
        double[][] product = new double[3][3];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                for (int k = 0; k < 3; k++) product[row][column] += a[row][k] * b[k][column];
            }
        }
        return product;
    }

    /// Paints labels, the view cube, the result warning and the measurement at camera size with
    /// Java2D, then blends that image over the scene, stretched to the surface. Nothing is drawn
    /// when there is nothing to paint.
    private void drawOverlay(GL2 gl, SceneFrame current, MeasurementOverlay measurement,
            int width, int height) {
        boolean labels = current != null && !current.labels().isEmpty();
        boolean cube = current != null && current.overlay();
        boolean warning = current != null && current.resultWarning() != null
            && !current.resultWarning().isBlank();
        if (!labels && !cube && !warning && measurement == null) return;
        int imageWidth = current != null ? current.camera().width() : width;
        int imageHeight = current != null ? current.camera().height() : height;
        if (overlayImage == null || overlayImage.getWidth() != imageWidth
                || overlayImage.getHeight() != imageHeight) {
            overlayImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB_PRE);
        }
        Graphics2D graphics = overlayImage.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Clear);
            graphics.fillRect(0, 0, imageWidth, imageHeight);
            graphics.setComposite(AlphaComposite.SrcOver);
            if (labels) {
                for (SceneFrame.Label label : current.labels()) {
                    double[] point = current.camera().project(label.x(), label.y(), label.z());
                    graphics.setColor(label.color());
                    graphics.drawString(label.text(), (float) point[0], (float) point[1]);
                }
            }
            if (cube) viewOverlay.paint(graphics, imageWidth, imageHeight, current.camera().spin());
            if (warning) ResultWarning.paint(graphics, current.resultWarning(), imageWidth, imageHeight);
            if (measurement != null) measurement.paint(graphics, imageWidth, imageHeight);
        } finally {
            graphics.dispose();
        }
        int[] pixels = ((DataBufferInt) overlayImage.getRaster().getDataBuffer()).getData();
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA);
        // The image's top row goes to the top of the surface and the rows run downwards.
        gl.glWindowPos2i(0, height);
        gl.glPixelZoom((float) width / imageWidth, -(float) height / imageHeight);
        gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 4);
        gl.glDrawPixels(imageWidth, imageHeight, GL.GL_BGRA, GL2.GL_UNSIGNED_INT_8_8_8_8_REV,
            IntBuffer.wrap(pixels));
        gl.glPixelZoom(1f, 1f);
        gl.glDisable(GL.GL_BLEND);
    }

    /// Reads the back buffer before it is swapped, flipping GL's bottom-up rows.
    private static BufferedImage readBack(GL2 gl, int width, int height) {
        IntBuffer pixels = Buffers.newDirectIntBuffer(width * height);
        gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 4);
        gl.glReadPixels(0, 0, width, height, GL.GL_BGRA, GL2.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            pixels.get((height - 1 - y) * width, row);
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        return image;
    }

    private int compile(GL2 gl, int type, String source) {
        int shader = gl.glCreateShader(type);
        gl.glShaderSource(shader, 1, new String[] {source}, null, 0);
        gl.glCompileShader(shader);
        int[] status = new int[1];
        gl.glGetShaderiv(shader, GL2.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String message = log(gl, shader, true);
            gl.glDeleteShader(shader);
            throw new GLException("Shader compile failed: " + message);
        }
        return shader;
    }

    private static String log(GL2 gl, int object, boolean shader) {
        int[] length = new int[1];
        if (shader) gl.glGetShaderiv(object, GL2.GL_INFO_LOG_LENGTH, length, 0);
        else gl.glGetProgramiv(object, GL2.GL_INFO_LOG_LENGTH, length, 0);
        byte[] text = new byte[Math.max(1, length[0])];
        if (shader) gl.glGetShaderInfoLog(object, text.length, length, 0, text, 0);
        else gl.glGetProgramInfoLog(object, text.length, length, 0, text, 0);
        return new String(text, 0, length[0]).trim();
    }
}
