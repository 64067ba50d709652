/*
 * Greeting text source that reports whether it fits the current moment.
 */
package jp.melvalia.speaker.greeting;

import android.content.Context;

public interface Greeting {
    String getGreeting(Context context);

    boolean isApplicable();
}
