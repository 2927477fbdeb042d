/*
 * Thins a list of tool positions while keeping every change of cutting state and rotary angle.
 * Near-duplicates are dropped first. The path is then split into runs sharing a key (cutting flag
 * plus angle); each run loses collinear points and is simplified with Ramer–Douglas–Peucker, and
 * the seam points the runs share are merged again. Non-cutting stretches at constant height and
 * angle are reduced to their end point, and a final duplicate pass cleans up. The same
 * ToolPosition objects are passed along and never copied.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Optimizes CNC toolpaths by removing redundant points and simplifying moves.
 */
public final class ToolpathOptimizer {

    private ToolpathOptimizer() {}

    /** Lightweight config for optimization tolerances. */
    public static final class OptCfg {
        /**
         * epsPos and epsRot are compared with strict less-than, so a gap exactly equal to either
         * counts as a real change.
         */
        public double epsPos   = 1e-3; // duplicate-position tolerance (mm)
        public double epsRot   = 1e-4; // duplicate-angle tolerance (deg)
        public double epsAngle = Math.toRadians(0.2); // angular tolerance for collinearity (radians)
        /**
         * cutEps and travelEps are the Douglas–Peucker deviation limits for cutting and
         * non-cutting blocks. The larger travel value lets non-cutting blocks lose more detail.
         */
        public double cutEps   = 0.01;
        public double travelEps= 0.2;
        /**
         * A collinear point is dropped only when it is also closer than this to the last kept
         * point. So a collinear point 0.2 or more away is kept.
         */
        public double maxCollinearKeepDist = 0.2;
        public double retractDz = 0.0; // not used in optimizer
        public double plungeDz  = 0.0; // not used in optimizer
        public double travelAngleEps = Math.toRadians(1.0);
    }

    /**
     * Shared instance used when null is passed in. Its fields are public, so changing them alters
     * every later call that relies on the default.
     */
    public static final OptCfg DEFAULT_CONFIG = new OptCfg();

    /** General entry: returns a simplified/optimized path. */
    public static List<ToolPosition> optimizeToolpath(List<ToolPosition> path, OptCfg cfg) {
        // Paths with fewer than three points come back as the very same list, and null returns
        // null.
        if (path == null || path.size() < 3) return path;
        OptCfg config = (cfg != null) ? cfg : DEFAULT_CONFIG;

        List<ToolPosition> pass1 = removeNearDuplicates(path, config);
        List<ToolPosition> pass2 = splitAndOptimizeBlocks(pass1, config);
        List<ToolPosition> pass2b = compressSafeMoves(pass2, config);
        // The second duplicate pass catches points that became adjacent only after blocks were
        // simplified and safe moves compressed.
        return removeNearDuplicates(pass2b, config);
    }

    /** Remove consecutive points with same state and tiny deltas. */
    private static List<ToolPosition> removeNearDuplicates(List<ToolPosition> path, OptCfg cfg) {
        List<ToolPosition> out = new ArrayList<>();
        if (path.isEmpty()) return out;
        out.add(path.get(0));
        for (int i = 1; i < path.size(); i++) {
            ToolPosition a = out.get(out.size() - 1);
            ToolPosition b = path.get(i);
            if (!sameKey(a, b, cfg)) { out.add(b); continue; }
            if (!(dist3(a, b) < cfg.epsPos)) out.add(b);
        }
        return out;
    }

    /** Split by key, simplify each block (collinear + RDP), and stitch seams. */
    private static List<ToolPosition> splitAndOptimizeBlocks(List<ToolPosition> path, OptCfg cfg) {
        List<List<ToolPosition>> blocks = splitByKey(path, cfg);
        List<ToolPosition> out = new ArrayList<>();
        for (List<ToolPosition> blk : blocks) {
            // Blocks of one or two points, including a bare seam pair, have nothing to simplify.
            if (blk.size() < 3) { out.addAll(blk); continue; }
            List<ToolPosition> reduced = removeCollinear(blk, cfg);
            // The tolerance follows the last point's cutting flag. The first point may be the
            // bridging point carried over from the previous block, but the last belongs to this run.
            double eps = reduced.get(reduced.size() - 1).isCutting ? cfg.cutEps : cfg.travelEps;
            out.addAll(douglasPeucker(reduced, eps));
        }
        return stitchBlocks(out, cfg);
    }

    /** Split into maximal runs with equal key. Include bridging point for continuity. */
    private static List<List<ToolPosition>> splitByKey(List<ToolPosition> path, OptCfg cfg) {
        List<List<ToolPosition>> blocks = new ArrayList<>();
        if (path.isEmpty()) return blocks;
        List<ToolPosition> cur = new ArrayList<>();
        cur.add(path.get(0));
        for (int i = 1; i < path.size(); i++) {
            ToolPosition prev = path.get(i - 1);
            ToolPosition curP = path.get(i);
            if (!sameKey(prev, curP, cfg)) {
                blocks.add(cur);
                cur = new ArrayList<>();
                cur.add(prev);
                cur.add(curP);
            } else {
                cur.add(curP);
            }
        }
        blocks.add(cur);
        return blocks;
    }

    /** Remove nearly collinear intermediate points that lie closer than maxCollinearKeepDist. */
    private static List<ToolPosition> removeCollinear(List<ToolPosition> block, OptCfg cfg) {
        List<ToolPosition> out = new ArrayList<>();
        if (block.isEmpty()) return out;
        out.add(block.get(0));
        for (int i = 1; i < block.size() - 1; i++) {
            ToolPosition a = out.get(out.size() - 1);
            ToolPosition b = block.get(i);
            ToolPosition c = block.get(i + 1);

            if (!sameKey(a, b, cfg) || !sameKey(b, c, cfg)) {
                out.add(b);
                continue;
            }
            boolean collinear = isNearlyCollinear3D(a, b, c, cfg.epsAngle);
            if (!collinear || !(dist3(a, b) < cfg.maxCollinearKeepDist)) out.add(b);
        }
        out.add(block.get(block.size() - 1));
        return out;
    }

    /** RDP over 3D positions (x,y,z). */
    private static List<ToolPosition> douglasPeucker(List<ToolPosition> points, double eps) {
        if (points.size() <= 2) return points;
        boolean[] keep = new boolean[points.size()];
        keep[0] = true;
        keep[points.size() - 1] = true;

        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[] { 0, points.size() - 1 });

        while (!stack.isEmpty()) {
            int[] range = stack.pop();
            int i0 = range[0], i1 = range[1];
            ToolPosition a = points.get(i0);
            ToolPosition b = points.get(i1);

            double maxD = 0.0; int imax = -1;
            for (int i = i0 + 1; i < i1; i++) {
                ToolPosition p = points.get(i);
                double d = distancePointToSegment(p, a, b);
                if (d > maxD) { maxD = d; imax = i; }
            }
            // Strict greater-than, so an interior point exactly eps from the chord is dropped.
            // When all interior points lie on the chord, maxD stays 0 and imax stays -1, so the
            // range is finished.
            if (imax >= 0 && maxD > eps) {
                keep[imax] = true;
                stack.push(new int[] { i0, imax });
                stack.push(new int[] { imax, i1 });
            }
        }

        List<ToolPosition> out = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) if (keep[i]) out.add(points.get(i));
        return out;
    }

    /** Remove near-duplicates across seams using the stricter state key. */
    private static List<ToolPosition> stitchBlocks(List<ToolPosition> path, OptCfg cfg) {
        if (path.size() < 2) return path;
        List<ToolPosition> out = new ArrayList<>();
        out.add(path.get(0));
        for (int i = 1; i < path.size(); i++) {
            ToolPosition prev = out.get(out.size() - 1);
            ToolPosition cur = path.get(i);
            if (!sameKey(prev, cur, cfg) || !(dist3(prev, cur) < cfg.epsPos)) out.add(cur);
        }
        return out;
    }

    /** Compress repeated safe-move commands (same z/angle) into minimal endpoints. */
    private static List<ToolPosition> compressSafeMoves(List<ToolPosition> path, OptCfg cfg) {
        if (path.isEmpty()) return path;
        List<ToolPosition> out = new ArrayList<>();
        out.add(path.get(0));
        for (int i = 1; i < path.size(); ) {
            ToolPosition prev = out.get(out.size() - 1);
            ToolPosition cur = path.get(i);
            if (prev.isCutting || cur.isCutting ||
                !(Math.abs(angleDiff(prev.axisRot, cur.axisRot)) < cfg.epsRot) ||
                !(Math.abs(prev.z - cur.z) < cfg.epsPos)) {
                out.add(cur);
                i++;
                continue;
            }
            // j starts at i, which already passed the test, so the run holds at least one point
            // and j - 1 is never before i.
            int j = i;
            while (j < path.size() && !path.get(j).isCutting &&
                Math.abs(angleDiff(prev.axisRot, path.get(j).axisRot)) < cfg.epsRot &&
                Math.abs(prev.z - path.get(j).z) < cfg.epsPos) { j++; }
            out.add(path.get(j - 1));
            i = j;
        }
        return out;
    }

    // ===== Helpers =====

    /** Stricter equivalence key: only cutting state and angle (position is what we might drop). */
    private static boolean sameKey(ToolPosition a, ToolPosition b, OptCfg cfg) {
        if (a.isCutting != b.isCutting) return false;
        // angleDiff is a plain subtraction, so angles a full turn apart, such as 0 and 360, count
        // as different keys.
        if (!(Math.abs(angleDiff(a.axisRot, b.axisRot)) < cfg.epsRot)) return false;
        return true;
    }

    private static double dist3(ToolPosition a, ToolPosition b) {
        double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Measures the turn between direction a→b and direction b→c, so a reversal is 180 degrees and
     * never collinear. A zero-length step counts as collinear, so repeated coordinates do not
     * block removal.
     */
    private static boolean isNearlyCollinear3D(ToolPosition a, ToolPosition b, ToolPosition c, double epsAngle) {
        double v1x = b.x - a.x, v1y = b.y - a.y, v1z = b.z - a.z;
        double v2x = c.x - b.x, v2y = c.y - b.y, v2z = c.z - b.z;
        double n1 = Math.sqrt(v1x * v1x + v1y * v1y + v1z * v1z);
        double n2 = Math.sqrt(v2x * v2x + v2y * v2y + v2z * v2z);
        if (n1 <= 1e-9 || n2 <= 1e-9) return true;
        double dot = (v1x * v2x + v1y * v2y + v1z * v2z) / (n1 * n2);
        // Rounding can push the cosine slightly past ±1, and acos would then return NaN, which
        // fails every comparison.
        dot = Math.max(-1.0, Math.min(1.0, dot));
        double angle = Math.acos(dot);
        return angle < epsAngle;
    }

    /** 3D distance from a point to the segment a-b. */
    private static double distancePointToSegment(ToolPosition p, ToolPosition a, ToolPosition b) {
        double abx = b.x - a.x;
        double aby = b.y - a.y;
        double abz = b.z - a.z;
        double apx = p.x - a.x;
        double apy = p.y - a.y;
        double apz = p.z - a.z;

        double denom = abx * abx + aby * aby + abz * abz;
        // A segment of near-zero length is treated as a point, which avoids dividing by zero.
        if (denom <= 1e-12) return dist3(p, a);
        // t is the projection of p onto the line through a and b, as a fraction of the segment.
        // Clamping to 0..1 measures a point beyond either end to that end. Example: a (0,0,0), b
        // (10,0,0), p (12,1,0) give t 1.2 clamped to 1 and distance sqrt(5) ≈ 2.236.
        double t = (apx * abx + apy * aby + apz * abz) / denom;
        t = Math.max(0.0, Math.min(1.0, t));
        double qx = a.x + t * abx;
        double qy = a.y + t * aby;
        double qz = a.z + t * abz;

        double dx = p.x - qx;
        double dy = p.y - qy;
        double dz = p.z - qz;

        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double angleDiff(double a, double b) {
        return a - b;
    }
}
