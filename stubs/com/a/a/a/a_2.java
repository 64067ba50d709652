/*
 * Stand-in for the event-logging kit of the crash-report library (not served by any registry):
 * custom events go to android.util.Log only.
 */
package com.a.a.a;

import android.util.Log;

public class a_2 extends a.a.a.a.i {
    private static a_2 instance;

    public a_2() {
        instance = this;
    }

    public static synchronized a_2 c() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void a(k event) {
        Log.i("CrashKit", "event " + event.name);
    }
}
