/*
 * A settings tab of three switches that write boolean preferences as soon as they are toggled. Two
 * are wired through bindKey under their preference keys, and the screen recording notice uses its
 * own getter and setter. Each switch is set from the stored value before its listener is attached,
 * so filling it in writes nothing back.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.vgps.R;

// Video recording tab: raw H.264 recording and the screen recording notice
public class VideoRecordFragment extends Fragment implements TabPage {

    @Override
    public int getTabTitle() {
        return R.string.set_tab_video_record;
    }

    /**
     * Nothing to save on hiding, because every toggle has already been written when it happened.
     */
    @Override
    public void onTabHidden() {
    }

    /**
     * The switches are read from preferences only in onCreateView, so a value changed elsewhere
     * shows only once the view is built again.
     */
    @Override
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_video_record, container, false);
        bindKey(view, R.id.setSwitchRawH264, AppPrefs.PrefKey.EXPB_V_H264);
        bindKey(view, R.id.setSwitchRawH264Len, AppPrefs.PrefKey.EXPB_V_H264_WRITE_LEN);

        Switch notice = (Switch) view.findViewById(R.id.setSwitchScreenRecNotice);
        notice.setChecked(AppPrefs.isShowNotScreenRec());
        notice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setShowNotScreenRec(isChecked);
            }
        });
        return view;
    }

    /** Read when the next recording starts. */
    private static void bindKey(View view, int switchId, final AppPrefs.PrefKey key) {
        Switch s = (Switch) view.findViewById(switchId);
        s.setChecked(AppPrefs.getBooleanOrDefault(key));
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setBoolean(key, isChecked);
            }
        });
    }
}
