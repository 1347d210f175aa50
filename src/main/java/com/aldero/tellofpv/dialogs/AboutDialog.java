/*
 * Fills the About popup's text once, in the constructor: the layout is inflated, then four text
 * views get the app version, the install's device id from the app instance, the licence state from
 * the given store and the phone's GPS state. Nothing is refreshed while the popup stays open, so
 * the licence and GPS lines show the state at the moment it was built.
 */
package com.aldero.tellofpv.dialogs;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.aldero.tellofpv.MainActivity;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.gps.GpsState;
import com.aldero.tellofpv.util.Callback;
import com.aldero.tellofpv.util.LicenseStore;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.BaseView;
import com.aldero.vgps.R;

/**
 * The About popup: app version, licence state, this install's device id and the phone's GPS state.
 */
public class AboutDialog extends BaseView {
    private final LicenseStore licenseStore;

    public AboutDialog(MainActivity activity, LicenseStore licenseStore, Callback telemetryListener) {
        super(activity);
        this.licenseStore = licenseStore;
        // Inflating has to come first, because every findViewById below looks up views in this
        // layout.
        inflate(activity, R.layout.dialog_about, this);

        String version;
        try {
            // Reads the version name of the app's own package; the lookup declares a checked
            // NameNotFoundException, so it is caught and "?" is shown instead.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        ((TextView) findViewById(R.id.aboutTxtVersion)).setText(Util.formatResource(R.string.set_about_version, version));
        ((TextView) findViewById(R.id.aboutTxtDeviceId)).setText(
                Util.formatResource(R.string.set_about_device_id, TelloApp.getInstance().getAndroidId()));
        ((TextView) findViewById(R.id.aboutTxtLicence)).setText(describeLicence());
        ((TextView) findViewById(R.id.aboutTxtGps)).setText(describeGps(TelloApp.getInstance().getGpsState()));
    }

    /**
     * Only LICENSED and UNLICENSED have their own text, and only UNLICENSED adds the reason kept
     * by the store; any other state falls to the default and shows the checking text.
     */
    private String describeLicence() {
        switch (licenseStore.getState()) {
            case LICENSED:
                return Util.getString(R.string.set_about_licence_active);
            case UNLICENSED:
                return Util.formatResource(R.string.set_about_licence_inactive, licenseStore.getReason());
            default:
                return Util.getString(R.string.set_about_licence_checking);
        }
    }

    /**
     * OFF and NO_FIX get fixed texts; the default covers both INACCURATE and ACCURATE and prints
     * the fix's accuracy in metres.
     */
    private String describeGps(GpsState gps) {
        switch (gps.getStatus()) {
            case OFF:
                return Util.getString(R.string.set_about_gps_off);
            case NO_FIX:
                return Util.getString(R.string.set_about_gps_nofix);
            default:
                return Util.formatResource(R.string.set_about_gps_fix, gps.getAccuracy());
        }
    }
}
