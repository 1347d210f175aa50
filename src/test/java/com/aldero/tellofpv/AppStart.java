package com.aldero.tellofpv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.control.Command;
import com.aldero.vgps.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

import tello.standin.TelloStandIn;

/**
 * The start command (see README): starts the app as a phone does, with the drone stand-in on
 * loopback, runs it for -Dstart.seconds, then carries out -Dstart.steps, prints what the HUD
 * shows and what the drone received, and writes screenshots under target/screenshots/.
 * Steps, comma separated: wait:S, click:ID, tap:ID (a short touch), long:ID, drag:ID:X:Y:S (a joystick held at X,Y in
 * -1..1 for S seconds), nav:ID (drawer item), ap:ID (AP menu item), back, shot:NAME, print.
 * Not part of the test run: its name does not end in Test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class AppStart extends AppTestBase {

    private MainActivity activity;
    private TelloStandIn drone;

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads a system property; if it is absent or not a number, the default
        // of 10 seconds is used.
        int seconds = Integer.getInteger("start.seconds", 10);
        // The empty default splits into one empty string, which the blank check below skips, so no
        // steps run.
        String steps = System.getProperty("start.steps", "");
        drone = DroneRig.startDrone();
        drone.setLog(System.out);
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Gives the app half a second to start before its queued result-starts are searched
            // for the EULA request.
            DroneRig.run(500);
            acceptEula();
            // 1000L makes the product a long, so a large seconds value does not overflow int.
            DroneRig.run(seconds * 1000L);
            for (String step : steps.split(",")) {
                // Each step is trimmed, so "wait:2, shot:after" gives the steps wait:2 and
                // shot:after; empty entries such as ",," are skipped.
                if (!step.trim().isEmpty())
                    perform(step.trim().split(":"));
            }
            // The report and main.png are written after all steps, so a step shot:main is
            // overwritten here.
            print();
            screenshot("main");
        } finally {
            drone.stop();
        }
    }

    private void acceptEula() {
        // startedForResult drains the activity's queue of result-starts until it finds one for
        // EulaActivity; null means none was queued.
        ShadowActivity.IntentForResult next = startedForResult(activity, EulaActivity.class);
        if (next == null) {
            System.out.println("[start] no EULA shown");
            return;
        }
        // The EULA screen is built from the very intent MainActivity sent, so it sees the same
        // extras.
        Activity eula = Robolectric.buildActivity(EulaActivity.class, next.intent).setup().get();
        System.out.println("[start] EULA shown, accepting");
        eula.findViewById(R.id.btnEulaAccept).performClick();
        // Separately built activities do not pass results to each other, so the EULA's result code
        // and intent are handed back to MainActivity here.
        shadowOf(activity).receiveResult(next.intent, shadowOf(eula).getResultCode(), shadowOf(eula).getResultIntent());
    }

    private void perform(String[] step) throws Exception {
        System.out.println("[start] step " + String.join(":", step));
        // step[0] is the keyword and the rest are its arguments: drag:stick:0:-1:2 gives the view
        // named stick, dx 0, dy -1 and 2 seconds. A missing argument throws
        // ArrayIndexOutOfBoundsException, and a non-numeric one throws NumberFormatException.
        switch (step[0]) {
            case "wait":
                // Fractional seconds are allowed: wait:0.5 runs 500 ms.
                DroneRig.run((long) (Double.parseDouble(step[1]) * 1000));
                break;
            case "click":
                view(step[1]).performClick();
                DroneRig.run(300);
                break;
            case "long":
                // A 1200 ms hold for long, against 100 ms for tap below.
                DroneRig.press(view(step[1]), 1200);
                break;
            case "tap":
                DroneRig.press(view(step[1]), 100);
                break;
            case "drag":
                drag(view(step[1]), Float.parseFloat(step[2]), Float.parseFloat(step[3]), (long) (Double.parseDouble(step[4]) * 1000));
                break;
            case "nav":
                DroneRig.navigate(activity, id(step[1]));
                DroneRig.run(200);
                break;
            case "ap":
                DroneRig.apMenu(activity, id(step[1]));
                break;
            case "back":
                activity.onBackPressed();
                DroneRig.run(300);
                break;
            case "shot":
                screenshot(step[1]);
                break;
            case "print":
                print();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    private int id(String name) {
        // getIdentifier returns 0 when the app package has no id of that name, so a typo fails
        // here rather than as a null view.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0)
            throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View view(String name) {
        // findViewById returns null for an id that exists but is not in the current view
        // hierarchy.
        View v = activity.findViewById(id(name));
        if (v == null)
            throw new IllegalArgumentException("no view " + name);
        return v;
    }

    /** Puts a finger on the joystick's centre, moves it to (dx, dy) of the half size, holds, lets go. */
    private void drag(View v, float dx, float dy, long millis) {
        // r is the shorter half-side, so dx and dy of ±1 stay inside the view. On a 200×120 view,
        // cx is 100, cy is 60 and r is 60, so drag 1,0 moves to x 160, y 60.
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        float r = Math.min(cx, cy);
        long down = SystemClock.uptimeMillis();
        // All three events share the down time, which makes them one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx, cy, 0));
        DroneRig.run(100);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, cx + dx * r, cy + dy * r, 0));
        DroneRig.run(millis);
        // The up comes at the moved point, so release reports no extra movement before the finger
        // lifts.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cx + dx * r, cy + dy * r, 0));
        DroneRig.run(300);
    }

    private void print() {
        System.out.println("[start] link: " + TelloApp.getInstance().getDroneController().getDroneLink().getConnectionState()
                + ", drone flying " + TelloApp.getInstance().getDroneController().isFlying());
        // TreeMap orders the HUD entries by resource name, so output from one run to the next
        // lines up.
        Map<String, String> hud = new TreeMap<>();
        collectTexts(activity.findViewById(R.id.mainView), hud);
        for (Map.Entry<String, String> e : hud.entrySet())
            System.out.println("[hud] " + e.getKey() + " = " + e.getValue());
        Map<String, Integer> counts = new TreeMap<>();
        for (TelloStandIn.Received r : drone.getReceived()) {
            // An unknown message id stays as its number; otherwise the matching Command name
            // replaces it, and the last match wins if two share an id.
            String name = String.valueOf(r.id);
            for (Command c : Command.values())
                if (c.messageId == r.id)
                    name = c.name();
            counts.merge(name, 1, Integer::sum);
        }
        System.out.println("[drone] received " + counts);
        // %% prints a literal percent sign and %n a line break.
        System.out.printf("[drone] flying %s, height %.2f m, north %.2f m, east %.2f m, yaw %.1f, battery %d%%%n",
                drone.isFlying(), drone.getHeight(), drone.getNorth(), drone.getEast(), drone.getYaw(), drone.getBattery());
    }

    private void collectTexts(View v, Map<String, String> out) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        // Only TextViews with an id and some text are kept. Newlines are flattened so each entry
        // prints on one line, and two views with the same entry name keep the later one.
        if (v instanceof TextView && v.getId() != View.NO_ID && ((TextView) v).getText().length() > 0)
            out.put(activity.getResources().getResourceEntryName(v.getId()), ((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    private void screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, so an unlaid-out decor view still yields a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot " + file.getAbsolutePath());
    }
}
