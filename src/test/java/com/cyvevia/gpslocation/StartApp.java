/*
 * A smoke run with no assertions that fails only if something throws. It feeds one fix, prints a
 * selection of readouts to standard output, and draws the window into a PNG for viewing.
 */
package com.cyvevia.gpslocation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/** Starts the app under Robolectric: the launcher's splash hands over to the main screen, which gets one GPS fix. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Five seconds of looper time let the splash's delayed handover start MainActivity, whose
        // intent is then used to build it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85837);
        fix.setLongitude(2.294481);
        fix.setAccuracy(5);
        shadowOf(locationManager).simulateLocation(fix);
        // Each round advances the looper by 100 ms and also sleeps 50 ms of real time, so both
        // posted UI work and background lookups can finish before reading.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        for (int id : new int[]{R.id.localTimeTextView, R.id.gmtTimeTextView, R.id.dateTextView, R.id.accurTxt,
                R.id.txtCoord1, R.id.txtCoord4, R.id.txtCoord6, R.id.txtCoord7, R.id.txtDistance, R.id.lblAddress})
            System.out.println(((TextView) main.findViewById(id)).getText());
        View screen = main.getWindow().getDecorView();
        // Native graphics mode makes drawing produce real pixels. The bitmap matches the laid-out
        // window size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
