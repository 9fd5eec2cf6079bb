/*
 * Opens notepadtype.db and creates its single notepadtype table, keyed by sort id, the first time
 * the file is opened.
 */
package com.lorsanex.vdisk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotepadTypeDBHelper extends SQLiteOpenHelper {
	public static final String TABLE = "notepadtype";
	public static final String DATABASE_NAME="notepadtype.db";
	public static final int DATABASE_VERSION=1;

	/**
	 * NOTEPAD_SORTID is a text primary key, so inserting a second row with the same sort id fails.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE "+TABLE+" (" 
			+ NotepadTypeInfoColumn.NOTEPAD_SORTID+" text primary key,"
			+ NotepadTypeInfoColumn.NOTEPAD_SORTNAME+" text,"
			+ NotepadTypeInfoColumn.NOTEPAD_INTRODUCTION+" text,"
			+ NotepadTypeInfoColumn.NOTEPAD_UPDATETIME+" text,"
			+ NotepadTypeInfoColumn.NOTEPAD_CREATETIME+" text"
			+ ")";	
	
	public NotepadTypeDBHelper(Context context){
		super(context, DATABASE_NAME, null , DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and rebuilds it empty, so every stored type is lost.
		String sql = " DROP TABLE IF EXISTS "+TABLE;
		db.execSQL(sql);
		onCreate(db);
	}
}
