/*
 * Binds a controller value to a TelloAction, with a flag for long press. valueSet records whether
 * a value has been assigned: setValue and markValueSet set it, and clearValueSet resets it.
 * Equality, hashing and ordering use only the action.
 */
package com.aldero.tellofpv.controller;

import com.aldero.tellofpv.control.TelloAction;

import java.util.Objects;

/** Maps a controller value to a Tello action. * */
public class FlightMode implements Comparable {
  private boolean valueSet = false;
  private int value;
  private TelloAction mode;
  private boolean longPress;

  /**
   * The constructor stores a value but leaves valueSet false; only setValue or markValueSet set
   * it.
   */
  FlightMode(final int value, final TelloAction mode, final boolean longPress) {
    this.value = value;
    this.mode = mode;
    this.longPress = longPress;
  }

  public int compareMode(FlightMode other) {
    return getMode().compareTo(other.getMode());
  }

  public void setValue(final int value) {
    this.value = value;
    valueSet = true;
  }

  public void setLongPress(boolean longPress) {
    this.longPress = longPress;
  }

  public boolean isLongPress() {
    return longPress;
  }

  public boolean isValueSet() {
    return valueSet;
  }

  public void markValueSet() {
    this.valueSet = true;
  }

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
