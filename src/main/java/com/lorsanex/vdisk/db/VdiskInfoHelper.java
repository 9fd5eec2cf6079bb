/*
 * Reads and writes FileInfo objects in the fileinfo table directly through SQLiteDatabase rather
 * than through the provider. open creates the FileInfoDBHelper and keeps one writable database in
 * sqlDB, which every other method uses, so open must run before them and close ends that use.
 * Writes turn a FileInfo into ContentValues keyed by VdiskInfoColumn names, and reads rebuild
 * FileInfo objects by the column positions of VdiskInfoColumn.PROJECTION. Rows are keyed by
 * FILE_ID and linked into a tree through PARENTID, with TYPE 1 for folders and 0 for files.
 */
package com.lorsanex.vdisk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsanex.vdisk.model.FileInfo;

import java.util.ArrayList;

public class VdiskInfoHelper {
	private FileInfoDBHelper dbHelper;
	private final Context context;
	/**
	 * Null until open is called, so any query or write before that throws NullPointerException.
	 */
	private SQLiteDatabase sqlDB;

	public VdiskInfoHelper(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Builds a new FileInfoDBHelper on every call and returns this so it can be chained, as in new
	 * VdiskInfoHelper(ctx).open().
	 */
	public VdiskInfoHelper open(){
		dbHelper = new FileInfoDBHelper(context);
		sqlDB = dbHelper.getWritableDatabase();
		return this;
	}

	public void close(){
		// Does nothing when open was never called.
		if (dbHelper!=null) {
			dbHelper.close();
		}
	}

	/** 添加记录 */
	public long insert(FileInfo fileInfo) {
		ContentValues values = new ContentValues();
		values.put(VdiskInfoColumn.FILE_ID, fileInfo.getFileID());
		values.put(VdiskInfoColumn.TYPE, fileInfo.isFolder()?1:0);// 0 表示file 1表示folder
		values.put(VdiskInfoColumn.PARENTID, fileInfo.getParentID());
		values.put(VdiskInfoColumn.CREAGE_TIME, fileInfo.getCreateTime());
		values.put(VdiskInfoColumn.PUBLIC_URL, fileInfo.getPublicUrl());
		values.put(VdiskInfoColumn.FILE_TYPE, fileInfo.getFileType());
		values.put(VdiskInfoColumn.FILE_SIZE, fileInfo.getFileSize());
		values.put(VdiskInfoColumn.FILE_NAME, fileInfo.getFileName());
		values.put(VdiskInfoColumn.ACCESS_PSW, fileInfo.getAccessPwd());
		values.put(VdiskInfoColumn.FOLDER_LEVEL, fileInfo.getFolderLevel());
		values.put(VdiskInfoColumn.STOREFILE, fileInfo.getStoreFile());
		// Returns the new row id, or -1 when the row cannot be added; FILE_ID is taken from the
		// object, not generated.
		return sqlDB.insert("fileinfo", null, values);
	}
	
	/** 清空表后保存全部文件信息 */
	public boolean saveAllFileInfo(ArrayList<FileInfo> pFileList) {
		try {
			// The truncate and all inserts share one transaction: if anything throws,
			// endTransaction in finally rolls back so the old rows stay, and the exception reaches
			// the caller instead of a false result.
			sqlDB.beginTransaction();
			truncate();//清空数据库
			for (FileInfo listItem : pFileList) {
				insert(listItem);
			}
			sqlDB.setTransactionSuccessful();
		}  finally {
			sqlDB.endTransaction();
		}
		// Returns true whenever nothing threw, even if single inserts returned -1; an empty list
		// leaves the table empty.
		return true;
	}
	
	/**从数据库获取到所有文件信息*/
	public ArrayList<FileInfo> getAllFileInfo(){
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		Cursor cursor = sqlDB.query("fileinfo", VdiskInfoColumn.PROJECTION, null, null, null, null,
				null);
		// Columns are read by position, so this depends on PROJECTION listing them in the *_COLUMN
		// order.
		if (cursor.getCount()>0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				FileInfo fileInfo = new FileInfo();
				int fileID = cursor.getInt(VdiskInfoColumn.FILE_ID_COLUMN);
				int isFolderflag = cursor.getInt(VdiskInfoColumn.TYPE_COLUMN);
				// Only a stored 1 counts as a folder; every other value becomes a file.
				boolean isFolder = (isFolderflag==1)?true:false;
				int parentid = cursor.getInt(VdiskInfoColumn.PARENTID_COLUMN);
				String creatTime = cursor.getString(VdiskInfoColumn.CREAGE_TIME_COLUMN);
				String public_url = cursor.getString(VdiskInfoColumn.PUBLIC_URL_COLUMN);
				String filetype = cursor.getString(VdiskInfoColumn.FILE_TYPE_COLUMN);
				String fileSize = cursor.getString(VdiskInfoColumn.FILE_SIZE_COLUMN);
				String fileName = cursor.getString(VdiskInfoColumn.FILE_NAME_COLUMN);
				String accessPsw = cursor.getString(VdiskInfoColumn.ACCESS_PSW_COLUMN);
				int folderLevel = cursor.getInt(VdiskInfoColumn.FOLDER_LEVEL_COLUMN);
				String storeFile = cursor.getString(VdiskInfoColumn.STOREFILE_COLUMN);
				
				fileInfo.setFileID(fileID);
				fileInfo.setIsFolder(isFolder);
				fileInfo.setParentID(parentid);
				fileInfo.setCreateTime(creatTime);
				fileInfo.setPublicUrl(public_url);	
				fileInfo.setFileType(filetype);
				fileInfo.setFileSize(fileSize);
				fileInfo.setFileName(fileName);
				fileInfo.setAccessPwd(accessPsw);
				fileInfo.setFolderLevel(folderLevel);
				fileInfo.setStoreFile(storeFile);
				list.add(fileInfo);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return list;
	}
	
	/** 通过fileinfo来更新数据库记录 */
	public boolean update(FileInfo fileInfo) {
		ContentValues values = new ContentValues();
		values.put(VdiskInfoColumn.TYPE, fileInfo.isFolder()?1:0);// 0 表示file 1表示folder
		values.put(VdiskInfoColumn.PARENTID, fileInfo.getParentID());
		values.put(VdiskInfoColumn.CREAGE_TIME, fileInfo.getCreateTime());
    	values.put(VdiskInfoColumn.PUBLIC_URL, fileInfo.getPublicUrl());
    	values.put(VdiskInfoColumn.FILE_TYPE, fileInfo.getFileType());
    	values.put(VdiskInfoColumn.FILE_SIZE, fileInfo.getFileSize());
    	values.put(VdiskInfoColumn.FILE_NAME, fileInfo.getFileName());
    	values.put(VdiskInfoColumn.ACCESS_PSW, fileInfo.getAccessPwd());
    	values.put(VdiskInfoColumn.FOLDER_LEVEL, fileInfo.getFolderLevel());
    	values.put(VdiskInfoColumn.STOREFILE, fileInfo.getStoreFile());
		// FILE_ID is left out of values, so the key never changes; the result is true when at
		// least one row had that id.
		String whereClause = VdiskInfoColumn.FILE_ID + "=" + fileInfo.getFileID();
		return sqlDB.update("fileinfo", values, whereClause, null)>0;
	}
	
	/** 通过fileid删除表中的记录 */
	public boolean delete(int fileID) {
		String whereClause = VdiskInfoColumn.FILE_ID + "=" + String.valueOf(fileID);
		// False when no row had that id.
		return sqlDB.delete("fileinfo", whereClause, null)>0;
	}
	
	public ArrayList<FileInfo> getFileListInfo(int parentID){
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		String selection = VdiskInfoColumn.PARENTID + "=" + String.valueOf(parentID);
		// Folders come first because TYPE 1 sorts above 0 under DESC, then each group runs from
		// highest to lowest CREAGE_TIME.
		String sortOrder = VdiskInfoColumn.TYPE + " DESC," + VdiskInfoColumn.CREAGE_TIME +" DESC";
		Cursor cursor = sqlDB.query("fileinfo", VdiskInfoColumn.PROJECTION, selection, null, null, null,
				sortOrder);
		if (cursor.getCount()>0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				FileInfo fileInfo = new FileInfo();
				int fileID = cursor.getInt(VdiskInfoColumn.FILE_ID_COLUMN);
				int isFolderflag = cursor.getInt(VdiskInfoColumn.TYPE_COLUMN);
				boolean isFolder = (isFolderflag==1)?true:false;
				String creatTime = cursor.getString(VdiskInfoColumn.CREAGE_TIME_COLUMN);
				String public_url = cursor.getString(VdiskInfoColumn.PUBLIC_URL_COLUMN);
				String filetype = cursor.getString(VdiskInfoColumn.FILE_TYPE_COLUMN);
				String fileSize = cursor.getString(VdiskInfoColumn.FILE_SIZE_COLUMN);
				String fileName = cursor.getString(VdiskInfoColumn.FILE_NAME_COLUMN);
				String accessPsw = cursor.getString(VdiskInfoColumn.ACCESS_PSW_COLUMN);
				int folderLevel = cursor.getInt(VdiskInfoColumn.FOLDER_LEVEL_COLUMN);
				String storeFile = cursor.getString(VdiskInfoColumn.STOREFILE_COLUMN);
				
				fileInfo.setFileID(fileID);
				fileInfo.setIsFolder(isFolder);
				// parentID comes from the argument rather than the cursor; the selection
				// guarantees every row holds that same value.
				fileInfo.setParentID(parentID);
				fileInfo.setCreateTime(creatTime);
				fileInfo.setPublicUrl(public_url);	
				fileInfo.setFileType(filetype);
				fileInfo.setFileSize(fileSize);
				fileInfo.setFileName(fileName);
				fileInfo.setAccessPwd(accessPsw);
				fileInfo.setFolderLevel(folderLevel);
				fileInfo.setStoreFile(storeFile);
				list.add(fileInfo);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return list;
	}
	
	public ArrayList<FileInfo> getFolderListInfo(int parentID){
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		// TYPE=1 keeps only folders, so the TYPE part of the sort order below changes nothing and
		// rows are ordered by CREAGE_TIME alone.
		String selection = VdiskInfoColumn.PARENTID + "=" + String.valueOf(parentID)+ " AND "+VdiskInfoColumn.TYPE+"=1";
		String sortOrder = VdiskInfoColumn.TYPE + " DESC," + VdiskInfoColumn.CREAGE_TIME +" DESC";
		Cursor cursor = sqlDB.query("fileinfo", VdiskInfoColumn.PROJECTION, selection, null, null, null,
				sortOrder);
		if (cursor.getCount()>0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				FileInfo fileInfo = new FileInfo();
				int fileID = cursor.getInt(VdiskInfoColumn.FILE_ID_COLUMN);
				int isFolderflag = cursor.getInt(VdiskInfoColumn.TYPE_COLUMN);
				boolean isFolder = (isFolderflag==1)?true:false;
				String creatTime = cursor.getString(VdiskInfoColumn.CREAGE_TIME_COLUMN);
				String public_url = cursor.getString(VdiskInfoColumn.PUBLIC_URL_COLUMN);
				String filetype = cursor.getString(VdiskInfoColumn.FILE_TYPE_COLUMN);
				String fileSize = cursor.getString(VdiskInfoColumn.FILE_SIZE_COLUMN);
				String fileName = cursor.getString(VdiskInfoColumn.FILE_NAME_COLUMN);
				String accessPsw = cursor.getString(VdiskInfoColumn.ACCESS_PSW_COLUMN);
				int folderLevel = cursor.getInt(VdiskInfoColumn.FOLDER_LEVEL_COLUMN);
				String storeFile = cursor.getString(VdiskInfoColumn.STOREFILE_COLUMN);
				
				fileInfo.setFileID(fileID);
				fileInfo.setIsFolder(isFolder);
				fileInfo.setParentID(parentID);
				fileInfo.setCreateTime(creatTime);
				fileInfo.setPublicUrl(public_url);	
				fileInfo.setFileType(filetype);
				fileInfo.setFileSize(fileSize);
				fileInfo.setFileName(fileName);
				fileInfo.setAccessPwd(accessPsw);
				fileInfo.setFolderLevel(folderLevel);
				fileInfo.setStoreFile(storeFile);
				list.add(fileInfo);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return list;
	}
	
	public FileInfo getfileInfo(int fileid){
		FileInfo fileInfo = null;
		String selection = VdiskInfoColumn.FILE_ID + "=" + String.valueOf(fileid);
		Cursor cursor = sqlDB.query("fileinfo", VdiskInfoColumn.PROJECTION, selection, null, null, null, null);
		// Returns null when no row has this id; if several share it, only the first row the cursor
		// returns is read.
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
		
			fileInfo = new FileInfo();
			int fileID = cursor.getInt(VdiskInfoColumn.FILE_ID_COLUMN);
			int isFolderflag = cursor.getInt(VdiskInfoColumn.TYPE_COLUMN);
			boolean isFolder = (isFolderflag==1)?true:false;
			int parentID = cursor.getInt(VdiskInfoColumn.PARENTID_COLUMN);
			String creatTime = cursor.getString(VdiskInfoColumn.CREAGE_TIME_COLUMN);
			String public_url = cursor.getString(VdiskInfoColumn.PUBLIC_URL_COLUMN);
			String filetype = cursor.getString(VdiskInfoColumn.FILE_TYPE_COLUMN);
			String fileSize = cursor.getString(VdiskInfoColumn.FILE_SIZE_COLUMN);
			String fileName = cursor.getString(VdiskInfoColumn.FILE_NAME_COLUMN);
			String accessPsw = cursor.getString(VdiskInfoColumn.ACCESS_PSW_COLUMN);
			int folderLevel = cursor.getInt(VdiskInfoColumn.FOLDER_LEVEL_COLUMN);
			String storeFile = cursor.getString(VdiskInfoColumn.STOREFILE_COLUMN);
			
			fileInfo.setFileID(fileID);
			fileInfo.setIsFolder(isFolder);
			fileInfo.setParentID(parentID);
			fileInfo.setCreateTime(creatTime);
			fileInfo.setPublicUrl(public_url);	
			fileInfo.setFileType(filetype);
			fileInfo.setFileSize(fileSize);
			fileInfo.setFileName(fileName);
			fileInfo.setAccessPwd(accessPsw);
			fileInfo.setFolderLevel(folderLevel);
			fileInfo.setStoreFile(storeFile);
		}
		cursor.close();
		return fileInfo;
	}
	/**获得顶级目录的fileid*/
	public int getTopFileId(){
		int fileid = 0;
		// Takes the FILE_ID of the first row whose PARENTID is 0; with no ORDER BY, which row that
		// is among several is up to SQLite, and 0 is returned when none exists.
		String selection = VdiskInfoColumn.PARENTID + "= " + 0;
		Cursor cursor = sqlDB.query("fileinfo", VdiskInfoColumn.PROJECTION, selection, null, null, null, null);
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			fileid = cursor.getInt(VdiskInfoColumn.FILE_ID_COLUMN);
		}
		cursor.close();
		return fileid;
	}
	
	/** 清空table */
	public boolean truncate() {
		// Deletes every row. It returns false when the table was already empty, so the result does
		// not signal failure, and saveAllFileInfo ignores it.
		return sqlDB.delete("fileinfo", null, null)>0;
	}
}
