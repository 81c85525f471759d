// Stand-in for Flutter's BinaryMessenger (not served by any registry here): channels register their
// handlers on it by name; no message codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
