/*
 * Greets with a long-time-no-see message when the last recorded connection is at least seven days
 * old.
 */
package jp.melvalia.speaker.greeting;

import android.content.Context;

import com.onkyo.pioneer.notificationapp.R;

import java.util.concurrent.TimeUnit;

import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;

final class LongAbsenceGreeting implements Greeting {
    @Override
    public String getGreeting(Context context) {
        return context.getString(R.string.greeting_long_time_no_see);
    }

    @Override
    public boolean isApplicable() {
        long lastTime = AplayDeviceHelper.getLastConnectedTime();
        // A zero last time counts as no record and never applies; otherwise an elapsed time of
        // 604,800,000 ms (seven days) or more applies.
        return lastTime != 0
                && System.currentTimeMillis() - lastTime >= TimeUnit.DAYS.toMillis(7);
    }
}
