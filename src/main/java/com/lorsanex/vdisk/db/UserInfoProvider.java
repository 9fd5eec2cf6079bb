/*
 * Exposes the userinfor SQLite table through a content provider that understands two URI shapes:
 * the whole table, and the table path plus a numeric segment that is compared with USER_NAME.
 * Every operation gets its database from the helper built in onCreate and stores it in the shared
 * database field. Writes then call notifyChange so observers reload. Query, delete and update
 * build their WHERE clause from the path segment plus any caller selection, while insert ignores
 * the URI and always adds a row to the table.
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

/**
 * @ClassName: UserInfoProvider ---用户信息提供者
 */
public class UserInfoProvider extends ContentProvider {
	
	/**
	 * Shared by all instances and filled once in the static block. match returns NO_MATCH for
	 * anything not registered, which the switch statements below send to their default branch.
	 */
	private static UriMatcher uriMatcher = null;
	private SQLiteDatabase database;
	private UserInforDBHelper dbHelper;
	private Context mContext = null;
	
	static {

		// 使用一个UriMatcher，将提供者认识的Uri关联上匹配代码（1：整表，2：带用户名的单条记录）
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("com.lorsanex.vdisk.userinfor.provider", "userinfor",
				UserInfoColumn.CODE_LIST_DATA);
		// The # wildcard only matches a segment of digits, so .../userinfor/42 gets the item code,
		// while a last segment containing letters matches nothing and makes getType, query and
		// delete throw.
		uriMatcher.addURI("com.lorsanex.vdisk.userinfor.provider", "userinfor" + "/#",
				UserInfoColumn.CODE_ITEM_DATA);

	}

	@Override
	public boolean onCreate() {
		mContext = this.getContext();
		dbHelper = new UserInforDBHelper(mContext);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type;

		switch (uriMatcher.match(uri)) {
		case UserInfoColumn.CODE_LIST_DATA:
			type = "vnd.android.cursor.dir/com.lorsanex.vdisk.userinfor.provider";
			break;
		case UserInfoColumn.CODE_ITEM_DATA:
			type = "vnd.android.cursor.item/com.lorsanex.vdisk.userinfor.provider";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI"+uri);
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		database = dbHelper.getReadableDatabase();
		switch (uriMatcher.match(uri)) {
		case UserInfoColumn.CODE_LIST_DATA:
			cursor = database.query("userinfor",projection,selection,selectionArgs,null,null,sortOrder);
			break;
		case UserInfoColumn.CODE_ITEM_DATA:
			// For .../userinfor/42 the segments are [userinfor, 42], so index 1 is the number that
			// goes straight into the USER_NAME comparison, with any caller selection joined by
			// AND.
			String name = uri.getPathSegments().get(1);
			
			cursor = database.query("userinfor", projection, "USER_NAME="+name+(!TextUtils.isEmpty(selection)?" AND("+selection+")":""),
					selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI"+uri);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		database = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and that -1 is still
		// appended to the returned URI and notified.
		long id = database.insert("userinfor", "", values);
		Uri noteUri = ContentUris.withAppendedId(UserInfoColumn.CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(noteUri,null);
		return noteUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case UserInfoColumn.CODE_ITEM_DATA:
			String id = uri.getPathSegments().get(1);
			count = database.delete("userinfor", "USER_NAME=" + id
					+ (!TextUtils.isEmpty(selection) ? " AND(" + selection
							+ ")" : ""), selectionArgs);
			break;
		case UserInfoColumn.CODE_LIST_DATA:
			count = database.delete("userinfor", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI" + uri);   
		}
	
		// 通知外界有数据改变
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();
		int count = 0;
		// Any URI other than the item form, including an unmatched one, does not throw and updates
		// whatever rows the caller's selection picks.
		if (uriMatcher.match(uri) == UserInfoColumn.CODE_ITEM_DATA) {
			// With selection "A=?", args ["x"] and .../userinfor/7, this gives "(A=?) AND
			// (USER_NAME=?)" and args ["x","7"]; the path value must be appended last because its
			// placeholder comes last.
			selection = DatabaseUtils.concatenateWhere(selection, "USER_NAME=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
		}
		count = database.update("userinfor", values, selection, selectionArgs);
		//通知外界数据库变化
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
