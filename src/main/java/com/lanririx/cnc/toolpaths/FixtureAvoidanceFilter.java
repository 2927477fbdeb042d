/*
 * Breaks one tool move into a list of positions that keep clear of each fixture section. filter
 * runs the sections one after another over the current list. Each piece starts at the last point
 * the previous piece emitted, so every section reshapes what the earlier ones produced. For each
 * section, filterSection moves both endpoints into the stock frame, decides whether each lies
 * inside the section's tapered solid, and finds where the segment crosses its surface. It then
 * drops the move, cuts it short at the entry point, or routes it up to a safe height and back down
 * around the fixture.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.FixtureGeometry;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.ToolpathUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Filters/reshapes candidate moves to avoid fixture/chuck collisions.
 */
public class FixtureAvoidanceFilter {

    /**
     * Tolerance for the inside tests, for accepting crossing parameters just outside 0..1, and for
     * treating two positions as the same point.
     */
    private static final double EPS = 1e-6;

    /**
     * Radial standoff kept from the fixture surface when the tool has to be
     * moved out of the fixture radius before lifting or after dropping.
     */
    private static final double RADIAL_CLEARANCE_MM = 1.0;

    /**
     * Returns only end, or an empty list when end is null, if any input is missing, fixtures are
     * disabled, or the stock length is not positive. Otherwise each section's output feeds the
     * next. If section one turns the move into [lift, travel, drop], section two filters
     * start→lift, lift→travel and travel→drop in that order.
     */
    public List<ToolPosition> filter(ToolPosition start, ToolPosition end, PlanningContextV2 ctx) {
        if (start == null || end == null || ctx == null) {
            return end == null ? List.of() : List.of(end);
        }

        FixtureSettings fixtures = ctx.getFixtureSettings();
        StockDefinition stock = ctx.getStock();
        if (fixtures == null || !fixtures.isEnabled() || stock == null) {
            return List.of(end);
        }

        double stockLength = stock.getLengthMm();
        if (stockLength <= 0.0) {
            return List.of(end);
        }

        // This height is used only as a fallback in appendSafeMove, when no optimal safe Z can be
        // computed.
        double safeZ = ToolpathUtilities.resolveSafeClearanceZ(ctx.getSafeClearanceZ(), stock.getRadiusMm());

        List<ToolPosition> result = List.of(end);
        for (FixtureGeometry.Section section : FixtureGeometry.sections(fixtures, stock)) {
            List<ToolPosition> updated = new ArrayList<>();
            ToolPosition previous = start;
            for (ToolPosition next : result) {
                List<ToolPosition> filtered = filterSection(previous, next, section, safeZ, ctx);
                updated.addAll(filtered);
                // A piece that a section removes leaves previous unchanged, so the next piece is
                // filtered from the last point that was kept.
                if (!filtered.isEmpty()) {
                    previous = filtered.get(filtered.size() - 1);
                }
            }
            result = updated;
        }
        return result;
    }

    /**
     * Returns the positions that replace the move start→end. start itself is never emitted,
     * because the caller has already placed it.
     */
    private List<ToolPosition> filterSection(ToolPosition start, ToolPosition end,
                                             FixtureGeometry.Section section, double safeZ,
                                             PlanningContextV2 ctx) {
        double minY = section.fromY();
        double maxY = section.toY();
        // The larger end radius is used so that the lift and the radial standoff clear the widest
        // part of a tapered section.
        double maxR = Math.max(section.fromRadius(), section.toRadius());

        // Inside tests and crossings are computed in the stock frame, and the parameters t found
        // there are then used to interpolate between the machine-frame positions.
        double[] startStock = toStock(start);
        double[] endStock = toStock(end);

        boolean startInside = isInside(startStock, section);
        boolean endInside = isInside(endStock, section);

        List<Double> intersections = findIntersections(startStock, endStock, section);
        intersections.sort(Comparator.naturalOrder());

        // When both endpoints are inside, the whole move is dropped. Intersections are sorted
        // before this, so the first one is the entry and the last one is the exit.
        if (startInside && endInside) {
            return List.of();
        }

        // With no crossings, a move with one endpoint inside is dropped, and a move with both
        // endpoints outside is kept unchanged.
        if (intersections.isEmpty()) {
            if (startInside || endInside) {
                return List.of();
            }
            return List.of(end);
        }

        List<ToolPosition> output = new ArrayList<>();
        ToolPosition last = start;

        // Entering: the move stops at the first crossing and nothing past it is emitted. For
        // example, t = 0.4 on a 10 mm move ends the move 4 mm along it.
        if (!startInside && endInside) {
            double tEnter = intersections.get(0);
            ToolPosition entry = interpolate(start, end, tEnter, end.isCutting);
            appendIfDistinct(output, last, entry);
            return output;
        }

        // Leaving from inside: the tool hops from start over to the last crossing and then
        // continues normally to end.
        if (startInside && !endInside) {
            double tExit = intersections.get(intersections.size() - 1);
            ToolPosition exit = interpolate(start, end, tExit, end.isCutting);
            last = appendSafeMove(output, last, exit, safeZ, maxR, ctx);
            appendIfDistinct(output, last, end);
            return output;
        }

        // Passing through: cut to the entry point, hop over to the exit point, then resume to end.
        // A single crossing with both endpoints outside falls through and keeps the move.
        if (!startInside && !endInside && intersections.size() >= 2) {
            double tEnter = intersections.get(0);
            double tExit = intersections.get(intersections.size() - 1);
            ToolPosition entry = interpolate(start, end, tEnter, end.isCutting);
            ToolPosition exit = interpolate(start, end, tExit, end.isCutting);

            last = appendIfDistinct(output, last, entry);
            last = appendSafeMove(output, last, exit, safeZ, maxR, ctx);
            appendIfDistinct(output, last, end);
            return output;
        }

        return List.of(end);
    }

    /**
     * A point counts as inside when its stock Y is within the section's span and its distance from
     * the Y axis, hypot(x, z), is within radiusAt(y), both with EPS slack.
     */
    private boolean isInside(double[] p, FixtureGeometry.Section section) {
        if (p == null) return false;
        double y = p[1];
        if (y < section.fromY() - EPS || y > section.toY() + EPS) {
            return false;
        }
        double r = Math.hypot(p[0], p[2]);
        double limit = section.radiusAt(y);
        return r <= limit + EPS;
    }

    /**
     * Returns segment parameters in 0..1, possibly duplicated and unsorted. The side surface
     * follows r(y) = r0 + slope·(y − fromY). Substituting the segment start + t·d into x² + z² =
     * (r0 + dr·t)² gives a·t² + b·t + c = 0. Example: radius 10, slope 0, x from −20 to 20 gives a
     * = 1600, b = −1600, c = 300, which yields t = 0.25 and t = 0.75, that is x = ±10.
     */
    private List<Double> findIntersections(double[] start, double[] end, FixtureGeometry.Section section) {
        List<Double> ts = new ArrayList<>();
        if (start == null || end == null) return ts;

        double dx = end[0] - start[0];
        double dy = end[1] - start[1];
        double dz = end[2] - start[2];

        double deltaR = section.toRadius() - section.fromRadius();
        double deltaY = section.toY() - section.fromY();
        double slope = deltaR / deltaY;

        double r0 = section.fromRadius() + slope * (start[1] - section.fromY());
        double dr = slope * dy;

        double a = dx * dx + dz * dz - dr * dr;
        double b = 2.0 * (start[0] * dx + start[2] * dz - r0 * dr);
        double c = start[0] * start[0] + start[2] * start[2] - r0 * r0;

        if (Math.abs(a) > EPS) {
            double disc = b * b - 4.0 * a * c;
            if (disc >= 0.0) {
                double sqrt = Math.sqrt(disc);
                double t1 = (-b - sqrt) / (2.0 * a);
                double t2 = (-b + sqrt) / (2.0 * a);
                addSide(ts, t1, start, dx, dy, dz, section);
                addSide(ts, t2, start, dx, dy, dz, section);
            }
        } else if (Math.abs(b) > EPS) {
            double t = -c / b;
            addSide(ts, t, start, dx, dy, dz, section);
        }

        // Top/bottom cap intersections
        if (Math.abs(dy) > EPS) {
            double tFrom = (section.fromY() - start[1]) / dy;
            double tTo = (section.toY() - start[1]) / dy;
            addIfCapValid(ts, tFrom, start, dx, dz, section.fromRadius());
            addIfCapValid(ts, tTo, start, dx, dz, section.toRadius());
        }

        return ts;
    }

    /**
     * Checks the root against the radius at its own Y. This rejects roots of the squared equation
     * whose point does not lie on the real surface of the section.
     */
    private void addSide(List<Double> ts, double t, double[] start, double dx, double dy, double dz,
                        FixtureGeometry.Section section) {
        double y = start[1] + dy * t;
        double rLimit = section.radiusAt(y);
        addIfValid(ts, t, start, dx, dy, dz, section.fromY(), section.toY(), rLimit);
    }

    private void addIfValid(List<Double> ts, double t, double[] start, double dx, double dy, double dz,
                            double minY, double maxY, double rLimit) {
        // Accepted values are clamped into 0..1, so a hit just outside the segment within EPS
        // becomes an endpoint.
        if (t < -EPS || t > 1.0 + EPS) return;
        double y = start[1] + dy * t;
        if (y < minY - EPS || y > maxY + EPS) return;
        double x = start[0] + dx * t;
        double z = start[2] + dz * t;
        double r = Math.hypot(x, z);
        if (r <= rLimit + EPS) {
            ts.add(clamp01(t));
        }
    }

    private void addIfCapValid(List<Double> ts, double t, double[] start, double dx, double dz, double capRadius) {
        if (t < -EPS || t > 1.0 + EPS) return;
        double x = start[0] + dx * t;
        double z = start[2] + dz * t;
        double r = Math.hypot(x, z);
        if (r <= capRadius + EPS) {
            ts.add(clamp01(t));
        }
    }

    private double clamp01(double t) {
        return Math.max(0.0, Math.min(1.0, t));
    }

    /**
     * Interpolates x, y and z linearly and the rotation angle with lerpAngle. distanceToSTL is
     * taken from end, and the point is tagged with origin 64.
     */
    private ToolPosition interpolate(ToolPosition start, ToolPosition end, double t, boolean cutting) {
        ToolPosition pos = new ToolPosition();
        pos.x = start.x + (end.x - start.x) * t;
        pos.y = start.y + (end.y - start.y) * t;
        pos.z = start.z + (end.z - start.z) * t;
        pos.axisRot = ToolpathUtilities.lerpAngle(start.axisRot, end.axisRot, t);
        pos.isCutting = cutting;
        pos.distanceToSTL = end.distanceToSTL;
        pos.origin = 64;
        return pos;
    }

    /**
     * Returns the last point emitted so that callers can chain calls. A candidate within EPS of
     * last in x, y, z and axisRot is skipped, which avoids zero-length moves.
     */
    private ToolPosition appendIfDistinct(List<ToolPosition> output, ToolPosition last, ToolPosition candidate) {
        if (candidate == null) return last;
        if (last != null && positionsMatch(last, candidate)) {
            return last;
        }
        output.add(candidate);
        return candidate;
    }

    /**
     * Emits, in order: an optional radial step out, a lift to localSafeZ, a travel to above the
     * target, an optional descent through a radial standoff point, and finally the target itself.
     */
    private ToolPosition appendSafeMove(List<ToolPosition> output, ToolPosition from, ToolPosition to,
                                        double safeZ, double fixtureRadius, PlanningContextV2 ctx) {
        ToolPosition last = from;

        // Prefer the optimal safe Z computed by StlSafetyFilterV2
        double optZ = StlSafetyFilterV2.computeOptimalSafeZ(from, to, ctx);

        double localSafeZ;
        if (!Double.isNaN(optZ)) {
            localSafeZ = optZ;
        } else {
            // Fallback: the higher of safeZ and the fixture radius plus a 5 mm margin
            double fixtureClearance = fixtureRadius + 5.0;
            localSafeZ = Math.max(safeZ, fixtureClearance);
        }
        // The height is never below from.z, so the lift never moves down. Example: optZ is NaN,
        // safeZ 20 and fixtureRadius 20 give 25; with from.z = 30 the height becomes 30.
        localSafeZ = Math.max(localSafeZ, from.z);

        double fromR = Math.hypot(from.x, from.z);
        // A start point inside the fixture radius with negative Z is first moved sideways to
        // |x| = fixtureRadius + 1 mm at the same Y and Z before lifting.
        if (fromR < fixtureRadius + EPS && from.z < 0.0) {
            double clearR = fixtureRadius + RADIAL_CLEARANCE_MM;
            last = appendIfDistinct(output, last, sideClearancePoint(from, clearR));
        }

        ToolPosition lift = new ToolPosition(last);
        lift.z = localSafeZ;
        lift.isCutting = false;
        lift.origin = 61;
        last = appendIfDistinct(output, last, lift);

        ToolPosition travel = new ToolPosition(to);
        travel.z = localSafeZ;
        travel.isCutting = false;
        travel.origin = 62;
        last = appendIfDistinct(output, last, travel);

        double toR = Math.hypot(to.x, to.z);
        // The same standoff is applied on the way down: travel above the standoff point, descend
        // to it, then move in to the target.
        if (toR < fixtureRadius + EPS && to.z < 0.0) {
            double clearR = fixtureRadius + RADIAL_CLEARANCE_MM;
            ToolPosition dropClear = sideClearancePoint(to, clearR);

            ToolPosition dropAboveClear = new ToolPosition(dropClear);
            dropAboveClear.z = localSafeZ;
            dropAboveClear.isCutting = false;
            dropAboveClear.origin = 63;
            last = appendIfDistinct(output, last, dropAboveClear);

            last = appendIfDistinct(output, last, dropClear);

            ToolPosition drop = new ToolPosition(to);
            drop.isCutting = to.isCutting;
            drop.origin = 63;
            return appendIfDistinct(output, last, drop);
        }

        ToolPosition drop = new ToolPosition(to);
        drop.isCutting = to.isCutting;
        drop.origin = 63;
        return appendIfDistinct(output, last, drop);
    }

    /**
     * Moves x sideways to ±clearR, on the side the point already lies, keeping y and z, so a
     * vertical move from there stays outside the fixture radius. Example: (3, −4) with clearR 21
     * gives (21, −4); a point at x = 0 goes to +clearR.
     */
    private ToolPosition sideClearancePoint(ToolPosition pos, double clearR) {
        ToolPosition clear = new ToolPosition(pos);
        clear.isCutting = false;
        clear.origin = 60;
        clear.x = pos.x < 0.0 ? -clearR : clearR;
        return clear;
    }

    /**
     * isCutting and all other fields are ignored; only position and rotation are compared.
     */
    private boolean positionsMatch(ToolPosition a, ToolPosition b) {
        if (a == null || b == null) return false;
        return Math.abs(a.x - b.x) <= EPS
            && Math.abs(a.y - b.y) <= EPS
            && Math.abs(a.z - b.z) <= EPS
            && Math.abs(b.axisRot - a.axisRot) <= EPS;
    }

    private double[] toStock(ToolPosition pos) {
        return ToolpathUtilities.transformToStock(
            new double[]{pos.x, pos.y, pos.z},
            pos.axisRot);
    }
}
