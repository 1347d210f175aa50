/*
 * Stand-in for the support library's android.support.v4.widget.DrawerLayout (not available here).
 * The first child is the content; a child with layout_gravity start (or end) is a drawer, hidden
 * until openDrawer shows it above the content. A touch outside an open drawer closes it. No
 * sliding animation and no swiping.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child)) {
                child.setVisibility(GONE);
            }
        }
    }

    /** Swiping is not supported, so locking a drawer closed changes nothing. */
    public void setDrawerLockMode(int lockMode) {
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        // openDrawer and closeDrawer ignore a gravity with no drawer, where the support
        // DrawerLayout throws IllegalArgumentException.
        if (drawer != null) {
            drawer.setVisibility(VISIBLE);
            drawer.bringToFront();
        }
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null) {
            drawer.setVisibility(GONE);
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean closed = false;
            for (int i = 1; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isDrawer(child) && child.getVisibility() == VISIBLE
                        && (ev.getX() < child.getLeft() || ev.getX() >= child.getRight())) {
                    child.setVisibility(GONE);
                    closed = true;
                }
            }
            if (closed) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isDrawer(View child) {
        return horizontal(((LayoutParams) child.getLayoutParams()).gravity) != 0;
    }

    private View findDrawer(int gravity) {
        int side = horizontal(gravity);
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (side != 0 && horizontal(((LayoutParams) child.getLayoutParams()).gravity) == side) {
                return child;
            }
        }
        return null;
    }

    private int horizontal(int gravity) {
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return (side == Gravity.LEFT || side == Gravity.RIGHT) ? side : 0;
    }
}
