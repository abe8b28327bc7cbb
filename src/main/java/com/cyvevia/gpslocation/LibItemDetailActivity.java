/*
 * Shows one saved pin, found by the "id" extra of the launching intent, as date and time text,
 * seven coordinate formats and a marker on a Google map, and lets the user rename, delete, share
 * or text it. onCreate loads the PinInfo row and fills the text views before the map exists.
 * onMapReady then stores the map, installs the info window adapter, draws the marker through
 * reloadPins and applies the stored map type. While mMap is still null, button handlers ask for
 * the map again with getMapAsync instead of acting. Grid visibility and map type are read from and
 * written back to the AppManager singleton, not kept in this activity.
 */
package com.cyvevia.gpslocation;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyvevia.gpslocation.common.CoordinateConverter;
import com.cyvevia.gpslocation.models.PinInfo;
import com.cyvevia.gpslocation.utilities.AppManager;
import com.cyvevia.gpslocation.utilities.CustomTypefaceSpan;
import com.cyvevia.gpslocation.utilities.GridView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LibItemDetailActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * Null until onMapReady or the callback in reloadPins sets it; the button handlers test it and
     * request the map instead of acting while it is null.
     */
    private GoogleMap mMap;
    /**
     * Loaded in onCreate, which finishes the activity when no row matches, so the rest of the code
     * reads it without null checks.
     */
    private PinInfo pinInfo;
    private ImageView btn3D;
    /**
     * Custom view whose grid is toggled by btnGrid and switched into 3D mode together with btn3D.
     */
    private GridView gridView;
    /**
     * Page indicators for the two pager pages; onPageSelected keeps the selected state on the dot
     * of the current page.
     */
    private View dot1, dot2;

    /**
     * onCreate replaces the patterns below, except dayOfWeekFormat's, from the AppManager
     * settings; only the GMT and marker formats are switched to UTC, and the rest format in the
     * device time zone.
     */
    private SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    private SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE", Locale.US);
    /**
     * Three-letter day name followed directly by the date; the info window restyles its first
     * three characters.
     */
    private SimpleDateFormat dateFormatMarker = new SimpleDateFormat("EEEMM.dd.yyyy", Locale.US);

    /**
     * Index of the map_menu item that changeMapType highlights; setMapType sets it to a value from
     * 0 to 8 for the nine map ids it recognises.
     */
    private int popUpPos = 0;
    private TextView localTimeTextView, gmtTimeTextView, dateTextView;
    private TextView txtCoord1, txtCoord2, txtCoord3, txtCoord4, txtCoord5, txtCoord6, txtCoord7;
    private Marker currentMarker;
    /**
     * Package-private so SheetAnimatorListener can hide it after its fade-out ends.
     */
    View laySheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_detail);

        // Any missing input (no intent, no extras or no matching row) closes the screen before any
        // view is touched.
        if (getIntent() == null) {
            finish();
            return;
        }

        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        // Bundle.getLong returns 0 when the key is absent, and that 0 is passed to the query like
        // any other id.
        long id = getIntent().getExtras().getLong("id");
        // executeSingle gives the first matching row or null, and the null case is handled just
        // below.
        pinInfo = new Select().from(PinInfo.class).where("Id = ?", id).executeSingle();
        if (pinInfo == null) {
            finish();
            return;
        }

        // findViews must run first, because initListeners and initInfo use the fields it fills.
        findViews();
        initListeners();
        gridView.dontShowTarget();
        // The flag lives in AppManager, so a grid toggled on an earlier visit is restored here.
        gridView.showGrid(AppManager.getInstance().showGrid);
        // dateFormatType 0 gives month-first dates and any other value gives day-first;
        // timeFormatType 0 gives 24-hour time with seconds, and other values give 12-hour time
        // with an AM/PM marker and no seconds.
        dateFormatMarker.applyPattern(AppManager.getInstance().dateFormatType == 0 ? "EEEMM.dd.yyyy" : "EEEdd.MM.yyyy");
        // Shown in UTC so the date in the info window matches the GMT time printed above it.
        dateFormatMarker.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.applyPattern(AppManager.getInstance().dateFormatType == 0 ? "MM.dd.yyyy" : "dd.MM.yyyy");
        timeFormat.applyPattern(AppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.applyPattern(AppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Must follow the applyPattern calls, or the header would be formatted with the initial
        // patterns.
        initInfo();

        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapLibDetail))
                .getMapAsync(this);
        // Sends the SHOW_AD local broadcast; the screen does not wait for any reply.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    /**
     * Fills the header with the pin's day name and date, local time and UTC time, and the seven
     * coordinate lines that prepareText later copies into shared text.
     */
    private void initInfo() {
        // pinInfo.date is treated as milliseconds since the epoch.
        Date date = new Date(pinInfo.date);
        // Day name is uppercased and joined with no separator, so the text reads like "MON"
        // directly followed by the date.
        dateTextView.setText(String.format("%s%s", dayOfWeekFormat.format(date).toUpperCase(Locale.US), dateFormat.format(date)));
        localTimeTextView.setText(String.format("LOCAL%s", timeFormat.format(date)));
        gmtTimeTextView.setText(String.format("GMT%s", gmtTimeFormat.format(date)));
        double lat = pinInfo.lat;
        double lng = pinInfo.lng;
        txtCoord1.setText(String.format("%s   %s", CoordinateConverter.decDegs(lat), CoordinateConverter.decDegs(lng)));
        // For the converters taking a flag, true is passed with the latitude and false with the
        // longitude, so each can choose the right hemisphere handling.
        txtCoord2.setText(String.format("%s   %s", CoordinateConverter.decDegsMicro(lat, true), CoordinateConverter.decDegsMicro(lng, false)));
        txtCoord3.setText(String.format("%s   %s", CoordinateConverter.decMins(lat, true), CoordinateConverter.decMins(lng, false)));
        txtCoord4.setText(String.format("%s  %s", CoordinateConverter.degMinSecs(lat, true), CoordinateConverter.degMinSecs(lng, false)));
        txtCoord5.setText(String.format("%s   %s", CoordinateConverter.decMinSecs(lat, true), CoordinateConverter.decMinSecs(lng, false)));
        // UTM and MGRS take both values at once and give a single string instead of a pair.
        txtCoord6.setText(CoordinateConverter.utmFromLatLon(lat, lng));
        txtCoord7.setText(CoordinateConverter.mgrsFromLatLon(lat, lng));
    }

    private void findViews() {
        laySheet = findViewById(R.id.laySheet);
        gridView = findViewById(R.id.gridView);
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        // The pager opens on page 0, so its dot starts selected before any page change is
        // reported.
        dot1.setSelected(true);
        btn3D = findViewById(R.id.btn3D);
        localTimeTextView = findViewById(R.id.localTimeTextView);
        gmtTimeTextView = findViewById(R.id.gmtTimeTextView);
        dateTextView = findViewById(R.id.dateTextView);
        txtCoord1 = findViewById(R.id.txtCoord1);
        txtCoord2 = findViewById(R.id.txtCoord2);
        txtCoord3 = findViewById(R.id.txtCoord3);
        txtCoord4 = findViewById(R.id.txtCoord4);
        txtCoord5 = findViewById(R.id.txtCoord5);
        txtCoord6 = findViewById(R.id.txtCoord6);
        txtCoord7 = findViewById(R.id.txtCoord7);
    }

    private void initListeners() {
        // The adapter hands back pages already present in the layout rather than inflating new
        // ones.
        WizardPagerAdapter adapter = new WizardPagerAdapter();
        ViewPager pager = findViewById(R.id.pagerLib);
        pager.setAdapter(adapter);
        // A limit of 2 covers both pages, so neither is ever released while swiping.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                dot1.setSelected(position == 0);
                dot2.setSelected(position == 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        findViewById(R.id.btnGrid).setOnClickListener(view -> {
            // Flips the shared flag, which is what onCreate reads when this screen opens again.
            AppManager.getInstance().showGrid = !AppManager.getInstance().showGrid;
            gridView.showGrid(AppManager.getInstance().showGrid);
        });
        btn3D.setOnClickListener(view -> {
            if (mMap == null) {
                getMap();
                return;
            }
            // The button's selected state is the 3D flag, also read by centerMap to choose between
            // goto3D and a flat zoom.
            btn3D.setSelected(!btn3D.isSelected());
            gridView.showin3D(btn3D.isSelected());
            if (btn3D.isSelected())
                goto3D(mMap.getCameraPosition().target);
            else {
                // Leaving 3D returns to zoom 15 with no tilt, then re-applies the stored map type,
                // because goto3D forced the normal type without storing it.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(mMap.getCameraPosition().target)
                        .zoom(15)
                        .tilt(0)
                        .build();
                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
                setMapType(AppManager.getInstance().mapTypeId);
            }
        });
        // Opens the messaging app with the pin text prefilled through the sms_body extra.
        findViewById(R.id.smsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String posText = prepareText();
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    sendIntent.putExtra("sms_body", posText);
                    try {
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        Toast.makeText(LibItemDetailActivity.this, "SMS application not found", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Shares the same text as SMS through the system chooser, with no exception handling
        // around startActivity.
        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String posText = prepareText();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, posText);
                startActivity(Intent.createChooser(sendIntent, "Share Location"));
            }
        });
        findViewById(R.id.mapModeButton).setOnClickListener(view -> changeMapType(view));
        findViewById(R.id.myLocationButton).setOnClickListener(view -> {
            // The settings check completes asynchronously, so centerMap runs right away with
            // whatever location the map already has.
            checkSettingsForLocationServices();
            centerMap();
        });

        findViewById(R.id.btnZoomIn).setOnClickListener(view -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        findViewById(R.id.btnZoomOut).setOnClickListener(view -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.btnRename).setOnClickListener(view -> {
            // Does nothing until reloadPins or an info window tap has set currentMarker.
            showNameDialog();
        });

        findViewById(R.id.btnRemovePin).setOnClickListener(view -> {
            // Like rename, this returns early while currentMarker is null, so the pin cannot be
            // deleted before the map has drawn it.
            removePin();
        });
        findViewById(R.id.btnBack).setOnClickListener(view -> {
            finish();
        });
        laySheet.setOnClickListener(view -> {
            // Fades the sheet to transparent; SheetAnimatorListener then makes it invisible once
            // the animation ends.
            ObjectAnimator anim = ObjectAnimator
                    .ofFloat(laySheet, "alpha", 0);
            anim.start();
            anim.addListener(new SheetAnimatorListener(this));
        });
    }

    /**
     * Switches to the normal map type before tilting. popUpPos and the stored map type are not
     * updated, so the menu still highlights the chosen type, which leaving 3D puts back.
     */
    private void goto3D(LatLng latLng) {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Zoom 17 with a 67.5 degree tilt; tilt gestures are turned off in onMapReady, so this is
        // how the tilted view is reached.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(17)
                .tilt(67.5f)
                .build();
        mMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));
    }



    /**
     * onMapReady then performs its full setup, including the marker; the calling handler has
     * already returned, so the user must tap again.
     */
    private void getMap() {
        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapLibDetail))
                .getMapAsync(this);
    }

    /**
     * Builds the share text: the address, a blank line, seven labelled coordinate lines, a blank
     * line, then a map place link.
     */
    private String prepareText() {
        // String.valueOf turns a null address into the text "null" instead of throwing.
        StringBuilder posText = new StringBuilder(String.valueOf(pinInfo.address));
        posText.append("\n\n");
        try {
            posText.append("Dec Degs\n");
            posText.append(txtCoord1.getText()).append("\n");
            posText.append("Dec Degs Micro\n");
            posText.append(txtCoord2.getText()).append("\n");
            posText.append("Dec Mins\n");
            posText.append(txtCoord3.getText()).append("\n");
            posText.append("Deg Min Secs\n");
            posText.append(txtCoord4.getText()).append("\n");
            posText.append("Dec Mins Secs\n");
            posText.append(txtCoord5.getText()).append("\n");
            posText.append("UTM\n");
            posText.append(txtCoord6.getText()).append("\n");
            posText.append("MGRS,USNG\n");
            posText.append(txtCoord7.getText()).append("\n\n");
            // %f with Locale.US gives six decimals and a dot separator, so 12.5 becomes
            // "12.500000".
            String lat = String.format(Locale.US, "%f", pinInfo.lat).replace(",", ".");
            String lng = String.format(Locale.US, "%f", pinInfo.lng).replace(",", ".");
            String mapUrl = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, lng);
            posText.append(mapUrl);
        } catch (Exception e) {
            // Any failure is logged to Crashlytics, and the text built up to that point is still
            // returned.
            FirebaseCrashlytics.getInstance().log(e.getLocalizedMessage());
        }
        return posText.toString();
    }

    private void reloadPins() {
        // Without a map, fetches it asynchronously, stores it, and calls this method again so the
        // marker is drawn once the map exists.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapLibDetail))
                    .getMapAsync(googleMap -> {
                        mMap = googleMap;
                        reloadPins();
                    });
            return;
        }
        // Clears earlier markers, so repeated calls leave exactly one pin on the map.
        mMap.clear();
        if (pinInfo == null) {
            finish();
            return;
        }
        LatLng latLng = new LatLng(pinInfo.lat, pinInfo.lng);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_pin));
        markerOptions.position(latLng);
        markerOptions.title(String.valueOf(0));
        currentMarker = mMap.addMarker(markerOptions);
        // Opens the custom info window at once and centres the pin at zoom 15.
        currentMarker.showInfoWindow();
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    /**
     * Deletes the database row and closes the screen with no confirmation step.
     */
    private void removePin() {
        if (currentMarker == null) return;
        pinInfo.delete();
        finish();
    }

    private void changeMapType(View view) {
        if (mMap == null) {
            getMap();
            return;
        }
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.popupMenuStyle);
        PopupMenu popupMenu = new PopupMenu(ctw, view);
        popupMenu.inflate(R.menu.map_menu);
        // The menu is inflated fresh on each open, so only the item at popUpPos gets the coloured
        // title that marks the current type.
        SpannableString s = new SpannableString(popupMenu.getMenu().getItem(popUpPos).getTitle());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#aeff00")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        popupMenu.getMenu().getItem(popUpPos).setTitle(s);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            // The chosen item's id goes straight to setMapType, which matches it against the known
            // map ids.
            setMapType(menuItem.getItemId());
            return true;
        });
        popupMenu.show();
    }


    /**
     * Stores the id before matching it, so an unrecognised id is saved while map and popUpPos stay
     * unchanged.
     */
    private void setMapType(int mapTypeId) {
        AppManager.getInstance().mapTypeId = mapTypeId;
        if (mapTypeId == R.id.standard) {
            try {
                // Styled types load a JSON style from a raw resource and use the normal map type;
                // a load failure is swallowed and leaves the previous type and popUpPos.
                MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.standard_map);
                mMap.setMapStyle(style);
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 0;
            } catch (Exception ignored) {
            }
        } else if (mapTypeId == R.id.satellite) {
            // Satellite, terrain and hybrid do not call setMapStyle, so the last loaded style
            // stays on the map until another styled type replaces it.
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            popUpPos = 1;
        } else if (mapTypeId == R.id.terrain) {
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            popUpPos = 2;
        } else if (mapTypeId == R.id.hybrid) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            popUpPos = 3;
        } else {
            try {
                if (mapTypeId == R.id.aubergine) {
                    MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.aubergine_map);
                    mMap.setMapStyle(style);
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    popUpPos = 4;
                } else if (mapTypeId == R.id.night) {
                    MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.night_map);
                    mMap.setMapStyle(style);
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    popUpPos = 5;
                } else if (mapTypeId == R.id.dark) {
                    MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.dark_map);
                    mMap.setMapStyle(style);
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    popUpPos = 6;
                } else if (mapTypeId == R.id.retro) {
                    MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.retro_map);
                    mMap.setMapStyle(style);
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    popUpPos = 7;
                } else if (mapTypeId == R.id.silver) {
                    MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.silver_map);
                    mMap.setMapStyle(style);
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    popUpPos = 8;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Two fixed pages whose views already live in the activity layout and are looked up by id;
     * destroyItem leaves them attached.
     */
    class WizardPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // getCount is 2, so the pager only requests positions 0 and 1 and the default of 0 is
            // never looked up.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.page1;
                    break;
                case 1:
                    resId = R.id.page2;
                    break;
            }
            return findViewById(resId);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
        }

    }

    /**
     * getInfoContents returning null means getInfoWindow supplies the whole window; if
     * getInfoWindow also returns null after an error, the map falls back to its default window.
     */
    private GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            try {
                View v = getLayoutInflater().inflate(R.layout.info_window, null);
                ((TextView) v.findViewById(R.id.txtName)).setText(pinInfo.name);
                ((TextView) v.findViewById(R.id.txtAddress)).setText(pinInfo.address.toUpperCase(Locale.US));
                Date date = new Date(pinInfo.date);
                // Builds "GMT", the UTC time and a newline; the span restyles only the
                // three-letter prefix in the arial font.
                SpannableString s1 = new SpannableString("GMT" + gmtTimeFormat.format(date) + "\n");
                s1.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(LibItemDetailActivity.this, R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The first three characters here are the day name, which gets the same font as
                // the GMT prefix.
                SpannableString s2 = new SpannableString(dateFormatMarker.format(date).toUpperCase(Locale.US));
                s2.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(LibItemDetailActivity.this, R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) v.findViewById(R.id.txtDateTime)).setText(TextUtils.concat(s1, s2));

                return v;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Installs the adapter before reloadPins so the first showInfoWindow already uses the custom
     * layout.
     */
    private void setOnInfoWindowClickListener() {
        mMap.setInfoWindowAdapter(adapter);
        reloadPins();
        mMap.setOnInfoWindowClickListener(marker -> {
            try {
                currentMarker = marker;
                // The sheet was made invisible after its last fade-out, so it must be made visible
                // again before fading back to full opacity.
                laySheet.setVisibility(View.VISIBLE);
                ObjectAnimator anim = ObjectAnimator
                        .ofFloat(laySheet, "alpha", 1);
                anim.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Requires currentMarker, like removePin, so it stays silent until the pin is on the map.
     */
    private void showNameDialog() {
        if (currentMarker == null) return;
        // Runs the sheet's click listener, fading the sheet out before the dialog appears.
        laySheet.performClick();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        EditText edittext = new EditText(this);
        edittext.setText(pinInfo.name);
        alert.setMessage("Enter Name");
        alert.setView(edittext);
        // Saves whatever text was entered, empty included, and redraws the info window so the
        // adapter shows the new name.
        alert.setPositiveButton("OK", (dialogInterface, i) -> {
            String name = edittext.getText().toString();
            pinInfo.name = name;
            pinInfo.save();
            currentMarker.showInfoWindow();
        });
        alert.setNegativeButton("Cancel", null);
        // Back presses and outside taps cannot dismiss the dialog; only OK or Cancel close it.
        alert.setCancelable(false);
        alert.show();
        // Simulate a tap so the field gets focus, then move the cursor to the end
        new Handler().postDelayed(() -> {
            edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            edittext.setSelection(edittext.getText().length());
        }, 300);
    }

    /**
     * Asks Play services whether device settings allow high-accuracy updates; the request only
     * describes those needs, and no updates are subscribed to here.
     */
    public void checkSettingsForLocationServices() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, locationSettingsResponse -> {
            // All location settings are satisfied.
        });

        task.addOnFailureListener(this, e -> {
            // A resolvable failure opens the system dialog that lets the user change settings;
            // other failures are ignored.
            if (e instanceof ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(LibItemDetailActivity.this, 105);
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Registered, but onCameraIdle has an empty body.
        mMap.setOnCameraIdleListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // With tilt gestures off, btn3D is how the view gets tilted.
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        // Draws the pin before the map type is applied.
        setOnInfoWindowClickListener();
        setMapType(AppManager.getInstance().mapTypeId);
        // The my-location layer is enabled only if one of the two permissions is already granted;
        // no permission request is made here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onCameraIdle() {

    }

    /**
     * getMyLocation is null until the my-location layer has a fix, and the exception that follows
     * is caught and printed.
     */
    private void centerMap() {
        if (mMap == null) {
            getMap();
            return;
        }
        try {
            LatLng latLng = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
            // Keeps the current mode: 3D repositions with goto3D's zoom and tilt, otherwise the
            // camera moves flat at zoom 15.
            if (btn3D.isSelected()) goto3D(latLng);
            else mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
