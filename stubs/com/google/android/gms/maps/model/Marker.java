// Stand-in for Google Maps' Marker: a marker on the map; showInfoWindow asks the map to show its window.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final String title;
    private final Consumer<Marker> onShowInfoWindow;

    public Marker(String title, Consumer<Marker> onShowInfoWindow) {
        this.title = title;
        this.onShowInfoWindow = onShowInfoWindow;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        onShowInfoWindow.accept(this);
    }
}
