/*
 * Binds GLViewerActivity's annotated view fields by looking up each id under a root view and
 * checking its type, and wires the resize button's click to pressCanvasResizeButton. unbind
 * reverses this by nulling every bound field and removing the click listener, and may be called
 * only once.
 */
package galdeto.asmira.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class GLViewerActivity_ViewBinding implements Unbinder {
  private GLViewerActivity target;

  private View canvasResizeButtonView;

  public GLViewerActivity_ViewBinding(GLViewerActivity target) {
    // With no root given, lookups start at the window's decor view, so the content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  public GLViewerActivity_ViewBinding(final GLViewerActivity target, View source) {
    this.target = target;

    View view;
    target.infoFragmentFrame = Utils.findRequiredViewAsType(source, R.id.glViewer_infoPanelFragFrame, "field 'infoFragmentFrame'", ViewGroup.class);
    target.glFrame = Utils.findRequiredViewAsType(source, R.id.glViewer_glFrame, "field 'glFrame'", ViewGroup.class);
    target.loadingSpinner = Utils.findRequiredViewAsType(source, R.id.glViewer_progressBar, "field 'loadingSpinner'", ProgressBar.class);
    // The button is found and cast in two steps, because the untyped view is also kept for
    // attaching and later removing the listener.
    view = Utils.findRequiredView(source, R.id.glViewer_canvasResizeButton, "field 'canvasResizeButton' and method 'pressCanvasResizeButton'");
    target.canvasResizeButton = Utils.castView(view, R.id.glViewer_canvasResizeButton, "field 'canvasResizeButton'", ImageButton.class);
    canvasResizeButtonView = view;
    // DebouncingOnClickListener drops further clicks that arrive in quick succession after one is
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pressCanvasResizeButton();
      }
    });
    target.waitingForVideoTextView = Utils.findRequiredViewAsType(source, R.id.glViewer_waitingForFrameText, "field 'waitingForVideoTextView'", TextView.class);
    target.mainContentFrame = Utils.findRequiredViewAsType(source, R.id.glViewer_contentView, "field 'mainContentFrame'", FrameLayout.class);
    target.toolbarLayout = Utils.findRequiredViewAsType(source, R.id.glViewer_toolbarLayout, "field 'toolbarLayout'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    GLViewerActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.infoFragmentFrame = null;
    target.glFrame = null;
    target.loadingSpinner = null;
    target.canvasResizeButton = null;
    target.waitingForVideoTextView = null;
    target.mainContentFrame = null;
    target.toolbarLayout = null;

    // Removing the listener drops its reference to the activity held by the button.
    canvasResizeButtonView.setOnClickListener(null);
    canvasResizeButtonView = null;
  }
}
