/*
 * Built from the fragment and its inflated view. It looks up each view by id, assigns the
 * fragment's fields and routes the connect button's clicks to onClickConnect. A missing view or a
 * view of the wrong type fails with the quoted field description. unbind clears every field and
 * may run only once.
 */
package galdeto.asmira.viewer.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import galdeto.asmira.viewer.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the dialog's fields and the connect click handler; unbind() undoes every assignment.
 */
public class ConnectDialogFragment_ViewBinding implements Unbinder {
  private ConnectDialogFragment target;

  /**
   * Kept apart from target.connectButton so unbind can still remove the click listener after that
   * field is nulled.
   */
  private View connectButtonView;

  public ConnectDialogFragment_ViewBinding(final ConnectDialogFragment target, View source) {
    this.target = target;

    View view;
    target.nicknameEditText = Utils.findRequiredViewAsType(source, R.id.connectDialog_nicknameEditText, "field 'nicknameEditText'", EditText.class);
    target.hostEditText = Utils.findRequiredViewAsType(source, R.id.connectDialog_hostEditText, "field 'hostEditText'", EditText.class);
    target.portEditText = Utils.findRequiredViewAsType(source, R.id.connectDialog_portEditText, "field 'portEditText'", EditText.class);
    target.usernameEditText = Utils.findRequiredViewAsType(source, R.id.connectDialog_usernameEditText, "field 'usernameEditText'", EditText.class);
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.connectDialog_passwordEditText, "field 'passwordEditText'", EditText.class);
    // The view is fetched as a plain View first because it serves both the button field and the
    // click method.
    view = Utils.findRequiredView(source, R.id.connectDialog_connectButton, "field 'connectButton' and method 'onClickConnect'");
    target.connectButton = Utils.castView(view, R.id.connectDialog_connectButton, "field 'connectButton'", Button.class);
    connectButtonView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has handled the
    // first, so a rapid double tap calls onClickConnect once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickConnect();
      }
    });
  }

  @Override
  public void unbind() {
    ConnectDialogFragment target = this.target;
    // A second unbind throws here because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nicknameEditText = null;
    target.hostEditText = null;
    target.portEditText = null;
    target.usernameEditText = null;
    target.passwordEditText = null;
    target.connectButton = null;

    // Removing the listener stops the view from holding the fragment through the anonymous class.
    connectButtonView.setOnClickListener(null);
    connectButtonView = null;
  }
}
