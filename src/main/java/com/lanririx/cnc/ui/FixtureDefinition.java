/*
 * Holds one cylindrical fixture's length, radius, enabled flag and connection; every setter that
 * changes a value invalidates the connection, so its resolved length must be worked out again.
 */
package com.lanririx.cnc.ui;

public class FixtureDefinition {
  public static final FixtureDefinition EMPTY = new FixtureDefinition(0, 0);
  private boolean enabled = true;
  private double lengthMm;
  private double radiusMm;
  private FixtureConnection connection = new FixtureConnection();

  public FixtureDefinition() {
    // Default fixture: length 5 mm, radius 10 mm.
    this(5, 10);
  }

  public FixtureDefinition(double lengthMm, double radiusMm) {
    setLengthMm(lengthMm);
    setRadiusMm(radiusMm);
  }

  public FixtureDefinition(FixtureDefinition other) {
    // A null source leaves the field defaults: enabled, zero length and radius, and a new
    // connection.
    if (other == null) return;
    enabled = other.enabled;
    lengthMm = other.lengthMm;
    radiusMm = other.radiusMm;
    connection = new FixtureConnection(other.connection);
  }

  public boolean isEnabled() { return enabled; }

  public void setEnabled(boolean value) {
    if (enabled != value) {
      enabled = value;
      connection.invalidate();
    }
  }

  public double getLengthMm() { return lengthMm; }

  public void setLengthMm(double lengthMm) {
    // Negative input is clamped to zero; with Double.compare, an unchanged value does not
    // invalidate the connection.
    var next = Math.max(0, lengthMm);
    if (Double.compare(this.lengthMm, next) != 0) {
      this.lengthMm = next;
      connection.invalidate();
    }
  }

  public double getRadiusMm() { return radiusMm; }

  public void setRadiusMm(double radiusMm) {
    var next = Math.max(0, radiusMm);
    if (Double.compare(this.radiusMm, next) != 0) {
      this.radiusMm = next;
      connection.invalidate();
    }
  }

  public FixtureConnection getConnection() { return connection; }

  /**
   * Stores a new FixtureConnection built from value, without invalidating it.
   */
  public void setConnection(FixtureConnection value) { connection = new FixtureConnection(value); }

  public FixtureDefinition copy() { return new FixtureDefinition(this); }
}
