/*
 * Exercises the data channel's sleep timer methods against Robolectric's AlarmManager shadow.
 * Before each test, scheduledTimeMs must reply -1 and isSleepTimerAlreadyExists false. One test
 * sets two timers and checks that only the second's alarm remains. It then fires that alarm and
 * expects a pause event, carrying the fading duration, on the opengl event channel. The other test
 * checks that deleteSleepTimer removes the alarm.
 */
package com.sylania.selenium;

import static com.sylania.selenium.DataChannelTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Each test starts its own activity, so no timer is there yet whatever ran before. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    private MainActivity activity;
    /**
     * The shadow of the application's AlarmManager, where alarms the app schedules are recorded
     * and can be fired.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf(activity.getApplication().getSystemService(AlarmManager.class));
        assertEquals(-1, call(activity, "scheduledTimeMs"));
        assertEquals(false, call(activity, "isSleepTimerAlreadyExists"));
    }

    @Test
    public void firedTimerSendsPauseWithTheFadingDuration() {
        // The app's task runs, so the pause goes to Dart.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(activity, MainActivity.class);
        shadowOf(activity.getApplication().getSystemService(ActivityManager.class)).setTasks(List.of(task));
        List<Object> events = new ArrayList<>();
        // events collects each success event sent on the channel, so the fired timer's output can
        // be compared below.
        assertTrue(activity.getFlutterEngine().getDartExecutor().listen("com.sylania/flutteropengl.events", new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); }
            @Override public void error(String code, String message, Object details) { }
            @Override public void endOfStream() { }
        }));

        long before = System.currentTimeMillis();
        call(activity, "setSleepTimer", "seconds", 30, "fadingDuration", 1);
        // The second call replaces the first: afterwards only one alarm exists, at 600 s with fade
        // 3000.
        call(activity, "setSleepTimer", "seconds", 600, "fadingDuration", 3000);
        long at = (Long) call(activity, "scheduledTimeMs");
        // The time is bounded by the clock around the call: with before at 1000, at must lie
        // between 601000 and now plus 600000. A surviving 30 s timer would fall short.
        assertTrue(at >= before + 600_000 && at <= System.currentTimeMillis() + 600_000);
        assertEquals(true, call(activity, "isSleepTimerAlreadyExists"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm fires exactly at the time scheduledTimeMs reports.
        assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper runs the work the alarm posted, so the event reaches the sink.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event arrives, whose param 3000 is the second timer's fading duration; the
        // first timer's 1 left no trace.
        assertEquals(List.of(Map.of("PlaybackEvent", 5, "param", 3000)), events);
        // Once the timer has fired, none is left.
        assertEquals(false, call(activity, "isSleepTimerAlreadyExists"));
    }

    @Test
    public void deleteSleepTimerCancelsIt() {
        call(activity, "setSleepTimer", "seconds", 600, "fadingDuration", 0);
        // Deleting replies true, and the scheduled alarm is gone as well.
        assertEquals(true, call(activity, "deleteSleepTimer"));
        assertEquals(false, call(activity, "isSleepTimerAlreadyExists"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
