/*
 * Binds a controller to an Android input device by matching the device name, and routes key and
 * motion events from that device into controller buttons and axes. A static map from device id to
 * controller lets the static onKeyEvent and onMotionEvent find the owner: connect adds the entry
 * and disconnect removes it. isAvailable checks that the device still exists and calls clearDevice
 * if it does not.
 */
package com.aldero.tellofpv.controller;

import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.aldero.tellofpv.control.TelloAction;

import java.util.HashSet;
import java.util.Set;

public class UsbController extends Controller {
    private InputDevice device;
    /**
     * Shared by all instances, mapping a device id to the controller connected to it; events from
     * ids not in it are not consumed.
     */
    private static SparseArray<UsbController> devices = new SparseArray<>();


    public UsbController(String name) {
        super(name);
    }

    @Override
    public ControllerType getType() {
        return ControllerType.USB;
    }

    /**
     * Ids of non-virtual devices that report gamepad, joystick or d-pad sources.
     */
    private static Set<Integer> getConnectedDeviceIds() {
        Set<Integer> connected = new HashSet<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && isGameController(device)) {
                connected.add(id);
            }
        }
        return connected;
    }


    public static boolean isGameController(InputDevice device) {
        int sources = device.getSources();
        // Each source test needs all bits of that source constant, not just one shared bit.
        return !device.isVirtual() &&
                (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
                        ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) ||
                        ((sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD));
    }

    public static boolean onKeyEvent(KeyEvent event) {
        UsbController controller = devices.get(event.getDeviceId());
        if (controller == null) {
            return false;
        }

        // Any action other than ACTION_UP counts as pressed, so ACTION_DOWN, repeats included,
        // keeps the button down.
        controller.setButton(event.getKeyCode(), event.getAction() != KeyEvent.ACTION_UP);
        return true;
    }

    public static boolean onMotionEvent(MotionEvent event) {
        UsbController controller = devices.get(event.getDeviceId());
        if (controller != null) {
            // Events from a connected device are consumed even when they are not moves, but only
            // ACTION_MOVE updates axes.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                controller.applyMotion(event);
            }
            return true;
        }
        return false;
    }

    private void applyMotion(MotionEvent event) {
        // Every motion range of the device is read; a value inside the range's flat zone becomes
        // 0, so with a flat of 0.05 a reading of -0.03 is sent as 0 and 0.06 passes unchanged.
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            float value = event.getAxisValue(range.getAxis());
            if (Math.abs(value) <= range.getFlat()) {
                value = 0;
            }

            setAxis(range.getAxis(), value);
        }

    }

    @Override
    public FlightMode mapAction(TelloAction action) {
        // Unlisted actions keep key id 0; RTH and SET_NEW_HOME share button X and are told apart
        // by long press.
        int keyId = 0;

        boolean longPress = false;

        switch (action) {
            case RTH:
                keyId = KeyEvent.KEYCODE_BUTTON_X;
                break;
            case SET_NEW_HOME:
                keyId = KeyEvent.KEYCODE_BUTTON_X;
                longPress = true;
                break;
            case PANIC:
                keyId = KeyEvent.KEYCODE_BUTTON_L2;
                break;
            case TOGGLE_SPEEDMODE:
                keyId = KeyEvent.KEYCODE_BUTTON_L1;
                break;
            case SHUTTER:
                keyId = KeyEvent.KEYCODE_BUTTON_A;
                break;
            case TOGGLE_CAM_MODE:
                keyId = KeyEvent.KEYCODE_BUTTON_Y;
                break;
            case TAKEOFF_LAND:
                keyId = KeyEvent.KEYCODE_BUTTON_START;
                break;
            case THROW_TAKEOFF_HAND_LAND:
                keyId = KeyEvent.KEYCODE_BUTTON_SELECT;
                break;
            case INC_EXPOSURE:
                keyId = KeyEvent.KEYCODE_BUTTON_R1;
                break;
            case DEC_EXPOSURE:
                keyId = KeyEvent.KEYCODE_BUTTON_R2;
                break;
        }
        return new FlightMode(keyId, action, longPress);
    }

    @Override
    public boolean isAvailable() {
        // The device counts as available only while Android still returns a device for its id.
        boolean isAvailable = this.device != null &&
                InputDevice.getDevice(device.getId()) != null;

        if (!isAvailable) {
            clearDevice();
        }
        return isAvailable;
    }

    @Override
    public void connect() {
        // Takes the first connected game controller whose name equals this controller's name; if
        // none matches, the state is left unchanged.
        for (int deviceId : getConnectedDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device != null && getName().equals(device.getName())) {
                this.device = device;
                devices.put(deviceId, this);
                setState(ConnectionState.CONNECTED);
                break;
            }
        }
    }

    @Override
    public void disconnect() {
        // The device-id entry is removed while the device is still known; the state becomes
        // DISCONNECTED even when no device was bound.
        if (device != null) {
            devices.remove(device.getId());
            clearDevice();
        }
        device = null;
        setState(ConnectionState.DISCONNECTED);
    }
}
