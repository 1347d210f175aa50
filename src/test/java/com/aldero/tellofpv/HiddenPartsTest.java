package com.aldero.tellofpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.aldero.tellofpv.control.Command;
import com.aldero.tellofpv.flightlog.FlightLog;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tello.standin.TelloStandIn;

/** The parts the menu hides, reached from code: flight log and KML, vGPS purchase, manual, gravity calibration. */
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class HiddenPartsTest extends AppTestBase {

    private TelloStandIn drone;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // Emptied before anything can record, so the log made in this test is the only one.
        FlightLog.logs.clear();
        drone = DroneRig.startDrone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        main = VrTest.startMain(controller);
        controller.pause().resume();
    }

    @After
    public void stopDrone() {
        drone.stop();
    }

    @Test
    public void recordedFlightExportsKmlWithItsPoints() throws Exception {
        VrTest.takeOff(main);
        for (int north = 1; north <= 6; north++) {
            drone.setPosition(north, 0, 1.2, 0);
            DroneRig.run(500);
        }
        VrTest.takeOff(main); // the same button lands
        assertTrue(DroneRig.runUntil(10000, () -> !TelloApp.getInstance().getDroneController().isFlying()));
        assertEquals(1, FlightLog.logs.size());
        FlightLog log = FlightLog.logs.get(0);
        // At least two samples are needed for a track line.
        assertTrue(log.samples.size() >= 2);

        Util.openInEarth(log);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.google-earth.kml+xml", view.getType());
        File kml = new File(main.getFilesDir(), view.getData().getLastPathSegment());
        String text = new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8);
        // Counting starts at the track, so any coordinates written before it are not counted.
        String track = text.substring(text.indexOf("<LineString>"));
        // Matches comma-separated numeric triples, allowing a minus sign and exponents. There must
        // be exactly one point per logged sample.
        Matcher m = Pattern.compile("(-?[\\d.E-]+),(-?[\\d.E-]+),(-?[\\d.E-]+)").matcher(track);
        int points = 0;
        while (m.find())
            points++;
        assertEquals(log.samples.size(), points);

        // Sharing goes through a chooser Intent instead of a direct view.
        Util.shareKml(log);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void vgpsPurchaseIsAnsweredUnpaid() {
        Activity purchase = Robolectric.buildActivity(PurchaseVgpsActivity.class).setup().get();
        // The purchase is answered as unpaid. The button stays visible and the screen's result
        // stays canceled.
        purchase.findViewById(R.id.btnVgpsPurchase).performClick();
        DroneRig.run(100);
        assertEquals(main.getString(R.string.vgps_purchase_unpaid), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.btnVgpsPurchase).getVisibility());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
    }

    @Test
    public void manualIsCopiedAndOffered() throws Exception {
        Util.showManual();
        DroneRig.run(100);
        // The manual is copied and opened only after the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DroneRig.run(100);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(view);
        assertEquals("application/pdf", view.getType());
        File pdf = new File(main.getFilesDir(), view.getData().getLastPathSegment());
        // ISO-8859-1 maps each byte to one char, so the PDF signature can be checked as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void gravityCalibrationReachesTheDrone() {
        // Calibration is allowed only in flight, so the drone takes off first.
        VrTest.takeOff(main);
        DroneRig.navigate(main, R.id.mnuGravityCalibration);
        // The item alone only asks for confirmation; CALIBRATION must not be sent before the
        // positive button.
        assertFalse(drone.count(Command.CALIBRATION) > 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(DroneRig.runUntil(3000, () -> drone.count(Command.CALIBRATION) > 0));
    }
}
