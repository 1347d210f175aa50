/*
 * Robolectric tests of the first-run licence flow. A fresh MainActivity asks for EulaActivity with
 * a request for a result. The test builds that activity from the recorded intent, clicks accept or
 * decline, and hands its result back to the main screen through the shadow's receiveResult.
 * Accepting keeps the main screen running and stops a later start from asking again, while
 * declining finishes the main screen.
 */
package com.aldero.tellofpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.aldero.vgps.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class StartupTest extends AppTestBase {

    @Test
    public void firstStartShowsEulaAndAcceptReachesMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TelloApp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.mainView));
        // startedForResult returns the request MainActivity made for EulaActivity, or null if it
        // made none, as the second start below shows.
        ShadowActivity.IntentForResult eula = startedForResult(main, EulaActivity.class);
        assertNotNull(eula);

        Activity eulaActivity = Robolectric.buildActivity(EulaActivity.class, eula.intent).setup().get();
        eulaActivity.findViewById(R.id.btnEulaAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(eulaActivity).getResultCode());
        // Robolectric does not carry the result back to the caller by itself, so the EULA's result
        // intent is fed to the main screen here.
        shadowOf(main).receiveResult(eula.intent, Activity.RESULT_OK, shadowOf(eulaActivity).getResultIntent());
        assertFalse(main.isFinishing());

        // second start: no EULA
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new MainActivity in the same test finds the acceptance kept from the first start, so
        // it makes no EULA request.
        assertNull(startedForResult(again, EulaActivity.class));
    }

    @Test
    public void declineFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowActivity.IntentForResult eula = startedForResult(main, EulaActivity.class);
        Activity eulaActivity = Robolectric.buildActivity(EulaActivity.class, eula.intent).setup().get();
        eulaActivity.findViewById(R.id.btnEulaDecline).performClick();
        assertTrue(eulaActivity.isFinishing());
        // The code and intent the EULA itself set are passed on, so the test does not assume which
        // code a decline uses.
        shadowOf(main).receiveResult(eula.intent, shadowOf(eulaActivity).getResultCode(), shadowOf(eulaActivity).getResultIntent());
        assertTrue(main.isFinishing());
    }
}
