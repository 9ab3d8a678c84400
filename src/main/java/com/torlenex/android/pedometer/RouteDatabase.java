/*
 * Keeps one shared handle to the "routeDb" SQLite database, opened lazily by getInstance;
 * closeDatabase closes it and clears the field so the next call reopens it.
 */
package com.torlenex.android.pedometer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class RouteDatabase {

	private static SQLiteDatabase mInstance = null;

	public synchronized static SQLiteDatabase getInstance(Context ctx) {
		if (mInstance == null) {

			mInstance = ctx.openOrCreateDatabase("routeDb", Context.MODE_PRIVATE, null);

		}

		return mInstance;
	}

	public synchronized static void closeDatabase() {

		if (mInstance != null) {
			if (mInstance.isOpen()) {
				mInstance.close();
			}

		}

		mInstance = null;
	}
}
