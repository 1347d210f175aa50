/*
 * Shapes one controller axis for normal and sport mode with a dead zone, an exponential curve, an
 * output rate and an optional sign flip, which applyCurve applies in that order. Each setter marks
 * the object changed, and the flag stays set until clearChanged. Equality, hashing and ordering
 * look only at the axis, so two instances for the same axis with a different index or different
 * settings compare equal.
 */
package com.aldero.tellofpv.controller;

import com.aldero.tellofpv.util.LabeledAction;
import com.aldero.vgps.R;

import java.util.Objects;

/** Sensitivity configuration for a single controller axis. */
public class AxisSensitivity implements Comparable {
  private Axis axis;
  private int index;
  private int expo = 50;
  /**
   * Expo 50 gives factor 1.5 and scale e^-1.5. The scale cancels the curve at full stick, so input
   * 1 still maps to 1.
   */
  private double expoFactor = expo * 3.0f / 100.0f;
  private double expoScale = 1.0 / Math.exp(expoFactor);
  /**
   * Sport mode's expo; it feeds the same curve formula.
   */
  private int sportExpo = 50;
  private double sportExpoFactor = sportExpo * 3.0f / 100.0f;
  private double sportExpoScale = 1.0 / Math.exp(sportExpoFactor);
  private boolean changed;
  private boolean inverted = false;
  /**
   * Dead zone in percent of full travel; 0 or less turns it off.
   */
  private int normalLimit = 10;
  private int sportLimit = 10;
  private int normalRate = 100; // by default, no limit
  private int sportRate = 100; // by default, no limit

  public AxisSensitivity(Axis a, int i) {
    this.axis = a;
    this.index = i;
  }

  /**
   * Only the normal-mode expo (35) and dead zone (20) differ from the defaults; sport mode keeps
   * 50 and 10.
   */
  public static AxisSensitivity createRollDefault() {
    AxisSensitivity ans = new AxisSensitivity(Axis.ROLL, 0);
    ans.setExpo(false, 35);
    ans.setLimit(false, 20);
    return ans;
  }

  /** Applies the dead zone, the exponential curve, the rate and the inversion to a value. */
  public float applyCurve(float value, boolean sportMode) {
    final float aLimit = sportMode ? sportLimit : normalLimit;
    if (aLimit > 0) {
      final float limit = aLimit / 100.0f;
      if (value > 0) {
        if (value < limit) {
          value = 0;
        } else {
          // The rest of the travel is stretched back to 0..1: with limit 0.1, input 0.55 becomes
          // 0.45 / 0.9 = 0.5.
          value = (value - limit) / (1.0f - limit);
        }
      } else {
        // The negative side mirrors it: -0.55 becomes -0.5, and anything between -limit and 0,
        // zero included, becomes 0.
        if (!(value > -limit)) {
          value = (value + limit) / (1.0f - limit);
        } else {
          value = 0;
        }
      }
    }
    // Multiplying by the exponent of the magnitude keeps the sign; with expo 50, input 0.5 gives
    // 0.5 × e^0.75 × e^-1.5 ≈ 0.24.
    final double functioned =
        sportMode
            ? (value * Math.exp(Math.abs(sportExpoFactor * value))) * sportExpoScale
            : (value * Math.exp(Math.abs(expoFactor * value))) * expoScale;
    final int effectiveRate = sportMode ? sportRate : normalRate;
    // The rate in percent scales the result, so 80 gives 0.8 times, and inversion flips the sign
    // last.
    return ((float) functioned) * effectiveRate / 100f * (inverted ? -1 : 1);
  }

  public int compareAxis(AxisSensitivity o) {
    return getAxis().compareTo(o.getAxis());
  }

  public int getRate(boolean sportMode) {
    return sportMode ? sportRate : normalRate;
  }

  /** Sets the axis' index. */
  public void setIndex(int i) {
    this.index = i;
    markChanged();
  }

  /**
   * Sets the axis' output rate in percent.
   *
   * @param sportMode true to set the sport mode's rate, false for the normal mode's rate.
   * @param rate rate in percent
   */
  public void setRate(boolean sportMode, int rate) {
    if (sportMode) {
      sportRate = rate;
    } else {
      normalRate = rate;
    }
    markChanged();
  }

  public void setInverted(boolean value) {
    inverted = value;
    markChanged();
  }

  public void setExpo(boolean sportMode, int expo) {
    if (sportMode) {
      this.sportExpo = expo;
      // Factor and scale are derived from the expo and must be recomputed with it, because
      // applyCurve reads only them.
      sportExpoFactor = sportExpo * 3.0f / 100.0f;
      sportExpoScale = 1.0 / Math.exp(sportExpoFactor);
    } else {
      this.expo = expo;
      expoFactor = expo * 3.0f / 100.0f;
      expoScale = 1.0 / Math.exp(expoFactor);
    }
    markChanged();
  }

  public boolean isChanged() {
    return changed;
  }

  public int getExpo(boolean sportMode) {
    return sportMode ? sportExpo : expo;
  }

  public void markChanged() {
    changed = true;
  }

  public void setLimit(boolean sportMode, int limit) {
    if (sportMode) {
      this.sportLimit = limit;
    } else {
      this.normalLimit = limit;
    }
    markChanged();
  }

  @Override
  public int compareTo(Object o) {
    // Any object that is not an AxisSensitivity throws ClassCastException.
    return compareAxis((AxisSensitivity) o);
  }

  public int getLimit(boolean sportMode) {
    return sportMode ? sportLimit : normalLimit;
  }

  public void clearChanged() {
    changed = false;
  }

  public boolean isInverted() {
    return inverted;
  }

  public enum Axis implements LabeledAction {
    YAW(R.string.droneaxis_YAW, 1),

    THROTTLE(R.string.droneaxis_THROTTLE, 2),

    ROLL(R.string.droneaxis_ROLL, 4),

    PITCH(R.string.droneaxis_PITCH, 8);
    int labelResource;
    private final int bit;

    Axis(final int nameResource, final int bitMask) {
      this.labelResource = nameResource;
      bit = bitMask;
    }

    @Override
    public int getLabelResId() {
      return labelResource;
    }
  }

  public int getIndex() {
    return index;
  }

  public Axis getAxis() {
    return axis;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AxisSensitivity that = (AxisSensitivity) o;
    return axis == that.axis;
  }

  @Override
  public int hashCode() {
    return Objects.hash(axis);
  }

  public boolean isVerticalOrThrottle() {
    return axis == Axis.PITCH || axis == Axis.THROTTLE;
  }
}
