package com.aldero.tellofpv.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.aldero.tellofpv.control.TelloAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of every input device: keeps the connection state, the role given by the InputMuxer, the
 * button mapping, and reports axis and button changes to its listeners.
 */
public abstract class Controller {
    /**
     * A button held at least this long fires its long-press action instead of the short one.
     */
    static final long LONG_PRESS_MS = 800;

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    public enum ControllerType {
        ONSCREEN,
        USB,
        BLE
    }

    /**
     * The role is also the priority: a later entry takes control from an earlier one at once.
     */
    public enum ControllerRole {
        ONSCREEN,
        STUDENT,
        MASTER
    }

    public interface Listener {
        void onState(Controller controller, ConnectionState oldState, ConnectionState newState);

        void onAxis(Controller controller, int axisId, float val);

        void onButton(Controller controller, int buttonId, Button button);
    }

    /**
     * One button's state. Listeners get it on press, on a long press while still held, and on
     * release, where isShortPress() tells whether the release ends a short press.
     */
    public static class Button {
        private boolean pressed;
        private long pressTime;
        private boolean longPress;
        private boolean shortPress;

        public boolean isPressed() {
            return pressed;
        }

        public boolean isLongPress() {
            return longPress;
        }

        public boolean isShortPress() {
            return shortPress;
        }
    }

    private static Handler handler;

    private final String name;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private ControllerRole role = ControllerRole.ONSCREEN;
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final SparseArray<Float> axes = new SparseArray<>();
    private final SparseArray<Button> buttons = new SparseArray<>();
    private List<FlightMode> mapping = new ArrayList<>();

    Controller(String name) {
        this.name = name;
    }

    public abstract ControllerType getType();

    public abstract FlightMode mapAction(TelloAction action);

    public abstract void connect();

    public abstract void disconnect();

    public String getName() {
        return name;
    }

    public String getId() {
        return getType() + ":" + name;
    }

    public ConnectionState getState() {
        return state;
    }

    protected void setState(ConnectionState newState) {
        ConnectionState oldState = state;
        if (oldState != newState) {
            state = newState;
            for (Listener l : listeners) {
                l.onState(this, oldState, newState);
            }
        }
    }

    public void setRole(ControllerRole role) {
        this.role = role;
    }

    public ControllerRole getPriority() {
        return role;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setMapping(List<FlightMode> mapping) {
        this.mapping = mapping;
    }

    public List<FlightMode> getMapping() {
        return mapping;
    }

    /**
     * Wired and on-screen controllers have no battery of their own.
     */
    public int getLevel() {
        return 100;
    }

    public boolean isActive() {
        return getState() == ConnectionState.CONNECTED;
    }

    public boolean isAvailable() {
        return isActive();
    }

    public boolean isVirtual() {
        return false;
    }

    /**
     * Reports a changed axis value to the listeners; an unchanged value is not reported again.
     */
    public void setAxis(int axisId, float value) {
        Float old = axes.get(axisId);
        // Exact float comparison: any change, however small, is reported, and a first value is
        // always reported.
        if (old != null && old == value) {
            return;
        }
        axes.put(axisId, value);
        for (Listener l : listeners) {
            l.onAxis(this, axisId, value);
        }
    }

    /**
     * Press and release of a button. Key repeats while held change nothing. A button with a
     * long-press action fires it once held for LONG_PRESS_MS; its release then is no short press.
     */
    public void setButton(final int buttonId, boolean pressed) {
        final Button button;
        // Looking up and creating under one lock makes concurrent first events for the same id
        // share one Button.
        synchronized (buttons) {
            Button b = buttons.get(buttonId);
            if (b == null) {
                b = new Button();
                buttons.put(buttonId, b);
            }
            button = b;
        }
        final long pressTime;
        boolean longAtRelease = false;
        synchronized (button) {
            // A second press while pressed, or a release while released, is dropped; this is how
            // key repeats change nothing.
            if (button.pressed == pressed) {
                return;
            }
            if (pressed) {
                button.pressed = true;
                button.pressTime = System.currentTimeMillis();
                button.longPress = false;
                button.shortPress = false;
            } else if (!button.longPress && hasLongPress(buttonId)
                    && System.currentTimeMillis() - button.pressTime >= LONG_PRESS_MS) {
                // The long press timer has not run yet: the release counts as the long press.
                longAtRelease = true;
                button.longPress = true;
            }
            // Kept so the delayed check below can tell whether the button is still in the same
            // press.
            pressTime = button.pressTime;
        }
        // Listeners then see the long press first and the release after it, and the release is not
        // a short press.
        if (longAtRelease) {
            fireButton(buttonId, button);
        }
        // Release state is set only after any long press has fired, so that event still shows the
        // button pressed.
        if (!pressed) {
            synchronized (button) {
                button.pressed = false;
                button.shortPress = !button.longPress;
            }
        }
        // Listeners run outside the button lock, so a listener may call back into this controller.
        fireButton(buttonId, button);

        if (pressed && hasLongPress(buttonId)) {
            // The timer runs on the main looper, whichever thread reported the press.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (button) {
                        // Skips if the button was released, already fired its long press, or was
                        // pressed again since; a newer pressTime belongs to another press.
                        if (!button.pressed || button.longPress || button.pressTime != pressTime) {
                            return;
                        }
                        button.longPress = true;
                    }
                    fireButton(buttonId, button);
                }
            }, LONG_PRESS_MS);
        }
    }

    private void fireButton(int buttonId, Button button) {
        for (Listener l : listeners) {
            l.onButton(this, buttonId, button);
        }
    }

    private boolean hasLongPress(int buttonId) {
        for (FlightMode mode : mapping) {
            if (mode.getValue() == buttonId && mode.isLongPress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One handler for all controllers, created on first use; synchronized so two threads cannot
     * create two.
     */
    private static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Forgets the device's input: deflected axes are reported back at zero, held buttons are
     * dropped without firing.
     */
    public void clearDevice() {
        // setAxis keeps the key set as it is, so the index loop stays valid while values change.
        for (int i = 0; i < axes.size(); i++) {
            if (axes.valueAt(i) != 0) {
                setAxis(axes.keyAt(i), 0);
            }
        }
        synchronized (buttons) {
            buttons.clear();
        }
    }

    /**
     * Two controllers are equal when type and name match, even as separate instances;
     * ControllerManager's lookups rely on this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Controller)) return false;
        return getId().equals(((Controller) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
