/*
 * Names the userinfor columns and the content URI and MIME strings for its authority;
 * UserInfoHelper uses the column names and indexes.
 */
package com.lorsanex.vdisk.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class UserInfoColumn implements BaseColumns {
	public static final String AUTHORITY = "com.lorsanex.vdisk.userinfor.provider";
	public static final String SCHEME = "content://";
	public static final String PATH = "userinfor";
	public static final Uri CONTENT_URI = Uri.parse( SCHEME +AUTHORITY+ "/"+PATH );
	public static final String CONTENT_LIST = "vnd.android.cursor.dir/"+AUTHORITY;
	public static final String CONTENT_ITEM = "vnd.android.cursor.item/"+AUTHORITY;	
	
	public static final int CODE_LIST_DATA=1;
	public static final int CODE_ITEM_DATA=2;
	
	public static final String USER_NAME="USER_NAME";
	public static final String USER_PASSWORD="USER_PASSWORD";
	public static final String USER_REMPSW="USER_REMPSW";
	/**
	 * CREAT_TIME has no index and is not in PROJECTION. It is written and sorted on but never read
	 * back.
	 */
	public static final String CREAT_TIME="CREAT_TIME";
	
	/**
	 * These indexes point into PROJECTION, which holds the three columns above in this order.
	 */
	public static final int USER_NAME_COLUMN=0;
	public static final int USER_PASSWORD_COLUMN=1;
	public static final int USER_REMPSW_COLUMN=2;
	
	public static final String[] PROJECTION = new String[] { 
									USER_NAME,
									USER_PASSWORD,
									USER_REMPSW
	};
}
