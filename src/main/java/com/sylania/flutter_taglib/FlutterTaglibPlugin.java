/*
 * Exposes native tag reading and writing for audio files to Dart over the "flutter_taglib" method
 * channel, for both the registerWith and the FlutterPlugin/ActivityAware setup. onMethodCall first
 * checks storage read and then write permission; a call that lacks one is parked, and
 * onRequestPermissionsResult later replays or refuses every parked call. The bindings, the
 * registrar and the permission listener are held in static fields shared by all instances, and
 * PermissionManager reads them to pick a context or activity. Permitted calls go to JNIWrapper,
 * and its byte arrays and int arrays are turned into lists for the reply.
 */
package com.sylania.flutter_taglib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterTaglibPlugin
        implements
        FlutterPlugin,
        ActivityAware,
        MethodCallHandler,
        RequestPermissionsResultListener {
    /**
     * Request codes tell onRequestPermissionsResult which of the two permissions an answer belongs
     * to.
     */
    private static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL = 1;
    private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL = 2;
    private static final String ERROR_CODE_PERMISSION_DENIED = "PERMISSION DENIED";

    @SuppressLint("StaticFieldLeak")
    private static ActivityPluginBinding _binding;
    @SuppressLint("StaticFieldLeak")
    private static Registrar _registrar;
    private static FlutterPluginBinding _flutterPluginBinding;
    /**
     * Set by every constructor call, so it is the most recently created plugin; it is the instance
     * registered for permission answers.
     */
    private static FlutterTaglibPlugin _instance;
    private static String TAG = "FlutterTaglibPlugin";
    /**
     * Reassigned on each permission check with the application context of whichever binding is
     * present.
     */
    Context mContext = null;
    /**
     * The calls parked while a permission request is pending, in arrival order; its answer
     * replays them all or refuses them all.
     */
    private final List<Pair<MethodCall, Result>> _parkedCalls = new ArrayList<>();
    private List<String> sdCardPath;
    private final PermissionManager _permissionManager;

    /**
     * The anonymous PermissionManager reads the static bindings at call time, so it follows
     * whichever setup is attached when a check or request happens.
     */
    public FlutterTaglibPlugin() {
        _instance = this;
        _permissionManager =
                new PermissionManager() {
                    @Override
                    public boolean isPermissionGranted(String permissionName) {
                        try {
                            // The engine binding is preferred; the registrar is used only when no
                            // engine binding has been stored.
                            mContext = _flutterPluginBinding == null ? _registrar.activeContext().getApplicationContext() :
                                    _flutterPluginBinding.getApplicationContext();
                            return ContextCompat.checkSelfPermission(mContext, permissionName) == PackageManager.PERMISSION_GRANTED;
                        } catch (NullPointerException ignored) {
                        }
                        // Without a context the permission is assumed to be granted
                        return true;
                    }

                    @Override
                    public void askForPermission(String permissionName, int requestCode) {
                        Log.i(TAG, "askForPermission: " + permissionName);
                        Activity activity;
                        // onDetachedFromActivity clears _binding, so after a detach the request
                        // goes through the registrar instead.
                        if (_binding == null) {
                            // Registered via registerWith
                            activity = _registrar.activity();
                        } else {
                            // Attached via onAttachedToActivity
                            activity = _binding.getActivity();
                        }
                        ActivityCompat.requestPermissions(
                                activity,
                                new String[]{permissionName},
                                requestCode);
                    }
                };
    }

    /**
     * ISO-8859-1 maps every byte to the char of the same value, so any byte array decodes without
     * error: the bytes 0x41 0xE9 give "Aé" (U+0041, U+00E9). A null array throws, is caught here,
     * and yields "".
     */
    public static String convertCStringToJniSafeString(byte[] cString) {
        try {
            return new String(cString, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't convert the jbyteArray to jstring");
        }
        return "";
    }

    /**
     * Every parked call gets the same error code and description, with null details, and the queue
     * is left empty.
     */
    private void finishWithError(String errorCode, String errorDescription) {
        for (Pair<MethodCall, Result> parked : takeParkedCalls()) {
            parked.second.error(errorCode, errorDescription, null);
        }
    }

    /**
     * Replays the parked calls; one that still lacks a permission is parked again.
     */
    private void replayParkedCalls() {
        // Taking a copy before replaying means a replayed call that re-parks lands in an empty
        // queue, so the size check in onMethodCall asks again. Example: two calls parked for read;
        // read is granted; the first replay lacks write, is parked as entry 1 and triggers the
        // write request; the second is parked as entry 2 without a new request.
        for (Pair<MethodCall, Result> parked : takeParkedCalls()) {
            onMethodCall(parked.first, parked.second);
        }
    }

    /**
     * Copies the queue and then clears it, so the caller owns the returned calls and the shared
     * list can be refilled during iteration.
     */
    private List<Pair<MethodCall, Result>> takeParkedCalls() {
        List<Pair<MethodCall, Result>> parked = new ArrayList<>(_parkedCalls);
        _parkedCalls.clear();
        return parked;
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {

        // The registrar is stored before the plugin is built, because PermissionManager falls back
        // to it when no engine binding exists.
        _registrar = registrar;
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "flutter_taglib");
        channel.setMethodCallHandler(new FlutterTaglibPlugin());
        // _instance here is the plugin built on the previous line, since its constructor assigned
        // it.
        _registrar.addRequestPermissionsResultListener(_instance);

    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        _binding = binding;
        // The channel's handler gets the permission answers, as registerWith arranges for its own.
        _binding.addRequestPermissionsResultListener(_instance);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        _flutterPluginBinding = binding;
        // A new plugin is created for each engine attach, which also makes it the new _instance.
        final MethodChannel channel = new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "flutter_taglib");
        channel.setMethodCallHandler(new FlutterTaglibPlugin());
    }

    @Override
    public void onDetachedFromActivity() {
        _binding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        _binding = null;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    @SuppressLint("LongLogTag")
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Every case reads "fileName" from this map.
        final Map arguments = (Map) call.arguments;

        // Read is checked before write. The call is parked and returns without answering;
        // onRequestPermissionsResult answers later by replaying or by finishing with an error.
        // Only the first parked call asks, as Android takes one request at a time.
        if (!_permissionManager.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            _parkedCalls.add(new Pair<>(call, result));
            if (_parkedCalls.size() == 1) {
                _permissionManager.askForPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        REQUEST_CODE_PERMISSION_READ_EXTERNAL);
            }
            return;
        } else if (!_permissionManager.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            _parkedCalls.add(new Pair<>(call, result));
            if (_parkedCalls.size() == 1) {
                _permissionManager.askForPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        REQUEST_CODE_PERMISSION_WRITE_EXTERNAL);
            }
            return;
        }

        String fileName;
        byte[] imgData;
        byte[][] cStringTags;
        List<String> tagsList;
        switch (call.method) {
            case "getTag":
                // A null result from the native side is passed to Dart as null; otherwise each
                // entry is decoded with convertCStringToJniSafeString in order.
                cStringTags = JNIWrapper.getTag((String) arguments.get("fileName"));
                tagsList = new ArrayList<>();
                if (cStringTags == null) {
                    result.success(null);
                    return;
                }
                for (int i = 0; i < cStringTags.length; i++) {
                    tagsList.add(convertCStringToJniSafeString(cStringTags[i]));
                }

                result.success(tagsList);
                break;
            case "setTag":
                String[] tags;
                // Tags that are not an ArrayList answer false without calling the native code.
                if (arguments.get("tags") instanceof ArrayList) {
                    tags = (((List<String>) arguments.get("tags")).toArray(new String[0]));
                } else {
                    result.success(false);
                    break;
                }
                fileName = (String) arguments.get("fileName");
                // A missing or empty file name, or an empty tag list, answers false instead of
                // calling setTags.
                if (fileName == null || fileName.isEmpty() || tags == null || tags.length == 0) {
                    result.success(false);
                    break;
                }

                result.success(JNIWrapper.setTags(fileName, tags));
                break;
            case "getArtwork":
                result.success(JNIWrapper.getArtwork((String) arguments.get("fileName")));
                break;
            case "setArtwork":
                fileName = (String) arguments.get("fileName");
                imgData = (byte[]) arguments.get("imgData");
                // The MIME type is not checked and may be null when handed to setArtwork.
                String mimeType = (String) arguments.get("mimeType");

                // Missing or empty image bytes answer false without calling the native code.
                if (fileName == null || fileName.isEmpty() || imgData == null || imgData.length == 0) {
                    result.success(false);
                } else {
                    result.success(JNIWrapper.setArtwork(fileName, mimeType, imgData));
                }
                break;
            case "setTagsAndArtwork":
                fileName = (String) arguments.get("fileName");
                imgData = (byte[]) arguments.get("imgData");
                mimeType = (String) arguments.get("mimeType");

                // Either part may be missing: a part that is skipped reports false in the map.
                // Example: only imgData given yields tagsResult false and artworkResult with the
                // native result. Tags are written before the artwork.
                if (fileName == null || fileName.isEmpty()) {
                    result.success(false);
                } else {
                    boolean resultSetTags = false;
                    boolean resultSetArtwork = false;

                    if ((arguments.get("tags") instanceof ArrayList)) {
                        tags = (((List<String>) arguments.get("tags")).toArray(new String[0]));
                        if(tags!=null) {
                            resultSetTags = JNIWrapper.setTags(fileName, tags);
                        }
                    }

                    if(imgData!=null) {
                        resultSetArtwork = JNIWrapper.setArtwork(fileName, mimeType, imgData);
                    }

                    Map map = new HashMap();
                    map.put("tagsResult", resultSetTags);
                    map.put("artworkResult", resultSetArtwork);

                    result.success(map);
                }
                break;
            case "getAudioParams":
                List<Integer> params = new ArrayList<>();
                // Each native int is boxed into the reply list in order; a null array answers
                // null.
                int[] audioParams = JNIWrapper.getAudioParams((String) arguments.get("fileName"));
                if (audioParams == null) {
                    result.success(null);
                    return;
                }
                for (int audioParam : audioParams) {
                    params.add(audioParam);
                }
                result.success(params);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // The new binding replaces the one cleared by onDetachedFromActivityForConfigChanges, so
        // permission requests again use this activity.
        onAttachedToActivity(binding);
    }

    @Override
    public boolean onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for exactly one permission, so only the first result matters. Android
        // delivers empty results when the request is interrupted; the parked calls are then refused.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.i(TAG, "onRequestPermissionsResult: " + requestCode);
        // Both codes handle a grant by replaying and a denial by refusing all parked calls; true
        // marks the answer as consumed.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL:
                if (permissionGranted) {
                    replayParkedCalls();
                    return true;
                }
                finishWithError(
                        ERROR_CODE_PERMISSION_DENIED,
                        "WRITE EXTERNAL PERMISSION DENIED");
                return true;
            case REQUEST_CODE_PERMISSION_READ_EXTERNAL:
                if (permissionGranted) {
                    replayParkedCalls();
                    return true;
                }
                finishWithError(
                        ERROR_CODE_PERMISSION_DENIED,
                        "READ EXTERNAL PERMISSION DENIED");
                return true;
            default:
                // Codes this plugin never sent are left for other listeners.
                return false;
        }
    }

    /**
     * Separates checking a permission from asking for it, so onMethodCall can decide whether to
     * park a call without knowing which setup supplies the context or activity.
     */
    interface PermissionManager {
        boolean isPermissionGranted(String permissionName);

        void askForPermission(String permissionName, int requestCode);
    }


}
