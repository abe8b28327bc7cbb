/*
 * Each sensor event updates the cached vector for its type; once both have arrived, every event
 * rebuilds the rotation matrix and recomputes the azimuth. isTrueNorth and geomagneticField are
 * read from AppManager on each pass, so a change there shows on the next event. Views are optional
 * and may be set at any time; unset ones are skipped. start and stop register and unregister this
 * listener for both sensors.
 */
package com.cyvevia.gpslocation.utilities;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Reads the accelerometer and magnetometer while started and shows the azimuth on an arrow and two
 * texts, against true north when chosen and the declination is known, magnetic north otherwise.
 */
public class Compass implements SensorEventListener {

    private static final String[] HEADINGS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private final SensorManager sensorManager;
    /**
     * Readings are copied here so they outlive the event; the flags below record that each has
     * been filled at least once.
     */
    private final float[] gravity = new float[3], geomagnetic = new float[3];
    private boolean hasGravity, hasGeomagnetic;
    private ImageView arrowView;
    private TextView azimuthTextView, headingTextView;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setArrowImageView(ImageView arrowView) {
        this.arrowView = arrowView;
    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        this.azimuthTextView = azimuthTextView;
    }

    public void setHeadingTextView(TextView headingTextView) {
        this.headingTextView = headingTextView;
    }

    public void start() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        // The has-flags stay set, so after a restart the previous readings are used until fresh
        // ones arrive.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        float[] r = new float[9], orientation = new float[3];
        // getRotationMatrix fails when the gravity reading is too weak, as in free fall; that
        // event is then skipped.
        if (!hasGravity || !hasGeomagnetic || !SensorManager.getRotationMatrix(r, null, gravity, geomagnetic))
            return;
        SensorManager.getOrientation(r, orientation);
        // Element 0 is the azimuth in radians from -π to π, so this gives -180 to 180 degrees.
        float azimuth = (float) Math.toDegrees(orientation[0]);
        GeomagneticField field = AppManager.getInstance().geomagneticField;
        if (AppManager.getInstance().isTrueNorth && field != null)
            azimuth += field.getDeclination();
        // Wraps into 0 to 360: -10 becomes (-10 + 360) % 360 = 350, and 365 after declination
        // becomes 5.
        azimuth = (azimuth % 360 + 360) % 360;

        if (arrowView != null)
            arrowView.setRotation(-azimuth);
        if (azimuthTextView != null)
            azimuthTextView.setText(String.format(Locale.US, "%d°", Math.round(azimuth) % 360));
        if (headingTextView != null)
            headingTextView.setText(HEADINGS[(int) ((azimuth + 22.5f) / 45) % 8]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
