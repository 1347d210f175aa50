package com.aldero.tellofpv.flightlog;

import android.location.Location;

import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.util.Util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The track of one flight: the drone's positions sampled once a second between takeoff and
 * landing, plus the tie between the drone's frame and the globe that the KML export needs
 * (origin in the local frame, its latitude and longitude, and the frame's bearing).
 */
public class FlightLog {
    private static final int SAMPLE_INTERVAL_MS = 1000;

    /** The flights recorded since the app started, oldest first. */
    public static final List<FlightLog> logs = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the background sample task reads it outside the class lock.
     */
    private static volatile FlightLog current;

    public double originX;
    public double originY;
    public double latitude;
    public double longitude;
    public double yaw;
    public final long startTime = System.currentTimeMillis();
    public final List<FlightSample> samples = new CopyOnWriteArrayList<>();

    /**
     * Called on every flying state update: a takeoff starts a new log, a landing ends it.
     */
    public static synchronized void onFlying(boolean flying) {
        // Repeated flying updates during one flight keep the same log; only the first starts one.
        if (flying && current == null) {
            current = new FlightLog();
            // Until the drone's frame is tied to the phone's GPS, the track starts at the phone's
            // fix, with the frame taken as facing north.
            Location phone = TelloApp.getInstance().getGpsState().getLocation();
            // Without a phone fix the origin and position stay at zero until a compass sync
            // supplies them.
            if (phone != null) {
                // originX holds north and originY east, matching the sample fields.
                current.originX = PositionTracker.DRONE.getNorth();
                current.originY = PositionTracker.DRONE.getEast();
                current.latitude = phone.getLatitude();
                current.longitude = phone.getLongitude();
            }
            logs.add(current);
            scheduleSample(current);
        } else if (!flying) {
            // Clearing current also ends the sample chain of this log at its next run.
            current = null;
        }
    }

    private static void scheduleSample(final FlightLog log) {
        Util.postBackgroundDelayed(new Runnable() {
            @Override
            public void run() {
                // The identity check ends the chain once landed, and also when a new flight has
                // replaced this log within a second.
                if (current == log) {
                    log.addSample();
                    scheduleSample(log);
                }
            }
        }, SAMPLE_INTERVAL_MS);
    }

    private void addSample() {
        PositionTracker.Coordinate c = PositionTracker.DRONE.getPosition();
        samples.add(new FlightSample(c.north, c.east, c.altitude));
        // Once the drone's frame is tied to the phone's GPS (compass sync), that tie is used.
        Location ref = PositionTracker.referenceLocation;
        PositionTracker refTracker = PositionTracker.referenceTracker;
        if (ref != null && refTracker != null) {
            originX = refTracker.getNorth();
            originY = refTracker.getEast();
            latitude = ref.getLatitude();
            longitude = ref.getLongitude();
            yaw = PositionTracker.referenceBearing;
        }
    }

    public long getDurationSeconds() {
        // One sample per interval, so 90 samples give 90 s; a flight shorter than one interval
        // shows 0.
        return samples.size() * SAMPLE_INTERVAL_MS / 1000;
    }
}
