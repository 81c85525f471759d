package com.sylania.flutter_media_db;

import static com.sylania.flutter_media_db.GetMedia.ListSongKind.LIST_ALL;
import static com.sylania.flutter_media_db.GetMedia.ListSongSortBy.BY_TITLE;
import static com.sylania.flutter_media_db.GetMedia.ListSortOrder.SORT_ASCENDING;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sylania.selenium.Args;
import com.sylania.selenium.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Tagged MP3 files in the music folder, and the Dart side of the flutter_media_db channel. */
final class MediaTestKit {
    static final String MUSIC = Environment.DIRECTORY_MUSIC;

    /** Starts the app and returns its Dart executor. */
    static DartExecutor start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    /**
     * Calls the method with the given keys and values as its argument map, then runs the main looper.
     * An enum value goes as its ordinal, as Dart sends it.
     */
    static DartExecutor.Reply call(DartExecutor dart, String method, Object... keysAndValues) {
        for (int i = 1; i < keysAndValues.length; i += 2)
            if (keysAndValues[i] instanceof Enum) keysAndValues[i] = ((Enum<?>) keysAndValues[i]).ordinal();
        DartExecutor.Reply reply = dart.invokeMethod("flutter_media_db", method, Args.of(keysAndValues));
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> songs(DartExecutor.Reply reply) {
        return (List<Map<String, Object>>) reply.value;
    }

    /** The key's values in the reply's song maps, joined with ",". */
    static String join(DartExecutor.Reply reply, String key) {
        return join(songs(reply), key);
    }

    static String join(List<Map<String, Object>> songs, String key) {
        return songs.stream().map(s -> String.valueOf(s.get(key))).collect(Collectors.joining(","));
    }

    static File file(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** An MP3 of about the given seconds of silent 128 kb/s frames, with its ID3 tag written. */
    static String song(String path, String title, String artist, String album, int track, int seconds, byte[] picture) throws Exception {
        File f = file(path);
        f.getParentFile().mkdirs();
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0x64;
        try (OutputStream out = new FileOutputStream(f)) {
            for (int i = 0; i < seconds * 39; i++) out.write(frame);
        }
        AudioFile audio = AudioFileIO.read(f);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.TRACK, String.valueOf(track));
        tag.setField(FieldKey.YEAR, "2021");
        if (picture != null) {
            Artwork artwork = ArtworkFactory.getNew();
            artwork.setBinaryData(picture);
            artwork.setMimeType("image/png");
            tag.setField(artwork);
        }
        audio.commit();
        return f.getAbsolutePath();
    }

    /** Scans the paths in as the app does; the reply comes once all are done. */
    static DartExecutor.Reply scan(DartExecutor dart, String... paths) {
        return call(dart, "mediaRefreshFiles", "fileNames", new ArrayList<>(Arrays.asList(paths)));
    }

    /**
     * The library of three songs, added in date order Two, Three, One:
     * One (Bee, Alpha, track 1, 1 s, Music/a/y.mp3), Two (Bee, Alpha, 2, 3 s, Music/a/x.mp3),
     * Three (Ace, Beta, 1, 2 s, Music/b/z.mp3). Returns their paths in that order.
     */
    static List<String> library(DartExecutor dart) throws Exception {
        List<String> paths = List.of(song(MUSIC + "/a/y.mp3", "One", "Bee", "Alpha", 1, 1, null),
                song(MUSIC + "/a/x.mp3", "Two", "Bee", "Alpha", 2, 3, null),
                song(MUSIC + "/b/z.mp3", "Three", "Ace", "Beta", 1, 2, null));
        long[] added = {1_700_000_300_000L, 1_700_000_100_000L, 1_700_000_200_000L};
        for (int i = 0; i < 3; i++) new File(paths.get(i)).setLastModified(added[i]);
        scan(dart, paths.toArray(new String[0]));
        return paths;
    }

    /** getList LIST_ALL by title, ascending: the library's song maps by title. */
    static Map<String, Map<String, Object>> byTitle(DartExecutor dart) {
        DartExecutor.Reply all = call(dart, "getList", "songKind", LIST_ALL, "sortBy", BY_TITLE, "order", SORT_ASCENDING, "minDuration", 0);
        return songs(all).stream().collect(Collectors.toMap(s -> (String) s.get("title"), s -> s));
    }
}
