/*
 * Reads and writes key-value data in the private "vdiskdata" preferences file. Every save method
 * commits synchronously and returns the result of the commit. Missing keys read back as "", 0 or
 * the given default.
 */
package com.lorsanex.vdisk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @note Shared数据存储和读取类
 * @see android.content.SharedPreferences
 */
public class SharedPreferencesUtil {
	/** SHARED_PREFERENCES文件名 */
	private static final String SP_NAME = "vdiskdata";
	/** SharedPreferences Editor Context模式类型. */
	private static final int MODE = Context.MODE_PRIVATE;
	
	/** SharedPreferences */
	private final SharedPreferences sp;
	/** SharedPreferences Editor */
	private final SharedPreferences.Editor editor;

	/**
	 * One Editor is created per instance and reused by every save, remove and clear call.
	 */
	public SharedPreferencesUtil(Context context) {
		this.sp = context.getSharedPreferences(SP_NAME, MODE);
		this.editor = sp.edit();
	}

	/**
	 * @note 根据key值获取String数据
	 * @param key
	 * @return 返回String类型  
	 */
	public String readString(String key) {
		// A missing key gives "" rather than null, so callers can concatenate or compare the
		// result directly.
		return sp.getString(key, "");
	}

	/**
	 * @note 保存String类型数据
	 * @param key 保存的键值对的键
	 * @param value  保存的键值对的值
	 * @return 返回键值对是否保存成功
	 */
	public boolean saveString(String key, String value) {
		editor.putString(key, value);
		// commit writes to disk before returning, so it should not be used where blocking the UI
		// thread matters.
		return editor.commit();
	}

	
	/**
	 * @note 获取Boolean值
	 * @param key
	 * @return 返回Boolean值
	 */
	public boolean isActive(String key,boolean defaultvalue) {
		return sp.getBoolean(key, defaultvalue);
	}

	
	/**
	 * @note 保存Boolean值
	 * @param key
	 * @return 返回是否保存成功
	 */
	public boolean saveActive(String key,boolean value) {
		editor.putBoolean(key,value);
		return editor.commit();
	}
	

	/**
	 * @note 获取int类型数据
	 * @param key
	 * @return 返回int类型数据
	 */
	public int readInt(String key) {
		return sp.getInt(key, 0);
	}

	/**
	 * @note 保存int类型数据
	 * @param key
	 * @param value
	 * @return 返回是否保存成功
	 */
	public boolean saveInt(String key, int value) {
		editor.putInt(key, value);
		return editor.commit();
	}

	/**
	 * @note 根据键值移除对应的键值对
	 * @param key  删除键值对的键
	 */
	public boolean remove(String key) {
		editor.remove(key);
		return editor.commit();
	}
	
	/**
	 * @note 清除所有数据
	 * 
	 */
	public boolean clear() {
		// Removes every key in the file, including saved credentials, in a single commit.
		editor.clear();
		return editor.commit();
	}
}
