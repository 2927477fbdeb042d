/*
 * Mutable options for mapping an STL into display space, read by StlAlignmentUtil and
 * StlGeometryCache. The setters clean their input, so readers never see a null permutation, a
 * non-positive scale or a non-finite translation. The flags are stored as given. Copies come from
 * the copy constructor or from copy().
 */
package com.lanririx.cnc.ui;

public class StlTransformSettings {
    private AxisPermutationPreset axisPermutation = AxisPermutationPreset.IDENTITY;
    private double uniformScale = 1.0;
    private boolean flipY = false;
    private boolean alignTail = false;
    private boolean alignAxis = false;
    private double translateY = 0.0;
    private double translateX = 0.0;
    private double translateZ = 0.0;

    public StlTransformSettings() {
    }

    /**
     * A null source leaves every field at its default.
     */
    public StlTransformSettings(StlTransformSettings other) {
        if (other == null) {
            return;
        }
        this.axisPermutation = other.axisPermutation;
        this.uniformScale = other.uniformScale;
        this.flipY = other.flipY;
        this.alignTail = other.alignTail;
        this.alignAxis = other.alignAxis;
        this.translateY = other.translateY;
        this.translateX = other.translateX;
        this.translateZ = other.translateZ;
    }

    public AxisPermutationPreset getAxisPermutation() {
        return axisPermutation;
    }

    public void setAxisPermutation(AxisPermutationPreset axisPermutation) {
        this.axisPermutation = axisPermutation == null ? AxisPermutationPreset.IDENTITY : axisPermutation;
    }

    public double getUniformScale() {
        return uniformScale;
    }

    public void setUniformScale(double uniformScale) {
        // Zero, negative values and NaN fall back to 1.0, since NaN > 0 is false. Positive
        // infinity passes the check.
        this.uniformScale = uniformScale > 0 ? uniformScale : 1.0;
    }

    public boolean isFlipY() {
        return flipY;
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }

    /**
     * StlAlignmentUtil.computeTailOffsetY returns 0 unless this flag is set.
     */
    public boolean isAlignTail() {
        return alignTail;
    }

    public void setAlignTail(boolean alignTail) {
        this.alignTail = alignTail;
    }

    public boolean isAlignAxis() {
        return alignAxis;
    }

    public void setAlignAxis(boolean alignAxis) {
        this.alignAxis = alignAxis;
    }

    public double getTranslateY() {
        return translateY;
    }

    public void setTranslateY(double translateY) {
        // NaN and infinities become 0.0, so a bad entry cannot make every transformed point
        // non-finite.
        this.translateY = Double.isFinite(translateY) ? translateY : 0.0;
    }

    public double getTranslateX() {
        return translateX;
    }

    public void setTranslateX(double translateX) {
        this.translateX = Double.isFinite(translateX) ? translateX : 0.0;
    }

    public double getTranslateZ() {
        return translateZ;
    }

    public void setTranslateZ(double translateZ) {
        this.translateZ = Double.isFinite(translateZ) ? translateZ : 0.0;
    }

    public StlTransformSettings copy() {
        return new StlTransformSettings(this);
    }
}
