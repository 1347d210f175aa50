package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

public abstract class PoiAutopilot extends Autopilot {

    private PositionTracker target; // Current tracking target (home, POI, or phone)
    private double distance;        // Current distance to target in meters
    private double targetDistance;  // Distance to target when it was set
    private double heading;         // Current bearing to target in degrees
    private double previousHeading; // Previous heading for rotation rate calculation
    private double headingDelta;    // Change in heading since last update
    private long lastUpdateTime;    // Timestamp of last heading update
    private float speedCommand;     // Limited yaw command before smoothing
    private float smoothedSpeed;    // Exponentially smoothed yaw speed
    private double averageRate = 0; // Running average of the smoothed angular rate
    private double angularRate = 0; // Angular velocity in degrees per second
    private float lastYaw = 0;      // Reference yaw for the debug output
    private double targetHeading;   // Bearing to target when it was set

    private float altitude;         // Maintained altitude
    private boolean needsAltitude = true; // Whether altitude adjustment needed
    private double rotationOffset;  // Home offset adjusted for the target distance

    /**
     * Scale the heading error into a yaw boost.
     * The boost is smaller while the sticks are active.
     */
    private float scaleYaw(double ttg) {
        // A 40 degree error gives a yaw boost of 1.0, or 0.5 while the sticks are active, which
        // leaves the user more authority.
        return (float) ttg/(stick().isActive() ? 80f : 40f);
    }

    /**
     * Get current tracking target.
     * @return PositionTracker object (home, POI, or phone)
     */
    public PositionTracker getTarget() {
        return target;
    }

    /**
     * Get the distance to the target when it was set.
     * @return Target distance in meters
     */
    double getTargetDistance() {
        return targetDistance;
    }

    /**
     * Get the bearing to the target when it was set.
     * @return Target heading in degrees
     */
    double getTargetHeading() {
        return targetHeading;
    }

    /**
     * Get current distance from drone to target.
     * @return Distance in meters
     */
    double getDistance() {
        return distance;
    }

    /**
     * Get current bearing to target.
     * @return Heading in degrees
     */
    double getHeading() {
        return heading;
    }

    /**
     * Controls drone yaw to keep target centered in view.
     * Critical for POI autopilots - ensures camera always points at target.
     * Uses angular rate feedback for smooth rotation tracking.
     */
    protected void faceTarget() {
        // Rotate to point at target within threshold
        if (distance > 0.2F) {
            StickState ctl = stick();
            long now = System.currentTimeMillis();

            // Calculate angular rate in degrees/second
            angularRate = headingDelta * 1000.f / (now - lastUpdateTime);

            // Smooth angular rate over time
            double smoothAngularRate = smoothValue(angularRate,
                    ctl.isActive());

            // Average with the previous rate for stability
            averageRate = (averageRate + smoothAngularRate) / 2.f;
            // The time is read again, so the next interval also counts this update's processing
            // time.
            lastUpdateTime = System.currentTimeMillis();

            // Combine rate feedback with heading error to calculate yaw speed,
            // smoothed by 20% per update.
            speedCommand = limitRate(
                    (float) (scaleYaw(normalizeAngle(heading)) + averageRate),
                    ctl.isActive() ? 0.6F : 0.9F);
            // Yaw moves a fifth of the way to the command each update, so a step from 0 to 0.5
            // gives 0.1, then 0.18.
            smoothedSpeed += 0.2F * (speedCommand - smoothedSpeed);
            ctl.setYaw(smoothedSpeed);
        } else {
            // Too close to target, stop rotation
            stick().setYaw(0);
        }
    }

    /**
     * Update UI labels for POI selection options.
     * Shows current distances and status for home, POI, and phone GPS.
     */
    protected void refreshOptions() {
        String text = "";
        int value = 0;
        switch (getParams()[0].getValue()) {
            case -2 : // phone
                // Show phone GPS position status
                state().getDistanceTo(PositionTracker.PHONE);
                text = Util.getString(TelloApp.getInstance().getGpsState().hasFix() ? R.string.ap_poi_vgps_pos : R.string.ap_poi_vgps_nopos);
                value = -2;
                getParams()[0].setLabel(text, value);
                break;

            case -1: // home
                // Show current distance from drone to home position
                double dist = state().getDistanceHome();
                // Distances of 1 m or less show the "close" text, matching the 1 m minimum that
                // onPrepare() requires.
                if (dist > 1) {
                    if (AppPrefs.isImperialUnits()) {
                        text = Util.formatResource(R.string.ap_poi_home_dist_imperial, Util.metersToFeet(dist));
                    } else {
                        text = Util.formatResource(R.string.ap_poi_home_dist_metric, dist);
                    }
                } else text = Util.getString(R.string.ap_poi_home_dist_close);
                value = -1;
                getParams()[0].setLabel(text, value);
                break;

            case 0: // POI
                // Show current distance from drone to POI if set
                double poiDist = state().getDistanceTo(state().getPoi());
                if (state().hasPoi()) {
                    if (poiDist > 1) {
                        if (AppPrefs.isImperialUnits()) {
                            text = Util.formatResource(R.string.ap_poi_poi_dist_imperial, Util.metersToFeet(poiDist));
                        } else {
                            text = Util.formatResource(R.string.ap_poi_poi_dist_metric, poiDist);
                        }
                    } else text = Util.getString(R.string.ap_poi_poi_dist_close);
                } else text = Util.getString(R.string.ap_poi_poi_notset);
                getParams()[0].setLabel(text, 0);
                break;

            default :
                // Point at the selected distance ahead of the drone
                value = getParams()[0].getValue();
                getParams()[0].setSelection(value);
                break;
        }
    }

    /**
     * @return Home offset minus 0.22 per meter of distance, captured when the target was set
     */
    double getRotationOffset() {
        return rotationOffset;
    }

    /**
     * Hold the stored altitude unless the user controls the throttle.
     */
    protected void syncAltitude() {
        if (needsAltitude) {
            reachAltitude(altitude);
        }
    }

    /**
     * Set tracking target and initialize distances/headings.
     * @param pt Target to track (home, POI, or phone GPS)
     */
    public void setTarget(PositionTracker pt) {
        target = pt;
        // The distance and bearing captured here become the reference for distance holding and lap
        // counting.
        distance = PositionTracker.DRONE.distanceTo(pt);
        targetDistance = distance;
        previousHeading = heading = PositionTracker.DRONE.bearingTo(pt);
        targetHeading = heading;
        altitude = state().getAltitude();
        // At 10 m with home offset 5 this gives 5 - 2.2 = 2.8.
        rotationOffset = state().getHomeOffset() - getDistance() * 0.22;
    }

    /**
     * Stop autopilot.
     * @param status Stop reason code
     * @return result of the base implementation
     */
    @Override
    public boolean stop(int status) {
        return super.stop(status);
    }

    /**
     * Apply stick input for altitude control while POI tracking.
     * Throttle input overrides the held altitude; on release the current altitude is held.
     * @param stick Current stick state
     */
    void applyInput(StickState stick) {
        if (stick.getThrottle() != 0) {
            // hover adjust
            stick().setThrottle(stick.getThrottle());
            // While the throttle is held, syncAltitude() stops pushing back toward the old
            // altitude.
            needsAltitude = false;
        } else if (!needsAltitude) {
            // On release the new altitude is kept, so the drone does not return to the height it
            // had before.
            altitude = state().getAltitude();
            stick().setThrottle(0);
            needsAltitude = true;
        }
    }

    /**
     * Start POI autopilot at a point ahead of the drone.
     * @param meters Distance option value
     */
    public void startPoi(int meters) {
        // Target a point the given distance along the drone's yaw
        setTarget(state().getDronePosition().offsetBy("POI-AP", meters, state().getYaw(), -meters * 0.22));
    }

    @Override
    public String getStatusText() {
        // Debug description with target distance, heading, and yaw info
        double d = normalizeAngle(heading);
        float yaw = stick().getYaw();
        float limit = scaleYaw(d);
        boolean updated = Math.abs(lastYaw - yaw) > 0.05f;
        lastYaw = yaw;
        String descr = "AP " +
                Util.getString(getNameResId()) +
                " " +
                target +
                Util.formatOrDefault(
                        "\n Dist %.1fm Dir %.1f TT: %.2f ROT: %.2f " +
                                "Y:%.2f (YTT %.2f ROTF %.2f %s)",
                        distance, heading, d, angularRate, yaw, limit, averageRate,
                        updated ? "x" : "");
        return descr;
    }

    @Override
    public void updateHeading() {
        previousHeading = heading;
        distance = PositionTracker.DRONE.distanceTo(target);
        // The bearing and delta are refreshed only beyond 0.2 m, so a stale delta stays until the
        // drone moves away again.
        if (distance > 0.2F) {
            heading = PositionTracker.DRONE.bearingTo(target);

            // Calculate heading delta, handling wraparound
            headingDelta = heading - previousHeading;
            // A change from 350 to 10 gives -340, corrected to +20.
            headingDelta += headingDelta > 180 ? -360 : headingDelta < -180 ? 360 : 0;
        }
        super.updateHeading();
    }


    @Override
    protected void onRefresh() {
        refreshOptions();
    }

    @Override
    protected boolean onPrepare() {
        // Resolve POI selection to concrete PositionTracker; without parameters (RTH, follow-me)
        // initialize() sets the target.
        if (getParams() == null) {
            return true;
        }
        switch (getParams()[0].getValue()) {
            case -1: // home
                // Targets 1 m or less away are refused, since the bearing there would jump around.
                if (state().getDistanceHome() >= 1)  {
                    setTarget(state().getHomePosition());
                    return true;
                } else {
                    Util.showMessage(R.string.ap_poi_too_close_msg);
                }
                break;

            case 0: // POI
                if (state().hasPoi()) {
                    if (state().getDistanceTo(state().getPoi()) >= 1) {
                        setTarget(state().getPoi());
                        return true;
                    } else {
                        Util.showMessage(R.string.ap_poi_too_close_msg);
                    }
                } else {
                    Util.showMessage(R.string.ap_poi_poi_notset_msg);
                }
                break;

            case -2: // phone
                if (TelloApp.getInstance().getGpsState().hasFix()) {
                    setTarget(PositionTracker.PHONE);
                    return true;
                } else {
                    Util.showMessage(R.string.gps_nofix);
                }
                break;

            // Any positive value creates a point that many metres ahead, and always succeeds.
            default : startPoi(getParams()[0].getValue());
            return true;
        }
        // early stop
        stop(0);
        return false;
    }

    @Override
    public String toString() {
        // Detailed status string
        return this.getClass().getSimpleName() + " " + getStatusText();
    }

}
