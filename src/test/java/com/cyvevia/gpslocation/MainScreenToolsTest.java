/*
 * Robolectric tests of the main screen's tools: zoom, grid, 3D, the map type popup, my-location,
 * pins, share and SMS, place search, out-of-order address lookups, and the sliding address panel.
 * setUp grants location, starts MainActivity, grabs the map fragment and its private map, then
 * waits for the first lookup at the default camera to show "Sorry no results found", so each test
 * starts from a settled label. Camera, map type, style and markers are read by reflection from the
 * map object. Pins are read back from the ActiveAndroid table.
 */
package com.cyvevia.gpslocation;

import static android.content.Intent.*;
import static android.location.LocationManager.*;
import static com.cyvevia.gpslocation.R.id.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.*;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.*;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.cyvevia.gpslocation.models.PinInfo;
import com.cyvevia.gpslocation.utilities.AppManager;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MainScreenToolsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final AppManager am = AppManager.getInstance();
    ActivityController<MainActivity> ctl;
    MainActivity act;
    MapFragment frag;
    GoogleMap map;

    @Before
    public void setUp() throws Exception {
        am.isAdsRemoved = true;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        idle();
        frag = (MapFragment) act.getSupportFragmentManager().findFragmentById(content_frame);
        map = getField(frag, "mMap");
        // Without this wait, the lookup for the default camera could land in the middle of a test
        // and overwrite the label it checks.
        settle("Sorry no results found");
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    View v(int id) { return act.findViewById(id); }

    String text(int id) { return ((TextView) v(id)).getText().toString(); }

    void click(int id) { v(id).performClick(); idle(); }

    /**
     * Latitude, longitude, zoom and tilt are checked together with a 1e-6 tolerance.
     */
    void cam(double lat, double lng, float zoom, float tilt) {
        CameraPosition c = map.getCameraPosition();
        assertArrayEquals(new double[]{lat, lng, zoom, tilt}, new double[]{c.target.latitude, c.target.longitude, c.zoom, c.tilt}, 1e-6);
    }

    void pan(double lat, double lng) { map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15)); idle(); }

    /**
     * Puts the device at one place and the map centre at 10, 20. Share then uses the centre, while
     * SMS and my-location use the device fix.
     */
    void fix() {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(48.8584);
        l.setLongitude(2.2945);
        shadowOf(lm).simulateLocation(l);
        idle();
        pan(10, 20);
    }

    /**
     * executeSingle gives the first stored pin, or null once the table is empty.
     */
    PinInfo pin() { return new Select().from(PinInfo.class).executeSingle(); }

    /**
     * Polls up to 30 times at 100 ms and returns silently on timeout, so callers assert
     * afterwards. With a label that never appears, it simply waits about 3 s while lookups drain.
     */
    void settle(String label) throws Exception {
        for (int i = 0; i < 30 && !label.equals(text(lblAddress)); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /**
     * Opens the map type popup and fires the item with the given id, as a tap on it would.
     */
    void pick(int type) {
        click(mapModeButton);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(type, 0);
        idle();
    }

    /**
     * The popup has nine entries. Only the entry at pos has a coloured span in its title, which
     * marks the current type.
     */
    void highlighted(int pos) {
        click(mapModeButton);
        Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(9, m.size());
        for (int i = 0; i < 9; i++) {
            CharSequence t = m.getItem(i).getTitle();
            assertEquals(i == pos, t instanceof Spanned && ((Spanned) t).getSpans(0, t.length(), ForegroundColorSpan.class).length > 0);
        }
    }

    /** Zoom in/out, grid toggle (remembered), 3D on/off puts back the chosen map type. */
    @Test
    public void zoomGridAnd3D() {
        click(btnZoomIn);
        // The default camera is 0, 0 at zoom 2, and each button steps the zoom by one.
        cam(0, 0, 3, 0);
        click(btnZoomOut);
        cam(0, 0, 2, 0);
        click(btnGrid);
        assertTrue(am.showGrid);
        // A separately built activity already draws the grid, showing the choice is kept outside
        // the activity.
        View grid = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(gridView);
        assertTrue((Boolean) getField(grid, "grid"));
        click(btnGrid);
        assertFalse(am.showGrid || (Boolean) getField(v(gridView), "grid"));
        pan(10, 20);
        pick(satellite);
        // 3D over the chosen satellite type moves to zoom 17 with a 67.5° tilt and shows the
        // target marker. Turning it off returns to zoom 15 and flat, and the map type is still
        // satellite.
        click(btn3D);
        cam(10, 20, 17, 67.5f);
        assertEquals(View.VISIBLE, v(imgTarget).getVisibility());
        click(btn3D);
        cam(10, 20, 15, 0);
        assertEquals(View.GONE, v(imgTarget).getVisibility());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) getField(map, "mapType"));
    }

    /** Grid, compass and map type chosen on the main screen are kept across a restart. */
    @Test
    public void choicesKeptAcrossRestart() {
        click(btnGrid);
        click(btnCompass);
        pick(dark);
        Object style = getField(map, "styleColor");
        // pause() is expected to save the choices, and am.load reads them back, so the new
        // activity sees persisted values rather than fields set in memory.
        ctl.pause();
        am.load(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue((Boolean) getField(a.findViewById(gridView), "grid"));
        assertEquals(View.INVISIBLE, a.findViewById(layCompass).getVisibility());
        MapFragment f = (MapFragment) a.getSupportFragmentManager().findFragmentById(content_frame);
        assertEquals(style, getField(getField(f, "mMap"), "styleColor"));
    }

    /** My-location centres; providers off: resolution with code 105. */
    @Test
    public void myLocationChecksSettingsAndCentres() {
        fix();
        // With providers enabled, the button asks for no settings resolution and centres on the
        // last fix at zoom 15.
        click(myLocationButton);
        assertNull(shadowOf(act).getLastIntentSenderRequest());
        cam(48.8584, 2.2945, 15, 0);
        pan(10, 20);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, false);
        click(myLocationButton);
        // With both providers off, a settings resolution is started with request code 105, and the
        // map still moves to the last fix.
        assertEquals(105, shadowOf(act).getLastIntentSenderRequest().requestCode);
        cam(48.8584, 2.2945, 15, 0);
    }

    /** Map type menu, highlight, choice remembered; unknown id ignored. */
    @Test
    public void mapTypeMenu() {
        Object std = getField(map, "styleColor");
        highlighted(0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(night, 0);
        idle();
        Object style = getField(map, "styleColor");
        assertNotEquals(std, style);
        assertEquals(night, am.mapTypeId);
        // The night entry sits at position 5, so after choosing it the highlight moves there.
        highlighted(5);
        // An id matching no entry falls back to the normal map type while the style stays as it
        // was.
        am.mapTypeId = -1;
        ctl.pause().resume();
        idle();
        assertEquals(style, getField(map, "styleColor"));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, (int) getField(map, "mapType"));
    }

    /** Drop, name, info window, sheet, remove a pin. */
    @Test
    public void dropNameAndRemovePin() throws Exception {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, "221b Baker St");
        shadowOf((Geocoder) getField(frag, "geocoder")).setFromLocation(List.of(a));
        pan(51.5, -0.15);
        settle("221b Baker St");
        long t0 = System.currentTimeMillis();
        // Dropping a pin stores the current centre, the address shown and the time of the drop,
        // checked between t0 and now.
        click(btnDropPin);
        PinInfo p = pin();
        assertEquals("221b Baker St", p.address);
        assertArrayEquals(new double[]{51.5, -0.15}, new double[]{p.lat, p.lng}, 1e-9);
        assertTrue(p.date >= t0 && p.date <= System.currentTimeMillis());
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(custom)).getChildAt(0)).setText("Home");
        d.findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals("Home", pin().name);
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss\nEEEMM.dd.yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("Home", text(txtName));
        assertEquals("221B BAKER ST", text(txtAddress));
        // The info window shows the address upper-cased, and the date as GMT time, a line break,
        // then weekday and date upper-cased.
        assertEquals("GMT" + f.format(new Date(p.date)).toUpperCase(Locale.US), text(txtDateTime));
        ((View) v(txtName).getParent()).performClick();
        idle();
        assertTrue(v(btnRename).isShown() && v(btnRemovePin).isShown());
        click(btnRemovePin);
        assertNull(pin());
        // Removing deletes both the stored row and the marker on the map.
        assertTrue(((Map<?, ?>) getField(map, "markers")).isEmpty());
    }

    /** Share text; SMS link of the device; no SMS app: toast. */
    @Test
    public void shareAndSms() {
        fix();
        click(shareButton);
        Intent s = shadowOf(act).getNextStartedActivity();
        assertEquals(ACTION_CHOOSER, s.getAction());
        s = s.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SEND + "text/plain", s.getAction() + s.getType());
        String[] labels = {"Dec Degs", "Dec Degs Micro", "Dec Mins", "Deg Min Secs", "Dec Mins Secs", "UTM", "MGRS,USNG"};
        int[] ids = {txtCoord1, txtCoord2, txtCoord3, txtCoord4, txtCoord5, txtCoord6, txtCoord7};
        String exp = text(lblAddress) + "\n\n";
        for (int i = 0; i < 7; i++)
            exp += labels[i] + "\n" + text(ids[i]) + "\n";
        // The share text is the address, a blank line, the seven label and value pairs, a blank
        // line, then a maps link to the map centre with six decimals.
        assertEquals(exp + "\nhttp://www.google.com/maps/place/10.000000,20.000000", s.getStringExtra(EXTRA_TEXT));
        click(smsButton);
        s = shadowOf(act).getNextStartedActivity();
        assertEquals(ACTION_VIEW + "vnd.android-dir/mms-sms", s.getAction() + s.getType());
        // The SMS link points at the device fix, not the map centre.
        assertEquals("http://www.google.com/maps/place/48.858400,2.294500", s.getStringExtra("sms_body"));
        // With activity checking on, starting an intent that nothing resolves throws, and the
        // screen reports it with a toast.
        shadowOf(app).checkActivities(true);
        click(smsButton);
        assertEquals("SMS application not found", ShadowToast.getTextOfLatestToast());
    }

    /** Place search result moves the map and keeps its address. */
    @Test
    public void searchMovesMapKeepsAddress() throws Exception {
        click(btnSearch);
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(AutocompleteActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(List.of("ADDRESS", "LAT_LNG"), r.intent.getStringArrayListExtra("fields"));
        // The result carries address, lat and lng extras. The camera moves there and keeps the
        // current zoom 2.
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("address", "Champ de Mars")
                .putExtra("lat", 48.8556).putExtra("lng", 2.2986));
        idle();
        cam(48.8556, 2.2986, 2, 0);
        // No lookup is allowed to replace the picked place's address during the full wait.
        settle("");
        assertEquals("Champ de Mars", text(lblAddress));
    }

    /** A lookup that the centre outran is not shown but redone; a place picked meanwhile keeps its address. */
    @Test
    public void staleLookups() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is captured instead of run, so the test decides when each lookup runs.
        // Each lookup reads whatever the shadow geocoder holds at the moment its runnable runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pan(1, 1);
        pan(2, 2);
        answer("First St");
        held.get(0).run();
        answer("Second St");
        idle();
        // The first lookup finished after the centre had moved on, so its answer is not shown.
        assertEquals("Sorry no results found", text(lblAddress));
        held.get(1).run();
        idle();
        // This lookup matches the current centre, so its answer appears.
        assertEquals("Second St", text(lblAddress));
        pan(3, 3);
        held.get(2).run();
        // A lookup finishing around a place pick leaves the picked name in place.
        place(4);
        assertEquals("Place 4", text(lblAddress));
        pan(5, 5);
        place(6);
        held.get(3).run();
        idle();
        assertEquals("Place 6", text(lblAddress));
        // Four lookups in all were queued; the place picks added none of their own.
        assertEquals(4, held.size());
    }

    void answer(String line) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        shadowOf((Geocoder) getField(frag, "geocoder")).setFromLocation(List.of(a));
    }

    void place(double lat) {
        v(btnSearch).performClick();
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("address", "Place " + (int) lat).putExtra("lat", lat).putExtra("lng", lat));
        idle();
    }

    /** Address panel slides out and back, also on a quick double tap; pages move the dots. */
    @Test
    public void addressPanelAndPages() {
        View lay = v(layAddress), arrow = v(btnArrow);
        float x0 = lay.getX(), d = lay.getWidth() - arrow.getWidth() - 10;
        // The panel starts pushed left so that only the arrow plus 10 px show. For example, a 400
        // px panel with a 40 px arrow sits at -350.
        assertEquals(-d, x0, 0.5);
        arrow.performClick();
        ShadowLooper.idleMainLooper(600, MILLISECONDS);
        assertEquals(x0 + d, lay.getX(), 0.5);
        arrow.performClick();
        ShadowLooper.idleMainLooper(600, MILLISECONDS);
        assertEquals(x0, lay.getX(), 0.5);
        // A paused choreographer steps the slide in frames: a second tap comes in mid-slide.
        ShadowChoreographer.setPaused(true);
        arrow.performClick();
        for (int i = 0; i < 6; i++)
            ShadowLooper.idleMainLooper(50, MILLISECONDS);
        // After 300 ms the panel must be strictly between its two ends: within d/2 − 1 of the
        // midpoint.
        assertEquals(x0 + d / 2, lay.getX(), d / 2 - 1);
        arrow.performClick();
        for (int i = 0; i < 16; i++)
            ShadowLooper.idleMainLooper(50, MILLISECONDS);
        // The reversed slide ends back at the start after 800 ms.
        assertEquals(x0, lay.getX(), 0.5);
        ((ViewPager) v(pager)).setCurrentItem(1);
        idle();
        assertTrue(v(dot2).isSelected() && !v(dot1).isSelected());
    }
}
