/*
 * Receives its coordinates as float arguments in a Bundle, so they survive recreation of the
 * fragment. Once its view exists it finds the map fragment nested in its layout. When that map is
 * ready, it places a marker at the point and animates the camera there.
 */
package galdeto.asmira.viewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import galdeto.asmira.viewer.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A bigger map with a marker at the given position.
 */
public class MapPopupDialogFragment extends DialogFragment {
    private static final String ARG_LATITUDE = "latitude";
    private static final String ARG_LONGITUDE = "longitude";

    public static MapPopupDialogFragment newInstance(float latitude, float longitude) {
        MapPopupDialogFragment frag = new MapPopupDialogFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_LATITUDE, latitude);
        args.putFloat(ARG_LONGITUDE, longitude);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_map_popup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LatLng position = new LatLng(requireArguments().getFloat(ARG_LATITUDE), requireArguments().getFloat(ARG_LONGITUDE));
        // The nested map is registered with this dialog's child fragment manager, not with the
        // activity's.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapPopup_map);
        // The callback runs once the map is ready and reuses the position built above.
        mapFragment.getMapAsync(map -> {
            map.addMarker(new MarkerOptions().position(position));
            // Zoom level 10 on the Maps zoom scale, where higher values show a smaller area.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 10));
        });
    }
}
