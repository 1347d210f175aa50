package com.aldero.tellofpv.settings;

/**
 * A settings page shown as one tab of a page set: the tab is titled by getTabTitle(), refresh()
 * runs when the tab is shown and onTabHidden() when it is left.
 */
public interface TabPage {
    int getTabTitle();

    void onTabHidden();

    /**
     * may run before onCreateView, so implementations must check their views for null
     */
    void refresh();
}
