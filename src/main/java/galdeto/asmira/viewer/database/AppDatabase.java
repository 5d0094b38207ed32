/*
 * Keeps a single Room database over the ServerShortcut table in a static field. init builds it
 * from a context, getInstance hands it out, and serverShortcutDao is how callers reach the table.
 */
package galdeto.asmira.viewer.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database, set up once by MyApplication.
 */
@Database(entities = {ServerShortcut.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    // Each call builds a new database object and replaces the stored one without checking for an
    // earlier instance.
    public static void init(Context context) {
        instance = Room.databaseBuilder(context, AppDatabase.class, "asmira-viewer.db").build();
    }

    // Returns null until init has run.
    public static AppDatabase getInstance() {
        return instance;
    }

    public abstract ServerShortcutDao serverShortcutDao();
}
