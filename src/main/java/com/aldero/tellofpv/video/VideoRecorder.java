/*
 * Turns the drone's video stream into recordings. While the camera is in video mode it keeps the
 * latest SPS and PPS. While recording, it opens a RecordingSession once both are known and passes
 * each following unit to it. State events from the drone controller switch recording and camera
 * mode on and off.
 */
package com.aldero.tellofpv.video;

import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.PacketListener;
import com.aldero.tellofpv.control.TelloState;

import java.nio.ByteBuffer;

/**
 * Handles video recording.
 */
public class VideoRecorder implements DroneController.Listener, PacketListener {
    private byte[] sps = null;
    private byte[] pps = null;
    private boolean cameraMode = false;
    private RecordingSession recorder;
    private boolean recording;

    @Override
    public void onStall() {
    }

    @Override
    public void onVideoData(final int nalType, ByteBuffer bufferData) {
        // Outside video mode, units are ignored and nothing is recorded.
        if (cameraMode) {
            switch (nalType) {
                case 7:
                    sps = new byte[bufferData.remaining()];
                    bufferData.get(sps);
                    bufferData.rewind();
                    pps = null;
                    break;
                case 8:
                    pps = new byte[bufferData.remaining()];
                    bufferData.get(pps);
                    bufferData.rewind();
                    break;
            }

            if (recording) {
                // The session is created on the first unit after both SPS and PPS are known.
                // Preferences decide raw output, and audio also requires permission to record.
                if ((recorder == null) && (pps != null) && (sps != null)) {
                    recorder = new RecordingSession(pps, sps,
                            AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_V_H264),
                            TelloApp.getInstance().canRecordAudio() && AppPrefs.isRecordAudio());
                }

                if (recorder != null) {
                    recorder.writeNalu(nalType, bufferData);
                    // Rewound so other consumers of the same buffer read it from the start.
                    bufferData.rewind();
                }
            }
        }
    }

    @Override
    public void onFlightDataUpdated(DroneController controller) {
    }

    @Override
    public void onStateChanged(DroneController controller, TelloState.StateEvent event) {
        if (event == TelloState.StateEvent.RECORDING) {
            // Every recording event ends the current session with an end-of-stream flush. If
            // recording is still on, the next unit with a known SPS and PPS starts a new session.
            recording = controller.isRecording();

            if (recorder != null) {
                recorder.stop(true);
            }

            recorder = null;
        } else if (event == TelloState.StateEvent.CAM_MODE) {
            Log.d("VideoRecorder", "onStateChanged: " + controller.isVideoMode());

            cameraMode = controller.isVideoMode();

            // Leaving video mode forgets the config, so a later session waits for a fresh SPS and
            // PPS.
            if (!cameraMode) {
                pps = null;
                sps = null;
            }
        }
    }

    @Override
    public void onAttitudeChanged(DroneController controller) {
    }

    @Override
    public void onPositionChanged(DroneController controller) {
    }
}
