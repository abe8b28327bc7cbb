// Stand-in for Google Maps' Projection: converts between screen pixels and LatLng with the
// Web-Mercator projection (the world is 256 dp wide at zoom 0); tilt is not taken into account.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double world, cx, cy;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        world = 256 * density * Math.pow(2, camera.zoom);
        cx = x(camera.target.longitude);
        cy = y(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    private double x(double lng) {
        return (lng + 180) / 360 * world;
    }

    private double y(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    /**
     * Package-private here, though public in Google Maps.
     */
    Point toScreenLocation(LatLng p) {
        double dx = x(p.longitude) - cx;
        dx -= world * Math.round(dx / world);
        return new Point((int) Math.round(dx + width / 2.0), (int) Math.round(y(p.latitude) - cy + height / 2.0));
    }

    LatLng fromScreenLocation(Point p) {
        double mx = cx + p.x - width / 2.0, my = cy + p.y - height / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my / world)))), mx / world * 360 - 180);
    }

    /**
     * Only latLngBounds is filled; Google Maps' VisibleRegion also gives the four corner points.
     */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }
}
