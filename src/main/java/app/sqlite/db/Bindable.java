package app.sqlite.db;

/**
 * A compiled program whose arguments are bound by index, starting at 1 as in SQLite.
 */
public interface Bindable {
  void bindNull(int index);

  void bindDouble(int index, double value);

  void bindLong(int index, long value);

  void bindString(int index, String value);

  void bindBlob(int index, byte[] value);

  void close();
}
