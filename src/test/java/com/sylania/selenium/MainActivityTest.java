/*
 * Launches MainActivity and invokes one method on each of its four channels through the
 * DartExecutor: its own data channel and the flutter_media_db, flutteropengl and flutter_taglib
 * channels.
 */
package com.sylania.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePluginsAndTheDataChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both storage permissions are granted before any channel is called.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

        assertEquals(activity.getCacheDir().getAbsolutePath(), dart.invokeMethod("com.sylania.selenium.data", "getCacheDir", new HashMap<>()).value);
        assertEquals(Environment.getExternalStorageDirectory().toString(), dart.invokeMethod("flutter_media_db", "getExternalStorageDirectory", new HashMap<>()).value);
        // The opengl channel's cache directory is the activity's cache dir, the same one the data
        // channel reports.
        assertEquals(activity.getCacheDir().toString(), dart.invokeMethod("com.sylania/flutteropengl", "getCacheDirectory", new HashMap<>()).value);
        // Only a notImplemented reply is checked here, for a method name that flutter_taglib does
        // not have.
        assertTrue(dart.invokeMethod("flutter_taglib", "noSuchMethod", new HashMap<>()).isNotImplemented);
    }
}
