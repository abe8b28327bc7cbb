/*
 * Robolectric tests of Compass that check the azimuth text, heading letter and arrow rotation it
 * writes into three shared views. Each point call sets the true-north flag and geomagnetic field
 * on the AppManager singleton, starts a fresh Compass bound to those views, sends one
 * accelerometer and one magnetometer event through the shadow sensor manager, then stops it. The
 * assertions read the views afterwards, so each call overwrites what the one before it showed.
 */
package com.cyvevia.gpslocation.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final TextView azimuth = new TextView(ctx), heading = new TextView(ctx);
    private final ImageView arrow = new ImageView(ctx);

    /** Feeds a started compass a flat device whose top points deg from magnetic north. */
    private void point(boolean trueNorth, GeomagneticField field, double deg) {
        AppManager.getInstance().isTrueNorth = trueNorth;
        AppManager.getInstance().geomagneticField = field;
        ShadowSensorManager sm = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sm.addSensor(acc);
        sm.addSensor(mag);
        Compass c = new Compass(ctx);
        c.setArrowImageView(arrow);
        c.setAzimuthTextView(azimuth);
        c.setHeadingTextView(heading);
        c.start();
        double a = Math.toRadians(deg);
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.8f}).build());
        // With gravity along +z the device lies face up, and this horizontal field puts the top
        // deg clockwise from magnetic north. For example, deg 90 gives (-20, 0), so north lies to
        // the device's left and the top points east; the -40 z part only adds a downward dip.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[]{(float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40}).build());
        c.stop();
    }

    @Test
    public void azimuthAddsDeclinationOnlyForTrueNorthWithKnownField() {
        GeomagneticField f = new GeomagneticField(47.6f, -122.3f, 0, 1700000000000L);
        point(true, f, 100);
        assertEquals(Math.round(100 + f.getDeclination()) + "°", azimuth.getText().toString());
        // The arrow turns opposite to the azimuth, within half a degree.
        assertEquals(-100 - f.getDeclination(), arrow.getRotation(), 0.5f);
        point(false, f, 100);
        assertEquals("100°", azimuth.getText().toString());
        assertEquals(-100, arrow.getRotation(), 0.5f);
        point(true, null, 100);
        assertEquals("100°", azimuth.getText().toString());
    }

    @Test
    public void headingLettersCoverEightSectorsAndWrap() {
        // 22 and 23 fall on either side of the N/NE edge, and 337 and 338 on either side of the
        // NW/N edge; 359.8 checks the wrap back to N.
        double[] deg = {0, 22, 23, 67, 90, 135, 180, 225, 270, 315, 337, 338, 359.8};
        String[] want = {"N", "N", "NE", "NE", "E", "SE", "S", "SW", "W", "NW", "NW", "N", "N"};
        for (int i = 0; i < deg.length; i++) {
            point(false, null, deg[i]);
            assertEquals(deg[i] + "", want[i], heading.getText().toString());
        }
        // The last reading, 359.8, shows as 0° rather than 360°.
        assertEquals("0°", azimuth.getText().toString());
    }
}
