package app.sqlite.db;

/**
 * A compiled statement that writes: executeInsert gives the new row id, executeUpdateDelete the
 * number of rows changed.
 */
public interface Statement extends Bindable {
  int executeUpdateDelete();

  long executeInsert();
}
