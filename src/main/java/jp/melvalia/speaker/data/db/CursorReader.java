/*
 * Wraps a Cursor so that each getter takes a column name, looks up its index and reads that column
 * of the current row. A name the cursor lacks yields null instead of a value. Callers position the
 * cursor first, for example with moveToNext, and then read several columns through one reader.
 */
package jp.melvalia.speaker.data.db;

import android.database.Cursor;

/**
 * Cursorのラッパー。 Cursor#getXXX(columnIndex)に代えて Cursor#getXXX("column_name")でカラムの値を取り出せる。
 * 
 */
public final class CursorReader
{
	private Cursor cursor;
	
	public CursorReader(Cursor cursor)
	{
		this.cursor = cursor;
	}
	
	public final String getString(String column)
	{
		int columnIndex = cursor.getColumnIndex(column);
		// getColumnIndex returns -1 for an unknown name, and that case returns null instead of
		// passing a bad index to the cursor.
		if (columnIndex != -1)
		{
			return cursor.getString(columnIndex);
		}
		else
		{
			return null;
		}
	}
	
	public final Integer getInteger(String column)
	{
		int columnIndex = cursor.getColumnIndex(column);
		if (columnIndex != -1)
		{
			return Integer.valueOf(cursor.getInt(columnIndex));
		}
		else
		{
			return null;
		}
	}
	
	public final Long getLong(String column)
	{
		int columnIndex = cursor.getColumnIndex(column);
		if (columnIndex != -1)
		{
			return Long.valueOf(cursor.getLong(columnIndex));
		}
		else
		{
			return null;
		}
	}
	
	public final Boolean getBoolean(String column)
	{
		int columnIndex = cursor.getColumnIndex(column);
		if (columnIndex != -1)
		{
			// Any nonzero stored integer reads as true, so 2 gives true and 0 gives false.
			return Boolean.valueOf(cursor.getInt(columnIndex) != 0);
		}
		else
		{
			return null;
		}
	}
}
