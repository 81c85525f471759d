/*
 * Robolectric tests of FrameworkOpenHelper through the Database and Statement interfaces. A
 * Recorder callback logs each life-cycle call, so the tests can check the order of calls on
 * creation, upgrade and a corrupt file, and that a downgrade is refused. The table that onCreate
 * makes lets a statement bind all five value types and read them back.
 */
package app.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import app.sqlite.db.Database;
import app.sqlite.db.OpenHelper;
import app.sqlite.db.Statement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkOpenHelperTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** Records each callback; onCreate makes the table. */
  static class Recorder extends OpenHelper.Callback {
    final List<String> calls = new ArrayList<>();

    Recorder(int version) {
      super(version);
    }

    @Override public void onConfigure(Database db) {
      calls.add("configure");
    }

    @Override public void onCreate(Database db) {
      calls.add("create");
      // The columns have no declared types, so each value keeps the type it was bound with, and
      // the statement test reads that type back.
      db.execSQL("CREATE TABLE t (n, d, l, s, b)");
    }

    @Override public void onUpgrade(Database db, int oldVersion, int newVersion) {
      calls.add("upgrade " + oldVersion + "-" + newVersion);
    }

    @Override public void onOpen(Database db) {
      calls.add("open");
    }

    @Override public void onCorruption(Database db) {
      calls.add("corruption");
      // Calling the default as well deletes the corrupt file, so the open can go on as if the
      // database were new.
      super.onCorruption(db);
    }
  }

  @Test
  public void opensNewDatabaseThenMigrates() {
    Recorder v1 = new Recorder(1);
    FrameworkOpenHelper helper = new FrameworkOpenHelper(context, "m.db", v1);
    Database db = helper.getDatabase();
    assertSame(db, helper.getDatabase());
    assertEquals(List.of("configure", "create", "open"), v1.calls);

    Recorder v2 = new Recorder(2);
    new FrameworkOpenHelper(context, "m.db", v2).getDatabase();
    // Reopening m.db at version 2 calls onUpgrade with 1 and 2; the expected order has onConfigure
    // recorded both before and after the upgrade.
    assertEquals(List.of("configure", "upgrade 1-2", "configure", "open"), v2.calls);

    try {
      // Version 1 against a file now at version 2 reaches the default onDowngrade, which throws
      // SQLiteException.
      new FrameworkOpenHelper(context, "m.db", new Recorder(1)).getDatabase();
      fail("a downgrade is refused by default");
    } catch (SQLiteException expected) {
    }
  }

  @Test
  public void statementsBindAndExecute() {
    Database db = new FrameworkOpenHelper(context, "s.db", new Recorder(1)).getDatabase();
    Statement insert = db.compileStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?)");
    insert.bindNull(1);
    insert.bindDouble(2, 2.5);
    insert.bindLong(3, 1L << 40);
    insert.bindString(4, "text");
    insert.bindBlob(5, new byte[]{1, 2, 3});
    // The table starts empty, so the first row id is 1; running the same bound statement again
    // inserts an identical row with id 2.
    assertEquals(1, insert.executeInsert());
    assertEquals(2, insert.executeInsert());
    insert.close();

    Cursor c = db.query("SELECT n, d, l, s, b FROM t WHERE rowid = ?", "1");
    assertTrue(c.moveToFirst());
    assertTrue(c.isNull(0));
    assertEquals(2.5, c.getDouble(1), 0);
    assertEquals(1L << 40, c.getLong(2));
    assertEquals("text", c.getString(3));
    assertArrayEquals(new byte[]{1, 2, 3}, c.getBlob(4));
    c.close();

    Statement update = db.compileStatement("UPDATE t SET s = ?");
    update.bindString(1, "new");
    // The update has no WHERE clause, so it changes both rows inserted above.
    assertEquals(2, update.executeUpdateDelete());
  }

  @Test
  public void corruptFileReachesOnCorruption() throws Exception {
    File file = context.getDatabasePath("c.db");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write("this is not a database".getBytes());
    }
    Recorder callback = new Recorder(1);
    Database db = new FrameworkOpenHelper(context, "c.db", callback).getDatabase();
    // onCorruption comes first; once the file is deleted, the open runs as for a new database:
    // configure, create, open.
    assertEquals(List.of("corruption", "configure", "create", "open"), callback.calls);
    Cursor c = db.query("SELECT count(*) FROM t");
    assertTrue(c.moveToFirst());
    assertEquals(0, c.getInt(0));
    c.close();
  }
}
