/*
 * Keeps one settings row per package in app_notification_setting and returns it as a Record.
 * getOrCreate looks the package up. When no row exists, it inserts one holding only the package
 * name and reads it back by row id. The lookup and the insert run in one transaction, so they are
 * applied together.
 */
package jp.melvalia.speaker.data.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.melvalia.speaker.data.db.CursorReader;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.helper.Record;

/**
 * アプリごとの通知設定を扱う
 * 
 * 
 */
public final class NotificationSettingDao extends DictionaryTable
{
	private static String[] PROJECTION = {"_id", "package_name", "auto_remove"};
	
	public NotificationSettingDao()
	{
		super("app_notification_setting");
	}
	
	/**
	 * ルックアップ
	 * 
	 * @return 存在しなければnull
	 */
	private Record queryById(SQLiteDatabase db, long id)
	{
		Cursor cursor = null;
		String[] selectionArgs = {Long.toString(id)};
		try
		{
			cursor = db.query(tableName, PROJECTION, "_id = ?", selectionArgs, null, null, null);
			CursorReader reader = new CursorReader(cursor);
			// The loop returns on its first pass, so it yields the first row, or falls through to
			// null when no row matches.
			while (cursor.moveToNext())
			{
				return toRecord(reader);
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
	
	private Record queryByPackageName(SQLiteDatabase db, String name)
	{
		Cursor cursor = null;
		String[] selectionArgs = {name};
		try
		{
			cursor = db.query(tableName, PROJECTION, "package_name = ?", selectionArgs, null, null, null);
			CursorReader reader = new CursorReader(cursor);
			while (cursor.moveToNext())
			{
				return toRecord(reader);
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
	
	private static Record toRecord(CursorReader reader)
	{
		Record record = new Record();
		record.id = reader.getLong("_id");
		record.packageName = reader.getString("package_name");
		record.autoRemove = reader.getBoolean("auto_remove");
		return record;
	}
	
	/**
	 * 取得、無ければ挿入
	 * 
	 * @param packageName
	 * @return 常に成功する。失敗時は例外を投げる。
	 */
	public Record getOrCreate(String packageName)
	{
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		Record ret = null;
		db.beginTransaction();
		try
		{
			ret = queryByPackageName(db, packageName);
			if (ret == null)
			{
				ContentValues values = new ContentValues();
				values.put("package_name", packageName);
				// rowIdはauto-incremented
				long rowId = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				// With CONFLICT_IGNORE, -1 means a row for this package already exists or the
				// insert failed. Reading the new row back by id fills every column, including
				// auto_remove, which the insert left unset.
				if (rowId == -1)
				{
					ret = null;
				}
				else
				{
					ret = queryById(db, rowId);
				}
				if (ret == null)
				{
					// Throwing here skips setTransactionSuccessful, so endTransaction rolls back
					// the insert.
					throw new RuntimeException("DB error");
				}
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return ret;
	}
}
