package com.sylania.selenium;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations for the data channel. A target that is not directly writable is written or
 * deleted through the SAF tree the user picked, when SAF_folder holds one.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * The picked SAF tree as a decoded Uri string, "" while none was picked.
     */
    public static String SAF_folder = "";

    /**
     * An existing file must be writable itself; a new one needs a writable folder.
     */
    public static boolean isWritable(File file) {
        if (file.exists()) return file.canWrite();
        File parent = file.getAbsoluteFile().getParentFile();
        return parent != null && parent.isDirectory() && parent.canWrite();
    }

    public static boolean copyFile(Context context, File source, File target) {
        try (InputStream in = new FileInputStream(source)) {
            OutputStream out = getOutputStream(context, target);
            if (out == null) return false;
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "copyFile: " + e);
            return false;
        }
    }

    /**
     * Renames the file, else copies it and deletes the source.
     */
    public static boolean moveFile(Context context, File source, File target) {
        if (source.renameTo(target)) return true;
        return copyFile(context, source, target) && deleteFile(context, source);
    }

    public static boolean deleteFile(Context context, File file) {
        if (file.delete()) return true;
        Uri document = getDocumentUri(file);
        if (document == null) return false;
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), document);
        } catch (Exception e) {
            Log.e(TAG, "deleteFile: " + e);
            return false;
        }
    }

    /**
     * A file in the app's cache dir, named after the given one.
     */
    public static File getTempFile(Context context, File file) {
        return new File(context.getCacheDir(), file.getName());
    }

    private static OutputStream getOutputStream(Context context, File target) throws IOException {
        if (isWritable(target)) return new FileOutputStream(target);
        Uri document = getDocumentUri(target);
        if (document == null) return null;
        ContentResolver resolver = context.getContentResolver();
        if (!target.exists()) {
            Uri parent = getDocumentUri(target.getParentFile());
            document = parent == null ? null
                    : DocumentsContract.createDocument(resolver, parent, "application/octet-stream", target.getName());
            if (document == null) return null;
        }
        return resolver.openOutputStream(document, "wt");
    }

    /**
     * The document of the file inside the picked tree, or null when no tree was picked or the file
     * lies outside it. A tree "VOLUME:sub" holds the files under ".../VOLUME/sub"; the volume
     * "primary" is the external storage dir.
     */
    private static Uri getDocumentUri(File file) {
        int at = SAF_folder.indexOf("/tree/");
        if (at < 0 || file == null) return null;
        // SAF_folder is decoded, so the tree id runs to the end, slashes of a sub folder included.
        String treeId = SAF_folder.substring(at + "/tree/".length());
        int colon = treeId.indexOf(':');
        if (colon < 0) return null;
        String volume = treeId.substring(0, colon);
        String path = file.getAbsolutePath() + "/";
        String relative;
        if ("primary".equals(volume)) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            relative = path.startsWith(root) ? path.substring(root.length()) : null;
        } else {
            int start = path.indexOf("/" + volume + "/");
            relative = start < 0 ? null : path.substring(start + volume.length() + 2);
        }
        String sub = treeId.substring(colon + 1);
        if (relative == null || !relative.startsWith(sub.isEmpty() ? "" : sub + "/")) return null;
        if (!relative.isEmpty()) relative = relative.substring(0, relative.length() - 1);
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(Uri.parse(SAF_folder).getAuthority(), treeId);
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, volume + ":" + relative);
    }
}
