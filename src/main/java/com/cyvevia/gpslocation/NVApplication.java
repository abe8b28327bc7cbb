package com.cyvevia.gpslocation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;
import com.cyvevia.gpslocation.utilities.AppManager;

/**
 * Sets up the pin database and the saved settings, saves the settings whenever a screen pauses,
 * and counts the app's resumed activities so ads are shown only while one of them is on screen.
 */
public class NVApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Local broadcast that asks MainActivity to show an interstitial.
     */
    public static final String SHOW_AD = "com.cyvevia.gpslocation.SHOW_AD";
    private static int visibleActivities;

    public static boolean isAnyActivityVisible() {
        return visibleActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        visibleActivities = 0;
        ActiveAndroid.initialize(this);
        AppManager.getInstance().load(this);
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        visibleActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        visibleActivities--;
        AppManager.getInstance().save();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
