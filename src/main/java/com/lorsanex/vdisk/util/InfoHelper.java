/*
 * Wraps each local SQLite table helper (virtual disk files, notepad entries, notepad types, sync
 * users, personal disk and friends' disk) in one static call, and adds device utilities for camera
 * file names, SD card URIs, the network check and downsampled bitmap decoding. Every database
 * method builds a fresh helper, calls open, runs one operation in an inner try whose finally calls
 * close, and swallows SQLiteException from any of those steps. A failure therefore shows up only
 * as a default result: 0 for ids, null for objects and lists, false for save and clear flags. List
 * readers also turn an empty result into null, so callers must test for null rather than size. No
 * connection or state is kept between calls.
 */
package com.lorsanex.vdisk.util;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import com.lorsanex.vdisk.db.FriendsDiskInfoHelper;
import com.lorsanex.vdisk.db.MyDiskInfoHelper;
import com.lorsanex.vdisk.db.NotepadInfoHelper;
import com.lorsanex.vdisk.db.NotepadTypeInfoHelper;
import com.lorsanex.vdisk.db.UserInfoHelper;
import com.lorsanex.vdisk.db.VdiskInfoHelper;
import com.lorsanex.vdisk.model.DiskMessage;
import com.lorsanex.vdisk.model.FileInfo;
import com.lorsanex.vdisk.model.NotepadInfo;
import com.lorsanex.vdisk.model.NotepadType;
import com.lorsanex.vdisk.model.UserInfo;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class InfoHelper {

	/**
	 * Mount-point prefixes of the external card; getAbsolutePathFromNoStandardUri below writes the
	 * same strings inline instead of reading these constants.
	 */
	public static final String SDCARD_MNT = "/mnt/sdcard";
	public static final String SDCARD = "/sdcard";
		
	/**
	 * 获取保存照相文件的文件名
	 * @return
	 */
	public static String getFileName(){
		// The pattern has no colons or spaces, so the result can be used as a file name; SS is the
		// millisecond field padded to at least two digits, so 7 ms prints "07" and 123 ms prints
		// "123", and two calls in the same millisecond give the same name.
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SS");
        // Timestamp extends java.util.Date, so format accepts it directly.
        return format.format(new Timestamp(System.currentTimeMillis()));
	}
	
	/**
	 * 获取照相保存路径
	 * @return
	 */
	public static String getCameraPath(){
		// The trailing separator lets a caller append getFileName() directly; the folder itself is
		// not created here.
		return  Environment.getExternalStorageDirectory() + File.separator + "FounderNews" + File.separator;
	}


	public static String getAbsolutePathFromNoStandardUri(Uri mUri) {
		String filePath = null;

		String mUriString = mUri.toString();
		// Decoding happens before the prefix test, so percent escapes such as %20 are already
		// plain characters both when matching and in the returned path.
		mUriString = Uri.decode(mUriString);

		String pre1 = "file://" + "/sdcard" + File.separator;
		String pre2 = "file://" + "/mnt/sdcard" + File.separator;

		// The two prefixes cannot both match, since one begins with /sdcard and the other with
		// /mnt, so the order of the tests does not matter.
		if (mUriString.startsWith(pre1)) {
			filePath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + mUriString.substring(pre1.length());
		} else if (mUriString.startsWith(pre2)) {
			filePath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + mUriString.substring(pre2.length());
		}
		return filePath;
	}

			
	/**
	 * Returns true as soon as the system reports any active network; that network's connected
	 * state is not consulted.
	 */
	public static boolean checkNetWork(Context context) {
		boolean networkOK = false;
		ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectManager.getActiveNetworkInfo() != null) {
			networkOK = true;
		}
		return networkOK;
	}
	
	
	/**
	 * @param filePath
	 * @return Bitmap 解码得的bitmap
	 */
	public static Bitmap getScaleBitmap(Context context, String filePath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 4 divides each dimension by 4, so a 2048x1536 image decodes to 512x384,
		// which is one sixteenth of the pixels; decodeFile returns null when the file cannot be
		// decoded.
		opts.inSampleSize = 4;
		return BitmapFactory.decodeFile(filePath, opts);
	}
	
	
	/*
	 * 获取虚拟磁盘最后一次更新时间（获取最大文件id）
	 */
	public static int getTopFileId(Context mContext) {
		// Stays 0 when the helper cannot be built, opened or queried, so callers cannot tell an
		// empty table from a database failure.
		int i = 0;
		// The outer try catches a SQLiteException from the constructor, open, the query or close,
		// while the inner finally closes the helper even when the query throws; exceptions other
		// than SQLiteException still reach the caller.
		try {
			VdiskInfoHelper vdiskInfoHelper = new VdiskInfoHelper(mContext);
			vdiskInfoHelper.open();
			try {
				i = vdiskInfoHelper.getTopFileId();
			} finally {
				vdiskInfoHelper.close();
			}
		} catch (SQLiteException ex) {
		}
		return i;
	}

	/*
	 * 通过id获取文件对象信息，表示读取文件
	 */
	public static FileInfo getFileInfo(Context mContext, int fileID) {
		// Remains null both when the row is absent (as far as getfileInfo reports it) and when the
		// database fails.
		FileInfo fileInfo = null;
		try {
			VdiskInfoHelper vdiskInfoHelper = new VdiskInfoHelper(mContext);
			vdiskInfoHelper.open();
			try {
				fileInfo = vdiskInfoHelper.getfileInfo(fileID);
			} finally {
				vdiskInfoHelper.close();
			}
		} catch (SQLiteException ex) {
		}
		return fileInfo;
	}

	/*
	 * 添加磁盘文件信息
	 */
	public static void addFileInfo(Context mContext, FileInfo fileInfo) {
		// Nothing is returned, so the caller gets no signal when the insert fails with a
		// SQLiteException.
		try {
			VdiskInfoHelper vdiskInfoHelper = new VdiskInfoHelper(mContext);
			vdiskInfoHelper.open();
			try {
				vdiskInfoHelper.insert(fileInfo);
			} finally {
				vdiskInfoHelper.close();
			}
		} catch (SQLiteException ex) {
		}
	}

	/*
	 * 删除磁盘文件信息
	 */
	public static void deleteFileInfo(Context mContext, String... fileId) {
		// Takes ids as strings and converts each one before deleting; an empty argument list opens
		// and closes the helper without deleting anything.
		try {
			VdiskInfoHelper vdiskInfoHelper = new VdiskInfoHelper(mContext);
			vdiskInfoHelper.open();
			try {
				// Each id is deleted with its own call, so a failure part way leaves earlier
				// deletions in place; a non-numeric id makes Integer.valueOf throw
				// NumberFormatException, which is not caught here but still runs the finally that
				// closes the helper.
				for (String sFileId : fileId) {
					vdiskInfoHelper.delete(Integer.valueOf(sFileId));
				}
			} finally {
				vdiskInfoHelper.close();
			}
		} catch (SQLiteException ex) {
		}
	}

	/*
	 * 更新文件信息
	 */
	public static void updateFileInfo(Context mContext, FileInfo fileinfo) {
		// Like addFileInfo, failures are swallowed and the caller cannot tell whether the update
		// happened.
		try {
			VdiskInfoHelper vdiskInfoHelper = new VdiskInfoHelper(mContext);
			vdiskInfoHelper.open();
			try {
				vdiskInfoHelper.update(fileinfo);
			} finally {
				vdiskInfoHelper.close();
			}
		} catch (SQLiteException ex) {
		}
	}

	/*
	 * 通过父结点ID读取文件列表（子结点）
	 */
	public static ArrayList<FileInfo> getFileListInfo(Context mContext, int parentID) {
		ArrayList<FileInfo> fileInfoArray = null;
		try {
			VdiskInfoHelper vdiskInfoHelper = new VdiskInfoHelper(mContext);
			vdiskInfoHelper.open();
			// Declared outside the inner try so the result can be checked after the helper is
			// closed.
			ArrayList<FileInfo> fileInfos = null;
			try {
				fileInfos = vdiskInfoHelper.getFileListInfo(parentID);
			} finally {
				vdiskInfoHelper.close();
			}
			// An empty list is reported as null, the same as a failure, so callers only need one
			// null test.
			if (fileInfos != null && fileInfos.size() != 0) {
				fileInfoArray = fileInfos;
			}
		} catch (SQLiteException ex) {
		}
		return fileInfoArray;
	}
	
	/*
	 *读取表中所有文件列表
	 */
	public static ArrayList<FileInfo> getAllFileInfo(Context mContext) {
		ArrayList<FileInfo> fileInfoArray = null;
		try {
			VdiskInfoHelper vdiskInfoHelper = new VdiskInfoHelper(mContext);
			vdiskInfoHelper.open();
			ArrayList<FileInfo> fileInfos = null;
			try {
				// Reads the whole table, unlike getFileListInfo, which filters by parent id.
				fileInfos = vdiskInfoHelper.getAllFileInfo();
			} finally {
				vdiskInfoHelper.close();
			}
			if (fileInfos != null && fileInfos.size() != 0) {
				fileInfoArray = fileInfos;
			}
		} catch (SQLiteException ex) {
		}
		return fileInfoArray;
	}
	
	/*
	 * 通过父结点ID读取目录列表（子结点）
	 */
	public static ArrayList<FileInfo> getFolderListInfo(Context mContext, int parentID) {
		ArrayList<FileInfo> fileInfoArray = null;
		try {
			VdiskInfoHelper vdiskInfoHelper = new VdiskInfoHelper(mContext);
			vdiskInfoHelper.open();
			ArrayList<FileInfo> fileInfos = null;
			try {
				// Calls the helper's folder query, as opposed to getFileListInfo in the same
				// helper, with the same null-for-empty rule applied after close.
				fileInfos = vdiskInfoHelper.getFolderListInfo(parentID);
			} finally {
				vdiskInfoHelper.close();
			}
			if (fileInfos != null && fileInfos.size() != 0) {
				fileInfoArray = fileInfos;
			}
		} catch (SQLiteException ex) {
		}
		return fileInfoArray;
	}

	/*
	 * 存储所有文件信息
	 */
	public static boolean saveAllFileInfo(Context mContext, ArrayList<FileInfo> fileInfoArray) {
		boolean isSaved = false;
		try {
			// A null or empty list skips the database entirely and returns false, so false means
			// either nothing to save or a failure.
			if (fileInfoArray!=null && fileInfoArray.size() > 0) {
				VdiskInfoHelper vdiskInfoHelper = new VdiskInfoHelper(mContext);
				vdiskInfoHelper.open();
				try {
					 // The boolean comes straight from the helper's saveAllFileInfo; it is true
					 // only if that call completes and reports success.
					 isSaved = vdiskInfoHelper.saveAllFileInfo(fileInfoArray);
				} finally {
					vdiskInfoHelper.close();
				}
				
			}
		} catch (SQLiteException ex) {
		}
		return isSaved;
	}
	
	
	/*
	 * 
	 * 
	 * 根据类型查询所有日记
	 */
	public static ArrayList<NotepadInfo> getTypeNotepadlistInfo(Context mContext, String typeName) {
		ArrayList<NotepadInfo> notepadListInfo = null;
		try {
			NotepadInfoHelper notepadInfoHelper = new NotepadInfoHelper(mContext);
			notepadInfoHelper.open();
			ArrayList<NotepadInfo> notepadList = null;
			try {
				// Passes the type name straight to the helper; a type with no entries yields null.
				notepadList = notepadInfoHelper.getTypeNotepadInfo(typeName);
			} finally {
				notepadInfoHelper.close();
			}
			if (notepadList != null && notepadList.size() != 0) {
				notepadListInfo = notepadList;
			}
		} catch (SQLiteException ex) {
		}
		return notepadListInfo;
	}

	/*
	 * 查询所有日记
	 */
	public static ArrayList<NotepadInfo> getNotepadlistInfo(Context mContext) {
		ArrayList<NotepadInfo> notepadListInfo = null;
		try {
			NotepadInfoHelper notepadInfoHelper = new NotepadInfoHelper(mContext);
			notepadInfoHelper.open();
			ArrayList<NotepadInfo> notepadList = null;
			try {
				// Returns every notepad entry, or null when there are none or the query fails.
				notepadList = notepadInfoHelper.getAllNotepadInfo();
			} finally {
				notepadInfoHelper.close();
			}
			if (notepadList != null && notepadList.size() != 0) {
				notepadListInfo = notepadList;
			}
		} catch (SQLiteException ex) {
		}
		return notepadListInfo;
	}
	
	
	/*
	 * 清空记事本表
	 */
	
	public static boolean clearNotepadInfo(Context mContext) {
		boolean isClear = false;
		try {
			NotepadInfoHelper notepadInfoHelper = new NotepadInfoHelper(mContext);
			notepadInfoHelper.open();
			try {
				// truncate's result is passed back; it stays false if opening or truncating throws
				// SQLiteException.
				isClear = notepadInfoHelper.truncate();
			} finally {
				notepadInfoHelper.close();
			}
		} catch (SQLiteException ex) {
		}
		return isClear;
	}
	
	
	/*
	 * 存储所有日记
	 */
	
	public static boolean saveAllNotepadInfo(Context mContext, ArrayList<NotepadInfo> newsArray) {
		boolean isSaved = false;
		try {
			// As with the file table, an empty or null list returns false without opening the
			// database.
			if (newsArray != null && newsArray.size() >0) {
				NotepadInfoHelper notepadInfoHelper = new NotepadInfoHelper(mContext);
				notepadInfoHelper.open();
				try {
					isSaved = notepadInfoHelper.saveAllNotepadInfo(newsArray);
				} finally {
					notepadInfoHelper.close();
				}
			}
		} catch (SQLiteException ex) {
		}
		return isSaved;
	}
	
	/*
	 * 添加一篇日记
	 */
	
	public static void addNotepadInfo(Context mContext, NotepadInfo notepadInfo) {
		try {
			NotepadInfoHelper notepadInfoHelper = new NotepadInfoHelper(mContext);
			notepadInfoHelper.open();
			try {
				// Errors are swallowed, so a caller that needs confirmation must read the entry
				// back with getNotepadInfo.
				notepadInfoHelper.insert(notepadInfo);
			} finally {
				notepadInfoHelper.close();
			}
		} catch (SQLiteException ex) {
		}
	}

	
	/*
	 * 删除日记
	 */
	
	public static void deleteNotepadInfo(Context mContext, String notepadId) {
		try {
			NotepadInfoHelper notepadInfoHelper = new NotepadInfoHelper(mContext);
			notepadInfoHelper.open();
			try {
				// Notepad ids are passed as strings straight to the helper, without the integer
				// conversion used for disk file ids.
				notepadInfoHelper.delete(notepadId);
			} finally {
				notepadInfoHelper.close();
			}
		} catch (SQLiteException ex) {
		}
	}

	/*
	 * 更新日记
	 */
	
	public static void updateNotepadInfo(Context mContext, NotepadInfo notepadInfo) {
		try {
			NotepadInfoHelper notepadInfoHelper = new NotepadInfoHelper(mContext);
			notepadInfoHelper.open();
			try {
				notepadInfoHelper.update(notepadInfo);
			} finally {
				notepadInfoHelper.close();
			}
		} catch (SQLiteException ex) {
		}
	}

	
	/*
	 * 
	 * 
	 * 存储所有日记类型信息
	 */
    public static boolean saveAllNotepadTypeInfo(Context mContext, ArrayList<NotepadType> notepadTypeArray){
    	boolean isSaved=false;
    	try {
			// Skips the database for a null or empty list and returns false.
			if (notepadTypeArray !=null && notepadTypeArray.size() > 0) {
				NotepadTypeInfoHelper notepadTypeHelper = new NotepadTypeInfoHelper(mContext);
				notepadTypeHelper.open();
				try {
					isSaved= notepadTypeHelper.saveAllNotepadType(notepadTypeArray);
				} finally {
					notepadTypeHelper.close();
				}
			}
		} catch (SQLiteException ex) {
		}
    	return isSaved;
    }
    
    /*
     * 查询所有日记类型信息
     */
    public static ArrayList<NotepadType> getAllNotepadTypeInfo(Context mContext){
    	ArrayList<NotepadType> notepadTypeListInfo=null;
    	try{
    		NotepadTypeInfoHelper notepadTypeHelper=new NotepadTypeInfoHelper(mContext);
    		notepadTypeHelper.open();
    		ArrayList<NotepadType> notepadTypeList=null;
    		try{
    			// Returns the helper's full type rows; getAllNotepadTypeName below calls a
    			// separate helper query with the same null-for-empty rule.
    			notepadTypeList= notepadTypeHelper.getAllNotepadType();
    		}finally{
    			notepadTypeHelper.close();
    		}
    		if (notepadTypeList != null && notepadTypeList.size() !=0 ) {
    			notepadTypeListInfo=notepadTypeList;
			}
    	}catch (SQLiteException ex) {
		}
    	return notepadTypeListInfo;
    }
    
    
    /**
     * 清空日记类型表
     */
        public static boolean clearNotepadTypeInfo(Context mContext) {
			boolean isClear = false;
			try {
				NotepadTypeInfoHelper notepadTypeHelper=new NotepadTypeInfoHelper(mContext);
				notepadTypeHelper.open();
				try {
					// The table is emptied through the helper's truncate; its result is returned
					// as the clear flag.
					isClear = notepadTypeHelper.truncate();
				}finally{
					notepadTypeHelper.close();
				}
			} catch (SQLiteException e) {
				}
			return isClear;
		}
    
    /*
     * 查询所有日记类型列表
     */
        public static ArrayList<NotepadType> getAllNotepadTypeName(Context mContext){
        	ArrayList<NotepadType> typenameListInfo=null;
        	try {
				NotepadTypeInfoHelper notepadTypeHelper=new NotepadTypeInfoHelper(mContext);
				notepadTypeHelper.open();
				ArrayList<NotepadType> typenameList=null;
				try{
					// Result type is still NotepadType, so callers read the name field from each
					// element.
					typenameList = notepadTypeHelper.getAllNotepadTypeName();
				}finally{
					notepadTypeHelper.close();
				}
				if (typenameList != null && typenameList.size() != 0) {
					typenameListInfo = typenameList;
				}
			} catch (SQLiteException ex) {
			}	
        	return typenameListInfo;
        }
        
        
        /*
         * 更新日记类型
         */
        public static void updateNotepadTypeInfo(Context mContext, NotepadType notepadTypeInfo) {
    		try {
    			NotepadTypeInfoHelper notepadTypeHelper=new NotepadTypeInfoHelper(mContext);
    			notepadTypeHelper.open();
    			try {
    				// Update failures are swallowed; the caller is not told.
    				notepadTypeHelper.update(notepadTypeInfo);
    			} finally {
    				notepadTypeHelper.close();
    			}
    		} catch (SQLiteException ex) {
    		}
    	}
        
        
        /*
		 * 添加一个日记类型
		 */
		
		public static void addNotepadTypeInfo(Context mContext, NotepadType notepadTypeInfo) {
			try {
				NotepadTypeInfoHelper notepadTypeHelper=new NotepadTypeInfoHelper(mContext);
				notepadTypeHelper.open();
				try {
					// Inserted through the type helper; no id or status is returned.
					notepadTypeHelper.insert(notepadTypeInfo);
				} finally {
					notepadTypeHelper.close();
				}
			} catch (SQLiteException ex) {
			}
		}
    
		
		
		/*
		 * 
		 * 查询所有同步用户信息
		 */
		public static ArrayList<UserInfo> getUserListInfo(Context mContext) {
			ArrayList<UserInfo> userListInfo = null;
			try {
				UserInfoHelper userInfoHelper = new UserInfoHelper(mContext);
				userInfoHelper.open();
				ArrayList<UserInfo> users = null;
				try {
					// All stored sync users are returned, or null when there are none or the query
					// fails.
					users = userInfoHelper.getAllUserInfo();
				} finally {
					userInfoHelper.close();
				}
				if (users != null && users.size() != 0) {
					userListInfo = users;
				}
			} catch (SQLiteException ex) {
			}
			return userListInfo;
		}
		
		/*
		 * 添加用户信息
		 */
		public static void addUserInfo(Context mContext, UserInfo userInfo) {
			try {
				UserInfoHelper userInfoHelper = new UserInfoHelper(mContext);
				userInfoHelper.open();
				try {
					// Insert failures are swallowed, so a duplicate or rejected user leaves no
					// trace for the caller.
					userInfoHelper.insert(userInfo);
				} finally {
					userInfoHelper.close();
				}
			} catch (SQLiteException ex) {
			}
		}
		
		/*
		 * 删除用户信息
		 */
		public static void deleteUserInfo(Context mContext, String email) {
			try {
				UserInfoHelper userInfoHelper = new UserInfoHelper(mContext);
				userInfoHelper.open();
				try {
					// Users are deleted by their email string as given.
					userInfoHelper.delete(email);
				} finally {
					userInfoHelper.close();
				}
			} catch (SQLiteException ex) {
				
			}
		}
		
		/*
		 * 更新用户信息
		 */
		public static void updateUserInfo(Context mContext, UserInfo userInfo) {
			try {
				UserInfoHelper userInfoHelper = new UserInfoHelper(mContext);
				userInfoHelper.open();
				try {
					// The inner catch of Exception swallows any failure from update, not just
					// SQLiteException, unlike the other writers here; the finally still closes the
					// helper.
					userInfoHelper.update(userInfo);
				} catch (Exception ex) {
					
				} finally {
					userInfoHelper.close();
				}
			} catch (SQLiteException ex) {
			}
		}
		
		/*
		 * 通过日记id查询一篇日记
		 */
		public static NotepadInfo getNotepadInfo(Context mContext, String _id) {
			NotepadInfo notepadInfo = null;
			try {
				NotepadInfoHelper notepadInfoHelper = new NotepadInfoHelper(mContext);
				notepadInfoHelper.open();
				try {
					// The id is passed as a string to the helper; null comes back on failure.
					notepadInfo = notepadInfoHelper.getNotepadInfo(_id);
				} finally {
					notepadInfoHelper.close();
				}
			} catch (SQLiteException ex) {
			}
			return notepadInfo;
		}
		
		
		//个人磁盘存储信息
		/**
		 * @param diskArray 个人磁盘文件列表，存储在数据库表中
		 * @return boolean 是否存储成功
		 */
		public  static boolean saveAllMyDiskInfo(Context mContext,ArrayList<DiskMessage> diskArray){
			boolean isSaved = false;
			try {
				// Both a null and an empty list return false without touching the database.
				if (diskArray != null && diskArray.size() > 0){
					MyDiskInfoHelper diskInfoHelper = new MyDiskInfoHelper(mContext);
					diskInfoHelper.open();
					try {
						isSaved = diskInfoHelper.saveAllFileInfo(diskArray);
					} finally {
						diskInfoHelper.close();
					}
				}
			} catch (SQLiteException ex) {
			}
			return isSaved;
		}
		
		/**
		 * 查询所有个人磁盘信息
		 */
		public static ArrayList<DiskMessage> getAllMyDiskFileInfo(Context mContext){
			ArrayList<DiskMessage>  diskArray = null;
			try {
				MyDiskInfoHelper diskInfoHelper = new MyDiskInfoHelper(mContext);
				diskInfoHelper.open();
				ArrayList<DiskMessage> diskList = null;
				try {
					// Reads every personal disk row, or null when the table is empty or
					// unreadable.
					diskList = diskInfoHelper.getAllFileInfo();
				} finally {
					diskInfoHelper.close();
				}
				if (diskList != null && diskList.size() != 0) {
					diskArray = diskList;
				}
			} catch (SQLiteException e) {
			}
			return diskArray;
		}
		
		/*
		 * 通过父结点ID读取某个目录列表信息（子结点）
		 */
		public static ArrayList<DiskMessage> getMyDiskListInfo(Context mContext, int parentID) {
			ArrayList<DiskMessage> diskListInfo = null;
			try {
				MyDiskInfoHelper diskInfoHelper= new MyDiskInfoHelper(mContext);
				diskInfoHelper.open();
				ArrayList<DiskMessage> disk = null;
				try {
					   // Filters the personal disk table by parent id; a folder with no children
					   // yields null.
					   disk = diskInfoHelper.getFileListInfo(parentID);
				} finally {
					diskInfoHelper.close();
				}
				if (disk != null && disk.size() != 0) {
					diskListInfo = disk;
				}
			} catch (SQLiteException ex) {
			}
			return diskListInfo;
		}
		
		/*
		 * 获取虚拟磁盘最后一次更新时间（获取最大文件id）
		 */
		public static int getMyDiskTopFileId(Context mContext) {
			// Defaults to 0 when the personal disk table cannot be read, mirroring getTopFileId
			// for the virtual disk table.
			int i = 0;
			try {
				MyDiskInfoHelper diskInfoHelper = new MyDiskInfoHelper(mContext);
				diskInfoHelper.open();
				try {
					i = diskInfoHelper.getTopFileId();
				} finally {
					diskInfoHelper.close();
				}
			} catch (SQLiteException ex) {
			}
			return i;
		}
		
		/*
		 * 通过id获取文件对象信息，表示读取文件
		 */
		public static DiskMessage getMyDiskFileInfo(Context mContext, int fileID) {
			DiskMessage fileInfo = null;
			try {
				MyDiskInfoHelper diskInfoHelper = new MyDiskInfoHelper(mContext);
				diskInfoHelper.open();
				try {
					// Returns the row for this id from the personal disk table, or null on
					// failure.
					fileInfo =  diskInfoHelper.getfileInfo(fileID);
				} finally {
					diskInfoHelper.close();
				}
			} catch (SQLiteException ex) {
			}
			return fileInfo;
		}
		
		/*
		 * 添加磁盘文件信息
		 */
		public static void addDiskInfo(Context mContext, DiskMessage fileInfo) {
			try {
				MyDiskInfoHelper diskInfoHelper = new MyDiskInfoHelper(mContext);
				diskInfoHelper.open();
				try {
					// Insert errors are swallowed as in addFileInfo.
					diskInfoHelper.insert(fileInfo);
				} finally {
					diskInfoHelper.close();
				}
			} catch (SQLiteException ex) {
			}
		}
		
		/*
		 * 删除磁盘文件信息
		 */
		public static void deleteDiskInfo(Context mContext, String... fileId) {
			try {
				MyDiskInfoHelper diskInfoHelper = new MyDiskInfoHelper(mContext);
				diskInfoHelper.open();
				try {
					for (String sFileId : fileId) {
						// Same per-id deletion as deleteFileInfo: a non-numeric id throws
						// NumberFormatException out of this method after the helper is closed, and
						// earlier ids stay deleted.
						diskInfoHelper.delete(Integer.valueOf(sFileId));
					}
				} finally {
					  diskInfoHelper.close();
				}
			} catch (SQLiteException ex) {
			}
		}
		
		/*
		 * 更新磁盘文件信息
		 */
		public static void updateDiskAndFileInfo(Context mContext, DiskMessage diskInfo ) {
			try {
				MyDiskInfoHelper diskInfoHelper = new MyDiskInfoHelper(mContext);
				diskInfoHelper.open();
				try {
					// Updates through the personal disk helper; failures are silent.
					diskInfoHelper.update(diskInfo);
				} finally {
					diskInfoHelper.close();
				}
			} catch (SQLiteException ex) {
			}
		}
		
		
		/**
		 * 清空磁盘数据库文件列表
		 */
			public static boolean clearDiskAndFileInfo(Context mContext) {
				boolean isClear = false;
				try {
					MyDiskInfoHelper diskInfoHelper = new MyDiskInfoHelper(mContext);
					diskInfoHelper.open();
					try {
						// Clears the personal disk table; false means either truncate reported
						// false or the database threw.
						isClear = diskInfoHelper.truncate();
					}finally{
						diskInfoHelper.close();
					}
				} catch (SQLiteException e) {
					}
				return isClear;
			}
	
		//好友磁盘信息
			/**
			 * 查询所有要同步好友的目录列表信息
			 */
			public static ArrayList<DiskMessage>  getFriendsFolderListInfo(Context mContext) {
				ArrayList<DiskMessage> friendInfo = null;
				try {
					FriendsDiskInfoHelper friendsInfoHelper = new FriendsDiskInfoHelper(mContext);
					friendsInfoHelper.open();
					ArrayList<DiskMessage> filInfo = null;
					try {
						// This folder query takes no parent id, unlike getFolderListInfo, and so
						// returns the helper's whole folder selection.
						filInfo = friendsInfoHelper.getFolderListInfo();
					} finally {
						friendsInfoHelper.close();
					}
					if (filInfo != null && filInfo.size() != 0) {
						friendInfo = filInfo;
					}
				} catch (SQLiteException ex) {
				}
				return friendInfo;
			}
			
			/**
			 * 通过文件id获取文件信息
			 */
			public static DiskMessage getFriendsDiskFileInfo(Context mContext, int fileID) {
				DiskMessage fileInfo= null;
				try {
					FriendsDiskInfoHelper friendsInfoHelper = new FriendsDiskInfoHelper(mContext);
					friendsInfoHelper.open();
					try {
						// Looks the id up in the friends' disk table only, not in the personal or
						// virtual disk tables.
						fileInfo =  friendsInfoHelper.getfileInfo(fileID);
					} finally {
						friendsInfoHelper.close();
					}
				} catch (SQLiteException ex) {
				}
				return fileInfo;
			}
			
			
			/**
			 * 通过父结点ID读取文件列表全部列表信息（子结点）
			 */
			public static ArrayList<DiskMessage> getFriendsListInfo(Context mContext, int parentID) {
				ArrayList<DiskMessage> friendsInfo = null;
				try {
					FriendsDiskInfoHelper friendsInfoHelper = new FriendsDiskInfoHelper(mContext);
					friendsInfoHelper.open();
					ArrayList<DiskMessage> friendsInfoList = null;
					try {
						 // Filters the friends' disk table by parent id, with an empty result
						 // returned as null.
						 friendsInfoList = friendsInfoHelper.getFileListInfo(parentID);
					} finally {
						friendsInfoHelper.close();
					}
					if (friendsInfoList != null && friendsInfoList.size() != 0) {
						friendsInfo =friendsInfoList;
					}
				} catch (SQLiteException ex) {
				}
				return friendsInfo;
			}
			
			/*
			 * 存储所有好友磁盘信息
			 */
			public static boolean saveAllFriendsDiskInfo(Context mContext, ArrayList<DiskMessage> fileInfoArray) {
				boolean isSaved = false;
				try {
					// Returns false without opening the database when the list is null or empty.
					if (fileInfoArray!=null && fileInfoArray.size() > 0) {
						FriendsDiskInfoHelper friendsInfoHelper = new FriendsDiskInfoHelper(mContext);
						friendsInfoHelper.open();
						try {
							 isSaved = friendsInfoHelper.saveAllFileInfo(fileInfoArray);
						} finally {
							friendsInfoHelper.close();
						}
						
					}
				} catch (SQLiteException ex) {
				}
				return isSaved;
			}
			
			
			/**
			 * 清空数据库表
			 */
				public static boolean clearFriendsDiskInfo(Context mContext) {
					boolean isClear = false;
					try {
						FriendsDiskInfoHelper friendInfoHelper = new FriendsDiskInfoHelper(mContext);
						friendInfoHelper.open();
						try {
							// Empties the friends' disk table; as with the other clear methods,
							// false also covers a SQLiteException.
							isClear = friendInfoHelper.truncate();
						}finally{
							friendInfoHelper.close();
						}
					} catch (SQLiteException e) {
					}
					return isClear;
				}
			
}
