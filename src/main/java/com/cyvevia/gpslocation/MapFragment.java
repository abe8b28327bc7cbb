/*
 * Shows a Google Map that follows the device's location and reports on the point at the centre of
 * the camera. Fixes from the network and GPS listeners go into currentLocation, centre the map on
 * the first fix, and refresh the accuracy, speed and altitude labels. When the camera settles,
 * onCameraIdle stores the centre in targetLocation, starts a background reverse-geocode for the
 * address label, writes seven coordinate formats and updates the scale distance. Pins are stored
 * with ActiveAndroid, read into arrPins in onResume, and drawn as markers whose titles hold their
 * list index; the info window, rename and remove actions use that index. onResume starts the
 * clock, compass and location updates and onPause stops them; many actions call getMap and return
 * when the map is not ready, so that tap only requests the map.
 */
package com.cyvevia.gpslocation;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyvevia.gpslocation.common.CoordinateConverter;
import com.cyvevia.gpslocation.models.PinInfo;
import com.cyvevia.gpslocation.utilities.AppManager;
import com.cyvevia.gpslocation.utilities.Compass;
import com.cyvevia.gpslocation.utilities.CustomTypefaceSpan;
import com.cyvevia.gpslocation.utilities.GridView;
import com.cyvevia.gpslocation.utilities.UnitConverter;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {

    /**
     * Request code for the place picker in clickSearch; requestLocationUpdates passes the same
     * value to requestPermissions, and onRequestPermissionsResult does not check it.
     */
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 777;
    /**
     * Pattern and zone are reset in onResume from the time setting and switched to UTC there; also
     * used by the info window to print a pin's time.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    private final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE", Locale.US);
    /**
     * Prints the three-letter US day name directly followed by the date digits; the info window
     * sets its first three characters in a separate font. onResume switches the pattern and sets
     * UTC.
     */
    private final SimpleDateFormat dateFormatMarker = new SimpleDateFormat("EEEMM.dd.yyyy", Locale.US);

    /**
     * Latest fix from either listener, or the map's my-location dot or the last known GPS fix as
     * fallbacks; it can stay null, and centerMap and the SMS button then fail inside their catch
     * blocks.
     */
    private Location currentLocation;
    private TextView gmtTimeTextView;
    private TextView localTimeTextView;
    private TextView dateTextView;
    private TextView lblAddress;
    private TextView azimuthTextView;
    private TextView lblAlt;
    private TextView accurTxt;
    private TextView lblSpeed;
    private TextView txtHeading;
    private TextView txtDistance;
    private TextView txtCoord1;
    private TextView txtCoord2;
    private TextView txtCoord3;
    private TextView txtCoord4;
    private TextView txtCoord5;
    private TextView txtCoord6;
    private TextView txtCoord7;
    private RelativeLayout layAddress;
    private ImageButton btnArrow;
    // The address panel's x in the layout, where it rests when slid out.
    private float addressX;
    private ImageView btn3D;
    private Compass compass;
    private Geocoder geocoder;
    /**
     * Camera centre at the most recent idle; null until the first idle. dropPin, getAddress and
     * updateLocation read it.
     */
    private LatLng targetLocation;
    private View dot1;
    private View dot2;
    /**
     * Set to false when the permission is denied. The next requestLocationUpdates call only flips
     * it back to true and returns, so the resume after a denial does not ask again, and the one
     * after that does.
     */
    private boolean locationPermissionAllowed = true;
    private List<PinInfo> arrPins;
    private Marker currentMarker;
    private View viewHorizontal;
    private View viewVertical;
    private ImageView imgTarget;
    private ImageView btnCompass;
    private GoogleMap mMap;
    /**
     * Makes only the first non-null fix from either listener move the camera; later fixes only
     * refresh the readings.
     */
    private boolean isMapCentered = false;
    private GridView gridView;
    private View layCompass;
    View laySheet;
    /**
     * Set when a place is picked. The next getAddress call clears it and skips the lookup, so the
     * picked address stays in the label.
     */
    private boolean fromPlace = false;
    // The centre of the place picked last, whose address the label keeps.
    private LatLng placeLocation;
    /**
     * Filled from a background thread by GetCountryCode; stays null when the lookup finds nothing
     * or fails.
     */
    private String countryCode = null;
    /**
     * True while a GetCountryCode task is running, so update starts at most one at a time.
     * onPostExecute clears it, so a failed lookup is retried on the next fix while countryCode is
     * still empty.
     */
    private boolean countryCodeLoaded = false;
    private Handler handler;
    /**
     * Refreshes the clock labels and reposts itself one second later, so it runs until stopTimer
     * removes it from the handler.
     */
    private final Runnable timerRunnable = new Runnable() {
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };
    private LocationManager locationManager;
    /**
     * Network-provider fixes. The body matches the GPS listener, so whichever provider reports
     * last sets currentLocation.
     */
    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            if (currentLocation != null && !isMapCentered) {
                isMapCentered = true;
                centerMap();
            }
            update(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    /**
     * GPS-provider fixes, handled the same way as network fixes.
     */
    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            if (currentLocation != null && !isMapCentered) {
                isMapCentered = true;
                centerMap();
            }
            update(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Index of the current map type's item in the popup menu. setMapType sets it and changeMapType
     * highlights the item at that position, so the menu items must come in the order setMapType
     * numbers them.
     */
    private int popUpPos = 0;
    /**
     * True when no GetAddressTask is running; getAddress clears it and the task's onPostExecute
     * sets it again.
     */
    private boolean loadAddress = true;

    // Marker titles hold the index of the pin in arrPins
    private GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {
        // Builds the whole window from the pin at the title's index. A non-numeric title, an index
        // out of range or a null address throws, the catch returns null, and the map then falls
        // back to getInfoContents, which also returns null, and so to its default window.
        @Override
        public View getInfoWindow(Marker marker) {
            try {
                int index = Integer.parseInt(marker.getTitle());
                PinInfo pin = arrPins.get(index);
                View view = getLayoutInflater().inflate(R.layout.info_window, null);
                ((TextView) view.findViewById(R.id.txtName)).setText(pin.name);
                ((TextView) view.findViewById(R.id.txtAddress)).setText(pin.address.toUpperCase(Locale.US));
                Date date = new Date(pin.date);
                // Text is "GMT", the UTC time and a newline; the span over characters 0 to 3 sets
                // only the "GMT" prefix in the arial font.
                SpannableString timeString = new SpannableString("GMT" + gmtTimeFormat.format(date) + "\n");
                timeString.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(getActivity(), R.font.arial)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString dateString = new SpannableString(dateFormatMarker.format(date).toUpperCase(Locale.US));
                // Characters 0 to 3 of the marker date are the day name, which gets the arial font
                // like the GMT prefix.
                dateString.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(getActivity(), R.font.arial)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) view.findViewById(R.id.txtDateTime)).setText(TextUtils.concat(timeString, dateString));
                return view;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    /**
     * Pages views that already exist in the fragment layout instead of creating them.
     * instantiateItem looks up page1 or page2 in the fragment's root view, and destroyItem does
     * nothing, so both views stay where the layout put them.
     */
    class WizardPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int id = 0;
            switch (position) {
                case 0: {
                    id = R.id.page1;
                    break;
                }

                case 1: {
                    id = R.id.page2;
                    break;
                }

            }
            // getView() is the root returned by onCreateView, which exists once the pager lays out
            // its pages. Any position other than 0 or 1 leaves id at 0, and the lookup then
            // returns null.
            return getView().findViewById(id);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout inflation, view lookup and listener setup must come before the compass wiring and
        // the visibility calls below, which use the fields set by findViews.
        View view = inflater.inflate(R.layout.map_fragment, container, false);
        try {
            // Any exception from MapsInitializer is only printed; the map is still requested
            // below.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Find view by id
        findViews(view);
        initListeners(view);

        compass = new Compass(getActivity());
        compass.setArrowImageView(view.findViewById(R.id.compassImageView));
        compass.setAzimuthTextView(azimuthTextView);
        compass.setHeadingTextView(txtHeading);

        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        // The map arrives later through onMapReady, which stores mMap; until then mMap is null and
        // most actions call getMap instead.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Applies the saved compass setting to the button and the four compass views; the compass
        // button's listener repeats the same logic after toggling it.
        btnCompass.setSelected(AppManager.getInstance().showCompass);
        layCompass.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        txtHeading.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        viewVertical.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        viewHorizontal.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);

        if (!AppManager.getInstance().isAdsRemoved) {
            CountDownTimer timer = new CountDownTimer(10000, 10000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                }
            };
            timer.start();
        }
        return view;
    }

    private void initListeners(View view) {
        WizardPagerAdapter adapter = new WizardPagerAdapter();
        ViewPager vp = view.findViewById(R.id.pager);
        vp.setAdapter(adapter);
        // Two is the page count, so neither page is ever out of the kept range.
        vp.setOffscreenPageLimit(2);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
        // Tapping the action sheet fades it to transparent and then hides it. removePin and
        // showNameDialog call performClick on it to close the sheet the same way.
        laySheet.setOnClickListener(view1 -> {
            ObjectAnimator animator = ObjectAnimator.ofFloat(laySheet, "alpha", 0.0f);
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    laySheet.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        });

        // Rename and remove act on currentMarker, the marker whose info window was tapped, or the
        // newest pin after dropPin.
        view.findViewById(R.id.btnRename).setOnClickListener(v -> showNameDialog());

        view.findViewById(R.id.btnRemovePin).setOnClickListener(v -> removePin());

        view.findViewById(R.id.btnDropPin).setOnClickListener(v -> dropPin());

        // Flips the shared grid flag and applies it at once; onResume applies the flag again.
        view.findViewById(R.id.btnGrid).setOnClickListener(view1 -> {
            AppManager.getInstance().showGrid = !AppManager.getInstance().showGrid;
            gridView.showGrid(AppManager.getInstance().showGrid);
        });
        btnCompass.setOnClickListener(view1 -> {
            AppManager.getInstance().showCompass = !AppManager.getInstance().showCompass;
            btnCompass.setSelected(AppManager.getInstance().showCompass);
            layCompass.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);

            txtHeading.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
            viewVertical.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
            viewHorizontal.setVisibility(AppManager.getInstance().showCompass ? View.VISIBLE : View.INVISIBLE);
        });

        // Runs once after the first layout, then unregisters itself. It records the panel's
        // laid-out x and moves it left so only the arrow's width plus 10 pixels stays on screen.
        // Example: x 0, width 600, arrow 80 gives 0 - 600 + 80 + 10 = -510, leaving the rightmost
        // 90 pixels visible.
        btnArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before API 16 the listener-removal method has the older
                // removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                addressX = layAddress.getX();
                layAddress.setX(addressX - layAddress.getWidth() + btnArrow.getWidth() + 10);
            }
        });
        btnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAd();
                btnArrow.setSelected(!btnArrow.isSelected());
                // Slides to one of the two resting places of the layout listener, the layout x or
                // aside of it, wherever the panel is now.
                if (btnArrow.isSelected())
                    layAddress.animate().x(addressX).setDuration(500);
                else
                    layAddress.animate().x(addressX - layAddress.getWidth() + btnArrow.getWidth() + 10).setDuration(500);
            }
        });

        view.findViewById(R.id.btnSettings).setOnClickListener(view1 -> {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            showAd();
        });
        view.findViewById(R.id.btnLib).setOnClickListener(view1 -> startActivity(new Intent(getActivity(), LibraryActivity.class)));

        view.findViewById(R.id.smsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Without a fix, the map's my-location dot is used instead. If that is also
                    // null, reading the latitude throws, the outer catch prints it, and no SMS
                    // screen opens.
                    if (currentLocation == null) {
                        if (mMap == null) {
                            getMap();
                            return;
                        }
                        currentLocation = mMap.getMyLocation();
                    }

                    // With Locale.US, %f gives six decimals with a dot, e.g. 48.85837 becomes
                    // "48.858370", so the link has a comma only between latitude and longitude.
                    String LAT = String.format(Locale.US, "%f", currentLocation.getLatitude());
                    LAT = LAT.replace(",", ".");

                    String LNG = String.format(Locale.US, "%f", currentLocation.getLongitude());
                    LNG = LNG.replace(",", ".");

                    String uri = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", LAT, LNG);

                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    // Targets the SMS app by MIME type; if no activity matches, startActivity
                    // throws and the inner catch shows a toast instead.
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("sms_body", uri);
                    try {
                        startActivity(smsIntent);
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the address label, the seven coordinate formats and a map link as plain
                // text through the system chooser.
                String info = prepareText();

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(Intent.createChooser(sharingIntent, "Share Location"));
            }
        });

        view.findViewById(R.id.mapModeButton).setOnClickListener(view1 -> {
            showAd();
            changeMapType(view1);
        });

        view.findViewById(R.id.myLocationButton).setOnClickListener(view1 -> {
            // Returns when detached, because the next line casts the host activity to
            // MainActivity.
            if (getActivity() == null) return;
            ((MainActivity) getActivity()).checkSettingsForLocationServices();
            showAd();
            centerMap();
        });

        // Without a map the tap only requests it and returns before showAd; with a map it zooms
        // one level and then calls showAd.
        view.findViewById(R.id.btnZoomIn).setOnClickListener(view1 -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            } catch (Exception e) {
                e.printStackTrace();
            }
            showAd();
        });
        view.findViewById(R.id.btnZoomOut).setOnClickListener(view1 -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
            } catch (Exception e) {
                e.printStackTrace();
            }
            showAd();
        });

        view.findViewById(R.id.btnSearch).setOnClickListener(view1 -> clickSearch());

        // Turning 3D on shows the target image, switches the grid to 3D and tilts the camera
        // through goto3D. Turning it off returns to zoom 15 with no tilt and restores the saved
        // map type, which goto3D replaced with the normal type.
        btn3D.setOnClickListener(view1 -> {
            if (mMap == null) {
                getMap();
                return;
            }
            btn3D.setSelected(!btn3D.isSelected());
            imgTarget.setVisibility(btn3D.isSelected() ? View.VISIBLE : View.GONE);
            gridView.showin3D(btn3D.isSelected());
            if (btn3D.isSelected())
                goto3D(mMap.getCameraPosition().target);
            else {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(mMap.getCameraPosition().target)
                        .zoom(15)
                        .tilt(0)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                setMapType(AppManager.getInstance().mapTypeId);
            }

        });

    }

    /**
     * Opens the full-screen Places autocomplete; only the address and LatLng fields are requested,
     * and those are the two fields onActivityResult reads. Any exception while building the intent
     * is printed and nothing opens.
     */
    private void clickSearch() {
        try {
            // Set the fields to specify which types of place data to
            // return after the user has made a selection.
            final List<Place.Field> fields = new ArrayList<>(Arrays.asList(Place.Field.ADDRESS, Place.Field.LAT_LNG));

            // Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                    .build(getActivity());

            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops a pin at the last idle centre, or at the current camera target if no idle has happened
     * yet, and takes its address from the label as it reads now. The pin is saved before it is
     * appended, and reloadPins(false) leaves currentMarker on the last marker, which is this new
     * pin, so showNameDialog renames it.
     */
    private void dropPin() {
        if (mMap == null)
            return;
        if (targetLocation == null)
            targetLocation = mMap.getCameraPosition().target;
        if (targetLocation == null)
            return;

        PinInfo pin = new PinInfo();
        pin.lat = targetLocation.latitude;
        pin.lng = targetLocation.longitude;
        pin.address = lblAddress.getText().toString();
        pin.date = System.currentTimeMillis();
        pin.name = "";
        pin.save();
        arrPins.add(pin);

        reloadPins(false);
        showNameDialog();
    }

    /**
     * Caches every view used later; dot1 starts selected because the pager opens on page 0.
     */
    private void findViews(View view) {
        laySheet = view.findViewById(R.id.laySheet);
        layCompass = view.findViewById(R.id.layCompass);
        btnCompass = view.findViewById(R.id.btnCompass);
        txtHeading = view.findViewById(R.id.txtHeading);
        viewVertical = view.findViewById(R.id.viewVertical);
        viewHorizontal = view.findViewById(R.id.viewHorizontal);

        localTimeTextView = view.findViewById(R.id.localTimeTextView);
        gmtTimeTextView = view.findViewById(R.id.gmtTimeTextView);
        dateTextView = view.findViewById(R.id.dateTextView);
        azimuthTextView = view.findViewById(R.id.azimuthTextView);
        lblAlt = view.findViewById(R.id.lblAlt);
        accurTxt = view.findViewById(R.id.accurTxt);
        lblSpeed = view.findViewById(R.id.lblSpeed);
        txtDistance = view.findViewById(R.id.txtDistance);
        layAddress = view.findViewById(R.id.layAddress);
        lblAddress = view.findViewById(R.id.lblAddress);
        btnArrow = view.findViewById(R.id.btnArrow);
        dot1 = view.findViewById(R.id.dot1);
        dot2 = view.findViewById(R.id.dot2);
        dot1.setSelected(true);
        gridView = view.findViewById(R.id.gridView);
        imgTarget = view.findViewById(R.id.imgTarget);
        btn3D = view.findViewById(R.id.btn3D);
        txtCoord1 = view.findViewById(R.id.txtCoord1);
        txtCoord2 = view.findViewById(R.id.txtCoord2);
        txtCoord3 = view.findViewById(R.id.txtCoord3);
        txtCoord4 = view.findViewById(R.id.txtCoord4);
        txtCoord5 = view.findViewById(R.id.txtCoord5);
        txtCoord6 = view.findViewById(R.id.txtCoord6);
        txtCoord7 = view.findViewById(R.id.txtCoord7);
    }

    /**
     * Writes one fifth of the map's visible width, measured along the centre latitude between the
     * left and right longitudes. Metric shows whole metres up to 1000 and kilometres above;
     * imperial shows miles once at least one whole mile, else whole feet. Example: a view 2500 m
     * wide gives 500, shown as "500 m".
     */
    private void calcDistance() {
        if (mMap == null) {
            getMap();
            return;
        }
        VisibleRegion vr = mMap.getProjection().getVisibleRegion();
        double left = vr.latLngBounds.southwest.longitude;
        double top = vr.latLngBounds.northeast.latitude;
        double right = vr.latLngBounds.northeast.longitude;
        double bottom = vr.latLngBounds.southwest.latitude;

        Location l1 = new Location("left");
        l1.setLatitude(vr.latLngBounds.getCenter().latitude);
        l1.setLongitude(left);

        Location l2 = new Location("right");
        l2.setLatitude(vr.latLngBounds.getCenter().latitude);
        l2.setLongitude(right);

        // Location.distanceTo returns the distance in metres.
        float distance = l1.distanceTo(l2) / 5.0f;

        if (AppManager.getInstance().isMetric) {
            if (distance <= 1000) {
                txtDistance.setText(String.format(Locale.US, "%d m", (int) distance));
            } else
                txtDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(distance))));
        } else {
            double mile = UnitConverter.meterToMiles(distance);
            if ((int) mile > 0)
                txtDistance.setText(String.format("%s miles", stringDistance(mile)));
            else
                txtDistance.setText(String.format(Locale.US, "%d ft", (int) UnitConverter.meterToFeet(distance)));
        }
    }

    /**
     * Returns without removing the listeners when neither location permission is held.
     * locationManager is set in onResume, so this must run after it, as onPause does.
     */
    private void cancelLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
    }

    /**
     * Moves the camera to currentLocation, or to the my-location dot when there is no fix yet. In
     * 3D it uses the tilted view from goto3D, otherwise zoom 15. A null location throws and the
     * catch prints it.
     */
    private void centerMap() {
        if (mMap == null) {
            getMap();
            return;
        }
        try {
            if (currentLocation == null)
                currentLocation = mMap.getMyLocation();
            LatLng coordinate = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            if (btn3D.isSelected())
                goto3D(coordinate);
            else
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 15));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the map type menu with the current type's title coloured. The chosen item's id goes
     * straight to setMapType, which matches it against the menu item ids.
     */
    private void changeMapType(View v) {
        if (mMap == null) {
            getMap();
            return;
        }

        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.popupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, v);
        popup.inflate(R.menu.map_menu);
        SpannableString spanString = new SpannableString(popup.getMenu().getItem(popUpPos).getTitle());
        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#aeff00")), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        popup.getMenu().getItem(popUpPos).setTitle(spanString);
        popup.setOnMenuItemClickListener(item -> {
            setMapType(item.getItemId());
            return true;
        });
        popup.show();
    }

    /**
     * Starts a reverse-geocode of targetLocation unless a place was just picked. After a pick, the
     * idle at the end of the camera move stores that centre as placeLocation and keeps the picked
     * address. Callers set targetLocation first, since the task reads both its coordinates.
     */
    private void getAddress() {
        if (fromPlace) {
            fromPlace = false;
            placeLocation = targetLocation;
            return;
        }

        // Only one GetAddressTask runs at a time, and onPostExecute reopens this. Idles that
        // arrive during a lookup start none; onPostExecute looks up the centre again if it moved.
        if (!loadAddress)
            return;

        loadAddress = false;
        // Execute the task
        GetAddressTask task = new GetAddressTask();
        // Runs on the thread pool; the coordinates come in as params, while the task also keeps
        // targetLocation in a field to tell later whether its result is stale.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLocation.latitude, targetLocation.longitude);

    }

    /**
     * Asks for the map again; when it arrives, onMapReady does the full map setup. Does nothing
     * when the fragment is detached.
     */
    private void getMap() {
        if (getActivity() == null) {
            return;
        }

        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);

    }

    /**
     * Joins the two strings and shrinks the second one to 75% size. Example: "12.3" and "KMH" set
     * the span over characters 4 to 7.
     */
    @NonNull
    private SpannableString getSpannableString(String s1, String s2) {
        SpannableString spanString = new SpannableString(s1 + s2);
        spanString.setSpan(new RelativeSizeSpan(0.75f), s1.length(), s1.length() + s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    /**
     * Tilt gestures are disabled in onMapReady, so this method and the 3D button's reset are what
     * change the camera tilt.
     */
    private void goto3D(LatLng position) {
        if (mMap == null) {
            getMap();
            return;
        }
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Forces the normal map type while in 3D. Leaving 3D puts the chosen type back.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(position)
                .zoom(17)
                .tilt(67.5f)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Builds the shared text: the address, then each coordinate label with its value in the order
     * updateLocation fills them, then a map link. If anything throws, the message is logged to
     * Crashlytics and the text built so far is returned.
     */
    private String prepareText() {
        String text = lblAddress.getText() + "\n\n";
        try {

            text = text + "Dec Degs\n";
            text = text + txtCoord1.getText() + "\n";

            text = text + "Dec Degs Micro\n";
            text = text + txtCoord2.getText() + "\n";

            text = text + "Dec Mins\n";
            text = text + txtCoord3.getText() + "\n";


            text = text + "Deg Min Secs\n";
            text = text + txtCoord4.getText() + "\n";


            text = text + "Dec Mins Secs\n";
            text = text + txtCoord5.getText() + "\n";


            text = text + "UTM\n";
            text = text + txtCoord6.getText() + "\n";


            text = text + "MGRS,USNG\n";
            text = text + txtCoord7.getText() + "\n\n";


            if (mMap != null) {
                // This local hides the field and reads the live camera target, which can differ
                // from the last idle centre while the camera is moving.
                LatLng targetLocation = mMap.getCameraPosition().target;
                String LAT = String.format(Locale.US, "%f", targetLocation.latitude);
                LAT = LAT.replace(",", ".");

                String LNG = String.format(Locale.US, "%f", targetLocation.longitude);
                LNG = LNG.replace(",", ".");

                String uri = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", LAT, LNG);

                text = text + uri;

            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(e.getLocalizedMessage());
        }

        return text;
    }

    /**
     * Redraws all pins from arrPins. With no map yet, it requests one, stores it in the callback
     * and calls itself again with the same keepCamera value. Markers are added in list order, so
     * currentMarker ends on the last pin. When keepCamera is false, that pin's window opens and
     * the camera pans to it at the current zoom.
     */
    private void reloadPins(boolean keepCamera) {
        if (mMap == null) {
            if (getActivity() == null) {
                return;
            }
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(googleMap -> {
                mMap = googleMap;
                reloadPins(keepCamera);
            });
            return;
        }
        // clear() removes every marker, so each redraw rebuilds the full set and the titles always
        // match the current indexes.
        mMap.clear();
        if (arrPins.isEmpty())
            return;

        LatLng latLng = null;
        for (int i = 0; i < arrPins.size(); i++) {
            PinInfo pin = arrPins.get(i);
            latLng = new LatLng(pin.lat, pin.lng);
            MarkerOptions marker = new MarkerOptions();
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_pin));
            marker.position(latLng);
            // The title is the pin's index in arrPins, which the info window adapter, removePin
            // and showNameDialog parse. Removing a pin shifts the later indexes, so the markers
            // must be redrawn after every change to the list.
            marker.title(String.valueOf(i));
            currentMarker = mMap.addMarker(marker);
        }

        if (keepCamera == false) {
            currentMarker.showInfoWindow();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));
        }


    }

    /**
     * Closes the action sheet, deletes the tapped pin from the database and from arrPins if its
     * index is still in range, and redraws without moving the camera.
     */
    private void removePin() {
        if (currentMarker == null)
            return;

        laySheet.performClick();

        int index = Integer.parseInt(currentMarker.getTitle());
        if (index < arrPins.size()) {
            PinInfo pin = arrPins.get(index);
            pin.delete();
            arrPins.remove(index);
        }
        reloadPins(true);
    }

    /**
     * Registers both providers for every update, with no minimum time or distance, when they are
     * enabled. It seeds currentLocation with the last GPS fix, which can be null, and turns on the
     * my-location layer once the map exists. Without either permission it asks for fine location,
     * and onRequestPermissionsResult calls this again when it is granted.
     */
    private void requestLocationUpdates() {
        if (locationPermissionAllowed == false) {
            locationPermissionAllowed = true;
            return;
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            return;
        }

        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
            }

            // Replaces any earlier fix, including one from the network provider, with the last GPS
            // fix, even when that is null.
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mMap == null) {
            getMap();
            return;
        }
        mMap.setMyLocationEnabled(true);

    }

    /**
     * Stores the choice before checking the map, so onMapReady and onResume apply it once the map
     * exists. Styled choices load a raw JSON style over the normal type; satellite, terrain and
     * hybrid set only the type. An id that matches no item changes nothing, and load errors are
     * swallowed.
     */
    private void setMapType(int mapTypeId) {
        AppManager.getInstance().mapTypeId = mapTypeId;
        if (mMap == null) {
            getMap();
            return;
        }

        try {
            if (mapTypeId == R.id.standard) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.standard_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 0;
            } else if (mapTypeId == R.id.satellite) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                popUpPos = 1;
            } else if (mapTypeId == R.id.terrain) {
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                popUpPos = 2;
            } else if (mapTypeId == R.id.hybrid) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                popUpPos = 3;
            } else if (mapTypeId == R.id.aubergine) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.aubergine_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 4;
            } else if (mapTypeId == R.id.night) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.night_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 5;
            } else if (mapTypeId == R.id.dark) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.dark_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 6;
            } else if (mapTypeId == R.id.retro) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.retro_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 7;

            } else if (mapTypeId == R.id.silver) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.silver_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 8;
            }

        } catch (Exception e) {
        }

    }

    /**
     * Installs the pin info window, draws the pins without moving the camera, and on a window tap
     * records the marker for rename and remove and fades the action sheet in.
     */
    private void setOnInfoWindowClickListener() {
        mMap.setInfoWindowAdapter(adapter);
        reloadPins(true);
        mMap.setOnInfoWindowClickListener(marker -> {
            try {
                currentMarker = marker;
                laySheet.setVisibility(View.VISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(laySheet, "alpha", 1.0f);
                animator.start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Delegates to the host MainActivity to show an interstitial ad.
     */
    private void showAd() {
        ((MainActivity) getActivity()).showInterstitial();
    }

    /**
     * Closes the action sheet and opens a non-cancelable dialog holding the current pin's name. OK
     * saves the new name and shows the marker's window again so it is rebuilt with that name;
     * Cancel leaves the pin unchanged. It returns early when there is no marker or the title's
     * index is out of range.
     */
    private void showNameDialog() {
        if ((currentMarker == null) || (getActivity() == null)) {
            return;
        }

        laySheet.performClick();

        int index = Integer.parseInt(currentMarker.getTitle());
        if ((index < 0) || (index >= arrPins.size())) {
            return;
        }
        PinInfo pin = arrPins.get(index);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        final EditText edittext = new EditText(getActivity());
        edittext.setText(pin.name);

        alertDialog.setMessage("Enter Name");
        alertDialog.setView(edittext);

        alertDialog.setPositiveButton("OK",
                (dialog, which) -> {
                    pin.name = edittext.getText().toString();
                    pin.save();

                    currentMarker.showInfoWindow();
                });

        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.setCancelable(false);

        alertDialog.show();
        // Simulate a tap so the text field gets focus and the cursor goes to the end
        Handler h = new Handler();
        // Waits 300 ms after the dialog opens, sends a down and an up touch at (0, 0) to the text
        // field, and then moves the cursor to the end of the name.
        h.postDelayed(() -> {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis();
            int metaState = 0;
            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_DOWN,
                    0, 0,
                    metaState
            );
            edittext.dispatchTouchEvent(motionEvent);

            MotionEvent upEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP,
                    0,
                    0,
                    metaState
            );
            edittext.dispatchTouchEvent(upEvent);

            edittext.setSelection(edittext.getText().length());
        }, 300);
    }

    /**
     * Makes a new handler on each resume and posts the clock runnable at once, so the labels fill
     * without waiting a second.
     */
    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    /**
     * Needs startTimer to have created the handler; onPause runs after onResume, which calls it.
     */
    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Formats with the default locale, at most two decimals rounded away from zero and no
     * grouping. Example: 2.401 becomes "2.41", and some locales use a comma as the decimal
     * separator.
     */
    @NonNull
    private String stringDistance(double distance) {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);
        return formatter.format(distance);
    }

    /**
     * Refreshes the readings from a fix; null is ignored. It also starts the one-time country code
     * lookup and stores a magnetic field model for the fix in AppManager.
     */
    private void update(Location location) {
        if (location == null) return;
        if (TextUtils.isEmpty(countryCode) && !countryCodeLoaded) {
            countryCodeLoaded = true;
            GetCountryCode task = new GetCountryCode();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location.getLatitude(), location.getLongitude());
        }

        AppManager.getInstance().geomagneticField = new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(), (float) location.getAltitude(),
                System.currentTimeMillis());

        double accuracyValue = location.getAccuracy();
        double alt = location.getAltitude();
        double speed = location.getSpeed();
        // Metric shows accuracy and altitude in metres and speed in km/h; otherwise it uses feet
        // and mph, each with one decimal and a smaller unit suffix.
        if (AppManager.getInstance().isMetric) {
            accurTxt.setText(String.format(Locale.US, "+/- %.1fM", accuracyValue));
            lblSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(speed)), "KMH"));
            lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", alt), "M"));
        } else {
            accurTxt.setText(String.format(Locale.US, "+/- %.1fF", UnitConverter.meterToFeet(accuracyValue)));
            lblSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(speed)), "MPH"));
            lblAlt.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.meterToFeet(alt)), "F"));
        }
    }

    /**
     * Called from the background tasks before the geocoder; returns false when detached or when
     * there is no active network.
     */
    public boolean isOnline() {
        Context context = this.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Its only effect is setting countryCode from the first geocoder address; the returned string
     * is ignored, and onPostExecute only clears the running flag.
     */
    class GetCountryCode extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {
            // Create a list to contain the result address
            List<Address> addresses = null;

            // Try to get an address for the current location using Geocoder
            try {
                if (!isOnline()) {
                    return "No Internet Connection";
                }
                // Call the synchronous getFromLocation() method with the latitude and
                // longitude of the current location.
                // Return 1 address.
                addresses = geocoder.getFromLocation(params[0], params[1], 1);

                if (addresses.size() == 0) {
                    return "Sorry no results found";
                }

                // Get the first address
                Address address = addresses.get(0);
                countryCode = address.getCountryCode();

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return "Sorry no results found";
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            countryCodeLoaded = false;
        }
    }

    class GetAddressTask extends AsyncTask<Double, Void, String> {
        /**
         * Captures the centre when the task is created on the main thread; onPostExecute compares
         * it with the newest targetLocation to tell whether the result is stale.
         */
        private final LatLng location = targetLocation;

        @Override
        protected String doInBackground(Double... params) {
            // Create a list to contain the result address
            List<Address> addresses = null;

            // Try to get an address for the current location using Geocoder
            try {
                if (!isOnline()) {
                    return "No Internet Connection";
                }
                // Call the synchronous getFromLocation() method with the latitude and
                // longitude of the current location.
                // Return 1 address.
                addresses = geocoder.getFromLocation(params[0], params[1], 1);

                if (addresses.size() == 0) {
                    return "Sorry no results found";
                }


                // Get the first address
                Address address = addresses.get(0);
                String addressName = address.getAddressLine(0);
                String area = address.getAdminArea();
                String city = address.getLocality();
                String countryName = address.getCountryName();
                String pincode = address.getPostalCode();

                String output = "";
                // Uses the first address line whenever it is present and not the unnamed-road
                // placeholder. Otherwise it joins the admin area, locality, country and postal
                // code with ", " and removes the last separator. Example: "A", "B", "C" and no
                // postal code build "A, B, C, ", which becomes "A, B, C".
                if (addressName != null && addressName.length() > 0 && !(addressName.contentEquals("Unnamed Road"))) {
                    output += addressName;
                    return output;
                }

                if (area != null && area.length() > 0) {
                    output += area + ", ";
                }

                if (city != null && city.length() > 0) {
                    output += city + ", ";
                }

                if (countryName != null && countryName.length() > 0) {
                    output += countryName + ", ";
                }

                if (pincode != null && pincode.length() > 0) {
                    output += pincode + ", ";
                }

                if (output.length() > 0)
                    output = output.substring(0, output.length() - 2);
                else output = "Sorry no results found";

                return output;
            } catch (IOException e1) {
                e1.printStackTrace();

                return "Sorry no results found";
            }

        }


        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            // Removes the placeholder wherever it appears, with or without the separator after it.
            address = address.replace("Unnamed Road, ", "");
            address = address.replace("Unnamed Road,", "");
            address = address.replace("Unnamed Road", "");
            // Reopens getAddress before the staleness check, so the getAddress call below can
            // start a new task.
            loadAddress = true;
            // A result is stale once a place is picked or the centre has moved. A moved centre is
            // looked up again, unless the label holds the address of a place picked there.
            if (fromPlace || !location.equals(targetLocation)) {
                if (!fromPlace && !targetLocation.equals(placeLocation))
                    getAddress();
                return;
            }
            if (lblAddress != null) {
                lblAddress.setText(address);
            }
        }
    }

    /**
     * On a successful pick, fromPlace is set before the camera moves, so the idle at the end of
     * the animation keeps the picked address. If the map is missing, the label still changes but
     * the camera stays put.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {

                    Place place = Autocomplete.getPlaceFromIntent(data);
                    fromPlace = true;
                    lblAddress.setText(place.getAddress());

                    if (mMap == null) {
                        getMap();
                        return;
                    }
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), mMap.getCameraPosition().zoom));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the map and sets it up: the idle listener, the compass and rotation on, the built-in
     * location button and tilt gestures off, the pin info window and the saved map type. The
     * my-location layer is turned on only when a location permission is held.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;


        mMap.setOnCameraIdleListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        setOnInfoWindowClickListener();

        setMapType(AppManager.getInstance().mapTypeId);
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);

    }

    /**
     * targetLocation must be set first, because getAddress and updateLocation read it.
     */
    @Override
    public void onCameraIdle() {
        if (mMap == null) {
            getMap();
            return;
        }
        targetLocation = mMap.getCameraPosition().target;

        getAddress();
        updateLocation();
        calcDistance();
    }

    @Override
    public void onCameraMove() {
        Log.d("Velmor", "The camera is moving");
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.d("Velmor", "The user gestured on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.d("Velmor", "The user tapped something on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Log.d("Velmor", "The app moved the camera.");
        }
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d("Velmor", "Camera movement canceled.");
    }

    /**
     * Stops the clock, the compass and the location listeners before the fragment pauses; onResume
     * starts all three again.
     */
    @Override
    public void onPause() {
        stopTimer();
        compass.stop();

        cancelLocationUpdates();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant records the choice, asks the activity to check the location settings and
        // registers the listeners; a denial makes the next requestLocationUpdates call skip once.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionAllowed = true;
            ((MainActivity) getActivity()).checkSettingsForLocationServices();
            requestLocationUpdates();
        } else {
            locationPermissionAllowed = false;
        }
    }

    /**
     * Reloads what the settings or library screens may have changed: the units, the grid, the pins
     * from the database and the map type. It then reapplies the date and time patterns and starts
     * the compass, the clock and the location updates.
     */
    @Override
    public void onResume() {
        super.onResume();
        update(currentLocation);
        calcDistance();
        gridView.showGrid(AppManager.getInstance().showGrid);
        // arrPins is replaced here before reloadPins reads it; earlier callers rely on a resume
        // having run first.
        arrPins = new Select().from(PinInfo.class).execute();
        if (mMap != null) {
            reloadPins(true);
            setMapType(AppManager.getInstance().mapTypeId);
        }

        // The marker and GMT formats are set to UTC; the local date and time formats keep the
        // device's zone.
        dateFormatMarker.applyPattern(AppManager.getInstance().dateFormatType == 0 ? "EEEMM.dd.yyyy" : "EEEdd.MM.yyyy");
        dateFormatMarker.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.applyPattern(AppManager.getInstance().dateFormatType == 0 ? "MM.dd.yyyy" : "dd.MM.yyyy");
        timeFormat.applyPattern(AppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.applyPattern(AppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        compass.start();

        startTimer();

        // locationManager must be set before requestLocationUpdates, which uses it right away.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();

    }

    /**
     * Runs every second; the local label reads e.g. "LOCAL14:05:09", or "LOCAL02:05 PM" with the
     * 12-hour setting.
     */
    private void updateTimes() {
        Date date = new Date();
        dateTextView.setText(String.format("%s%s", dayOfWeekFormat.format(date).toUpperCase(Locale.US), dateFormat.format(date)));
        localTimeTextView.setText(String.format("LOCAL%s", timeFormat.format(date)));
        gmtTimeTextView.setText(String.format("GMT%s", gmtTimeFormat.format(date)));
    }

    /**
     * Writes the last idle centre in seven formats, latitude before longitude where both are
     * shown; true goes with the latitude and false with the longitude. UTM and MGRS take both
     * values in one call.
     */
    private void updateLocation() {
        if (targetLocation == null)
            return;
        double lat = targetLocation.latitude, lon = targetLocation.longitude;

        txtCoord1.setText(String.format("%s   %s", CoordinateConverter.decDegs(lat), CoordinateConverter.decDegs(lon)));
        txtCoord2.setText(String.format("%s   %s", CoordinateConverter.decDegsMicro(lat, true), CoordinateConverter.decDegsMicro(lon, false)));
        txtCoord3.setText(String.format("%s   %s", CoordinateConverter.decMins(lat, true), CoordinateConverter.decMins(lon, false)));
        txtCoord4.setText(String.format("%s  %s", CoordinateConverter.degMinSecs(lat, true), CoordinateConverter.degMinSecs(lon, false)));
        txtCoord5.setText(String.format("%s   %s", CoordinateConverter.decMinSecs(lat, true), CoordinateConverter.decMinSecs(lon, false)));
        txtCoord6.setText(CoordinateConverter.utmFromLatLon(lat, lon));
        txtCoord7.setText(CoordinateConverter.mgrsFromLatLon(lat, lon));
    }
}
