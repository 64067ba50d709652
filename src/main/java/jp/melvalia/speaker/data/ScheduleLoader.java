/*
 * Reads upcoming events from the system calendar provider. loadEventsAfter asks for the earliest
 * all-day and the earliest timed event after a given time, takes whichever starts first, and hands
 * that instant to loadEventsOnDay, which fetches every event starting exactly then. All queries go
 * through queryEvents, which maps rows to EventRecord, drops cancelled events, names untitled ones
 * and removes duplicates. All-day starts are shifted by the local time-zone offset on the way in
 * and out, and a content observer asks the schedule assistant to plan its next run whenever it is
 * notified.
 */
package jp.melvalia.speaker.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.onkyo.pioneer.notificationapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import jp.melvalia.speaker.data.db.CursorReader;
import jp.melvalia.speaker.feature.assistant.ScheduleAssistant;
import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;

public class ScheduleLoader {
    /**
     * Columns requested for every query; queryEvents reads each by name, so a column dropped here
     * can no longer be read there.
     */
    public static final String[] EVENT_PROJECTION = {"title", "dtstart", "dtend", "allDay", "eventStatus", "eventLocation", "account_name", "calendar_displayName", "calendar_id"};
    /**
     * Sole instance; it only carries changeObserver, while every loading method is static.
     */
    private static final ScheduleLoader instance = new ScheduleLoader();
    private static final String logTag = AppLog.getTag(ScheduleLoader.class);
    /**
     * Each change notification reschedules the assistant with the application context, whatever
     * selfChange says.
     */
    public final ContentObserver changeObserver = new ContentObserver(null) {
        @Override
        public final void onChange(boolean selfChange) {
            ScheduleAssistant.scheduleNext(AppContext.getApplicationContext());
        }
    };

    /**
     * Mutable row holder; equality covers only title, start and all-day flag, so rows sharing
     * those, even from different calendars, count as one in queryEvents.
     */
    public static final class EventRecord {
        public String accountName;
        public Boolean allDay;
        public Long begin;
        public String calendarName;
        public Integer calendarId;
        public Long end;
        public String location;
        public String title;
        public Integer status;

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            EventRecord eventRecord = (EventRecord) obj;
            if (!Objects.equals(this.begin, eventRecord.begin) || !Objects.equals(this.allDay, eventRecord.allDay)) {
                return false;
            }
            return this.title != null ? this.title.equals(eventRecord.title) : eventRecord.title == null;
        }

        @Override
        public final int hashCode() {
            // Uses the same three fields as equals, combined by the usual multiply-by-31 scheme
            // with the Long-style folding of begin.
            return ((((this.title != null ? this.title.hashCode() : 0) * 31) + ((int) (this.begin ^ (this.begin >>> 32)))) * 31) + (this.allDay.booleanValue() ? 1 : 0);
        }
    }

    private ScheduleLoader() {
    }

    /**
     * Finds the earliest start strictly after fromTime among all-day and timed events, then returns
     * every event starting at exactly that instant. Returns an empty list if there is none.
     */
    public static List<EventRecord> loadEventsAfter(Context context, long fromTime) {
        long firstBegin;
        // Offset at fromTime, 32,400,000 ms in UTC+9, added so the all-day threshold is compared
        // in the UTC form those rows are stored in.
        int offset = TimeZone.getDefault().getOffset(fromTime);
        // All-day events are stored in UTC, so the local offset is applied around the query
        EventRecord firstAllDay = queryFirstEvent(context, CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, "dtstart > ? AND allDay = 1 AND deleted = 0", new String[]{Long.toString(offset + fromTime)}, "dtstart");
        if (firstAllDay != null) {
            // Converts back to local time. In UTC+9 the offset is 32,400,000 ms, so a stored 00:00
            // UTC becomes the preceding 15:00 UTC, which is local midnight. The offset of that day
            // is used, daylight saving included.
            firstAllDay.begin = firstAllDay.begin - TimeZone.getDefault().getOffset(firstAllDay.begin);
        }
        // Timed events are stored as real instants, so fromTime is used unshifted.
        EventRecord firstTimed = queryFirstEvent(context, CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, "dtstart > ? AND allDay = 0 AND deleted = 0", new String[]{Long.toString(fromTime)}, "dtstart");
        if (firstTimed != null) {
            firstBegin = firstTimed.begin;
        } else {
            // 0 stands for no timed event.
            firstBegin = 0;
        }
        if (firstAllDay != null) {
            // Takes the earlier of the two starts; a timed event at 09:00 today beats an all-day
            // event at the next local midnight.
            firstBegin = firstBegin > 0 ? Math.min(firstBegin, firstAllDay.begin) : firstAllDay.begin;
        }
        // The chosen instant is loaded again as an exact start so other events sharing it are
        // included; with no event at all an immutable empty list comes back.
        return firstBegin > 0 ? loadEventsOnDay(context, firstBegin) : Collections.emptyList();
    }

    /**
     * sortOrder and extraClause are joined with a space into the provider's sort order, so
     * "dtstart" and "LIMIT 1" give "dtstart LIMIT 1". The cursor is closed in finally even when
     * reading fails, and a null cursor gives an empty list.
     */
    public static List<EventRecord> queryEvents(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String extraClause) {
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            StringBuilder order = new StringBuilder();
            if (sortOrder != null) {
                order.append(sortOrder);
            }
            if (extraClause != null) {
                if (order.length() > 0) {
                    order.append(" ");
                }
                order.append(extraClause);
            }
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, order.toString());
            if (cursor == null) {
                return new ArrayList<>();
            }
            CursorReader cursorReader = new CursorReader(cursor);
            List<EventRecord> events = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                EventRecord eventRecord = new EventRecord();
                eventRecord.title = cursorReader.getString("title");
                eventRecord.begin = cursorReader.getLong("dtstart");
                eventRecord.allDay = cursorReader.getBoolean("allDay");
                eventRecord.end = cursorReader.getLong("dtend");
                eventRecord.status = cursorReader.getInteger("eventStatus");
                eventRecord.location = cursorReader.getString("eventLocation");
                eventRecord.accountName = cursorReader.getString("account_name");
                eventRecord.calendarName = cursorReader.getString("calendar_displayName");
                eventRecord.calendarId = cursorReader.getInteger("calendar_id");
                // An empty title is replaced by the no-title string; a null title stays null.
                if (eventRecord.title != null && eventRecord.title.isEmpty()) {
                    eventRecord.title = AppContext.getApplicationContext().getString(R.string.schedule_assistant_no_title);
                }
                // Rows with no status are kept; only cancelled ones are dropped.
                if (eventRecord.status == null || eventRecord.status != CalendarContract.Events.STATUS_CANCELED) {
                    events.add(eventRecord);
                }
            }
            // Removes duplicates by EventRecord equality, keeping the first of each in cursor
            // order.
            return new ArrayList<>(new LinkedHashSet<>(events));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first row in sortOrder, or null when nothing matches.
     */
    public static EventRecord queryFirstEvent(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The limit rides on the sort order, so one row is read; if that row is cancelled the list
        // is empty and null is returned even when later rows match.
        List<EventRecord> events = queryEvents(context, uri, projection, selection, selectionArgs, sortOrder, "LIMIT 1");
        return events.isEmpty() ? null : events.get(0);
    }

    public static ScheduleLoader getInstance() {
        return instance;
    }

    /**
     * Returns the next local midnight. At 23:30 on the 5th this gives 00:00 on the 6th.
     */
    public static long getNextDayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        // add rolls over month and year, so the 31st leads to the 1st of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * begin is an exact start instant, not a day range. All-day events come first, then timed ones,
     * each list in _id order. Duplicates are removed within each query, not across the two.
     */
    public static List<EventRecord> loadEventsOnDay(Context context, long begin) {
        // Offset at begin shifts the exact start into the UTC form of all-day rows, and the same
        // offset shifts the returned records back.
        int offset = TimeZone.getDefault().getOffset(begin);
        List<EventRecord> events = queryEvents(context, CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, "dtstart = ? AND allDay = 1 AND deleted = 0", new String[]{Long.toString(offset + begin)}, "_id", null);
        for (EventRecord event : events) {
            // Mutates the records so all-day begins are in local time like the timed ones.
            event.begin = event.begin - offset;
        }
        // Timed events must match begin exactly, unshifted, and are appended after the all-day
        // list.
        events.addAll(queryEvents(context, CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, "dtstart = ? AND allDay = 0 AND deleted = 0", new String[]{Long.toString(begin)}, "_id", null));
        return events;
    }
}
