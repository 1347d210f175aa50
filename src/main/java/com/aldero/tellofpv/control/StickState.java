/*
 * Holds one set of stick inputs (throttle, yaw, roll and pitch) plus mode flags. Each axis is kept
 * as a raw stick position clamped to [-1, 1] and as a processed value clamped to the axis scale.
 * Setters return whether the processed value changed, and getters apply the flags in order:
 * disabled gives 0, then slow halves, then boost doubles. Raw values drive the dead-zone checks
 * and the stop gesture, while processed values drive the getters, isCentered and rotate. copyFrom
 * and rotate build derived states that link back to their source through parent.
 */
package com.aldero.tellofpv.control;

import com.aldero.tellofpv.controller.AxisSensitivity;
import com.aldero.tellofpv.util.Util;

public class StickState {
    /**
     * A raw magnitude above 0.3 counts as input; the value is shared by every instance.
     */
    private static float deadZone = 0.3f;
    private boolean boosted = false;
    private boolean slow = false;
    /**
     * Processed values; each matching scale bounds both the setter and the boosted getter.
     */
    private float throttle;
    private float throttleScale = 1.0f;
    private float yaw;
    private float yawScale = 1.0f;
    private float roll;
    private float rollScale = 1.0f;
    private float pitch;
    private float pitchScale = 1.0f;
    private boolean held;
    private boolean disabled;
    private boolean switchOn;
    /**
     * Raw stick positions, read only by the input checks and the stop gesture.
     */
    private float rawThrottle;
    private float rawYaw;
    private float rawRoll;
    private float rawPitch;
    /**
     * Source state, set by copyFrom.
     */
    private StickState parent;
    private String label;

    public StickState(Object owner) {
        // Label for toString; owner must not be null.
        label = owner.getClass().getSimpleName();
    }

    /**
     * Stores raw clamped to [-1, 1] and scaled clamped to the scale, and returns true only when
     * the processed value changes. With scale 1, an input of 1.4 stores 1.0, and a following 1.2
     * also gives 1.0, so that call returns false.
     */
    private boolean updateThrottle(float raw, float scaled) {
        rawThrottle = clamp(raw);
        scaled = clamp(scaled, throttleScale);
        if (throttle != scaled) {
            throttle = scaled;
            return true;
        }
        return false;
    }

    private boolean updateYaw(float raw, float scaled) {
        rawYaw = clamp(raw);
        scaled = clamp(scaled, yawScale);
        if (yaw != scaled) {
            yaw = scaled;
            return true;
        }
        return false;
    }

    private boolean updateRoll(float raw, float scaled) {
        rawRoll = clamp(raw);
        scaled = clamp(scaled, rollScale);
        if (roll != scaled) {
            roll = scaled;
            return true;
        }
        return false;
    }

    private boolean updatePitch(float raw, float scaled) {
        rawPitch = clamp(raw);
        scaled = clamp(scaled, pitchScale);
        if (pitch != scaled) {
            pitch = scaled;
            return true;
        }
        return false;
    }

    /**
     * Symmetric clamp that needs m >= 0, which setYawScale keeps by taking the absolute value.
     */
    private float clamp(float v, float m) {
        if (v > m) return m;
        if (v < -m) return -m;
        return v;
    }

    /**
     * Copies the values and flags and records r as parent; held, the scales and the label keep
     * this state's own values.
     */
    public void copyFrom(StickState r) {
        this.pitch = r.pitch;
        this.roll = r.roll;
        this.yaw = r.yaw;
        this.throttle = r.throttle;
        this.rawPitch = r.rawPitch;
        this.rawRoll = r.rawRoll;
        this.rawYaw = r.rawYaw;
        this.rawThrottle = r.rawThrottle;
        this.disabled = r.disabled;
        boosted=r.boosted;
        slow=r.slow;
        switchOn=r.switchOn;
        this.parent=r;
    }

    /**
     * A disabled state counts as active, just like a held one.
     */
    public boolean isActive() {
        return disabled || held;
    }

    public boolean setThrottle(float f) {
        return updateThrottle(f, f);
    }

    public boolean setHeld(boolean f) {
        if (held != f) {
            held = f;
            return true;
        }
        return false;
    }

    /**
     * Disabled wins over slow, and slow over boost: throttle 0.7 reads 0.35 when slow and min(1.4,
     * 1) = 1.0 when boosted. The other getters follow the same order.
     */
    public float getThrottle() {
        if (disabled) {
            return 0;
        }
        if (slow) {
            return throttle / 2.0f;
        }
        if (boosted) {
            return clamp(2.0f * throttle, throttleScale);
        }
        return throttle;
    }

    public boolean setYaw(float f) {
        return updateYaw(f, f);
    }

    public float getYaw() {
        if (disabled) {
            return 0;
        }
        if (slow) {
            return yaw / 2.0f;
        }
        if (boosted) {
            return clamp(2.0f * yaw, yawScale);
        }
        return yaw;
    }

    public boolean setRoll(float f) {
        return updateRoll(f, f);
    }

    public float getRoll() {
        if (disabled) {
            return 0;
        }
        if (slow) {
            return roll / 2.0f;
        }
        if (boosted) {
            return clamp(2.0f * roll, rollScale);
        }
        return roll;
    }

    public boolean setPitch(float f) {
        return updatePitch(f, f);
    }

    public float getPitch() {
        if (disabled) {
            return 0;
        }
        if (slow) {
            return pitch / 2.0f;
        }
        if (boosted) {
            return clamp(2.0f * pitch, pitchScale);
        }
        return pitch;
    }

    float clamp(float v) {
        return clamp(v, 1.0f);
    }

    public void setYawScale(float yawScale) {
        this.yawScale = Math.abs(yawScale);
    }

    /**
     * Judged on the raw position, so a curve that flattens small moves does not hide input.
     */
    public boolean hasRollInput(){
        return Math.abs(rawRoll) > deadZone;
    }
    /**
     * Returns a copy whose pitch and roll vector is turned by deg degrees, with the angle running
     * from pitch toward roll: pitch 1, roll 0 turned 90 gives roll 1 and pitch about 0. Setting
     * pitch and roll on the copy also sets its raw values, so its input checks see the rotated
     * stick.
     */
    public StickState rotate(float deg){
        StickState ret=new StickState(this);
        ret.copyFrom(this);
        // A disabled source gives a held copy.
        ret.setHeld(isActive());
        // The vector is built from the stored values; the copy keeps the disabled, slow and boost
        // flags, so its getters apply them once.
        float r=roll;
        float p=pitch;
        float theta=(float)Math.toDegrees(Math.atan2(r,p));
        // The length is the larger component, not the Euclidean one. Roll 0.5, pitch 0.5 is 0.5
        // long at 45 degrees, and turning it 45 more gives pitch 0, roll 0.5.
        float magnitude=Math.max(Math.abs(r),Math.abs(p));
        theta=theta+deg;
        float newpitch=(float) Math.cos(Math.toRadians(theta));
        float newroll=(float) Math.sin(Math.toRadians(theta));
        ret.setPitch(newpitch*magnitude);
        ret.setRoll(newroll*magnitude);
        return ret;
    }

    public boolean hasPitchInput() {
        return Math.abs(rawPitch) > deadZone;
    }

    public boolean hasYawInput() {
        return Math.abs(rawYaw) > deadZone;
    }

    public boolean hasThrottleInput() {
        return Math.abs(rawThrottle) > deadZone;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * A disabled state reads zero on every axis, so the drone hovers.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isHeld() {
        return held;
    }

    /**
     * The speed mode switch.
     */
    public boolean isSwitchOn() {
        return switchOn;
    }

    public void setSwitchOn(boolean switchOn) {
        this.switchOn = switchOn;
    }

    public void setSlow(boolean slow) {
        this.slow = slow;
    }

    public void setBoosted(boolean boosted) {
        this.boosted = boosted;
    }

    /**
     * Sets one axis from a controller: raw is the stick position, value the result of its curve.
     */
    public boolean setAxis(AxisSensitivity.Axis axis, float raw, float value) {
        // Any axis other than these four is ignored and returns false.
        switch (axis) {
            case YAW:
                return updateYaw(raw, value);
            case THROTTLE:
                return updateThrottle(raw, value);
            case ROLL:
                return updateRoll(raw, value);
            case PITCH:
                return updatePitch(raw, value);
        }
        return false;
    }

    /**
     * Zeroes the values only; flags, scales and held stay as they are.
     */
    public void reset() {
        throttle = 0;
        rawThrottle = 0;
        rawYaw = 0;
        yaw = 0;
        rawPitch = 0;
        pitch = 0;
        roll = 0;
        rawRoll = 0;
    }

    public StickState getParent() {
        return parent;
    }

    /**
     * True when all four raw positions are past 0.65 in these directions. Because it reads raw
     * values, disabled, slow and boost have no effect.
     */
    public boolean isStopGesture() {
        return rawYaw > 0.65f && rawThrottle < -0.65f && rawRoll < -0.65f && rawPitch < -0.65f;
    }

    /**
     * Reads the stored values and ignores the flags, so a disabled state with a deflected stick is
     * not centered.
     */
    public boolean isCentered() {
        return throttle == 0 && yaw == 0 && roll == 0 && pitch == 0;
    }

    @Override
    public String toString() {
        // Effective values as truncated percentages, so 0.755 shows 75; S is held and P is
        // disabled.
        return Util.formatOrDefault(label + ": \n" +
                        "T: %d%% Y: %d%% P: %d%% R: %d%%  S: %d P: %d",
                (int) (100f * getThrottle()),
                (int) (100f * getYaw()),
                (int) (100f * getPitch()),
                (int) (100f * getRoll()),
                held ? 1 : 0,
                disabled ? 1 : 0
        );
    }
}
