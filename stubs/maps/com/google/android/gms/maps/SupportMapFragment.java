/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
 * servers. Only the members the app calls; it keeps what the app hands it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A Fragment whose view is a plain text placeholder of its GoogleMap.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(0xFFC8E6C9);
        view.setTextColor(0xFF1B5E20);
        map = new GoogleMap(view);
        return view;
    }

    /** Hands the map to the callback on the UI thread once the view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
