/*
 * Stand-in for the support library's android.support.v4.app.Fragment (not available here): a plain
 * platform android.app.Fragment, so pages are shown with the activity's getFragmentManager().
 * getActivity, getContext, isAdded, onCreateView and the lifecycle come from the platform class.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
