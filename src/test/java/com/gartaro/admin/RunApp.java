package com.gartaro.admin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The README's start, not a test: Robolectric plays the phone; the settings come from -D properties. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test public void run() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor e = c.getSharedPreferences(Reminder.P, Context.MODE_PRIVATE).edit();
        for (String k : new String[]{"end", "g", "gdays"}) if (System.getProperty(k) != null) e.putString(k, System.getProperty(k));
        for (String k : new String[]{"gh", "gm"}) if (System.getProperty(k) != null) e.putInt(k, Integer.getInteger(k));
        e.commit();
        if (System.getProperty("alarms") != null) Reminder.setAlarms(c, System.getProperty("source"), System.getProperty("alarms"));

        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager am = c.getSystemService(AlarmManager.class);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        ShadowAlarmManager sam = shadowOf(am);
        System.out.println("canExact: " + Reminder.canExact(c));
        printAlarms(sam);

        List<ShadowAlarmManager.ScheduledAlarm> held = new ArrayList<>(sam.getScheduledAlarms());
        Collections.sort(held);
        for (ShadowAlarmManager.ScheduledAlarm a : held) sam.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            Notification n = s.getNotification();
            System.out.println("notice " + s.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        for (StatusBarNotification s : nm.getActiveNotifications())
            if (s.getNotification().actions != null) s.getNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.print("after stop, notices left:");
        for (StatusBarNotification s : nm.getActiveNotifications()) System.out.print(" " + s.getId());
        System.out.println();

        for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms()) am.cancel(a.operation); // the reboot clears them
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after BOOT_COMPLETED:");
        printAlarms(sam);
    }

    static void printAlarms(ShadowAlarmManager sam) {
        for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms())
            System.out.println("alarm " + shadowOf(a.operation).getSavedIntent().getAction() + " at " + new Date(a.triggerAtTime));
    }
}
