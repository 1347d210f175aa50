/*
 * Holds the drone's latest telemetry, fed through setters, and derives values from it: Euler
 * angles from quaternions, VPS activity from flight mode, a home fix, distances and bearings.
 * Subclasses learn of changes through the abstract callbacks onStateChanged,
 * onVideoEnabledChanged, onPositionChanged and onAttitudeChanged. setFlying and setMode call
 * refreshVpsState. When VPS turns on, a background task takes the first home fix, and
 * updateVpsPosition then checks the drone tracker's speed to retake home or mark the state
 * compromised. Countdowns run on background threads and share one concurrent map keyed by event
 * ordinal.
 */
package com.aldero.tellofpv.control;

import android.location.Location;
import android.util.Log;

import com.aldero.tellofpv.flightlog.FlightLog;
import com.aldero.tellofpv.util.HexDump;
import com.aldero.tellofpv.util.Util;

import java.util.concurrent.ConcurrentHashMap;

public abstract class TelloState {

    // TelloState keeps the current state of the drone
    // We record relevant commands + some logic on top to interpret the state.

    public boolean downVisualReady, gravityReady, barometerReady;
    public byte wifiStatus, imuStatus, camStatus;
    public int packetSeq;
    public short stickPitch, stickRoll;
    public boolean overheat, lowBattery, gpsLost;
    public byte batteryState, lightStrength;
    public short flyTimeLeft, batteryLeft;
    public boolean batteryWarning, windState, batteryLower, factoryMode;
    public int outageRecording;

    public enum StateEvent {
        CONNECTION,
        CAM_MODE,
        RECORDING,
        FLYING,
        WIFI_INTERFERENCE,
        LOW_LIGHT,
        FLYMODE,
        VPS_ACTIVE,
        NEW_HOMEPOS,
        TIMER_HANDLAND,
        TIMER_AP,
        TIMER_HANDSTART,
        TIMER_SELFIE
    }

    private boolean flying, connected, charging;
    private short mode;
    /**
     * exposure is an index set through setExposureState and starts at 9 before any update arrives.
     */
    private int battery, flightTime, exposure = 9;
    private short wifiSignal;
    private double yawDeg, pitchDeg, rollDeg;
    private double yawRad, pitchRad, rollRad;
    private float quatW, quatX, quatY, quatZ;
    /**
     * Wall-clock times of the last two quaternion updates, used with prevYawDeg by
     * getExtrapolatedYaw to estimate yaw rate.
     */
    private long quatTime, prevQuatTime;
    private double prevYawDeg;
    private int rawAltitude;
    private float heightMeters, altitude, verticalSpeed, velocityX, velocityY, horizontalSpeed;
    private float avgFixAge, angularAccel, vpsHeight;
    private float homeAltitude;
    private short temperature;
    private float statusValue;

    private boolean calibrated, stabilized;
    private boolean wifiInterference, lowLight;
    private boolean videoEnabled, videoMode;
    /**
     * Zero means not recording; isRecording tests recordStart > 0.
     */
    private long recordStart;
    /**
     * airborneMillis sums the time spent flying without VPS since takeoff, counted only when VPS
     * comes back; vpsLostMillis is the start of the open gap, or 0 when there is none.
     */
    private long airborneMillis = 0, vpsLostMillis = 0;
    private boolean vpsActive = false;

    private Command.OrbitMode orbitMode;
    /**
     * These are the shared DRONE and HOME trackers from PositionTracker, so other code reading
     * those trackers sees the same positions.
     */
    private final PositionTracker dronePosition = PositionTracker.DRONE;
    private final PositionTracker homePosition = PositionTracker.HOME;
    private PositionTracker poi;
    private int fovDegrees = 90;

    /**
     * Maps an event ordinal to the seconds left; a missing key means no countdown, which
     * getCountdown reports as -1.
     */
    private ConcurrentHashMap<Integer, Integer> countdowns = new ConcurrentHashMap<>();
    private double yawOffset;

    /**
     * Set when a VPS fix shows speed above 15 once the home fix has settled; cleared by
     * resetHomePosition and on landing.
     */
    private boolean compromised = false;

    abstract void onStateChanged(StateEvent event);
    abstract void onVideoEnabledChanged(boolean on);
    protected abstract void onPositionChanged();
    protected abstract void onAttitudeChanged();

    TelloState() {
    }

    public boolean isFlying() { return flying; }

    public boolean isConnected() { return connected; }

    public int getFlightTime() { return flightTime; }

    public boolean isCalibrated() { return calibrated; }

    public boolean isStabilized() { return stabilized; }

    public int getBattery() { return battery; }

    public int getFovDegrees() { return fovDegrees; }

    public PositionTracker getPoi() { return poi; }

    /**
     * Returns 0 unless isNavigationReady holds, so getHomeAngleDelta also yields 0 while
     * navigation is not ready.
     */
    public double getDistanceHome() { return isNavigationReady() ? dronePosition.distanceTo(homePosition) : 0; }

    public double getYaw() { return yawDeg; }

    public double getPitch() { return pitchDeg; }

    public double getRoll() { return rollDeg; }

    public boolean isWifiInterference() { return wifiInterference; }

    public boolean isLowLight() { return lowLight; }

    public boolean isVpsActive() { return vpsActive; }

    /**
     * A fix counts as fresh if the drone tracker was updated within the last 3000 ms.
     */
    public boolean isFixFresh() { return System.currentTimeMillis()-dronePosition.getTimestamp()<3000; }

    /**
     * homeAltitude is vpsHeight plus altitude captured at the home fix; e.g. 0.3 + 1.0 = 1.3 at
     * home, and a later vpsHeight of 2.0 gives -0.7.
     */
    public float getHomeOffset() { return homeAltitude - vpsHeight; }

    public double getHomeAngleDelta() {
        // difference between drone angle and angle to home
        double angleDelta = 0;
        if (getDistanceHome()>0.1) {
            angleDelta = dronePosition.bearingTo(homePosition) - getYaw();
            // Wraps the difference into -180..180; e.g. bearing 350 and yaw 10 give 340, which
            // becomes -20.
            if (angleDelta > 180) angleDelta -= 360;
            else if (angleDelta < -180) angleDelta += 360;
        }
        return angleDelta;
    }

    public double getPoiAngle() { return getRelativeAngle(poi); }

    public boolean isVideoMode() { return videoMode; }

    public int getExposure() { return exposure; }

    /**
     * Blends the stored average with the current age at 3:1 without storing it; e.g. average 200
     * and current age 1000 give (600 + 1000) / 4 = 400.
     */
    public float getFixAge() { return (avgFixAge * 3f + (System.currentTimeMillis()-dronePosition.getTimestamp()))/4f; }

    public boolean hasPoi() { return poi!=null; }

    public short getTemperature() { return temperature; }

    /**
     * The drone's position on the globe once its frame is tied to the phone's GPS, else NaN.
     */
    public double getLatitude() {
        Location l = getLocation();
        return l == null ? Double.NaN : l.getLatitude();
    }

    public double getLongitude() {
        Location l = getLocation();
        return l == null ? Double.NaN : l.getLongitude();
    }

    public Location getLocation() {
        // Places the drone's relative position on the reference set by updateLocation; getLatitude
        // and getLongitude turn a null result into NaN.
        return PositionTracker.offsetLocation(PositionTracker.referenceLocation, PositionTracker.referenceTracker,
                PositionTracker.referenceBearing, dronePosition.getPosition());
    }

    public double getExtrapolatedYaw(long time) {
        // Extrapolates only when the last two updates were more than 40 ms apart and the newest is
        // under a second old. The rate is in degrees per ms: 170 then 178 over 100 ms gives 0.08,
        // so 50 ms later yields 182, not wrapped into range.
        if (quatTime-prevQuatTime>40 && System.currentTimeMillis()-quatTime<1000) {
            // extrapolate current yaw based on time since last quat update
            // A change from 179 to -179 is +2 degrees, not -358.
            double speed = Math.IEEEremainder(yawDeg-prevYawDeg, 360)/(quatTime-prevQuatTime);
            return yawDeg + speed * (time-quatTime);
        } else {
            // just assume it's up to date
            return yawDeg;
        }
    }

    //
    // Update methods
    //

    public void setBattery(byte b) { battery = b & 0xff; }

    public void setHeightMeters(float h) { heightMeters = h; }

    public void setVelocity(float x, float y, float z) {
        velocityX = x;
        velocityY = y;
        // Horizontal speed combines only x and y; z is accepted but not stored.
        horizontalSpeed = (float) Math.hypot(velocityX, velocityY);
    }

    public void setQuaternion(float w, float x, float y, float z) {
        quatW = w; quatX = x; quatY = y; quatZ = z;
        // convert quaternion to radians/degrees
        float sqw = w*w;
        float sqx = x*x;
        float sqy = y*y;
        float sqz = z*z;
        double unit = sqx + sqy + sqz + sqw; // if normalised is one, otherwise
        // is correction factor
        double test = w*x + y*z;
        if (test > 0.499*unit) { // singularity at north pole
            yawRad = 2 * Math.atan2(y,w);
            rollRad = Math.PI/2;
            pitchRad = 0;
        } else if (test < -0.499*unit) { // singularity at south pole
            yawRad = -2 * Math.atan2(y,w);
            rollRad = -Math.PI/2;
            pitchRad = 0;
        } else {
            yawRad = Math.atan2(2 * (w*z - x*y), 1 - 2.0*(sqz + sqx));
            pitchRad = Math.asin(2 * test / unit);
            rollRad = Math.atan2(2 * (w*y - x*z), 1 - 2.0*(sqx + sqy));
        }
        // The previous yaw and time must be saved before yawDeg and quatTime are overwritten, or
        // extrapolation would see a zero interval.
        prevYawDeg = yawDeg;
        prevQuatTime = quatTime;
        quatTime = System.currentTimeMillis();
        // The constant is 180/π, converting radians to degrees.
        yawDeg = yawRad * 57.29579143313326;
        pitchDeg = pitchRad * 57.29579143313326;
        rollDeg = rollRad * 57.29579143313326;
        onAttitudeChanged();
    }

    public void updateVpsPosition(float mx, float my, float height, float angAccel, boolean posValid, boolean onBase) {
        if (posValid) {
            // running average of the fix age, capped at 3s
            avgFixAge = (avgFixAge * 3f + Math.min(System.currentTimeMillis() - dronePosition.getTimestamp(), 3000))/4f;
            // The tracker receives the altitude field from setRawAltitude, not the height
            // argument, which is kept separately as vpsHeight.
            dronePosition.update(mx, my, altitude);
            angularAccel = angAccel;
            vpsHeight = height;

            // Before VPS is active, only the mode is re-checked. Once a home fix exists, a speed
            // above 10 within 5 s of it retakes home, and a speed above 15 afterwards flags the
            // state as compromised.
            if (!vpsActive) { refreshVpsState(); }
            else if (!homePosition.isAtOrigin()) {
                if (System.currentTimeMillis() < homePosition.getTimestamp()+5000) {
                    // within 5s of the home fix, reset it on implausible jumps
                    if (dronePosition.getSpeed()>10) {
                        Log.d("TelloState", "setPosVps: Resetting homepos during "+
                                "homefix time: "+dronePosition);
                        resetHomePosition();
                    }
                } else if (dronePosition.getSpeed()>15) {
                    Log.d("TelloState", "setPosVps Compromised: speed "+dronePosition.getSpeed()+" current "+dronePosition);
                    compromised = true;
                }

            }
            // Listeners hear only about valid fixes; invalid ones leave every field untouched.
            onPositionChanged();
        }
    }

    public void updateLocation(Location location, float orientation) {
        // logic to keep track of the relation between absolute/relative drone positions
        yawOffset = (orientation - homePosition.bearingTo(dronePosition))%360.0;
        PositionTracker.setReference(homePosition, location, yawOffset);
    }

    public void setPoi(PositionTracker location) {
        // Wraps the argument in a new tracker labelled "POI"; passing null clears the point of
        // interest.
        poi = location==null ? null : new PositionTracker("POI", location, false);
    }

    public void setOrbitMode(Command.OrbitMode orbitMode) {
        this.orbitMode = orbitMode;
    }

    public void startCountdown(StateEvent event, int seconds, Runnable callback) {
        Util.runAsync(new Runnable() {
            @Override
            public void run() {
                // Publishes the remaining seconds, then sleeps one second. If clearCountdown
                // removed the entry meanwhile, the loop stops. For 3 seconds, observers see 3, 2,
                // 1, 0 and then -1 once the countdown clears.
                for (int i=seconds; i>0; i--) {
                    countdowns.put(event.ordinal(), i);
                    onStateChanged(event);
                    try { Thread.sleep(1000); } catch (Exception e) { }
                    if (countdowns.get(event.ordinal())==null) break;  // cancelled via clearCountdown
                }
                // Only an uncancelled countdown posts 0, runs the callback on its own task, and
                // then clears itself.
                if (countdowns.get(event.ordinal())!=null) {
                    countdowns.put(event.ordinal(), 0);
                    onStateChanged(event);
                    if (callback != null) {
                        Util.runAsync(callback);
                    }
                    clearCountdown(event);
                }
            }
        });
    }

    /**
     * Writes a multi-line status text: flags, mode and battery, then Wi-Fi, camera and IMU bytes,
     * attitude, altitude and speeds, VPS and fix state, and finally both trackers.
     */
    public void appendStatus(StringBuffer sb) {
        sb.append("States:");
        appendFlags(sb, isConnected(), downVisualReady, gravityReady, barometerReady);
        sb.append(Util.formatOrDefault(" Mode=%2d EM=%d", mode, getBattery()));
        sb.append("\n");
        sb.append(HexDump.describeByte(wifiStatus));
        sb.append(" cam ").append(HexDump.formatByte(camStatus));
        sb.append(" imu ").append(HexDump.formatByte(imuStatus));
        sb.append("\n");
        sb.append(Util.formatOrDefault("Pd=%.2f Rd=%.2f Yd=%.2f ", getRoll(), getPitch(), getYaw()));
        sb.append("\n");
        sb.append(Util.formatOrDefault("A=%.1f Av1=%.1f AAG=%.1f Vs=%.1f Hs=%.1f", getAltitude(), getHomeOffset(), getAngularAccel(), getVerticalSpeed(), getHorizontalSpeed()));
        sb.append("\n");
        sb.append("VPS: "+vpsActive).append(" Fix: "+!homePosition.isAtOrigin());
        sb.append(String.format(" Age: %.1f", getFixAge()));
        sb.append("\n");
        sb.append(homePosition);
        sb.append("\n");
        sb.append(dronePosition);
    }

    /**
     * Appends one character per flag, "1" for true and "0" for false, in argument order.
     */
    void appendFlags(StringBuffer sb, boolean... status) {
        for (boolean b:status)
            sb.append(b?"1":"0");
    }

    /**
     * Acts only on a real change. Mode 12 is landing, which cancels the hand-landing countdown.
     */
    public void setMode(short mode) {
        if (this.mode!=mode) {
            this.mode = mode;
            refreshVpsState();
            onStateChanged(StateEvent.FLYMODE);
            if (mode==12 /* landing */) {
                clearCountdown(StateEvent.TIMER_HANDLAND);
            }
        }
    }

    public void setSpeed(short northSpeed, short eastSpeed) { }

    public void updateVerticalSpeed(short ax, short ay, short az) {
        // Divides by -1000 to flip the sign; e.g. az of -500 gives 0.5.
        verticalSpeed = az / -1000f;
    }

    public boolean isCompromised() { return compromised; }

    public void resetYawOffset() {
        yawOffset = 0;
        PositionTracker.clearReference(); // clear reference point
    }

    /**
     * Adds the GPS offset to yaw and folds the result into 0..360: -30 + 10 = -20 becomes 340, and
     * 350 + 20 = 370 becomes 10. Returns 0 with no reference.
     */
    public double getHeadingCorrected() {
        if (PositionTracker.hasReference()) {
            double heading = getYaw()+yawOffset;
            if (heading<0) heading+=360.0;
            else heading%=360.0;
            return heading;
        } else {
            return 0;
        }
    }

    public double getRelativeAngle(final PositionTracker zone) {
        double angleDelta = 0;
        // Uses the same wrap as getHomeAngleDelta, but gates on raw distance rather than
        // navigation readiness; a null zone gives 0.
        if (zone!=null && getDistanceTo(zone)>0.1) {
            angleDelta = dronePosition.bearingTo(zone) - getYaw();
            if (angleDelta > 180) angleDelta -= 360;
            else if (angleDelta < -180) angleDelta += 360;
        }
        return angleDelta;
    }

    public int getCountdown(StateEvent event) {
        Integer i = countdowns.get(event.ordinal());
        return i==null ? -1 : i;
    }

    /**
     * Scales by 1/10 (raw 153 gives 15.3) and returns true only when the raw value changed.
     */
    public boolean setRawAltitude(short alt) {
        if (rawAltitude!=alt) {
            rawAltitude = alt;
            this.altitude = alt / 10f;
            return true;
        } else {
            return false;
        }
    }

    public double getDistanceTo(PositionTracker target) {
        return dronePosition.distanceTo(target);
    }

    /**
     * Acts only while flying: mode 1 turns VPS off, modes 17, 31, 12 and 6 turn it on, and any
     * other mode leaves it as is.
     */
    private void refreshVpsState() {
        if (flying) {
            switch (mode) {
                case 1: setVpsActive(false); break;
                case 17:
                case 31:
                case 12: // landing
                case 6:
                    setVpsActive(true);
                    break;
            }
        }
    }

    /**
     * On activation, an open VPS gap is added to airborneMillis. If no home fix exists, a task
     * polls every 500 ms up to five times and takes home once VPS, flight and a missing fix all
     * still hold. On deactivation, a gap opens only while flying.
     */
    private void setVpsActive(boolean active) {
        if (active!=vpsActive) {
            if (active) {
                vpsActive = true;
                if (vpsLostMillis!=0) {
                    airborneMillis += System.currentTimeMillis() - vpsLostMillis;
                    vpsLostMillis = 0;
                }
                if (homePosition.isAtOrigin()) {
                    Util.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < 5; i++) {
                                try { Thread.sleep(500); } catch (InterruptedException e) {}
                                if (homePosition.isAtOrigin() && vpsActive && flying) {
                                    resetHomePosition();
                                    break;
                                }
                            }
                        }
                    });

                }
            } else {
                vpsActive = false;
                if (vpsLostMillis==0 && isFlying())
                    vpsLostMillis = System.currentTimeMillis();
            }
            onStateChanged(StateEvent.VPS_ACTIVE);
        }
    }

    /**
     * Removing the entry is how a running countdown loop detects cancellation; the event then
     * fires so observers read -1.
     */
    public void clearCountdown(StateEvent event) {
        countdowns.remove(event.ordinal());
        onStateChanged(event);
    }

    public void setGroundSpeed(short groundSpeed) {
    }

    /**
     * The RECORDING event fires only on transitions; repeated calls with the same value do
     * nothing.
     */
    public void setRecording(boolean recording) {
        if (recording && !isRecording()) {
            recordStart = System.currentTimeMillis();
            onStateChanged(StateEvent.RECORDING);
        } else if (isRecording() && !recording) {
            recordStart = 0;
            onStateChanged(StateEvent.RECORDING);
        }
    }

    public void setWifiSignal(short signal) {
        wifiSignal = signal;
    }

    public void setFlightTime(int ft) {
        flightTime = ft;
    }

    /**
     * FlightLog is told on every call. Landing clears compromised, VPS, POI and home without a
     * VPS_ACTIVE event. Takeoff cancels the hand-start countdown, resets airborne time and drops
     * the GPS yaw reference.
     */
    public void setFlying(boolean flying) {
        FlightLog.onFlying(flying);
        if (this.flying && !flying) {
            compromised = false;
            vpsActive = false;
            vpsLostMillis = 0;
            this.flying = flying;
            onStateChanged(StateEvent.FLYING);
            setPoi(null);
            homePosition.reset();
        } else if (!this.flying && flying) {
            clearCountdown(StateEvent.TIMER_HANDSTART);
            airborneMillis = 0;
            refreshVpsState();
            this.flying = flying;
            onStateChanged(StateEvent.FLYING);
            resetYawOffset();
        }
    }

    public void setFovDegrees(int fov) { fovDegrees = fov; }

    public void setWindState(boolean wind) { windState = wind; }

    public void setTemperature(short t) { temperature = t; }

    public void setStatusValue(float value) { statusValue = value; }

    public void setExposureState(int index) {
        exposure = index;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;
    }

    public void setStabilized(boolean stabilized) {
        this.stabilized = stabilized;
    }

    public void setWifiInterference(boolean interference) {
        if (this.wifiInterference != interference) {
            this.wifiInterference = interference;
            onStateChanged(StateEvent.WIFI_INTERFERENCE);
        }
    }

    public void setLowLight(boolean lowLight) {
        if (this.lowLight != lowLight) {
            this.lowLight = lowLight;
            onStateChanged(StateEvent.LOW_LIGHT);
        }
    }

    /**
     * Turning video off also ends any recording.
     */
    public void setVideoEnabled(boolean videoEnabled) {
        if (videoEnabled != this.videoEnabled) {
            this.videoEnabled = videoEnabled;
            onVideoEnabledChanged(this.videoEnabled);
            if (!videoEnabled) setRecording(false);
        }
    }

    void setVideoModeState(boolean videoMode) {
        if (this.videoMode != videoMode) {
            this.videoMode = videoMode;
            onStateChanged(StateEvent.CAM_MODE);
        }
    }

    public PositionTracker getDronePosition() { return dronePosition; }

    public PositionTracker getHomePosition() { return homePosition; }

    public float getAltitude() { return altitude; }

    public float getVerticalSpeed() { return verticalSpeed; }

    public float getHorizontalSpeed() { return horizontalSpeed; }

    private float getAngularAccel() { return angularAccel; }

    public float getVelocityX() { return velocityX; }

    public float getVelocityY() { return velocityY; }

    public short getWifiSignal() { return wifiSignal; }

    public long getAirborneMillis() { return airborneMillis; }

    public boolean isRecording() { return recordStart>0; }

    public long getRecordStart() { return recordStart; }

    /**
     * Home takes the current drone position, and homeAltitude stores vpsHeight plus altitude so
     * getHomeOffset can measure relative to it.
     */
    void resetHomePosition() {
        homePosition.setFrom(dronePosition);
        compromised = false;
        homeAltitude = vpsHeight + altitude;
        onStateChanged(StateEvent.NEW_HOMEPOS);
    }

    public boolean isLanding() { return mode == 12; }

    /**
     * Counts as taking off in modes 11 or 41, or while a hand-start countdown exists, including
     * its final 0.
     */
    public boolean isTakingOff() {
            return mode == 11 || mode == 41
                    || getCountdown(StateEvent.TIMER_HANDSTART)!=-1;
    }

    public boolean isNavigationReady() {
        // Navigation needs all four: flying, VPS active, a home fix set, and a drone fix under 3 s
        // old.
        return flying && vpsActive && !homePosition.isAtOrigin() && isFixFresh();
    }
}
