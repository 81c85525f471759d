package com.sylania.selenium;

import static com.sylania.selenium.DataChannelTest.call;
import static com.sylania.selenium.DataChannelTest.read;
import static com.sylania.selenium.DataChannelTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Playlists;

import com.sylania.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** renameFile and deleteFiles, whose playlists keep their MediaStore rows in step. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    private MainActivity activity;
    private File a;
    private File b;

    @Before
    public void start() throws IOException {
        // The provider is registered before the launch so the activity's resolver reaches this
        // new, empty database; the previous one is closed.
        MediaStoreProvider.register();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        a = new File(activity.getCacheDir(), "a.m3u");
        b = new File(activity.getCacheDir(), "b.m3u");
        ContentValues row = new ContentValues();
        // write returns the path, which becomes the row's _data.
        row.put(Playlists.DATA, write(a, "#EXTM3U"));
        row.put(Playlists.NAME, "a");
        activity.getContentResolver().insert(Playlists.EXTERNAL_CONTENT_URI, row);
    }

    /** The paths of a and b that have a playlist row. */
    private List<String> rows() {
        List<String> paths = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI, new String[]{Playlists.DATA}, null, null, null)) {
            while (c.moveToNext()) if (List.of(a.getPath(), b.getPath()).contains(c.getString(0))) paths.add(c.getString(0));
        }
        return paths;
    }

    @Test
    public void renameFileMovesThePlaylistRow() throws IOException {
        assertEquals(1, call(activity, "renameFile", "fileName", a.getPath(), "targetFileName", b.getPath()));
        assertEquals("#EXTM3U", read(b));
        assertEquals(List.of(b.getPath()), rows());
        // a is gone after the rename, so renaming it again replies 0.
        assertEquals(0, call(activity, "renameFile", "fileName", a.getPath(), "targetFileName", b.getPath()));
    }

    @Test
    public void deleteFilesDropsThePlaylistRow() {
        // The paths go in a mutable ArrayList, the list type Dart's arguments arrive as.
        assertEquals(1, call(activity, "deleteFiles", "fileNames", new ArrayList<>(List.of(a.getPath()))));
        assertFalse(a.exists());
        assertEquals(List.of(), rows());
        // a and its row are already gone, so a second delete replies 0.
        assertEquals(0, call(activity, "deleteFiles", "fileNames", new ArrayList<>(List.of(a.getPath()))));
    }
}
