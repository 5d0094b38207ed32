/*
 * Shows saved server shortcuts in a RecyclerView and lets the user delete one by swiping it left.
 * setList supplies the rows. Each bind builds a small view model that formats the nickname and the
 * user, host and port line, and asks SafeStorage whether a password is kept for the shortcut,
 * which decides the lock icon. The swipe callback draws a coloured strip and a trash icon as the
 * row slides, then passes the row's position to deleteItem. deleteItem confirms with a dialog,
 * deletes the shortcut from the database on the disk executor, and only then drops it from the
 * in-memory list on the main thread.
 */
package galdeto.asmira.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import galdeto.asmira.viewer.crypto.SafeStorage;
import galdeto.asmira.viewer.database.AppDatabase;
import galdeto.asmira.viewer.database.ServerShortcut;
import galdeto.asmira.viewer.helpers.AppExecutors;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ServerShortcutsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setList runs; getItemCount reports that as zero rows.
     */
    private List<ServerShortcut> list;
    /**
     * Used for string resources, as the base of the dialog's themed context, and by
     * SwipeToDeleteCallback to load its icon.
     */
    private Activity activityContext;

    public ServerShortcutsAdapter(Activity c) {
        activityContext = c;
    }

    /**
     * Keeps the given list itself rather than a copy, and redraws every row.
     */
    public void setList(List<ServerShortcut> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions give null, e.g. -1 (RecyclerView.NO_POSITION) or size().
     */
    public ServerShortcut getShortcutAt(int pos) {
        if (pos >= 0 && pos < list.size()) {
            return list.get(pos);
        } else return null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_row_server_shortcut, parent, false);

        return new ServerShortcutViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A fresh view model per bind means the lock state is read from SafeStorage each time a
        // row is shown, so it follows passwords stored or removed since the last bind.
        final ServerShortcut shortcut = list.get(position);

        ServerShortcutViewHolder vh = (ServerShortcutViewHolder) holder;
        ServerShortcutViewModel vm = new ServerShortcutViewModel(shortcut, activityContext);

        vh.titleText.setText(vm.titleText());
        vh.detailsText.setText(vm.detailsText());
        vh.lockImage.setVisibility(vm.lockIconVisibility());
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * The dialog names the shortcut at position. OK deletes it; Cancel only rebinds, which brings
     * a swiped-away row back into view.
     */
    @SuppressLint("DefaultLocale")
    private void deleteItem(final int position) {
        String msg = String.format(
                Locale.getDefault(),
                activityContext.getString(R.string.delete_shortcut_query_fmt),
                list.get(position).nickname);

        // Not cancelable, so the dialog closes only through OK or Cancel; both end in
        // notifyDataSetChanged, and without that a swiped row would stay off-screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(activityContext, R.style.AlertDialogCustom))
                .setCancelable(false)
                .setTitle(R.string.delete_shortcut_title).setMessage(msg)
                .setPositiveButton(R.string.ok, (dialogInterface, id) -> {
                    // The delete runs on the disk executor. The list is read and changed only on
                    // the main thread, where the RecyclerView reads it and notifications belong.
                    ServerShortcut server = list.get(position);
                    AppExecutors.getInstance().diskIO().execute(() -> {
                        Timber.d("Gonna delete shortcut with uid %d", server.uid);
                        AppDatabase.getInstance().serverShortcutDao().delete(server);
                        // And finally, on the main thread, remove the memory item and refresh display
                        AppExecutors.getInstance().mainThread().execute(() -> {
                            // Removes by equality, not by index, so a shift in the list while the
                            // disk delete ran cannot remove a different row.
                            list.remove(server);
                            notifyDataSetChanged();
                        });
                    });
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, id) -> {
                    // Rebinding draws the swiped row back in its normal place.
                    notifyDataSetChanged();
                });
        dialog.show();
    }

    static class ServerShortcutViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.serverShortcut_title)
        TextView titleText;
        @BindView(R.id.serverShortcut_details)
        TextView detailsText;
        @BindView(R.id.serverShortcut_lockIcon)
        ImageView lockImage;

        ServerShortcutViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Turns one shortcut into the texts and lock-icon visibility a row shows; the context is
     * needed only for the details format string.
     */
    static class ServerShortcutViewModel {
        private ServerShortcut shortcut;

        ServerShortcutViewModel(ServerShortcut s, Context c) {
            shortcut = s;
            context = c;
        }

        String titleText() {
            return shortcut.nickname;
        }

        /**
         * Username, host and port go through the user_at_host_fmt resource, formatted for the
         * default locale.
         */
        String detailsText() {
            return String.format(
                    Locale.getDefault(),
                    context.getString(R.string.user_at_host_fmt),
                    shortcut.username, shortcut.serverHost, shortcut.port);
        }

        /**
         * Returns VISIBLE if no password is stored for this shortcut.
         *  Returns GONE if we have a stored password or the storage isn't available.
         */
        int lockIconVisibility() {
            SafeStorage storage = SafeStorage.getInstance();

            if (storage == null) {
                return View.GONE; // storage not initialised, so no lock icon
            }

            // The lookup uses a key derived from the shortcut's uid. retrieveString reports a
            // stored empty string as null, so an empty password also shows the icon.
            String pwd = storage.retrieveString(ServerShortcut.passwordKey(shortcut.uid));
            return (pwd == null ? View.VISIBLE : View.GONE);
        }

        private Context context;
    }

    /**
     * Swipes left only; dragging stays off because the drag flags are 0 and onMove returns false.
     * A completed swipe hands the position to the adapter's private deleteItem, which this nested
     * class may call.
     */
    static class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
        private ServerShortcutsAdapter adapter;
        private final ColorDrawable deleteBackgroundColour;
        private Drawable icon;

        public SwipeToDeleteCallback(ServerShortcutsAdapter adapter, int backgroundColour) {
            // pass 0 for the drag-direction and LEFT for swiping direction
            super(0, ItemTouchHelper.LEFT);
            this.adapter = adapter;
            deleteBackgroundColour = new ColorDrawable(backgroundColour);
            // One icon drawable, loaded once, is reused for every row; onChildDraw resets its
            // bounds on each frame.
            icon = ContextCompat.getDrawable(adapter.activityContext, R.drawable.trash_can16_32);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // deleteItem reads the list at this index when building its dialog message.
            int pos = viewHolder.getAdapterPosition();
            this.adapter.deleteItem(pos);
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            View itemView = viewHolder.itemView;
            // Vertical gap that centres the icon, reused as its right margin: a 96 px row with a
            // 32 px icon gives 32, so the icon spans top+32 to top+64 and sits 32 px in from the
            // right edge.
            int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
            int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
            int iconBottom = iconTop + icon.getIntrinsicHeight();

            // hide the icon unless the swipe is wide enough
            icon.setBounds(0, 0, 0, 0);

            // The icon bounds were just zeroed, so it is hidden unless the check below sets them
            // again.
            if (dX < 0) { // swiping to the left
                // The strip starts 20 px left of the row's moving edge and runs to the row's right
                // side, covering the uncovered area.
                deleteBackgroundColour.setBounds(itemView.getRight() + (int) dX - 20,
                        itemView.getTop(),
                        itemView.getRight(),
                        itemView.getBottom());
                int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
                int iconRight = itemView.getRight() - iconMargin;
                // The icon appears only once the swipe passes icon width plus margin: with 32 +
                // 32, dX -50 keeps it hidden and dX -70 shows it.
                if (dX < -(icon.getIntrinsicWidth() + iconMargin)) {
                    // wide enough swipe to display delete icon
                    icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                }
            } else { // view is unswiped
                // Collapsing the strip stops bounds from an earlier frame being drawn for a row at
                // rest or moving right.
                deleteBackgroundColour.setBounds(0, 0, 0, 0);
            }

            // draw the background and the icon
            deleteBackgroundColour.draw(c);
            // With zero bounds the icon draws nothing, so it vanishes when the swipe narrows back
            // below the threshold.
            icon.draw(c);
        }
    }
}
