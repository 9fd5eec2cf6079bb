/*
 * Exposes the queue table through a ContentProvider. Each URI is matched to a list code, for the
 * whole table, or an item code, for one ID. Each operation then turns that code into a table-wide
 * or ID-restricted SQL call on the database from QueueDBHelper. Writes notify the ContentResolver
 * so observers of the URI can refresh. The database handle is fetched again on every call from the
 * helper built in onCreate.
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

public class TransferProvider extends ContentProvider {
	/**
	 * Static matcher shared by all instances; a URI other than queue or queue/<number> gets
	 * NO_MATCH.
	 */
	private static UriMatcher uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
	private Context mContext;
	private QueueDBHelper dbHelper;
	private SQLiteDatabase database;
	
	static{
		uriMatcher.addURI(QueueColumn.AUTHORITY, QueueColumn.PATH, QueueColumn.CODE_LIST_DATA);
		uriMatcher.addURI(QueueColumn.AUTHORITY, QueueColumn.PATH+"/#", QueueColumn.CODE_ITEM_DATA);
		
	}
	@Override
	public boolean onCreate() {
		mContext = getContext();
		dbHelper = new QueueDBHelper(mContext);
		return true;
	}
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)){
		case QueueColumn.CODE_LIST_DATA:
			return QueueColumn.CONTENT_LIST;
		case QueueColumn.CODE_ITEM_DATA:
			return QueueColumn.CONTENT_ITEM;
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}	
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		database = dbHelper.getWritableDatabase();
		// Inserts without checking the match code. The returned URI carries the new row id, or -1
		// when the insert fails.
		long rowId = database.insert(QueueDBHelper.QUEUE_TABLE, "", values);
		Uri noteUri = ContentUris.withAppendedId(QueueColumn.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(noteUri, null);
		 return noteUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		database = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)){
		case QueueColumn.CODE_LIST_DATA:
			count = database.delete(QueueDBHelper.QUEUE_TABLE, selection, selectionArgs);
			break;
		case QueueColumn.CODE_ITEM_DATA:
			// Segment 0 is queue and segment 1 the id. For example, .../queue/5 deletes where
			// ID=5, joined by AND to any caller selection in parentheses.
			String id = uri.getPathSegments().get(1);
			count = database.delete(QueueDBHelper.QUEUE_TABLE, QueueColumn.ID + "=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND(" + selection + ')' : ""),
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
		// Notifies on the URI the caller passed, even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Reads need only the readable database; the caller owns the returned cursor and must
		// close it.
		database = dbHelper.getReadableDatabase();
		Cursor c;
		switch (uriMatcher.match(uri)){
		case QueueColumn.CODE_LIST_DATA:
			c = database.query(QueueDBHelper.QUEUE_TABLE, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case QueueColumn.CODE_ITEM_DATA:
			String id = uri.getPathSegments().get(1);
			c = database.query(QueueDBHelper.QUEUE_TABLE, projection, QueueColumn.ID + "=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND(" + selection + ')' : ""),
					selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();
		if (uriMatcher.match(uri) == QueueColumn.CODE_ITEM_DATA) {
			// For an item URI the id becomes an extra bound argument placed after the caller's
			// own. For example, selection STATUS=? with args {2} on .../queue/5 becomes (STATUS=?)
			// AND (ID=?) with {2, 5}. List URIs keep the caller's selection unchanged.
			selection = DatabaseUtils.concatenateWhere(selection, QueueColumn.ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
		}
		int count = database.update(QueueDBHelper.QUEUE_TABLE, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
