/*
 * Validates a fixture's touch-model connection and works out its length from where the positioned
 * STL meets a cylinder of the end radius around the Y axis. resolve resets the connection, checks
 * its parameters, then asks contacts for the lowest and highest Y at which any triangle reaches
 * inside that radius. The tail fixture uses the lowest Y and the head fixture the highest. An
 * instance is only a running min/max accumulator, filled by triangle through add. Every path ends
 * in one resolved call carrying either a length with a null error, or zero with a message.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

final class FixtureContactResolver {
  static final double CONTACT_TOLERANCE_MM = 0.01;
  private static final double EPS = 1e-8;
  /**
   * Both bounds stay infinite when no triangle comes within the radius, and that is read as no
   * contact.
   */
  private double min = Double.POSITIVE_INFINITY;
  private double max = Double.NEGATIVE_INFINITY;

  static void resolve(FixtureDefinition fixture, boolean head, StlModel model,
      StlTransformSettings transform, StockDefinition stock) {
    var connection = fixture.getConnection();
    // Clears any earlier result first, so a disabled or non-touch fixture ends with length zero
    // and no error.
    connection.resolved(0.0, null);
    if (!fixture.isEnabled() || !connection.isTouchModel()) {
      return;
    }
    String error = null;
    // A fixed profile with no cone and no free cylinder touches the model with the fixture
    // cylinder itself, so the fixture's own radius is used.
    var direct = connection.isFixedProfile()
        && connection.getConeLengthMm() == 0.0 && connection.getCylinderLengthMm() == 0.0;
    var radius = direct ? fixture.getRadiusMm() : connection.getEndRadiusMm();
    var penetration = connection.isFixedProfile() && connection.getCylinderLengthMm() == 0.0
        ? 0.0
        : connection.getPenetrationMm();
    if (!Double.isFinite(radius) || radius <= 0 || !Double.isFinite(radius * radius)) {
      error = "End radius must be a finite number greater than 0.";
    } else if (!Double.isFinite(penetration) || penetration < 0) {
      error = "Penetration must be a finite number zero or greater.";
    } else if (!Double.isFinite(fixture.getRadiusMm()) || fixture.getRadiusMm() <= 0
        || !Double.isFinite(fixture.getLengthMm()) || fixture.getLengthMm() <= 0) {
      error = "A positive cylindrical fixture length and radius are required.";
    } else if (stock == null || !Double.isFinite(stock.getLengthMm())
        || stock.getLengthMm() <= fixture.getLengthMm()) {
      error = "The cylinder leaves no stock length for a conical connection.";
    } else if (model == null || model.triangleCount() == 0) {
      error = "Load an STL model before connecting the fixture.";
    }
    // These two checks run after the chain above and replace an earlier message when both fail.
    if (connection.isDerivedCone()
        && (!Double.isFinite(connection.getNeckLengthMm()) || connection.getNeckLengthMm() < 0)) {
      error = "Neck length must be finite and zero or greater.";
    }
    if (connection.isFixedProfile()
        && (!Double.isFinite(connection.getConeLengthMm()) || connection.getConeLengthMm() < 0
            || !Double.isFinite(connection.getCylinderLengthMm()) || connection.getCylinderLengthMm() < 0)) {
      error = "Cone and free cylinder lengths must be finite and zero or greater.";
    }
    if (error != null) {
      connection.resolved(0.0, error);
      return;
    }
    FixtureContactResolver range;
    try {
      range = contacts(model, transform, radius);
    } catch (IllegalArgumentException exception) {
      connection.resolved(0.0, exception.getMessage());
      return;
    }
    // base is the fixture's inner face: stock length minus fixture length at the head, and fixture
    // length at the tail. gap is measured toward the model; for example, stock 100, head fixture 5
    // and highest contact 90 give base 95 and gap 5.
    var base = head ? stock.getLengthMm() - fixture.getLengthMm() : fixture.getLengthMm();
    var contact = head ? range.max : range.min;
    var gap = head ? base - contact : contact - base;
    if (!Double.isFinite(contact)) {
      error = "No contact with the model for this end radius. Adjust the radius or model alignment.";
    } else if (gap < -EPS) {
      error = "The model overlaps or is behind the cylindrical fixture. Shorten the cylinder or adjust the model.";
    } else if (connection.isDerivedCone()) {
      // Tail example: base 5, lowest contact 12 and penetration 1 give gap 7, length 8 and end 13,
      // which must lie within 0 to stock length.
      var length = Math.max(0.0, gap) + penetration;
      var end = head ? base - length : base + length;
      if (!Double.isFinite(length) || end < -EPS || end > stock.getLengthMm() + EPS) {
        error = "The attachment and its penetration extend beyond the stock. Reduce the penetration or move the model.";
      } else if (connection.getNeckLengthMm() > Math.max(0.0, gap) + CONTACT_TOLERANCE_MM) {
        error = String.format(Locale.ROOT,
            "The neck (%.2f mm) is longer than the gap to the model (%.2f mm). Shorten the neck or move the support away.",
            connection.getNeckLengthMm(), Math.max(0.0, gap));
      } else {
        connection.resolved(length, null);
        return;
      }
    } else if (connection.isFixedProfile()) {
      // A fixed profile is accepted only when cone plus free cylinder equals the gap within 0.01
      // mm; for example, 3 + 4 against a gap of 7.005 passes.
      var free = connection.getConeLengthMm() + connection.getCylinderLengthMm();
      var length = connection.profileLengthMm();
      var end = head ? base - length : base + length;
      if (!Double.isFinite(length) || end < -EPS || end > stock.getLengthMm() + EPS) {
        error = "The attachment extends beyond the stock. Adjust its lengths or penetration.";
      } else if (Math.abs(free - gap) > CONTACT_TOLERANCE_MM) {
        error = String.format(Locale.ROOT,
            "Attachment %s the model by %.3f mm. Adjust cone/free cylinder lengths or model Y position (contact tolerance %.2f mm).",
            free < gap ? "stops before" : "extends into", Math.abs(free - gap), CONTACT_TOLERANCE_MM);
      } else {
        connection.resolved(length, null);
        return;
      }
    } else {
      var length = Math.max(0.0, gap) + penetration;
      var end = head ? base - length : base + length;
      if (!Double.isFinite(length) || end < -EPS || end > stock.getLengthMm() + EPS) {
        error = "The connection and penetration extend beyond the stock. Adjust the model or penetration.";
      } else {
        connection.resolved(length, null);
        return;
      }
    }
    connection.resolved(0.0, error);
  }

  /**
   * Unlike resolve, this throws instead of reporting an error, both for no contact and for the
   * non-finite coordinates rejected in contacts.
   */
  static double contact(
      StlModel model, StlTransformSettings transform, double radius, boolean head) {
    var range = contacts(model, transform, radius);
    var value = head ? range.max : range.min;
    if (!Double.isFinite(value)) {
      throw new IllegalArgumentException("No contact with the model for this attachment diameter.");
    }
    return value;
  }

  private static FixtureContactResolver contacts(
      StlModel model, StlTransformSettings transform, double radius) {
    var range = new FixtureContactResolver();
    var tail = StlAlignmentUtil.computeTailOffsetY(model, transform);
    var vertices = model.getVertices();
    // Vertices are read as consecutive triples, one triangle each; the interrupt check per
    // triangle lets a cancelled worker stop with CancellationException.
    for (var index = 0; index < vertices.size(); index += 3) {
      if (Thread.currentThread().isInterrupted()) throw new CancellationException();
      var triangle = new double[3][];
      for (var corner = 0; corner < 3; corner++) {
        var vertex = vertices.get(index + corner);
        triangle[corner] = StlAlignmentUtil.apply(new double[] {vertex[0], vertex[1], vertex[2]}, transform, tail);
        for (var value : triangle[corner]) {
          if (!Double.isFinite(value))
            throw new IllegalArgumentException("The positioned STL contains a non-finite coordinate.");
        }
      }
      range.triangle(triangle, radius);
    }
    return range;
  }

  private void add(double y) {
    min = Math.min(min, y);
    max = Math.max(max, y);
  }

  /**
   * y is linear over a triangle, so its extremes within the X/Z disc of the radius lie at corners
   * inside the disc, at edge crossings of the circle, or on the circle where y's gradient points;
   * all three kinds are added.
   */
  private void triangle(double[][] v, double radius) {
    var rr = radius * radius;
    for (var p : v) {
      if (p[0] * p[0] + p[2] * p[2] <= rr) add(p[1]);
    }
    for (var i = 0; i < 3; i++) {
      var a = v[i];
      var b = v[(i + 1) % 3];
      var dx = b[0] - a[0];
      var dz = b[2] - a[2];
      // Solves |a + t(b - a)|² = rr in X/Z for t; edges with no X/Z length skip this, because
      // their ends were already tested as corners.
      var aa = dx * dx + dz * dz;
      var bb = 2.0 * (a[0] * dx + a[2] * dz);
      var cc = a[0] * a[0] + a[2] * a[2] - rr;
      if (aa > 0) {
        var d = bb * bb - 4.0 * aa * cc;
        if (d >= 0) {
          for (var t : new double[] {(-bb - Math.sqrt(d)) / (2.0 * aa), (-bb + Math.sqrt(d)) / (2.0 * aa)}) {
            // Roots that fall just outside 0..1, by no more than EPS, are kept and clamped onto
            // the edge.
            if (t >= -EPS && t <= 1 + EPS) {
              add(a[1] + Math.max(0.0, Math.min(1.0, t)) * (b[1] - a[1]));
            }
          }
        }
      }
    }
    var ax = v[1][0] - v[0][0];
    var az = v[1][2] - v[0][2];
    var bx = v[2][0] - v[0][0];
    var bz = v[2][2] - v[0][2];
    var determinant = ax * bz - az * bx;
    // A triangle seen edge-on from the axis has no usable X/Z projection, so only its corners and
    // edges supply contacts.
    if (Math.abs(determinant) <= 1e-20) return;
    var ay = v[1][1] - v[0][1];
    var by = v[2][1] - v[0][1];
    // gx and gz are dy/dx and dy/dz of the triangle's plane, found by Cramer's rule on the two
    // edge vectors.
    var gx = (ay * bz - az * by) / determinant;
    var gz = (ax * by - ay * bx) / determinant;
    var norm = Math.hypot(gx, gz);
    // The two circle points along plus and minus the gradient hold y's maximum and minimum on the
    // circle; each is added only when its barycentric u and w place it inside the triangle. With a
    // flat plane (norm 0), the axis point is tested instead.
    for (var sign : new int[] {-1, 1}) {
      var x = norm == 0.0 ? 0.0 : sign * radius * gx / norm;
      var z = norm == 0.0 ? 0.0 : sign * radius * gz / norm;
      var px = x - v[0][0];
      var pz = z - v[0][2];
      var u = (px * bz - pz * bx) / determinant;
      var w = (ax * pz - az * px) / determinant;
      if (u >= -EPS && w >= -EPS && u + w <= 1 + EPS) add(v[0][1] + gx * px + gz * pz);
    }
  }
}
