// Stand-in for the Places SDK's AutocompleteActivity: a search screen built in code that looks the
// typed text up with android.location.Geocoder, lists up to five addresses and returns the tapped
// one as the place (the fields asked for: address line, latitude and longitude as extras).
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {
    static final String FIELDS = "fields", ADDRESS = "address", LAT = "lat", LNG = "lng";
    private LinearLayout results;
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        EditText query = new EditText(this);
        query.setHint("Search");
        query.setSingleLine();
        Button search = new Button(this);
        search.setText("Search");
        // Searches only when the button is pressed; Google's screen suggests places while the user
        // types.
        search.setOnClickListener(v -> search(query.getText().toString()));
        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(results);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(query);
        root.addView(search);
        root.addView(scroll);
        setContentView(root);
    }

    /** Looks the text up with the Geocoder (its listener API from Android 13, else a background thread). */
    private void search(String text) {
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, 5, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) {
                    runOnUiThread(() -> show(found));
                }

                @Override
                public void onError(String message) {
                    // A failed lookup only shows the empty list, where Google's screen finishes
                    // with RESULT_ERROR and a Status.
                    runOnUiThread(() -> show(new ArrayList<>()));
                }
            });
            return;
        }
        new Thread(() -> {
            List<Address> found;
            try {
                found = geocoder.getFromLocationName(text, 5);
            } catch (IOException e) {
                found = null;
            }
            List<Address> list = found == null ? new ArrayList<>() : found;
            runOnUiThread(() -> show(list));
        }).start();
    }

    private void show(List<Address> found) {
        results.removeAllViews();
        List<String> fields = getIntent().getStringArrayListExtra(FIELDS);
        for (Address a : found) {
            TextView row = new TextView(this);
            row.setText(a.getAddressLine(0));
            row.setPadding(32, 32, 32, 32);
            row.setOnClickListener(v -> {
                Intent data = new Intent();
                if (fields.contains("ADDRESS"))
                    data.putExtra(ADDRESS, a.getAddressLine(0));
                if (fields.contains("LAT_LNG"))
                    data.putExtra(LAT, a.getLatitude()).putExtra(LNG, a.getLongitude());
                setResult(RESULT_OK, data);
                finish();
            });
            results.addView(row);
        }
        if (found.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No results found");
            results.addView(none);
        }
    }
}
