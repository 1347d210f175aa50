/*
 * Tracks a position in a local north/east/altitude frame in metres, with optional averaging of
 * recent samples over a time window and, for dynamic trackers, linear extrapolation from the last
 * measured velocity. Every sample goes through addSample, which updates the current position, the
 * velocity and the cached prediction, and readers go through getPosition. Static reference state
 * links the local frame to GPS. After setReference fixes a local point, a Location and a bearing,
 * onPhoneLocation turns phone fixes into local samples, and offsetLocation turns local points back
 * into a Location.
 */
package com.aldero.tellofpv.control;

import android.location.Location;

import com.aldero.tellofpv.util.Util;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;

// dead reckoning
public class PositionTracker {
    /**
     * Shared trackers that all start at the origin. PHONE and DRONE extrapolate in getPosition,
     * while HOME returns its last sample unchanged.
     */
    public final static PositionTracker PHONE = new PositionTracker("Phone", true);
    public final static PositionTracker HOME = new PositionTracker("Home", false);
    public final static PositionTracker DRONE = new PositionTracker("Drone", true);
    /**
     * Set together by setReference and cleared together by clearReference. updateFromLocation
     * reads the location and the tracker without checking them, so it needs a reference first.
     */
    public static Location referenceLocation;
    public static PositionTracker referenceTracker;
    /**
     * Degrees subtracted from GPS bearings to turn them into local-frame bearings.
     */
    public static double referenceBearing = 0.0;

    static {
        // Phone samples are averaged over the last 2000 ms.
        PHONE.setSmoothing(2000);
    }

    /**
     * Velocities in metres per second along each axis. Only a dynamic tracker's addSample sets
     * them, and getPosition uses them to extrapolate.
     */
    private double velocityNorth;
    private double velocityEast;
    private double velocityAltitude;
    /**
     * Latest sample, or the window average when smoothing is on; its timestamp is when that
     * Coordinate was created.
     */
    private Coordinate current;
    /**
     * Cached extrapolation, which getPosition rebuilds when it is older than 10 ms.
     */
    private Coordinate predicted;
    /**
     * Kept in arrival order, which pruneSamples relies on when it drops from the head. Used only
     * while smoothingWindow is above zero.
     */
    private Queue<Coordinate> samples = new ConcurrentLinkedQueue<>();
    /**
     * Averaging window in milliseconds; 0 turns averaging off.
     */
    private int smoothingWindow = 0;
    private String name;
    private boolean dynamic;

    public PositionTracker(String name, double n, double e, double altitude, boolean dynamic) {
        this(name, new Coordinate(n, e, altitude), dynamic);
    }

    public PositionTracker(String name, Coordinate c, boolean dynamic) {
        this.name = name;
        this.current = c;
        this.dynamic = dynamic;
    }

    /**
     * Starts from the other tracker's last sample, not from its extrapolated position.
     */
    public PositionTracker(String name, PositionTracker t, boolean dynamic) {
        this(name, t.current, dynamic);
    }

    public PositionTracker(String name, boolean dynamic) {
        this(name, Coordinate.ORIGIN, dynamic);
    }

    /**
     * Treats locationHint as where anchor stands, then finds the point at the local distance from
     * anchor to position, along courseDegs plus the local bearing, using the great-circle
     * destination formula on a sphere. The altitude is position's local altitude, taken as is.
     * Returns null without a hint or an anchor.
     */
    public static Location offsetLocation(Location locationHint, PositionTracker anchor, double courseDegs, Coordinate position) {
        if (locationHint == null || anchor == null) {
            return null;
        }

        // courseDegs turns the local bearing into a true bearing: local 90 with course 30 gives
        // 120 degrees.
        double bearingDeg = courseDegs + anchor.bearingTo(position);
        double distanceM = anchor.distanceTo(position);

        // Mean Earth radius in metres; d below is the distance expressed as an angle in radians.
        double R = 6371000;

        double bearing = Math.toRadians((bearingDeg));

        double lat1 = Math.toRadians(locationHint.getLatitude());
        double lon1 = Math.toRadians(locationHint.getLongitude());
        double d = distanceM / R;
        double lat2 = Math.asin(sin(lat1) * cos(d) +
                cos(lat1) * sin(d) * cos(bearing));
        double lon2 = lon1 + atan2(sin(bearing) * sin(d) * cos(lat1),
                cos(d) - sin(lat1) * sin(lat2));
        // Wraps longitude into [-pi, pi): 3.5 rad becomes 3.5 + 3pi = 12.925, mod 2pi = 0.358,
        // minus pi = -2.783, which equals 3.5 - 2pi. Adding 3pi keeps the left operand positive,
        // because lon1 and the atan2 term each lie within [-pi, pi], so Java's sign-keeping %
        // never goes negative here.
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
        Location ret = new Location("vGPS");
        ret.setLatitude(toDegrees(lat2));
        ret.setLongitude(toDegrees(lon2));
        ret.setAltitude(position.altitude);
        return ret;
    }

    public static void onPhoneLocation(Location location) {
        // Fixes are dropped until a reference exists, since updateFromLocation needs one.
        if (PHONE != null && location != null && referenceTracker != null) {
            PHONE.updateFromLocation(location);

        }

    }

    // anchors the local coordinate frame to a GPS location and bearing
    public static void setReference(PositionTracker initiaTracker, Location l, double bearing) {
        // Copied so that later changes to the caller's Location do not move the reference.
        referenceLocation = new Location(l);
        // Fixed at the initial tracker's north and east (extrapolated if it is dynamic) with
        // altitude 0, and every converted phone fix inherits that altitude.
        referenceTracker = new PositionTracker("RefPos", new Coordinate(initiaTracker.getNorth(), initiaTracker.getEast(), 0), false);
        referenceBearing = bearing;
        // Drops phone samples taken against the old reference so they are not averaged into the
        // new frame.
        PHONE.samples.clear();

        // The phone restarts at the reference point, and the next fix computes its velocity from
        // here.
        PHONE.current = new Coordinate(referenceTracker.getPosition());
    }

    public static boolean hasReference() {
        return referenceLocation != null && referenceTracker != null;
    }

    public static void clearReference() {
        referenceLocation = null;
        referenceTracker = null;
        referenceBearing = 0;
    }

    /**
     * Averages each queued sample newer than sw milliseconds and stamps the result with the
     * current time; samples (0,0,0) and (2,4,1) give (1,2,0.5). With no sample in the window it
     * returns current itself, with its timestamp unchanged.
     */
    private Coordinate averageSamples(int sw) {
        long cutoff = System.currentTimeMillis() - sw;
        Coordinate ret = current;
        double n = 0;
        double e = 0;
        double aTotal = 0;
        int count = 0;
        for (Coordinate c : samples) {
            // Strictly newer: a sample exactly at the cutoff survives pruneSamples but is left out
            // of the average.
            if (c.timestamp > cutoff) {
                count++;
                n += c.north;
                e += c.east;
                aTotal += c.altitude;
            }
        }
        if (count != 0) {
            ret = new Coordinate(
                    n / count,
                    e / count,
                    aTotal / count);
        }

        return ret;
    }

    /**
     * Both branches smooth the same way. The dynamic branch also derives velocity from the move
     * between the previous and the new current position, so with smoothing on it is the velocity
     * of the average.
     */
    private void addSample(Coordinate pos) {
        if (!dynamic) {
            if (smoothingWindow > 0) {
                samples.add(pos);
                pruneSamples();
                pos = averageSamples(smoothingWindow);
            }
            current = pos;
        } else {
            // Kept before current is replaced, since the velocity needs both ends.
            Coordinate old = current;
            if (smoothingWindow > 0) {
                samples.add(pos);
                pruneSamples();
                pos = averageSamples(smoothingWindow);
            }
            current = pos;
            // A fresh prediction equal to the new position, so getPosition returns it unchanged
            // for the next 10 ms.
            predicted = new Coordinate(current);

            // Interval in ms; at 20 ms or less the velocity is zeroed rather than dividing by a
            // tiny gap. Otherwise t becomes 1000/interval: 0.5 m north over 250 ms gives 0.5 * 4 =
            // 2 m/s.
            double t = (current.timestamp - old.timestamp);
            if (t > 20) {
                t = 1000 / t;
                velocityEast = (current.east - old.east) * t;
                velocityNorth = (current.north - old.north) * t;
                velocityAltitude = (current.altitude - old.altitude) * t;
            } else {
                velocityEast = 0;
                velocityNorth = 0;
                velocityAltitude = 0;
            }
        }


    }

    /**
     * Removes head samples older than the window and stops at the first one inside it or at an
     * empty queue, so it assumes timestamps rise along the queue.
     */
    private void pruneSamples() {
        long ct = System.currentTimeMillis() - smoothingWindow;
        while (true) {
            Coordinate c = samples.peek();
            if (c == null || c.timestamp >= ct) {
                break;
            }
            samples.remove();
        }
    }

    /**
     * Horizontal distance only; a null target gives 0.
     */
    public double distanceTo(Coordinate other) {
        if (other == null) {
            return 0.0;
        }
        return getPosition().distanceTo(other);
    }

    /**
     * Returns a new fixed tracker d metres from this position along bearing b degrees, raised by
     * a.
     */
    public PositionTracker offsetBy(String name, double d, double b, double a) {
        Coordinate tmp = getPosition().offset(d, b);
        return new PositionTracker(name, new Coordinate(tmp.north, tmp.east, tmp.altitude + a), false);
    }

    public void update(double n, double e, double altitude) {
        addSample(new Coordinate(n, e, altitude));
    }

    /**
     * In milliseconds. Changing it leaves queued samples in place, and pruning uses the new value
     * from the next sample on.
     */
    public void setSmoothing(int value) {
        smoothingWindow = value;
    }

    /**
     * Takes the other tracker's position, extrapolated if it is dynamic, as a new sample stamped
     * now; null is ignored.
     */
    public void setFrom(PositionTracker t) {
        if (t != null) {
            addSample(new Coordinate(t.getPosition()));
        }
    }

    /**
     * Degrees clockwise from north, in (-180, 180]; 0 for null or the same point.
     */
    public double bearingTo(Coordinate other) {
        if (other == null) {
            return 0.0;
        }
        return getPosition().bearingTo(other);
    }

    public double distanceTo(PositionTracker other) {
        if (other == null) {
            return 0.0;
        }
        return getPosition().distanceTo(other.getPosition());
    }

    /**
     * Converts a GPS fix into the local frame: it takes the distance and bearing from the
     * reference location, turns the bearing by -referenceBearing, and lays the result off from the
     * reference tracker's point. A fix 10 m away at bearing 100 with referenceBearing 10 lands 10
     * m east of it. The GPS altitude is not used.
     */
    public void updateFromLocation(Location l) {
        double distance = referenceLocation.distanceTo(l);
        double bearing = referenceLocation.bearingTo(l) - referenceBearing;
        addSample(referenceTracker.getPosition().offset(distance, bearing));
    }

    public double getAltitude() {
        return getPosition().altitude;
    }

    public double bearingTo(PositionTracker other) {
        if (other == null) {
            return 0.0;
        }
        return getPosition().bearingTo(other.getPosition());
    }

    public double getNorth() {
        return getPosition().north;
    }

    /**
     * Matches north and east exactly; altitude is ignored.
     */
    public boolean isAt(PositionTracker other) {
        return (other != null) && getPosition().isSameAs(other.getPosition());
    }

    public void reset() {
        // The origin sample's zero timestamp keeps it out of the average, which then falls back to
        // the current position: older samples are dropped and the current position set first.
        samples.clear();
        current = Coordinate.ORIGIN;
        addSample(Coordinate.ORIGIN);
    }

    public double getEast() {
        return getPosition().east;
    }

    /**
     * Dynamic trackers extrapolate current by velocity times elapsed seconds: north 0 at the last
     * sample, moving at 2 m/s, read 500 ms later gives 1.0. The result is cached for 10 ms. Once
     * the last sample is 5 s old the cache is no longer rebuilt, unless no prediction exists yet,
     * so the position holds where it last was.
     */
    public Coordinate getPosition() {
        Coordinate ret;
        if (dynamic) {
            if (predicted == null || ((System.currentTimeMillis() - predicted.timestamp) > 10 && (System.currentTimeMillis() - current.timestamp) < 5000)) {
                double n = current.north + (velocityNorth * (System.currentTimeMillis() - current.timestamp) / 1000.0);
                double e = current.east + (velocityEast * (System.currentTimeMillis() - current.timestamp) / 1000.0);
                double a = current.altitude + (velocityAltitude * (System.currentTimeMillis() - current.timestamp) / 1000.0);
                predicted = new Coordinate(n, e, a);
            }
            ret = predicted;
        } else {
            ret = current;
        }
        return ret;
    }

    /**
     * Horizontal speed in m/s from the last velocity. It stays 0 for fixed trackers, whose
     * velocity addSample does not set.
     */
    public double getSpeed() {
        return Math.hypot(velocityNorth, velocityEast);
    }

    /**
     * Hash and equality follow getPosition, altitude included, so for a moving dynamic tracker
     * they can change over time. The name and the dynamic flag take no part.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getPosition());
    }

    /**
     * Checks current, not the prediction, by value; timestamps take no part in Coordinate
     * equality.
     */
    public boolean isAtOrigin() {
        return Coordinate.ORIGIN.equals(current);
    }

    public long getTimestamp() {
        return current.timestamp;
    }

    /**
     * Largest horizontal distance of any queued sample from the window average; 0 with no samples.
     */
    public double getJitter() {
        Coordinate a = averageSamples(smoothingWindow);
        double mm = 0;
        for (Coordinate c : samples) {
            mm = Math.max(c.distanceTo(a), mm);
        }
        return mm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionTracker that = (PositionTracker) o;
        return Objects.equals(getPosition(), that.getPosition());
    }

    @Override
    public String toString() {
        // Fixed trackers print Fixed in place of the speed, which is still passed but not used.
        String f = dynamic ? "%S %S %.2fm/s" : "%S %S Fixed";
        return Util.formatOrDefault(f,
                name == null ? "?" : name,
                getPosition(),
                getSpeed());

    }

    /**
     * An immutable point in the local frame, stamped with its creation time in milliseconds.
     */
    public static class Coordinate {
        /**
         * Timestamp 0 places it before any smoothing window, which reset relies on.
         */
        public static final Coordinate ORIGIN = new Coordinate(0.0, 0.0, 0, 0);
        final long timestamp;
        public final double east;
        public final double north;
        public final double altitude;

        public Coordinate(double n, double e, double a) {
            this(n, e, a, System.currentTimeMillis());
        }

        public Coordinate(double n, double e, double a, long t) {
            north = n;
            east = e;
            altitude = a;
            timestamp = t;
        }

        /**
         * Copies the position but stamps it now, so a copy counts as a fresh sample.
         */
        public Coordinate(Coordinate c) {
            this(c.north, c.east, c.altitude, System.currentTimeMillis());
        }

        /**
         * Horizontal only: (0,0) to (3,4) is 5.
         */
        public double distanceTo(Coordinate other) {
            if (other == null || isSameAs(other)) {
                return 0;
            }
            return Math.hypot(other.north - north, other.east - east);
        }

        /**
         * Moves d metres along bearing b degrees clockwise from north, adding cos to north and sin
         * to east; 10 m at 90 adds 10 east and about 6e-16 north. Altitude is kept and the result
         * is stamped now.
         */
        public Coordinate offset(double d, double b) {
            b = Math.toRadians(b);
            double n = Math.cos(b) * d;
            double e = Math.sin(b) * d;
            return new Coordinate(north + n, east + e, altitude);
        }


        /**
         * Exact comparison of north and east only; other must not be null.
         */
        public boolean isSameAs(Coordinate other) {
            return this.north == other.north && this.east == other.east;
        }

        /**
         * atan2(east, north) measures from north toward east: one metre east gives 90, one metre
         * south gives 180.
         */
        public double bearingTo(Coordinate other) {
            if (other == null || isSameAs(other)) {
                return 0;
            }
            double de = other.east - this.east;
            double dn = other.north - this.north;
            return Math.toDegrees(Math.atan2(de, dn));
        }

        /**
         * Double.compare treats NaN as equal to itself and 0.0 as different from -0.0. The
         * timestamp is left out, matching hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Coordinate that = (Coordinate) o;
            return Double.compare(that.north, north) == 0 &&
                    Double.compare(that.east, east) == 0
                    && Double.compare(that.altitude, altitude) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(north, east, altitude);
        }

        @Override
        public String toString() {
            return Util.formatOrDefault("N:%.2f E:%.2f A:%.2f", north, east, altitude);
        }
    }
}
