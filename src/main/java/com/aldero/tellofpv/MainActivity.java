/*
 * Hosts the main flight screen. On creation it wires the app-wide drone controller, input muxer
 * and on-screen sticks to the layout's buttons, the side drawer and the autopilot menu. It then
 * starts a numbered startup chain (EULA, permissions, span check, license logging) that is
 * advanced by re-entrant calls from onCreate, onActivityResult and onRequestPermissionsResult.
 * While the screen is in the foreground, a packet listener feeds video units to the decoder view,
 * and telemetry and the presenter are attached; onPause detaches all three. Settings pages are
 * lazily built fragment arrays shown inside MainView, dialogs use a single centred PopupWindow,
 * and back presses unwind these layers in a fixed order.
 */
package com.aldero.tellofpv;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Process;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.aldero.tellofpv.autopilot.FollowMeAutopilot;
import com.aldero.tellofpv.autopilot.Pano360Autopilot;
import com.aldero.tellofpv.autopilot.PoiCircleAutopilot;
import com.aldero.tellofpv.autopilot.PoiLockAction;
import com.aldero.tellofpv.autopilot.ReturnPathAction;
import com.aldero.tellofpv.autopilot.Video360Autopilot;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.PacketListener;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.dialogs.AboutDialog;
import com.aldero.tellofpv.dialogs.CamSettingsDialog;
import com.aldero.tellofpv.flightlog.FlightLogActivity;
import com.aldero.tellofpv.settings.ControllerFragment;
import com.aldero.tellofpv.settings.ControllerSettingsFragment;
import com.aldero.tellofpv.settings.ExpertFragment;
import com.aldero.tellofpv.settings.ExpertToolsFragment;
import com.aldero.tellofpv.settings.MainFragment;
import com.aldero.tellofpv.settings.TuneFragment;
import com.aldero.tellofpv.settings.VideoPlaybackFragment;
import com.aldero.tellofpv.settings.VideoRecordFragment;
import com.aldero.tellofpv.settings.VideoSettingsFragment;
import com.aldero.tellofpv.gps.GpsState;
import com.aldero.tellofpv.input.ControllerManager;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.controller.OnscreenController;
import com.aldero.tellofpv.util.Callback;
import com.aldero.tellofpv.util.ErrorReporter;
import com.aldero.tellofpv.util.LicenseStore;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.video.VideoDecoderView;
import com.aldero.tellofpv.views.BaseView;
import com.aldero.tellofpv.views.JoystickView;
import com.aldero.tellofpv.views.MainView;
import com.aldero.vgps.R;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
    };

    // permissions requested during startup
    private static final String[] BASIC_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
    };

    /**
     * Set by the first back press that no layer handles, and cleared by a short-lived background
     * thread 800 ms later. A second unhandled press while it is still true sends the task to the
     * back instead of showing the hint again.
     */
    private boolean backPressPending = false;

    /**
     * Created in onCreate and registered with both ControllerManager and the app. bindCommand
     * dereferences it, so every bindCommand call has to come after its assignment.
     */
    private OnscreenController stickController;
    /**
     * Created anew in each onCreate and handed both to the app and to AboutDialog, so the about
     * popup reads the same instance the app reports status into.
     */
    private LicenseStore statusListener;
    /**
     * Like statusListener, this is given to the app as its telemetry listener and later passed to
     * AboutDialog, so both share one object.
     */
    private Callback telemetryListener;
    /**
     * The app-wide muxer taken from getApp. Autopilot start and stop, and headless mode, all go
     * through it from the menu, the VR button and onActivityResult.
     */
    private InputMuxer inputMuxer;
    private VideoDecoderView videoDecoderView;
    private DrawerLayout drawerLayout;
    /**
     * Built on the first tap of the autopilot button and reused afterwards. Its visibility and
     * check states are refreshed before every show instead of being kept in sync.
     */
    private PopupMenu apMenu;

    /**
     * Each array stays null until its getter first runs, then the same fragment instances are
     * reused every time that page group is reopened.
     */
    private Fragment[] mainFragments;
    private Fragment[] videoFragments;
    private Fragment[] controllerFragments;
    private Fragment[] expertFragments;
    private Fragment[] tuneFragments;

    private View frameLayout;
    /**
     * Holds the fragment pages. Its handleBack is asked first by the back key, the VR button and
     * showPopup, and it returns whether a page was open to close.
     */
    private MainView mainView;

    /**
     * Looked up inside mainView rather than the activity root, because showFragments finds the
     * page back button within it.
     */
    private ViewGroup hostLayout;

    /**
     * A square overlay that updateHeadlessIndicator sizes and positions over the right joystick's
     * circle.
     */
    private ImageView headlessIndicator;
    private JoystickView rightJoystick;
    /**
     * At most one popup exists at a time. The dismiss listener set in showPopup nulls this field,
     * so null means no popup is showing.
     */
    private PopupWindow popupWindow;
    /**
     * Registered once as a drone listener in onCreate, then attached in onResume and detached in
     * onPause.
     */
    private MainPresenter mainViewController;
    private NavigationView navigationView;

    /**
     * Registered on the drone controller only between onResume and onPause. View changes are
     * posted through runOnUiThread so the callbacks need not run on the UI thread.
     */
    PacketListener videoFrameListener = new PacketListener() {
        @Override
        public void onStall() {
            // showCorruptionIndicator starts from the corruption-indicator setting and can be
            // changed through setShowCorruptionIndicator. When it is false, corrupted frames are
            // ignored silently.
            if (!showCorruptionIndicator)
                return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each stall makes the indicator fully opaque and fades it to transparent over
                    // 600 ms. A stall that arrives during the fade restarts it from alpha 1.
                    corruptionIndicator.setAlpha(1f);
                    corruptionIndicator.animate().alpha(0f).setDuration(600).start();
                }
            });
        }

        @Override
        public void onVideoData(int type, ByteBuffer buf) {
            // Only the first frame after onResume posts the hide. The flag is cleared right away,
            // before the posted task runs, so later frames skip the post even if the background is
            // still drawn for a moment.
            if (backgroundVisible) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) findViewById(R.id.viewBackground)).setVisibility(View.GONE);
                    }
                });
                backgroundVisible = false;
            }
            // Every packet, the first one included, goes to the decoder with its type and buffer
            // unchanged, whatever the background state.
            videoDecoderView.decodeNalu(type, buf);
        }
    };

    private ImageView corruptionIndicator;
    private boolean showCorruptionIndicator = false;

    /**
     * Looks the view up in the activity layout and ties it to an integer command code. The codes
     * are passed through as-is, and several views can share one code: three views share 2106 and
     * both btnPanic and viewPanic use 2102.
     */
    private void bindCommand(int id, final int command) {
        stickController.bindButton(this.findViewById(id), command);
    }

    /**
     * Lazily creates a one-page array on first use. Later calls return the same instance, so page
     * state survives between openings.
     */
    public Fragment[] getMainFragments() {
        if (mainFragments == null) {
            mainFragments = new Fragment[]{
                    new MainFragment()
            };
        }
        return mainFragments;
    }

    /**
     * Two pages, created once and reused, like the other getters.
     */
    public Fragment[] getControllerFragments() {
        if (controllerFragments == null) {
            controllerFragments = new Fragment[]{
                    new ControllerFragment(),
                    new ControllerSettingsFragment()
            };
        }
        return controllerFragments;
    }

    /**
     * Two pages, created once. The drawer item that opens them is shown only when the EXPERT
     * preference is set.
     */
    public Fragment[] getExpertFragments() {
        if (expertFragments == null) {
            expertFragments = new Fragment[]{
                    new ExpertFragment(),
                    new ExpertToolsFragment()
            };
        }
        return expertFragments;
    }

    /**
     * Both pages are TuneFragment and differ only in the boolean passed to newInstance.
     */
    public Fragment[] getTuneFragments() {
        if (tuneFragments == null) {
            tuneFragments = new Fragment[]{
                    TuneFragment.newInstance(false),
                    TuneFragment.newInstance(true),
            };
        }
        return tuneFragments;
    }

    /**
     * Three pages in the order settings, recording, playback. The page index passed by
     * showFragments refers to this order.
     */
    public Fragment[] getVideoFragments() {
        if (videoFragments == null) {
            videoFragments = new Fragment[]{
                    new VideoSettingsFragment(),
                    new VideoRecordFragment()
                    , new VideoPlaybackFragment()
            };
        }
        return videoFragments;
    }

    /**
     * Hands the pages and the index from getCurrentPage to mainView. It then rebinds the shared
     * back button in hostLayout, replacing any earlier listener, so a tap always closes whichever
     * page group is current.
     */
    private void showFragments(Fragment[] pages) {
        mainView.show(pages, getCurrentPage());

        hostLayout.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.playClick();
                mainView.handleBack();
            }
        });

    }

    /**
     * Returns true only if a popup was held, which lets onBackPressed treat the press as consumed.
     * The field itself is cleared by the dismiss listener set in showPopup.
     */
    private boolean dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Closes any open page and any earlier popup first, so only one overlay layer is ever visible.
     * The given view becomes the popup content, and its own back button, if the layout has one,
     * dismisses the window.
     */
    public void showPopup(BaseView fragment) {
        mainView.handleBack();
        dismissPopup();

        ImageButton btnBack = fragment.findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        }

        // Both dimensions are WRAP_CONTENT, so the dialog view's own measured size decides the
        // popup size.
        popupWindow = new PopupWindow(fragment, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gives the view its window so the dialog can close itself without going through the
        // activity.
        fragment.setPopupWindow(popupWindow);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the field on every kind of dismissal (back button, outside tap,
                // dismissPopup) keeps later null checks accurate.
                popupWindow = null;
            }
        });

        // Outside-touchable together with the background drawable set below lets a tap outside the
        // dialog dismiss it, which in turn runs the listener above.
        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(getDrawable(R.drawable.popup));

        // Centred on the drawer layout with zero offsets, so it appears over the middle of the
        // whole screen.
        popupWindow.showAtLocation(drawerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * onStall reads this on every stall, so a change takes effect from the next corrupted frame
     * without re-registering the listener.
     */
    public void setShowCorruptionIndicator(boolean v) {
        showCorruptionIndicator = v;
    }

    private boolean gpsSyncPending = false;
    private boolean flightLogOpen = false;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private int startupStep = 0;

    /**
     * A re-entrant state machine. inc adds one to startupStep and the switch runs that step. Steps
     * that finish at once break and recurse with true, while steps that wait for another screen or
     * a dialog return and are resumed by a callback. Trace: onCreate sets 0 and calls with false,
     * step 0 calls with true giving 1, a hidden EULA breaks to 2, with all permissions granted 2
     * breaks to 3, 3 to 4, and 4 to 5, where the chain returns. Calling with false reruns the
     * current step.
     */
    public void runStartupStep(boolean inc) {
        startupStep += inc ? 1 : 0;
        switch (startupStep) {
            case 0:
                // Turns the initial call from onCreate, which passes false, into step 1.
                runStartupStep(true);
                return;
            case 1:
                // eula acceptance prompt
                if (AppPrefs.isShowEula()) {
                    // The chain stops here. onActivityResult for REQUEST_EULA resumes it with true,
                    // or finishes the activity if the user declined.
                    startActivityForResult(new Intent(this,
                            EulaActivity.class), REQUEST_EULA);
                    return;
                }
                break;
            case 2:
                // request permissions
                List<String> mPermissionList = new ArrayList<>();
                // Gathers the permissions not yet granted. Those already granted set the app's
                // matching grant flag straight away, since no result callback will arrive for
                // them.
                for (String p : BASIC_PERMISSIONS) {
                    if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionList.add(p);
                    } else {
                        if (p.equals(Manifest.permission.RECORD_AUDIO))
                            getApp().setRecordAudioGranted(true);
                        else if (p.equals(Manifest.permission.ACCESS_FINE_LOCATION))
                            getApp().setLocationGranted(true);
                        else if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            getApp().setStorageGranted(true);
                    }
                }
                // Only missing permissions are requested. The code 1 is not checked on return, and
                // onRequestPermissionsResult advances the chain whatever the outcome, so a refusal
                // does not stop startup.
                if (!mPermissionList.isEmpty()) {
                    // Copies the list into an array of the same length for requestPermissions.
                    String[] permissions = new String[mPermissionList.size()];
                    for (int i = 0; i < permissions.length; i++) {
                        permissions[i] = mPermissionList.get(i);
                    }
                    ActivityCompat.requestPermissions(this, permissions,
                            1);
                    return;
                }
                break;
            case 3:
                // Step 3 runs the span check and then falls through to the shared advance at the
                // end.
                Util.ensureSpanValid();
                break;
            case 4:
            // Steps 4 and 6 do nothing themselves and only pass on to the next step.
            case 6:
                break;
            case 5:
                // Step 5 logs the license events twice, once with a string value and once with an
                // empty bundle, then returns. Within this class the chain stops here; a later call
                // with true moves to 6, which passes straight on to 7.
                getApp().getTracker().logEvent("License", "license_copilot");
                getApp().getTracker().logEvent("license_copilot", Bundle.EMPTY);
                return;
            case 7:
                // Step 7 only logs and returns, and any step above 7 falls to the default and does
                // nothing.
                Log.d(TAG, "showInfo: init finished");
                return;
            default:
                return;
        }
        // Reached only by cases that break. The recursion depth stays bounded by the number of
        // steps, at most seven levels from step 0.
        runStartupStep(true);
    }

    @Override
    public void finish() {
        super.finish();
        try {
            ControllerManager.shutdown();
        } catch (Exception err) {
        }
        TelloApp.getInstance().markKillRequested();
        try {
            // The sleep blocks the calling thread, which is the UI thread when this comes from a
            // menu or an activity result, before the kill.
            Thread.sleep(200);
            Process.killProcess(Process.myPid());
        } catch (Throwable err) {
        }
    }

    /**
     * Shared by runStartupStep, which starts the EULA screen with it, and onActivityResult, which
     * resumes or ends startup on it.
     */
    public static final int REQUEST_EULA = 87;

    /**
     * The intent comes from the app, and the result arrives in onActivityResult under code 98,
     * where the storage permission is checked before it is handed back.
     */
    public void startScreenCapture() {
        startActivityForResult(getApp().createScreenCaptureIntent(), 98);
    }

    public void checkVgps() {
    }

    /**
     * Request codes are plain literals shared with their callers: 98 for screen capture, 666 for
     * the camera compass, REQUEST_EULA (87) for the EULA, 42 for VR and 777 for the vGPS purchase.
     * Code 44 from the flight log is started but not handled. Exceptions are reported rather than
     * thrown, so a bad result cannot crash the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:  " + requestCode);
        try {
            switch (requestCode) {
                case 98:
                    // A cancelled capture is ignored silently. An accepted one is passed on only
                    // if the app records storage permission, otherwise a message explains why.
                    if (resultCode == RESULT_OK) {
                        if (getApp().hasStoragePermission()) {
                            getApp().handleScreenCaptureResult(resultCode, data);
                        } else {
                            Util.showMessage(R.string.storage_no_permission);
                        }
                    }
                    break;
                case 666:
                    // camera compass result
                    if (resultCode == RESULT_OK) {
                        // NaN is the default, so a missing heading can be told apart from a real
                        // bearing of 0. A location is needed as well.
                        float heading = data.getFloatExtra("heading", Float.NaN);
                        Location lastKnownLocation = data.getParcelableExtra("loc");

                        if (!Float.isNaN(heading) && lastKnownLocation != null) {
                            getApp().getDroneController().updateLocation(lastKnownLocation, heading);
                            Util.showMessage(R.string.gps_sync);
                            // This break skips the failure message below, which every other path
                            // reaches: a cancelled result, a missing heading or a missing
                            // location.
                            break;
                        }
                    }
                    Util.showMessage(R.string.gps_not_sync);

                    break;
                case REQUEST_EULA:
                    if (resultCode == RESULT_OK) {
                        // When the extra is missing the default true keeps the EULA showing on the
                        // next start. Either way startup then advances from step 1 to step 2.
                        AppPrefs.setShowEula(data.getBooleanExtra(
                                "showonstartup", true));
                        runStartupStep(true);
                    } else {
                        // Declining ends the whole process through the overridden finish.
                        finish();
                    }
                    break;
                case 42:
                    // returning from VR
                    inputMuxer.stopAutopilot(0);
                    // Repeats what the VR button did before launching, so autopilot and headless
                    // mode are cleared again on return, whatever changed while VR was open.
                    inputMuxer.setHeadless(false);
                    break;
                case 777:
                    // returning from vGPS purchase
                    Log.d(TAG, "onActivityResult: check vgps" + resultCode);
                    checkVgps();
                    break;
            }
        } catch (Exception err) {
            ErrorReporter.report(err);
        }
    }

    @Override
    public void onBackPressed() {
        // Layers are tried in a fixed order: an open fragment page, then the popup, then the open
        // drawer. The first one that handles the press ends the search.
        boolean handled = mainView.handleBack();
        if (!handled) {
            handled = dismissPopup();
            if (!handled) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                    handled = true;
                }
            }
        }

        if (!handled) {
            // Example: a first unhandled press shows the hint and sets the flag; a second within
            // 800 ms moves the task to the back and lets the default back handling run.
            if (backPressPending) {
                moveTaskToBack(true);
                super.onBackPressed();
            } else {
                Util.showMessage(R.string.back_press_again);
                backPressPending = true;
                // Each first press starts its own thread that clears the flag after 800 ms. An
                // interrupt only shortens the wait.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                        }
                        backPressPending = false;
                    }
                }).start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app gets the status and telemetry listeners before any controller or view is set up.
        statusListener = new LicenseStore(this);
        getApp().setStatusListener(statusListener);

        telemetryListener = new Callback();
        getApp().setTelemetryListener(telemetryListener);

        inputMuxer = getApp().getInputMuxer();
        final DroneController drone = getApp().getDroneController();
        // The drone receives the I-frame period and video mode from the preferences before the
        // layout exists. Video mode is on when either camera mode or auto-record is enabled.
        drone.setIframeInterval(AppPrefs.getIframePeriod());
        drone.setVideoMode(AppPrefs.isCamMode() || AppPrefs.isAutoRecord());

        setContentView(R.layout.activity_main);

        frameLayout = findViewById(R.id.frameLayout);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Locked closed, so edge swipes cannot open the drawer. Here it is opened only from
        // btnSettings and closed again by the navigation listener and the back key.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(navigationListener);


        // When stopAutopilot reports true, the tap is used up in stopping the running autopilot
        // and the menu does not open.
        findViewById(R.id.btnApMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();
                // stop autopilot if running
                if (inputMuxer.stopAutopilot(R.string.ap_user_input))
                    return;
                if (apMenu == null) {
                    Context popupContext = new ContextThemeWrapper(MainActivity.this, R.style.popupMenuStyle);
                    // The menu is themed through a wrapper context and anchored to the return-home
                    // button, not to the button that was tapped.
                    apMenu = new PopupMenu(popupContext, findViewById(R.id.btnRth));
                    apMenu.getMenuInflater().inflate(R.menu.ap_contextmenu, apMenu.getMenu());

                    apMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {

                                // Follow-me needs, in order, flight, a position reference,
                                // accurate GPS and a distance to the phone above 10 m. Each failed
                                // check shows its own message. Example: at 8 m the message quotes
                                // the 10 m minimum.
                                case R.id.mnuApFollowMe:
                                    GpsState gpsState = TelloApp.getInstance().getGpsState();
                                    if (drone.isFlying()) {
                                        if (PositionTracker.hasReference()) {
                                            if (gpsState.isAccurate()) {
                                                if (10.0 < drone.getDistanceTo(PositionTracker.PHONE)) {
                                                    inputMuxer.setAutopilot(new FollowMeAutopilot());
                                                } else {
                                                    Util.showMessage(
                                                            Util.formatResource(R.string.gps_pos_tooclose,
                                                                    Util.formatDistance(10.0)));
                                                }
                                            } else {
                                                Util.showMessage(R.string.gps_not_accurate);
                                            }
                                        } else {
                                            Util.showMessage(R.string.gps_not_sync);
                                        }
                                    } else {
                                        Util.showMessage(R.string.menu_only_inflight);
                                    }
                                    break;
                                case R.id.mnuAp360:
                                    if (drone.isFlying()) {
                                        // The 360 mode follows the drone's current video mode: in
                                        // video mode it records a turn, otherwise it takes a
                                        // panorama.
                                        inputMuxer.setAutopilot(drone.isVideoMode() ? new Video360Autopilot() :
                                                new Pano360Autopilot());
                                    } else {
                                        Util.showMessage(R.string.menu_only_inflight);
                                    }
                                    break;
                                case R.id.mnuApCirclePoi:
                                    if (drone.isFlying()) {
                                        inputMuxer.setAutopilot(new PoiCircleAutopilot());
                                    } else {
                                        Util.showMessage(R.string.menu_only_inflight);
                                    }
                                    break;
                                case R.id.mnuApDronie:
                                    if (drone.isFlying()) {
                                        // Dronie and boomerang both use ReturnPathAction and
                                        // differ only in the flag, false here and true for
                                        // boomerang.
                                        inputMuxer.setAutopilot(new ReturnPathAction(false));
                                    } else {
                                        Util.showMessage(R.string.menu_only_inflight);
                                    }
                                    break;
                                case R.id.mnuApBoomerang:
                                    if (drone.isFlying()) {
                                        inputMuxer.setAutopilot(new ReturnPathAction(true));
                                    } else {
                                        Util.showMessage(R.string.menu_only_inflight);
                                    }
                                    break;
                                case R.id.mnuApLockPoi:
                                    if (drone.isFlying()) {
                                        inputMuxer.setAutopilot(new PoiLockAction());
                                    } else {
                                        Util.showMessage(R.string.menu_only_inflight);
                                    }
                                    break;
                                case R.id.mnuHeadless:
                                    if (drone.isFlying()) {
                                        // The check mark is toggled first, and the muxer then
                                        // takes the new state, so the item and the mode stay in
                                        // step.
                                        menuItem.setChecked(!menuItem.isChecked());
                                        inputMuxer.setHeadless(menuItem.isChecked());
                                    } else {
                                        Util.showMessage(R.string.menu_only_inflight);
                                    }
                                    break;
                                case R.id.mnuFlips:
                                    // Unlike the other items this toggle works on the ground. It
                                    // shows or hides all eight flip buttons together, and
                                    // INVISIBLE keeps their layout space.
                                    menuItem.setChecked(!menuItem.isChecked());
                                    boolean visible = menuItem.isChecked();
                                    findViewById(R.id.btnFlipBackL).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                                    findViewById(R.id.btnFlipBackR).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                                    findViewById(R.id.btnFlipFwdL).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                                    findViewById(R.id.btnFlipFwdR).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                                    findViewById(R.id.btnFlipBack).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                                    findViewById(R.id.btnFlipFwd).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                                    findViewById(R.id.btnFlipLeft).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                                    findViewById(R.id.btnFlipRight).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                                    break;
                            }
                            // Every item, unknown ones included, is reported as handled.
                            return true;
                        }
                    });
                }
                // Refreshed before each show: follow-me is offered only when both the FOLLOWME and
                // EXPB_TESTER preferences are set.
                apMenu.getMenu().findItem(R.id.mnuApFollowMe).setVisible(
                        AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.FOLLOWME)
                                && AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPB_TESTER));
                apMenu.getMenu().findItem(R.id.mnuHeadless).setChecked(inputMuxer.isHeadless());
                // The flips check mark is taken from btnFlipBackL alone, which works because the
                // toggle always sets all eight flip buttons the same way.
                apMenu.getMenu().findItem(R.id.mnuFlips).setChecked(findViewById(R.id.btnFlipBackL).getVisibility() == View.VISIBLE);
                apMenu.show();
            }
        });

        View.OnClickListener wifiClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi picker from either the Wi-Fi text or the Wi-Fi icon.
                MainActivity.this.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                Util.playClick();
            }
        };
        findViewById(R.id.txtWifi).setOnClickListener(wifiClicked);
        findViewById(R.id.imgWifi).setOnClickListener(wifiClicked);

        View.OnClickListener controllerClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();
                // Controller pages open only on the ground. In flight the tap is ignored without a
                // message, unlike the drawer item, which shows one.
                if (!getApp().getDroneController().isFlying()) {
                    showFragments(getControllerFragments());
                }
            }
        };
        findViewById(R.id.txtBattController).setOnClickListener(controllerClicked);
        findViewById(R.id.imgController).setOnClickListener(controllerClicked);

        JoystickView joyL = findViewById(R.id.joyL);
        rightJoystick = findViewById(R.id.joyR);


        // Builds the on-screen controller from both joysticks, with the preference that decides
        // whether the sticks are hidden.
        stickController = new OnscreenController(joyL, rightJoystick,
                true, AppPrefs.isHideJoysticks());
        // Registered with ControllerManager, which finish shuts down, and further down with the
        // app as well.
        ControllerManager.register(stickController);

        // The command codes are opaque integers passed straight to the controller. Only their
        // grouping across views is set here.
        bindCommand(R.id.btnTakeoff, 2105);
        bindCommand(R.id.btnRth, 2100);
        bindCommand(R.id.btnShutter, 2103);
        bindCommand(R.id.txtSpeedMode, 2106);
        bindCommand(R.id.txtSpeed, 2106);
        bindCommand(R.id.imgSpeed, 2106);
        bindCommand(R.id.switchCameraMode, 2104);
        bindCommand(R.id.btnPanic, 2102);
        bindCommand(R.id.btnFlipBack, 2111);
        bindCommand(R.id.btnFlipFwd, 2110);
        bindCommand(R.id.btnFlipLeft, 2113);
        bindCommand(R.id.btnFlipRight, 2114);

        bindCommand(R.id.btnFlipFwdL, 2120);
        bindCommand(R.id.btnFlipFwdR, 2123);
        bindCommand(R.id.btnFlipBackL, 2121);
        bindCommand(R.id.btnFlipBackR, 2124);
        bindCommand(R.id.btnPano360, 2115);

        bindCommand(R.id.btnSetPoi, 2116);
        bindCommand(R.id.viewPanic, 2102);

        getApp().registerController(stickController);

        // Starts from the stored preference, and setShowCorruptionIndicator can change it later.
        showCorruptionIndicator = AppPrefs.isShowCorruptionIndic();

        mainView = frameLayout.findViewById(R.id.mainView);
        hostLayout = mainView.findViewById(R.id.hostLayout);
        headlessIndicator = findViewById(R.id.imgHeadless);

        // The presenter wraps mainView. It is registered as a drone listener only once here, while
        // attach and detach follow resume and pause.
        mainViewController = new MainPresenter(mainView);
        drone.addListener(mainViewController);

        corruptionIndicator = findViewById(R.id.corruptionIndicator);
        videoDecoderView = findViewById(R.id.videoDecoderView);

        findViewById(R.id.btnVr).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Util.playClick();
                // If a page was open, the tap only closes it and VR does not start.
                boolean handled = mainView.handleBack();
                if (handled)
                    return;
                inputMuxer.stopAutopilot(0);
                inputMuxer.setHeadless(false);
                Intent iStartVR = new Intent(MainActivity.this, VrActivity.class);
                // Autopilot and headless mode are cleared before launch, and the 42 result clears
                // them again on return.
                startActivityForResult(iStartVR, 42);
            }
        });

        findViewById(R.id.btnNorth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();
                if (drone.isFlying()) {
                    // Requires flight, a GPS accuracy below 20, and more than 5 m from home.
                    // Example: an accuracy of 25 shows the position-too-old message. On the ground
                    // the tap does nothing.
                    if (TelloApp.getInstance().getGpsState().getAccuracy() < 20f) {
                        if (drone.getDistanceHome() > 5.0) {
                            Intent iComp = new Intent(MainActivity.this, CameraCompassActivity.class);
                            // The compass screen returns a heading and location under code 666,
                            // and onActivityResult uses them to update the drone's location.
                            startActivityForResult(iComp, 666);
                        } else {
                            Util.showMessage(Util.formatResource(
                                    R.string.gps_pos_tooclose,
                                    Util.formatDistance(5.0)));
                        }
                    } else {
                        Util.showMessage(R.string.gps_pos_home_too_old);
                    }
                }
            }
        });
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        findViewById(R.id.btnCamSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();

                // Opened as a popup, which also closes any open page and any earlier popup.
                showPopup(new CamSettingsDialog(MainActivity.this));
            }
        });

        ((ImageButton) findViewById(R.id.switchCameraMode)).setActivated(AppPrefs.isCamMode());
        // Applied once at creation. The method is public so a later change to the inset preference
        // can call it again.
        applyScreenInsets();

        // Runs after the on-screen controller has been registered with ControllerManager and the
        // app.
        inputMuxer.init();

        getApp().getTracker().logEvent("deviceid", getApp().getAndroidId());
        getApp().getTracker().logEvent("version", "1.5c-copilot");

        try {
            // Dots become underscores before the event name is built: "1.5c-copilot" gives
            // "startup_1_5c-copilot". A failure here is printed and does not stop onCreate.
            String version = "1.5c-copilot".replace('.', '_');
            getApp().getTracker().logEvent("startup_" + version, Bundle.EMPTY);
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Repositions the headless overlay on every press of the right stick, and on moves only
        // while headless mode is on.
        rightJoystick.setListener(new JoystickView.Listener() {
            @Override
            public void onPress(JoystickView joystick) {
                updateHeadlessIndicator();
            }

            @Override
            public void onMove(JoystickView joystick, float stickX, float stickY) {
                if (inputMuxer.isHeadless())
                    updateHeadlessIndicator();
            }
        });
        // Waits 100 ms on a background thread and then positions the overlay on the UI thread, so
        // the first placement happens once the joystick has had time to report its centre and
        // radius.
        Util.postBackgroundDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateHeadlessIndicator();
                    }
                });
            }
        }, 100);

        // Expert is shown only with its preference. The reconnect item is forced visible, while
        // the other items listed here are hidden, so their handlers below cannot be reached from
        // this menu.
        navigationView.getMenu().findItem(R.id.mnuExpert).setVisible(AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.EXPERT));
        navigationView.getMenu().findItem(R.id.mnuVideo).setVisible(false);
        navigationView.getMenu().findItem(R.id.mnuController).setVisible(false);
        navigationView.getMenu().findItem(R.id.mnuTune).setVisible(false);
        navigationView.getMenu().findItem(R.id.mnuFlightLog).setVisible(false);
        navigationView.getMenu().findItem(R.id.mnuGravityCalibration).setVisible(false);
        navigationView.getMenu().findItem(R.id.mnuVgps).setVisible(false);
        navigationView.getMenu().findItem(R.id.mnuHelp).setVisible(false);
        navigationView.getMenu().findItem(R.id.mnuReconnect).setVisible(true);
        // Startup begins at step 0 and the call passes false, because case 0 does the first
        // increment itself.
        startupStep = 0;
        runStartupStep(false);

    }

    /**
     * Every branch except exit ends by closing the drawer. Exceptions are reported instead of
     * thrown, and the selection is always reported as handled.
     */
    NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            try {
                switch (menuItem.getItemId()) {
                    case R.id.mnuExit:
                        finish();
                        break;
                    case R.id.mnuReconnect:
                        // Stops the drone link now and resumes it 500 ms later on a background
                        // thread, without blocking the UI.
                        getApp().getDroneController().getDroneLink().stop();
                        Util.postBackgroundDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getApp().getDroneController().getDroneLink().resume();
                            }
                        }, 500);
                        break;
                    case R.id.mnuAbout:
                        // The about popup gets the same status and telemetry listeners that the
                        // app was given in onCreate.
                        showPopup(new AboutDialog(MainActivity.this, statusListener, telemetryListener));
                        break;

                    case R.id.mnuMain:
                        showFragments(getMainFragments());
                        break;

                    case R.id.mnuController:
                        // Controller, tune, flight log, vGPS and help are allowed only on the
                        // ground, and each shows a message when the drone is flying.
                        if (!getApp().getDroneController().isFlying()) {
                            showFragments(getControllerFragments());
                        } else
                            Util.showMessage(R.string.menu_not_available);
                        break;

                    case R.id.mnuTune:
                        if (!getApp().getDroneController().isFlying()) {
                            showFragments(getTuneFragments());
                        } else
                            Util.showMessage(R.string.menu_not_available);
                        break;

                    case R.id.mnuGravityCalibration:
                        if (getApp().getDroneController().isFlying()) {
                            // Gravity calibration, by contrast, is allowed only in flight, and it
                            // runs only after the user confirms.
                            Util.showConfirm(R.string.gravity_title, R.string.gravity_body, new Runnable() {
                                @Override
                                public void run() {
                                    getApp().getDroneController().calibrateGravity();
                                }
                            }, null);
                        } else {
                            Util.showMessage(R.string.menu_only_inflight);
                        }
                        break;

                    case R.id.mnuExpert:
                        showFragments(getExpertFragments());
                        break;

                    case R.id.mnuFlightLog:
                        if (!getApp().getDroneController().isFlying()) {
                            Intent iFlightLog = new Intent(MainActivity.this, FlightLogActivity.class);
                            // Started with code 44, which onActivityResult has no case for, so its
                            // result changes nothing here.
                            startActivityForResult(iFlightLog, 44);
                        } else {
                            Util.showMessage(R.string.menu_not_available);
                        }
                        break;

                    case R.id.mnuVideo:
                        showFragments(getVideoFragments());
                        break;
                    case R.id.mnuVgps:
                        if (!getApp().getDroneController().isFlying()) {
                            Intent iVgps = new Intent(MainActivity.this, PurchaseVgpsActivity.class);
                            startActivityForResult(iVgps, 777);
                        } else {
                            Util.showMessage(R.string.menu_not_available);
                        }
                        break;
                    case R.id.mnuScreen:
                        // Does nothing while a recording is running. The first time, a notice is
                        // shown, and confirming it turns the notice off for good before capture
                        // starts.
                        if (!getApp().isScreenRecording()) {
                            if (AppPrefs.isShowNotScreenRec()) {
                                Util.showAlert(R.string.mnu_screenrecording_start, R.string.screenrec_noti,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                AppPrefs.setShowNotScreenRec(false);
                                                startScreenCapture();
                                            }
                                        });
                            } else {
                                startScreenCapture();
                            }
                        }
                        break;
                    case R.id.mnuHelp:
                        if (!getApp().getDroneController().isFlying()) {
                            Util.showManual();
                        } else {
                            Util.showMessage(R.string.menu_not_available);
                        }
                        break;
                    default:
                        break;
                }
                drawerLayout.closeDrawer(Gravity.START);
            } catch (Exception err) {
                ErrorReporter.report(err);
            }
            return true;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener stops decoding and indicator updates while the screen is paused.
        // onResume adds it back.
        getApp().getDroneController().removePacketListener(videoFrameListener);
        getApp().stopTelemetry();
        mainViewController.detach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; ++i) {
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                getApp().setRecordAudioGranted(grantResults[i] == PackageManager.PERMISSION_GRANTED);
            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                getApp().setLocationGranted(grantResults[i] == PackageManager.PERMISSION_GRANTED);
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                getApp().setStorageGranted(grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }
        runStartupStep(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag and the visible background are reset here, so after a pause the background
        // covers the view until the first new frame arrives in onVideoData.
        backgroundVisible = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView) findViewById(R.id.viewBackground)).setVisibility(View.VISIBLE);
            }
        });
        // This pairs with removePacketListener in onPause. The listener, telemetry and presenter
        // are attached and detached together with the foreground state.
        getApp().getDroneController().addPacketListener(videoFrameListener);
        getApp().startTelemetry();
        mainViewController.attach();
        checkVgps();
    }

    /**
     * Written both by onResume and by the packet callback, and read by the packet callback to
     * decide whether the first-frame hide still has to be posted.
     */
    private boolean backgroundVisible = true;

    /**
     * Places a square the size of the joystick circle over it. Example: joystick left 1000, centre
     * x 150 and radius 120 give a left margin of 1030, a size of 240 and a pivot of 120, so the
     * overlay turns and scales around the stick centre. The parameters are computed on the calling
     * thread and applied on the UI thread.
     */
    public void updateHeadlessIndicator() {
        final Point center = rightJoystick.getCenter();
        final int radius = rightJoystick.getRadiusCircle();
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headlessIndicator.getLayoutParams();
        params.leftMargin = rightJoystick.getLeft() + center.x - radius;
        params.height = params.width = radius * 2;
        params.topMargin = rightJoystick.getTop() + center.y - radius;
        params.rightMargin = -300;
        params.bottomMargin = -300;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headlessIndicator.setLayoutParams(params);
                headlessIndicator.setPivotX(radius);
                headlessIndicator.setPivotY(radius);
            }
        });
    }

    /**
     * Asks the decoder view to recompute its layout. It does not stop or restart decoding.
     */
    public void resetVideoDecoder() {
        videoDecoderView.updateLayout();
    }

    public void applyScreenInsets() {
        // The inset preference is in dp, with a default of 0, and is converted to pixels for the
        // current display. Example: 16 dp at density 2 gives 32 px.
        int rI = (int) Util.dpToPx(AppPrefs.getInt(AppPrefs.PrefKey.SCREEN_ROUNDED_INSET, 0), this);
        View spacerL = findViewById(R.id.spacer_l1);
        ViewGroup.LayoutParams lpL = spacerL.getLayoutParams();
        // Both side spacers get the same width, so the content is inset evenly on both sides.
        lpL.width = rI;
        spacerL.setLayoutParams(lpL);
        View spacerR = findViewById(R.id.spacer_r1);
        ViewGroup.LayoutParams lpR = spacerR.getLayoutParams();
        lpR.width = rI;
        spacerR.setLayoutParams(lpR);
    }

    public void applyNotchSetting() {
        // Reads the notch preference and passes it to the activity's own setNotchEnabled. It has
        // to be called again after that preference changes.
        setNotchEnabled(AppPrefs.getBooleanOrDefault(AppPrefs.PrefKey.SCREEN_USE_NOTCH));
    }
}
