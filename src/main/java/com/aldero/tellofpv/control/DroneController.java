/*
 * Turns TelloAction presses into FlightCommander calls and TelloState updates, and fans TelloState
 * callbacks out to every registered Listener. performAction is the entry point: camera, recording,
 * exposure and bitrate changes go to the drone link and, where kept, to TelloState or AppPrefs.
 * Continuous photo mode lives in continuousCallback: setContinuous registers it, the notify
 * methods forward repeat, progress and end events to it, and each repeat or end schedules the next
 * shot through schedulePhoto. Land requests also set a 2 s landCooldown that isBusy reads.
 */
package com.aldero.tellofpv.control;

import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.connection.FlightCommander;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Mediates between UI and drone controlled by an {@link FlightCommander} instance
 */
public class DroneController extends TelloState {

    /**
     * Non-null exactly while continuous photo mode is on. Each path that ends the mode sets it
     * back to null.
     */
    private ContinuousListener continuousCallback;
    /**
     * CopyOnWriteArraySet iterates over a snapshot in insertion order, so a listener may add or
     * remove listeners while being notified.
     */
    private Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * The snapshot iteration lets the continuous callback remove itself from inside notifyEnd.
     */
    private Set<ContinuousListener> continuousCallbacks = new CopyOnWriteArraySet<>();
    private FlightCommander droneLink;
    /**
     * True for 2 s after a land or hand-land request, then cleared by the delayed task posted in
     * startLandCooldown.
     */
    private boolean landCooldown = false;
    /**
     * Set back to 0 whenever continuous mode ends. At 0 the schedulePhoto test 0 < now passes, and
     * onRepeat computes a negative delay that Math.max raises to 100 ms.
     */
    private long continuousDeadline = 0;

    public DroneController() {
        Log.i("Tello", "Tello: constructor");
        // This constructor is the only place the link is assigned, so the delegating methods below
        // use droneLink directly.
        this.droneLink = new FlightCommander();
    }

    /**
     * Dispatches one user action. Actions without a case, such as RTH or PANIC, fall to the empty
     * default and do nothing.
     */
    public void performAction(TelloAction action) {

        switch (action) {

            case SET_NEW_HOME:
                resetHomePosition();
                Util.showMessage(R.string.rth_home_pos_set);
                break;

            case TAKEOFF_LAND:
                if (isFlying()) {
                    // A second press while landing cancels the landing.
                    if (isLanding()) {
                        droneLink.cancelLanding();
                    } else {
                        droneLink.land();
                        // Sets landCooldown for 2 s, so isBusy reports true right after a land or
                        // hand-land request.
                        startLandCooldown();
                    }
                } else {
                    // Takeoff is sent only when no takeoff is already under way, so repeated
                    // presses while climbing are ignored.
                    if (!isTakingOff())
                        droneLink.takeoff();
                }
                break;

            case THROW_TAKEOFF_HAND_LAND:
                // Unlike TAKEOFF_LAND there is no cancel branch: every press while flying sends a
                // hand land and restarts the cooldown.
                if (isFlying()) {
                    droneLink.handLand();
                    startLandCooldown();
                } else {
                    if (!isTakingOff())
                        droneLink.throwTakeoff();
                }
                break;


            case TOGGLE_CAM_MODE:
                // setVideoMode returns early when the requested mode equals isVideoMode(), so this
                // always flips the current mode.
                setVideoMode(!isVideoMode());
                break;

            case CAM_MODE_PHOTO:
                setVideoMode(false);
                break;

            case CAM_MODE_VIDEO:
                setVideoMode(true);
                break;

            case SHUTTER:
                // The saved camera-mode preference, which setVideoMode sets to true for video,
                // decides between toggling recording and taking a photo.
                if (AppPrefs.isCamMode()) {

                    Util.stopBeep();
                    if (isRecording()) {
                        setRecording(false);

                    } else {
                        setRecording(true);

                        // Stop recording automatically after 20s when not connected
                        if (!Util.isConnected()) {
                            Util.showMessage(R.string.app_demo_toast_video);
                            // The task sleeps 20 s and then calls setRecording(false) whatever the
                            // current state. An interrupt only ends the wait early, and recording
                            // is still stopped.
                            Util.runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(20000); // 20 sec
                                    } catch (InterruptedException e) {
                                        // Proceed anyway
                                    }
                                    setRecording(false);
                                }
                            });
                        }

                        // An I-frame window is started only when recording starts, not when it
                        // stops.
                        droneLink.startIframeWindow();
                    }

                } else {

                    takePhoto(true);
                }
                break;

            case SELF_TIMER: {
                startCountdown(StateEvent.TIMER_SELFIE, AppPrefs.getSelfTimerDelay(), new Runnable() {
                    @Override
                    public void run() {
                        takePhoto(true);
                    }
                });
            }

            break;


            case TOGGLE_CAM_CONTINUOUS:
                // Starting first forces photo mode, and setContinuous does nothing if the link is
                // not ready. Stopping also cancels any download in progress on the link.
                if (continuousCallback == null) {
                    setVideoMode(false);
                    setContinuous(true);

                } else {
                    if (continuousCallback != null) {
                        setContinuous(false);
                        cancelDownload();
                    }
                }
                break;

            // Each flip action maps one-to-one to a FlipDirection code sent through
            // droneLink.flip.
            case FLIP_FWD:
                droneLink.flip(Command.FlipDirection.FWD);
                break;

            case FLIP_BACK:
                droneLink.flip(Command.FlipDirection.BACK);
                break;

            case FLIP_L:
                droneLink.flip(Command.FlipDirection.LEFT);
                break;
            case FLIP_R:
                droneLink.flip(Command.FlipDirection.RIGHT);
                break;

            case FLIP_FL:
                droneLink.flip(Command.FlipDirection.FWD_L);
                break;
            case FLIP_FR:
                droneLink.flip(Command.FlipDirection.FWD_R);
                break;

            case FLIP_BL:
                droneLink.flip(Command.FlipDirection.BACK_L);
                break;
            case FLIP_BR:
                droneLink.flip(Command.FlipDirection.BACK_R);
                break;

            case INC_EXPOSURE:
                // The exposure index is stored through setExposureState and clamped to 0 to
                // exposureLabels.length - 1. For example, 18 is "3.0" and cannot go higher. The
                // toast shows the label even when at the limit.
                if (getExposure() < exposureLabels.length - 1) {
                    setExposure(getExposure() + 1);
                }
                Util.showMessage(Util.formatResource(R.string.controller_exposure, exposureLabels[getExposure()]));
                break;

            case DEC_EXPOSURE:
                // The floor is index 0, labelled -3.0. At 0 nothing is sent, and the toast repeats
                // the current label.
                if (getExposure() > 0) {
                    setExposure(getExposure() - 1);
                }
                Util.showMessage(Util.formatResource(R.string.controller_exposure, exposureLabels[getExposure()]));
                break;

            case INC_BITRATE: {
                // The bitrate index lives in AppPrefs rather than TelloState and must lie within
                // bitrateLabels, from 0 (auto) to 5 (4 MBps). At 5, INC_BITRATE stores and sends
                // nothing but still shows 4 MBps.
                int rate = AppPrefs.getBitrate();
                if (rate < bitrateLabels.length - 1) {
                    // The pre-increment makes the stored, sent and displayed value the new index.
                    AppPrefs.setBitrate(++rate);
                    setBitrate(rate);
                }
                Util.showMessage(Util.formatResource(R.string.controller_bitrate, bitrateLabels[rate]));
            }
            break;

            case DEC_BITRATE: {
                int rate = AppPrefs.getBitrate();
                if (rate > 0) {
                    AppPrefs.setBitrate(--rate);
                    setBitrate(rate);
                }
                Util.showMessage(Util.formatResource(R.string.controller_bitrate, bitrateLabels[rate]));
            }
            break;

            default:
        }
    }

    private void startLandCooldown() {
        landCooldown = true;
        // Clears the flag 2000 ms later through a delayed task.
        Util.postBackgroundDelayed(new Runnable() {
            @Override
            public void run() {
                landCooldown = false;
            }
        }, 2000);
    }

    /**
     * Returns without a photo or a sound while the link reports a file transfer. When not
     * connected, a demo toast is shown and takePicture is still called.
     */
    public void takePhoto(boolean playSound) {
        if (isFileBusy()) {
            return;
        }

        if (!Util.isConnected()) {
            Util.showMessage(R.string.app_demo_toast_photo);
        }

        droneLink.takePicture();
        if (playSound) {
            Util.playCamera();
        }
    }

    @Override
    protected void onStateChanged(StateEvent state) {
        for (Listener l : listeners) {
            l.onStateChanged(this, state);
        }
    }

    @Override
    protected void onPositionChanged() {
        for (Listener l : listeners) {
            l.onPositionChanged(this);
        }
    }

    @Override
    protected void onAttitudeChanged() {
        for (Listener l : listeners) {
            l.onAttitudeChanged(this);
        }
    }

    @Override
    void onVideoEnabledChanged(boolean enabled) {

        // Any change in video availability reaches listeners as a CONNECTION event, whether video
        // turned on or off.
        for (Listener l : listeners) {
            l.onStateChanged(this, StateEvent.CONNECTION);
        }

        // Losing video ends continuous mode without calling its onEnd: its listener is removed and
        // the user's bitrate restored, and then listeners are told the camera mode changed.
        if (!enabled && continuousCallback != null) {
            removeContinuousCallback(continuousCallback);
            continuousCallback = null;
            setBitrate(AppPrefs.getBitrate());
            continuousDeadline = 0;
            onStateChanged(StateEvent.CAM_MODE);
        }
    }

    public interface ContinuousListener {
        void onRepeat();

        void onProgress(int kiloBytes);

        void onEnd();
    }

    public interface Listener {
        void onFlightDataUpdated(DroneController c);

        void onStateChanged(DroneController c, StateEvent what);

        void onAttitudeChanged(DroneController c);

        void onPositionChanged(DroneController c);
    }

    @Override
    public void setRecording(boolean rec) {
        // The drone is told only on a real transition, while TelloState is updated on every call,
        // so a repeated call sends nothing to the link.
        if (rec && !isRecording()) {
            droneLink.setRecording(true);

        } else if (isRecording() && !rec) {
            droneLink.setRecording(false);
        }
        super.setRecording(rec);
    }

    @Override
    public void setFlying(boolean flying) {
        // Auto-record reacts only to the ground-to-air transition. This is checked before super
        // updates the flying flag.
        if (flying && !isFlying()) {
            if (AppPrefs.isAutoRecord()) {
                // Calls setVideoMode(true) only when isVideoMode() is false. That is the same test
                // setVideoMode uses to return early.
                if (!isVideoMode()) {
                    setVideoMode(true);
                }
                // This runs 100 ms later, after super.setFlying and the mode switch above, and
                // presses SHUTTER only if recording has not started by then.
                Util.postBackgroundDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isRecording()) {
                            performAction(TelloAction.SHUTTER);
                        }
                    }
                }, 100);
            }
        }
        super.setFlying(flying);
    }

    /**
     * Indexed by the exposure value stored in TelloState and sent to the drone: 19 entries, with
     * index 9 (auto) between the negative and positive steps.
     */
    public static final String[] exposureLabels = new String[]{
            "-3.0", "-2.7", "-2.3", "-2.0", "-1.7", "-1.3", "-1.0", "-0.7", "-0.3", "auto",
            "0.3", "0.7", "1.0", "1.3", "1.7", "2.0", "2.3", "2.7", "3.0"
    };

    /**
     * Indexed by the bitrate value sent to the drone. Continuous mode uses index 1, labelled 1
     * MBps.
     */
    public static final String[] bitrateLabels = new String[]{
            "auto", "1 MBps", "1,5 MBps", "2 MBps", "3 MBps", "4 MBps"
    };


    public void setBitrate(int rate) {
        droneLink.setBitrate(rate);
    }

    /**
     * State is updated before the drone is told, so the toast in performAction reads the new index
     * at once.
     */
    public void setExposure(int exposure) {
        setExposureState(exposure);
        droneLink.setExposure(exposure);
    }

    public void setVideoMode(boolean videoMode) {
        // Acts only when videoMode differs from isVideoMode(). Any following I-frame request
        // happens only when a switch took place.
        if (videoMode != isVideoMode()) {
            // Switching to video also ends continuous photo mode by unregistering its callback and
            // restoring the saved bitrate.
            if (videoMode) {
                droneLink.setCamModeVideo(true);
                setVideoModeState(true);
                AppPrefs.setCamMode(true);
                if (continuousCallback != null) {
                    removeContinuousCallback(continuousCallback);
                    continuousCallback = null;
                    setBitrate(AppPrefs.getBitrate());
                }

            } else {
                // Switching to photo mode first stops any recording, which sends a stop to the
                // drone if one was running.
                setRecording(false);
                AppPrefs.setCamMode(false);
                droneLink.setCamModeVideo(false);
                setVideoModeState(false);
            }

            droneLink.startIframeWindow();
        }
    }

    public void addContinuousCallback(ContinuousListener c) {
        continuousCallbacks.add(c);
    }

    public void removeContinuousCallback(ContinuousListener c) {
        continuousCallbacks.remove(c);
    }

    public void notifyRepeat() {
        for (ContinuousListener c : continuousCallbacks) {
            c.onRepeat();
        }
    }

    public void notifyEnd() {
        for (ContinuousListener c : continuousCallbacks) {
            c.onEnd();
        }
    }

    public void notifyProgress(int kb) {
        for (ContinuousListener c : continuousCallbacks) {
            c.onProgress(kb);
        }
    }

    /**
     * The delay is raised to at least 100 ms. The test runs when the task fires, so stopping
     * continuous mode in between drops the shot. takePhoto still skips it while a file transfer is
     * busy.
     */
    private void schedulePhoto(long withDelay, final boolean playSound) {
        Util.postBackgroundDelayed(new Runnable() {
            @Override
            public void run() {
                if (continuousCallback != null && continuousDeadline < System.currentTimeMillis()) {
                    takePhoto(playSound);
                }
            }
        }, Math.max(withDelay, 100));
    }

    public void setContinuous(boolean start) {
        // Starting needs no active session and a ready link. Stopping needs an active session. Any
        // other call returns before the CAM_MODE event.
        if (start && continuousCallback == null && isLinkReady()) {

            Util.showMessage(R.string.continuous_on);
            continuousCallback = new ContinuousListener() {

                // The sound preference is read once when the session starts, so changing it later
                // does not affect the running session.
                private boolean playSound = AppPrefs.isContinuousSound();

                @Override
                public void onRepeat() {
                    if (isLinkReady() && continuousCallback != null) {
                        schedulePhoto(continuousDeadline - System.currentTimeMillis(), playSound);
                    }
                }

                @Override
                public void onProgress(int kiloBytes) {
                }

                @Override
                public void onEnd() {
                    if (isLinkReady() && continuousCallback != null) {
                        // The zero delay becomes 100 ms in schedulePhoto, so the next shot follows
                        // each end event by 100 ms.
                        schedulePhoto(0, playSound);

                    } else {
                        // Once the link is down, the callback tears the session down itself,
                        // matching the stop branch below but without the toast.
                        removeContinuousCallback(this);
                        continuousCallback = null;
                        continuousDeadline = 0;
                        setBitrate(AppPrefs.getBitrate());
                        onStateChanged(StateEvent.CAM_MODE);
                    }
                }
            };

            addContinuousCallback(continuousCallback);

            // Index 1 (1 MBps) is sent for the session. The first shot fires after 200 ms and
            // always plays the sound, whatever the session preference.
            setBitrate(1);
            schedulePhoto(200, true);

        } else if (!start && continuousCallback != null) {
            Util.showMessage(R.string.continuous_off);
            removeContinuousCallback(continuousCallback);
            continuousCallback = null;
            continuousDeadline = 0;
            setBitrate(AppPrefs.getBitrate());
        } else {
            return;
        }

        onStateChanged(StateEvent.CAM_MODE);
    }

    public FlightCommander getDroneLink() {
        return droneLink;
    }

    public void cancelLanding() {
        droneLink.cancelLanding();
    }

    public void setIframeInterval(int period) {
        droneLink.setIframeInterval(period);
    }

    public int getPhotoProgress() {
        return droneLink.getPhotoProgress();
    }

    public void calibrateGravity() {
        droneLink.startCalibration();
    }

    /**
     * False before the link exists or while it reports no connection. It gates both starting and
     * continuing continuous mode.
     */
    public boolean isLinkReady() {
        return droneLink != null && droneLink.isConnected();
    }

    public boolean isFileBusy() {
        return droneLink.isFileBusy();
    }

    public boolean cancelDownload() {
        return droneLink.cancelDownload();
    }

    public boolean isBusy() {
        // Land cooldown running or hand-land countdown pending
        return landCooldown || getCountdown(StateEvent.TIMER_HANDLAND) >= 0;
    }

    public boolean isContinuousActive() {
        return continuousCallback != null;
    }

    public long getContinuousDeadline() {
        return continuousDeadline;
    }

    public void setPhotoTag(String tag) {
        droneLink.setPhotoTag(tag);
    }

    public void setJpgQuality(boolean mode) {
        droneLink.setJpgQuality(mode);
    }

    public void onFlightDataUpdated() {
        for (Listener l : listeners) {
            l.onFlightDataUpdated(this);
        }
    }

    public boolean addListener(Listener listener) {
        // The contains check makes the result false for a listener already present, and add alone
        // would also return false for that listener.
        return !listeners.contains(listener) &&
                listeners.add(listener);
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    /**
     * Packet listeners are held by the FlightCommander, not by this controller.
     */
    public boolean addPacketListener(PacketListener listener) {
        return droneLink.addListener(listener);
    }

    public boolean removePacketListener(PacketListener listener) {
        return droneLink.removeListener(listener);
    }

}
