package galdeto.asmira.viewer.database;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A saved server. The password is no column: it is kept in SafeStorage under passwordKey(uid)
 * and only travels with the shortcut in the viewer's intent.
 */
@Entity
public class ServerShortcut implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public int uid;
    public String nickname;
    public String serverHost;
    public int port;
    public String username;
    @Ignore
    public String password;

    public static String passwordKey(int uid) {
        return "ServerShortcutPassword_" + uid;
    }
}
