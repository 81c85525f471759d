// Stand-in for Flutter's FlutterEngine (not served by any registry here): the Dart executor, the
// plug-in registry, the platform views and the texture registry of one activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final PluginRegistry plugins;
    private long nextTextureId = 0;

    public FlutterEngine(Activity activity) {
        plugins = new PluginRegistry(this, new ActivityPluginBinding(activity));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Each texture gets a new SurfaceTexture under the next id. */
    public TextureRegistry getTextureRegistry() {
        return () -> {
            final long id = nextTextureId++;
            final SurfaceTexture texture = new SurfaceTexture((int) id);
            return new TextureRegistry.SurfaceTextureEntry() {
                @Override
                public SurfaceTexture surfaceTexture() {
                    return texture;
                }

                @Override
                public long id() {
                    return id;
                }
            };
        };
    }
}
