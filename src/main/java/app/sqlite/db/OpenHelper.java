package app.sqlite.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Opens a versioned database and hands its life-cycle to a {@link Callback}.
 */
public interface OpenHelper {
  Database getDatabase();

  void setWriteAheadLoggingEnabled(boolean enabled);

  /**
   * The caller's side of opening: onCreate and onUpgrade are the caller's; the others behave as
   * SQLiteOpenHelper's own unless overridden.
   */
  abstract class Callback {
    public final int version;

    public Callback(int version) {
      this.version = version;
    }

    public void onConfigure(Database db) {
    }

    public abstract void onCreate(Database db);

    public abstract void onUpgrade(Database db, int oldVersion, int newVersion);

    public void onDowngrade(Database db, int oldVersion, int newVersion) {
      throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(Database db) {
    }

    /**
     * Deletes the database file, so that the next open starts anew.
     */
    public void onCorruption(Database db) {
      String path = db.getPath();
      if (path != null && !":memory:".equalsIgnoreCase(path)) {
        SQLiteDatabase.deleteDatabase(new File(path));
      }
    }
  }
}
