package com.sylania.flutter_media_db;

import static com.sylania.flutter_media_db.MediaTestKit.call;
import static com.sylania.flutter_media_db.MediaTestKit.join;
import static org.junit.Assert.assertEquals;

import com.sylania.stubs.MediaStoreProvider;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Library lists and groups on the three-song library of MediaTestKit. */
@RunWith(RobolectricTestRunner.class)
public class LibraryListsTest {
    private DartExecutor dart;
    private Map<String, Map<String, Object>> songs;

    @Before
    public void setUp() throws Exception {
        MediaStoreProvider.register();
        dart = MediaTestKit.start();
        MediaTestKit.library(dart);
        songs = MediaTestKit.byTitle(dart);
    }

    private String titles(int kind, int sortBy, int order, String name, int minDuration, String folder) {
        return join(call(dart, "getList", "songKind", kind, "sortBy", sortBy, "order", order,
                "stringToSearch", name, "minDuration", minDuration, "showOnlyInFolder", folder), "title");
    }

    private int duration(String... titles) {
        int sum = 0;
        for (String title : titles) sum += (Integer) songs.get(title).get("duration");
        return sum;
    }

    private String groups(int groupKind, int sortBy, int sortOrder, String key) {
        DartExecutor.Reply reply = call(dart, "getGroupsList", "groupKind", groupKind, "sortBy", sortBy,
                "sortOrder", sortOrder, "minDuration", 0);
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> g : MediaTestKit.songs(reply))
            sb.append(g.get(key)).append(':').append(g.get("counter")).append(':').append(g.get("duration")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void getListSortsEachWayAndFilters() {
        // by date, title, artist, album and folder; ascending then descending
        int[] sortBy = {0, 1, 2, 3, 5};
        String[][] expected = {{"Two,Three,One", "One,Three,Two"}, {"One,Three,Two", "Two,Three,One"},
                {"Three,One,Two", "Two,One,Three"}, {"One,Two,Three", "Three,Two,One"},
                {"Two,One,Three", "Three,One,Two"}};
        for (int i = 0; i < sortBy.length; i++)
            for (int order = 0; order < 2; order++)
                assertEquals("sortBy " + sortBy[i], expected[i][order], titles(0, sortBy[i], order, "", 0, ""));

        assertEquals("One,Two", titles(1, 1, 0, "Bee", 0, ""));
        assertEquals("Three", titles(2, 1, 0, "Beta", 0, ""));
        assertEquals(3000, duration("Two"), 100);
        assertEquals("Three,Two", titles(0, 1, 0, "", 2, ""));
        assertEquals("One,Two", titles(0, 1, 0, "", 0, "/Music/a/"));
    }

    @Test
    public void getListSearchLooksInTitlesArtistsAndAlbums() {
        assertEquals("Three,Two", join(call(dart, "getListSearch", "searchInTitles", true, "stringToSearch", "t", "minDuration", 0), "title"));
        assertEquals("Three", join(call(dart, "getListSearch", "searchInArtists", true, "stringToSearch", "CE", "minDuration", 0), "title"));
        assertEquals("One,Two", join(call(dart, "getListSearch", "searchInAlbums", true, "stringToSearch", "lph", "minDuration", 0), "title"));
    }

    @Test
    public void groupsByAlbumAndFolderWithTotalDurations() throws Exception {
        assertEquals("Alpha:2:" + duration("One", "Two") + " Beta:1:" + duration("Three"), groups(1, 3, 0, "album"));
        String folders = groups(4, 5, 0, "filePath");
        assertEquals(MediaTestKit.file("Music/a/y.mp3") + ":2:" + duration("One", "Two") + " "
                + MediaTestKit.file("Music/b/z.mp3") + ":1:" + duration("Three"), folders);

        assertEquals(duration("One", "Two"), call(dart, "getGroupsTotalDuration", "groupKind", 0, "exactGroupName", "Bee").value);
        assertEquals(duration("Three"), call(dart, "getGroupsTotalDuration", "groupKind", 1, "exactGroupName", "Beta").value);

        // a song of album Beta in folder c: folders b and c stay two groups
        MediaTestKit.scan(dart, MediaTestKit.song(MediaTestKit.MUSIC + "/c/w.mp3", "Four", "Ace", "Beta", 2, 2, null));
        assertEquals(folders + " " + MediaTestKit.file("Music/c/w.mp3") + ":1:" + duration("Three"), groups(4, 5, 0, "filePath"));
    }

    @Test
    public void lastGroupOfSeveralSongsIsKept() {
        // rows by artist Ace, Bee, Bee: the last group, still being counted, is added too
        assertEquals("Ace:1:" + duration("Three") + " Bee:2:" + duration("One", "Two"), groups(0, 2, 0, "artist"));
    }
}
