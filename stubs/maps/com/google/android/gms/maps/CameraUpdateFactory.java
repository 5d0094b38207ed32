/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
 * servers. Only the members the app calls; it keeps what the app hands it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
