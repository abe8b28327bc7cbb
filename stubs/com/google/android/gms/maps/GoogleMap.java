// Stand-in for Google Maps' GoogleMap: keeps camera, markers, map type and style and shows them in a
// plain map view (a background colour for the type or style, marker icons at their projected
// positions, the adapter's info window above its marker). No tiles are rendered.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    /** Background per map type: none, normal, satellite, terrain, hybrid. */
    private static final int[] TYPE_COLORS = {0xFFFFFFFF, 0xFFF2EFE9, 0xFF4B5E3A, 0xFFD9DDBF, 0xFF5E4B32};

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final MapView view;
    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private Integer styleColor;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private Marker infoMarker;
    private View infoView;
    private final Runnable idle = () -> {
        if (onCameraIdleListener != null)
            onCameraIdleListener.onCameraIdle();
    };

    GoogleMap(Context context) {
        this.context = context;
        view = new MapView(context);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once (zoom kept within 2..21), then calls the idle listener from the main loop. */
    public void animateCamera(CameraUpdate update) {
        CameraPosition c = update.apply.apply(camera);
        camera = new CameraPosition(c.target, Math.max(2, Math.min(21, c.zoom)), c.tilt);
        view.requestLayout();
        view.invalidate();
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    public Projection getProjection() {
        int w = view.getWidth(), h = view.getHeight();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (w == 0 || h == 0) {
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        return new Projection(camera, w, h, dm.density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getTitle(), this::showInfoWindow);
        markers.put(marker, options);
        view.invalidate();
        return marker;
    }

    /** Removes all markers and the info window. */
    public void clear() {
        markers.clear();
        hideInfoWindow();
        view.invalidate();
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** Keeps the style's base colour: the first geometry colour without a feature type. */
    public boolean setMapStyle(MapStyleOptions style) {
        styleColor = null;
        view.invalidate();
        if (style == null)
            return true;
        try {
            JSONArray rules = new JSONArray(style.json);
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray stylers = rule.optJSONArray("stylers");
                if (rule.has("featureType") || !"geometry".equals(rule.optString("elementType")) || stylers == null)
                    continue;
                for (int j = 0; j < stylers.length(); j++) {
                    String color = stylers.getJSONObject(j).optString("color", null);
                    if (color != null) {
                        styleColor = Color.parseColor(color);
                        return true;
                    }
                }
            }
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** LocationManager's last fix (GPS, else network) while the my-location layer is on; otherwise null. */
    public Location getMyLocation() {
        if (!myLocationEnabled)
            return null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** The camera is at rest once the map has loaded, so a new listener hears one idle from the main loop. */
    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    /** Shows the adapter's window (or contents) for a marker still on the map; with neither, nothing. */
    private void showInfoWindow(Marker marker) {
        if (!markers.containsKey(marker))
            return;
        hideInfoWindow();
        View v = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        // Contents are used as the whole window here, whereas Google Maps puts them inside its
        // default window frame.
        if (v == null && infoWindowAdapter != null)
            v = infoWindowAdapter.getInfoContents(marker);
        // With no adapter, or with both adapter views null, nothing is shown, where Google Maps
        // shows its default window with the title.
        if (v == null)
            return;
        v.setOnClickListener(x -> {
            if (onInfoWindowClickListener != null)
                onInfoWindowClickListener.onInfoWindowClick(marker);
        });
        infoMarker = marker;
        infoView = v;
        // The view stays live inside the map view; Google Maps draws an info window as a static
        // image, so controls inside it do not react.
        view.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoView != null)
            view.removeView(infoView);
        infoView = null;
        infoMarker = null;
    }

    /** Where a marker's icon is drawn: its bottom centre on the marker's position. */
    private Rect iconBounds(Projection projection, MarkerOptions options) {
        Point p = projection.toScreenLocation(options.getPosition());
        Drawable icon = icon(options);
        int w = icon == null ? 0 : icon.getIntrinsicWidth(), h = icon == null ? 0 : icon.getIntrinsicHeight();
        return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
    }

    private Drawable icon(MarkerOptions options) {
        return options.getIcon() == null ? null : context.getDrawable(options.getIcon().resId);
    }

    class MapView extends FrameLayout {
        MapView(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mapType == MAP_TYPE_NORMAL && styleColor != null ? styleColor : TYPE_COLORS[mapType]);
            Projection projection = getProjection();
            for (MarkerOptions options : markers.values()) {
                Drawable icon = icon(options);
                if (icon != null) {
                    icon.setBounds(iconBounds(projection, options));
                    icon.draw(canvas);
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (infoView == null)
                return;
            Rect icon = iconBounds(getProjection(), markers.get(infoMarker));
            int w = infoView.getMeasuredWidth(), h = infoView.getMeasuredHeight();
            infoView.layout(icon.centerX() - w / 2, icon.top - h, icon.centerX() - w / 2 + w, icon.top);
        }

        /** A tap on a marker shows its info window; a tap elsewhere hides the shown one. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only lifted touches are handled, so drags and pinches never move the camera, unlike
            // Google Maps' gestures.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                Marker hit = null;
                Projection projection = getProjection();
                for (Map.Entry<Marker, MarkerOptions> e : markers.entrySet())
                    if (iconBounds(projection, e.getValue()).contains((int) event.getX(), (int) event.getY()))
                        hit = e.getKey();
                // A hit only opens the window; Google Maps by default also moves the camera to
                // centre the tapped marker.
                if (hit != null)
                    showInfoWindow(hit);
                else
                    hideInfoWindow();
            }
            return true;
        }
    }
}
