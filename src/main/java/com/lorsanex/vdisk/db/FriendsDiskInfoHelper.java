/*
 * Reads and writes DiskMessage records in the friendsdisk table directly through SQLiteDatabase,
 * without going through FriendsDiskProvider. Callers must call open() first: it builds the helper
 * and stores a writable database in sqlDB, which every other method uses, and close() releases it.
 * saveAllFileInfo replaces the whole table with a list inside one transaction. The query methods
 * turn each PROJECTION row back into a DiskMessage using the FriendsDiskInfoColumn indexes, with
 * TYPE 1 meaning folder and 0 meaning file.
 */
package com.lorsanex.vdisk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsanex.vdisk.model.DiskMessage;

import java.util.ArrayList;

public class FriendsDiskInfoHelper {
    /**
     * This is created in open() and stays null until then; close() checks for that null.
     */
    private FriendsDiskInfoDBHelper dbHelper;
    /**
     * This is the writable handle set by open() and shared by every query and write, so those
     * methods require open() to have run first.
     */
    private SQLiteDatabase sqlDB;
    private final Context mContext;

    /**
     * Only stores the context; no database work happens until open() is called.
     */
    public FriendsDiskInfoHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Each call builds a new FriendsDiskInfoDBHelper and replaces both fields. It returns this so
     * the caller can chain open() with a query.
     */
    public FriendsDiskInfoHelper open() {
        this.dbHelper = new FriendsDiskInfoDBHelper(this.mContext);
        this.sqlDB = this.dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper also closes the database it handed out, so sqlDB must not be used again
     * until open() runs.
     */
    public void close() {
        if (dbHelper != null) dbHelper.close();
    }

    /**
     * 
     * 插入数据
     * 
     */
    public long insert(DiskMessage fileInfo) {
        // Copies each DiskMessage getter into its column, writing TYPE as 1 for folders and 0 for
        // files; the readers below turn that code back into isFolder. SQLiteDatabase.insert
        // returns the new row id, which is the FILE_ID. It returns -1 instead of throwing when the
        // insert fails, for example on a FILE_ID that already exists, since FILE_ID is the primary
        // key.
        ContentValues values = new ContentValues();
        values.put(FriendsDiskInfoColumn.FILE_ID, fileInfo.getFileID());
        values.put(FriendsDiskInfoColumn.TYPE, fileInfo.isFolder() ? 1 : 0);
        values.put(FriendsDiskInfoColumn.PARENTID, fileInfo.getParentID());
        values.put(FriendsDiskInfoColumn.CREAGE_TIME, fileInfo.getCreateTime());
        values.put(FriendsDiskInfoColumn.PUBLIC_URL, fileInfo.getPublicUrl());
        values.put(FriendsDiskInfoColumn.FILE_TYPE, fileInfo.getFileType());
        values.put(FriendsDiskInfoColumn.FILE_SIZE, fileInfo.getFileSize());
        values.put(FriendsDiskInfoColumn.FILE_NAME, fileInfo.getFileName());
        values.put(FriendsDiskInfoColumn.ACCESS_PSW, fileInfo.getAccessPwd());
        values.put(FriendsDiskInfoColumn.FOLDER_LEVEL, fileInfo.getFolderLevel());
        values.put(FriendsDiskInfoColumn.STOREFILE, fileInfo.getStoreFile());
        values.put(FriendsDiskInfoColumn.FRIENDNAME, fileInfo.getFriendNames());
        values.put(FriendsDiskInfoColumn.USERNAME, fileInfo.getUserName());
        values.put(FriendsDiskInfoColumn.STATUS, fileInfo.getStatus());
        return this.sqlDB.insert(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, null, values);
    }

    /**
     * 
     * 插入所有数据
     * 
     */
    public boolean saveAllFileInfo(ArrayList<DiskMessage> list) {
        // Truncate and all inserts share one transaction. If anything throws, endTransaction runs
        // without setTransactionSuccessful, so the delete is rolled back and the old rows remain.
        // An empty list leaves the table empty. Because a single failed insert returns -1 without
        // throwing, true means the transaction committed, not that every row was stored.
        try {
            this.sqlDB.beginTransaction();
            truncate();
            // Rows are inserted in list order, each through insert() on the same sqlDB, so they
            // all join the open transaction.
            for (DiskMessage messageInfo : list) {
                insert(messageInfo);
            }
            // This marks the transaction for commit; the endTransaction call in the finally block
            // then commits it.
            this.sqlDB.setTransactionSuccessful();
            return true;
        } finally {
            this.sqlDB.endTransaction();
        }
    }

    /**
     * 
     * 获取全部文件/文件夹结构
     * 
     */
    public ArrayList<DiskMessage> getAllFileInfo() {
        ArrayList<DiskMessage> result = new ArrayList<DiskMessage>();
        // With no selection or sort order, rows come back in SQLite's own order. An empty table
        // yields an empty list, never null.
        Cursor cursor = sqlDB.query(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, FriendsDiskInfoColumn.PROJECTION,
                null, null, null, null, null);
        // moveToFirst is only called when rows exist. The loop then reads the current row and
        // advances until it passes the last row.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) { 
                DiskMessage fileInfo = new DiskMessage();
                int fileID = cursor.getInt(FriendsDiskInfoColumn.FILE_ID_COLUMN);
                int type = cursor.getInt(FriendsDiskInfoColumn.TYPE_COLUMN);
                // Only TYPE 1 counts as a folder; any other value, including a NULL read as 0 by
                // getInt, is treated as a file.
                boolean isFolder = type == 1;
                int parentID = cursor.getInt(FriendsDiskInfoColumn.PARENTID_COLUMN);
                String createTime = cursor.getString(FriendsDiskInfoColumn.CREAGE_TIME_COLUMN);
                String publicUrl = cursor.getString(FriendsDiskInfoColumn.PUBLIC_URL_COLUMN);
                String fileType = cursor.getString(FriendsDiskInfoColumn.FILE_TYPE_COLUMN);
                String fileSize = cursor.getString(FriendsDiskInfoColumn.FILE_SIZE_COLUMN);
                String fileName = cursor.getString(FriendsDiskInfoColumn.FILE_NAME_COLUMN);
                String accessPwd = cursor.getString(FriendsDiskInfoColumn.ACCESS_PSW_COLUMN);
                int folderLevel = cursor.getInt(FriendsDiskInfoColumn.FOLDER_LEVEL_COLUMN);
                String storeFile = cursor.getString(FriendsDiskInfoColumn.STOREFILE_COLUMN);
                String userName = cursor.getString(FriendsDiskInfoColumn.USERNAME_COLUMN);
                String friendNames = cursor.getString(FriendsDiskInfoColumn.FRIENDNAME_COLUMN);
                // Each read uses its own PROJECTION index, so the order of these reads does not
                // matter; STATUS is index 12 and FRIENDNAME is 13.
                int status = cursor.getInt(FriendsDiskInfoColumn.STATUS_COLUMN);
                fileInfo.setFileID(fileID);
                fileInfo.setIsFolder(isFolder);
                fileInfo.setParentID(parentID);
                fileInfo.setCreateTime(createTime);
                fileInfo.setPublicUrl(publicUrl);
                fileInfo.setFileType(fileType);
                fileInfo.setFileSize(fileSize);
                fileInfo.setFileName(fileName);
                fileInfo.setAccessPwd(accessPwd);
                fileInfo.setFolderLevel(folderLevel);
                fileInfo.setStoreFile(storeFile);
                fileInfo.setFriendNames(friendNames);
                fileInfo.setStatus(status);
                fileInfo.setUserName(userName);
                result.add(fileInfo);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 
     * 修改文件夹名称
     * 
     */
    public boolean update(int fileID, String fileName) {
        ContentValues values = new ContentValues();
        values.put(FriendsDiskInfoColumn.FILE_NAME, fileName);
        // Only FILE_NAME changes. The id is concatenated into the where clause, so fileID 42 gives
        // FILE_ID=42. The method returns true when at least one row matched.
        String whereClause = FriendsDiskInfoColumn.FILE_ID + "=" + fileID;
        int result = this.sqlDB.update(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, values, whereClause, null);
        return result > 0;
    }

    /**
     * 
     * 删除文件/文件夹
     * 
     */
    public boolean delete(int fileId) {
        // Removes only the row whose FILE_ID matches; rows that point to it through PARENTID stay
        // in the table.
        String whereClause = FriendsDiskInfoColumn.FILE_ID + "=" + String.valueOf(fileId);
        int result = sqlDB.delete(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, whereClause, null);
        return result > 0;
    }

    /**
     * 
     * 获取全部文件夹结构
     * 
     */
    public ArrayList<DiskMessage> getFolderListInfo() {
        ArrayList<DiskMessage> result = new ArrayList<DiskMessage>();
        // Limits the result to folders (TYPE=1) and lists the newest CREAGE_TIME first.
        // CREAGE_TIME is a text column, so the order comes from string comparison.
        String whereClause = FriendsDiskInfoColumn.TYPE + "=" + "1";
        String orderBy = FriendsDiskInfoColumn.CREAGE_TIME + " DESC";
        Cursor cursor = sqlDB.query(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, FriendsDiskInfoColumn.PROJECTION,
                whereClause, null, null, null, orderBy);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DiskMessage fileInfo = new DiskMessage();
                int fileID = cursor.getInt(FriendsDiskInfoColumn.FILE_ID_COLUMN);
                int type = cursor.getInt(FriendsDiskInfoColumn.TYPE_COLUMN);
                boolean isFolder = type == 1;
                String createTime = cursor.getString(FriendsDiskInfoColumn.CREAGE_TIME_COLUMN);
                String publicUrl = cursor.getString(FriendsDiskInfoColumn.PUBLIC_URL_COLUMN);
                String fileType = cursor.getString(FriendsDiskInfoColumn.FILE_TYPE_COLUMN);
                String fileSize = cursor.getString(FriendsDiskInfoColumn.FILE_SIZE_COLUMN);
                String fileName = cursor.getString(FriendsDiskInfoColumn.FILE_NAME_COLUMN);
                String accessPwd = cursor.getString(FriendsDiskInfoColumn.ACCESS_PSW_COLUMN);
                int folderLevel = cursor.getInt(FriendsDiskInfoColumn.FOLDER_LEVEL_COLUMN);
                String storeFile = cursor.getString(FriendsDiskInfoColumn.STOREFILE_COLUMN);
                String userName = cursor.getString(FriendsDiskInfoColumn.USERNAME_COLUMN);
                String friendNames = cursor.getString(FriendsDiskInfoColumn.FRIENDNAME_COLUMN);
                // Reads PARENTID as text and parses it with Integer.valueOf, while the other
                // readers use getInt. Both give the same number for an integer stored in the
                // column.
                int parentID = Integer.valueOf(cursor.getString(FriendsDiskInfoColumn.PARENTID_COLUMN));
                int status = cursor.getInt(FriendsDiskInfoColumn.STATUS_COLUMN);
                fileInfo.setFileID(fileID);
                fileInfo.setIsFolder(isFolder);
                fileInfo.setParentID(parentID);
                fileInfo.setCreateTime(createTime);
                fileInfo.setPublicUrl(publicUrl);
                fileInfo.setFileType(fileType);
                fileInfo.setFileSize(fileSize);
                fileInfo.setFileName(fileName);
                fileInfo.setAccessPwd(accessPwd);
                fileInfo.setFolderLevel(folderLevel);
                fileInfo.setStoreFile(storeFile);
                fileInfo.setFriendNames(friendNames);
                fileInfo.setStatus(status);
                fileInfo.setUserName(userName);
                result.add(fileInfo);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 
     * 获取指定文件夹的子文件/文件夹
     * 
     */
    public ArrayList<DiskMessage> getFileListInfo(int parentID) {
        ArrayList<DiskMessage> result = new ArrayList<DiskMessage>();
        // Selects the direct children of parentID. TYPE DESC puts folders (1) before files (0),
        // and within each group the newest CREAGE_TIME comes first.
        String whereClause = FriendsDiskInfoColumn.PARENTID + "=" + String.valueOf(parentID);
        String orderBy = FriendsDiskInfoColumn.TYPE + " DESC" + "," + FriendsDiskInfoColumn.CREAGE_TIME + " DESC";
        Cursor cursor = sqlDB.query(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, FriendsDiskInfoColumn.PROJECTION,
                whereClause, null, null, null, orderBy);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DiskMessage fileInfo = new DiskMessage();
                int fileID = cursor.getInt(FriendsDiskInfoColumn.FILE_ID_COLUMN);
                int type = cursor.getInt(FriendsDiskInfoColumn.TYPE_COLUMN);
                boolean isFolder = type == 1;
                String createTime = cursor.getString(FriendsDiskInfoColumn.CREAGE_TIME_COLUMN);
                String publicUrl = cursor.getString(FriendsDiskInfoColumn.PUBLIC_URL_COLUMN);
                String fileType = cursor.getString(FriendsDiskInfoColumn.FILE_TYPE_COLUMN);
                String fileSize = cursor.getString(FriendsDiskInfoColumn.FILE_SIZE_COLUMN);
                String fileName = cursor.getString(FriendsDiskInfoColumn.FILE_NAME_COLUMN);
                String accessPwd = cursor.getString(FriendsDiskInfoColumn.ACCESS_PSW_COLUMN);
                int folderLevel = cursor.getInt(FriendsDiskInfoColumn.FOLDER_LEVEL_COLUMN);
                String storeFile = cursor.getString(FriendsDiskInfoColumn.STOREFILE_COLUMN);
                String userName = cursor.getString(FriendsDiskInfoColumn.USERNAME_COLUMN);
                String friendNames = cursor.getString(FriendsDiskInfoColumn.FRIENDNAME_COLUMN);
                int status = cursor.getInt(FriendsDiskInfoColumn.STATUS_COLUMN);
                fileInfo.setFileID(fileID);
                fileInfo.setIsFolder(isFolder);
                // Uses the parentID argument instead of reading the column; the where clause
                // guarantees the two are equal for every returned row.
                fileInfo.setParentID(parentID);
                fileInfo.setCreateTime(createTime);
                fileInfo.setPublicUrl(publicUrl);
                fileInfo.setFileType(fileType);
                fileInfo.setFileSize(fileSize);
                fileInfo.setFileName(fileName);
                fileInfo.setAccessPwd(accessPwd);
                fileInfo.setFolderLevel(folderLevel);
                fileInfo.setStoreFile(storeFile);
                fileInfo.setFriendNames(friendNames);
                fileInfo.setStatus(status);
                fileInfo.setUserName(userName);
                result.add(fileInfo);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }
    
    /**
     * 
     * 根据文件ID获取文件信息
     * 
     */
    public DiskMessage getfileInfo(int fileId) {
        DiskMessage fileInfo = null;
        // FILE_ID is the primary key, so at most one row matches. The method returns null when
        // none does.
        String whereClause = FriendsDiskInfoColumn.FILE_ID + "=" + String.valueOf(fileId);
        Cursor cursor = sqlDB.query(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, FriendsDiskInfoColumn.PROJECTION,
                whereClause, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            fileInfo = new DiskMessage();
            int fileID = cursor.getInt(FriendsDiskInfoColumn.FILE_ID_COLUMN);
            int type = cursor.getInt(FriendsDiskInfoColumn.TYPE_COLUMN);
            boolean isFolder = type == 1;
            int parentID = cursor.getInt(FriendsDiskInfoColumn.PARENTID_COLUMN);
            String createTime = cursor.getString(FriendsDiskInfoColumn.CREAGE_TIME_COLUMN);
            String publicUrl = cursor.getString(FriendsDiskInfoColumn.PUBLIC_URL_COLUMN);
            String fileType = cursor.getString(FriendsDiskInfoColumn.FILE_TYPE_COLUMN);
            String fileSize = cursor.getString(FriendsDiskInfoColumn.FILE_SIZE_COLUMN);
            String fileName = cursor.getString(FriendsDiskInfoColumn.FILE_NAME_COLUMN);
            String accessPwd = cursor.getString(FriendsDiskInfoColumn.ACCESS_PSW_COLUMN);
            int folderLevel = cursor.getInt(FriendsDiskInfoColumn.FOLDER_LEVEL_COLUMN);
            String storeFile = cursor.getString(FriendsDiskInfoColumn.STOREFILE_COLUMN);
            String userName = cursor.getString(FriendsDiskInfoColumn.USERNAME_COLUMN);
            String friendNames = cursor.getString(FriendsDiskInfoColumn.FRIENDNAME_COLUMN);
            int status = cursor.getInt(FriendsDiskInfoColumn.STATUS_COLUMN);
            fileInfo.setFileID(fileID);
            fileInfo.setIsFolder(isFolder);
            fileInfo.setParentID(parentID);
            fileInfo.setCreateTime(createTime);
            fileInfo.setPublicUrl(publicUrl);
            fileInfo.setFileType(fileType);
            fileInfo.setFileSize(fileSize);
            fileInfo.setFileName(fileName);
            fileInfo.setAccessPwd(accessPwd);
            fileInfo.setFolderLevel(folderLevel);
            fileInfo.setStoreFile(storeFile);
            fileInfo.setFriendNames(friendNames);
            fileInfo.setStatus(status);
            fileInfo.setUserName(userName);
        }
        cursor.close();
        return fileInfo;
    }
    
    /**
     * 
     * 获取第一级目录的ID
     * 
     */
    public int getTopFileId() {
        // Takes a row with PARENTID 0 as the top level and returns its FILE_ID, or 0 when there is
        // no such row. If several rows have PARENTID 0, the first in SQLite's unsorted order wins.
        int fileid = 0;
        String whereClause = FriendsDiskInfoColumn.PARENTID + "= " +  0;
        Cursor cursor = sqlDB.query(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, FriendsDiskInfoColumn.PROJECTION,
                whereClause, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            fileid = cursor.getInt(FriendsDiskInfoColumn.FILE_ID_COLUMN);
        }
        cursor.close();
        return fileid;
    }
    
    /**
     * 
     * 清空数据库数据
     * 
     */
    public boolean truncate() {
        // A null where clause deletes every row and returns the number removed, so false means the
        // table was already empty.
        int result = sqlDB.delete(FriendsDiskInfoDBHelper.FRIENDSDISKINFO_TABLE, null, null);
        return result > 0;
    }
}
