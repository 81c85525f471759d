/*
 * Declares the native entry points that the plugin calls for tags, artwork and audio parameters;
 * the static block loads the taglib library before any of them can run.
 */
package com.sylania.flutter_taglib;

public class JNIWrapper {
    static {
        System.loadLibrary("taglib");
    }

    public static native byte[][] getTag(String fileName);
    public static native int[] getAudioParams(String fileName);
    public static native boolean setTags(final String fileName, final String[] tags);
    public static native boolean setArtwork(final String fileName, final String mimeType, byte[] imgBytes);
    public static native byte[] getArtwork(final String fileName);
}
