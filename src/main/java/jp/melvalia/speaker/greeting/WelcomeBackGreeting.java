/*
 * Welcome-back greeting that always reports applicable, so it serves as the selector's last
 * resort.
 */
package jp.melvalia.speaker.greeting;

import android.content.Context;

import com.onkyo.pioneer.notificationapp.R;

final class WelcomeBackGreeting implements Greeting {
    @Override
    public String getGreeting(Context context) {
        return context.getString(R.string.greeting_welcome_back);
    }

    @Override
    public boolean isApplicable() {
        return true;
    }
}
