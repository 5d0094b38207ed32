/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's
 * servers. Only the members the app calls; it keeps what the app hands it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Where the camera goes: a target and a zoom level. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
