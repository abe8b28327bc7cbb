// Stand-in for Facebook Audience Network's InterstitialAd: no network. loadAd "loads" a plain
// placeholder later on the main thread; show() puts it up as a full-screen dialog built in code
// ("Ad" and a Close button) and calls the listener as an ad would: loaded, displayed, dismissed.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InterstitialAd implements Ad {
    /** A loaded ad goes stale after an hour, as a real one does. */
    private static final long EXPIRY = 60 * 60 * 1000;
    private final Context context;
    private InterstitialAdListener listener;
    private Dialog dialog;
    /** When the ad was loaded, or -1 when none is loaded (an ad is shown once). */
    private long loadedAt = -1;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public InterstitialLoadAdConfig buildLoadAdConfig() {
        return new InterstitialLoadAdConfig();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null)
                return; // destroyed meanwhile
            loadedAt = SystemClock.elapsedRealtime();
            listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loadedAt >= 0;
    }

    @Override
    public boolean isAdInvalidated() {
        return isAdLoaded() && SystemClock.elapsedRealtime() - loadedAt > EXPIRY;
    }

    public boolean show() {
        if (!isAdLoaded())
            return false;
        loadedAt = -1;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.DKGRAY);
        TextView text = new TextView(context);
        text.setText("Ad");
        text.setTextColor(Color.WHITE);
        text.setTextSize(48);
        text.setGravity(Gravity.CENTER);
        Button close = new Button(context);
        close.setText("Close");
        layout.addView(text);
        layout.addView(close);
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> {
            dialog = null;
            if (listener != null)
                listener.onInterstitialDismissed(this);
        });
        dialog.show();
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        return true;
    }

    @Override
    public void destroy() {
        listener = null;
        loadedAt = -1;
        if (dialog != null)
            dialog.dismiss();
    }

    /** The load config and its builder in one. */
    public static class InterstitialLoadAdConfig {
        private InterstitialAdListener listener;

        public InterstitialLoadAdConfig withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return this;
        }
    }
}
