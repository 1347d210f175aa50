/*
 * Builds the video settings tab: three value sliders for video bitrate, I-frame interval and
 * screen-recording bitrate, and three switches for the corruption indicator, auto record and audio
 * recording. Each control starts from AppPrefs and writes changes back there as they happen.
 * Bitrate and I-frame changes also go straight to the drone controller, and the corruption switch
 * updates the current MainActivity. refresh re-reads only the bitrate, which is why that slider is
 * kept in a field.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.util.ExposureOption;
import com.aldero.tellofpv.util.LabeledAction;
import com.aldero.tellofpv.views.ValueSliderView;
import com.aldero.vgps.R;

// Video settings tab
public class VideoSettingsFragment extends Fragment implements TabPage, LabeledAction {
    /**
     * Values are milliseconds matching the labels; the - entry still carries a number, which is
     * what gets stored and sent.
     */
    private static ExposureOption<Integer>[] iframeIntervals = new ExposureOption[]{
            new ExposureOption<>("300ms", 300),
            new ExposureOption<>("1s", 1000),
            new ExposureOption<>("2s", 2000),
            new ExposureOption<>("4s", 4000),
            new ExposureOption<>("7s", 7000),
            new ExposureOption<>("10s", 10000),
            new ExposureOption<>("15s", 15000),
            new ExposureOption<>("-", 3000000)
    };

    /**
     * The values are whole megabytes per second, and the labels say the same. They are stored as
     * they are through AppPrefs.setRecordScreen.
     */
    private static ExposureOption<Integer>[] screenBitrates = new ExposureOption[]{
            new ExposureOption<>("2 MBps", 2),
            new ExposureOption<>("3 MBps", 3),
            new ExposureOption<>("4 MBps", 4),
            new ExposureOption<>("6 MBps", 6),
            new ExposureOption<>("8 MBps", 8)

    };

    /**
     * Null until onCreateView runs, which is why refresh checks it.
     */
    private ValueSliderView bitrateSlider;

    @Override
    public int getTabTitle() {
        return R.string.tabVideo;
    }

    @Override
    public int getLabelResId() {
        // The tab title doubles as the action label.
        return getTabTitle();
    }

    /**
     * Nothing to do on hide, since every control saves as soon as it changes.
     */
    @Override
    public void onTabHidden() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_video, container, false);

        bitrateSlider = (ValueSliderView) view.findViewById(R.id.bitrateSliderView);
        ExposureOption<Integer>[] bitrates = ExposureOption.buildOptions(false, DroneController.bitrateLabels);
        bitrateSlider.setNV(bitrates);
        TextView t = (TextView) view.findViewById(R.id.txtBitrate);
        bitrateSlider.setOutputLabelResource(t, R.string.set_video_bitrate);
        // The stored choice is selected before any listener is set, so this cannot save or send
        // anything.
        bitrateSlider.setSelectedValue(AppPrefs.getBitrate());
        bitrateSlider.setDefaultValue(0);
        bitrateSlider.setListener(new ValueSliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int current) {
                // The value comes from the selected option, not from the callback's int argument.
                int value = (Integer) slider.getSelectedValue();
                AppPrefs.setBitrate(value);
                // Persisted, then sent to the drone controller at once.
                TelloApp.getInstance().getDroneController().setBitrate(value);
            }
        });

        ValueSliderView iframeSlider = (ValueSliderView) view.findViewById(R.id.iframesSliderView);
        iframeSlider.setNV(iframeIntervals);
        t = (TextView) view.findViewById(R.id.txtIframeRate);
        iframeSlider.setOutputLabelResource(t, R.string.set_video_iframe);
        iframeSlider.setSelectedValue(AppPrefs.getIframePeriod());
        // 1000 is the value of the 1s option.
        iframeSlider.setDefaultValue(1000);
        iframeSlider.setListener(new ValueSliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int current) {
                int interval = (Integer) slider.getSelectedValue();
                AppPrefs.setIframePeriod(interval);
                TelloApp.getInstance().getDroneController().setIframeInterval(interval);
            }
        });

        ValueSliderView screenBitrate = (ValueSliderView) view.findViewById(R.id.sliderScreenBitrate);
        screenBitrate.setNV(screenBitrates);
        t = (TextView) view.findViewById(R.id.txtScreenBitrate);
        screenBitrate.setOutputLabelResource(t, R.string.screenrec_bitrate);
        screenBitrate.setSelectedValue(AppPrefs.getRecordScreen());
        // 2 is the value of the 2 MBps option.
        screenBitrate.setDefaultValue(2);
        screenBitrate.setListener(new ValueSliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int current) {
                // Only persisted; nothing is sent to the drone.
                AppPrefs.setRecordScreen((Integer) slider.getSelectedValue());
            }
        });

        Switch showCorruption = (Switch) view.findViewById(R.id.switchCorrutpionIndicator);
        showCorruption.setChecked(AppPrefs.isShowCorruptionIndic());
        showCorruption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved, then applied to the running screen; the cast needs the current activity
                // to be a MainActivity.
                AppPrefs.setShowCorruptionIndic(isChecked);
                ((MainActivity) TelloApp.getInstance().getCurrentActivity()).setShowCorruptionIndicator(isChecked);
            }

        });

        Switch autorecord = (Switch) view.findViewById(R.id.switchAutorecord);
        autorecord.setChecked(AppPrefs.isAutoRecord());

        autorecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the preference changes here.
                AppPrefs.setAutoRecord(isChecked);
            }
        });
        Switch recordAudio = (Switch) view.findViewById(R.id.switchRecordAudio);
        // Shown on only when the preference is set and audio is available. Without audio the
        // switch is disabled and gets no listener, so the stored preference is left as it is.
        recordAudio.setChecked(AppPrefs.isRecordAudio() && TelloApp.getInstance().isAudioAvailable());
        if (TelloApp.getInstance().isAudioAvailable()) {
            recordAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppPrefs.setRecordAudio(isChecked);
                }
            });
        }else{
            recordAudio.setEnabled(false);
        }
        return view;

    }

    @Override
    public void refresh() {
        // Only the bitrate is re-read, and the other controls keep what they showed. The null
        // check covers a call before onCreateView.
        if (bitrateSlider != null) {
            bitrateSlider.setSelectedValue(AppPrefs.getBitrate());
        }
    }

}
