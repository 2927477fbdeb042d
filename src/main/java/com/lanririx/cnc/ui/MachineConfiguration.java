/*
 * Holds the machine's sign conventions and toolhead choice as an immutable record that rejects
 * null fields. The nested enums pair a display label, used by toString, with the sign or G-code
 * token used in conversions. toCommandB and toInternalB map B angles between the internal
 * convention and the selected machine convention. longitudinalIndexSign combines the spindle sign
 * with the milling direction. The static FromSetting parsers turn stored strings into enum
 * constants and fall back to DEFAULT's values.
 */
package com.lanririx.cnc.ui;

import java.util.Locale;
import java.util.Objects;

/**
 * Machine sign conventions for G-code output.
 *
 * <p>{@code spindle} sets the tool rotation sense. {@code positiveB} states which way the top of
 * the stock moves along X when B is positive, as seen from above with +X right and +Y up.
 */
public record MachineConfiguration(
    SpindleDirection spindle, PositiveB positiveB, CncToolhead cncToolhead) {
  public enum CncToolhead {
    /**
     * The identifier is kept apart from the label; identifier() returns it, while toString gives
     * the label for display.
     */
    STANDARD("Standard CNC module", "standardCNCToolheadForSM2"),
    HIGH_POWER_200W("CNC 200 W module", "levelTwoCNCToolheadForSM2");

    private final String label;
    private final String identifier;

    CncToolhead(String label, String identifier) {
      this.label = label;
      this.identifier = identifier;
    }

    public String identifier() {
      return identifier;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  public enum SpindleDirection {
    /**
     * Sign +1 for M3 and -1 for M4; longitudinalIndexSign uses it.
     */
    CLOCKWISE("Clockwise (M3)", 1, "M3"),
    COUNTERCLOCKWISE("Counterclockwise (M4)", -1, "M4");

    private final String label;
    private final int sign;
    private final String command;

    SpindleDirection(String label, int sign, String command) {
      this.label = label;
      this.sign = sign;
      this.command = command;
    }

    public int sign() {
      return sign;
    }

    public String command() {
      return command;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  public enum PositiveB {
    /**
     * The sign multiplies B: +1 leaves the internal value unchanged and -1 negates it.
     */
    TOP_TOWARDS_POSITIVE_X("Top of stock towards +X (opposite mounting)", 1),
    TOP_TOWARDS_NEGATIVE_X("Top of stock towards -X (Snapmaker)", -1);

    private final String label;
    private final int sign;

    PositiveB(String label, int sign) {
      this.label = label;
      this.sign = sign;
    }

    public int sign() {
      return sign;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * DEFAULT also supplies the fallbacks for the setting parsers below.
   */
  public static final MachineConfiguration DEFAULT =
      new MachineConfiguration(
          SpindleDirection.CLOCKWISE, PositiveB.TOP_TOWARDS_NEGATIVE_X, CncToolhead.HIGH_POWER_200W);

  /** Creates a configuration with the 200 W toolhead. */
  public MachineConfiguration(SpindleDirection spindle, PositiveB positiveB) {
    this(spindle, positiveB, CncToolhead.HIGH_POWER_200W);
  }

  public MachineConfiguration {
    Objects.requireNonNull(spindle, "spindle");
    Objects.requireNonNull(positiveB, "positiveB");
    Objects.requireNonNull(cncToolhead, "cncToolhead");
  }

  /** Internal B is towards-+X positive; command B follows the selected machine convention. */
  public double toCommandB(double internalB) {
    // Zero is returned as literal 0.0, so the result is never -0.0, even for -0.0 input or sign
    // -1. With sign -1, an internal 30 becomes -30.
    return internalB == 0.0 ? 0.0 : positiveB.sign() * internalB;
  }

  public double toInternalB(double commandB) {
    // The sign is always ±1, so the inverse mapping is the same multiplication.
    return commandB == 0.0 ? 0.0 : positiveB.sign() * commandB;
  }

  /** Sign of the longitudinal index step for the spindle sense and milling direction. */
  public int longitudinalIndexSign(MillingDirection direction) {
    // CLOCKWISE with CLIMB gives -1; COUNTERCLOCKWISE with any non-CLIMB direction gives
    // -(-1)·(-1) = -1.
    return -spindle.sign() * (direction == MillingDirection.CLIMB ? 1 : -1);
  }

  public String description() {
    return spindle + " · B+: " + positiveB + " · " + cncToolhead;
  }

  public static CncToolhead cncToolheadFromSetting(String value) {
    try {
      // The value is trimmed and upper-cased with Locale.ROOT, so " standard " matches STANDARD. A
      // null value raises NullPointerException and an unknown name raises
      // IllegalArgumentException; both fall back to the default.
      return CncToolhead.valueOf(value.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException | NullPointerException ignored) {
      return DEFAULT.cncToolhead();
    }
  }

  public static SpindleDirection spindleFromSetting(String value) {
    try {
      return SpindleDirection.valueOf(value.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException | NullPointerException ignored) {
      return DEFAULT.spindle();
    }
  }

  public static PositiveB positiveBFromSetting(String value) {
    try {
      return PositiveB.valueOf(value.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException | NullPointerException ignored) {
      return DEFAULT.positiveB();
    }
  }
}
