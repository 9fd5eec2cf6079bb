/*
 * SQLiteOpenHelper for one table: the file is created on first open, when onCreate runs
 * CREATE_TABLE, and any version change goes to onUpgrade.
 */
package com.lorsanex.vdisk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the stored-logins database. Table userinfor is keyed by user name; USER_REMPSW holds
 * "true" or "false", and CREAT_TIME the last login time, newest first when read.
 */
public class UserInforDBHelper extends SQLiteOpenHelper {
	public static final String TABLE = "userinfor";
	public static final String DATABASE_NAME = "userinfor.db";
	public static final int DATABASE_VERSION = 1;

	/**
	 * The user name is the primary key, so there is one row per account; a second plain insert for
	 * the same name fails.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE "
		+ TABLE + " ("
		+ UserInfoColumn.USER_NAME + " text primary key,"
		+ UserInfoColumn.USER_PASSWORD + " text,"
		+ UserInfoColumn.USER_REMPSW + " text,"
		+ UserInfoColumn.CREAT_TIME + " text"
		+ ")";
	
	public UserInforDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every saved login and starts again empty; this runs only once DATABASE_VERSION is
		// raised above 1.
		String sql = " DROP TABLE IF EXISTS " + TABLE;
		db.execSQL(sql);
		onCreate(db);
	}

}
