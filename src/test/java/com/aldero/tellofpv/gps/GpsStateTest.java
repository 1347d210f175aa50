/*
 * Feeds phone location fixes through Robolectric's location manager shadow into the app's GpsState
 * while MainActivity runs. The accuracy of each fix decides the status: 5 m is ACCURATE, while 15
 * m and an unset accuracy are INACCURATE. Pausing the screen turns the status OFF and removes
 * every location listener. A second test checks that resetting the smoothed phone tracker puts it
 * back at the origin.
 */
package com.aldero.tellofpv.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.AppTestBase;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.PositionTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/** The phone's location updates, started while the main screen shows, reach the GpsState. */
public class GpsStateTest extends AppTestBase {

    private static Location fix(Float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(47.5);
        l.setLongitude(8.7);
        // With accuracy left unset, GpsState reports Float.MAX_VALUE for it.
        if (accuracy != null)
            l.setAccuracy(accuracy);
        return l;
    }

    /** Delivers the fix a second and a half after the last one (updates are asked once a second). */
    private static void deliver(ShadowLocationManager lm, Location location) {
        // Advancing the main looper by 1500 ms puts each fix more than one update interval after
        // the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The fix is stamped with the current clock so it reads as fresh, not as a stale position.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(location);
        // Runs the callbacks queued by the simulated update so GpsState has seen the fix before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneFixesReachGpsStateWhileMainScreenShows() {
        // Location permission is granted and the EULA skipped so that setup can reach the resumed
        // main screen, which starts the updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppPrefs.setShowEula(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GpsState gps = TelloApp.getInstance().getGpsState();
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        assertEquals(GpsState.Status.NO_FIX, gps.getStatus());
        assertFalse(gps.hasFix());

        Location good = fix(5f);
        deliver(lm, good);
        assertTrue(gps.hasFix());
        assertEquals(good.getLatitude(), gps.getLocation().getLatitude(), 0);
        assertEquals(5f, gps.getAccuracy(), 0f);
        assertTrue(gps.isAccurate());
        assertEquals(GpsState.Status.ACCURATE, gps.getStatus());

        // good enough for the compass sync (under 20 m), not for follow-me (under 10 m)
        deliver(lm, fix(15f));
        assertEquals(15f, gps.getAccuracy(), 0f);
        assertFalse(gps.isAccurate());
        assertEquals(GpsState.Status.INACCURATE, gps.getStatus());

        deliver(lm, fix(null));
        assertTrue(gps.hasFix());
        // A fix with no accuracy still counts as a fix, but as the worst possible accuracy.
        assertEquals(Float.MAX_VALUE, gps.getAccuracy(), 0f);
        assertEquals(GpsState.Status.INACCURATE, gps.getStatus());

        // leaving the main screen stops the updates
        controller.pause();
        assertEquals(GpsState.Status.OFF, gps.getStatus());
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void resetPutsTheSmoothedPhoneTrackerAtTheOrigin() {
        // Moves the tracker off the origin first, so the reset has something to undo.
        PositionTracker.PHONE.update(10, 5, 0);
        PositionTracker.PHONE.reset();
        assertTrue(PositionTracker.PHONE.isAtOrigin());
        assertEquals(0, PositionTracker.PHONE.getNorth(), 1e-9);
    }
}
