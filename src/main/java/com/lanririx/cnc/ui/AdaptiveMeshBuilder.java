/*
 * Turns adaptive simulation snapshots into VoxelRenderData and keeps one cached mesh per root key,
 * rebuilding only the roots the snapshot reports as changed since the last committed revision. The
 * cache is cleared when the source id changes, and the revision must never go backwards. Each
 * build works on a copy of the cache and commits it only at the end, so a cancellation thrown part
 * way leaves the previous cache and revision in place. Per root, every occupied leaf emits the
 * parts of its six faces that face neighbors do not fully cover, plus one center point if it
 * emitted any face.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.simulation.SimulationSnapshot;
import com.lanririx.cnc.ui.simulation.SimulationSurfaceBuilder;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/** Builds per-root surface meshes from adaptive snapshots, rebuilding only roots changed since the last revision. */
public final class AdaptiveMeshBuilder implements SimulationSurfaceBuilder {
  private record Mesh(
      RenderGeometry geometry,
      RenderGeometry points,
      List<VoxelRenderData.VoxelFace> faces
  ) {}

  /**
   * A TreeMap keeps roots in key order, so faces and sampled points come out in the same order on
   * every build. Int keys from the snapshot are widened to long.
   */
  private final Map<Long, Mesh> roots = new TreeMap<>();
  /**
   * -1 marks that nothing has been committed yet for the current source.
   */
  private long source = -1L;
  private long revision = -1L;
  /**
   * Counts root rebuilds across all calls and is never reset, even on a source change. It can grow
   * during a build that is later cancelled.
   */
  private long builds;

  @Override
  public VoxelRenderData build(SimulationSnapshot input, BooleanSupplier cancelled) {
    // Throws if called on the Swing event thread.
    if (SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Adaptive meshing must run off EDT");
    }
    if (!(input instanceof AdaptiveSnapshot snapshot)) {
      throw new IllegalArgumentException("Adaptive snapshot required");
    }
    long start = System.nanoTime();
    if (source != snapshot.sourceId()) {
      roots.clear();
      source = snapshot.sourceId();
      revision = -1L;
    }
    // An equal revision is accepted; only a lower one is rejected.
    if (snapshot.revision() < revision) {
      throw new IllegalArgumentException("Snapshot revision regressed");
    }
    // All changes go into this copy; roots stays unchanged until the commit after a successful
    // build.
    Map<Long, Mesh> updated = new TreeMap<>(roots);
    for (int key : snapshot.rootsChangedSince(revision)) {
      check(cancelled);
      Mesh mesh = buildRoot(snapshot, key, cancelled);
      // A rebuilt root that now has no faces is dropped from the cache instead of being stored
      // empty.
      if (mesh.faces().isEmpty()) {
        updated.remove((long) key);
      } else {
        updated.put((long) key, mesh);
      }
      builds++;
    }
    Map<Long, RenderGeometry> geometries = new TreeMap<>();
    Map<Long, RenderGeometry> pointGeometries = new TreeMap<>();
    List<VoxelRenderData.VoxelFace> faces = new ArrayList<>();
    List<double[]> points = new ArrayList<>();
    long count = updated.values().stream().mapToLong(m -> m.points().vertexCount()).sum();
    // Subsamples the center points to about 100,000 in total. For example, 250,000 points give a
    // stride of ceil(2.5) = 3, which keeps about 83,334 points; 0 points give a stride of 1. index
    // runs across all roots, so sampling continues from one root to the next.
    int stride = Math.max(1, (int) Math.ceil(count / 100_000.0));
    int index = 0;
    for (var entry : updated.entrySet()) {
      check(cancelled);
      Mesh mesh = entry.getValue();
      geometries.put(entry.getKey(), mesh.geometry());
      pointGeometries.put(entry.getKey(), mesh.points());
      faces.addAll(mesh.faces());
      for (int i = 0; i < mesh.points().vertexCount(); i++) {
        if (index++ % stride == 0) {
          points.add(mesh.points().point(i));
        }
      }
    }
    VoxelRenderData result = new VoxelRenderData(
        points,
        faces,
        snapshot.minBounds(),
        snapshot.maxBounds(),
        snapshot.profile().minimumSizeMm(),
        geometries,
        pointGeometries,
        source,
        snapshot.revision(),
        builds,
        System.nanoTime() - start);
    // Commit happens only here, after every cancellation check has passed.
    roots.clear();
    roots.putAll(updated);
    revision = snapshot.revision();
    return result;
  }

  /**
   * For each occupied leaf in the root, each axis is visited in both directions. u and v are the
   * other two axes in cyclic order. The face plane lies at the leaf's coordinate on the low side
   * and at coordinate plus size on the high side.
   */
  private static Mesh buildRoot(AdaptiveSnapshot snapshot, int key, BooleanSupplier cancelled) {
    RenderGeometry.Builder geometry = RenderGeometry.builder(RenderGeometry.Topology.TRIANGLES);
    RenderGeometry.Builder points = RenderGeometry.builder(RenderGeometry.Topology.POINTS);
    List<VoxelRenderData.VoxelFace> faces = new ArrayList<>();
    snapshot.forEachOccupiedRoot(key, leaf -> {
      check(cancelled);
      int before = faces.size();
      for (int axis = 0; axis < 3; axis++) {
        for (int sign : new int[]{-1, 1}) {
          List<AdaptiveSnapshot.Leaf> neighbors = new ArrayList<>();
          snapshot.faceNeighbors(leaf, axis, sign > 0, neighbors::add);
          int u = (axis + 1) % 3;
          int v = (axis + 2) % 3;
          int plane = coordinate(leaf, axis) + (sign > 0 ? leaf.size() : 0);
          patch(snapshot, axis, sign, plane, coordinate(leaf, u), coordinate(leaf, v),
              leaf.size(), neighbors, geometry, faces, cancelled);
        }
      }
      // Only leaves that exposed at least one face contribute a center point.
      if (faces.size() > before) {
        points.vertex(snapshot.centerMm(leaf), null);
      }
    });
    return new Mesh(geometry.build(), points.build(), List.copyOf(faces));
  }

  /** Emits the uncovered part of a leaf face, splitting it into quarters where neighbors cover it only partly. */
  private static void patch(
      AdaptiveSnapshot snapshot, int axis, int sign, int plane, int u0, int v0,
      int size, List<AdaptiveSnapshot.Leaf> neighbors, RenderGeometry.Builder geometry,
      List<VoxelRenderData.VoxelFace> faces, BooleanSupplier cancelled) {
    check(cancelled);
    int u = (axis + 1) % 3;
    int v = (axis + 2) % 3;
    boolean partial = false;
    for (AdaptiveSnapshot.Leaf neighbor : neighbors) {
      int nu = coordinate(neighbor, u);
      int nv = coordinate(neighbor, v);
      int ns = neighbor.size();
      // Checks whether the neighbor's square overlaps this face square in u and v, with the far
      // edges exclusive, so squares that only touch do not count.
      if (nu < u0 + size && nu + ns > u0 && nv < v0 + size && nv + ns > v0) {
        // A neighbor that covers the whole square hides it, so nothing is emitted.
        if (nu <= u0 && nu + ns >= u0 + size && nv <= v0 && nv + ns >= v0 + size) {
          return;
        }
        partial = true;
      }
    }
    if (partial) {
      // A partly covered size-4 square splits into four size-2 quarters, each tested again against
      // the same neighbors. A partly covered size-1 square has half 0 and cannot be split, so it
      // throws.
      int half = size / 2;
      if (half == 0) {
        throw new IllegalStateException("Non-dyadic face contact");
      }
      for (int a = 0; a < 2; a++) {
        for (int b = 0; b < 2; b++) {
          patch(snapshot, axis, sign, plane, u0 + a * half, v0 + b * half, half,
              neighbors, geometry, faces, cancelled);
        }
      }
      return;
    }
    // Converts grid units to millimetres from the snapshot origin. With unit 0.5, u0 4 and size 2,
    // the center on u is origin + (4 + 1) × 0.5 = origin + 2.5.
    double unit = snapshot.profile().minimumSizeMm();
    double[] center = new double[3];
    double[] normal = new double[3];
    double[] origin = snapshot.minBounds();
    center[axis] = origin[axis] + plane * unit;
    center[u] = origin[u] + (u0 + size * 0.5) * unit;
    center[v] = origin[v] + (v0 + size * 0.5) * unit;
    normal[axis] = sign;
    double mm = size * unit;
    faces.add(new VoxelRenderData.VoxelFace(center, normal, mm));
    // The quad is emitted as triangles 0-1-2 and 0-2-3, with corners half the face width from the
    // center.
    double[][] corners = VoxelMeshBuilder.faceCorners(center, normal, mm * 0.5);
    geometry.triangle(corners[0], corners[1], corners[2], normal)
        .triangle(corners[0], corners[2], corners[3], normal);
  }

  private static int coordinate(AdaptiveSnapshot.Leaf leaf, int axis) {
    return axis == 0 ? leaf.x() : axis == 1 ? leaf.y() : leaf.z();
  }

  /**
   * Reacts both to thread interruption and to the caller's flag. The unchecked
   * CancellationException unwinds out of build before the commit step.
   */
  private static void check(BooleanSupplier cancelled) {
    if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean()) {
      throw new CancellationException();
    }
  }
}
