/*
 * Stores and lists saved logins in the userinfor table, with the user name as the key for updates
 * and deletes. Callers open() to get the writable database from UserInforDBHelper, use the
 * methods, then close(). The remember flag is written as text and parsed back to a Boolean when
 * listing.
 */
package com.lorsanex.vdisk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsanex.vdisk.model.UserInfo;

import java.util.ArrayList;

public class UserInfoHelper {
	private static final String ORDERBY = UserInfoColumn.CREAT_TIME+" DESC";
	private final Context context;
	private UserInforDBHelper dbHelper;
	private SQLiteDatabase sqlDB;
	
	public UserInfoHelper(Context context){
		this.context=context;
	}
	public UserInfoHelper open(){
		dbHelper = new UserInforDBHelper(context);
		sqlDB=dbHelper.getWritableDatabase();
		return this;	
	}
	public void close(){
		if(dbHelper!=null){
			dbHelper.close();
		}
	}
	
	public long insert(UserInfo userInfo){
		ContentValues values=new ContentValues();
		values.put(UserInfoColumn.USER_NAME, userInfo.getUsername());
		values.put(UserInfoColumn.USER_PASSWORD, userInfo.getPassword());
		values.put(UserInfoColumn.CREAT_TIME, userInfo.getCreateTime());
		values.put(UserInfoColumn.USER_REMPSW, String.valueOf(userInfo.getRemPsw()));
		return sqlDB.insert("userinfor", null, values);
	}
	
	/**
	 * Returns every user, most recently created first. The create time is used only for ordering
	 * and is not copied onto the returned objects.
	 */
	public ArrayList<UserInfo> getAllUserInfo(){
		ArrayList<UserInfo> users=new ArrayList<UserInfo>();
		Cursor cursor=sqlDB.query("userinfor",
				UserInfoColumn.PROJECTION,
				null, null, null, null, ORDERBY);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				UserInfo user;
				user=new UserInfo();
				String username = cursor.getString(UserInfoColumn.USER_NAME_COLUMN);
				String userpassword = cursor.getString(UserInfoColumn.USER_PASSWORD_COLUMN);
				String userrempsw = cursor.getString(UserInfoColumn.USER_REMPSW_COLUMN);
				
				user.setUsername(username);
				user.setPassword(userpassword);
				// Boolean.valueOf gives true only for "true" in any letter case, so "false", other
				// text or a NULL column all come back false.
				user.setRemPsw(Boolean.valueOf(userrempsw));
				users.add(user);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return users;
	}
	public boolean delete(String username){
		String whereClause=UserInfoColumn.USER_NAME+"= ?";
		return sqlDB.delete("userinfor", whereClause, new String[] { String.valueOf(username) })>0;
	}
	/**
	 * Rewrites password, create time and flag for the row whose name matches. Returns false when
	 * no user has that name, and does not insert one.
	 */
	public boolean update(UserInfo userInfo){
		ContentValues values=new ContentValues();
		values.put(UserInfoColumn.USER_PASSWORD, userInfo.getPassword());
		values.put(UserInfoColumn.CREAT_TIME, userInfo.getCreateTime());
		values.put(UserInfoColumn.USER_REMPSW, String.valueOf(userInfo.getRemPsw()));
		String whereClause=UserInfoColumn.USER_NAME+"= ?";
		return sqlDB.update("userinfor", values, whereClause, new String[] { String.valueOf(userInfo.getUsername()) })>0;
	}
	
	/**
	 * Deletes every saved user; false means the table was already empty.
	 */
	public boolean truncate(){
		return sqlDB.delete("userinfor", null, null)>0;
	}
}
