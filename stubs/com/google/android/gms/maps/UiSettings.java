// Stand-in for Google Maps' UiSettings: keeps the map's control and gesture flags.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * The map view ignores them; Google Maps defaults each to true.
     */
    boolean compassEnabled, rotateGesturesEnabled, myLocationButtonEnabled, tiltGesturesEnabled;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }
}
