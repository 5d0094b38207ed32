package galdeto.asmira.viewer.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One executor for database work off the UI thread, one that posts to the UI thread.
 */
public class AppExecutors {
	private static AppExecutors instance;

	private final Executor diskIO = Executors.newSingleThreadExecutor();
	private final Executor mainThread = new Executor() {
		private final Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(Runnable command) {
			handler.post(command);
		}
	};

	public static synchronized AppExecutors getInstance() {
		if (instance == null) {
			instance = new AppExecutors();
		}
		return instance;
	}

	public Executor diskIO() {
		return diskIO;
	}

	public Executor mainThread() {
		return mainThread;
	}
}
