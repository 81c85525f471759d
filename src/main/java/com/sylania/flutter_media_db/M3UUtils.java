/*
 * Static helpers that read, rewrite and summarize playlist files on disk in two formats. The
 * standard format has an optional #EXTM3U header and #EXTINF lines: getM3UText builds that text,
 * writeM3U writes it, and files are parsed through M3UToolSet.load into M3UFile and M3UItem
 * objects. The fast format stores seven plain lines per song, written by fastWritePL and read back
 * by fastReadPL in the same order. Methods that edit a playlist read its entries, change the list
 * in memory, delete the file and then write it again, so the rewrite always starts from an absent
 * file. Summaries take durations and tags either from #EXTINF data or from media lookups through
 * GetMedia.
 */
package com.sylania.flutter_media_db;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class M3UUtils {

    private static final String TAG = M3UUtils.class.getSimpleName();
    /**
     * Static, so the listener set through any instance is the one shared by the whole class.
     */
    private static OnM3UWrittenListener mM3UWrittenListener;

    /**
     * Keeps a recently played list in the app's private lastListened.m3u, newest first. Returns
     * false without touching the file when song is null or has an empty path; otherwise returns
     * the result of the rewrite. max is expected to be zero or more.
     */
    public static boolean addSongToLimitedPlaylist(Context context, Song song, int max) {
        boolean result = false;
        if (song != null && !"".equals(song.filePath)) {
            String plFile = context.getFilesDir().getAbsolutePath() + "/lastListened.m3u";
            List<String> songs = getM3UFileList(plFile, false);
            // The paths come from getM3UFileList and the titles and durations from the items
            // loaded here, and the loop pairs them by the same index i.
            List<M3UItem> items = M3UToolSet.load(plFile).getItems();
            List<Song> fullSongs = new ArrayList<>();
            // The new song goes in first, so it heads the list and the older entries follow in
            // their stored order.
            fullSongs.add(song);
            for (int i = 0; i < songs.size(); i++) {
                String path = songs.get(i);
                Song fullSong = new Song();
                fullSong.filePath = path;
                // Each older entry keeps its #EXTINF title and duration, 0 when it has none.
                fullSong.title = items.get(i).getName();
                fullSong.duration = Math.max(items.get(i).getDuration(), 0);
                // An older entry with the same path is skipped, so the song appears only once. For
                // example, [b, a, c] with song a gives [a, b, c].
                if (!song.filePath.equals(path)) {
                    fullSongs.add(fullSong);
                }
            }
            // A max of 0 empties the list, and the rewrite below then produces a file holding only
            // the header.
            if (fullSongs.size() > max) {
                // Entries are dropped from the tail until max are left, so the songs listened to
                // longest ago go first. For example, 11 entries with max 10 leave 10.
                while (fullSongs.size() > max) {
                    fullSongs.remove(fullSongs.size() - 1);
                }
            }
            // Deleting first makes getM3UText treat the file as new, so the result always gets the
            // #EXTM3U header and an #EXTINF line for each entry.
            deleteM3UFile(plFile);
            result = writeM3U(context, fullSongs, plFile, false);
        }
        return result;
    }

    // Delete a m3u file specified by the fullPath param
    public static boolean deleteM3UFile(String fullPath) {

        File objFile = new File(fullPath);
        return objFile.delete();
    }

    /**
     * Removes the listed paths from a playlist and rewrites it. The listener gets the write
     * result, or false when no path matched or the playlist has no entries. It is not called at
     * all when paths is null or empty.
     */
    public static void deleteSongsFromPlaylist(Context context, List<String> paths, String fullPath, OnM3UWrittenListener listener) {
        if (paths != null && paths.size() != 0) {
            List<String> songs = M3UUtils.getM3UFileList(fullPath, false);
            List<M3UItem> items = M3UToolSet.load(fullPath).getItems();
            if (songs != null && songs.size() != 0) {
                boolean found = false;
                for (int i = 0; i < paths.size(); i++) {
                    // indexOf finds only the first match, so one listed path removes one
                    // occurrence. A path listed twice removes two.
                    int index = songs.indexOf(paths.get(i));
                    if (index >= 0) {
                        songs.remove(index);
                        // The item at the same index is removed too, keeping both lists aligned
                        // for the rebuild below.
                        items.remove(index);
                        found = true;
                    }
                }
                if (found) {
                    // After deletion the rewrite gives the file a header even if it had none
                    // before.
                    M3UUtils.deleteM3UFile(fullPath);
                    List<Song> newSongs = new ArrayList<>();
                    for (int i = 0; i < songs.size(); i++) {
                        Song song = new Song();
                        song.filePath = songs.get(i);
                        // Each entry keeps its #EXTINF title and duration, 0 when it has none.
                        song.title = items.get(i).getName();
                        song.duration = Math.max(items.get(i).getDuration(), 0);
                        newSongs.add(song);
                    }
                    boolean written = M3UUtils.writeM3U(context, newSongs, fullPath, false);
                    if (listener != null) {
                        listener.M3UWrittenListener(written);
                    }
                } else {
                    if (listener != null) {
                        listener.M3UWrittenListener(false);
                    }
                }
            } else {
                if (listener != null) {
                    listener.M3UWrittenListener(false);
                }
            }
        }
    }

    // Read the playlist and retrieve the filepath of each song without any additional metadata from android
    public static List<Object> fastReadPL(String filepath, OnM3UWrittenListener listener) {
        List<Object> songs = new ArrayList<>();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filepath), StandardCharsets.UTF_8))) {
            String songPath;
            String read;
            // Each pass consumes up to seven lines. If the file ends partway through a record, the
            // last song keeps Song's defaults for the missing fields.
            while ((songPath = bufferedReader.readLine()) != null) {
                Song song = new Song();
                Map<String, Object> map = new HashMap<>();
                song.filePath = songPath;
                read = bufferedReader.readLine();
                if (read != null) {
                    try {
                        song.ID = Integer.valueOf(read);
                    } catch (NumberFormatException e) {
                        song.ID = -1;
                    }
                }
                read = bufferedReader.readLine();
                if (read != null) {
                    song.title = read;
                }
                read = bufferedReader.readLine();
                if (read != null) {
                    song.artist = read;
                }
                read = bufferedReader.readLine();
                if (read != null) {
                    song.album = read;
                }
                read = bufferedReader.readLine();
                if (read != null) {
                    try {
                        song.duration = Integer.valueOf(read);
                    } catch (NumberFormatException e) {
                        song.duration = 0;
                    }
                }
                read = bufferedReader.readLine();
                if (read != null) {
                    song.exists = "true".equals(read);
                }
                songs.add(song.toMap());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return songs;
    }

    // Write the playlist filepath and additional metadata in a m3u file, each song metadata occupy seven lines
    public static boolean fastWritePL(List<Map<String, Object>> m3u, String fullPath, boolean append, OnM3UWrittenListener listener) {
        boolean finished = false;
        File plFile = new File(fullPath);

        // Always create a new file if !append
        if (!append && plFile.exists()) {
            plFile.delete();
        }

        FileWriter fileWriter = null;
        int i = 0;
        boolean failed = false;

        try {
            fileWriter = new FileWriter(plFile, append);
            while (i < m3u.size()) {
                StringBuilder builder = new StringBuilder();
                int count = 0;
                // Records are grouped 300 to one append. For example, 650 songs give appends of
                // 300, 300 and 50.
                while (count < 300 && i < m3u.size()) {
                    builder.append((String) m3u.get(i).get("filePath"));
                    builder.append("\n");
                    builder.append((int) m3u.get(i).get("ID"));
                    builder.append("\n");
                    builder.append((String) m3u.get(i).get("title"));
                    builder.append("\n");
                    builder.append((String) m3u.get(i).get("artist"));
                    builder.append("\n");
                    builder.append((String) m3u.get(i).get("album"));
                    builder.append("\n");
                    builder.append((int) m3u.get(i).get("duration"));
                    builder.append("\n");
                    builder.append((boolean) m3u.get(i).get("exists"));
                    builder.append("\n");
                    count++;
                    i++;
                }
                fileWriter.append(builder);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The failure flag keeps finished false even though i may already equal the list size.
            failed = true;
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }
        // finished is true only when the index reached the end of the list and every append and
        // the close succeeded.
        if (i == m3u.size() && !failed) {
            finished = true;
        }
        if (listener != null) {
            listener.M3UWrittenListener(finished);
        }
        return finished;
    }

    // Call this method with extension != null to retrieve all files with the specified extension in a folder
    public static File[] getFileList(String dirPath, final String extension) {
        Log.d("Files", "Path: " + dirPath);
        File f;
        f = new File(dirPath);
        File[] files;
        if (!f.exists()) {
            f.mkdir();
            files = null;
        } else {
            files = f.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(extension);
                }
            });
        }
        return files;
    }

    /**
     * Unlike getM3UListNames, this gives an empty list rather than null when nothing is found.
     */
    public static List<String> getM3UCompleteFileListNames(String folderPath) {
        List<String> fileList = new ArrayList<>();
        File[] files = getFileList(folderPath, "m3u");
        if (files != null && files.length != 0) {
            for (File file : files) {
                fileList.add(file.getAbsolutePath());
            }
        }
        return fileList;
    }

    /**
     * Returns each item's stream location in file order, skipping null or empty ones. With
     * filePathOnly only the part after the last '/' is kept: /music/a/song.mp3 gives song.mp3, and
     * a value without '/' is kept whole.
     */
    public static List<String> getM3UFileList(String m3uFile, boolean filePathOnly) {

        M3UFile file = M3UToolSet.load(m3uFile);
        List<String> readableFile = new ArrayList<>();
        if (file.getItems().size() > 0) {
            for (M3UItem item : file.getItems()) {
                String s = item.getStreamURL();
                if (s != null && !"".equals(s)) {
                    if (filePathOnly) {
                        s = s.substring(s.lastIndexOf('/') + 1);
                    }
                    readableFile.add(s);
                }
            }
        }
        return readableFile;
    }

    /**
     * Returns null when there are no playlists. Otherwise each name loses its last four
     * characters, so rock.m3u gives rock.
     */
    public static List<String> getM3UListNames(String folderPath) {
        List<String> fileList = new ArrayList<>();
        File[] files = getFileList(folderPath, "m3u");
        if (files == null || files.length == 0) {
            return null;
        } else {
            for (File file : files) {
                fileList.add(file.getName().substring(0, file.getName().length() - 4));
            }
        }
        return fileList;
    }

    /**
     * Builds one map per playlist entry in playlist order. Each entry takes the first media result
     * that exists and whose path ends with the entry. Entries without such a result get a
     * placeholder with exists false. With filePathOnly the match uses only the file name, so
     * same-named files in different folders resolve to the first result.
     */
    public static List<Object> getM3USongList(String m3uFile, boolean filePathOnly) {
        List<String> filePath = M3UUtils.getM3UFileList(m3uFile, filePathOnly);
        List<Object> dbSongs = GetMedia.getSingleSongFromFilePathWithNameList(filePath, filePathOnly);
        if (dbSongs == null) {
            dbSongs = new ArrayList<>();
        }
        List<Object> res = new ArrayList<>();
        for (int i = 0; i < filePath.size(); i++) {
            boolean found = false;
            for (Object song : dbSongs) {
                String songPath = (String)((Map<?, ?>)song).get("filePath");
                try {
                    // A result whose exists or filePath is null throws here and is skipped by the
                    // empty catch.
                    if ((Boolean)((Map<?, ?>)song).get("exists") && songPath.endsWith(filePath.get(i))) {
                        found = true;
                        res.add(song);
                        break;
                    }
                } catch (NullPointerException npe) {
                }
            }
            if (!found) {
                Song song = new Song();
                song.filePath = filePath.get(i);
                song.exists = false;
                // The title is the name after the last '/' without its extension. For example,
                // /music/a/song.mp3 gives song, and /music/a/song gives song.
                String name = filePath.get(i).substring(filePath.get(i).lastIndexOf("/") + 1);
                song.title = name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
                res.add(song.toMap());
            }
        }
        return res;
    }

    /**
     * Counts every loaded item, including entries without a location that getM3UFileList would
     * skip. It gives 0 if loading throws a NullPointerException.
     */
    public static int getM3USongsCount(String m3uFile) {
        int res = 0;
        try {
            M3UFile file = M3UToolSet.load(m3uFile);
            res = file.getItems().size();
        } catch (NullPointerException npe) {

        }
        return res;
    }

    /**
     * The extended format is used when the file is missing or already has a header. A file with no
     * header keeps plain path lines. With append, the old text is copied line by line with '\n'
     * endings, and the new entries follow it. Without append, the old entries are dropped. For
     * example, a song with duration 215 and title Song adds #EXTINF:215,Song before its path.
     */
    public static String getM3UText(Context context, List<Song> songList, String plPath, boolean append) {
        String m3uText = "";
        File m3uFile = new File(plPath);
        boolean exist = m3uFile.exists();
        // If the playlist file does not exist or it has the "#EXTM3U" header, write the playlist with all the metadata
        if (!exist || M3UToolSet.load(plPath).getHeader() != null) {
            exist = true;
        } else {
            exist = false;
        }
        if (exist) {
            m3uText = "#EXTM3U\n";
        }
        if (append) {
            // Load the old m3u file with all its metadata
            String sCurrentLine;
            if (!m3uFile.exists()) {
                if (exist) {
                    m3uText = "#EXTM3U\n";
                }
            } else {
                try (BufferedReader buffer = new BufferedReader(new FileReader(m3uFile))) {
                    // Cleared before copying, because an existing extended file already carries
                    // its own header and the one set above would be duplicated.
                    m3uText = "";
                    while ((sCurrentLine = buffer.readLine()) != null) {
                        m3uText += sCurrentLine + "\n";
                    }
                } catch (final FileNotFoundException fnf) {
                    Log.e(TAG, "newM3UText: File not found: " + fnf.toString());
                } catch (final IOException ioe) {
                    Log.e(TAG, "newM3UText: Can not read file: " + ioe.toString());
                }
            }
        }
        // Update the m3u file and set the extm3u extension if necessary
        if (m3uText.isEmpty() && exist) {
            m3uText = "#EXTM3U\n";
        }
        for (int i = 0; i < songList.size(); i++) {
            if (exist) {
                m3uText = m3uText + "#EXTINF:" + songList.get(i).duration + "," + songList.get(i).title + "\n";
            }
            m3uText = m3uText + songList.get(i).filePath + "\n";
        }
        return m3uText;
    }

    /**
     * Summarizes every stored playlist as a map with total duration, entry count, name and first
     * entry location. It returns null when there are no playlist files.
     */
    public static List<Object> getPlaylistListAsGroupsList(GetMedia.ListSortOrder sortorder) {
        List<String> plFiles = GetMedia.getStoredPlaylistFiles(sortorder);
        if (plFiles == null || plFiles.size() == 0) {
            return null;
        }
        List<Object> res = new ArrayList<>();
        for (String file : plFiles) {
            M3UFile m3uFile = M3UToolSet.load(file);
            Map<String, Object> map;

            // Playlists with a header take their total from the durations stored in the file, so
            // no media lookup is needed.
            if (m3uFile.getHeader() != null) {
                int duration = 0;
                if (m3uFile.getItems().size() >= 0) {
                    for (M3UItem item : m3uFile.getItems()) {
                        if (item != null) {
                            duration += item.getDuration();
                        }
                    }
                    Song s = new Song();
                    s.duration = duration;
                    s.counter = m3uFile.getItems().size();
                    s.filePath = file;
                    // The name is the text between the last '/' and the last '.', so
                    // /data/pl/rock.m3u gives rock.
                    s.title = file.substring(file.lastIndexOf("/") + 1, file.lastIndexOf("."));
                    if (s.counter > 0) {
                        s.playlistFilesPath = new ArrayList<>();
                        s.playlistFilesPath.add(m3uFile.getItems().get(0).getStreamURL());
                    }
                    map = s.toMap();
                }
                else {
                    continue;
                }
            } else {
                // Playlists without a header are summed from media lookup results. counter still
                // counts every entry, including ones the lookup did not return.
                List<String> items = new ArrayList<>();
                for (int i = 0; i < m3uFile.getItems().size(); i++) {
                    items.add(m3uFile.getItems().get(i).getStreamURL());
                }
                List<Object> dbSong = GetMedia.getSingleSongFromFilePathWithNameList(items, false);
                int duration;
                if (dbSong != null) {
                    duration = 0;
                    for (Object song : dbSong) {
                        duration += (Integer) ((Map<?, ?>) song).get("duration");
                    }
                }
                else {
                    duration = 0;
                }
                Song s = new Song();
                s.filePath = file;
                s.duration = duration;
                s.counter = items.size();
                s.title = file.substring(file.lastIndexOf("/") + 1, file.lastIndexOf("."));
                if (s.counter > 0) {
                    s.playlistFilesPath = new ArrayList<>();
                    s.playlistFilesPath.add(m3uFile.getItems().get(0).getStreamURL());
                }
                map = s.toMap();
            }
            res.add(map);
        }
        // Return the complete list of playlists with all metadata
        return res;
    }

    /**
     * Enriches each playlist Song in place and reports it through the listener with its position.
     * With a null or empty list, the listener gets -1 and null once. An IndexOutOfBoundsException
     * or ConcurrentModificationException stops the loop, and later playlists are not reported.
     */
    public static void getPlaylistListAsGroupsList2(List<Song> plList, boolean filePathOnly, OnSongCompletedListener listener) {
        if (plList != null && plList.size() != 0) {
            int i = 0;
            try {
                for (Song pl : plList) {
                    M3UFile m3u = M3UToolSet.load(pl.filePath);

                    List<String> items = new ArrayList<>();
                    if (m3u.getItems().size() > 0) {
                        // counter is set only when the file has entries; otherwise the Song keeps
                        // its previous value.
                        pl.counter = m3u.getItems().size();
                        for (M3UItem item : m3u.getItems()) {
                            if (item != null) {
                                String location = item.getStreamURL();
                                if (location != null) {
                                    try {
                                        if (filePathOnly) {
                                            location = location.substring(location.lastIndexOf('/') + 1);
                                        }
                                        items.add(location);
                                    } catch (NullPointerException | IndexOutOfBoundsException e) {
                                    }
                                }
                            }
                        }
                    }
                    List<Object> dbSongs = GetMedia.getSingleSongFromFilePathWithNameList(items, filePathOnly);

                    List<Song> dbSong = new ArrayList<>();
                    if (dbSongs != null) {
                        // Matches follow playlist order, taking for each entry the first result
                        // whose path ends with it.
                        for (int in = 0; in < items.size(); in++) {
                            for (int j = 0; j < dbSongs.size(); j++) {
                                if (new Song(dbSongs.get(j)).filePath.endsWith(items.get(in))) {
                                    dbSong.add(new Song(dbSongs.get(j)));
                                    break;
                                }
                            }
                        }
                    }
                    if (dbSong.size() > 0) {
                        int duration = 0;
                        Song store = null;
                        for (int j = 0; j < dbSong.size(); j++) {
                            duration += dbSong.get(j).duration;
                            // The first matched song with a non-empty album and artist lends its
                            // tags. Its path also replaces pl.filePath, so the playlist's own path
                            // is no longer held in pl after this.
                            if (store == null && dbSong.get(j).album != null && dbSong.get(j).artist != null &&
                                    dbSong.get(j).album.compareTo("") != 0 && dbSong.get(j).artist.compareTo("") != 0) {
                                store = dbSong.get(j);
                                pl.filePath = store.filePath;
                                pl.album = store.album;
                                pl.artist = store.artist;
                            }
                        }
                        // Duration changes only when at least one entry matched.
                        pl.duration = duration;
                    }
                    if (listener != null) {
                        listener.songCompleted(i, pl);
                    }
                    i++;
                }
            } catch (IndexOutOfBoundsException | ConcurrentModificationException e) {
                e.printStackTrace();
            }
        } else {
            if (listener != null) {
                listener.songCompleted(-1, null);
            }
        }
    }

    // Write a m3u text (either already populated or empty depending by the @append input parameter)
    public static boolean writeM3U(Context context, List<Song> songList, String m3uTemplate, boolean append) {
        boolean textOK = false;
        String m3uText = "";

        m3uText = getM3UText(context, songList, m3uTemplate, append);

        if (!m3uText.isEmpty()) {
            textOK = writeM3UText(context, m3uTemplate, m3uText);
        }
        return textOK;
    }

    // Write a populated m3u file
    public static boolean writeM3UText(Context context, String m3uFilename, String m3uText) {

        boolean success = false;

        if (!m3uText.isEmpty()) {
            try (FileOutputStream fos = new FileOutputStream(m3uFilename);
                 OutputStreamWriter osw = new OutputStreamWriter(fos)) {
                osw.write(m3uText);
                // Closing before setting success means a failure while flushing on close counts as
                // a failed write.
                osw.close();
                success = true;
            } catch (final IOException ioe) {
                Log.e(TAG, "writeM3UText: Cannot write file: " + ioe.toString());
            }
        }
        return success;
    }

    public void setOnM3UWrittenListener(OnM3UWrittenListener listener) {
        mM3UWrittenListener = listener;
    }

    public interface OnM3UWrittenListener {
        void M3UWrittenListener(boolean success);
    }

    public interface OnSongCompletedListener {
        /**
         * step is the playlist's position in the list, or -1 with a null pl when there was nothing
         * to process.
         */
        void songCompleted(int step, Song pl);
    }

}
