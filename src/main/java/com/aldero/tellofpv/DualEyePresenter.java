/*
 * Shows flight state on two EyeView instances, left and right, writing the same inherited
 * presenter values and drone readings to both so they show identical data.
 */
package com.aldero.tellofpv;

import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.views.EyeView;

public class DualEyePresenter extends BasePresenter {
    private EyeView leftEye;
    private EyeView rightEye;

    public DualEyePresenter(EyeView leftEye, EyeView rightEye) {
        this.leftEye = leftEye;
        this.rightEye = rightEye;
    }

    /**
     * Copies the inherited telemetry and recording fields onto one eye; pushToView calls it for
     * each eye so both stay in step.
     */
    private void updateEye(EyeView eye) {
        eye.setAltitude(altitude);
        eye.setDistance(distance);
        eye.setSpeed(speed);
        eye.setBattery(battery);
        eye.setWifi(wifi);
        eye.setNotification(notification);
        eye.setFlightTime(flightTime);
        eye.setRecording(recording, recordingSeconds, photoPending);
        eye.setSpeedmode(speedmode);
    }

    @Override
    void updateTimer(int flightTimeSeconds) {
        leftEye.setTimer(flightTimeSeconds);
        rightEye.setTimer(flightTimeSeconds);
    }

    @Override
    void refreshFlightData() {
    }

    /**
     * Position and home heading are read straight from the controller here, not from inherited
     * fields.
     */
    @Override
    protected void updateHud(DroneController drone) {
        leftEye.setPosition(drone.getLatitude(), drone.getLongitude());
        rightEye.setPosition(drone.getLatitude(), drone.getLongitude());
        leftEye.setHeadingToHome(drone.getHomeAngleDelta());
        rightEye.setHeadingToHome(drone.getHomeAngleDelta());
    }

    @Override
    protected void pushToView() {
        updateEye(leftEye);
        updateEye(rightEye);
        leftEye.setAutopilot(flightControl.getActiveAutopilot());
        rightEye.setAutopilot(flightControl.getActiveAutopilot());
    }
}
