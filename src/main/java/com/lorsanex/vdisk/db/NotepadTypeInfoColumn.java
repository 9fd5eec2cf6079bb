/*
 * Names the notepadtype columns and fixes the order in which NotepadTypeInfoHelper asks for them.
 */
package com.lorsanex.vdisk.db;

import android.provider.BaseColumns;

public class NotepadTypeInfoColumn implements BaseColumns {
	public static final String NOTEPAD_SORTID="NOTEPAD_SORTID";
	public static final String NOTEPAD_SORTNAME="NOTEPAD_SORTNAME";
	public static final String NOTEPAD_INTRODUCTION="NOTEPAD_INTRODUCTION";
	public static final String NOTEPAD_UPDATETIME="NOTEPAD_UPDATETIME";
	public static final String NOTEPAD_CREATETIME="NOTEPAD_CREATETIME";
	
	/**
	 * These indexes point into PROJECTION, not the table. CREATETIME is 3 and UPDATETIME is 4
	 * there, although the table declares them in the other order.
	 */
	public static final int NOTEPAD_SORTID_COLUMN=0;
	public static final int NOTEPAD_SORTNAME_COLUMN=1;
	public static final int NOTEPAD_INTRODUCTION_COLUMN=2;
	public static final int NOTEPAD_CREATETIME_COLUMN=3;
	public static final int NOTEPAD_UPDATETIME_COLUMN=4;
	
	public static final String[] PROJECTION = new String[] { 
									NOTEPAD_SORTID,
									NOTEPAD_SORTNAME,
									NOTEPAD_INTRODUCTION,
									NOTEPAD_CREATETIME,
									NOTEPAD_UPDATETIME
	};

	/**
	 * Holds only sort id and name, at positions 0 and 1, so the first two indexes above still
	 * apply to it.
	 */
	public static final String[] PROJECTION_NAME = new String[] { 
			NOTEPAD_SORTID,
			NOTEPAD_SORTNAME
	};
}
