/*
 * Shows the live video stream from an ASMIRA server on an OpenGL canvas and overlays its telemetry
 * in a sliding info panel. onCreate starts a one-second task timer and builds the canvas with a
 * logo placeholder. It then connects using the ServerShortcut passed in the intent, or asks for a
 * password first. The JNI client reports frames, pings, location, meteorological readings and
 * server state through the Delegate methods. Their view changes are posted with runOnUiThread, and
 * the latest values collect in one shared Info object. Server state drives the toolbar icon, the
 * connection timeout task and the waiting-for-video warning. Zoom and pan gestures only take
 * effect once the first frame has arrived.
 */
package galdeto.asmira.viewer;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import galdeto.asmira.viewer.database.ServerShortcut;
import galdeto.asmira.viewer.dialog.PasswordEntryDialogFragment;
import galdeto.asmira.viewer.fragment.InfoPanelFragment;
import galdeto.asmira.viewer.fragment.SnackbarFragment;
import galdeto.asmira.viewer.helpers.ActivityAppbarManager;
import galdeto.asmira.viewer.helpers.WindowedFrameRateCounter;
import galdeto.asmira.viewer.jni.AsmiraJNInterface;
import galdeto.asmira.viewer.opengl.GLCanvasRenderer;
import galdeto.asmira.viewer.tasks.TaskTimerThread;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.nio.ByteBuffer;

import timber.log.Timber;

/**
 * Implements the JNI delegate to receive decoded frames and server events, and the password dialog
 * listener to receive either an entered password or a cancel.
 */
public class GLViewerActivity extends AppCompatActivity
        implements AsmiraJNInterface.Delegate, PasswordEntryDialogFragment.Listener {
    private static final String kInfoPanelFragmentTag = "kInfoPanelFragmentTag";
    private static final String kPasswordDialogFragmentTag = "kPasswordDialogFragmentTag";
    /**
     * The intent extra must hold a Serializable ServerShortcut. Without it no connection is
     * attempted and only the placeholder logo is shown.
     */
    public static final String kServerShortcutExtra = "kServerShortcutExtra";
    // Timeout for connecting to the ASMIRA server before we assume that it is not responding.
    private static final long kConnectionTimeoutMillis = 10000;
    // How long to wait for video before showing a warning message.
    private static final long kWaitingForVideoWarningTimeoutMillis = 5000;

    @BindView(R.id.glViewer_infoPanelFragFrame) ViewGroup infoFragmentFrame;
    @BindView(R.id.glViewer_glFrame) ViewGroup glFrame;
    @BindView(R.id.glViewer_progressBar) ProgressBar loadingSpinner;
    @BindView(R.id.glViewer_canvasResizeButton) ImageButton canvasResizeButton;
    @BindView(R.id.glViewer_waitingForFrameText) TextView waitingForVideoTextView;
    @BindView(R.id.glViewer_contentView) FrameLayout mainContentFrame;
    @BindView(R.id.glViewer_toolbarLayout) ViewGroup toolbarLayout;

    /**
     * Starts as Undef so that a menu built before any callback shows the connecting icon. It is
     * written on the calling thread in onServerStateUpdate, before the UI-thread post runs.
     */
    private AsmiraJNInterface.VideoServerState lastServerState = AsmiraJNInterface.VideoServerState.Undef;
    private GLES20SurfaceView gLView;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector scrollGestureDetector;
    private GestureDetector tapGestureDetector;
    /**
     * Accumulates every telemetry field, and each callback hands the whole object to the panel. A
     * location update therefore does not erase the framerate or weather values shown earlier.
     */
    InfoPanelFragment.Info latestInfo = new InfoPanelFragment.Info();
    private ServerShortcut currentShortcut;
    private boolean isInfoPanelHidden = false;
    private boolean isToolbarHidden = false;
    /**
     * Set on Authenticated and cleared on Disconnected or AuthenticateError. A lost-connection
     * message is shown only when a session had actually been authenticated.
     */
    private boolean isAuthenticated;
    private AsmiraJNInterface jni;
    private MenuItem serverConnectionMenuItem;
    /**
     * Null when no timeout is pending. Each connect attempt replaces it, and both Authenticated
     * and AuthenticateError clear it.
     */
    private TaskTimerThread.Task serverResponseTimeoutTask;
    private TaskTimerThread.Task displayWaitingForVideoTask; // Time to display helpful message that user is waiting for video.
    private TaskTimerThread delayedTaskThread;
    /**
     * Both sizes start at 0, so the first frame with a real size always refreshes the info panel.
     */
    private int previousFrameWidth;
    private int previousFrameHeight;
    /**
     * Advanced from onPing rather than from onReceiveFrameYUV420P, so the reported rate follows
     * ping callbacks.
     */
    private WindowedFrameRateCounter fpsCounter = new WindowedFrameRateCounter(12);
    /**
     * Set by the first frame callback and never reset. It lets zoom, pan and pings through, and
     * suppresses the waiting-for-video warning.
     */
    private boolean receivedFirstFrame = false;

    @OnClick(R.id.glViewer_canvasResizeButton)
    public void pressCanvasResizeButton() {
        // Restores the identity view: no offset and zoom 1.0. The button is hidden until the next
        // pinch or drag shows it again.
        gLView.renderer.setCentreOffset(0, 0);
        gLView.renderer.setZoomScale(1.0f);
        gLView.requestRender();
        canvasResizeButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The once-a-second task is used for all tasks which occur, but we don't need to be very accurate with the timers.
        long taskPeriodMs =  1000;
        // Both the connection timeout and the waiting-for-video warning run on this single thread.
        // It is paused in onPause, resumed in onResume and cancelled on back or destroy.
        delayedTaskThread = new TaskTimerThread(taskPeriodMs);
        delayedTaskThread.start();

        setContentView(R.layout.activity_gl_viewer);
        ButterKnife.bind(this);

        // Lay the content out beneath a transparent status bar.
        setupStatusBarForFullScreen(false);

        // Only add the info panel on a fresh start; a restored state already holds it.
        if (savedInstanceState == null) {
            // Create and add the info panel.
            InfoPanelFragment infoPanelFragment = new InfoPanelFragment();
            // runOnCommit hides the panel as soon as it is attached, without animation, so the
            // viewer opens with the panel hidden and isInfoPanelHidden set to true.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.glViewer_infoPanelFragFrame
                            , infoPanelFragment
                            , kInfoPanelFragmentTag)
                    .runOnCommit(() -> setInfoPanelHidden(true, false))
                    .commit();
        }

        // Add the OpenGL canvas renderer.
        gLView = new GLES20SurfaceView(this);
        glFrame.addView(gLView);

        // The ASMIRA logo placeholder image.
        gLView.renderer.setFrameBufferFromDrawable(R.drawable.asmira_logo_centred_500, 500, 500);

        // The spinner stays until the first frame arrives, or is removed at once below when there
        // is no shortcut to connect to.
        loadingSpinner.setVisibility(View.VISIBLE);
        waitingForVideoTextView.setVisibility(View.GONE);

        // Start up the video client
        jni = new AsmiraJNInterface(this);
        Serializable servShortcutAsSerializable = getIntent().getSerializableExtra(kServerShortcutExtra);
        if (servShortcutAsSerializable != null) {
            currentShortcut = (ServerShortcut)servShortcutAsSerializable;
            // Connect at once if we have the password. If not the password dialog is started.
            if (currentShortcut.password == null || currentShortcut.password.isEmpty()) {
                // The dialog reports back through passwordDialogOnConnect, which connects, or
                // passwordDialogCancel, which closes the viewer.
                PasswordEntryDialogFragment passDialog = PasswordEntryDialogFragment.newInstance(currentShortcut);
                passDialog.show(getSupportFragmentManager(), kPasswordDialogFragmentTag);
            } else {
                connectToCurrentShortcut();
            }
        } else {
            Timber.e("No server login information found");
            loadingSpinner.setVisibility(View.GONE);
        }

        ActivityAppbarManager appbar = new ActivityAppbarManager(this);
        appbar.setupToolbar();

        // Setup the scale (pinch zoom) gesture detector.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                // Pinches are ignored while only the placeholder logo is shown.
                if (!receivedFirstFrame)
                    return false;
                // getScaleFactor is relative to the previous scale event, so multiplying compounds
                // it. At zoom 2.0, a factor of 1.1 gives 2.2.
                float scaleFactor = scaleGestureDetector.getScaleFactor() * gLView.renderer.getZoomScale();
                gLView.renderer.setZoomScale(scaleFactor);
                gLView.requestRender();
                canvasResizeButton.setVisibility(View.VISIBLE);
                return true;
            }
        });

        // Setup the scroll gesture detector which allows the canvas to be moved when it is zoomed in.
        scrollGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!receivedFirstFrame)
                    return false;
                // dx and dy are the distance moved since the previous scroll event, passed
                // straight to the renderer as an offset change.
                gLView.renderer.incrementCentreOffset(dx, dy);
                gLView.requestRender();
                canvasResizeButton.setVisibility(View.VISIBLE);
                return true;
            }
        });

        // A single tap toggles full screen mode.
        tapGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // onSingleTapConfirmed fires only after the double-tap timeout passes, so the
                // first tap of a double tap does not toggle full screen.
                toggleFullScreen();
                return true;
            }
        });

        canvasResizeButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event goes to all three detectors, so pinch, drag and tap are recognised
        // independently. Returning true consumes the event.
        scaleGestureDetector.onTouchEvent(ev);
        scrollGestureDetector.onTouchEvent(ev);
        tapGestureDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also pauses the renderer, through the GLES20SurfaceView override.
        gLView.onPause();
        // Paused timers stop the timeout and warning tasks while the activity is in the
        // background.
        delayedTaskThread.setPaused(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        gLView.onResume();
        delayedTaskThread.setPaused(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Timber.i("Disconnecting from ASMIRA server");
        // onDestroy disconnects the client too, for the ways out other than back, such as
        // rotation.
        jni.disconnect();
        delayedTaskThread.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        jni.disconnect();
        // Stops the timer thread started in onCreate, together with the timeout and warning tasks
        // queued on it.
        delayedTaskThread.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewer_main_toolbar_menu, menu);
        serverConnectionMenuItem = menu.findItem(R.id.item_connection_status);
        // State callbacks can arrive before the menu exists, so the icon is rebuilt from the saved
        // lastServerState here.
        switch (lastServerState) {
            case Undef:
                serverConnectionMenuItem.setIcon(getResources().getDrawable(R.drawable.icon_connecting, null));
                break;
            case Disconnected:
            case AuthenticateError:
                serverConnectionMenuItem.setIcon(getResources().getDrawable(R.drawable.icon_disconnected, null));
                break;
            case Connected:
            case Authenticated:
                serverConnectionMenuItem.setIcon(getResources().getDrawable(R.drawable.icon_connected, null));
                break;
        }

        return true;
    }

    @Override
    public void passwordDialogOnConnect(String newPassword) {
        // Store the entered password on the current shortcut.
        currentShortcut.password = newPassword;
        // The password is only held on the in-memory shortcut, and the connection starts at once.
        connectToCurrentShortcut();
    }

    @Override
    public void passwordDialogCancel() {
        // Leave the viewer when no password was entered.
        this.finish();
    }

    private void connectToCurrentShortcut() {
        Timber.d("user %s", currentShortcut.username);
        // The cast keeps the low 16 bits of the port, so for example 40000 reaches the client as
        // -25536 in Java.
        jni.connectVideoClient
                (currentShortcut.serverHost, (short)currentShortcut.port, currentShortcut.username, currentShortcut.password);
        // Cancelling any earlier timeout before replacing it keeps only one timeout pending after
        // a reconnect.
        if (serverResponseTimeoutTask != null)
            delayedTaskThread.cancelTask(serverResponseTimeoutTask);
        // The Authenticated and AuthenticateError states cancel this task. Reaching Connected
        // leaves it running.
        serverResponseTimeoutTask = new TaskTimerThread.Task(kConnectionTimeoutMillis, () -> {
            String errMsg = String.format(getString(R.string.timeout_while_connecting_to_server_fmt),
                    currentShortcut.serverHost, currentShortcut.port);
            showErrorMessage(errMsg, Snackbar.LENGTH_INDEFINITE);
        });
        delayedTaskThread.addTask(serverResponseTimeoutTask);
    }

    /**
     * Both branches keep LAYOUT_STABLE and LAYOUT_FULLSCREEN, so the content stays laid out
     * beneath the status bar and does not shift. Passing true also adds FULLSCREEN, which hides
     * the bar.
     */
    private void setupStatusBarForFullScreen(boolean setImmersiveMode) {
        if (setImmersiveMode) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            // Set content to fill entire screen
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide Status bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            // Set content to fill entire screen
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        // Make Status bar color be invisible (transparent)
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    private void toggleFullScreen() {
        // Entering full screen hides the toolbar, the status bar and the info panel. Leaving it
        // restores the toolbar and status bar but leaves the panel hidden.
        if (!isToolbarHidden) {
            toolbarLayout.setVisibility(View.GONE);
            setupStatusBarForFullScreen(true);
            setInfoPanelHidden(true, false);
        } else {
            toolbarLayout.setVisibility(View.VISIBLE);
            setupStatusBarForFullScreen(false);
        }
        isToolbarHidden = !isToolbarHidden;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.item_info) {
            // The icon is chosen from the state before toggling. A hidden panel is about to be
            // shown, so it gets the pressed icon.
            if (isInfoPanelHidden)
                item.setIcon(getResources().getDrawable(R.drawable.ic_help_depress));
            else
                item.setIcon(getResources().getDrawable(R.drawable.ic_help));
            setInfoPanelHidden(!isInfoPanelHidden, false);
            return true;
        }

        if (item.getItemId() == R.id.item_connection_status) {
            // Undef has no case, so tapping the status icon while connecting shows nothing.
            switch (lastServerState) {
                case Disconnected:
                case AuthenticateError:
                    showErrorMessage(getString(R.string.lost_server_connection), Snackbar.LENGTH_SHORT);
                    break;
                case Connected:
                    String connectingMsg = String.format(getString(R.string.connected_not_yet_auth_fmt)
                            ,currentShortcut.serverHost, currentShortcut.port);
                    showSuccessMessage(connectingMsg);
                    break;
                case Authenticated:
                    String userFacingMsg = userFacingConnectedMessage(currentShortcut);
                    showSuccessMessage(userFacingMsg);
                    break;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * hide and show keep the fragment and its state attached. The flag is left unchanged when the
     * panel cannot be found.
     */
    private void setInfoPanelHidden(boolean hidden, boolean animate) {
        InfoPanelFragment infoPanel = getInfoPanel();
        if (infoPanel == null) {
            Timber.e("setInfoPanelHidden: Couldn't find InfoPanelFragment");
            return;
        }

        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        if (animate)
            fragTrans.setCustomAnimations(R.animator.slide_in_from_end, R.animator.slide_out_end);
        if (hidden)
            fragTrans.hide(infoPanel);
        else
            fragTrans.show(infoPanel);
        // commit runs the transaction later on the main thread, but the flag is updated at once so
        // the next toggle sees the new state.
        fragTrans.commit();
        isInfoPanelHidden = hidden;
    }

    @Nullable
    private InfoPanelFragment getInfoPanel() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(kInfoPanelFragmentTag);
        // The instanceof check also returns null when no fragment has the tag.
        if (!(fragment instanceof InfoPanelFragment))
            return null;
        return (InfoPanelFragment) fragment;
    }

    // General error message propagated to the user.
    private void showErrorMessage(String errStr) {
        // The one-argument form shows a persistent message.
        showErrorMessage(errStr, Snackbar.LENGTH_INDEFINITE);
    }

    private void showErrorMessage(String errStr, int duration) {
        Timber.d("Error message posted: %s", errStr);
        SnackbarFragment frag = SnackbarFragment.make(errStr, duration, getResources().getColor(R.color.dark_red));
        // Indefinite messages never time out, so they get an OK button that dismisses them. Timed
        // messages have no button.
        if (duration == Snackbar.LENGTH_INDEFINITE)
            frag.setActionButton(getString(R.string.ok), getResources().getColor(R.color.light_grey), frag::dismiss);
        frag.show(R.id.glViewer_snackbarFragFrame, getSupportFragmentManager());
    }

    private void showSuccessMessage(String msg) {
        Timber.d("Success message posted: %s", msg);
        SnackbarFragment frag =SnackbarFragment.make(msg, Snackbar.LENGTH_SHORT, getResources().getColor(R.color.green));
        frag.show(R.id.glViewer_snackbarFragFrame, getSupportFragmentManager());
    }

    @Override // Delegate implementation.
    public void onReceiveFrameYUV420P(int width, int height, ByteBuffer YPixels, ByteBuffer UPixels, ByteBuffer VPixels) {
        // On the first frame received
        if (!receivedFirstFrame) {
            // Only the view changes are posted to the UI thread. The task cancel and the flag
            // update below run on the callback thread.
            runOnUiThread(() -> {
                loadingSpinner.setVisibility(View.GONE);
                waitingForVideoTextView.clearAnimation();
                waitingForVideoTextView.setVisibility(View.GONE);
            });
            if (displayWaitingForVideoTask != null) {
                delayedTaskThread.cancelTask(displayWaitingForVideoTask);
                displayWaitingForVideoTask = null;
            }
        }
        // Set after the first-frame block, so that block's work happens once.
        receivedFirstFrame = true;

        // Copy the planes so the renderer keeps its own data independent of the incoming buffers.
        gLView.renderer.setFrameBufferYUV420P(clone(YPixels), clone(UPixels), clone(VPixels), width, height);
        // The view renders only when dirty, so each new frame has to request a render.
        gLView.requestRender();

        // Runs after the frame has been handed to the renderer. An info panel change never delays
        // the frame.
        refreshFrameInfoIfNeeded(width, height);
    }

    private void refreshFrameInfoIfNeeded(int width, int height) {
        // Only refresh the info panel when the frame dimensions have changed.
        if (previousFrameWidth != width || previousFrameHeight != height) {

            // If the panel is missing, the previous sizes are not updated, so the next frame tries
            // again.
            InfoPanelFragment infoPanel = getInfoPanel();
            if (infoPanel == null) {
                Timber.e("onReceiveFrameYUV420P: Couldn't find InfoPanelFragment");
                return;
            }

            // The previous sizes are only updated once this post runs. Frames arriving before then
            // with the same new size may post the same update again.
            runOnUiThread(() -> {
                // Relay the new camera dimensions to the info panel.
                this. previousFrameWidth = width;
                this.previousFrameHeight = height;
                latestInfo.setFrameWidth(width);
                latestInfo.setFrameHeight(height);
                infoPanel.updateInfo(latestInfo);
            });
        }
    }

    @Override // Delegate implementation.
    public void onPing() {
        // Pings before the first frame are ignored, so no framerate is shown while waiting for
        // video.
        if (!receivedFirstFrame) return;

        InfoPanelFragment infoPanel = getInfoPanel();
        if (infoPanel == null) {
            Timber.e("onPing: Couldn't find InfoPanelFragment");
            return;
        }

        runOnUiThread(() -> {
            // Each ping advances the counter by one frame.
            latestInfo.setFramerate(fpsCounter.framerateForNewFrame());
            infoPanel.updateInfo(latestInfo);
        });
    }

    @Override // Delegate implementation.
    public void onLocationUpdate(float latitude, float longitude, float altitude, float speed, float yaw, float vertical) {

        InfoPanelFragment infoPanel = getInfoPanel();
        if (infoPanel == null) {
            Timber.e("onLocationUpdate: Couldn't find InfoPanelFragment");
            return;
        }

        runOnUiThread(() -> {
            latestInfo.setLatitude(latitude);
            latestInfo.setLongitude(longitude);
            latestInfo.setSpeed(speed);
            latestInfo.setHeading(yaw);
            // TODO: add altitude and vertical speed parameters.
            infoPanel.updateInfo(latestInfo);
        });
    }

    @Override // Delegate implementation.
    public void onMeteoUpdate(float temperature, float pressure, float humidity) {
        InfoPanelFragment infoPanel = getInfoPanel();
        if (infoPanel == null) {
            Timber.e("onMeteoUpdate: Couldn't find InfoPanelFragment");
            return;
        }

        runOnUiThread(() -> {
            latestInfo.setHumidity(humidity);
            latestInfo.setPressure(pressure);
            latestInfo.setTemperature(temperature);
            // Marks that weather values are present, as they arrive separately from location data.
            latestInfo.setHasMeteoInfo(true);
            infoPanel.updateInfo(latestInfo);
        });
    }

    @Override
    public void onServerStateUpdate(AsmiraJNInterface.VideoServerState state) {

        lastServerState = state; // Save as field since the toolbar may not have been initialized yet.

        // The switch runs on the UI thread because it touches the menu item, snackbars and text
        // view.
        runOnUiThread(() -> {
            switch (state) {
                case Undef:
                    if (serverConnectionMenuItem != null) {
                        serverConnectionMenuItem
                                .setIcon(getResources().getDrawable(R.drawable.icon_connecting, null));
                    }
                    break;
                case Disconnected: {
                    if (serverConnectionMenuItem != null) {
                        serverConnectionMenuItem
                                .setIcon(getResources().getDrawable(R.drawable.icon_disconnected, null));
                    }
                    // A failed first connection has no authenticated session, so no
                    // lost-connection message is shown for it.
                    if (isAuthenticated) {
                        showErrorMessage(getString(R.string.lost_server_connection)
                                , Snackbar.LENGTH_LONG);
                    }
                    isAuthenticated = false;
                    break;
                }
                case Connected:
                    if (serverConnectionMenuItem != null) {
                        serverConnectionMenuItem
                                .setIcon(getResources().getDrawable(R.drawable.icon_connected, null));
                    }
                    break;
                case Authenticated: {
                    // The success message pops up briefly rather than being persistent as login errors are.
                    String userFacingMsg = userFacingConnectedMessage(currentShortcut);
                    isAuthenticated = true;
                    showSuccessMessage(userFacingMsg);

                    // The server has responded, so the connection timeout is no longer needed.
                    delayedTaskThread.cancelTask(serverResponseTimeoutTask);
                    // The timeout field is nulled so that a later connect does not try to cancel a
                    // task that has already been cancelled.
                    serverResponseTimeoutTask = null;

                    //  Start the timer to check if waiting for a video frame times out
                    displayWaitingForVideoTask = new TaskTimerThread.Task(kWaitingForVideoWarningTimeoutMillis, () -> {
                        // A first frame can come before this state is handled here.
                        if (receivedFirstFrame) return;
                        // Shown only when no frame arrived within the warning delay after
                        // authentication. The fade animation is cleared by the first frame.
                        waitingForVideoTextView.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_fade);
                        waitingForVideoTextView.startAnimation(animation);
                    });
                    delayedTaskThread.addTask(displayWaitingForVideoTask);
                    break;
                }
                case AuthenticateError: {
                    // The error message includes the host and port of the shortcut that was
                    // rejected.
                    String errMsg = String.format(getString(R.string.incorrect_credentials_for_server_fmt),
                            currentShortcut.serverHost, currentShortcut.port);
                    isAuthenticated = false;
                    // The server has responded, so the connection timeout is no longer needed.
                    delayedTaskThread.cancelTask(serverResponseTimeoutTask);
                    serverResponseTimeoutTask = null;
                    // Uses the persistent form with an OK button, so the credential error stays
                    // until the user dismisses it.
                    showErrorMessage(errMsg);
                    break;
                }
            }
        });
    }

    /**
     * A null or empty nickname selects the host-and-port format. A nickname "cam" selects the
     * format that names it, followed by host and port.
     */
    private String userFacingConnectedMessage(ServerShortcut shortcut) {
        String connectedMsg;
        if (shortcut.nickname == null || shortcut.nickname.isEmpty()) {
            connectedMsg = String.format(getString(R.string.connected_to_server_no_nickname_fmt)
                    , shortcut.serverHost, shortcut.port);
        } else {
            connectedMsg = String.format(getString(R.string.connected_to_server_fmt)
                    , shortcut.nickname, shortcut.serverHost, shortcut.port);
        }
        return connectedMsg;
    }

    /**
     * A non-static inner class, so the renderer is built with the activity's application context.
     */
    class GLES20SurfaceView extends GLSurfaceView {

        GLCanvasRenderer renderer;

        public GLES20SurfaceView(Context context) {
            super(context);

            // Create an OpenGL ES 2.0 context
            setEGLContextClientVersion(2);

            // Set the Renderer for drawing on the GLSurfaceView
            renderer = new GLCanvasRenderer(GLViewerActivity.this.getApplicationContext());
            // setRenderer must come after setEGLContextClientVersion and before setRenderMode,
            // because GLSurfaceView rejects these calls in any other order.
            setRenderer(renderer);

            // Render the view only when there is a change in the frame buffer.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        @Override
        public void onPause() {
            super.onPause();
            // The renderer is paused after the GL thread, so it gets its own pause hook.
            renderer.onPause();
        }
    }

    /**
     * Copies into a new heap buffer of the same capacity, reading from position 0 up to the
     * original's limit. With capacity 100 and limit 80, the copy has capacity 100, position 0 and
     * limit 80. The original is left rewound to position 0 rather than at its earlier position.
     */
    public static ByteBuffer clone(ByteBuffer original) {
        ByteBuffer clone = ByteBuffer.allocate(original.capacity());
        original.rewind();//copy from the beginning
        clone.put(original);
        original.rewind();
        clone.flip();
        return clone;
    }
}
