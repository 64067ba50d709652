package jp.melvalia.speaker.data.db.dao;

import android.database.DatabaseUtils;

import jp.melvalia.speaker.data.db.DatabaseHelper;

/**
 * 1テーブルを扱うDAOの基底クラス
 */
public abstract class DictionaryTable
{
	public final String tableName;
	
	protected DictionaryTable(String tableName)
	{
		this.tableName = tableName;
	}
	
	/**
	 * @return 1行も無ければtrue
	 */
	public boolean isEmpty()
	{
		return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), tableName) == 0;
	}
	
	/**
	 * @return 1行以上あればtrue
	 */
	public boolean hasHistory()
	{
		return !isEmpty();
	}
}
