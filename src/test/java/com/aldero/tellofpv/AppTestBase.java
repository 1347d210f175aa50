package com.aldero.tellofpv;

import android.os.HandlerThread;

import com.aldero.tellofpv.util.Util;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @After
    public void stopApp() throws Exception {
        if (TelloApp.getInstance() != null)
            TelloApp.getInstance().shutdown();
        Field field = Util.class.getDeclaredField("backgroundThread");
        field.setAccessible(true);
        HandlerThread old = (HandlerThread) field.get(null);
        old.quit();
        Constructor<?> constructor = old.getClass().getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        field.set(null, constructor.newInstance(old.getName()));
        for (String flag : new String[]{"exitRequested", "killRequested"}) {
            Field f = Util.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
    }
}
