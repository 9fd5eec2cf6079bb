/*
 * Creates the SQLite file notepad.db with a single notepad table whose columns are named by
 * NotepadInfoColumn, with one row per note keyed by the text NOTEPAD_ID.
 */
package com.lorsanex.vdisk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotepadDBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "notepad.db";
	public static final int DATABASE_VERSION = 3;
	
	public static final String TABLE = "notepad";
	
	/**
	 * Column order matches NotepadInfoColumn.PROJECTION and its *_COLUMN indexes, so index 0 is
	 * NOTEPAD_ID and index 7 is NOTEPAD_SORTID.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE "
		+ TABLE + " ("
		+ NotepadInfoColumn.NOTEPAD_ID + " text primary key,"
	    + NotepadInfoColumn.NOTEPAD_TYPE + " integer,"
	    + NotepadInfoColumn.NOTEPAD_TITLE + " text,"	    
	    + NotepadInfoColumn.NOTEPAD_SUMMARY + " text,"
	    + NotepadInfoColumn.NOTEPAD_CONTENT + " text,"	    
	    + NotepadInfoColumn.NOTEPAD_CREATETIME + " text,"
	    + NotepadInfoColumn.NOTEPAD_UPDATETIME + " text,"
	    + NotepadInfoColumn.NOTEPAD_SORTID + " text"
	    + ")";
	
	public NotepadDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade from any older version to version 3 drops every note and recreates an empty
		// table.
		String sql = " DROP TABLE IF EXISTS " + TABLE;
		db.execSQL(sql);
		
		onCreate(db);
	}
}
