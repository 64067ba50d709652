/*
 * Stand-in for the crash-report kit (not served by any registry): it writes what it is given to
 * android.util.Log and reports nothing.
 */
package com.a.a;

import android.util.Log;

public class a_2 extends a.a.a.a.i {

    /** Builder of the kit; its parts are set through the public fields. */
    public static class a_3 {
        public com.a.a.a.a_2 a;
        public com.a.a.b.c_2 b;
        public com.a.a.c.i c;
        public com.a.a.c.i.a_2 d;
    }

    public a_2(com.a.a.a.a_2 answers, com.a.a.b.c_2 beta, com.a.a.c.i core) {
    }

    public static void a(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void a(Throwable throwable) {
        Log.e("CrashKit", "logged exception", throwable);
    }
}
