package com.aldero.tellofpv;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.aldero.tellofpv.controller.UsbController;
import com.aldero.tellofpv.util.Util;

/**
 * Base of the app's activities: the user's language, the app's messages and dialogs, and the
 * gamepad events that go to the USB controllers before the views see them.
 */
public class BaseActivity extends Activity {

    public TelloApp getApp() {
        return (TelloApp) getApplication();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The user's language is applied to the base context before the activity builds its
        // resources, so every string it loads comes out in that language.
        super.attachBaseContext(Util.applyUserLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialogs built through Util use this activity from creation on.
        Util.setDialogContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume, because another activity may have become the dialog context while
        // this one was in the background.
        Util.setDialogContext(this);
    }

    /**
     * Can be called from any thread; the toast is always shown on the UI thread.
     */
    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lets the layout reach into a display cutout (notch) or keeps it clear of it.
     */
    public void setNotchEnabled(boolean enabled) {
        // layoutInDisplayCutoutMode exists only from Android P; on older versions this does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = enabled
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * The tab shown when a set of settings pages opens: page sets open on their first tab.
     */
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An event the USB controllers consume returns true here and never reaches the views.
        if (UsbController.onKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (UsbController.onMotionEvent(event)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }
}
