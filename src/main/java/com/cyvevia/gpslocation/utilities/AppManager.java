/*
 * One eagerly built instance holds the settings as public fields that screens read and change
 * directly. load must run before save, since save writes through the preferences handle that load
 * obtains; keys never saved fall back to the defaults given in load.
 */
package com.cyvevia.gpslocation.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.GeomagneticField;

import com.cyvevia.gpslocation.R;

/**
 * The app's settings, shared by every screen. save() keeps them in SharedPreferences and load()
 * reads them back when the app starts; geomagneticField is kept in memory only.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private SharedPreferences preferences;

    public boolean isAdShowed;
    public boolean isAdsRemoved;
    public boolean isTrueNorth;
    public boolean isMetric;
    public boolean showGrid;
    public boolean showCompass;
    public int dateFormatType;
    public int timeFormatType;
    public int mapTypeId;
    public GeomagneticField geomagneticField;

    public static AppManager getInstance() {
        return instance;
    }

    public void load(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // isAdShowed is never written to the preferences, so each load starts with no ad counted
        // as shown.
        isAdShowed = false;
        geomagneticField = null;
        isAdsRemoved = preferences.getBoolean("isAdsRemoved", false);
        isTrueNorth = preferences.getBoolean("isTrueNorth", true);
        isMetric = preferences.getBoolean("isMetric", true);
        showGrid = preferences.getBoolean("showGrid", false);
        showCompass = preferences.getBoolean("showCompass", true);
        dateFormatType = preferences.getInt("dateFormatType", 0);
        timeFormatType = preferences.getInt("timeFormatType", 0);
        // The map type is kept as a resource id, the one for standard by default.
        mapTypeId = preferences.getInt("mapTypeId", R.id.standard);
    }

    public void save() {
        // apply writes in the background; the field values are taken now, and the two in-memory
        // fields are left out.
        preferences.edit()
                .putBoolean("isAdsRemoved", isAdsRemoved)
                .putBoolean("isTrueNorth", isTrueNorth)
                .putBoolean("isMetric", isMetric)
                .putBoolean("showGrid", showGrid)
                .putBoolean("showCompass", showCompass)
                .putInt("dateFormatType", dateFormatType)
                .putInt("timeFormatType", timeFormatType)
                .putInt("mapTypeId", mapTypeId)
                .apply();
    }

    public float pxFromDp(float dp) {
        // Uses the system display density, not a context's; at density 2, 84 dp gives 168 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
