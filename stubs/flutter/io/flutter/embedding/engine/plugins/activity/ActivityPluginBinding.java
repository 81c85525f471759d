// Stand-in for Flutter's ActivityPluginBinding (not served by any registry here): the activity and
// the permission-result listeners that plug-ins add on it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<RequestPermissionsResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        listeners.add(listener);
    }

    /** Hands the answer to each listener until one handles it. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (RequestPermissionsResultListener listener : new ArrayList<>(listeners)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) return true;
        }
        return false;
    }
}
