/*
 * Content provider for the fileinfo table, matching the table URI and the table URI plus a numeric
 * FILE_ID as registered from VdiskInfoColumn. Each call takes a database from the FileInfoDBHelper
 * made in onCreate, keeps it in the database field, and after writes calls notifyChange so
 * observers of the URI reload. Callers reach it through a ContentResolver, while VdiskInfoHelper
 * works on the same table directly. bulkInsert adds many rows in one transaction with a single
 * notification.
 */
package com.lorsanex.vdisk.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class VdiskInfoProvider extends ContentProvider {

	private static UriMatcher uriMatcher = null;
	private SQLiteDatabase database;
	private FileInfoDBHelper dbHelper;
	private Context mContext = null;
	
	static {

		// 使用一个UriMatcher，将提供者认识的Uri关联上匹配代码
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(VdiskInfoColumn.AUTHORITY, VdiskInfoColumn.PATH,
				VdiskInfoColumn.CODE_LIST_DATA);
		uriMatcher.addURI(VdiskInfoColumn.AUTHORITY, VdiskInfoColumn.PATH + "/#",
				VdiskInfoColumn.CODE_ITEM_DATA);
	}
	
	@Override
	public boolean onCreate() {

		mContext = this.getContext();
		dbHelper = new FileInfoDBHelper(mContext);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type;

		switch (uriMatcher.match(uri)) {
		case VdiskInfoColumn.CODE_LIST_DATA:
			type = VdiskInfoColumn.CONTENT_LIST;
			break;
		case VdiskInfoColumn.CODE_ITEM_DATA:
			type = VdiskInfoColumn.CONTENT_ITEM;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}

		return type;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		database = dbHelper.getWritableDatabase();
		// The URI is not matched here, so even an item URI adds a row; on failure insert returns
		// -1, which is still appended to CONTENT_URI.
		long id = database.insert("fileinfo", "", values);
		Uri noteUri = ContentUris
				.withAppendedId(VdiskInfoColumn.CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(noteUri, null);
		return noteUri;
	}

	
	/**重写bulkInsert()可以一次插入多条数据，有着很高的效率
	 * 基本的模式就是派生一个ContentValues的数组，挨条进行insert
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		database = dbHelper.getWritableDatabase();
		int returnCount = 0;//插入成功的数量
		// One transaction around all inserts avoids a commit per row; a row whose insert returns
		// -1 is skipped without stopping the rest, so the result can be lower than values.length.
		database.beginTransaction();   //手动设置开始事务  
		try{  
		    for(ContentValues contentValues:values){  
		        if (database.insert("fileinfo", "", contentValues) != -1) {
		            returnCount++;
		        }
		    }  
		    database.setTransactionSuccessful();   //设置事务标志为成功，当结束事务时就会提交事务  
		}finally{  
		   database.endTransaction();   //结束事务  
		}  
		// Sent once after the transaction ends, even when nothing was inserted, rather than once
		// per row.
		getContext().getContentResolver().notifyChange(uri, null);
		return returnCount;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case VdiskInfoColumn.CODE_LIST_DATA:
			count = database.delete("fileinfo", selection,selectionArgs);
			break;
		case VdiskInfoColumn.CODE_ITEM_DATA:
			// Index 1 is the digits after fileinfo/, so .../fileinfo/15 gives FILE_ID=15, followed
			// by AND(caller selection) when one is given.
			String id = uri.getPathSegments().get(1);
			
			count = database.delete("fileinfo", VdiskInfoColumn.FILE_ID+"="+id+(!TextUtils.isEmpty(selection)?" AND("+selection+")":""),
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI"+uri);
		}

		// 通知外界有数据改变
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		database = dbHelper.getReadableDatabase();

		switch (uriMatcher.match(uri)) {
		case VdiskInfoColumn.CODE_LIST_DATA:
			cursor = database.query("fileinfo", projection, selection, selectionArgs, null, null, sortOrder);

			break;
		case VdiskInfoColumn.CODE_ITEM_DATA:
			String id = uri.getPathSegments().get(1);  
			 //从第二个数据块中读出Id   
			
			cursor = database.query("fileinfo", projection, VdiskInfoColumn.FILE_ID+"="+id+(!TextUtils.isEmpty(selection)?" AND("+selection+")":""),
					selectionArgs, null, null, sortOrder);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI"+uri);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();
		int count = 0;
		// For .../fileinfo/15 with a null selection, concatenateWhere yields just FILE_ID=? and
		// the args become ["15"]; any other URI, matched or not, updates by the caller's selection
		// alone.
		if (uriMatcher.match(uri) == VdiskInfoColumn.CODE_ITEM_DATA) {
			selection = DatabaseUtils.concatenateWhere(selection, VdiskInfoColumn.FILE_ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
		}
		count = database.update("fileinfo", values, selection, selectionArgs);
		//通知外界数据库变化
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
