/*
 * Exposes the sharedisk table to other components as a ContentProvider. A static UriMatcher tells
 * a whole-table URI apart from a row URI that ends in a numeric FILE_ID. For a row URI, each
 * operation also limits the caller's selection to that FILE_ID. Every call fetches a database
 * handle from MyDiskInfoDBHelper into the database field, and writes then notify observers of the
 * URI.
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

public class MyDiskProvider extends ContentProvider{
	private static UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(MyDiskInfoColumn.AUTHORITY, MyDiskInfoDBHelper.MYDISKINFO_TABLE, MyDiskInfoColumn.CODE_LIST_DATA);
		uriMatcher.addURI(MyDiskInfoColumn.AUTHORITY, MyDiskInfoDBHelper.MYDISKINFO_TABLE+"/#", MyDiskInfoColumn.CODE_ITEM_DATA);
	}
	
	private Context mContext;
	private MyDiskInfoDBHelper dbHelper;
	private SQLiteDatabase database;
	
	@Override
	public boolean onCreate() {
		// Only builds the helper, and the database file opens on the first get*Database call.
		mContext=this.getContext();
		dbHelper=new MyDiskInfoDBHelper(mContext);
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
		case MyDiskInfoColumn.CODE_LIST_DATA:
			type = "vnd.android.cursor.dir/com.lorsanex.vdisk.mydisk.provider";
			break;
		case MyDiskInfoColumn.CODE_ITEM_DATA:
			type = "vnd.android.cursor.item/com.lorsanex.vdisk.mydisk.provider";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
		return type;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		database=dbHelper.getWritableDatabase();
		long rowId=database.insert(MyDiskInfoDBHelper.MYDISKINFO_TABLE, "", values);
		Uri noteUri=ContentUris.withAppendedId(MyDiskInfoColumn.CONTENT_URI, rowId);
		
		getContext().getContentResolver().notifyChange(noteUri, null);
		return noteUri;		
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		database=dbHelper.getWritableDatabase();
		int count = 0;
		database.beginTransaction();
		try{
			for(ContentValues v:values){
				if(database.insert(MyDiskInfoDBHelper.MYDISKINFO_TABLE, "", v) != -1){
					count++;
				}
			}
			database.setTransactionSuccessful();
		}finally{
			database.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		database=dbHelper.getWritableDatabase();
		int count = 0;
		switch (uriMatcher.match(uri)) { 
		case MyDiskInfoColumn.CODE_LIST_DATA:
			count = database.delete(MyDiskInfoDBHelper.MYDISKINFO_TABLE, selection, selectionArgs);
			break;
		case MyDiskInfoColumn.CODE_ITEM_DATA:
			// Segment 0 is the table name and segment 1 is the id. A caller selection is ANDed
			// inside parentheses so its OR terms cannot widen the match.
			String id = uri.getPathSegments().get(1);
			count = database.delete(MyDiskInfoDBHelper.MYDISKINFO_TABLE, "FILE_ID" + "=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		database=dbHelper.getReadableDatabase();
		Cursor c;	
		switch (uriMatcher.match(uri)) { 
		case MyDiskInfoColumn.CODE_LIST_DATA:
			c=database.query(MyDiskInfoDBHelper.MYDISKINFO_TABLE, 
					projection, 
					selection, 
					selectionArgs, 	
					null, 
					null, 
					sortOrder);
			break;
		case MyDiskInfoColumn.CODE_ITEM_DATA:
			String id = uri.getPathSegments().get(1);
			c=database.query(MyDiskInfoDBHelper.MYDISKINFO_TABLE,
					projection, 
					"FILE_ID" + "=" + id
						+ (!TextUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""),
						selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
		return c;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		database=dbHelper.getWritableDatabase();
		// A row URI narrows the caller's selection to its FILE_ID, as in delete and query.
		if (uriMatcher.match(uri) == MyDiskInfoColumn.CODE_ITEM_DATA) {
			selection = DatabaseUtils.concatenateWhere(selection, "FILE_ID" + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
		}
		// Any URI that is not a row URI, including one the matcher does not know, updates by the
		// caller's selection alone, while delete and query throw for unknown URIs.
		int count = database.update(
						MyDiskInfoDBHelper.MYDISKINFO_TABLE,
						values, 
						selection, 
						selectionArgs);
			
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}
}
