/*
 * Checks song lookups by full path or bare file name, refreshing song maps from their paths,
 * reading embedded artwork, and rebuilding the library after files are added, deleted or found by
 * walking the Music folder. Before each test, setUp registers the stub provider, starts the engine
 * and loads the MediaTestKit library. allTitles is the common check after a refresh: it lists
 * every song by title in ascending order.
 */
package com.sylania.flutter_media_db;

import static com.sylania.flutter_media_db.GetMedia.ListSongKind.LIST_ALL;
import static com.sylania.flutter_media_db.GetMedia.ListSongSortBy.BY_TITLE;
import static com.sylania.flutter_media_db.GetMedia.ListSortOrder.SORT_ASCENDING;
import static com.sylania.flutter_media_db.MediaTestKit.call;
import static com.sylania.flutter_media_db.MediaTestKit.file;
import static com.sylania.flutter_media_db.MediaTestKit.join;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylania.stubs.MediaStoreProvider;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Songs by path, artwork and media refresh on the library of MediaTestKit. */
@RunWith(RobolectricTestRunner.class)
public class SongsByPathAndRefreshTest {
    private DartExecutor dart;
    private List<String> paths;

    @Before
    public void setUp() throws Exception {
        MediaStoreProvider.register();
        dart = MediaTestKit.start();
        paths = MediaTestKit.library(dart);
    }

    private String allTitles() {
        // A minimum duration of 0 keeps any song from being filtered out by length.
        return join(call(dart, "getList", "songKind", LIST_ALL, "sortBy", BY_TITLE, "order", SORT_ASCENDING, "minDuration", 0), "title");
    }

    @Test
    public void songsByFullPathOrFileNameAndUpdatedFromPaths() {
        // This path is never created.
        String missing = file("Music/q.mp3").getPath();
        // By full path, the path with no library song is dropped from the answer rather than
        // returned empty.
        DartExecutor.Reply full = call(dart, "getSingleSongFromFilePathWithNameList",
                "fileNames", new ArrayList<>(List.of(paths.get(0), missing)), "useOnlyFileName", false);
        assertEquals("One", join(full, "title"));
        // /elsewhere/ is not a library folder, so with useOnlyFileName any matches come from the
        // file name alone.
        DartExecutor.Reply names = call(dart, "getSingleSongFromFilePathWithNameList",
                "fileNames", new ArrayList<>(List.of("/elsewhere/x.mp3", "z.mp3")), "useOnlyFileName", true);
        assertEquals("Three,Two", join(names, "title"));
        // An empty name list is answered with an error.
        assertTrue(call(dart, "getSingleSongFromFilePathWithNameList", "fileNames", new ArrayList<>()).isError);

        // Both maps come back in input order, keeping their paths; the missing one has a null
        // title and exists false.
        DartExecutor.Reply updated = call(dart, "updateSongsFromFilePaths",
                "songs", List.of(Map.of("filePath", paths.get(2)), Map.of("filePath", missing)));
        assertEquals(paths.get(2) + "," + missing, join(updated, "filePath"));
        assertEquals("Three,null", join(updated, "title"));
        assertEquals("true,false", join(updated, "exists"));
    }

    @Test
    public void songArtworkFromTheFileOrNoneForAnEmptyPath() throws Exception {
        // The bytes are embedded as the song's picture and must come back unchanged.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        String path = MediaTestKit.song("Music/art.mp3", "Art", "Bee", "Alpha", 3, 1, picture);

        assertArrayEquals(picture, (byte[]) call(dart, "getSongArtwork", "completeFileName", path).value);
        // An empty path gives an empty array, not null or an error.
        assertArrayEquals(new byte[0], (byte[]) call(dart, "getSongArtwork", "completeFileName", "").value);
    }

    @Test
    public void refreshedFilesAppearOrDisappear() throws Exception {
        // Four is added in a subfolder and One's file is deleted before the scan of both paths.
        String four = MediaTestKit.song("Music/c/four.mp3", "Four", "Cee", "Gamma", 1, 1, null);
        new File(paths.get(0)).delete();

        DartExecutor.Reply reply = MediaTestKit.scan(dart, four, paths.get(0));
        assertTrue(reply.replied && !reply.isError);
        // The deleted One drops out and Four appears.
        assertEquals("Four,Three,Two", allTitles());
    }

    @Test
    public void externalStorageRefreshWalksTheMusicFolder() throws Exception {
        // Two folders deep, so the walk must descend into subfolders to find it.
        MediaTestKit.song("Music/c/d/four.mp3", "Four", "Cee", "Gamma", 1, 1, null);
        File list = file("Music/list.m3u");
        Files.writeString(list.toPath(), paths.get(1) + "\n");
        File twice = file("Music/twice.m3u");
        Files.writeString(twice.toPath(), paths.get(2) + "\n");
        // Inserted twice into the store; the stored list below still shows it once.
        for (int i = 0; i < 2; i++) MediaRefresh.insertMediaStorePL(RuntimeEnvironment.getApplication(), twice.getPath());
        // Deleted before the refresh, so One must drop out.
        new File(paths.get(0)).delete();

        DartExecutor.Reply reply = call(dart, "mediaRefreshExternalStorage");
        assertTrue(reply.replied && !reply.isError);
        assertEquals("Four,Three,Two", allTitles());
        // The playlist found by the walk and the inserted one, in ascending order, each listed
        // once.
        assertEquals(List.of(list.getPath(), twice.getPath()), call(dart, "getStoredPlaylistFiles", "sortBy", SORT_ASCENDING).value);
    }
}
