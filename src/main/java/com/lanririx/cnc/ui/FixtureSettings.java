/*
 * Holds head and tail fixture definitions, a global enable flag and a Chuck jaw reserve, and keeps
 * the fixture contacts that attach to the model up to date. resolve runs FixtureContactResolver
 * again only when its input key changes or a connection asks for it. requireResolved then rejects
 * an invalid Chuck reserve or contact, so resolve should run before it.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;

import java.util.List;

/** Head and tail stock fixtures, with an optional Chuck jaw reserve on the head. */
public class FixtureSettings {
  public static final double DEFAULT_RADIUS_MM = 10.0;

  private boolean enabled = true;
  private double chuckReserveMm;
  private FixtureDefinition head = new FixtureDefinition();
  private FixtureDefinition tail = new FixtureDefinition();
  /**
   * Inputs of the last completed resolve; null until one finishes.
   */
  private List<Object> resolutionKey;

  public FixtureSettings() {}

  /**
   * Fixtures are duplicated with copy() while the immutable key is shared, so a copy with
   * unchanged inputs skips the resolver; a null argument leaves the defaults.
   */
  public FixtureSettings(FixtureSettings other) {
    if (other == null) {
      return;
    }
    enabled = other.enabled;
    chuckReserveMm = other.chuckReserveMm;
    head = other.head == null ? new FixtureDefinition() : other.head.copy();
    tail = other.tail == null ? new FixtureDefinition() : other.tail.copy();
    resolutionKey = other.resolutionKey;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public double getChuckReserveMm() {
    return chuckReserveMm;
  }

  /** Accepts only finite values of 0 or greater. */
  public void setChuckReserveMm(double value) {
    if (!Double.isFinite(value) || value < 0) {
      throw new IllegalArgumentException("Invalid Chuck reserve.");
    }
    chuckReserveMm = value;
  }

  /** Null when no Chuck reserve is set or the head fixture attaches validly and covers it. */
  String chuckAttachmentProblem() {
    if (chuckReserveMm == 0) {
      return null;
    }
    // A non-zero reserve first needs the global flag, the head flag and a connection that touches
    // the model.
    if (!enabled || !head.isEnabled() || !head.getConnection().isTouchModel()) {
      return "Enable the Chuck support and choose an attachment to the model.";
    }
    // Example: a reserve of 12 mm with a head length of 10 mm gives the cover message; a NaN or
    // infinite length does too.
    if (!Double.isFinite(head.getLengthMm()) || head.getLengthMm() < chuckReserveMm) {
      return "The Chuck support must cover the reserved jaw length.";
    }
    // Once the length is covered, the head connection's error decides; null means it is attached.
    return head.getConnection().getError();
  }

  public FixtureDefinition getHead() {
    return head;
  }

  public void setHead(FixtureDefinition head) {
    this.head = head == null ? new FixtureDefinition() : head;
  }

  public FixtureDefinition getTail() {
    return tail;
  }

  public void setTail(FixtureDefinition tail) {
    this.tail = tail == null ? new FixtureDefinition() : tail;
  }

  public void resolve(StlModel model, StlTransformSettings transform, StockDefinition stock) {
    if (!enabled || (!head.getConnection().isTouchModel() && !tail.getConnection().isTouchModel())) {
      return;
    }
    StlTransformSettings t = transform == null ? new StlTransformSettings() : transform;
    // Every input that can move a contact goes into the key; a null model or stock still gives a
    // list that can be compared.
    List<Object> key = List.of(model == null ? "" : model, model == null ? 0 : model.triangleCount(), stock == null ? List.of() : List.of(stock.getRadiusMm(), stock.getLengthMm()),
        t.getAxisPermutation(), t.getUniformScale(), t.isFlipY(), t.isAlignTail(), t.isAlignAxis(), t.getTranslateX(), t.getTranslateY(), t.getTranslateZ(),
        head.isEnabled(), head.getLengthMm(), head.getRadiusMm(), head.getConnection().configurationKey(),
        tail.isEnabled(), tail.getLengthMm(), tail.getRadiusMm(), tail.getConnection().configurationKey());
    // Cached contacts are kept only if the inputs match and neither connection needs resolution.
    if (key.equals(resolutionKey) && !head.getConnection().needsResolution() && !tail.getConnection().needsResolution()) {
      return;
    }
    FixtureContactResolver.resolve(head, true, model, t, stock);
    FixtureContactResolver.resolve(tail, false, model, t, stock);
    // Stored only after both resolves return, so a resolve that throws leaves the old key and the
    // next call retries.
    resolutionKey = key;
  }

  /** Enabled STL fixtures require their current contact to be valid for actual machining. */
  public void requireResolved() {
    // Runs even when fixtures are globally disabled, because a non-zero reserve then reports a
    // problem.
    String chuckProblem = chuckAttachmentProblem();
    if (chuckProblem != null) {
      throw new IllegalArgumentException("Chuck: " + chuckProblem);
    }
    if (!enabled) {
      return;
    }
    for (FixtureDefinition fixture : List.of(head, tail)) {
      FixtureConnection c = fixture.getConnection();
      if (fixture.isEnabled() && c.isTouchModel() && c.getError() != null) {
        throw new IllegalArgumentException(c.getError());
      }
    }
  }

  public void useIndividualActivation() {
    // Turns the global off switch into both fixtures being off individually, with the global flag
    // on.
    if (!enabled) {
      head.setEnabled(false);
      tail.setEnabled(false);
      enabled = true;
    }
  }

  public FixtureSettings copy() {
    return new FixtureSettings(this);
  }

  public static FixtureSettings empty() {
    FixtureSettings s = new FixtureSettings();
    s.setHead(FixtureDefinition.EMPTY.copy());
    s.setTail(FixtureDefinition.EMPTY.copy());
    return s;
  }
}
