/*
 * Binds the main screen's HUD views once in onFinishInflate and offers setters that write text,
 * colour, visibility or rotation into them. Warnings paint red, confirmed states green, and the
 * rest use textColor, which setUseColorScheme swaps. show, selectPage and handleBack run a tab bar
 * of settings fragments in hostLayout: show builds one tab per page, selectPage swaps the fragment
 * in hudPageContainer, calling onTabHidden on the outgoing page and refresh on the incoming one,
 * and handleBack removes the current page and hides the host. Every page must implement TabPage,
 * because each one is cast to it.
 */
package com.aldero.tellofpv.views;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldero.tellofpv.autopilot.Autopilot;
import com.aldero.tellofpv.gps.GpsState;
import com.aldero.tellofpv.settings.TabPage;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

/**
 * The main screen's heads-up display: the presenter's values bound to the views of
 * activity_main, the autopilot panel, and the settings pages shown as tabs in hostLayout.
 */
public class MainView extends FrameLayout {
    /**
     * Red for every warning; green marks an active VPS and a GPS position tied to the drone.
     */
    private static final int COLOR_WARNING = Color.rgb(255, 80, 80);
    private static final int COLOR_OK = Color.rgb(110, 230, 110);

    private TextView txtBattery, txtAltitude, txtDistance, txtSpeed, txtSpeedMode, txtWifi;
    private TextView txtTemperature, txtVps, txtBitrate, txtCopilots, txtNotification;
    private TextView txtFlightTime, txtTimer, txtRecording, txtFlightData, txtStudent;
    private TextView txtScreenRec, txtGps, txtPosition, txtHeading, txtAltOffset, txtAutopilot;
    private View dirHome, dirPoi, dirPhone;
    private View imgWifi, imgSpeed, btnRth, btnShutter, btnPanic, viewPanic, switchCameraMode;
    /**
     * The value texts recoloured by setUseColorScheme; txtWifi, txtVps and txtGps are not in it
     * and pick up a changed textColor only when their own setters run again.
     */
    private TextView[] valueViews;
    private FrameLayout apHolder;
    private AutopilotPanel apPanel;

    private ViewGroup hostLayout;
    private LinearLayout tabBar;
    /**
     * Null while no settings pages are shown; show and handleBack use this to tell whether a set
     * is open.
     */
    private Fragment[] pages;
    /**
     * Index into pages of the shown page; it is -1 only between show and its first selectPage.
     */
    private int currentPage;

    /**
     * Colour for values without a warning; the warning setters fall back to it.
     */
    private int textColor = Color.WHITE;

    public MainView(Context context) {
        super(context);
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        txtBattery = findViewById(R.id.hudBattery);
        txtAltitude = findViewById(R.id.hudAltitude);
        txtDistance = findViewById(R.id.hudDistance);
        txtSpeed = findViewById(R.id.txtSpeed);
        txtSpeedMode = findViewById(R.id.txtSpeedMode);
        txtWifi = findViewById(R.id.txtWifi);
        txtTemperature = findViewById(R.id.hudTemperature);
        txtVps = findViewById(R.id.hudVps);
        txtBitrate = findViewById(R.id.hudBitrate);
        txtCopilots = findViewById(R.id.hudCopilots);
        txtNotification = findViewById(R.id.hudNotification);
        txtFlightTime = findViewById(R.id.hudFlightTime);
        txtTimer = findViewById(R.id.hudTimer);
        txtRecording = findViewById(R.id.hudRecording);
        txtFlightData = findViewById(R.id.hudFlightData);
        txtStudent = findViewById(R.id.hudStudent);
        txtScreenRec = findViewById(R.id.hudScreenRec);
        txtGps = findViewById(R.id.hudGps);
        txtPosition = findViewById(R.id.hudPosition);
        txtHeading = findViewById(R.id.hudHeading);
        txtAltOffset = findViewById(R.id.hudAltOffset);
        txtAutopilot = findViewById(R.id.hudAutopilot);
        dirHome = findViewById(R.id.hudDirHome);
        dirPoi = findViewById(R.id.hudDirPoi);
        dirPhone = findViewById(R.id.hudDirPhone);
        imgWifi = findViewById(R.id.imgWifi);
        imgSpeed = findViewById(R.id.imgSpeed);
        btnRth = findViewById(R.id.btnRth);
        btnShutter = findViewById(R.id.btnShutter);
        btnPanic = findViewById(R.id.btnPanic);
        viewPanic = findViewById(R.id.viewPanic);
        switchCameraMode = findViewById(R.id.switchCameraMode);
        apHolder = findViewById(R.id.hudApHolder);
        hostLayout = findViewById(R.id.hostLayout);
        tabBar = findViewById(R.id.hudTabBar);
        // Built after all the lookups so it holds the found views; every setter needs
        // onFinishInflate to have run first.
        valueViews = new TextView[]{txtBattery, txtAltitude, txtDistance, txtSpeed, txtSpeedMode,
                txtTemperature, txtBitrate, txtFlightTime, txtTimer, txtHeading, txtPosition};
    }

    public void setAltitude(String altitude) {
        txtAltitude.setText(altitude);
    }

    public void setDistance(String distance) {
        txtDistance.setText(distance);
    }

    public void setSpeed(String speed) {
        txtSpeed.setText(speed);
    }

    public void setBattery(int battery, boolean warning) {
        // In the pattern %d%% the %% is a literal percent sign, so 75 shows as 75%.
        txtBattery.setText(Util.formatOrDefault("%d%%", battery));
        txtBattery.setTextColor(warning ? COLOR_WARNING : textColor);
    }

    public void setWifi(int wifi, boolean warning) {
        txtWifi.setText(Util.formatOrDefault("%d%%", wifi));
        txtWifi.setTextColor(warning ? COLOR_WARNING : textColor);
        // The icon's activated state carries the warning, so its drawable can switch on it.
        imgWifi.setActivated(warning);
    }

    public void setTemperature(int temperature, boolean warning) {
        txtTemperature.setText(Util.formatOrDefault("%d°C", temperature));
        txtTemperature.setTextColor(warning ? COLOR_WARNING : textColor);
    }

    public void setVps(boolean active, boolean warning) {
        // Warning wins over active: a warning gives red, otherwise active gives green, otherwise
        // textColor; the text itself never changes here.
        txtVps.setTextColor(warning ? COLOR_WARNING : active ? COLOR_OK : textColor);
    }

    public void setNotification(String notification) {
        showText(txtNotification, notification);
    }

    public void setFlightTime(String flightTime) {
        txtFlightTime.setText(flightTime);
    }

    public void setTimer(int seconds) {
        // Minutes and zero-padded seconds, e.g. 125 seconds gives 2:05.
        txtTimer.setText(Util.formatOrDefault("%d:%02d", seconds / 60, seconds % 60));
    }

    public void setPanic(boolean panic) {
        btnPanic.setActivated(panic);
        viewPanic.setActivated(panic);
        // GONE rather than INVISIBLE, so the panic overlay takes no layout space while it is off.
        viewPanic.setVisibility(panic ? VISIBLE : GONE);
    }

    public void setSpeedmode(boolean speedmode) {
        txtSpeedMode.setText(speedmode ? R.string.ui_speedmode_fast : R.string.ui_speedmode_normal);
        imgSpeed.setActivated(speedmode);
    }

    public void setRthActive(boolean active) {
        btnRth.setActivated(active);
    }

    public void setRecording(boolean recording, boolean paused, int seconds, boolean photoPending) {
        // Selected marks recording on the shutter, while activated marks video mode in setCamMode,
        // so both states can show at once.
        btnShutter.setSelected(recording);
        if (recording) {
            String text = Util.formatResource(R.string.ui_hud_recording, seconds / 60, seconds % 60);
            // E.g. 75 seconds while paused gives the recording text for 1 and 15, followed by the
            // paused string.
            if (paused) {
                text += " " + Util.getString(R.string.ui_hud_recording_paused);
            }
            showText(txtRecording, text);
        } else if (photoPending) {
            showText(txtRecording, Util.getString(R.string.ui_hud_photo_pending));
        } else {
            showText(txtRecording, null);
        }
    }

    /**
     * @param flightData the debug text, or null when it is not to be shown
     */
    public void setFlightData(String flightData) {
        showText(txtFlightData, flightData);
    }

    public void setStudentActive(boolean active) {
        txtStudent.setVisibility(active ? VISIBLE : GONE);
    }

    /**
     * Switches the HUD's text between the plain white and the alternative colour scheme.
     */
    public void setUseColorScheme(boolean useColorScheme) {
        int color = useColorScheme ? Color.rgb(120, 220, 255) : Color.WHITE;
        // Only a real colour change repaints the value views; views outside valueViews keep their
        // colour until their setters run.
        if (color != textColor) {
            textColor = color;
            for (TextView v : valueViews) {
                v.setTextColor(textColor);
            }
        }
    }

    public void setScreenRecording(boolean recording) {
        txtScreenRec.setVisibility(recording ? VISIBLE : GONE);
    }

    /**
     * @param status the phone's GPS fix
     * @param active whether the drone's position is tied to the phone's GPS
     */
    public void setGpsStatus(GpsState.Status status, boolean active) {
        int text;
        switch (status) {
            case ACCURATE:
                text = R.string.ui_gps_accurate;
                break;
            case INACCURATE:
                text = R.string.ui_gps_inaccurate;
                break;
            case NO_FIX:
                text = R.string.ui_gps_nofix;
                break;
            // Every status besides the three listed shows the off text.
            default:
                text = R.string.ui_gps_off;
                break;
        }
        txtGps.setText(Util.formatResource(R.string.ui_hud_gps, Util.getString(text)));
        // Green whenever the drone is tied to the GPS, whatever the fix; otherwise textColor for
        // an accurate fix and red for any other status.
        txtGps.setTextColor(active ? COLOR_OK : status == GpsState.Status.ACCURATE ? textColor : COLOR_WARNING);
    }

    /**
     * @param videoMode true in video mode, false in photo mode
     */
    public void setCamMode(boolean videoMode) {
        switchCameraMode.setActivated(videoMode);
        btnShutter.setActivated(videoMode);
    }

    public void setPosition(double latitude, double longitude) {
        // NaN, or exactly 0,0, counts as no position and hides the line.
        if (Double.isNaN(latitude) || Double.isNaN(longitude) || (latitude == 0 && longitude == 0)) {
            txtPosition.setVisibility(GONE);
        } else {
            txtPosition.setText(Util.formatOrDefault("%.6f %.6f", latitude, longitude));
            txtPosition.setVisibility(VISIBLE);
        }
    }

    /**
     * The direction arrows take an angle relative to the drone's heading; NaN hides an arrow.
     */
    public void setDirToHome(double angle) {
        setArrow(dirHome, angle);
    }

    public void setDirToPoi(double angle) {
        setArrow(dirPoi, angle);
    }

    public void setDirToPhonePos(double angle) {
        setArrow(dirPhone, angle);
    }

    public void setHeading(double heading) {
        // Adding 360 and taking the remainder maps -90 to 270 and 450 to 90, which keeps the
        // result in 0..360 for any heading from -360 upwards.
        txtHeading.setText(Util.formatOrDefault("%s %.0f°", Util.compassDirection((heading + 360) % 360),
                (heading + 360) % 360));
    }

    public void setAltitudeOffset(boolean show, double offset) {
        if (show) {
            // The sign is written separately from the formatted magnitude, so -2.5 shows as "-"
            // followed by the distance 2.5, and 0 shows with "+".
            txtAltOffset.setText((offset >= 0 ? "+" : "-") + Util.formatDistance(Math.abs(offset)));
            txtAltOffset.setVisibility(VISIBLE);
        } else {
            txtAltOffset.setVisibility(GONE);
        }
    }

    public void setBitrate(int kbps) {
        txtBitrate.setText(Util.formatOrDefault("%d kbps", kbps));
    }

    public void setCopilots(int copilots) {
        // Zero or a negative count hides the line.
        if (copilots > 0) {
            showText(txtCopilots, Util.formatResource(R.string.ui_hud_copilots, copilots));
        } else {
            showText(txtCopilots, null);
        }
    }

    /**
     * An autopilot with parameters that has not started yet shows its parameter panel; a running
     * one shows its status text. Null hides both.
     */
    public void setAutopilot(Autopilot autopilot) {
        // A panel needs parameters and an autopilot that is not yet active; a running one, or one
        // without parameters, takes the else branch.
        if (autopilot != null && autopilot.getParams() != null && !autopilot.isActive()) {
            // The panel is reused while the same autopilot stays in setup, so its input is kept; a
            // different autopilot replaces it.
            if (apPanel == null || apPanel.getAutopilot() != autopilot) {
                apHolder.removeAllViews();
                apPanel = new AutopilotPanel(getContext());
                apPanel.setAutopilot(autopilot);
                apHolder.addView(apPanel);
            }
            apPanel.updateFromState();
            apHolder.setVisibility(VISIBLE);
            // The status text is hidden while the panel shows.
            showText(txtAutopilot, null);
        } else {
            if (apPanel != null) {
                apHolder.removeAllViews();
                apPanel = null;
            }
            apHolder.setVisibility(GONE);
            // A running or parameterless autopilot shows its description; null hides the line.
            showText(txtAutopilot, autopilot == null ? null : autopilot.getDescription());
        }
    }

    /**
     * Shows a set of settings pages as tabs, opening the given one.
     */
    public void show(Fragment[] pages, int currentPage) {
        // If a set is already open, its current page is told it is hidden before the new set
        // replaces it; its fragment is then swapped out by the replace in selectPage.
        if (this.pages != null) {
            ((TabPage) this.pages[this.currentPage]).onTabHidden();
        }
        this.pages = pages;
        tabBar.removeAllViews();
        // 10 dp in pixels, e.g. 30 px at density 3; tabs get twice that on the left and right.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        for (int i = 0; i < pages.length; i++) {
            // A final copy so that each click listener keeps its own index.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(((TabPage) pages[i]).getTabTitle());
            tab.setTextColor(Color.WHITE);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tab.setPadding(pad * 2, pad, pad * 2, pad);
            tab.setBackgroundResource(R.drawable.ui_tab);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.playClick();
                    selectPage(index);
                }
            });
            tabBar.addView(tab);
        }
        hostLayout.setVisibility(VISIBLE);
        // Draws the host above its sibling HUD views.
        hostLayout.bringToFront();
        // -1 so that selectPage neither skips the first page as already shown nor calls
        // onTabHidden on a page of the new set.
        this.currentPage = -1;
        // The requested index is clamped into 0..length-1, e.g. 7 with three pages opens the last
        // one.
        selectPage(Math.max(0, Math.min(currentPage, pages.length - 1)));
    }

    private void selectPage(int index) {
        // Clicking the tab that is already open does nothing.
        if (index == currentPage) {
            return;
        }
        if (currentPage >= 0) {
            ((TabPage) pages[currentPage]).onTabHidden();
        }
        currentPage = index;
        // Only the chosen tab is selected, so the ui_tab background can mark it.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == index);
        }
        FragmentManager fm = getActivity().getFragmentManager();
        fm.beginTransaction().replace(R.id.hudPageContainer, pages[index]).commitAllowingStateLoss();
        // The replacement runs at once, so the page's view exists when refresh is called next.
        fm.executePendingTransactions();
        ((TabPage) pages[index]).refresh();
    }

    /**
     * Closes the settings pages if they are shown.
     *
     * @return whether something was closed
     */
    public boolean handleBack() {
        // Nothing is open, so the back press is left to the caller.
        if (pages == null) {
            return false;
        }
        ((TabPage) pages[currentPage]).onTabHidden();
        FragmentManager fm = getActivity().getFragmentManager();
        fm.beginTransaction().remove(pages[currentPage]).commitAllowingStateLoss();
        // The removal runs at once, so the fragment is gone before pages is cleared.
        fm.executePendingTransactions();
        // Clearing pages marks the set as closed for show and for the next handleBack.
        pages = null;
        hostLayout.setVisibility(GONE);
        return true;
    }

    private Activity getActivity() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until an Activity is found; if none is found, the cast
        // below throws.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    private static void setArrow(View arrow, double angle) {
        if (Double.isNaN(angle)) {
            // INVISIBLE keeps the arrow's space, so the layout does not shift when it hides.
            arrow.setVisibility(INVISIBLE);
        } else {
            arrow.setRotation((float) angle);
            arrow.setVisibility(VISIBLE);
        }
    }

    private static void showText(TextView view, String text) {
        // Null hides the view and leaves its old text in place; any other string, even an empty
        // one, is shown.
        if (text == null) {
            view.setVisibility(GONE);
        } else {
            view.setText(text);
            view.setVisibility(VISIBLE);
        }
    }
}
