/*
 * Holds an immutable snapshot of a voxel surface for drawing: sampled surface points, square faces
 * with center and normal, bounding corners, a uniform voxel size, and precomputed render
 * geometries keyed by long ids, plus bookkeeping counters. Every constructor delegates to the
 * widest one, which clones each incoming array and copies each list. Getters hand out clones or
 * read-only views, so callers never reach the stored arrays. When no point geometries are
 * supplied, the widest constructor builds one from the surface points itself.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * CPU-side mesh data for the 3D voxel viewport.
 */
public class VoxelRenderData {
    /**
     * Each element is a private clone of the caller's array, held in an unmodifiable list.
     */
    private final List<double[]> surfacePoints;
    private final List<VoxelFace> surfaceFaces;
    private final double[] minBounds;
    private final double[] maxBounds;
    private final double voxelSizeMm;

    private final Map<Long, RenderGeometry> chunkGeometries;
    private final Map<Long, RenderGeometry> pointGeometries;
    /**
     * Derived as ceil(total point vertices / 100,000), never below 1. For example, 250,000
     * vertices give ceil(2.5) = 3, and any total up to 100,000, including zero, gives 1. The
     * fallback geometry built from surface points always gets 1.
     */
    private final int pointSampleStride;
    private final long sourceId;
    private final long revision;
    private final long chunkBuilds;
    private final long preparationNanos;

    public Map<Long, RenderGeometry> getChunkGeometries() { return chunkGeometries; }

    public Map<Long, RenderGeometry> getPointGeometries() { return pointGeometries; }

    public int getPointSampleStride() { return pointSampleStride; }

    public long getSourceId() { return sourceId; }

    public long getRevision() { return revision; }

    public long getChunkBuilds() { return chunkBuilds; }

    public long getPreparationNanos() { return preparationNanos; }

    /**
     * Defaults to no faces and a voxel size of 1.0, so only the point cloud can be drawn.
     */
    public VoxelRenderData(List<double[]> surfacePoints, double[] minBounds, double[] maxBounds) {
        this(surfacePoints, Collections.emptyList(), minBounds, maxBounds, 1.0);
    }

    public VoxelRenderData(List<double[]> surfacePoints, List<VoxelFace> surfaceFaces, double[] minBounds, double[] maxBounds, double voxelSizeMm) {
        this(surfacePoints, surfaceFaces, minBounds, maxBounds, voxelSizeMm, Map.of(), 0, 0, 0, 0);
    }

    VoxelRenderData(List<double[]> surfacePoints, List<VoxelFace> surfaceFaces, double[] minBounds, double[] maxBounds, double voxelSizeMm, Map<Long, RenderGeometry> geometries, long sourceId, long revision, long chunkBuilds, long preparationNanos) {
        this(surfacePoints, surfaceFaces, minBounds, maxBounds, voxelSizeMm, geometries, Map.of(), sourceId, revision, chunkBuilds, preparationNanos);
    }

    /**
     * minBounds, maxBounds, geometries and pointGeometries must be non-null, since they are
     * cloned, copied or queried without a check. A null point or face list becomes an empty list.
     */
    VoxelRenderData(List<double[]> surfacePoints, List<VoxelFace> surfaceFaces, double[] minBounds, double[] maxBounds, double voxelSizeMm, Map<Long, RenderGeometry> geometries, Map<Long, RenderGeometry> pointGeometries, long sourceId, long revision, long chunkBuilds, long preparationNanos) {
        this.surfacePoints = surfacePoints == null ? List.of() : surfacePoints.stream().map(p -> p.clone()).toList();
        this.surfaceFaces = surfaceFaces == null ? List.of() : List.copyOf(surfaceFaces);
        this.minBounds = minBounds.clone();
        this.maxBounds = maxBounds.clone();
        this.voxelSizeMm = voxelSizeMm;
        this.chunkGeometries = Map.copyOf(geometries);
        // A fallback POINTS geometry under key 0 is built from the cloned points only when the
        // caller gives none. With both empty, the stored map is empty and the stride is 1.
        if (pointGeometries.isEmpty() && !this.surfacePoints.isEmpty()) {
            var b = RenderGeometry.builder(RenderGeometry.Topology.POINTS);
            this.surfacePoints.forEach(p -> b.vertex(p, null)); this.pointGeometries = Map.of(0L, b.build()); this.pointSampleStride = 1;
        } else { this.pointGeometries = Map.copyOf(pointGeometries); long count=pointGeometries.values().stream().mapToLong(RenderGeometry::vertexCount).sum(); this.pointSampleStride = Math.max(1,(int)Math.ceil(count/100_000.0)); }
        this.sourceId = sourceId;
        this.revision = revision;
        this.chunkBuilds = chunkBuilds;
        this.preparationNanos = preparationNanos;
    }

    /**
     * Returns a read-only view that clones a point on every get, so each access allocates and
     * writes to the result never reach the stored arrays.
     */
    public List<double[]> getSurfacePoints() {
        return new AbstractList<>() {
            public int size() { return surfacePoints.size(); }
            public double[] get(int i) { return surfacePoints.get(i).clone(); }
        };
    }
    public List<VoxelFace> getSurfaceFaces() { return Collections.unmodifiableList(surfaceFaces); }

    public double[] getMinBounds() {
        return minBounds.clone();
    }

    public double[] getMaxBounds() {
        return maxBounds.clone();
    }

    public double getVoxelSizeMm() {
        return voxelSizeMm;
    }

    public static class VoxelFace {
        private final double[] center;
        private final double[] normal;
        private final double sizeMm;

        /**
         * NaN marks the face as having no size of its own, so getSizeMm falls back to the uniform
         * size.
         */
        public VoxelFace(double[] center, double[] normal) { this(center, normal, Double.NaN); }

        public VoxelFace(double[] center, double[] normal, double sizeMm) {
            this.sizeMm = sizeMm;
            this.center = center.clone();
            this.normal = normal.clone();
        }

        public double[] getCenter() {
            return center.clone();
        }

        /**
         * A face built without a size returns the argument, e.g. 0.5 for a uniform 0.5. A face
         * built with 0.25 returns 0.25 whatever the argument.
         */
        public double getSizeMm(double uniformSizeMm) { return Double.isNaN(sizeMm) ? uniformSizeMm : sizeMm; }

        public double[] getNormal() {
            return normal.clone();
        }
    }
}
