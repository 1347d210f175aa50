package com.aldero.tellofpv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.AppTestBase;
import com.aldero.tellofpv.DroneRig;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.controller.AxisSensitivity;
import com.aldero.tellofpv.controller.Controller;
import com.aldero.tellofpv.input.ControllerManager;
import com.aldero.tellofpv.views.ValueSliderView;
import com.aldero.vgps.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The hidden Tune pages set the master controller's curve, and hiding a page stores it. */
public class TunePageTest extends AppTestBase {

    @Test
    public void pitchRateOnNormalTabHalvesTheGamepadsStickAndIsStored() throws Exception {
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Test Pad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_RZ, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.05f, 0, 0).build();
        InputManager im = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        shadowOf(im).addInputDevice(pad);
        AppPrefs.setShowEula(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(DroneRig.runUntil(5000, () -> TelloApp.getInstance().getInputMuxer().hasActiveController()));
        Controller master = ControllerManager.findMasterController();

        // the drawer hides the item; its handler is MainActivity's own
        Field f = MainActivity.class.getDeclaredField("navigationListener");
        f.setAccessible(true);
        NavigationView nav = main.findViewById(R.id.navigation_view);
        ((NavigationView.OnNavigationItemSelectedListener) f.get(main))
                .onNavigationItemSelected(nav.getMenu().findItem(R.id.mnuTune));
        DroneRig.run(100);

        // the normal tab: the second slider after the "Pitch" title is the rate
        ViewGroup list = main.findViewById(R.id.setTuneList);
        assertNotNull(list);
        ValueSliderView rate = null;
        for (int i = 0, sliders = -1; i < list.getChildCount() && rate == null; i++) {
            if (sliders < 0 && list.getChildAt(i) instanceof TextView
                    && ((TextView) list.getChildAt(i)).getText().toString().equals(main.getString(R.string.droneaxis_PITCH)))
                sliders = 0;
            else if (sliders >= 0 && list.getChildAt(i) instanceof ValueSliderView && ++sliders == 2)
                rate = (ValueSliderView) list.getChildAt(i);
        }
        assertNotNull(rate);
        assertEquals(100, rate.getSelectedValue());
        rate.setSelectedValue(50);
        assertEquals(0.5f, ControllerManager.findAxis(master, AxisSensitivity.Axis.PITCH).applyCurve(1f, false), 0.001f);

        // the gamepad's full forward stick now gives half pitch
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_RZ, -1f);
        long now = SystemClock.uptimeMillis();
        main.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords,
                0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0));
        DroneRig.run(50);
        assertEquals(0.5f, TelloApp.getInstance().getInputMuxer().getDroneControls(false).getPitch(), 0.01f);

        // hiding the tab (opening the sport tab) stores it; a fresh load reads it back
        String key = "controller:" + master.getId() + ".PITCH.normal.rate";
        assertEquals(100, AppPrefs.getIntByKey(key, 100));
        ((ViewGroup) main.findViewById(R.id.hudTabBar)).getChildAt(1).performClick();
        DroneRig.run(100);
        assertEquals(50, AppPrefs.getIntByKey(key, 100));
        ControllerManager.loadBindings();
        assertEquals(50, ControllerManager.findAxis(ControllerManager.findMasterController(), AxisSensitivity.Axis.PITCH).getRate(false));
    }
}
