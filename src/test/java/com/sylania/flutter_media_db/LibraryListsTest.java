/*
 * Calls the flutter_media_db channel methods getList, getListSearch, getGroupsList and
 * getGroupsTotalDuration. Before each test, MediaTestKit scans in a three-song library, and the
 * tests compare titles, group keys, counts and summed durations against it. Expected durations are
 * built from the durations the library reports for each song, not from fixed numbers, so they hold
 * whatever length the scanner measures for the silent frames.
 */
package com.sylania.flutter_media_db;

import static com.sylania.flutter_media_db.GetMedia.ListGroupKind.GROUPS_ALBUM;
import static com.sylania.flutter_media_db.GetMedia.ListGroupKind.GROUPS_ARTIST;
import static com.sylania.flutter_media_db.GetMedia.ListGroupKind.GROUPS_FOLDERS;
import static com.sylania.flutter_media_db.GetMedia.ListSongKind.LIST_ALBUM;
import static com.sylania.flutter_media_db.GetMedia.ListSongKind.LIST_ALL;
import static com.sylania.flutter_media_db.GetMedia.ListSongKind.LIST_ARTIST;
import static com.sylania.flutter_media_db.GetMedia.ListSongSortBy.BY_ALBUM;
import static com.sylania.flutter_media_db.GetMedia.ListSongSortBy.BY_ARTIST;
import static com.sylania.flutter_media_db.GetMedia.ListSongSortBy.BY_DATE;
import static com.sylania.flutter_media_db.GetMedia.ListSongSortBy.BY_FOLDER;
import static com.sylania.flutter_media_db.GetMedia.ListSongSortBy.BY_TITLE;
import static com.sylania.flutter_media_db.GetMedia.ListSortOrder.SORT_ASCENDING;
import static com.sylania.flutter_media_db.MediaTestKit.call;
import static com.sylania.flutter_media_db.MediaTestKit.join;
import static org.junit.Assert.assertEquals;

import com.sylania.flutter_media_db.GetMedia.ListGroupKind;
import com.sylania.flutter_media_db.GetMedia.ListSongKind;
import com.sylania.flutter_media_db.GetMedia.ListSongSortBy;
import com.sylania.flutter_media_db.GetMedia.ListSortOrder;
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

    /**
     * Each test starts from its own app and library: the stub provider is registered before the
     * app starts, then the songs are scanned and their maps are indexed by title.
     */
    @Before
    public void setUp() throws Exception {
        MediaStoreProvider.register();
        dart = MediaTestKit.start();
        MediaTestKit.library(dart);
        songs = MediaTestKit.byTitle(dart);
    }

    /**
     * The enums reach the channel as ordinals through MediaTestKit.call; the result is the
     * matching titles joined with commas, such as "One,Three,Two".
     */
    private String titles(ListSongKind kind, ListSongSortBy sortBy, ListSortOrder order, String name, int minDuration, String folder) {
        return join(call(dart, "getList", "songKind", kind, "sortBy", sortBy, "order", order,
                "stringToSearch", name, "minDuration", minDuration, "showOnlyInFolder", folder), "title");
    }

    private int duration(String... titles) {
        int sum = 0;
        // Assumes each named title is in the library and that its duration comes back as an
        // Integer; an unknown title throws NullPointerException.
        for (String title : titles) sum += (Integer) songs.get(title).get("duration");
        return sum;
    }

    private String groups(ListGroupKind groupKind, ListSongSortBy sortBy, ListSortOrder sortOrder, String key) {
        DartExecutor.Reply reply = call(dart, "getGroupsList", "groupKind", groupKind, "sortBy", sortBy,
                "sortOrder", sortOrder, "minDuration", 0);
        StringBuilder sb = new StringBuilder();
        // Each group is written as key:counter:duration, separated by spaces; for example, album
        // Alpha gives "Alpha:2:" followed by the durations of One and Two added together.
        for (Map<String, Object> g : MediaTestKit.songs(reply))
            sb.append(g.get(key)).append(':').append(g.get("counter")).append(':').append(g.get("duration")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void getListSortsEachWayAndFilters() {
        // by date, title, artist, album and folder; ascending then descending
        ListSongSortBy[] sortBy = {BY_DATE, BY_TITLE, BY_ARTIST, BY_ALBUM, BY_FOLDER};
        // Rows follow sortBy, and columns follow order.ordinal(). BY_DATE's first column,
        // Two,Three,One, is the order of the modification times set in MediaTestKit. BY_FOLDER
        // puts Two before One because, inside Music/a, x.mp3 sorts before y.mp3.
        String[][] expected = {{"Two,Three,One", "One,Three,Two"}, {"One,Three,Two", "Two,Three,One"},
                {"Three,One,Two", "Two,One,Three"}, {"One,Two,Three", "Three,Two,One"},
                {"Two,One,Three", "Three,One,Two"}};
        for (int i = 0; i < sortBy.length; i++)
            for (ListSortOrder order : ListSortOrder.values())
                assertEquals("sortBy " + sortBy[i], expected[i][order.ordinal()], titles(LIST_ALL, sortBy[i], order, "", 0, ""));

        assertEquals("One,Two", titles(LIST_ARTIST, BY_TITLE, SORT_ASCENDING, "Bee", 0, ""));
        assertEquals("Three", titles(LIST_ALBUM, BY_TITLE, SORT_ASCENDING, "Beta", 0, ""));
        // Two was written as 3 s of frames and reports about 3000, so durations come back in
        // milliseconds.
        assertEquals(3000, duration("Two"), 100);
        // minDuration 2 drops One, written as 1 s, and keeps Three and Two, written as 2 s and 3
        // s, so this bound counts in seconds against the millisecond durations.
        assertEquals("Three,Two", titles(LIST_ALL, BY_TITLE, SORT_ASCENDING, "", 2, ""));
        assertEquals("One,Two", titles(LIST_ALL, BY_TITLE, SORT_ASCENDING, "", 0, "/Music/a/"));
    }

    @Test
    public void getListSearchLooksInTitlesArtistsAndAlbums() {
        // "t" matches the capital T in Two and Three, so the title search ignores case; One has no
        // t and is left out.
        assertEquals("Three,Two", join(call(dart, "getListSearch", "searchInTitles", true, "stringToSearch", "t", "minDuration", 0), "title"));
        // "CE" matches artist Ace only, again ignoring case.
        assertEquals("Three", join(call(dart, "getListSearch", "searchInArtists", true, "stringToSearch", "CE", "minDuration", 0), "title"));
        assertEquals("One,Two", join(call(dart, "getListSearch", "searchInAlbums", true, "stringToSearch", "lph", "minDuration", 0), "title"));
    }

    @Test
    public void groupsByAlbumAndFolderWithTotalDurations() throws Exception {
        // Album Alpha holds One and Two, so its counter is 2 and its duration is their sum; Beta
        // holds only Three.
        assertEquals("Alpha:2:" + duration("One", "Two") + " Beta:1:" + duration("Three"), groups(GROUPS_ALBUM, BY_ALBUM, SORT_ASCENDING, "album"));
        String folders = groups(GROUPS_FOLDERS, BY_FOLDER, SORT_ASCENDING, "filePath");
        // Folder groups are keyed by one song's full filePath rather than the folder itself: y.mp3
        // stands for Music/a and z.mp3 for Music/b.
        assertEquals(MediaTestKit.file("Music/a/y.mp3") + ":2:" + duration("One", "Two") + " "
                + MediaTestKit.file("Music/b/z.mp3") + ":1:" + duration("Three"), folders);

        // The reply value has to be an Integer for this assertEquals(Object, Object) to equal the
        // autoboxed sum.
        assertEquals(duration("One", "Two"), call(dart, "getGroupsTotalDuration", "groupKind", GROUPS_ARTIST, "exactGroupName", "Bee").value);
        assertEquals(duration("Three"), call(dart, "getGroupsTotalDuration", "groupKind", GROUPS_ALBUM, "exactGroupName", "Beta").value);

        // a song of album Beta in folder c: folders b and c stay two groups
        MediaTestKit.scan(dart, MediaTestKit.song(MediaTestKit.MUSIC + "/c/w.mp3", "Four", "Ace", "Beta", 2, 2, null));
        // Four shares album Beta with Three but lies in Music/c, so it forms a third folder group.
        // It was written with the same 2 s of frames as Three, so Three's duration is used for it.
        assertEquals(folders + " " + MediaTestKit.file("Music/c/w.mp3") + ":1:" + duration("Three"), groups(GROUPS_FOLDERS, BY_FOLDER, SORT_ASCENDING, "filePath"));
    }

    @Test
    public void lastGroupOfSeveralSongsIsKept() {
        // rows by artist Ace, Bee, Bee: the last group, still being counted, is added too
        assertEquals("Ace:1:" + duration("Three") + " Bee:2:" + duration("One", "Two"), groups(GROUPS_ARTIST, BY_ARTIST, SORT_ASCENDING, "artist"));
    }
}
