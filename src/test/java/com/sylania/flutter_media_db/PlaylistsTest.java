/*
 * Exercises playlist handling of the media plugin against the stub media store: listing stored M3U
 * files, reading playlists as groups and song lists, writing and appending M3U text, keeping a
 * capped recently-listened playlist, and writing and reading the now-playing file. Before each
 * test, setUp registers the stub provider, starts the engine and loads the MediaTestKit library,
 * then keeps its file paths and a title-to-song-map index. The helpers build expected entries and
 * lists from those maps, so expected text follows the library's real durations and paths rather
 * than fixed numbers.
 */
package com.sylania.flutter_media_db;

import static com.sylania.flutter_media_db.GetMedia.ListGroupKind.GROUPS_PLAYLIST;
import static com.sylania.flutter_media_db.GetMedia.ListSongKind.LIST_NOW_PLAYING;
import static com.sylania.flutter_media_db.GetMedia.ListSongKind.LIST_PLAYLIST;
import static com.sylania.flutter_media_db.GetMedia.ListSongSortBy.BY_DATE;
import static com.sylania.flutter_media_db.GetMedia.ListSongSortBy.BY_TITLE;
import static com.sylania.flutter_media_db.GetMedia.ListSortOrder.SORT_ASCENDING;
import static com.sylania.flutter_media_db.GetMedia.ListSortOrder.SORT_DESCENDING;
import static com.sylania.flutter_media_db.MediaTestKit.call;
import static com.sylania.flutter_media_db.MediaTestKit.file;
import static com.sylania.flutter_media_db.MediaTestKit.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylania.stubs.MediaStoreProvider;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Playlists, M3U writing and the now-playing file on the library of MediaTestKit. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private DartExecutor dart;
    /**
     * Library file paths in the order MediaTestKit.library returns them; the tests pair indices 0,
     * 1 and 2 with the songs titled One, Two and Three.
     */
    private List<String> paths;
    /**
     * Song maps keyed by title, used to build expected values and song arguments.
     */
    private Map<String, Map<String, Object>> songs;

    @Before
    public void setUp() throws Exception {
        MediaStoreProvider.register();
        dart = MediaTestKit.start();
        paths = MediaTestKit.library(dart);
        songs = MediaTestKit.byTitle(dart);
    }

    /**
     * Creates the parent folders first, since folders such as Selenium/ may not exist yet, and
     * returns the path string that scans and calls then compare against.
     */
    private static String write(String path, String text) throws Exception {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    /**
     * A title missing from the library adds a null element; calling it with no titles gives the
     * empty list used for the error cases.
     */
    private List<Map<String, Object>> list(String... titles) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String title : titles) list.add(songs.get(title));
        return list;
    }

    private int duration(String title) {
        // The cast requires the library map to hold the duration as an Integer; any other boxed
        // type would throw ClassCastException.
        return (Integer) songs.get(title).get("duration");
    }

    /**
     * One extended entry, for example a song One of duration 200 at /m/one.mp3 gives
     * "#EXTINF:200,One\n/m/one.mp3\n".
     */
    private String entry(String title) {
        return "#EXTINF:" + duration(title) + "," + title + "\n" + songs.get(title).get("filePath") + "\n";
    }

    private DartExecutor.Reply playlist(String path) {
        // Asks for the songs of one playlist file by passing its path as the search string, with
        // no minimum duration.
        return call(dart, "getList", "songKind", LIST_PLAYLIST, "sortBy", BY_DATE, "order", SORT_ASCENDING, "stringToSearch", path, "minDuration", 0);
    }

    @Test
    public void storedPlaylistFilesFromTheAppFolderAndMediaStore() throws Exception {
        // The expected order b, own, z sorts by file name (b.m3u, mine.m3u, z.m3u); sorting by
        // full path would put both Music files before the Selenium one.
        String own = write("Selenium/mine.m3u", ""), b = write("Music/b.m3u", ""), z = write("Music/z.m3u", "");
        // Scanned and then deleted, so the store still has a record whose file is gone; neither
        // expected list contains it.
        String gone = write("Music/gone.m3u", "");
        MediaTestKit.scan(dart, own, b, z, gone);
        new File(gone).delete();

        assertEquals(List.of(b, own, z), call(dart, "getStoredPlaylistFiles", "sortBy", SORT_ASCENDING).value);
        assertEquals(List.of(z, own, b), call(dart, "getStoredPlaylistFiles", "sortBy", SORT_DESCENDING).value);
    }

    @Test
    public void playlistGroupsAndPlaylistSongs() throws Exception {
        // Extended playlist: One points at a library file with a listed duration of 100, and Gone
        // points at a file that is never created.
        String ext = write("Selenium/ext.m3u", "#EXTM3U\n#EXTINF:100,One\n" + paths.get(0) + "\n#EXTINF:50,Gone\n"
                + file("Music/gone.mp3") + "\n");
        // Plain playlist with bare paths and no EXTINF lines.
        write("Selenium/plain.m3u", paths.get(1) + "\n" + paths.get(2) + "\n");

        DartExecutor.Reply groups = call(dart, "getGroupsList", "groupKind", GROUPS_PLAYLIST, "sortBy", BY_TITLE, "sortOrder", SORT_ASCENDING);
        assertEquals("ext,plain", join(groups, "title"));
        // Each count is 2, so the missing Gone entry still counts.
        assertEquals("2,2", join(groups, "counter"));
        // ext totals its EXTINF durations, 100 + 50 = 150; plain has none, so its total comes from
        // the library durations of Two and Three.
        assertEquals("150," + (duration("Two") + duration("Three")), join(groups, "duration"));

        DartExecutor.Reply entries = playlist(ext);
        // The missing entry's title is "gone", from its file name, not "Gone" from its EXTINF
        // line.
        assertEquals("One,gone", join(entries, "title"));
        assertEquals("true,false", join(entries, "exists"));

        // The callback asserts that the removal reported success.
        M3UUtils.deleteSongsFromPlaylist(RuntimeEnvironment.getApplication(), List.of(paths.get(0)), ext, Assert::assertTrue);
        // Only One's two lines are removed; the header and Gone's EXTINF line are kept as written.
        assertEquals("#EXTM3U\n#EXTINF:50,Gone\n" + file("Music/gone.mp3") + "\n", Files.readString(file("Selenium/ext.m3u").toPath()));
    }

    @Test
    public void m3uTextExtendedOrPlainAndAppended() throws Exception {
        // The file does not exist yet, so writeM3U must create it.
        String w = file("Music/w.m3u").getPath();
        assertEquals(true, call(dart, "writeM3U", "songs", list("One", "Two"), "completeM3UFileName", w, "append", false).value);
        String written = "#EXTM3U\n" + entry("One") + entry("Two");
        assertEquals(written, Files.readString(file("Music/w.m3u").toPath()));
        // With append true, the existing extended text comes back first, followed by Three's entry
        // in the same extended form.
        assertEquals(written + entry("Three"),
                call(dart, "getM3UText", "songs", list("Three"), "completeM3UFileName", w, "append", true).value);

        // A plain file with no header: appending keeps the plain form, one path per line.
        String plain = write("Music/p.m3u", paths.get(0) + "\n");
        assertEquals(paths.get(0) + "\n" + paths.get(2) + "\n",
                call(dart, "getM3UText", "songs", list("Three"), "completeM3UFileName", plain, "append", true).value);
        // Without append, only the new songs' paths are returned.
        assertEquals(paths.get(2) + "\n",
                call(dart, "getM3UText", "songs", list("Three"), "completeM3UFileName", plain, "append", false).value);
        // An empty song list with no append argument is answered with an error.
        assertTrue(call(dart, "getM3UText", "songs", list(), "completeM3UFileName", plain).isError);
    }

    @Test
    public void limitedPlaylistKeepsTheNewestFirstTrimmedToMax() throws Exception {
        // The file that addSongToLimitedPlaylist maintains in the app's files folder, read back as
        // a playlist below.
        String last = RuntimeEnvironment.getApplication().getFilesDir() + "/lastListened.m3u";
        for (String title : List.of("One", "Two", "Three", "Two"))
            assertEquals(true, call(dart, "addSongToLimitedPlaylist", "song", songs.get(title), "maxNumberOfEntries", 10).value);
        // Newest first, and re-adding Two moves it to the front instead of listing it twice: One,
        // Two, Three, Two gives Two,Three,One.
        assertEquals("Two,Three,One", join(playlist(last), "title"));
        // The older entries keep their titles and durations in the file.
        assertTrue(Files.readString(new File(last).toPath()).contains("#EXTINF:" + songs.get("One").get("duration") + ",One\n"));

        // A copy of One's map with a path outside the library; with a maximum of 1, only this
        // entry is kept.
        Map<String, Object> other = new HashMap<>(songs.get("One"));
        other.put("filePath", "/elsewhere/new.mp3");
        call(dart, "addSongToLimitedPlaylist", "song", other, "maxNumberOfEntries", 1);
        // Its title "new" comes from the file name, not from the copied "One".
        assertEquals("new", join(playlist(last), "title"));
    }

    @Test
    public void nowPlayingFileWrittenAndReadBack() {
        String pl = RuntimeEnvironment.getApplication().getCacheDir() + "/nowPlaying";
        // The second call appends Three after One and Two.
        assertEquals(true, call(dart, "fastWritePL", "songs", list("One", "Two"), "completeM3UFileName", pl, "append", false).value);
        assertEquals(true, call(dart, "fastWritePL", "songs", list("Three"), "completeM3UFileName", pl, "append", true).value);

        DartExecutor.Reply read = call(dart, "fastReadPL", "completeM3UFileName", pl);
        // Every listed key read back matches the library maps of One, Two and Three in write
        // order; the key is the assertion message.
        for (String key : List.of("filePath", "ID", "title", "artist", "album", "duration", "exists"))
            assertEquals(key, join(list("One", "Two", "Three"), key), join(read, key));
        // A now-playing list request for the same file gives exactly the fastReadPL result.
        assertEquals(read.value, call(dart, "getList", "songKind", LIST_NOW_PLAYING, "sortBy", BY_DATE, "order", SORT_ASCENDING, "stringToSearch", pl).value);
        // An empty song list is answered with an error.
        assertTrue(call(dart, "fastWritePL", "songs", list(), "completeM3UFileName", pl).isError);
    }

    @Test
    public void playlistSongsAreBuiltFromTheLibraryMaps() throws Exception {
        // A group with only filePath set, pointing at the playlist; the call fills in the other
        // fields.
        Song pl = new Song();
        pl.filePath = write("Music/plain.m3u", paths.get(1) + "\n" + paths.get(2) + "\n");
        List<Integer> steps = new ArrayList<>();
        M3UUtils.getPlaylistListAsGroupsList2(new ArrayList<>(List.of(pl)), false, (step, s) -> steps.add(step));

        // One playlist gives a single progress step, numbered 0.
        assertEquals(List.of(0), steps);
        assertEquals(2, pl.counter);
        assertEquals(duration("Two") + duration("Three"), pl.duration);
        // filePath is replaced by the first entry's path, and the artist comes from that entry's
        // library song.
        assertEquals(paths.get(1), pl.filePath);
        assertEquals("Bee", pl.artist);
    }
}
