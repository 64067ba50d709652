package jp.melvalia.speaker.feature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.onkyo.pioneer.notificationapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.data.AppInfo;
import jp.melvalia.speaker.data.ScheduleLoader;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.dao.ExclusionWordDao;
import jp.melvalia.speaker.feature.assistant.ScheduleAssistant;
import jp.melvalia.speaker.feature.assistant.TimeSignalAssistant;
import jp.melvalia.speaker.feature.versioning.VersionUpdater;
import jp.melvalia.speaker.service.NotificationPlaybackService;

/** Time signal, calendar reminder, version notice, database upgrade. */
public class AssistantsTest extends AppTestCase {

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private String spokenOnAlarm(Class<?> receiver) throws Exception {
        alarmFor(receiver).operation.send();
        idle();
        for (Intent i; (i = nextService()) != null; ) {
            if (NotificationPlaybackService.class.getName().equals(i.getComponent().getClassName())) {
                return ((AppInfo) i.getParcelableExtra(NotificationPlaybackService.extraItem)).getText();
            }
        }
        return null;
    }

    /** Sets the default time zone so that the local time now is hour:minute and 20 seconds. */
    private static void localTime(int hour, int minute) {
        long day = TimeUnit.DAYS.toMillis(1);
        long offset = TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute) + 20_000
                - System.currentTimeMillis() % day;
        offset = Math.floorMod(offset + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    @Test
    public void timeSignalFiresAtTheNextIntervalAndSpeaksTheTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int interval : new int[]{15, 30, 60}) {
                localTime(10, 7);
                pref(R.string.pref_key_time_signal_interval, interval);
                TimeSignalAssistant.scheduleNextSignal(app);
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarmFor(TimeSignalAssistant.class).getTriggerAtMs());
                assertEquals(interval == 60 ? 11 : 10, at.get(Calendar.HOUR_OF_DAY));
                assertEquals(interval == 60 ? 0 : interval, at.get(Calendar.MINUTE));
                assertEquals(0, at.get(Calendar.SECOND));
            }
            localTime(9, 0);
            assertEquals(str(R.string.time_signal_assistant_time_just, 9), spokenOnAlarm(TimeSignalAssistant.class));
            localTime(9, 45);
            assertEquals(str(R.string.time_signal_assistant_time, 9, 45), spokenOnAlarm(TimeSignalAssistant.class));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The host's calendar: the events table, answering as the calendar provider does. */
    public static class CalendarProvider extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER, dtend INTEGER,"
                    + " allDay INTEGER, eventStatus INTEGER, eventLocation TEXT, account_name TEXT,"
                    + " calendar_displayName TEXT, calendar_id INTEGER, deleted INTEGER DEFAULT 0)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("events", projection, selection, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("events", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, Long.toString(id));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static ContentValues event(String title, long start) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("dtstart", start);
        values.put("dtend", start + 3600_000);
        values.put("allDay", 0);
        return values;
    }

    @Test
    public void calendarReminderTenMinutesBeforeTheNextEvent() throws Exception {
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        pref(R.string.pref_key_schedule, true);
        long now = System.currentTimeMillis();
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event("Dentist", now + TimeUnit.MINUTES.toMillis(60)));
        ScheduleAssistant.scheduleNext(app);
        assertEquals(now + TimeUnit.MINUTES.toMillis(50), alarmFor(ScheduleAssistant.class).getTriggerAtMs());

        // a new event nearer in time: the calendar change reschedules
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event("Call", now + TimeUnit.MINUTES.toMillis(15) + 30_000));
        idle();
        assertEquals(now + TimeUnit.MINUTES.toMillis(5) + 30_000, alarmFor(ScheduleAssistant.class).getTriggerAtMs());

        // an event within a minute is passed over, so the next alarm is not already due
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event("Coffee", now + 30_000));
        alarmFor(ScheduleAssistant.class).operation.send();
        idle();
        assertTrue(alarmFor(ScheduleAssistant.class).getTriggerAtMs() > now);

        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event("Standup", now + TimeUnit.MINUTES.toMillis(5)));
        assertEquals(str(R.string.schedule_assistant_reminder, "Standup", 5), spokenOnAlarm(ScheduleAssistant.class));
        assertNull("each event is reminded of once", spokenOnAlarm(ScheduleAssistant.class));

        // an all-day event in summer time starts at local midnight
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            day.clear();
            day.set(2030, Calendar.JULY, 2);
            ContentValues holiday = event("Holiday", day.getTimeInMillis());
            holiday.put("allDay", 1);
            app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, holiday);
            Calendar midnight = Calendar.getInstance();
            midnight.clear();
            midnight.set(2030, Calendar.JULY, 2);
            assertEquals(midnight.getTimeInMillis(), (long) ScheduleLoader.loadEventsAfter(app,
                    midnight.getTimeInMillis() - 3600_000).get(0).begin);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private Notification versionNotice() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
    }

    private void storedVersion(String version) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(str(R.string.pref_key_version), version).commit();
    }

    @Test
    public void upgradeIsAnnouncedOnceAndDowngradesAreRefused() {
        VersionUpdater updater = VersionUpdater.create(app);
        updater.checkForUpgrade();
        assertNull("a fresh install announces nothing", versionNotice());

        storedVersion("0.1.0");
        updater.checkForUpgrade();
        assertEquals(str(R.string.version_up_notification_title, "1.0"), versionNotice().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1.0.8 190617A", PreferenceManager.getDefaultSharedPreferences(app).getString(str(R.string.pref_key_version), null));

        for (String later : new String[]{"1.1.0", "2.0.0"}) {
            storedVersion(later);
            try {
                updater.checkForUpgrade();
                fail("downgrade from " + later);
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void versionOneDatabaseIsUpgradedKeepingItsRows() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("GaplusOPI1.db"), null);
        old.execSQL("CREATE TABLE exclusion_word (_id INTEGER PRIMARY KEY, package_name TEXT, word TEXT)");
        old.execSQL("CREATE TABLE notification_history (_id INTEGER PRIMARY KEY, type INTEGER, package_name TEXT,"
                + " title TEXT, text TEXT, time INTEGER)");
        old.execSQL("INSERT INTO exclusion_word (package_name, word) VALUES ('com.example.chat', 'Promo')");
        old.execSQL("INSERT INTO exclusion_word (package_name, word) VALUES ('com.example.chat', 'Promo')");
        old.setVersion(1);
        old.close();

        ExclusionWordDao words = new ExclusionWordDao();
        assertEquals(java.util.Arrays.asList("Promo"), words.getWordsByPackage("com.example.chat").items);
        assertFalse("the upgraded table keeps words unique", words.addWord("com.example.chat", "Promo"));
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        assertEquals(4, db.getVersion());
        for (String table : new String[]{"app_notification_setting", "media_app_usage_stats", "user_dict"}) {
            db.query(table, null, null, null, null, null, null).close();
        }
        db.query("notification_history", new String[]{"already_read"}, null, null, null, null, null).close();
    }
}
