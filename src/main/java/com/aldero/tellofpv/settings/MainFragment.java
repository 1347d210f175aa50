/*
 * Builds the general settings tab from the settings_main layout through two helpers: toggle binds
 * a Switch and slider binds a ValueSliderView and its label, each loading the current value before
 * attaching a listener. Each listener stores the new value in AppPrefs. Some also push it into the
 * running app at once: the unit setting to Util, the joystick settings to the on-screen
 * controller, the inset and notch settings to MainActivity, the flight limits to the drone through
 * link(), and the expert flag to the navigation menu. steps builds the integer option lists, which
 * TuneFragment uses as well.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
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
import com.aldero.tellofpv.connection.FlightCommander;
import com.aldero.tellofpv.util.ExposureOption;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.ValueSliderView;
import com.aldero.vgps.R;

// General settings tab: units, language, display, flight limits, photos, expert mode
// (JPEG quality and the self-timer are set in the camera settings popup)
public class MainFragment extends Fragment implements TabPage {

    @Override
    public int getTabTitle() {
        return R.string.set_tab_main;
    }

    @Override
    public void onTabHidden() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.settings_main, container, false);

        toggle(view, R.id.setSwitchImperial, AppPrefs.isImperialUnits(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored for later starts.
                AppPrefs.setImperialUnits(isChecked);
                // Also handed to Util, so the running app switches units without waiting for a
                // restart.
                Util.setImperialUnits(isChecked);
            }
        });

        ValueSliderView language = (ValueSliderView) view.findViewById(R.id.setSliderLanguage);
        // values are the language codes AppPrefs.setLocale stores; "" follows the system
        language.setNV(new ExposureOption[]{
                new ExposureOption<>(getString(R.string.set_language_system), ""),
                new ExposureOption<>("English", "en")
        });
        language.setOutputLabelResource((TextView) view.findViewById(R.id.setTxtLanguage), R.string.set_language);
        // The stored code is selected before the default and the listener are set, so restoring it
        // does not trigger the restart prompt.
        language.setSelectedValue(AppPrefs.getLocale());
        language.setDefaultValue("");
        language.setListener(new ValueSliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(ValueSliderView slider, int current) {
                // The new code is stored right away, even if the restart offered below is
                // declined.
                AppPrefs.setLocale((String) slider.getSelectedValue());
                // the language is applied when the app starts again
                Util.showConfirm(R.string.set_language_title, R.string.set_language_restart, new Runnable() {
                    @Override
                    public void run() {
                        // Prefs are committed before restartApp so the new locale is stored before
                        // the app goes down.
                        AppPrefs.commitPrefs();
                        Util.restartApp(getActivity());
                    }
                }, null);
            }
        });

        toggle(view, R.id.setSwitchAudible, AppPrefs.isAudibleNotifications(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setAudibleNotifications(isChecked);
            }
        });
        toggle(view, R.id.setSwitchConfirmTakeoff, AppPrefs.isConfirmTakeoff(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setConfirmTakeoff(isChecked);
            }
        });
        toggle(view, R.id.setSwitchAutocancelLanding, AppPrefs.isAutocancelLanding(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setBoolean(AppPrefs.PrefKey.AUTOCANCEL_LANDING, isChecked);
            }
        });

        // steps(30, 100, 10) gives 30, 40 … 100, eight options, with 50 as the default.
        slider(view, R.id.setSliderJoystickSize, R.id.setTxtJoystickSize, R.string.set_joystick_size,
                steps(30, 100, 10), AppPrefs.getJoystickSize(), 50, new ValueSliderView.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(ValueSliderView slider, int current) {
                        // Options built by steps carry Integer values, so the cast holds for every
                        // entry.
                        int size = (Integer) slider.getSelectedValue();
                        AppPrefs.setJoystickSize(size);
                        // Applied to the live on-screen controller so the joysticks resize at
                        // once.
                        TelloApp.getInstance().getOnscreenController().setSizeFactor(size);
                    }
                });
        toggle(view, R.id.setSwitchHideJoysticks, AppPrefs.isHideJoysticks(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setHideJoysticks(isChecked);
                // Applied to the on-screen controller as well as stored, so auto-hide changes
                // without a restart.
                TelloApp.getInstance().getOnscreenController().setAutoHide(isChecked);
            }
        });
        toggle(view, R.id.setSwitchColorscheme, AppPrefs.isNewColorscheme(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setNewColorscheme(isChecked);
            }
        });
        // steps(0, 40, 4) gives 0, 4 … 40, eleven options; a missing stored inset is read as 0.
        slider(view, R.id.setSliderInset, R.id.setTxtInset, R.string.set_screen_inset,
                steps(0, 40, 4), AppPrefs.getInt(AppPrefs.PrefKey.SCREEN_ROUNDED_INSET, 0), 0,
                new ValueSliderView.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(ValueSliderView slider, int current) {
                        // Stored first, and then MainActivity applies the insets to the screen.
                        AppPrefs.setInt(AppPrefs.PrefKey.SCREEN_ROUNDED_INSET, (Integer) slider.getSelectedValue());
                        ((MainActivity) getActivity()).applyScreenInsets();
                    }
                });
        toggle(view, R.id.setSwitchNotch, AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.SCREEN_USE_NOTCH),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stored first, and then MainActivity applies the notch setting.
                        AppPrefs.setBoolean(AppPrefs.PrefKey.SCREEN_USE_NOTCH, isChecked);
                        ((MainActivity) getActivity()).applyNotchSetting();
                    }
                });

        // steps(2, 30, 1) gives 29 options from 2 to 30, with 10 as the default.
        slider(view, R.id.setSliderAltLimit, R.id.setTxtAltLimit, R.string.set_alt_limit,
                steps(2, 30, 1), AppPrefs.getAltLimit(), 10, new ValueSliderView.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(ValueSliderView slider, int current) {
                        int alt = (Integer) slider.getSelectedValue();
                        AppPrefs.setAltLimit(alt);
                        // Sent to the drone at once, not only kept for the next connection.
                        link().setMaxAltitude(alt);
                    }
                });
        // steps(5, 35, 5) gives 5, 10 … 35, seven options, with 25 as the default.
        slider(view, R.id.setSliderMaxAngle, R.id.setTxtMaxAngle, R.string.set_max_angle,
                steps(5, 35, 5), AppPrefs.getMaxAttAngle(), 25, new ValueSliderView.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(ValueSliderView slider, int current) {
                        int angle = (Integer) slider.getSelectedValue();
                        AppPrefs.setMaxAttAngle(angle);
                        link().setAttitude(angle);
                    }
                });
        // steps(10, 50, 5) gives 10, 15 … 50, nine options, with 15 as the default.
        slider(view, R.id.setSliderLowBatt, R.id.setTxtLowBatt, R.string.set_low_batt,
                steps(10, 50, 5), AppPrefs.getLowBattThresh(), 15, new ValueSliderView.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(ValueSliderView slider, int current) {
                        int percent = (Integer) slider.getSelectedValue();
                        AppPrefs.setLowBattThresh(percent);
                        // The drone gets the new low-battery threshold as soon as the slider
                        // moves.
                        link().setLowBattery(percent);
                    }
                });

        toggle(view, R.id.setSwitchPhotoReencode, AppPrefs.isPhotoReencode(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPhotoReencode(isChecked);
            }
        });
        toggle(view, R.id.setSwitchPhotoConvert, AppPrefs.isPhotoConvert(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPhotoConvert(isChecked);
            }
        });
        toggle(view, R.id.setSwitchPhotoAlt, AppPrefs.isPhotoAddAlt(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPhotoAddAlt(isChecked);
            }
        });
        toggle(view, R.id.setSwitchPhotoGps, AppPrefs.isPhotoAddGps(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPhotoAddGps(isChecked);
            }
        });
        toggle(view, R.id.setSwitchPhotoLevel, AppPrefs.isPhotoLevel(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setPhotoLevel(isChecked);
            }
        });
        // steps(6, 24, 1) gives 19 options from 6 to 24, with 10 as the default; the count is only
        // stored here.
        slider(view, R.id.setSliderPano, R.id.setTxtPano, R.string.set_pano_photos,
                steps(6, 24, 1), AppPrefs.getPhotosPano360(), 10, new ValueSliderView.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(ValueSliderView slider, int current) {
                        AppPrefs.setPhotosPano360((Integer) slider.getSelectedValue());
                    }
                });

        toggle(view, R.id.setSwitchExpert, AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPERT),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppPrefs.setBoolean(AppPrefs.PrefKey.EXPERT, isChecked);
                        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.navigation_view);
                        // If the activity has no navigation view, only the preference changes and
                        // the menu item stays as it was.
                        if (navigationView != null) {
                            // Shows or hides the expert menu entry at once, without restarting the
                            // app.
                            navigationView.getMenu().findItem(R.id.mnuExpert).setVisible(isChecked);
                        }
                    }
                });
        return view;
    }

    /**
     * Looked up on each call rather than kept in a field, so every listener uses the link the
     * drone controller holds at that moment.
     */
    private static FlightCommander link() {
        return TelloApp.getInstance().getDroneController().getDroneLink();
    }

    /** The slider is set from the stored value before its listener is attached. */
    private static void slider(View view, int sliderId, int labelId, int format, ExposureOption<Integer>[] options,
                               int current, int defaultValue, ValueSliderView.OnValueChangedListener listener) {
        ValueSliderView slider = (ValueSliderView) view.findViewById(sliderId);
        slider.setNV(options);
        slider.setOutputLabelResource((TextView) view.findViewById(labelId), format);
        slider.setSelectedValue(current);
        slider.setDefaultValue(defaultValue);
        slider.setListener(listener);
    }

    /**
     * Same order as slider: the stored state is set first, so attaching the listener afterwards
     * does not write it back.
     */
    private static void toggle(View view, int switchId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        Switch s = (Switch) view.findViewById(switchId);
        s.setChecked(checked);
        s.setOnCheckedChangeListener(listener);
    }

    /** Options min, min+step ... max, each named by its value. */
    static ExposureOption<Integer>[] steps(int min, int max, int step) {
        // Integer division sets the count: steps(30, 100, 10) gives 70 / 10 + 1 = 8. When max -
        // min is not a multiple of step, the last option falls short of max, as steps(0, 10, 3)
        // gives 0, 3, 6, 9. A step of 0 throws ArithmeticException.
        ExposureOption<Integer>[] options = new ExposureOption[(max - min) / step + 1];
        for (int i = 0; i < options.length; i++) {
            // The same integer serves as the option's label and as its value, so the slider shows
            // the number it stores.
            options[i] = new ExposureOption<>(min + i * step, min + i * step);
        }
        return options;
    }
}
