/*
 * Draws a voxel snapshot onto a Java2D graphics context with a hand-rolled orthographic
 * projection. render derives screen offsets and rotation sines and cosines from the viewport
 * state, and sets the workpiece spin. It then either paints solid faces back to front with
 * optional lighting and color scale, or falls back to 2-pixel dots for the surface points. Every
 * vertex goes through rotate, which reads spin values held in instance fields, so setSpin must run
 * before any rotate in a frame.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.StudioLighting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VoxelRenderer {
    public void render(
            Graphics2D g2,
            VoxelRenderData voxelData,
            int width,
            int height,
            ViewportState state,
            double[] center,
            double scale,
            SimulationRenderOptions renderOptions,
            RemainingStockColorScale colorScale) {
        if (voxelData == null) {
            return;
        }

        double centerX = width / 2.0;
        double centerY = height / 2.0;

        // Puts the model point center at the panel middle plus the user pan. With width 800,
        // center x 10 and scale 2, offsetX is 400 - 20 = 380, and x = 10 projects to 10 * 2 + 380
        // = 400.
        double offsetX = centerX - center[0] * scale + state.getOffsetX();
        // center[1] is added rather than subtracted because projectY negates y, as screen y grows
        // downward.
        double offsetY = centerY + center[1] * scale + state.getOffsetY();

        double rotX = Math.toRadians(state.getRotationX());
        double rotY = Math.toRadians(state.getRotationY());
        double cosX = Math.cos(rotX);
        double sinX = Math.sin(rotX);
        double cosY = Math.cos(rotY);
        double sinY = Math.sin(rotY);

        setSpin(state.getWorkpieceSpin());
        // A null options object turns off faces, lighting and the color scale, leaving the point
        // cloud.
        boolean solidFaces = (renderOptions != null && renderOptions.isSolidFacesEnabled());
        boolean lighting = (renderOptions != null && renderOptions.isLightingEnabled());
        boolean colorScaleEnabled = (renderOptions != null && renderOptions.isColorScaleEnabled());

        // Faces are drawn only when enabled and present; with solid faces on but no faces stored,
        // the point cloud is used instead.
        if (solidFaces && !voxelData.getSurfaceFaces().isEmpty()) {
            renderFaces(g2, voxelData, offsetX, offsetY, scale, cosX, sinX, cosY, sinY, lighting,
                    colorScaleEnabled ? colorScale : null);
            return;
        }

        List<double[]> points = voxelData.getSurfacePoints();
        if (points.isEmpty()) {
            return;
        }

        g2.setColor(new Color(0.85f, 0.85f, 0.95f, 0.8f));
        for (double[] p : points) {
            double[] p3 = rotate(p, cosX, sinX, cosY, sinY);
            double sx = projectX(p3[0], scale, offsetX);
            double sy = projectY(p3[1], scale, offsetY);
            // Each dot is 2 by 2 pixels, shifted by one so it straddles the projected point; the
            // int casts truncate toward zero.
            g2.fillRect((int) sx - 1, (int) sy - 1, 2, 2);
        }
    }

    /**
     * Uses the painter's algorithm: faces are sorted by the depth of their rotated centers and
     * drawn in that order, so later, nearer faces overwrite farther ones. Faces whose rotated
     * normal does not point toward +Z are culled.
     */
    private void renderFaces(
            Graphics2D g2,
            VoxelRenderData voxelData,
            double offsetX,
            double offsetY,
            double scale,
            double cosX,
            double sinX,
            double cosY,
            double sinY,
            boolean lighting,
            RemainingStockColorScale colorScale) {
        List<VoxelRenderData.VoxelFace> faces = voxelData.getSurfaceFaces();
        List<FaceDepth> sortedFaces = new ArrayList<>(faces.size());
        for (VoxelRenderData.VoxelFace face : faces) {
            double[] center = face.getCenter();
            double[] rotated = rotate(center, cosX, sinX, cosY, sinY);
            sortedFaces.add(new FaceDepth(face, rotated[2]));
        }
        // Ascending order draws the most negative z first. Culling keeps only normals with
        // positive z, so +z faces the viewer and nearer faces are painted last.
        sortedFaces.sort(Comparator.comparingDouble(a -> a.depth));

        for (FaceDepth entry : sortedFaces) {
            VoxelRenderData.VoxelFace face = entry.face;
            double[] center = face.getCenter();
            double[] normal = face.getNormal();

            double[] rotatedNormal = rotate(normal, cosX, sinX, cosY, sinY);
            if (rotatedNormal[2] <= 0.0) {
                continue;
            }

            // Corners are built from the unrotated center and normal at half the face size; each
            // corner is then rotated and projected like any other point.
            double[][] corners = buildFaceCorners(center, normal, face.getSizeMm(voxelData.getVoxelSizeMm()) * 0.5);
            if (corners == null) {
                continue;
            }

            int[] xs = new int[4];
            int[] ys = new int[4];
            for (int i = 0; i < 4; i++) {
                double[] p = rotate(corners[i], cosX, sinX, cosY, sinY);
                xs[i] = (int) Math.round(projectX(p[0], scale, offsetX));
                ys[i] = (int) Math.round(projectY(p[1], scale, offsetY));
            }

            Color base = null;
            if (colorScale != null) {
                base = colorScale.getColorForFace(face);
            }
            // Faces the color scale gives no color, and all faces when the scale is off, get the
            // default pale blue-grey.
            if (base == null) {
                base = new Color(0.85f, 0.85f, 0.95f);
            }
            Color shaded = lighting ? applyLighting(base, rotatedNormal) : base;
            g2.setColor(shaded);
            g2.fillPolygon(xs, ys, 4);
        }
    }

    private double[][] buildFaceCorners(double[] center, double[] normal, double half) {
        return VoxelMeshBuilder.faceCorners(center, normal, half);
    }

    /**
     * Scales each channel by the lighting intensity and clamps it to 0..1, so intensities above 1
     * saturate. For example, a channel of 0.85 at intensity 1.3 gives 1.105, which is clamped to
     * 1. The result is opaque.
     */
    private Color applyLighting(Color base, double[] viewNormal) {
        double intensity = StudioLighting.intensity(viewNormal[0], viewNormal[1], viewNormal[2]);
        float r = clamp((base.getRed() / 255.0f) * (float) intensity);
        float g = clamp((base.getGreen() / 255.0f) * (float) intensity);
        float b = clamp((base.getBlue() / 255.0f) * (float) intensity);
        return new Color(r, g, b);
    }

    private float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private double projectX(double x, double scale, double offsetX) {
        return x * scale + offsetX;
    }

    private double projectY(double y, double scale, double offsetY) {
        return -y * scale + offsetY;
    }

    private double spinCos = 1, spinSin = 0;
    private boolean spun;

    /**
     * Zero degrees clears spun, so rotate skips the spin step entirely.
     */
    private void setSpin(double degrees) {
        spun = degrees != 0;
        spinCos = Math.cos(Math.toRadians(degrees));
        spinSin = Math.sin(Math.toRadians(degrees));
    }

    /**
     * Applies, in order, the workpiece spin about Y, the view rotation about X (mixing y and z),
     * then the view rotation about Y (mixing x and the new z). The result is a new array and v is
     * left unchanged.
     */
    private double[] rotate(double[] v, double cosX, double sinX, double cosY, double sinY) {
        double x = v[0];
        double y = v[1];
        double z = v[2];

        // Workpiece spin, then the view rotation.
        if (spun) {
            double sx = x * spinCos + z * spinSin;
            double sz = -x * spinSin + z * spinCos;
            x = sx;
            z = sz;
        }

        double y1 = y * cosX - z * sinX;
        double z1 = y * sinX + z * cosX;

        double x2 = x * cosY + z1 * sinY;
        double z2 = -x * sinY + z1 * cosY;

        return new double[] { x2, y1, z2 };
    }

    /**
     * Pairs a face with its rotated center z, so sorting needs the rotation only once per face.
     */
    private static final class FaceDepth {
        private final VoxelRenderData.VoxelFace face;
        private final double depth;

        private FaceDepth(VoxelRenderData.VoxelFace face, double depth) {
            this.face = face;
            this.depth = depth;
        }
    }
}
