package com.aldero.tellofpv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

/** The hidden Tune pages set the master controller's curve, and hiding a page stores it. */
public class TunePageTest extends AppTestBase {

    @Test
    public void pitchRateOnNormalTabHalvesTheGamepadsStickAndIsStored() {
        // The gamepad is plugged in before the screen starts. The wait of up to 5 s lets it become
        // the muxer's active controller.
        DroneRig.plugInGamepad();
        AppPrefs.setShowEula(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(DroneRig.runUntil(5000, () -> TelloApp.getInstance().getInputMuxer().hasActiveController()));
        // The Tune page edits this controller's curves.
        Controller master = ControllerManager.findMasterController();

        // the drawer hides the item
        DroneRig.navigate(main, R.id.mnuTune);

        // the normal tab: the second slider after the "Pitch" title is the rate
        ViewGroup list = main.findViewById(R.id.setTuneList);
        assertNotNull(list);
        ValueSliderView rate = null;
        // Walks the list: sliders stays −1 until the "Pitch" title is seen, then counts sliders,
        // and the loop stops at the second one.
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
        // The new rate reaches the master's axis at once: full stick 1 gives 0.5.
        assertEquals(0.5f, ControllerManager.findAxis(master, AxisSensitivity.Axis.PITCH).applyCurve(1f, false), 0.001f);

        // the gamepad's full forward stick now gives half pitch
        DroneRig.stick(main, -1f);
        // 50 ms lets the stick value reach the muxer.
        DroneRig.run(50);
        assertEquals(0.5f, TelloApp.getInstance().getInputMuxer().getDroneControls(false).getPitch(), 0.01f);

        // hiding the tab (opening the sport tab) stores it; a fresh load reads it back
        String key = "controller:" + master.getId() + ".PITCH.normal.rate";
        assertEquals(100, AppPrefs.getIntByKey(key, 100));
        ((ViewGroup) main.findViewById(R.id.hudTabBar)).getChildAt(1).performClick();
        DroneRig.run(100);
        assertEquals(50, AppPrefs.getIntByKey(key, 100));
        // Reloading the bindings from the prefs must bring the stored 50 back.
        ControllerManager.loadBindings();
        assertEquals(50, ControllerManager.findAxis(ControllerManager.findMasterController(), AxisSensitivity.Axis.PITCH).getRate(false));
    }
}
