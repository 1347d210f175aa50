package com.aldero.tellofpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.aldero.tellofpv.connection.ConnectionHandler;
import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.ValueSliderView;
import com.aldero.vgps.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tello.standin.TelloStandIn;

/** The settings drawer, its pages and popups, as the user reaches them from the main screen. */
public class SettingsDrawerTest extends AppTestBase {

    /**
     * Runs the looper briefly after setup so that posted start-up work has run before the test
     * goes on.
     */
    private MainActivity start() {
        AppPrefs.setShowEula(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DroneRig.run(100);
        return main;
    }

    /** Opens the drawer with the settings button and taps the row titled by the item. */
    private static void drawerItem(MainActivity main, int itemId) {
        main.findViewById(R.id.btnSettings).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // Finds the row by its visible title, so a renamed menu title breaks the lookup here.
        View row = row(nav, nav.getMenu().findItem(itemId).getTitle().toString());
        assertNotNull("no drawer row for " + nav.getMenu().findItem(itemId).getTitle(), row);
        row.performClick();
        DroneRig.run(100);
        // Tapping a row must also close the drawer.
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    /**
     * Scans the children of the navigation view's first child for a TextView with exactly this
     * title. Returns null when none matches.
     */
    private static View row(NavigationView nav, String title) {
        ViewGroup list = (ViewGroup) nav.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(title))
                return list.getChildAt(i);
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void mainPageStoresAltitudeLimitTellsTheDroneAndKeepsIt() throws Exception {
        TelloStandIn drone = DroneRig.startDrone();
        try {
            MainActivity main = start();
            // The app sends the altitude limit on connect. Waiting for it means the count taken
            // later only grows from the slider change.
            assertTrue(DroneRig.runUntil(5000, () -> drone.count(Command.SET_MAX_ALT) > 0));
            drawerItem(main, R.id.mnuMain);
            View host = main.findViewById(R.id.hostLayout);
            assertEquals(View.VISIBLE, host.getVisibility());

            ValueSliderView alt = main.findViewById(R.id.setSliderAltLimit);
            // 10 m is the stored limit before any change.
            assertEquals(10, alt.getSelectedValue());
            int sent = drone.count(Command.SET_MAX_ALT);
            alt.setSelectedValue(5);
            assertEquals(5, AppPrefs.getAltLimit());
            assertTrue(DroneRig.runUntil(2000, () -> drone.count(Command.SET_MAX_ALT) > sent));
            assertEquals("Altitude limit: 5 m", ((TextView) main.findViewById(R.id.setTxtAltLimit)).getText().toString());

            main.findViewById(R.id.btnBack).performClick();
            assertEquals(View.GONE, host.getVisibility());
            // Going back removes the page's views, not just hides them.
            assertNull(main.findViewById(R.id.setSliderAltLimit));
        } finally {
            drone.stop();
        }
        // stored, and a new start of the main screen reads it
        assertEquals(5, RuntimeEnvironment.getApplication().getSharedPreferences("TELLOFPV", 0)
                .getInt(AppPrefs.PrefKey.ALT_LIMIT.toString(), 0));
        // A new main screen reads the limit from preferences, not from the old page.
        MainActivity again = start();
        DroneRig.navigate(again, R.id.mnuMain);
        assertEquals(5, ((ValueSliderView) again.findViewById(R.id.setSliderAltLimit)).getSelectedValue());
    }

    @Test
    public void mainPageAppliesScreenSettingsAtOnce() {
        MainActivity main = start();
        drawerItem(main, R.id.mnuMain);
        ((ValueSliderView) main.findViewById(R.id.setSliderInset)).setSelectedValue(20);
        assertEquals(20, AppPrefs.getInt(AppPrefs.PrefKey.SCREEN_ROUNDED_INSET, 0));
        // The inset is given in dp and applied in pixels: 20 dp at density 1 is 20 px, at 2 it is
        // 40.
        int px = (int) (20 * main.getResources().getDisplayMetrics().density);
        assertEquals(px, main.findViewById(R.id.spacer_l1).getLayoutParams().width);
        assertEquals(px, main.findViewById(R.id.spacer_r1).getLayoutParams().width);

        ((Switch) main.findViewById(R.id.setSwitchImperial)).setChecked(true);
        assertTrue(AppPrefs.isImperialUnits());
        assertTrue(Util.formatSpeed(1).endsWith("ft/s"));
    }

    @Test
    public void expertSwitchShowsExpertPagesWhoseTogglesAreStored() {
        MainActivity main = start();
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // The expert item stays hidden until the expert switch is on.
        assertFalse(nav.getMenu().findItem(R.id.mnuExpert).isVisible());

        drawerItem(main, R.id.mnuMain);
        ((Switch) main.findViewById(R.id.setSwitchExpert)).setChecked(true);
        assertTrue(AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPERT));
        // Closes the main page so the drawer can be opened again.
        main.onBackPressed();

        drawerItem(main, R.id.mnuExpert);
        ViewGroup list = main.findViewById(R.id.setExpertList);
        Switch debug = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Expert toggles are labelled with their preference key name, so the switch is found
            // by that text.
            if (list.getChildAt(i) instanceof Switch
                    && ((Switch) list.getChildAt(i)).getText().toString().equals(AppPrefs.PrefKey.EXPB_SHOW_DEBUG.toString()))
                debug = (Switch) list.getChildAt(i);
        }
        assertNotNull(debug);
        boolean was = AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_SHOW_DEBUG);
        debug.performClick();
        assertEquals(!was, AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_SHOW_DEBUG));

        // the second tab: the tools tell the link's and the drone's state
        ((ViewGroup) main.findViewById(R.id.hudTabBar)).getChildAt(1).performClick();
        main.findViewById(R.id.setBtnStatus).performClick();
        assertTrue(((TextView) main.findViewById(R.id.setTxtToolsOutput)).getText().length() > 0);
    }

    @Test
    public void controllerPagesAndFlightOnlyItemsFollowTheFlightState() throws Exception {
        TelloStandIn drone = DroneRig.startDrone();
        try {
            MainActivity main = start();
            View host = main.findViewById(R.id.hostLayout);
            // The controller battery label opens the controller page, whose master line starts
            // with "Master".
            main.findViewById(R.id.txtBattController).performClick();
            assertEquals(View.VISIBLE, host.getVisibility());
            assertTrue(((TextView) main.findViewById(R.id.setTxtMaster)).getText().toString().startsWith("Master"));
            main.findViewById(R.id.btnBack).performClick();
            assertEquals(View.GONE, host.getVisibility());

            // not in flight: the in-flight-only item says so
            DroneRig.navigate(main, R.id.mnuGravityCalibration);
            assertEquals(main.getString(R.string.menu_only_inflight), ShadowToast.getTextOfLatestToast());

            // Waits for CONNECTED so that the take-off press reaches the drone.
            assertTrue(DroneRig.runUntil(5000, () -> TelloApp.getInstance().getDroneController().getDroneLink()
                    .getConnectionState() == ConnectionHandler.ConnectionState.CONNECTED));
            DroneRig.press(main.findViewById(R.id.btnTakeoff), 100);
            assertTrue(DroneRig.runUntil(8000, () -> TelloApp.getInstance().getDroneController().isFlying()));

            // in flight: no controller pages, the ground-only item says so, the flight-only one asks
            main.findViewById(R.id.imgController).performClick();
            assertEquals(View.GONE, host.getVisibility());
            DroneRig.navigate(main, R.id.mnuController);
            assertEquals(View.GONE, host.getVisibility());
            assertEquals(main.getString(R.string.menu_not_available), ShadowToast.getTextOfLatestToast());
            DroneRig.navigate(main, R.id.mnuGravityCalibration);
            // In flight, calibration first asks, and the negative button closes the question
            // without calibrating.
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.gravity_body), shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // the main settings stay open in flight
            DroneRig.navigate(main, R.id.mnuMain);
            assertEquals(View.VISIBLE, host.getVisibility());
        } finally {
            drone.stop();
        }
    }

    @Test
    public void aboutShowsVersionLicenceNotActivatedDeviceIdAndGps() {
        MainActivity main = start();
        drawerItem(main, R.id.mnuAbout);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View about = popup.getContentView();
        assertEquals("Version 1.5c-copilot", text(about, R.id.aboutTxtVersion));
        // the licence server stand-in refuses
        assertEquals(main.getString(R.string.set_about_licence_inactive, "not licensed"), text(about, R.id.aboutTxtLicence));
        assertEquals(main.getString(R.string.set_about_device_id, TelloApp.getInstance().getAndroidId()),
                text(about, R.id.aboutTxtDeviceId));
        assertEquals(main.getString(R.string.set_about_gps_off), text(about, R.id.aboutTxtGps));
        main.onBackPressed();
        assertFalse(popup.isShowing());
    }

    @Test
    public void screenRecordingShowsItsNoticeOnceThenAsksForTheCapture() {
        MainActivity main = start();
        // Storage is granted first, since recording is asked for only with storage.
        TelloApp.getInstance().setStorageGranted(true);
        drawerItem(main, R.id.mnuScreen);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.screenrec_noti), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DroneRig.run(200);
        // Confirming the notice clears its flag, so it is not shown again.
        assertFalse(AppPrefs.isShowNotScreenRec());
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNotNull(capture);
        // Robolectric's MediaProjectionManager gives no projection for this result: the app says
        // the recording failed, records nothing and the HUD shows no recording
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
        DroneRig.run(300);
        assertFalse(TelloApp.getInstance().isScreenRecording());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Screen recording failed"));
        assertEquals(View.GONE, main.findViewById(R.id.hudScreenRec).getVisibility());

        // the notice is shown once: the item and TOGGLE_SCREEN_REC now ask for the capture at once
        drawerItem(main, R.id.mnuScreen);
        // The same dialog is still the latest one, so no new notice was shown.
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        // The toggle also asks for the capture at once, now that the notice is off.
        TelloApp.getInstance().toggleScreenRecording();
        DroneRig.run(100);
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
