/*
 * Creates and versions the SQLite file mydisk.db, which holds one table, sharedisk, where each row
 * describes one file or folder keyed by FILE_ID. MyDiskInfoHelper and MyDiskProvider both reach
 * the database through this helper.
 */
package com.lorsanex.vdisk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDiskInfoDBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "mydisk.db";
	public static final int DATABASE_VERSION = 1;

	public static final String MYDISKINFO_TABLE = "sharedisk";

	/**
	 * TYPE holds 1 for a folder and 0 for a file, as MyDiskInfoHelper.insert writes it.
	 */
	private static final String CREATE_DISKINFO_TABLE = "CREATE TABLE "
			+ MYDISKINFO_TABLE + " ("
			+ "FILE_ID" + " integer primary key,"
		    + "TYPE" + " integer,"
		    + "PARENTID" + " integer,"
		    + "CREAGE_TIME" + " text,"
		    + "PUBLIC_URL" + " text,"
		    + "FILE_TYPE" + " text,"
		    + "FILE_SIZE" + " text,"
		    + "FILE_NAME" + " text,"
		    + "ACCESS_PSW" + " text,"
		    + "FOLDER_LEVEL" + " integer,"
		    + "STOREFILE" + " text,"
	        + "STATUS" + " integer,"
		    + "FRIENDNAME" + " text"
		    + ")";

	public MyDiskInfoDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DISKINFO_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored row and rebuilds an empty table, so no data is
		// migrated.
		String sql = " DROP TABLE IF EXISTS " + MYDISKINFO_TABLE;
		db.execSQL(sql);

		onCreate(db);
	}
}
