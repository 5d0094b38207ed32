/*
 * Shows a shortcut's nickname and its user, host and port above a password field. The shortcut
 * arrives as a serialized argument. Connect hands the typed text to the hosting activity, cast to
 * Listener, and then dismisses. Cancelling the dialog reports passwordDialogCancel instead. An
 * activity that does not implement Listener makes either path throw ClassCastException.
 */
package galdeto.asmira.viewer.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import galdeto.asmira.viewer.R;
import galdeto.asmira.viewer.database.ServerShortcut;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.Locale;

/**
 * Asks for the password of a shortcut that has none stored. The hosting activity is the Listener.
 */
public class PasswordEntryDialogFragment extends DialogFragment {
    private static final String ARG_SHORTCUT = "shortcut";

    /**
     * No reference to the implementer is stored; requireActivity is cast at each call.
     */
    public interface Listener {
        void passwordDialogOnConnect(String password);
        void passwordDialogCancel();
    }

    @BindView(R.id.passwordDialog_connectButton) Button connectButton;
    @BindView(R.id.passwordDialog_passwordEditText) EditText passwordEditText;
    @BindView(R.id.passwordDialog_title) TextView titleText;
    @BindView(R.id.passwordDialog_subtitle) TextView subtitleText;

    public static PasswordEntryDialogFragment newInstance(ServerShortcut shortcut) {
        PasswordEntryDialogFragment frag = new PasswordEntryDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SHORTCUT, shortcut);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_password_entry, container, false);
        ButterKnife.bind(this, v);

        ServerShortcut shortcut = (ServerShortcut) requireArguments().getSerializable(ARG_SHORTCUT);
        titleText.setText(shortcut.nickname);
        // The format receives the user name, the host and the port as an int, in that order.
        subtitleText.setText(String.format(Locale.getDefault(), getString(R.string.user_at_host_fmt),
                shortcut.username, shortcut.serverHost, shortcut.port));
        return v;
    }

    @OnClick(R.id.passwordDialog_connectButton)
    public void onClickConnect() {
        ((Listener) requireActivity()).passwordDialogOnConnect(passwordEditText.getText().toString());
        // Dismissing after the callback keeps the fragment attached for the requireActivity cast.
        // dismiss does not trigger onCancel, so only one Listener method runs per dialog.
        dismiss();
    }

    /**
     * Runs when the dialog is cancelled rather than closed by connect, so the activity learns that
     * no password is coming.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        ((Listener) requireActivity()).passwordDialogCancel();
    }
}
