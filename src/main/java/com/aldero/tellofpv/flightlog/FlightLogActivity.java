/*
 * Builds the flight list once, in onCreate, from the static FlightLog.logs list; flights recorded
 * while the screen is open appear only once it is created again. The empty message is shown only
 * when that list has no entry, and each row is a text plus two buttons that hand that row's log to
 * the share and Earth helpers in Util.
 */
package com.aldero.tellofpv.flightlog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldero.tellofpv.BaseActivity;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Lists the flights recorded since the app started, newest first, each with "share KML" and
 * "open in Earth".
 */
public class FlightLogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_log);

        LinearLayout list = findViewById(R.id.flightLogList);
        findViewById(R.id.txtFlightLogEmpty).setVisibility(
                FlightLog.logs.isEmpty() ? View.VISIBLE : View.GONE);
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        // Walking the indexes downward turns the oldest-first list into newest first; with three
        // logs the rows are built for indexes 2, 1 and 0.
        for (int i = FlightLog.logs.size() - 1; i >= 0; i--) {
            // Final so that both click listeners of the row capture this row's own log.
            final FlightLog log = FlightLog.logs.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView text = new TextView(this);
            text.setText(Util.formatResource(R.string.flightlog_entry,
                    dateFormat.format(new Date(log.startTime)), log.getDurationSeconds(), log.samples.size()));
            // Width 0 with weight 1 makes the text take whatever width the two buttons leave.
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            Button share = new Button(this);
            share.setText(R.string.flightlog_share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.shareKml(log);
                }
            });
            row.addView(share);

            Button earth = new Button(this);
            earth.setText(R.string.flightlog_open_earth);
            earth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.openInEarth(log);
                }
            });
            row.addView(earth);

            list.addView(row);
        }

        findViewById(R.id.btnFlightLogClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
