/*
 * Drives the flutter_taglib method channel through the app's MainActivity under Robolectric: text
 * tags, audio parameters and artwork on a generated MP3, and the permission flow that holds calls
 * until storage access is granted. start builds the activity, grants both storage permissions when
 * asked to, and takes the engine's Dart executor. mp3 writes a small file into the cache folder,
 * and call invokes a method and requires an immediate reply. The permission test replays Android's
 * answers through answer, which checks each request code and feeds the result back to the
 * activity.
 */
package com.sylania.flutter_taglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sylania.selenium.Args;
import com.sylania.selenium.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlutterTaglibPluginTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final List<String> EMPTY_TAGS = Arrays.asList("", "", "", "", "", "0", "0");

    /**
     * Kept so the permission test can destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;

    /** Starts the app, with read and write storage granted when granted is true. */
    private void start(boolean granted) {
        // setup() drives the activity through create, start and resume, so the Flutter engine
        // exists before its executor is taken.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        if (granted) shadowOf(activity.getApplication()).grantPermissions(READ, WRITE);
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /** A fresh MP3: ten MPEG-1 Layer III frames, 128 kbps, 44.1 kHz, stereo, silent. */
    private String mp3(String name) throws IOException {
        // Written under the activity's cache folder, one file per name.
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 10; i++) {
                // Only the first four bytes of each frame are set; the rest stay zero.
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                frame[3] = (byte) 0x64;
                out.write(frame);
            }
        }
        return file.getPath();
    }

    /** Calls the method and gives its answer, which must have come. */
    private Object call(String method, Object... keysAndValues) {
        // Requiring a reply here means call is only usable once permissions are granted; a parked
        // call would fail this assertion.
        DartExecutor.Reply reply = dart.invokeMethod("flutter_taglib", method, Args.of(keysAndValues));
        assertTrue(reply.replied);
        return reply.value;
    }

    @Test
    public void readsAndWritesTagsAndAudioParams() throws IOException {
        start(true);
        String file = mp3("tags.mp3");
        // A fresh file has no tags, so every slot is empty or zero.
        assertEquals(EMPTY_TAGS, call("getTag", "fileName", file));

        // setTag takes plain text; getTag answers its UTF-8 bytes, one ISO-8859-1 char a byte.
        List<String> tags = Arrays.asList("Café", "東京", "Album", "Comment", "Jazz", "1999", "7");
        assertEquals(true, call("setTag", "fileName", file, "tags", new ArrayList<>(tags)));
        List<String> read = new ArrayList<>();
        // Builds each expected string by reading the tag's UTF-8 bytes as ISO-8859-1, so ASCII
        // tags such as "Album" are unchanged, while "é" becomes the two chars "Ã©".
        for (String tag : tags) read.add(new String(tag.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        assertEquals(read, call("getTag", "fileName", file));
        // An empty file name or an empty tag list gives false, not an error.
        assertEquals(false, call("setTag", "fileName", "", "tags", new ArrayList<>(tags)));
        assertEquals(false, call("setTag", "fileName", file, "tags", new ArrayList<String>()));

        // The four values are fixed by the generated frames.
        assertEquals(Arrays.asList(261, 128, 44100, 2), call("getAudioParams", "fileName", file));
        String missing = file + ".missing.mp3";
        // A missing file gives null for both calls rather than an error.
        assertNull(call("getTag", "fileName", missing));
        assertNull(call("getAudioParams", "fileName", missing));
    }

    @Test
    public void setsAndGetsArtwork() throws IOException {
        start(true);
        String file = mp3("artwork.mp3");
        // A file without a picture gives null.
        assertNull(call("getArtwork", "fileName", file));
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        assertEquals(true, call("setArtwork", "fileName", file, "mimeType", "image/png", "imgData", png));
        assertArrayEquals(png, (byte[]) call("getArtwork", "fileName", file));

        // Both parts are written and reported; the new cover replaces the old one.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 4, 5};
        // No mimeType is passed here; the answer is a map with one result for the tags and one for
        // the artwork.
        assertEquals(Args.of("tagsResult", true, "artworkResult", true), call("setTagsAndArtwork", "fileName", file, "imgData", jpeg,
                "tags", new ArrayList<>(Arrays.asList("Title"))));
        assertArrayEquals(jpeg, (byte[]) call("getArtwork", "fileName", file));
        // A one-item tag list sets the first slot, which getTag answers first.
        assertEquals("Title", ((List<?>) call("getTag", "fileName", file)).get(0));
    }

    @Test
    public void parksTheCallUntilReadAndWriteAreGrantedAndReportsADenial() throws IOException {
        // No storage permission is granted, so the plugin must ask for it.
        start(false);
        String file = mp3("permission.mp3");
        ShadowActivity shadow = shadowOf(activity);

        DartExecutor.Reply reply = dart.invokeMethod("flutter_taglib", "getTag", Args.of("fileName", file));
        // A call that comes while the request is pending waits beside the first one.
        DartExecutor.Reply second = dart.invokeMethod("flutter_taglib", "getAudioParams", Args.of("fileName", file));
        assertFalse(reply.replied || second.replied);
        // Only READ is asked for first, with request code 1.
        assertArrayEquals(new String[]{READ}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);

        // After READ is granted, WRITE is requested with code 2 and the calls stay parked.
        answer(1, READ, true);
        assertFalse(reply.replied);
        assertArrayEquals(new String[]{WRITE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);

        answer(2, WRITE, true);
        // One grant of WRITE answers both parked calls.
        assertEquals(EMPTY_TAGS, reply.value);
        assertEquals(Arrays.asList(261, 128, 44100, 2), second.value);

        // READ is still granted from earlier, so only WRITE is asked for again, with code 2;
        // denying it ends the call with an error.
        shadowOf(activity.getApplication()).denyPermissions(WRITE);
        reply = dart.invokeMethod("flutter_taglib", "getTag", Args.of("fileName", file));
        answer(2, WRITE, false);
        assertTrue(reply.isError);
        assertEquals("PERMISSION DENIED", reply.errorCode);

        // Once the activity is gone, no request goes to it and the call is answered.
        controller.destroy();
        reply = dart.invokeMethod("flutter_taglib", "getTag", Args.of("fileName", file));
        // The call is answered with an error at once, with no answer() step.
        assertTrue(reply.isError);
    }

    @Test
    public void registerWithGivesTheSameChannel() throws IOException {
        start(true);
        String file = mp3("registrar.mp3");
        // A one-slot array lets the anonymous registrar hand out the listener it receives.
        final PluginRegistry.RequestPermissionsResultListener[] listener = {null};
        FlutterTaglibPlugin.registerWith(new PluginRegistry.Registrar() {
            public Activity activity() { return activity; }
            public Context activeContext() { return activity; }
            public BinaryMessenger messenger() { return dart; }
            public PluginRegistry.Registrar addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener resultListener) {
                listener[0] = resultListener;
                return this;
            }
        });
        // The legacy registration must add a permission result listener.
        assertNotNull(listener[0]);
        // The call goes through the executor's flutter_taglib channel and is answered there.
        assertEquals(EMPTY_TAGS, call("getTag", "fileName", file));
    }

    /** Delivers a permission answer as Android does: the grant state first, then the request's result. */
    private void answer(int requestCode, String permission, boolean granted) {
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permission);
        // Robolectric records a permission request as an activity started for a result; its
        // request code must match the expected one.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The two extras carry the names and results that the activity decodes in its permission
        // callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }
}
