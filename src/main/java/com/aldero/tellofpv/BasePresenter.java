/*
 * Converts DroneController readings into HUD strings, warning flags and per-flight statistics for
 * a subclass to render. attach registers the presenter and its VideoMonitor's packet listener with
 * the drone and posts a self-reposting runnable on the main looper. Each run calls refreshValues,
 * then the subclass's refreshFlightData, updateHud and pushToView, in that order. A drone state
 * change reposts the runnable at once, and detach unregisters both listeners and drops the pending
 * run. The static message set by showMessage is shared by every presenter and outranks countdowns
 * in the notification slot.
 */
package com.aldero.tellofpv;

import android.os.Handler;
import android.os.Looper;

import com.aldero.tellofpv.connection.FlightCommander;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.PacketListener;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.control.TelloState;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.util.ErrorReporter;
import com.aldero.tellofpv.util.Util;

import java.nio.ByteBuffer;

/**
 * Turns the drone's state into the values a heads-up display shows. While attached it refreshes
 * them every UPDATE_INTERVAL_MS on the main thread and hands them to its view through the
 * subclass's updateHud and pushToView; the flight timer is updated once a second.
 */
public abstract class BasePresenter implements DroneController.Listener {
    private static final long UPDATE_INTERVAL_MS = 200;

    /**
     * Static so any caller can post a message without a presenter, and volatile because
     * showMessage may run on another thread than the refresh. The text stays set after expiry and
     * is only ignored once messageUntil has passed.
     */
    private static volatile String message;
    private static volatile long messageUntil;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final DroneController drone;
    protected final InputMuxer flightControl;
    protected final VideoMonitor video;

    // values shown by the HUD
    protected String altitude = "";
    protected String distance = "";
    protected String speed = "";
    protected int battery;
    protected boolean batteryWarning;
    protected int temperature;
    protected boolean temperatureWarning;
    protected boolean vps;
    protected boolean vpsWarning;
    protected int wifi;
    protected boolean wifiWarning;
    protected String notification;
    protected String flightTime = "";
    protected boolean panic;
    protected boolean speedmode;
    protected boolean recording;
    protected boolean recordingPaused;
    protected int recordingSeconds;
    protected boolean photoPending;
    protected boolean studentActive;
    protected boolean useColorScheme;
    protected boolean gpsActive;
    protected int bitrate;
    protected int copilots;

    // statistics of the current flight
    protected double maxSpeed;
    protected double distanceCovered;
    protected double maxDistance;
    protected int flightSeconds;

    private boolean attached;
    private boolean wasFlying;
    private long takeoffTime;
    private long lastUpdate;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // A run already queued when detach was called stops here without reposting, which ends
            // the chain.
            if (!attached) {
                return;
            }
            update();
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    /**
     * Reads the shared controller and muxer from the TelloApp singleton, so a presenter can only
     * be built after TelloApp.onCreate has run.
     */
    protected BasePresenter() {
        TelloApp app = TelloApp.getInstance();
        drone = app.getDroneController();
        flightControl = app.getInputMuxer();
        video = new VideoMonitor(drone);
    }

    /**
     * Shows a notification in the HUD for the given number of seconds.
     */
    public static void showMessage(int resId, int seconds) {
        message = Util.getString(resId);
        // The 1000L keeps the sum in long arithmetic; showMessage(id, 3) at time t shows the text
        // until t + 3000 ms.
        messageUntil = System.currentTimeMillis() + seconds * 1000L;
    }

    abstract void updateTimer(int flightTimeSeconds);

    abstract void refreshFlightData();

    protected abstract void updateHud(DroneController drone);

    protected abstract void pushToView();

    /**
     * Starts the periodic refresh of the view (the activity or its eyes came to the foreground).
     */
    public void attach() {
        // The guard keeps a second attach from registering the listeners twice and starting a
        // second repost chain.
        if (!attached) {
            attached = true;
            drone.addListener(this);
            drone.addPacketListener(video.frameListener);
            handler.post(updateRunnable);
        }
    }

    public void detach() {
        attached = false;
        handler.removeCallbacks(updateRunnable);
        drone.removeListener(this);
        drone.removePacketListener(video.frameListener);
    }

    /**
     * Refreshes every value and pushes it to the view. Runs on the handler's thread.
     */
    protected void update() {
        // Exceptions are reported and swallowed so run() still reaches postDelayed and the HUD
        // keeps refreshing.
        try {
            refreshValues();
            refreshFlightData();
            updateHud(drone);
            pushToView();
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    private void refreshValues() {
        long now = System.currentTimeMillis();
        boolean flying = drone.isFlying();
        // Only the refresh where isFlying turns true resets the statistics, so they stay readable
        // after landing until the next takeoff.
        if (flying && !wasFlying) {
            // a new flight starts new statistics
            takeoffTime = now;
            maxSpeed = distanceCovered = maxDistance = 0;
            flightSeconds = 0;
        }
        wasFlying = flying;

        double horizontalSpeed = drone.getHorizontalSpeed();
        double distanceHome = drone.getDistanceHome();
        if (flying) {
            maxSpeed = Math.max(maxSpeed, horizontalSpeed);
            maxDistance = Math.max(maxDistance, distanceHome);
            // Integrates speed over the real gap since the previous refresh: speed 5 over 200 ms
            // adds 5 * 200 / 1000 = 1.0. lastUpdate also advances while landed, so the first
            // airborne sample spans one refresh gap, not the ground time.
            if (lastUpdate > 0) {
                distanceCovered += horizontalSpeed * (now - lastUpdate) / 1000.0;
            }
            // Whole seconds since takeoff, truncated: 12,345 ms gives 12, and updateTimer fires
            // only when this number changes.
            int seconds = (int) ((now - takeoffTime) / 1000);
            if (seconds != flightSeconds) {
                flightSeconds = seconds;
                updateTimer(flightSeconds);
            }
        }
        lastUpdate = now;

        altitude = Util.formatDistance(drone.getAltitude());
        distance = Util.formatDistance(distanceHome);
        speed = Util.formatSpeed(horizontalSpeed);

        battery = drone.getBattery();
        // Warns on the drone's own low-battery flag or when the level is at or below the user's
        // threshold.
        batteryWarning = drone.lowBattery || battery <= AppPrefs.getLowBattThresh();
        temperature = drone.getTemperature();
        temperatureWarning = drone.overheat;
        vps = drone.isVpsActive();
        vpsWarning = flying && !vps;
        wifi = drone.getWifiSignal();
        // A lost connection also raises the Wi-Fi warning, whatever the last signal value.
        wifiWarning = drone.isWifiInterference() || !drone.isConnected();

        // the drone reports its flight time in tenths of a second
        int droneSeconds = drone.getFlightTime() / 10;
        // Example: 754 tenths give 75 seconds, shown as 1:15.
        flightTime = Util.formatOrDefault("%d:%02d", droneSeconds / 60, droneSeconds % 60);

        StickState controls = flightControl.getActiveControls();
        panic = controls != null && controls.isDisabled();
        speedmode = controls != null && controls.isSwitchOn();

        recording = drone.isRecording();
        recordingSeconds = recording ? (int) ((now - drone.getRecordStart()) / 1000) : 0;
        // Must run before the stats are read below, so recordingPaused and bitrate use this
        // refresh's link figures rather than the previous one's.
        video.refresh();
        // no video arriving means nothing is being recorded
        recordingPaused = recording && video.getStats().getFps() == 0;
        photoPending = drone.isFileBusy() || drone.getPhotoProgress() > 0;

        studentActive = flightControl.isStudentActive();
        useColorScheme = AppPrefs.isNewColorscheme();
        gpsActive = PositionTracker.hasReference();
        bitrate = video.getStats().getBitrateKbps();
        copilots = drone.getDroneLink().getCopilotCount();

        notification = currentNotification(now);
    }

    /**
     * A live message wins; otherwise the first StateEvent in declaration order with a positive
     * countdown is shown as a bare number of seconds. Returns null when neither applies.
     */
    private String currentNotification(long now) {
        String text = message;
        if (text != null && now < messageUntil) {
            return text;
        }
        // otherwise a running countdown (self-timer, hand start/land, autopilot delay)
        for (TelloState.StateEvent event : TelloState.StateEvent.values()) {
            int seconds = drone.getCountdown(event);
            if (seconds > 0) {
                return String.valueOf(seconds);
            }
        }
        return null;
    }

    @Override
    public void onFlightDataUpdated(DroneController c) {
    }

    @Override
    public void onStateChanged(DroneController c, TelloState.StateEvent what) {
        // Removing before posting keeps a single repost chain; without the removal two chains
        // would run and double the refresh rate.
        if (attached) {
            // show a change at once rather than at the next periodic refresh
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);
        }
    }

    @Override
    public void onAttitudeChanged(DroneController c) {
    }

    @Override
    public void onPositionChanged(DroneController c) {
    }

    /**
     * The video link's figures, read from the drone link once per refresh; corrupted frames are
     * counted from the link's stall reports.
     */
    public static class VideoMonitor {
        private final DroneController drone;
        private final Stats stats = new Stats();
        /**
         * Volatile because onStall may run on another thread than refresh; the count is only ever
         * incremented.
         */
        private volatile int corruptFrames;

        final PacketListener frameListener = new PacketListener() {
            @Override
            public void onStall() {
                corruptFrames++;
            }

            @Override
            public void onVideoData(int type, ByteBuffer nalu) {
            }
        };

        VideoMonitor(DroneController drone) {
            this.drone = drone;
        }

        /**
         * Copies a snapshot of the link's figures and the stall count into the one Stats object,
         * which callers holding it then see.
         */
        void refresh() {
            FlightCommander link = drone.getDroneLink();
            stats.bitrateKbps = link.getBitrateKbps();
            stats.fps = link.getFrameRate();
            stats.queueSize = link.getQueueSize();
            stats.corruptFrames = corruptFrames;
        }

        public Stats getStats() {
            return stats;
        }

        public void appendDebugInfo(StringBuffer sb) {
            sb.append("queue: ").append(stats.queueSize).append(' ');
            sb.append(drone.getDroneLink().describeStatus());
        }
    }

    /**
     * Filled only by VideoMonitor.refresh; queueSize has no getter and shows up only through
     * appendDebugInfo.
     */
    public static class Stats {
        private int bitrateKbps;
        private int fps;
        private int corruptFrames;
        private int queueSize;

        public int getBitrateKbps() {
            return bitrateKbps;
        }

        public int getFps() {
            return fps;
        }

        public int getCorruptFrames() {
            return corruptFrames;
        }
    }
}
