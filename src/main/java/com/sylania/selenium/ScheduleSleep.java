package com.sylania.selenium;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylania.flutteropengl.FlutteropenglPlugin;

/**
 * The sleep timer: an alarm that pauses playback, fading over the given duration, when it fires.
 * The alarm's state is static because Android builds a new receiver to deliver it.
 */
public class ScheduleSleep extends BroadcastReceiver {
    private static final String EXTRA_FADING_DURATION = "fadingDuration";
    private static boolean isAlarmActive = false;
    private static long scheduledTimeMs = -1;

    public void setAlarm(Context context, int seconds, int fadingDuration) {
        scheduledTimeMs = System.currentTimeMillis() + seconds * 1000L;
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, scheduledTimeMs, getPendingIntent(context, fadingDuration));
        isAlarmActive = true;
    }

    public void cancelAlarm(Context context) {
        getAlarmManager(context).cancel(getPendingIntent(context, -1));
        isAlarmActive = false;
    }

    public boolean isIsAlarmActive() {
        return isAlarmActive;
    }

    public long scheduledTimeMs() {
        return scheduledTimeMs;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        isAlarmActive = false;
        FlutteropenglPlugin.callDartMethod("pause", intent.getIntExtra(EXTRA_FADING_DURATION, -1));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The same request code and intent each time, so a new alarm replaces the pending one.
     */
    private static PendingIntent getPendingIntent(Context context, int fadingDuration) {
        Intent intent = new Intent(context, ScheduleSleep.class).putExtra(EXTRA_FADING_DURATION, fadingDuration);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
