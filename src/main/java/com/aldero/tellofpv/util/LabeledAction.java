package com.aldero.tellofpv.util;

/**
 * Something shown to the user under a string resource: an action, an axis or a settings page.
 */
public interface LabeledAction {
    /**
     * A string resource id, not the text itself.
     */
    int getLabelResId();
}
