package com.aldero.tellofpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.aldero.tellofpv.autopilot.VrConfigAction;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.views.EyeView;
import com.aldero.vgps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import tello.standin.TelloStandIn;

@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class VrTest extends AppTestBase {

    private TelloStandIn drone;
    /**
     * The test keeps the controller so it can pause and resume the main screen around the
     * activities it starts.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        drone = DroneRig.startDrone();
        mainController = Robolectric.buildActivity(MainActivity.class);
        main = startMain(mainController);
    }

    @After
    public void stopDrone() {
        drone.stop();
    }

    /** Starts the main screen, accepts the EULA and waits for the stand-in's link and telemetry. */
    static MainActivity startMain(ActivityController<MainActivity> controller) {
        MainActivity main = controller.setup().get();
        ShadowActivity.IntentForResult eula = startedForResult(main, EulaActivity.class);
        Activity eulaActivity = Robolectric.buildActivity(EulaActivity.class, eula.intent).setup().get();
        eulaActivity.findViewById(R.id.btnEulaAccept).performClick();
        shadowOf(main).receiveResult(eula.intent, Activity.RESULT_OK, shadowOf(eulaActivity).getResultIntent());
        assertTrue("link " + TelloApp.getInstance().getDroneController().isLinkReady(), DroneRig.runUntil(20000,
                () -> TelloApp.getInstance().getDroneController().isLinkReady()
                        && TelloApp.getInstance().getDroneController().getBattery() > 0));
        return main;
    }

    /**
     * A 200 ms press on the take-off button, then a wait of up to 10 s for the app to report
     * flight.
     */
    static void takeOff(MainActivity main) {
        // the take-off button is a controller button: a short press
        DroneRig.press(main.findViewById(R.id.btnTakeoff), 200);
        assertTrue(DroneRig.runUntil(10000, () -> TelloApp.getInstance().getDroneController().isFlying()));
    }

    @Test
    public void vrShowsVideoAndHudInBothEyesAndConfigIsStored() throws Exception {
        // 73 is a marker that the test later looks for in the status text of both eyes.
        drone.setBattery(73);
        takeOff(main); // the VR setup, an autopilot, runs only in flight
        main.findViewById(R.id.btnVr).performClick();
        ShadowActivity.IntentForResult started = startedForResult(main, VrActivity.class);
        // 42 is the request code the main screen uses for the VR screen.
        assertEquals(42, started.requestCode);
        // The main screen is paused, as it would be when the VR screen covers it.
        mainController.pause();
        VrActivity vr = Robolectric.buildActivity(VrActivity.class, started.intent).setup().get();
        EyeView left = vr.findViewById(R.id.eyeLeft);
        EyeView right = vr.findViewById(R.id.eyeRight);
        assertTrue(status(left), DroneRig.runUntil(8000, () -> status(left).contains("73") && status(right).contains("73")));
        assertEquals(status(left), status(right));
        // sps is non-null only once each eye's video view has taken an SPS from the stream.
        assertTrue(DroneRig.runUntil(8000, () -> sps(left) != null && sps(right) != null));

        // a tap opens the VR setup in the eyes; "+" on the centre row moves the eyes apart and is kept
        vr.findViewById(R.id.vrRoot).performClick();
        // The tap starts VrConfigAction as the muxer's active autopilot.
        assertTrue(TelloApp.getInstance().getInputMuxer().getActiveAutopilot() instanceof VrConfigAction);
        // The setup rows are laid out into the eyes after the tap, so the test waits for the "+"
        // view to exist before it uses it.
        assertTrue(DroneRig.runUntil(2000, () -> left.findViewById(R.id.txtRight) != null));
        int before = AppPrefs.getVrCenterX();
        View content = right.findViewById(R.id.eyeContent);
        float rightX = content.getTranslationX();
        // The "+" is taken from the left eye, while the shift is read from the right eye's
        // content. One touch changes both eyes.
        View plus = left.findViewById(R.id.txtRight);
        long now = SystemClock.uptimeMillis();
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // One tap moves the stored centre offset up by exactly one.
        assertEquals(before + 1, AppPrefs.getVrCenterX());
        assertNotEquals(rightX, content.getTranslationX(), 0.01f);
        // The two eyes move in opposite directions: the left content's translation is the negative
        // of the right's.
        assertEquals(-content.getTranslationX(), left.findViewById(R.id.eyeContent).getTranslationX(), 0.01f);

        // back to the main screen: the setup (an autopilot) is stopped
        vr.onBackPressed();
        // Going back is delivered to the main screen by hand as a cancel with no data, and the
        // main screen is then resumed so it can stop the setup autopilot.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        mainController.resume();
        assertFalse(TelloApp.getInstance().getInputMuxer().hasAutopilot());
    }

    @Test
    public void compassSyncTiesDroneFrameToPhoneGps() throws Exception {
        // The permission is granted and the main screen is paused and resumed, so its resume path
        // runs again with location allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mainController.pause().resume();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setAccuracy(4f);
        fix.setTime(System.currentTimeMillis());
        // Both wall-clock and elapsed-realtime times are set to now, so the fix counts as current.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        DroneRig.run(100);
        // An accuracy of 4 in the app's GpsState shows that the simulated fix reached it.
        assertEquals(4f, TelloApp.getInstance().getGpsState().getAccuracy(), 0.01f);

        takeOff(main);
        // too close to home: no compass
        main.findViewById(R.id.btnNorth).performClick();
        // Right after take-off the drone is at home, so the north button opens no compass screen.
        assertNull(startedForResult(main, CameraCompassActivity.class));

        // in the first 5 s after the home fix a jump in position moves home
        assertTrue(DroneRig.runUntil(12000, () -> TelloApp.getInstance().getDroneController().isNavigationReady()
                && System.currentTimeMillis() > PositionTracker.HOME.getTimestamp() + 5200));
        for (int north = 1; north <= 8; north++) {
            drone.setPosition(north, 0, 1.2, 0);
            DroneRig.run(250);
        }
        assertTrue(DroneRig.runUntil(5000, () -> TelloApp.getInstance().getDroneController().getDistanceHome() > 5));
        main.findViewById(R.id.btnNorth).performClick();
        ShadowActivity.IntentForResult started = startedForResult(main, CameraCompassActivity.class);
        // 666 is the request code for the compass screen.
        assertEquals(666, started.requestCode);

        // the phone held upright, its camera facing north
        SensorManager sm = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rv);
        Activity compass = Robolectric.buildActivity(CameraCompassActivity.class, started.intent).setup().get();
        // The rotation vector holds axis times sin(θ/2) and then cos(θ/2), so x = w = √0.5 is a
        // 90° turn about the phone's x axis. Lying flat with its top to north, the phone then
        // stands upright with its back camera facing north.
        float s = (float) Math.sqrt(0.5);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rv)
                .setValues(new float[]{s, 0, 0, s}).build());
        compass.findViewById(R.id.btnCompassOk).performClick();
        Intent result = shadowOf(compass).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(compass).getResultCode());
        float heading = result.getFloatExtra("heading", Float.NaN);
        // A heading of north may come out just above 0 or just below 360, so both sides of the
        // wrap are accepted.
        assertTrue("heading " + heading, heading < 1 || heading > 359);
        // The result also carries the GPS fix as "loc", with the latitude of 48.1 fed in above.
        assertEquals(48.1, ((Location) result.getParcelableExtra("loc")).getLatitude(), 1e-9);

        // The reference is set only when the main screen handles the compass result, not when the
        // compass screen finishes.
        assertFalse(PositionTracker.hasReference());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(PositionTracker.hasReference());
        DroneRig.run(100);
        // The confirmation toast comes after the result is handled, so the looper runs for 100 ms
        // first.
        assertEquals(main.getString(R.string.gps_sync), ShadowToast.getTextOfLatestToast());
    }

    private static String status(EyeView eye) {
        return ((TextView) eye.findViewById(R.id.eyeTxtStatus)).getText().toString();
    }

    /** The SPS the eye's video view kept from the stream (its decoder is built from it). */
    private static Object sps(EyeView eye) {
        // The eye's video view keeps the SPS in a private field named "sps", so it is read by
        // reflection.
        try {
            Field f = eye.findViewById(R.id.eyeVideo).getClass().getDeclaredField("sps");
            f.setAccessible(true);
            return f.get(eye.findViewById(R.id.eyeVideo));
        } catch (ReflectiveOperationException e) {
            // A missing field or a denied access fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
