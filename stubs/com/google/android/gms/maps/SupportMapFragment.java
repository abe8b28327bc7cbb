// Stand-in for Google Maps' SupportMapFragment: a fragment showing its GoogleMap's plain map view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    private GoogleMap map() {
        if (map == null)
            map = new GoogleMap(requireContext());
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map().view;
    }

    /** Hands the fragment's one map to the callback later on the main thread, never inside this call. */
    public void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap m = map();
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(m));
    }
}
