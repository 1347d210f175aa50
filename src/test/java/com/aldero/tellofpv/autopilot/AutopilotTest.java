package com.aldero.tellofpv.autopilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.AppTestBase;
import com.aldero.tellofpv.DroneRig;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.TelloState;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tello.standin.TelloStandIn;

/**
 * The autopilots from the main screen's buttons and AP menu, flown on the drone stand-in.
 */
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class AutopilotTest extends AppTestBase {

    private TelloStandIn drone;
    private MainActivity activity;
    /**
     * The app's DroneController, read for flight state, positions, home, the POI and countdowns.
     */
    private DroneController state;
    /**
     * The app's InputMuxer, which holds the active autopilot and the headless flag.
     */
    private InputMuxer muxer;

    @Before
    public void takeOff() throws Exception {
        drone = DroneRig.startDrone();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = TelloApp.getInstance().getDroneController();
        muxer = TelloApp.getInstance().getInputMuxer();
        assertTrue(DroneRig.runUntil(15000, () -> drone.isConnected()));
        press(R.id.btnTakeoff, 100);
        assertTrue(DroneRig.runUntil(15000, () -> state.isFlying() && drone.getMode() == TelloStandIn.MODE_HOVER));
        // in the first 5 s after the home fix a jump in position moves home: the tests place the
        // stand-in after that
        assertTrue(DroneRig.runUntil(15000, () -> state.isNavigationReady()
                && System.currentTimeMillis() > PositionTracker.HOME.getTimestamp() + 5200));
    }

    @After
    public void stopDrone() {
        drone.stop();
    }

    @Test
    public void rthFliesHomeAndLongPressSetsNewHome() {
        // 5 m north and 4 m west puts the drone √41 ≈ 6.4 m from home, facing 200°.
        place(5, -4, 200);
        // A short press starts return-home. The long press further down does something else.
        press(R.id.btnRth, 100);
        assertTrue(muxer.getActiveAutopilot() instanceof ReturnHomeAction);
        until(3000, () -> hud().startsWith("Returning home"));
        until(60000, () -> !muxer.hasAutopilot());
        // the autopilot ends within 0.2 m as the drone reports it; the stand-in, moved by stick
        // packets every 500 ms, may coast a little further before its next packet stops it
        assertTrue("app " + state.getDistanceHome(), state.getDistanceHome() < 0.2);
        assertTrue("drone " + Math.hypot(drone.getNorth(), drone.getEast()), Math.hypot(drone.getNorth(), drone.getEast()) < 0.4);
        assertEquals(Util.getString(R.string.ap_deact_arrival), ShadowToast.getTextOfLatestToast());

        place(3, 2, 0);
        // 3 m north and 2 m east is √13 ≈ 3.6 m from home, past the 3 m checked here.
        assertTrue("home " + state.getHomePosition() + " drone " + state.getDronePosition(), state.getDistanceHome() > 3);
        // A 1200 ms press starts no autopilot. Instead home moves to the drone, so the distance
        // falls below 0.3 m.
        press(R.id.btnRth, 1200);
        assertFalse(muxer.hasAutopilot());
        until(3000, () -> state.getDistanceHome() < 0.3);
    }

    @Test
    public void rthLandsAtHomeNotWhenHeadlessAsksOnTheWay() {
        // With RTH_LAND set, return-home is expected to send exactly one LAND on arrival.
        AppPrefs.setBoolean(AppPrefs.PrefKey.RTH_LAND, true);
        place(5, 0, 180);
        press(R.id.btnRth, 100);
        until(3000, () -> hud().startsWith("Returning home"));
        // Headless is switched on mid-flight to show it does not end return-home: for 1.5 s no
        // LAND is sent and the autopilot stays.
        muxer.setHeadless(true); // a controller's headless button
        assertTrue(muxer.isHeadless());
        DroneRig.run(1500);
        assertEquals(0, drone.count(Command.LAND));
        assertTrue(muxer.getActiveAutopilot() instanceof ReturnHomeAction);
        muxer.setHeadless(false);
        until(60000, () -> !muxer.hasAutopilot());
        assertEquals(Util.getString(R.string.ap_deact_arrival), ShadowToast.getTextOfLatestToast());
        until(3000, () -> drone.count(Command.LAND) == 1);
    }

    @Test
    public void stickInputStopsAnAutopilot() {
        place(6, 0, 0);
        press(R.id.btnRth, 100);
        until(3000, () -> hud().startsWith("Returning home"));
        View stick = activity.findViewById(R.id.joyR);
        // The touch starts at the stick's centre and moves right by 80 % of half its width, to x =
        // 1.8 times the centre.
        float x = stick.getWidth() / 2f, y = stick.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        stick.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        stick.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + x * 0.8f, y, 0));
        // The autopilot must drop while the finger is still down. The ACTION_UP is sent only
        // afterwards.
        until(2000, () -> !muxer.hasAutopilot());
        stick.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(Util.getString(R.string.ap_user_input), ShadowToast.getTextOfLatestToast());
        // hud() reads empty once the HUD view is hidden.
        until(1000, () -> hud().isEmpty());
    }

    @Test
    public void setPoiAheadThenLockTurnsToIt() {
        place(0, 0, 0);
        // A long press on the POI button opens PoiSetAction. Its first parameter is the distance
        // read next.
        press(R.id.btnSetPoi, 1200);
        assertTrue(muxer.getActiveAutopilot() instanceof PoiSetAction);
        int distance = muxer.getActiveAutopilot().getParams()[0].getValue();
        ok();
        until(3000, () -> state.hasPoi() && !muxer.hasAutopilot());
        // With yaw 0 the POI lies the chosen distance due north and on the north axis, each within
        // 0.3 m.
        assertEquals(distance, state.getPoi().getNorth(), 0.3);
        assertEquals(0, state.getPoi().getEast(), 0.3);

        place(0, 0, 90);
        DroneRig.apMenu(activity, R.id.mnuApLockPoi);
        assertEquals(0, PoiLockAction.items[0].getValue());
        ok();
        until(15000, () -> Math.abs(normalize(drone.getYaw())) < 4 && muxer.getActiveAutopilot().isActive());
        assertTrue(hud().startsWith("Locked on the POI"));
        muxer.stopAutopilot(0);
    }

    @Test
    public void circleCompletesItsLaps() {
        PoiCircleAutopilot.options[0].setSelection(3);
        PoiCircleAutopilot.options[1].setValue(-50);
        PoiCircleAutopilot.options[3].setCount(1);
        place(0, 0, 0);
        // start bypasses the panel: it sets the autopilot on the muxer, zeroes its delay and
        // starts it.
        PoiCircleAutopilot circle = start(new PoiCircleAutopilot());
        // A one-element array lets the lambda keep the largest distance from home it sees.
        double[] farthest = {0};
        until(60000, () -> {
            farthest[0] = Math.max(farthest[0], Math.hypot(drone.getNorth(), drone.getEast()));
            return !circle.isEngaged();
        });
        assertTrue(circle.getDescription(), circle.getDescription().contains("1/1"));
        // across the circle from the start, 3 m from the centre, and back
        assertTrue("farthest " + farthest[0], farthest[0] > 5);
        assertTrue(Math.hypot(drone.getNorth(), drone.getEast()) < 1.5);
    }

    @Test
    public void panoramaTakesItsPhotosAtEvenHeadings() {
        AppPrefs.setPhotosPano360(4);
        place(0, 0, 30);
        // The panorama button takes photos only in photo mode, so video mode is switched off first
        // if it is on.
        if (state.isVideoMode()) {
            press(R.id.switchCameraMode, 100);
            until(3000, () -> !state.isVideoMode());
        }
        press(R.id.btnPano360, 100);
        assertTrue(muxer.getActiveAutopilot() instanceof Pano360Autopilot);
        List<Double> headings = new ArrayList<>();
        until(90000, () -> {
            if (drone.count(Command.TAKE_PIC) > headings.size())
                headings.add(drone.getYaw());
            return !muxer.hasAutopilot();
        });
        assertEquals(Util.getString(R.string.ap_deact_success_pano), ShadowToast.getTextOfLatestToast());
        assertEquals(4, headings.size());
        // Shot i is expected at 30 + 90·i, that is 30, 120, 210 and 300°, each within 4° after
        // normalize.
        for (int i = 0; i < 4; i++)
            assertEquals("shot " + i + " at " + headings, 0, normalize(headings.get(i) - 30 - 90 * i), 4);
    }

    @Test
    public void videoModeTurnsOnceAround() {
        if (!state.isVideoMode()) {
            press(R.id.switchCameraMode, 100);
            until(3000, () -> state.isVideoMode());
        }
        place(0, 0, 0);
        press(R.id.btnPano360, 100);
        Autopilot spin = muxer.getActiveAutopilot();
        assertTrue(spin instanceof Video360Autopilot);
        for (int i = 0; i < 6; i++)
            spin.increaseParam(0);
        assertEquals(70, spin.getParams()[0].getValue());
        // at 30 % the drone turns less than the 6 degree aligned window between two telemetry
        // reports, and the stick packet that stops it (every 500 ms) comes within the tolerance
        for (int i = 0; i < 4; i++)
            spin.decreaseParam(0);
        // The delay is zeroed so the spin starts at once. It is started directly rather than
        // through the panel.
        spin.setDelay(0);
        spin.start();
        // turned[0] sums the turns and turned[1] holds the last yaw, starting at the 0 placed
        // above. Each step is normalized, so going from 170 to −170 adds 20, not −340.
        double[] turned = {0, 0};
        until(60000, () -> {
            turned[0] += normalize(drone.getYaw() - turned[1]);
            turned[1] = drone.getYaw();
            return !spin.isEngaged();
        });
        // One full turn is 360°, give or take 10°.
        assertEquals(360, turned[0], 10);
    }

    @Test
    public void dronieAndBoomerangFlyOutAndEnd() {
        // Each call is on a new instance, yet the last one reads 3, so the parameter is kept
        // outside the instances. Twenty steps down and then two up must leave it at 3.
        for (int i = 0; i < 20; i++)
            new ReturnPathAction(false).decreaseParam(0);
        for (int i = 0; i < 2; i++)
            new ReturnPathAction(false).increaseParam(0);
        assertEquals(3, new ReturnPathAction(false).getParams()[0].getValue());
        place(0, 0, 0);
        ReturnPathAction dronie = start(new ReturnPathAction(false));
        until(20000, () -> !dronie.isEngaged());
        // it ends once the app sees 3 m; the stand-in flies on until the next stick packet, which
        // comes every 500 ms, or later on a loaded machine
        double out = Math.hypot(drone.getNorth(), drone.getEast());
        // The dronie is expected to end between 2.9 and 4.5 m out.
        assertTrue("distance " + out, out > 2.9 && out < 4.5);
        assertTrue(drone.getHeight() > 1.6);

        place(0, 0, 0);
        ReturnPathAction boomerang = start(new ReturnPathAction(true));
        double[] farthest = {0};
        until(30000, () -> {
            farthest[0] = Math.max(farthest[0], Math.hypot(drone.getNorth(), drone.getEast()));
            return !boomerang.isEngaged();
        });
        assertTrue(farthest[0] > 2.8);
        // The boomerang passes 2.8 m out and then ends within 0.5 m of where it started.
        assertTrue(Math.hypot(drone.getNorth(), drone.getEast()) < 0.5);
    }

    @Test
    public void followMeIsOfferedWithItsFlagsAndFollowsThePhone() {
        activity.findViewById(R.id.btnApMenu).performClick();
        // Follow-me stays hidden in the AP menu until both the FOLLOWME and EXPB_TESTER prefs are
        // set.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.mnuApFollowMe).isVisible());
        AppPrefs.setBoolean(AppPrefs.PrefKey.FOLLOWME, true);
        AppPrefs.setBoolean(AppPrefs.PrefKey.EXPB_TESTER, true);
        // the compass sync, with the drone 6 m north of home: ties the drone's frame to the phone's
        // GPS at home, north up
        place(6, 0, 90);
        // The drone is 6 m north of home facing east when the phone's home fix is passed with
        // heading 0.
        state.updateLocation(phoneAt(0), 0);
        // At the start the phone is 18 m north, 12 m ahead of the drone at 6 m.
        phone(18);
        DroneRig.apMenu(activity, R.id.mnuApFollowMe);
        Autopilot follow = muxer.getActiveAutopilot();
        assertTrue(ShadowToast.getTextOfLatestToast(), follow instanceof FollowMeAutopilot);
        // The phone is due north, so the drone must first turn from 90° to face north.
        until(15000, () -> Math.abs(normalize(drone.getYaw())) < 5);
        for (int i = 0; i < 40; i++) {
            // The phone is held at 22 m north for 40 steps of 250 ms, 10 s in all. The drone is
            // then expected at 10 m north ± 1, still 12 m behind the phone.
            phone(22);
            DroneRig.run(250);
        }
        assertEquals(10, drone.getNorth(), 1);
        assertTrue(hud().startsWith("Following the phone"));
        muxer.stopAutopilot(0);
    }

    private static android.location.Location phoneAt(double north) {
        android.location.Location l = new android.location.Location("gps");
        // 111195 m is one degree of latitude on a 6371 km Earth, so north metres become a latitude
        // offset from 47°, with longitude fixed at 8°.
        l.setLatitude(47 + north / 111195.0);
        l.setLongitude(8);
        l.setAccuracy(3);
        return l;
    }

    /** A phone fix the given metres north of home, as the location updates bring it. */
    private static void phone(double north) {
        // The fix is given to both the app's GpsState and PositionTracker, as a real location
        // update would be.
        TelloApp.getInstance().getGpsState().onLocation(phoneAt(north));
        PositionTracker.onPhoneLocation(phoneAt(north));
    }

    @Test
    public void panelChangesValuesAndCancelsOrStarts() {
        PoiCircleAutopilot.options[0].setSelection(3);
        // options[3] is the lap count, which the panel shows below as "Laps: 1".
        PoiCircleAutopilot.options[3].setCount(1);
        DroneRig.apMenu(activity, R.id.mnuApCirclePoi);
        Autopilot circle = muxer.getActiveAutopilot();
        // Row 4 counts only rows that have a description, so the delay row comes right after the
        // parameters.
        View laps = row(4);
        assertEquals("Laps: 1", text(laps));
        touch(laps.findViewById(R.id.txtRight));
        assertEquals("Laps: 2", text(laps));
        touch(laps.findViewById(R.id.txtLeft));
        touch(laps.findViewById(R.id.txtLeft));
        // Two steps down from 2 reach 0 laps.
        assertEquals("Laps: 0", text(laps));
        View delay = row(5);
        String before = text(delay);
        touch(delay.findViewById(R.id.txtRight));
        // The expected text keeps the label without its trailing number and adds one to that
        // number. For example, "Delay: 5" becomes "Delay: 6". This relies on the label itself
        // holding no digits.
        assertEquals(before.replaceAll("\\d+$", "") + (Integer.parseInt(before.replaceAll("\\D", "")) + 1), text(delay));
        // The delay is stepped down until it reads 2.
        while (!text(delay).endsWith(": 2"))
            touch(delay.findViewById(R.id.txtLeft));

        // Cancel on the panel must leave nothing engaged, clear the muxer and hide the HUD holder.
        activity.findViewById(R.id.txtCancel).performClick();
        DroneRig.run(300);
        assertFalse(circle.isEngaged());
        assertNull(muxer.getActiveAutopilot());
        assertEquals(View.GONE, activity.findViewById(R.id.hudApHolder).getVisibility());

        DroneRig.apMenu(activity, R.id.mnuApCirclePoi);
        ok();
        assertTrue(muxer.getActiveAutopilot().isActive());
        // With a delay still set, OK starts a countdown before the circle flies. The stick values
        // then turn non-zero within 4 s.
        assertTrue(state.getCountdown(TelloState.StateEvent.TIMER_AP) > 0);
        until(4000, () -> drone.getSticks()[0] != 0);
        // The 0 laps set on the panel before the cancel is still held in the option.
        assertEquals(0, PoiCircleAutopilot.options[3].getValue());
        muxer.stopAutopilot(0);

        // the circle's centre steps down from 3 m ahead through the POI and home to the phone
        DroneRig.apMenu(activity, R.id.mnuApCirclePoi);
        // Six steps down on the first row take the centre choice to −2, which shows the
        // no-position text.
        for (int i = 0; i < 6; i++)
            touch(row(1).findViewById(R.id.txtLeft));
        assertEquals(-2, PoiCircleAutopilot.options[0].getValue());
        assertEquals(Util.getString(R.string.ap_poi_circle_what) + ": " + Util.getString(R.string.ap_poi_vgps_nopos), text(row(1)));
        muxer.stopAutopilot(0);
    }

    // --- helpers ---

    /** Puts the stand-in at north/east (m) and heading, and waits until the app sees it still there. */
    private void place(double north, double east, double yaw) {
        drone.setPosition(north, east, 1.0, yaw);
        until(3000, () -> Math.abs(normalize(state.getYaw() - yaw)) < 1
                && Math.abs(state.getDronePosition().getNorth() - north) < 0.1
                && Math.abs(state.getDronePosition().getEast() - east) < 0.1
                && PositionTracker.DRONE.getSpeed() < 0.1);
    }

    private <T extends Autopilot> T start(T autopilot) {
        muxer.setAutopilot(autopilot);
        autopilot.setDelay(0);
        autopilot.start();
        // start also checks that the autopilot reports active right after starting.
        assertTrue(autopilot.isActive());
        return autopilot;
    }

    private static double normalize(double angle) {
        // Java's % keeps the sign, so adding 540 first maps any angle to [−180, 180). For example,
        // 350 gives 890 % 360 − 180 = −10, and −190 gives 170.
        return ((angle % 360) + 540) % 360 - 180;
    }

    private static void until(long millis, BooleanSupplier condition) {
        // A timeout fails the test at once instead of returning false.
        assertTrue(DroneRig.runUntil(millis, condition));
    }

    private String hud() {
        TextView view = activity.findViewById(R.id.hudAutopilot);
        // A hidden HUD reads as an empty string, so startsWith and isEmpty can be used without
        // checking visibility.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void press(int id, long millis) {
        DroneRig.press(activity.findViewById(id), millis);
    }

    /** The panel's OK, once the panel shows. */
    private void ok() {
        // The panel's OK view is added after the panel shows, so the test waits for it to exist
        // before clicking.
        until(3000, () -> activity.findViewById(R.id.txtOk) != null);
        activity.findViewById(R.id.txtOk).performClick();
        // 300 ms of running after OK lets the panel's click take effect before the test checks it.
        DroneRig.run(300);
    }

    /** The panel's n-th row (from 1: the parameters, then the delay). */
    private View row(int n) {
        until(3000, () -> activity.findViewById(R.id.parameterHolder) != null);
        ViewGroup holder = activity.findViewById(R.id.parameterHolder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            // Only children that have a description count as rows. n is counted down, so the n-th
            // such child is returned.
            if (holder.getChildAt(i).findViewById(R.id.txtDesc) != null && --n == 0)
                return holder.getChildAt(i);
        }
        // Asking for more rows than the panel has fails the test.
        throw new AssertionError("no row");
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.txtDesc)).getText().toString();
    }

    private static void touch(View v) {
        // A down and an up at the same moment, 1 px into the view, make a tap for views that act
        // on touch events rather than clicks.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
