package com.aldero.tellofpv.controller;

import com.aldero.tellofpv.control.TelloAction;

import java.util.Objects;

/** Maps a controller value to a Tello action. * */
public class FlightMode implements Comparable {
  /**
   * Tracks whether a value was set explicitly; the constructor's value does not count.
   */
  private boolean valueSet = false;
  private int value;
  private TelloAction mode;
  private boolean enabled;

  /**
   * The value passed here leaves valueSet false.
   */
  FlightMode(final int value, final TelloAction mode, final boolean enabled) {
    this.value = value;
    this.mode = mode;
    this.enabled = enabled;
  }

  public int compareMode(FlightMode other) {
    return getMode().compareTo(other.getMode());
  }

  public void setValue(final int value) {
    this.value = value;
    valueSet = true;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isValueSet() {
    return valueSet;
  }

  public void markValueSet() {
    this.valueSet = true;
  }

  /**
   * Order follows the TelloAction enum. Throws ClassCastException for other types.
   */
  @Override
  public int compareTo(final Object o) {
    return compareMode((FlightMode) o);
  }

  public void clearValueSet() {
    this.valueSet = false;
  }

  public TelloAction getMode() {
    return mode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FlightMode that = (FlightMode) o;
    return mode == that.mode;
  }

  public int getValue() {
    return value;
  }

  @Override
  public int hashCode() {
    return Objects.hash(mode);
  }
}
