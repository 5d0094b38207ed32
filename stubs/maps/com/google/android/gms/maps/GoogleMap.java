/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
 * servers. Only the members the app calls; it keeps what the app hands it.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the markers, the camera and the listeners; its view is a text naming the markers.
 */
public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private final TextView view;

    GoogleMap(TextView view) {
        this.view = view;
        // A tap on the placeholder is a tap on the map where the camera points.
        view.setOnClickListener(v -> {
            if (mapClickListener != null) mapClickListener.onMapClick(camera == null ? null : camera.target);
        });
        refreshView();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void clear() {
        markers.clear();
        refreshView();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        refreshView();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        refreshView();
    }

    private void refreshView() {
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) {
            LatLng p = marker.getPosition();
            text.append(String.format(Locale.US, "Marker at %.5f, %.5f\n", p.latitude, p.longitude));
        }
        if (camera != null) {
            text.append(String.format(Locale.US, "Camera at %.5f, %.5f, zoom %.0f",
                    camera.target.latitude, camera.target.longitude, camera.zoom));
        }
        view.setText(text);
    }
}
