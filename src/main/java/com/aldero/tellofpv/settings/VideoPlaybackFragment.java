/*
 * Video playback tab with one switch that stretches the live video to the screen. Each toggle
 * stores the choice in AppPrefs and then has MainActivity reset its video decoder, so the new
 * layout takes effect at once.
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
import com.aldero.tellofpv.MainActivity;
import com.aldero.vgps.R;

// Video playback tab: how the live video fills the screen
public class VideoPlaybackFragment extends Fragment implements TabPage {

    @Override
    public int getTabTitle() {
        return R.string.set_tab_video_playback;
    }

    @Override
    public void onTabHidden() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_video_playback, container, false);
        Switch stretch = (Switch) view.findViewById(R.id.setSwitchStretchVideo);
        // Set before the listener is attached, so opening the tab does not reset the decoder.
        stretch.setChecked(AppPrefs.isStretchVideo());
        stretch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored before the decoder is reset.
                AppPrefs.setStretchVideo(isChecked);
                ((MainActivity) getActivity()).resetVideoDecoder();
            }
        });
        return view;
    }
}
