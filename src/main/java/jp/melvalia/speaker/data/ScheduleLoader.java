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

/**
 * Reads upcoming events from the system calendar provider. All-day starts are stored at UTC
 * midnight and shifted to local time here.
 */
public class ScheduleLoader {
    /**
     * queryEvents reads these columns by name, so any name changed here must change there too.
     */
    public static final String[] EVENT_PROJECTION = {"title", "dtstart", "dtend", "allDay", "eventStatus", "eventLocation", "account_name", "calendar_displayName", "calendar_id"};
    private static final ScheduleLoader instance = new ScheduleLoader();
    private static final String logTag = AppLog.getTag(ScheduleLoader.class);
    /**
     * Any calendar change reschedules the next ScheduleAssistant run.
     */
    public final ContentObserver changeObserver = new ContentObserver(null) {
        @Override
        public final void onChange(boolean z) {
            Context applicationContext = AppContext.getApplicationContext();
            ScheduleAssistant.create();
            ScheduleAssistant.scheduleNext(applicationContext);
        }
    };

    /**
     * Equality uses only title, begin and allDay. Two same-titled events starting together on
     * different calendars therefore collapse into one.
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
            // Hashes the same fields as equals so the LinkedHashSet dedup works. begin and allDay
            // must be non-null.
            return ((((this.title != null ? this.title.hashCode() : 0) * 31) + ((int) (this.begin ^ (this.begin >>> 32)))) * 31) + (this.allDay.booleanValue() ? 1 : 0);
        }
    }

    private ScheduleLoader() {
    }

    /**
     * Finds the earliest start strictly after j among all-day and timed events, then returns every
     * event starting at exactly that instant. Returns an empty list if there is none.
     */
    public static List<EventRecord> loadEventsAfter(Context context, long j) {
        long j2;
        int offset = TimeZone.getDefault().getOffset(j);
        // All-day events are stored in UTC, so the local offset is applied around the query
        EventRecord queryFirstEvent = queryFirstEvent(context, CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, "dtstart > ? AND allDay = 1 AND deleted = 0", new String[]{Long.toString(((long) offset) + j)}, "dtstart");
        if (queryFirstEvent != null) {
            // Converts back to local time. In UTC+9 the offset is 32,400,000 ms, so a stored 00:00
            // UTC becomes the preceding 15:00 UTC, which is local midnight. The offset of that day
            // is used, daylight saving included.
            queryFirstEvent.begin = Long.valueOf(queryFirstEvent.begin.longValue() - ((long) TimeZone.getDefault().getOffset(queryFirstEvent.begin)));
        }
        EventRecord queryFirstEvent2 = queryFirstEvent(context, CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, "dtstart > ? AND allDay = 0 AND deleted = 0", new String[]{Long.toString(j)}, "dtstart");
        if (queryFirstEvent2 != null) {
            j2 = queryFirstEvent2.begin.longValue();
        } else {
            j2 = 0;
        }
        if (queryFirstEvent != null) {
            // Zero means "nothing found", so the smaller of two real starts is chosen.
            j2 = j2 > 0 ? Math.min(j2, queryFirstEvent.begin.longValue()) : queryFirstEvent.begin.longValue();
        }
        return j2 > 0 ? loadEventsOnDay(context, j2) : Collections.emptyList();
    }

    /**
     * The sort order and extra clause are joined with a space, which lets "LIMIT 1" follow the
     * ORDER BY. A null cursor gives an empty list. Canceled events are dropped. Empty titles are
     * replaced, but null titles stay null.
     */
    public static List<EventRecord> queryEvents(Context context, Uri uri, String[] strArr, String str, String[] strArr2, String str2, String str3) {
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            StringBuilder sb = new StringBuilder();
            if (str2 != null) {
                sb.append(str2);
            }
            if (str3 != null) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(str3);
            }
            cursor = contentResolver.query(uri, strArr, str, strArr2, sb.toString());
            if (cursor == null) {
                return new ArrayList();
            }
            CursorReader cursorReader = new CursorReader(cursor);
            ArrayList arrayList = new ArrayList(cursor.getCount());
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
                if (eventRecord.title != null && eventRecord.title.isEmpty()) {
                    eventRecord.title = AppContext.getApplicationContext().getString(R.string.schedule_assistant_no_title);
                }
                Object[] objArr = {AppLog.dump(eventRecord)};
                // Status 2 marks a canceled event
                if (eventRecord.status == null || eventRecord.status.intValue() != 2) {
                    arrayList.add(eventRecord);
                }
            }
            // Removes duplicates by EventRecord equality, keeping the first occurrence in query
            // order.
            return new ArrayList(new LinkedHashSet(arrayList));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first row in str2 order, or null when nothing matches.
     */
    public static EventRecord queryFirstEvent(Context context, Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        List<EventRecord> queryEvents = queryEvents(context, uri, strArr, str, strArr2, str2, "LIMIT 1");
        return queryEvents.isEmpty() ? null : queryEvents.get(0);
    }

    public static ScheduleLoader getInstance() {
        return instance;
    }

    /**
     * Returns the next local midnight. At 23:30 on the 5th this gives 00:00 on the 6th. Field 5 is
     * DAY_OF_MONTH, and 11–14 are hour, minute, second and millisecond.
     */
    public static long getNextDayStartMillis() {
        Calendar instance2 = Calendar.getInstance();
        instance2.add(5, 1);
        instance2.set(11, 0);
        instance2.set(12, 0);
        instance2.set(13, 0);
        instance2.set(14, 0);
        return instance2.getTimeInMillis();
    }

    /**
     * j is an exact start instant, not a day range. All-day events come first, then timed ones,
     * each list in _id order. Duplicates are removed within each query, not across the two.
     */
    public static List<EventRecord> loadEventsOnDay(Context context, long j) {
        int offset = TimeZone.getDefault().getOffset(j);
        List<EventRecord> queryEvents = queryEvents(context, CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, "dtstart = ? AND allDay = 1 AND deleted = 0", new String[]{Long.toString(((long) offset) + j)}, "_id", null);
        for (EventRecord next : queryEvents) {
            next.begin = Long.valueOf(next.begin.longValue() - ((long) offset));
        }
        queryEvents.addAll(queryEvents(context, CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, "dtstart = ? AND allDay = 0 AND deleted = 0", new String[]{Long.toString(j)}, "_id", null));
        return queryEvents;
    }
}
