/*
 * Static helpers for local files; the only shared state is the constant type tables. The type
 * checks and openFile both go through extension(), which lowercases the text after the last dot,
 * so they accept a bare extension or a whole file name. The folder walkers recurse through
 * listFiles and treat a folder that cannot be listed as empty. Transfer state comes from
 * ITransferService via the App object. get_charset and moveFile stream whole files through byte
 * buffers.
 */
package com.lorsanex.vdisk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.lorsanex.vdisk.exception.NoSdException;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.service.Queue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Local file helpers: the SD card root, file type checks, opening a file in another app, folder
 * listing, counting and deleting, moving files, charset detection of text files, and the gzip
 * stream of a download.
 */
public final class FileUtil {

	/**
	 * Entries are lowercase because extension() always returns lowercase text.
	 */
	private static final String[] IMAGE_TYPES = { "jpg", "jpeg", "png", "bmp", "gif" };

	private static final String[] TEXT_TYPES = { "txt" };

	/** MIME type by lowercase extension for opening a file; other extensions open as any type. */
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("log", "text/plain");
		MIME_TYPES.put("jpg", "image/*");
		MIME_TYPES.put("jpeg", "image/*");
		MIME_TYPES.put("png", "image/*");
		MIME_TYPES.put("bmp", "image/*");
		MIME_TYPES.put("gif", "image/*");
		MIME_TYPES.put("tif", "image/*");
		MIME_TYPES.put("mp3", "audio/*");
		MIME_TYPES.put("wav", "audio/*");
		MIME_TYPES.put("wma", "audio/*");
		MIME_TYPES.put("amr", "audio/*");
		MIME_TYPES.put("ogg", "audio/*");
		MIME_TYPES.put("m4a", "audio/*");
		MIME_TYPES.put("mid", "audio/*");
		MIME_TYPES.put("mp4", "video/*");
		MIME_TYPES.put("3gp", "video/*");
		MIME_TYPES.put("avi", "video/*");
		MIME_TYPES.put("wmv", "video/*");
		MIME_TYPES.put("mov", "video/*");
		MIME_TYPES.put("mpg", "video/*");
		MIME_TYPES.put("flv", "video/*");
		MIME_TYPES.put("rm", "video/*");
		MIME_TYPES.put("rmvb", "video/*");
		MIME_TYPES.put("mkv", "video/*");
		MIME_TYPES.put("apk", "application/vnd.android.package-archive");
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/msword");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.ms-excel");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pptx", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pps", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("html", "text/html");
	}

	private FileUtil() {
	}

	/**
	 * The external storage path, without a trailing "/".
	 * 
	 * @throws NoSdException
	 *             when no SD card is mounted
	 */
	public static String getSdCardPath() throws NoSdException {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		throw new NoSdException("SD卡不存在或已拔出,");
	}

	public static boolean checkIsExist(String path) {
		// A null path counts as missing instead of being passed to File.
		return path != null && new File(path).exists();
	}

	public static boolean checkIsImageFile(String type) {
		return isType(type, IMAGE_TYPES);
	}

	public static boolean checkIsTextFile(String type) {
		return isType(type, TEXT_TYPES);
	}

	/**
	 * Opens the file at path in another app, choosing the MIME type from its extension. A
	 * directory is left alone and gives true; a missing file gives false.
	 */
	public static boolean openFile(Context c, String path) {
		// The file's own name is passed as type, so extension() takes the part after its last dot.
		return openFile(c, path, new File(path).getName());
	}

	/**
	 * As {@link #openFile(Context, String)}, with the extension (or a name ending in it) given.
	 */
	public static boolean openFile(Context c, String path, String type) {
		File file = new File(path);
		if (file.isDirectory()) {
			// This is checked before existence, since a directory also exists; nothing is launched
			// for it.
			return true;
		}
		if (!file.exists()) {
			return false;
		}
		String mimeType = type == null ? null : MIME_TYPES.get(extension(type));
		if (mimeType == null) {
			mimeType = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(c instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		c.startActivity(intent);
		return true;
	}

	/**
	 * file:// URIs for the image pager: the image at path first, then the other images of its
	 * folder in folder order.
	 */
	public static String[] getLocalPath(String path, Context c) {
		File file = new File(path);
		List<String> uris = new ArrayList<String>();
		// The chosen file goes first without an image check, and the loop below skips it by
		// comparing paths.
		uris.add("file://" + file.getAbsolutePath());
		// getAbsoluteFile lets a relative path still reach its parent. A parent that cannot be
		// listed leaves only the one URI.
		File[] files = typeOrder(file.getAbsoluteFile().getParentFile());
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && !f.getAbsolutePath().equals(file.getAbsolutePath())
						&& checkIsImageFile(f.getName())) {
					uris.add("file://" + f.getAbsolutePath());
				}
			}
		}
		return uris.toArray(new String[uris.size()]);
	}

	/**
	 * The children of dir, folders first, then files, each sorted by name; null when dir is not
	 * a directory or cannot be listed.
	 */
	public static File[] typeOrder(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return null;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		// Example: [b.txt, Music, a.jpg, docs] sorts to [docs, Music, a.jpg, b.txt]: folders
		// first, names compared without case.
		Arrays.sort(files, new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
				boolean lhsDir = lhs.isDirectory();
				if (lhsDir != rhs.isDirectory()) {
					return lhsDir ? -1 : 1;
				}
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		return files;
	}

	/**
	 * A filter that accepts directories only (getDirJson lists the folder tree with it).
	 */
	public static FileFilter getNotDirFileFilter() {
		return new FileFilter() {

			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};
	}

	/**
	 * The existing child of parent called name, or null.
	 */
	public static File getChildFile(File parent, String name) {
		if (parent == null) {
			return null;
		}
		File child = new File(parent, name);
		return child.exists() ? child : null;
	}

	/**
	 * The depth of the folder tree at folderPath, the folder itself counting as level.
	 */
	public static int checkFileLevel(String folderPath, int level) {
		// Example: with level 1 on a folder holding a/b/ and c/, a gives 2, b gives 3 and c gives
		// 2, so the result is 3. A folder with no subfolders returns level unchanged.
		int maxLevel = level;
		File[] children = new File(folderPath).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					maxLevel = Math.max(maxLevel, checkFileLevel(child.getPath(), level + 1));
				}
			}
		}
		return maxLevel;
	}

	/**
	 * The number of files in the folder tree at folderPath.
	 */
	public static int countFile(String folderPath) {
		int count = 0;
		File[] children = new File(folderPath).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					// Folders add their contents but are not counted themselves: a folder holding
					// two files and an empty folder gives 2.
					count += countFile(child.getPath());
				} else if (child.isFile()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Deletes the folder at path with everything in it.
	 */
	public static void delFolder(String path) {
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		// Children go first because File.delete fails on a folder that still has entries. For a
		// plain file listFiles is null, so it is deleted directly. Failures are not reported.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * True when the transfer queue has an entry waiting or running.
	 */
	public static boolean checkIsRunning(Context c) {
		ITransferService service = ((App) c.getApplicationContext()).getTransferService();
		if (service == null) {
			return false;
		}
		List<Queue> queueList;
		try {
			queueList = service.getQueueList();
		} catch (RemoteException e) {
			return false;
		}
		if (queueList != null) {
			for (Queue queue : queueList) {
				// The first matching entry ends the scan; an unbound service or a failed remote
				// call counts as not running.
				if (queue.getStatus() == 0 || queue.getStatus() == 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The content of entity, un-gzipped when its Content-Encoding says gzip.
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream responseStream = entity.getContent();
		if (responseStream == null) {
			return responseStream;
		}
		Header header = entity.getContentEncoding();
		// This is a substring test, so a value such as 'x-gzip' also gets GZIPInputStream; with no
		// Content-Encoding header the raw stream is returned.
		if (header != null && header.getValue() != null && header.getValue().contains("gzip")) {
			responseStream = new GZIPInputStream(responseStream);
		}
		return responseStream;
	}

	/**
	 * The file path of a file: or content: URI (through MediaStore's DATA column); "" when none
	 * is found.
	 */
	public static String getUriFilePath(Uri uri, Activity a) {
		String scheme = uri.getScheme();
		// A missing scheme is taken as a bare path, so a plain path parsed into a Uri still works.
		if (scheme == null || scheme.equals("file")) {
			return uri.getPath();
		}
		if (scheme.equals("content")) {
			String[] projection = { MediaStore.MediaColumns.DATA };
			// The cursor comes from managedQuery, so the activity manages it and it is not closed
			// here.
			Cursor cursor = a.managedQuery(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				if (path != null) {
					return path;
				}
			}
		}
		return "";
	}

	/**
	 * Moves the file at srcPath into the folder destDir, renaming or else copying and deleting.
	 * 
	 * @return the new absolute path, where no file stands when the move failed; "" without a path
	 */
	public static String moveFile(String srcPath, String destDir) {
		if (srcPath == null) {
			return "";
		}
		File src = new File(srcPath);
		File dir = new File(destDir);
		// mkdirs creates any missing parents; its result is not checked, and an existing folder is
		// fine.
		dir.mkdirs();
		File dest = new File(dir, src.getName());
		if (src.renameTo(dest)) {
			return dest.getAbsolutePath();
		}
		// renameTo fails across mount points, so the file is copied instead.
		try {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dest);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// The half-written copy is removed while the source stays where it was.
			dest.delete();
			return dest.getAbsolutePath();
		}
		// The source is deleted only after the copy has closed without error.
		src.delete();
		return dest.getAbsolutePath();
	}

	/**
	 * The charset to read a text file with: from its byte order mark, else "UTF-8" when its bytes
	 * are valid UTF-8, else "GBK".
	 */
	public static String get_charset(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			// read returns -1 past the end, so a file under two bytes never matches a byte order
			// mark.
			int b0 = in.read();
			int b1 = in.read();
			if (b0 == 0xFF && b1 == 0xFE) {
				return "UTF-16LE";
			}
			if (b0 == 0xFE && b1 == 0xFF) {
				return "UTF-16BE";
			}
			int b2 = in.read();
			if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
				return "UTF-8";
			}
			// Checks the whole file as UTF-8, starting with the three bytes already read.
			int pending = 0;
			// In a file shorter than three bytes, the -1 in head stops the loop early, so an empty
			// file gives UTF-8.
			int[] head = { b0, b1, b2 };
			int i = 0;
			int b;
			// Only an invalid byte returns early; otherwise every byte of the file is read.
			while ((b = i < head.length ? head[i++] : in.read()) != -1) {
				if (pending > 0) {
					if ((b & 0xC0) != 0x80) {
						return "GBK";
					}
					pending--;
				} else if (b >= 0x80) {
					// Lead bytes C2–DF start 2-byte sequences, E0–EF 3-byte and F0–F4 4-byte ones;
					// C0, C1 and F5–FF never start one. Example: E4 B8 AD sets pending to 2, both
					// later bytes match 10xxxxxx, and pending ends at 0.
					if (b >= 0xC2 && b <= 0xDF) {
						pending = 1;
					} else if (b >= 0xE0 && b <= 0xEF) {
						pending = 2;
					} else if (b >= 0xF0 && b <= 0xF4) {
						pending = 3;
					} else {
						return "GBK";
					}
				}
			}
			// A sequence cut off by the end of the file leaves pending above 0 and gives GBK; pure
			// ASCII gives UTF-8.
			return pending == 0 ? "UTF-8" : "GBK";
		} finally {
			in.close();
		}
	}

	/**
	 * True when type (an extension, or a name ending in one) is one of types, ignoring case.
	 */
	private static boolean isType(String type, String[] types) {
		if (type == null) {
			return false;
		}
		String ext = extension(type);
		for (String t : types) {
			if (t.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The lowercase text after the last "." of name, or all of name when it has no ".".
	 */
	private static String extension(String name) {
		// Examples: 'a.tar.GZ' gives 'gz', and 'jpg' gives 'jpg' because lastIndexOf returns -1
		// and the substring starts at 0.
		return name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US);
	}
}
