package com.aldero.tellofpv.core;

import com.aldero.tellofpv.Watchdog;
import com.aldero.tellofpv.connection.ConnectionHandler;

/**
 * The running core of the app: the watchdog thread and the drone link it keeps alive.
 * TelloApp starts it, a restart or shutdown stops it.
 */
public class AppCore {

    private static Watchdog watchdog;
    private static ConnectionHandler droneLink;

    /**
     * Any watchdog and link held before are replaced without being stopped; call stop() first to
     * end them.
     */
    public static synchronized void start(Watchdog newWatchdog, ConnectionHandler link) {
        watchdog = newWatchdog;
        droneLink = link;
        watchdog.start();
    }

    /**
     * Calling this again, or before start(), does nothing.
     */
    public static synchronized void stop() {
        if (watchdog != null) {
            watchdog.shutdown();
            watchdog = null;
        }
        if (droneLink != null) {
            droneLink.stop();
            droneLink = null;
        }
    }
}
