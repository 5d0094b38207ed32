/*
 * Wires the ten views of an InfoPanelFragment's layout into its fields and clears them again. The
 * constructor must run on the inflated layout before the fragment touches any of those fields,
 * since each lookup throws if the id is missing or the view is not of the expected type. unbind
 * nulls every field and detaches from the fragment, after which a second call throws.
 */
package galdeto.asmira.viewer.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galdeto.asmira.viewer.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class InfoPanelFragment_ViewBinding implements Unbinder {
  private InfoPanelFragment target;

  public InfoPanelFragment_ViewBinding(InfoPanelFragment target, View source) {
    this.target = target;

    // Each description string names the field only for the error message thrown on a missing or
    // mistyped view.
    target.fpsTextView = Utils.findRequiredViewAsType(source, R.id.infoPanel_fpsText, "field 'fpsTextView'", TextView.class);
    target.resolutionTextView = Utils.findRequiredViewAsType(source, R.id.infoPanel_resolutionText, "field 'resolutionTextView'", TextView.class);
    target.unknownPositionTextView = Utils.findRequiredViewAsType(source, R.id.infoPanel_noLocationInfoText, "field 'unknownPositionTextView'", TextView.class);
    // mapHolder and the three layout fields are typed as ViewGroup, so any container view passes
    // the cast.
    target.mapHolder = Utils.findRequiredViewAsType(source, R.id.infoPanel_mapHolder, "field 'mapHolder'", ViewGroup.class);
    target.tempTextView = Utils.findRequiredViewAsType(source, R.id.infoPanel_other_temperatureText, "field 'tempTextView'", TextView.class);
    target.humidityTextView = Utils.findRequiredViewAsType(source, R.id.infoPanel_other_humidityText, "field 'humidityTextView'", TextView.class);
    target.pressureTextView = Utils.findRequiredViewAsType(source, R.id.infoPanel_other_pressureText, "field 'pressureTextView'", TextView.class);
    target.otherInfoLayout = Utils.findRequiredViewAsType(source, R.id.infoPanel_otherInfo, "field 'otherInfoLayout'", ViewGroup.class);
    target.streamInfoLayout = Utils.findRequiredViewAsType(source, R.id.infoPanel_streamInfo, "field 'streamInfoLayout'", ViewGroup.class);
    target.positionInfoLayout = Utils.findRequiredViewAsType(source, R.id.infoPanel_positionInfo, "field 'positionInfoLayout'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    InfoPanelFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any repeated unbind fail at the check above.
    this.target = null;

    target.fpsTextView = null;
    target.resolutionTextView = null;
    target.unknownPositionTextView = null;
    target.mapHolder = null;
    target.tempTextView = null;
    target.humidityTextView = null;
    target.pressureTextView = null;
    target.otherInfoLayout = null;
    target.streamInfoLayout = null;
    target.positionInfoLayout = null;
  }
}
