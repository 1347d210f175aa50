package com.aldero.tellofpv;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

/**
 * Shows the phone's compass heading while the pilot points the phone's camera the way the
 * drone's camera faces. OK returns RESULT_OK with "heading" (degrees from north) and "loc" (the
 * phone's last location); cancel returns RESULT_CANCELED.
 */
public class CameraCompassActivity extends BaseActivity implements SensorEventListener {
    private SensorManager sensorManager;
    private final float[] rotation = new float[9];
    private float[] gravity;
    private float[] geomagnetic;
    /**
     * NaN until the first sensor reading, so OK pressed before then returns NaN as the heading.
     */
    private float heading = Float.NaN;
    private TextView txtHeading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_compass);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        txtHeading = findViewById(R.id.txtCompassHeading);

        findViewById(R.id.btnCompassOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location loc = TelloApp.getInstance().getGpsState().getLocation();
                setResult(RESULT_OK, new Intent().putExtra("heading", heading).putExtra("loc", loc));
                finish();
            }
        });
        findViewById(R.id.btnCompassCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The phone's fix is kept fresh while this screen covers the main one.
        getApp().startTelemetry();
        // The rotation vector sensor where the phone has one, else accelerometer and magnetometer.
        Sensor rv = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rv != null) {
            sensorManager.registerListener(this, rv, SensorManager.SENSOR_DELAY_UI);
        } else {
            Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // With only one of the two sensors, no rotation matrix is ever built and the heading
            // stays NaN.
            if (acc != null) sensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI);
            if (mag != null) sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters every sensor this listener holds and ends the location updates started in
        // onResume, so the two stay paired.
        sensorManager.unregisterListener(this);
        getApp().stopTelemetry();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(rotation, event.values);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                // Copied because the platform may reuse the event's values array for later events.
                gravity = event.values.clone();
                // Until both readings exist, or while getRotationMatrix fails, the heading and its
                // text are left as they were.
                if (geomagnetic == null || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
                    return;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone();
                if (gravity == null || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
                    return;
                break;
            default:
                return;
        }
        // The back camera looks along the phone's -Z axis; its east and north parts in world
        // coordinates are -R[2] and -R[5], whatever way the phone is turned on screen.
        double deg = Math.toDegrees(Math.atan2(-rotation[2], -rotation[5]));
        // atan2 gives -180 to 180 degrees; adding 360 before the modulo maps this to 0–360, e.g.
        // -90 becomes 270.
        heading = (float) ((deg + 360.0) % 360.0);
        txtHeading.setText(Util.formatResource(R.string.compass_heading, heading, Util.compassDirection(heading)));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
