/*
 * Builds the expert tab entirely in code inside the setExpertList layout. For each expert boolean
 * key from AppPrefs it adds a Switch, skipping the keys in SET_ELSEWHERE. For each thread key it
 * adds a label and a ValueSliderView. Every control writes its key back to AppPrefs as soon as it
 * changes, so refresh and onTabHidden have nothing to do. The views appear in the order the key
 * lists are returned.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.views.ValueSliderView;
import com.aldero.vgps.R;

import java.util.Arrays;
import java.util.List;

// Expert tab: a switch per expert toggle and a slider per thread priority, named by their keys
public class ExpertFragment extends Fragment implements TabPage {
    /** Expert toggles that have their own place: ControllerSettingsFragment and VideoRecordFragment. */
    private static final List<AppPrefs.PrefKey> SET_ELSEWHERE = Arrays.asList(
            AppPrefs.PrefKey.EXPB_HEADLESS_DYNAMIC,
            AppPrefs.PrefKey.EXPB_V_H264,
            AppPrefs.PrefKey.EXPB_V_H264_WRITE_LEN);

    @Override
    public int getTabTitle() {
        return R.string.set_tab_expert;
    }

    @Override
    public void onTabHidden() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_expert, container, false);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.setExpertList);

        for (final AppPrefs.PrefKey key : AppPrefs.getExpBoolKeys()) {
            // Skipping these keys means each one is edited from a single tab only.
            if (SET_ELSEWHERE.contains(key)) {
                continue;
            }
            Switch s = new Switch(getActivity());
            // The label is the key's text rather than a string resource, so these names are not
            // translated.
            s.setText(key.toString());
            // Loaded before the listener is attached, so showing the stored state does not store
            // it again.
            s.setChecked(AppPrefs.getBooleanOrDefault(key));
            s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // key is final in the loop, so each anonymous listener keeps its own key.
                    AppPrefs.setBoolean(key, isChecked);
                }
            });
            list.addView(s);
        }

        // thread priorities, 1 (lowest) to 10 (highest), read when the threads start
        for (final AppPrefs.PrefKey key : AppPrefs.getExpThreadKeys()) {
            TextView label = new TextView(getActivity());
            // The label is added before the slider so it sits above it; the slider then writes its
            // current value into it through setOutputLabelFormat.
            list.addView(label);
            ValueSliderView slider = new ValueSliderView(getActivity(), null);
            slider.setRange(Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);
            slider.setOutputLabelFormat(label, key.toString() + ": %s");
            // The stored priority is selected before the default and the listener are set, so the
            // initial selection is not written back.
            slider.setSelectedValue(AppPrefs.getIntDefault(key));
            slider.setDefaultValue(key.getDefaultValue());
            slider.setListener(new ValueSliderView.OnValueChangedListener() {
                @Override
                public void onValueChanged(ValueSliderView seekBar, int value) {
                    // The value is read back from the slider and cast to Integer before it is
                    // stored under this key.
                    AppPrefs.setInt(key, (Integer) seekBar.getSelectedValue());
                }
            });
            list.addView(slider);
        }
        return view;
    }
}
