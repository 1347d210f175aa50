/*
 * Checks start-up step 2. A storage permission granted beforehand is not counted until the EULA
 * result is received, and only then is the request for five permissions made. The request answer,
 * with one permission denied, sets the app's flags and lets the start-up chain run on to step 5.
 * The step is read from MainActivity's private field by reflection.
 */
package com.aldero.tellofpv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** Start-up step 2: permissions already granted and the answers to the request set the app's flags. */
public class PermissionsTest extends AppTestBase {

    @Test
    public void grantedAndAnsweredPermissionsSetFlagsAndStartupGoesOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TelloApp app = TelloApp.getInstance();
        // Storage is already granted, but the flag stays off before the EULA is accepted.
        assertFalse(app.hasStoragePermission());

        // the permissions are asked once the EULA is accepted
        ShadowActivity.IntentForResult eula = startedForResult(main, EulaActivity.class);
        // An accepted EULA with "showonstartup" false moves start-up on to the permission request.
        shadowOf(main).receiveResult(eula.intent, Activity.RESULT_OK, new Intent().putExtra("showonstartup", false));
        assertTrue(app.hasStoragePermission());
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.ACCESS_WIFI_STATE}, asked);
        assertEquals(2, startupStep(main));

        // A new int array is all 0, which is PERMISSION_GRANTED, so only READ_EXTERNAL_STORAGE is
        // denied.
        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED; // READ_EXTERNAL_STORAGE
        main.onRequestPermissionsResult(1, asked, results);
        assertTrue(app.canRecordAudio());
        // Storage stays true after that denial, because it comes from the write permission granted
        // at the start.
        assertTrue(app.hasStoragePermission());
        // the chain goes on through steps 3 and 4 and stops at step 5
        assertEquals(5, startupStep(main));
    }

    /**
     * Reads the private startupStep field by reflection. It throws if the field is renamed.
     */
    private static int startupStep(MainActivity main) throws Exception {
        Field f = MainActivity.class.getDeclaredField("startupStep");
        f.setAccessible(true);
        return f.getInt(main);
    }
}
