package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

/**
 * Dronie: flies backward and up away from its start while the camera stays on the start point.
 * Boomerang: flies out the same way, then comes back down to the start.
 */
public class ReturnPathAction extends PoiAutopilot {
    /**
     * Static, so the chosen distance is kept across instances; the default is 10 m.
     */
    private static AutopilotParam params[] = new AutopilotParam[1];

    static {
        // The array is static, so Dronie and Boomerang share one distance.
        params[0] = new AutopilotParam(Util.getString(R.string.ap_distance));
        params[0].setValue(10);
    }

    private final boolean boomerang;
    private boolean returning = false;
    private double startAltitude;

    public ReturnPathAction(boolean boomerang) {
        this.boomerang = boomerang;
    }

    @Override
    public AutopilotParam[] getParams() {
        return params;
    }

    @Override
    public void increaseParam(int index) {
        if (index == 0) {
            int value = params[0].getValue();
            // Steps are 1 m below 20 m and 5 m from 20 m up, as for the POI distance.
            value += value < 20 ? 1 : 5;
            params[0].setValue(value);
        }
    }

    @Override
    public void decreaseParam(int index) {
        if (index == 0) {
            int value = params[0].getValue();
            // Using <= here against < in increaseParam keeps the steps reversible: 20 goes up to
            // 25 and 25 back down to 20, and 20 goes down to 19 and 19 back up to 20. The lowest
            // value is 1 m.
            value -= value <= 20 ? 1 : 5;
            params[0].setValue(value < 1 ? 1 : value);
        }
    }

    @Override
    public void handleInput(StickState stick) {
        // Any stick input ends the flight path
        if (stick.hasYawInput() || stick.hasPitchInput() || stick.hasThrottleInput() || stick.hasRollInput()) {
            stop(R.string.ap_user_input);
        }
        stick().setHeld(stick.isActive());
    }

    @Override
    public String getDescription() {
        return Util.getString(getNameResId()) + " " + Util.formatDistance(getDistance());
    }

    @Override
    public int getNameResId() {
        return boomerang ? R.string.telloaction_AP_BOOMERANG : R.string.telloaction_AP_DRONIE;
    }

    @Override
    protected boolean onPrepare() {
        // The distance parameter is not a POI choice; the target is taken at the start.
        return true;
    }

    @Override
    protected boolean initialize() {
        // The start point stays in view for the whole flight.
        setTarget(new PositionTracker("Start", PositionTracker.DRONE, false));
        // All altitude targets are relative to the height at the start of the run.
        startAltitude = state().getAltitude();
        return true;
    }

    @Override
    protected boolean tryStart() {
        return true;
    }

    @Override
    protected boolean runStep() {
        double distance = getDistance();
        faceTarget();  // Keep the camera on the start point
        if (!returning) {
            // Only the distance ends the outbound leg; the altitude does not. At 4 m out, the
            // height target is the start height plus 2 m.
            if (distance < params[0].getValue()) {
                // Backward and up: half a metre of height for each metre of distance.
                stick().setPitch(-0.3F);
                reachAltitude(startAltitude + distance * 0.5);
                return false;
            }
            if (!boomerang) {
                return true;
            }
            // Falls through, so the return begins in the same step.
            returning = true;
        }
        if (distance > 0.3) {
            // Forward and down along the same path, slowing down near the start.
            stick().setPitch(limitRate((float) (distance * 0.3), 0.3F));
            reachAltitude(startAltitude + distance * 0.5);
            return false;
        }
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
