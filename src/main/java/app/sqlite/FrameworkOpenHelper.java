/*
 * Adapts Android's SQLiteOpenHelper to the app's OpenHelper and Database interfaces, forwarding
 * each lifecycle hook to a Callback with the SQLiteDatabase wrapped in a DbConnection. The wrapper
 * is cached in a one-element array shared by the helper and its corruption handler, so hooks on
 * the same SQLiteDatabase reuse one DbConnection. getDatabase opens the writable database and,
 * after an upgrade or downgrade, closes and reopens it so the callback's onOpen runs on a fresh
 * open.
 */
package app.sqlite;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.sqlite.db.Database;
import app.sqlite.db.OpenHelper;

public class FrameworkOpenHelper implements OpenHelper {
  private final FrameworkHelper helper;

  public FrameworkOpenHelper(Context context, String name, Callback callback) {
    this.helper = createHelper(context, name, callback);
  }

  private FrameworkHelper createHelper(Context context, String name, final Callback callback) {
    // A one-slot array rather than a field, because the error handler is built inside the
    // super(...) call, where instance fields cannot be referenced; the helper and the handler both
    // hold this same array.
    final DbConnection[] dbContainer = new DbConnection[1];
    return new FrameworkHelper(context, name, dbContainer, callback);
  }
  
  @Override public Database getDatabase() {
    return helper.openDatabase();
  }

  @Override public void setWriteAheadLoggingEnabled(boolean enabled) {
      helper.setWriteAheadLoggingEnabled(enabled);
  }

  static class FrameworkHelper extends SQLiteOpenHelper {
    final DbConnection[] connections;
    final Callback callback;
    private boolean migrated;


    FrameworkHelper(Context context, String name, final DbConnection[] connection,
                    final Callback callback) {
      super(context, name, null, callback.version, new DatabaseErrorHandler() {
        @Override public void onCorruption(SQLiteDatabase dbObj) {
          callback.onCorruption(getOrCreateConnection(connection, dbObj));
        }
      });
      this.callback = callback;
      this.connections = connection;
    }


    static DbConnection getOrCreateConnection(DbConnection[] connections,
                                                       SQLiteDatabase sqLiteDatabase) {
      DbConnection connection = connections[0];
      // The cached wrapper is replaced when the slot is empty or wraps() reports a different
      // SQLiteDatabase, for example after close() clears the slot and the database is reopened.
      if (connection == null || !connection.wraps(sqLiteDatabase)) {
        connections[0] = new DbConnection(sqLiteDatabase);
      }
      return connections[0];
    }

    synchronized Database openDatabase() {
      this.migrated = false; // reset
      SQLiteDatabase sqLiteDatabase = super.getWritableDatabase();
      // getWritableDatabase runs onUpgrade or onDowngrade before onOpen, which sets the flag and
      // suppresses onOpen. So the helper closes and opens again. On the second pass the stored
      // version already matches, the flag stays false and onOpen reaches the callback.
      if (migrated) {
        close();
        return openDatabase();
      } else {
        return getConnection(sqLiteDatabase);
      }
    }

    DbConnection getConnection(SQLiteDatabase sqliteDatabase) {
      return getOrCreateConnection(connections, sqliteDatabase);
    }

    @Override public synchronized void close() {
      super.close();
      // Clearing the slot makes the next open build a new DbConnection instead of returning one
      // around the closed database.
      connections[0] = null;
    }

    @Override public void onConfigure(SQLiteDatabase sqLiteDatabase) {
      callback.onConfigure(getConnection(sqLiteDatabase));
    }

    @Override public void onCreate(SQLiteDatabase sqLiteDatabase) {
      callback.onCreate(getConnection(sqLiteDatabase));
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
      migrated = true;
      callback.onDowngrade(getConnection(sqLiteDatabase), oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
      // Skipped during a migrating open, since openDatabase immediately reopens and onOpen is
      // delivered then.
      if (!migrated) {
        callback.onOpen(getConnection(sqLiteDatabase));
      }
    }

    @Override public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
      migrated = true;
      callback.onUpgrade(getConnection(sqLiteDatabase), oldVersion, newVersion);
    }
  }
}
