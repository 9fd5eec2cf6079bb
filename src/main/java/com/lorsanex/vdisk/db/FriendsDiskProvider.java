/*
 * Serves the friendsdisk table to other components through a ContentProvider under
 * FriendsDiskInfoColumn.AUTHORITY. A static UriMatcher maps the friendsdisk path to list code 1
 * and friendsdisk/<id> to item code 2. getType, query and delete reject any other URI with
 * IllegalArgumentException, while insert, bulkInsert and update write to the table whatever URI
 * they receive. Each operation gets its database from the helper made in onCreate, and every write
 * calls notifyChange so observers of the URI reload.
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
 * 
 * --------------------------- 网盘内容 ---------------------------
 * 
 * 
 */
public class FriendsDiskProvider extends ContentProvider {
    private static UriMatcher uriMatcher;
    private FriendsDiskInfoDBHelper dbHelper;
    private SQLiteDatabase database;
    private Context mContext;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The path is the table name, which equals FriendsDiskInfoColumn.PATH. So CONTENT_URI
        // matches code 1, and CONTENT_URI with an appended id matches code 2.
        uriMatcher.addURI(FriendsDiskInfoColumn.AUTHORITY, FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE,
                FriendsDiskInfoColumn.CODE_LIST_DATA);
        uriMatcher.addURI(FriendsDiskInfoColumn.AUTHORITY, FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE + "/#",
                FriendsDiskInfoColumn.CODE_ITEM_DATA);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. The database file is opened later, by the first operation that
        // asks the helper for a database.
        mContext = getContext();
        dbHelper = new FriendsDiskInfoDBHelper(this.mContext);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String dataType = null;
        switch (uriMatcher.match(uri)) {
        case FriendsDiskInfoColumn.CODE_LIST_DATA:
            dataType = FriendsDiskInfoColumn.CONTENT_LIST;
            break;
        case FriendsDiskInfoColumn.CODE_ITEM_DATA:
            dataType = FriendsDiskInfoColumn.CONTENT_ITEM;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI" + uri);
        }
        return dataType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        this.database = this.dbHelper.getWritableDatabase();
        // The row id is FILE_ID for this table. When the insert fails it is -1, and the returned
        // URI ends in /-1.
        long rowId = this.database.insert(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, "", values);
        Uri result = ContentUris.withAppendedId(FriendsDiskInfoColumn.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        this.database = this.dbHelper.getWritableDatabase();
        int inserted = 0;
        // All inserts share one transaction and commit together. A row whose insert returns -1 is
        // skipped and not counted rather than aborting the batch; for example, three values with
        // one duplicate FILE_ID return 2.
        this.database.beginTransaction();
        try {
            for (ContentValues values : valuesArray) {
                if (this.database.insert(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, "", values) != -1) {
                    inserted++;
                }
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affectedRowCount = 0;
        this.database = this.dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        case FriendsDiskInfoColumn.CODE_LIST_DATA: // 按条件删除整表数据
            affectedRowCount = database.delete(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, selection, selectionArgs);
            break;
        case FriendsDiskInfoColumn.CODE_ITEM_DATA: // 根据id删除
            // Segment 0 is the friendsdisk path and segment 1 is the id, which the # pattern
            // guarantees is numeric. Any caller selection is ANDed after it in parentheses.
            String id = uri.getPathSegments().get(1);
            affectedRowCount = database.delete(
                    FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE,
                    FriendsDiskInfoColumn.FILE_ID + "=" + id
                            + (!TextUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI" + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRowCount;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        this.database = this.dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
        case FriendsDiskInfoColumn.CODE_LIST_DATA:// 查询整表
            cursor = this.database.query(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case FriendsDiskInfoColumn.CODE_ITEM_DATA:// 根据id查询
            // Applies the same id-plus-selection filter as delete. The cursor is returned open,
            // and the caller must close it.
            String id = uri.getPathSegments().get(1);
            cursor = this.database.query(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, projection,
                    FriendsDiskInfoColumn.FILE_ID + "=" + id
                            + (!TextUtils.isEmpty(selection) ? " AND(" + selection + ")" : ""), selectionArgs, null,
                    null, sortOrder);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI" + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        this.database = this.dbHelper.getWritableDatabase();
        if (uriMatcher.match(uri) == FriendsDiskInfoColumn.CODE_ITEM_DATA) { // 根据id修改
            // Unlike delete and query, the id here is bound as a ? argument added after the
            // caller's own arguments, so the placeholders stay in order. For example, FILE_NAME=?
            // with [x] and URI id 7 becomes (FILE_NAME=?) AND (FILE_ID=?) with [x, 7].
            selection = DatabaseUtils.concatenateWhere(selection, FriendsDiskInfoColumn.FILE_ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
        }
        int affectedRows = this.database.update(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, values, selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }
}
