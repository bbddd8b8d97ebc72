/*
 * Caches AppInfo rows in SQLite, one per pkg_name. add writes a row and replaces any earlier row
 * of the same package, getCursor selects one package or the whole table, and getNext turns each
 * cursor row into an AppInfo, closing the cursor once it runs out. COLUMNS fixes the column order
 * that add fills and getNext reads by index, so the three must change together.
 */
package com.mirino.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The apps cache: one row a package, replaced when the package is added again.
 */
public class AppsDB extends SQLiteOpenHelper {
	static String TAG = "Blue.DB.AppsDB";
	static final String DB_NAME = "apps.db";
	static final int DB_VERSION = 1;
	static final String TABLE = "apps";
	/**
	 * add pairs these names with its values array by index, and getNext reads columns 0 to 8 in
	 * this same order.
	 */
	static final String[] COLUMNS = { "pkg_name", "name", "market_url", "img_url", "durl",
			"dev_name", "rating", "downloads", "similar" };

	public AppsDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (pkg_name TEXT PRIMARY KEY, name TEXT, market_url TEXT, "
				+ "img_url TEXT, durl TEXT, dev_name TEXT, rating TEXT, downloads TEXT, similar TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps no cached row: the table is dropped and rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public synchronized void add(AppInfo ai) {
		String[] values = { ai.pkgName, ai.name, ai.marketURL, ai.imgURL, ai.durl, ai.dev_name,
				ai.rating, ai.downloads, ai.similar };
		ContentValues cv = new ContentValues();
		for (int i = 0; i < COLUMNS.length; i++)
			cv.put(COLUMNS[i], values[i]);
		try {
			// CONFLICT_REPLACE on the pkg_name primary key makes a second add overwrite the first;
			// adding Old and then New for p.one leaves one row, named New. A failed write is only
			// logged, so the caller cannot tell.
			getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * The row of pkgName, or every row when it is null.
	 */
	public synchronized Cursor getCursor(String pkgName) {
		try {
			// A null pkgName passes no selection and no arguments, so the query returns every row.
			// The caller owns the cursor.
			return getReadableDatabase().query(TABLE, COLUMNS, pkgName == null ? null : "pkg_name = ?",
					pkgName == null ? null : new String[] { pkgName }, null, null, null);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			return null;
		}
	}

	/**
	 * The cursor's next row, or null at its end, where the cursor is closed.
	 */
	public AppInfo getNext(Cursor cursor) {
		if (cursor == null)
			return null;
		// Running the cursor to its end closes it; a caller that stops early must close it itself.
		if (!cursor.moveToNext()) {
			cursor.close();
			return null;
		}
		AppInfo ai = new AppInfo();
		ai.pkgName = cursor.getString(0);
		ai.name = cursor.getString(1);
		ai.marketURL = cursor.getString(2);
		ai.imgURL = cursor.getString(3);
		ai.durl = cursor.getString(4);
		ai.dev_name = cursor.getString(5);
		ai.rating = cursor.getString(6);
		ai.downloads = cursor.getString(7);
		ai.similar = cursor.getString(8);
		return ai;
	}
}
