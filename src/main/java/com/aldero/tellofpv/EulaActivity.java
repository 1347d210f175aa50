package com.aldero.tellofpv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.aldero.vgps.R;

/**
 * Shows the licence agreement. Accepting returns RESULT_OK with "showonstartup" false, so the
 * agreement is not shown again; declining (or back) returns RESULT_CANCELED.
 */
public class EulaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        findViewById(R.id.btnEulaAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller receives "showonstartup" only on this path.
                setResult(RESULT_OK, new Intent().putExtra("showonstartup", false));
                finish();
            }
        });
        findViewById(R.id.btnEulaDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same result the back key gives, since an activity's default result is
                // RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
