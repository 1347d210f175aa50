/*
 * Drives the main flight screen. pushToView copies inherited telemetry fields to a MainView, while
 * updateHud reads position, heading, altitude offset and target directions straight from the
 * DroneController. refreshFlightData classifies the active autopilot, feeds the flight statistics
 * and, when the EXPB_SHOW_DEBUG toggle was on at construction, builds a multi-line debug text that
 * pushToView later hands to the view. Camera-mode state events are forwarded to the view through
 * the handler.
 */
package com.aldero.tellofpv;

import com.aldero.tellofpv.autopilot.Autopilot;
import com.aldero.tellofpv.autopilot.Pano360Autopilot;
import com.aldero.tellofpv.autopilot.PoiAutopilot;
import com.aldero.tellofpv.autopilot.ReturnHomeAction;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.control.TelloState;
import com.aldero.tellofpv.gps.GpsState;
import com.aldero.tellofpv.util.ErrorReporter;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.MainView;

public class MainPresenter extends BasePresenter {
    MainView mainView;

    private boolean rthActive;
    private boolean manualModeActive;
    private boolean poiModeActive;
    private String flightDataText;
    private boolean showDebug;
    /**
     * GPS state object taken from the app once at construction; pushToView reads its status on
     * every push.
     */
    private GpsState telemetry;

    MainPresenter(MainView mainView) {
        this.mainView = mainView;
        telemetry = TelloApp.getInstance().getGpsState();
        // Read once, so toggling EXPB_SHOW_DEBUG affects only presenters created afterwards; an
        // unset toggle reads its enum default, false.
        showDebug = AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_SHOW_DEBUG);
    }

    @Override
    void updateTimer(final int flightTimeSeconds) {
        mainView.setTimer(flightTimeSeconds);
    }

    @Override
    public void onStateChanged(final DroneController drone, final TelloState.StateEvent event) {
        // The base class handles the event first. The view update is then posted through the
        // handler, and any exception it raises is reported rather than propagated on the handler's
        // thread.
        super.onStateChanged(drone, event);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (event == TelloState.StateEvent.CAM_MODE) {
                        mainView.setCamMode(drone.isVideoMode());
                    }
                } catch (Exception ex) {
                    ErrorReporter.report(ex);
                }
            }
        });
    }

    @Override
    protected void updateHud(DroneController drone) {
        mainView.setPosition(drone.getLatitude(), drone.getLongitude());
        mainView.setDirToHome(drone.getHomeAngleDelta());
        mainView.setHeading(drone.getHeadingCorrected());

        if (drone.isNavigationReady()) {
            // update altitude difference indicator (relative to home)
            double altitudeOffset = drone.getAltitude() - drone.getHomePosition().getAltitude();
            mainView.setAltitudeOffset(true, altitudeOffset);
        } else {
            mainView.setAltitudeOffset(false, 0);
        }

        Autopilot autopilot = flightControl.getActiveAutopilot();
        // Only an active PoiAutopilot steers the target arrows; any other autopilot, or an
        // inactive one, falls through to the manual POI case. NaN is passed for whichever
        // direction has no value.
        if (autopilot != null && autopilot.isActive() && autopilot instanceof PoiAutopilot) {
            PoiAutopilot poiAutopilot = (PoiAutopilot) autopilot;
            // update direction to poi in autopilot mode
            if (poiAutopilot.getTarget() == PositionTracker.PHONE) {
                // the phone is the target
                mainView.setDirToPhonePos(drone.getRelativeAngle(poiAutopilot.getTarget()));
                mainView.setDirToPoi(Double.NaN);
            } else {
                // any other target
                mainView.setDirToPhonePos(Double.NaN);
                mainView.setDirToPoi(drone.getRelativeAngle(poiAutopilot.getTarget()));
            }
        } else {
            // update direction to poi in manual mode (if we have a poi)
            if (drone.getPoi() != null) {
                mainView.setDirToPoi(drone.getPoiAngle());
            } else {
                mainView.setDirToPoi(Double.NaN);
            }
            mainView.setDirToPhonePos(Double.NaN);
        }
    }

    @Override
    protected void refreshFlightData() {
        if (flightControl.hasAutopilot()) {
            Autopilot autopilot = flightControl.getActiveAutopilot();
            // A Pano360Autopilot sets poiModeActive, a ReturnHomeAction sets rthActive, and any
            // other autopilot sets manualModeActive; with no autopilot all three are false.
            poiModeActive = autopilot instanceof Pano360Autopilot;
            rthActive = autopilot instanceof ReturnHomeAction;
            manualModeActive = !poiModeActive && !rthActive;
        } else {
            rthActive = poiModeActive = manualModeActive = false;
        }

        // Fed on every refresh with the inherited cumulative values, whether or not debug text is
        // built.
        TelloApp.getInstance().getFlightStats().update(maxSpeed, distanceCovered, maxDistance, flightSeconds);

        final String flightData;
        // The debug text begins with a newline. It holds video stats, video debug info, the PHONE
        // tracker, any autopilot status, and the current stick state plus its parent when one
        // exists.
        if (showDebug) {
            StringBuffer result = new StringBuffer();
            result.append(Util.formatOrDefault("\n%d kbps %d fps corrupt frames: %d ",
                    video.getStats().getBitrateKbps(), video.getStats().getFps(), video.getStats().getCorruptFrames()));
            result.append("\n");
            video.appendDebugInfo(result);
            result.append("\n");
            result.append(PositionTracker.PHONE);

            if (flightControl.hasAutopilot()) {
                result.append("\n");
                result.append(flightControl.getActiveAutopilot().getStatusText());
            }
            StickState stickState = flightControl.getDroneControls(false);
            result.append("\n");
            result.append(stickState.toString());
            if (stickState.getParent() != null) {
                result.append("\n ");
                result.append(stickState.getParent().toString());
            }

            flightData = result.toString();
        } else {
            // Null when debug is off; pushToView passes it to setFlightData unchanged.
            flightData = null;
        }
        this.flightDataText = flightData;
    }

    @Override
    protected void pushToView() {
        mainView.setAltitude(altitude);
        mainView.setDistance(distance);
        mainView.setSpeed(speed);
        mainView.setBitrate(bitrate);
        mainView.setCopilots(copilots);
        mainView.setBattery(battery, batteryWarning);
        mainView.setTemperature(temperature, temperatureWarning);
        mainView.setVps(vps, vpsWarning);
        mainView.setWifi(wifi, wifiWarning);
        mainView.setNotification(notification);
        mainView.setFlightTime(flightTime);
        mainView.setPanic(panic);
        mainView.setSpeedmode(speedmode);
        mainView.setRthActive(rthActive);
        mainView.setRecording(recording, recordingPaused, recordingSeconds, photoPending);
        mainView.setFlightData(flightDataText);
        mainView.setStudentActive(studentActive);
        mainView.setUseColorScheme(useColorScheme);
        mainView.setScreenRecording(TelloApp.getInstance().isScreenRecording());

        // The GPS status comes from the shared GpsState, while gpsActive is an inherited field.
        mainView.setGpsStatus(telemetry.getStatus(), gpsActive);
        mainView.setAutopilot(flightControl.getActiveAutopilot());
    }
}
