package galdeto.asmira.viewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import galdeto.asmira.viewer.R;
import galdeto.asmira.viewer.dialog.MapPopupDialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.Locale;

import timber.log.Timber;

/**
 * Fragment that features some basic stream and location info, as well as a mini-map at the
 * bottom. Clicking on the map opens a dialog fragment that shows the last-known location.
 * This fragment saves its details to its argument bundle whenever it gets paused.
 */

public class InfoPanelFragment extends Fragment {

  /**
   * Key under which saveInfoBundle stores the Info in the argument bundle; restoreInfoBundle reads
   * the same key.
   */
  public static final String ARG_INFO_KEY = "Current Info";

  @BindView(R.id.infoPanel_fpsText) TextView fpsTextView;
  @BindView(R.id.infoPanel_resolutionText) TextView resolutionTextView;
  @BindView(R.id.infoPanel_noLocationInfoText) TextView unknownPositionTextView;
  @BindView(R.id.infoPanel_mapHolder) ViewGroup mapHolder;
  @BindView(R.id.infoPanel_other_temperatureText) TextView tempTextView;
  @BindView(R.id.infoPanel_other_humidityText) TextView humidityTextView;
  @BindView(R.id.infoPanel_other_pressureText) TextView pressureTextView;
  @BindView(R.id.infoPanel_otherInfo) ViewGroup otherInfoLayout;
  @BindView(R.id.infoPanel_streamInfo) ViewGroup streamInfoLayout;
  @BindView(R.id.infoPanel_positionInfo) ViewGroup positionInfoLayout;

  private SupportMapFragment mapFragment;

  // We keep a reference to the latest "Info" details - this reference may be null
  private Info latestInfo;
  /**
   * Last coordinates sent to the map. 0,0 on both means no known location, which is also the
   * starting value.
   */
  private float lastLatitude;
  private float lastLongitude;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_info_panel, container, false);
    ButterKnife.bind(this, v);

    mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.infoPanel_map);

    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Reset the panel to the undefined info state
    mapHolder.setVisibility(View.GONE);
    unknownPositionTextView.setVisibility(View.GONE);

    // The map may become ready after presentInfo has already run, so this callback redraws with
    // whatever coordinates are stored by then.
    mapFragment.getMapAsync(map -> {
      map.getUiSettings().setScrollGesturesEnabled(false);
      map.getUiSettings().setZoomGesturesEnabled(false);
      map.getUiSettings().setZoomGesturesEnabled(false);
      GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
          userClickedMap();
        }
      };
      map.setOnMapClickListener(mapClickListener);
      map.setOnMarkerClickListener(marker -> {
        mapClickListener.onMapClick(null); // the args aren't actually used
        return true;
      });

      // Ensure map is updated with latest known location details even if the
      // Info callback was called previously
      refreshMapMarker(map, lastLatitude, lastLongitude);
    });

    // Restore the info panel's internal details
    latestInfo = restoreInfoBundle();
    presentInfo(latestInfo);
  }

  @Override
  public void onPause() {
    // Saving replaces the whole argument bundle; with null info the bundle is left empty, so the
    // next restore yields null.
    super.onPause();

    // Keep those details safe for when we return!
    saveInfoBundle(latestInfo);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reload our details from the bundle
    latestInfo = restoreInfoBundle();
    // The info is restored on every resume, so what was saved in onPause is shown again even if
    // the view was kept.
    presentInfo(latestInfo);
  }

  /** Retrieves the currently saved info details, or returns an empty object if none have been
   * saved */
  public Info getCurrentInfo() {
    // Never returns null; callers get a zeroed Info when nothing has been presented.
    return latestInfo == null ? new Info() : latestInfo;
  }

  /** Update the info panel with the given details. */
  public void updateInfo(Info info) {
    presentInfo(info);
  }

  /** Opens the MapPopupDialogFragment so we can see the location on a bigger scale */
  final void userClickedMap() {
    MapPopupDialogFragment mapPopupDialogFragment = MapPopupDialogFragment.newInstance(
        lastLatitude, lastLongitude
    );
    mapPopupDialogFragment.show(getFragmentManager(), "MapPopup");
  }

  /** Move the map marker to a new GPS reading, given that readings have changed
   */
  private void moveMapMarker(float latitude, float longitude) {
    // Exact float comparison: only a change in either coordinate requests a map redraw, and
    // repeating the same reading does nothing.
    if (latitude != lastLatitude || longitude != lastLongitude) {
      lastLatitude = latitude;
      lastLongitude = longitude;

      // Reads the fields when the map is ready, so several quick moves each redraw with the newest
      // position.
      mapFragment.getMapAsync(map -> refreshMapMarker(map, lastLatitude, lastLongitude));
    }
  }

  /**
   * The parameters shadow the fields of the same name.
   */
  private void refreshMapMarker(GoogleMap map, float lastLatitude, float lastLongitude) {
    // Clearing first keeps at most one marker on the map.
    map.clear();
    // A reading of exactly 0,0 counts as unknown, so the map is hidden and the no-location text is
    // shown instead.
    if (lastLatitude == 0f && lastLongitude == 0f) { // default value for unknown location
      mapHolder.setVisibility(View.GONE);
      unknownPositionTextView.setVisibility(View.VISIBLE);
    } else {
      mapHolder.setVisibility(View.VISIBLE);
      unknownPositionTextView.setVisibility(View.GONE);

      LatLng latLng = new LatLng(lastLatitude, lastLongitude);
      map.addMarker(new MarkerOptions().position(latLng));
      // Zoom level 4 gives a wide, continent-scale view around the marker.
      map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 4));
      Timber.d("Refreshing map marker to %f,%f", lastLatitude, lastLongitude);
    }
  }

  /** Displays the given {@link Info} */
  private void presentInfo(Info info) {
    if (info != null) {
      // The size counts as undefined only when both dimensions are 0; for example 640x0 still
      // prints "Video: 640x0".
      if (info.getFrameWidth() == 0 && info.getFrameHeight() == 0) {
        // No frame size is known yet, so show the undefined video text
        resolutionTextView.setText(R.string.video_undefined);
      } else {
        String resolutionString = String.format(Locale.getDefault(), "Video: %dx%d",
                info.getFrameWidth(), info.getFrameHeight()
        );
        resolutionTextView.setText(resolutionString);
      }

      // %2.2f keeps two decimals, so 29.971 prints as "29.97"; the decimal separator follows the
      // device locale.
      String fpsString = String.format(Locale.getDefault(), "Streaming FPS: %2.2f",
              info.getFramerate()
      );
      fpsTextView.setText(fpsString);

      moveMapMarker(info.getLatitude(), info.getLongitude());

      // The meteo texts are rewritten only when the flag is set; when it is clear they keep old
      // values, but their layout is hidden.
      otherInfoLayout.setVisibility(info.hasMeteoInfo() ? View.VISIBLE : View.GONE);

      if (info.hasMeteoInfo()) {
        String tempString = String.format(Locale.getDefault(), "Temperature: %2.1f", info.getTemperature());
        String humidityString = String.format(Locale.getDefault(), "Humidity: %2.1f%%", info.getHumidity());
        String pressureString = String.format(Locale.getDefault(), "Air Pressure: %2.1f", info.getPressure());

        tempTextView.setText(tempString);
        humidityTextView.setText(humidityString);
        pressureTextView.setText(pressureString);
      }
    } else {
      // With null info only the stream texts are cleared; the map, marker and meteo section keep
      // their last state.
      fpsTextView.setText("");
      resolutionTextView.setText("");
    }

    // Update our information before finishing
    latestInfo = info;
  }

  /** Saves the given info details into our argument bundle */
  private void saveInfoBundle(Info info) {
    // A fresh bundle is used each time, so any other arguments the fragment had are discarded.
    Bundle args = new Bundle();
    if (info != null) {
      args.putSerializable(ARG_INFO_KEY, info);
    }
    Timber.d("Saving info panel details");
    setArguments(args);
  }

  /**
   * Returns the info details stored at ARG_INFO_KEY, or null if no details are present
   */
  private Info restoreInfoBundle() {
    Bundle args = getArguments();
    if (args != null) {
      Timber.d("Restoring info panel details");
      // Returns null when the bundle lacks the key, for example after a null info was saved.
      return (Info) args.getSerializable(ARG_INFO_KEY);
    } else {
      return null;
    }
  }

  /**
   * Class used to store video and position info for display in this info panel. Add new elements
   * as required - make sure {@link #presentInfo(Info)} knows about them!
   */
  public static class Info implements Serializable {

    /**
     * Info is stored whole in the argument bundle through Serializable, so any new field must also
     * be serializable.
     */
    private int frameWidth;
    private int frameHeight;
    private float framerate;
    private float latitude;
    private float longitude;
    private float heading;
    private float speed;

    // Meteo Info fields
    private boolean hasMeteoInfo;
    private float temperature;
    private float humidity;
    private float pressure;

    @Override
    public String toString() {
      return String.format(Locale.getDefault(), "Info - at %f,%f, framerate %f, size %dx%d",
              latitude, longitude, framerate, frameWidth, frameHeight);
    }

    /**
     * Set whether or not the Info object has meteorlogical details
     * @param hasMeteoInfo can be set false when there is no meteo data to show
     */
    public void setHasMeteoInfo(boolean hasMeteoInfo) {
      this.hasMeteoInfo = hasMeteoInfo;
    }

    /** Returns true if the Info object has meteorlogical information */
    public boolean hasMeteoInfo() {
      return hasMeteoInfo;
    }

    public float getTemperature() {
      return temperature;
    }

    public void setTemperature(float temperature) {
      this.temperature = temperature;
    }

    public float getHumidity() {
      return humidity;
    }

    public void setHumidity(float humidity) {
      this.humidity = humidity;
    }

    public float getPressure() {
      return pressure;
    }

    public void setPressure(float pressure) {
      this.pressure = pressure;
    }

    public float getSpeed() {
      return speed;
    }

    public void setSpeed(float speed) {
      this.speed = speed;
    }

    public float getHeading() {
      return heading;
    }

    public void setHeading(float heading) {
      this.heading = heading;
    }

    public float getLatitude() {
      return latitude;
    }

    public void setLatitude(float latitude) {
      this.latitude = latitude;
    }

    public float getLongitude() {
      return longitude;
    }

    public void setLongitude(float longitude) {
      this.longitude = longitude;
    }

    public float getFramerate() {
      return framerate;
    }

    public void setFramerate(float framerate) {
      this.framerate = framerate;
    }

    public int getFrameWidth() {
      return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
      this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
      return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
      this.frameHeight = frameHeight;
    }
  }

}
