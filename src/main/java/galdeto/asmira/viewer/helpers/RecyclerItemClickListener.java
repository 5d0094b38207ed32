/*
 * Intercepts touches on a RecyclerView and feeds those over a row to a GestureDetector. When the
 * detector reports a completed single tap, it calls the listener with that row and its adapter
 * position.
 */
package galdeto.asmira.viewer.helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a row with the row's view and adapter position.
 */
public class RecyclerItemClickListener extends RecyclerView.SimpleOnItemTouchListener {
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	private final OnItemClickListener listener;
	private final GestureDetector gestureDetector;

	public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
		this.listener = listener;
		// Only onSingleTapUp returns true, so onTouchEvent is true for the up event of a tap and
		// false for scrolls, flings and long presses, which pass on to the list.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
		View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
		if (row != null && gestureDetector.onTouchEvent(e)) {
			// getChildAdapterPosition can be RecyclerView.NO_POSITION (-1) for a row that is being
			// removed.
			listener.onItemClick(row, recyclerView.getChildAdapterPosition(row));
			// Returning true claims the gesture for this listener, so the row's own children do
			// not also handle the tap.
			return true;
		}
		return false;
	}
}
