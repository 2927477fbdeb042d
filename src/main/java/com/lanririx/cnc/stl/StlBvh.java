/*
 * Builds a bounding volume hierarchy over a flat array of triangles, nine doubles per triangle,
 * and answers distance and inside-mesh queries against it. The constructor keeps a permutation of
 * triangle indices and recursively sorts and halves it into tree nodes. The nodes live in parallel
 * arrays indexed by node id, and the root is always node 0. Point, segment and surface queries
 * descend from the root, skipping any node whose box already lies at least as far away as the best
 * distance found so far. The inside test counts hits along a ray in +y and uses their parity.
 */
package com.lanririx.cnc.stl;

import java.util.concurrent.CancellationException;
import java.util.function.ToDoubleFunction;

/**
 * Simple Bounding Volume Hierarchy (BVH) over a triangle soup for closest-distance and point-in-mesh queries.
 *
 * Build: top-down median split using centroid ordering along the largest axis.
 */
public final class StlBvh {

  /**
   * A range with this many triangles or fewer becomes a leaf, so a 20-triangle mesh splits into
   * leaves of 5 triangles each.
   */
  private static final int MAX_LEAF_TRIANGLES = 8;

  public StlBvh(double[] triangles) {
    // The caller's array is kept by reference, so changing its contents after construction leaves
    // the node bounds stale.
    this.triangles = triangles == null ? new double[0] : triangles;
    // Integer division drops trailing values that do not complete a triangle, so a length of 20
    // gives 2 triangles.
    int triCount = this.triangles.length / 9;
    this.triIndices = new int[triCount];
    for (int i = 0; i < triCount; i++) this.triIndices[i] = i;
    // allocate arrays with an estimated capacity (2*N is safe upper bound for binary BVH)
    int maxNodes = Math.max(1, triCount * 2);
    this.nodeMinX = new double[maxNodes];
    this.nodeMinY = new double[maxNodes];
    this.nodeMinZ = new double[maxNodes];
    this.nodeMaxX = new double[maxNodes];
    this.nodeMaxY = new double[maxNodes];
    this.nodeMaxZ = new double[maxNodes];
    this.nodeLeft = new int[maxNodes];
    this.nodeRight = new int[maxNodes];
    this.nodeTriStart = new int[maxNodes];
    this.nodeTriCount = new int[maxNodes];
    // Nodes are handed out by allocNode in build order, so the root built first always gets id 0,
    // which every query starts from.
    this.nodeCount = 0;
    if (triCount > 0) {
      buildNode(0, triCount);
    } else {
      // root leaf with no triangles
      int id = allocNode();
      // This single empty leaf gives the node arrays a valid root even when there are no
      // triangles.
      this.nodeTriStart[id] = 0;
      this.nodeTriCount[id] = 0;
      this.nodeLeft[id] = -1;
      this.nodeRight[id] = -1;
    }
  }

  /**
   * This tests the raw coordinate array length, not the number of complete triangles.
   */
  public boolean isEmpty() {
    return this.triangles.length == 0;
  }

  /**
   * This returns the array held by this object, not a copy.
   */
  public double[] getTriangles() {
    return this.triangles;
  }

  /**
   * Compute closest distance squared from a point (xyz) to the triangle surface.
   */
  public double closestDistanceSquared(double[] point) {
    // Without this early exit, descending an empty tree would report an infinite distance anyway,
    // so it only saves work.
    if (this.triangles.length == 0) return Double.POSITIVE_INFINITY;
    return closestDistSq(0, point, Double.POSITIVE_INFINITY);
  }

  /**
   * The recursion returns the smaller of bestSq and the squared distance from p to any triangle
   * under nodeId, so bestSq shrinks as it passes through the tree.
   */
  private double closestDistSq(int nodeId, double[] p, double bestSq) {
    double boxDistSq = aabbDistanceSquared(nodeId, p);
    // The box distance is a lower bound for every triangle inside the box, so once it reaches the
    // current best the whole subtree is skipped.
    if (boxDistSq >= bestSq) return bestSq;
    // A leaf is marked by a left child of -1 and is never identified by its triangle count.
    if (this.nodeLeft[nodeId] == -1) {
      // Leaf: check triangles
      int start = this.nodeTriStart[nodeId];
      int count = this.nodeTriCount[nodeId];
      for (int i = start; i < start + count; i++) {
        int ti = this.triIndices[i];
        int base = ti * 9;
        double dSq = distancePointTriangleSquared(p,
            this.triangles[base], this.triangles[base + 1], this.triangles[base + 2],
            this.triangles[base + 3], this.triangles[base + 4], this.triangles[base + 5],
            this.triangles[base + 6], this.triangles[base + 7], this.triangles[base + 8]);
        if (dSq < bestSq) {
          bestSq = dSq;
          // Zero cannot be beaten, so the search stops at once when the point lies on a triangle.
          if (bestSq <= 0.0) return 0.0;
        }
      }
      return bestSq;
    } else {
      int left = this.nodeLeft[nodeId];
      int right = this.nodeRight[nodeId];
      // Visit the closer child first to tighten bounds
      double da = aabbDistanceSquared(left, p);
      double db = aabbDistanceSquared(right, p);
      // On a tie the right child is visited first, which only changes visiting order and never the
      // result.
      if (da < db) {
        bestSq = closestDistSq(left, p, bestSq);
        bestSq = closestDistSq(right, p, bestSq);
      } else {
        bestSq = closestDistSq(right, p, bestSq);
        bestSq = closestDistSq(left, p, bestSq);
      }
      return bestSq;
    }
  }

  /**
   * Compute the exact minimum distance between the triangle soup represented by this BVH and {@code surface}.
   *
   * @param surface flat STL polygon soup with standard STL stride of {@code 9}
   * @param bestSquared current best squared distance; branches that cannot beat it are pruned
   * @return minimum squared surface distance, or a value >= {@code bestSquared} if no closer pair exists
   * @throws CancellationException if the caller thread is interrupted
   */
  public double closestSurfaceDistanceSquared(double[] surface, double bestSquared) {
    return closestSweptSurfaceDistanceSquared(surface, null, bestSquared);
  }

  /**
   * Compute the exact minimum distance between the triangle soup of this BVH and {@code surface} swept by
   * {@code translation}.
   *
   * <p>If {@code translation} is non-null and non-zero, the bounds of every {@code surface} triangle are
   * expanded by the displacement on the side of each component's sign, so BVH nodes outside the swept
   * bounds are rejected before any exact swept triangle pair is evaluated.
   *
   * @param surface flat STL polygon soup with standard STL stride of {@code 9}
   * @param translation displacement vector of length >= {@code 3}; may be null or zero
   * @param bestSquared pruning threshold in squared distance units
   * @return minimum squared surface distance, or a value >= {@code bestSquared} if no closer pair exists
   * @throws CancellationException if the caller thread is interrupted
   */
  public double closestSweptSurfaceDistanceSquared(double[] surface, double[] translation, double bestSquared) {
    // The threshold is passed back unchanged, so callers can chain calls across several BVHs.
    if (isEmpty()) return bestSquared;
    // A zero or missing translation selects the static query, which avoids building sweep objects.
    TriangleDistance.Point displacement = translation != null
        && (translation[0] != 0.0 || translation[1] != 0.0 || translation[2] != 0.0)
        ? TriangleDistance.Point.at(translation, 0)
        : null;
    // The loop stops once a zero distance is found, because no later triangle can improve it.
    for (int offset = 0; offset < surface.length && bestSquared > 0.0; offset += 9) {
      // isInterrupted leaves the thread's interrupt flag set, so the caller still sees it after
      // catching the exception.
      if (Thread.currentThread().isInterrupted()) throw new CancellationException();
      TriangleBounds bounds = TriangleBounds.of(surface, offset);
      if (displacement != null) bounds = bounds.swept(displacement);
      // For example, a surface triangle spanning x 0 to 1 swept by x = -2 gets bounds from -2 to
      // 1; if even that box is no closer to the root box than the best, the triangle is skipped.
      if (bounds.distanceSquared(this, 0) >= bestSquared) continue;
      TriangleDistance.Triangle triangle = new TriangleDistance.Triangle(surface, offset);
      // The query captures this surface triangle, and the private descent applies it to each
      // candidate mesh triangle that survives box pruning.
      ToDoubleFunction<TriangleDistance.Triangle> query = displacement == null
          ? other -> TriangleDistance.squared(triangle, other)
          : new TriangleDistance.Sweep(triangle, displacement)::squaredTo;
      // Passing the tightened best into each later triangle makes pruning stronger as the loop
      // goes on.
      bestSquared = closestSurfaceDistanceSquared(0, bounds, query, bestSquared);
    }
    return bestSquared;
  }

  /**
   * Compute the exact minimum distance between a start-to-end segment and the triangle soup
   * represented by this BVH.
   *
   * @param start flat vector containing at least {@code start.x}, {@code start.y}, and {@code start.z}
   * @param end flat vector containing at least {@code end.x}, {@code end.y}, and {@code end.z}
   * @param bestSquared pruning threshold in squared distance units
   * @return minimum squared segment-triangle-soup distance, or a value >= {@code bestSquared}
   * @throws CancellationException if the caller thread is interrupted
   */
  public double closestSegmentDistanceSquared(double[] start, double[] end, double bestSquared) {
    // Returning the threshold unchanged matches the contract that a result at or above bestSquared
    // means nothing closer was found.
    if (isEmpty()) return bestSquared;
    TriangleDistance.Point from = TriangleDistance.Point.at(start, 0);
    TriangleDistance.Point to = TriangleDistance.Point.at(end, 0);
    // A zero-size box at the start point, swept by end minus start, is exactly the axis-aligned
    // box of the segment.
    TriangleBounds bounds = new TriangleBounds(from.x(), from.y(), from.z(), from.x(), from.y(), from.z())
        .swept(to.minus(from));
    // If the segment's box is no closer to the root box than the threshold, no triangle can beat
    // it.
    if (bounds.distanceSquared(this, 0) >= bestSquared) return bestSquared;
    return closestSurfaceDistanceSquared(
        0,
        bounds,
        triangle -> TriangleDistance.segmentSquared(from, to, triangle),
        bestSquared);
  }

  /**
   * This is the shared descent for surface, swept and segment queries, and bounds must enclose
   * every point the query can measure from, or valid candidates would be pruned.
   */
  private double closestSurfaceDistanceSquared(
      int node,
      TriangleBounds bounds,
      ToDoubleFunction<TriangleDistance.Triangle> query,
      double best) {
    // Checking at every node lets a long traversal be cancelled without waiting for the outer
    // loop.
    if (Thread.currentThread().isInterrupted()) throw new CancellationException();
    if (this.nodeLeft[node] == -1) {
      int first = this.nodeTriStart[node];
      int last = first + this.nodeTriCount[node];
      for (int i = first; i < last && best > 0.0; i++) {
        int offset = this.triIndices[i] * 9;
        // Each mesh triangle's own box is tested before the exact query, which is usually much
        // more costly.
        if (bounds.distanceSquared(TriangleBounds.of(this.triangles, offset)) >= best) continue;
        TriangleDistance.Triangle candidate = new TriangleDistance.Triangle(this.triangles, offset);
        best = Math.min(best, query.applyAsDouble(candidate));
      }
      return best;
    }

    int left = this.nodeLeft[node];
    int right = this.nodeRight[node];
    double leftDistance = bounds.distanceSquared(this, left);
    double rightDistance = bounds.distanceSquared(this, right);
    // The nearer child is searched first so its result can prune the farther one; on a tie the
    // left child goes first.
    if (leftDistance <= rightDistance) {
      if (leftDistance < best) best = closestSurfaceDistanceSquared(left, bounds, query, best);
      if (rightDistance < best) best = closestSurfaceDistanceSquared(right, bounds, query, best);
    } else {
      if (rightDistance < best) best = closestSurfaceDistanceSquared(right, bounds, query, best);
      if (leftDistance < best) best = closestSurfaceDistanceSquared(left, bounds, query, best);
    }
    return best;
  }

  /**
   * Each axis adds the gap to the nearest box face, or zero when the point is within the slab,
   * giving 0 for a point inside the box; for example, a point 3 beyond maxX and 4 below minY gives
   * 25.
   */
  private double aabbDistanceSquared(int id, double[] p) {
    double dx = 0.0, dy = 0.0, dz = 0.0;
    double px = p[0], py = p[1], pz = p[2];
    // A degenerate box with min above max still yields a non-negative gap here.
    if (px < this.nodeMinX[id]) dx = this.nodeMinX[id] - px; else if (px > this.nodeMaxX[id]) dx = px - this.nodeMaxX[id];
    if (py < this.nodeMinY[id]) dy = this.nodeMinY[id] - py; else if (py > this.nodeMaxY[id]) dy = py - this.nodeMaxY[id];
    if (pz < this.nodeMinZ[id]) dz = this.nodeMinZ[id] - pz; else if (pz > this.nodeMaxZ[id]) dz = pz - this.nodeMaxZ[id];
    return dx * dx + dy * dy + dz * dz;
  }

  /**
   * Check whether a point lies inside a closed triangle mesh.
   * Uses ray casting along +y and counts intersections of a vertical ray from the point.
   * The BVH prunes nodes whose AABB does not overlap the test point's (x,z) and skips subtrees below the point.
   */
  public boolean isPointInside(double[] point) {
    // With no triangles there is nothing to cross, so every point is outside.
    if (this.triangles.length == 0) return false;
    int hits = countRayHits(0, point);
    // An odd count means the ray left the closed surface once more than it entered, so the point
    // is inside; 3 hits gives true and 2 gives false.
    return (hits & 1) == 1;
  }

  /**
   * The sum is the number of triangles under nodeId that the +y ray from p crosses.
   */
  private int countRayHits(int nodeId, double[] p) {
    // Quick reject using 2D containment in XZ
    double px = p[0], py = p[1], pz = p[2];
    // If point (x,z) outside node X/Z bounds, prune
    if (px < this.nodeMinX[nodeId] || px > this.nodeMaxX[nodeId]
        || pz < this.nodeMinZ[nodeId] || pz > this.nodeMaxZ[nodeId]) {
      return 0;
    }

    // The ray goes towards +y, so a box whose top is not above the point cannot be hit
    if (this.nodeMaxY[nodeId] <= py) {
      return 0;
    }

    // Leaves test every stored triangle, and each crossing adds one to the count.
    if (this.nodeLeft[nodeId] == -1) {
      int start = this.nodeTriStart[nodeId];
      int count = this.nodeTriCount[nodeId];
      int hits = 0;
      for (int i = start; i < start + count; i++) {
        int ti = this.triIndices[i];
        int base = ti * 9;
        // Ray-triangle intersection for +y ray; ignore near-parallel
        if (rayIntersectsTriangle(px, py, pz,
            this.triangles[base], this.triangles[base + 1], this.triangles[base + 2],
            this.triangles[base + 3], this.triangles[base + 4], this.triangles[base + 5],
            this.triangles[base + 6], this.triangles[base + 7], this.triangles[base + 8])) {
          hits++;
        }
      }
      return hits;
    } else {
      int left = this.nodeLeft[nodeId];
      int right = this.nodeRight[nodeId];
      // Both children are always visited, because a ray can cross triangles in either half and the
      // parity needs every crossing.
      return countRayHits(left, p) + countRayHits(right, p);
    }
  }

  /**
   * Leaves are assigned the contiguous triIndices range [start, start + count), which is why the
   * index range must be sorted before it is halved.
   */
  private int buildNode(int start, int count) {
    // The parent's id is taken before its children are built, so ids follow pre-order and a child
    // id is always greater than its parent's.
    int id = allocNode();
    computeBounds(id, start, count);
    // A range of exactly MAX_LEAF_TRIANGLES still becomes a leaf.
    if (count <= MAX_LEAF_TRIANGLES) {
      this.nodeLeft[id] = -1;
      this.nodeRight[id] = -1;
      this.nodeTriStart[id] = start;
      this.nodeTriCount[id] = count;
      return id;
    }

    // Choose split axis by longest extent
    double extX = this.nodeMaxX[id] - this.nodeMinX[id];
    double extY = this.nodeMaxY[id] - this.nodeMinY[id];
    double extZ = this.nodeMaxZ[id] - this.nodeMinZ[id];
    int axis;
    // Ties go to the earlier axis, so a cube-shaped box splits along x.
    if (extX >= extY && extX >= extZ) axis = 0; else if (extY >= extZ) axis = 1; else axis = 2;

    // Partition triangle indices around the median along axis
    sortByAxis(start, count, axis);
    int mid = count / 2;
    int leftId = buildNode(start, mid);
    // For a count of 9, the left half gets 4 triangles and the right half gets 5.
    int rightId = buildNode(start + mid, count - mid);
    this.nodeLeft[id] = leftId;
    this.nodeRight[id] = rightId;
    this.nodeTriStart[id] = start;
    this.nodeTriCount[id] = 0;
    return id;
  }

  /**
   * The box covers every vertex of the triangles in the range, and an empty range leaves the
   * infinities in place.
   */
  private void computeBounds(int id, int start, int count) {
    double mnx = Double.POSITIVE_INFINITY, mny = Double.POSITIVE_INFINITY, mnz = Double.POSITIVE_INFINITY;
    double mxx = Double.NEGATIVE_INFINITY, mxy = Double.NEGATIVE_INFINITY, mxz = Double.NEGATIVE_INFINITY;
    for (int i = start; i < start + count; i++) {
      int base = this.triIndices[i] * 9;
      for (int v = 0; v < 3; v++) {
        int off = base + v * 3;
        double x = this.triangles[off];
        double y = this.triangles[off + 1];
        double z = this.triangles[off + 2];
        if (x < mnx) mnx = x; if (y < mny) mny = y; if (z < mnz) mnz = z;
        if (x > mxx) mxx = x; if (y > mxy) mxy = y; if (z > mxz) mxz = z;
      }
    }
    this.nodeMinX[id] = mnx; this.nodeMinY[id] = mny; this.nodeMinZ[id] = mnz;
    this.nodeMaxX[id] = mxx; this.nodeMaxY[id] = mxy; this.nodeMaxZ[id] = mxz;
  }

  /**
   * Ids grow by one per call, and the arrays are doubled once the next id would overflow them.
   */
  private int allocNode() {
    int id = this.nodeCount++;
    if (id >= this.nodeMinX.length) growArrays();
    return id;
  }

  /**
   * Every parallel array must grow together, or a node id would be valid in some arrays and not in
   * others.
   */
  private void growArrays() {
    int newLen = this.nodeMinX.length * 2;
    this.nodeMinX = copyOf(this.nodeMinX, newLen);
    this.nodeMinY = copyOf(this.nodeMinY, newLen);
    this.nodeMinZ = copyOf(this.nodeMinZ, newLen);
    this.nodeMaxX = copyOf(this.nodeMaxX, newLen);
    this.nodeMaxY = copyOf(this.nodeMaxY, newLen);
    this.nodeMaxZ = copyOf(this.nodeMaxZ, newLen);
    this.nodeLeft = copyOf(this.nodeLeft, newLen);
    this.nodeRight = copyOf(this.nodeRight, newLen);
    this.nodeTriStart = copyOf(this.nodeTriStart, newLen);
    this.nodeTriCount = copyOf(this.nodeTriCount, newLen);
  }

  /**
   * New slots are zero-filled, and every field of a node is written when it is built.
   */
  private static double[] copyOf(double[] src, int newLen) {
    double[] dst = new double[newLen];
    System.arraycopy(src, 0, dst, 0, src.length);
    return dst;
  }

  private static int[] copyOf(int[] src, int newLen) {
    int[] dst = new int[newLen];
    System.arraycopy(src, 0, dst, 0, src.length);
    return dst;
  }

  // Simple quicksort partition by triangle centroid along axis within [start, start+count)
  private void sortByAxis(int start, int count, int axis) {
    // Recursive quicksort with median-of-three pivot and insertion sort for small partitions
    if (count <= 1) return;
    // Small ranges are insertion-sorted instead of partitioned, which also keeps the
    // median-of-three step away from tiny ranges.
    if (count <= 16) {
      insertionSortByAxis(start, count, axis);
      return;
    }
    // lo and hi are inclusive ends of the range being sorted.
    int lo = start;
    int hi = start + count - 1;
    // Median-of-three pivot
    int mid = lo + ((hi - lo) / 2);
    // These three compare-swaps order the centroids at lo, mid and hi, so lo is at most the pivot
    // and hi at least the pivot.
    if (centroid(this.triIndices[lo], axis) > centroid(this.triIndices[mid], axis)) swap(lo, mid);
    if (centroid(this.triIndices[lo], axis) > centroid(this.triIndices[hi], axis)) swap(lo, hi);
    if (centroid(this.triIndices[mid], axis) > centroid(this.triIndices[hi], axis)) swap(mid, hi);
    // Place pivot at lo+1
    swap(mid, lo + 1);
    // The pivot sits at lo + 1 while scanning runs over lo + 2 to hi - 1, since lo and hi are
    // already on their correct sides.
    double pivot = centroid(this.triIndices[lo + 1], axis);
    int i = lo + 2;
    int j = hi - 1;
    // Equal centroids stop both scans and get swapped, which spreads duplicates over both sides.
    while (true) {
      while (i <= j && centroid(this.triIndices[i], axis) < pivot) i++;
      while (i <= j && centroid(this.triIndices[j], axis) > pivot) j--;
      if (i <= j) {
        swap(i, j);
        i++; j--;
      } else {
        break;
      }
    }
    // Move pivot to correct position
    swap(lo + 1, j);
    // Recurse
    int leftCount = j - lo;
    // The right part starts at i, where the scan that passed j ended, and runs to the end of the
    // original range.
    int rightCount = (start + count) - i;
    sortByAxis(lo, leftCount, axis);
    sortByAxis(i, rightCount, axis);
  }

  /**
   * This is a stable sort of a small range, shifting larger centroids right until the key fits.
   */
  private void insertionSortByAxis(int start, int count, int axis) {
    for (int i = start + 1; i < start + count; i++) {
      int key = this.triIndices[i];
      double keyVal = centroid(key, axis);
      int j = i - 1;
      // The shift stops at start, so entries before the range are never touched.
      while (j >= start && centroid(this.triIndices[j], axis) > keyVal) {
        this.triIndices[j + 1] = this.triIndices[j];
        j--;
      }
      this.triIndices[j + 1] = key;
    }
  }

  /**
   * Only the relative order of centroids matters to the sort; for example, x values 0, 3 and 6
   * give 3.
   */
  private double centroid(int triIndex, int axis) {
    // Adding the axis to the triangle's base makes offsets 0, 3 and 6 from it pick that axis from
    // each vertex.
    int base = triIndex * 9 + axis;
    return (this.triangles[base] + this.triangles[base + 3] + this.triangles[base + 6]) / 3.0;
  }

  /**
   * Only the index permutation is swapped, and the coordinate array itself is never reordered.
   */
  private void swap(int a, int b) {
    int tmp = this.triIndices[a];
    this.triIndices[a] = this.triIndices[b];
    this.triIndices[b] = tmp;
  }

  /**
   * Triangle i takes slots i*9 to i*9 + 8, as three x, y, z vertices.
   */
  private final double[] triangles;
  private final int[] triIndices; // permutation referencing triangles packed as 9 doubles

  // Node storage as parallel primitive arrays
  private double[] nodeMinX, nodeMinY, nodeMinZ, nodeMaxX, nodeMaxY, nodeMaxZ;
  private int[] nodeLeft, nodeRight; // -1 for leaf
  private int[] nodeTriStart, nodeTriCount; // valid only for leaves
  /**
   * The number of nodes handed out so far, which is also the next id allocNode returns.
   */
  private int nodeCount;

  /**
   * An axis-aligned box used for pruning in surface, swept and segment queries, separate from the
   * node arrays.
   */
  private static record TriangleBounds(
      double minX,
      double minY,
      double minZ,
      double maxX,
      double maxY,
      double maxZ) {

    /**
     * The box of the triangle whose nine values start at index i.
     */
    static TriangleBounds of(double[] coordinates, int i) {
      return new TriangleBounds(
          Math.min(coordinates[i], Math.min(coordinates[i + 3], coordinates[i + 6])),
          Math.min(coordinates[i + 1], Math.min(coordinates[i + 4], coordinates[i + 7])),
          Math.min(coordinates[i + 2], Math.min(coordinates[i + 5], coordinates[i + 8])),
          Math.max(coordinates[i], Math.max(coordinates[i + 3], coordinates[i + 6])),
          Math.max(coordinates[i + 1], Math.max(coordinates[i + 4], coordinates[i + 7])),
          Math.max(coordinates[i + 2], Math.max(coordinates[i + 5], coordinates[i + 8])));
    }

    /**
     * Each side grows only in the direction of the displacement, so the box covers the triangle at
     * its start and end positions and everywhere between.
     */
    TriangleBounds swept(TriangleDistance.Point displacement) {
      return new TriangleBounds(
          minX + Math.min(0.0, displacement.x()),
          minY + Math.min(0.0, displacement.y()),
          minZ + Math.min(0.0, displacement.z()),
          maxX + Math.max(0.0, displacement.x()),
          maxY + Math.max(0.0, displacement.y()),
          maxZ + Math.max(0.0, displacement.z()));
    }

    /**
     * This reads node bounds straight from the BVH's arrays, so node must be an id that has
     * already been built.
     */
    double distanceSquared(StlBvh bvh, int node) {
      return distanceSquared(
          bvh.nodeMinX[node],
          bvh.nodeMinY[node],
          bvh.nodeMinZ[node],
          bvh.nodeMaxX[node],
          bvh.nodeMaxY[node],
          bvh.nodeMaxZ[node]);
    }

    double distanceSquared(TriangleBounds other) {
      return distanceSquared(other.minX, other.minY, other.minZ,
          other.maxX, other.maxY, other.maxZ);
    }

    /**
     * For each axis, the gap is the larger of this box's min minus the other's max and the other's
     * min minus this box's max, clamped at zero; for example, x spans 0 to 1 and 3 to 4 give a gap
     * of 2 and add 4.
     */
    private double distanceSquared(
        double x0,
        double y0,
        double z0,
        double x1,
        double y1,
        double z1) {
      // Overlapping or touching boxes give zero on this axis, so they are never pruned by it.
      double dx = Math.max(0.0, Math.max(minX - x1, x0 - maxX));
      double dy = Math.max(0.0, Math.max(minY - y1, y0 - maxY));
      double dz = Math.max(0.0, Math.max(minZ - z1, z0 - maxZ));
      return dx * dx + dy * dy + dz * dz;
    }
  }

  /**
   * The triangle is split into regions for its three vertices, its three edges and its interior,
   * and the distance is measured to the closest point of whichever region holds the projection of
   * p.
   */
  private static double distancePointTriangleSquared(double[] p,
      double ax, double ay, double az,
      double bx, double by, double bz,
      double cx, double cy, double cz) {
    // Closest point on triangle via Voronoi region tests, with minimal allocations
    double px = p[0], py = p[1], pz = p[2];

    // Edge vectors from A and the offset of p from A feed the dot products below.
    double abx = bx - ax, aby = by - ay, abz = bz - az;
    double acx = cx - ax, acy = cy - ay, acz = cz - az;
    double apx = px - ax, apy = py - ay, apz = pz - az;

    // d1 and d2 project AP onto AB and AC.
    double d1 = abx * apx + aby * apy + abz * apz;
    double d2 = acx * apx + acy * apy + acz * apz;
    // If both projections are non-positive, A is closest; for example, A at the origin, B at
    // (1,0,0), C at (0,1,0) and p at (-1,-1,0) give d1 = d2 = -1 and a result of 2.
    if (d1 <= 0.0 && d2 <= 0.0) {
      return apx * apx + apy * apy + apz * apz;
    }

    double bpx = px - bx, bpy = py - by, bpz = pz - bz;
    double d3 = abx * bpx + aby * bpy + abz * bpz;
    double d4 = acx * bpx + acy * bpy + acz * bpz;
    // p lies past B along AB, and no nearer to C than B is, so vertex B is closest.
    if (d3 >= 0.0 && d4 <= d3) {
      return bpx * bpx + bpy * bpy + bpz * bpz;
    }

    // A non-positive vc with the sign tests below places the closest point on edge AB, at the
    // fraction v of the way from A.
    double vc = d1 * d4 - d3 * d2;
    // Here d1 - d3 is the squared length of AB, which is positive when this branch is reached.
    if (vc <= 0.0 && d1 >= 0.0 && d3 <= 0.0) {
      double v = d1 / (d1 - d3);
      double dx = apx - v * abx, dy = apy - v * aby, dz = apz - v * abz;
      return dx * dx + dy * dy + dz * dz;
    }

    double cpx = px - cx, cpy = py - cy, cpz = pz - cz;
    double d5 = abx * cpx + aby * cpy + abz * cpz;
    double d6 = acx * cpx + acy * cpy + acz * cpz;
    if (d6 >= 0.0 && d5 <= d6) {
      return cpx * cpx + cpy * cpy + cpz * cpz;
    }

    // vb plays the same role for edge AC, with the closest point at the fraction w of the way from
    // A.
    double vb = d5 * d2 - d1 * d6;
    if (vb <= 0.0 && d2 >= 0.0 && d6 <= 0.0) {
      double w = d2 / (d2 - d6);
      double dx = apx - w * acx, dy = apy - w * acy, dz = apz - w * acz;
      return dx * dx + dy * dy + dz * dz;
    }

    // va handles edge BC, with the closest point at the fraction w from B toward C.
    double va = d3 * d6 - d5 * d4;
    if (va <= 0.0 && (d4 - d3) >= 0.0 && (d5 - d6) >= 0.0) {
      double w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
      double dx = bpx - w * (cx - bx), dy = bpy - w * (cy - by), dz = bpz - w * (cz - bz);
      return dx * dx + dy * dy + dz * dz;
    }

    // In the interior, v and w are barycentric weights; for the sample triangle and p at
    // (0.25,0.25,1), va = 0.5 and vb = vc = 0.25, so v = w = 0.25 and the result is 1.
    double denom = 1.0 / (va + vb + vc);
    double v = vb * denom;
    double w = vc * denom;
    double dx = apx - abx * v - acx * w;
    double dy = apy - aby * v - acy * w;
    double dz = apz - abz * v - acz * w;
    return dx * dx + dy * dy + dz * dz;
  }

  /**
   * Ray/triangle intersection for a ray starting at (ox,oy,oz) moving in +Y: the projected edge
   * sides decide whether the ray meets the triangle, and Möller–Trumbore's determinant and
   * distance t the rest. Returns true if forward hit along +Y exists.
   */
  private static boolean rayIntersectsTriangle(double ox, double oy, double oz,
      double ax, double ay, double az,
      double bx, double by, double bz,
      double cx, double cy, double cz) {
    // EPS rejects triangles nearly parallel to the ray and hits at or just above the origin.
    final double EPS = 1e-9;
    // Edges
    double edge1x = bx - ax, edge1y = by - ay, edge1z = bz - az;
    double edge2x = cx - ax, edge2y = cy - ay, edge2z = cz - az;
    // Ray direction (0,1,0), compute P = dir x edge2 => (edge2z, 0, -edge2x)
    double px = edge2z, py = 0.0, pz = -edge2x;
    // With direction (0,1,0), det reduces to edge1x*edge2z - edge1z*edge2x, the doubled signed
    // area of the triangle projected onto the xz plane.
    double det = edge1x * px + edge1y * py + edge1z * pz;
    // A triangle edge-on to the y axis has a near-zero projected area and is never counted as a
    // hit.
    if (Math.abs(det) < EPS) return false;
    double invDet = 1.0 / det;
    // T = O - A
    double tx = ox - ax, ty = oy - ay, tz = oz - az;
    // The crossing must lie on the inner side of all three projected edges. A ray through an edge
    // or vertex shared by several triangles is counted in exactly one of them by leftOfEdge.
    boolean counterClockwise = det > 0;
    if (leftOfEdge(ax, az, bx, bz, ox, oz) != counterClockwise
        || leftOfEdge(bx, bz, cx, cz, ox, oz) != counterClockwise
        || leftOfEdge(cx, cz, ax, az, ox, oz) != counterClockwise) return false;
    // Q = T x edge1
    double qx = ty * edge1z - tz * edge1y;
    double qy = tz * edge1x - tx * edge1z;
    double qz = tx * edge1y - ty * edge1x;
    // t is the distance along +y from the origin to the triangle's plane, and it must exceed EPS
    // to count.
    double t = (edge2x * qx + edge2y * qy + edge2z * qz) * invDet;
    // Forward hit if t > EPS
    return t > EPS;
  }

  /**
   * Whether (px,pz) lies left of the projected edge u->v. A point exactly on the edge is judged as
   * if moved by (e, e*e) for a vanishing e. The edge is always evaluated from its lower endpoint,
   * so the two triangles sharing it get exactly opposite answers.
   */
  private static boolean leftOfEdge(double ux, double uz, double vx, double vz, double px, double pz) {
    if (ux > vx || (ux == vx && uz > vz)) return !leftOfEdge(vx, vz, ux, uz, px, pz);
    double side = (vx - ux) * (pz - uz) - (vz - uz) * (px - ux);
    if (side == 0) side = vz != uz ? uz - vz : vx - ux;
    return side > 0;
  }
}
