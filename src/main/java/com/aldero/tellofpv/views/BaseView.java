package com.aldero.tellofpv.views;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * The content of a popup shown by MainActivity.showPopup: the activity hands over the window that
 * shows it, so the view can close itself.
 */
public class BaseView extends FrameLayout {
    /**
     * Null until setPopupWindow is called. Subclasses close themselves through it.
     */
    protected PopupWindow popupWindow;

    public BaseView(Context context) {
        super(context);
    }

    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }
}
