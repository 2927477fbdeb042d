/*
 * Turns fixture settings into a list of coaxial Y-axis sections, each a cylinder or cone between
 * two Y values, and answers clearance questions against them. Each fixture gives its body
 * cylinder, then an optional cone and an optional end cylinder reaching toward the model. When the
 * head is enabled, it may add a chuck reserve at the stock radius. requiredTipZ folds the sections
 * into the lowest tool tip Z that clears them over a rectangular X/Y region.
 */
package com.lanririx.cnc.ui;

import java.util.ArrayList;
import java.util.List;

public final class FixtureGeometry {

  private FixtureGeometry() {}

  public record Section(double fromY, double toY, double fromRadius, double toRadius) {
    public double radiusAt(double y) {
      // Radius varies linearly from fromRadius to toRadius; a y outside the section is clamped to
      // the nearer end.
      var t = Math.max(0, Math.min(1, (y - fromY) / (toY - fromY)));
      return fromRadius + t * (toRadius - fromRadius);
    }

    /** Return the larger radius at the ends of the overlap with the requested range, or -1 when they do not overlap. */
    public double maximumRadius(double minY, double maxY) {
      var lo = Math.max(fromY, minY);
      var hi = Math.min(toY, maxY);
      return hi < lo ? -1 : Math.max(radiusAt(lo), radiusAt(hi));
    }

    public boolean contains(double x, double y, double z) {
      return y >= fromY && y <= toY && Math.hypot(x, z) <= radiusAt(y);
    }

    public boolean intersects(double x, double y, double z, double half) {
      // Treats the point as a cube of half-width half: it hits when its Y span overlaps the
      // section and the nearest point of its X/Z square lies strictly inside the largest radius
      // over that span.
      var radius = maximumRadius(y - half, y + half);
      return y + half > fromY && y - half < toY
          && radius > 0
          && Math.hypot(Math.max(0.0, Math.abs(x) - half), Math.max(0.0, Math.abs(z) - half)) < radius;
    }
  }

  /** Build the tail and head fixture sections. */
  public static List<Section> sections(FixtureSettings settings, double stockLength) {
    if (settings == null || !settings.isEnabled()) return List.of();
    // Tail sections come first, then head sections; each side gives up to three.
    var result = new ArrayList<Section>(6);
    result.addAll(sections(settings.getTail(), stockLength, false));
    result.addAll(sections(settings.getHead(), stockLength, true));
    return List.copyOf(result);
  }

  /** Fixture sections for the given stock, including the chuck reserve. */
  public static List<Section> sections(FixtureSettings settings, StockDefinition stock) {
    if (stock == null) return List.of();
    return sections(settings, stock.getLengthMm(), stock.getRadiusMm());
  }

  /** Fixture sections plus the chuck reserve, if there is one. */
  public static List<Section> sections(FixtureSettings settings, double stockLength, double stockRadius) {
    var profile = sections(settings, stockLength);
    var reserve = chuckReserve(settings, stockLength, stockRadius);
    if (reserve == null) return profile;
    var result = new ArrayList<>(profile);
    result.add(reserve);
    return List.copyOf(result);
  }

  public static Section chuckReserve(FixtureSettings settings, double stockLength, double stockRadius) {
    if (settings == null || !settings.isEnabled() || !settings.getHead().isEnabled()
        || settings.getChuckReserveMm() <= 0 || stockLength <= 0 || stockRadius <= 0) return null;
    // Covers the last chuckReserveMm of stock at the head end, clamped at 0, with the stock's own
    // radius.
    return new Section(Math.max(0, stockLength - settings.getChuckReserveMm()), stockLength, stockRadius, stockRadius);
  }

  public static List<Section> sections(FixtureDefinition fixture, double stockLength, boolean head) {
    if (fixture == null || !fixture.isEnabled() || stockLength <= 0 || fixture.getLengthMm() <= 0
        || fixture.getRadiusMm() <= 0) {
      return List.of();
    }
    // base is the fixture's inner face; the body runs from 0 to base at the tail and from base to
    // stockLength at the head, and connection sections grow from base toward the model.
    var base = head
        ? Math.max(0, stockLength - fixture.getLengthMm())
        : Math.min(stockLength, fixture.getLengthMm());
    var result = new ArrayList<Section>(3);
    result.add(new Section(head ? base : 0, head ? stockLength : base,
        fixture.getRadiusMm(), fixture.getRadiusMm()));
    var c = fixture.getConnection();
    if (hasConnection(c)) {
      // Derived cone: the resolved cone length, with the rest of the length as neck. Explicit
      // profile: its cone, then free cylinder plus penetration. Any other touch connection is
      // drawn as one cone over its whole length. Tail example: base 5, cone 3 and neck 4 give a
      // taper over 5..8 and end radius over 8..12.
      var cone = c.isDerivedCone()
          ? c.resolvedConeLengthMm()
          : c.isExplicitProfile() ? c.getConeLengthMm() : c.getLengthMm();
      var neck = c.isDerivedCone()
          ? Math.max(0, c.getLengthMm() - cone)
          : c.isExplicitProfile() && c.getCylinderLengthMm() > 0
              ? c.getCylinderLengthMm() + c.getPenetrationMm() : 0;
      var junction = head ? base - cone : base + cone;
      // The junction != base test skips a zero-length section.
      if (cone > 0 && junction != base) {
        result.add(head
            ? new Section(junction, base, c.getEndRadiusMm(), fixture.getRadiusMm())
            : new Section(base, junction, fixture.getRadiusMm(), c.getEndRadiusMm()));
      }
      var end = head ? junction - neck : junction + neck;
      if (neck > 0 && end != junction) {
        result.add(head
            ? new Section(end, junction, c.getEndRadiusMm(), c.getEndRadiusMm())
            : new Section(junction, end, c.getEndRadiusMm(), c.getEndRadiusMm()));
      }
    }
    return List.copyOf(result);
  }

  private static boolean hasConnection(FixtureConnection c) {
    // An explicit profile is judged only by its own lengths and radius; the other kinds also need
    // no error and a positive resolved length.
    if (!c.isTouchModel()) return false;
    if (c.isDerivedCone()) {
      return c.getError() == null && c.getLengthMm() > 0
          && Double.isFinite(c.getEndRadiusMm()) && c.getEndRadiusMm() > 0;
    }
    if (!c.isExplicitProfile()) return c.getError() == null && c.getLengthMm() > 0;
    return Double.isFinite(c.getConeLengthMm()) && c.getConeLengthMm() >= 0
        && Double.isFinite(c.getCylinderLengthMm()) && c.getCylinderLengthMm() >= 0
        && Double.isFinite(c.getEndRadiusMm()) && c.getEndRadiusMm() > 0
        && Double.isFinite(c.profileLengthMm()) && c.profileLengthMm() > 0
        && (c.getCylinderLengthMm() == 0 || c.getPenetrationMm() >= 0);
  }

  public static double maxRadius(FixtureDefinition fixture) {
    if (!fixture.isEnabled()) return 0;
    var c = fixture.getConnection();
    return hasConnection(c) ? Math.max(fixture.getRadiusMm(), c.getEndRadiusMm()) : fixture.getRadiusMm();
  }

  /**
   * Minimum tool tip Z that clears the sections within the given X/Y bounds.
   *
   * @return NEGATIVE_INFINITY when no section reaches the lateral bounds
   */
  public static double requiredTipZ(List<Section> sections, double x0, double x1, double y0, double y1,
      double toolRadius, double padding) {
    var best = Double.NEGATIVE_INFINITY;
    // lateral is the X distance from the axis to the nearer edge of the X range, less tool radius
    // and padding; it is 0 when the range crosses X = 0.
    var lateral = Math.max(0, Math.max(Math.min(x0, x1), -Math.max(x0, x1)) - toolRadius - padding);
    for (var section : sections) {
      var radius = section.maximumRadius(Math.min(y0, y1) - toolRadius - padding,
          Math.max(y0, y1) + toolRadius + padding);
      if (radius < lateral || radius < 0) continue;
      // This is the height of the section circle at that offset, plus padding. For example, radius
      // 10, X range 6..8, tool radius 1 and padding 0 give lateral 5 and tip Z about 8.66.
      best = Math.max(best, Math.sqrt(Math.max(0, radius * radius - lateral * lateral)) + padding);
    }
    return best;
  }
}
