package com.aldero.tellofpv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.aldero.vgps.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import tello.standin.TelloStandIn;

/**
 * Test and start-command helper: the drone stand-in on loopback, the phone on the drone's Wi-Fi,
 * and the main looper run along with real time (the stand-in and the link run on their own
 * threads in real time, Robolectric's main looper only when it is told to).
 */
public final class DroneRig {

    private DroneRig() {
    }

    /** The loopback subnet the tests use for the drone's Wi-Fi (the pom sets it, 127.0.0. by default). */
    public static final String SUBNET = System.getProperty("tello.subnet", "127.0.0.");

    /** The input device id of the gamepad that plugInGamepad adds. */
    public static final int GAMEPAD_ID = 7;

    /** Starts the stand-in on SUBNET.2:8889 and puts the phone on its Wi-Fi as SUBNET.1. */
    public static TelloStandIn startDrone() throws IOException {
        // The drone is started first so it is already listening when the phone joins its Wi-Fi;
        // both addresses share SUBNET.
        TelloStandIn drone = new TelloStandIn(SUBNET + "2");
        drone.start();
        joinWifi(SUBNET + "1");
        return drone;
    }

    /**
     * Puts the phone on Wi-Fi with the given address and blocks until the connection info stays
     * the WifiInfo built here, checking every 100 ms with no time limit.
     */
    public static void joinWifi(String phoneAddress) throws IOException {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneAddress));
        // Robolectric's WifiManager makes its default WifiInfo on first use without a lock, so the
        // link's watchdog thread can store that default over ours: set it until it stays
        do {
            shadowOf(wifi).setConnectionInfo(info);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop keeps setting the info, because
                // returning early would leave the phone off the network.
                Thread.currentThread().interrupt();
            }
        } while (wifi.getConnectionInfo() != info);
    }

    /** Runs the main looper for the given real time. */
    public static void run(long millis) {
        // The condition never holds, so this always runs for the full time.
        runUntil(millis, () -> false);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean())
                return true;
            try {
                // Sleeping in real time first lets the drone and link threads act before the
                // looper handles what they posted.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt this stops early and returns the condition as it is now, with the
                // flag restored.
                break;
            }
            // Robolectric's looper clock only moves when told, so 20 ms of looper time per 20 ms
            // sleep keeps delayed messages roughly in step with the other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return condition.getAsBoolean();
    }

    /** Selects a drawer item as the menu does, also one the drawer hides. */
    public static void navigate(MainActivity main, int itemId) {
        // This goes through the menu and the listener, not the drawer's rows, so hidden items can
        // be selected too. An unknown id throws.
        MenuItem item = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(itemId);
        if (item == null)
            throw new IllegalArgumentException("no such menu item");
        main.navigationListener.onNavigationItemSelected(item);
        run(100);
    }

    /** Opens the AP menu and selects the item. */
    public static void apMenu(Activity activity, int itemId) {
        activity.findViewById(R.id.btnApMenu).performClick();
        // This relies on the click having just shown the AP menu, so the latest popup is that
        // menu.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        run(300);
    }

    /** Holds a finger on the view's centre for the given time, then lets go. */
    public static void press(View v, long millis) {
        // The centre is in view coordinates. A view that is not laid out has size 0 and is touched
        // at (0, 0).
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        run(millis);
        // The up event keeps the down time so both form one gesture, and the hold is the gap
        // between their event times.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        run(300);
    }

    /** Plugs in a USB gamepad with a right stick (AXIS_Z, AXIS_RZ); before the main screen starts. */
    public static void plugInGamepad() {
        // Both stick axes range from -1 to 1 with a flat of 0.05, so tiny values read as centred.
        InputDevice pad = new InputDevice.Builder().setId(GAMEPAD_ID).setName("Test Pad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_RZ, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.05f, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.05f, 0, 0).build();
        InputManager inputManager = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        shadowOf(inputManager).addInputDevice(pad);
    }

    /** Moves the gamepad's right stick forward/back (AXIS_RZ, -1 is full forward). */
    public static void stick(Activity activity, float rz) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_RZ, rz);
        long now = SystemClock.uptimeMillis();
        // One pointer from device GAMEPAD_ID with joystick source, so the event is tied to the pad
        // added in plugInGamepad.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords,
                0, 0, 1, 1, GAMEPAD_ID, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }
}
