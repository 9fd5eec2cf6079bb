/*
 * Creates and upgrades the SQLite file holding a single fileinfo table. SQLiteOpenHelper calls
 * onCreate the first time the file is opened, and calls onUpgrade when DATABASE_VERSION is raised;
 * the upgrade drops the table and rebuilds it, so every stored row is lost.
 */
package com.lorsanex.vdisk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FileInfoDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "vdisk.db";
    public static final int DATABASE_VERSION = 1;
    public static final String FILEINFO_TABLE = "fileinfo";
    private static final String CREATE_VDISKINFO_TABLE = "CREATE TABLE fileinfo (FILE_ID integer primary key,TYPE integer,PARENTID integer,CREAGE_TIME text,PUBLIC_URL text,FILE_TYPE text,FILE_SIZE text,FILE_NAME text,ACCESS_PSW text,FOLDER_LEVEL integer,STOREFILE text)";

    public FileInfoDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 
     * On create database.
     * 
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_VDISKINFO_TABLE);
    }

    /**
     * 
     * 数据库升级
     * 
     * {@inheritDoc}
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop must come before onCreate, because the CREATE TABLE statement has no IF NOT
        // EXISTS clause and would fail while the old table still exists.
        String deleteTable = " DROP TABLE IF EXISTS " + FILEINFO_TABLE;
        db.execSQL(deleteTable);// 删除旧表
        onCreate(db); // 重新创建新表
    }
}
