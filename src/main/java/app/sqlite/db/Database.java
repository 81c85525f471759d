package app.sqlite.db;

import android.database.Cursor;

/**
 * An open database: compiles statements, runs SQL and queries with bound arguments.
 */
public interface Database {
  Statement compileStatement(String sql);

  void execSQL(String sql);

  Cursor query(String sql, String... args);

  /**
   * The file the database lives in.
   */
  String getPath();
}
