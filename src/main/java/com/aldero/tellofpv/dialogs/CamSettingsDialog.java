/*
 * Builds the camera popup against the drone controller held by the app instance. Each slider or
 * switch is filled from a starting value and, for sliders, given a default; its listener then
 * forwards later user changes. Exposure, video mode and continuous shooting go only to the drone,
 * bitrate and JPEG quality are both stored in AppPrefs and sent to the drone, and the self-timer
 * delay is only stored. Some controls start from the drone's reported state and others from
 * AppPrefs, so the two sources can differ.
 */
package com.aldero.tellofpv.dialogs;

import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.util.ExposureOption;
import com.aldero.tellofpv.views.BaseView;
import com.aldero.tellofpv.views.ValueSliderView;
import com.aldero.vgps.R;

/**
 * The camera settings popup: exposure, video bitrate, photo or video mode, JPEG quality,
 * continuous shooting and the self-timer delay. Each control is set from the current value before
 * its listener is attached, so opening the popup sends nothing to the drone.
 */
public class CamSettingsDialog extends BaseView {

    public CamSettingsDialog(MainActivity activity) {
        super(activity);
        inflate(activity, R.layout.dialog_cam_settings, this);
        // Fetched once and final, so every anonymous listener below captures and acts on this same
        // controller instance.
        final DroneController drone = TelloApp.getInstance().getDroneController();

        ValueSliderView exposure = (ValueSliderView) findViewById(R.id.camSliderExposure);
        // The slider's entries come from the drone controller's exposure labels; the listener
        // casts the selected value to Integer, so each entry's value has to be an Integer or a
        // change throws ClassCastException.
        exposure.setNV(ExposureOption.buildOptions(false, DroneController.exposureLabels));
        exposure.setOutputLabelResource((TextView) findViewById(R.id.camTxtExposure), R.string.cam_set_exposure);
        // Exposure index 9 is "auto"
        exposure.setSelectedValue(drone.getExposure());
        exposure.setDefaultValue(9);
        exposure.setListener(new ValueSliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int current) {
                // The slider's position argument is ignored; what is sent is the value of the
                // selected entry.
                drone.setExposure((Integer) slider.getSelectedValue());
            }
        });

        ValueSliderView bitrate = (ValueSliderView) findViewById(R.id.camSliderBitrate);
        bitrate.setNV(ExposureOption.buildOptions(false, DroneController.bitrateLabels));
        bitrate.setOutputLabelResource((TextView) findViewById(R.id.camTxtBitrate), R.string.set_video_bitrate);
        // Unlike exposure, the bitrate slider starts from the stored preference and not from
        // anything the drone reports.
        bitrate.setSelectedValue(AppPrefs.getBitrate());
        bitrate.setDefaultValue(0);
        bitrate.setListener(new ValueSliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int current) {
                int value = (Integer) slider.getSelectedValue();
                // The choice is written to AppPrefs as well as sent, so the stored value is what
                // the slider shows next time the popup opens.
                AppPrefs.setBitrate(value);
                drone.setBitrate(value);
            }
        });

        Switch videoMode = (Switch) findViewById(R.id.camSwitchVideoMode);
        // Video mode is read from and written to the drone only; no preference holds it.
        videoMode.setChecked(drone.isVideoMode());
        videoMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                drone.setVideoMode(isChecked);
            }
        });

        Switch jpgQuality = (Switch) findViewById(R.id.camSwitchJpgQuality);
        // JPEG quality starts from AppPrefs, so the switch shows the stored choice even if the
        // drone's current setting differs.
        jpgQuality.setChecked(AppPrefs.isJpgQuality());
        jpgQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setJpgQuality(isChecked);
                drone.setJpgQuality(isChecked);
            }
        });

        Switch continuous = (Switch) findViewById(R.id.camSwitchContinuous);
        // Continuous shooting is another drone-only setting, started from what the drone
        // controller reports as active.
        continuous.setChecked(drone.isContinuousActive());
        continuous.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                drone.setContinuous(isChecked);
            }
        });

        ValueSliderView selfTimer = (ValueSliderView) findViewById(R.id.camSliderSelfTimer);
        // The delay is limited to values from 2 to 20, with 5 restored as the default.
        selfTimer.setRange(2, 20);
        selfTimer.setOutputLabelResource((TextView) findViewById(R.id.camTxtSelfTimer), R.string.cam_set_self_timer);
        selfTimer.setSelectedValue(AppPrefs.getSelfTimerDelay());
        selfTimer.setDefaultValue(5);
        selfTimer.setListener(new ValueSliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int current) {
                // Only the preference changes here; nothing is sent to the drone when the delay
                // moves.
                AppPrefs.setSelfTimerDelay((Integer) slider.getSelectedValue());
            }
        });
    }
}
