/*
 * Measures a positioned STL once per model and transform and keeps the result for reuse: an axial
 * envelope of its largest radius along Y, and memoised fixture contact Y values. of keeps a single
 * shared instance and rebuilds it when the model object or any transform setting except Y
 * translation changes. silhouette turns an envelope into a closed outline, mirrored about the
 * axis, for drawing.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.DoubleUnaryOperator;

final class FixtureSectionGeometry {
  private final StlModel model;
  private final StlTransformSettings base;
  private final Envelope envelope;

  record Envelope(double minY, double maxY, double step, double[] radius) {
    double maxRadius() {
      var m = 0.0;
      for (var r : radius) m = Math.max(m, r);
      return m;
    }
  }

  private record Contact(double radius, boolean head) {}

  private final Map<Contact, Double> contacts = new HashMap<>();
  /**
   * Only the most recent instance is kept; of reads and replaces it under the class lock.
   */
  private static FixtureSectionGeometry cached;

  private FixtureSectionGeometry(StlModel model, StlTransformSettings base) {
    this.model = model;
    this.base = base;
    this.envelope = measure(model, base);
  }

  static synchronized FixtureSectionGeometry of(StlModel model, StlTransformSettings transform) {
    if (model == null || model.triangleCount() == 0 || transform == null) return null;
    var base = transform.copy();
    // Axial Y moves are left out of the cache key so they reuse the measured envelope.
    base.setTranslateY(0);
    // The model is matched by identity, and the transform by its remaining settings.
    if (cached != null && cached.model == model && key(cached.base).equals(key(base))) return cached;
    cached = new FixtureSectionGeometry(model, base);
    return cached;
  }

  private static List<Object> key(StlTransformSettings t) {
    return List.of(t.getAxisPermutation(), t.getUniformScale(), t.isFlipY(), t.isAlignTail(),
        t.isAlignAxis(), t.getTranslateX(), t.getTranslateZ());
  }

  Envelope envelope() { return envelope; }

  /**
   * Per-instance memo guarded by the instance lock; results are for a Y translation of zero. Any
   * failure from FixtureContactResolver.contact, including cancellation, becomes NaN, and the map
   * is emptied once it passes 512 entries.
   */
  synchronized double contact(double radius, boolean head) {
    if (radius <= 0 || !Double.isFinite(radius)) return Double.NaN;
    var key = new Contact(radius, head);
    var value = contacts.get(key);
    if (value == null) {
      try {
        value = FixtureContactResolver.contact(model, base, radius, head);
      } catch (CancellationException ignored) {
        return Double.NaN;
      } catch (IllegalArgumentException ignored) {
        value = Double.NaN;
      }
      if (contacts.size() > 512) contacts.clear();
      contacts.put(key, value);
    }
    return value;
  }

  /** Build the closed outline of the envelope between from and to, mirrored about the axis. */
  static Path2D silhouette(Envelope e, double shift, DoubleUnaryOperator fx, DoubleUnaryOperator fy,
      double from, double to) {
    var n = e.radius().length;
    if (n < 2) return null;
    var up = new ArrayList<double[]>();
    for (var i = 0; i < n; i++) {
      // Samples are spaced by step and moved by shift; fx maps Y to drawing X, and fy maps a
      // radius to drawing Y.
      var y = e.minY() + i * e.step() + shift;
      if (y < from || y > to) continue;
      up.add(new double[] {fx.applyAsDouble(y), e.radius()[i]});
    }
    if (up.size() < 2) return null;
    var path = new Path2D.Double();
    path.moveTo(up.get(0)[0], fy.applyAsDouble(up.get(0)[1]));
    for (var q : up) path.lineTo(q[0], fy.applyAsDouble(q[1]));
    // Runs back along the samples with negated radii, which gives the mirrored lower edge.
    for (var i = up.size() - 1; i >= 0; i--) path.lineTo(up.get(i)[0], fy.applyAsDouble(-up.get(i)[1]));
    path.closePath();
    return path;
  }

  private static Envelope measure(StlModel model, StlTransformSettings transform) {
    var tail = StlAlignmentUtil.computeTailOffsetY(model, transform);
    var vertices = model.getVertices();
    var lo = Double.POSITIVE_INFINITY;
    var hi = Double.NEGATIVE_INFINITY;
    var axial = new double[vertices.size()];
    var radial = new double[vertices.size()];
    var maxRadius = 0.0;
    for (int i = 0; i < vertices.size(); i++) {
      var v = vertices.get(i);
      var p = StlAlignmentUtil.apply(new double[] {v[0], v[1], v[2]}, transform, tail);
      axial[i] = p[1];
      radial[i] = Math.hypot(p[0], p[2]);
      if (Double.isFinite(axial[i])) {
        lo = Math.min(lo, axial[i]);
        hi = Math.max(hi, axial[i]);
        if (Double.isFinite(radial[i])) maxRadius = Math.max(maxRadius, radial[i]);
      }
    }
    // No finite Y yields an empty envelope, which silhouette rejects; a model flat in Y yields two
    // equal samples with step 0.
    if (!Double.isFinite(lo)) return new Envelope(0, 0, 0, new double[0]);
    if (hi == lo) return new Envelope(lo, hi, 0, new double[] {maxRadius, maxRadius});
    // About one bin per 0.25 mm, kept between 16 and 800: a 10 mm model gets 40 bins of 0.25 mm
    // and 41 samples.
    var bins = (int) Math.max(16, Math.min(800, Math.ceil((hi - lo) / 0.25)));
    var step = (hi - lo) / bins;
    var radius = new double[bins + 1];
    for (int i = 0; i < axial.length; i++) {
      if (!Double.isFinite(axial[i]) || !Double.isFinite(radial[i])) continue;
      // Rounding to the nearest sample index keeps every vertex within 0..bins.
      var bin = (int) Math.round((axial[i] - lo) / step);
      radius[bin] = Math.max(radius[bin], radial[i]);
    }
    for (int i = 1; i <= bins; i++) {
      // Samples that no vertex landed on inherit the previous value instead of dropping to 0.
      if (radius[i] == 0) radius[i] = radius[i - 1];
    }
    // Each bin takes the largest radius within two bins on either side.
    var smooth = new double[bins + 1];
    for (int i = 0; i <= bins; i++) {
      for (int j = Math.max(0, i - 2); j <= Math.min(bins, i + 2); j++) smooth[i] = Math.max(smooth[i], radius[j]);
    }
    return new Envelope(lo, hi, step, smooth);
  }
}
