/*
 * Binds the password dialog's views into a PasswordEntryDialogFragment's fields and routes taps on
 * the connect button to its onClickConnect. The constructor looks up each view in the given source
 * view and throws if one is missing or of the wrong type. unbind clears the fields and the click
 * listener, and it may run only once per binding.
 */
package galdeto.asmira.viewer.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import galdeto.asmira.viewer.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PasswordEntryDialogFragment_ViewBinding implements Unbinder {
  private PasswordEntryDialogFragment target;

  /**
   * Held apart from target.connectButton so that unbind can still remove the listener after the
   * fragment's fields are nulled.
   */
  private View connectButtonView;

  public PasswordEntryDialogFragment_ViewBinding(final PasswordEntryDialogFragment target,
      View source) {
    this.target = target;

    View view;
    // The description string is used only in the error thrown when the id is absent.
    view = Utils.findRequiredView(source, R.id.passwordDialog_connectButton, "field 'connectButton' and method 'onClickConnect'");
    target.connectButton = Utils.castView(view, R.id.passwordDialog_connectButton, "field 'connectButton'", Button.class);
    connectButtonView = view;
    // Debouncing drops taps that arrive in quick succession, so a double tap calls onClickConnect
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickConnect();
      }
    });
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.passwordDialog_passwordEditText, "field 'passwordEditText'", EditText.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.passwordDialog_title, "field 'titleText'", TextView.class);
    target.subtitleText = Utils.findRequiredViewAsType(source, R.id.passwordDialog_subtitle, "field 'subtitleText'", TextView.class);
  }

  @Override
  public void unbind() {
    PasswordEntryDialogFragment target = this.target;
    // A second unbind fails here because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.connectButton = null;
    target.passwordEditText = null;
    target.titleText = null;
    target.subtitleText = null;

    // Removing the listener stops the button from keeping a reference to the fragment through the
    // anonymous class.
    connectButtonView.setOnClickListener(null);
    connectButtonView = null;
  }
}
