package com.aldero.tellofpv.flightlog;

import com.aldero.tellofpv.control.PositionTracker;

/**
 * One recorded point of a flight in the drone's local frame (metres north and east of its
 * origin). The altitude is public because the KML export shifts it to ground level.
 */
public class FlightSample {
    public final double north;
    public final double east;
    /**
     * Not final because the KML export shifts it to ground level.
     */
    public double altitude;

    public FlightSample(double north, double east, double altitude) {
        this.north = north;
        this.east = east;
        this.altitude = altitude;
    }

    /**
     * A new Coordinate each call; changing it does not change the sample.
     */
    public PositionTracker.Coordinate getPosition() {
        return new PositionTracker.Coordinate(north, east, altitude);
    }
}
