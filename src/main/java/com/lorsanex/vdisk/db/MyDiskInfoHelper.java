/*
 * Wraps the sharedisk table in typed operations on DiskMessage objects. Call open first, because
 * it creates the one writable database that every other method uses through sqlDB, and call close
 * when finished. Writes map each DiskMessage field to one column, and the readers rebuild objects
 * from cursor positions 0 to 12 of MyDiskInfoColumn.PROJECTION.
 */
package com.lorsanex.vdisk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsanex.vdisk.model.DiskMessage;

import java.util.ArrayList;

public class MyDiskInfoHelper {
	private MyDiskInfoDBHelper dbHelper;
	private SQLiteDatabase sqlDB;
	private final Context mContext;

	public MyDiskInfoHelper(Context context) {
		mContext = context;
	}

	/**
	 * Returns this so creation and opening can be chained, as in new
	 * MyDiskInfoHelper(ctx).open().getAllFileInfo().
	 */
	public MyDiskInfoHelper open() {
		dbHelper = new MyDiskInfoDBHelper(mContext);
		sqlDB = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper also closes sqlDB. Before open this does nothing, and after it the other
	 * methods need open to run again.
	 */
	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Returns the new row id, or -1 when SQLite refuses the row, for example a FILE_ID that is
	 * already present, because insert reports that failure instead of throwing.
	 */
	public long insert(DiskMessage fileInfo) {
		ContentValues values = new ContentValues();
		values.put("FILE_ID", fileInfo.getFileID());
		values.put("TYPE", (fileInfo.isFolder() ? 1 : 0));
		values.put("PARENTID", fileInfo.getParentID());
		values.put("CREAGE_TIME", fileInfo.getCreateTime());
		values.put("PUBLIC_URL", fileInfo.getPublicUrl());
		values.put("FILE_TYPE", fileInfo.getFileType());
		values.put("FILE_SIZE", fileInfo.getFileSize());
		values.put("FILE_NAME", fileInfo.getFileName());
		values.put("ACCESS_PSW", fileInfo.getAccessPwd());
		values.put("FOLDER_LEVEL", fileInfo.getFolderLevel());
		values.put("STOREFILE", fileInfo.getStoreFile());
		values.put("FRIENDNAME",fileInfo.getFriendNames());
		values.put("STATUS", fileInfo.getStatus());
		return sqlDB.insert(MyDiskInfoDBHelper.MYDISKINFO_TABLE, null, values);
	}

	/**
	 * Clears the table and inserts the list in one transaction. If an insert throws,
	 * endTransaction runs without setTransactionSuccessful and the truncate is undone too. Rows
	 * that insert rejects with -1 are skipped, and the rest still commit. An empty list leaves the
	 * table empty. The method either returns true or throws.
	 */
	public boolean saveAllFileInfo(ArrayList<DiskMessage> list) {
		try {
			sqlDB.beginTransaction();
			truncate();
			for (DiskMessage fileinfo : list) {
				insert(fileinfo);
			}
			sqlDB.setTransactionSuccessful();
			return true;
		} finally {
			sqlDB.endTransaction();
		}
	}

	/**
	 * Reads every row with no filter, and an empty table gives an empty list. Values are fetched
	 * by index, so PROJECTION must list FILE_ID through FRIENDNAME in table order, with STATUS at
	 * 11 and FRIENDNAME at 12.
	 */
	public ArrayList<DiskMessage> getAllFileInfo() {
		ArrayList<DiskMessage> list = new ArrayList<DiskMessage>();
		Cursor cursor = sqlDB.query(MyDiskInfoDBHelper.MYDISKINFO_TABLE,
				MyDiskInfoColumn.PROJECTION, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DiskMessage fileInfo = new DiskMessage();
				int fileId = cursor.getInt(0);
				int type = cursor.getInt(1);
				boolean isFolder = (type == 1 ? true : false);
				int parentId = cursor.getInt(2);
				String createTime = cursor.getString(3);
				String publicUrl = cursor.getString(4);
				String fileType = cursor.getString(5);
				String fileSize = cursor.getString(6);
				String fileName = cursor.getString(7);
				String accessPsw = cursor.getString(8);
				int folderLevel = cursor.getInt(9);
				String storeFile = cursor.getString(10);
				int status = cursor.getInt(11);
				String friendNames = cursor.getString(12);
				
				fileInfo.setFileID(fileId);
				fileInfo.setIsFolder(isFolder);
				fileInfo.setParentID(parentId);
				fileInfo.setCreateTime(createTime);
				fileInfo.setPublicUrl(publicUrl);
				fileInfo.setFileType(fileType);
				fileInfo.setFileSize(fileSize);
				fileInfo.setFileName(fileName);
				fileInfo.setAccessPwd(accessPsw);
				fileInfo.setFolderLevel(folderLevel);
				fileInfo.setStoreFile(storeFile);
				fileInfo.setFriendNames(friendNames);
				fileInfo.setStatus(status);
				list.add(fileInfo);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return list;
	}

	/**
	 * Writes only FILE_NAME and ignores the other fields of fileInfo. Returns true when a row with
	 * that FILE_ID was changed, and false when no row matched.
	 */
	public boolean update(DiskMessage fileInfo) {
		ContentValues values = new ContentValues();
		values.put("FILE_NAME", fileInfo.getFileName());
		String where = "FILE_ID" + "=" + fileInfo.getFileID();
		return sqlDB.update(MyDiskInfoDBHelper.MYDISKINFO_TABLE,
				values, where, null) > 0;
	}
	
	/**
	 * Removes the single row with this FILE_ID, and false means there was no such row. Rows whose
	 * PARENTID points at it are left in place.
	 */
	public boolean delete(int fileId) {
		String where = "FILE_ID" + "=" + String.valueOf(fileId);
		int ret = sqlDB.delete(MyDiskInfoDBHelper.MYDISKINFO_TABLE, where, null);
		return ret > 0;
	}

	/**
	 * Lists the direct children of parentId with folders first, because TYPE 1 sorts before 0
	 * under DESC. Within each group the greatest CREAGE_TIME comes first, compared as text.
	 */
	public ArrayList<DiskMessage> getFileListInfo(int parentId) {
		ArrayList<DiskMessage> list = new ArrayList<DiskMessage>();
		String selection = "PARENTID" + "="
				+ String.valueOf(parentId);
		String order = "TYPE" + " DESC" + "," + "CREAGE_TIME" + " DESC";
		Cursor cursor = sqlDB.query(MyDiskInfoDBHelper.MYDISKINFO_TABLE,
				MyDiskInfoColumn.PROJECTION, selection, null, null, null, order);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DiskMessage fileInfo = new DiskMessage();
				int fileId = cursor.getInt(0);
				int type = cursor.getInt(1);
				boolean isFolder = (type == 1 ? true : false);
				String createTime = cursor.getString(3);
				String publicUrl = cursor.getString(4);
				String fileType = cursor.getString(5);
				String fileSize = cursor.getString(6);
				String fileName = cursor.getString(7);
				String accessPsw = cursor.getString(8);
				int folderLevel = cursor.getInt(9);
				String storeFile = cursor.getString(10);
				int status = cursor.getInt(11);
				String friendNames = cursor.getString(12);
				
				fileInfo.setFileID(fileId);
				fileInfo.setIsFolder(isFolder);
				// Uses the argument rather than index 2, and the selection guarantees the two are
				// equal.
				fileInfo.setParentID(parentId);
				fileInfo.setCreateTime(createTime);
				fileInfo.setPublicUrl(publicUrl);
				fileInfo.setFileType(fileType);
				fileInfo.setFileSize(fileSize);
				fileInfo.setFileName(fileName);
				fileInfo.setAccessPwd(accessPsw);
				fileInfo.setFolderLevel(folderLevel);
				fileInfo.setStoreFile(storeFile);
				fileInfo.setFriendNames(friendNames);
				fileInfo.setStatus(status);
				list.add(fileInfo);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return list;
	}

	/**
	 * Works like getFileListInfo but keeps only TYPE 1 rows, so only CREAGE_TIME decides their
	 * order.
	 */
	public ArrayList<DiskMessage> getFolderListInfo(int parentId) {
		ArrayList<DiskMessage> list = new ArrayList<DiskMessage>();
		String selection = "PARENTID" + "="
				+ String.valueOf(parentId) + " AND " + "TYPE" + "=" + 1;
		String order = "TYPE" + " DESC" + "," + "CREAGE_TIME" + " DESC";
		Cursor cursor = sqlDB.query(MyDiskInfoDBHelper.MYDISKINFO_TABLE,
				MyDiskInfoColumn.PROJECTION, selection, null, null, null, order);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DiskMessage fileInfo = new DiskMessage();
				int fileId = cursor.getInt(0);
				int type = cursor.getInt(1);
				boolean isFolder = (type == 1 ? true : false);
				String createTime = cursor.getString(3);
				String publicUrl = cursor.getString(4);
				String fileType = cursor.getString(5);
				String fileSize = cursor.getString(6);
				String fileName = cursor.getString(7);
				String accessPsw = cursor.getString(8);
				int folderLevel = cursor.getInt(9);
				String storeFile = cursor.getString(10);
				int status = cursor.getInt(11);
				String friendNames = cursor.getString(12);
				
				fileInfo.setFileID(fileId);
				fileInfo.setIsFolder(isFolder);
				fileInfo.setParentID(parentId);
				fileInfo.setCreateTime(createTime);
				fileInfo.setPublicUrl(publicUrl);
				fileInfo.setFileType(fileType);
				fileInfo.setFileSize(fileSize);
				fileInfo.setFileName(fileName);
				fileInfo.setAccessPwd(accessPsw);
				fileInfo.setFolderLevel(folderLevel);
				fileInfo.setStoreFile(storeFile);
				fileInfo.setFriendNames(friendNames);
				fileInfo.setStatus(status);
				list.add(fileInfo);
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return list;
	}

	/**
	 * Returns null when no row has this FILE_ID. FILE_ID is the primary key, so at most one row
	 * can match.
	 */
	public DiskMessage getfileInfo(int fileId) {	
		String selection = "FILE_ID" + "="
				+ String.valueOf(fileId);
		DiskMessage fileInfo = null;
		Cursor cursor = sqlDB.query(MyDiskInfoDBHelper.MYDISKINFO_TABLE,
				MyDiskInfoColumn.PROJECTION, selection, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			fileInfo = new DiskMessage();
			int fileID = cursor.getInt(0);
			int type = cursor.getInt(1);
			boolean isFolder = (type == 1 ? true : false);
			int parentId = cursor.getInt(2);
			String createTime = cursor.getString(3);
			String publicUrl = cursor.getString(4);
			String fileType = cursor.getString(5);
			String fileSize = cursor.getString(6);
			String fileName = cursor.getString(7);
			String accessPsw = cursor.getString(8);
			int folderLevel = cursor.getInt(9);
			String storeFile = cursor.getString(10);
			int status = cursor.getInt(11);
			String friendNames = cursor.getString(12);
			
			fileInfo.setFileID(fileID);
			fileInfo.setIsFolder(isFolder);
			fileInfo.setParentID(parentId);
			fileInfo.setCreateTime(createTime);
			fileInfo.setPublicUrl(publicUrl);
			fileInfo.setFileType(fileType);
			fileInfo.setFileSize(fileSize);
			fileInfo.setFileName(fileName);
			fileInfo.setAccessPwd(accessPsw);
			fileInfo.setFolderLevel(folderLevel);
			fileInfo.setStoreFile(storeFile);
			fileInfo.setFriendNames(friendNames);
			fileInfo.setStatus(status);
		}
		cursor.close();
		return fileInfo;
	}

	/**
	 * Returns the FILE_ID of a row whose PARENTID is 0, or 0 when there is none. With no order
	 * clause, if several rows match, the result is whichever row SQLite yields first.
	 */
	public int getTopFileId() {
		String selection = "PARENTID" + "=" + " 0";
		int fileid = 0;
		Cursor cursor = sqlDB.query(MyDiskInfoDBHelper.MYDISKINFO_TABLE,
				MyDiskInfoColumn.PROJECTION, selection, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			fileid = cursor.getInt(0);
		}
		cursor.close();
		return fileid;
	}

	/**
	 * A null where clause deletes all rows. The result is true only if at least one row existed.
	 */
	public boolean truncate() {
		int ret = sqlDB.delete(MyDiskInfoDBHelper.MYDISKINFO_TABLE, null, null);
		return ret > 0;
	}
}
