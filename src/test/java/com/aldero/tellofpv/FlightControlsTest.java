package com.aldero.tellofpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.control.TelloState;
import com.aldero.tellofpv.controller.AxisSensitivity;
import com.aldero.tellofpv.input.ControllerManager;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import tello.standin.TelloStandIn;

/**
 * Flying from the main screen with the stand-in drone: the take-off button (short and long
 * press), the joysticks as stick packets, speed mode, panic, headless, the flip buttons, the
 * unlicensed 2 m limit and a USB gamepad.
 */
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class FlightControlsTest extends AppTestBase {

    /**
     * Stays null when a test never calls start(), which is why stopDrone checks it.
     */
    private TelloStandIn drone;
    private MainActivity activity;
    /**
     * A concurrent set, so the test thread can read it while the listener adds to it. Being a set,
     * it records only whether an event came, not how often.
     */
    private final Set<TelloState.StateEvent> events = new CopyOnWriteArraySet<>();

    @After
    public void stopDrone() {
        if (drone != null)
            drone.stop();
    }

    private void start() throws Exception {
        drone = DroneRig.startDrone();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DroneController controller = TelloApp.getInstance().getDroneController();
        controller.addListener(new DroneController.Listener() {
            public void onAttitudeChanged(DroneController d) { }
            public void onFlightDataUpdated(DroneController d) { }
            public void onPositionChanged(DroneController d) { }
            public void onStateChanged(DroneController d, TelloState.StateEvent event) {
                events.add(event);
            }
        });
        assertTrue(DroneRig.runUntil(10000, () -> controller.isLinkReady() && drone.count(Command.SEND_STICK) > 0));
    }

    private void takeOff() {
        press(R.id.btnTakeoff, 100);
        assertTrue(DroneRig.runUntil(5000, () -> drone.getMode() == TelloStandIn.MODE_HOVER
                && TelloApp.getInstance().getDroneController().isFlying()));
    }

    private void press(int id, long millis) {
        DroneRig.press(activity.findViewById(id), millis);
    }

    /** A touch at (dx, dy) of the view's half size from its centre. */
    private static void touch(View v, int action, float dx, float dy) {
        // r is the smaller half-size, so dx or dy of 1 reaches the edge of the narrower side. For
        // a 200 x 100 view, cx = 100, cy = 50 and r = 50, and dy = -2 puts the touch at y = -50,
        // above the view.
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f, r = Math.min(cx, cy);
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cx + dx * r, cy + dy * r, 0));
    }

    /**
     * Lifts any finger left from an earlier hold first, so each hold is a fresh gesture that
     * starts at the centre and then moves by (dx, dy).
     */
    private void hold(int joystick, float dx, float dy) {
        View v = activity.findViewById(joystick);
        touch(v, MotionEvent.ACTION_UP, 0, 0);
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        touch(v, MotionEvent.ACTION_MOVE, dx, dy);
    }

    /**
     * Axis index follows the stick packet as these tests read it: 0 roll, 1 pitch, 2 climb, 3 yaw.
     * Because the check is within 0.02, a full deflection must arrive as 1 and not just near it.
     */
    private boolean sticksReach(int axis, float value) {
        return DroneRig.runUntil(3000, () -> Math.abs(drone.getSticks()[axis] - value) < 0.02f);
    }

    private List<TelloStandIn.Received> sent(Command command) {
        return drone.getReceived(command);
    }

    @Test
    public void shortPressTakesOffAndLands_autoCancelOnlyForUnaskedLanding() throws Exception {
        // With auto-cancel on, a landing the pilot did not start is answered with a cancelling
        // LAND.
        AppPrefs.setBoolean(AppPrefs.PrefKey.AUTOCANCEL_LANDING, true);
        start();
        takeOff();
        assertEquals(1, drone.count(Command.TAKEOFF));
        assertTrue(DroneRig.runUntil(3000, () -> !((TextView) activity.findViewById(R.id.hudAltitude)).getText().toString().startsWith("0.0")));

        // a landing the pilot did not ask for is cancelled
        TelloApp.getInstance().getDroneController().getDroneLink().land();
        // The first LAND is the link's own land(); the second one, with payload 1, is the app
        // cancelling it.
        assertTrue(DroneRig.runUntil(3000, () -> sent(Command.LAND).size() == 2));
        assertEquals(1, sent(Command.LAND).get(1).payload[0]);
        // Waits past the cancel so that a landing which went through would show up as not flying.
        DroneRig.run(600);
        assertTrue(drone.isFlying());

        // the take-off button lands
        press(R.id.btnTakeoff, 100);
        assertTrue(DroneRig.runUntil(5000, () -> !drone.isFlying()));
        // The button's landing carries payload 0 and is not cancelled, so three LAND packets are
        // sent in total.
        assertEquals(0, sent(Command.LAND).get(2).payload[0]);
        assertEquals(3, drone.count(Command.LAND));
        assertEquals(0, drone.count(Command.THROW_TAKEOFF));
    }

    @Test
    public void longPressThrowTakeoffAndHandLandWithCountdowns() throws Exception {
        start();
        // Holding for a second counts as a long press, which on the ground sends THROW_TAKEOFF
        // instead of TAKEOFF.
        press(R.id.btnTakeoff, 1000);
        assertEquals(1, drone.count(Command.THROW_TAKEOFF));
        assertEquals(0, drone.count(Command.TAKEOFF));
        assertTrue(DroneRig.runUntil(3000, () -> events.contains(TelloState.StateEvent.TIMER_HANDSTART)));
        assertTrue(DroneRig.runUntil(5000, () -> drone.isFlying()));

        // The same long press in flight sends LAND_HAND. The HUD then shows a one-digit countdown
        // from 1 to 5.
        press(R.id.btnTakeoff, 1000);
        assertEquals(1, drone.count(Command.LAND_HAND));
        assertEquals(0, drone.count(Command.LAND));
        assertTrue(DroneRig.runUntil(3000, () -> events.contains(TelloState.StateEvent.TIMER_HANDLAND)
                && ((TextView) activity.findViewById(R.id.hudNotification)).getText().toString().matches("[1-5]")));
    }

    @Test
    public void joysticksBecomeTheStickPacket() throws Exception {
        start();
        // A touch twice the radius away is clamped to full deflection. Screen-up maps to pitch +1,
        // and roll must stay 0.
        hold(R.id.joyR, 0, -2); // forward, past the rim
        assertTrue(sticksReach(1, 1f)); // pitch
        assertEquals(0, drone.getSticks()[0], 0.02); // roll
        touch(activity.findViewById(R.id.joyR), MotionEvent.ACTION_UP, 0, -2);
        assertTrue(sticksReach(1, 0f));

        // On the left joystick, rightward maps to yaw, axis 3.
        hold(R.id.joyL, 2, 0); // yaw right
        assertTrue(sticksReach(3, 1f));
        touch(activity.findViewById(R.id.joyL), MotionEvent.ACTION_UP, 2, 0);
        assertTrue(sticksReach(3, 0f));
    }

    @Test
    public void speedModeSetsFastFlagAndSportCurve() throws Exception {
        start();
        // Sets the pitch rate to 50 for the fast mode. In normal mode the same full stick still
        // gives 1; in fast mode it gives 0.5.
        ControllerManager.findAxis(TelloApp.getInstance().getOnscreenController(), AxisSensitivity.Axis.PITCH).setRate(true, 50);
        TextView mode = activity.findViewById(R.id.txtSpeedMode);
        hold(R.id.joyR, 0, -2);
        assertTrue(sticksReach(1, 1f));
        // The high nibble of payload byte 5 carries the fast flag and is clear in normal mode.
        assertEquals(0, lastStick()[5] & 0xF0);

        press(R.id.txtSpeedMode, 100);
        assertTrue(DroneRig.runUntil(2000, () -> mode.getText().toString().equals("Fast")));
        assertTrue(TelloApp.getInstance().getInputMuxer().getDroneControls(false).isSwitchOn());
        assertTrue(DroneRig.runUntil(2000, () -> (lastStick()[5] & 0xF0) == 0xF0));
        // Holds again so that a new stick value is sent under the fast mode and its curve.
        hold(R.id.joyR, 0, -2);
        assertTrue(sticksReach(1, 0.5f));

        press(R.id.txtSpeedMode, 100);
        assertTrue(DroneRig.runUntil(2000, () -> mode.getText().toString().equals("Normal")));
    }

    private byte[] lastStick() {
        List<TelloStandIn.Received> got = sent(Command.SEND_STICK);
        return got.get(got.size() - 1).payload;
    }

    @Test
    public void panicHoldsTheDroneUntilPressedAgain() throws Exception {
        start();
        hold(R.id.joyR, 0, -2);
        assertTrue(sticksReach(1, 1f));
        // Panic drops pitch to 0 and shows the panic overlay. While the overlay is up, a new
        // forward hold is ignored, which the 700 ms check confirms.
        press(R.id.btnPanic, 100);
        assertTrue(sticksReach(1, 0f));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewPanic).getVisibility());
        hold(R.id.joyR, 0, -2);
        DroneRig.run(700);
        assertEquals(0, drone.getSticks()[1], 0.02);

        press(R.id.viewPanic, 100);
        assertTrue(sticksReach(1, 1f));
        assertTrue(DroneRig.runUntil(2000, () -> activity.findViewById(R.id.viewPanic).getVisibility() == View.GONE));
    }

    @Test
    public void headlessKeepsForwardAsTheHeadingItWasTurnedOnAt() throws Exception {
        start();
        // Headless is refused on the ground and only takes effect once the drone is flying.
        DroneRig.apMenu(activity, R.id.mnuHeadless); // on the ground: refused
        assertFalse(TelloApp.getInstance().getInputMuxer().isHeadless());
        takeOff();
        DroneRig.apMenu(activity, R.id.mnuHeadless);
        assertTrue(TelloApp.getInstance().getInputMuxer().isHeadless());
        // Headless was switched on facing 0. With the drone now at yaw 90, a forward stick must
        // become full left roll and no pitch.
        drone.setPosition(0, 0, 1, 90); // the drone now faces east
        assertTrue(DroneRig.runUntil(3000, () -> Math.abs(TelloApp.getInstance().getDroneController().getYaw() - 90) < 1));
        hold(R.id.joyR, 0, -2);
        assertTrue(sticksReach(0, -1f)); // north is the drone's left
        assertEquals(0, drone.getSticks()[1], 0.05);
    }

    @Test
    public void headlessTurnsTheSticksAtTheirStrengthAndTheYawAcrossSouth() throws Exception {
        // slow and boost apply once to the turned sticks
        StickState sticks = new StickState(this);
        // Slow halves the turned stick: 0.8 turned by 90 gives roll 0.4. Boost doubles it: 0.3
        // gives 0.6. Each is applied once.
        sticks.setPitch(0.8f);
        sticks.setSlow(true);
        assertEquals(0.4f, sticks.rotate(90).getRoll(), 1e-4f);
        sticks.setSlow(false);
        sticks.setBoosted(true);
        sticks.setPitch(0.3f);
        assertEquals(0.6f, sticks.rotate(90).getRoll(), 1e-4f);

        // turning right from 178 to 181 (-179) degrees keeps turning right
        DroneController state = TelloApp.getInstance().getDroneController();
        // For a turn about z the quaternion's half-angle is used, so 89 and 90.5 give yaws of 178
        // and 181 (-179). About 100 ms apart that is +3 degrees per 100 ms, so 100 ms ahead the
        // yaw is about 184, which wraps to -176.
        state.setQuaternion((float) Math.cos(Math.toRadians(89)), 0, 0, (float) Math.sin(Math.toRadians(89)));
        Thread.sleep(100);
        state.setQuaternion((float) Math.cos(Math.toRadians(90.5)), 0, 0, (float) Math.sin(Math.toRadians(90.5)));
        assertEquals(-176, state.getExtrapolatedYaw(System.currentTimeMillis() + 100), 2);
    }

    @Test
    public void flipButtonsSendTheirDirection() throws Exception {
        start();
        // Flip buttons stay hidden until the AP menu's flips item turns them on.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnFlipFwd).getVisibility());
        DroneRig.apMenu(activity, R.id.mnuFlips);
        // The order of this array must follow Command.FlipDirection, since button i is checked
        // against values()[i].
        int[] buttons = {R.id.btnFlipFwd, R.id.btnFlipLeft, R.id.btnFlipBack, R.id.btnFlipRight,
                R.id.btnFlipFwdL, R.id.btnFlipBackL, R.id.btnFlipBackR, R.id.btnFlipFwdR};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(buttons[i]).getVisibility());
            press(buttons[i], 50);
            // Copied into an effectively final local so the lambda can use the count.
            int n = i + 1;
            assertTrue(DroneRig.runUntil(2000, () -> drone.count(Command.FLIP) == n));
            assertEquals(Command.FlipDirection.values()[i].code, sent(Command.FLIP).get(i).payload[0]);
        }
    }

    @Test
    public void unlicensedClimbAboveTwoMetresIsRefused() throws Exception {
        start();
        takeOff();
        hold(R.id.joyL, 0, -2);
        // Below 2 m a full climb stick goes through. Moving the drone to 2.2 m must force the
        // climb axis to 0 and show the altitude toast.
        assertTrue(sticksReach(2, 1f)); // climbing below 2 m
        drone.setPosition(0, 0, 2.2, 0);
        assertTrue(sticksReach(2, 0f));
        assertTrue(DroneRig.runUntil(2000, () -> Util.getString(R.string.app_demo_toast_alt).equals(ShadowToast.getTextOfLatestToast())));
        // The limit applies here with Util.isConnected() false, and the test asserts that state.
        assertFalse(Util.isConnected());
        touch(activity.findViewById(R.id.joyL), MotionEvent.ACTION_UP, 0, -2);
        // Above the limit, descending stays allowed and reaches -1.
        hold(R.id.joyL, 0, 2); // descending is allowed
        assertTrue(sticksReach(2, -1f));
    }

    @Test
    public void usbGamepadIsMasterAndFlies() throws Exception {
        // The gamepad must be registered before the main screen starts, so it is plugged in before
        // start().
        DroneRig.plugInGamepad();
        start();
        assertTrue(DroneRig.runUntil(5000, () -> TelloApp.getInstance().getInputMuxer().hasActiveController()));

        long now = SystemClock.uptimeMillis();
        // START pressed and released on the gamepad's device id takes off.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 0, 0, DroneRig.GAMEPAD_ID, 0));
        DroneRig.run(100);
        activity.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START, 0, 0, DroneRig.GAMEPAD_ID, 0));
        assertTrue(DroneRig.runUntil(5000, () -> drone.isFlying()));

        // On AXIS_RZ, -1 is full forward and arrives as pitch +1.
        DroneRig.stick(activity, -1f);
        assertTrue(sticksReach(1, 1f));
        // the on-screen stick can't take over while the master controller is held
        hold(R.id.joyR, 0, 2);
        DroneRig.run(1300);
        assertEquals(1, drone.getSticks()[1], 0.02);
    }
}
