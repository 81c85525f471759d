// Stand-in for Flutter's PlatformViewsController (not served by any registry here): no platform
// views exist, so detaching has nothing to release.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    public void onDetachedFromJNI() {
    }
}
