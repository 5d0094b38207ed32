/*
 * Runs once per process before any activity, initialising the app database and the SafeStorage
 * instance. It plants a Timber tree whose log method does nothing, so every Timber call in the app
 * produces no output.
 */
package galdeto.asmira.viewer;

import android.app.Application;

import galdeto.asmira.viewer.crypto.SafeStorage;
import galdeto.asmira.viewer.database.AppDatabase;

import timber.log.Timber;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Init library defaults
        AppDatabase.init(getApplicationContext());
        SafeStorage.getInstance(getApplicationContext());

        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                // Discard all log output.
            }
        });
    }
}
