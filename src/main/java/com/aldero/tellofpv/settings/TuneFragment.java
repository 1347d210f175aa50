/*
 * Builds a sensitivity tab for one of two modes, chosen by the boolean argument that newInstance
 * sets. onCreateView looks up the master controller; without one it shows a single "none" line.
 * Otherwise, for each axis the controller has, it adds a title, then expo, rate and deadzone
 * sliders bound to that mode's values, and on the normal tab an inverted switch. The controls
 * change the AxisSensitivity objects in place, and onTabHidden saves the bindings through
 * ControllerManager. The list is built only in onCreateView, so a controller found later shows up
 * only when the view is created again.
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

import com.aldero.tellofpv.controller.AxisSensitivity;
import com.aldero.tellofpv.controller.Controller;
import com.aldero.tellofpv.input.ControllerManager;
import com.aldero.tellofpv.util.ExposureOption;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.ValueSliderView;
import com.aldero.vgps.R;

// Tune tab: the master controller's axis sensitivity for normal or sport mode
public class TuneFragment extends Fragment implements TabPage {
    private static final String ARG_SPORT = "sport";

    /**
     * The mode travels in the fragment's arguments Bundle, which Android restores when it
     * recreates the fragment.
     */
    public static TuneFragment newInstance(boolean sport) {
        TuneFragment fragment = new TuneFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SPORT, sport);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isSport() {
        // A fragment without arguments, or without the key, counts as the normal tab.
        return getArguments() != null && getArguments().getBoolean(ARG_SPORT);
    }

    @Override
    public int getTabTitle() {
        return isSport() ? R.string.set_tab_tune_sport : R.string.set_tab_tune_normal;
    }

    @Override
    public void onTabHidden() {
        // The sliders only change values in memory; leaving the tab is the point at which they are
        // saved.
        ControllerManager.saveBindings();
    }

    @Override
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_tune, container, false);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.setTuneList);
        // Copied to a final local so the anonymous listeners below can use it.
        final boolean sport = isSport();
        Controller controller = ControllerManager.findMasterController();
        if (controller == null) {
            TextView none = new TextView(getActivity());
            none.setText(Util.formatResource(R.string.set_controller_none, getString(R.string.set_controller_master)));
            list.addView(none);
            // Returns early with only the notice, so no sliders are built when no master
            // controller is found.
            return view;
        }
        for (AxisSensitivity.Axis a : AxisSensitivity.Axis.values()) {
            // findAxis returns null for an axis this controller does not have.
            final AxisSensitivity axis = ControllerManager.findAxis(controller, a);
            if (axis == null) {
                continue;
            }
            TextView title = new TextView(getActivity());
            title.setText(a.getLabelResId());
            title.setTextSize(18);
            list.addView(title);

            // steps(0, 100, 10) gives 0, 10 … 100, eleven options, with 50 as the default.
            addSlider(list, R.string.set_tune_expo, MainFragment.steps(0, 100, 10), axis.getExpo(sport), 50,
                    new ValueSliderView.OnValueChangedListener() {
                        @Override
                        public void onValueChanged(ValueSliderView slider, int value) {
                            axis.setExpo(sport, (Integer) slider.getSelectedValue());
                        }
                    });
            // steps(10, 100, 10) gives ten options from 10 to 100, with 100 as the default, so the
            // rate never goes below 10.
            addSlider(list, R.string.set_tune_rate, MainFragment.steps(10, 100, 10), axis.getRate(sport), 100,
                    new ValueSliderView.OnValueChangedListener() {
                        @Override
                        public void onValueChanged(ValueSliderView slider, int value) {
                            axis.setRate(sport, (Integer) slider.getSelectedValue());
                        }
                    });
            // The deadzone slider edits the axis limit: steps(0, 30, 5) gives 0, 5 … 30, seven
            // options, with 10 as the default.
            addSlider(list, R.string.set_tune_deadzone, MainFragment.steps(0, 30, 5), axis.getLimit(sport), 10,
                    new ValueSliderView.OnValueChangedListener() {
                        @Override
                        public void onValueChanged(ValueSliderView slider, int value) {
                            axis.setLimit(sport, (Integer) slider.getSelectedValue());
                        }
                    });
            // inversion is one setting for both modes, so only the normal tab shows it
            if (!sport) {
                Switch inverted = new Switch(getActivity());
                inverted.setText(R.string.set_tune_inverted);
                // Loaded before the listener is attached, so showing the state does not set it
                // again.
                inverted.setChecked(axis.isInverted());
                inverted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        axis.setInverted(isChecked);
                    }
                });
                list.addView(inverted);
            }
        }
        return view;
    }

    /**
     * The label is added to the list before the slider so it sits above it. The current value is
     * selected before the listener is attached, so building the tab changes nothing.
     */
    private void addSlider(LinearLayout list, int format, ExposureOption<Integer>[] options, int current,
                           int defaultValue, ValueSliderView.OnValueChangedListener listener) {
        TextView label = new TextView(getActivity());
        list.addView(label);
        ValueSliderView slider = new ValueSliderView(getActivity(), null);
        slider.setNV(options);
        slider.setOutputLabelResource(label, format);
        slider.setSelectedValue(current);
        slider.setDefaultValue(defaultValue);
        slider.setListener(listener);
        list.addView(slider);
    }
}
