/*
 * Holds the angle and the three height maps for the rotary index being machined. beginAngle sets
 * all four together and rejects any null map, and clear resets to no angle; the rest updater reads
 * the base write and current maps to find removed material.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.geom.HeightMap;

/**
 * Shared state for indexed (rotary) height maps.
 */
public class IndexedHeightMapState {
    /**
     * NaN means no angle is active.
     */
    private double angleDeg = Double.NaN;
    private HeightMap baseReadMap;
    private HeightMap baseWriteMap;
    private HeightMap currentWriteMap;

    public double getAngleDeg() {
        return angleDeg;
    }

    /**
     * Returns the base read map; the base write map is held separately.
     */
    public HeightMap getBaseMap() {
        return baseReadMap;
    }

    public HeightMap getCurrentMap() {
        return currentWriteMap;
    }

    public HeightMap getBaseWriteMap() {
        return baseWriteMap;
    }

    public boolean hasMaps() {
        return baseReadMap != null && baseWriteMap != null && currentWriteMap != null;
    }

    public boolean isActiveForAngle(double angle) {
        // Angles match within 1e-6; with no maps, the result is false for every angle.
        return hasMaps() && Math.abs(angleDeg - angle) < 1e-6;
    }

    public void beginAngle(double angle, HeightMap baseMap, HeightMap baseWriteMap, HeightMap currentMap) {
        if (baseMap == null || baseWriteMap == null || currentMap == null) {
            throw new IllegalArgumentException("baseReadMap, baseWriteMap, and currentWriteMap must not be null");
        }
        this.angleDeg = angle;
        this.baseReadMap = baseMap;
        this.baseWriteMap = baseWriteMap;
        this.currentWriteMap = currentMap;
    }

    public void clear() {
        this.angleDeg = Double.NaN;
        this.baseReadMap = null;
        this.baseWriteMap = null;
        this.currentWriteMap = null;
    }
}
