/*
 * Adds execution to the binding adapter: one SQLiteStatement goes to the parent for binding and is
 * kept here to run inserts and update/delete statements.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import app.sqlite.db.Statement;

/**
 * Framework implementation of {@link Statement}.
 */
class FrameworkStatement extends FrameworkProgram implements Statement {

  private final SQLiteStatement statement;

  FrameworkStatement(SQLiteStatement statement) {
    super(statement);
    this.statement = statement;
  }

  @Override public int executeUpdateDelete() {
    return statement.executeUpdateDelete();
  }

  @Override public long executeInsert() {
    return statement.executeInsert();
  }
}
