package com.aldero.tellofpv.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.aldero.tellofpv.AppTestBase;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.input.ControllerManager;
import com.aldero.tellofpv.views.JoystickView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The button press timing of a controller, and which controller's sticks reach the drone.
 */
public class ControllerRulesTest extends AppTestBase {

    /** Each button event as "down", "long" or "up" + (short ? "-short" : ""). */
    private final List<String> events = new ArrayList<>();

    /**
     * A USB pad with the default mapping that records every button event into events.
     */
    private UsbController pad() {
        UsbController pad = new UsbController("pad");
        pad.setMapping(ControllerManager.defaultMapping(pad));
        pad.addListener(new Controller.Listener() {
            public void onState(Controller c, Controller.ConnectionState o, Controller.ConnectionState n) { }
            public void onAxis(Controller c, int axisId, float val) { }
            public void onButton(Controller c, int buttonId, Controller.Button b) {
                events.add(b.isPressed() ? (b.isLongPress() ? "long" : "down") : b.isShortPress() ? "up-short" : "up");
            }
        });
        return pad;
    }

    /**
     * Advances the main looper's clock, which is what lets posted long-press timers run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void shortAndLongPress() throws Exception {
        UsbController pad = pad();
        int x = KeyEvent.KEYCODE_BUTTON_X; // RTH, long: set new home
        pad.setButton(x, true);
        // A key repeat while the button is held must not produce a second "down".
        pad.setButton(x, true); // key repeat
        idle(300);
        pad.setButton(x, false);
        assertEquals(List.of("down", "up-short"), events);

        events.clear();
        pad.setButton(x, true);
        // 900 ms of looper time fires the long-press timer, so the release is no longer short.
        idle(900);
        pad.setButton(x, false);
        assertEquals(List.of("down", "long", "up"), events);

        // held past the time before the timer ran: the release is the long press
        events.clear();
        pad.setButton(x, true);
        // Real time passes but the looper clock does not, so the timer cannot fire and the release
        // must judge the elapsed time itself. Idling afterwards must not add a second "long".
        Thread.sleep(Controller.LONG_PRESS_MS + 50);
        pad.setButton(x, false);
        idle(1000);
        assertEquals(List.of("down", "long", "up"), events);

        // a button with no long-press action stays a short press however long it is held
        events.clear();
        int l2 = KeyEvent.KEYCODE_BUTTON_L2; // panic
        pad.setButton(l2, true);
        // Both the looper clock and real time run past the long-press time here.
        idle(1500);
        Thread.sleep(Controller.LONG_PRESS_MS + 50);
        pad.setButton(l2, false);
        assertEquals(List.of("down", "up-short"), events);
    }

    @Test
    public void masterOverStudentOverOnscreen() throws Exception {
        TelloApp app = TelloApp.getInstance();
        OnscreenController onscreen = new OnscreenController(new JoystickView(RuntimeEnvironment.getApplication()),
                new JoystickView(RuntimeEnvironment.getApplication()), true, false);
        app.registerController(onscreen);
        InputMuxer muxer = app.getInputMuxer();
        muxer.init();
        UsbController master = new UsbController("master");
        UsbController student = new UsbController("student");
        muxer.setMasterController(master);
        muxer.setStudentController(student);

        onscreen.setAxis(MotionEvent.AXIS_RZ, -1f); // forward: screen and gamepad y grow downwards
        // With the onscreen sticks alone, full forward gives pitch 1.
        assertEquals(1f, pitch(muxer), 1e-6);
        student.setAxis(MotionEvent.AXIS_RZ, -0.5f);
        // The student takes over from the onscreen sticks. Half stick gives a pitch strictly
        // between 0 and 1 once the curve is applied.
        float studentPitch = pitch(muxer);
        assertTrue(studentPitch > 0 && studentPitch < 1);
        master.setAxis(MotionEvent.AXIS_RZ, -1f);
        assertEquals(1f, pitch(muxer), 1e-6);

        // a lower one waits out the timeout, and then still not while the master is deflected
        student.setAxis(MotionEvent.AXIS_RZ, -0.6f);
        // A sleep of 1100 ms passes the takeover timeout, yet the deflected master still wins.
        Thread.sleep(1100);
        student.setAxis(MotionEvent.AXIS_RZ, -0.7f);
        assertEquals(1f, pitch(muxer), 1e-6);

        master.setAxis(MotionEvent.AXIS_RZ, 0f);
        assertEquals(0f, pitch(muxer), 1e-6);
        student.setAxis(MotionEvent.AXIS_RZ, -0.8f);
        // Right after the master centres, the student does not take over. That needs another 1100
        // ms.
        assertEquals(0f, pitch(muxer), 1e-6);
        Thread.sleep(1100);
        student.setAxis(MotionEvent.AXIS_RZ, -0.9f);
        // Only "> 0.5" is checked, since the student's curve shapes the 0.9 deflection.
        assertTrue(pitch(muxer) > 0.5f);
    }

    private static float pitch(InputMuxer muxer) {
        return muxer.getDroneControls(false).getPitch();
    }
}
