/*
 * Lists the saved server shortcuts, opens the viewer for a tapped one, and offers a floating
 * button that opens the connect dialog. onCreate wires the adapter, swipe-to-delete, the row click
 * handler and the button's pulse animation. onResume reloads the shortcuts on the disk executor
 * and hands them to the adapter on the UI thread. The cancelFabAnimator flag is shared by
 * setFABAnimationEnabled and the animation listener: while it is false, each finished pulse
 * restarts itself, so the pulse loops. The pulse runs only while the list is empty, and it stops
 * on pause or when the button is pressed.
 */
package galdeto.asmira.viewer;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galdeto.asmira.viewer.crypto.SafeStorage;
import galdeto.asmira.viewer.database.AppDatabase;
import galdeto.asmira.viewer.database.ServerShortcut;
import galdeto.asmira.viewer.dialog.ConnectDialogFragment;
import galdeto.asmira.viewer.helpers.ActivityAppbarManager;
import galdeto.asmira.viewer.helpers.AppExecutors;
import galdeto.asmira.viewer.helpers.RecyclerItemClickListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ConnectActivity extends AppCompatActivity {
    /**
     * When true, onAnimationEnd does not restart the pulse; only setFABAnimationEnabled writes it.
     */
    private boolean cancelFabAnimator = false;

    @BindView(R.id.connect_shortcutsRecyclerView) RecyclerView shortcutsRecyclerView;
    @BindView(R.id.connect_fab) FloatingActionButton newConnectionFAB;
    @BindView(R.id.connect_noShortcutInfoText) TextView noShortcutsWarningText;
    @BindView(R.id.connect_root) CoordinatorLayout coordinatorRootLayout;
    @BindView(R.id.connect_versionInfoText) TextView versionInfoText;

    private ServerShortcutsAdapter shortcutsListAdapter;
    private Animation fabAnimator;

    @OnClick(R.id.connect_fab)
    public void pressFloatingActionButton() {
        // Also stops the pulse, which stays off until toggleEmptyShortcutListUI enables it again.
        ConnectDialogFragment.newInstance().show(getSupportFragmentManager(), "ConnectDialogFragment");
        setFABAnimationEnabled(false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        // Must follow setContentView, because the bindings look up views in the inflated layout;
        // the bound fields used below are null until this runs.
        ButterKnife.bind(this);

        /* Init Toolbar */
        ActivityAppbarManager appbarManager = new ActivityAppbarManager(this);
        appbarManager.setupToolbar();

        /* Init the recycler view of shortcuts */
        shortcutsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without data; its list is filled in onResume.
        shortcutsListAdapter = new ServerShortcutsAdapter(this);
        shortcutsRecyclerView.setAdapter(shortcutsListAdapter);

        /* Init some gestures and listeners */
        int swipeColor = getColor(R.color.dark_red);
        // The callback gets the same adapter the RecyclerView shows, so a swipe acts on the
        // displayed rows.
        ServerShortcutsAdapter.SwipeToDeleteCallback swipeCallback = new ServerShortcutsAdapter.SwipeToDeleteCallback(shortcutsListAdapter, swipeColor);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(shortcutsRecyclerView);

        shortcutsRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, (view, position) -> {
                    ServerShortcut shortcutClicked = shortcutsListAdapter.getShortcutAt(position);
                    // The password is not part of the loaded list; it is read from SafeStorage
                    // under the key derived from the uid just before the shortcut goes to
                    // GLViewerActivity as an extra.
                    shortcutClicked.password = SafeStorage.getInstance(this).retrieveString(ServerShortcut.passwordKey(shortcutClicked.uid));
                    Intent showGLView = new Intent(getApplicationContext(), GLViewerActivity.class);
                    showGLView.putExtra(GLViewerActivity.kServerShortcutExtra, shortcutClicked);
                    startActivity(showGLView);
                })
        );

        /* Setup the fab pulse animation */
        fabAnimator = AnimationUtils.loadAnimation(this, R.anim.pulse_scale_animation);
        // The animation is looped by hand: on each end it is reset and started again unless
        // cancelFabAnimator is set.
        fabAnimator.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!cancelFabAnimator) {
                    fabAnimator.reset();
                    newConnectionFAB.startAnimation(fabAnimator);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        /* In debug build, show a notice that it is */
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            versionInfoText.setVisibility(View.VISIBLE);
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionString = String.format(Locale.getDefault(), "Debug Build v%s(%d)", pInfo.versionName, pInfo.versionCode);
                versionInfoText.setText(versionString);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            versionInfoText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the restart loop so the animation does not keep running while the screen is
        // paused.
        setFABAnimationEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The query runs off the main thread, and its result is posted back with runOnUiThread
        // because views may only be touched there; it repeats on every resume.
        AppExecutors.getInstance().diskIO().execute(() -> {
            List<ServerShortcut> shortcuts = AppDatabase.getInstance().serverShortcutDao().getAll();
            runOnUiThread(()->{
                shortcutsListAdapter.setList(shortcuts);
                // An empty list shows the warning and starts the pulse; a non-empty one hides
                // both.
                toggleEmptyShortcutListUI(shortcuts.size() == 0);
            });
        });
    }

    private void toggleEmptyShortcutListUI(boolean visible) {
        setFABAnimationEnabled(visible);
        noShortcutsWarningText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setFABAnimationEnabled(boolean enabled) {
        // The flag is set before the animation is cleared, so an end callback raised while
        // stopping does not restart the pulse.
        cancelFabAnimator = !enabled;
        if(enabled) {
            newConnectionFAB.startAnimation(fabAnimator);
        } else {
            newConnectionFAB.clearAnimation();
            fabAnimator.cancel();
            fabAnimator.reset();
        }
    }

    private void showSnackbar(String message) {
        // Logs at debug level through Timber, then shows the message briefly, anchored to the
        // coordinator root.
        Timber.d("General message posted: %s", message);
        Snackbar.make(coordinatorRootLayout, message, Snackbar.LENGTH_SHORT).show();
    }
}
