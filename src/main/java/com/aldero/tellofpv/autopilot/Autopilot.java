package com.aldero.tellofpv.autopilot;

import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.control.TelloState;
import com.aldero.tellofpv.util.Util;

/**
 * Base of every autopilot. InputMuxer installs it with setInput (the pilot's sticks) and
 * start(), and takes its stick output from getSticks() on every heartbeat, which runs one step.
 * Life cycle: an autopilot with parameters first waits for the panel's OK (a second start());
 * then onPrepare(), the optional delay countdown, initialize(), tryStart() until it returns true,
 * runStep() until it returns true, isReady() until it returns true, and showResult(), which stops
 * it with a message resource.
 */
public abstract class Autopilot {

    /**
     * Phases only move forward in this order. DONE is final, and a stopped instance is never
     * restarted.
     */
    private enum Phase { NEW, CONFIG, DELAY, INIT, START, RUN, FINISH, DONE }

    /** Headings within this many degrees count as aligned. */
    private static final double ALIGNED_DEGREES = 3;
    /** A heading error of this many degrees gives full yaw. */
    private static final double YAW_GAIN_DEGREES = 40;
    /** Degrees per second of turn at full yaw stick, to turn an angular rate into a yaw command. */
    private static final double FULL_YAW_RATE = 90;
    private static final float MAX_SPEED = 0.5f;
    private static final float MAX_CLIMB = 0.5f;

    private final StickState output = new StickState(this);
    private StickState input;
    private volatile Phase phase = Phase.NEW;
    private volatile boolean engaged;
    private int delay;
    private long startTime;
    private double heading;
    private double smoothedRate;

    /**
     * Autopilot parameter shown by the AutopilotPanel: a name, an integer value and the text shown
     * for it (the number itself unless a label was set).
     */
    public static class AutopilotParam {
        private final String name;
        private int value;
        private String label;

        public AutopilotParam(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getValueText() {
            return label != null ? label : String.valueOf(value);
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
            // A plain value drops any label, so the text shows the number again.
            label = null;
        }

        /**
         * setSelection, setNumber and setCount all store the value the same way.
         */
        public void setSelection(int selection) {
            setValue(selection);
        }

        public void setNumber(int number) {
            setValue(number);
        }

        public void setCount(int count) {
            setValue(count);
        }

        public void setLabel(String label, int value) {
            this.value = value;
            this.label = label;
        }
    }

    // --- what each autopilot defines ---

    /** @return the parameters shown in the panel before the start, or null for none */
    public abstract AutopilotParam[] getParams();

    /** Called each step with the pilot's sticks; stops the autopilot on input it does not allow. */
    public abstract void handleInput(StickState stick);

    /** @return the text shown in the HUD while the autopilot runs */
    public abstract String getDescription();

    public abstract int getNameResId();

    /** Called each step after runStep() is done; true once the autopilot may show its result. */
    public abstract boolean isReady();

    /** Called each step until it returns true, before runStep(). */
    protected abstract boolean tryStart();

    /** Called each step while running; true once done. */
    protected abstract boolean runStep();

    /** Called once after the delay; false if the autopilot cannot run. */
    protected abstract boolean initialize();

    public void increaseParam(int index) {
    }

    public void decreaseParam(int index) {
    }

    /** Resolves the parameters into targets before the delay; false if the autopilot cannot run. */
    protected boolean onPrepare() {
        return true;
    }

    /** Called each step while the panel shows the parameters. */
    protected void onRefresh() {
    }

    /** Called at the start of each step to refresh the headings. */
    public void updateHeading() {
        // The heading is read once per step, so every helper in the step works from the same
        // value.
        heading = state().getYaw();
    }

    public String getStatusText() {
        return getName();
    }

    public String getName() {
        return Util.getString(getNameResId());
    }

    /** @return whether the panel is shown for the parameters before the start */
    public boolean isVisible() {
        return getParams() != null;
    }

    /** @return whether the panel offers a start delay */
    public boolean hasDelay() {
        return true;
    }

    /** @return whether the stick output is kept between steps instead of centered before each */
    public boolean isContinuous() {
        return false;
    }

    /** @return whether the pilot's sticks may interrupt the autopilot before its run begins */
    protected boolean isInterruptible() {
        return true;
    }

    /** Shows the result once the autopilot is done; stops it. */
    void showResult() {
        stop(0);
    }

    // --- life cycle ---

    public void setInput(StickState input) {
        this.input = input;
    }

    public void setDelay(int seconds) {
        delay = seconds;
    }

    /**
     * Engages the autopilot. One with parameters waits for the panel's OK, which calls start()
     * again; then the targets are prepared and the delay countdown, if any, begins.
     */
    public void start() {
        // The first call engages the autopilot. One with parameters then waits in CONFIG, and the
        // second call goes on from there. Calls in any other phase are ignored.
        if (phase == Phase.NEW) {
            engaged = true;
            if (isVisible()) {
                phase = Phase.CONFIG;
                return;
            }
        } else if (phase != Phase.CONFIG) {
            return;
        }
        if (!onPrepare()) {
            stop(0);
            return;
        }
        // onPrepare() may itself call stop(). In that case nothing more starts.
        if (!engaged) {
            return;
        }
        if (hasDelay() && delay > 0) {
            phase = Phase.DELAY;
            state().startCountdown(TelloState.StateEvent.TIMER_AP, delay, new Runnable() {
                @Override
                public void run() {
                    // A stop during the countdown leaves the phase at DONE, so a late callback
                    // does not restart the run.
                    if (phase == Phase.DELAY) {
                        phase = Phase.INIT;
                    }
                }
            });
        } else {
            phase = Phase.INIT;
        }
    }

    /**
     * Stops the autopilot and centers its sticks.
     * @param reason message resource to show, or 0 for none
     * @return true if it was engaged
     */
    public boolean stop(int reason) {
        // A second stop returns false and shows no message again.
        if (!engaged) {
            return false;
        }
        engaged = false;
        Phase old = phase;
        phase = Phase.DONE;
        // Only the DELAY phase has a countdown running that must be cleared.
        if (old == Phase.DELAY) {
            state().clearCountdown(TelloState.StateEvent.TIMER_AP);
        }
        output.reset();
        output.setHeld(false);
        if (reason != 0) {
            Util.showMessage(reason);
        }
        return true;
    }

    /** @return the stick output, after running one step of the autopilot */
    public StickState getSticks() {
        // When not engaged, the output is returned as stop() left it, centered.
        if (engaged) {
            step();
        }
        return output;
    }

    private void step() {
        // While the panel is shown, the sticks are left untouched and no input is checked.
        if (phase == Phase.CONFIG) {
            onRefresh();
            return;
        }
        if (phase == Phase.DELAY) {
            // During the countdown, only interruptible autopilots see the pilot's sticks. The
            // output is not reset and the heading is not read.
            if (isInterruptible() && input != null) {
                handleInput(input);
            }
            return;
        }
        // Sticks are centered before each step, so a phase that sets nothing sends neutral sticks.
        if (!isContinuous()) {
            output.reset();
        }
        updateHeading();
        // A non-interruptible autopilot ignores the pilot during INIT and START, and gets input
        // only once it runs.
        if (input != null && (isInterruptible() || phase == Phase.RUN || phase == Phase.FINISH)) {
            handleInput(input);
            // handleInput may have stopped the autopilot, which already centered the output. The
            // phase must then not set it again.
            if (!engaged) {
                return;
            }
        }
        switch (phase) {
            case INIT:
                if (initialize()) {
                    phase = Phase.START;
                } else {
                    stop(0);
                }
                break;
            case START:
                if (tryStart()) {
                    // The run's clock starts when tryStart() succeeds, not when the autopilot was
                    // engaged.
                    startTime = System.currentTimeMillis();
                    phase = Phase.RUN;
                }
                break;
            case RUN:
                if (runStep()) {
                    phase = Phase.FINISH;
                }
                break;
            case FINISH:
                if (isReady()) {
                    showResult();
                }
                break;
        }
    }

    /** @return true from the start until the autopilot stops, including the parameter panel */
    public boolean isEngaged() {
        return engaged;
    }

    /** @return true once the autopilot was confirmed and until it stops */
    public boolean isActive() {
        return engaged && phase != Phase.NEW && phase != Phase.CONFIG;
    }

    // --- helpers for the autopilots ---

    /** @return the stick output of this autopilot */
    protected StickState stick() {
        return output;
    }

    protected DroneController state() {
        return TelloApp.getInstance().getDroneController();
    }

    /** @return the time the run began, in ms */
    protected long getStartTime() {
        return startTime;
    }

    /** @return the drone's horizontal speed */
    protected float getCurrentSpeed() {
        return state().getHorizontalSpeed();
    }

    /** @return the drone's heading as read at the start of this step, in degrees */
    protected double currentHeading() {
        return heading;
    }

    /** @return the turn from the drone's heading to the bearing, in degrees from -180 to 180 */
    protected double normalizeAngle(double bearing) {
        // Java's % keeps the sign of the left side, so one correction is enough. Bearing 350,
        // heading 10 gives 340, then -20. Bearing 10, heading 350 gives -340, then 20.
        double angle = (bearing - currentHeading()) % 360;
        if (angle > 180) {
            angle -= 360;
        } else if (angle < -180) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Yaws toward the bearing, slowing down as it gets close.
     * @return true when the drone is aligned with it
     */
    protected boolean rotateTo(double bearing) {
        double error = normalizeAngle(bearing);
        // The yaw is proportional to the error and capped at 0.5. A 10° error gives 0.25, and 20°
        // or more gives 0.5.
        stick().setYaw(limitRate((float) (error / YAW_GAIN_DEGREES), MAX_SPEED));
        return Math.abs(error) < ALIGNED_DEGREES;
    }

    /**
     * Turns at the given yaw until the bearing is reached, slowing down on the last part; a yaw of
     * 0 turns the shortest way.
     * @return true when the drone is aligned with the bearing
     */
    protected boolean isReached(double bearing, float yaw) {
        double error = normalizeAngle(bearing);
        if (Math.abs(error) < ALIGNED_DEGREES) {
            stick().setYaw(0);
            return true;
        }
        if (yaw == 0) {
            return rotateTo(bearing);
        }
        float speed = Math.abs(yaw);
        // The turn only slows when the given direction is the short way to the bearing. Turning
        // the long way keeps full speed. For example, yaw 0.8 with 8° left gives min(0.8, 0.2 +
        // 0.05) = 0.25. The 0.05 keeps the turn going until within 3°.
        if (Math.signum(error) == Math.signum(yaw)) {
            speed = Math.min(speed, (float) (Math.abs(error) / YAW_GAIN_DEGREES) + 0.05f);
        }
        stick().setYaw(Math.copySign(speed, yaw));
        return false;
    }

    /**
     * Climbs or descends toward the altitude.
     * @return true when the drone is within 0.15 m of it
     */
    protected boolean reachAltitude(double altitude) {
        double error = altitude - state().getAltitude();
        if (Math.abs(error) < 0.15) {
            stick().setThrottle(0);
            return true;
        }
        // The throttle equals the error in metres, capped at ±0.5. A 0.3 m error gives 0.3.
        stick().setThrottle(limitRate((float) error, MAX_CLIMB));
        return false;
    }

    /** @return the speed limited to the autopilots' maximum forward speed */
    protected float limitSpeed(float speed) {
        return limitRate(speed, MAX_SPEED);
    }

    /** @return the value limited to -limit..limit */
    protected float limitRate(float value, float limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    /**
     * Smooths an angular rate (degrees per second) over the steps and returns it as a yaw stick
     * value; it follows more slowly while the pilot holds the sticks.
     */
    protected double smoothValue(double rate, boolean active) {
        // Each step closes 30% of the gap (10% while the pilot is active) between the output and
        // rate / 90. For example, 90°/s from 0 gives 0.3, then 0.51. The value carries over
        // between calls.
        smoothedRate += (active ? 0.1 : 0.3) * (rate / FULL_YAW_RATE - smoothedRate);
        return smoothedRate;
    }
}
