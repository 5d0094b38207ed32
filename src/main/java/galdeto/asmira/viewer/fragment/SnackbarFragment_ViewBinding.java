/*
 * Binds the snackbar layout's container, text and button views into a SnackbarFragment's fields,
 * and nulls them again on unbind.
 */
package galdeto.asmira.viewer.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import galdeto.asmira.viewer.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SnackbarFragment_ViewBinding implements Unbinder {
  private SnackbarFragment target;

  public SnackbarFragment_ViewBinding(SnackbarFragment target, View source) {
    this.target = target;

    // The container must be a LinearLayout, otherwise the lookup throws.
    target.mLayout = Utils.findRequiredViewAsType(source, R.id.snackbarFrag_layout, "field 'mLayout'", LinearLayout.class);
    target.mTextView = Utils.findRequiredViewAsType(source, R.id.snackbarFrag_text, "field 'mTextView'", TextView.class);
    target.mButton = Utils.findRequiredViewAsType(source, R.id.snackbarFrag_button, "field 'mButton'", Button.class);
  }

  @Override
  public void unbind() {
    SnackbarFragment target = this.target;
    // Only one unbind is allowed per binding; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayout = null;
    target.mTextView = null;
    target.mButton = null;
  }
}
