package galdeto.asmira.viewer.tasks;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread that wakes once a period and counts the time since its last wake towards each task's
 * delay, except while paused. A task whose delay is up runs once, on the UI thread.
 */
public class TaskTimerThread extends Thread {

    public static class Task {
        private final long delayMillis;
        private final Runnable runnable;
        private long elapsedMillis;
        private volatile boolean cancelled;

        public Task(long delayMillis, Runnable runnable) {
            this.delayMillis = delayMillis;
            this.runnable = runnable;
        }
    }

    private final long periodMillis;
    private final List<Task> tasks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean paused;
    private volatile boolean cancelled;

    public TaskTimerThread(long periodMillis) {
        this.periodMillis = periodMillis;
        setDaemon(true);
    }

    @Override
    public void run() {
        long lastWake = SystemClock.uptimeMillis();
        while (!cancelled) {
            try {
                sleep(periodMillis);
            } catch (InterruptedException e) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (!paused) {
                advance(now - lastWake);
            }
            lastWake = now;
        }
    }

    private synchronized void advance(long millis) {
        for (Task task : new ArrayList<>(tasks)) {
            task.elapsedMillis += millis;
            if (task.elapsedMillis >= task.delayMillis) {
                tasks.remove(task);
                // A task cancelled after this post but before it runs is still skipped.
                mainHandler.post(() -> {
                    if (!task.cancelled) task.runnable.run();
                });
            }
        }
    }

    public synchronized void addTask(Task task) {
        tasks.add(task);
    }

    public synchronized void cancelTask(Task task) {
        if (task != null) {
            task.cancelled = true;
            tasks.remove(task);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Ends the thread; tasks still waiting never run. */
    public void cancel() {
        cancelled = true;
        interrupt();
    }
}
