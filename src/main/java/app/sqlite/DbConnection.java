/*
 * Adapts one SQLiteDatabase to the Database interface: each method forwards to the wrapped
 * database, and compiled statements come back wrapped in FrameworkStatement.
 */
package app.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.sqlite.db.Database;
import app.sqlite.db.Statement;

/**
 * {@link Database} over one SQLiteDatabase.
 */
public class DbConnection implements Database {
  private final SQLiteDatabase db;

  public DbConnection(SQLiteDatabase db) {
    this.db = db;
  }

  /**
   * Whether this connection is the wrapper of the given SQLiteDatabase.
   */
  public boolean wraps(SQLiteDatabase sqLiteDatabase) {
    // Compares by identity, so only the very instance given to the constructor matches, not
    // another SQLiteDatabase open on the same file.
    return db == sqLiteDatabase;
  }

  @Override public Statement compileStatement(String sql) {
    return new FrameworkStatement(db.compileStatement(sql));
  }

  @Override public void execSQL(String sql) {
    db.execSQL(sql);
  }

  @Override public Cursor query(String sql, String... args) {
    return db.rawQuery(sql, args);
  }

  @Override public String getPath() {
    return db.getPath();
  }
}
