/*
 * Opens frienddisk.db and defines the friendsdisk table that FriendsDiskInfoHelper and
 * FriendsDiskProvider read and write. SQLiteOpenHelper runs onCreate on the first open and
 * onUpgrade when DATABASE_VERSION is raised; onUpgrade drops the table and recreates it empty.
 */
package com.lorsanex.vdisk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FriendsDiskInfoDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "frienddisk.db";
    public static final int DATABASE_VERSION = 1;
    public static final String FRIENDSDISKINFO_TABLE = "friendsdisk";
    /**
     * Column order matches FriendsDiskInfoColumn.PROJECTION. Because FILE_ID is the integer
     * primary key, it is the SQLite row id, so the id returned by insert equals FILE_ID.
     */
    private static final String CREATE_DISKINFO_TABLE = "CREATE TABLE friendsdisk (FILE_ID integer primary key,TYPE integer,PARENTID integer,CREAGE_TIME text,PUBLIC_URL text,FILE_TYPE text,FILE_SIZE text,FILE_NAME text,ACCESS_PSW text,FOLDER_LEVEL integer,STOREFILE text,USERNAME text,STATUS integer,FRIENDNAME text)";

    public FriendsDiskInfoDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 
     * On create database.
     * 
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DISKINFO_TABLE);
    }

    /**
     * 
     * 数据库升级
     * 
     * {@inheritDoc}
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String deleteTable = " DROP TABLE IF EXISTS " + FRIENDSDISKINFO_TABLE;
        db.execSQL(deleteTable);// 删除旧表
        onCreate(db); // 重新创建新表
    }
}
