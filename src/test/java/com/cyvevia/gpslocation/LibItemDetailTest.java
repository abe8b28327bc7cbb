/*
 * Robolectric tests for the pin detail screen, reusing LibraryTest's static helpers to save,
 * reload, rename and click. open saves a pin with a fixed time, starts the screen with its id and
 * reads the activity's private map field, so camera and map type can be checked. The time zone is
 * set process-wide, which is why tearDown resets it after every test.
 */
package com.cyvevia.gpslocation;

import static com.cyvevia.gpslocation.LibraryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.location.LocationManager;
import android.view.View;
import android.widget.*;
import com.cyvevia.gpslocation.models.PinInfo;
import com.cyvevia.gpslocation.utilities.AppManager;
import com.google.android.gms.maps.GoogleMap;
import java.util.TimeZone;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibItemDetailTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * putExtra changes this shared intent in place, so badIdCloses copies it before adding extras,
     * and a later open replaces the id put in mapTools.
     */
    private final Intent intent = new Intent(app, LibItemDetailActivity.class);
    private PinInfo p;
    private LibItemDetailActivity a;
    private GoogleMap map;

    private LibItemDetailActivity start(Intent i) {
        a = Robolectric.buildActivity(LibItemDetailActivity.class, i).setup().get();
        idle();
        return a;
    }

    private void open() {
        // 1719950709000 ms is 20:05:09 GMT on 2 July 2024, which is 05:05 on 3 July at GMT+9, so
        // the local and GMT lines differ in day.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+9"));
        p = pin("Tower", 1719950709000L);
        start(intent.putExtra("id", p.getId()));
        // The activity keeps its map in a private field, read here by reflection.
        map = ReflectionHelpers.getField(a, "mMap");
    }

    private String t(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        click(a.findViewById(id));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(null);
    }

    /** Date, local and GMT time, 7 formats, marker and its info window. */
    @Test
    public void showsPin() {
        AppManager m = AppManager.getInstance();
        // Format type 1 shows 12-hour times and a weekday before a day.month.year date.
        m.dateFormatType = m.timeFormatType = 1;
        open();
        assertEquals("WED03.07.2024", t(R.id.dateTextView));
        assertEquals("LOCAL05:05 AM", t(R.id.localTimeTextView));
        assertEquals("GMT08:05 PM", t(R.id.gmtTimeTextView));
        // UTM rounds the easting to 448251 while MGRS truncates it to 48250, so the last two
        // strings differ by one metre.
        String[] coords = {"48.858370   2.294481", "N48.8583700°   E2.2944810°", "N48°51.5022'   E2°17.6689'",
                "N48°51'30\"  E2°17'40\"", "N48°51'30.13\"   E2°17'40.13\"", "31U 448251 5411952", "31U DQ 48250 11951"};
        for (int i = 0; i < 7; i++)
            assertEquals(coords[i], t(a.getResources().getIdentifier("txtCoord" + (i + 1), "id", a.getPackageName())));
        assertEquals("Tower", t(R.id.txtName));
        assertEquals("TOWER ST", t(R.id.txtAddress));
        // The info window uses GMT for both time and date, hence Tuesday, not the local Wednesday.
        assertEquals("GMT08:05 PM\nTUE02.07.2024", t(R.id.txtDateTime));
        assertEquals(48.85837, map.getCameraPosition().target.latitude, 1e-9);
    }

    /** No extras, no id or an unknown id close the screen. */
    @Test
    public void badIdCloses() {
        assertTrue(start(intent).isFinishing());
        assertTrue(start(new Intent(intent).putExtra("x", 1)).isFinishing());
        assertTrue(start(new Intent(intent).putExtra("id", 99L)).isFinishing());
    }

    /** Share and SMS the pin's text; rename from the sheet; remove closes. */
    @Test
    public void shareRenameRemove() {
        open();
        tap(R.id.shareButton);
        // Sharing goes through a chooser, so the text sits in the intent held under EXTRA_INTENT.
        String text = ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Tower St\n\nDec Degs\n" + t(R.id.txtCoord1)));
        // The text ends with the coordinates, to six places, in a maps link.
        assertTrue(text.endsWith("\nMGRS,USNG\n" + t(R.id.txtCoord7) + "\n\nhttp://www.google.com/maps/place/48.858370,2.294481"));
        tap(R.id.smsButton);
        assertEquals(text, shadowOf(a).getNextStartedActivity().getStringExtra("sms_body"));
        // The sheet opens from a tap on the name's parent view, not on the name itself.
        click((View) a.findViewById(R.id.txtName).getParent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.laySheet).getVisibility());
        tap(R.id.btnRename);
        rename("Eiffel");
        assertEquals("Eiffel", load(p).name);
        tap(R.id.btnRemovePin);
        assertNull(load(p));
        assertTrue(a.isFinishing());
    }

    /** Map type, grid, 3D (off puts back the chosen type), zoom and my-location are wired here. */
    @Test
    public void mapTools() {
        // A 3D tap before the map has arrived does nothing.
        a = Robolectric.buildActivity(LibItemDetailActivity.class, intent.putExtra("id", pin("Early", 0).getId())).create().get();
        tap(R.id.btn3D);
        assertFalse(a.findViewById(R.id.btn3D).isSelected());
        open();
        tap(R.id.mapModeButton);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu is not really shown, so its click listener is called directly with the
        // satellite item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.satellite));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(map, "mapType"));
        tap(R.id.btnGrid);
        assertTrue(AppManager.getInstance().showGrid);
        tap(R.id.btn3D);
        // The 3D button tilts the camera to 67.5°.
        assertEquals(67.5, map.getCameraPosition().tilt, 0);
        tap(R.id.btnZoomIn);
        // Zoom buttons step one level each way.
        assertEquals(18, map.getCameraPosition().zoom, 0);
        tap(R.id.btnZoomOut);
        assertEquals(17, map.getCameraPosition().zoom, 0);
        tap(R.id.btn3D);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(map, "mapType"));
        // With location services off, the my-location tap raises an IntentSender request with code
        // 105.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        tap(R.id.myLocationButton);
        assertEquals(105, shadowOf(a).getLastIntentSenderRequest().requestCode);
    }
}
