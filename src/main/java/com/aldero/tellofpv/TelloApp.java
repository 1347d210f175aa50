/*
 * Application singleton that builds the shared drone controller, input muxer and video recorder at
 * process start and wires them together. A watchdog with the drone link and the muxer as tasks is
 * passed to AppCore.start. The app tracks the activity in front through lifecycle callbacks, keeps
 * permission flags set by the activities, starts and stops phone location updates for the GPS
 * state, and runs a MediaProjection screen recording into an MP4. FlightStats folds per-flight
 * figures into lifetime totals in the preferences.
 */
package com.aldero.tellofpv;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.controller.OnscreenController;
import com.aldero.tellofpv.core.AppCore;
import com.aldero.tellofpv.gps.GpsState;
import com.aldero.tellofpv.util.Callback;
import com.aldero.tellofpv.util.ErrorReporter;
import com.aldero.tellofpv.util.LicenseStore;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.video.VideoRecorder;

import java.io.File;
import java.util.Date;

import analytics.standin.EventTracker;

/**
 * The application: creates and starts the drone controller with its link, the input muxer and
 * the watchdog that drives both, and holds what the activities share.
 */
public class TelloApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set at the start of onCreate; getInstance returns null before then, so presenter
     * constructors and other readers must run after the application was created.
     */
    private static TelloApp instance;

    private DroneController droneController;
    private InputMuxer inputMuxer;
    private OnscreenController onscreenController;
    private final GpsState gpsState = new GpsState();
    private final FlightStats flightStats = new FlightStats();
    private final EventTracker tracker = new EventTracker();
    private LicenseStore statusListener;
    private Callback telemetryListener;
    /**
     * The most recently created or resumed activity, cleared when that same activity is destroyed;
     * may be null.
     */
    private Activity currentActivity;

    private boolean recordAudioGranted;
    private boolean locationGranted;
    private boolean storageGranted;

    /**
     * All four are set in handleScreenCaptureResult and cleared in releaseScreenCapture, both
     * reached only under this object's monitor.
     */
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder screenRecorder;
    private File screenFile;

    public static TelloApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so the objects built below can already reach the application through
        // getInstance.
        instance = this;
        registerActivityLifecycleCallbacks(this);
        Util.init(this);

        // FlightCommander reads the muxer when the drone controller builds it, so the muxer
        // comes first.
        inputMuxer = new InputMuxer();
        droneController = new DroneController();
        VideoRecorder videoRecorder = new VideoRecorder();
        droneController.addListener(videoRecorder);
        droneController.addPacketListener(videoRecorder);
        inputMuxer.setDrone(droneController);

        Watchdog watchdog = new Watchdog();
        watchdog.addTask(droneController.getDroneLink());
        watchdog.addTask(inputMuxer);
        // The watchdog drives the link and the muxer, so both are fully wired before AppCore
        // receives it.
        AppCore.start(watchdog, droneController.getDroneLink());
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public DroneController getDroneController() {
        return droneController;
    }

    public InputMuxer getInputMuxer() {
        return inputMuxer;
    }

    public void registerController(OnscreenController controller) {
        onscreenController = controller;
    }

    public OnscreenController getOnscreenController() {
        return onscreenController;
    }

    public GpsState getGpsState() {
        return gpsState;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public FlightStats getFlightStats() {
        return flightStats;
    }

    public EventTracker getTracker() {
        return tracker;
    }

    /**
     * The device id the app reports (Settings.Secure.ANDROID_ID); Context.getDeviceId() is the
     * platform's virtual-device number and not this.
     */
    public String getAndroidId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to the fixed text "unknown" so callers such as the licence check always get a
        // non-null id.
        return id != null ? id : "unknown";
    }

    public boolean isPremium() {
        return Util.isFullVersion();
    }

    public void setRecordAudioGranted(boolean granted) {
        recordAudioGranted = granted;
    }

    public void setLocationGranted(boolean granted) {
        locationGranted = granted;
    }

    public void setStorageGranted(boolean granted) {
        storageGranted = granted;
    }

    public boolean hasStoragePermission() {
        return storageGranted;
    }

    public boolean canRecordAudio() {
        return recordAudioGranted;
    }

    /**
     * Audio can be recorded when the permission is granted and the phone has a microphone.
     */
    public boolean isAudioAvailable() {
        // Both must hold; a granted permission on a phone without a microphone still yields false.
        return recordAudioGranted
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Keeps the licence status listener and has it ask the licence server.
     */
    public void setStatusListener(LicenseStore listener) {
        statusListener = listener;
        // The check starts as soon as the listener is set, keyed by getAndroidId.
        statusListener.check(getAndroidId());
    }

    public void setTelemetryListener(Callback listener) {
        telemetryListener = listener;
    }

    /**
     * Starts the phone's location updates, which the telemetry listener hands to the GpsState.
     * Nothing starts without the location permission.
     */
    public void startTelemetry() {
        if (telemetryListener == null) {
            return;
        }
        // Either the flag set by the activities or a live permission check is enough; without
        // both, nothing is requested and gpsState stays as it was.
        if (!locationGranted && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // GPS fixes at most every 1000 ms with no minimum distance, delivered on the main
            // looper.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, telemetryListener,
                    Looper.getMainLooper());
            // Marked active only after the request succeeded; a failure is reported and leaves the
            // flag unchanged.
            gpsState.setActive(true);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    public void stopTelemetry() {
        // Cleared first, so the GPS state reads inactive even when no listener was ever set.
        gpsState.setActive(false);
        if (telemetryListener == null) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(telemetryListener);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    public void markKillRequested() {
        Util.markKillRequested();
        shutdown();
    }

    /**
     * Stops what the app started: location updates, screen recording, the watchdog and the
     * drone link.
     */
    public void shutdown() {
        Util.markExitRequested();
        stopTelemetry();
        stopScreenRecording();
        AppCore.stop();
    }

    public Intent createScreenCaptureIntent() {
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return mpm.createScreenCaptureIntent();
    }

    public boolean isScreenRecording() {
        // True from a successful start until a stop or a failed start clears the recorder.
        return screenRecorder != null;
    }

    /**
     * Starts recording the screen into an MP4 in the videos folder once the user allowed the
     * capture. The bitrate is the RECORD_SCREEN setting in megabytes per second; the microphone
     * is recorded when audio is allowed and switched on.
     */
    public synchronized void handleScreenCaptureResult(int resultCode, Intent data) {
        // A second result while a recording runs is ignored, so only one projection and recorder
        // exist at a time.
        if (screenRecorder != null) {
            return;
        }
        try {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = mpm.getMediaProjection(resultCode, data);
            // When the system or the user ends the projection, the recording is stopped and saved
            // as on a manual stop.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopScreenRecording();
                }
            }, null);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The encoder wants even dimensions.
            int width = metrics.widthPixels & ~1;
            int height = metrics.heightPixels & ~1;
            boolean audio = isAudioAvailable() && AppPrefs.isRecordAudio();

            screenFile = new File(Util.getVideosDir(),
                    "screen " + TimestampFormats.FILE_TIMESTAMP_FORMAT.format(new Date()) + ".mp4");
            MediaRecorder recorder = new MediaRecorder();
            // MediaRecorder needs its sources before setOutputFormat and its encoders after it, so
            // audio is set in two places.
            if (audio) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(screenFile.getAbsolutePath());
            recorder.setVideoSize(width, height);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (audio) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            // Megabytes per second to bits per second: a setting of 2 gives 2 * 8 * 1000 * 1000 =
            // 16,000,000.
            recorder.setVideoEncodingBitRate(AppPrefs.getRecordScreen() * 8 * 1000 * 1000);
            recorder.setVideoFrameRate(30);
            // prepare must come before getSurface, which the virtual display below renders into.
            recorder.prepare();

            // AUTO_MIRROR makes the virtual display mirror the screen into the recorder's surface.
            virtualDisplay = mediaProjection.createVirtualDisplay("TFPV-screen", width, height,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, null);
            recorder.start();
            // Assigned only after start succeeded, so isScreenRecording turns true only for a
            // running recording.
            screenRecorder = recorder;
        } catch (Exception ex) {
            ErrorReporter.report(ex);
            Util.showMessage("Screen recording failed: " + ex.getMessage());
            // Clears the projection, display and file fields set before the failure.
            releaseScreenCapture();
        }
    }

    /**
     * Stops a running screen recording and makes the file known to the gallery.
     */
    public synchronized void stopScreenRecording() {
        if (screenRecorder == null) {
            return;
        }
        try {
            // stop throws when nothing was encoded; the exception is reported and the release
            // below still runs.
            screenRecorder.stop();
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
        // Kept in a local because releaseScreenCapture nulls screenFile.
        File file = screenFile;
        releaseScreenCapture();
        if (file != null && file.exists()) {
            Util.showMessage("Video saved to " + file.getAbsolutePath());
            // Scanning makes the new file visible to the media store and gallery apps.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{file.getAbsolutePath()}, null, null);
        }
    }

    /**
     * TOGGLE_SCREEN_REC: stops a running recording; otherwise the main screen asks the user to
     * allow a capture.
     */
    public void toggleScreenRecording() {
        if (isScreenRecording()) {
            stopScreenRecording();
        } else if (currentActivity instanceof MainActivity) {
            final MainActivity activity = (MainActivity) currentActivity;
            // runOnUiThread runs the request at once on the UI thread, or posts it there from any
            // other thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startScreenCapture();
                }
            });
        }
    }

    private void releaseScreenCapture() {
        if (screenRecorder != null) {
            screenRecorder.release();
            screenRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            // The field is cleared before stop so that the onStop callback, which calls
            // stopScreenRecording, finds screenRecorder already null and returns.
            MediaProjection projection = mediaProjection;
            mediaProjection = null;
            projection.stop();
        }
        screenFile = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity is cleared; destroying an older one leaves the newer reference
        // in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * Totals over all flights, kept in the ALL_FLIGHTS_* preferences. The presenter passes the
     * running values of the current flight on every refresh; a flight time lower than the last
     * one means a new flight has begun.
     */
    public static class FlightStats {

        /**
         * The figures already added to the totals for the current flight; both return to 0 when a
         * new flight starts.
         */
        private double lastDistanceCovered;
        private long lastFlightSeconds;

        public synchronized void update(double maxSpeed, double distanceCovered, double maxDistance,
                                        long flightSeconds) {
            // A flight time below the last one means a new flight, so the baselines restart: a
            // call with 3 after 95 resets both.
            if (flightSeconds < lastFlightSeconds) {
                lastFlightSeconds = 0;
                lastDistanceCovered = 0;
            }
            // A flight is counted once, on the first call with a positive time after a reset;
            // calls at 0 seconds count nothing.
            if (flightSeconds > 0 && lastFlightSeconds == 0) {
                AppPrefs.setInt(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_COUNT,
                        AppPrefs.getInt(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_COUNT, 0) + 1);
            }
            // The records are compared with the stored values on every call, so they rise during a
            // flight rather than at landing.
            if (maxSpeed > AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXSPEED, 0f)) {
                AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXSPEED, (float) maxSpeed);
            }
            if (maxDistance > AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXDISTANCE, 0f)) {
                AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_MAXDISTANCE, (float) maxDistance);
            }
            if (distanceCovered > AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_MAX, 0f)) {
                AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_MAX, (float) distanceCovered);
            }
            // Only the growth since the last call is added: going from 40.0 to 42.5 adds 2.5, and
            // a repeated value adds nothing.
            if (distanceCovered > lastDistanceCovered) {
                AppPrefs.setFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_TOTAL,
                        AppPrefs.getFloat(AppPrefs.PrefKey.ALL_FLIGHTS_DISTANCE_COVERED_TOTAL, 0f)
                                + (float) (distanceCovered - lastDistanceCovered));
                lastDistanceCovered = distanceCovered;
            }
            // The same delta rule for time: going from 60 to 61 seconds adds 1 to the lifetime
            // total.
            if (flightSeconds > lastFlightSeconds) {
                AppPrefs.setLong(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_TOTAL,
                        AppPrefs.getLong(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_TOTAL, 0)
                                + (flightSeconds - lastFlightSeconds));
                lastFlightSeconds = flightSeconds;
            }
            // The longest single flight is kept as a maximum, apart from the running total.
            if (flightSeconds > AppPrefs.getLong(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_MAX, 0)) {
                AppPrefs.setLong(AppPrefs.PrefKey.ALL_FLIGHTS_FLIGHT_TIME_MAX, flightSeconds);
            }
        }
    }
}
