/*
 * Turns a content or file URI into a file path where one is exposed, and otherwise reads a URI's
 * whole content into memory; MainActivity uses the second when the first gives null. Document URIs
 * from the external storage, downloads and media providers become either a direct path or a query
 * on the provider's table. Other content URIs are queried for the DATA column, file URIs give
 * their path, and anything else yields null.
 */
package com.sylania.selenium;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PathUtil {
    static String TAG = "PathUtil";
    static boolean DEBUG = false;


    /**
     * Reads in 1 KB chunks into a growing buffer, so the whole content is held in memory; IO,
     * runtime and out-of-memory errors return null, including the NullPointerException from a null
     * stream.
     */
    public static byte[] getBytesFromUri(Uri uri, Context context) {
        try (InputStream iStream = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len;
            while ((len = iStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } catch (RuntimeException | OutOfMemoryError | IOException e) {
            Log.e(TAG, "error retrieving bytearray from uri " + uri);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * selection and selectionArgs stay null except for media documents, where they pick one row by
     * id.
     */
    @SuppressLint("NewApi")
    public static String getPath(final Context context, Uri uri) {
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String selection = null;
        String[] selectionArgs = null;

        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Example: the id "primary:Music/a.mp3" splits into "primary" and "Music/a.mp3",
                // giving the external storage directory plus "/Music/a.mp3".
                final String[] split = docId.split(":");
                if(DEBUG)Log.i(TAG, "isExternalStorageDocument " + split);

                // Only the primary volume maps to a path here; a document on another volume
                // falls through to the query below, which finds no path for it.
                if ("primary".equals(split[0]))
                    return Environment.getExternalStorageDirectory() + "/" + split[1];

            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Only a numeric document id has a public_downloads row; any other id has no path.
                try {
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                } catch (NumberFormatException e) {
                    return null;
                }

                if(DEBUG)Log.i(TAG, "isDownloadsDocument " + id);

            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // Example: "audio:123" selects the audio table with _id=123; a type other than
                // image, video or audio keeps the document URI but still sets the selection.
                final String type = split[0];

                if(DEBUG)Log.i(TAG, "isMediaDocument docId:" + docId + "  type: " + type);

                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[] {
                        split[1]
                };
            }
        }

        if(DEBUG)Log.i(TAG, "scheme:" + uri.getScheme());

        // Only the DATA column is asked for; a null cursor, a missing column or an empty result
        // all end in null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            try (Cursor cursor = context.getContentResolver()
                        .query(uri, projection, selection, selectionArgs, null)) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Each of these three checks compares the URI's authority with one system documents provider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
