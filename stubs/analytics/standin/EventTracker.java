/*
 * Stand-in for the analytics tracker the app reports events to: it only writes each event to the
 * log.
 */
package analytics.standin;

import android.os.Bundle;
import android.util.Log;

public class EventTracker {

    private static final String TAG = "EventTracker";

    public void logEvent(String name, String value) {
        Log.i(TAG, name + ": " + value);
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + ": " + params);
    }
}
