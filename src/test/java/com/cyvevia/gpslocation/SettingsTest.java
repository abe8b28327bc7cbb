/*
 * Robolectric tests of SettingsActivity: the paired option buttons and their persistence, the
 * tell-a-friend share, and the remove-ads purchase through a test store on BillingClient. The
 * store is static and is replaced before each test, so catalogue, owned purchases and the
 * completion flag do not carry over between tests. reload() puts AppManager fields back to
 * defaults before load, so any value that differs afterwards must have come from saved storage.
 */
package com.cyvevia.gpslocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cyvevia.gpslocation.models.PinInfo;
import com.cyvevia.gpslocation.utilities.AppManager;
import com.cyvevia.gpslocation.utilities.CustomTypefaceSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppManager am = AppManager.getInstance();
    private ActivityController<SettingsActivity> ctl;
    private SettingsActivity act;

    @Before
    public void reset() {
        // A fresh store starts with an empty catalogue, no owned purchases and purchases not
        // completing.
        BillingClient.testStore = new BillingClient.TestStore();
    }

    private void start() {
        ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
        act = ctl.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View v(int id) {
        return act.findViewById(id);
    }

    private void tap(int id) {
        v(id).performClick();
        idle();
    }

    private void reload() {
        am.isAdsRemoved = false;
        am.isTrueNorth = am.isMetric = true;
        am.dateFormatType = am.timeFormatType = 0;
        am.load(RuntimeEnvironment.getApplication());
    }

    /**
     * Offers the remove_ads in-app product; the JSON is given in relaxed form without quotes.
     */
    private void offer() throws Exception {
        BillingClient.testStore.catalogue.add(new SkuDetails("{productId:remove_ads,type:inapp}"));
    }

    /** Exclusive choices, saved on pause, reloaded at app start and used by a library row. */
    @Test
    public void choicesAreExclusiveSavedAndUsed() {
        start();
        // Buttons come in exclusive pairs. Tapping the first of each pair must select it and
        // deselect its partner, so even indexes end up selected and odd ones not.
        int[] ids = {R.id.btnMagnetic, R.id.btnTrue, R.id.btnImperial, R.id.btnMetric,
                R.id.btnDateFormat2, R.id.btnDateFormat1, R.id.btnTimeFormat12, R.id.btnTimeFormat24};
        for (int i = 0; i < ids.length; i += 2) tap(ids[i]);
        for (int i = 0; i < ids.length; i++) assertEquals(i % 2 == 0, v(ids[i]).isSelected());
        Spanned label = (Spanned) ((TextView) v(R.id.btnDateFormat1)).getText();
        // The unselected date format label carries exactly one custom typeface span.
        assertEquals(1, label.getSpans(0, label.length(), CustomTypefaceSpan.class).length);
        ctl.pause();
        reload();
        assertFalse(am.isTrueNorth || am.isMetric);
        // Tapping btnDateFormat2 and btnTimeFormat12 is stored as type 1 for each.
        assertEquals(1, am.dateFormatType);
        assertEquals(1, am.timeFormatType);
        PinInfo pin = new PinInfo();
        pin.date = 1614870367000L;
        pin.save();
        RecyclerView list = Robolectric.buildActivity(LibraryActivity.class).setup().get().findViewById(R.id.recyclerView);
        // The 300 ms lets the list load its rows and lay out before the first child is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        TextView row = list.getChildAt(0).findViewById(R.id.txtDateTime);
        // The library row renders the saved timestamp in UTC, using the 12-hour time and day-first
        // date just reloaded.
        assertEquals("GMT03:06 PM  THU04.03.2021", row.getText().toString());
    }

    /** Tell a friend opens a chooser sharing the store link as plain text. */
    @Test
    public void tellAFriendSharesStoreLink() {
        start();
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its visible text, not by id.
        act.getWindow().getDecorView().findViewsWithText(found, "Tell a friend", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.cyvevia.gpslocation"));
    }

    /** A completed purchase hides the button, removes ads and is saved. */
    @Test
    public void purchaseRemovesAdsAndIsSaved() throws Exception {
        offer();
        // With completion on, tapping remove-ads finishes the purchase at once.
        BillingClient.testStore.completePurchases = true;
        start();
        tap(R.id.btnRemoveAds);
        assertEquals(View.GONE, v(R.id.btnRemoveAds).getVisibility());
        // Reloading from storage shows the ads-removed state was saved, not just set in memory.
        reload();
        assertTrue(am.isAdsRemoved);
    }

    /** No product gives a toast, a cancelled purchase keeps the button, an owned one is restored and acknowledged. */
    @Test
    public void removeAdsToastCancelAndRestore() throws Exception {
        start();
        // With nothing in the catalogue, the tap only shows the toast, whose text is checked as
        // written.
        tap(R.id.btnRemoveAds);
        assertEquals("Pleas try again later", ShadowToast.getTextOfLatestToast());
        offer();
        start();
        // Purchases are not completed by this store setting, so the flow ends like a cancel and
        // nothing changes.
        tap(R.id.btnRemoveAds);
        assertEquals(View.VISIBLE, v(R.id.btnRemoveAds).getVisibility());
        assertFalse(am.isAdsRemoved);
        Purchase owned = new Purchase("{productId:remove_ads,purchaseToken:t}", "");
        BillingClient.testStore.owned.add(owned);
        // Starting again with an owned purchase restores it on open: the button hides, ads are
        // removed, and the purchase is acknowledged.
        start();
        assertEquals(View.GONE, v(R.id.btnRemoveAds).getVisibility());
        assertTrue(am.isAdsRemoved && owned.isAcknowledged());
    }
}
