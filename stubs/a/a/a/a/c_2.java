/*
 * Stand-in for the entry point of the crash-report and analytics library (not served by any
 * registry). Starting the kits only logs them; nothing is sent anywhere.
 */
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public final class c_2 {
    private c_2() {
    }

    public static void a(Context context, i... kits) {
        for (i kit : kits) {
            Log.i("CrashKit", "started " + kit.getName());
        }
    }
}
