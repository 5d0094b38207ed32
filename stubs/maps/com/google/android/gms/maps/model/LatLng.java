/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
 * servers. Only the members the app calls; it keeps what the app hands it.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
