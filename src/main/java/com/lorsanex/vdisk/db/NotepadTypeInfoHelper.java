/*
 * Stores note categories in the notepadtype table, mapping NotepadType objects to rows by the
 * names and positions in NotepadTypeInfoColumn. A caller must call open() before anything else,
 * because it fetches the writable database into sqlDB, and should call close() when done. Reads
 * return lists ordered by update time, newest first, either with every column or with only id and
 * name. saveAllNotepadType replaces the whole table in one transaction, and update and delete key
 * on the sort id.
 */
package com.lorsanex.vdisk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsanex.vdisk.model.NotepadType;

import java.util.ArrayList;

public class NotepadTypeInfoHelper {
	private static final String ORDERBY = NotepadTypeInfoColumn.NOTEPAD_UPDATETIME+" DESC";
	private final Context context;
	private NotepadTypeDBHelper dbHelper;
	/**
	 * Null until open() runs; every method but close() dereferences it.
	 */
	private SQLiteDatabase sqlDB;
	
	public NotepadTypeInfoHelper(Context context){
		this.context=context;
	}
	public NotepadTypeInfoHelper open(){
		dbHelper = new NotepadTypeDBHelper(context);
		sqlDB=dbHelper.getWritableDatabase();
		return this;	
	}
	public void close(){
		if(dbHelper!=null){
			dbHelper.close();
		}
	}

	/**
	 * Returns the new row id. The sort id is the primary key, so a duplicate or failed write
	 * returns -1 instead of throwing.
	 */
	public long insert(NotepadType notepadType){
		ContentValues values=new ContentValues();
		values.put(NotepadTypeInfoColumn.NOTEPAD_SORTID, notepadType.getSortID());
		values.put(NotepadTypeInfoColumn.NOTEPAD_SORTNAME, notepadType.getSortName());
		values.put(NotepadTypeInfoColumn.NOTEPAD_INTRODUCTION, notepadType.getIntroduction());
		values.put(NotepadTypeInfoColumn.NOTEPAD_CREATETIME, notepadType.getCreateTime());
		values.put(NotepadTypeInfoColumn.NOTEPAD_UPDATETIME, notepadType.getUpdateTime());
		return sqlDB.insert(NotepadTypeDBHelper.TABLE, null, values);
	}

	/**
	 * Truncate and the inserts commit together. If anything throws, endTransaction runs without
	 * the success mark, so the table keeps its previous categories. Returns true whenever the loop
	 * finishes, including when an insert returned -1.
	 */
	public boolean saveAllNotepadType(ArrayList<NotepadType> notepadTypes){
		try{
			sqlDB.beginTransaction();
			truncate();
			for(NotepadType typeinfo:notepadTypes)
				insert(typeinfo);
			sqlDB.setTransactionSuccessful();
			return true;
		}finally{
			sqlDB.endTransaction();
		}
	}
	public ArrayList<NotepadType> getAllNotepadType(){
		ArrayList<NotepadType> notepadTypes=new ArrayList<NotepadType>();
		Cursor cursor=sqlDB.query(NotepadTypeDBHelper.TABLE,
				NotepadTypeInfoColumn.PROJECTION,
				null, null, null, null, ORDERBY);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				NotepadType notepadType;
				notepadType=new NotepadType();
				String sortid = cursor.getString(NotepadTypeInfoColumn.NOTEPAD_SORTID_COLUMN);
				String sortname = cursor.getString(NotepadTypeInfoColumn.NOTEPAD_SORTNAME_COLUMN);
				String introduction = cursor.getString(NotepadTypeInfoColumn.NOTEPAD_INTRODUCTION_COLUMN);
				String createtime = cursor.getString(NotepadTypeInfoColumn.NOTEPAD_CREATETIME_COLUMN);
				String updatetime = cursor.getString(NotepadTypeInfoColumn.NOTEPAD_UPDATETIME_COLUMN);
				notepadType.setSortID(sortid);
				notepadType.setSortName(sortname);
				notepadType.setIntroduction(introduction);
				notepadType.setCreateTime(createtime);
				notepadType.setUpdateTime(updatetime);
				notepadTypes.add(notepadType);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return notepadTypes;
	}
	/**
	 * Asks for only sort id and name, so the other fields of each returned NotepadType are left
	 * unset. Ordering by update time still works because SQLite can sort on a column that is not
	 * selected.
	 */
	public ArrayList<NotepadType> getAllNotepadTypeName(){
		ArrayList<NotepadType> notepadTypes=new ArrayList<NotepadType>();
		Cursor cursor=sqlDB.query(NotepadTypeDBHelper.TABLE,
				NotepadTypeInfoColumn.PROJECTION_NAME,
				null, null, null, null, ORDERBY);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				NotepadType notepadType;
				notepadType=new NotepadType();
				String sortid = cursor.getString(NotepadTypeInfoColumn.NOTEPAD_SORTID_COLUMN);
				String sortname = cursor.getString(NotepadTypeInfoColumn.NOTEPAD_SORTNAME_COLUMN);
				notepadType.setSortID(sortid);
				notepadType.setSortName(sortname);
				notepadTypes.add(notepadType);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return notepadTypes;
	}
	/**
	 * Unlike the note update, this one also rewrites the create time. Rows match on sort id, and a
	 * null sort id becomes the text "null" through String.valueOf. Returns true only if a row
	 * changed.
	 */
	public boolean update(NotepadType info){
		ContentValues values=new ContentValues();
		values.put(NotepadTypeInfoColumn.NOTEPAD_SORTNAME, info.getSortName());
		values.put(NotepadTypeInfoColumn.NOTEPAD_INTRODUCTION, info.getIntroduction());
		values.put(NotepadTypeInfoColumn.NOTEPAD_CREATETIME, info.getCreateTime());
		values.put(NotepadTypeInfoColumn.NOTEPAD_UPDATETIME, info.getUpdateTime());
		String whereClause=NotepadTypeInfoColumn.NOTEPAD_SORTID+"=?";
		return sqlDB.update(NotepadTypeDBHelper.TABLE, values, whereClause, new String[] { String.valueOf(info.getSortID()) })>0;
	}
	
	public boolean delete(String typeid){
		String whereClause=NotepadTypeInfoColumn.NOTEPAD_SORTID+"=?";
		return sqlDB.delete(NotepadTypeDBHelper.TABLE, whereClause, new String[] { String.valueOf(typeid) })>0;
		
	}
	/**
	 * Deletes every category; returns false when the table was already empty.
	 */
	public boolean truncate(){
		return sqlDB.delete(NotepadTypeDBHelper.TABLE, null, null)>0;
	}
	
}
