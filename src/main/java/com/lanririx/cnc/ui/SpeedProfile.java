/*
 * Holds feeds for the move kinds of one toolpath and validates every value through requireSpeed,
 * so a stored speed is always finite and positive. resolve builds a profile from a strategy slot's
 * parameter overrides, falling back to application defaults. cuttingFeedFor picks the cutting feed
 * for each move from the destination's feed class.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ToolPosition;

/** Feed rates for cutting, lifting, safe and air-cut moves. */
public class SpeedProfile {
  private double cuttingSpeed;
  private double liftUpSpeed;
  private double liftDownSpeed;
  private double safeMoveSpeed;
  /** Air-cut feed; used for feed class 1 moves when it is faster than the cutting speed. */
  private double airCutSpeed = 1200.0;

  public SpeedProfile() {
    this(600.0, 2400.0, 600.0, 2400.0);
  }

  /**
   * The air-cut speed is not a parameter here and keeps its initial 1200 unless set afterwards.
   */
  public SpeedProfile(double cuttingSpeed, double liftUpSpeed, double liftDownSpeed,
      double safeMoveSpeed) {
    setCuttingSpeed(cuttingSpeed);
    setLiftUpSpeed(liftUpSpeed);
    setLiftDownSpeed(liftDownSpeed);
    setSafeMoveSpeed(safeMoveSpeed);
  }

  /**
   * Fields are copied without revalidation, since each value already passed requireSpeed or is the
   * valid initial air-cut speed.
   */
  public SpeedProfile(SpeedProfile source) {
    if (source == null) {
      throw new IllegalArgumentException("Speed profile is required");
    }
    cuttingSpeed = source.cuttingSpeed;
    liftUpSpeed = source.liftUpSpeed;
    liftDownSpeed = source.liftDownSpeed;
    safeMoveSpeed = source.safeMoveSpeed;
    airCutSpeed = source.airCutSpeed;
  }

  public double getCuttingSpeed() {
    return cuttingSpeed;
  }

  public void setCuttingSpeed(double cuttingSpeed) {
    this.cuttingSpeed = requireSpeed(cuttingSpeed);
  }

  public double getLiftUpSpeed() {
    return liftUpSpeed;
  }

  public void setLiftUpSpeed(double liftUpSpeed) {
    this.liftUpSpeed = requireSpeed(liftUpSpeed);
  }

  public double getLiftDownSpeed() {
    return liftDownSpeed;
  }

  public void setLiftDownSpeed(double liftDownSpeed) {
    this.liftDownSpeed = requireSpeed(liftDownSpeed);
  }

  public double getSafeMoveSpeed() {
    return safeMoveSpeed;
  }

  public void setSafeMoveSpeed(double safeMoveSpeed) {
    this.safeMoveSpeed = requireSpeed(safeMoveSpeed);
  }

  public double getAirCutSpeed() {
    return airCutSpeed;
  }

  public void setAirCutSpeed(double airCutSpeed) {
    this.airCutSpeed = requireSpeed(airCutSpeed);
  }

  /** Returns the cutting feed for a move ending at the given position, by its feed class. */
  public double cuttingFeedFor(ToolPosition destination) {
    // Feed class 1 uses the faster of the cutting and air-cut speeds. Class 2 scales the cutting
    // speed by the loaded ratio, so 600 with ratio 0.5 gives 300, and a ratio of 0, a negative
    // ratio, one above 1 or NaN throws. Every other class uses the cutting speed.
    return switch (destination.feedClass) {
      case 1 -> Math.max(cuttingSpeed, airCutSpeed);
      case 2 -> {
        double ratio = destination.loadedFeedRatio;
        if (ratio > 0 && ratio <= 1.0) {
          yield cuttingSpeed * ratio;
        }
        throw new IllegalArgumentException("Loaded feed ratio must be within (0, 1]");
      }
      default -> cuttingSpeed;
    };
  }

  public static SpeedProfile resolve(StrategySlotConfig config, AppSettings defaults) {
    // Null defaults fall back to a fresh AppSettings, and a null config uses those defaults for
    // every speed. The air-cut fallback comes from the strategy type, not from the application
    // settings.
    AppSettings fallback = defaults == null ? new AppSettings() : defaults;
    SpeedProfile resolved = new SpeedProfile(
        resolveSpeed(config, "cuttingSpeed", fallback.getCuttingSpeed()),
        resolveSpeed(config, "liftUpSpeed", fallback.getLiftUpSpeed()),
        resolveSpeed(config, "liftDownSpeed", fallback.getLiftDownSpeed()),
        resolveSpeed(config, "safeMoveSpeed", fallback.getSafeMoveSpeed()));
    resolved.setAirCutSpeed(resolveSpeed(config, "airCutSpeed",
        AppSettings.defaultAirCutSpeed(config == null ? null : config.getStrategyType())));
    return resolved;
  }

  private static double resolveSpeed(StrategySlotConfig config, String key,
      double fallback) {
    Double parameter = config == null ? null : config.getParameters().get(key);
    // Overrides are validated too, so a zero or non-finite slot parameter throws instead of
    // falling back to the default.
    return requireSpeed(parameter == null ? fallback : parameter);
  }

  private static double requireSpeed(double value) {
    // Double.isFinite rejects NaN and both infinities before the sign test, which on its own would
    // let positive infinity through.
    if (!Double.isFinite(value) || value <= 0) {
      throw new IllegalArgumentException("Movement speeds must be finite and greater than zero");
    }
    return value;
  }

  public SpeedProfile copy() {
    return new SpeedProfile(this);
  }
}
