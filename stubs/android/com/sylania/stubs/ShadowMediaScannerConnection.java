// Stand-in for Android's media scanner behind MediaScannerConnection.scanFile, replacing
// Robolectric's shadow, which only records the paths and never calls back. Each path is brought
// into the MediaStore stand-in (MediaStoreProvider): an audio file gets its row from its real tags
// and audio header read through jaudiotagger (duration in ms, date_added from the file's time in
// seconds), an .m3u file a playlist row, and a missing file loses its rows. The listener is then called at once with the path and the row's Uri (null when none).
package com.sylania.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    private static final Map<String, String> MIME_TYPES = Map.of("mp3", "audio/mpeg", "flac", "audio/flac",
            "ogg", "audio/ogg", "opus", "audio/ogg", "m4a", "audio/mp4", "wav", "audio/x-wav");

    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        TAGGER_LOG.setLevel(Level.OFF);
    }

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = scan(context.getContentResolver(), path);
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }

    /** Adds, rewrites or removes the path's row; returns its Uri, or null when it has none. */
    private static Uri scan(ContentResolver resolver, String path) {
        File file = new File(path);
        String[] args = {path};
        if (!file.isFile()) {
            resolver.delete(AUDIO, "_data=?", args);
            resolver.delete(PLAYLISTS, "_data=?", args);
            return null;
        }
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        boolean playlist = ext.equals("m3u");
        ContentValues values = new ContentValues();
        values.put("_data", path);
        if (playlist) {
            values.put("name", base);
        } else {
            AudioFile audio;
            try {
                audio = AudioFileIO.read(file);
            } catch (Exception e) {
                return null;
            }
            Tag tag = audio.getTag();
            values.put("title", text(tag, FieldKey.TITLE, base));
            values.put("artist", text(tag, FieldKey.ARTIST, "<unknown>"));
            values.put("album", text(tag, FieldKey.ALBUM, "<unknown>"));
            values.put("track", number(tag, FieldKey.TRACK));
            values.put("year", number(tag, FieldKey.YEAR));
            values.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
            values.put("mime_type", MIME_TYPES.getOrDefault(ext, "audio/" + ext));
            values.put("_size", file.length());
            values.put("date_added", file.lastModified() / 1000);
            values.put("is_music", 1);
        }
        Uri table = playlist ? PLAYLISTS : AUDIO;
        try (Cursor row = resolver.query(table, new String[]{"_id"}, "_data=?", args, null)) {
            if (!row.moveToFirst()) return resolver.insert(table, values);
            Uri uri = ContentUris.withAppendedId(table, row.getLong(0));
            resolver.update(uri, values, null, null);
            return uri;
        }
    }

    /** The tag's text for the key, or the fallback when it has none. */
    private static String text(Tag tag, FieldKey key, String fallback) {
        String value = (tag == null) ? "" : tag.getFirst(key).trim();
        return value.isEmpty() ? fallback : value;
    }

    /** The leading number of the tag's text for the key (a track "3/12" gives 3), or null. */
    private static Integer number(Tag tag, FieldKey key) {
        String digits = text(tag, key, "").replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? null : Integer.valueOf(digits);
    }
}
