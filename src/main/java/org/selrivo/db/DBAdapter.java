package org.selrivo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvorio.yunlong.items.Macro;

/**
 * One connection to the local store (Macro.DB_NAME in the app's databases folder, copied from
 * the database asset by the start screen). Every instance opens its own connection.
 */
public class DBAdapter {
	Context mContext;
	SQLiteDatabase db = null;

	public DBAdapter(Context context) {
		mContext = context;
	}

	public DBAdapter open() {
		db = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath(Macro.DB_NAME), null);
		return this;
	}

	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public Cursor execQuery(String sql) {
		return db.rawQuery(sql, null);
	}

	public void execRawQuery(String sql) {
		db.execSQL(sql);
	}

	public SQLiteDatabase getDB() {
		return db;
	}
}
