// Stand-in for the Places SDK's Autocomplete: the intent that opens AutocompleteActivity, and the
// place read back from its result.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    /** The place in AutocompleteActivity's result; fields not asked for are null. */
    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = intent.hasExtra(AutocompleteActivity.LAT) ? new LatLng(intent.getDoubleExtra(AutocompleteActivity.LAT, 0), intent.getDoubleExtra(AutocompleteActivity.LNG, 0)) : null;
        return new Place(intent.getStringExtra(AutocompleteActivity.ADDRESS), latLng);
    }

    public static final class IntentBuilder {
        private final List<Place.Field> fields;

        /** The stand-in screen is always full screen. */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = fields;
        }

        public Intent build(Context context) {
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field field : fields)
                names.add(field.name());
            return new Intent(context, AutocompleteActivity.class).putStringArrayListExtra(AutocompleteActivity.FIELDS, names);
        }
    }
}
