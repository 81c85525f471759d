/*
 * Reads audio metadata from the Android MediaStore and playlist files and returns it as lists of
 * maps built from Song objects. The constructor must run first: it stores the instance and its
 * Context in static fields and fills the column projection, and until then most static lookups
 * return null. Each query follows the same path: build a WHERE string with escaped values, query
 * the ContentResolver, retry once on SQLiteException, convert rows with cursorToSongList or
 * cursorToSongListAndCounter, then close the cursor. Grouped lists collapse consecutive sorted
 * rows into one entry per group, and path-list lookups run in fixed-size batches and add
 * placeholders for files not found.
 */
package com.sylania.flutter_media_db;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Instance methods use the fields of the object they are called on, while the static helpers reach
 * the same projection and URI through the last instance the constructor stored.
 */
public class GetMedia {

  private static final String TAG = GetMedia.class.getSimpleName();
  /**
   * Turns on the extra Log.i output in the batched path lookups; the code shown only reads it.
   */
  private static boolean DEBUG;
  /**
   * Content URI for every song query here; getStoredPlaylistFiles queries the playlists URI
   * instead.
   */
  private Uri FROM = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

  //Information to get retrieved
  private String commonWHERE =  "("+MediaStore.Audio.Media.IS_MUSIC +"!=0) AND (_data LIKE '%.FLAC' OR _data LIKE '%.MP3' OR _data LIKE '%.AAC' OR _data LIKE '%.WAV' OR _data LIKE '%.AIFF' OR _data LIKE '%.AIF' OR _data LIKE '%.OGG' OR _data LIKE '%.OPUS' OR _data LIKE '%.3GP' OR _data LIKE '%.ALAC' OR _data LIKE '%.M4A')";
  /**
   * Eleven-column projection filled by the constructor; cursorToSongList finds columns by name, so
   * their order only matters to code that reads by index.
   */
  private String[] SELECT = new String[11];

  /*
    used sort order function for playlist files
  */

  public static class playlistNameComparatorASC implements Comparator<String> {
    /**
     * Lowercases both paths and compares only the text after the last '/', so the folder never
     * affects order; for example "/b/Rock.m3u" against "/a/jazz.m3u" compares "rock.m3u" with
     * "jazz.m3u" and puts jazz first.
     */
    public int compare(String left, String right) {
      String lc = left.toLowerCase();
      String chLeft = lc.substring(left.lastIndexOf('/') + 1, left.length());
      return (chLeft.compareTo(right.toLowerCase().substring(right.lastIndexOf('/') + 1, right.length() ) ) );
    }
  }

  /**
   * Same name extraction as the ascending comparator, but with the operands swapped so the order
   * is reversed.
   */
  public static class playlistNameComparatorDESC implements Comparator<String> {
    public int compare(String left, String right) {
      String lc = left.toLowerCase();
      String chLeft = lc.substring(left.lastIndexOf('/') + 1, left.length());
      return (right.toLowerCase().substring(right.lastIndexOf('/') + 1, right.length() ).compareTo(chLeft) );
    }
  }

  /**
   * Static handle that the static lookups use to reach the projection and URI; each new
   * constructor call replaces it.
   */
  private static GetMedia mInstance;
  /**
   * Shared Context for all ContentResolver and application-info calls, replaced by each new
   * constructor call.
   */
  private static Context mContext;

  /**
   * Sets the static instance and Context before filling the projection, so a GetMedia must be
   * built before any static lookup can return data.
   */
  public GetMedia(Context cnx){
    mInstance = this;
    mContext = cnx;

    SELECT[0] = MediaStore.Audio.Media._ID;
    SELECT[1] = MediaStore.Audio.Media.DATA;
    SELECT[2] = MediaStore.Audio.Media.ALBUM;
    SELECT[3] = MediaStore.Audio.Media.ARTIST;
    SELECT[4] = MediaStore.Audio.Media.TITLE;
    SELECT[5] = MediaStore.Audio.Media.MIME_TYPE;
    SELECT[6] = MediaStore.Audio.Media.DATE_ADDED;
    SELECT[7] = MediaStore.Audio.Media.SIZE;
    SELECT[8] = MediaStore.Audio.Media.TRACK;
    SELECT[9] = MediaStore.Audio.Media.YEAR;
    SELECT[10] = MediaStore.Audio.Media.DURATION;

  }


  /*
    Used for single Song retrieval
  */
  public static Song getSingleSongFromFilePath(String filePath) {

    // Without a constructed instance there is no Context or projection to query with.
    if( mInstance == null )
      return null;

    Cursor cursor = null;
    ContentResolver resolver = mContext.getContentResolver();
    // Exact match on the stored file path, escaped as an SQL string literal, and only for rows
    // flagged as music.
    String WHERE = MediaStore.Audio.Media.IS_MUSIC +"!=0 AND "+ MediaStore.Audio.Media.DATA +"=" +  DatabaseUtils.sqlEscapeString(filePath);

    try {
      // "LIMIT 1" rides on the sort-order argument, so at most one row comes back, the first by
      // title.
      cursor = resolver.query(mInstance.FROM, mInstance.SELECT, WHERE , null, MediaStore.Audio.Media.TITLE + " ASC LIMIT 1");
    } catch (SQLiteException ex) {
      // One retry only; if it also fails, cursor stays null, cursorToSongList returns null and the
      // method returns null.
      Log.i(TAG, "getSingleSongFromFilePath: Error getting list of audio files " + ex);
      try {
        // retry query
        cursor = resolver.query(mInstance.FROM, mInstance.SELECT, WHERE , null, MediaStore.Audio.Media.TITLE + " ASC LIMIT 1");
      } catch (SQLiteException ex2) {}
    }

    // The rows come back as maps, so the single match is rebuilt into a Song from its map form.
    List<Object> ret = cursorToSongList(cursor, false);

    if (cursor != null)
      cursor.close();

    if( ret == null || ret.size() <= 0 )
      return null;

    return new Song(ret.get(0));
  }

  /*
    Used for single Song retrieval using the file name part of the given path
  */
  public static Song getSingleSongFromFilePathWithName(String filePath) {

    if( mInstance == null )
      return null;

    Cursor cursor = null;
    ContentResolver resolver = mContext.getContentResolver();
    // Keeps only the file name; for "/sdcard/Music/a.mp3" this gives "a.mp3", and a path without
    // '/' gives index -1 and the whole string.
    int index = filePath.lastIndexOf("/");
    String trimmedPath = filePath.substring(index + 1);
    // The LIKE pattern "%a.mp3" matches any stored path ending in that name, including
    // "/x/ba.mp3", and '%' or '_' inside the name also act as wildcards.
    String WHERE = MediaStore.Audio.Media.IS_MUSIC +"!=0 AND "+ MediaStore.Audio.Media.DATA +" LIKE " +  DatabaseUtils.sqlEscapeString("%"+trimmedPath);

    try {
      cursor = resolver.query(mInstance.FROM, mInstance.SELECT, WHERE, null, MediaStore.Audio.Media.TITLE + " ASC LIMIT 1" );
    } catch (SQLiteException ex) {
      Log.i(TAG, "getSingleSongFromFilePathWithName: Error getting list of audio files " + ex);
      try {
        // retry query
        cursor = resolver.query(mInstance.FROM, mInstance.SELECT, WHERE, null, MediaStore.Audio.Media.TITLE + " ASC LIMIT 1" );
      } catch (SQLiteException e) {}
    }

    // With several matching paths, the LIMIT 1 and title sort choose which one becomes the result.
    List<Object> ret_objects = cursorToSongList(cursor, false);

    if (cursor != null)
      cursor.close();

    if( ret_objects == null || ret_objects.size() <= 0 )
      return null;

    return new Song(ret_objects.get(0));
  }

  /*
    Used for Song retrieval from a list of file paths, queried in ranges
  */
  public static List<Object> getSingleSongFromFilePathWithNameList(List<String> filePathList, boolean containsUniqueKeys) {

    // Returns null, not an empty list, both without an instance and for a null or empty path list.
    if( mInstance == null )
      return null;

    if (filePathList == null || filePathList.size() == 0 )
      return null;

    List<Object> ret = new ArrayList<>();
    List<Song> songsRet = null;
    List<String> partialFilepathList = null;

    // Caps the number of OR terms in one WHERE clause; for 1500 paths nRanges is 2 and mod is 100,
    // giving batches [0,700), [700,1400) and [1400,1500).
    final int rangeSize = 700;
    // now retrieve single songs
    int nRanges = filePathList.size() / rangeSize;
    int mod = filePathList.size() % rangeSize;
    if (DEBUG)
      Log.i(TAG, "getSingleSongFromFilePathWithNameList: TOTAL SIZE: " + filePathList.size() + " rangSize: " + rangeSize + "  nRanges: " + nRanges + "  mod: " + mod);
    for (int i = 0; i < nRanges; i++) {
      try {
        // Copies the slice into its own list so the batch query and the existence check work on a
        // separate list.
        partialFilepathList = new ArrayList<>(filePathList.subList(i * rangeSize, (i + 1) * rangeSize));
      } catch (IndexOutOfBoundsException e) {
        Log.i(TAG, "getSingleSongFromFilePathWithNameList: " + e);
        partialFilepathList = null;
      }
      if (partialFilepathList != null && partialFilepathList.size() > 0) {
        songsRet = getSingleSongFromFilePathWithNameListLimit(partialFilepathList, containsUniqueKeys);
        // When the row count differs from the number of requested paths, checkSongsExistance adds
        // a placeholder Song with exists=false for each path no row matched.
        if (songsRet != null && partialFilepathList.size() != songsRet.size()) {
          songsRet = checkSongsExistance(partialFilepathList, songsRet);
        }
        // Each batch's songs are turned back into maps so the combined result has the same form as
        // the other list methods.
        if (songsRet != null)
          for (Song song : songsRet)
            ret.add(song.toMap());
      }
    }
    // The remainder batch starts right after the last full range; with 1500 paths the offset is
    // 1400 and the slice holds 100 paths.
    if (mod > 0) {
      int offset = rangeSize * nRanges;
      try {
        partialFilepathList = new ArrayList<>(filePathList.subList(offset, offset + mod));
      } catch (IndexOutOfBoundsException e) {
        Log.i(TAG, "getSingleSongFromFilePathWithNameList: " + e);
        partialFilepathList = null;
      }
      // Same steps as a full batch, applied to the remainder slice.
      if (partialFilepathList != null && partialFilepathList.size() > 0) {  
      songsRet = getSingleSongFromFilePathWithNameListLimit(partialFilepathList, containsUniqueKeys);
      if (songsRet != null && partialFilepathList.size() != songsRet.size()) {
        songsRet = checkSongsExistance(partialFilepathList, songsRet);
      }
      if (songsRet != null)
        for (Song song : songsRet)
          ret.add(song.toMap());
      }
    }

    // No matched or placeholder songs at all yields null rather than an empty list.
    if (ret.size() == 0)
      return null;

    if (DEBUG && ret != null)
      Log.i(TAG, "getSingleSongFromFilePathWithNameList: SONGS GOT: " + ret.size());

    return ret;
  }

  /*
    support function of function above works on list partial lists
  */
  private static List<Song> getSingleSongFromFilePathWithNameListLimit(List<String> filePathList, boolean usePartialPath) {

    if( mInstance == null )
      return null;

    Cursor cursor = null;
    ContentResolver resolver = mContext.getContentResolver();

    if (DEBUG)
      Log.i(TAG, "getSingleSongFromFilePathWithNameListLimit: " + filePathList.size() + " to get ");

    // Builds "is_music!=0 AND (term OR term ...)" with one term per path: a LIKE "%path" suffix
    // match when usePartialPath is true, otherwise an exact "_data=" match, for example
    // "(_data='/a.mp3' OR _data='/b.mp3')".
    StringBuilder sb = new StringBuilder();
    sb.append(MediaStore.Audio.Media.IS_MUSIC +"!=0 AND (");
    for (int i = 0; i < filePathList.size(); i++) {
      if (i > 0)
        sb.append(" OR ");
      if (usePartialPath)
        sb.append(MediaStore.Audio.Media.DATA +" LIKE " + DatabaseUtils.sqlEscapeString("%" + filePathList.get(i)));
      else
        sb.append(MediaStore.Audio.Media.DATA +"=" + DatabaseUtils.sqlEscapeString(filePathList.get(i)));
    }
    sb.append(")");

    try {
      // Results come back sorted by title then album, not in the order of the requested paths,
      // which is why the existence check matches them by path.
      cursor = resolver.query(mInstance.FROM, mInstance.SELECT, sb.toString(), null, MediaStore.Audio.Media.TITLE + " ASC, album ASC");
    } catch (SQLiteException ex) {
      Log.i(TAG, "getSingleSongFromFilePathWithNameListLimit: Error getting list of audio files " + ex);
      try {
        // retry query
        cursor = resolver.query(mInstance.FROM, mInstance.SELECT, sb.toString(), null, MediaStore.Audio.Media.TITLE + " ASC, album ASC");
      } catch (SQLiteException e) {}
    }
    if (cursor != null )
      cursor.moveToFirst();

    // cursorToSongList moves the cursor to its first row again, so it reads from the start either
    // way.
    List<Object> ret_objects = cursorToSongList(cursor, false);
    if (cursor != null)
      cursor.close();

    // Once past the instance guard, an empty result is an empty list, not null, so the caller's
    // size comparison still runs and every path gets a placeholder.
    List<Song> ret = new ArrayList<>();

    if (ret_objects != null) {
      for (Object o : ret_objects) {
        ret.add(new Song(o));
      }
    }

    return ret;
  }


  /*
    Used for single Song retrieval 
  */
  public static Song getSingleSongFromID(String songId) {

    if( mInstance == null )
      return null;

    if (DEBUG)
      Log.i(TAG, "getSingleSongFromID: " + mContext);
    Cursor cursor = null;
    ContentResolver resolver = mContext.getContentResolver();
    // The ID is compared as a quoted string literal, so the caller passes it as text.
    String WHERE = MediaStore.Audio.Media.IS_MUSIC +"!=0 AND "+ MediaStore.Audio.Media._ID +"=" + DatabaseUtils.sqlEscapeString(songId);

    try {
      cursor = resolver.query(mInstance.FROM, mInstance.SELECT, WHERE, null, MediaStore.Audio.Media.TITLE + " ASC LIMIT 1");
    } catch (SQLiteException ex) {
      Log.i(TAG, "getList: Error getting list of audio files " + ex);
      try {
        // retry query
        cursor = resolver.query(mInstance.FROM, mInstance.SELECT, WHERE, null, MediaStore.Audio.Media.TITLE + " ASC LIMIT 1");
      } catch (SQLiteException e) {}
    }

    // Returns null when the retry also failed or no row matched.
    List<Object> ret = cursorToSongList(cursor, false);

    if (cursor != null)
      cursor.close();

    if( ret == null || ret.size() <= 0 )
      return null;

    return new Song(ret.get(0));
  }

  /*
     get song embedded artwork 
  */
  public static byte[] getSongArtwork(String filePath) {
    // Starts as an empty array so every failure path returns zero bytes instead of null.
    byte[] iconBytes = new byte[0];

    if (filePath == null || filePath.isEmpty())
      return iconBytes;

    // The retriever reads the file's own tags, so this works for paths MediaStore has not indexed.
    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    try {
      mmr.setDataSource(filePath);
      byte[] retBytes = mmr.getEmbeddedPicture();

      //assign embedded artwork if extracted
      if (retBytes != null)
        iconBytes = retBytes;
    } catch (Exception e) {
      // Any failure, such as an unreadable path or unsupported format, is logged and the empty
      // array is kept.
      Log.i(TAG, "getSongArtwork error: " + e.toString() + "  for: " + filePath);
    } finally {
      // release runs in finally so the native retriever is freed on success and failure alike; its
      // own exception is ignored.
      try {
        mmr.release();
      } catch (Exception e) {}
    }

    return iconBytes;
  }
  

  /*
    get stored playlist files
   */
  public static List<String> getStoredPlaylistFiles(ListSortOrder sortOrder) {

    // Checks the Context rather than the instance, since this method does not use the projection
    // or song URI.
    if (mContext == null)
      return null;

    Cursor cursor = null;
    List<String> ret;
    // Single-column projection, so each row's path is read with getString(0).
    String[] playlistProjection = {
      MediaStore.Audio.Playlists.Members.DATA
    };
    ret = new ArrayList<>();
    Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    ContentResolver cr = mContext.getContentResolver();
    try {
      // Leaves out playlist entries whose path contains a fixed folder segment; a query error
      // leaves cursor null and the method goes on with the M3U files alone.
      String selection = MediaStore.Audio.Playlists.Members.DATA + " NOT LIKE '%/Selenium/%'";
      cursor = cr.query(playlistUri, playlistProjection, selection , null, null);
    } catch (SQLiteException | IllegalArgumentException ex) {
      Log.i(TAG, "getStoredPlaylistFiles: Error getting playlists " + ex);
      cursor = null;
    }

    // labelRes of 0 means the label exists only as a literal, so nonLocalizedLabel is used;
    // otherwise the label string resource is loaded.
    ApplicationInfo appInfo = mContext.getApplicationInfo();
    int stringId = appInfo.labelRes;
    String appName = stringId == 0 ? appInfo.nonLocalizedLabel.toString() : mContext.getString(stringId);
    // The M3U folder is a directory named after the app label directly under external storage,
    // e.g. a label "Player" gives "<storage>/Player".
    String m3uListPath = Environment.getExternalStorageDirectory().toString() + "/" + appName;
    // Replaces the empty list created above with the file names found in the M3U folder, and
    // MediaStore paths are appended to this list.
    ret = M3UUtils.getM3UCompleteFileListNames(m3uListPath);


    // Goes on when either the M3U folder or MediaStore produced entries; if both are empty the
    // cursor is closed and null is returned.
    if (ret.size() != 0 || (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) ) {

    if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
    for(;;) {
      if (cursor.isAfterLast())
        break;

      // Keeps a MediaStore playlist path only when that file still exists on disk.
      String fullpath = cursor.getString(0);
      File fileTmp = new File(fullpath);
      if (fileTmp.exists())
        ret.add(fullpath);
      cursor.moveToNext();
        }
    }

    if (cursor != null)
      cursor.close();

      // Sorts the M3U names and MediaStore paths together by file name only, using the direction
      // asked for.
      Collections.sort(
        ret, 
        (sortOrder == ListSortOrder.SORT_ASCENDING) ? 
          new playlistNameComparatorASC() :
          new playlistNameComparatorDESC()
        );
    } else {
      if (cursor != null)
        cursor.close();
      return null;
    }

    return ret;
  }


  /**
   * Turns every cursor row into a Song map; countAvailable also reads a "counter" column that only
   * some projections provide.
   */
  private static List<Object> cursorToSongList( Cursor cursor, boolean countAvailable) {

    if( mInstance == null )
      return null;

    // A null cursor or one with no rows gives null, never an empty list.
    if ((cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)) {
      List<Object> songs = new ArrayList<Object>();
      for (;;) {
        if (cursor.isAfterLast())
          break;

        Song song = new Song();
        boolean gotValid = false;

        try {
          // An ID that cannot be parsed leaves the Song's default value in place rather than
          // skipping the row.
          song.ID = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
        } catch (NumberFormatException | IllegalStateException e) {
        }
        song.filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        song.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        song.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        song.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        song.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));

        try {
          song.dateAdded = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
        } catch (NumberFormatException e) {
        }
        try {
          song.year = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR)));
        } catch (NumberFormatException e) {
        }
        try {
          song.track = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)));
        } catch (NumberFormatException e) {
        }

        // gotValid records whether DURATION parsed; only then is the "totalDuration" column
        // skipped.
        try {
          song.duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
          gotValid = true;
        } catch (NumberFormatException e) {
        }
        if (! gotValid) {
            try {
              // When "totalDuration" is not in the projection, the caught exception leaves
              // duration at whatever the DURATION attempt left.
              song.duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex("totalDuration")));
          } catch (IllegalStateException | NumberFormatException e) {
          }
        }
        if (countAvailable) {
          try {
            song.counter = Integer.parseInt(cursor.getString(cursor.getColumnIndex("counter")));
          } catch (IllegalStateException | NumberFormatException e) {
          }
        }

        // Every row read from MediaStore counts as existing; only checkSongsExistance creates
        // songs with exists=false.
        song.exists = true;

        song.setExtension();

        // MediaStore's "<unknown>" placeholder becomes an empty string; this match is
        // case-sensitive, while cursorToSongListAndCounter ignores case.
        if (song.album != null && song.album.equals("<unknown>"))
          song.album = "";

        if (song.artist != null && song.artist.equals("<unknown>"))
          song.artist = "";

        if (song.title != null && song.title.equals("<unknown>"))
          song.title = "";

        // The map form, not the Song, is what every caller receives.
        songs.add(song.toMap());

        cursor.moveToNext();
      }
      return songs;
    }
    return null;
  }

  /**
   * Sums DURATION with an aggregate projection for rows whose artist or album equals groupName
   * exactly; GROUPS_GENRE and GROUPS_PLAYLIST leave the column name empty and any other kind
   * returns 0 at once.
   */
  public int getGroupTotalDuration(ListGroupKind groupType, String groupName) {

    Cursor cursor = null;
    String groupGrouping = "";
    String[] columnName_group = {
      "sum("+MediaStore.Audio.Media.DURATION+")"
    };
    String WHERE = "";

    switch(groupType) {
      case GROUPS_ARTIST:
        groupGrouping = MediaStore.Audio.Media.ARTIST;
        break;
      case GROUPS_ALBUM:
        groupGrouping = MediaStore.Audio.Media.ALBUM;
        break;
      case GROUPS_GENRE:
        break;
      case GROUPS_PLAYLIST:
        break;
      default:
        return 0;
    }

    ContentResolver resolver = mContext.getContentResolver();

    try {
      WHERE = groupGrouping +"=" + DatabaseUtils.sqlEscapeString(groupName);
      cursor = resolver.query(FROM, columnName_group, WHERE, null, null);
    } catch (SQLiteException | IllegalArgumentException | NullPointerException ex) {
      Log.i(TAG, "getGroupTotalDuration: Error getting list of audio files " + ex);
    }

    int ret = 0;

    if (cursor != null )
      cursor.moveToFirst();

    // A null cursor raises NullPointerException here, which gives 0; for an album of two songs of
    // 180000 and 200000 ms the result is 380000.
    try {
      ret = cursor.getInt(0);
    } catch (NullPointerException e) {
      ret = 0;
    }

    if (cursor != null)
      cursor.close();

    return ret;
  }

  /**
   * Returns one map per group, carrying the group's song count and total duration, for the chosen
   * sort key, with playlists delegated to M3UUtils.
   */
  public List<Object> getGroupsList(ListGroupKind groupType, ListSongSortBy sortBy, ListSortOrder sortOrder, 
    String startWith, String additionalWhere, boolean groupArrow, int minDuration, String showOnlyInFolder) {

    /*  check if group type is for playlists */
    if (groupType == ListGroupKind.GROUPS_PLAYLIST)
      return M3UUtils.getPlaylistListAsGroupsList(sortOrder);

    /* create and test MediaStore query */
    Cursor cursor = null;
    ContentResolver resolver = mContext.getContentResolver();
    String WHERE = commonWHERE;
    String group = "";
    String sortDirection;

    // The same case-insensitive direction applies to the group key and to the title tie-breaker.
    if (sortOrder == ListSortOrder.SORT_ASCENDING)
      sortDirection = " COLLATE NOCASE ASC";
      else
        sortDirection = " COLLATE NOCASE DESC";

    /* select sorting type and grouping */
    switch(sortBy) {
      case BY_DATE:
        group = MediaStore.Audio.Media.DATE_ADDED;
        break;
      case BY_TITLE:
        group = MediaStore.Audio.Media.TITLE;
        break;
      case BY_ARTIST:
        group = MediaStore.Audio.Media.ARTIST;
        break;
      case BY_ALBUM:
        group = MediaStore.Audio.Media.ALBUM;
        break;
      case BY_FOLDER:
        group = MediaStore.Audio.Media.DATA;
        break;
    }
    // For BY_ARTIST ascending this gives "artist COLLATE NOCASE ASC, title COLLATE NOCASE ASC",
    // which keeps each group's rows next to each other.
    String sortOrderCustom = group + sortDirection + ", " + MediaStore.Audio.Media.TITLE + sortDirection;

    // startWith must not be null; it is matched as a substring anywhere in the group column.
    if (!startWith.isEmpty())
      WHERE += " AND " + group +" LIKE " + DatabaseUtils.sqlEscapeString("%" + startWith + "%");

    /* set minimum duration of song in seconds */
    if (minDuration > 0)
      WHERE += " AND " + MediaStore.Audio.Media.DURATION + ">=" + minDuration * 1000;

    // Restricts rows to paths containing the folder text anywhere, so "Rock" also matches
    // "/Music/HardRock/x.mp3".
    boolean foldersOnly = (showOnlyInFolder != null && !showOnlyInFolder.isEmpty());
    if (foldersOnly)
      WHERE += " AND " + MediaStore.Audio.Media.DATA +" LIKE " + DatabaseUtils.sqlEscapeString("%" + showOnlyInFolder + "%");


    /* build the WHERE clause */
    WHERE += additionalWhere;

    // additionalWhere has been appended as raw text just above, so it must supply its own leading
    // connector such as " AND ".
    try {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < SELECT.length; i++)
            list.add(SELECT[i]);

        /* skip rows without a value in the grouping column */
        WHERE += " AND ("+group+" IS NOT NULL) ";

         // The projection is copied into a new array, so the shared SELECT array is not passed to
         // the query.
         cursor = resolver.query(FROM, list.toArray(new String[list.size()]), WHERE, null, sortOrderCustom);
    } catch (SQLiteException | IllegalArgumentException ex) {
        Log.i(TAG, "getGroupsList: Error getting list of audio files " + ex);
          cursor = null;
    }

    if (cursor == null)
      return null;

    // Rows arrive sorted by the group column, which cursorToSongListAndCounter relies on to find
    // group boundaries between neighbouring rows.
    if (cursor.moveToFirst() && cursor.getCount() > 0) {
      List<Object> ret = cursorToSongListAndCounter(cursor, sortBy);
      cursor.close();
      return ret;
    }

    cursor.close();
    return null;
  }



  /**
   * Lists songs for one artist or album, or delegates playlists and now-playing to M3UUtils;
   * artistName carries the album name for LIST_ALBUM.
   */
  public List<Object> getList(ListSongKind listKind, ListSongSortBy sortBy, ListSortOrder sortOrder, String artistName, int minDuration, String showOnlyInFolder) {

    Cursor cursor;
    ContentResolver resolver = mContext.getContentResolver();
    String WHERE = commonWHERE;
    String sortOrderCustom = "";

    // An empty name is turned back into MediaStore's "<unknown>" placeholder, which
    // cursorToSongList had turned into an empty string.
    if (artistName != null && artistName.equals(""))
      artistName = "<unknown>";

    // Kinds without a case here, such as LIST_ALL, add no filter and list all music rows that pass
    // commonWHERE.
    switch(listKind) {
      case LIST_ARTIST:
        WHERE += " AND "+MediaStore.Audio.Media.ARTIST +"="+DatabaseUtils.sqlEscapeString(artistName);
        break;
      case LIST_ALBUM:
        WHERE += " AND "+MediaStore.Audio.Media.ALBUM+ "=" + DatabaseUtils.sqlEscapeString(artistName);
        break;
      case LIST_PLAYLIST:
        return M3UUtils.getM3USongList(artistName, false);
      case LIST_NOW_PLAYING:
        return M3UUtils.fastReadPL(artistName, null);
      case LIST_VIDEO:
        return null;
    }

    /* set minimum duration of song in seconds */
    if (minDuration > 0)
      WHERE += " AND " + MediaStore.Audio.Media.DURATION + ">=" + minDuration * 1000;


    // A null showOnlyInFolder throws inside the try and is only logged, so no folder filter is
    // added.
    try {
      if (!showOnlyInFolder.isEmpty())
        WHERE += " AND " + MediaStore.Audio.Media.DATA +" LIKE " + DatabaseUtils.sqlEscapeString("%" + showOnlyInFolder + "%");
    } catch ( NullPointerException e) {
      Log.i(TAG, "getList: showOnlyInFolder=null");
    }


    String sortDirection;

    if (sortOrder == ListSortOrder.SORT_ASCENDING)
      sortDirection = " COLLATE NOCASE ASC";
      else
        sortDirection = " COLLATE NOCASE DESC";

    StringBuilder sb = new StringBuilder();

    // Each key gets the same direction; BY_ARTIST orders by artist, album, track and path, so an
    // album's tracks stay in track order.
    switch(sortBy) {
      case BY_DATE:
        sb.append(MediaStore.Audio.Media.DATE_ADDED).append(sortDirection).append(", ");
        sb.append(MediaStore.Audio.Media.TITLE).append(sortDirection);
         break;
      case BY_TITLE:
        sb.append(MediaStore.Audio.Media.TITLE).append(sortDirection);
         break;
      case BY_ARTIST:
         sb.append(MediaStore.Audio.Media.ARTIST).append(sortDirection).append(", ");
         sb.append(MediaStore.Audio.Media.ALBUM).append(sortDirection).append(", ").append(MediaStore.Audio.Media.TRACK).append(sortDirection).append(", ");
         sb.append(MediaStore.Audio.Media.DATA).append(sortDirection);
         break;
      case BY_ALBUM:
          sb.append(MediaStore.Audio.Media.ALBUM).append(sortDirection).append(", ").append(MediaStore.Audio.Media.TRACK).append(sortDirection).append(", ");
          sb.append(MediaStore.Audio.Media.DATA).append(sortDirection);
          break;
      case BY_FOLDER:
            sb.append(MediaStore.Audio.Media.DATA).append(sortDirection);
         break;
     }

    sortOrderCustom = sb.toString();

    try {
        // On a second SQLiteException cursor is set to null and the method returns null.
        cursor = resolver.query(FROM, SELECT, WHERE, null, sortOrderCustom);
    } catch (SQLiteException ex) {
      Log.i(TAG, "getList: Error getting list of audio files " + ex);
      try {
        // retry query
        cursor = resolver.query(FROM, SELECT, WHERE, null, sortOrderCustom);
      } catch (SQLiteException e) {
        cursor = null;
      }
    }

    List<Object> ret = cursorToSongList(cursor, false);

    if (cursor != null)
      cursor.close();

    return ret;
  }


  public List<Object> getList(String startWith, boolean searchTitle, boolean searchArtist, boolean searchAlbum, int minDuration, String showOnlyInFolder) {

    Cursor cursor;
    ContentResolver resolver = mContext.getContentResolver();
    ListSongSortBy sortBy = ListSongSortBy.BY_TITLE;
    // The search text is matched as a substring, e.g. "be" becomes LIKE '%be%', escaped once and
    // reused for each field.
    String like = DatabaseUtils.sqlEscapeString("%" + startWith + "%");
    String WHERE = commonWHERE;
    String sortOrderCustom = "";
    String mInWHERE = "";

    // Without a title search, results default to album then artist order.
    if (searchTitle) {
      mInWHERE = MediaStore.Audio.Media.TITLE +" LIKE " + like + " ";
      sortBy = ListSongSortBy.BY_TITLE;
      sortOrderCustom = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
    } else
      sortOrderCustom = MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE ASC, " + MediaStore.Audio.Media.ARTIST + " COLLATE NOCASE ASC";

    if (searchAlbum) {

      if (!mInWHERE.isEmpty())
        mInWHERE += " OR ";
      mInWHERE += MediaStore.Audio.Media.ALBUM +" LIKE " + like + " ";
      sortBy = ListSongSortBy.BY_ALBUM;
      sortOrderCustom = MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE ASC, " + MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
    }

    // The last enabled field search sets the sort, so album plus artist sorts by artist, album,
    // title.
    if (searchArtist) {

      if (!mInWHERE.isEmpty())
        mInWHERE += " OR ";
      mInWHERE += MediaStore.Audio.Media.ARTIST +" LIKE " + like + " ";
      sortBy = ListSongSortBy.BY_ARTIST;
      sortOrderCustom = MediaStore.Audio.Media.ARTIST + " COLLATE NOCASE ASC, " + MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE ASC, " + MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
    }

    // Title combined with any other field overrides the sort to title, artist, album.
    if (searchTitle && (searchAlbum || searchArtist)) {
      sortBy = ListSongSortBy.BY_TITLE;
      sortOrderCustom = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC, " + MediaStore.Audio.Media.ARTIST + " COLLATE NOCASE ASC, " + MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE ASC";
    }

    /* set minimum duration of song in seconds */
    if (minDuration > 0)
      WHERE += " AND " + MediaStore.Audio.Media.DURATION + ">=" + minDuration * 1000;

    boolean foldersOnly = (showOnlyInFolder != null && !showOnlyInFolder.isEmpty());
    if (foldersOnly)
      WHERE += " AND " + MediaStore.Audio.Media.DATA+" LIKE " + DatabaseUtils.sqlEscapeString("%" + showOnlyInFolder + "%");

    /* build the WHERE clause */
    WHERE += " AND " + "(" + mInWHERE + ")";


    cursor = null;

    try {
        cursor = resolver.query(FROM, SELECT, WHERE, null, sortOrderCustom);
    } catch (SQLiteException ex) {
      Log.i(TAG, "getList: Error getting list of audio files " + ex);
        try {
         cursor = resolver.query(FROM, SELECT, WHERE, null, sortOrderCustom);
        } catch(SQLiteException ex2) {}
    }

    List<Object> ret = cursorToSongList(cursor, false);

    if (cursor != null)
      cursor.close();

    return ret;
  }

  /*
    builds one entry per group with the group's song count and total duration
  */
  private static List<Object> cursorToSongListAndCounter(Cursor cursor, ListSongSortBy sortBy) {

    if( mInstance == null )
      return null;

    List<Object> ret = null;

    // Walks rows in sort order and emits one map per run of neighbouring rows that share the
    // grouping field, with duration as the run's sum and counter as its length.
    if ((cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)) {
      ret = new ArrayList<Object>();
      Song song = null;
      Song songPrec = null;
      int counter = 0;
      int sumDuration = 0;
      List<String> groupNames = new ArrayList<>();


      for (;;) {
        if (cursor.isAfterLast())
          break;
        song = new Song();

        boolean gotValid = false;

        try {
          song.ID = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
        } catch (NumberFormatException | IllegalStateException e) {
        }
        song.filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        song.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        song.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        song.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        song.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));

        try {
          song.dateAdded = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
        } catch (NumberFormatException e) {
        }
        try {
          song.year = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR)));
        } catch (NumberFormatException e) {
        }
        try {
          song.track = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)));
        } catch (NumberFormatException e) {
        }

        try {
          song.duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
          gotValid = true;
        } catch (NumberFormatException e) {
        }

        if (! gotValid) {
            try {
          song.duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex("totalDuration")));
          } catch (IllegalStateException | NumberFormatException e) {
        }
        }
        
        song.exists = true;

        song.setExtension();

        if (song.album != null && song.album.equalsIgnoreCase("<unknown>"))
          song.album = "";

        if (song.artist != null && song.artist.equalsIgnoreCase("<unknown>"))
          song.artist = "";

        if (song.title != null && song.title.equalsIgnoreCase("<unknown>"))
          song.title = "";

        // Trace for rows A(100), A(200), B(50): the first two runs give counter 2 and sum 300, B
        // emits that group from songPrec, then starts again at counter 1 and sum 50.
        boolean sameField = isPrecFieldSame(songPrec, song, sortBy);
        if (sameField) {
          counter++;
          sumDuration += song.duration;
        } else {
          // songPrec holds the last row of the finished group, so that row's fields stand for the
          // whole group in the emitted map.
          songPrec.duration = sumDuration;
          songPrec.counter = counter;
          groupNames.add(songPrec.artist);
          ret.add(songPrec.toMap());
          counter = 1;
          sumDuration = song.duration;
        }
        cursor.moveToNext();
        // songPrec moves forward only while rows remain, so the last row stays in song for the
        // final emission below.
        if (!cursor.isAfterLast())
          songPrec = song;
      }
      // Emits the final group, which the loop never closes because no following row differs from
      // it.
      if (song != null) {
        song.duration = sumDuration;
        song.counter = counter;
        ret.add(song.toMap());
      }
    }
    return ret;
  }

  /**
   * Re-reads a queue of songs by exact file path, reusing the batched lookup so missing files come
   * back as exists=false entries.
   */
  public static List<Object> refreshSingleSongFromFilePathWithNameList(List<Song> currentWQueue) {

    if( mInstance == null )
      return null;

     if (currentWQueue == null || currentWQueue.size() == 0)
      return null;

    List<String> filePathList = new ArrayList<>();
    for (Song song : currentWQueue)
      filePathList.add(song.filePath);


    if (filePathList.size() == 0)
      return null;

    return getSingleSongFromFilePathWithNameList(filePathList, false);
  }

  /**
   * For each requested path, scans the songs for an equal filePath, marks a match as existing and
   * otherwise appends a placeholder; for paths [a, b] and songs [a] the list becomes [a,
   * b(exists=false)].
   */
  private static List<Song> checkSongsExistance(List<String> origList, List<Song> origSongs) {

    if( mInstance == null )
      return null;

    if (origList == null || origList.size() == 0)
      return null;

    if (origSongs == null)
      origSongs = new ArrayList<>();

    // Nested scan costs the product of both sizes, at most 700 by the number of songs returned per
    // batch.
    for (int i = 0; i < origList.size(); i++) {
      boolean found = false;
      int foundInd = -1;
      for (int j = 0; j < origSongs.size(); j++) {
        if (origList.get(i).equals(origSongs.get(j).filePath)) {
          found = true;
          foundInd = j;
          break;
        }
      }
      if (foundInd >= 0)
          origSongs.get(foundInd).exists = true;
      if (!found) {
        // add to extended list
          Song songTmp = new Song();
          songTmp.filePath = origList.get(i);
          songTmp.exists = false;

        origSongs.add(songTmp);
      }
    }

    return origSongs;
  }

  /*
    returns true when song1 is null or its grouping field equals the one of song2
  */
  private static boolean isPrecFieldSame(Song song1, Song song2, ListSongSortBy sortBy) {

    boolean ret = false;

    // A null first song means no group has started yet, so the current row joins the new group.
    if (song1 == null)
      return true;

    // BY_DATE and BY_GENRE keep the result false, so each row in those orders becomes its own
    // group.
    switch(sortBy) {
      case BY_TITLE:
        ret = song1.title.equals(song2.title);
        break;
      case BY_ARTIST:
        ret = song1.artist.equals(song2.artist);
        break;
      case BY_ALBUM:
        ret = song1.album.equals(song2.album);
          break;
      case BY_FOLDER:
        // Folder grouping compares parent directories, so "/m/a/x.mp3" and "/m/a/y.mp3" share the
        // group "/m/a".
        ret = new File(song1.filePath).getParent().equals(new File(song2.filePath).getParent());
        break;
    }

    return ret;
  }

  /**
   * Sort keys for the list and group queries; the query switches here have no BY_GENRE case.
   */
  public enum ListSongSortBy {
    BY_DATE,
    BY_TITLE,
    BY_ARTIST,
    BY_ALBUM,
    BY_GENRE,
    BY_FOLDER
  }

  /**
   * Direction used for SQL sorting and for the playlist name comparators.
   */
  public enum ListSortOrder {
    SORT_ASCENDING,
    SORT_DESCENDING
  }

  /**
   * getList handles the artist, album, playlist, now-playing and video kinds itself; the others
   * get no extra filter.
   */
  public enum ListSongKind {
    LIST_ALL,
    LIST_ARTIST,
    LIST_ALBUM,
    LIST_GENRE,
    LIST_PLAYLIST,
    LIST_NOW_PLAYING,
    LIST_LAST_NOW_PLAYING,
    LIST_LAST_PLAYED,
    LIST_INVOKED,
    LIST_VIDEO
  }

  /**
   * getGroupsList delegates GROUPS_PLAYLIST to M3UUtils, and getGroupTotalDuration returns 0 for
   * GROUPS_FOLDERS.
   */
  public enum ListGroupKind {
    GROUPS_ARTIST,
    GROUPS_ALBUM,
    GROUPS_GENRE,
    GROUPS_PLAYLIST,
    GROUPS_FOLDERS
  }

}
