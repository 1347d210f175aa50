package com.aldero.tellofpv.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An on-screen stick: a circle with a knob. Touching it reports the knob's deflection as x and y in
 * -1..1 (y grows downwards, as on the screen); letting go snaps the knob back to the centre.
 */
public class JoystickView extends View {

    /**
     * Receives the stick's touches; each method does nothing unless overridden.
     */
    public interface Listener {
        default void onPress(JoystickView joystick) {
        }

        default void onMove(JoystickView joystick, float x, float y) {
        }

        default void onRelease(JoystickView joystick) {
        }
    }

    // Kept as a list so that the on-screen controller and the activity both hear the same stick.
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Point center = new Point();
    private int radiusCircle;
    private int knobRadius;
    /**
     * Percent, kept within 0..100. It is 50 until setSizeFactor is called.
     */
    private int sizeFactor = 50;
    private float posX;
    private float posY;
    private boolean draw = true;
    private boolean touched;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.argb(170, 255, 255, 255));
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(Color.argb(200, 90, 170, 255));
    }

    public void setListener(Listener listener) {
        // Listeners are only ever added. The copy-on-write list allows one to be added while
        // touches are being dispatched.
        listeners.add(listener);
    }

    /**
     * Shows or hides the stick's drawing; touches are still reported while hidden.
     */
    public void setDraw(boolean draw) {
        if (this.draw != draw) {
            this.draw = draw;
            // postInvalidate may be called from any thread.
            postInvalidate();
        }
    }

    /**
     * Moves the knob to show stick values set elsewhere (an autopilot or a gamepad), unless a
     * finger is on the stick.
     */
    public void setPosition(float x, float y) {
        // While a finger is down, the finger's position wins. Unchanged values skip the redraw.
        if (!touched && (x != posX || y != posY)) {
            posX = clamp(x);
            posY = clamp(y);
            postInvalidate();
        }
    }

    /**
     * @param factor stick size in percent (0..100) of the largest circle the view can hold
     */
    public void setSizeFactor(int factor) {
        sizeFactor = Math.max(0, Math.min(100, factor));
        // This may run before the first layout. With a width of 0 the radius is 0 and nothing is
        // drawn until onSizeChanged.
        updateGeometry(getWidth(), getHeight());
        postInvalidate();
    }

    public Point getCenter() {
        // A copy, so callers cannot move the centre.
        return new Point(center);
    }

    public int getRadiusCircle() {
        return radiusCircle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGeometry(w, h);
    }

    private void updateGeometry(int w, int h) {
        center.set(w / 2, h / 2);
        // max is half the shorter side, and the knob radius is a fifth of it.
        int max = Math.min(w, h) / 2;
        knobRadius = max / 5;
        // Factor 0 uses 40% of the room left beside the knob and factor 100 uses all of it. E.g.
        // 400x300 gives max 150 and knob 30, so factor 50 gives a radius of 84.
        radiusCircle = (int) ((max - knobRadius) * (0.4f + 0.6f * sizeFactor / 100f));
        // At least 2 px, so the rim stays visible on small views.
        circlePaint.setStrokeWidth(Math.max(2, max / 30));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!draw || radiusCircle <= 0) {
            return;
        }
        canvas.drawCircle(center.x, center.y, radiusCircle, circlePaint);
        // posX and posY are in units of the radius, so the knob's centre never leaves the circle.
        canvas.drawCircle(center.x + posX * radiusCircle, center.y + posY * radiusCircle, knobRadius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touched is set before onPress, so a listener calling setPosition cannot move the
                // knob under the finger.
                touched = true;
                for (Listener l : listeners) {
                    l.onPress(this);
                }
                moveTo(event.getX(), event.getY());
                // Returning true on DOWN is what keeps MOVE and UP coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL is handled like UP, so the stick does not stay deflected when a parent
                // takes the gesture.
                touched = false;
                posX = 0;
                posY = 0;
                // No onMove(0, 0) is sent on release; listeners get onRelease instead.
                invalidate();
                for (Listener l : listeners) {
                    l.onRelease(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float touchX, float touchY) {
        // Before layout there is no circle to map onto, and dividing by 0 would give infinities.
        if (radiusCircle <= 0) {
            return;
        }
        float x = (touchX - center.x) / radiusCircle;
        float y = (touchY - center.y) / radiusCircle;
        // Outside the circle the knob stays on its rim, in the direction of the finger.
        float len = (float) Math.sqrt(x * x + y * y);
        // E.g. a finger at (3r, 4r) from the centre gives len 5 and a knob at (0.6, 0.8).
        if (len > 1) {
            x /= len;
            y /= len;
        }
        posX = x;
        posY = y;
        invalidate();
        for (Listener l : listeners) {
            l.onMove(this, x, y);
        }
    }

    private static float clamp(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }
}
