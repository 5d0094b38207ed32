package galdeto.asmira.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import galdeto.asmira.viewer.database.ServerShortcut;
import galdeto.asmira.viewer.fragment.SnackbarFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.VideoServer;

/** The viewer against the video server stand-in: J6 password, J7 login, J8 video, J10 weather, J13 back. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private VideoServer server;
    private GLViewerActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        server = new VideoServer(0, "ola", "secret");
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null && !activity.isFinishing()) activity.onBackPressed();
        server.close();
    }

    @Test
    public void askedPasswordIsUsedToLogIn() throws Exception {
        start(null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("kPasswordDialogFragmentTag");
        View view = dialog.requireView();
        assertEquals("Harbour", text(view, R.id.passwordDialog_title));
        ((TextView) view.findViewById(R.id.passwordDialog_passwordEditText)).setText("secret");
        view.findViewById(R.id.passwordDialog_connectButton).performClick();

        waitFor(() -> loggedInMessage().equals(lastMessage()));
    }

    @Test
    public void cancellingThePasswordDialogLeavesTheViewer() throws Exception {
        start(null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("kPasswordDialogFragmentTag");
        dialog.requireDialog().cancel();
        TestSupport.runUi(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginShowsConnectedIconAndSuccessMessage() throws Exception {
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        assertEquals(R.drawable.icon_connected, statusIcon());

        Fragment shown = snackbar();
        shadowOf(activity).clickMenuItem(R.id.item_connection_status);
        waitFor(() -> snackbar() != shown && lastMessage() != null);
        assertEquals(loggedInMessage(), lastMessage());
    }

    @Test
    public void wrongPasswordShowsIncorrectCredentials() throws Exception {
        start("guess");
        waitFor(() -> ("Incorrect user name or password for localhost:" + server.getPort()).equals(lastMessage()));
        waitFor(() -> statusIcon() == R.drawable.icon_disconnected);
    }

    @Test
    public void silentServerTimesOutAfterTenSeconds() throws Exception {
        server.answersLogin = false;
        start("secret");
        waitFor(() -> statusIcon() == R.drawable.icon_connected);
        TestSupport.runUi(9000);
        Thread.sleep(1200);
        TestSupport.runUi(100);
        assertNull(lastMessage());

        waitFor(() -> ("No answer from the server at localhost:" + server.getPort()).equals(lastMessage()));
    }

    @Test
    public void droppedConnectionAfterLoginIsReported() throws Exception {
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        server.dropClients();
        waitFor(() -> "Lost the connection to the server".equals(lastMessage()));
        assertEquals(R.drawable.icon_disconnected, statusIcon());
    }

    @Test
    public void framesReachTheRendererAndTheInfoPanel() throws Exception {
        start("secret");
        waitFor(() -> activity.findViewById(R.id.glViewer_progressBar).getVisibility() == View.GONE);
        GLViewerActivity.GLES20SurfaceView canvas = (GLViewerActivity.GLES20SurfaceView)
                ((ViewGroup) activity.findViewById(R.id.glViewer_glFrame)).getChildAt(0);
        assertEquals(320f / 240f, canvas.renderer.getAspectRatio(), 0.001f);

        waitFor(() -> "Video: 320x240".equals(text(activity, R.id.infoPanel_resolutionText)));
        waitFor(() -> !text(activity, R.id.infoPanel_fpsText).equals("Streaming FPS: 0.00"));
        assertTrue(Float.parseFloat(text(activity, R.id.infoPanel_fpsText).substring("Streaming FPS: ".length())) > 0);
    }

    @Test
    public void noVideoFiveSecondsAfterLoginShowsWaitingText() throws Exception {
        server.frameCount = 0;
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        View waiting = activity.findViewById(R.id.glViewer_waitingForFrameText);
        assertEquals(View.GONE, waiting.getVisibility());
        TestSupport.runUi(5000);
        waitFor(() -> waiting.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.glViewer_progressBar).getVisibility());
    }

    @Test
    public void weatherShowsEachValueInItsPlace() throws Exception {
        server.meteo = new float[] {4.5f, 1012.5f, 81f};
        start("secret");
        waitFor(() -> "Temperature: 4.5".equals(text(activity, R.id.infoPanel_other_temperatureText)));
        assertEquals("Humidity: 81.0%", text(activity, R.id.infoPanel_other_humidityText));
        assertEquals("Air Pressure: 1012.5", text(activity, R.id.infoPanel_other_pressureText));
    }

    @Test
    public void backLeavesTheViewerAndDisconnects() throws Exception {
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(server.awaitClientGone(5000));
    }

    /** Opens the viewer as ConnectActivity does, on a shortcut to the server stand-in. */
    private void start(String password) {
        ServerShortcut shortcut = new ServerShortcut();
        shortcut.uid = 1;
        shortcut.nickname = "Harbour";
        shortcut.serverHost = "localhost";
        shortcut.port = server.getPort();
        shortcut.username = "ola";
        shortcut.password = password;
        Intent showGLView = new Intent(RuntimeEnvironment.getApplication(), GLViewerActivity.class);
        showGLView.putExtra("kServerShortcutExtra", shortcut);
        activity = Robolectric.buildActivity(GLViewerActivity.class, showGLView).setup().get();
        TestSupport.runUi(100);
    }

    private String loggedInMessage() {
        return "Logged in to Harbour (localhost:" + server.getPort() + ")";
    }

    private Fragment snackbar() {
        return activity.getSupportFragmentManager().findFragmentByTag(SnackbarFragment.kCustomSnackbarFragmentTag);
    }

    private String lastMessage() {
        Fragment snackbar = snackbar();
        return snackbar == null || snackbar.getView() == null ? null : text(snackbar.getView(), R.id.snackbarFrag_text);
    }

    private int statusIcon() {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_connection_status);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((GLViewerActivity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Runs the UI thread a frame at a time until the condition holds, for up to 10 s of real time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition never held");
            TestSupport.runUi(16);
            Thread.sleep(5);
        }
    }
}
