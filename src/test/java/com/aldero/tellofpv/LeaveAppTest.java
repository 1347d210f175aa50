/*
 * Checks how MainActivity handles back presses, closing the settings page first, then the popup,
 * then the drawer. With nothing left open, a first press only warns with a toast, and a second
 * press soon after finishes the activity. It also checks that Exit in the drawer finishes the
 * activity, sets the exiting flag and kills the process.
 */
package com.aldero.tellofpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Back-press layering, the double press that leaves, and Exit in the drawer. */
public class LeaveAppTest extends AppTestBase {

    private MainActivity start() {
        // Turns off the EULA so that no EULA screen comes before the main screen.
        AppPrefs.setShowEula(false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void backClosesPagesThenPopupThenDrawerThenDoublePressLeaves() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View pages = main.findViewById(R.id.hostLayout);

        // Opens the camera popup, the drawer and a settings page, so every layer is open at once.
        main.findViewById(R.id.btnCamSettings).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        main.findViewById(R.id.btnSettings).performClick();
        main.findViewById(R.id.txtBattController).performClick();
        assertTrue(popup.isShowing());
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(View.VISIBLE, pages.getVisibility());

        main.onBackPressed();
        assertEquals(View.GONE, pages.getVisibility());
        assertTrue(popup.isShowing());
        main.onBackPressed();
        assertFalse(popup.isShowing());
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.onBackPressed();
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // a single press only warns; after the window a press warns again
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        DroneRig.run(1000);
        // Cleared so the next check sees a new toast and not the old warning.
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // the second press within the window leaves
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitInDrawerEndsTheProcess() {
        MainActivity main = start();
        // navigate calls the drawer's listener directly.
        DroneRig.navigate(main, R.id.mnuExit);
        assertTrue(main.isFinishing());
        assertTrue(Util.isExiting());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
