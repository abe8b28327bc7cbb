/*
 * Robolectric tests for the pin list, plus static helpers that LibItemDetailTest imports. Each
 * test instance saves two pins through its field initialisers before start builds and resumes the
 * screen; resume pauses and resumes it again so the list reloads. Rows are read through the
 * RecyclerView's view holders, so only laid-out positions can be queried.
 */
package com.cyvevia.gpslocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.activeandroid.query.Select;
import com.cyvevia.gpslocation.models.PinInfo;
import com.cyvevia.gpslocation.utilities.AppManager;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final AppManager m = AppManager.getInstance();
    /**
     * p1 is 20:05:09 GMT on 2 July 2024 and p2 is 09:30 GMT on 1 July; p2 is saved second and is
     * expected at row 0 although its date is earlier.
     */
    private final PinInfo p1 = pin("Home", 1719950709000L), p2 = pin("Work", 1719826200000L);
    private ActivityController<LibraryActivity> c;

    static PinInfo pin(String name, long date) {
        PinInfo p = new PinInfo();
        p.name = name;
        // The address is the name plus " St", e.g. "Home St"; every pin shares one position.
        p.address = name + " St";
        p.date = date;
        p.lat = 48.85837;
        p.lng = 2.294481;
        p.save();
        return p;
    }

    static PinInfo load(PinInfo p) {
        // Returns null once the row is deleted, which the tests use to check removal.
        return new Select().from(PinInfo.class).where("Id = ?", p.getId()).executeSingle();
    }

    static void idle() {
        // Runs the main-looper tasks due within the next second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void rename(String name) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private void start() {
        c = Robolectric.buildActivity(LibraryActivity.class).setup();
        idle();
    }

    private void resume() {
        c.pause().resume();
        idle();
    }

    private View row(int pos, int id) {
        RecyclerView rv = c.get().findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns null for a row not laid out, which would end
        // the test with a NullPointerException.
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    private String text(int pos, int id) {
        return ((TextView) row(pos, id)).getText().toString();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(null);
    }

    private void assertEmpty() {
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.libraryEmptyTextView).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.btnEdit).getVisibility());
    }

    /** Newest first in the chosen formats, reloaded on resume; empty state. */
    @Test
    public void listsNewestFirst() {
        // The zone is moved off GMT so the assertions show that the list prints GMT: p2 reads
        // 09:30, not 18:30 local.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+9"));
        m.dateFormatType = m.timeFormatType = 1;
        start();
        assertEquals("Work", text(0, R.id.txtName));
        assertEquals("Work St", text(0, R.id.txtAddress));
        assertEquals("GMT09:30 AM  MON01.07.2024", text(0, R.id.txtDateTime));
        p2.delete();
        m.dateFormatType = m.timeFormatType = 0;
        resume();
        // Format type 0 gives 24-hour time with seconds and a month.day.year date: 2 July reads
        // 07.02.2024.
        assertEquals("GMT20:05:09  TUE07.02.2024", text(0, R.id.txtDateTime));
        p1.delete();
        resume();
        assertEmpty();
    }

    /** Edit slides rows aside; rename, open and delete rows until empty. */
    @Test
    public void editRenameOpenDelete() {
        start();
        ImageView edit = c.get().findViewById(R.id.btnEdit);
        click(edit);
        assertEquals(R.drawable.selector_btn_lib_done, shadowOf(edit.getDrawable()).getCreatedFromResId());
        // Edit mode slides each row's info 84 dp, measured with AppManager.pxFromDp.
        assertEquals(m.pxFromDp(84), row(1, R.id.layInfo).getTranslationX(), 0.1);
        // Row 0 is p2, so the rename lands on Work.
        click(row(0, R.id.btnRename));
        rename("Office");
        assertEquals("Office", load(p2).name);
        assertEquals("Office", text(0, R.id.txtName));
        click(row(1, R.id.layInfo));
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LibItemDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(p1.getId(), i.getExtras().get("id"));
        click(edit);
        assertEquals(R.drawable.selector_btn_lib_edit, shadowOf(edit.getDrawable()).getCreatedFromResId());
        assertEquals(0, row(1, R.id.layInfo).getTranslationX(), 0.1);
        // Deleting row 0 removes p2 and moves Home up; deleting it again empties the list.
        click(row(0, R.id.btnDelete));
        assertNull(load(p2));
        assertEquals("Home", text(0, R.id.txtName));
        click(row(0, R.id.btnDelete));
        assertNull(load(p1));
        assertEmpty();
    }
}
