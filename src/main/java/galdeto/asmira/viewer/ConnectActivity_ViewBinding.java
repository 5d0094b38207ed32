/*
 * Binds ConnectActivity's view fields and its button click to views found under a root view, and
 * undoes this in unbind. The constructor looks up each required view by id and stores it in the
 * activity. It registers a debouncing click listener on the button that calls
 * pressFloatingActionButton, and it keeps that view so unbind can detach the listener. unbind
 * works once; a second call throws.
 */
package galdeto.asmira.viewer;

import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ConnectActivity_ViewBinding implements Unbinder {
  private ConnectActivity target;

  private View newConnectionFABView;

  public ConnectActivity_ViewBinding(ConnectActivity target) {
    // Uses the window's decor view as the root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public ConnectActivity_ViewBinding(final ConnectActivity target, View source) {
    this.target = target;

    View view;
    // Fails with an error naming the field in the string if the view is missing or has another
    // type.
    target.shortcutsRecyclerView = Utils.findRequiredViewAsType(source, R.id.connect_shortcutsRecyclerView, "field 'shortcutsRecyclerView'", RecyclerView.class);
    // The button is found as a plain View and cast afterwards, because the same view also gets the
    // click listener.
    view = Utils.findRequiredView(source, R.id.connect_fab, "field 'newConnectionFAB' and method 'pressFloatingActionButton'");
    target.newConnectionFAB = Utils.castView(view, R.id.connect_fab, "field 'newConnectionFAB'", FloatingActionButton.class);
    newConnectionFABView = view;
    // Debouncing drops a rapid repeat tap, so a quick double tap calls pressFloatingActionButton
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pressFloatingActionButton();
      }
    });
    target.noShortcutsWarningText = Utils.findRequiredViewAsType(source, R.id.connect_noShortcutInfoText, "field 'noShortcutsWarningText'", TextView.class);
    target.coordinatorRootLayout = Utils.findRequiredViewAsType(source, R.id.connect_root, "field 'coordinatorRootLayout'", CoordinatorLayout.class);
    target.versionInfoText = Utils.findRequiredViewAsType(source, R.id.connect_versionInfoText, "field 'versionInfoText'", TextView.class);
  }

  @Override
  public void unbind() {
    ConnectActivity target = this.target;
    // A null target marks the bindings as cleared, so a second unbind throws instead of running
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.shortcutsRecyclerView = null;
    target.newConnectionFAB = null;
    target.noShortcutsWarningText = null;
    target.coordinatorRootLayout = null;
    target.versionInfoText = null;

    // Removing the listener leaves the button holding no reference back to the activity.
    newConnectionFABView.setOnClickListener(null);
    newConnectionFABView = null;
  }
}
