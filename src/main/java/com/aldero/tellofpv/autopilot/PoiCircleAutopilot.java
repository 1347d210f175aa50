package com.aldero.tellofpv.autopilot;

import android.util.Log;

import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.util.ExposureOption;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

public class PoiCircleAutopilot extends PoiAutopilot {

    /**
     * Static, so a new instance can tell whether the POI has changed since the last run.
     */
    private static PositionTracker sharedTarget;  // Target of the last circle run

    // Spiral width presets: 0=no spiral, 1-4=progressively wider radial movement
    // Factor multiplies with circle speed to determine radial rate
    private static final ExposureOption<Double>[] spiralWidths = new ExposureOption[] {
            new ExposureOption(Util.getString(R.string.no), 0d),
            new ExposureOption(Util.getString(R.string.ap_spiral_narrow), 0.25d),
            new ExposureOption(Util.getString(R.string.ap_spiral_medium), 0.5d),
            new ExposureOption(Util.getString(R.string.ap_spiral_wide), 0.75d),
            new ExposureOption(Util.getString(R.string.ap_spiral_extrawide), 1d)
    };

    // Autopilot options shown in carousel
    protected static AutopilotParam options[] = null;
    static {
        options = new AutopilotParam[4];
        options[0] = new AutopilotParam(Util.getString(R.string.ap_poi_circle_what));
        // Option 0 uses -2 phone, -1 home, 0 POI, and positive values as metres ahead.
        options[0].setSelection(2);  // Default to a point two meters ahead
        options[1] = new AutopilotParam(Util.getString(R.string.ap_speed));
        // A negative speed sets the orbit direction; 0 is skipped by the +/- steps.
        options[1].setValue(-30);
        options[2] = new AutopilotParam(Util.getString(R.string.ap_spiral_speed));
        options[2].setLabel(spiralWidths[0].getLabel(), 0);
        options[3] = new AutopilotParam(Util.getString(R.string.ap_circles));
        options[3].setCount(1);
    }

    private float rateCommand;      // Proportional controller output for pitch
    private double targetRate;      // Spiral rate: target distance growth per second
    private float smoothedRate;     // Exponentially smoothed rate for smooth transitions
    float circleSpeed;              // Target circular orbit speed (normalized -1 to 1)
    private float rollSpeed;        // Current orbit speed, sent as roll
    private int loopCount;          // Lap counter
    private int totalLoops;         // Number of laps to complete
    private boolean overshoot = false;  // Whether the angle exceeded 30° in the current lap
    private float speedLimit = 1;   // Speed limit based on target distance

    /**
     * Initialize PoiCircleAutopilot.
     * Selects the POI option when a POI other than the last target is set, and initializes UI.
     */
    public PoiCircleAutopilot() {
        if (state().getPoi() != null) {
            // A new POI becomes the default choice, while a POI that was already circled keeps the
            // previous selection.
            if (!state().getPoi().isAt(sharedTarget)) {
                options[0].setSelection(0);
            }
        }
        refreshOptions();
    }

    /**
     * Sets the orbit speed, capped at the distance-based speed limit.
     * @param speed Desired orbit speed
     */
    private void setRollSpeed(float speed) {
        if (Math.abs(speed) < speedLimit) {
            rollSpeed = speed;
        } else {
            // This takes the sign of the previous rollSpeed, not the requested one, so on the first
            // capped step it yields 0.
            rollSpeed = Math.signum(rollSpeed) * speedLimit;
            Util.showMessage(R.string.ap_speed_limit);
        }
    }

    /**
     * Controls drone pitch to hold the orbit distance.
     * Target distance increases over time for spiral paths.
     */
    private void scaleSpeed(double target) {
        // Tighter distance tolerance than follow-me.
        if (Math.abs(target - getDistance()) > 0.02) {
            // Proportional controller
            rateCommand = limitSpeed((float) ((getDistance() - target) * 0.4));
        } else {
            rateCommand = 0;
        }
        // Exponentially smooth horizontal speed with high responsiveness (80% new input).
        smoothedRate += 0.8F * (rateCommand  - smoothedRate);
        stick().setPitch(smoothedRate);
    }

    @Override
    public AutopilotParam[] getParams() {
        return options;
    }

    @Override
    public void handleInput(StickState stick) {
        // User can interrupt circle and fly manually
        if (stick.hasYawInput() || stick.hasPitchInput() || stick.hasRollInput()) {
            stop(R.string.ap_user_input);
        }
        applyInput(stick);  // Allows vertical movement during orbit
        stick().setHeld(stick.isActive());
    }

    @Override
    public void increaseParam(int option) {
        int value;

        switch (option) {
            case 0:
                value = options[0].getValue();
                // Steps are 1 m up to 20 m and 5 m beyond, so 20 goes to 25.
                value += value < 20 ? 1 : 5;
                options[0].setSelection(value);
                refreshOptions();
                break;
            case 1:
                // Circle speed in %
                value = options[1].getValue();
                if (value < 100) {
                    value += 10;
                    // This steps over 0, so -10 goes to 10 and the orbit always moves.
                    if (value == 0) value = 10;
                }
                options[1].setValue(value);
                break;
            case 2:
                // Spiral width preset
                value = options[2].getValue();
                if (value < spiralWidths.length - 1) {
                    value++;
                }
                options[2].setLabel(spiralWidths[value].getLabel(), value);
                break;
            case 3:
                value = options[3].getValue();
                value++;
                options[3].setCount(value);
                break;
        }

    }

    @Override
    public void decreaseParam(int option) {
        int value;

        switch (option) {
            case 0:
                value = options[0].getValue();
                // The value can go down to -2 (phone); going past 20 uses 5 m steps.
                if (value > -2) {
                    value -= value > 20 ? 5 : 1;
                    options[0].setSelection(value);
                    refreshOptions();
                }
                break;
            case 1:
                value = options[1].getValue();
                if (value > -100) {
                    value -= 10;
                    if (value == 0) value = -10;
                }
                options[1].setValue(value);
                break;
            case 2:
                value = options[2].getValue();
                if (value > 0) {
                    value--;
                }
                options[2].setLabel(spiralWidths[value].getLabel(), value);
                break;
            case 3:
                value = options[3].getValue();
                if (value > 0) {
                    // A count of 0 ends after the first completed lap, the same as 1.
                    value--;
                }
                options[3].setCount(value);
                break;
        }
    }

    @Override
    public String getDescription() {
        return Util.formatResource(R.string.ap_circle_poi_run,
                loopCount + "/" + totalLoops,
                Math.round(Math.abs(rollSpeed) * 100));
    }

    @Override
    public int getNameResId() {
        return R.string.ap_name_poi_circle;
    }

    @Override
    public boolean isContinuous() {
        return true;
    }

    @Override
    protected boolean onPrepare() {
        // sharedTarget and the limits are set even when the target was refused and stop() has run.
        boolean result = super.onPrepare();

        sharedTarget = getTarget();
        double targetDistance = getTargetDistance();
        boolean active = stick().isActive();

        // Active sticks give tighter limits, from 0.2 under 2 m up to 0.9, about 0.1 per metre.
        if (active) {
            if (targetDistance < 2) {
                speedLimit = 0.2F;
            } else if (targetDistance < 3) {
                speedLimit = 0.3F;
            } else if (targetDistance < 4) {
                speedLimit = 0.4F;
            } else if (targetDistance < 5) {
                speedLimit = 0.5F;
            } else if (targetDistance < 6) {
                speedLimit = 0.6F;
            } else if (targetDistance < 7) {
                speedLimit = 0.7F;
            } else if (targetDistance < 8) {
                speedLimit = 0.8F;
            } else {
                speedLimit = 0.9F;
            }
        } else {
            if (targetDistance < 2) {
                speedLimit = 0.4F;
            } else if (targetDistance < 3) {
                speedLimit = 0.5F;
            } else if (targetDistance < 4) {
                speedLimit = 0.6F;
            } else if (targetDistance < 5) {
                speedLimit = 0.7F;
            } else if (targetDistance < 6) {
                speedLimit = 0.8F;
            } else if (targetDistance < 7) {
                speedLimit = 0.9F;
            } else if (targetDistance < 8) {
                speedLimit = 0.9F;
            } else {
                speedLimit = 0.9F;
            }
        }
        // Calculate circle speed and spiral rate
        circleSpeed = options[1].getValue() / 100f;
        // A requested -60% at a 0.5 limit becomes -0.5, keeping the direction.
        circleSpeed = Math.min(speedLimit, Math.abs(circleSpeed))
                * Math.signum(circleSpeed);
        double speed, factor;
        // Spiral rate derived from circle speed and spiral preset
        if (stick().isActive()) {
            speed = Math.abs(circleSpeed) * 1.2F;
            factor = spiralWidths[options[2].getValue()]
                    .getValue();
        } else {
            speed = Math.abs(circleSpeed) * 0.4F;
            factor = spiralWidths[options[2].getValue()]
                    .getValue();
        }
        // Meters per second added to the target distance
        targetRate = speed * factor;

        totalLoops = options[3].getValue();
        return result;
    }


    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + getStatusText();
    }

    @Override
    public boolean isReady() {
        // No checks
        return true;
    }

    @Override
    protected boolean runStep() {
        faceTarget();      // Maintain POI orientation
        syncAltitude();     // Maintain altitude
        // Adjust horizontal speed to maintain spiral distance
        scaleSpeed(getTargetDistance() + targetRate *
                ((System.currentTimeMillis() - getStartTime()) / 1000f));
        // Back within 5° after overshooting: one lap done
        if (overshoot && Math.abs(normalizeAngle(getTargetHeading())) < 5) {
            // Check if more laps remaining
            if (loopCount < totalLoops) {
                // Roll is not reapplied in this frame; the next frame goes back to orbiting.
                overshoot = false;  // Reset for next lap
            } else {
                return true;  // All laps complete
            }
        } else {
            // Apply roll to keep orbiting
            stick().setRoll(rollSpeed);
            Log.d("PoiCircleAutopilot", "doRun: " + normalizeAngle(getTargetHeading()));
            // Count a lap once the angle exceeds 30°
            if (!overshoot && Math.abs(normalizeAngle(getTargetHeading())) > 30) {
                overshoot = true;
                // loopCount goes up when leaving the start angle, so the check against totalLoops
                // on return finishes after totalLoops laps.
                loopCount++;
            }
        }
        // Continue orbiting
        return false;
    }

    @Override
    protected boolean tryStart() {
        syncAltitude();
        if (rotateTo(getTargetHeading())) {
            stick().setYaw(0);
            Log.d("PoiCircleAutopilot", "doStart: limit " + speedLimit);
            Util.runAsync(new Runnable() {
                @Override
                public void run() {
                    // Faster orbits ramp over 1.5 s instead of 1 s to avoid a sudden roll.
                    int loops = Math.abs(circleSpeed) > (0.5) ? 15 : 10;
                    float step = 0;
                    for (int i = 0; i < loops; i++) {
                        step += circleSpeed / loops;
                        setRollSpeed(step);
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignore) {
                        }
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean initialize() {
        return true;
    }

}
