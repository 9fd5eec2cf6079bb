/*
 * Defines the content URI, MIME types, match codes and column names that TransferProvider and
 * QueueDBHelper share for the queue table. The provider registers these paths and match codes, and
 * the helper builds the table from the column names.
 */
package com.lorsanex.vdisk.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class QueueColumn implements BaseColumns{
	public static final String AUTHORITY = "com.lorsanex.vdisk.provider";
	public static final String SCHEME = "content://";
	public static final String PATH = "queue";
	public static final Uri CONTENT_URI = Uri.parse( SCHEME +AUTHORITY+ "/"+PATH );
	/**
	 * TransferProvider.getType returns this dir type for the whole-table URI and CONTENT_ITEM for
	 * a URI with an id.
	 */
	public static final String CONTENT_LIST = "vnd.android.cursor.dir/"+AUTHORITY;
	public static final String CONTENT_ITEM = "vnd.android.cursor.item/"+AUTHORITY;	
	
	/**
	 * Codes the provider's UriMatcher returns for the bare path and for the path with a trailing
	 * number.
	 */
	public static final int CODE_LIST_DATA=1;
	public static final int CODE_ITEM_DATA=2;
	
	public static final String ID="ID";
	public static final String FLAG="FLAG";
	public static final String STARTTIME="STARTTIME";
	public static final String ENDTIME="ENDTIME";
	public static final String URL="URL";
	public static final String LOACLPATH="LOACLPATH";
	public static final String FILETYPE="FILETYPE";
	public static final String FILELENGTH="FILELENGTH";
	public static final String TRANSFERSIZE="TRANSFERSIZE";
	public static final String STATUS="STATUS";
	public static final String USER="USER";
	
	/**
	 * PROJECTION lists the columns in the same order as the CREATE TABLE statement in
	 * QueueDBHelper, so these indexes hold for both.
	 */
	public static final int ID_COLUMN=0;
	public static final int FLAG_COLUMN=1;
	public static final int STARTTIME_COLUMN=2;
	public static final int ENDTIME_COLUMN=3;
	public static final int URL_COLUMN=4;
	public static final int LOACLPATH_COLUMN=5;
	public static final int FILETYPE_COLUMN=6;
	public static final int FILELENGTH_COLUMN=7;
	public static final int TRANSFERSIZE_COLUMN=8;
	public static final int STATUS_COLUMN=9;
	public static final int USER_COLUMN=10;
	

	public static final String[] PROJECTION = new String[] { 
									ID,
									FLAG,
									STARTTIME,
									ENDTIME,
									URL,
									LOACLPATH,
									FILETYPE,
									FILELENGTH,
									TRANSFERSIZE,
									STATUS,
									USER
	};

	

}
