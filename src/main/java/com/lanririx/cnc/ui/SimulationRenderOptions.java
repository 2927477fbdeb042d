/*
 * Holds mutable viewer toggles for the simulation display (solid faces, lighting and a color
 * scale), each with a plain getter and setter.
 */
package com.lanririx.cnc.ui;

public class SimulationRenderOptions {
  private boolean solidFacesEnabled;
  private boolean lightingEnabled;
  private boolean colorScaleEnabled;

  /**
   * By default solid faces and lighting are on and the color scale is off.
   */
  public SimulationRenderOptions() {
    solidFacesEnabled = true;
    lightingEnabled = true;
    colorScaleEnabled = false;
  }

  public boolean isSolidFacesEnabled() {
    return solidFacesEnabled;
  }

  public void setSolidFacesEnabled(boolean solidFacesEnabled) {
    this.solidFacesEnabled = solidFacesEnabled;
  }

  public boolean isLightingEnabled() {
    return lightingEnabled;
  }

  public void setLightingEnabled(boolean lightingEnabled) {
    this.lightingEnabled = lightingEnabled;
  }

  public boolean isColorScaleEnabled() {
    return colorScaleEnabled;
  }

  public void setColorScaleEnabled(boolean colorScaleEnabled) {
    this.colorScaleEnabled = colorScaleEnabled;
  }
}
