/*
 * Decides how high the tool tip must be for each segment of a finished indexed path, combining
 * certified surface spans with a cached envelope query. Callers first record certificates through
 * certifySurface and certifyRestriction. Each certificate is verified against its endpoints and
 * stored under a key that ignores direction and normalizes the angle. check then snapshots those
 * certificates into a FinalPathCheck. Its per-segment height function accepts a certified cutting
 * span at its own lowest Z and accepts vertical moves above a certified point; otherwise it asks
 * requiredHeight, which splits spans into pitch-aligned pieces that rawHeight caches by exact
 * bounding interval.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finish/longitudinal clearance geometry. Spans covered by a surface certificate are accepted at their own height;
 * other spans fall back to the conservative envelope query.
 */
final class IndexedClearanceGeometry {
    private final RotaryClearanceEnvelope envelope;
    private final double pitch;
    private final boolean rotaryLinks;
    /**
     * Envelope heights keyed by exact bounding interval: a ConcurrentHashMap only when the
     * four-argument constructor asks for concurrent queries, a HashMap otherwise.
     */
    private final Map<Interval, Double> heights;
    /**
     * Certificates keyed by Move, so a span looked up in either direction finds the same entry.
     */
    private final Map<Move, IndexedSurfaceProfile.Certificate> surfaces = new ConcurrentHashMap<>();
    /**
     * Lowest certified Z at each endpoint position, used by the vertical-move shortcut in check.
     */
    private final Map<Point, Double> surfacePoints = new ConcurrentHashMap<>();

    IndexedClearanceGeometry(RotaryClearanceEnvelope envelope, double pitch, boolean rotaryLinks) {
        this(envelope, pitch, rotaryLinks, false);
    }

    IndexedClearanceGeometry(RotaryClearanceEnvelope envelope, double pitch, boolean rotaryLinks, boolean concurrentQueries) {
        this.envelope = envelope;
        this.pitch = pitch;
        this.rotaryLinks = rotaryLinks;
        this.heights = concurrentQueries ? new ConcurrentHashMap<>() : new HashMap<>();
    }

    /**
     * Empties only the height cache; certificates and certified points stay.
     */
    void clear() {
        heights.clear();
    }

    void certifySurface(IndexedZoneOrder.Run run, IndexedSurfaceProfile.Certificate certificate) {
        // Verification runs before anything is stored, so if it throws, the run stays uncertified.
        certificate.verify(run.start(), run.end());
        surfaces.put(Move.of(run.start(), run.end()), certificate);
        certifyPoint(run.start());
        certifyPoint(run.end());
    }

    void certifyRestriction(ToolPosition from, ToolPosition to, ToolPosition restrictedStart, ToolPosition restrictedEnd) {
        // Only a sub-span of an already certified span can be certified; it inherits the parent's
        // certificate after that certificate is checked against the new endpoints.
        IndexedSurfaceProfile.Certificate certificate = surfaces.get(Move.of(from, to));
        if (certificate != null) {
            certificate.verify(restrictedStart, restrictedEnd);
            surfaces.put(Move.of(restrictedStart, restrictedEnd), certificate);
            certifyPoint(restrictedStart);
            certifyPoint(restrictedEnd);
        }
    }

    private void certifyPoint(ToolPosition position) {
        // Keeps the minimum when the same point is certified twice, e.g. 2.0 then 1.5 leaves 1.5,
        // so the vertical shortcut accepts only moves at or above the lowest certified height.
        surfacePoints.merge(Point.of(position), position.z, Math::min);
    }

    FinalPathCheck check(double safeZ) {
        return check(safeZ, false);
    }

    FinalPathCheck check(double safeZ, boolean longitudinalFinishing) {
        RotaryClearanceEnvelope capturedEnvelope = envelope;
        double capturedPitch = pitch;
        boolean capturedRotaryLinks = rotaryLinks;
        // Snapshots are taken now, so certificates added after check returns do not affect the
        // returned check.
        Map<Move, IndexedSurfaceProfile.Certificate> capturedSurfaces = Map.copyOf(surfaces);
        Map<Point, Double> capturedPoints = Map.copyOf(surfacePoints);
        return (path, progress) -> {
            // A private query cache makes this deterministic while keeping verification concurrent.
            IndexedClearanceGeometry query = new IndexedClearanceGeometry(capturedEnvelope, capturedPitch,
                    capturedRotaryLinks);
            IndexedFinalClearance.verify(path, safeZ, (a, b) -> {
                IndexedSurfaceProfile.Certificate certificate = capturedSurfaces.get(Move.of(a, b));
                // With both ends cutting at one angle and a certificate present, returning
                // min(a.z, b.z) makes the required height equal the segment's own minimum, so the
                // caller's comparison passes once verify returns.
                if (a.isCutting && b.isCutting && a.axisRot == b.axisRot
                        && certificate != null) {
                    certificate.verify(a, b);
                    return Math.min(a.z, b.z);
                }
                // Only a pure Z move at one angle can use a point certificate.
                if (a.x == b.x && a.y == b.y && a.axisRot == b.axisRot) {
                    Double tip = capturedPoints.get(Point.of(a));
                    if (tip != null && Math.min(a.z, b.z) >= tip) {
                        // A vertical move that stays at or above a certified surface point only needs that point's height.
                        return tip;
                    }
                }
                // Everything else falls back to the envelope query through the private cache.
                return query.requiredHeight(a, b);
            }, longitudinalFinishing ? capturedEnvelope : null, progress);
        };
    }

    double requiredHeight(ToolPosition a, ToolPosition b) {
        // With rotary links, both angles shift by the same whole turn so the first lies in [0,
        // 360); e.g. 370 to 380 becomes 10 to 20, which keeps the swept range while matching cache
        // keys across turns.
        if (a.axisRot != b.axisRot && rotaryLinks) {
            // Verify the actual rotary interpolation, not two independently chosen stationary maxima.
            double base = 360.0 * Math.floor(a.axisRot / 360.0);
            ToolPosition local0 = new ToolPosition(a), local1 = new ToolPosition(b);
            local0.axisRot -= base; local1.axisRot -= base;
            return rawHeight(local0, local1);
        }
        // Axis-aligned spans at a fixed angle are checked piecewise between pitch-aligned coordinates.
        if (a.axisRot != b.axisRot || (a.x != b.x && a.y != b.y)) return rawHeight(a, b);
        boolean alongX = a.y == b.y;
        double start = alongX ? a.x : a.y, end = alongX ? b.x : b.y;
        // A pure Z move has no length to split.
        if (start == end) return rawHeight(a, b);
        // Example: X from 0.3 to 1.7 with pitch 0.5 gives 0.3, 0.5, 1.0, 1.5, 1.7, so four pieces
        // are queried; interior boundaries fall on the pitch grid, letting neighbouring spans
        // reuse cached pieces.
        List<Double> samples = coordinates(Math.min(start, end), Math.max(start, end), pitch, true);
        // The answer is the highest requirement among the pieces.
        double result = Double.NEGATIVE_INFINITY;
        for (int i = 1; i < samples.size(); i++) {
            ToolPosition left = new ToolPosition(a), right = new ToolPosition(b);
            if (alongX) {
                left.x = samples.get(i - 1);
                right.x = samples.get(i);
            } else {
                left.y = samples.get(i - 1);
                right.y = samples.get(i);
            }
            result = Math.max(result, rawHeight(left, right));
        }
        return result;
    }

    /**
     * Required tip height over the bounding interval of a span, cached per exact per-axis interval.
     */
    double rawHeight(ToolPosition a, ToolPosition b) {
        // Min/max ordering makes the key independent of direction; the cache compares doubles
        // exactly, so nearly equal intervals are computed separately.
        Interval key = new Interval(Math.min(a.x, b.x), Math.max(a.x, b.x), Math.min(a.y, b.y), Math.max(a.y, b.y), Math.min(a.axisRot, b.axisRot), Math.max(a.axisRot, b.axisRot));
        return heights.computeIfAbsent(key, k -> envelope.requiredTipZ(k.x0, k.x1, k.y0, k.y1, k.b0, k.b1));
    }

    private record Interval(double x0, double x1, double y0, double y1, double b0, double b1) {}

    private record Move(double x0, double y0, double z0, double b0, double x1, double y1, double z1, double b1) {
        static Move of(ToolPosition a, ToolPosition b) {
            // Swapping on X, then Y, makes Move.of(a, b) equal Move.of(b, a) whenever the two ends
            // differ in X or Y.
            if (a.x > b.x || a.x == b.x && a.y > b.y) {
                ToolPosition t = a;
                a = b;
                b = t;
            }
            return new Move(zero(a.x), zero(a.y), zero(a.z), phase(a.axisRot), zero(b.x), zero(b.y), zero(b.z), phase(b.axisRot));
        }
        /**
         * Maps -0.0 to 0.0, because record equality would otherwise treat them as different keys.
         */
        private static double zero(double value) { return value == 0.0 ? 0.0 : value; }
        /**
         * Wraps an angle into [0, 360) and rounds it to four decimals; adding 0.0 turns -0.0 into
         * 0.0. Example: -90 becomes 270.
         */
        private static double phase(double value) { return Math.rint((value - 360.0 * Math.floor(value / 360.0)) * 10000.0) / 10000.0 + 0.0; }
    }

    private record Point(double x, double y, double b) {
        static Point of(ToolPosition p) {
            return new Point(Move.zero(p.x), Move.zero(p.y), Move.phase(p.axisRot));
        }
    }

    /** Pitch-aligned coordinates between start and end, optionally including both ends. */
    static List<Double> coordinates(double start, double end, double pitch, boolean includeEnds) {
        ArrayList<Double> values = new ArrayList<>();
        if (includeEnds) values.add(start);
        // The start + 1e-9 form skips a start that already lies on the grid, because start was
        // just added; when ends are excluded, the next line uses start - 1e-9 so an on-grid start
        // is kept.
        long first = (long) Math.ceil((start + 1e-9) / pitch);
        if (!includeEnds) first = (long) Math.ceil((start - 1e-9) / pitch);
        // Grid points stop 1e-9 short of end so end is not added twice.
        for (long i = first; i * pitch < end - 1e-9; i++) values.add(i * pitch);
        // Without ends, end is kept only if it lies on the pitch grid; with ends it is always
        // added unless the last grid point already equals it.
        if (includeEnds || Math.abs(end / pitch - Math.rint(end / pitch)) < 1e-9) {
            if (values.isEmpty() || Math.abs(values.get(values.size() - 1) - end) > 1e-9) values.add(end);
        }
        // Never returns empty: 0.1 to 0.3 with pitch 0.5 and no ends yields just the midpoint 0.2.
        if (values.isEmpty()) values.add((start + end) / 2.0);
        return values;
    }
}
