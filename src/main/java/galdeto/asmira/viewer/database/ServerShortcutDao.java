/*
 * Declares three Room operations on saved shortcuts: read every row, insert one and delete one.
 * Room generates their implementation.
 */
package galdeto.asmira.viewer.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ServerShortcutDao {
    /**
     * There is no ORDER BY clause, so SQLite decides the row order.
     */
    @Query("SELECT * FROM ServerShortcut")
    List<ServerShortcut> getAll();

    /**
     * Returns the generated uid of the new row.
     */
    @Insert
    long insert(ServerShortcut shortcut);

    /**
     * Room finds the row to delete by its uid primary key.
     */
    @Delete
    void delete(ServerShortcut shortcut);
}
