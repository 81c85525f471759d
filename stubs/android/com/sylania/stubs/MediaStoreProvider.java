// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks: the
// audio media and audio playlists tables in an in-memory SQLite database. Selections, projections
// (such as sum(duration)) and sort orders (such as "title ASC LIMIT 1") go to SQLite as the app
// writes them; a Uri ending in a row id narrows them to that row. Other Uris have no table.
package com.sylania.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"audio", "audio", "playlists", "playlists"};

    static {
        URIS.addURI(MediaStore.AUTHORITY, "*/audio/media", 0);
        URIS.addURI(MediaStore.AUTHORITY, "*/audio/media/#", 1);
        URIS.addURI(MediaStore.AUTHORITY, "*/audio/playlists", 2);
        URIS.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#", 3);
    }

    private static SQLiteDatabase registered;
    private SQLiteDatabase db;

    /**
     * Registers a new, empty provider for the authority "media" and returns it; the database of the
     * one registered before is closed. External storage is laid out as on Android too: the public
     * folders (Music, ...) inside Environment.getExternalStorageDirectory(), with Music made.
     */
    public static MediaStoreProvider register() {
        if (registered != null) registered.close();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).mkdirs();
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        registered = provider.db;
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " artist TEXT, album TEXT, mime_type TEXT, date_added INTEGER, _size INTEGER,"
                + " track INTEGER, year INTEGER, duration INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, name TEXT)");
        return true;
    }

    /** The Uri's table, or null when the Uri names none. */
    private static String table(Uri uri) {
        int match = URIS.match(uri);
        return match < 0 ? null : TABLES[match];
    }

    /** The selection, narrowed to the row whose id ends the Uri when it has one. */
    private static String selection(Uri uri, String selection) {
        if (URIS.match(uri) % 2 == 0) return selection;
        return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    /** The selection arguments, with the Uri's row id first when it has one. */
    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (URIS.match(uri) % 2 == 0) return selectionArgs;
        List<String> args = new ArrayList<>();
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) return null;
        return db.query(table, projection, selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = (table == null) ? -1 : db.insert(table, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table == null) return 0;
        return db.update(table, values, selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table == null) return 0;
        return db.delete(table, selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
