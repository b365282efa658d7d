/*
 * Schedules local notifications through AlarmManager broadcasts that come back to this same
 * receiver, where onReceive routes them by intent action. There are three schedules: a daily
 * subscription-expiry check, a gym reminder that is set one day at a time, and a list of one-off
 * timed alarms stored as JSON. Their state lives in one SharedPreferences file. The expiry notice
 * uses the keys "end", "shown" and "g", the gym reminder uses "gdays", "gh" and "gm", and the
 * alarm list uses "alarms". After a reboot all three schedules are registered again, because
 * Android drops registered alarms when the device restarts.
 */
package com.gartaro.admin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reminder extends BroadcastReceiver {
    /**
     * Every method here reads this SharedPreferences file, so anything that saves gym days, the
     * end date or alarms must use the same name for them to be seen.
     */
    public static final String P = "yfit_rem";
    /**
     * This immutability flag is ORed into every PendingIntent below; Android 12 and later require
     * a mutability flag on each one.
     */
    private static final int IMM = PendingIntent.FLAG_IMMUTABLE;

    /** كل يوم الساعة 10ص يفحص الاشتراك */
    public static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(c, Reminder.class).setAction("com.gartaro.admin.REMIND");
            // The action and request code 7 identify this PendingIntent. Registering an equal
            // PendingIntent again replaces the earlier alarm instead of adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(c, 7, i, PendingIntent.FLAG_UPDATE_CURRENT | IMM);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 10); cal.set(Calendar.MINUTE, 0); cal.set(Calendar.SECOND, 0);
            // If 10:00 has already passed today (it is 14:30, say), the first run moves to 10:00
            // tomorrow, so a past trigger time does not fire at once.
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
            // With an inexact repeat the system may batch this alarm, so the check can run some
            // time after 10:00.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        } catch (Exception e) {}
    }

    /** جدولة تذكير الجيم اليومي (الأيام = gdays، الوقت = gh:gm) — يعمل حتى لو التطبيق مقفول */
    public static void scheduleGym(Context c) {
        try {
            SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(c, Reminder.class).setAction("com.gartaro.admin.GYM");
            PendingIntent pi = PendingIntent.getBroadcast(c, 9, i, PendingIntent.FLAG_UPDATE_CURRENT | IMM);
            // Cancelling first means that clearing gdays removes a pending reminder, because the
            // early return below would otherwise leave the old alarm in place.
            am.cancel(pi);
            String gd = p.getString("gdays", "");
            if (gd.length() == 0) return; // لا يوجد تذكير بالجيم
            Calendar cal = Calendar.getInstance();
            // With no saved time the reminder defaults to 18:00.
            cal.set(Calendar.HOUR_OF_DAY, p.getInt("gh", 18));
            cal.set(Calendar.MINUTE, p.getInt("gm", 0));
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
            // This sets a one-shot alarm, and gymNotify sets the next one. canExact returns true
            // below API 31, so this inexact branch runs only on 31 and later, where
            // setAndAllowWhileIdle exists.
            if (!canExact(c)) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            else if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            else am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } catch (Exception e) {}
    }

    /** عند وقت الجيم: ابعث الإشعار فقط في الأيام المحفوظة، ثم أعد الجدولة لليوم التالي */
    static void gymNotify(Context c) {
        try {
            SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
            int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // 1=الأحد .. 7=السبت
            // DAY_OF_WEEK runs from 1 to 7, so idx runs from 0 (Sunday) to 6 (Saturday), the form
            // gdays is expected to hold.
            int idx = dow - 1;
            // Wrapping the list in commas makes only whole entries match. With gdays "0,3,5" the
            // string becomes ",0,3,5,", so Wednesday (idx 3) finds ",3,", while an entry "13"
            // could never match idx 1.
            String gd = "," + p.getString("gdays", "") + ",";
            if (gd.contains("," + idx + ",")) {
                // A stored "f" picks the alternate wording and the pink colour. Any other value,
                // or no value, uses the defaults.
                boolean f = "f".equals(p.getString("g", "m"));
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder b;
                if (Build.VERSION.SDK_INT >= 26) {
                    // The channel and the two-argument builder are reached by reflection. If any
                    // step throws, the catch skips the notice, but the reschedule below still
                    // runs.
                    Class<?> ch = Class.forName("android.app.NotificationChannel");
                    // Creating a channel that already exists is harmless, so this runs on every notice.
                    Object chan = ch.getConstructor(String.class, CharSequence.class, int.class).newInstance("yfit_gym", "تذكير وقت الجيم", NotificationManager.IMPORTANCE_HIGH);
                    NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, chan);
                    b = Notification.Builder.class.getConstructor(Context.class, String.class).newInstance(c, "yfit_gym");
                } else { b = new Notification.Builder(c); }
                Intent li = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
                // Tapping the notice opens the app's launcher activity.
                PendingIntent op = PendingIntent.getActivity(c, 2, li, PendingIntent.FLAG_UPDATE_CURRENT | IMM);
                String msg = f ? "حان وقت تمرينكِ اليوم — بانتظاركِ في Y FIT 💪" : "حان وقت تمرينك اليوم — بانتظارك في Y FIT 💪";
                b.setSmallIcon(R.drawable.ic_notif)
                 .setContentTitle("⏰ وقت الجيم!")
                 .setContentText(msg)
                 .setStyle(new Notification.BigTextStyle().bigText(msg))
                 .setAutoCancel(true).setContentIntent(op)
                 .setColor(f ? 0xFFFF4FA3 : 0xFFF2B705);
                // The fixed id 2 makes a new gym notice replace an unread earlier one.
                nm.notify(2, b.build());
            }
        } catch (Exception e) {}
        // This call sits outside the try so the next day is rescheduled even when building the
        // notice fails. The gym alarm fires only once, so skipping it would end the daily reminder.
        scheduleGym(c); // جدول الموعد القادم
    }

    /** هل يُسمح بالتنبيهات المضبوطة بدقة؟ (مطلوب من أندرويد 12+) */
    public static boolean canExact(Context c) {
        try {
            // Before API 31, exact alarms need no permission.
            if (Build.VERSION.SDK_INT < 31) return true;
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // If the reflective call throws, including when the method is missing, the catch
            // treats exact alarms as allowed.
            return (Boolean) AlarmManager.class.getMethod("canScheduleExactAlarms").invoke(am);
        } catch (Exception e) { return true; }
    }

    /**
     * Builds the broadcast for one stored alarm. The same entry always yields an equal
     * PendingIntent, so setAlarms can cancel exactly what scheduleAll registered.
     */
    static PendingIntent alarmPI(Context c, JSONObject o) {
        Intent i = new Intent(c, Reminder.class).setAction("com.gartaro.admin.ALARM");
        i.putExtra("id", o.optInt("id"));
        i.putExtra("t", o.optString("title"));
        i.putExtra("x", o.optString("text"));
        // The request code falls in 1000..900999. For example, id 1234567 gives 1234567 % 900000 +
        // 1000 = 335567, and a missing id (0) gives 1000. Ids that differ by a multiple of 900000
        // share one code and so one PendingIntent.
        int rc = Math.abs(o.optInt("id")) % 900000 + 1000;
        return PendingIntent.getBroadcast(c, rc, i, PendingIntent.FLAG_UPDATE_CURRENT | IMM);
    }

    /** احفظ تنبيهات مصدر معيّن ثم أعد جدولة الكل */
    public static void setAlarms(Context c, String k, String json) {
        // k names a source. Entries with that source are cancelled and dropped, all others are
        // kept, and the new entries are added with k attached. A null json clears the source.
        try {
            SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            JSONArray all = new JSONArray(p.getString("alarms", "[]"));
            JSONArray keep = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                if (k.equals(o.optString("k"))) am.cancel(alarmPI(c, o)); else keep.put(o);
            }
            // If json is malformed, parsing throws here, before the write, so the stored list
            // stays as it was even though that source's alarms were already cancelled above.
            JSONArray add = new JSONArray(json == null ? "[]" : json);
            // put overwrites any "k" field already present in an incoming entry.
            for (int i = 0; i < add.length(); i++) { JSONObject o = add.getJSONObject(i); o.put("k", k); keep.put(o); }
            p.edit().putString("alarms", keep.toString()).apply();
            scheduleAll(c);
        } catch (Exception e) {}
    }

    /** جدول كل التنبيهات المستقبلية (بـ setAlarmClock عندما يُسمح بالدقة) */
    static void scheduleAll(Context c) {
        try {
            SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            JSONArray all = new JSONArray(p.getString("alarms", "[]"));
            JSONArray keep = new JSONArray();
            long now = System.currentTimeMillis();
            boolean exact = canExact(c);
            Intent li = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            // The system shows this intent as the alarm clock's detail target when the user taps
            // the upcoming alarm.
            PendingIntent showPi = PendingIntent.getActivity(c, 5, li, PendingIntent.FLAG_UPDATE_CURRENT | IMM);
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                long ts = o.optLong("ts");
                if (ts <= now) continue; // تجاوزته
                keep.put(o);
                PendingIntent pi = alarmPI(c, o);
                try {
                    // setAlarmClock fires exactly even in Doze, and the system shows the alarm as
                    // the next alarm clock.
                    if (exact) am.setAlarmClock(new AlarmManager.AlarmClockInfo(ts, showPi), pi);
                    else if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ts, pi);
                    else am.set(AlarmManager.RTC_WAKEUP, ts, pi);
                } catch (Exception se) { try { am.set(AlarmManager.RTC_WAKEUP, ts, pi); } catch (Exception x) {} }
            }
            // Only future entries are written back, so fired or expired alarms drop out of the
            // list.
            p.edit().putString("alarms", keep.toString()).apply();
        } catch (Exception e) {}
    }

    /** أطلق التنبيه بصوت المنبّه واهتزاز وزر إيقاف */
    static void ring(Context c, int id, String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // If no alarm sound is set, the default ringtone is used instead.
            if (snd == null) snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // The pattern starts at once, then buzzes three times for 800 ms with 400 ms pauses
            // between.
            long[] vib = new long[]{0, 800, 400, 800, 400, 800}; // اهتزاز مدّوي
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                Class<?> ch = Class.forName("android.app.NotificationChannel");
                Object chan = ch.getConstructor(String.class, CharSequence.class, int.class).newInstance("yfit_alarm", "منبّهات Y FIT (الجيم والصلاة)", NotificationManager.IMPORTANCE_HIGH);
                // From API 26, sound and vibration come from the channel, not the builder. Android
                // also fixes a channel's sound once it has been created, so changing these needs a
                // new channel id.
                ch.getMethod("setSound", Uri.class, AudioAttributes.class).invoke(chan, snd, aa);
                ch.getMethod("enableVibration", boolean.class).invoke(chan, true);
                ch.getMethod("setVibrationPattern", long[].class).invoke(chan, vib);
                NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, chan);
                b = Notification.Builder.class.getConstructor(Context.class, String.class).newInstance(c, "yfit_alarm");
            } else {
                b = new Notification.Builder(c);
                b.setSound(snd, aa);
                b.setVibrate(vib);
            }
            Intent li = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            PendingIntent op = PendingIntent.getActivity(c, 6, li, PendingIntent.FLAG_UPDATE_CURRENT | IMM);
            // The notification id falls in 5000..8999, apart from ids 1 and 2 used by the other
            // notices. For example, id 12345 gives 12345 % 4000 + 5000 = 5345.
            int nid = Math.abs(id) % 4000 + 5000;
            Intent si = new Intent(c, Reminder.class).setAction("com.gartaro.admin.ALSTOP");
            si.putExtra("nid", nid);
            // The request code is nid, so each alarm notice gets its own stop broadcast carrying
            // its own id.
            PendingIntent sp = PendingIntent.getBroadcast(c, nid, si, PendingIntent.FLAG_UPDATE_CURRENT | IMM);
            b.setSmallIcon(R.drawable.ic_notif)
             .setContentTitle(title)
             .setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setAutoCancel(true).setContentIntent(op)
             .setPriority(Notification.PRIORITY_MAX)
             .setCategory(Notification.CATEGORY_ALARM)
             .setColor(0xFFF2B705)
             .addAction(0, "إيقاف", sp);
            Notification n = b.build();
            n.flags |= Notification.FLAG_INSISTENT; // يهتز ويكرر الصوت حتى تلمس الإشعار
            nm.notify(nid, n);
        } catch (Exception e) {}
    }

    @Override public void onReceive(Context c, Intent i) {
        // After a reboot all three schedules are rebuilt from the saved preferences.
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) { schedule(c); scheduleGym(c); scheduleAll(c); }
        else if ("com.gartaro.admin.ALARM".equals(i.getAction())) {
            ring(c, i.getIntExtra("id", 0), i.getStringExtra("t"), i.getStringExtra("x"));
            // The alarm that just fired now has a past time, so this call prunes it and registers
            // the rest again.
            scheduleAll(c);
        }
        else if ("com.gartaro.admin.ALSTOP".equals(i.getAction())) { try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(i.getIntExtra("nid", 0)); } catch (Exception x) {} }
        else if ("com.gartaro.admin.GYM".equals(i.getAction())) { gymNotify(c); }
        else if ("com.gartaro.admin.REMIND".equals(i.getAction())) { check(c); }
    }

    static void check(Context c) {
        try {
            SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
            // "end" is read as yyyy-MM-dd by fixed positions. Only its length is checked, so
            // non-digit text throws NumberFormatException, which the catch absorbs.
            String end = p.getString("end", "");
            if (end.length() != 10) return; // لا يوجد تاريخ

            Calendar today = Calendar.getInstance();
            // clear() resets every field, so both dates sit at midnight and only whole days are
            // compared.
            Calendar ct = Calendar.getInstance(); ct.clear();
            ct.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            Calendar et = Calendar.getInstance(); et.clear();
            et.set(Integer.parseInt(end.substring(0,4)), Integer.parseInt(end.substring(5,7))-1, Integer.parseInt(end.substring(8,10)));

            // Rounding absorbs daylight-saving shifts. For example, four calendar days that span a
            // 23-hour day measure 95 hours, which is 3.96 days and rounds to 4.
            long days = Math.round((et.getTimeInMillis() - ct.getTimeInMillis()) / 86400000.0);
            // A notice goes out on each day from four days before the end date through the end
            // date itself.
            if (days < 0 || days > 4) return; // ليس قريباً

            // The key combines the year and the day of the year, which limits the notice to once
            // per calendar day.
            String key = today.get(Calendar.YEAR) + "-" + today.get(Calendar.DAY_OF_YEAR);
            if (key.equals(p.getString("shown", ""))) return; // عُرض اليوم

            boolean f = "f".equals(p.getString("g", "m"));
            String renew;
            if (f) renew = " جدّدي اشتراككِ لتستمر رحلتكِ معنا 💪";
            else renew = " جدّد اشتراكك لتستمر رحلتك معنا 💪";

            String msgK = f ? "اشتراككِ" : "اشتراكك";
            String msg;
            // Days 0, 1 and 2 use dedicated phrases, and 3 or 4 uses the general form with the
            // number.
            if (days == 0) msg = "اليوم آخر يوم في " + msgK + "." + renew;
            else if (days == 1) msg = "متبقي يوم واحد على نهاية " + msgK + "." + renew;
            else if (days == 2) msg = "متبقي يومان على نهاية " + msgK + "." + renew;
            else msg = "متبقي " + days + " أيام على نهاية " + msgK + "." + renew;

            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                Class<?> ch = Class.forName("android.app.NotificationChannel");
                Object chan = ch.getConstructor(String.class, CharSequence.class, int.class).newInstance("yfit_sub", "تنبيهات الاشتراك", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, chan);
                b = Notification.Builder.class.getConstructor(Context.class, String.class).newInstance(c, "yfit_sub");
            } else {
                b = new Notification.Builder(c);
            }
            Intent li = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            PendingIntent pi = PendingIntent.getActivity(c, 0, li, PendingIntent.FLAG_UPDATE_CURRENT | IMM);

            b.setSmallIcon(R.drawable.ic_notif)
             .setContentTitle(f ? "شارف اشتراككِ على الانتهاء ⏳" : "شارف اشتراكك على الانتهاء ⏳")
             .setContentText(msg)
             .setStyle(new Notification.BigTextStyle().bigText(msg))
             .setAutoCancel(true)
             .setContentIntent(pi)
             .setColor(f ? 0xFFFF4FA3 : 0xFFF2B705);

            nm.notify(1, b.build());
            // "shown" is saved only after notify succeeds, so a failure leaves the next daily
            // check free to try again.
            p.edit().putString("shown", key).apply();
        } catch (Exception e) {}
    }
}
