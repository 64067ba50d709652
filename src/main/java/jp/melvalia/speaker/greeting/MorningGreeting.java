/*
 * Offers a good-morning greeting from 06:00 up to but not including 09:00 in the device's default
 * time zone.
 */
package jp.melvalia.speaker.greeting;

import android.content.Context;

import com.onkyo.pioneer.notificationapp.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

final class MorningGreeting implements Greeting {
    @Override
    public String getGreeting(Context context) {
        return context.getString(R.string.greeting_good_morning);
    }

    @Override
    public boolean isApplicable() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Converts the clock to minutes since midnight: 08:59 gives 539, which is inside [360,
        // 540), while 09:00 gives 540 and is excluded.
        long time = TimeUnit.HOURS.toMinutes(hour) + minute;
        long start = TimeUnit.HOURS.toMinutes(6);
        long end = TimeUnit.HOURS.toMinutes(9);
        return start <= time && time < end;
    }
}
