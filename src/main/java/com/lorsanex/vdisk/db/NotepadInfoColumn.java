/*
 * Names the notepad table's columns and gives each one its position in PROJECTION, so code that
 * queries with PROJECTION can read the cursor by fixed index.
 */
package com.lorsanex.vdisk.db;

import android.provider.BaseColumns;

public class NotepadInfoColumn implements BaseColumns {
	public static final String NOTEPAD_ID ="NOTEPAD_ID";
	public static final String NOTEPAD_TYPE ="NOTEPAD_TYPE";
	public static final String NOTEPAD_TITLE ="NOTEPAD_TITLE";
	public static final String NOTEPAD_SUMMARY ="NOTEPAD_SUMMARY";
	public static final String NOTEPAD_CONTENT ="NOTEPAD_CONTENT";
	public static final String NOTEPAD_CREATETIME ="NOTEPAD_CREATETIME";
	public static final String NOTEPAD_UPDATETIME ="NOTEPAD_UPDATETIME";
	public static final String NOTEPAD_SORTID ="NOTEPAD_SORTID";
		
	/**
	 * Each index equals that name's place in PROJECTION and in the CREATE TABLE statement.
	 * Reordering one without the others makes reads return the wrong column, so index 4 must stay
	 * NOTEPAD_CONTENT.
	 */
	public static final int NOTEPAD_ID_COLUMN = 0;
	public static final int NOTEPAD_TYPE_COLUMN = 1;
	public static final int NOTEPAD_TITLE_COLUMN = 2;
	public static final int NOTEPAD_SUMMARY_COLUMN = 3;
	public static final int NOTEPAD_CONTENT_COLUMN = 4;
	public static final int NOTEPAD_CREATETIME_COLUMN= 5;
	public static final int NOTEPAD_UPDATETIME_COLUMN= 6;
	public static final int NOTEPAD_SORTID_COLUMN = 7;
	
	public static final String[] PROJECTION = { 
		NOTEPAD_ID, 
		NOTEPAD_TYPE,
		NOTEPAD_TITLE,
		NOTEPAD_SUMMARY,
		NOTEPAD_CONTENT,
		NOTEPAD_CREATETIME,
		NOTEPAD_UPDATETIME,
		NOTEPAD_SORTID
	};
}
