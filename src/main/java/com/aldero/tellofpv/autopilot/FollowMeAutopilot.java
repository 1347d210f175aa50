package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

public class FollowMeAutopilot extends PoiAutopilot {

    private float smoothedRate;  // Smoothed speed for smooth motion
    private float targetRate;     // Target speed to maintain constant distance

    /**
     * Controls drone pitch speed to maintain target distance from followed object.
     * Uses exponential moving average to smooth speed transitions.
     * Speed is limited by the base class.
     */
    private void scaleSpeed(double target) {
        // A 0.2 m dead band stops hovering drift from making the drone chase noise; at 5 m with a
        // 3 m target, error 2 m gives pitch 0.6 before the limit.
        if (Math.abs(target - getDistance()) > 0.2) {
            // Proportional controller: error * 0.3
            targetRate = limitSpeed((float) ((getDistance() - target) * 0.3));
        } else {
            targetRate = 0; // Within tolerance, hover
        }
        // Smooth transitions: 50% approach per frame
        smoothedRate += 0.5F * (targetRate - smoothedRate);
        stick().setPitch(smoothedRate);
    }

    @Override
    public AutopilotParam[] getParams() {
        return null;
    }

    @Override
    public void handleInput(StickState stick) {
        // Yaw, pitch or roll input interrupts follow-me mode
        if (stick.hasYawInput() || stick.hasPitchInput() || stick.hasRollInput()) {
            // Throttle is not checked here, so the user can change height without ending
            // follow-me.
            stop(R.string.ap_user_input);
        }
        // Throttle input adjusts the held altitude
        applyInput(stick);
        // Sticks are released after every input, even throttle, so the autopilot keeps control of
        // pitch and yaw.
        stick().setHeld(false);  // Release sticks during autonomous flight
    }

    @Override
    public String getDescription() {
        return Util.formatResource(R.string.ap_followme_run,
                Util.formatDistance(getDistance()));
    }

    @Override
    public int getNameResId() {
        return R.string.ap_name_follow;
    }

    @Override
    public boolean isContinuous() {
        return false;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + getStatusText();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    protected boolean runStep() {
        // Yaw runs before pitch so the distance is held along the current bearing to the phone.
        faceTarget();  // Rotate drone to face target
        syncAltitude(); // Maintain altitude
        scaleSpeed(getTargetDistance()); // Adjust forward speed to maintain distance
        // Returning false keeps runStep() called each frame; only stop() ends follow-me.
        return false;   // Never auto-completes, user must stop manually
    }

    @Override
    protected boolean tryStart() {
        syncAltitude();
        // Follow-me starts only after the drone faces the phone; until then it keeps retrying each
        // frame.
        if (rotateTo(getTargetHeading())) {
            // The reduced yaw scale damps rotation while following.
            stick().setYawScale(0.2F);
            stick().setYaw(0);
            return true;
        }

        return false;
    }

    @Override
    protected boolean initialize() {
        // Follow the phone's position
        setTarget(PositionTracker.PHONE);
        return true;
    }
}
