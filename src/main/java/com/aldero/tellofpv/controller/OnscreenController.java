/*
 * Turns two on-screen joysticks and touch buttons into controller axis and button events, so touch
 * input goes through the same mapping and muxing as a hardware controller. Stick moves set the X/Y
 * and Z/RZ axes, mark the controller active and show the sticks. refresh hides them once the
 * auto-hide deadline has passed. setStickValues draws values back onto the sticks through
 * pickAxis, which compares axis ids against the indices given to setAxisIndices.
 */
package com.aldero.tellofpv.controller;

import android.view.MotionEvent;
import android.view.View;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.views.JoystickView;

import java.util.Objects;

public class OnscreenController extends Controller {
    private JoystickView leftStick;
    private JoystickView rightStick;
    private float leftX = 0;
    private float leftY = 0;
    private float rightX = 0;
    private float rightY = 0;
    /**
     * Axis ids bound to each stick direction, supplied through setAxisIndices.
     */
    private int leftXAxis;
    private int leftYAxis;
    private int rightXAxis;
    private int rightYAxis;
    /**
     * Time in epoch milliseconds after which refresh hides the sticks when auto-hide is on; at
     * zero they hide on the first refresh unless markActive has run.
     */
    private long hideDeadline = 0;
    /**
     * When false the sticks are never drawn.
     */
    private boolean visible = true;
    private boolean autoHide;

    public OnscreenController(JoystickView leftStick, JoystickView rightStick,
                              boolean visible, boolean autoHide) {
        super("Onscreen");
        this.leftStick = leftStick;
        this.rightStick = rightStick;
        setSizeFactor(AppPrefs.getJoystickSize());

        // The left stick feeds AXIS_X and AXIS_Y and the right stick AXIS_Z and AXIS_RZ, with the
        // values passed on unchanged.
        leftStick.setListener(new JoystickView.Listener() {
            @Override
            public void onMove(JoystickView joystickView, float x, float y) {
                leftX = x;
                leftY = y;
                OnscreenController.this.setAxis(MotionEvent.AXIS_X, leftX);
                OnscreenController.this.setAxis(MotionEvent.AXIS_Y, leftY);
                markActive();
                showJoysticks();
            }

            @Override
            public void onRelease(JoystickView joystickView) {
                // Release zeroes both axes and resets the hide deadline but does not redraw the
                // sticks.
                leftX = 0;
                leftY = 0;
                OnscreenController.this.setAxis(MotionEvent.AXIS_X, leftX);
                OnscreenController.this.setAxis(MotionEvent.AXIS_Y, leftY);
                markActive();
            }
        });

        rightStick.setListener(new JoystickView.Listener() {
            @Override
            public void onMove(JoystickView joystickView, float x, float y) {
                rightX = x;
                rightY = y;
                OnscreenController.this.setAxis(MotionEvent.AXIS_Z, rightX);
                OnscreenController.this.setAxis(MotionEvent.AXIS_RZ, rightY);
                markActive();
                showJoysticks();
            }

            @Override
            public void onRelease(JoystickView joystickView) {
                rightX = 0;
                rightY = 0;
                OnscreenController.this.setAxis(MotionEvent.AXIS_Z, rightX);
                OnscreenController.this.setAxis(MotionEvent.AXIS_RZ, rightY);
                markActive();
            }
        });

        this.autoHide = autoHide;
        this.visible = visible;

        // Runs after visible is set, because showJoysticks draws according to it.
        showJoysticks();
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void connect() {
        if (getState() != ConnectionState.CONNECTED) {
            setState(ConnectionState.CONNECTED);
        }
    }

    @Override
    public void disconnect() {
        if (getState() != ConnectionState.DISCONNECTED) {
            setState(ConnectionState.DISCONNECTED);
        }
    }

    @Override
    public ControllerType getType() {
        return ControllerType.ONSCREEN;
    }


    /**
     * The first bound index equal to axisId picks the returned argument, checked as leftX, leftY,
     * rightY, rightX; the two Y arguments come back negated, and an id matching no index gives 0.
     */
    private float pickAxis(int axisId, float leftX, float leftY, float rightX, float rightY) {
        if (axisId == leftXAxis) {
            return leftX;
        }
        if (axisId == leftYAxis) {
            return -leftY;
        }
        if (axisId == rightYAxis) {
            return -rightY;
        }
        if (axisId == rightXAxis) {
            return rightX;
        }
        return 0;
    }

    private void showJoysticks() {
        leftStick.setDraw(visible);
        rightStick.setDraw(visible);
    }

    private void hideJoysticks() {
        leftStick.setDraw(false);
        rightStick.setDraw(false);
    }

    @Override
    public FlightMode mapAction(TelloAction action) {
        // Actions left at this initial id are the two POI actions, told apart only by long press;
        // several other ids also carry a short and a long action, and unlisted actions get -1.
        int buttonId = 2116;
        boolean longPress = false;

        switch (action) {
            case RTH:
                buttonId = 2100;
                break;
            case PANIC:
                buttonId = 2102;
                break;
            case TOGGLE_SPEEDMODE:
                buttonId = 2106;
                break;
            case FLIP_FWD:
                buttonId = 2110;
                break;
            case FLIP_BACK:
                buttonId = 2111;
                break;
            case FLIP_R:
                buttonId = 2114;
                break;
            case FLIP_L:
                buttonId = 2113;
                break;
            case SHUTTER:
                buttonId = 2103;
                break;
            case TOGGLE_CAM_MODE:
                buttonId = 2104;
                break;
            case TOGGLE_CAM_CONTINUOUS:
                buttonId = 2104;
                longPress = true;
                break;
            case SELF_TIMER:
                buttonId = 2103;
                longPress = true;
                break;
            case SET_NEW_HOME:
                buttonId = 2100;
                longPress = true;
                break;
            case THROW_TAKEOFF_HAND_LAND:
                buttonId = 2105;
                longPress = true;
                break;
            case TAKEOFF_LAND:
                buttonId = 2105;
                break;
            case FLIP_BL:
                buttonId = 2121;
                break;
            case FLIP_BR:
                buttonId = 2124;
                break;
            case FLIP_FL:
                buttonId = 2120;
                break;
            case FLIP_FR:
                buttonId = 2123;
                break;

            case AP_PANO_360:
                buttonId = 2115;
                break;

            case AP_SET_POI_DIALOG:
                longPress = true;
                break;
            case AP_SET_POI:
                break;
            default:
                buttonId = -1;
                break;
        }


       return new FlightMode(buttonId, action, longPress);
    }

    /**
     * Hides the sticks once the auto-hide deadline has passed, otherwise shows them.
     */
    public void refresh() {
        if (autoHide && hideDeadline < System.currentTimeMillis()) {
            hideJoysticks();
        } else {
            showJoysticks();
        }
    }

    /**
     * Positions the on-screen sticks from the given stick values.
     */
    public void setStickValues(float yaw, float pitch, float roll, float throttle) {
        // Each on-screen axis is looked up through pickAxis, so the drawn sticks follow the axis
        // bindings rather than a fixed layout.
        float leftXValue = pickAxis(MotionEvent.AXIS_X, yaw, pitch, roll, throttle);
        float leftYValue = pickAxis(MotionEvent.AXIS_Y, yaw, pitch, roll, throttle);
        float rightXValue = pickAxis(MotionEvent.AXIS_Z, yaw, pitch, roll, throttle);
        float rightYValue = pickAxis(MotionEvent.AXIS_RZ, yaw, pitch, roll, throttle);
        leftStick.setPosition(leftXValue, leftYValue);
        this.rightStick.setPosition(rightXValue, rightYValue);
    }


    public void setAxisIndices(int leftX, int leftY, int rightX, int rightY) {
        leftXAxis = leftX;
        leftYAxis = leftY;
        rightXAxis = rightX;
        rightYAxis = rightY;
    }

    /**
     * Only down and up events reach setButton, as pressed or released; the listener consumes every
     * touch event on the view.
     */
    public void bindButton(View view, int buttonId) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    OnscreenController.this.setButton(buttonId, motionEvent.getAction() == MotionEvent.ACTION_DOWN);
                }
                return true;
            }
        });
    }

    public void markActive() {
        // Pushes the auto-hide deadline 5000 ms past now.
        hideDeadline = System.currentTimeMillis() + 5000;
    }

    public void setAutoHide(boolean doAutoHide) {
        autoHide = doAutoHide;
    }


    /**
     * Equality needs the same runtime class and then defers to Controller.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Builds on Controller's hash and adds a fixed string.
        return Objects.hash(super.hashCode(), "MyHashy");
    }

    public void setSizeFactor(int factor) {
        // Both sticks always get the same size factor.
        leftStick.setSizeFactor(factor);
        rightStick.setSizeFactor(factor);
    }
}
