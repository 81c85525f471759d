// Stand-in for the Flutter engine's plug-in registry (not served by any registry here): each
// plug-in added is attached to the engine, then to the activity.
package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final ActivityPluginBinding activityBinding;

    public PluginRegistry(FlutterEngine engine, ActivityPluginBinding activityBinding) {
        this.pluginBinding = new FlutterPlugin.FlutterPluginBinding(
                activityBinding.getActivity().getApplicationContext(), engine);
        this.activityBinding = activityBinding;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }

    public ActivityPluginBinding getActivityPluginBinding() {
        return activityBinding;
    }

    /** Detaches every plug-in from the activity, then from the engine. */
    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
