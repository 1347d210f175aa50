package com.aldero.tellofpv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The presenter feeds the running figures of the current flight on every refresh (frozen after
 * landing, back to 0 at the next takeoff); the totals over all flights accumulate once each.
 */
public class FlightStatsTest extends AppTestBase {

    @Test
    public void totalsAccumulateOverFlights() {
        TelloApp.FlightStats stats = TelloApp.getInstance().getFlightStats();
        // flight 1: takeoff, 3 s, landed (the last values repeat)
        stats.update(0, 0, 0, 0);
        stats.update(2, 3, 5, 1);
        stats.update(4, 8, 7, 3);
        stats.update(4, 8, 7, 3);
        stats.update(4, 8, 7, 3);
        // flight 2: 2 s
        stats.update(0, 0, 0, 0);
        stats.update(1, 2, 3, 2);
        stats.update(1, 2, 3, 2);

        assertEquals(2, AppPrefs.getInt(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_COUNT, 0));
        assertEquals(5, AppPrefs.getLong(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_TOTAL, 0));
        assertEquals(3, AppPrefs.getLong(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_MAX, 0));
        assertEquals(10f, AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_TOTAL, 0f), 1e-4f);
        assertEquals(8f, AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_MAX, 0f), 1e-4f);
        assertEquals(4f, AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXSPEED, 0f), 1e-4f);
        assertEquals(7f, AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXDISTANCE, 0f), 1e-4f);
    }
}
