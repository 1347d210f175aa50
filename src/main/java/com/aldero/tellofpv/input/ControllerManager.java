/*
 * Static registry of controllers and their bindings, guarded by the class lock: every public
 * method except defaultMapping is synchronized. Controllers are matched by equals, which compares
 * type and name, so a freshly built UsbController finds the registered one of the same name. Each
 * controller's four axes are built lazily on first lookup from defaults overridden by AppPrefs and
 * cached; saveBindings writes back only the axes changed since, and loadBindings drops the cache
 * so the next lookup rereads the stored values.
 */
package com.aldero.tellofpv.input;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.controller.AxisSensitivity;
import com.aldero.tellofpv.controller.Controller;
import com.aldero.tellofpv.controller.FlightMode;
import com.aldero.tellofpv.controller.UsbController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows the controllers of the app and their bindings: the axis sensitivities and the button
 * mapping, saved per controller id under "controller:<id>." keys. A connected USB game controller becomes
 * the master controller, a second one the student controller.
 */
public class ControllerManager {
    /**
     * contains and indexOf rely on Controller.equals, so two instances with the same id count as
     * one entry.
     */
    private static final List<Controller> controllers = new ArrayList<>();
    /**
     * The HashMap keys use the id-based equals and hashCode, so any instance with the same id
     * reaches the same cached axis list.
     */
    private static final Map<Controller, List<AxisSensitivity>> axes = new HashMap<>();

    private ControllerManager() {
    }

    public static synchronized void register(Controller controller) {
        // A duplicate is not added again, yet the mapping below is still rebuilt and set on the
        // instance passed in, whether or not that instance is the one in the list.
        if (!controllers.contains(controller)) {
            controllers.add(controller);
        }
        controller.setMapping(defaultMapping(controller));
    }

    /**
     * Disconnects every controller and forgets them.
     */
    public static synchronized void shutdown() {
        for (Controller controller : controllers) {
            // Each controller is disconnected before the list is cleared, so none is forgotten
            // while still connected.
            controller.disconnect();
        }
        controllers.clear();
        axes.clear();
    }

    /**
     * Rereads the axis settings of every controller and registers the connected USB game
     * controllers.
     */
    public static synchronized void loadBindings() {
        // Dropping the cache makes the next findAxis rebuild every controller's axes from
        // AppPrefs; axis edits not yet saved are lost.
        axes.clear();
        for (String name : getGameControllerNames()) {
            register(new UsbController(name));
        }
    }

    public static synchronized Controller findMasterController() {
        List<String> names = getGameControllerNames();
        // Master is the first connected game controller in device order and student the second;
        // with one device the student lookup returns null, with none both do.
        return names.size() > 0 ? findUsbController(names.get(0)) : null;
    }

    public static synchronized Controller findStudentController() {
        List<String> names = getGameControllerNames();
        return names.size() > 1 ? findUsbController(names.get(1)) : null;
    }

    /**
     * The axis that the given input axis id (a MotionEvent axis) drives, or null.
     */
    public static synchronized AxisSensitivity findAxis(Controller controller, int axisId) {
        for (AxisSensitivity axis : axesFor(controller)) {
            // The first match wins; the list order is yaw, throttle, roll, pitch, so if saved
            // indexes gave yaw and roll the same input axis, that axis would always resolve to
            // yaw.
            if (axis.getIndex() == axisId) {
                return axis;
            }
        }
        return null;
    }

    public static synchronized AxisSensitivity findAxis(Controller controller, AxisSensitivity.Axis which) {
        for (AxisSensitivity axis : axesFor(controller)) {
            if (axis.getAxis() == which) {
                return axis;
            }
        }
        return null;
    }

    /**
     * The controller's own mapping of every action, with the buttons saved for it. Actions without
     * a button are left out.
     */
    public static List<FlightMode> defaultMapping(Controller controller) {
        List<FlightMode> mapping = new ArrayList<>();
        for (TelloAction action : TelloAction.values()) {
            // mapAction has to return a mode for every action, since its value is read at once.
            FlightMode mode = controller.mapAction(action);
            String key = key(controller, action.name());
            // A button saved under the action's ".button" key replaces the controller's own
            // default, and the ".long" key does the same for the long-press flag.
            int value = AppPrefs.getIntByKey(key + ".button", mode.getValue());
            if (value != mode.getValue()) {
                mode.setValue(value);
            }
            mode.setLongPress(AppPrefs.getBooleanByKey(key + ".long", mode.isLongPress()));
            // Only positive button values are kept; a saved 0 for an action overrides its default
            // and so leaves that action out of the mapping.
            if (mode.getValue() > 0) {
                mapping.add(mode);
            }
        }
        return mapping;
    }

    /**
     * Not synchronized itself; its callers hold the class lock.
     */
    private static List<AxisSensitivity> axesFor(Controller controller) {
        List<AxisSensitivity> list = axes.get(controller);
        if (list == null) {
            list = new ArrayList<>();
            // Mode 2: left stick yaw and throttle, right stick roll and pitch.
            list.add(loadAxis(controller, new AxisSensitivity(AxisSensitivity.Axis.YAW, MotionEvent.AXIS_X)));
            list.add(loadAxis(controller, new AxisSensitivity(AxisSensitivity.Axis.THROTTLE, MotionEvent.AXIS_Y)));
            AxisSensitivity roll = AxisSensitivity.createRollDefault();
            // The roll default gets its input axis set before loading, so a saved index still
            // overrides it.
            roll.setIndex(MotionEvent.AXIS_Z);
            list.add(loadAxis(controller, roll));
            list.add(loadAxis(controller, new AxisSensitivity(AxisSensitivity.Axis.PITCH, MotionEvent.AXIS_RZ)));
            axes.put(controller, list);
        }
        return list;
    }

    private static AxisSensitivity loadAxis(Controller controller, AxisSensitivity axis) {
        String key = key(controller, axis.getAxis().name());
        axis.setIndex(AppPrefs.getIntByKey(key + ".index", axis.getIndex()));
        axis.setInverted(AppPrefs.getBooleanByKey(key + ".inverted", axis.isInverted()));
        // Two sets of expo, limit and rate are loaded per axis, one under ".normal" and one under
        // ".sport".
        for (boolean sport : new boolean[]{false, true}) {
            String mode = sport ? ".sport" : ".normal";
            axis.setExpo(sport, AppPrefs.getIntByKey(key + mode + ".expo", axis.getExpo(sport)));
            axis.setLimit(sport, AppPrefs.getIntByKey(key + mode + ".limit", axis.getLimit(sport)));
            axis.setRate(sport, AppPrefs.getIntByKey(key + mode + ".rate", axis.getRate(sport)));
        }
        // Resetting the changed flag after loading means only edits made afterwards are written by
        // saveBindings.
        axis.clearChanged();
        return axis;
    }

    /**
     * Writes the axis settings changed since they were loaded or last saved.
     */
    public static synchronized void saveBindings() {
        for (Map.Entry<Controller, List<AxisSensitivity>> entry : axes.entrySet()) {
            for (AxisSensitivity axis : entry.getValue()) {
                // A changed axis is written whole, index, inversion and both sets, and its flag is
                // cleared, so a second save right after writes nothing.
                if (axis.isChanged()) {
                    String key = key(entry.getKey(), axis.getAxis().name());
                    AppPrefs.setIntByKey(key + ".index", axis.getIndex());
                    AppPrefs.setBooleanByKey(key + ".inverted", axis.isInverted());
                    for (boolean sport : new boolean[]{false, true}) {
                        String mode = sport ? ".sport" : ".normal";
                        AppPrefs.setIntByKey(key + mode + ".expo", axis.getExpo(sport));
                        AppPrefs.setIntByKey(key + mode + ".limit", axis.getLimit(sport));
                        AppPrefs.setIntByKey(key + mode + ".rate", axis.getRate(sport));
                    }
                    axis.clearChanged();
                }
            }
        }
    }

    private static String key(Controller controller, String item) {
        // For a controller whose id is "USB:Pad" and the item "ROLL" this gives
        // "controller:USB:Pad.ROLL", to which loadAxis then appends suffixes such as
        // ".normal.expo".
        return "controller:" + controller.getId() + "." + item;
    }

    private static Controller findUsbController(String name) {
        // The new instance serves as an equality probe; when no registered controller matches,
        // this same instance is registered and returned.
        Controller usb = new UsbController(name);
        int i = controllers.indexOf(usb);
        if (i >= 0) {
            return controllers.get(i);
        }
        register(usb);
        return usb;
    }

    /**
     * Names of the connected game controllers, each once, in device order.
     */
    private static List<String> getGameControllerNames() {
        List<String> names = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // getDevice can return null for an id, and those are skipped; two devices reporting
            // the same name count as one, so the second never becomes the student.
            if (device != null && UsbController.isGameController(device) && !names.contains(device.getName())) {
                names.add(device.getName());
            }
        }
        return names;
    }
}
