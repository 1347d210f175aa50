package com.aldero.tellofpv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.autopilot.Autopilot;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.video.VideoDecoderView;
import com.aldero.vgps.R;

/**
 * One eye of the VR view: the drone's video with the HUD over it. The layout's tag "right" marks
 * the right eye; the centre offset and the HUD depth move the two eyes in opposite directions.
 */
public class EyeView extends RelativeLayout {
    private final View content;
    private final View hud;
    private final VideoDecoderView video;
    private final TextView txtFlight;
    private final TextView txtStatus;
    private final TextView txtRecording;
    private final TextView txtNotification;
    private final TextView txtHome;
    private final TextView txtPosition;
    private final TextView txtAutopilot;
    private final ViewGroup panelHolder;
    private AutopilotPanel panel;

    private String altitude = "";
    private String distance = "";
    private String speed = "";
    private int battery;
    private int wifi;
    private String flightTime = "";
    private int timer;
    private boolean speedmode;

    public EyeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_eye, this, true);
        content = findViewById(R.id.eyeContent);
        hud = findViewById(R.id.eyeHud);
        video = findViewById(R.id.eyeVideo);
        txtFlight = findViewById(R.id.eyeTxtFlight);
        txtStatus = findViewById(R.id.eyeTxtStatus);
        txtRecording = findViewById(R.id.eyeTxtRecording);
        txtNotification = findViewById(R.id.eyeTxtNotification);
        txtHome = findViewById(R.id.eyeTxtHome);
        txtPosition = findViewById(R.id.eyeTxtPosition);
        txtAutopilot = findViewById(R.id.eyeTxtAutopilot);
        panelHolder = findViewById(R.id.eyePanelHolder);
        // each eye keeps the video's proportions
        video.setAllowStretch(false);
    }

    private boolean isRightEye() {
        // Only the tag "right" counts; any other tag, or none, makes this the left eye.
        return "right".equals(getTag());
    }

    /**
     * Applies the VR preferences: the centre offset (dp, the X offset moves the eyes apart), the
     * video and photo widths (percent of the eye) and the HUD depth (0..4, the HUDs move towards
     * each other so the HUD seems nearer than the video).
     */
    public void refresh() {
        // Converts the dp preferences into pixels.
        float dp = getResources().getDisplayMetrics().density;
        // +1 for the right eye and -1 for the left, so one preference moves the two eyes in
        // opposite directions.
        int side = isRightEye() ? 1 : -1;
        content.setTranslationX(side * AppPrefs.getVrCenterX() * dp);
        // The Y offset moves both eyes the same way so they stay level.
        content.setTranslationY(AppPrefs.getVrCenterY() * dp);
        // The HUD moves against its eye's side, 4 dp per depth step. E.g. depth 2 at density 2
        // shifts each HUD 16 px toward the middle.
        hud.setTranslationX(-side * AppPrefs.getVrHud3d() * 4 * dp);
        // Before the first layout the size is 0. onSizeChanged calls refresh again once the size
        // is known.
        if (getWidth() > 0 && getHeight() > 0) {
            // 16:9 video mode uses the video width, the 4:3 photo mode the photo width
            video.setBaseSize(getWidth(), getHeight(), AppPrefs.getVrWidthVideo(), AppPrefs.getVrWidthPhoto());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so that the size changes refresh makes happen after the current layout pass, not
        // inside it.
        post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Every setter rebuilds both lines from all stored values, so values set separately always
     * show together.
     */
    private void updateTexts() {
        txtFlight.setText(Util.formatResource(R.string.vr_hud_flight, altitude, distance, speed));
        // The timer part shows only while seconds remain; e.g. 125 gives minutes 2 and seconds 5.
        txtStatus.setText(Util.formatResource(R.string.vr_hud_status, battery, wifi, flightTime)
                + (speedmode ? Util.getString(R.string.vr_hud_speedmode) : "")
                + (timer > 0 ? Util.formatResource(R.string.vr_hud_timer, timer / 60, timer % 60) : ""));
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
        updateTexts();
    }

    public void setDistance(String distance) {
        this.distance = distance;
        updateTexts();
    }

    public void setSpeed(String speed) {
        this.speed = speed;
        updateTexts();
    }

    public void setBattery(int battery) {
        this.battery = battery;
        updateTexts();
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
        updateTexts();
    }

    public void setFlightTime(String flightTime) {
        this.flightTime = flightTime;
        updateTexts();
    }

    public void setSpeedmode(boolean speedmode) {
        this.speedmode = speedmode;
        updateTexts();
    }

    public void setTimer(int seconds) {
        this.timer = seconds;
        updateTexts();
    }

    public void setNotification(String notification) {
        // Null clears the text but the view keeps its place.
        txtNotification.setText(notification == null ? "" : notification);
    }

    public void setRecording(boolean recording, int recordingSeconds, boolean photoPending) {
        if (recording) {
            txtRecording.setText(Util.formatResource(R.string.ui_hud_recording,
                    recordingSeconds / 60, recordingSeconds % 60));
        } else {
            // When not recording, the line shows either the photo notice or nothing.
            txtRecording.setText(photoPending ? Util.getString(R.string.vr_hud_photo) : "");
        }
    }

    public void setPosition(double latitude, double longitude) {
        // no position until the drone's frame is tied to the phone's GPS
        if (Double.isNaN(latitude) || Double.isNaN(longitude) || (latitude == 0 && longitude == 0)) {
            txtPosition.setText("");
        } else {
            txtPosition.setText(Util.formatOrDefault("%.6f, %.6f", latitude, longitude));
        }
    }

    /** The arrow points home relative to the drone's heading; NaN hides it. */
    public void setHeadingToHome(double degrees) {
        if (Double.isNaN(degrees)) {
            // INVISIBLE rather than GONE keeps the arrow's space, so the layout around it does not
            // shift.
            txtHome.setVisibility(INVISIBLE);
        } else {
            txtHome.setVisibility(VISIBLE);
            txtHome.setRotation((float) degrees);
        }
    }

    /**
     * Shows the running autopilot's text, or its parameter panel while it waits for OK. The left
     * eye's panel takes the input; the right eye's is a passive mirror.
     */
    public void setAutopilot(Autopilot autopilot) {
        // A panel is only for an engaged autopilot that has not started yet and has parameters to
        // set.
        boolean configuring = autopilot != null && autopilot.isEngaged() && !autopilot.isActive()
                && autopilot.getParams() != null;
        // A different autopilot, or one no longer configuring, drops the old panel before a new
        // one is made.
        if (panel != null && (!configuring || panel.getAutopilot() != autopilot)) {
            panelHolder.removeView(panel);
            panel = null;
        }
        if (configuring && panel == null) {
            // The right-eye flag makes the right eye's panel the passive mirror.
            panel = new AutopilotPanel(getContext(), true, isRightEye());
            panel.setAutopilot(autopilot);
            panelHolder.addView(panel);
        }
        if (panel != null) {
            // Refreshed on every call so both eyes' panels follow the same state.
            panel.updateFromState();
        }
        // Status text only while the autopilot runs. While it is configuring, the panel shows
        // instead.
        txtAutopilot.setText(autopilot != null && autopilot.isActive() ? autopilot.getDescription() : "");
    }
}
