package galdeto.asmira.viewer.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import galdeto.asmira.viewer.R;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import timber.log.Timber;

public class SnackbarFragment extends Fragment {

  /**
   * Every snackbar is added under this one tag.
   */
  public static final String kCustomSnackbarFragmentTag = "kCustomSnackbarFragmentTag";

  @BindView(R.id.snackbarFrag_layout) LinearLayout mLayout;
  @BindView(R.id.snackbarFrag_text) TextView mTextView;
  @BindView(R.id.snackbarFrag_button) Button mButton;

  private Handler mainHandler;

  private String messageText;
  private int timeLength;
  private int backgroundColour;
  private String actionButtonText;
  private int actionButtonTextColour;
  private Runnable actionButtonRunnable;
  /**
   * Makes sure the dismiss timer is posted once per attachment, even though onResume can run many
   * times.
   */
  private boolean didSetTimer = false;

  public SnackbarFragment() {
    // Public so that the fragment manager can restore the fragment; make() sets up a new one
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_snackbar, container, false);
    ButterKnife.bind(this, v);

    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mTextView.setText(messageText);
    // 0 means no colour was given, so the layout keeps its own background tint.
    if (backgroundColour != 0) {
      mLayout.setBackgroundTintList(ColorStateList.valueOf(backgroundColour));
    }

    if (actionButtonRunnable == null) {
      mButton.setVisibility(View.GONE);
    } else {
      mButton.setVisibility(View.VISIBLE);
      // Without text the button keeps its layout text and colour; the colour is applied only
      // together with text.
      if (actionButtonText != null) {
        mButton.setText(actionButtonText);
        mButton.setTextColor(actionButtonTextColour);
      }
      mButton.setOnClickListener(v -> actionButtonRunnable.run());
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (!didSetTimer) {
      // Duration by timeLength: LENGTH_LONG gives 6 s, LENGTH_INDEFINITE gives 24 h
      // (1000*60*60*24 = 86,400,000 ms), and anything else, such as LENGTH_SHORT, gives 3 s.
      long autoDismissTimeMillis = 3000;
      if (timeLength == Snackbar.LENGTH_LONG) {
        autoDismissTimeMillis = 6000;
      } else if (timeLength == Snackbar.LENGTH_INDEFINITE) {
        autoDismissTimeMillis = 1000 * 60 * 60 * 24;
      }
      Timber.d("Posting dismiss after %d millis (timeLength = %d)",
              autoDismissTimeMillis, timeLength
      );
      mainHandler.postDelayed(this::dismiss, autoDismissTimeMillis);

      didSetTimer = true;
    }
  }

  @Override
  public void onDetach() {
    // Removing all callbacks cancels a pending auto-dismiss and a pending delayed removal. A
    // retained snackbar posts its timer again when it resumes in the recreated activity.
    super.onDetach();

    // If we have any messages pending - but we're being removed - make sure they get culled
    mainHandler.removeCallbacksAndMessages(null);
    didSetTimer = false;
  }

  /**
   * Makes a snackbar with the given message text and visible for the given time length
   * @param messageText text to show on the snackbar
   * @param timeLength either Snackbar.LENGTH_SHORT or Snackbar.LENGTH_LONG
   * @return A SnackbarFragment that can be added to any fragment manager
   */
  public static SnackbarFragment make(String messageText, int timeLength) {
    return make(messageText, timeLength, 0, null, 0, null);
  }

  /**
   * Makes a snackbar with the given message text and visible for the given time length
   * @param messageText text to show on the snackbar
   * @param timeLength either Snackbar.LENGTH_SHORT or Snackbar.LENGTH_LONG
   * @param colour background colour for the snackbar when it is displayed
   * @return A SnackbarFragment that can be added to any fragment manager
   */
  public static SnackbarFragment make(String messageText, int timeLength, int colour) {
    return make(messageText, timeLength, colour, null, 0, null);
  }

  /**
   * Makes a snackbar with the given message text and visible for the given time length
   * @param messageText text to show on the snackbar
   * @param timeLength either Snackbar.LENGTH_SHORT or Snackbar.LENGTH_LONG
   * @param backgroundColour background colour for the snackbar when it is displayed
   * @param actionButtonText text for the action button
   * @param actionButtonTextColour text colour for the action button
   * @param actionButtonRunnable run when the action button is clicked; no button is shown if null
   * @return A SnackbarFragment that can be added to any fragment manager
   */
  public static SnackbarFragment make(String messageText, int timeLength, int backgroundColour,
                                      String actionButtonText, int actionButtonTextColour,
                                      Runnable actionButtonRunnable) {
    SnackbarFragment frag = new SnackbarFragment();
    // Retaining the instance keeps the message and action across activity recreation.
    frag.setRetainInstance(true);

    frag.messageText = messageText;
    frag.timeLength = timeLength;
    frag.backgroundColour = backgroundColour;
    frag.actionButtonText = actionButtonText;
    frag.actionButtonTextColour = actionButtonTextColour;
    frag.actionButtonRunnable = actionButtonRunnable;

    return frag;
  }

  /** Sets up the snackbar's action button after the fragment has been constructed. */
  public void setActionButton(String actionButtonText, int actionButtonTextColour, Runnable actionButtonRunnable) {
    // Takes effect only if called before the view is created, because the button is set up once in
    // onViewCreated.
    this.actionButtonText = actionButtonText;
    this.actionButtonTextColour = actionButtonTextColour;
    this.actionButtonRunnable = actionButtonRunnable;
  }

  /** Show the snackbar, adding it to the given fragmentManager at the R.id given by fragContainerId */
  public void show(int fragContainerId, FragmentManager fragmentManager) {
    // Allowing state loss lets the snackbar be shown after the host has saved its state; such a
    // commit can be lost on recreation.
    fragmentManager.beginTransaction()
            .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
            .add(fragContainerId, this, kCustomSnackbarFragmentTag)
            .commitAllowingStateLoss();
  }

  /**
   * Hides the snackbar layout and then removes it from the fragment manager.
   */
  public void dismiss() {
    // When the fragment is not attached this only logs.
    if (getFragmentManager() != null) {
      getFragmentManager().beginTransaction()
              .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
              .hide(this)
              .commitAllowingStateLoss();

      // Removal waits for the hide animation: the panel animation duration, or 300 ms when no
      // activity is attached.
      long removeDelay = getActivity() == null
              ? 300
              : getActivity().getResources().getInteger(R.integer.panel_animation_duration);
      // Runs on the main handler; detaching before it fires cancels it through onDetach.
      mainHandler.postDelayed(() -> getFragmentManager()
                      .beginTransaction()
                      .remove(SnackbarFragment.this) // removes the snackbar from the fragment manager
                      .commitAllowingStateLoss(),
              removeDelay); // delay the removal so the animation can complete
    } else {
      Timber.e("Couldn't dismiss SnackbarFragment.this - fragment manager returned null!");
    }
  }

}
