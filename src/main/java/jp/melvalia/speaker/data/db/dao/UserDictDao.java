/*
 * Reads the word and reading pairs of user_dict as KeyedValue objects keyed by row id, either one
 * row by id or every row in ascending id order. Each row gets a fresh CursorReader, and every
 * query selects the three columns that toKeyedValue reads.
 */
package jp.melvalia.speaker.data.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.melvalia.speaker.data.db.CursorReader;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.helper.KeyedValue;

/**
 * ユーザー辞書
 */
public final class UserDictDao extends DictionaryTable
{
	private static final String[] PROJECTION = {"_id", "word", "reading"};
	
	public UserDictDao()
	{
		super("user_dict");
	}
	
	private static KeyedValue toKeyedValue(CursorReader reader)
	{
		// Every projection used here includes _id, so getLong finds the column and returns a value
		// rather than null before longValue unboxes it.
		return new KeyedValue(reader.getLong("_id").longValue(), reader.getString("word"), reader.getString("reading"));
	}
	
	/**
	 * ルックアップ
	 * 
	 * @return 無ければnull
	 */
	public KeyedValue getById(long id)
	{
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		Cursor cursor = null;
		try
		{
			String[] selectionArgs =
			{Long.toString(id)};
			cursor = db.query(tableName, PROJECTION, "_id = ?", selectionArgs, null, null, "_id");
			// A missing id returns null, and because _id is the primary key, at most one row can
			// match.
			if (!cursor.moveToNext())
			{
				return null;
			}
			KeyedValue ret = toKeyedValue(new CursorReader(cursor));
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
	
	/**
	 * すべて取得する。
	 * 
	 * @return IDの昇順
	 */
	public List<KeyedValue> getAll()
	{
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		Cursor cursor = null;
		try
		{
			cursor = db.query(tableName, PROJECTION, null, null, null, null, "_id");
			List<KeyedValue> ret = new ArrayList<KeyedValue>(cursor.getCount());
			while (cursor.moveToNext())
			{
				ret.add(toKeyedValue(new CursorReader(cursor)));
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
