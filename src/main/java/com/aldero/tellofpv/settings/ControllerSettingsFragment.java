/*
 * Builds the controller options tab from a layout with three switches: continuous sound,
 * continuous autostart and dynamic headless mode. Each switch is loaded from AppPrefs and writes
 * its new state straight back to AppPrefs when toggled, so there is no save step. The page holds
 * no state of its own, which is why refresh and onTabHidden do nothing.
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

// Controller options tab: continuous shooting and headless mode
public class ControllerSettingsFragment extends Fragment implements TabPage {

    @Override
    public int getTabTitle() {
        return R.string.set_tab_controller_options;
    }

    @Override
    public void onTabHidden() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_controller_options, container, false);

        Switch sound = (Switch) view.findViewById(R.id.setSwitchContinuousSound);
        // The stored state is set before the listener is attached, so loading it does not write
        // the same value back.
        sound.setChecked(AppPrefs.isContinuousSound());
        sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored the moment the switch changes; leaving the tab needs no extra save.
                AppPrefs.setContinuousSound(isChecked);
            }
        });

        Switch autostart = (Switch) view.findViewById(R.id.setSwitchContinuousAutostart);
        // Same order as the sound switch: load first, then attach the listener.
        autostart.setChecked(AppPrefs.isContinuousAutostart());
        autostart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setContinuousAutostart(isChecked);
            }
        });

        // read by InputMuxer each time headless mode is switched on
        Switch headless = (Switch) view.findViewById(R.id.setSwitchHeadlessDynamic);
        // Loaded before the listener is attached, like the other two switches.
        headless.setChecked(AppPrefs.isHeadlessDynamic());
        headless.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setHeadlessDynamic(isChecked);
            }
        });
        return view;
    }
}
