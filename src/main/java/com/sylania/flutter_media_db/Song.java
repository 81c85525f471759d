/*
 * Holds one audio entry's metadata and converts it to and from the key/value map exchanged with
 * Flutter, using the same key names in both directions; setExtension derives ext from filePath.
 */
package com.sylania.flutter_media_db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Song {
    /**
     * -1 until an ID is assigned or read from a map.
     */
    public int ID = -1;
    public String filePath;
    public List<String> playlistFilesPath;
    public String title;
    public String artist;
    public String album;
    public String mimeType;
    public String ext;
    public int year;
    public int track;
    public long dateAdded;
    public int duration;
    public boolean exists;
    public int counter;
    public String resolution;

    public Song() { }

    /**
     * Field-by-field copy; the playlist path list is shared, not cloned, so a change made through
     * one Song shows in the other.
     */
    public Song(Song song) {
        ID = song.ID;
        filePath = song.filePath;
        playlistFilesPath = song.playlistFilesPath;
        title = song.title;
        artist = song.artist;
        album = song.album;
        mimeType = song.mimeType;
        ext = song.ext;
        year = song.year;
        track = song.track;
        dateAdded = song.dateAdded;
        duration = song.duration;
        exists = song.exists;
        counter = song.counter;
        resolution = song.resolution;
    }

    /**
     * MAP CONVERSIONS
     */

    public Song(Object map) { // from Flutter map
        // Every int and boolean key must be present with the matching boxed type; a missing one
        // unboxes null and throws NullPointerException, and a Long where an int is expected throws
        // ClassCastException.
        Map songMap = (Map) map;
        this.ID = (int) songMap.get("ID");
        this.filePath = (String) songMap.get("filePath");
        this.playlistFilesPath = (List) songMap.get("playlistFilesPath");
        this.title = (String) songMap.get("title");
        this.artist = (String) songMap.get("artist");
        this.album = (String) songMap.get("album");
        this.mimeType = (String) songMap.get("mimeType");
        this.ext = (String) songMap.get("ext");
        this.year = (int) songMap.get("year");
        this.track = (int) songMap.get("track");
        // dateAdded may arrive as a Long or as an Integer; any other type becomes 0.
        try {
            this.dateAdded = (long) songMap.get("dateAdded");
        } catch (ClassCastException e) {
            try {
                this.dateAdded = (int) songMap.get("dateAdded");
            } catch (ClassCastException e1) {
                this.dateAdded = 0;
            }
        }
        this.duration = (int) songMap.get("duration");
        this.exists = (boolean) songMap.get("exists");
        this.counter = (int) songMap.get("counter");
        this.resolution = (String) songMap.get("resolution");
    }

    public void setExtension() {
        // Takes the text after the last '.' in the file name, e.g. "/a/b.mp3" gives "mp3". A name
        // with no '.' yields "".
        this.ext = "";
        if (filePath != null && !filePath.isEmpty()) {
            String[] fileNameSplit = filePath.substring(filePath.lastIndexOf('/') + 1).split("[.]");
            // A name that starts with a dot, such as ".hidden", gives "hidden", and split drops
            // trailing empty parts, so "a.b." gives "b".
            if (fileNameSplit.length > 1) {
                this.ext = fileNameSplit[fileNameSplit.length -1];
            }
        }
    }

    /**
     * The keys match those read by Song(Object), so the map this returns converts back; dateAdded
     * goes in as a long.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("ID", this.ID);
        map.put("filePath", this.filePath);
        map.put("playlistFilesPath", this.playlistFilesPath);
        map.put("title", this.title);
        map.put("artist", this.artist);
        map.put("album", this.album);
        map.put("mimeType", this.mimeType);
        map.put("ext", this.ext);
        map.put("year", this.year);
        map.put("track", this.track);
        map.put("dateAdded", this.dateAdded);
        map.put("duration", this.duration);
        map.put("exists", this.exists);
        map.put("counter", this.counter);
        map.put("resolution", this.resolution);

        return map;
    }
}
