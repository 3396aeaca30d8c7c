/*
 * Holds two route preferences, elevator use and stair use, set together by the one constructor and
 * changeable later through setters.
 */
package com.fenterio.vmms.wayfinding.model;

/**
 * A small class to mark preferences for a wayfinding route calculation.
 * 
 */
public class WayfindingOptions {
  /**
   * These initial values are always replaced by the constructor's arguments, so they never show.
   */
  private boolean elevatorsEnabled = true;
  private boolean stairsEnabled = false;

  public WayfindingOptions(boolean elevatorsEnabled, boolean stairsEnabled) {
    this.elevatorsEnabled = elevatorsEnabled;
    this.stairsEnabled = stairsEnabled;
  }

  public boolean elevatorsEnabled() {
    return elevatorsEnabled;
  }

  public void setElevatorsEnabled(boolean elevatorsEnabled) {
    this.elevatorsEnabled = elevatorsEnabled;
  }

  public boolean stairsEnabled() {
    return stairsEnabled;
  }

  public void setStairsEnabled(boolean stairsEnabled) {
    this.stairsEnabled = stairsEnabled;
  }
}
