/*
 * Robolectric tests that drive MainActivity and check what the main screen shows: the ticking
 * clock, the accuracy, altitude and speed readouts from simulated fixes, the map centre in seven
 * coordinate formats with its address and scale bar, and the compass toggle. Each test starts the
 * activity through start(), feeds input through shadow system services or clicks, then drains the
 * paused main looper with idle() before reading text views. Settings are written straight into the
 * AppManager instance, and the screen picks them up on its next pause and resume, permission
 * result or camera move. The map fragment's private map and geocoder are reached by reflection.
 */
package com.cyvevia.gpslocation;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.*;
import static android.view.View.*;
import static com.cyvevia.gpslocation.common.CoordinateConverter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.location.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.cyvevia.gpslocation.utilities.AppManager;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.text.SimpleDateFormat;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MainScreenReadoutsTest {
    ActivityController<MainActivity> ctl;
    MainActivity act;
    MapFragment frag;
    final AppManager am = AppManager.getInstance();

    /**
     * setup() takes the activity through create, start and resume. The idle runs work the activity
     * posted, so the fragment and map exist before the lookup. A second call replaces ctl, act and
     * frag with a fresh activity, which the compass test relies on.
     */
    void start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        idle();
        frag = (MapFragment) act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Robolectric's main looper is paused, so posted UI updates stay queued until this runs every
     * task that is due now.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Enabling the network provider along with the grant lets location requests proceed in
        // tests that want fixes.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(NETWORK_PROVIDER, true);
    }

    String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * Every value gets a trailing "|", so three empty views give "|||", which the permission test
     * expects.
     */
    String texts(int... ids) {
        String s = "";
        for (int id : ids) s += text(id) + "|";
        return s;
    }

    GoogleMap map() {
        return getField(frag, "mMap");
    }

    void assertTarget(double lat) {
        assertEquals(lat, map().getCameraPosition().target.latitude, 1e-9);
    }

    /**
     * Longitude is fixed at 2.2945 and only latitude varies. simulateLocation hands the fix to
     * registered listeners, and the idle lets the resulting UI updates run before the readouts are
     * read.
     */
    String fix(String provider, double lat, float acc, double alt, float speed) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(2.2945);
        l.setAccuracy(acc);
        l.setAltitude(alt);
        l.setSpeed(speed);
        shadowOf(act.getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
        return readouts();
    }

    String readouts() {
        return texts(R.id.accurTxt, R.id.lblAlt, R.id.lblSpeed);
    }

    void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    /**
     * The address text is polled up to 250 times at 20 ms (about 5 s), idling each round so a
     * posted result can land. The final assert makes a timeout fail and show the last text seen.
     */
    void awaitAddress(String expected) throws Exception {
        for (int i = 0; i < 250 && !expected.equals(text(R.id.lblAddress)); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(expected, text(R.id.lblAddress));
    }

    /**
     * Builds the expected seven lines from the same converter the screen uses. Each line joins
     * latitude and longitude with three spaces, except degrees-minutes-seconds, which uses two.
     * The boolean is true for the latitude and false for the longitude.
     */
    void assertCentre(double a, double o) {
        String w = "   ";
        assertEquals(decDegs(a) + w + decDegs(o) + "|" + decDegsMicro(a, true) + w + decDegsMicro(o, false) + "|"
                + decMins(a, true) + w + decMins(o, false) + "|" + degMinSecs(a, true) + "  " + degMinSecs(o, false) + "|"
                + decMinSecs(a, true) + w + decMinSecs(o, false) + "|" + utmFromLatLon(a, o) + "|" + mgrsFromLatLon(a, o) + "|",
                texts(R.id.txtCoord1, R.id.txtCoord2, R.id.txtCoord3, R.id.txtCoord4, R.id.txtCoord5, R.id.txtCoord6, R.id.txtCoord7));
    }

    /**
     * Measures the visible map width along the centre latitude and expects txtDistance to read
     * "<number> <unit>" equal to a fifth of that width in the unit. For example, a width of
     * 8046.72 m in miles gives 8046.72 / 5 / 1609.344 = 1.0. The tolerance is 0.011 for miles and
     * km and 1 for metres and feet.
     */
    void assertScale(String unit, double per) {
        LatLngBounds b = map().getProjection().getVisibleRegion().latLngBounds;
        float[] d = new float[1];
        double c = b.getCenter().latitude;
        Location.distanceBetween(c, b.southwest.longitude, c, b.northeast.longitude, d);
        String[] s = text(R.id.txtDistance).split(" ");
        assertEquals(unit, s[1]);
        assertEquals(d[0] / 5 / per, Double.parseDouble(s[0]), per > 1 ? .011 : 1);
    }

    /**
     * Expected clock text for the three views. Local time uses the JVM default zone, GMT uses a
     * UTC formatter, and the date is the weekday abbreviation followed by the date pattern, all
     * upper-cased.
     */
    String clock(long t, String tp, String dp) {
        SimpleDateFormat g = new SimpleDateFormat(tp, Locale.US);
        g.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date(t);
        return "LOCAL" + new SimpleDateFormat(tp, Locale.US).format(d) + "|GMT" + g.format(d) + "|"
                + new SimpleDateFormat("EEE" + dp, Locale.US).format(d).toUpperCase(Locale.US) + "|";
    }

    /**
     * A second boundary can pass between the screen update and currentTimeMillis. If the first
     * comparison fails, the previous second is also accepted, e.g. a screen at 12:00:00 read at
     * 12:00:01.
     */
    void assertClock(String tp, String dp) {
        String shown = texts(R.id.localTimeTextView, R.id.gmtTimeTextView, R.id.dateTextView);
        long t = System.currentTimeMillis();
        if (!shown.equals(clock(t, tp, dp))) assertEquals(clock(t - 1000, tp, dp), shown);
    }

    /**
     * The four compass views share one visibility, and the button is selected exactly when they
     * are visible.
     */
    void assertCompass(int visibility) {
        for (int id : new int[]{R.id.layCompass, R.id.txtHeading, R.id.viewVertical, R.id.viewHorizontal})
            assertEquals(visibility, act.findViewById(id).getVisibility());
        assertEquals(visibility == VISIBLE, act.findViewById(R.id.btnCompass).isSelected());
    }

    /** Local/GMT time and date tick every second in the chosen formats. */
    @Test
    public void clockTicksInChosenFormats() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // Pinning the default zone makes local and GMT readouts differ. The finally block restores
        // it because the default zone is JVM-wide.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            start();
            assertClock("HH:mm:ss", "MM.dd.yyyy");
            // The sleep moves the wall clock that assertClock reads. idleFor then advances the
            // looper clock so the once-a-second update runs.
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertClock("HH:mm:ss", "MM.dd.yyyy");
            // Type 1 for both formats expects 12-hour time and a day-first date. The pause and
            // resume make the activity re-read the formats.
            am.dateFormatType = am.timeFormatType = 1;
            ctl.pause().resume();
            idle();
            assertClock("hh:mm a", "dd.MM.yyyy");
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /** Fixes fill readouts, the first centres the map, none after pause. */
    @Test
    public void fixesFillReadoutsCentreOnceAndStopOnPause() {
        grant();
        start();
        // Speed is shown in km/h: 10 m/s × 3.6 = 36.0.
        assertEquals("+/- 5.0M|100.0M|36.0KMH|", fix(GPS_PROVIDER, 48.8584, 5, 100, 10));
        assertTarget(48.8584);
        // A second fix updates the readouts (2 m/s → 7.2 km/h), but the camera target stays at the
        // first fix.
        assertEquals("+/- 8.0M|20.0M|7.2KMH|", fix(NETWORK_PROVIDER, 40.7, 8, 20, 2));
        assertTarget(48.8584);
        ctl.pause();
        // After pause a further fix leaves the readouts at their last values.
        assertEquals("+/- 8.0M|20.0M|7.2KMH|", fix(GPS_PROVIDER, 10, 50, 1, 1));
    }

    /** No permission (asks, 777), no fix, imperial units. */
    @Test
    public void withoutPermissionAsksThenImperialReadouts() {
        start();
        PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, req.requestedPermissions);
        // The request code is read from the head of the fragment manager's launched-request queue,
        // which is where the permission launcher records it.
        assertEquals(777, (int) getField(((ArrayDeque<?>) getField(act.getSupportFragmentManager(), "mLaunchedFragments")).peek(), "mRequestCode"));
        // With the permission not yet granted, a fix fills nothing.
        assertEquals("|||", fix(GPS_PROVIDER, 48.8584, 5, 100, 10));
        grant();
        am.isMetric = false;
        // 0 is PackageManager.PERMISSION_GRANTED. isMetric is switched off first so the next fix
        // is shown in imperial units.
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0});
        idle();
        assertEquals("|||", readouts());
        // Imperial conversions: 5 m / 0.3048 ≈ 16.4 ft, 100 m ≈ 328.1 ft, and 10 m/s ≈ 22.4 mph.
        assertEquals("+/- 16.4F|328.1F|22.4MPH|", fix(GPS_PROVIDER, 48.8584, 5, 100, 10));
    }

    /** Camera idle shows the centre in 7 formats, its address, the scale. */
    @Test
    public void cameraIdleShowsCentreAddressAndScale() throws Exception {
        grant();
        start();
        Address a = new Address(Locale.US);
        a.setAddressLine(0, "Champ de Mars, Paris");
        // The shadow geocoder answers every lookup with this one address. The first fix centres
        // the map on it, and the camera going idle starts the lookup.
        shadowOf((Geocoder) getField(frag, "geocoder")).setFromLocation(List.of(a));
        fix(GPS_PROVIDER, 48.8584, 5, 100, 10);
        awaitAddress("Champ de Mars, Paris");
        assertCentre(48.8584, 2.2945);
        assertScale("m", 1);
    }

    /** No results, offline, scale in m, ft, miles and km. */
    @Test
    public void centreLookupFailuresAndScaleUnits() throws Exception {
        // Without a grant there is no fix. The animated camera move alone triggers the centre
        // readouts, and an empty geocoder gives the "no results" text.
        start();
        map().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.8568, 151.2153), 15));
        idle();
        awaitAddress("Sorry no results found");
        assertCentre(-33.8568, 151.2153);
        assertScale("m", 1);
        // A null active network makes the next lookup report no connection instead of querying.
        shadowOf(act.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        am.isMetric = false;
        // Each zoom-out click moves the camera, so the scale and address are recomputed with the
        // current isMetric. At this zoom the imperial scale is in feet, and three more zoom-outs
        // switch it to miles.
        click(R.id.btnZoomOut);
        awaitAddress("No Internet Connection");
        assertScale("ft", 0.3048);
        for (int i = 0; i < 3; i++) click(R.id.btnZoomOut);
        assertScale("miles", 1609.344);
        am.isMetric = true;
        click(R.id.btnZoomOut);
        assertScale("km", 1000);
    }

    /** The compass button hides/shows the compass; a new main screen restores it. */
    @Test
    public void compassToggleIsRemembered() {
        start();
        assertCompass(VISIBLE);
        click(R.id.btnCompass);
        assertCompass(INVISIBLE);
        // A new activity instance still shows the compass hidden, so the choice outlives the
        // activity.
        start();
        assertCompass(INVISIBLE);
        click(R.id.btnCompass);
        assertCompass(VISIBLE);
    }
}
