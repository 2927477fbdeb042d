/*
 * Plans finishing passes along valleys (creases where the tool touches two walls) and ridges
 * (convex edges) of a triangle mesh, viewing it from several rotations about the Y axis. For each
 * angle, build rotates and rasterises the stock into a height map, envelope drops the tool
 * footprint over it to get tip heights, detect marks crease pixels, and trace thins them into
 * pixel lines. cover then keeps only line stretches that no similar-angle line already claimed in
 * shared 3D cells. certify turns the kept runs into passes whose moves are split and lifted until
 * the clearance envelope reports no interference. offsets must run before any view is built
 * because envelope, detect and trace all read the footprint tables it fills.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;

/**
 * Holds mutable footprint tables (offX, offY, offP) that plan rebuilds, so one instance should run
 * one plan at a time; the parallel loops inside only read those tables.
 */
final class RidgeValleyEnvelopePlanner {

    /**
     * Grid spacing in mm; every mm length becomes pixels by dividing by it, e.g. CREASE_PROBE_MM
     * gives 0.100 / 0.025 = 4 pixels and MIN_COMPONENT_MM gives 20 pixels.
     */
    static final double PIXEL_MM = 0.025;
    static final double CREASE_PROBE_MM = 0.100;
    static final double VALLEY_DEPTH_MM = 0.020;
    static final double RIDGE_DEPTH_MM = 0.020;
    static final double MIN_COMPONENT_MM = 0.50;
    static final double MIN_PASS_MM = 0.50;
    /**
     * A traced point counts as covered when a kept run of the same kind sits in its cell or one of
     * the 26 neighbouring cells, from a rotation within COVER_ANGLE_DEG.
     */
    static final double COVER_CELL_MM = 0.25;
    static final double COVER_ANGLE_DEG = 60.0;
    /**
     * Douglas-Peucker tolerance of half a pixel, 0.0125 mm.
     */
    static final double SIMPLIFY_MM = PIXEL_MM * 0.5;
    /**
     * A move whose envelope gap exceeds one pixel is split in certify, and on the first lift pass
     * it counts as unresolved.
     */
    static final double PATH_TOLERANCE_MM = PIXEL_MM;
    static final double MIN_SPLIT_MM = 0.005;
    static final double RIDGE_TOUCH_MM = 0.002;
    /**
     * Coordinates are quantised to 1/10000 mm by round and ceil.
     */
    static final double ROUND = 10_000.0;
    static final int DEFAULT_ANGLES = 12;
    /**
     * The last split round never inserts points, so at most 15 rounds actually split moves.
     */
    static final int MAX_SPLIT_ROUNDS = 16;

    /**
     * Nine doubles per triangle, x, y, z for each of three vertices; values past the last full
     * multiple of nine are ignored.
     */
    private final double[] stockTriangles;
    private final RotaryClearanceEnvelope envelope;
    private final ExactToolClearance.Profile profile;
    private final double toolRadius;
    private final double floorZ;
    private final int angleCount;
    private final boolean valleys;
    private final boolean ridges;

    /**
     * One finishing pass at rotation b in degrees; x and y come from the rotated view frame and z
     * is the certified tip height, all parallel arrays of equal length.
     */
    record Pass(double b, boolean ridge, double[] x, double[] y, double[] z) {
        int size() { return x.length; }
    }

    /**
     * phaseSeconds holds build, detect, trace, cover and certify times in that order;
     * detectedPixels holds valley then ridge pixel counts after small components are removed;
     * unresolvedMoves and maximumLiftMm come from the certify lift passes.
     */
    record Statistics(int angles, int tracedLines, double tracedLengthMm,
                      int valleyPasses, int ridgePasses,
                      int unresolvedMoves, int splits, double maximumLiftMm,
                      long gridPixels, double[] phaseSeconds, int[] detectedPixels) {
    }

    record Result(List<Pass> passes, Statistics statistics) {
    }

    /**
     * Captured at construction so that interrupting the constructing thread also cancels work
     * running on parallel-stream worker threads, which check alongside their own interrupt flag.
     */
    private final Thread caller = Thread.currentThread();

    RidgeValleyEnvelopePlanner(double[] stockTriangles, RotaryClearanceEnvelope envelope,
                               ExactToolClearance.Profile profile, double toolRadius,
                               double floorZ, int angleCount, boolean valleys, boolean ridges) {
        if (angleCount < 1 || angleCount > 360) {
            throw new IllegalArgumentException("Between 1 and 360 angles are required");
        }
        this.stockTriangles = stockTriangles;
        this.envelope = envelope;
        this.profile = profile;
        this.toolRadius = toolRadius;
        this.floorZ = floorZ;
        this.angleCount = angleCount;
        this.valleys = valleys;
        this.ridges = ridges;
    }

    /**
     * Called periodically from sequential and parallel loops; the exception thrown inside a
     * parallel stream propagates out of forEach to the caller of plan.
     */
    private void check() {
        if (caller.isInterrupted() || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Ridge & Valley finishing cancelled");
        }
    }

    /**
     * Distance from the tool centre is clamped to the tool radius, and zero or negative distances
     * give 0, so the centre offset contributes no rise and the tip there equals the surface
     * height.
     */
    private double height(double r) {
        if (r <= 0) {
            return 0;
        }
        return profile.heightAt(Math.min(r, toolRadius));
    }

    /**
     * Height maps of the stock at one rotation. contact holds an index into offX/offY for the
     * footprint offset that set the tip height; the masks, asymmetry arrays and contact are
     * released after tracing, while surface and tip stay for certify.
     */
    private static final class View {
        final int index;
        final double b;
        final double x0;
        final double y0;
        final int w;
        final int h;
        final float[] surface;
        final float[] tip;
        int[] contact;
        boolean[] valley;
        boolean[] ridge;
        float[] valleyAsymmetry;
        float[] ridgeAsymmetry;

        View(int index, double b, double x0, double y0, int w, int h) {
            this.index = index;
            this.b = b;
            this.x0 = x0;
            this.y0 = y0;
            this.w = w;
            this.h = h;
            surface = new float[w * h];
            tip = new float[w * h];
            contact = new int[w * h];
        }
    }

    /**
     * A traced pixel chain of one view; surface holds its points in the unrotated stock frame so
     * lines from different views can be compared, and gap holds the per-pixel asymmetry whose mean
     * orders cover.
     */
    private record Line(int view, boolean ridge, int[] rows, int[] cols,
                        double lengthMm, double[][] surface, float[] gap, double meanGap) {
    }

    /**
     * Footprint tables filled by offsets: pixel offsets and the tool profile rise at each; index 0
     * is always the centre offset (0, 0) since it has the smallest distance.
     */
    private int[] offX;
    private int[] offY;
    private double[] offP;

    /** Pixel offsets inside the tool footprint, sorted by distance, with the tool profile height at each. */
    private void offsets() {
        // Footprint radius in pixels; for a 1 mm radius this is 40, so an 81 by 81 square is
        // scanned and only offsets within the radius are kept.
        int r = (int) Math.ceil(toolRadius / PIXEL_MM);
        ArrayList<int[]> list = new ArrayList<>();
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                if (Math.hypot(dx, dy) * PIXEL_MM <= toolRadius) {
                    list.add(new int[]{dx, dy});
                }
            }
        }
        // Ascending distance is required by envelope, which groups offsets into distance bands
        // through bandStart.
        list.sort(Comparator.comparingDouble(o -> Math.hypot(o[0], o[1])));
        offX = new int[list.size()];
        offY = new int[list.size()];
        offP = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            offX[i] = list.get(i)[0];
            offY[i] = list.get(i)[1];
            offP[i] = height(Math.hypot(offX[i], offY[i]) * PIXEL_MM);
        }
    }

    /**
     * Recomputes the footprint first, then processes each angle fully before moving on, so only
     * the retained surface and tip arrays of earlier views stay in memory.
     */
    Result plan() {
        offsets();
        ArrayList<View> views = new ArrayList<>();
        ArrayList<Line> lines = new ArrayList<>();
        long pixels = 0;
        // Five phase timers matching the order of Statistics.phaseSeconds.
        double[] phase = new double[5];
        int[] detected = new int[2];
        for (int i = 0; i < angleCount; i++) {
            check();
            long t0 = System.nanoTime();
            // Angles are spread evenly over a full turn, e.g. 12 angles give 0, 30, ..., 330
            // degrees.
            View view = build(i, 360.0 * i / angleCount);
            pixels += (long) view.w * view.h;
            long t1 = System.nanoTime();
            phase[0] += (t1 - t0) / 1_000_000_000.0;
            // The pixel counts below are taken from the masks after removeSmall has cleared small
            // components.
            detect(view);
            for (boolean b : view.valley) {
                if (b) {
                    detected[0]++;
                }
            }
            for (boolean b : view.ridge) {
                if (b) {
                    detected[1]++;
                }
            }
            long t2 = System.nanoTime();
            phase[1] += (t2 - t1) / 1_000_000_000.0;
            if (valleys) {
                lines.addAll(trace(view, view.valley, false));
            }
            if (ridges) {
                lines.addAll(trace(view, view.ridge, true));
            }
            phase[2] += (System.nanoTime() - t2) / 1_000_000_000.0;
            // The masks, asymmetry arrays and contact are no longer needed once trace has copied
            // what it uses into Line records; cover reads only view angles and certify reads
            // surface and tip.
            views.add(view);
            view.ridge = null;
            view.valley = null;
            view.ridgeAsymmetry = null;
            view.valleyAsymmetry = null;
            view.contact = null;
        }
        // Total traced length is taken before cover discards overlapping stretches.
        double traced = lines.stream().mapToDouble(Line::lengthMm).sum();
        long t3 = System.nanoTime();
        List<Run> kept = cover(lines, views);
        long t4 = System.nanoTime();
        phase[3] = (t4 - t3) / 1_000_000_000.0;
        // stats[0] receives unresolved moves and stats[1] splits; lift[0] receives the largest
        // lift.
        int[] stats = new int[3];
        double[] lift = {0};
        List<Pass> passes = certify(kept, views, stats, lift);
        phase[4] = (System.nanoTime() - t4) / 1_000_000_000.0;
        // Passes are either valleys or ridges, so ridge passes are the remainder.
        int valleyCount = (int) passes.stream().filter(p -> !p.ridge()).count();
        return new Result(passes, new Statistics(angleCount, lines.size(), traced,
                valleyCount, passes.size() - valleyCount, stats[0], stats[1], lift[0], pixels, phase, detected));
    }

    /** Rotates the stock about Y by the given angle and rasterises its top surface into a height map. */
    private View build(int index, double bDeg) {
        // Rotation about Y: x' = x cos b + z sin b, z' = -x sin b + z cos b, y unchanged; at 90
        // degrees x' = z and z' = -x.
        double b = Math.toRadians(bDeg);
        double c = Math.cos(b);
        double s = Math.sin(b);
        int n = stockTriangles.length / 9;
        double[] t = new double[stockTriangles.length];
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = minX;
        double maxY = maxX;
        for (int k = 0; k < n * 3; k++) {
            double x = stockTriangles[3 * k];
            double y = stockTriangles[3 * k + 1];
            double z = stockTriangles[3 * k + 2];
            t[3 * k] = x * c + z * s;
            t[3 * k + 1] = y;
            t[3 * k + 2] = -x * s + z * c;
            minX = Math.min(minX, t[3 * k]);
            maxX = Math.max(maxX, t[3 * k]);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // The grid extends past the rotated bounds by the tool radius plus two pixels so every
        // footprint offset around a mesh pixel stays inside it; with a 1 mm radius the margin is
        // 1.05 mm.
        double margin = toolRadius + PIXEL_MM * 2;
        double x0 = minX - margin;
        double y0 = minY - margin;
        int w = (int) Math.ceil((maxX + margin - x0) / PIXEL_MM);
        int h = (int) Math.ceil((maxY + margin - y0) / PIXEL_MM);
        View view = new View(index, bDeg, x0, y0, w, h);
        float[] H = view.surface;
        // Pixels no triangle reaches keep floorZ, which envelope and detect treat as off the part.
        Arrays.fill(H, (float) floorZ);
        for (int k = 0; k < n; k++) {
            // Checks for cancellation once every 8192 triangles.
            if ((k & 8191) == 0) {
                check();
            }
            int o = 9 * k;
            // The half-pixel shift makes pixel i's centre, x0 + (i + 0.5) * PIXEL_MM, map to
            // exactly i, matching the centre used when trace converts pixels back to mm.
            double ax = (t[o] - x0) / PIXEL_MM - 0.5;
            double ay = (t[o + 1] - y0) / PIXEL_MM - 0.5;
            double az = t[o + 2];
            double bx = (t[o + 3] - x0) / PIXEL_MM - 0.5;
            double by = (t[o + 4] - y0) / PIXEL_MM - 0.5;
            double bz = t[o + 5];
            double cx = (t[o + 6] - x0) / PIXEL_MM - 0.5;
            double cy = (t[o + 7] - y0) / PIXEL_MM - 0.5;
            double cz = t[o + 8];
            // Twice the signed projected area; triangles seen edge-on after rotation have
            // near-zero area and are skipped, as they cover no pixel centres.
            double area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
            if (Math.abs(area) < 1.0e-14) {
                continue;
            }
            int i0 = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
            int i1 = Math.min(w - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
            int j0 = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
            int j1 = Math.min(h - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
            for (int j = j0; j <= j1; j++) {
                for (int i = i0; i <= i1; i++) {
                    // Barycentric weights of the pixel centre; the small negative tolerance lets
                    // centres lying exactly on a shared edge count for both neighbouring triangles
                    // so no cracks appear.
                    double w0 = ((bx - i) * (cy - j) - (by - j) * (cx - i)) / area;
                    double w1 = ((cx - i) * (ay - j) - (cy - j) * (ax - i)) / area;
                    double w2 = 1.0 - w0 - w1;
                    if (w0 < -1.0e-9 || w1 < -1.0e-9 || w2 < -1.0e-9) {
                        continue;
                    }
                    float z = (float) (w0 * az + w1 * bz + w2 * cz);
                    int id = j * w + i;
                    // Keeping the maximum records the topmost surface seen from +Z.
                    if (z > H[id]) {
                        H[id] = z;
                    }
                }
            }
        }
        envelope(view);
        return view;
    }

    /**
     * Computes the lowest tool tip height at each pixel and the footprint offset that touches the surface,
     * using a pyramid of tile maxima to skip distance bands that cannot raise the tip.
     */
    private void envelope(View v) {
        // Tile size in pixels for the maxima pyramid.
        int TS = 8;
        int w = v.w;
        int h = v.h;
        int tw = (w + TS - 1) / TS;
        int th = (h + TS - 1) / TS;
        int rPx = (int) Math.ceil(toolRadius / PIXEL_MM);
        // Offsets are grouped into bands four pixels wide by distance; a 40-pixel radius gives
        // bands 0 to 10, with bandStart adding one trailing band.
        int bands = rPx / 4 + 1;
        // Enough dilation levels for the widest band plus slack, e.g. 40 pixels gives 7.
        int levels = (rPx + TS - 1) / TS + 2;
        // tm[0] holds the maximum surface height of each tile; tm[k] holds the maximum over the
        // (2k+1) by (2k+1) tiles around each tile, built by repeated 3x3 dilation.
        float[][] tm = new float[levels + 1][tw * th];
        Arrays.fill(tm[0], -Float.MAX_VALUE);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int b = (j / TS) * tw + i / TS;
                tm[0][b] = Math.max(tm[0][b], v.surface[j * w + i]);
            }
        }
        for (int k = 1; k <= levels; k++) {
            for (int y = 0; y < th; y++) {
                for (int x = 0; x < tw; x++) {
                    float m = -Float.MAX_VALUE;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int xx = x + dx;
                            int yy = y + dy;
                            if (xx >= 0 && yy >= 0 && xx < tw && yy < th) {
                                m = Math.max(m, tm[k - 1][yy * tw + xx]);
                            }
                        }
                    }
                    tm[k][y * tw + x] = m;
                }
            }
        }
        // Band b covers offsets with distance in [4b, 4b + 4) pixels; the last entry sends every
        // offset beyond the final band to the trailing band, which relies on offX being sorted by
        // distance.
        int[] bandStart = new int[bands + 2];
        int i = 0;
        for (int b = 0; b <= bands; b++) {
            while (i < offX.length && Math.hypot(offX[i], offY[i]) < 4.0 * b) {
                i++;
            }
            bandStart[b] = i;
        }
        bandStart[bands + 1] = offX.length;
        // Pixels no higher than floorZ + 0.5 count as off the part; their tip equals the surface
        // and contact is the centre offset.
        float skip = (float) (floorZ + 0.5);
        // Rows run in parallel; each task writes only its own row of tip and contact and reads
        // shared arrays that are not modified here.
        IntStream.range(0, h).parallel().forEach(j -> {
            if ((j & 15) == 0) {
                check();
            }
            for (int i1 = 0; i1 < w; i1++) {
                int id = j * w + i1;
                if (v.surface[id] <= skip) {
                    v.tip[id] = v.surface[id];
                    v.contact[id] = 0;
                    continue;
                }
                float best = -Float.MAX_VALUE;
                int bi = -1;
                int tb = (j / TS) * tw + i1 / TS;
                for (int b = 0; b <= bands; b++) {
                    int s0 = bandStart[b];
                    int s1 = bandStart[b + 1];
                    if (s0 >= s1) {
                        continue;
                    }
                    // Picks the pyramid level whose window around this pixel's tile reaches every
                    // pixel within 4(b + 1) pixels; for b = 2 it is ceil((12 + 8) / 8) = 3,
                    // clamped to the levels built.
                    int k = Math.min(levels, (int) Math.ceil((4.0 * (b + 1) + TS) / TS));
                    // Bounds the best tip this band can give by the window maximum minus the
                    // profile rise at the band's inner radius, valid when heightAt does not
                    // decrease with radius; if that cannot beat the current best, the whole band
                    // is skipped.
                    float lower = tm[k][tb] - (float) height(4.0 * b * PIXEL_MM);
                    if (lower <= best) {
                        continue;
                    }
                    for (int o = s0; o < s1; o++) {
                        int ii = i1 + offX[o];
                        int jj = j + offY[o];
                        if (ii < 0 || jj < 0 || ii >= w || jj >= h) {
                            continue;
                        }
                        // Each footprint offset demands the tip sit at the surface there minus the
                        // profile rise; the maximum over the footprint is the lowest tip that
                        // avoids the surface, and the strict comparison keeps the nearest offset
                        // on ties.
                        float value = v.surface[jj * w + ii] - (float) offP[o];
                        if (value > best) {
                            best = value;
                            bi = o;
                        }
                    }
                }
                v.tip[id] = best;
                v.contact[id] = bi;
            }
        });
    }

    private void detect(View v) {
        int w = v.w;
        int h = v.h;
        // Probe distance in pixels, 0.100 / 0.025 = 4.
        int probe = (int) Math.round(CREASE_PROBE_MM / PIXEL_MM);
        boolean[] valley = new boolean[w * h];
        boolean[] ridge = new boolean[w * h];
        float[] valleyAsym = new float[w * h];
        float[] ridgeAsym = new float[w * h];
        float part = (float) (floorZ + 0.5);
        // Offsets as {row, column} for vertical, horizontal and the two diagonals; each is sampled
        // together with its mirror.
        int[][] dirs = {{0, probe}, {probe, 0}, {probe, probe}, {probe, -probe}};
        // The loop bounds keep every probe sample and every 4-neighbour inside the grid.
        IntStream.range(probe + 1, h - probe - 1).parallel().forEach(j -> {
            for (int i = probe + 1; i < w - probe - 1; i++) {
                int id = j * w + i;
                if (v.surface[id] <= part) {
                    continue;
                }
                // All eight probe samples must lie on the part, so creases at the part outline are
                // ignored.
                boolean inside = true;
                for (int[] d : dirs) {
                    if (v.surface[(j + d[0]) * w + i + d[1]] <= part
                            || v.surface[(j - d[0]) * w + i - d[1]] <= part) {
                        inside = false;
                        break;
                    }
                }
                if (!inside) {
                    continue;
                }
                // Pixel where the tool footprint touches the surface for this tip; it must itself
                // be on the part.
                int cx = i + offX[v.contact[id]];
                int cy = j + offY[v.contact[id]];
                if (cx < 0 || cy < 0 || cx >= w || cy >= h) {
                    continue;
                }
                if (v.surface[cy * w + cx] <= part) {
                    continue;
                }
                if (valleys) {
                    // A valley needs a neighbour whose tool contact lies on a different wall.
                    int other = -1;
                    // A valley needs a 4-neighbour whose contact lands more than 3 pixels from
                    // this pixel's contact, meaning the tool touches two separate walls; the first
                    // such neighbour is used.
                    for (int[] n : new int[][]{{0, 1}, {1, 0}, {0, -1}, {-1, 0}}) {
                        int nid = (j + n[0]) * w + i + n[1];
                        int nx = i + n[1] + offX[v.contact[nid]];
                        int ny = j + n[0] + offY[v.contact[nid]];
                        if (Math.hypot(nx - cx, ny - cy) > 3.0 && nx >= 0 && ny >= 0 && nx < w && ny < h) {
                            other = ny * w + nx;
                            break;
                        }
                    }
                    if (other >= 0) {
                        // Crease depth is the largest amount by which the mean tip height at the
                        // two mirrored probes exceeds the tip here; tips of 1.00 at both probes
                        // and 0.97 here give 0.03, above the 0.02 threshold.
                        double crease = Double.NEGATIVE_INFINITY;
                        for (int[] d : dirs) {
                            crease = Math.max(crease,
                                    0.5 * (v.tip[(j + d[0]) * w + i + d[1]] + v.tip[(j - d[0]) * w + i - d[1]]) - v.tip[id]);
                        }
                        if (crease > VALLEY_DEPTH_MM) {
                            valley[id] = true;
                            // Asymmetry is the height difference between the two contact points;
                            // cover later prefers lines with small mean asymmetry.
                            valleyAsym[id] = Math.abs(v.surface[cy * w + cx] - v.surface[other]);
                        }
                    }
                }
                // Ridges are only considered where the tip lies within 0.002 mm of the surface at
                // this pixel, i.e. the tool touches the top here.
                if (ridges && v.tip[id] <= v.surface[id] + RIDGE_TOUCH_MM) {
                    double convex = Double.NEGATIVE_INFINITY;
                    float asym = 0;
                    for (int[] d : dirs) {
                        float p = v.surface[(j + d[0]) * w + i + d[1]];
                        float q = v.surface[(j - d[0]) * w + i - d[1]];
                        // Convexity is the surface height here minus the mean of the mirrored
                        // samples; the direction with the largest convexity also supplies the
                        // asymmetry, e.g. 2.00 here with 1.95 and 1.97 gives 0.04 convexity and
                        // 0.02 asymmetry.
                        double c = v.surface[id] - 0.5 * (p + q);
                        if (c > convex) {
                            convex = c;
                            asym = Math.abs(p - q);
                        }
                    }
                    if (convex > RIDGE_DEPTH_MM) {
                        ridge[id] = true;
                        ridgeAsym[id] = asym;
                    }
                }
            }
        });
        // removeSmall edits the mask in place and returns it.
        v.valley = removeSmall(valley, w, h);
        v.ridge = removeSmall(ridge, w, h);
        v.valleyAsymmetry = valleyAsym;
        v.ridgeAsymmetry = ridgeAsym;
    }

    /** Clears 8-connected components whose bounding box is smaller than the minimum component size. */
    private boolean[] removeSmall(boolean[] mask, int w, int h) {
        // Each pixel is marked seen once and enqueued once, so a queue the size of the mask is
        // enough; it is reused from the start for every component.
        boolean[] seen = new boolean[mask.length];
        int[] queue = new int[mask.length];
        int minPx = (int) Math.ceil(MIN_COMPONENT_MM / PIXEL_MM);
        for (int start = 0; start < mask.length; start++) {
            if (!mask[start] || seen[start]) {
                continue;
            }
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            int minI = Integer.MAX_VALUE;
            int maxI = -1;
            int minJ = Integer.MAX_VALUE;
            int maxJ = -1;
            while (head < tail) {
                int p = queue[head++];
                int i = p % w;
                int j = p / w;
                minI = Math.min(minI, i);
                maxI = Math.max(maxI, i);
                minJ = Math.min(minJ, j);
                maxJ = Math.max(maxJ, j);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int ii = i + dx;
                        int jj = j + dy;
                        if (ii < 0 || jj < 0 || ii >= w || jj >= h) {
                            continue;
                        }
                        int q = jj * w + ii;
                        if (mask[q] && !seen[q]) {
                            seen[q] = true;
                            queue[tail++] = q;
                        }
                    }
                }
            }
            // Size is the larger bounding-box extent measured as max minus min, so a straight run
            // of 20 pixels spans 19 and is removed.
            if (Math.max(maxI - minI, maxJ - minJ) < minPx) {
                for (int k = 0; k < tail; k++) {
                    mask[queue[k]] = false;
                }
            }
        }
        return mask;
    }

    /** Skeletonises the mask and follows each simple chain of pixels into a line. */
    private List<Line> trace(View v, boolean[] raw, boolean ridge) {
        check();
        int w = v.w;
        int h = v.h;
        // Closing fills one-pixel gaps and returns a new array, leaving the input untouched; its
        // result is false within two pixels of the grid edge, which keeps thin's neighbour reads
        // in bounds.
        boolean[] mask = close(raw, w, h);
        thin(mask, w, h);
        // Counts 8-neighbours of each skeleton pixel; border pixels keep 0 but are never set after
        // closing.
        int[] nb = new int[w * h];
        for (int j = 1; j < h - 1; j++) {
            for (int i = 1; i < w - 1; i++) {
                int id = j * w + i;
                if (!mask[id]) {
                    continue;
                }
                int c = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if ((dx | dy) != 0 && mask[id + dy * w + dx]) {
                            c++;
                        }
                    }
                }
                nb[id] = c;
            }
        }
        // Junction pixels (more than two neighbours) split the skeleton into chains.
        boolean[] chain = new boolean[w * h];
        for (int id = 0; id < chain.length; id++) {
            chain[id] = mask[id] && nb[id] <= 2;
        }
        boolean[] seen = new boolean[w * h];
        ArrayList<Line> result = new ArrayList<>();
        // Steps as {row, column}, orthogonal ones first, so the walk below prefers orthogonal
        // moves over diagonals.
        int[][] order = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        int[] comp = new int[w * h];
        for (int start = 0; start < chain.length; start++) {
            if (!chain[start] || seen[start]) {
                continue;
            }
            int head = 0;
            int tail = 0;
            comp[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int p = comp[head++];
                int i = p % w;
                int j = p / w;
                for (int[] o : order) {
                    int ii = i + o[1];
                    int jj = j + o[0];
                    if (ii < 0 || jj < 0 || ii >= w || jj >= h) {
                        continue;
                    }
                    int q = jj * w + ii;
                    if (chain[q] && !seen[q]) {
                        seen[q] = true;
                        comp[tail++] = q;
                    }
                }
            }
            // Single isolated chain pixels produce no line.
            if (tail < 2) {
                continue;
            }
            HashSet<Integer> members = new HashSet<>();
            for (int k = 0; k < tail; k++) {
                members.add(comp[k]);
            }
            // Start from an end of the chain when there is one.
            int first = comp[0];
            // An end pixel has at most one neighbour in the component; a closed loop has none, so
            // the walk starts at the first pixel found.
            for (int k = 0; k < tail; k++) {
                int p = comp[k];
                int i = p % w;
                int j = p / w;
                int c = 0;
                for (int[] o : order) {
                    int ii = i + o[1];
                    int jj = j + o[0];
                    if (ii >= 0 && jj >= 0 && ii < w && jj < h && members.contains(jj * w + ii)) {
                        c++;
                    }
                }
                if (c <= 1) {
                    first = p;
                    break;
                }
            }
            ArrayList<Integer> seq = new ArrayList<>();
            int cur = first;
            seq.add(cur);
            members.remove(cur);
            // Greedy walk that takes the first unvisited neighbour in step order and stops when
            // none remains; pixels of the component the walk never reaches are not part of the
            // line.
            while (true) {
                int next = -1;
                int i = cur % w;
                int j = cur / w;
                for (int[] o : order) {
                    int ii = i + o[1];
                    int jj = j + o[0];
                    int q = jj * w + ii;
                    if (ii >= 0 && jj >= 0 && ii < w && jj < h && members.contains(q)) {
                        next = q;
                        break;
                    }
                }
                if (next < 0) {
                    break;
                }
                seq.add(next);
                members.remove(next);
                cur = next;
            }
            int m = seq.size();
            int[] rows = new int[m];
            int[] cols = new int[m];
            double length = 0;
            double[][] surface = new double[m][];
            float[] gap = new float[m];
            double gapSum = 0;
            double bb = Math.toRadians(v.b);
            double c = Math.cos(bb);
            double s = Math.sin(bb);
            for (int k = 0; k < m; k++) {
                int p = seq.get(k);
                rows[k] = p / w;
                cols[k] = p % w;
                if (k > 0) {
                    length += Math.hypot(rows[k] - rows[k - 1], cols[k] - cols[k - 1]) * PIXEL_MM;
                }
                // Pixel centre in the rotated view frame, the inverse of build's half-pixel shift.
                double mx = v.x0 + (cols[k] + 0.5) * PIXEL_MM;
                double my = v.y0 + (rows[k] + 0.5) * PIXEL_MM;
                double mz = v.surface[p];
                // Back into the unrotated stock frame.
                surface[k] = new double[]{mx * c - mz * s, my, mz * c + mx * s};
                // Reads the asymmetry arrays, so trace must run before plan releases them.
                gap[k] = (ridge ? v.ridgeAsymmetry : v.valleyAsymmetry)[p];
                gapSum += gap[k];
            }
            // Lines shorter than 0.5 mm along the walked pixels are dropped.
            if (length >= MIN_COMPONENT_MM) {
                result.add(new Line(v.index, ridge, rows, cols, length, surface, gap, gapSum / m));
            }
        }
        return result;
    }

    /** Morphological closing with a 3x3 square. */
    private static boolean[] close(boolean[] m, int w, int h) {
        // d is the 3x3 dilation and e the erosion of d; both leave the outer pixel ring false.
        boolean[] d = new boolean[m.length];
        boolean[] e = new boolean[m.length];
        for (int j = 1; j < h - 1; j++) {
            for (int i = 1; i < w - 1; i++) {
                boolean any = false;
                for (int dy = -1; dy <= 1 && !any; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (m[(j + dy) * w + i + dx]) {
                            any = true;
                            break;
                        }
                    }
                }
                d[j * w + i] = any;
            }
        }
        // Because d is false on the outer ring, erosion also clears the first inner ring.
        for (int j = 1; j < h - 1; j++) {
            for (int i = 1; i < w - 1; i++) {
                boolean all = true;
                for (int dy = -1; dy <= 1 && all; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (!d[(j + dy) * w + i + dx]) {
                            all = false;
                            break;
                        }
                    }
                }
                e[j * w + i] = all;
            }
        }
        return e;
    }

    /** Zhang-Suen thinning, then removal of pixels that keep the skeleton thicker than one pixel. */
    private void thin(boolean[] m, int w, int h) {
        // Only interior pixels are gathered, since every test below reads all eight neighbours.
        ArrayList<Integer> active = new ArrayList<>();
        for (int j = 1; j < h - 1; j++) {
            for (int i = 1; i < w - 1; i++) {
                if (m[j * w + i]) {
                    active.add(j * w + i);
                }
            }
        }
        boolean changed = true;
        while (changed) {
            check();
            changed = false;
            for (int step = 0; step < 2; step++) {
                ArrayList<Integer> remove = new ArrayList<>();
                for (int p : active) {
                    if (!m[p]) {
                        continue;
                    }
                    // Neighbours named clockwise from north, p - w being the row above.
                    boolean p2 = m[p - w];
                    boolean p3 = m[p - w + 1];
                    boolean p4 = m[p + 1];
                    boolean p5 = m[p + w + 1];
                    boolean p6 = m[p + w];
                    boolean p7 = m[p + w - 1];
                    boolean p8 = m[p - 1];
                    boolean p9 = m[p - w - 1];
                    boolean[] ring = {p2, p3, p4, p5, p6, p7, p8, p9};
                    // b counts set neighbours and a counts clear-to-set transitions around the
                    // ring.
                    int b = 0;
                    int a = 0;
                    for (int k = 0; k < 8; k++) {
                        if (ring[k]) {
                            b++;
                        }
                        if (!ring[k] && ring[(k + 1) % 8]) {
                            a++;
                        }
                    }
                    // Keeps end pixels (b < 2), interior pixels (b > 6) and pixels whose removal
                    // would break connectivity (a not 1).
                    if (b < 2 || b > 6 || a != 1) {
                        continue;
                    }
                    // The first sub-iteration needs one of north, east, south clear and one of
                    // east, south, west clear; the second swaps these so both sides of a stroke
                    // are peeled evenly.
                    boolean sub = step == 0
                            ? ((!p2 || !p4 || !p6) && (!p4 || !p6 || !p8))
                            : ((!p2 || !p4 || !p8) && (!p2 || !p6 || !p8));
                    if (sub) {
                        remove.add(p);
                    }
                }
                // Removals are applied only after the scan, so every decision in a sub-iteration
                // sees the same image.
                for (int p : remove) {
                    m[p] = false;
                }
                changed |= !remove.isEmpty();
            }
            active.removeIf(p -> !m[p]);
        }
        boolean again = true;
        while (again) {
            check();
            again = false;
            for (int p : active) {
                if (!m[p]) {
                    continue;
                }
                // Neighbours counter-clockwise from east, orthogonal ones at even indices.
                boolean[] x = {m[p + 1], m[p - w + 1], m[p - w], m[p - w - 1],
                        m[p - 1], m[p + w - 1], m[p + w], m[p + w + 1]};
                int b = 0;
                for (boolean q : x) {
                    if (q) {
                        b++;
                    }
                }
                if (b < 2) {
                    continue;
                }
                // Counts gaps before each group of set neighbours; a value of 1 means the
                // neighbours form one connected group, so removing this pixel cannot split the
                // skeleton.
                int c8 = 0;
                for (int k = 0; k < 8; k += 2) {
                    if (!x[k] && (x[(k + 1) % 8] || x[(k + 2) % 8])) {
                        c8++;
                    }
                }
                if (c8 == 1) {
                    // Removal here takes effect immediately, so later pixels in the same scan see
                    // it and the result depends on scan order.
                    m[p] = false;
                    again = true;
                }
            }
            active.removeIf(p -> !m[p]);
        }
    }

    private record Run(int view, boolean ridge, int[] rows, int[] cols) {
    }

    /**
     * Keeps line segments whose surface cells are not yet covered by a line of the same kind
     * from a similar rotation angle; lines with the smallest mean asymmetry go first.
     */
    private List<Run> cover(List<Line> lines, List<View> views) {
        // Lines with the smallest mean asymmetry claim cells first, so later overlapping lines
        // lose only their covered stretches.
        ArrayList<Line> order = new ArrayList<>(lines);
        order.sort(Comparator.comparingDouble(Line::meanGap));
        // Maps a cell and line kind to the angles of runs already kept in that cell.
        HashMap<Long, List<Double>> occupied = new HashMap<>();
        ArrayList<Run> kept = new ArrayList<>();
        for (Line line : order) {
            check();
            double b = views.get(line.view()).b;
            int m = line.rows().length;
            boolean[] free = new boolean[m];
            long[][] keys = new long[m][];
            for (int k = 0; k < m; k++) {
                // Cells are taken in the unrotated stock frame so points from different views land
                // in the same cells.
                long cx = (long) Math.floor(line.surface()[k][0] / COVER_CELL_MM);
                long cy = (long) Math.floor(line.surface()[k][1] / COVER_CELL_MM);
                long cz = (long) Math.floor(line.surface()[k][2] / COVER_CELL_MM);
                keys[k] = new long[]{cx, cy, cz};
                boolean covered = false;
                for (int dx = -1; dx <= 1 && !covered; dx++) {
                    for (int dy = -1; dy <= 1 && !covered; dy++) {
                        for (int dz = -1; dz <= 1 && !covered; dz++) {
                            List<Double> angles = occupied.get(key(cx + dx, cy + dy, cz + dz, line.ridge()));
                            if (angles == null) {
                                continue;
                            }
                            for (double other : angles) {
                                // Wrapped angle difference in degrees; for 350 and 10 it gives
                                // |(340 + 540) % 360 - 180| = 20, within 60, so the point is
                                // covered.
                                if (Math.abs((b - other + 540.0) % 360.0 - 180.0) <= COVER_ANGLE_DEG) {
                                    covered = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                free[k] = !covered;
            }
            // Splits the line into maximal stretches of uncovered pixels; each is kept only with
            // at least two pixels and 0.5 mm of length.
            int a = 0;
            while (a < m) {
                if (!free[a]) {
                    a++;
                    continue;
                }
                int e = a;
                while (e < m && free[e]) {
                    e++;
                }
                double length = 0;
                for (int k = a + 1; k < e; k++) {
                    length += Math.hypot(line.rows()[k] - line.rows()[k - 1],
                            line.cols()[k] - line.cols()[k - 1]) * PIXEL_MM;
                }
                if (e - a >= 2 && length >= MIN_PASS_MM) {
                    kept.add(new Run(line.view(), line.ridge(),
                            Arrays.copyOfRange(line.rows(), a, e),
                            Arrays.copyOfRange(line.cols(), a, e)));
                    // Cells are recorded only for kept runs, and free was computed beforehand, so
                    // a line never covers its own later stretches.
                    for (int k = a; k < e; k++) {
                        occupied.computeIfAbsent(key(keys[k][0], keys[k][1], keys[k][2], line.ridge()),
                                x -> new ArrayList<>()).add(b);
                    }
                }
                a = e;
            }
        }
        return kept;
    }

    /** Packs a cover cell and the line kind into one key. */
    private static long key(long x, long y, long z, boolean ridge) {
        // Shifts each cell index by 4096 and packs it into 13 bits, so indices from -4096 to 4095
        // give distinct keys; the lowest bit separates ridges from valleys.
        return ((((x + 4096L) * 8192L) + (y + 4096L)) * 8192L + (z + 4096L)) << 1 | (ridge ? 1L : 0L);
    }

    private static double round(double v) {
        // Rounds to the nearest 1/10000 mm with ties to even.
        return Math.rint(v * ROUND) / ROUND;
    }

    private static double ceil(double v) {
        // Rounds up to the 1/10000 mm grid; the small slack keeps values already on the grid from
        // being raised by floating noise, e.g. 1.23450000001 stays 1.2345.
        return Math.ceil(v * ROUND - 1.0e-6) / ROUND;
    }

    /**
     * Turns each run into a pass: refines and simplifies the points, splits moves that deviate
     * from the envelope, then raises Z until every move clears the envelope.
     */
    private List<Pass> certify(List<Run> runs, List<View> views, int[] stats, double[] lift) {
        // Each parallel task writes only its own slot of these arrays; totals are summed
        // sequentially afterwards.
        Pass[] out = new Pass[runs.size()];
        int[] unresolved = new int[runs.size()];
        int[] splits = new int[runs.size()];
        double[] lifts = new double[runs.size()];
        IntStream.range(0, runs.size()).parallel().forEach(r -> {
            check();
            Run run = runs.get(r);
            View v = views.get(run.view());
            int m = run.rows().length;
            // Runs longer than four pixels are sampled every other pixel, and the last pixel is
            // always added; m = 6 gives pixels 0, 2, 4 and 5.
            int step = m > 4 ? 2 : 1;
            ArrayList<double[]> pts = new ArrayList<>();
            for (int k = 0; k < m; k += step) {
                pts.add(refined(v, run, k));
            }
            if ((m - 1) % step != 0) {
                pts.add(refined(v, run, m - 1));
            }
            // Points where the envelope returns a non-finite height are dropped; with fewer than
            // two left, out[r] stays null and the run yields no pass.
            pts.removeIf(p -> !Double.isFinite(p[2]));
            if (pts.size() < 2) {
                return;
            }
            List<double[]> path = simplify(pts);
            for (int iteration = 0; iteration < MAX_SPLIT_ROUNDS; iteration++) {
                check();
                boolean any = false;
                ArrayList<double[]> next = new ArrayList<>();
                next.add(path.get(0));
                for (int k = 1; k < path.size(); k++) {
                    double[] a = next.get(next.size() - 1);
                    double[] b = path.get(k);
                    // Compares the previous kept point with the next one, so a midpoint inserted
                    // this round is retested against both ends in the next round.
                    double gap = envelope.clearanceGap(a[0], a[1], a[2], b[0], b[1], b[2], v.b);
                    if (gap > PATH_TOLERANCE_MM && Math.hypot(b[0] - a[0], b[1] - a[1]) > MIN_SPLIT_MM
                            && iteration < MAX_SPLIT_ROUNDS - 1) {
                        // The midpoint takes its own envelope height rather than the average of
                        // its ends.
                        next.add(point(v, round(0.5 * (a[0] + b[0])), round(0.5 * (a[1] + b[1]))));
                        any = true;
                        splits[r]++;
                    }
                    next.add(b);
                }
                path = next;
                if (!any) {
                    break;
                }
            }
            double[] z = new double[path.size()];
            for (int k = 0; k < z.length; k++) {
                // Starting heights are at least floorZ and rounded up to the coordinate grid.
                z[k] = ceil(Math.max(path.get(k)[2], floorZ));
            }
            boolean certified = false;
            // Each interfering move lifts both ends by the gap plus 0.0002 mm; later moves see the
            // already-lifted start, and after eight passes with any remaining interference the
            // plan fails with an exception.
            for (int pass = 0; pass < 8 && !certified; pass++) {
                boolean raised = false;
                for (int k = 1; k < z.length; k++) {
                    double[] a = path.get(k - 1);
                    double[] b = path.get(k);
                    double gap = envelope.clearanceGap(a[0], a[1], z[k - 1], b[0], b[1], z[k], v.b);
                    if (gap > 0.0) {
                        // Only first-pass gaps beyond the tolerance count as unresolved; lifts
                        // record the largest gap seen on any pass.
                        if (pass == 0 && gap > PATH_TOLERANCE_MM) {
                            unresolved[r]++;
                        }
                        lifts[r] = Math.max(lifts[r], gap);
                        z[k - 1] = ceil(z[k - 1] + gap + 2.0e-4);
                        z[k] = ceil(z[k] + gap + 2.0e-4);
                        raised = true;
                    }
                }
                certified = !raised;
            }
            if (!certified) {
                throw new IllegalStateException("Ridge & Valley move could not be certified");
            }
            double[] x = new double[z.length];
            double[] y = new double[z.length];
            for (int k = 0; k < z.length; k++) {
                x[k] = path.get(k)[0];
                y[k] = path.get(k)[1];
            }
            // x, y and z stay in the rotated frame of this view's angle.
            out[r] = new Pass(v.b, run.ridge(), x, y, z);
        });
        ArrayList<Pass> result = new ArrayList<>();
        for (int r = 0; r < out.length; r++) {
            if (out[r] != null) {
                result.add(out[r]);
            }
            stats[0] += unresolved[r];
            stats[1] += splits[r];
            lift[0] = Math.max(lift[0], lifts[r]);
        }
        return result;
    }

    /** Shifts a run pixel across the line to the sub-pixel extremum of a parabola through three samples. */
    private double[] refined(View v, Run run, int k) {
        int m = run.rows().length;
        // Tangent from pixels two steps either side, clamped at the run ends.
        int a = Math.max(0, k - 2);
        int b = Math.min(m - 1, k + 2);
        double tx = run.cols()[b] - run.cols()[a];
        double ty = run.rows()[b] - run.rows()[a];
        double tl = Math.hypot(tx, ty);
        double ci = run.cols()[k];
        double cj = run.rows()[k];
        if (tl > 0.0) {
            // Unit normal across the run.
            double nx = -ty / tl;
            double ny = tx / tl;
            // Valleys look for a minimum of the tip heights, ridges for a maximum of the surface
            // turned into a minimum by negation.
            float[] field = run.ridge() ? v.surface : v.tip;
            double sign = run.ridge() ? -1.0 : 1.0;
            double fm = sign * sample(v, field, ci - nx, cj - ny);
            double f0 = sign * sample(v, field, ci, cj);
            double fp = sign * sample(v, field, ci + nx, cj + ny);
            double top = Math.max(fm, fp) - f0;
            // Shifts only when the centre sample is the lowest and the three samples are finite;
            // NaN from sampling outside the grid leaves the pixel unshifted.
            if (Double.isFinite(top) && top > 1.0e-9 && f0 <= Math.min(fm, fp)) {
                // Offset along the normal, clamped to one pixel; fm = 1.02, f0 = 1.00, fp = 1.01
                // give top 0.02 and c = 0.01 / 0.04 = 0.25, a quarter pixel toward the lower side.
                double c = Math.max(-1.0, Math.min(1.0, (fm - fp) / (2.0 * top)));
                ci += c * nx;
                cj += c * ny;
            }
        }
        // Pixel coordinates become mm at the pixel centre and are rounded before the envelope
        // height is queried.
        return point(v, round(v.x0 + (ci + 0.5) * PIXEL_MM), round(v.y0 + (cj + 0.5) * PIXEL_MM));
    }

    /** Bilinear sample of a grid field; NaN outside the grid. */
    private static double sample(View v, float[] f, double i, double j) {
        int i0 = (int) Math.floor(i);
        int j0 = (int) Math.floor(j);
        // Both the sample cell and its +1 neighbours must be inside the grid.
        if (i0 < 0 || j0 < 0 || i0 + 1 >= v.w || j0 + 1 >= v.h) {
            return Double.NaN;
        }
        double u = i - i0;
        double w = j - j0;
        return (1 - u) * (1 - w) * f[j0 * v.w + i0] + u * (1 - w) * f[j0 * v.w + i0 + 1]
                + (1 - u) * w * f[(j0 + 1) * v.w + i0] + u * w * f[(j0 + 1) * v.w + i0 + 1];
    }

    private double[] point(View v, double x, double y) {
        // Passes equal start and end values for position and angle to get the required tip height
        // at the single point (x, y) at the view's angle.
        double z = envelope.requiredTipZ(x, x, y, y, v.b, v.b);
        return new double[]{x, y, z};
    }

    /** Douglas-Peucker simplification in 3D. */
    private static List<double[]> simplify(List<double[]> p) {
        // Both endpoints are always kept; callers pass at least two points.
        boolean[] keep = new boolean[p.size()];
        keep[p.size() - 1] = true;
        keep[0] = true;
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, p.size() - 1});
        while (!stack.isEmpty()) {
            int[] s = stack.pop();
            int i = s[0];
            int j = s[1];
            // Spans with no interior points need no test.
            if (j <= i + 1) {
                continue;
            }
            double[] a = p.get(i);
            double[] b = p.get(j);
            double dx = b[0] - a[0];
            double dy = b[1] - a[1];
            double dz = b[2] - a[2];
            double l2 = dx * dx + dy * dy + dz * dz;
            int worst = -1;
            double err = -1.0;
            for (int k = i + 1; k < j; k++) {
                double[] q = p.get(k);
                // Projection parameter clamped to the segment, so points beyond either end are
                // measured to that endpoint; a zero-length segment measures to a.
                double t = l2 > 0.0
                        ? Math.max(0.0, Math.min(1.0, ((q[0] - a[0]) * dx + (q[1] - a[1]) * dy + (q[2] - a[2]) * dz) / l2))
                        : 0.0;
                double e = Math.hypot(Math.hypot(q[0] - a[0] - t * dx, q[1] - a[1] - t * dy), q[2] - a[2] - t * dz);
                if (e > err) {
                    err = e;
                    worst = k;
                }
            }
            // The farthest point is kept and both halves are processed when it lies more than
            // 0.0125 mm from the chord.
            if (err > SIMPLIFY_MM) {
                keep[worst] = true;
                stack.push(new int[]{i, worst});
                stack.push(new int[]{worst, j});
            }
        }
        ArrayList<double[]> out = new ArrayList<>();
        for (int k = 0; k < p.size(); k++) {
            if (keep[k]) {
                out.add(p.get(k));
            }
        }
        return out;
    }
}
