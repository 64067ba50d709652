/*
 * Picks the first applicable greeting from a fixed priority list.
 */
package jp.melvalia.speaker.greeting;

import android.util.Log;

import jp.melvalia.speaker.util.AppLog;

public class GreetingSelector {
    private static final String TAG = AppLog.getTag(GreetingSelector.class);

    /**
     * Order is priority: long absence beats morning, and welcome back, which is always applicable,
     * catches everything else.
     */
    private static final Greeting[] GREETINGS = new Greeting[]{
            new LongAbsenceGreeting(),
            new MorningGreeting(),
            new WelcomeBackGreeting(),
    };

    public static Greeting select() {
        for (Greeting greeting : GREETINGS) {
            if (greeting.isApplicable()) {
                return greeting;
            }
        }

        Log.w(TAG, "Not match");
        return GREETINGS[GREETINGS.length - 1];
    }
}
