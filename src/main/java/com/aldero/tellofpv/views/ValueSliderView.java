/*
 * A seek bar whose progress is an index into an array of options, each with a display name and a
 * value. Callers supply the options through setNV or setRange and then select by index, name or
 * value. Every progress change updates the optional output label and notifies the listener with
 * the new index. A double tap, detected from the same touches the bar handles, reselects the
 * default value.
 */
package com.aldero.tellofpv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldero.tellofpv.util.ExposureOption;
import com.aldero.tellofpv.util.Util;

public class ValueSliderView extends SeekBar {
    public interface OnValueChangedListener {
        void onValueChanged(ValueSliderView seekBar, int index);
    }
    private GestureDetector gestureDetector;

    /**
     * Options indexed by progress; they must be set before any selection or read.
     */
    private ExposureOption[] nvs;
    private Object defaultValue;
    private TextView outputLabel;
    /**
     * Format applied to the selected name; null shows the name as plain text.
     */
    private String format = "%s";
    private int offset = 0;

    private OnValueChangedListener listener = null;

    public ValueSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    private void updateOutputLabel() {
        if (outputLabel != null)
            outputLabel.setText(format != null ? Util.formatOrDefault(format, getSelectedName()) : String.valueOf(getSelectedName()));
    }

    private void setupListeners() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Double tap resets the slider to its default value
                if (defaultValue != null) {
                    // Posted to run 50 ms later; a default that matches no option leaves the
                    // selection unchanged.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setSelectedValue(defaultValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 50);
                }
                return true;
            }
        });
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateOutputLabel();
                notifyListener(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Progress stays between 0 and the max, and setNV sets the max to the last option, so the
     * index stays inside nvs.
     */
    private ExposureOption getSelectedNv() {
        return nvs[getSelectedIndex()];
    }

    public void notifyListener(int index) {
        if (listener != null)
            listener.onValueChanged(this, index);
    }

    /**
     * Builds one option per integer, with its name and value both equal to that integer.
     * setRange(-2, 2) makes five options, with index 0 holding -2 and index 4 holding 2.
     */
    public void setRange(int min, int max) {
        offset = min;
        ExposureOption[] nvs = new ExposureOption[max-min+1];
        for (int i=0; i<nvs.length; i++)
            nvs[i] = new ExposureOption(i+min, i+min);
        setNV(nvs);
    }

    /**
     * format is a string resource id, resolved to the format string.
     */
    public void setOutputLabelResource(TextView label, int format) {
        setOutputLabelFormat(label, getContext().getString(format));
    }

    public void setOutputLabelFormat(TextView label, String format) {
        this.outputLabel = label;
        this.format = format;
    }

    public int getSelectedIndex() {
        return getProgress();
    }

    public Object getSelectedName() {
        return (getSelectedNv() != null) ? getSelectedNv().getName() : null;
    }

    public Object getSelectedValue() {
        return (getSelectedNv() != null) ? getSelectedNv().getValue() : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Receives every touch before the seek bar's own handling, so double taps are detected
        // while dragging still works.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setDefaultValue(Object value) {
        this.defaultValue = value;
    }

    public void setListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setNV(ExposureOption[] nvs) {
        this.nvs = nvs;
        setMax(nvs.length - 1);
    }

    public void setOutputLabel(TextView outputLabel) {
        this.outputLabel = outputLabel;
    }

    public void setSelectedIndex(int index) {
        // setProgress with the current index changes nothing and the change listener does not run,
        // so the label is refreshed directly to pick up new options or a new format.
        if (index == getProgress())
            updateOutputLabel();
        setProgress(index);
    }

    /**
     * Selects the first option whose name equals the argument. Options with a null name are
     * skipped, and when nothing matches the selection stays unchanged.
     */
    public void setSelectedName(Object name) {
        int i;
        for (i=0; i<nvs.length; i++)
            if (nvs[i].getName() != null && nvs[i].getName().equals(name))
                break;
        if (i >= nvs.length)
            return;
        setSelectedIndex(i);
    }

    /**
     * Uses the same first-match search as setSelectedName, compared on value instead of name.
     */
    public void setSelectedValue(Object value) {
        int i;
        for (i=0; i<nvs.length; i++)
            if (nvs[i].getValue() != null && nvs[i].getValue().equals(value))
                break;
        if (i >= nvs.length)
            return;
        setSelectedIndex(i);
    }
}
