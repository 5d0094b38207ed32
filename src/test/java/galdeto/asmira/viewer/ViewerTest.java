/*
 * Robolectric tests that drive GLViewerActivity against a local VideoServer. Each test builds the
 * activity through start(), which passes a ServerShortcut pointing at the server's port, then
 * advances the paused main looper with TestSupport.runUi or waitFor until a visible result
 * appears: a snackbar text, a toolbar icon, a view's visibility, or a renderer value. Background
 * threads run in real time, so waitFor mixes 16 ms looper steps with short real sleeps. Tests that
 * need no video, or no answer to the login, change the server's public fields before start().
 */
package galdeto.asmira.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import galdeto.asmira.viewer.database.ServerShortcut;
import galdeto.asmira.viewer.fragment.SnackbarFragment;
import galdeto.asmira.viewer.jni.AsmiraJNInterface;
import galdeto.asmira.viewer.opengl.GLCanvasRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.VideoServer;

/**
 * The viewer against the video server stand-in: password, login, video, position, weather, info
 * button, canvas gestures, back.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private VideoServer server;
    private ActivityController<GLViewerActivity> controller;
    private GLViewerActivity activity;

    /**
     * TestSupport.setUp pauses the choreographer and replaces the SafeStorage singleton before
     * each test, so no frame runs unless a test advances the clock. The storage it returns is not
     * used here.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // The tests never assume a port. They read it back with getPort() wherever a host string
        // or a shortcut needs it.
        server = new VideoServer(0, "ola", "secret");
    }

    @After
    public void tearDown() throws Exception {
        // Pressing back disconnects the viewer before the server closes. A test that already
        // destroyed its activity sets the field to null to skip this step.
        if (activity != null && !activity.isFinishing()) activity.onBackPressed();
        server.close();
    }

    @Test
    public void askedPasswordIsUsedToLogIn() throws Exception {
        // With no stored password, the viewer has to ask for one, so the dialog fragment exists
        // once start() returns.
        start(null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("kPasswordDialogFragmentTag");
        View view = dialog.requireView();
        // The dialog title is the shortcut's nickname, set to "Harbour" in start().
        assertEquals("Harbour", text(view.findViewById(R.id.passwordDialog_title)));
        ((TextView) view.findViewById(R.id.passwordDialog_passwordEditText)).setText("secret");
        view.findViewById(R.id.passwordDialog_connectButton).performClick();

        waitFor(() -> loggedInMessage().equals(lastMessage()));
    }

    @Test
    public void cancellingThePasswordDialogLeavesTheViewer() throws Exception {
        start(null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("kPasswordDialogFragmentTag");
        dialog.requireDialog().cancel();
        // The cancel only takes effect once the UI thread runs, so it gets 112 ms of frames before
        // the finishing check.
        TestSupport.runUi(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginShowsConnectedIconAndSuccessMessage() throws Exception {
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        assertEquals(R.drawable.icon_connected, statusIcon());

        // The snackbar shown after login is kept, so a fragment that differs by identity proves
        // the status item posted a new one rather than leaving the old one in place.
        Fragment shown = snackbar();
        shadowOf(activity).clickMenuItem(R.id.item_connection_status);
        waitFor(() -> snackbar() != shown && lastMessage() != null);
        assertEquals(loggedInMessage(), lastMessage());
    }

    @Test
    public void wrongPasswordShowsIncorrectCredentials() throws Exception {
        start("guess");
        // The failure message names the host and the port but not the nickname, unlike
        // loggedInMessage().
        waitFor(() -> ("Incorrect user name or password for localhost:" + server.getPort()).equals(lastMessage()));
        waitFor(() -> statusIcon() == R.drawable.icon_disconnected);
    }

    @Test
    public void silentServerTimesOutAfterTenSeconds() throws Exception {
        server.answersLogin = false;
        start("secret");
        // The connected icon appears as soon as the connection opens, before any login answer
        // arrives. This lets the timeout be measured from a known state.
        waitFor(() -> statusIcon() == R.drawable.icon_connected);
        // runUi steps 16 ms at a time, so 9000 ms means 563 steps, or 9008 ms of looper time,
        // which is still under ten seconds. The real sleep adds wall-clock time as well, so the
        // null check below also covers a timer counting real time.
        TestSupport.runUi(9000);
        Thread.sleep(1200);
        TestSupport.runUi(100);
        assertNull(lastMessage());

        // waitFor keeps advancing the looper 16 ms at a time until the ten seconds pass and the
        // timeout message appears.
        waitFor(() -> ("No answer from the server at localhost:" + server.getPort()).equals(lastMessage()));
    }

    @Test
    public void timeWhileTheViewerIsPausedDoesNotCountTowardsTheTimeout() throws Exception {
        server.answersLogin = false;
        start("secret");
        waitFor(() -> statusIcon() == R.drawable.icon_connected);
        controller.pause();
        // While the viewer is paused, the looper moves 688 steps, or 11008 ms, past the ten-second
        // limit. The missing message after resume shows that this span was not counted.
        TestSupport.runUi(11000);
        Thread.sleep(1200);
        controller.resume();
        TestSupport.runUi(100);
        assertNull(lastMessage());

        waitFor(() -> ("No answer from the server at localhost:" + server.getPort()).equals(lastMessage()));
    }

    @Test
    public void droppedConnectionAfterLoginIsReported() throws Exception {
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        // The drop comes after the login message, so the report is for an established session and
        // not a failed login.
        server.dropClients();
        waitFor(() -> "Lost the connection to the server".equals(lastMessage()));
        assertEquals(R.drawable.icon_disconnected, statusIcon());
    }

    @Test
    public void framesReachTheRendererAndTheInfoPanel() throws Exception {
        start("secret");
        // The progress bar disappears with the first frame, so the renderer has a frame size by
        // this point.
        waitFor(() -> activity.findViewById(R.id.glViewer_progressBar).getVisibility() == View.GONE);
        GLViewerActivity.GLES20SurfaceView canvas = (GLViewerActivity.GLES20SurfaceView)
                ((ViewGroup) activity.findViewById(R.id.glViewer_glFrame)).getChildAt(0);
        // The server sends 320x240 frames, so the expected ratio is 320 / 240 ≈ 1.333.
        assertEquals(320f / 240f, canvas.renderer.getAspectRatio(), 0.001f);

        waitFor(() -> "Video: 320x240".equals(text(activity.findViewById(R.id.infoPanel_resolutionText))));
        waitFor(() -> !text(activity.findViewById(R.id.infoPanel_fpsText)).equals("Streaming FPS: 0.00"));
        // Everything after the fixed prefix is parsed as a float. The test only requires a rate
        // above zero, not a specific value.
        assertTrue(Float.parseFloat(text(activity.findViewById(R.id.infoPanel_fpsText)).substring("Streaming FPS: ".length())) > 0);
    }

    @Test
    public void noVideoFiveSecondsAfterLoginShowsWaitingText() throws Exception {
        // With frameCount 0 the server logs in but sends no video.
        server.frameCount = 0;
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        View waiting = activity.findViewById(R.id.glViewer_waitingForFrameText);
        assertEquals(View.GONE, waiting.getVisibility());
        // runUi(5000) means 313 steps, or 5008 ms, just past the five seconds after which the
        // waiting text appears.
        TestSupport.runUi(5000);
        waitFor(() -> waiting.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.glViewer_progressBar).getVisibility());
    }

    @Test
    public void weatherShowsEachValueInItsPlace() throws Exception {
        // Each of the three values is distinct, so an assert can only pass if each value reached
        // its own view. For example, 81 appears only as "Humidity: 81.0%".
        server.meteo = new float[] {4.5f, 1012.5f, 81f};
        start("secret");
        waitFor(() -> "Temperature: 4.5".equals(text(activity.findViewById(R.id.infoPanel_other_temperatureText))));
        assertEquals("Humidity: 81.0%", text(activity.findViewById(R.id.infoPanel_other_humidityText)));
        assertEquals("Air Pressure: 1012.5", text(activity.findViewById(R.id.infoPanel_other_pressureText)));
    }

    @Test
    public void backLeavesTheViewerAndDisconnects() throws Exception {
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // awaitClientGone returns false if the client is still connected when the 5000 wait ends.
        assertTrue(server.awaitClientGone(5000));
    }

    @Test
    public void destroyingTheViewerOtherwiseAlsoDisconnects() throws Exception {
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        // The activity is destroyed without a back press, so the disconnect must come from the
        // lifecycle alone.
        controller.pause().stop().destroy();
        // Clearing the field keeps tearDown from calling onBackPressed on the destroyed activity.
        activity = null;
        assertTrue(server.awaitClientGone(5000));
    }

    @Test
    public void messageShowingWhenTheViewerIsRecreatedStillGoesAway() throws Exception {
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        Fragment shown = snackbar();
        ShadowChoreographer.setPaused(false); // recreate waits for the new window's first frame
        // One frame is run before the recreate so that a frame is pending when it starts.
        TestSupport.runUi(16);
        controller.recreate();
        ShadowChoreographer.setPaused(true);
        // recreate replaces the activity instance, so the field must point at the new one.
        activity = controller.get();
        // 3504 ms of frames pass after the recreate. The snackbar taken from the old activity must
        // be removed by then, even though its activity is gone.
        TestSupport.runUi(3500);
        assertFalse(shown.isAdded());
    }

    @Test
    public void viewerRestoresAfterItsProcessEndedWithAMessageShowing() throws Exception {
        start("secret");
        waitFor(() -> loggedInMessage().equals(lastMessage()));
        Bundle state = new Bundle();
        // The state is saved into a Bundle and the activity is destroyed. A new controller is then
        // built on the same intent from that Bundle, as happens after the process ends.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(GLViewerActivity.class, controller.getIntent()).setup(state);
        activity = controller.get();
        // The snackbar is expected back from the fragment manager's saved state, without the
        // server sending a new message.
        assertTrue(snackbar() instanceof SnackbarFragment);
    }

    @Test
    public void locationMovesTheMiniMapMarkerAndATapOpensThePopup() throws Exception {
        start("secret");
        waitFor(() -> activity.findViewById(R.id.infoPanel_mapHolder).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.infoPanel_noLocationInfoText).getVisibility());
        // The map's view is a TextView that lists a "Marker at" line for each marker with five
        // decimals, so the position can be checked as text.
        assertTrue(text(activity.findViewById(R.id.infoPanel_map)).startsWith("Marker at 60.39130, 5.32210"));

        // A click on the map's text view calls the map click listener with the camera target,
        // which opens the popup tagged "MapPopup".
        activity.findViewById(R.id.infoPanel_map).performClick();
        TestSupport.runUi(100);
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MapPopup");
        assertTrue(text(popup.requireView().findViewById(R.id.mapPopup_map)).startsWith("Marker at 60.39130, 5.32210"));
    }

    @Test
    public void positionZeroZeroShowsTheNoLocationText() throws Exception {
        server.frameCount = 0;
        start("secret");
        // Location updates are fed directly through an AsmiraJNInterface bound to the activity,
        // without going through the server.
        AsmiraJNInterface library = new AsmiraJNInterface(activity);
        library.onLocationUpdate(60.3913f, 5.3221f, 12, 90, 2, 5);
        waitFor(() -> activity.findViewById(R.id.infoPanel_mapHolder).getVisibility() == View.VISIBLE);

        // A position of 0, 0 counts as no location. The map holder hides and the markers are
        // cleared, so the text no longer contains "Marker".
        library.onLocationUpdate(0, 0, 12, 90, 2, 5);
        waitFor(() -> activity.findViewById(R.id.infoPanel_noLocationInfoText).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.infoPanel_mapHolder).getVisibility());
        assertFalse(text(activity.findViewById(R.id.infoPanel_map)).contains("Marker"));
    }

    @Test
    public void infoButtonShowsAndHidesTheInfoPanel() throws Exception {
        start("secret");
        // The info panel exists from the start but begins hidden.
        Fragment panel = infoPanel();
        assertTrue(panel.isHidden());

        activity.findViewById(R.id.item_info).performClick();
        TestSupport.runUi(100);
        assertFalse(panel.isHidden());
        // The toolbar icon reflects the panel's state: the pressed icon while the panel is shown,
        // the plain one after it is hidden.
        assertEquals(R.drawable.ic_help_depress, icon(R.id.item_info));

        activity.findViewById(R.id.item_info).performClick();
        TestSupport.runUi(100);
        assertTrue(panel.isHidden());
        assertEquals(R.drawable.ic_help, icon(R.id.item_info));
    }

    @Test
    public void pinchAndDragMoveTheCanvasAfterTheFirstFrameAndResizeResets() throws Exception {
        start("secret");
        waitFor(() -> activity.findViewById(R.id.glViewer_progressBar).getVisibility() == View.GONE);
        GLCanvasRenderer renderer = canvas().renderer;
        View resize = activity.findViewById(R.id.glViewer_canvasResizeButton);

        // The pinch's midpoint stays at 160, 200 throughout, so only the drag below is expected to
        // move the centre.
        pinchOut();
        // The finger spacing grows from 200 to 300 px, a 1.5 ratio. The test only asks for more
        // than 1.2.
        assertTrue(renderer.getZoomScale() > 1.2f);
        assertEquals(View.VISIBLE, resize.getVisibility());
        drag();
        // The drag moves 60 px left and 60 px up, and the offset is expected to read exactly 60,
        // 60.
        assertEquals(new PointF(60, 60), centreOffset(renderer));

        resize.performClick();
        // One frame lets the reset take effect before the zoom, the offset and the button's
        // visibility are checked.
        TestSupport.runUi(16);
        assertEquals(1f, renderer.getZoomScale(), 0f);
        assertEquals(new PointF(0, 0), centreOffset(renderer));
        assertEquals(View.GONE, resize.getVisibility());
    }

    @Test
    public void gesturesBeforeTheFirstFrameChangeNothing() throws Exception {
        // No frames are sent, so every gesture below arrives before the first frame.
        server.frameCount = 0;
        start("secret");
        GLCanvasRenderer renderer = canvas().renderer;
        pinchOut();
        drag();
        assertEquals(1f, renderer.getZoomScale(), 0f);
        assertEquals(new PointF(0, 0), centreOffset(renderer));
        assertEquals(View.GONE, activity.findViewById(R.id.glViewer_canvasResizeButton).getVisibility());
    }

    @Test
    public void singleTapTogglesFullScreen() throws Exception {
        start("secret");
        // The info panel is opened first so the test can confirm that full screen also hides it.
        activity.findViewById(R.id.item_info).performClick();
        TestSupport.runUi(100);
        assertFalse(infoPanel().isHidden());

        tap();
        assertEquals(View.GONE, activity.findViewById(R.id.glViewer_toolbarLayout).getVisibility());
        assertTrue(infoPanel().isHidden());
        tap();
        // The second tap brings the toolbar back. The info panel stays hidden, as nothing here
        // reopens it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.glViewer_toolbarLayout).getVisibility());
    }

    /** Opens the viewer as ConnectActivity does, on a shortcut to the server stand-in. */
    private void start(String password) {
        // The shortcut is passed to the activity as an intent extra. A null password makes the
        // viewer ask for one.
        ServerShortcut shortcut = new ServerShortcut();
        shortcut.uid = 1;
        shortcut.nickname = "Harbour";
        shortcut.serverHost = "localhost";
        shortcut.port = server.getPort();
        shortcut.username = "ola";
        shortcut.password = password;
        Intent showGLView = new Intent(RuntimeEnvironment.getApplication(), GLViewerActivity.class);
        showGLView.putExtra("kServerShortcutExtra", shortcut);
        // setup() runs create, start and resume in one call. The following 112 ms of frames let
        // the first posted work run.
        controller = Robolectric.buildActivity(GLViewerActivity.class, showGLView).setup();
        activity = controller.get();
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
        // Returns null when no snackbar exists or its view is gone, which happens between
        // messages.
        return snackbar == null || snackbar.getView() == null ? null : text(snackbar.getView().findViewById(R.id.snackbarFrag_text));
    }

    private Fragment infoPanel() {
        return activity.getSupportFragmentManager().findFragmentByTag("kInfoPanelFragmentTag");
    }

    private GLViewerActivity.GLES20SurfaceView canvas() {
        return (GLViewerActivity.GLES20SurfaceView) ((ViewGroup) activity.findViewById(R.id.glViewer_glFrame)).getChildAt(0);
    }

    private static PointF centreOffset(GLCanvasRenderer renderer) throws ReflectiveOperationException {
        // centreOffset is a private field, so it is read by reflection. Renaming the field breaks
        // this.
        Field offset = GLCanvasRenderer.class.getDeclaredField("centreOffset");
        offset.setAccessible(true);
        return (PointF) offset.get(renderer);
    }

    /** Two fingers on a line through the middle of the screen, moving apart from 200 to 300 px. */
    private void pinchOut() {
        long t = SystemClock.uptimeMillis();
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT places pointer index 1 in the action, which
        // marks the second finger's down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(t, t, MotionEvent.ACTION_DOWN, 60, 200);
        touch(t, t, MotionEvent.ACTION_POINTER_DOWN | second, 60, 200, 260, 200);
        for (int step = 1; step <= 5; step++) {
            // On each 16 ms step both fingers move 10 px outward: from 60 and 260 at the start to
            // 10 and 310 at step 5.
            touch(t, t + step * 16, MotionEvent.ACTION_MOVE, 60 - step * 10, 200, 260 + step * 10, 200);
        }
        // The second finger lifts first, at the last positions, and then the first finger lifts
        // alone.
        touch(t, t + 96, MotionEvent.ACTION_POINTER_UP | second, 10, 200, 310, 200);
        touch(t, t + 96, MotionEvent.ACTION_UP, 10, 200);
    }

    /** One finger moved 60 px left and 60 px up. */
    private void drag() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 160, 200);
        // Six 16 ms steps of 10 px each take the finger from 160, 200 to 100, 140.
        for (int step = 1; step <= 6; step++) touch(t, t + step * 16, MotionEvent.ACTION_MOVE, 160 - step * 10, 200 - step * 10);
        touch(t, t + 96, MotionEvent.ACTION_UP, 100, 140);
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    private void tap() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 160, 300);
        touch(t, t + 50, MotionEvent.ACTION_UP, 160, 300);
        // 400 ms of frames exceed the double-tap timeout, so the tap is treated as a single tap.
        TestSupport.runUi(400);
    }

    /** A touch screen event with one pointer for each x, y pair, sent to the activity's window. */
    private void touch(long downTime, long time, int action, float... xy) {
        // Coordinates are read in pairs. An odd trailing value would be ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are metaState, buttonState, x and y precision of 1, deviceId,
        // edgeFlags, the touchscreen source and flags. The event is sent through the activity so
        // the whole view tree receives it.
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private int icon(int itemId) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        // The icon's creating resource id is compared instead of the drawable object, because each
        // state change may create a new drawable.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private int statusIcon() {
        return icon(R.id.item_connection_status);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Runs the UI thread a frame at a time until the condition holds, for up to 10 s of real time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is measured in real time, because server threads run on the real clock,
        // not the looper's.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition never held");
            TestSupport.runUi(16);
            // The short real sleep on each pass gives the server and disk threads time to work
            // between looper steps.
            Thread.sleep(5);
        }
    }
}
