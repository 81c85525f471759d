/*
 * Adds a new instance of each of the three plug-in classes to the engine's plug-in registry, in
 * the listed order.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds the app's plug-ins to the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.sylania.flutter_media_db.FlutterMediaDbPlugin());
        flutterEngine.getPlugins().add(new com.sylania.flutter_taglib.FlutterTaglibPlugin());
        flutterEngine.getPlugins().add(new com.sylania.flutteropengl.FlutteropenglPlugin());
    }
}
