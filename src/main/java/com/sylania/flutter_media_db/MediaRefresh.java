/*
 * Keeps the device's MediaStore audio and playlist tables in step with the files actually on
 * storage. The constructor reads the stored music and playlist paths into lists through getList.
 * refreshExternalStorage then rescans each stored path whose file is gone and walks the removable
 * volumes and the public Music folder for audio and .m3u files not yet stored. It also deletes
 * playlist rows whose paths match once slash runs are collapsed, and finally calls the listener.
 * New audio files go to the media scanner one at a time, while .m3u files are inserted directly as
 * playlist rows. Static helpers insert, update and delete playlist rows by file path, and scan
 * lists of files with a completion callback.
 */
package com.sylania.flutter_media_db;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaRefresh {
    private static final String TAG = MediaRefresh.class.getSimpleName();

    /**
     * Turns on debug logging of visited directories, files not found in the store, and the final
     * added and removed counts.
     */
    private boolean DEBUG = false;

    /**
     * Counts files found on disk but not stored; it and removedSongs only grow across calls and
     * are read only by the debug log.
     */
    private int addedSongs;
    private int removedSongs;
    private Context mContext;

    /**
     * Every stored music path followed by every playlist path, as filled by getList;
     * recursiveDirSearch checks found files against it.
     */
    private List<String> songs;
    private List<String> playlists;
    /**
     * Row ids parallel to playlists: index i of both lists comes from the same playlist row, which
     * removeDuplacatedPlaylists relies on.
     */
    private List<Long> playlistIds;
    private Uri FROM = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private boolean somethingChanged = false;

    /**
     * Called at the end of refreshExternalStorage; may be null, in which case nothing is notified.
     */
    private OnRefreshedListener mFileRefreshedInDBListener = null;
    public interface OnRefreshedListener {
        void refreshed();
    }

    /**
     * Queries the store at once, so songs, playlists and playlistIds are filled before any refresh
     * runs.
     */
    public MediaRefresh(Context context, OnRefreshedListener listener) {
        mContext = context;
        addedSongs = 0;
        removedSongs = 0;
        getList();
        setOnRefreshedListener(listener);
    }

    //----------------------------------------------------------
    // Methods
    //----------------------------------------------------------
    public static boolean deleteMediaStorePL (Context ctx, String filePath) {
        // Deletes playlist rows whose stored file path equals filePath; returns true only if
        // exactly one row went, so zero or several matches both give false.
        String where = MediaStore.Audio.Playlists.Members.DATA + " = ?";
        int rows = ctx.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, new String[]{filePath});
        Log.i(TAG,"deleteMediaStorePL: rows: " + rows + "  " +filePath);
        return rows == 1;
    }

    /**
     * Returns the text between the last '/' and the last '.', e.g. "/music/Road Trip.m3u" gives
     * "Road Trip". The path needs a '.' after its last '/'; otherwise the end index lies before
     * the start and substring throws.
     */
    private static String getFileName(String path) {
        int startIndex = path.lastIndexOf("/");
        int lastIndex = path.lastIndexOf(".");
        return path.substring(startIndex + 1, lastIndex);
    }

    /**
     * Climbs from the given directory towards the root while each parent reports the same total
     * space, which marks it as being on the same volume. It returns the highest such directory as
     * that volume's mount root. For a cache dir deep inside a card, the climb stops at the card's
     * root because the next parent reports a different size.
     */
    private static String getRootOfInnerSdCardFolder(File file) {
        if (file == null)
            return null;
        final long totalSpace = file.getTotalSpace();
        while (true) {
            final File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
                return file.getAbsolutePath();
            file = parentFile;
        }
    }

    /**
     * Lists the mount roots of mounted external volumes, derived from the app's per-volume cache
     * dirs, where entry 0 is primary storage. With a single dir, the result is null if it is
     * missing or unmounted, or if primary storage is excluded and emulated; a single non-emulated
     * primary is kept even when excluded. Other entries are kept only when mounted. An empty
     * result is returned as null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static List<String> getSdCardPaths(final Context context, final boolean includePrimaryExternalStorage) {
        final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
        if (externalCacheDirs == null || externalCacheDirs.length == 0)
            return null;
        if (externalCacheDirs.length == 1) {
            if (externalCacheDirs[0] == null)
                return null;
            final String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
            if (Environment.MEDIA_MOUNTED.equals(storageState) == false)
                return null;
            if (!includePrimaryExternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Environment.isExternalStorageEmulated())
                return null;
        }

        final List<String> result = new ArrayList<>();
        if (includePrimaryExternalStorage || externalCacheDirs.length == 1)
            result.add(getRootOfInnerSdCardFolder(externalCacheDirs[0]));

        for (int i = 1; i < externalCacheDirs.length; ++i) {
            final File file = externalCacheDirs[i];
            if (file == null)
                continue;
            final String storageState = EnvironmentCompat.getStorageState(file);
            if (Environment.MEDIA_MOUNTED.equals(storageState))
                result.add(getRootOfInnerSdCardFolder(externalCacheDirs[i]));
        }
        if (result.isEmpty())
            return null;
        return result;
    }

    /**
     * Inserts a playlist row with filePath as its file path and the file name without extension as
     * its name; returns true when the provider gives back a row URI.
     */
    public static boolean insertMediaStorePL (Context ctx, String filePath) {
        Log.i(TAG,"insertMediaStorePL: " + filePath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.DATA, filePath);
        values.put(MediaStore.Audio.Playlists.NAME, getFileName(filePath));
        Uri uri = ctx.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        if (uri != null)
            return true;
        else
            return false;
    }

    /**
     * Walks dir depth-first and skips any directory whose path ends in "/android", in any case.
     * Each audio or .m3u file that is not already in songs is counted and stored. Unreadable
     * directories list as null and are passed over.
     */
    private void recursiveDirSearch(File dir) {
        boolean found;
        File[] filesArray = dir.listFiles();

        if (filesArray == null)
            return;

        for (File f : filesArray) {
            if (f.isDirectory()) {
                if (DEBUG)
                    Log.d(TAG, "Dir: " + f.getAbsolutePath());

                if (!f.getAbsolutePath().toLowerCase().endsWith("/android")) {
                    recursiveDirSearch(f);
                }
            } else {
                String name = f.getAbsolutePath();
                // The extension test ignores case, but the .m3u tests below do not, so "LIST.M3U"
                // goes to the media scanner instead of being inserted as a playlist.
                if (name.toLowerCase().endsWith(".flac") || name.toLowerCase().endsWith(".mp3") ||
                        name.toLowerCase().endsWith(".mka") || name.toLowerCase().endsWith(".aac") ||
                        name.toLowerCase().endsWith(".wav") || name.toLowerCase().endsWith(".aiff") ||
                        name.toLowerCase().endsWith(".aif") || name.toLowerCase().endsWith(".ogg") ||
                        name.toLowerCase().endsWith(".opus") || name.toLowerCase().endsWith(".3gp") ||
                        name.toLowerCase().endsWith(".alac") || name.toLowerCase().endsWith(".m4a") ||
                        name.toLowerCase().endsWith(".m3u")) {

                    if (songs != null) {
                        found = false;
                        // Linear search, so each found file costs one pass over all stored paths.
                        for (int i = 0; !found && i < songs.size(); i++) {
                            if (f.getAbsolutePath().equals(songs.get(i)))
                                found = true;
                        }
                        if (!found) {
                            if (DEBUG)
                                Log.d(TAG, "recursiveDirSearch1: Audio File wasn't in DB " + f.getAbsolutePath());
                            addedSongs++;
                            if (name.endsWith(".m3u")) {
                                insertMediaStorePL(mContext, name);
                            } else {
                                refreshSingleFile(f.getAbsolutePath());
                            }
                        }
                    } else {
                        addedSongs++;
                        if (name.endsWith(".m3u")) {
                            insertMediaStorePL(mContext, name);
                        } else {
                            refreshSingleFile(f.getAbsolutePath());
                        }
                        if (DEBUG)
                            Log.d(TAG, "recursiveDirSearch2: Audio File wasn't in DB " + f.getAbsolutePath());

                    }
                }
            }
        }
    }

    /**
     * Scans the given paths with the media scanner and calls the listener once the count of
     * completed scans reaches the number of paths.
     */
    public static void refreshFiles(Context context, final List<String> files, final OnRefreshedListener onRefreshedListener) {
        String[] strFiles = files.toArray(new String[0]);
        // With no files no scan completes, so the listener fires at once.
        if (strFiles.length == 0 && onRefreshedListener != null)
            onRefreshedListener.refreshed();
        MediaScannerConnection.scanFile(context,
            strFiles,
            null,
            new MediaScannerConnection.MediaScannerConnectionClient() {
                /** This call's count of completed scans; callbacks may come on scanner threads. */
                private final AtomicInteger nCompleted = new AtomicInteger();

                @Override
                public void onMediaScannerConnected() {
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    int completed = nCompleted.incrementAndGet();
                    Log.i(TAG,"onScanCompleted: " + completed);
                    // With three paths, the third completion callback fires the listener,
                    // whichever path that callback is for.
                    if (completed >= strFiles.length && onRefreshedListener != null) {
                        onRefreshedListener.refreshed();
                    }
                }
            }
        );
    }

    /**
     * Compares each pair of playlist paths after collapsing any run of three or more slashes into
     * one, so "/a///b.m3u" matches "/a/b.m3u", while "/a//b.m3u" is left with two slashes and does
     * not match.
     */
    private void removeDuplacatedPlaylists() {
        for (int i = 0; i < playlists.size() - 1; i++) {
            String firstPlaylistName = playlists.get(i).replaceAll("(/)\\1{2,}","$1");
            for (int j = i+1; j < playlists.size(); j++) {
                String secondPlaylistName = playlists.get(j).replaceAll("(/)\\1{2,}","$1");
                if (firstPlaylistName.equals(secondPlaylistName)) {
                    Log.i(TAG,"removeDuplacatedPlaylists: duplicated: " + playlists.get(j));
                    // The later entry is deleted by its row id, so a row with the same stored path
                    // stays, and the list itself is not changed during the loop.
                    mContext.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistIds.get(j)), null, null);
                }
            }
        }
    }

    /**
     * Rewrites the path and name of playlist rows whose _data equals oldFilePath; returns true
     * only if exactly one row changed.
     */
    public static boolean updateMediaStorePL(Context ctx, String oldFilePath, String newFilePath) {
        Log.i(TAG,"updateMediaStorePL: " + oldFilePath + " ==>\n" + newFilePath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.DATA, newFilePath);
        values.put(MediaStore.Audio.Playlists.NAME, getFileName(newFilePath));
        int rows = ctx.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, "_data = ?", new String[]{oldFilePath});
        if (rows == 1)
            return true;
        else
            return false;
    }

    /**
     * Rebuilds songs, playlists and playlistIds from the store. Music rows (IS_MUSIC non-zero) add
     * their paths to songs; each playlist row adds its path to both songs and playlists and its id
     * to playlistIds. A query that throws SQLiteException is tried once more; if it fails again or
     * gives no cursor, that table adds nothing.
     */
    public void getList () {
        Cursor musicCursor = null;
        Cursor playlistCursor = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        String[] proj = {MediaStore.Audio.Media.DATA};
        FROM = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            musicCursor = contentResolver.query(FROM, proj, "(" + MediaStore.Audio.Media.IS_MUSIC + "!=0)", null, null);
        } catch (SQLiteException e) {
            Log.i(TAG, "getList: Error getting list of audio files " + e);
            try {
                musicCursor = contentResolver.query(FROM, proj, "(" + MediaStore.Audio.Media.IS_MUSIC + "!=0)", null, null);
            } catch (SQLiteException ignored) {}
        }
        songs = new ArrayList<>();
        playlists = new ArrayList<>();
        playlistIds = new ArrayList<>();

        // moveToFirst is false for an empty cursor, so the loop runs only when there is at least
        // one row.
        if (musicCursor != null && musicCursor.moveToFirst() && musicCursor.getCount() > 0) {
            while (!musicCursor.isAfterLast()) {
                int pathIndex = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                songs.add(musicCursor.getString(pathIndex));
                musicCursor.moveToNext();
            }
        }
        if (musicCursor != null)
            musicCursor.close();

        // From here on FROM points at the playlists table, read with the playlist DATA and row id
        // columns.
        FROM = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        proj = new String[]{MediaStore.Audio.Playlists.Members.DATA, MediaStore.Audio.Playlists._ID};
        try {
            playlistCursor = contentResolver.query(FROM, proj, null, null, null);
        } catch (SQLiteException e) {
            Log.i(TAG, "getList: Error getting list of playlists files " + e);
            try {
                playlistCursor = contentResolver.query(FROM, proj, null, null, null);
            } catch (SQLiteException ignored) {}
        }
        if (playlistCursor != null && playlistCursor.moveToFirst() && playlistCursor.getCount() > 0) {
            while (!playlistCursor.isAfterLast()) {
                String pl = playlistCursor.getString(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                songs.add(pl);
                playlists.add(pl);
                playlistIds.add(playlistCursor.getLong(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                playlistCursor.moveToNext();
            }
        }
        if (playlistCursor != null)
            playlistCursor.close();
    }

    /**
     * Check if external storage files still exist
     */
    public void refreshExternalStorage () {
        // Each stored path whose file no longer exists is passed to the scanner again and counted
        // as removed; an .m3u path first has its playlist row deleted.
        if (songs != null) {
            for (String path : songs) {
                File f = new File(path);
                if (!f.exists()) {
                    if (DEBUG)
                        Log.i(TAG,"refreshExternalStorage: " +path+"  doesn't exist anymore. Refreshing!");
                    if (path.endsWith(".m3u")) {
                        deleteMediaStorePL(mContext, path);
                    }
                    removedSongs++;
                    refreshSingleFile(path);
                }
            }
        } else {
            somethingChanged = true;
        }
        /**
         * Check for new added files
         */
        List<String> sdPaths = getSdCardPaths(mContext, false);
        if (sdPaths == null)
            sdPaths = new ArrayList<>();
        // The public Music folder is walked in every case, including when no removable volume is
        // found.
        sdPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString());
        if (sdPaths != null) {
            for (int i = 0; i < sdPaths.size(); i++) {
                recursiveDirSearch(new File(sdPaths.get(i)));
            }
        }
        // A duplicate needs at least two playlists.
        if (playlists.size() >= 2)
            removeDuplacatedPlaylists();

        // The listener fires as soon as the walk ends; scans started through refreshSingleFile run
        // asynchronously and may still be pending.
        if (mFileRefreshedInDBListener != null)
            mFileRefreshedInDBListener.refreshed();

        if (DEBUG) {
            String log  = "new audio: " + addedSongs +
                          "\nremoved audio: " + removedSongs;
            Log.i(TAG, log);
        }
    }

    /**
     * Asks the media scanner to scan one path and only logs the resulting URI. It is used both for
     * newly found files and for stored paths whose file is gone.
     */
    public void refreshSingleFile(String path) {
        /**
         * Scan single newly added file
         */
        MediaScannerConnection.scanFile(mContext,
                new String[]{path},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "Scanned " + path + ":");
                        Log.i(TAG, "-> uri=" + uri);
                    }
                });
    }

    public void setOnRefreshedListener(OnRefreshedListener listener) {
        this.mFileRefreshedInDBListener = listener;
    }
}
