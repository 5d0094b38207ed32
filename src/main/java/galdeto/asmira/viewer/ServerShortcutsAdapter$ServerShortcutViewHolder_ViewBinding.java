/*
 * Binds the title, details and lock-icon views of one shortcut row into a
 * ServerShortcutViewHolder's fields when constructed, and nulls those fields again on unbind so
 * the holder keeps no view references.
 */
package galdeto.asmira.viewer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ServerShortcutsAdapter$ServerShortcutViewHolder_ViewBinding implements Unbinder {
  private ServerShortcutsAdapter.ServerShortcutViewHolder target;

  @UiThread
  public ServerShortcutsAdapter$ServerShortcutViewHolder_ViewBinding(
      ServerShortcutsAdapter.ServerShortcutViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the row or the view found is not of the given
    // type.
    target.titleText = Utils.findRequiredViewAsType(source, R.id.serverShortcut_title, "field 'titleText'", TextView.class);
    target.detailsText = Utils.findRequiredViewAsType(source, R.id.serverShortcut_details, "field 'detailsText'", TextView.class);
    target.lockImage = Utils.findRequiredViewAsType(source, R.id.serverShortcut_lockIcon, "field 'lockImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerShortcutsAdapter.ServerShortcutViewHolder target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.detailsText = null;
    target.lockImage = null;
  }
}
