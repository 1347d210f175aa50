package com.aldero.tellofpv.util;

import android.location.Location;
import android.location.LocationListener;

import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.PositionTracker;

/**
 * Telemetry listener: receives the phone's location updates while telemetry runs and hands each
 * fix to the phone's GpsState and to the phone position tracker.
 */
public class Callback implements LocationListener {

    /**
     * Every location goes to both consumers in this order.
     */
    @Override
    public void onLocationChanged(Location location) {
        TelloApp.getInstance().getGpsState().onLocation(location);
        PositionTracker.onPhoneLocation(location);
    }

    /**
     * Provider changes need no handling here.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
