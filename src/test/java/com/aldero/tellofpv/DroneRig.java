package com.aldero.tellofpv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import tello.standin.TelloStandIn;

/**
 * Test and start-command helper: the drone stand-in on loopback, the phone on the drone's Wi-Fi,
 * and the main looper run along with real time (the stand-in and the link run on their own
 * threads in real time, Robolectric's main looper only when it is told to).
 */
public final class DroneRig {

    private DroneRig() {
    }

    /** The loopback subnet the tests use for the drone's Wi-Fi (the pom sets it, 127.0.0. by default). */
    public static final String SUBNET = System.getProperty("tello.subnet", "127.0.0.");

    /** Starts the stand-in on SUBNET.2:8889 and puts the phone on its Wi-Fi as SUBNET.1. */
    public static TelloStandIn startDrone() throws IOException {
        TelloStandIn drone = new TelloStandIn(SUBNET + "2");
        drone.start();
        joinWifi(SUBNET + "1");
        return drone;
    }

    public static void joinWifi(String phoneAddress) throws IOException {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneAddress));
        // Robolectric's WifiManager makes its default WifiInfo on first use without a lock, so the
        // link's watchdog thread can store that default over ours: set it until it stays
        do {
            shadowOf(wifi).setConnectionInfo(info);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (wifi.getConnectionInfo() != info);
    }

    /** Runs the main looper for the given real time. */
    public static void run(long millis) {
        runUntil(millis, () -> false);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return condition.getAsBoolean();
    }
}
