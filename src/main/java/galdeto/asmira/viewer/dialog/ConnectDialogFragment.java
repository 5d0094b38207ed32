/*
 * Collects nickname, host, port, user name and password, and a text watcher on three of the fields
 * keeps the connect button enabled or disabled. On click the input becomes a ServerShortcut and
 * the dialog closes. The insert and the password save then run on the disk-IO executor. Starting
 * the viewer is posted back to the main thread afterwards, so the shortcut in the intent already
 * carries the uid the database generated.
 */
package galdeto.asmira.viewer.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import galdeto.asmira.viewer.GLViewerActivity;
import galdeto.asmira.viewer.R;
import galdeto.asmira.viewer.crypto.SafeStorage;
import galdeto.asmira.viewer.database.AppDatabase;
import galdeto.asmira.viewer.database.ServerShortcut;
import galdeto.asmira.viewer.helpers.AppExecutors;
import galdeto.asmira.viewer.helpers.SimpleTextWatcher;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * Asks for a new server. Connect saves it as a shortcut (the password in SafeStorage) and opens
 * the viewer on it; it is enabled only while host, port and user name are filled.
 */
public class ConnectDialogFragment extends DialogFragment {

    @BindView(R.id.connectDialog_nicknameEditText) EditText nicknameEditText;
    @BindView(R.id.connectDialog_hostEditText) EditText hostEditText;
    @BindView(R.id.connectDialog_portEditText) EditText portEditText;
    @BindView(R.id.connectDialog_usernameEditText) EditText usernameEditText;
    @BindView(R.id.connectDialog_passwordEditText) EditText passwordEditText;
    @BindView(R.id.connectDialog_connectButton) Button connectButton;

    public static ConnectDialogFragment newInstance() {
        return new ConnectDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_connect, container, false);
        ButterKnife.bind(this, v);

        // One watcher is shared by the three required fields and re-checks all three on every
        // edit. The code never sets the button's state itself, so before the first edit it keeps
        // whatever state the layout gives it.
        SimpleTextWatcher requiredFieldsWatcher = (s, start, before, count) ->
                connectButton.setEnabled(!isEmpty(hostEditText) && !isEmpty(portEditText) && !isEmpty(usernameEditText));
        hostEditText.addTextChangedListener(requiredFieldsWatcher);
        portEditText.addTextChangedListener(requiredFieldsWatcher);
        usernameEditText.addTextChangedListener(requiredFieldsWatcher);
        return v;
    }

    @OnClick(R.id.connectDialog_connectButton)
    public void onClickConnect() {
        ServerShortcut shortcut = new ServerShortcut();
        shortcut.nickname = nicknameEditText.getText().toString();
        shortcut.serverHost = hostEditText.getText().toString();
        // The watcher only ensures this text is non-empty; parseInt turns it into the number, e.g.
        // "7000" into 7000.
        shortcut.port = Integer.parseInt(portEditText.getText().toString());
        shortcut.username = usernameEditText.getText().toString();
        shortcut.password = passwordEditText.getText().toString();
        // The activity is taken before dismiss. The background lambdas use this captured reference
        // rather than the fragment, which may be detached by the time they run.
        Context context = requireActivity();
        dismiss();

        AppExecutors.getInstance().diskIO().execute(() -> {
            // Room returns the new row id as a long, which is narrowed to the entity's int uid.
            // Setting it here, before the password key and the intent are built, lets both refer
            // to the saved row.
            shortcut.uid = (int) AppDatabase.getInstance().serverShortcutDao().insert(shortcut);
            // An empty password is not written to SafeStorage. The password field still travels
            // with the shortcut in the intent, because it is a Serializable field and @Ignore only
            // affects Room.
            if (!shortcut.password.isEmpty()) {
                SafeStorage.getInstance(context).storeString(ServerShortcut.passwordKey(shortcut.uid), shortcut.password);
            }
            // startActivity is posted to the main thread, and only after the insert and the
            // password store have finished.
            AppExecutors.getInstance().mainThread().execute(() -> {
                Intent showGLView = new Intent(context, GLViewerActivity.class);
                showGLView.putExtra(GLViewerActivity.kServerShortcutExtra, shortcut);
                context.startActivity(showGLView);
            });
        });
    }

    /**
     * length() counts characters, so a field holding only spaces counts as filled.
     */
    private static boolean isEmpty(EditText editText) {
        return editText.length() == 0;
    }
}
