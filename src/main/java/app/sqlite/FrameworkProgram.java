/*
 * Adapts an Android SQLiteProgram to the Bindable interface by passing each bind call and close
 * straight through. Indexes keep SQLiteProgram's 1-based parameter numbering.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import app.sqlite.db.Bindable;

class FrameworkProgram implements Bindable {
  private final SQLiteProgram program;

  FrameworkProgram(SQLiteProgram program) {
    this.program = program;
  }

  @Override public void bindNull(int index) {
    program.bindNull(index);
  }

  @Override public void bindDouble(int index, double value) {
    program.bindDouble(index, value);
  }

  @Override public void bindLong(int index, long value) {
    program.bindLong(index, value);
  }

  @Override public void bindString(int index, String value) {
    program.bindString(index, value);
  }

  @Override public void bindBlob(int index, byte[] value) {
    program.bindBlob(index, value);
  }

  @Override public void close() {
    program.close();
  }
}
