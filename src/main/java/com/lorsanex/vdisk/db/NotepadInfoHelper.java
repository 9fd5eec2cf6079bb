/*
 * Keeps notes in the notepad table of the database that NotepadDBHelper opens, turning NotepadInfo
 * objects into rows and rows back into objects. A caller builds the helper with a Context, calls
 * open() to load the writable database into sqlDB, runs the insert, query, update and delete
 * methods, then calls close(). Every read copies the seven columns from the cursor positions
 * NotepadInfoColumn gives, and lists come back newest update first. saveAllNotepadInfo swaps the
 * whole table for a new list inside one transaction.
 */
package com.lorsanex.vdisk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsanex.vdisk.model.NotepadInfo;

import java.util.ArrayList;

public class NotepadInfoHelper {
	private static final String ORDERBY = "NOTEPAD_UPDATETIME DESC";
	private final Context context;
	private NotepadDBHelper dbHelper;
	/**
	 * Null until open() runs; every method except close() dereferences it, so calling one first
	 * throws NullPointerException.
	 */
	private SQLiteDatabase sqlDB;
	
	public NotepadInfoHelper(Context context){
		this.context=context;
	}
	
	public NotepadInfoHelper open(){
		dbHelper = new NotepadDBHelper(context);
		sqlDB=dbHelper.getWritableDatabase();
		return this;	
	}
	public void close(){
		if(dbHelper!=null){
			dbHelper.close();
		}
	}
	/**
	 * Writes all seven columns, the id included. SQLiteDatabase.insert returns the new row id, or
	 * -1 instead of throwing when the row cannot be written.
	 */
	public long insert(NotepadInfo info){
		ContentValues values=new ContentValues();
		values.put("NOTEPAD_ID", info.getId());
		values.put("NOTEPAD_TITLE", info.getTitle());
		values.put("NOTEPAD_SUMMARY", info.getSummary());
		values.put("NOTEPAD_CONTENT", info.getContent());
		values.put("NOTEPAD_CREATETIME", info.getCreateTime());
		values.put("NOTEPAD_UPDATETIME", info.getUpdateTime());
		values.put("NOTEPAD_SORTID", info.getSortID());
		return sqlDB.insert("notepad", null, values);
	}
	/**
	 * Truncate and all inserts share one transaction, so readers never see the table half-filled.
	 * Returns true whenever it reaches the end, even if some insert returned -1. An exception,
	 * such as a null list, skips setTransactionSuccessful.
	 */
	public boolean saveAllNotepadInfo(ArrayList<NotepadInfo> notepadinfos){
		try{
			sqlDB.beginTransaction();
			truncate();
			for(NotepadInfo info:notepadinfos)
				insert(info);
			sqlDB.setTransactionSuccessful();
			return true;
		}finally{
			// Runs on both paths; if the success mark above was not set, ending the transaction
			// rolls back the truncate and the inserts, so the old notes stay.
			sqlDB.endTransaction();
		}
	}

	public ArrayList<NotepadInfo> getTypeNotepadInfo(String notepadSortID){
		ArrayList<NotepadInfo> infolist=new ArrayList<NotepadInfo>();
		// String.valueOf on a null id yields the text "null", so a null argument matches only rows
		// whose sort id is that text, not rows with a NULL sort id.
		String[] mSelectionArgs = { String.valueOf(notepadSortID) };
		String selection = "NOTEPAD_SORTID=?";
		Cursor cursor=sqlDB.query("notepad",
				NotepadInfoColumn.PROJECTION,
				selection, mSelectionArgs, null, null, ORDERBY);
		// An empty result skips the loop and returns an empty list, never null.
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				NotepadInfo info;
				info=new NotepadInfo();
				String noteid = cursor.getString(NotepadInfoColumn.NOTEPAD_ID_COLUMN);
				String notetitle = cursor.getString(NotepadInfoColumn.NOTEPAD_TITLE_COLUMN);
				String notesummary = cursor.getString(NotepadInfoColumn.NOTEPAD_SUMMARY_COLUMN);
				String notecontent = cursor.getString(NotepadInfoColumn.NOTEPAD_CONTENT_COLUMN);
				String notecreatetime = cursor.getString(NotepadInfoColumn.NOTEPAD_CREATETIME_COLUMN);
				String noteupdatetime = cursor.getString(NotepadInfoColumn.NOTEPAD_UPDATETIME_COLUMN);
				String notesortid = cursor.getString(NotepadInfoColumn.NOTEPAD_SORTID_COLUMN);
				
				info.setId(noteid);
				info.setTitle(notetitle);
				info.setSummary(notesummary);
				info.setContent(notecontent);
				info.setCreateTime(notecreatetime);
				info.setUpdateTime(noteupdatetime);
				info.setSortID(notesortid);
				infolist.add(info);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return infolist;
	}
	
	public ArrayList<NotepadInfo> getAllNotepadInfo(){
		ArrayList<NotepadInfo> infolist=new ArrayList<NotepadInfo>();
		Cursor cursor=sqlDB.query("notepad",
				NotepadInfoColumn.PROJECTION,
				null, null, null, null, ORDERBY);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				NotepadInfo info;
				info=new NotepadInfo();
				String noteid = cursor.getString(NotepadInfoColumn.NOTEPAD_ID_COLUMN);
				String notetitle = cursor.getString(NotepadInfoColumn.NOTEPAD_TITLE_COLUMN);
				String notesummary = cursor.getString(NotepadInfoColumn.NOTEPAD_SUMMARY_COLUMN);
				String notecontent = cursor.getString(NotepadInfoColumn.NOTEPAD_CONTENT_COLUMN);
				String notecreatetime = cursor.getString(NotepadInfoColumn.NOTEPAD_CREATETIME_COLUMN);
				String noteupdatetime = cursor.getString(NotepadInfoColumn.NOTEPAD_UPDATETIME_COLUMN);
				String notesortid = cursor.getString(NotepadInfoColumn.NOTEPAD_SORTID_COLUMN);
				
				info.setId(noteid);
				info.setTitle(notetitle);
				info.setSummary(notesummary);
				info.setContent(notecontent);
				info.setCreateTime(notecreatetime);
				info.setUpdateTime(noteupdatetime);
				info.setSortID(notesortid);
				infolist.add(info);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return infolist;
	}
	
	/**
	 * Matches on NOTEPAD_ID and writes neither the id nor NOTEPAD_CREATETIME, so a note keeps its
	 * creation time. Returns true when at least one row changed; an unknown id gives false.
	 */
	public boolean update(NotepadInfo info){
		ContentValues values=new ContentValues();
		values.put("NOTEPAD_TITLE", info.getTitle());
		values.put("NOTEPAD_SUMMARY", info.getSummary());
		values.put("NOTEPAD_CONTENT", info.getContent());
		values.put("NOTEPAD_UPDATETIME", info.getUpdateTime());
		values.put("NOTEPAD_SORTID", info.getSortID());
		String whereClause="NOTEPAD_ID=?";
		return sqlDB.update("notepad", values, whereClause, new String[] { String.valueOf(info.getId()) })>0;
	}
	public boolean delete(String noteid){
		String whereClause="NOTEPAD_ID=?";
		return sqlDB.delete("notepad", whereClause, new String[] { String.valueOf(noteid) })>0;	
	}
	/**
	 * A null where clause deletes every row. Returns false when the table was already empty.
	 */
	public boolean truncate(){
		return sqlDB.delete("notepad", null, null)>0;
	}
	
	/**
	 * Looks up one note by id with no ordering and reads only the first row; returns null when
	 * nothing matches, so callers must check.
	 */
	public NotepadInfo getNotepadInfo(String noteid){
		NotepadInfo info=null;
		String[] mSelectionArgs = { String.valueOf(noteid) };
		String selection = "NOTEPAD_ID=?";
		Cursor cursor=sqlDB.query("notepad", 
				NotepadInfoColumn.PROJECTION, 
				selection, 
				mSelectionArgs, 
				null, 
				null, 
				null);
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToFirst();
			info=new NotepadInfo();
			String id = cursor.getString(NotepadInfoColumn.NOTEPAD_ID_COLUMN);
			String notetitle = cursor.getString(NotepadInfoColumn.NOTEPAD_TITLE_COLUMN);
			String notesummary = cursor.getString(NotepadInfoColumn.NOTEPAD_SUMMARY_COLUMN);
			String notecontent = cursor.getString(NotepadInfoColumn.NOTEPAD_CONTENT_COLUMN);
			String notecreatetime = cursor.getString(NotepadInfoColumn.NOTEPAD_CREATETIME_COLUMN);
			String noteupdatetime = cursor.getString(NotepadInfoColumn.NOTEPAD_UPDATETIME_COLUMN);
			String notesortid = cursor.getString(NotepadInfoColumn.NOTEPAD_SORTID_COLUMN);
			
			info.setId(id);
			info.setTitle(notetitle);
			info.setSummary(notesummary);
			info.setContent(notecontent);
			info.setCreateTime(notecreatetime);
			info.setUpdateTime(noteupdatetime);
			info.setSortID(notesortid);
		}
		cursor.close();
		return info;
	}
	

}
