// Stand-in for MediaMetadataRetriever's embedded picture, which Robolectric does not give
// (getEmbeddedPicture returns null there): the picture is read through jaudiotagger from the file
// set as the data source.
package com.sylania.stubs;

import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private String path;

    /** Like Android, a path naming no file is refused. */
    @Implementation
    protected void setDataSource(String path) {
        if (path == null || !new File(path).isFile())
            throw new IllegalArgumentException("no file: " + path);
        this.path = path;
    }

    /** The first picture in the file's tag, or null when it has none. */
    @Implementation
    protected byte[] getEmbeddedPicture() {
        try {
            Tag tag = AudioFileIO.read(new File(path)).getTag();
            Artwork artwork = (tag == null) ? null : tag.getFirstArtwork();
            return (artwork == null) ? null : artwork.getBinaryData();
        } catch (Exception e) {
            return null;
        }
    }
}
