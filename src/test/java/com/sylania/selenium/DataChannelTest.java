/*
 * Drives MainActivity's "com.sylania.selenium.data" channel under Robolectric as Dart would: each
 * call goes through the Flutter engine's DartExecutor, and the test checks the reply and the files
 * in the activity's cache dir. start launches a fresh activity and stores it, so it must run
 * before call or dir are used. A second start replaces both, and later calls reach the new
 * activity. write, read and the static call are shared with the other test classes.
 */
package com.sylania.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {
    /**
     * Set by start; the instance call overload always talks to the activity held here.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The current activity's cache dir; every test file is made inside it.
     */
    private File dir;

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume; a null intent is a plain
        // launch.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        dir = controller.get().getCacheDir();
    }

    /** Calls the data channel as Dart does, arguments given as key, value, ... */
    static Object call(MainActivity activity, String method, Object... keysAndValues) {
        // Args.of pairs the varargs and casts each key to String, so an odd count throws
        // ArrayIndexOutOfBoundsException; value is the reply's result.
        return activity.getFlutterEngine().getDartExecutor().invokeMethod("com.sylania.selenium.data", method, Args.of(keysAndValues)).value;
    }

    private Object call(String method, Object... keysAndValues) {
        return call(controller.get(), method, keysAndValues);
    }

    static String write(File file, String text) throws IOException {
        // Returns the path, so a written file can go straight in as a call argument.
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void isWriteable() throws IOException {
        start(null);
        assertEquals(true, call("isWriteable", "fileName", write(new File(dir, "a.mp3"), "a")));
        // The parent folder does not exist, so the same kind of path now gives false.
        assertEquals(false, call("isWriteable", "fileName", dir + "/missing/a.mp3"));
    }

    @Test
    public void copyFile() throws IOException {
        start(null);
        String a = write(new File(dir, "a.mp3"), "a");
        // A copy replies 1 and the target gets the source's bytes; a target in a missing folder
        // replies 0.
        assertEquals(1, call("copyFile", "fileName", a, "targetFileName", dir + "/b.mp3"));
        assertEquals("a", read(new File(dir, "b.mp3")));
        assertEquals(0, call("copyFile", "fileName", a, "targetFileName", dir + "/missing/b.mp3"));
    }

    @Test
    public void moveFile() throws IOException {
        start(null);
        String a = write(new File(dir, "a.mp3"), "a");
        assertEquals(1, call("moveFile", "fileName", a, "targetFileName", dir + "/b.mp3"));
        assertEquals("a", read(new File(dir, "b.mp3")));
        assertFalse(new File(a).exists());
        // The first move removed a.mp3, so moving it again replies 0.
        assertEquals(0, call("moveFile", "fileName", a, "targetFileName", dir + "/c.mp3"));
    }

    @Test
    public void writeFile() throws IOException {
        start(null);
        assertEquals(1, call("writeFile", "fileName", dir + "/a.m3u", "text", "#EXTM3U"));
        assertEquals("#EXTM3U", read(new File(dir, "a.m3u")));
        // An empty fileName replies 0, the same as a missing folder.
        assertEquals(0, call("writeFile", "fileName", "", "text", "#EXTM3U"));
        assertEquals(0, call("writeFile", "fileName", dir + "/missing/a.m3u", "text", "#EXTM3U"));
    }

    @Test
    public void pickedFolderLiftsTheAskAndIsRestoredOnTheNextStart() {
        // The only volume, mounted and not emulated, is taken for a card.
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalCacheDir(), Environment.MEDIA_MOUNTED);
        // The storage state is set before the launch, so the activity starts with the card already
        // mounted.
        start(null);
        String missing = dir + "/missing/a.mp3";
        // Before any folder is picked, the failing copy replies -1, not the 0 seen in copyFile.
        assertEquals(-1, call("copyFile", "fileName", missing, "targetFileName", dir + "/b.mp3"));

        assertEquals(true, call("requestOpenDocument"));
        ShadowActivity shadow = shadowOf(controller.get());
        // requestOpenDocument started the tree picker for a result; the test pulls that intent and
        // answers it as the system would.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:Music");
        // The picked tree comes back as RESULT_OK data, after which the same failing copy replies
        // 0.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        String folder = "content://com.android.externalstorage.documents/tree/1234-5678:Music";
        assertEquals(folder, FileUtil.SAF_folder);
        assertEquals(0, call("copyFile", "fileName", missing, "targetFileName", dir + "/b.mp3"));

        // Clearing the static field before a new start shows the folder is brought back from what
        // the app keeps across starts, not from the field.
        FileUtil.SAF_folder = "";
        start(null);
        assertEquals(folder, FileUtil.SAF_folder);
    }

    @Test
    public void sharedFilesAreAnsweredOnce() throws IOException {
        // The provider is registered before the launch, so content Uris of "shared.test" resolve
        // once intents arrive.
        Robolectric.setupContentProvider(Shared.class, "shared.test");
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///music/a.mp3"), "audio/mpeg"));
        assertEquals(List.of("/music/a.mp3"), call("getSharedFile"));
        // The shared file is answered once; the next call gets null.
        assertNull(call("getSharedFile"));

        Uri blob = Uri.parse("content://shared.test/blob");
        // The resolver hands out these bytes when the blob Uri is opened.
        shadowOf(controller.get().getContentResolver()).registerInputStream(blob, new ByteArrayInputStream("b".getBytes()));
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://shared.test/song"));
        clip.addItem(new ClipData.Item(blob));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*");
        send.setClipData(clip);
        controller.newIntent(send);
        // song resolves to its _data path; blob has only a display name, so its bytes are copied
        // into the cache dir as b.mp3.
        assertEquals(List.of("/music/song.mp3", dir + "/b.mp3"), call("getSharedFile"));
        assertEquals("b", read(new File(dir, "b.mp3")));
        assertNull(call("getSharedFile"));

        // A downloads document with a non-numeric id has no path, so its bytes are copied.
        String downloads = "com.android.providers.downloads.documents";
        // This resolve info lists the downloads authority as a documents provider, so
        // DocumentsContract treats its Uris as document Uris.
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = downloads;
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        Robolectric.setupContentProvider(Shared.class, downloads);
        Uri download = DocumentsContract.buildDocumentUri(downloads, "msf:12");
        shadowOf(controller.get().getContentResolver()).registerInputStream(download, new ByteArrayInputStream("d".getBytes()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(download, "audio/mpeg"));
        // Shared names every Uri but "/song" b.mp3, so the download is copied over the earlier
        // b.mp3 and now holds "d".
        assertEquals(List.of(dir + "/b.mp3"), call("getSharedFile"));
        assertEquals("d", read(new File(dir, "b.mp3")));
    }

    /** Shares "song" with a `_data` path and "blob" with only a display name. */
    public static class Shared extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the path "/song" gets a _data column; any other Uri gets one row whose display
            // name is b.mp3.
            boolean song = uri.getPath().equals("/song");
            MatrixCursor c = new MatrixCursor(new String[]{song ? "_data" : OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{song ? "/music/song.mp3" : "b.mp3"});
            return c;
        }

        /**
         * onCreate returns true so the provider can be used; the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
