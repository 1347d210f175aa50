/*
 * Shows whether vGPS is paid and lets the user start the purchase. showState sets the text, the
 * button and the activity result together, so closing returns whatever state was shown last.
 */
package com.aldero.tellofpv;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

import billing.standin.VgpsBilling;

/**
 * Says whether vGPS is purchased and offers the purchase through the store's billing. Returns
 * RESULT_OK once it is paid, RESULT_CANCELED otherwise.
 */
public class PurchaseVgpsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_vgps);
        showState();

        findViewById(R.id.btnVgpsPurchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the screen and result are refreshed, which hides the button and
                // switches to RESULT_OK if isPaid now agrees.
                if (VgpsBilling.purchase()) {
                    showState();
                } else {
                    Util.showMessage(R.string.vgps_purchase_unpaid);
                }
            }
        });
        findViewById(R.id.btnVgpsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showState() {
        boolean paid = VgpsBilling.isPaid();
        ((TextView) findViewById(R.id.txtVgpsState)).setText(paid ? R.string.vgps_purchased : R.string.vgps_not_purchased);
        findViewById(R.id.btnVgpsPurchase).setVisibility(paid ? View.GONE : View.VISIBLE);
        // Setting the result here rather than on close means Back also returns the state shown.
        setResult(paid ? RESULT_OK : RESULT_CANCELED);
    }
}
