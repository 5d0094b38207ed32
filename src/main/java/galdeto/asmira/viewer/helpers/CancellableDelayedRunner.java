/*
 * Posts a task after a fixed delay on the constructing thread's looper, or on the main looper when
 * that thread has none, and lets the pending post be removed with cancel.
 */
package galdeto.asmira.viewer.helpers;

import android.os.Handler;
import android.os.Looper;

public class CancellableDelayedRunner {
	private Handler handler;
	private Runnable task;
	private boolean isCancelled = false;
	private boolean isRunning = false;
	private long delay;

	public CancellableDelayedRunner(long delay, Runnable task) {
		Looper looper = Looper.myLooper();
		if (looper == null) {
			looper = Looper.getMainLooper();
		}
		handler = new Handler(looper);
		this.delay = delay;
		this.task = task;
	}

	public void execute() {
		// Only cancel clears isRunning, so calling execute again after the task has already run
		// posts nothing.
		if (!isRunning) {
			isCancelled = false;
			handler.postDelayed(task, delay);
			isRunning = true;
		}
	}

	public void cancel() {
		if (!isCancelled) {
			isCancelled = true;
			handler.removeCallbacks(task);
			isRunning = false;
		}
	}

	public boolean isCancelled() {
		return isCancelled;
	}
}
