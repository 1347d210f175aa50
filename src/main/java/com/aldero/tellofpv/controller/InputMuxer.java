/*
 * Merges input from the on-screen controller, a master controller, a student controller and an
 * autopilot into the one stick state the drone flies by. Controller listeners turn axis and button
 * events into per-controller StickState entries through applyAxis and performRateAction.
 * applyControls copies a controller's sticks into neutralControls only when isActiveWithinTimeout
 * grants that controller control. getDroneControls then picks the autopilot's sticks or
 * neutralControls and adds head control, headless rotation and the altitude limit used when not
 * connected. runWatchdog polls the hardware controllers, connecting or disconnecting them, and
 * keeps the on-screen sticks shown while no hardware controller is connected.
 */
package com.aldero.tellofpv.controller;

import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.BasePresenter;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.Watchdog;
import com.aldero.tellofpv.autopilot.Autopilot;
import com.aldero.tellofpv.autopilot.Pano360Autopilot;
import com.aldero.tellofpv.autopilot.PoiCircleAutopilot;
import com.aldero.tellofpv.autopilot.PoiLockAction;
import com.aldero.tellofpv.autopilot.PoiSetAction;
import com.aldero.tellofpv.autopilot.ReturnHomeAction;
import com.aldero.tellofpv.autopilot.ReturnPathAction;
import com.aldero.tellofpv.autopilot.Video360Autopilot;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.control.TelloState;
import com.aldero.tellofpv.gps.GpsState;
import com.aldero.tellofpv.input.ControllerManager;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

import java.util.HashMap;
import java.util.Map;

public class InputMuxer implements Watchdog.WatchdogTask {
    private OnscreenController onscreenController;
    private Controller masterController;
    private Controller studentController;
    /**
     * True while headless rotation applies; cleared by FLYING and CONNECTION state events, by
     * turning head control on, and by starting an autopilot that is not ready.
     */
    boolean headlessActive = false;
    private Autopilot autopilot;
    private DroneController drone;
    /**
     * Fixed heading for static headless mode, captured from the drone's yaw or the home-to-drone
     * bearing when headless is switched on.
     */
    private double headlessHeading = 0.0;
    private int controllerTimeoutMs = 1000;     // how long to let a controller keep control
    /**
     * Sticks of whichever controller holds control; the drone flies by these when no autopilot is
     * engaged, and they are also handed to each autopilot as its input.
     */
    private StickState neutralControls = new StickState(this);
    private boolean headlessRequested = false;
    private float bearing;
    /**
     * Reference bearing for head control; zero means none is captured yet, so the next accepted
     * GPS fix becomes the reference.
     */
    private float neutralBearing = 0.0f;
    /**
     * Despite the name, a deadline: now plus controllerTimeoutMs, until which the active
     * controller keeps control against lower-priority controllers.
     */
    private long lastActiveTime = 0;
    private Controller activeController;
    /**
     * One StickState per controller, created on first use by stateFor.
     */
    private Map<Controller, StickState> controllerStates = new HashMap<>();
    private boolean active = false;
    /**
     * When true, the headless heading is recomputed from home to the drone on each call instead of
     * staying fixed.
     */
    private boolean dynamicHeadless = false;
    private boolean speedMode = false;
    private boolean panic = false;

    /**
     * Feeds head control: a fix with quality below 1 updates the bearing and, if no reference
     * exists yet, the reference too; any other fix sets the bearing back to the reference, so the
     * turn angle becomes zero.
     */
    private GpsState.Listener gpsListener = new GpsState.Listener() {
        @Override
        public void onGps(GpsState gpsState, float bearingDeg, float speedMps, float quality) {
            if (quality < 1) {
                bearing = bearingDeg;
                if (neutralBearing == 0) {
                    neutralBearing = bearing;
                }
            }
            else {
                bearing = neutralBearing;
            }
        }
    };

    /**
     * True while head control steers yaw from the GPS bearing.
     */
    private boolean turnActive = false;

    /**
     * Shared by every controller; it shows connect and disconnect messages for hardware
     * controllers only and forwards axis and button events to the muxer.
     */
    private Controller.Listener controllerListener = new Controller.Listener() {
        @Override
        public void onState(Controller controller, Controller.ConnectionState oldState, Controller.ConnectionState newState) {
            if (controller.getType() == Controller.ControllerType.ONSCREEN) {
                return;
            }
            String message = null;
            switch(newState) {
                case DISCONNECTED:
                    // A disconnect is announced only when it ends a CONNECTED state, so a move
                    // into DISCONNECTED from any other state shows nothing.
                    if (oldState == Controller.ConnectionState.CONNECTED) {
                        message = "Controller " + controller.getName() + " disconnected";
                    }
                    break;
                case CONNECTED:
                    message = "Controller " + controller.getName() + " connected";
                    break;
            }
            if (message != null) {
                Util.showMessage(message);
            }
        }

        @Override
        public void onAxis(Controller controller, int axisId, float val) {
            InputMuxer.this.onAxisChanged(controller, axisId, val);
        }

        @Override
        public void onButton(Controller controller, int buttonId, Controller.Button button) {
            InputMuxer.this.onButtonChanged(controller, buttonId, button);
        }

    };


    public InputMuxer() {
        Log.i("InputMuxer", "InputMuxer: constructor");
    }


    private void onAxisChanged(Controller controller, int axisId, float val) {
        // Events on axes with no binding are dropped here.
        AxisSensitivity axis = ControllerManager.findAxis(controller, axisId);
        if (axis == null) {
            return;
        }

        if (axis != null) {
            float newVal = val;
            // Vertical and throttle axes are negated, so a raw -0.8 is applied as 0.8; button
            // actions likewise push +1 for throttle up and pitch forward.
            if (axis.isVerticalOrThrottle()) {
                newVal = -newVal;
            }
            applyAxis(controller, axis, newVal);
        }
    }

    /**
     * Performs the actions mapped to the button. Rate-control actions follow the button while it
     * is held; the others fire on a short press (release) or on a long press.
     */
    private void onButtonChanged(Controller controller, int buttonId, Controller.Button button) {
        // A long event is a press still held past the long-press point; every mode bound to this
        // button id is tried, so one button can carry a short and a long action.
        boolean longEvent = button.isPressed() && button.isLongPress();
        for (FlightMode mode : controller.getMapping()) {
            if (mode.getValue() != buttonId) {
                continue;
            }
            TelloAction action = mode.getMode();
            // Rate actions follow press and release directly but skip the long event, so holding a
            // rate button does not apply it again.
            if (action.isRateControl()) {
                if (!longEvent) {
                    performRateAction(controller, action, button.isPressed());
                }
            } else if (mode.isLongPress() ? longEvent : button.isShortPress() && !button.isPressed()) {
                performAction(action);
            }
        }
    }

    /**
     * Applies a held-button action to this controller's own sticks, then tries to pass them on to
     * the drone.
     */
    private void performRateAction(Controller controller, TelloAction action, boolean pressed) {
        StickState state = stateFor(controller);
        switch (action) {
            case PANIC:
                // Each press toggles panic: all sticks read zero, so the drone hovers.
                if (pressed) {
                    panic = !panic;
                    // Panic is pushed to every stick state before the autopilot is stopped and the
                    // sticks are re-applied, so the zeroed sticks take effect at once.
                    applyModes();
                    if (panic) {
                        stopAutopilot(R.string.ap_user_input);
                    }
                    applyControls(controller, state);
                }
                // Panic returns early, so its button never marks the sticks as held.
                return;
            case RATE_LIMIT:
                state.setSlow(pressed);
                break;
            case RATE_BOOST:
                state.setBoosted(pressed);
                break;
            case YAW_LEFT:
                // Direction buttons go through the axis' curve like a real stick; releasing sends
                // 0, which centers that axis again.
                pushAxis(controller, AxisSensitivity.Axis.YAW, pressed ? -1 : 0);
                break;
            case YAW_RIGHT:
                pushAxis(controller, AxisSensitivity.Axis.YAW, pressed ? 1 : 0);
                break;
            case THROTTLE_UP:
                pushAxis(controller, AxisSensitivity.Axis.THROTTLE, pressed ? 1 : 0);
                break;
            case THROTTLE_DOWN:
                pushAxis(controller, AxisSensitivity.Axis.THROTTLE, pressed ? -1 : 0);
                break;
            case ROLL_LEFT:
                pushAxis(controller, AxisSensitivity.Axis.ROLL, pressed ? -1 : 0);
                break;
            case ROLL_RIGHT:
                pushAxis(controller, AxisSensitivity.Axis.ROLL, pressed ? 1 : 0);
                break;
            case PITCH_FWD:
                pushAxis(controller, AxisSensitivity.Axis.PITCH, pressed ? 1 : 0);
                break;
            case PITCH_BACK:
                pushAxis(controller, AxisSensitivity.Axis.PITCH, pressed ? -1 : 0);
                break;
        }
        // While held, these sticks keep control: a lower-priority controller cannot take over even
        // after the timeout.
        state.setHeld(pressed);
        applyControls(controller, state);
    }

    private void pushAxis(Controller controller, AxisSensitivity.Axis which, float val) {
        // Does nothing when the controller has no binding for that axis.
        AxisSensitivity axis = ControllerManager.findAxis(controller, which);
        if (axis != null) {
            applyAxis(controller, axis, val);
        }
    }

    /**
     * Autopilot actions go through setAutopilot, which ignores them unless the drone is flying;
     * actions not handled here go straight to the drone.
     */
    private void performAction(TelloAction action) {
        switch (action) {
            case TOGGLE_SPEEDMODE:
                speedMode = !speedMode;
                applyModes();
                break;
            case TOGGLE_HEADLESS:
                setHeadless(!headlessActive);
                break;
            case TOGGLE_HEADCONTROL:
                setHeadControl(!turnActive);
                break;
            case TOGGLE_SCREEN_REC:
                TelloApp.getInstance().toggleScreenRecording();
                break;
            case RTH:
                setAutopilot(new ReturnHomeAction());
                break;
            case AP_SET_POI:
                // The point of interest is where the drone is now.
                drone.setPoi(PositionTracker.DRONE);
                break;
            case AP_SET_POI_DIALOG:
                setAutopilot(new PoiSetAction());
                break;
            case AP_PANO_360:
                // As in the AP menu: video mode records a spin, otherwise a panorama is taken.
                setAutopilot(drone.isVideoMode() ? new Video360Autopilot() : new Pano360Autopilot());
                break;
            case AP_POI_CIRCLE:
                setAutopilot(new PoiCircleAutopilot());
                break;
            case AP_POI_LOCK:
                setAutopilot(new PoiLockAction());
                break;
            case AP_DRONIE:
                setAutopilot(new ReturnPathAction(false));
                break;
            case AP_BOOMERANG:
                setAutopilot(new ReturnPathAction(true));
                break;
            default:
                drone.performAction(action);
                break;
        }
    }

    /**
     * The value goes through the axis' curve (the sport curve in speed mode) into the
     * controller's sticks, and on to the drone while this controller has control.
     */
    private void applyAxis(Controller controller, AxisSensitivity axis, float val) {
        StickState state = stateFor(controller);
        // Both the raw value and the curved value are stored in the controller's state.
        state.setAxis(axis.getAxis(), val, axis.applyCurve(val, speedMode));
        applyControls(controller, state);
    }

    /**
     * Only a controller granted control by isActiveWithinTimeout reaches neutralControls;
     * otherwise its sticks stay in its own state.
     */
    private void applyControls(Controller controller, StickState state) {
        if (!isActiveWithinTimeout(controller)) {
            return;
        }
        if (!controller.equals(activeController)) {
            // Taking over starts the new controller's timeout.
            activeController = controller;
            lastActiveTime = System.currentTimeMillis() + controllerTimeoutMs;
        }
        // The held flag is carried over too, since isActiveWithinTimeout reads it when another
        // controller asks to take over.
        neutralControls.copyFrom(state);
        neutralControls.setHeld(state.isHeld());
    }

    /**
     * Speed mode and panic hold for the drone's sticks and every controller's sticks alike.
     */
    private void applyModes() {
        neutralControls.setSwitchOn(speedMode);
        neutralControls.setDisabled(panic);
        for (StickState state : controllerStates.values()) {
            state.setSwitchOn(speedMode);
            state.setDisabled(panic);
        }
    }

    private void setOnscreenController(OnscreenController controller) {
        // The old controller is detached from the shared listener first, so it no longer feeds
        // events in.
        if (onscreenController != null) {
            onscreenController.removeListener(controllerListener);
            onscreenController = null;
        }
        if (controller != null) {
            onscreenController = controller;
            onscreenController.setRole(Controller.ControllerRole.ONSCREEN);
            onscreenController.addListener(controllerListener);

            // The on-screen sticks learn which axis index feeds each of the four directions;
            // getIndex is called on each lookup result, so all four axes need a binding.
            AxisSensitivity axisLeftX = ControllerManager.findAxis(onscreenController, AxisSensitivity.Axis.YAW);
            AxisSensitivity axisLeftY = ControllerManager.findAxis(onscreenController, AxisSensitivity.Axis.THROTTLE);
            AxisSensitivity axisRightX = ControllerManager.findAxis(onscreenController, AxisSensitivity.Axis.ROLL);
            AxisSensitivity axisRightY = ControllerManager.findAxis(onscreenController, AxisSensitivity.Axis.PITCH);

            onscreenController.setAxisIndices(axisLeftX.getIndex(), axisLeftY.getIndex(), axisRightX.getIndex(), axisRightY.getIndex());
        }
    }

    private StickState stateFor(Controller controller) {
        // A new state gets the current speed mode and panic flags through applyModes; a null
        // controller yields null.
        StickState state = controllerStates.get(controller);
        if (state == null && controller != null) {
            state = new StickState(controller);
            controllerStates.put(controller, state);
            applyModes();
        }
        return state;
    }


    /**
     * With applyModifiers false, headless rotation is skipped, but head control still applies.
     * Example: reference 350 and bearing 40 give -310, wrapped to 50, above the 35-degree
     * threshold; yawControl is 50/35, about 1.43, so yaw gains about 0.143 when the tweaked state
     * reports active and about 0.286 otherwise. Bearing 20 gives 30, under the threshold, so yaw
     * is unchanged.
     */
    public StickState getDroneControls(boolean applyModifiers) {
        StickState sticks = hasAutopilot() ? autopilot.getSticks() : neutralControls;

        // Turning head control or headless on switches the other off, so only one of these
        // branches acts.
        if (turnActive && neutralBearing != 0.0f) {
            float turnAngle = bearing - neutralBearing;
            if (turnAngle < -180.0f) {
                turnAngle += 360.0f;
            }
            else if (turnAngle > 180.0f) {
                turnAngle -= 360.0f;
            }
            Log.d("InputMuxer", String.format("getDroneControls: neutral %.0f bearing %.0f turn %.0f",
                    neutralBearing, bearing, turnAngle));

            final float angle = 35.0f;
            final float fastModeFactor = 0.1f;
            if (Math.abs(turnAngle) > angle) {
                // A separate StickState is tweaked, so the autopilot's sticks or neutralControls
                // keep their yaw.
                StickState tweakState = new StickState(sticks);
                tweakState.copyFrom(sticks);
                tweakState.setHeld(sticks.isActive());

                float yawControl = turnAngle / angle;
                float tweak = yawControl * (tweakState.isActive() ? fastModeFactor : 2*fastModeFactor);
                float newYaw = tweakState.getYaw() + tweak;

                tweakState.setYaw(newYaw);
                sticks = tweakState;
            }
        }
        else if (applyModifiers && headlessActive) {
            // The drone's yaw is extrapolated 100 ms ahead, and the sticks are rotated by the
            // headless heading minus that yaw.
            double droneYaw = drone.getExtrapolatedYaw(System.currentTimeMillis() + 100);
            sticks = sticks.rotate((float) (getHeadlessHeading() - droneYaw));
        }

        // When Util.isConnected is false, climbing is cut at altitude 2 or above and a message is
        // shown.
        if (!Util.isConnected() && drone.getAltitude() >= 2 && sticks.getThrottle() > 0) {
            Util.showMessage(R.string.app_demo_toast_alt);
            sticks.setThrottle(0);
        }
        return sticks;
    }


    public boolean isHeadless() {
        return headlessActive;
    }

    public double getHeadlessHeading() {
        // In dynamic mode the heading follows the drone's bearing from home on every call.
        return dynamicHeadless ? PositionTracker.HOME.bearingTo(PositionTracker.DRONE) :
                headlessHeading;
    }

    public boolean hasAutopilot() {
        // An autopilot that is set but not engaged counts as none, so getDroneControls falls back
        // to neutralControls.
        return autopilot != null && autopilot.isEngaged();
    }

    public Autopilot getActiveAutopilot() {
        return hasAutopilot() ? autopilot : null;
    }

    public StickState getActiveControls() {
        // Null before any controller has taken control.
        return stateFor(activeController);
    }

    /**
     * Ignored when null or when the drone is not flying. A not-ready autopilot switches headless
     * off; head control and any running autopilot are stopped before the new one starts with
     * neutralControls as its input.
     */
    public void setAutopilot(Autopilot _autopilot) {
        if (_autopilot == null || !drone.isFlying()) {
            return;
        }

        if (!_autopilot.isReady()) {
            headlessActive = false;
        }
        setHeadControl(false);
        stopAutopilot(0);
        autopilot = _autopilot;
        autopilot.setInput(neutralControls);
        autopilot.start();
    }

    /**
     * Returns what the autopilot's stop reported; the field is cleared either way.
     */
    public boolean stopAutopilot(int reason) {
        boolean stopped = false;
        if (autopilot != null) {
            // stop() also ends a start delay still counting down
            stopped = autopilot.stop(reason);
            autopilot = null;
        }
        return stopped;
    }
    public void setDrone(DroneController _drone) {
        drone = _drone;
        // Of the listener callbacks, only state events matter: a FLYING or CONNECTION event drops
        // headless, head control and the autopilot.
        drone.addListener(new DroneController.Listener() {
            @Override
            public void onAttitudeChanged(DroneController drone) {
            }

            @Override
            public void onFlightDataUpdated(DroneController drone) {
            }

            @Override
            public void onPositionChanged(DroneController drone) {
            }

            @Override
            public void onStateChanged(DroneController drone, TelloState.StateEvent event) {
                if (event != TelloState.StateEvent.FLYMODE &&
                        event != TelloState.StateEvent.FLYING &&
                        event != TelloState.StateEvent.CONNECTION) {
                    return;
                }
                switch (event) {
                    case FLYING:
                    case CONNECTION:
                        headlessActive = false;
                        turnActive = false;
                        stopAutopilot(0);
                        break;
                    case FLYMODE:
                        // When the drone starts landing, a drone that is not busy is kept flying
                        // if auto-cancel is on; otherwise the autopilot is stopped with the
                        // landing reason.
                        if (drone.isLanding()) {
                            if (!drone.isBusy() && AppPrefs.isAutocancelLanding()) {
                                drone.cancelLanding();
                                BasePresenter.showMessage(R.string.cancel_land, 3);
                            }
                            else {
                                stopAutopilot(R.string.noti_landing);
                            }
                        }
                        break;
                }
            }
        });
    }
    @Override
    public long getWatchdogDelay() {
        return 3000;
    }

    public void setHeadlessRequested(boolean headlessRequested) {
        this.headlessRequested = headlessRequested;
    }

    /**
     * Switching off only clears the flag. In dynamic mode, activation needs a home away from the
     * origin and more than 1 unit between home and drone; otherwise a message is shown and
     * headlessActive is left as it was.
     */
    public void setHeadless(boolean doActivate) {
        if (!doActivate) {
            headlessActive = false;
            return;
        }
        dynamicHeadless = AppPrefs.isHeadlessDynamic();
        if (dynamicHeadless) {
            if (!PositionTracker.HOME.isAtOrigin() &&
                    PositionTracker.DRONE.distanceTo(PositionTracker.HOME) > 1) {
                headlessHeading = PositionTracker.HOME.bearingTo(PositionTracker.DRONE);
                headlessActive = true;
            }
            else {
                Util.showMessage("Minimum distance for dynamic headless is 1m");
            }
        }
        else {
            headlessActive = true;
            headlessHeading = drone.getYaw();
        }
        // Turning headless on ends head control and stops an autopilot that is not ready.
        if (headlessActive) {
            setHeadControl(false);
            if (hasAutopilot()) {
                if (!getActiveAutopilot().isReady()) {
                    stopAutopilot(R.string.ap_user_input);
                }
            }
        }
    }

    /**
     * Turning on clears headless, stops the autopilot and starts listening to GPS; the reference
     * bearing is reset to zero after a short delay, so a later accepted fix becomes the reference.
     * Turning off stops listening and clears the reference. A call with the current value only
     * sets the flag.
     */
    private void setHeadControl(boolean doActivate) {
        if (doActivate && !turnActive) {
            setHeadless(false);
            stopAutopilot(0);
            Util.showMessage(R.string.headcontrol_on);
            TelloApp.getInstance().getGpsState().addListener(gpsListener);
            Util.postBackgroundDelayed(new Runnable() {
                @Override
                public void run() {
                    neutralBearing = 0;
                }
            }, 300);
        }
        else if (turnActive && !doActivate) {
            Util.showMessage(R.string.headcontrol_off);
            TelloApp.getInstance().getGpsState().removeListener(gpsListener);
            neutralBearing = 0;
        }
        turnActive = doActivate;
    }


    /**
     * Master and student are set up the same way: the old controller is detached, then the role,
     * the shared listener and the default mapping are applied to the new one.
     */
    public void setStudentController(Controller controller) {
        if (studentController != null) {
            studentController.removeListener(controllerListener);
            studentController = null;
        }
        if (controller != null) {
            studentController = controller;
            studentController.setRole(Controller.ControllerRole.STUDENT);
            controller.addListener(controllerListener);
            controller.setMapping(ControllerManager.defaultMapping(controller));
        }
    }

    public void setMasterController(Controller controller) {
        if (masterController != null) {
            masterController.removeListener(controllerListener);
            masterController = null;
        }
        if (controller != null) {
            masterController = controller;
            masterController.setRole(Controller.ControllerRole.MASTER);
            controller.addListener(controllerListener);
            controller.setMapping(ControllerManager.defaultMapping(controller));
        }
    }

    /**
     * With no active controller, any controller gets control. The active controller or one with a
     * higher priority ordinal gets control and pushes the deadline out; applyControls then makes
     * it active. Example: with a 1000 ms timeout, a lower-priority controller moving 500 ms after
     * the active one's last input is refused; after the deadline it gets control only if the
     * active sticks are centered and not held.
     */
    private boolean isActiveWithinTimeout(Controller controller) {
        boolean doControl = true;

        if (activeController != null) {
            if (controller.equals(activeController) ||
                    (controller.getPriority().ordinal() > activeController.getPriority().ordinal())) {

                // if it's our active controller, or a higher-priority one,
                // start/reset the timeout
                lastActiveTime = System.currentTimeMillis() + controllerTimeoutMs;
            }
            else {
                // lower-priority controller only takes over once the timeout has passed
                // and the active controller's sticks are released
                doControl = false;
                if (System.currentTimeMillis() > lastActiveTime) {
                    StickState activeState = stateFor(activeController);
                    doControl = activeState.isCentered() && !activeState.isHeld();
                }
            }
        }
        return doControl;
    }

    @Override
    public void runWatchdog() {
        boolean wasConnected = false;

        // Checked on every run, so a master controller that appears later is picked up.
        if (masterController == null) {
            // A game controller plugged in after start becomes the master controller.
            setMasterController(ControllerManager.findMasterController());
        }
        // On-screen controllers need no polling.
        if (masterController != null && masterController.getType() != Controller.ControllerType.ONSCREEN) {
            wasConnected = pollController(masterController);
        }
        if (studentController != null && studentController.getType() != Controller.ControllerType.ONSCREEN) {
            wasConnected |= pollController(studentController);
        }

        // While no hardware controller is connected, markActive pushes the hide deadline forward
        // on each run, so auto-hide never hides the on-screen sticks.
        if (onscreenController != null) {
            if (!wasConnected) {
                onscreenController.markActive();
            }
            onscreenController.refresh();
        }
    }

    /**
     * Returns true only for a connected controller whose device is still available; an unavailable
     * one is disconnected and a disconnected one gets a connect attempt, which counts as connected
     * no earlier than the next run.
     */
    private boolean pollController(Controller controller) {
        switch (controller.getState()) {
            case CONNECTED:
                if (controller.isAvailable()) {
                    return true;
                }
                controller.disconnect();
                break;
            case DISCONNECTED:
                controller.connect();
                break;
        }
        return false;
    }


    public void init() {
        setOnscreenController(TelloApp.getInstance().getOnscreenController());
        ControllerManager.loadBindings();
        setMasterController(ControllerManager.findMasterController());
        setStudentController(ControllerManager.findStudentController());
    }


    /**
     * True when at least one of master and student is a hardware controller that is available.
     */
    public boolean hasActiveController() {
        if ((masterController == null || !masterController.isAvailable() ||
                 masterController.getType() == Controller.ControllerType.ONSCREEN) &&
            (studentController == null || !studentController.isAvailable() ||
                 studentController.getType() == Controller.ControllerType.ONSCREEN)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the lower level of master and student, or 101 when neither is set.
     */
    public int getBatteryLevel() {
        int level = 101;
        if (masterController != null) {
            level = masterController.getLevel();
        }
        if (studentController != null) {
            level = Math.min(studentController.getLevel(), level);
        }
        return level;
    }

    /**
     * isActiveWithinTimeout may push the control deadline out as a side effect when the student
     * holds control.
     */
    public boolean isStudentActive() {
        return studentController != null && isActiveWithinTimeout(studentController) &&
                studentController.isAvailable();
    }

    /**
     * Only the hardware roles are disconnected; the on-screen controller is left as it is.
     */
    public void releaseControllers() {
        if (masterController != null) {
            masterController.disconnect();
        }
        if (studentController != null) {
            studentController.disconnect();
        }
    }
}
