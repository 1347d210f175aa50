/*
 * Shows an autopilot's parameters as selectable rows and lets the user change them and start or
 * stop the autopilot, by touch or with the control sticks. setAutopilot builds the rows and must
 * run before updateFromState. updateFromState is called repeatedly; each call counts a tick, reads
 * stick input, moves the selection, changes values, repeats held changes and refreshes every row's
 * text. The touch handlers and the stick handling share the held-row fields and the tick
 * deadlines. A passive panel ignores input and only receives the selection that the active panel
 * mirrors to it through a static reference.
 */
package com.aldero.tellofpv.views;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.autopilot.Autopilot;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.control.StickState;
import com.aldero.tellofpv.util.ErrorReporter;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

public class AutopilotPanel extends RelativeLayout {
    /**
     * Panel that receives selection changes from other panels. The passive constructor sets it;
     * the one-argument constructor and any non-VR construction clear it, so only the most recently
     * created passive panel is linked.
     */
    private static AutopilotPanel passivePanel;
    /**
     * Static, so every panel reads and changes the same delay value, which starts at 5.
     */
    private static Autopilot.AutopilotParam delayParam = new Autopilot.AutopilotParam(Util.getString(R.string.ap_delay));

    static {
        delayParam.setValue(5);
    }

    private Autopilot autopilot;

    private LinearLayout parameterHolder;
    // Row tags: 2 = autopilot parameter, 3 = delay parameter, 4 = cancel/ok buttons
    private SparseArray<View> rowViews = new SparseArray<>();

    /**
     * stickCentered and rollCentered become true once the stick has returned to centre. They let
     * pitch and the first roll step act once per deflection.
     */
    private boolean stickCentered;
    private boolean rollCentered;
    /**
     * Counts updateFromState calls; the hold deadlines below are measured in these ticks.
     */
    private long ticks;
    /**
     * holdUntil times repeats while roll stays deflected, and holdDeadline times repeats while a
     * touch is held. leftHeld and rightHeld hold the index of the row being repeated, or -1 for
     * none.
     */
    private long holdUntil = Long.MAX_VALUE;
    private int leftHeld = -1;
    private long holdDeadline = Long.MAX_VALUE;
    private int rightHeld = -1;

    private boolean passive = false;

    /**
     * Set when roll acts on the button row; updateFromState acts on them only when roll returns to
     * centre.
     */
    private boolean cancelRequested = false;
    private boolean confirmRequested = false;

    private InputMuxer inputMuxer;
    private int selectedRow;
    private boolean vrMode;

    public AutopilotPanel(Context context) {
        super(context);
        passivePanel = null;
        initViews();
    }

    public AutopilotPanel(Context context, boolean vrMode, boolean passive) {
        super(context);
        this.vrMode = vrMode;
        if (!vrMode)
            passivePanel = null;
        this.passive = passive;
        if (passive)
            passivePanel = this;
        initViews();
    }

    /**
     * Builds one parameter row. The left and right text views step the value down and up, and the
     * description steps it according to which third was touched. Each press selects the row,
     * applies one step and sets holdDeadline two ticks ahead, so updateFromState repeats the step
     * while the press is held. Release clears the held row and stops the repeat.
     */
    private View createParamRow(final Autopilot.AutopilotParam param, final int index, LayoutInflater inflater) {
        View v = inflater.inflate(vrMode ? R.layout.view_ap_param_vr : R.layout.view_ap_param, parameterHolder, false);

        TextView txt = (TextView) v.findViewById(R.id.txtLeft);
        txt.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            setSelected(index);
                            decreaseValue(index);
                            holdDeadline = ticks + 2;
                            Util.playClick();
                            break;
                        case MotionEvent.ACTION_UP:
                            leftHeld = -1;
                            break;

                    }
                return true;
            }
        });
        TextView description = (TextView) v.findViewById(R.id.txtDesc);
        description.setText(param.getName() + ": " + param.getValueText());
        description.setOnTouchListener(new OnTouchListener() {
            // -1 = left third, 1 = right third, 0 = middle
            int zone = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // With a width of 300, x below 100 is the left zone and x above 200 is the
                        // right zone; the middle zone only selects the row.
                        if (motionEvent.getX() < view.getWidth() / 3)
                            zone = -1;
                        else if (motionEvent.getX() > view.getWidth()*2/3)
                            zone = 1;
                        else
                            zone = 0;
                        setSelected(index);
                        if (zone > 0) {
                            increaseValue(index);
                            holdDeadline = ticks + 2;
                        }
                        else if (zone < 0) {
                            decreaseValue(index);
                            holdDeadline = ticks + 2;
                        }
                        Util.playClick();
                        break;
                    // Only the side chosen on press is cleared, matching the held field that
                    // increaseValue or decreaseValue set.
                    case MotionEvent.ACTION_UP:
                        if (zone > 0)
                            rightHeld = -1;
                        else if (zone < 0)
                            leftHeld = -1;
                }
                return true;
            }
        });
        txt = (TextView) v.findViewById(R.id.txtRight);
        txt.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setSelected(index);
                        increaseValue(index);
                        holdDeadline = ticks + 2;
                        Util.playClick();
                        break;
                    case MotionEvent.ACTION_UP:
                        rightHeld = -1;
                }
                return true;
            }
        });

        return v;
    }

    /**
     * Steps the row's value up and records the row in rightHeld for repeats; a passive panel does
     * nothing. The row's tag decides the action: change the autopilot parameter, add one to the
     * delay, or request confirm on the button row. The row must already exist in rowViews.
     */
    private void increaseValue(final int row) {
        if (!passive) {
            rightHeld = row;
            View v = rowViews.get(row);
            Autopilot.AutopilotParam param;
            switch ((int) v.getTag()) {
                case 2:
                    autopilot.increaseParam(row);
                    param = autopilot.getParams()[row];
                    ((TextView) v.findViewById(R.id.txtDesc)).setText(param.getName() + ": " + param.getValueText());
                    break;
                case 3:
                    param = delayParam;
                    param.setValue(param.getValue() + 1);
                    ((TextView) v.findViewById(R.id.txtDesc)).setText(param.getName() + ": " + param.getValueText());
                    break;
                case 4:
                    confirmRequested = true;
                    break;
            }
        }
    }

    /**
     * Mirrors increaseValue, but the delay stops at zero: 0 stays 0 while 5 becomes 4. On the
     * button row it requests cancel.
     */
    private void decreaseValue(final int row) {
        if (!passive) {
            leftHeld = row;
            View v = rowViews.get(row);
            Autopilot.AutopilotParam param;
            switch ((int) v.getTag()) {
                case 2:
                    autopilot.decreaseParam(row);
                    param = autopilot.getParams()[row];
                    ((TextView) v.findViewById(R.id.txtDesc)).setText(param.getName() + ": " + param.getValueText());
                    break;
                case 3:
                    param = delayParam;
                    int delay = param.getValue();
                    if (delay > 0)
                        delay--;
                    param.setValue(delay);
                    ((TextView) v.findViewById(R.id.txtDesc)).setText(param.getName() + ": " + param.getValueText());
                    break;
                case 4:
                    cancelRequested = true;
                    break;
            }
        }
    }

    private void initViews() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(vrMode ? R.layout.view_ap_configuration_vr : R.layout.view_ap_configuration, this, true);

        parameterHolder = (LinearLayout) findViewById(R.id.parameterHolder);
        inputMuxer = TelloApp.getInstance().getInputMuxer();
    }

    /**
     * Refreshes the row's description 10 ms later from the current value, so values changed
     * elsewhere, such as the shared delay, show up. The button row has no description and is
     * skipped, and errors are reported instead of thrown.
     */
    private void scheduleDescriptionUpdate(final int row) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    View v = rowViews.get(row);
                    Autopilot.AutopilotParam param;
                    TextView description = (TextView) v.findViewById(R.id.txtDesc);
                    switch ((int) v.getTag()) {
                        case 2:
                            param = autopilot.getParams()[row];
                            description.setText(param.getName() + ": " + param.getValueText());
                            break;
                        case 3:
                            param = delayParam;
                            description.setText(param.getName() + ": " + param.getValueText());
                            break;
                    }
                }
                catch (Exception ex) {
                    ErrorReporter.report(ex);
                }
            }
        }, 10);
    }

    /**
     * Moves the highlight from the old row to idx; both rows must exist in rowViews. The passive
     * panel gets the same index, and the check against this stops the passive panel from calling
     * itself.
     */
    private void setSelected(int idx) {
        rowViews.get(selectedRow).setSelected(false);
        selectedRow = idx;
        rowViews.get(selectedRow).setSelected(true);

        // Mirror the selection to the passive panel (e.g. the other VR eye)
        if (passivePanel != null && passivePanel != this)
            passivePanel.setSelected(idx);
    }

    /**
     * Must run after setAutopilot. A passive panel skips input handling and only counts the tick
     * and refreshes highlights and text.
     */
    public void updateFromState() {
        ticks++;
        if (!passive) {
            StickState cs = inputMuxer.getActiveControls();
            if (cs != null) {
                // Pitch moves the selection up/down, once per stick deflection
                if (cs.hasPitchInput()) {
                    if (stickCentered) {
                        // Negative pitch moves to the next row index and positive pitch to the
                        // previous one; both stop at the first and last rows.
                        if (cs.getPitch() < 0) {
                            if (selectedRow < rowViews.size() - 1)
                                setSelected(selectedRow + 1);
                        } else if (selectedRow > 0)
                            setSelected(selectedRow - 1);
                        stickCentered = false;
                    }
                } else {
                    if (!stickCentered)
                        stickCentered = true;
                }

                // Roll changes the selected value; holding repeats it
                if (cs.hasRollInput()) {
                    if (rollCentered) {
                        if (cs.getRoll() > 0)
                            increaseValue(selectedRow);
                        else
                            decreaseValue(selectedRow);
                        rollCentered = false;
                        // The first deflection steps once, and repeats begin when ticks passes
                        // holdUntil. A deflection first seen at tick 10 sets holdUntil to 12, so
                        // repeats run at tick 13 and on every tick after it.
                        holdUntil = ticks + 2;
                    } else {
                        if (ticks > holdUntil) {
                            if (leftHeld != -1)
                                decreaseValue(leftHeld);
                            else if (rightHeld != -1)
                                increaseValue(rightHeld);
                        }
                    }
                } else if (!rollCentered) {
                    // Roll was just released: stop any repeat, then carry out a cancel or confirm
                    // requested on the button row. The stick therefore acts once, on release,
                    // however many repeated steps set the flag.
                    rollCentered = true;
                    holdUntil = Long.MAX_VALUE;
                    rightHeld = leftHeld = -1;
                    if (cancelRequested)
                        autopilot.stop(0);
                    else if (confirmRequested) {
                        autopilot.setDelay(delayParam.getValue());
                        autopilot.start();
                    }
                    cancelRequested = confirmRequested = false;
                }
                else if (ticks > holdDeadline) {
                    if (leftHeld != -1)
                        decreaseValue(leftHeld);
                    else if (rightHeld != -1)
                        increaseValue(rightHeld);
                }
            }
        }

        // The loop counts the parameter rows plus the button row, plus the delay row when present,
        // which matches what setAutopilot built. Every tick re-applies the highlight and queues a
        // text refresh for each row.
        for (int i=0; i<autopilot.getParams().length+(autopilot.hasDelay() ? 2 : 1); i++) {
            rowViews.get(i).setSelected(i == selectedRow);
            scheduleDescriptionUpdate(i);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Child views still receive the event, but returning true consumes every touch for this
        // panel.
        super.dispatchTouchEvent(ev);
        return true;
    }

    public Autopilot getAutopilot() {
        return autopilot;
    }

    /**
     * Adds, for each parameter, a one-pixel separator and a row tagged 2 keyed by its index. Then
     * it adds the delay row tagged 3 if the autopilot has a delay, and finally the button row
     * tagged 4 at the last index. With 3 parameters and a delay, rows 0 to 2 are parameters, row 3
     * is the delay and row 4 holds the buttons, which starts selected.
     */
    public void setAutopilot(final Autopilot autopilot) {
        this.autopilot = autopilot;

        String header = Util.getString(autopilot.getNameResId());
        ((TextView) findViewById(R.id.txtApParamHeader)).setText(header);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i=0; i<autopilot.getParams().length; i++) {
            View sep = new View(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
            sep.setLayoutParams(lp);
            parameterHolder.addView(sep);

            View v = createParamRow(autopilot.getParams()[i], i, li);
            v.setTag(2);
            rowViews.put(i, v);
            parameterHolder.addView(v);
        }

        int n = autopilot.getParams().length;
        if (autopilot.hasDelay()) {
            View v = createParamRow(delayParam, n, li);
            v.setTag(3);
            rowViews.put(n, v);
            parameterHolder.addView(v);
            n++;
        }
        View.OnClickListener cancelClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                autopilot.stop(0);
            }
        };
        View.OnClickListener okClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delay is applied before starting, as a stick confirm does.
                autopilot.setDelay(delayParam.getValue());
                autopilot.start();
            }
        };
        View v = li.inflate(vrMode ? R.layout.view_ap_buttons_vr : R.layout.view_ap_buttons, parameterHolder, false);
        v.findViewById(R.id.txtCancel).setOnClickListener(cancelClickListener);
        v.findViewById(R.id.txtOk).setOnClickListener(okClickListener);
        v.setTag(4);
        rowViews.put(n, v);

        parameterHolder.addView(v);

        setSelected(n);
    }
}
