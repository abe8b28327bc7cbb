/*
 * Robolectric tests of when interstitials appear on the splash and main screens. The main looper
 * is advanced by hand with idle, so delays run only when a test lets time pass. An ad counts as
 * shown only while it is the latest dialog and still showing. Tests set isAdsRemoved and
 * isAdShowed on the AppManager singleton directly before building a screen.
 */
package com.cyvevia.gpslocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvevia.gpslocation.utilities.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyvevia.gpslocation")
public class AdsTest {
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Dialog ad() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only one still showing is returned.
        return d != null && d.isShowing() ? d : null;
    }

    private static void close(Dialog d) {
        ArrayList<View> v = new ArrayList<>();
        // The close control is found by its visible text; get(0) throws if the dialog has none.
        d.getWindow().getDecorView().findViewsWithText(v, "Close", View.FIND_VIEWS_WITH_TEXT);
        v.get(0).performClick();
        idle(0);
    }

    private static void assertOpensMain(SplashActivity s) {
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The flags must match exactly, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
    }

    private static MainActivity main() {
        // The clock jumps two minutes first, so a one-minute gap counted from an earlier ad has
        // already passed.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        return m;
    }

    private static void tap(MainActivity m) {
        // The zoom-in button is the tool tap these tests use.
        m.findViewById(R.id.btnZoomIn).performClick();
        idle(0);
    }

    /** The launch ad shows while visible; closing it opens MainActivity and marks the ad shown. */
    @Test
    public void splashShowsAdThenOpensMain() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(0);
        Dialog d = ad();
        assertNotNull(d);
        // Six seconds on, past the 5 s fallback, nothing has opened while the ad stays up.
        idle(6000);
        assertNull(shadowOf(s).getNextStartedActivity());
        close(d);
        assertOpensMain(s);
        assertTrue(AppManager.getInstance().isAdShowed);
    }

    /** An ad loaded while not visible is skipped and MainActivity opens at 5 s; ads removed: at 2 s, no ad. */
    @Test
    public void splashFallsBackToMain() {
        // Created and started but never resumed, so no activity counts as visible when the ad
        // loads.
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).create().start().get();
        idle(4900);
        assertNull(shadowOf(s).getNextStartedActivity());
        // Opening falls between 4.9 s and 5.1 s.
        idle(200);
        assertOpensMain(s);
        AppManager.getInstance().isAdsRemoved = true;
        s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1900);
        assertNull(shadowOf(s).getNextStartedActivity());
        idle(200);
        assertOpensMain(s);
        assertNull(ad());
    }

    /** A SHOW_AD broadcast or a tool tap shows a loaded ad at most once a minute. */
    @Test
    public void mainShowsAdOncePerMinute() {
        MainActivity m = main();
        LocalBroadcastManager.getInstance(m).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idle(0);
        close(ad());
        tap(m);
        assertNull(ad());
        // 61 s moves past the minute since the ad closed.
        idle(61000);
        tap(m);
        assertNotNull(ad());
    }

    /** No ad with ads removed; a just-shown splash ad starts the minute. */
    @Test
    public void mainAdRules() {
        AppManager.getInstance().isAdsRemoved = true;
        tap(main());
        assertNull(ad());
        AppManager.getInstance().isAdsRemoved = false;
        // Ads are allowed again, but a splash ad marked as shown blocks the first one in
        // MainActivity.
        AppManager.getInstance().isAdShowed = true;
        tap(main());
        assertNull(ad());
    }
}
