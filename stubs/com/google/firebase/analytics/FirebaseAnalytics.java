/*
 * Stand-in for Firebase Analytics (an analytics service that is not rebuilt here): events go to
 * android.util.Log only.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Unlike Firebase, names and parameters go unchecked.
     */
    public void logEvent(String name, Bundle params) {
        Log.i("Analytics", name + (params != null ? " " + params : ""));
    }
}
