package org.selrivo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvorio.yunlong.items.Macro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One connection to the local store (Macro.DB_NAME in the app's databases folder). Every
 * instance opens its own connection.
 */
public class DBAdapter {
	/** The schema asset; its CREATE TABLE IF NOT EXISTS statements run on every open. */
	static final String SCHEMA_ASSET = "wsy.sql";
	static String[] schema = null;

	Context mContext;
	SQLiteDatabase db = null;

	public DBAdapter(Context context) {
		mContext = context;
	}

	public DBAdapter open() {
		File f = mContext.getDatabasePath(Macro.DB_NAME);
		f.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(f, null);
		// The push receiver may run before the start screen has copied the database asset.
		for (String sql : readSchema(mContext)) {
			db.execSQL(sql);
		}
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

	/**
	 * The statements of the schema asset ("--" comment lines dropped, split at ";"), read once.
	 */
	static synchronized String[] readSchema(Context context) {
		if (schema == null) {
			try {
				InputStream is = context.getAssets().open(SCHEMA_ASSET);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) != -1) {
					bo.write(buf, 0, n);
				}
				is.close();
				StringBuilder sb = new StringBuilder();
				for (String line : bo.toString("UTF-8").split("\n")) {
					if (!line.trim().startsWith("--")) {
						sb.append(line).append('\n');
					}
				}
				ArrayList<String> list = new ArrayList<String>();
				for (String s : sb.toString().split(";")) {
					if (s.trim().length() > 0) {
						list.add(s.trim());
					}
				}
				schema = list.toArray(new String[0]);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return schema;
	}
}
