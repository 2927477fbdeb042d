/*
 * Holds the editable settings of a fixture connection together with a resolved length and error.
 * Every setter that really changes a value calls invalidate, which resets the length to zero. When
 * touchModel is set, invalidate also records an error and marks the connection as needing
 * resolution until resolved supplies a length. explicitProfile and derivedCone shut each other
 * out: turning one on turns the other off. configurationKey covers only the settings, while
 * stateKey adds the resolved result, so two connections can be compared with list equality.
 */
package com.lanririx.cnc.ui;

import java.util.List;

/** Fixture connection geometry, optionally resolved against the positioned model. */
public final class FixtureConnection {
    private boolean touchModel;
    private double endRadiusMm = 1.0;
    private double penetrationMm = 1.0;
    private double lengthMm;
    /** Fixed cone/cylinder profile; exclusive with the derived cone. */
    private boolean explicitProfile;
    private boolean derivedCone;
    private double coneLengthMm;
    private double cylinderLengthMm;
    private String error;
    /** True while the length still has to be resolved against the model. */
    private boolean needsResolution;

    public FixtureConnection() {
    }

    /**
     * Copies the resolved length, error and resolution flag too, so a copy keeps its resolution
     * state.
     */
    public FixtureConnection(FixtureConnection source) {
        touchModel = source.touchModel;
        endRadiusMm = source.endRadiusMm;
        penetrationMm = source.penetrationMm;
        explicitProfile = source.explicitProfile;
        derivedCone = source.derivedCone;
        coneLengthMm = source.coneLengthMm;
        cylinderLengthMm = source.cylinderLengthMm;
        lengthMm = source.lengthMm;
        error = source.error;
        needsResolution = source.needsResolution;
    }

    public boolean isTouchModel() {
        return touchModel;
    }

    public void setTouchModel(boolean value) {
        if (touchModel != value) {
            touchModel = value;
            invalidate();
        }
    }

    public double getEndRadiusMm() {
        return endRadiusMm;
    }

    public void setEndRadiusMm(double value) {
        // Double.compare treats NaN as equal to NaN, so setting NaN again does not invalidate,
        // while 0.0 and -0.0 count as different.
        if (Double.compare(endRadiusMm, value) != 0) {
            endRadiusMm = value;
            invalidate();
        }
    }

    public double getPenetrationMm() {
        return penetrationMm;
    }

    public void setPenetrationMm(double value) {
        if (Double.compare(penetrationMm, value) != 0) {
            penetrationMm = value;
            invalidate();
        }
    }

    public boolean isExplicitProfile() {
        return explicitProfile;
    }

    public void setExplicitProfile(boolean value) {
        if (explicitProfile != value) {
            explicitProfile = value;
            if (value) {
                derivedCone = false;
            }
            invalidate();
        }
    }

    public boolean isDerivedCone() {
        return derivedCone;
    }

    public void setDerivedCone(boolean value) {
        if (derivedCone != value) {
            derivedCone = value;
            if (value) {
                explicitProfile = false;
            }
            invalidate();
        }
    }

    public boolean isFixedProfile() {
        return explicitProfile && !derivedCone;
    }

    public double getNeckLengthMm() {
        return cylinderLengthMm;
    }

    /**
     * With a resolved length of 10, a cylinder of 3 and penetration 1, the cone is 6. A negative
     * result is clamped to 0, and the value is always 0 unless the cone is derived.
     */
    public double resolvedConeLengthMm() {
        return derivedCone ? Math.max(0.0, lengthMm - cylinderLengthMm - penetrationMm) : 0.0;
    }

    public double getConeLengthMm() {
        return coneLengthMm;
    }

    public void setConeLengthMm(double value) {
        if (Double.compare(coneLengthMm, value) != 0) {
            coneLengthMm = value;
            invalidate();
        }
    }

    public double getCylinderLengthMm() {
        return cylinderLengthMm;
    }

    public void setCylinderLengthMm(double value) {
        if (Double.compare(cylinderLengthMm, value) != 0) {
            cylinderLengthMm = value;
            invalidate();
        }
    }

    /**
     * With a cone of 4, a cylinder of 2 and penetration 1 this gives 7. With no cylinder,
     * penetration is left out and the result is 4.
     */
    public double profileLengthMm() {
        if (derivedCone) {
            return lengthMm;
        }
        return coneLengthMm + cylinderLengthMm + (cylinderLengthMm > 0.0 ? penetrationMm : 0.0);
    }

    public double getLengthMm() {
        return lengthMm;
    }

    public String getError() {
        return error;
    }

    void invalidate() {
        // resolved clears needsResolution, so the flag has to be set after it.
        resolved(0.0, touchModel ? "Connection geometry must be resolved against the positioned model." : null);
        needsResolution = touchModel;
    }

    boolean needsResolution() {
        return needsResolution;
    }

    void resolved(double length, String problem) {
        lengthMm = length;
        error = problem;
        needsResolution = false;
    }

    /**
     * Without touchModel, the length goes to 0 with no error. Otherwise the stored settings and
     * the given length are checked; for a derived cone with a cylinder of 3 and penetration 1, the
     * length must be at least 4 minus a 1e-9 tolerance. Invalid input throws and leaves the state
     * unchanged.
     */
    public void restoreResolvedLength(double length) {
        if (!touchModel) {
            resolved(0.0, null);
            return;
        }
        if (derivedCone && (!Double.isFinite(cylinderLengthMm) || cylinderLengthMm < 0.0
                || length < cylinderLengthMm + penetrationMm - 1.0e-9)) {
            throw new IllegalArgumentException("Invalid frozen adaptive fixture profile");
        }
        if (explicitProfile && (!Double.isFinite(coneLengthMm) || coneLengthMm < 0.0
                || !Double.isFinite(cylinderLengthMm) || cylinderLengthMm < 0.0)) {
            throw new IllegalArgumentException("Invalid frozen fixture profile");
        }
        if (!Double.isFinite(length) || length < 0.0 || !Double.isFinite(endRadiusMm) || endRadiusMm <= 0.0
                || !Double.isFinite(penetrationMm) || penetrationMm < 0.0) {
            throw new IllegalArgumentException("Invalid frozen fixture connection");
        }
        resolved(length, null);
    }

    public List<Object> configurationKey() {
        return List.of(touchModel, endRadiusMm, penetrationMm, explicitProfile, coneLengthMm, cylinderLengthMm,
                derivedCone);
    }

    public List<Object> stateKey() {
        // A null error becomes an empty string because List.of rejects null elements.
        return List.of(configurationKey(), lengthMm, error == null ? "" : error);
    }
}
