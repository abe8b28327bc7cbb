/*
 * Lists the saved pins from the PinInfo table, newest first, and lets the user rename or delete
 * each one, or tap a row to open LibItemDetailActivity. The list is loaded in onCreate and loaded
 * again 300 ms after every onResume. The adapter reads the shared arrData list and the isEditMode
 * flag on every bind. The edit button slides each row's info panel sideways to uncover the rename
 * and delete buttons. Opening the screen and toggling edit mode each send a SHOW_AD local
 * broadcast. onResume rebuilds both formatters from the chosen date and time formats so that bound
 * rows follow the current settings.
 */
package com.cyvevia.gpslocation;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.cyvevia.gpslocation.models.PinInfo;
import com.cyvevia.gpslocation.utilities.AppManager;
import com.cyvevia.gpslocation.utilities.CustomTypefaceSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LibraryActivity extends AppCompatActivity {
    /**
     * Shared by the activity and the adapter. It is replaced with a new list on each reload, so
     * the adapter must be notified after every assignment.
     */
    private List<PinInfo> arrData;
    private LibraryAdapter adapter;
    /**
     * The starting pattern matches timeFormatType 0. onResume replaces both the pattern and the
     * zone.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * The starting pattern matches dateFormatType 0. onResume replaces it and pins the zone to
     * UTC.
     */
    private final SimpleDateFormat dateFormatMarker = new SimpleDateFormat("EEEMM.dd.yyyy", Locale.US);
    /**
     * Read in onBindViewHolder to pick each row's horizontal offset. Only the edit button flips
     * it.
     */
    private boolean isEditMode = false;

    /**
     * Call this after any change to the size of arrData, as after a load or a delete. With zero
     * pins it shows the empty text and hides the edit button, since there is nothing to edit.
     */
    private void updateEmptyView() {
        if (arrData.size() == 0) {
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEdit).setVisibility(View.GONE);
        } else {
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.GONE);
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only asks for an ad. MainActivity's receiver decides whether one is
                // actually shown.
                LocalBroadcastManager.getInstance(LibraryActivity.this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

                isEditMode = !isEditMode;
                ((ImageView) view).setImageResource(isEditMode ? R.drawable.selector_btn_lib_done : R.drawable.selector_btn_lib_edit);

                // A full rebind is needed so that every visible row runs the slide animation in
                // onBindViewHolder again.
                adapter.notifyDataSetChanged();
            }
        });
        // Highest Id first, which is the same order the reload in onResume uses.
        arrData = new Select()
                .from(PinInfo.class)
                .orderBy("Id DESC")
                .execute();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter = new LibraryAdapter());

        updateEmptyView();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The 300 ms delay runs after the screen is back. The reload then picks up rows that
        // changed while this screen was hidden, and updateEmptyView keeps the empty text in step.
        new Handler().postDelayed(() -> {
            arrData = new Select()
                    .from(PinInfo.class)
                    .orderBy("Id DESC")
                    .execute();
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }, 300);

        // Type 0 gives "EEEMM.dd.yyyy" and type 1 gives "EEEdd.MM.yyyy". For a pin dated at epoch
        // 0, type 0 formats as THU01.01.1970 and type 1 as THU01.01.1970 too, because day and
        // month are both 01 on that date.
        dateFormatMarker.applyPattern(AppManager.getInstance().dateFormatType == 0 ? "EEEMM.dd.yyyy" : "EEEdd.MM.yyyy");
        dateFormatMarker.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Type 0 gives 24-hour time with seconds and type 1 gives 12-hour time with AM/PM. At
        // epoch 0 in UTC these print 00:00:00 and 12:00 AM.
        gmtTimeFormat.applyPattern(AppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Binds one item_library row for each entry in arrData.
     */
    public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library, parent, false);
            return new RegularViewHolder(itemView);
        }

        public Context getContext() {
            return LibraryActivity.this;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolderGeneric, int position) {
            final RegularViewHolder holder = (RegularViewHolder) viewHolderGeneric;
            // Example with timeFormatType 0 and dateFormatType 0, for a pin whose date is 0:
            // txtDateTime shows "GMT00:00:00  THU01.01.1970". Both spans cover the first three
            // characters of their part.
            final PinInfo pinInfo = arrData.get(position);

            holder.txtName.setText(pinInfo.name);
            holder.txtAddress.setText(pinInfo.address);

            Date date = new Date(pinInfo.date);
            SpannableString timeString = new SpannableString("GMT" + gmtTimeFormat.format(date) + "  ");
            // Characters 0 to 3 are exactly the literal "GMT", so only that prefix gets the Arial
            // typeface.
            timeString.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(LibraryActivity.this, R.font.arial)), 0, 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // EEE with Locale.US always yields a three-letter weekday, so the span over characters
            // 0 to 3 covers just the weekday, such as THU.
            SpannableString dateString = new SpannableString(dateFormatMarker.format(date).toUpperCase(Locale.US));
            dateString.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(LibraryActivity.this, R.font.arial)), 0, 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.txtDateTime.setText(TextUtils.concat(timeString, dateString));

            holder.btnRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's current adapter position rather than the bound position,
                    // because rows shift after deletions without being rebound.
                    final PinInfo pin = arrData.get(holder.getAdapterPosition());
                    AlertDialog.Builder builder = new AlertDialog.Builder(LibraryActivity.this);
                    final EditText editText = new EditText(LibraryActivity.this);
                    editText.setText(pin.name);
                    builder.setMessage("Edit Name");
                    builder.setView(editText);

                    // OK writes the new name to the database and refreshes only this row.
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        pin.name = editText.getText().toString();

                        pin.save();
                        notifyItemChanged(holder.getAdapterPosition());
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.setCancelable(false);
                    builder.show();


                    // Simulate a tap so the field gets focus, then put the cursor at the end
                    new Handler().postDelayed(() -> {
                        // The DOWN and UP pair at coordinates 0,0 acts as a tap on the field
                        // inside the dialog, 200 ms after the dialog shows.
                        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0));
                        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 0, 0, 0));
                        editText.setSelection(pin.name.length());
                    }, 200);

                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is -1 (NO_POSITION) while a removal is still pending, so a
                    // second tap on a row that is leaving does nothing.
                    if (holder.getAdapterPosition() < 0)
                        return;

                    if (holder.getAdapterPosition() < arrData.size()) {
                        // The database row is deleted first, then the list entry. The position
                        // read three times here stays the same, because the adapter learns of the
                        // change only at notifyItemRemoved.
                        arrData.get(holder.getAdapterPosition()).delete();
                        arrData.remove(holder.getAdapterPosition());
                        notifyItemRemoved(holder.getAdapterPosition());
                        updateEmptyView();
                    }
                }
            });

            holder.layInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() < 0)
                        return;

                    if (holder.getAdapterPosition() < arrData.size()) {
                        PinInfo pinInfo = arrData.get(holder.getAdapterPosition());

                        Intent intent = new Intent(LibraryActivity.this, LibItemDetailActivity.class);
                        // Passes the pin's database id under the "id" extra.
                        intent.putExtra("id", pinInfo.getId());
                        startActivity(intent);
                    }
                }
            });

            // In edit mode every bind animates from 0 to 84 dp, so a row that is already open
            // replays the slide. Otherwise the row animates from its current x back to 0.
            if (isEditMode) {
                ObjectAnimator animation = ObjectAnimator.ofFloat(holder.layInfo, "translationX", 0, AppManager.getInstance().pxFromDp(84));
                animation.start();
            } else {
                ObjectAnimator animation = ObjectAnimator.ofFloat(holder.layInfo, "translationX", holder.layInfo.getX(), 0);
                animation.start();
            }

        }


        @Override
        public int getItemCount() {
            return arrData.size();
        }

        /**
         * Caches the row's views once per inflated layout so that binds skip the lookups.
         */
        private class RegularViewHolder extends RecyclerView.ViewHolder {
            TextView txtName, txtDateTime, txtAddress;
            ImageView btnRename, btnDelete;
            View layInfo;

            RegularViewHolder(View view) {
                super(view);

                layInfo = view.findViewById(R.id.layInfo);
                btnRename = view.findViewById(R.id.btnRename);
                btnDelete = view.findViewById(R.id.btnDelete);
                txtName = view.findViewById(R.id.txtName);
                txtAddress = view.findViewById(R.id.txtAddress);
                txtDateTime = view.findViewById(R.id.txtDateTime);
            }
        }
    }
}
