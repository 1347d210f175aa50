/*
 * Keeps the answer of a licence request for this install. check resets the state to CHECKING and
 * passes the package name and the device id to LicenceServer.request, with this object as the
 * listener. onAnswer later stores LICENSED or UNLICENSED together with the reason.
 */
package com.aldero.tellofpv.util;

import android.content.Context;
import android.util.Log;

import licence.standin.LicenceServer;

/**
 * Licence status listener: asks the licence server about this install and keeps its answer.
 */
public class LicenseStore implements LicenceServer.Answer {

    public enum State {
        CHECKING,
        LICENSED,
        UNLICENSED
    }

    private final Context context;
    /**
     * Volatile, so a state written by onAnswer on one thread is seen by getState on another; it
     * stays CHECKING until an answer comes.
     */
    private volatile State state = State.CHECKING;
    private volatile String reason = "";

    public LicenseStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public void check(String deviceId) {
        state = State.CHECKING;
        LicenceServer.request(context.getPackageName(), deviceId, this);
    }

    @Override
    public void onAnswer(boolean licensed, String reason) {
        state = licensed ? State.LICENSED : State.UNLICENSED;
        this.reason = reason;
        Log.i("LicenseStore", "licence: " + state + " " + reason);
    }

    public State getState() {
        return state;
    }

    public String getReason() {
        return reason;
    }
}
