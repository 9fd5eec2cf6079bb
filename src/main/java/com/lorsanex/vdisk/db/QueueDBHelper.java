/*
 * Creates and opens queue.db with one queue table, whose columns QueueColumn names;
 * TransferProvider reads and writes it.
 */
package com.lorsanex.vdisk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QueueDBHelper extends SQLiteOpenHelper {
	public static final String QUEUE_TABLE = "queue";
	public static final String DATABASE_NAME="queue.db";
	public static final int DATABASE_VERSION=1;

	/**
	 * ID is an integer primary key, so SQLite fills it with the row id when an insert leaves it
	 * out. FILELENGTH and TRANSFERSIZE are stored as real numbers, and STATUS and FLAG as
	 * integers.
	 */
	private static final String CREATE_QUEUE_TABLE = "CREATE TABLE "+QUEUE_TABLE+" (" 
			+ QueueColumn.ID+" integer primary key,"
			+ QueueColumn.FLAG+" integer,"
			+ QueueColumn.STARTTIME+" text,"
			+ QueueColumn.ENDTIME+" text,"
			+ QueueColumn.URL+" text,"
			+ QueueColumn.LOACLPATH+" text,"
			+ QueueColumn.FILETYPE+" text,"
			+ QueueColumn.FILELENGTH+" real,"
			+ QueueColumn.TRANSFERSIZE+" real,"
			+ QueueColumn.STATUS+" integer,"
			+ QueueColumn.USER+" text"
			+ ")";	
	
	public QueueDBHelper(Context context){
		super (context, DATABASE_NAME, null , DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_QUEUE_TABLE);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change discards every queued row and rebuilds the table empty.
		String sql = " DROP TABLE IF EXISTS "+QUEUE_TABLE;
		db.execSQL(sql);
		onCreate(db);
		
	}

}
