/*
 * Simplifies one dense finishing line, held at a single x and rotary angle, into fewer straight
 * moves. The tool must never drop below the original profile and may rise above it by at most a
 * tolerance. Reference validates the dense line against its per-segment protected heights. compact
 * chooses vertices by splitting at the worst offender, then measures each kept chord against the
 * original points and protected heights, and checks it through Certificate.verify before returning
 * the spans in Y order.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

final class ScallopPolyline {
    /**
     * Slack in mm used in every floating-point comparison here.
     */
    private static final double ROUND_OFF = 1e-10;

    /**
     * protectedZ[i] is the lowest allowed height on the segment between points i and i+1, so there
     * is always one fewer height than points, and y must strictly rise.
     */
    record Reference(List<ToolPosition> points,
                     double[] protectedZ) {
        Reference {
            points = List.copyOf(points);
            protectedZ = protectedZ.clone();
            if (points.size() != protectedZ.length + 1
                    || points.size() < 2)
                throw new IllegalArgumentException(
                        "Incomplete line certificate");
            for (int i = 1; i < points.size(); i++) {
                ToolPosition a = points.get(i - 1);
                ToolPosition b = points.get(i);
                // Both ends of each segment must sit at or above its protected height within
                // ROUND_OFF. Because the segment is straight, every point along it is then above
                // that height too.
                if (!a.isCutting || !b.isCutting || a.x != b.x
                        || a.axisRot != b.axisRot || b.y <= a.y
                        || !Double.isFinite(a.x) || !Double.isFinite(a.y)
                        || !Double.isFinite(b.y) || !Double.isFinite(a.axisRot)
                        || !Double.isFinite(a.z) || !Double.isFinite(b.z)
                        || !Double.isFinite(protectedZ[i - 1])
                        || Math.min(a.z, b.z) + ROUND_OFF < protectedZ[i - 1])
                    throw new IllegalArgumentException(
                            "Reference line is not continuously protected");
            }
        }
    }

    /**
     * Evidence for one compacted move: its end points and rotary angle, the least clearance over
     * the protected heights, the range of chord-minus-original deviation, and how many original
     * segments it replaces.
     */
    record Certificate(double x,
                       double y0,
                       double z0,
                       double y1,
                       double z1,
                       double b,
                       double minimumClearance,
                       double minimumDeviation,
                       double maximumDeviation,
                       int intervals,
                       double tolerance) {
        /**
         * Endpoints and angle must match the certificate exactly. Clearance and minimum deviation
         * must be non-negative within ROUND_OFF, maximum deviation must be within tolerance, every
         * value must be finite and at least one segment must be covered; otherwise it throws.
         */
        void verify(ToolPosition a, ToolPosition end) {
            if (a.x != x || end.x != x || a.y != y0 || a.z != z0
                    || end.y != y1 || end.z != z1 || a.axisRot != b
                    || end.axisRot != b || !a.isCutting
                    || !end.isCutting
                    || !Double.isFinite(minimumClearance)
                    || !Double.isFinite(minimumDeviation)
                    || !Double.isFinite(maximumDeviation)
                    || !Double.isFinite(tolerance)
                    || tolerance < 0
                    || minimumClearance < -ROUND_OFF
                    || minimumDeviation < -ROUND_OFF
                    || maximumDeviation > tolerance + ROUND_OFF
                    || intervals < 1)
                throw new IllegalStateException(
                        "Final finishing move does not match its continuous protection certificate");
        }
    }

    record Span(ToolPosition end, Certificate certificate) {}

    static List<Span> compact(Reference line, double tolerance) {
        return compact(line, tolerance, null);
    }

    /**
     * The two ends and any required vertices are always kept. The clone leaves the caller's BitSet
     * unchanged.
     */
    static List<Span> compact(Reference line,
                              double tolerance,
                              BitSet requiredVertices) {
        if (!Double.isFinite(tolerance) || tolerance < 0)
            throw new IllegalArgumentException(
                    "Invalid simplification tolerance");
        List<ToolPosition> p = line.points();
        BitSet keep = requiredVertices == null
                ? new BitSet(p.size())
                : (BitSet) requiredVertices.clone();
        keep.set(0);
        keep.set(p.size() - 1);
        // Seeds one pending pair for each run between consecutive kept vertices.
        ArrayDeque<int[]> pending = new ArrayDeque<>();
        int previous = 0;
        for (int i = keep.nextSetBit(1); i >= 0;
             i = keep.nextSetBit(i + 1)) {
            pending.addLast(new int[]{previous, i});
            previous = i;
        }
        // Pairs are taken as a stack. Each pair is settled independently, so the order does not
        // change which vertices are kept.
        while (!pending.isEmpty()) {
            ScallopSurface.check();
            int[] pair = pending.pop();
            int a = pair[0];
            int b = pair[1];
            int split = -1;
            double worst = ROUND_OFF;
            for (int i = a + 1; i < b; i++) {
                if ((i & 1023) == 0) ScallopSurface.check();
                // traverse is how far the chord lies above vertex i. error is positive when the
                // chord passes below the vertex or rises more than tolerance above it. With
                // tolerance 0.01: traverse −0.002 gives 0.002, traverse 0.02 gives 0.01, and
                // traverse 0.005 gives −0.005, which needs no split.
                double traverse = zAt(
                        p.get(a), p.get(b), p.get(i).y)
                        - p.get(i).z;
                double error = Math.max(
                        -traverse, traverse - tolerance);
                if (error > worst) {
                    worst = error;
                    split = i;
                }
            }
            // Keeps the worst vertex and rechecks both halves. Splitting ends at adjacent
            // vertices, because their inner loop is empty.
            if (split >= 0) {
                keep.set(split);
                pending.push(new int[]{a, split});
                pending.push(new int[]{split, b});
            }
        }
        ArrayList<Span> result = new ArrayList<>();
        previous = 0;
        for (int b = keep.nextSetBit(1); b >= 0;
             b = keep.nextSetBit(b + 1)) {
            ToolPosition a = p.get(previous);
            ToolPosition z = p.get(b);
            double clearance = Double.POSITIVE_INFINITY;
            // The deviation extremes start at 0, which matches the exact endpoint values that zAt
            // returns.
            double minimum = 0;
            double maximum = 0;
            // Chord heights are taken at both ends of every original segment. Since protectedZ is
            // constant per segment and the chord is linear, the two end values bound the clearance
            // over the whole segment.
            for (int i = previous; i < b; i++) {
                if ((i & 1023) == 0) ScallopSurface.check();
                double start = zAt(a, z, p.get(i).y);
                double end = zAt(a, z, p.get(i + 1).y);
                clearance = Math.min(clearance,
                        Math.min(start, end)
                                - line.protectedZ()[i]);
                double d0 = start - p.get(i).z;
                double d1 = end - p.get(i + 1).z;
                minimum = Math.min(minimum,
                        Math.min(d0, d1));
                maximum = Math.max(maximum,
                        Math.max(d0, d1));
            }
            Certificate proof = new Certificate(a.x, a.y, a.z, z.y, z.z,
                    a.axisRot, clearance, minimum, maximum,
                    b - previous, tolerance);
            proof.verify(a, z);
            result.add(new Span(z, proof));
            previous = b;
        }
        return List.copyOf(result);
    }

    /**
     * Interpolates z linearly along y on chord a–b. At the chord's own endpoints it returns the
     * stored z exactly, so the deviation there is exactly zero rather than a round-off residue.
     */
    private static double zAt(ToolPosition a, ToolPosition b, double y) {
        if (y == a.y) return a.z;
        if (y == b.y) return b.z;
        return a.z + (b.z - a.z) * ((y - a.y) / (b.y - a.y));
    }
}
