/*
 * Keeps the latest use time of each media package in media_app_usage_stats. recordUsage reads the
 * existing row and writes inside one transaction, so the stored time only moves forward.
 * getRecentlyUsed lists the three packages with the latest times. Rows become TimedText pairs of
 * package name and time.
 */
package jp.melvalia.speaker.data.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.melvalia.speaker.data.db.CursorReader;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.helper.TimedText;

/**
 * メディア再生アプリの最後の使用日時を扱う。
 * 
 * 
 */
public final class MediaAppUsageDao extends DictionaryTable
{
	private static final String[] PROJECTION = {"_id", "package_name", "last_time_used"};
	
	public MediaAppUsageDao()
	{
		super("media_app_usage_stats");
	}
	
	/**
	 * ルックアップ
	 * 
	 * @return 存在しなければnull
	 */
	private TimedText queryByPackageName(SQLiteDatabase db, String packageName)
	{
		Cursor cursor = null;
		String[] selectionArgs = {packageName};
		try
		{
			// A null column list reads every column, including the two that toTimedText needs.
			cursor = db.query(tableName, null, "package_name = ?", selectionArgs, null, null, null, null);
			// Only the first matching row is used, and package_name is unique, so at most one row
			// can match.
			if (cursor.moveToNext())
			{
				CursorReader reader = new CursorReader(cursor);
				return toTimedText(reader);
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
	
	private static TimedText toTimedText(CursorReader reader)
	{
		TimedText ret = new TimedText();
		ret.name = reader.getString("package_name");
		ret.time = reader.getLong("last_time_used");
		return ret;
	}
	
	/**
	 * 使用日時を保存
	 */
	public void recordUsage(TimedText usage)
	{
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		db.beginTransaction();
		try
		{
			TimedText existing = queryByPackageName(db, usage.name);
			if (existing != null)
			{
				// 既存より新しい日時の場合のみ更新
				if (existing.time < usage.time)
				{
					// With 1000 stored, a new time of 1200 updates the row, while 900 or 1000
					// leaves it untouched.
					ContentValues values = new ContentValues();
					values.put("last_time_used", usage.time);
					String[] selectionArgs = {usage.name};
					db.update(tableName, values, "package_name = ?", selectionArgs);
				}
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put("package_name", usage.name);
				values.put("last_time_used", usage.time);
				// The insert runs only when the package has no row, inside the same transaction as
				// the lookup.
				db.insert(tableName, null, values);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	public List<TimedText> getRecentlyUsed()
	{
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		// At most 3 rows are returned, latest last_time_used first.
		String limit = Integer.toString(3);
		Cursor cursor = null;
		try
		{
			cursor = db.query(tableName, PROJECTION, null, null, null, null, "last_time_used DESC", limit);
			CursorReader reader = new CursorReader(cursor);
			List<TimedText> ret = new ArrayList<TimedText>(cursor.getCount());
			while (cursor.moveToNext())
			{
				TimedText row = toTimedText(reader);
				ret.add(row);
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
