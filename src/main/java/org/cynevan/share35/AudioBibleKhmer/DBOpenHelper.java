/*
 * Creates and opens the shared b02config.db through SQLiteOpenHelper: FIELDS is a key-value table
 * of text settings keyed by FIELD_NAME, and BOOKMARK is keyed by WEB_ADDR.
 */
package org.cynevan.share35.AudioBibleKhmer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
 
	public DBOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
		super(context, name, factory, version);
	}
 
	@Override
	public void onCreate(final SQLiteDatabase db) {
		
		// Runs only when the database file is first created; the two seeded rows give saveToSDCard
		// and spinner_PLAY_SPEED_var the value "1" before any screen writes them.
		String DATABASE_CREATE =
			    "CREATE TABLE IF NOT EXISTS FIELDS (" +
			    "FIELD_NAME TEXT PRIMARY KEY, FIELD_DATA TEXT)";

		db.execSQL(DATABASE_CREATE);
		System.out.println("建立資料表:" + DATABASE_CREATE);
		DATABASE_CREATE =
			    "CREATE TABLE IF NOT EXISTS BOOKMARK (" +
			    "WEB_ADDR TEXT PRIMARY KEY, FIELD_DATA1 TEXT," + 
			    "FIELD_DATA2 TEXT, FIELD_DATA3 TEXT, FIELD_DATA4 TEXT )";
		db.execSQL(DATABASE_CREATE);

		String sqlcmd = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'saveToSDCard' ,  '1' )";
		db.execSQL(sqlcmd);

        sqlcmd = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'spinner_PLAY_SPEED_var' ,  '1' )";
        db.execSQL(sqlcmd);
        System.out.println("建立資料表:" + sqlcmd);
	}
 
	/**
	 * Left empty, so a higher version number leaves an existing database's tables and data
	 * unchanged.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db,
			final int oldVersion, final int newVersion) {
	}
}
