/*
 * Stores words to exclude, each tied to a package, in exclusion_word. A lookup returns one
 * package's words as a list titled with the package name. Adding a word first deletes matching
 * history rows, and both changes share one transaction.
 */
package jp.melvalia.speaker.data.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.melvalia.speaker.data.db.CursorReader;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.helper.TitledItems;

/**
 * 除外ワードを扱う
 * 
 * 
 */
public final class ExclusionWordDao extends DictionaryTable
{
	public ExclusionWordDao()
	{
		super("exclusion_word");
	}
	
	/**
	 * ルックアップ
	 * 
	 * @return 除外ワード一覧。
	 */
	public TitledItems getWordsByPackage(String packageName)
	{
		// A package with no words still gets a result: an empty list titled with the package name.
		TitledItems ret = new TitledItems();
		ret.title = packageName;
		SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
		String[] columns = {"word"};
		String where = "package_name = ?";
		String[] selectionArgs = {packageName};
		Cursor cursor = null;
		try
		{
			cursor = db.query(tableName, columns, where, selectionArgs, null, null, null);
			CursorReader reader = new CursorReader(cursor);
			List<String> items = new ArrayList<String>(cursor.getCount());
			while (cursor.moveToNext())
			{
				items.add(reader.getString("word"));
			}
			ret.items = items;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return ret;
	}
	
	/**
	 * 除外ワード追加
	 * 
	 * @param packageName
	 * @return true：追加成功、false：追加失敗（同じ除外ワードが既に登録済み）
	 */
	public boolean addWord(String packageName, String word)
	{
		boolean ret = false;
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		db.beginTransaction();
		try
		{
			// 同じパッケージ・同じタイトルの通知履歴を削除する
			DictionaryTable history = new NotificationHistoryDao();
			// The helper returns the same cached writable database as db, so this delete runs
			// inside the transaction begun above.
			SQLiteDatabase historyDb = DatabaseHelper.getInstance().getWritableDatabase();
			// A null package or word is matched as an empty string, the same substitution
			// NotificationHistoryDao.insert makes when it stores history rows.
			String[] deleteArgs = {packageName != null ? packageName : "", word != null ? word : ""};
			historyDb.delete(history.tableName, "package_name = ? AND title = ?", deleteArgs);
			ContentValues values = new ContentValues();
			values.put("package_name", packageName);
			values.put("word", word);
			// rowIdはauto-incremented
			long rowId = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			// The transaction is marked successful whether or not the word was new, so the history
			// deletion is kept even when the insert is ignored as a duplicate.
			db.setTransactionSuccessful();
			// A conflict on the package and word pair is ignored and produces no positive row id,
			// so the method reports false.
			if (rowId <= 0)
			{
				ret = false;
			}
			else
			{
				ret = true;
			}
		}
		finally
		{
			db.endTransaction();
		}
		return ret;
	}
}
