/*
 * Opens one shared SQLite database at schema version 4 through a lazily built singleton and
 * defines its five tables. A fresh install builds the whole current schema in onCreate. An
 * existing file runs onUpgrade, whose steps fall through from the stored version so that every
 * later step also runs.
 */
package jp.melvalia.speaker.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;

public final class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = AppLog.getTag(DatabaseHelper.class);
	/**
	 * volatile lets threads that read the field outside the lock in getInstance see a fully
	 * constructed helper.
	 */
	private static volatile DatabaseHelper instance = null;

	private DatabaseHelper(Context context) {
		super(context, "GaplusOPI1.db",
				null /* SQLiteDatabase.CursorFactory */, 4 /* Version */);
	}

	public static DatabaseHelper getInstance() {
		// The outer check skips the lock once the instance exists, and the inner check stops two
		// threads that both saw null from each building a helper.
		if ( instance==null ) {
			synchronized( DatabaseHelper.class ) {
				if (instance == null) {
					Context context = AppContext.getApplicationContext();
					instance = new DatabaseHelper(context);
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Each package and word pair can appear at most once, and addWord relies on this to ignore
		// repeats.
		db.execSQL("CREATE TABLE exclusion_word ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "package_name TEXT,"
				+ "word TEXT,"
				+ "UNIQUE(package_name, word))");
		db.execSQL("CREATE TABLE notification_history ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "type INTEGER,"
				+ "package_name TEXT,"
				+ "title TEXT,"
				+ "text TEXT,"
				+ "time INTEGER,"
				+ "already_read INTEGER)");
		db.execSQL("CREATE TABLE app_notification_setting ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "package_name TEXT UNIQUE,"
				+ "auto_remove INTEGER)");
		db.execSQL("CREATE TABLE media_app_usage_stats ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "package_name TEXT UNIQUE,"
				+ "last_time_used INTEGER)");
		db.execSQL("CREATE TABLE user_dict ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "word TEXT,"
				+ "reading TEXT)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		// No case ends in break, so the upgrade starts at the stored version and applies each
		// newer step in order. From version 2, for example, it adds media_app_usage_stats,
		// rebuilds exclusion_word and adds user_dict.
		switch (oldVersion) {
		case 1:
			db.execSQL("CREATE TABLE app_notification_setting ("
					+ "_id INTEGER PRIMARY KEY," + "package_name TEXT UNIQUE,"
					+ "auto_remove INTEGER)");
			db.execSQL("ALTER TABLE notification_history ADD COLUMN "
					+ "already_read INTEGER");
		case 2:
			db.execSQL("CREATE TABLE media_app_usage_stats ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "package_name TEXT UNIQUE,"
					+ "last_time_used INTEGER)");

			// SQLite cannot add a UNIQUE constraint to an existing table, so the table is rebuilt
			// under a temporary name, filled, and renamed over the old one.
			db.execSQL("CREATE TABLE exclusion_word_TEMP ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "package_name TEXT,"
					+ "word TEXT,"
					+ "UNIQUE(package_name, word))");
			// Rows that repeat a package and word, allowed before the constraint, are copied once.
			db.execSQL("INSERT OR IGNORE INTO exclusion_word_TEMP"
					+ " (_id,package_name,word)" + " SELECT"
					+ " _id,package_name,word" + " FROM exclusion_word");
			db.execSQL("DROP TABLE exclusion_word");
			db.execSQL("ALTER TABLE exclusion_word_TEMP"
					+ " RENAME TO exclusion_word");
		case 3:
			db.execSQL("CREATE TABLE user_dict ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "word TEXT,"
					+ "reading TEXT)");
			break;
		// A stored version outside 1 to 3 changes no tables and is only logged.
		default:
			AppLog.logError(TAG, "Unknown oldVersion: " + oldVersion);
		}
	}
}
