/*
 * Drives ConnectActivity under Robolectric against the app's Room database and the SafeStorage
 * returned by TestSupport.setUp. Rows are seeded and read back by queuing work on the app's single
 * disk-IO executor and then calling TestSupport.drainDiskIO, so the test's queries queue behind
 * the app's own. Each viewer launch is checked through the intent the activity started. Taps and
 * swipes are replayed as raw MotionEvents, followed by TestSupport.runUi.
 */
package galdeto.asmira.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import galdeto.asmira.viewer.crypto.SafeStorage;
import galdeto.asmira.viewer.database.AppDatabase;
import galdeto.asmira.viewer.database.ServerShortcut;
import galdeto.asmira.viewer.helpers.AppExecutors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/** The home screen: start, list, new connection, open, delete. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Used to seed and check passwords under ServerShortcut.passwordKey.
     */
    private SafeStorage storage;

    @Before
    public void setUp() throws Exception {
        storage = TestSupport.setUp();
    }

    @Test
    public void appStartsOnHomeScreen() throws Exception {
        // The application object must already have built the database and planted at least one
        // Timber tree before any activity starts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(AppDatabase.getInstance());
        assertTrue(Timber.treeCount() > 0);

        // The launcher intent from the package manager must name ConnectActivity, and the activity
        // is then started from that same intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(ConnectActivity.class.getName(), launch.getComponent().getClassName());
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, launch).setup().get();
        TestSupport.drainDiskIO();

        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_shortcutsRecyclerView).getVisibility());
    }

    @Test
    public void emptyListShowsWarningAndPulsesAddButton() throws Exception {
        ConnectActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_noShortcutInfoText).getVisibility());
        // getAnimation is non-null only while a view animation is set on the button.
        assertNotNull(activity.findViewById(R.id.connect_fab).getAnimation());
    }

    @Test
    public void savedShortcutsShowNicknameAddressAndLock() throws Exception {
        // Harbour gets a stored password and Hangar none. The rows must appear in insertion order,
        // and the lock icon must show only on the row without a stored password.
        save("Harbour", "secret");
        save("Hangar", null);
        ConnectActivity activity = start();

        assertEquals(View.GONE, activity.findViewById(R.id.connect_noShortcutInfoText).getVisibility());
        RecyclerView list = activity.findViewById(R.id.connect_shortcutsRecyclerView);
        assertEquals(2, list.getChildCount());
        assertRow(list.getChildAt(0), "Harbour", View.GONE);
        assertRow(list.getChildAt(1), "Hangar", View.VISIBLE);
    }

    @Test
    public void newConnectionIsSavedAndOpensTheViewer() throws Exception {
        ConnectActivity activity = start();
        View dialog = openConnectDialog(activity);
        fill(dialog, R.id.connectDialog_nicknameEditText, "Harbour");
        fill(dialog, R.id.connectDialog_hostEditText, "camera.local");
        fill(dialog, R.id.connectDialog_portEditText, "7000");
        fill(dialog, R.id.connectDialog_usernameEditText, "ola");
        fill(dialog, R.id.connectDialog_passwordEditText, "secret");
        View connect = dialog.findViewById(R.id.connectDialog_connectButton);
        // All three required fields hold text here, so the watcher must have enabled the button.
        assertTrue(connect.isEnabled());
        connect.performClick();
        // The click queues the insert on disk IO, and the checks below read the result only after
        // draining it.
        TestSupport.drainDiskIO();

        List<ServerShortcut> saved = allShortcuts();
        assertEquals(1, saved.size());
        assertEquals("camera.local", saved.get(0).serverHost);
        assertEquals(7000, saved.get(0).port);
        // The password is in SafeStorage under the key built from the generated uid, because the
        // table has no password column.
        assertEquals("secret", storage.retrieveString(ServerShortcut.passwordKey(saved.get(0).uid)));
        ServerShortcut opened = viewerShortcut(activity);
        // The shortcut in the intent carries the uid assigned by the insert and the typed
        // password, which the stored row does not hold.
        assertEquals(saved.get(0).uid, opened.uid);
        assertEquals("ola", opened.username);
        assertEquals("secret", opened.password);
    }

    @Test
    public void connectNeedsHostPortAndUserName() throws Exception {
        View dialog = openConnectDialog(start());
        View connect = dialog.findViewById(R.id.connectDialog_connectButton);
        fill(dialog, R.id.connectDialog_portEditText, "7000");
        fill(dialog, R.id.connectDialog_usernameEditText, "ola");
        // Host is still empty, so the button stays disabled. Once the host is filled all three are
        // set, and emptying the user name disables the button again.
        assertFalse(connect.isEnabled());
        fill(dialog, R.id.connectDialog_hostEditText, "camera.local");
        assertTrue(connect.isEnabled());
        fill(dialog, R.id.connectDialog_usernameEditText, "");
        assertFalse(connect.isEnabled());
    }

    @Test
    public void tappingARowOpensTheViewerWithItsStoredPassword() throws Exception {
        // Only the second row has a stored password, and save() never sets the password field. So
        // the "secret" seen in the intent must have come from SafeStorage.
        save("Harbour", null);
        ServerShortcut second = save("Hangar", "secret");
        ConnectActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.connect_shortcutsRecyclerView);
        View row = list.getChildAt(1);

        // The touch lands at the row's centre. Down at 0 ms and up at 50 ms is far below the
        // long-press timeout, so the detector sees a single tap.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));

        ServerShortcut opened = viewerShortcut(activity);
        assertEquals(second.uid, opened.uid);
        assertEquals("secret", opened.password);
    }

    @Test
    public void swipingLeftAsksBeforeDeleting() throws Exception {
        save("Harbour", null);
        save("Hangar", null);
        ConnectActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.connect_shortcutsRecyclerView);

        // After the first swipe the negative button is pressed, and both the database and the
        // adapter must still hold two rows.
        swipeLeft(list, list.getChildAt(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.drainDiskIO();
        assertEquals(2, allShortcuts().size());
        assertEquals(2, list.getAdapter().getItemCount());

        swipeLeft(list, list.getChildAt(0));
        CountDownLatch hold = new CountDownLatch(1); // the delete waits until the click has run
        // This blocking task occupies the only disk-IO thread, so the delete queued by the
        // positive click cannot start until hold is released.
        AppExecutors.getInstance().diskIO().execute(() -> assertTrue(await(hold)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's UI work runs while the delete is still held.
        TestSupport.runUi(100);
        hold.countDown();
        TestSupport.awaitDiskIO();
        assertEquals(2, list.getAdapter().getItemCount()); // the list changes only on the UI thread
        // Running the UI applies the list update posted after the delete, so the database and the
        // visible list both end with only Hangar.
        TestSupport.runUi(100);
        List<ServerShortcut> left = allShortcuts();
        assertEquals(1, left.size());
        assertEquals("Hangar", left.get(0).nickname);
        assertEquals(1, list.getChildCount());
        assertEquals("Hangar", ((TextView) list.getChildAt(0).findViewById(R.id.serverShortcut_title)).getText().toString());
    }

    /**
     * Takes the activity through its full start-up, then drains disk IO so any work it queued
     * there has run before the checks.
     */
    private ConnectActivity start() throws InterruptedException {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        TestSupport.drainDiskIO();
        return activity;
    }

    /**
     * Every seeded row uses the same host, port and user, so rows differ only by nickname. The uid
     * returned by the insert keys the password, which is stored only when one is given.
     */
    private ServerShortcut save(String nickname, String password) throws InterruptedException {
        ServerShortcut shortcut = new ServerShortcut();
        shortcut.nickname = nickname;
        shortcut.serverHost = "camera.local";
        shortcut.port = 7000;
        shortcut.username = "ola";
        AppExecutors.getInstance().diskIO().execute(() ->
                shortcut.uid = (int) AppDatabase.getInstance().serverShortcutDao().insert(shortcut));
        TestSupport.drainDiskIO();
        if (password != null) storage.storeString(ServerShortcut.passwordKey(shortcut.uid), password);
        return shortcut;
    }

    /**
     * Waits at most 10 seconds. A timeout or an interrupt returns false, which fails the assertion
     * inside the disk-IO task.
     */
    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * The query goes through the disk-IO executor because Room rejects queries on the main thread
     * unless told otherwise. The drain ensures the list is filled before it is returned.
     */
    private static List<ServerShortcut> allShortcuts() throws InterruptedException {
        List<ServerShortcut> all = new ArrayList<>();
        AppExecutors.getInstance().diskIO().execute(() -> all.addAll(AppDatabase.getInstance().serverShortcutDao().getAll()));
        TestSupport.drainDiskIO();
        return all;
    }

    private static void assertRow(View row, String nickname, int lockVisibility) {
        assertEquals(nickname, ((TextView) row.findViewById(R.id.serverShortcut_title)).getText().toString());
        assertEquals("ola@camera.local:7000", ((TextView) row.findViewById(R.id.serverShortcut_details)).getText().toString());
        assertEquals(lockVisibility, row.findViewById(R.id.serverShortcut_lockIcon).getVisibility());
    }

    /**
     * The FAB shows the dialog under the tag "ConnectDialogFragment"; running the UI lets that
     * fragment transaction complete before the lookup.
     */
    private static View openConnectDialog(ConnectActivity activity) {
        activity.findViewById(R.id.connect_fab).performClick();
        TestSupport.runUi(100);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("ConnectDialogFragment");
        return dialog.requireView();
    }

    private static void fill(View dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Each call takes the next started activity Robolectric recorded, so it consumes one intent.
     */
    private static ServerShortcut viewerShortcut(ConnectActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GLViewerActivity.class.getName(), started.getComponent().getClassName());
        return (ServerShortcut) started.getSerializableExtra(GLViewerActivity.kServerShortcutExtra);
    }

    /** A finger moved left over most of the row, as ItemTouchHelper takes a swipe. */
    private static void swipeLeft(RecyclerView list, View row) {
        // The finger starts 10 px from the right edge and moves 8% of the width every 20 ms for 10
        // steps, lifting 80% of the width to the left. On a 1080 px list that is from 1070 to 206.
        float y = row.getY() + row.getHeight() / 2f, from = list.getWidth() - 10f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, from - step * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, from - list.getWidth() * 0.8f, y, 0));
        // A full second of UI time lets the swipe settle before the confirmation dialog is looked
        // up.
        TestSupport.runUi(1000);
    }
}
