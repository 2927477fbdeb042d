/*
 * Turns a move between two tool positions into the composite feed to emit and the move's duration.
 * Both positions are first rounded to four decimals. The feed is derived from one controller
 * length that combines XYZ millimetres with B degrees. The requested speed applies to a reference
 * length in which rotation becomes arc length on the stock radius. Per-axis limits can only
 * lengthen the duration, never shorten it.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Machine-limited Snapmaker motion model using one composite feed for X/Y/Z/B. */
public final class SnapmakerMotionModel {
  public enum Kind { CUT, LIFT_UP, LIFT_DOWN, SAFE }

  public record Motion(
      ToolPosition start,
      ToolPosition end,
      Kind kind,
      double xyzMm,
      double rotaryDegrees,
      double referenceMm,
      double feed,
      double seconds,
      double requestedSpeed) {
  }

  private final double radiusMm;
  private static final double MAX_XY = 120;
  private static final double MAX_Z = 40;
  private static final double MAX_B = 45;
  private static final double MAX_ROTARY_FEED = 2400;

  public SnapmakerMotionModel(StockDefinition stock) {
    this.radiusMm = stock == null ? 0 : stock.getRadiusMm();
  }

  public Motion evaluate(ToolPosition start, ToolPosition end, SpeedProfile speed,
      boolean rapid) {
    ToolPosition a = commandPosition(start);
    ToolPosition b = commandPosition(end);
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double dz = b.z - a.z;
    double db = Math.abs(b.axisRot - a.axisRot);
    double xyz = Math.hypot(Math.hypot(dx, dy), dz);
    // Millimetres and degrees are combined because a single feed value covers X, Y, Z and B
    // together. The absolute value of db means rotation direction never affects timing.
    double controllerLength = Math.hypot(xyz, db);
    if (!Double.isFinite(controllerLength)) {
      throw new IllegalArgumentException("Movement exceeds numeric range");
    }
    if (db > 0 && (!Double.isFinite(radiusMm) || radiusMm <= 0)) {
      throw new IllegalArgumentException(
          "A finite positive stock radius is required for rotary timing/export");
    }
    // Reference length turns rotation into arc length at the stock surface. With radius 10, a 90
    // degree turn counts as about 15.708 mm.
    double reference = db == 0 ? xyz : Math.hypot(xyz, Math.toRadians(db) * radiusMm);
    // A rapid is never CUT. Otherwise a move is CUT only when both ends are cutting, and other
    // moves are classified by the sign of dz, with level moves classed as SAFE.
    Kind kind = !rapid && a.isCutting && b.isCutting ? Kind.CUT
        : dz > 0 ? Kind.LIFT_UP : dz < 0 ? Kind.LIFT_DOWN : Kind.SAFE;
    double speedValue = switch (kind) {
      case CUT -> speed.cuttingFeedFor(b);
      case LIFT_UP -> speed.getLiftUpSpeed();
      case LIFT_DOWN -> speed.getLiftDownSpeed();
      case SAFE -> speed.getSafeMoveSpeed();
    };
    // A zero-length move returns zero distance, feed and time but still reports the requested
    // speed.
    if (controllerLength == 0) {
      return new Motion(a, b, kind, 0, 0, 0, 0, 0, speedValue);
    }

    // Duration starts from the requested speed over the reference length, and each cap can only
    // raise it. Example: a pure 90 degree safe move on radius 10 at 2400 takes 0.3927 s from
    // speed, 2.0 s from the B limit and 2.25 s from the rotary feed cap, so 2.25 s wins and the
    // feed becomes 90/2.25*60 = 2400.
    double seconds = reference / speedValue * 60.0;
    seconds = Math.max(seconds, Math.max(Math.abs(dx), Math.abs(dy)) / MAX_XY);
    seconds = Math.max(seconds, Math.abs(dz) / MAX_Z);
    seconds = Math.max(seconds, db / MAX_B);
    if (db > 0) {
      seconds = Math.max(seconds, controllerLength / MAX_ROTARY_FEED * 60.0);
    }
    double feed = controllerLength / seconds * 60.0;
    // Flooring to six decimals keeps the emitted feed from exceeding the computed one. Seconds is
    // then recomputed from the floored feed so the reported time matches the value written.
    feed = Math.floor(feed * 1_000_000.0) / 1_000_000.0;
    if (!Double.isFinite(reference) || !Double.isFinite(feed) || feed <= 0) {
      throw new IllegalArgumentException("Movement speed cannot be represented in G-code");
    }
    seconds = controllerLength / feed * 60.0;
    if (!Double.isFinite(seconds)) {
      throw new IllegalArgumentException("Movement duration exceeds numeric range");
    }
    return new Motion(a, b, kind, xyz, db, reference, feed, seconds, speedValue);
  }

  public static ToolPosition commandPosition(ToolPosition input) {
    if (input == null) {
      throw new IllegalArgumentException("Missing tool position");
    }
    // Copies the input first so fields other than the four coordinates carry over, and the
    // caller's position is never modified.
    ToolPosition output = new ToolPosition(input);
    output.x = coordinate(input.x);
    output.y = coordinate(input.y);
    output.z = coordinate(input.z);
    output.axisRot = coordinate(input.axisRot);
    return output;
  }

  private static double coordinate(double value) {
    if (!Double.isFinite(value) || Math.abs(value) > 10_000_000_000.0) {
      throw new IllegalArgumentException(
          "Tool coordinates must be finite and within numeric range");
    }
    // Rounds half-up to four decimals, so 1.23455 becomes 1.2346. Values above 1e10 in magnitude,
    // NaN and infinities are rejected before rounding.
    return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).doubleValue();
  }
}
