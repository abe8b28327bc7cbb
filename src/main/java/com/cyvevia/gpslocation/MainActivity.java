/*
 * Hosts the map screen and owns the single interstitial ad for the running app. Any SHOW_AD local
 * broadcast, such as the ones LibraryActivity sends, reaches showInterstitial through a receiver
 * registered in onCreate and removed in onDestroy. Each dismissal records the time and loads a
 * fresh ad, so a new ad is shown at most once a minute. It also offers a check that asks the user
 * to enable high-accuracy location when the settings fall short.
 */
package com.cyvevia.gpslocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.cyvevia.gpslocation.utilities.AppManager;

public class MainActivity extends FragmentActivity {
    private InterstitialAd mInterstitialAd;
    /**
     * Stays 0 until an ad is dismissed, unless the splash already showed an ad, in which case
     * onCreate sets it.
     */
    private long lastAdShown;
    private final Handler adRetryHandler = new Handler();
    /**
     * 60,000 ms is the shortest gap between interstitials.
     */
    private static final long AdInterval = 1 * 60 * 1000;

    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };

    /**
     * Destroys the previous ad before replacing it, so only one ad object is held at a time.
     */
    private void loadAds() {
        if (mInterstitialAd != null)
            mInterstitialAd.destroy();

        mInterstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // The dismissal time starts the 60 s gap, and the immediate reload prepares the
                // next ad.
                lastAdShown = System.currentTimeMillis();
                loadAds();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Retries after 5 s, and keeps doing so for as long as errors continue and the
                // screen lives.
                adRetryHandler.postDelayed(() -> loadAds(), 5000);
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        mInterstitialAd.loadAd(mInterstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build());
    }

    /**
     * Checks the settings against a 10 s, high-accuracy request with a 5 s fastest interval. When
     * the check fails in a way the system can resolve, it opens the resolution dialog with request
     * code 105.
     */
    public void checkSettingsForLocationServices() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this)
                .checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, response -> {
        });

        task.addOnFailureListener(this, e -> {
            if (e instanceof ResolvableApiException) {
                try {
                    ((ResolvableApiException) e).startResolutionForResult(MainActivity.this, 105);
                } catch (IntentSender.SendIntentException ex) {
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // If the splash screen already showed an ad, this starts the 60 s gap now, so the map does
        // not open straight into a second ad.
        if (AppManager.getInstance().isAdShowed)
            lastAdShown = System.currentTimeMillis();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MapFragment()).commit();

        loadAds();

        // Registered after loadAds, so a broadcast always finds an ad object to test.
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));
    }

    @Override
    protected void onDestroy() {
        // Drops pending error retries so that loadAds never runs after this activity is gone.
        adRetryHandler.removeCallbacksAndMessages(null);
        if (mInterstitialAd != null)
            mInterstitialAd.destroy();

        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        } catch (Exception e) {
        }
    }

    public void showInterstitial() {
        if (AppManager.getInstance().isAdsRemoved)
            return;
        // A loaded but invalidated ad is replaced rather than shown. This request then shows
        // nothing, and a later broadcast can use the new ad.
        if (mInterstitialAd != null && mInterstitialAd.isAdLoaded() && mInterstitialAd.isAdInvalidated())
            loadAds();
        else if (NVApplication.isAnyActivityVisible() && mInterstitialAd != null && mInterstitialAd.isAdLoaded()) {
            long time = System.currentTimeMillis();
            // Example: if lastAdShown is 0, the gap is huge and the ad shows. If an ad was
            // dismissed 30 s ago, the gap is 30,000 ms, which is not above 60,000, so nothing
            // shows.
            if ((time - lastAdShown) > AdInterval)
                mInterstitialAd.show();
        }
    }
}
