/*
 * Builds a column-wise model of the stock for one fixed B rotation and answers tool-move queries
 * against it. extract rotates every occupied stock cell by -B into a grid of square (u, v) pixels,
 * with heights along the rotated w axis. It counts, fills, sorts and merges each column's w
 * intervals into flat arrays addressed through start and count. Each move query first maps the
 * requested positions through SnapmakerMotionModel.commandPosition and rejects any whose B
 * differs, treating x and y as u and v. It then scans the columns near the move, comparing each
 * column's stock with BitGeometry's profile height at the column centre's distance from the move.
 * carve, reached through applyMove or removal, drops or trims intervals from column tops, and copy
 * gives each carver its own hi and count over a shared start and lo; TopBlocks caches per-block
 * maximum tops to prune repeated searches.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.ProcessStock;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

/** Height map of sorted stock intervals per column, in the frame of one fixed B. */
final class IndexedDexelMap {
    /**
     * Nudge in pixel units that stops a cell edge lying exactly on a pixel boundary from claiming
     * the neighbouring column in forColumns.
     */
    private static final double OVERLAP = 1e-6;
    /**
     * Height and radius tolerance in mm; each query adds or subtracts it in the direction its test
     * needs, for example carve trims stock to 0.0002 above the tool surface.
     */
    private static final double GUARD = 0.0002;
    private final double axisRot;
    private final double cos;
    private final double sin;
    /**
     * Pixel size in mm, used for both u and v.
     */
    private final double h;
    private final double pad;
    /**
     * Grid origin: column i covers u from u0 + i*h to u0 + (i+1)*h, and likewise for v with j.
     */
    private final double u0;
    private final double v0;
    /**
     * Columns are numbered j*nu + i, row by row along u.
     */
    private final int nu;
    private final int nv;
    /**
     * Offset of each column's intervals in lo and hi, with columns + 1 entries; shared by copies
     * and never written after extraction.
     */
    private final int[] start;
    /**
     * Interval bottoms, ascending within a column; shared by copies and never written after
     * extraction.
     */
    private final double[] lo;
    /**
     * Interval tops; each copy has its own, and carve only lowers them.
     */
    private final double[] hi;
    /**
     * Live intervals per column, counted from the bottom; carve only lowers it, and slots beyond
     * the count keep their values so restore can revive them.
     */
    private final int[] count;
    private final BitGeometry tool;
    private final double radius;
    /**
     * Height of stock above the tip that the tool body tolerates; carve marks taller columns as
     * blocked.
     */
    private final double reach;
    /**
     * Enables the ternary refinement in removesNothing; the copy constructor does not set it, so a
     * copy starts with false.
     */
    boolean exactSweep;

    /**
     * Shares start and lo but clones hi and count, the only arrays carve and restore write, so the
     * copy can be carved without changing the source.
     */
    private IndexedDexelMap(IndexedDexelMap source) {
        this.axisRot = source.axisRot; this.cos = source.cos; this.sin = source.sin;
        this.h = source.h; this.pad = source.pad; this.u0 = source.u0; this.v0 = source.v0;
        this.nu = source.nu; this.nv = source.nv; this.start = source.start; this.lo = source.lo;
        this.tool = source.tool; this.radius = source.radius; this.reach = source.reach;
        this.hi = source.hi.clone(); this.count = source.count.clone();
    }

    private IndexedDexelMap(double axisRot, double h, double u0, double v0, int nu,
            int nv, int[] start, double[] lo, double[] hi, int[] count, BitGeometry tool,
            double reach) {
        this.axisRot = axisRot; this.h = h; this.u0 = u0; this.v0 = v0; this.nu = nu;
        this.nv = nv; this.start = start; this.lo = lo; this.hi = hi; this.count = count;
        this.tool = tool; this.reach = reach;
        // IEEEremainder folds B into -180 to 180 before the conversion, so 370 becomes 10.
        double radians = Math.toRadians(Math.IEEEremainder(axisRot, 360.0));
        cos = Math.cos(radians);
        sin = Math.sin(radians);
        // Half a pixel diagonal plus GUARD, the farthest any point of a pixel lies from its
        // centre; h = 0.1 gives about 0.0709.
        pad = h * Math.sqrt(.5) + GUARD;
        radius = tool.getMaxRadiusMm();
    }

    /**
     * Three passes over the occupied cells: the first sizes the grid, the second counts intervals
     * per column, and the third writes them into per-column slots. Each column is then sorted and
     * merged into the final arrays.
     */
    static IndexedDexelMap extract(ProcessStock stock, double axisRot, BitGeometry tool,
            double pixel, double reach) {
        // B comes from the commanded position so that command() can later compare against it
        // exactly.
        double b = SnapmakerMotionModel.commandPosition(position(axisRot)).axisRot;
        double radians = Math.toRadians(Math.IEEEremainder(b, 360.0));
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        double[] extent = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // extent collects min u, max u, min Y and max Y over all cells; Y does not change under a
        // B rotation.
        stock.forEachOccupied(stock.bounds(), cell -> {
            checkCancelled();
            double[] rotated = extent(cell, c, s);
            extent[0] = Math.min(extent[0], rotated[0]); extent[1] = Math.max(extent[1], rotated[1]);
            extent[2] = Math.min(extent[2], cell.minY());
            extent[3] = Math.max(extent[3], cell.minY() + cell.sizeMm());
        });
        // With no occupied cells the infinities become zeros, giving a 2 by 2 grid of empty
        // columns around the origin.
        if (extent[0] > extent[1]) { extent[3] = 0; extent[2] = 0; extent[1] = 0; extent[0] = 0; }
        // One spare pixel on each side: u from 0 to 10 with pixel 1 gives u0 = -1 and nu =
        // ceil(12) = 12.
        double u0 = extent[0] - pixel, v0 = extent[2] - pixel;
        int nu = Math.max(1, (int) Math.ceil((extent[1] + pixel - u0) / pixel));
        int nv = Math.max(1, (int) Math.ceil((extent[3] + pixel - v0) / pixel));
        // The product is taken as a long so that an oversized grid is rejected instead of
        // overflowing int.
        if ((long) nu * nv > 50_000_000L) throw new IllegalArgumentException(
            "Height-map stock grid is too large");
        int columns = nu * nv, fill = 0;
        // Counting into index + 1 and then summing makes offsets a prefix sum, so column k's raw
        // intervals occupy offsets[k] up to offsets[k + 1].
        int[] offsets = new int[columns + 1];
        stock.forEachOccupied(stock.bounds(), cell -> forColumns(cell, c, s, pixel, u0, v0, nu, nv,
            (index, a, z) -> offsets[index + 1]++));
        for (int index = 0; index < columns; index++) offsets[index + 1] += offsets[index];
        double[] rawLo = new double[offsets[columns]], rawHi = new double[offsets[columns]];
        // Per-column write cursors start at each column's offset; slots stay in range only if this
        // pass yields the same columns as the counting pass.
        int[] write = Arrays.copyOf(offsets, columns);
        stock.forEachOccupied(stock.bounds(), cell -> forColumns(cell, c, s, pixel, u0, v0, nu, nv,
            (index, a, z) -> {
                int slot = write[index]++;
                rawLo[slot] = a; rawHi[slot] = z;
            }));
        int[] finalStart = new int[columns + 1], finalCount = new int[columns];
        double[] mergedLo = new double[rawLo.length], mergedHi = new double[rawLo.length];
        for (int column = 0; column < columns; column++) {
            // Cancellation is polled every 1024 columns to keep the check cheap.
            if ((column & 1023) == 0) checkCancelled();
            finalStart[column] = fill; int inputStart = offsets[column], inputEnd = offsets[column + 1];
            if (inputStart == inputEnd) continue;
            // Sort the column's intervals in place, then merge overlapping ones.
            sortPairs(rawLo, rawHi, inputStart, inputEnd - 1);
            for (int index = inputStart; index < inputEnd; index++) {
                double a = rawLo[index], z = rawHi[index];
                // Intervals come in ascending lo order, so each one either extends the column's
                // last merged interval, when it starts within 1e-9 of that interval's top, or
                // starts a new one; the fill > finalStart test stops merges across columns.
                if (fill > finalStart[column] && a <= mergedHi[fill - 1] + 1e-9) {
                    if (z > mergedHi[fill - 1]) mergedHi[fill - 1] = z;
                } else { mergedLo[fill] = a; mergedHi[fill] = z; fill++; }
            }
            finalCount[column] = fill - finalStart[column];
        }
        finalStart[columns] = fill;
        // The merged arrays are trimmed to fill; after this, start and lo are never written.
        return new IndexedDexelMap(b, pixel, u0, v0, nu, nv, finalStart,
            Arrays.copyOf(mergedLo, fill), Arrays.copyOf(mergedHi, fill), finalCount,
            tool, reach);
    }

    /**
     * Sorts low[from..to] inclusive in ascending order and moves high in step. It uses a quicksort
     * around the middle value, recursing into the smaller side and looping on the larger so
     * recursion depth stays logarithmic, and finishes ranges of 17 or fewer elements with
     * insertion sort.
     */
    private static void sortPairs(double[] low, double[] high, int from, int to) {
        while (to - from > 16) {
            double pivot = low[(from + to) >>> 1]; int left = from, right = to;
            while (left <= right) {
                while (low[left] < pivot) left++;
                while (low[right] > pivot) right--;
                // Elements equal to the pivot are swapped too, and both cursors move, so the
                // partition loop always advances.
                if (left <= right) { swap(low, high, left, right); left++; right--; }
            }
            if (right - from < to - left) { sortPairs(low, high, from, right); from = left; }
            else { sortPairs(low, high, left, to); to = right; }
        }
        for (int index = from + 1; index <= to; index++) {
            double a = low[index], z = high[index]; int cursor = index - 1;
            // Shifts both arrays together; the stable insertion keeps equal lows in their current
            // order.
            while (cursor >= from && low[cursor] > a) {
                low[cursor + 1] = low[cursor]; high[cursor + 1] = high[cursor]; cursor--;
            }
            low[cursor + 1] = a; high[cursor + 1] = z;
        }
    }

    private static void swap(double[] low, double[] high, int a, int b) {
        double x = low[a]; low[a] = low[b]; low[b] = x;
        x = high[a]; high[a] = high[b]; high[b] = x;
    }
    /**
     * A request with only B set; extract uses commandPosition here just for its axisRot.
     */
    private static ToolPosition position(double axisRot) {
        ToolPosition result = new ToolPosition(); result.axisRot = axisRot; return result;
    }
    /**
     * Bounding box of the cell's X-Z square after rotating by -B: min u, max u, min w, max w over
     * its four corners, where w is the rotated height used for column intervals.
     */
    private static double[] extent(ProcessStock.Cell cell, double c, double s) {
        double umin = Double.POSITIVE_INFINITY, umax = Double.NEGATIVE_INFINITY;
        double wmin = umin, wmax = umax;
        double size = cell.sizeMm();
        for (int corner = 0; corner < 4; corner++) {
            double x = cell.minX() + (corner & 1) * size, z = cell.minZ() + (corner >> 1) * size;
            // Rotate the cell corner by -B into the fixed B frame.
            double u = x * c + z * s, w = -x * s + z * c;
            umin = Math.min(umin, u); umax = Math.max(umax, u);
            wmin = Math.min(wmin, w); wmax = Math.max(wmax, w);
        }
        return new double[]{umin, umax, wmin, wmax};
    }
    /**
     * Reports the cell's rotated w range to every column whose pixel overlaps both the cell's u
     * range and its Y range.
     */
    private static void forColumns(ProcessStock.Cell cell, double c, double s, double h,
            double u0, double v0, int nu, int nv, ColumnSink sink) {
        double[] e = extent(cell, c, s);
        // eps widens the interval in proportion to its magnitude so that cells stacked edge to
        // edge overlap and merge into one interval.
        double eps = 1.0e-9 * (1.0 + Math.abs(e[2]) + Math.abs(e[3]));
        // u from 2 to 3 with u0 = 0 and h = 1 gives i0 = floor(2.000001) = 2 and i1 =
        // ceil(2.999999) - 1 = 2, a single column, even if rounding nudges either edge slightly.
        int i0 = Math.max(0, (int) Math.floor((e[0] - u0) / h + OVERLAP));
        int i1 = Math.min(nu - 1, (int) Math.ceil((e[1] - u0) / h - OVERLAP) - 1);
        int j0 = Math.max(0, (int) Math.floor((cell.minY() - v0) / h + OVERLAP));
        int j1 = Math.min(nv - 1, (int) Math.ceil((cell.minY() + cell.sizeMm() - v0) / h - OVERLAP) - 1);
        for (int j = j0; j <= j1; j++)
            for (int i = i0; i <= i1; i++) sink.add(j * nu + i, e[2] - eps, e[3] + eps);
    }
    IndexedDexelMap copy() { return new IndexedDexelMap(this); }
    double axisRot() { return axisRot; }
    /**
     * Walks the column downward from its top and returns the top of the first interval that starts
     * below zMax, clipped to zMax. An interval straddling zMax reports zMax, and an empty column
     * or one wholly above zMax gives NEGATIVE_INFINITY.
     */
    private double highestBelow(int index, double zMax) {
        for (int p = start[index] + count[index] - 1; p >= start[index]; p--)
            if (lo[p] < zMax) return Math.min(hi[p], zMax);
        return Double.NEGATIVE_INFINITY;
    }
    /**
     * The exact comparison works because extract took axisRot from this same conversion.
     */
    private ToolPosition command(ToolPosition requested) {
        ToolPosition p = SnapmakerMotionModel.commandPosition(requested);
        if (p.axisRot != axisRot) throw new IllegalArgumentException(
            "Height-map stock requires its own fixed B");
        return p;
    }
    /**
     * maxDepthMm is the greatest height removed from any one column, volumeMm3 is the removed
     * height times pixel area summed over columns, and blocked reports a column too tall for the
     * tool body.
     */
    record Removal(double maxDepthMm, double volumeMm3, boolean blocked) {
        static final Removal NONE = new Removal(0, 0, false);
    }
    /**
     * Carves the map.
     */
    Removal applyMove(ToolPosition requestedFrom, ToolPosition requestedTo) {
        return carve(requestedFrom, requestedTo, true);
    }
    /**
     * Same computation as applyMove, but the map is left unchanged.
     */
    Removal removal(ToolPosition requestedFrom, ToolPosition requestedTo) {
        return carve(requestedFrom, requestedTo, false);
    }
    /** True when no column reached by the move has its top above the tool profile. */
	boolean removesNothing(ToolPosition fromRequested, ToolPosition toRequested) {
		checkCancelled();
		ToolPosition from=command(fromRequested), to=command(toRequested);
		// den is the squared XY length of the move; den == 0 marks a vertical plunge.
		double dx=to.x-from.x, dy=to.y-from.y, dz=to.z-from.z, den=dx*dx+dy*dy, len=Math.sqrt(den);
		// The columns examined cover the move's XY bounding box widened by the tool radius; the
		// other move queries use the same window.
		int i0=Math.max(0,(int)Math.floor((Math.min(from.x,to.x)-radius-u0)/h));
		int i1=Math.min(nu-1,(int)Math.ceil((Math.max(from.x,to.x)+radius-u0)/h));
		int j0=Math.max(0,(int)Math.floor((Math.min(from.y,to.y)-radius-v0)/h));
		int j1=Math.min(nv-1,(int)Math.ceil((Math.max(from.y,to.y)+radius-v0)/h));
		for(int j=j0; j<=j1; j++){ double py=v0+(j+.5)*h-from.y;
			for(int i=i0; i<=i1; i++){ int column=j*nu+i, count=this.count[column];
				if(count==0) continue; double px=u0+(i+.5)*h-from.x, rawDistance, motionHeight;
				// In a plunge the column's distance stays fixed and the lowest tip height is the
				// lower end.
				if(den==0){ rawDistance=Math.sqrt(px*px+py*py); motionHeight=Math.min(from.z,to.z); }
				else{ double along=(px*dx+py*dy)/len, across=Math.abs(px*dy-py*dx)/len;
					if(across>radius) continue; double t=Math.max(0,Math.min(1,along/len));
					double cx=px-t*dx, cy=py-t*dy; rawDistance=Math.sqrt(cx*cx+cy*cy);
					// span is half the chord of the tool circle through the column, as a fraction
					// of the move; len 10, along 4, across 3 and radius 5 give span 0.4 and a
					// range from 0 to 0.8.
					double span=Math.sqrt(radius*radius-across*across)/len;
					double lower=Math.max(0,along/len-span), upper=Math.min(1,along/len+span);
					// Over that range the tip is lowest at the end when descending and at the
					// start otherwise.
					if(lower>upper) continue; motionHeight=from.z+dz*(dz<0?upper:lower); }
				if(rawDistance>radius) continue;
				// floor pairs the lowest tip height with the profile at the closest approach; when
				// the profile grows with distance this lies below the real sweep, so a top at or
				// under it cannot be reached.
				double remaining=hi[start[column]+count-1], floor=motionHeight
					+ tool.profileHeight(rawDistance)+GUARD;
				if(hi[start[column]+count-1]<=floor) continue;
				// Without the exact sweep, or for a plunge, the column counts as cut.
				if(!exactSweep||den==0) return false;
				// Ternary search for the lowest profile height over the part of the
				// segment within reach of this column.
				double along=(px*dx+py*dy)/len, across=Math.abs(px*dy-py*dx)/len;
				double span=Math.sqrt(radius*radius-across*across)/len;
				double lo=Math.max(0,along/len-span), hiParam=Math.min(1,along/len+span);
				// Each step keeps the two thirds on the side of the lower height. 48 steps shrink
				// the bracket by (2/3)^48, about 4e-9, unless it drops below 1e-7 first; the
				// search assumes a single minimum within the bracket.
				for(int step=0; step<48&&hiParam-lo>1e-7; step++){
					double left=lo+(hiParam-lo)/3, right=hiParam-(hiParam-lo)/3;
					if(sweepHeight(from.z,dz,len,along,across,left)
						<=sweepHeight(from.z,dz,len,along,across,right)) hiParam=right;
					else lo=left;
				}
				double t=(lo+hiParam)/2;
				// bound is the smallest of the searched minimum, both chord ends and the
				// closest-approach point.
				double bound=Math.min(sweepHeight(from.z,dz,len,along,across,t),
					Math.min(sweepHeight(from.z,dz,len,along,across,
					Math.max(0,along/len-span)),sweepHeight(from.z,dz,len,along,across,
					Math.min(1,along/len+span))));
				bound=Math.min(bound,sweepHeight(from.z,dz,len,along,across,
					Math.max(0,Math.min(1,along/len))));
				// The column rejects the move only when its top clears this refined bound by more
				// than GUARD.
				if(remaining>bound+GUARD) return false;
			}}
		// Reached only when no nearby column's top stays above the tool surface.
		return true;
	}
	/**
	 * Tool surface height over the column with the tip at parameter t: the tip z plus the profile
	 * at the distance to the tool axis, or infinity outside the radius. With along 4, across 3,
	 * len 10 and t 0.4, the distance is 3.
	 */
	private double sweepHeight(double z0,double dz,double len,double along,double across,double t){
		double d=along-t*len, rr=Math.sqrt(d*d+across*across);
		return rr>radius?Double.POSITIVE_INFINITY:z0+dz*t+tool.profileHeight(rr);
	}
    /**
     * For a level move along u or v, returns the sorted, merged stretches of the moving coordinate
     * over which the tool's side, at the height of a column's top, reaches that column.
     */
    List<IndexedStockQuery.Range> materialRanges(ToolPosition fromRequested,
            ToolPosition toRequested) {
        checkCancelled();
        ToolPosition from = command(fromRequested), to = command(toRequested);
        // Requires equal z and at most one changing coordinate; a move with neither x nor y
        // changing passes and runs along u.
        if (from.z != to.z || (from.x != to.x && from.y != to.y))
            throw new IllegalArgumentException("Planar axis-aligned move required");
        boolean alongU = from.y == to.y;
        double start = alongU ? Math.min(from.x, to.x) : Math.min(from.y, to.y);
        double end = alongU ? Math.max(from.x, to.x) : Math.max(from.y, to.y);
        double line = alongU ? from.y : from.x;
        double base0 = alongU ? u0 : v0, transverse0 = alongU ? v0 : u0;
        int length = alongU ? nu : nv, transverseLength = alongU ? nv : nu;
        int first = Math.max(0, (int) Math.floor((start - radius - base0) / h));
        int last = Math.min(length - 1, (int) Math.ceil((end + radius - base0) / h));
        int a0 = Math.max(0, (int) Math.floor((line - radius - transverse0) / h));
        int a1 = Math.min(transverseLength - 1, (int) Math.ceil((line + radius - transverse0) / h));
        ArrayList<IndexedStockQuery.Range> ranges = new ArrayList<>();
        // s steps along the run and a across it; extent becomes the largest half-length along the
        // run over which some column in this row lies within clearance of the tool axis.
        for (int s = first; s <= last; s++) {
            double axis = base0 + (s + .5) * h; double extent = -1;
            for (int a = a0; a <= a1; a++) {
                int column = alongU ? a * nu + s : s * nu + a;
                if (count[column] == 0) continue;
                // Height of the column top above the tip, less GUARD; columns whose top is at or
                // below the tip are skipped.
                double z = hi[this.start[column] + count[column] - 1] - from.z - GUARD;
                if (z <= 0) continue;
                // Tool radius at that height, capped at the maximum radius.
                double clearance = Math.min(radius, tool.radiusAtHeight(z + GUARD));
                double lateral = Math.abs(transverse0 + (a + .5) * h - line);
                // Clearance 3 and lateral 1.8 give extent sqrt(9 - 3.24) = 2.4; the negated test
                // also accepts lateral equal to clearance.
                if (!(lateral > clearance)) extent = Math.max(extent,
                        Math.sqrt(clearance * clearance - lateral * lateral));
            }
            if (extent < 0) continue;
            // Ends are rounded outward to 0.0001 mm, then clipped to the move; axis 10.5 with
            // extent 2.25 gives 8.25 to 12.75 before clipping.
            double r0 = Math.max(start, Math.floor((axis - extent) * 10000) / 10000);
            double r1 = Math.min(end, Math.ceil((axis + extent) * 10000) / 10000);
            if (r0 <= r1) ranges.add(new IndexedStockQuery.Range(r0, r1));
        }
        // Ranges are sorted by start, and any range starting at or before the last merged end is
        // folded into it.
        ranges.sort((a, b) -> Double.compare(a.from(), b.from())); ArrayList<IndexedStockQuery.Range> out = new ArrayList<>();
        for (IndexedStockQuery.Range range : ranges) {
            int lastMerged = out.size() - 1;
            if (lastMerged >= 0 && range.from() <= out.get(lastMerged).to())
                out.set(lastMerged, new IndexedStockQuery.Range(out.get(lastMerged).from(),
                        Math.max(out.get(lastMerged).to(), range.to())));
            else out.add(range);
        }
        return out;
    }
    /**
     * Lowest single tip height at which no column near the move is cut deeper than depth. Each
     * column within radius of the segment gives its top minus the profile at its closest distance
     * minus depth, and the largest value wins: top 5, profile 0.5 and depth 2 give 2.5. The move's
     * own z values are not used, and NEGATIVE_INFINITY means no stock is in reach.
     */
    double depthLimitedTip(ToolPosition fromRequested, ToolPosition toRequested, double depth) {
        ToolPosition from = command(fromRequested), to = command(toRequested);
        double dx = to.x - from.x, dy = to.y - from.y, den = dx * dx + dy * dy, z = Double.NEGATIVE_INFINITY;
        int i0 = Math.max(0, (int) Math.floor((Math.min(from.x, to.x) - radius - u0) / h));
        int i1 = Math.min(nu - 1, (int) Math.ceil((Math.max(from.x, to.x) + radius - u0) / h));
        int j0 = Math.max(0, (int) Math.floor((Math.min(from.y, to.y) - radius - v0) / h));
        int j1 = Math.min(nv - 1, (int) Math.ceil((Math.max(from.y, to.y) + radius - v0) / h));
        for (int j = j0; j <= j1; j++) for (int i = i0; i <= i1; i++) {
            int column = j * nu + i; if (count[column] == 0) continue;
            double px = u0 + (i + .5) * h - from.x, py = v0 + (j + .5) * h - from.y;
            double t = den == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / den));
            double cx = px - t * dx, cy = py - t * dy, rr = Math.sqrt(cx * cx + cy * cy);
            if (rr > radius) continue;
            z = Math.max(z, hi[start[column] + count[column] - 1]
                    - tool.profileHeight(rr) - depth);
        }
        return z;
    }
    TopBlocks topBlocks(int block) { return new TopBlocks(block); }
    /**
     * Receives a column index and an interval's low and high w.
     */
    private interface ColumnSink { void add(int index, double a, double b); }

    /**
     * Coarse grid of block by block columns holding the highest stock top in each block. It reads
     * the map's arrays once, at construction; carve only drops intervals or lowers tops, so after
     * later carves the maxima remain upper bounds.
     */
    final class TopBlocks {
        private final int block, nbu, nbv; private final double[] max;

        TopBlocks(int block) {
            // Block counts round up, so the last block in a row or column may be partial; empty
            // blocks keep NEGATIVE_INFINITY.
            this.block = block; nbu = (nu + block - 1) / block; nbv = (nv + block - 1) / block;
            max = new double[nbu * nbv]; Arrays.fill(max, Double.NEGATIVE_INFINITY);
            for (int j=0;j<nv;j++) for (int i=0;i<nu;i++) { int c=j*nu+i; if(count[c]>0){
                int b=j/block*nbu+i/block; max[b]=Math.max(max[b],hi[start[c]+count[c]-1]); } }
        }

        /**
         * Gives the same per-column result as the outer depthLimitedTip, but starts from min
         * instead of NEGATIVE_INFINITY, so the answer is never below min and blocks that cannot
         * raise it are skipped.
         */
        double depthLimitedTip(ToolPosition fromRequested, ToolPosition toRequested, double depth, double min) {
            ToolPosition from=command(fromRequested), to=command(toRequested);
            double dx=to.x-from.x, dy=to.y-from.y, den=dx*dx+dy*dy, z=min;
            int i0=Math.max(0,(int)Math.floor((Math.min(from.x,to.x)-radius-u0)/h));
            int i1=Math.min(nu-1,(int)Math.ceil((Math.max(from.x,to.x)+radius-u0)/h));
            int j0=Math.max(0,(int)Math.floor((Math.min(from.y,to.y)-radius-v0)/h));
            int j1=Math.min(nv-1,(int)Math.ceil((Math.max(from.y,to.y)+radius-v0)/h));
            // Blocks are skipped using a lower bound on their distance to the
            // move: the centre distance minus the block half diagonal.
            double halfDiagonal=block*h*Math.sqrt(.5);
            // The block range comes from dividing the column window by block; block 8 with h 0.1
            // makes halfDiagonal about 0.566.
            for(int bj=j0/block;bj<=j1/block;bj++) for(int bi=i0/block;bi<=i1/block;bi++) {
                double top=max[bj*nbu+bi];
                // The cheapest skip uses the block top alone, before any distance is computed.
                if(top-depth<=z) continue;
                double cx=u0+(bi*block+block*.5)*h-from.x,cy=v0+(bj*block+block*.5)*h-from.y;
                double t=den==0?0:Math.max(0,Math.min(1,(cx*dx+cy*dy)/den));
                double lower=Math.max(0,Math.hypot(cx-t*dx,cy-t*dy)-halfDiagonal);
                // The profile at the smallest possible distance gives the largest value any column
                // in the block could reach, when the profile grows with distance.
                if(lower>radius||top-tool.profileHeight(lower)-depth<=z) continue;
                // Visits only the block's columns that also fall inside the move window, applying
                // the same test as the outer depthLimitedTip.
                for(int j=Math.max(j0,bj*block), j1block=Math.min(j1,bj*block+block-1);j<=j1block;j++)
                    for(int i=Math.max(i0,bi*block), i1block=Math.min(i1,bi*block+block-1);i<=i1block;i++) {
                        int c=j*nu+i; if(count[c]==0) continue;
                        double px=u0+(i+.5)*h-from.x,py=v0+(j+.5)*h-from.y;
                        double ct=den==0?0:Math.max(0,Math.min(1,(px*dx+py*dy)/den));
                        double qx=px-ct*dx,qy=py-ct*dy,rr=Math.sqrt(qx*qx+qy*qy);
                        if(!(rr>radius)) z=Math.max(z,hi[start[c]+count[c]-1]-tool.profileHeight(rr)-depth);
                    }
            }
            return z;
        }

        /**
         * Highest block top over the blocks covering the move window, a quick upper bound on the
         * stock under the move; NEGATIVE_INFINITY when they are all empty.
         */
        double upper(ToolPosition fromRequested, ToolPosition toRequested) {
            ToolPosition from=command(fromRequested), to=command(toRequested);
            int i0=Math.max(0,(int)Math.floor((Math.min(from.x,to.x)-radius-u0)/h));
            int i1=Math.min(nu-1,(int)Math.ceil((Math.max(from.x,to.x)+radius-u0)/h));
            int j0=Math.max(0,(int)Math.floor((Math.min(from.y,to.y)-radius-v0)/h));
            int j1=Math.min(nv-1,(int)Math.ceil((Math.max(from.y,to.y)+radius-v0)/h));
            double result=Double.NEGATIVE_INFINITY;
            for(int j=j0/block;j<=j1/block;j++) for(int i=i0/block;i<=i1/block;i++)
                result=Math.max(result,max[j*nbu+i]);
            return result;
        }
    }

    /**
     * For each column within radius of the segment, removes everything above the tool surface at
     * the closest approach: whole intervals above it are dropped from the top and the next one is
     * trimmed. With mutate false, only the totals are computed.
     */
    private Removal carve(ToolPosition requestedFrom, ToolPosition requestedTo, boolean mutate) {
        double depth=0, volume=0; boolean blocked=false;
        ToolPosition from=command(requestedFrom), to=command(requestedTo);
        double dx=to.x-from.x, dy=to.y-from.y, dz=to.z-from.z, den=dx*dx+dy*dy;
        boolean vertical=den==0; double z0=Math.min(from.z,to.z), z1=Math.max(from.z,to.z);
        // bodyMax is reach above the lower end, or above the upper end for a plunge; a column
        // whose top is within GUARD of it or higher sets blocked and is not carved.
        double bodyMax=(vertical?z1:z0)+reach;
        int i0=Math.max(0,(int)Math.floor((Math.min(from.x,to.x)-radius-u0)/h));
        int i1=Math.min(nu-1,(int)Math.ceil((Math.max(from.x,to.x)+radius-u0)/h));
        int j0=Math.max(0,(int)Math.floor((Math.min(from.y,to.y)-radius-v0)/h));
        int j1=Math.min(nv-1,(int)Math.ceil((Math.max(from.y,to.y)+radius-v0)/h));
        for(int j=j0;j<=j1;j++) for(int i=i0;i<=i1;i++) {
            double px=u0+(i+.5)*h-from.x, py=v0+(j+.5)*h-from.y;
            double t=vertical?0:Math.max(0,Math.min(1,(px*dx+py*dy)/den));
            double ex=px-t*dx, ey=py-t*dy;
            double rr=Math.sqrt(ex*ex+ey*ey); if(rr>radius) continue;
            int c=j*nu+i, d=count[c]; if(d==0) continue; int s=start[c];
            if(hi[s+d-1]>bodyMax-GUARD){ blocked=true; continue; }
            // The surface sits GUARD above the tool profile, taken at the tip height of the
            // closest approach; a plunge uses its lowest z.
            double surface=(vertical?z0:from.z+dz*t)+tool.profileHeight(rr)+GUARD;
            double removed=0;
            // For intervals 0-2 and 3-5, surface 2.5 drops 3-5 (removed 2) and leaves 0-2; surface
            // 3.5 trims 3-5 to 3.5 (removed 1.5).
            while(d>0&&lo[s+d-1]>=surface){ removed+=hi[s+d-1]-lo[s+d-1]; d--; }
            if(d>0&&hi[s+d-1]>surface){ removed+=hi[s+d-1]-surface; if(mutate) hi[s+d-1]=surface; }
            // count only drops, and hi is lowered only below the old count, which is what restore
            // relies on.
            if(mutate) count[c]=d;
            // depth keeps the largest height removed from one column; volume adds height times
            // pixel area.
            if(removed>0){ depth=Math.max(depth,removed); volume+=removed*h*h; }
        }
        // NONE is returned when nothing was removed and nothing blocked.
        if(depth==0&&!blocked) return Removal.NONE; return new Removal(depth,volume,blocked);
    }
    /**
     * Like materialRanges, but measures contact with the tool body up to reach. Each column
     * contributes its highest stock at or below reach above the tip, and the contact radius is the
     * tool radius at that height, capped by reach, plus GUARD.
     */
    List<IndexedStockQuery.Range> contactRanges(ToolPosition fromRequested, ToolPosition toRequested) {
        checkCancelled();
        ToolPosition from=command(fromRequested), to=command(toRequested);
        if(from.z!=to.z||(from.x!=to.x&&from.y!=to.y))
            throw new IllegalArgumentException("Planar axis-aligned run required");
        boolean alongU=from.y==to.y;
        double start=alongU?Math.min(from.x,to.x):Math.min(from.y,to.y);
        double end=alongU?Math.max(from.x,to.x):Math.max(from.y,to.y), line=alongU?from.y:from.x;
        // maxR widens the window by GUARD and one pixel beyond the radius to cover the GUARD added
        // to the contact radius.
        double target=from.z+reach+GUARD, maxR=radius+GUARD+h;
        int major0=alongU?Math.max(0,(int)Math.floor((start-maxR-u0)/h))
            :Math.max(0,(int)Math.floor((start-maxR-v0)/h));
        int major1=alongU?Math.min(nu-1,(int)Math.ceil((end+maxR-u0)/h))
            :Math.min(nv-1,(int)Math.ceil((end+maxR-v0)/h));
        int a0=alongU?Math.max(0,(int)Math.floor((line-maxR-v0)/h))
            :Math.max(0,(int)Math.floor((line-maxR-u0)/h));
        int a1=alongU?Math.min(nv-1,(int)Math.ceil((line+maxR-v0)/h))
            :Math.min(nu-1,(int)Math.ceil((line+maxR-u0)/h));
        ArrayList<IndexedStockQuery.Range> ranges=new ArrayList<>();
        for(int major=major0;major<=major1;major++) {
            double extent=-1;
            for(int a=a0;a<=a1;a++) {
                int column=alongU?a*nu+major:major*nu+a; double z=highestBelow(column,target);
                // Empty columns, and stock lying wholly below the tip, give a negative reachable
                // and are skipped.
                double reachable=z-from.z+GUARD; if(reachable<0) continue;
                double rr=Math.min(reach,reachable); double profile=tool.radiusAtHeight(rr)+GUARD;
                double lateral=alongU?v0+(a+.5)*h-line:u0+(a+.5)*h-line;
                if(!(Math.abs(lateral)>profile)) extent=Math.max(extent,
                        Math.sqrt(Math.max(0,profile*profile-lateral*lateral)));
            }
            if(extent<0) continue;
            double axis=(alongU?u0+(major+.5)*h:v0+(major+.5)*h);
            double r0=Math.max(start,Math.floor((axis-extent)*10000)/10000);
            double r1=Math.min(end,Math.ceil((axis+extent)*10000)/10000);
            if(r0<=r1) ranges.add(new IndexedStockQuery.Range(r0,r1));
        }
        // Overlapping or touching ranges are merged as in materialRanges.
        ranges.sort((a,b)->Double.compare(a.from(),b.from()));
        ArrayList<IndexedStockQuery.Range> merged=new ArrayList<>();
        for(IndexedStockQuery.Range r:ranges) {
            if(!merged.isEmpty()&&r.from()<=merged.get(merged.size()-1).to()) {
                IndexedStockQuery.Range last=merged.remove(merged.size()-1);
                merged.add(new IndexedStockQuery.Range(last.from(),Math.max(last.to(),r.to())));
            }
            else merged.add(r);
        }
        return merged;
    }

    /**
     * Whether stock at or below reach above the move rises into the tool profile, measured at
     * column centres.
     */
    boolean removes(ToolPosition from, ToolPosition to) { return touches(from,to,reach,0); }
    /**
     * Like removes, but with the caller's body reach and each column's distance reduced by a
     * pixel's half diagonal, so any part of a pixel near the tool counts.
     */
    boolean intersects(ToolPosition from, ToolPosition to, double bodyReach) {
        return touches(from,to,bodyReach,pad);
    }
    /**
     * Returns true at the first column whose stock under limitZ rises into the tool surface.
     */
    private boolean touches(ToolPosition requestedFrom, ToolPosition requestedTo, double bodyReach,
            double pixelPad) {
        checkCancelled();
        ToolPosition from=command(requestedFrom), to=command(requestedTo);
        // The lowest end's z is used for the whole move, so contact can only be reported more
        // often than with a height interpolated along the move.
        double dx=to.x-from.x, dy=to.y-from.y, den=dx*dx+dy*dy,
            z0=Math.min(from.z,to.z), z1=Math.max(from.z,to.z), limitZ=z1+bodyReach+GUARD;
        // The window is always widened by pad, which covers both callers.
        int i0=Math.max(0,(int)Math.floor((Math.min(from.x,to.x)-radius-pad-u0)/h));
        int i1=Math.min(nu-1,(int)Math.ceil((Math.max(from.x,to.x)+radius+pad-u0)/h));
        int j0=Math.max(0,(int)Math.floor((Math.min(from.y,to.y)-radius-pad-v0)/h));
        int j1=Math.min(nv-1,(int)Math.ceil((Math.max(from.y,to.y)+radius+pad-v0)/h));
        for(int j=j0;j<=j1;j++) for(int i=i0;i<=i1;i++) {
            int c=j*nu+i; if(count[c]==0) continue;
            double px=u0+(i+.5)*h-from.x, py=v0+(j+.5)*h-from.y;
            double t=den==0?0:Math.max(0,Math.min(1,(px*dx+py*dy)/den));
            double ex=px-t*dx, ey=py-t*dy;
            // pixelPad moves the measured distance toward the tool axis, clamped at zero.
            double rr=Math.max(0,Math.sqrt(ex*ex+ey*ey)-pixelPad);
            if(rr>radius) continue;
            // Contact means the highest stock under limitZ is more than GUARD above the tool
            // surface.
            if(highestBelow(c,limitZ)>z0+tool.profileHeight(rr)-GUARD) return true;
        }
        return false;
    }

    /**
     * Whether this map holds no more stock than reference, column by column; both must come from
     * one extraction, as shown by a shared start array. A column with fewer intervals is accepted
     * without comparing tops, which matches how carve drops intervals from the top; with equal
     * counts the top must be no higher.
     */
    boolean isSubsetOf(IndexedDexelMap reference) {
        if(reference.start!=start) throw new IllegalArgumentException("Maps from different extractions");
        for(int c=0;c<count.length;c++) {
            int d=count[c], refD=reference.count[c];
            if(d>refD) return false;
            if(d==refD&&d>0&&hi[start[c]+d-1]>reference.hi[start[c]+d-1]) return false;
        }
        return true;
    }

    /**
     * Whether carving the move directly leaves the same interval counts and tops
     * as lifting to raisedZ, crossing there and plunging back. The map is restored
     * afterwards.
     */
    boolean sameRemovalAsRaised(ToolPosition requestedFrom, ToolPosition requestedTo, double raisedZ) {
        ToolPosition from=command(requestedFrom), to=command(requestedTo);
        // The window covers the radius, a pixel's half diagonal and two more pixels beyond the
        // move, so every column that either sequence of carves can change is saved and compared.
        double pad=radius+this.pad+2*h;
        int i0=Math.max(0,(int)Math.floor((Math.min(from.x,to.x)-pad-u0)/h));
        int i1=Math.min(nu-1,(int)Math.ceil((Math.max(from.x,to.x)+pad-u0)/h));
        int j0=Math.max(0,(int)Math.floor((Math.min(from.y,to.y)-pad-v0)/h));
        int j1=Math.min(nv-1,(int)Math.ceil((Math.max(from.y,to.y)+pad-v0)/h));
        // An empty window, for a move off the grid, counts as the same removal.
        int width=i1-i0+1, height=j1-j0+1; if(width<=0||height<=0) return true;
        int columns=width*height;
        // Only counts and the hi values below each count are saved: lo is never written, and carve
        // never changes hi at or beyond a column's count.
        int[] savedCount=new int[columns]; int total=0;
        for(int j=j0;j<=j1;j++) for(int i=i0;i<=i1;i++) total+=count[j*nu+i];
        double[] savedHi=new double[total]; int write=0;
        for(int j=j0;j<=j1;j++) for(int i=i0;i<=i1;i++) { int c=j*nu+i, col=(j-j0)*(i1-i0+1)+i-i0;
            savedCount[col]=count[c]; for(int s=0;s<count[c];s++) savedHi[write++]=hi[start[c]+s]; }
        // First outcome: the direct move; each window column's count and top are recorded.
        applyMove(requestedFrom,requestedTo);
        int[] fullCount=new int[columns]; double[] fullTop=new double[columns];
        for(int j=j0;j<=j1;j++) for(int i=i0;i<=i1;i++) { int c=j*nu+i, col=(j-j0)*(i1-i0+1)+i-i0;
            fullCount[col]=count[c]; fullTop[col]=count[c]==0?0:hi[start[c]+count[c]-1]; }
        boolean same=true;
        // Restored before the second sequence so that both start from the same stock.
        restore(i0,i1,j0,j1,savedCount,savedHi);
        ToolPosition liftedFrom=new ToolPosition(requestedFrom); liftedFrom.z=raisedZ;
        ToolPosition liftedTo=new ToolPosition(requestedTo); liftedTo.z=raisedZ;
        // Up to raisedZ, across at raisedZ, then back down.
        applyMove(requestedFrom,liftedFrom); applyMove(liftedFrom,liftedTo); applyMove(liftedTo,requestedTo);
        for(int j=j0;j<=j1&&same;j++) for(int i=i0;i<=i1;i++) { int c=j*nu+i, col=(j-j0)*(i1-i0+1)+i-i0;
            // Tops are compared exactly; an empty column records top 0, which is ignored because
            // its count is compared first.
            if(count[c]!=fullCount[col]||count[c]>0&&hi[start[c]+count[c]-1]!=fullTop[col]) { same=false; break; } }
        // Restored again, so the map ends exactly as it started.
        restore(i0,i1,j0,j1,savedCount,savedHi);
        return same;
    }

    /**
     * Reads savedHi in the same row-major window order used when saving.
     */
    private void restore(int i0,int i1,int j0,int j1,int[] savedCount,double[] savedHi) {
        int width=i1-i0+1, read=0;
        for(int j=j0;j<=j1;j++) for(int i=i0;i<=i1;i++) { int c=j*nu+i, d=savedCount[(j-j0)*width+i-i0];
            count[c]=d; for(int s=0;s<d;s++) hi[start[c]+s]=savedHi[read++]; }
    }

    /**
     * Whether the point (u, v, w) in the fixed-B frame lies in a live interval, ends included;
     * points off the grid are empty.
     */
    boolean contains(double u, double v, double z) {
        int i=(int)Math.floor((u-u0)/h), j=(int)Math.floor((v-v0)/h);
        if(i<0||j<0||i>=nu||j>=nv) return false; int c=j*nu+i;
        for(int s=start[c];s<start[c]+count[c];s++) if(lo[s]<=z&&z<=hi[s]) return true;
        return false;
    }

    /**
     * Top of the live stock in the pixel holding (u, v); NEGATIVE_INFINITY off the grid or for an
     * empty column.
     */
    double top(double u, double v) {
        int i=(int)Math.floor((u-u0)/h), j=(int)Math.floor((v-v0)/h);
        if(i<0||j<0||i>=nu||j>=nv) return Double.NEGATIVE_INFINITY; int c=j*nu+i;
        return count[c]==0?Double.NEGATIVE_INFINITY:hi[start[c]+count[c]-1];
    }
    /**
     * Centre of the pixel holding (u, v); there is no bounds check, so points off the grid give
     * centres of pixels outside it.
     */
    double[] centre(double u, double v) {
        return new double[]{u0+(Math.floor((u-u0)/h)+.5)*h,v0+(Math.floor((v-v0)/h)+.5)*h};
    }
    /**
     * cos and sin of B as used to rotate cells into this frame.
     */
    double pixel(){return h;} double cos(){return cos;} double sin(){return sin;}
    /**
     * Polls the interrupt flag without clearing it and throws CancellationException, which stops
     * any query that calls this on a cancelled thread.
     */
    private static void checkCancelled(){ if(Thread.currentThread().isInterrupted())
        throw new CancellationException("Height-map stock query cancelled"); }
}
