package com.aldero.tellofpv.autopilot;

import android.util.Log;

import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

public class Video360Autopilot extends Autopilot {

    /**
     * Static, so the chosen speed is kept across instances of this autopilot.
     */
    private static AutopilotParam options[] = new AutopilotParam[1];

    static {
        options[0] = new AutopilotParam(Util.getString(R.string.ap_speed));
        // The speed is in percent, adjusted in steps of 10 between 10 and 70.
        options[0].setValue(20);
    }

    private double startHeading;         // Initial drone heading
    private volatile float yawTarget;    // Cumulative yaw adjustment target
    private boolean passedHalf = false;  // Whether rotation has passed 180°

    @Override
    public AutopilotParam[] getParams() {
        return options;
    }

    @Override
    public void handleInput(StickState stick) {
        // Any stick input interrupts video panorama
        if (stick.hasYawInput() || stick.hasPitchInput() || stick.hasThrottleInput() || stick.hasRollInput()) {
            stop(R.string.ap_user_input);
        }
        stick().setHeld(stick.isActive());
    }

    @Override
    public void increaseParam(int option) {
        if (option == 0) {
            int value = options[0].getValue();
            if (value == 70) {
                // Already at maximum
            } else {
                value += 10;
            }
            options[0].setValue(value);
        }
    }

    @Override
    public void decreaseParam(int option) {
        if (option == 0) {
            int value = options[0].getValue();
            if (value == 10) {
                // Already at minimum
            } else {
                value -= 10;
            }
            options[0].setValue(value);
        }
    }

    @Override
    public String getDescription() {
        return Util.getString(R.string.ap_video_360);
    }

    @Override
    public String getStatusText() {
        return Util.formatOrDefault("yaw " + yawTarget);
    }

    @Override
    public int getNameResId() {
        return R.string.ap_name_video360;
    }

    @Override
    public boolean isContinuous() {
        return true;
    }

    @Override
    public boolean isReady() {
        // Verify drone is aligned before starting rotation
        return isReached(startHeading, yawTarget);
    }

    @Override
    protected boolean tryStart() {
        // Start continuous rotation in background thread
        // Gradually increases yawTarget to create smooth acceleration
        final float step = options[0].getValue() / 100F;
        Util.runAsync(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 10; i++) {
                    // This is written from the background thread while runStep() reads it; volatile
                    // makes each step visible to it.
                    yawTarget += step / 10;
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignore) {
                    }
                }
            }
        });
        return true;
    }

    @Override
    protected boolean runStep() {
        // Continue rotating until the angle from the start passes the half-way window
        double heading = normalizeAngle(startHeading);
        if (!passedHalf) {
            // yawTarget is 0 until the ramp starts, so neither window can latch before the
            // rotation has a sign.
            if (yawTarget > 0) {
                // Positive rotation
                if (heading > 90 && heading < 160) {
                    passedHalf = true;
                }
            } else if (yawTarget < 0) {
                // Negative rotation
                if (heading < -90 && heading > -160) {
                    passedHalf = true;
                }
            }
        }
        if (!passedHalf) {
            stick().setYaw(yawTarget);
            // Video continues recording
            return false;
        } else {
            // Once past half, runStep() reports completion and yaw is no longer commanded.
            return true;
        }
    }

    @Override
    protected boolean initialize() {
        startHeading = currentHeading();
        Log.d("Pano360VideoAutopilot", "doInit: " + startHeading);
        return true;
    }

}
