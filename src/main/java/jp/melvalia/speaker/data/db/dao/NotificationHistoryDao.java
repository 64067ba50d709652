/*
 * Stores received notifications in notification_history and reads them back as NotificationInfo
 * objects, mapping each column by name through CursorReader. insert replaces null strings with
 * empty ones, and findDuplicate makes the same replacement, so a stored row can be found again by
 * its package, title, text and time. getRecent returns at most 100 rows and skips type 0 rows that
 * are not marked read.
 */
package jp.melvalia.speaker.data.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.melvalia.speaker.data.db.CursorReader;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.helper.NotificationInfo;

/**
 * 受信した通知の履歴を扱う
 * 
 * 
 */
public final class NotificationHistoryDao extends DictionaryTable
{
	/**
	 * Lists every column that toNotificationInfo reads, so no field comes back null because its
	 * column is missing from the cursor.
	 */
	private static final String[] PROJECTION = {"_id", "type", "package_name", "title", "text", "time", "already_read"};
	
	public NotificationHistoryDao()
	{
		super("notification_history");
	}
	
	private static NotificationInfo toNotificationInfo(CursorReader reader)
	{
		NotificationInfo ret = new NotificationInfo();
		ret.id = reader.getLong("_id");
		ret.type = reader.getInteger("type");
		ret.packageName = reader.getString("package_name");
		ret.title = reader.getString("title");
		ret.text = reader.getString("text");
		ret.timestamp = reader.getLong("time");
		ret.alreadyRead = reader.getBoolean("already_read");
		return ret;
	}
	
	/**
	 * 挿入
	 * 
	 * @param info
	 * @return 成功時のみrowIdを返す
	 */
	public long insert(NotificationInfo info)
	{
		// SQLiteDatabase.insert returns -1 when the row could not be added, and the new row id
		// otherwise.
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("type", info.type);
		// Empty strings replace null, so these columns never hold SQL NULL, which the equality
		// tests in findDuplicate could not match.
		values.put("package_name", info.packageName == null ? "" : info.packageName);
		values.put("title", info.title == null ? "" : info.title);
		values.put("text", info.text == null ? "" : info.text);
		values.put("time", info.timestamp);
		values.put("already_read", info.alreadyRead);
		// rowIdはauto-incremented
		return db.insert(tableName, null, values);
	}
	
	/**
	 * ルックアップ
	 * 
	 * @return 無ければnull
	 */
	public NotificationInfo getById(long id)
	{
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		String[] selectionArgs = {Long.toString(id)};
		Cursor cursor = null;
		try
		{
			cursor = db.query(tableName, PROJECTION, "_id = ?", selectionArgs, null, null, null, null);
			CursorReader reader = new CursorReader(cursor);
			if (cursor.moveToNext())
			{
				return toNotificationInfo(reader);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * ルックアップ
	 * 
	 * @return 無ければnull
	 */
	public NotificationInfo findDuplicate(String packageName, String title, String text, long time)
	{
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		String where = "type = ? AND package_name = ? AND title = ? AND text = ? AND time = ?";
		// Only type 0 rows are searched, and the limit of "1" stops at the first match.
		String[] selectionArgs =
				{Integer.toString(0), packageName == null ? "" : packageName, title == null ? "" : title, text == null ? "" : text, Long.toString(time)};
		Cursor cursor = null;
		try
		{
			cursor = db.query(tableName, PROJECTION, where, selectionArgs, null, null, null, "1");
			CursorReader reader = new CursorReader(cursor);
			if (cursor.moveToNext())
			{
				return toNotificationInfo(reader);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * 最新の通知一覧。
	 * 
	 * 常に100件を限度とする。
	 * 
	 * @return 新しいものから順に
	 */
	public List<NotificationInfo> getRecent()
	{
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		// A type 0 row is listed only once already_read is nonzero, and a row of any other type is
		// always listed. A NULL already_read makes that test unknown, so such a type 0 row is left
		// out.
		String where = "type <> 0 OR already_read <> 0";
		// _id breaks ties between rows with the same time, so the row inserted later comes first.
		String orderBy = "time DESC, _id DESC";
		String limit = Integer.toString(100);
		Cursor cursor = null;
		try
		{
			cursor = db.query(tableName, PROJECTION, where, null, null, null, orderBy, limit);
			CursorReader reader = new CursorReader(cursor);
			List<NotificationInfo> ret = new ArrayList<NotificationInfo>(cursor.getCount());
			while (cursor.moveToNext())
			{
				ret.add(toNotificationInfo(reader));
			}
			return ret;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
}
