/*
 * Stand-in for Firebase's start-up (a sign-in and analytics service that is not rebuilt here):
 * starting it does nothing.
 */
package com.google.firebase;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static void a(Context context) {
    }
}
