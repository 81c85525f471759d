// The start: stands in for the Dart half of the app. Registers the MediaStore stand-in, launches
// MainActivity as Android does, then plays a calls file (-Dcalls=PATH) line by line, granting each
// permission the app asks for as a user tapping Allow:
//   CHANNEL METHOD JSON   prints "CHANNEL METHOD -> REPLY" once the reply has come
//   listen CHANNEL        prints each event of that event channel as it comes
// In JSON, a string "@bytes:PATH" becomes that file's bytes, and ${external} in a line stands for
// the external storage directory.
package com.sylania.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.sylania.selenium.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long REPLY_WAIT_MS = 2000;

    @Test
    public void run() throws Exception {
        MediaStoreProvider.register();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app's task runs while its activity does, as Android lists it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = activity.getComponentName();
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim().replace("${external}", external);
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("listen")) {
                final String channel = parts[1];
                System.out.println("listen " + channel + " -> " + (dart.listen(channel, printer(channel)) ? "listening" : "no such channel"));
                continue;
            }
            Object arguments = parts.length < 3 ? null : toJava(new JSONTokener(parts[2]).nextValue());
            DartExecutor.Reply reply = dart.invokeMethod(parts[0], parts[1], arguments);
            long deadline = System.currentTimeMillis() + REPLY_WAIT_MS;
            shadowOf(Looper.getMainLooper()).idle();
            while (!reply.replied && System.currentTimeMillis() < deadline) {
                allow(activity);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(parts[0] + " " + parts[1] + " -> " + describe(reply));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the app's newest permission request, if it is not granted yet, with Allow; the answer
     * comes back as the request's result, as Android delivers it.
     */
    private static void allow(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || activity.checkSelfPermission(request.requestedPermissions[0]) == PackageManager.PERMISSION_GRANTED) return;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private static EventChannel.EventSink printer(final String channel) {
        return new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                System.out.println(channel + " event -> " + show(event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(channel + " event -> error " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
                System.out.println(channel + " event -> end of stream");
            }
        };
    }

    private static String describe(DartExecutor.Reply reply) {
        if (!reply.replied) return "no reply";
        if (reply.isNotImplemented) return "notImplemented";
        if (reply.isError) return "error " + reply.errorCode + " " + reply.errorMessage;
        return show(reply.value);
    }

    private static String show(Object value) {
        return value instanceof byte[] ? "<" + ((byte[]) value).length + " bytes>" : String.valueOf(value);
    }

    /** JSON as Flutter's codec delivers it: Map, ArrayList, Integer, Long, Double, Boolean, String. */
    private static Object toJava(Object json) throws Exception {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("@bytes:")) {
            return Files.readAllBytes(Paths.get(((String) json).substring("@bytes:".length())));
        }
        return json;
    }
}
