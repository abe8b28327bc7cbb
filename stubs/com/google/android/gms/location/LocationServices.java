// Stand-in for play-services-location's LocationServices: gives the settings client.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
