package galdeto.asmira.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import galdeto.asmira.viewer.crypto.SafeStorage;
import galdeto.asmira.viewer.helpers.AppExecutors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the tests share: draining the app's threads, and a SafeStorage on this test's preferences. */
final class TestSupport {

    /** Waits for the disk executor's queued work, then runs what it posted to the UI thread. */
    static void drainDiskIO() throws InterruptedException {
        awaitDiskIO();
        runUi(100);
    }

    /** Waits for the disk executor's queued work, leaving what it posted to the UI thread queued. */
    static void awaitDiskIO() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AppExecutors.getInstance().diskIO().execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("disk executor stuck");
    }

    /**
     * Runs the UI thread for the given time, a frame at a time: a paused choreographer gives one
     * frame per move of the clock, and a bare idle() stops at the sync barrier of a waiting frame.
     */
    static void runUi(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Frames run only as a test moves the clock on (the home screen's add button pulses
     * forever, which would keep an idling looper busy). SafeStorage is a process singleton;
     * Robolectric gives each test a new application, so the one that MyApplication set up in an
     * earlier test is dropped and set up anew here.
     */
    static SafeStorage setUp() throws ReflectiveOperationException {
        ShadowChoreographer.setPaused(true);
        Field instance = SafeStorage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return SafeStorage.getInstance(RuntimeEnvironment.getApplication());
    }
}
