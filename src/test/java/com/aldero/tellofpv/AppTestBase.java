package com.aldero.tellofpv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;

import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Base of the app tests. Robolectric creates a new TelloApp for every test inside one process,
 * while a phone creates it once per process; after each test the app is shut down and the
 * once-per-process state of Util (its started background thread, the exit flags) is renewed so
 * that the next test's TelloApp.onCreate runs as on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The next activity the given one started for a result that is of the given class, or null. */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> started) {
        // Everything started before the match is consumed, while later entries stay queued.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Intents without a component, such as implicit ones, never match.
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(started.getName()))
                return next;
        }
        return null;
    }

    /**
     * A thread of the last test's app may still have read a preference after that app was shut
     * down, caching the old app's store again: this test's app opens its own.
     */
    @Before
    public void openOwnPreferences() throws Exception {
        set(AppPrefs.class, "prefs", null);
        set(AppPrefs.class, "appContext", null);
    }

    @After
    public void stopApp() throws Exception {
        // Null when this test created no app, in which case only the process-wide state below is
        // renewed.
        TelloApp app = TelloApp.getInstance();
        if (app != null) {
            app.shutdown();
            // a watchdog tick still under way may reopen the link's sockets: wait for it, then
            // release them again so the next test's app can bind the same addresses
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("TFPV-watchdog"))
                    t.join(3000);
            // The link is stopped only after the watchdog has finished, so sockets it reopened are
            // closed too.
            app.getDroneController().getDroneLink().stop();
        }
        Field field = Util.class.getDeclaredField("backgroundThread");
        field.setAccessible(true);
        HandlerThread old = (HandlerThread) field.get(null);
        // The old thread is quit first so its looper ends before the field points at the
        // replacement.
        old.quit();
        // The replacement has the same runtime class and name. It needs a (String) constructor and
        // is left unstarted.
        Constructor<?> constructor = old.getClass().getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        field.set(null, constructor.newInstance(old.getName()));
        for (String flag : new String[]{"exitRequested", "killRequested"})
            set(Util.class, flag, false);
        // the phone, home and drone trackers are created once per process: start them afresh
        renew(PositionTracker.PHONE, new PositionTracker("Phone", true));
        // Set after renew, which copies every instance field and would otherwise overwrite it.
        PositionTracker.PHONE.setSmoothing(2000);
        renew(PositionTracker.HOME, new PositionTracker("Home", false));
        renew(PositionTracker.DRONE, new PositionTracker("Drone", true));
        PositionTracker.clearReference();
    }

    private static void renew(PositionTracker tracker, PositionTracker fresh) throws Exception {
        // The shared instances keep their identity, so code holding PositionTracker.PHONE and the
        // others sees the fresh state.
        for (Field f : PositionTracker.class.getDeclaredFields()) {
            // Static fields are skipped; they hold the shared trackers themselves and are left as
            // they are.
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                // This is a shallow copy: object fields are shared with the fresh tracker, not
                // cloned.
                f.set(tracker, f.get(fresh));
            }
        }
    }

    /**
     * For static fields only, since the target object is null.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
