package com.aldero.tellofpv.gps;

import android.location.Location;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The phone's own position, fed by the phone's location updates while telemetry runs.
 */
public class GpsState {

    public enum Status {
        OFF,        // no location updates requested
        NO_FIX,     // updates requested, no recent fix
        INACCURATE, // recent fix, accuracy worse than ACCURATE_METERS
        ACCURATE
    }

    public interface Listener {
        /**
         * The quality is the fix's accuracy over the distance moved in QUALITY_WINDOW_S seconds:
         * below 1 the bearing of travel can be trusted.
         */
        void onGps(GpsState gpsState, float bearingDeg, float speedMps, float quality);
    }

    /** A fix older than this counts as lost. */
    public static final long FIX_TIMEOUT_MS = 10000;
    public static final float ACCURATE_METERS = 10f;
    private static final float QUALITY_WINDOW_S = 5f;

    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private volatile Location location;
    private volatile long fixTime;
    private volatile boolean active;

    public void setActive(boolean active) {
        // Turning this off does not drop the last fix; it only makes getStatus() report OFF.
        this.active = active;
    }

    public void onLocation(Location newLocation) {
        location = newLocation;
        fixTime = System.currentTimeMillis();
        // A missing speed or bearing counts as 0.
        float speed = newLocation.hasSpeed() ? newLocation.getSpeed() : 0f;
        float bearing = newLocation.hasBearing() ? newLocation.getBearing() : 0f;
        // E.g. accuracy 8 m at 4 m/s gives 8 / (4 * 5) = 0.4. Standing still or no bearing gives
        // Float.MAX_VALUE, so the bearing is never trusted then.
        float quality = (newLocation.hasBearing() && speed > 0f)
                ? newLocation.getAccuracy() / (speed * QUALITY_WINDOW_S) : Float.MAX_VALUE;
        for (Listener listener : listeners) {
            listener.onGps(this, bearing, speed, quality);
        }
    }

    public boolean hasFix() {
        // A fix counts only for FIX_TIMEOUT_MS after it arrived, however accurate it was.
        return location != null && System.currentTimeMillis() - fixTime < FIX_TIMEOUT_MS;
    }

    /**
     * Accuracy of the recent fix in metres; Float.MAX_VALUE when there is none.
     */
    public float getAccuracy() {
        Location l = location;
        return (hasFix() && l.hasAccuracy()) ? l.getAccuracy() : Float.MAX_VALUE;
    }

    public boolean isAccurate() {
        return getAccuracy() < ACCURATE_METERS;
    }

    public Location getLocation() {
        // A stale fix gives null, never an old position.
        return hasFix() ? location : null;
    }

    public Status getStatus() {
        // OFF wins over a fresh fix.
        if (!active) {
            return Status.OFF;
        }
        if (!hasFix()) {
            return Status.NO_FIX;
        }
        // An accuracy of exactly ACCURATE_METERS counts as inaccurate.
        return isAccurate() ? Status.ACCURATE : Status.INACCURATE;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
