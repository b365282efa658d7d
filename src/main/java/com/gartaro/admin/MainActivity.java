package com.gartaro.admin;

import android.app.Activity;
import android.os.Bundle;

/** نقطة البدء: تضبط تذكير الاشتراك اليومي وتذكير الجيم ثم تُغلق */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Reminder.schedule(this);
        Reminder.scheduleGym(this);
        finish();
    }
}
