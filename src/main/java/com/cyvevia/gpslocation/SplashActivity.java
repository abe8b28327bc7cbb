/*
 * Shows the splash screen and, unless ads were removed, tries to display one interstitial before
 * starting MainActivity. A 5 s timer, the ad's error callback, and its dismissal each lead to
 * openMainActivity. A flag there makes sure MainActivity starts only once. Before that, isAdShowed
 * is set in AppManager so that MainActivity knows whether an ad was just seen.
 */
package com.cyvevia.gpslocation;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.cyvevia.gpslocation.utilities.AppManager;

public class SplashActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    private CountDownTimer timer;
    /**
     * Set on the first call to openMainActivity, so the timer, ad error, and dismissal paths
     * cannot start MainActivity twice.
     */
    private boolean isMainActivityOpened = false;
    private final Handler handler = new Handler();

    private void loadAds() {
        // A single 5 s countdown acts as the fallback for when the ad neither loads nor fails in
        // time.
        timer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The timeout reports that no ad was seen, so MainActivity does not hold back its
                // first interstitial.
                AppManager.getInstance().isAdShowed = false;
                openMainActivity();
            }
        };
        timer.start();

        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // With the ad on screen, the timeout must not start MainActivity underneath it.
                // Dismissal takes over that job.
                timer.cancel();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // true makes MainActivity start its 60 s gap at creation instead of showing
                // another ad right away.
                AppManager.getInstance().isAdShowed = true;
                openMainActivity();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                AppManager.getInstance().isAdShowed = false;
                openMainActivity();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // An ad that loads while no activity is visible is not shown, and the 5 s timer
                // then opens MainActivity.
                if (NVApplication.isAnyActivityVisible())
                    showAd();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build());
    }

    /**
     * Cancelling the timer first means a start made through the ad callbacks cannot be followed by
     * a timeout call. The flag covers any remaining repeat.
     */
    private void openMainActivity() {
        if (timer != null)
            timer.cancel();

        if (isMainActivityOpened)
            return;
        isMainActivityOpened = true;
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the splash from the back stack, so Back from
        // MainActivity does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void showAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            // An invalidated ad is skipped, and the timer or error path then moves on to
            // MainActivity.
            if (interstitialAd.isAdInvalidated())
                return;
            interstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // With ads removed, the splash stays up for 2 s. There is no ad and no timer in that case.
        if (AppManager.getInstance().isAdsRemoved)
            handler.postDelayed(() -> openMainActivity(), 2000);
        else
            loadAds();
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early drops its pending start of MainActivity.
        if (timer != null)
            timer.cancel();
        handler.removeCallbacksAndMessages(null);
        if (interstitialAd != null)
            interstitialAd.destroy();
        super.onDestroy();
    }
}
