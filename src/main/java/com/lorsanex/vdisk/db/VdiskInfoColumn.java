/*
 * Holds the table name parts, content URI, MIME types, match codes and column names and positions
 * of the fileinfo table, which VdiskInfoProvider and VdiskInfoHelper both rely on.
 */
package com.lorsanex.vdisk.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * @ClassName: VdiskInfoColumn --目录文件对应的表
 */
public class VdiskInfoColumn implements BaseColumns  {
	public static final String SCHEME = "content://";
	public static final String AUTHORITY = "com.lorsanex.vdisk.fileinfo.provider";
	public static final String PATH = "fileinfo";

	/**
	 * 外界对提供者数据的全部访问URI
	 */
	public static final Uri CONTENT_URI = Uri.parse(VdiskInfoColumn.SCHEME+ VdiskInfoColumn.AUTHORITY + "/"+ VdiskInfoColumn.PATH);

	/**
	 * Resolves to vnd.android.cursor.dir/com.lorsanex.vdisk.fileinfo.provider for the whole table,
	 * while CONTENT_ITEM uses the cursor.item base type for one row.
	 */
	public static final String CONTENT_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE+"/"+AUTHORITY;
	public static final String CONTENT_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/"+AUTHORITY;
	
	/**
	 * Match codes that VdiskInfoProvider registers for the table URI and for the table URI plus a
	 * numeric id.
	 */
	public static final int CODE_LIST_DATA = 1;
	public static final int CODE_ITEM_DATA = 2;

	/**
	 * 表的字段
	 */
	public static final int FILE_ID_COLUMN = 0;
	/**
	 * Each *_COLUMN value is that column's position in PROJECTION, and VdiskInfoHelper reads
	 * cursors by these positions, so the two must stay in step.
	 */
	public static final String FILE_ID = "FILE_ID";
	
	public static final int TYPE_COLUMN = 1;
	public static final String TYPE = "TYPE";
	
	public static final int PARENTID_COLUMN = 2;
	public static final String PARENTID = "PARENTID";
	
	public static final int CREAGE_TIME_COLUMN = 3;
	public static final String CREAGE_TIME = "CREAGE_TIME";
	
	public static final int PUBLIC_URL_COLUMN = 4;
	public static final String PUBLIC_URL = "PUBLIC_URL";
	
	public static final int FILE_TYPE_COLUMN = 5;
	public static final String FILE_TYPE = "FILE_TYPE";
	
	public static final int FILE_SIZE_COLUMN = 6;
	public static final String FILE_SIZE = "FILE_SIZE";
	
	public static final int FILE_NAME_COLUMN = 7;
	public static final String FILE_NAME = "FILE_NAME";
	
	public static final int ACCESS_PSW_COLUMN = 8;
	public static final String ACCESS_PSW = "ACCESS_PSW";
	
	public static final int FOLDER_LEVEL_COLUMN = 9;
	public static final String FOLDER_LEVEL = "FOLDER_LEVEL";
	
	public static final int STOREFILE_COLUMN = 10;
	public static final String STOREFILE = "STOREFILE";

	/**
	 * Reordering or inserting a name here shifts every position above; moving FILE_NAME first, for
	 * example, would make FILE_ID_COLUMN point at the name column.
	 */
	public static final String[] PROJECTION = new String[] { FILE_ID, TYPE,PARENTID,CREAGE_TIME,PUBLIC_URL,FILE_TYPE,FILE_SIZE,FILE_NAME,ACCESS_PSW,FOLDER_LEVEL,STOREFILE};
}
