/*
 * Six fixed camera presets, each pairing a display label and a face with an X and a Y rotation
 * that callers read through getters.
 */
package com.lanririx.cnc.ui;

/** Standard camera view presets. */
public enum ViewPreset {
  TOP("Top", Face.TOP, 0.0, 0.0),
  BOTTOM("Bottom", Face.BOTTOM, 180.0, 0.0),
  /**
   * The four side views share X -90 and differ only in Y: 0, 180, 90 and -90.
   */
  FRONT("Front", Face.FRONT, -90.0, 0.0),
  BACK("Back", Face.BACK, -90.0, 180.0),
  LEFT("Left", Face.LEFT, -90.0, 90.0),
  RIGHT("Right", Face.RIGHT, -90.0, -90.0);

  enum Face {
    TOP,
    BOTTOM,
    FRONT,
    BACK,
    LEFT,
    RIGHT
  }

  private final String label;
  private final Face face;
  private final double rotationX;
  private final double rotationY;

  ViewPreset(String label, Face face, double rotationX, double rotationY) {
    this.label = label;
    this.face = face;
    this.rotationX = rotationX;
    this.rotationY = rotationY;
  }

  public String getLabel() {
    return label;
  }

  public Face getFace() {
    return face;
  }

  public double getRotationX() {
    return rotationX;
  }

  public double getRotationY() {
    return rotationY;
  }
}
