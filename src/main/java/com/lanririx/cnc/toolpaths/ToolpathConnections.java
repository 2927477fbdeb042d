/*
 * Joins consecutive toolpaths with a non-cutting link and computes the height at which that link
 * travels. clearanceZ takes the largest radius among the stock, the transformed model vertices
 * plus allowance, and any enabled fixtures, then adds a margin of 5. connect uses such a height to
 * lift off the end of one path, move across, rotate and descend to the next path's start.
 * connectPrevious picks the most recent non-empty path and delegates to connect.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.FixtureGeometry;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.ToolpathData;

import java.util.List;

public final class ToolpathConnections {
    private ToolpathConnections() {}
    /**
     * Radius is hypot of the transformed x and z, i.e. distance from the y axis, and a negative
     * allowance counts as 0. Example: stock radius 20 and a vertex at x=3, z=4 with allowance 1
     * give max(20, 6) = 20, so the result is 25.
     */
    public static double clearanceZ(StlModel m, StlTransformSettings t, StockDefinition s, FixtureSettings f, double allowance) {
        double r = s == null ? 0 : s.getRadiusMm();
        if (m != null) { double tail = StlAlignmentUtil.computeTailOffsetY(m, t); for (float[] v : m.getVertices()) { float[] p = StlAlignmentUtil.apply(v, t, tail); r = Math.max(r, Math.hypot(p[0], p[2]) + Math.max(0, allowance)); } }
        if (f != null && f.isEnabled()) r = Math.max(r, Math.max(FixtureGeometry.maxRadius(f.getHead()), FixtureGeometry.maxRadius(f.getTail())));
        return r + 5.0;
    }
    /**
     * Returns after itself when either side is null or empty. Otherwise it builds a new path that
     * takes after's metadata and copies of its points.
     */
    public static ToolpathData connect(ToolpathData before, ToolpathData after, double z) {
        if (before == null || before.isEmpty() || after == null || after.isEmpty()) return after;
        ToolPosition end = before.getPosition(before.getPositions().size() - 1), start = after.getPosition(0);
        // c is the whole number of turns closest to end minus start, so after is shifted to begin
        // within half a turn of the current rotary angle. Example: end 710 and start 10 give
        // rint(700/360) = 2 and c = 720, so the path resumes at 730 instead of unwinding back to
        // 10.
        double c = 360.0 * Math.rint((end.axisRot - start.axisRot) / 360.0);
        // The link height is never below either endpoint, so the lift never moves the tool down.
        z = Math.max(z, Math.max(end.z, start.z));
        ToolpathData out = new ToolpathData();
        out.setMachineConfiguration(after.getMachineConfiguration());
        out.setLongitudinalCrestSummary(after.getLongitudinalCrestSummary());
        out.setScallopCoverage(after.getScallopCoverage());
        out.setSurfaceFinishingSummary(after.getSurfaceFinishingSummary());
        out.setRidgeValleySummary(after.getRidgeValleySummary());
        out.setFinalCheck(after.getFinalCheck());
        out.setLabel(after.getLabel());
        out.setVisible(after.isVisible());
        // Link order is lift, XY traverse at height, rotate at height, then move to the start
        // point. Each link point copies the one before, so origin, lineage and feed fields come
        // from end; the final link point takes them from start.
        ToolPosition a = new ToolPosition(end); a.isCutting = false; out.addPosition(a);
        a = new ToolPosition(a); a.z = z; out.addPosition(a);
        a = new ToolPosition(a); a.x = start.x; a.y = start.y; out.addPosition(a);
        a = new ToolPosition(a); a.axisRot = start.axisRot + c; out.addPosition(a);
        a = new ToolPosition(start); a.axisRot += c; a.isCutting = false; out.addPosition(a);
        // Every original point gets the same offset c, including start. So the first point after
        // the link repeats the link's last position, only with after's own cutting flag.
        for (ToolPosition p : after.getPositions()) { ToolPosition n = new ToolPosition(p); n.axisRot += c; out.addPosition(n); }
        return out;
    }
    /**
     * Scans paths from the end and connects from the last non-empty entry. If none exists, c is
     * returned unchanged.
     */
    public static ToolpathData connectPrevious(List<StrategySlotConfig> slots, List<ToolpathData> paths, StrategySlotConfig slot, ToolpathData c, double z) {
        for (int i = paths.size() - 1; i >= 0; i--) if (paths.get(i) != null && !paths.get(i).isEmpty()) return connect(paths.get(i), c, z);
        return c;
    }
}
