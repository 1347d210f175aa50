package com.aldero.tellofpv.video;

import android.view.View;

import com.aldero.tellofpv.DroneRig;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.TelloApp;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Camera tests' helper: the main screen connected to the stand-in, and fingers on its buttons.
 */
public final class CameraRig {

    private CameraRig() {
    }

    /** Starts MainActivity and runs it until the link to the stand-in is up. */
    public static MainActivity startConnected() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 30 s. The failure message carries the link's connection state.
        if (!DroneRig.runUntil(30000, () -> TelloApp.getInstance().getDroneController().isConnected()))
            throw new AssertionError("no link to the stand-in: " + TelloApp.getInstance().getDroneController().getDroneLink().getConnectionState());
        return activity;
    }

    public static void tap(View v) {
        // An 80 ms tap versus a 1200 ms hold, which these tests count as a long press.
        DroneRig.press(v, 80);
    }

    public static void longPress(View v) {
        DroneRig.press(v, 1200);
    }

    /** Waits until the file exists and its length stays put (its writer is done). */
    public static boolean awaitFile(File file, long millis) {
        // The array lets the lambda keep the previous length. Starting at −1 means at least two
        // polls with the same non-zero length are needed.
        long[] last = {-1};
        return DroneRig.runUntil(millis, () -> {
            long len = file.length();
            boolean done = len > 0 && len == last[0];
            last[0] = len;
            return done;
        });
    }
}
