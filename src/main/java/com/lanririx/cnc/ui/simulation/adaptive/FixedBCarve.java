/*
 * Removes from an AdaptiveStock octree the material swept by a tool along a run of moves that all
 * share one rotary angle. The constructor rasterises every move into four conservative height
 * bounds per cell of a 2D grid and sorts the moves into coarse buckets. In that grid, U and V are
 * the command X and Y, and W is compared with command Z. run() then walks the occupied root cells
 * in the affected Y rows and recurses through node(). node() keeps or clears whole blocks using
 * the bounds, and falls back to exact point tests through inside() and contains(). The grid,
 * buckets and seen stamps are built once and shared by every test.
 */
package com.lanririx.cnc.ui.simulation.adaptive;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.Arrays;
import java.util.List;

/** Conservative shape-swept carve for one rounded Snapmaker rotation value. */
final class FixedBCarve
{
    /**
     * Margin in millimetres on the block bound tests, so a block that exactly touches a bound is
     * neither kept nor cleared there and goes on to finer checks.
     */
    private static final double GUARD = 1e-7;

    private final AdaptiveStock stock;
    private final BitGeometry tool;
    private final double radius;
    private final double reach;
    /**
     * cos and sin of the machine angle rotate stock X and Z into grid U and W in node().
     */
    private final double cos;
    private final double sin;
    private final double h;
    /**
     * Lower corner of the height grid, whose square cells are h wide.
     */
    private final double u0;
    private final double v0;
    private final double bucket;
    /**
     * Lower corner of the bucket grid, whose cells are bucket wide.
     */
    private final double bu0;
    private final double bv0;
    private final int nu;
    private final int nv;
    private final int bnu;
    private final int bnv;
    private final int moves;

    /**
     * Per grid cell, indexed j * nu + i. lowSurface is the lowest tool surface any move can reach
     * over any point of the cell. highSurface is the highest surface of a move whose cutter covers
     * the whole cell, and stays infinite when none does. lowTop and highTop are the lowest and
     * highest shaft tops among moves touching the cell.
     */
    private final double[] lowSurface;
    private final double[] highSurface;
    private final double[] lowTop;
    private final double[] highTop;
    /**
     * Lowest tip Z among the moves filed in each bucket.
     */
    private final double[] bucketLowestTip;
    /**
     * Start (a) and end (b) of each move in command coordinates.
     */
    private final double[] ax;
    private final double[] ay;
    private final double[] az;
    private final double[] bx;
    private final double[] by;
    private final double[] bz;
    /**
     * Compressed bucket lists: the moves of bucket b are bucketMoves[bucketStart[b]] up to
     * bucketStart[b + 1], so bucketStart has one trailing entry.
     */
    private final int[] bucketStart;
    private final int[] bucketMoves;
    /**
     * seen[move] holds the stamp of the last inside() call that tested that move, so a move filed
     * in several buckets is tested once per call without clearing the array.
     */
    private final int[] seen;
    /**
     * Inclusive range of root rows in stock Y that the grid can reach.
     */
    private final int rootY0;
    private final int rootY1;
    private int stamp;

    FixedBCarve(AdaptiveStock stock, List<ToolPosition> poses, BitGeometry tool)
    {
        this.stock = stock;
        this.tool = tool;

        // Only the first pose sets the rotation, and every later pose must carry exactly the same
        // axisRot. IEEEremainder folds the angle into -180..180 degrees, so 370 becomes 10.
        ToolPosition first = SnapmakerMotionModel.commandPosition(poses.get(0));
        double machineAngle = Math.toRadians(Math.IEEEremainder(first.axisRot, 360.0));
        cos = Math.cos(machineAngle);
        sin = Math.sin(machineAngle);

        radius = tool.getMaxRadiusMm();
        // Height of the tip region above the lowest point: the radius for a ball nose, the body
        // start for a V-bit, and zero otherwise.
        double tip = tool.getType() == BitGeometry.Type.BALL_NOSE
                ? radius
                : tool.getType() == BitGeometry.Type.V_BIT ? tool.bodyStartHeight() : 0.0;
        reach = Math.max(tool.getCuttingDepthMm(), tip) + stock.profile.shaftExtensionMm();
        // One move per consecutive pair of poses. A single pose gives no moves, leaves the bounds
        // infinite and is rejected by the finiteness check below.
        moves = poses.size() - 1;

        ax = new double[moves];
        ay = new double[moves];
        az = new double[moves];
        bx = new double[moves];
        by = new double[moves];
        bz = new double[moves];
        double minU = Double.POSITIVE_INFINITY;
        double maxU = Double.NEGATIVE_INFINITY;
        double minV = minU;
        double maxV = maxU;
        ToolPosition previous = first;
        for (int index = 0; index < moves; index++)
        {
            ToolPosition next = SnapmakerMotionModel.commandPosition(poses.get(index + 1));
            if (next.axisRot != first.axisRot)
                throw new IllegalArgumentException("A fixed-B run must keep one rounded B");
            ax[index] = previous.x;
            ay[index] = previous.y;
            az[index] = previous.z;
            bx[index] = next.x;
            by[index] = next.y;
            bz[index] = next.z;
            minU = Math.min(minU, Math.min(ax[index], bx[index]));
            maxU = Math.max(maxU, Math.max(ax[index], bx[index]));
            minV = Math.min(minV, Math.min(ay[index], by[index]));
            maxV = Math.max(maxV, Math.max(ay[index], by[index]));
            previous = next;
        }
        // The sum is non-finite if any bound is infinite or NaN.
        if (!Double.isFinite(minU + maxU + minV + maxV))
            throw new IllegalArgumentException("Non-finite fixed-B run");

        h = stock.unit;
        // The grid covers the moves' XY box grown by the radius plus two cells on each side; for
        // unit 0.1, radius 1.5 and minU 0, u0 is -1.7.
        u0 = minU - radius - 2 * h;
        v0 = minV - radius - 2 * h;
        nu = (int) Math.ceil((maxU + radius + 2 * h - u0) / h);
        nv = (int) Math.ceil((maxV + radius + 2 * h - v0) / h);
        // The product is taken in long before the nu * nv arrays are allocated.
        if ((long) nu * nv > 64_000_000L)
            throw new IllegalArgumentException("Fixed-B run footprint is too large");
        lowSurface = filled(nu * nv, Double.POSITIVE_INFINITY);
        highSurface = filled(nu * nv, Double.POSITIVE_INFINITY);
        lowTop = filled(nu * nv, Double.POSITIVE_INFINITY);
        highTop = filled(nu * nv, Double.NEGATIVE_INFINITY);
        // Half a cell diagonal: bound() measures to cell centres and widens by this amount, so the
        // bounds hold for every point of the cell.
        double segmentPad = h * Math.sqrt(0.5);
        for (int index = 0; index < moves; index++)
        {
            stock.check();
            bound(index, segmentPad);
        }

        // Buckets are at least four cells and never under 0.5 mm, so unit 0.1 gives 0.5 and unit
        // 0.2 gives 0.8. Moves are filed by their endpoint box only, and inside() widens its query
        // by the radius instead.
        bucket = Math.max(4 * h, 0.5);
        bu0 = minU - bucket;
        bv0 = minV - bucket;
        bnu = (int) Math.ceil((maxU + bucket - bu0) / bucket) + 1;
        bnv = (int) Math.ceil((maxV + bucket - bv0) / bucket) + 1;
        // Counting sort: counts go into start[b + 1], a prefix sum makes start[b] the first slot
        // of bucket b, and moves are then placed through a copy of the starts that advances.
        int[] start = new int[bnu * bnv + 1];
        for (int index = 0; index < moves; index++)
            forBuckets(index, bucketIndex -> start[bucketIndex + 1]++);
        for (int bucketIndex = 0; bucketIndex < bnu * bnv; bucketIndex++)
            start[bucketIndex + 1] += start[bucketIndex];
        int[] fill = Arrays.copyOf(start, bnu * bnv);
        int[] entries = new int[start[bnu * bnv]];
        for (int index = 0; index < moves; index++)
        {
            // Effectively final copy of the loop index for the lambda.
            int move = index;
            forBuckets(index, bucketIndex -> entries[fill[bucketIndex]++] = move);
        }
        bucketStart = start;
        bucketMoves = entries;
        seen = new int[moves];
        bucketLowestTip = filled(bnu * bnv, Double.POSITIVE_INFINITY);
        for (int bucketIndex = 0; bucketIndex < bnu * bnv; bucketIndex++)
            for (int entry = start[bucketIndex]; entry < start[bucketIndex + 1]; entry++)
            {
                int index = entries[entry];
                bucketLowestTip[bucketIndex] = Math.min(bucketLowestTip[bucketIndex],
                        Math.min(az[index], bz[index]));
            }

        // Root cells are rootUnits units wide. The grid's V span, measured from stock Y zero as in
        // node(), is widened by one root row on each side and clamped to the stock.
        double rootMm = stock.rootUnits * stock.unit;
        rootY0 = Math.max(0, (int) Math.floor(v0 / rootMm) - 1);
        rootY1 = Math.min(stock.ny - 1, (int) Math.floor((v0 + nv * h) / rootMm) + 1);
    }

    private static double[] filled(int count, double value)
    {
        double[] result = new double[count];
        Arrays.fill(result, value);
        return result;
    }

    /**
     * Passes every bucket overlapping the box of the move's two XY endpoints to sink. Counting and
     * placing both call it, so they visit the same buckets.
     */
    private void forBuckets(int index, BucketSink sink)
    {
        int i0 = (int) Math.floor((Math.min(ax[index], bx[index]) - bu0) / bucket);
        int i1 = (int) Math.floor((Math.max(ax[index], bx[index]) - bu0) / bucket);
        int j0 = (int) Math.floor((Math.min(ay[index], by[index]) - bv0) / bucket);
        int j1 = (int) Math.floor((Math.max(ay[index], by[index]) - bv0) / bucket);
        for (int bj = j0; bj <= j1; bj++)
            for (int bi = i0; bi <= i1; bi++)
                sink.add(bj * bnu + bi);
    }

    /**
     * Widens the bounds of every grid cell within radius plus pad of one move's XY path. The
     * nearest point on the segment gives the cell centre's distance: minus pad is the closest any
     * point of the cell can be, and plus pad the farthest.
     */
    private void bound(int index, double pad)
    {
        double dx = bx[index] - ax[index];
        double dy = by[index] - ay[index];
        double dz = bz[index] - az[index];
        double lengthSquared = dx * dx + dy * dy;
        double minZ = Math.min(az[index], bz[index]);
        double maxZ = Math.max(az[index], bz[index]);
        // A plunge has no XY direction, so t is pinned to 0 and its top spans from the lower Z up
        // to the higher Z plus reach.
        boolean vertical = lengthSquared == 0.0;
        double topLow = vertical ? minZ + reach + Math.abs(dz) : minZ + reach;
        // Straight projected XY with moving Z extends as a slanted shaft.
        double topHigh = vertical ? topLow : maxZ + reach;
        // The -0.5 shifts into cell-centre index space; the results are clamped to the grid.
        int i0 = Math.max(0, (int) Math.floor((Math.min(ax[index], bx[index]) - radius - pad - u0)
                / h - 0.5));
        int i1 = Math.min(nu - 1, (int) Math.ceil((Math.max(ax[index], bx[index]) + radius + pad
                - u0) / h - 0.5));
        int j0 = Math.max(0, (int) Math.floor((Math.min(ay[index], by[index]) - radius - pad - v0)
                / h - 0.5));
        int j1 = Math.min(nv - 1, (int) Math.ceil((Math.max(ay[index], by[index]) + radius + pad
                - v0) / h - 0.5));
        for (int j = j0; j <= j1; j++)
        {
            double py = v0 + (j + 0.5) * h - ay[index];
            for (int i = i0; i <= i1; i++)
            {
                double px = u0 + (i + 0.5) * h - ax[index];
                double t = vertical ? 0.0
                        : Math.max(0.0, Math.min(1.0, (px * dx + py * dy) / lengthSquared));
                double cx = px - t * dx;
                double cy = py - t * dy;
                double distance = Math.sqrt(cx * cx + cy * cy);
                double minimumDistance = Math.max(0.0, distance - pad);
                if (minimumDistance > radius)
                    continue;
                int key = j * nu + i;
                // Using the move's lowest Z with the nearest distance keeps this below any surface
                // the move reaches over the cell.
                lowSurface[key] = Math.min(lowSurface[key], minZ + tool.profileHeight(minimumDistance));
                lowTop[key] = Math.min(lowTop[key], topLow);
                highTop[key] = Math.max(highTop[key], topHigh);
                double maximumDistance = distance + pad;
                // Only a cell wholly inside the radius feeds highSurface, using the Z at the
                // nearest point t and the farthest distance.
                if (maximumDistance <= radius)
                {
                    double z = vertical ? minZ : az[index] + dz * t;
                    highSurface[key] = Math.min(highSurface[key], z + tool.profileHeight(maximumDistance));
                }
            }
        }
    }

    /**
     * Advances the revision and replaces each non-empty root in rows rootY0..rootY1 with its
     * carved node. It keeps occupiedRoots in step and stamps the changed entry of each root whose
     * node object changed.
     */
    void run()
    {
        stock.revision++;
        int ru = stock.rootUnits;
        for (int y = rootY0; y <= rootY1; y++)
            for (int x = 0; x < stock.nx; x++)
                for (int z = 0; z < stock.nx; z++)
                {
                    stock.check();
                    int key = stock.key(x, y, z);
                    AdaptiveStock.Node before = stock.roots[key];
                    if (before == AdaptiveStock.Node.EMPTY)
                        continue;
                    AdaptiveStock.Node after = node(before, x * ru, y * ru, z * ru, ru);
                    stock.roots[key] = after;
                    if (after == AdaptiveStock.Node.EMPTY)
                        stock.occupiedRoots--;
                    // Node count follows the leaf change: splitting one leaf into eight adds 7
                    // leaves and 8 * 7 / 7 = 8 nodes.
                    stock.hierarchyNodes += 8L * (after.leaves - before.leaves) / 7L;
                    stock.checkNodeBudget();
                    if (before != after)
                        stock.changed[key] = stock.revision;
                }
    }

    /**
     * Returns the carved node for the cube at stock units (x, y, z) with edge size, reusing the
     * input object when nothing changes. The cube's four XZ corners are rotated into U and W, and
     * the grid cells under its U range and Y range are pooled and compared with its W range.
     */
    private AdaptiveStock.Node node(AdaptiveStock.Node node, int x, int y, int z, int size)
    {
        if (node == AdaptiveStock.Node.EMPTY)
            return node;
        double mm = size * stock.unit;
        double x0 = stock.origin + x * stock.unit;
        double z0 = stock.origin + z * stock.unit;
        double y0 = y * stock.unit;
        double minU = Double.POSITIVE_INFINITY;
        double maxU = Double.NEGATIVE_INFINITY;
        double minW = minU;
        double maxW = maxU;
        for (int corner = 0; corner < 4; corner++)
        {
            double wx = x0 + (corner & 1) * mm;
            double wz = z0 + (corner >> 1) * mm;
            double u = wx * cos + wz * sin;
            double w = -wx * sin + wz * cos;
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minW = Math.min(minW, w);
            maxW = Math.max(maxW, w);
        }
        // The cells span [minU, maxU) and [y0, y0 + mm), clamped to the grid. A cube off the grid
        // makes the loops run zero times, so lowS stays infinite.
        int i0 = Math.max(0, (int) Math.floor((minU - u0) / h));
        int i1 = Math.min(nu - 1, (int) Math.ceil((maxU - u0) / h) - 1);
        int j0 = Math.max(0, (int) Math.floor((y0 - v0) / h));
        int j1 = Math.min(nv - 1, (int) Math.ceil((y0 + mm - v0) / h) - 1);
        double lowS = Double.POSITIVE_INFINITY;
        double highS = Double.NEGATIVE_INFINITY;
        double lowT = Double.POSITIVE_INFINITY;
        double highT = Double.NEGATIVE_INFINITY;
        for (int j = j0; j <= j1; j++)
            for (int i = i0; i <= i1; i++)
            {
                int key = j * nu + i;
                lowS = Math.min(lowS, lowSurface[key]);
                highS = Math.max(highS, highSurface[key]);
                lowT = Math.min(lowT, lowTop[key]);
                highT = Math.max(highT, highTop[key]);
            }
        // Kept whole when no move reaches these cells, when the cube lies wholly below every
        // possible surface, or when it lies wholly above every shaft top.
        if (lowS == Double.POSITIVE_INFINITY || maxW < lowS - GUARD || minW > highT + GUARD)
            return node;
        // Cleared only when all of W lies above the highest covering surface and below the lowest
        // top. A single uncovered cell makes highS infinite and blocks this.
        if (minW >= highS + GUARD && maxW <= lowT - GUARD)
            return AdaptiveStock.Node.EMPTY;

        // Band 0 means not yet classified, so classify supplies it. A single-unit cube or band 1
        // is decided by its centre point alone.
        byte band = node.band == 0 ? stock.classify(x, y, z, size, (byte) 0) : node.band;
        if (size == 1 || band == 1)
        {
            double cx = x0 + mm / 2;
            double cz = z0 + mm / 2;
            return inside(cx * cos + cz * sin, y0 + mm / 2, -cx * sin + cz * cos)
                    ? AdaptiveStock.Node.EMPTY : AdaptiveStock.Node.full(band);
        }
        int half = size / 2;
        // Existing children are cloned, not edited, so the unchanged test below can compare
        // against the originals. A leaf being split starts as eight full(band) children and counts
        // one subdivision.
        AdaptiveStock.Node[] children = node.children == null
                ? new AdaptiveStock.Node[8] : node.children.clone();
        if (node.children == null)
        {
            Arrays.fill(children, AdaptiveStock.Node.full(band));
            stock.subdivisions++;
        }
        for (int child = 0; child < 8; child++)
        {
            AdaptiveStock.Node current = children[child];
            // Full leaf children of band 3 are passed on as band 0, so the recursive call
            // classifies them again.
            if (current.children == null && current != AdaptiveStock.Node.EMPTY
                    && current.band == 3)
                current = AdaptiveStock.Node.full((byte) 0);
            // Child bits: bit 0 offsets X, bit 1 offsets Y and bit 2 offsets Z, each by half.
            children[child] = node(current, x + (child & 1) * half, y + ((child >> 1) & 1) * half,
                    z + ((child >> 2) & 1) * half, half);
        }
        // Comparison is by reference: the node is unchanged only if every child is still the very
        // object it started as, or the object full(band) returns for a fresh split.
        boolean unchanged = true;
        for (int child = 0; child < 8; child++)
            unchanged &= node.children != null ? children[child] == node.children[child]
                    : children[child] == AdaptiveStock.Node.full(band);
        if (unchanged && (node.children == null || band == node.band))
            return node;
        return AdaptiveStock.Node.branch(children, band);
    }

    /**
     * Exact point test in grid coordinates. The point's cell bounds reject or accept at once;
     * otherwise every move in a bucket within radius of the point is tried through contains().
     */
    private boolean inside(double u, double v, double w)
    {
        int i = (int) Math.floor((u - u0) / h);
        int j = (int) Math.floor((v - v0) / h);
        if (i < 0 || j < 0 || i >= nu || j >= nv)
            return false;
        int key = j * nu + i;
        if (w < lowSurface[key] - GUARD || w > highTop[key] + GUARD)
            return false;
        if (w >= highSurface[key] + GUARD && w <= lowTop[key] - GUARD)
            return true;
        stamp++;
        int bi0 = Math.max(0, (int) Math.floor((u - radius - bu0) / bucket));
        int bi1 = Math.min(bnu - 1, (int) Math.floor((u + radius - bu0) / bucket));
        int bj0 = Math.max(0, (int) Math.floor((v - radius - bv0) / bucket));
        int bj1 = Math.min(bnv - 1, (int) Math.floor((v + radius - bv0) / bucket));
        for (int bj = bj0; bj <= bj1; bj++)
            for (int bi = bi0; bi <= bi1; bi++)
            {
                int bucketIndex = bj * bnu + bi;
                if (bucketStart[bucketIndex] == bucketStart[bucketIndex + 1])
                    continue;
                // Distance from the point to the bucket rectangle, zero inside it; a bucket
                // farther than the radius cannot hold a path that near.
                double rectangleU = Math.max(0.0, Math.max(bu0 + bi * bucket - u,
                        u - (bu0 + (bi + 1) * bucket)));
                double rectangleV = Math.max(0.0, Math.max(bv0 + bj * bucket - v,
                        v - (bv0 + (bj + 1) * bucket)));
                double rectangleDistance = Math.sqrt(rectangleU * rectangleU + rectangleV * rectangleV);
                if (rectangleDistance > radius + 1e-9)
                    continue;
                double rectangleRadius = Math.min(radius, rectangleDistance);
                // Skips a bucket whose lowest tip, raised by the profile height at the nearest
                // reachable distance, is still above w.
                if (w < bucketLowestTip[bucketIndex] + tool.profileHeight(rectangleRadius) - 1e-6)
                    continue;
                for (int entry = bucketStart[bucketIndex]; entry < bucketStart[bucketIndex + 1]; entry++)
                {
                    int index = bucketMoves[entry];
                    if (seen[index] == stamp)
                        continue;
                    seen[index] = stamp;
                    if (contains(index, u, v, w))
                        return true;
                }
            }
        return false;
    }

    /**
     * Tests one move. A plunge is a vertical solid of the tool profile from the lower Z up to
     * reach plus the travel. Otherwise the nearest XY point rejects by radius and lowest surface,
     * then the tool height at that point is checked directly.
     */
    private boolean contains(int index, double u, double v, double w)
    {
        double dx = bx[index] - ax[index];
        double dy = by[index] - ay[index];
        double dz = bz[index] - az[index];
        double lengthSquared = dx * dx + dy * dy;
        double px = u - ax[index];
        double py = v - ay[index];
        if (lengthSquared == 0.0)
        {
            double out = w - Math.min(az[index], bz[index]);
            return out >= -1e-9
                    && out <= reach + Math.abs(dz) + 1e-9
                    && Math.sqrt(px * px + py * py)
                    <= tool.radiusAtHeight(Math.max(0.0, out)) + 1e-9;
        }
        double t = Math.max(0.0, Math.min(1.0, (px * dx + py * dy) / lengthSquared));
        double sideX = px - t * dx;
        double sideY = py - t * dy;
        double distance = Math.sqrt(sideX * sideX + sideY * sideY);
        if (distance > radius + 1e-9)
            return false;
        double tipSurface = Math.min(az[index], bz[index]) + tool.profileHeight(Math.min(radius, distance));
        if (w < tipSurface - 1e-6)
            return false;
        double rowOut = w - az[index] - t * dz;
        if (rowOut >= 0.0 && rowOut <= reach && distance <= tool.radiusAtHeight(rowOut))
            return true;

        // A level move keeps the same height above the tip everywhere, so the nearest point
        // settles it.
        if (dz == 0.0)
        {
            double out = w - az[index];
            return out >= -1e-9 && out <= reach + 1e-9
                    && distance <= tool.radiusAtHeight(Math.max(0.0, out)) + 1e-9;
        }
        // The point lies between the tip and reach above it only for t between tA and tB. With w
        // 5, az 0, dz 10 and reach 3, that range is 0.2 to 0.5, then clipped to 0..1.
        double tA = (w - reach - az[index]) / dz;
        double tB = (w - az[index]) / dz;
        double left = Math.max(0.0, Math.min(tA, tB));
        double right = Math.min(1.0, Math.max(tA, tB));
        if (left > right)
            return false;
        double low = left;
        double high = right;
        // Ternary search for the t with the smallest gap, stopping after 80 rounds or at a width
        // of 1e-13; the midpoint and both ends are all checked after it.
        for (int iteration = 0; iteration < 80 && high - low > 1e-13; iteration++)
        {
            double a = low + (high - low) / 3;
            double b = high - (high - low) / 3;
            if (gap(index, u, v, w, a) <= gap(index, u, v, w, b))
                high = b;
            else
                low = a;
        }
        double best = Math.min(gap(index, u, v, w, (low + high) / 2),
                Math.min(gap(index, u, v, w, left), gap(index, u, v, w, right)));
        return best <= 1e-9;
    }

    /**
     * XY distance from the point to the tool axis at t, minus the tool radius at the point's
     * height above the tip, with that height clamped to 0..reach. A gap of zero or less means the
     * cutter holds the point at t.
     */
    private double gap(int index, double u, double v, double w, double t)
    {
        double sideX = u - ax[index] - t * (bx[index] - ax[index]);
        double sideY = v - ay[index] - t * (by[index] - ay[index]);
        double rowOut = w - az[index] - t * (bz[index] - az[index]);
        double distance = Math.sqrt(sideX * sideX + sideY * sideY);
        return distance - tool.radiusAtHeight(Math.max(0.0, Math.min(reach, rowOut)));
    }

    /**
     * Lets forBuckets serve both the counting and the filling pass of the constructor.
     */
    private interface BucketSink
    {
        void add(int bucketIndex);
    }
}
