/*
 * Reads the device MediaStore and PackageManager to build lists and thumbnails for audio, video,
 * images and installed apps. Music and video rows both become Music objects, while apps become
 * string-keyed maps. getMusicData calls getAlbumArt for every audio row, and each of those calls
 * runs two more resolver queries. The methods that cast the Context to Activity use managedQuery
 * and need an Activity; the others accept any Context.
 */
package com.lorsanex.vdisk.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Thumbnails;

import com.lorsanex.vdisk.model.Music;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AVUtil {

	/**
	 * Scans every external audio row sorted by title key and keeps only files whose display name
	 * ends in the lowercase extension "mp3", so "song.MP3" is dropped. Returns an empty list when
	 * there is no resolver or no rows, but null when the query yields no cursor.
	 */
	public static List<Music> getMusicData(Context context) {
		List<Music> listMusic = new ArrayList<Music>();
		ContentResolver cr = context.getContentResolver();

		if (cr == null) {
			return listMusic;
		}
		Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, null, null, null,
				Media.TITLE_KEY);
		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return listMusic;
		}
		int id;
		String album_url;
		do {
			Music m = new Music();
			id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			// Album art is looked up before the extension check, so non-mp3 rows still cost two
			// extra queries each.
			album_url = getAlbumArt(context, id);
			String singer = cursor.getString(cursor.getColumnIndex(Media.ARTIST));
			// The MediaStore placeholder artist is replaced with the app's own label.
			if ("<unknown>".equals(singer)) {
				singer = "未知";
			}
			long size = cursor.getLong(cursor.getColumnIndex(Media.SIZE));
			String url = cursor.getString(cursor.getColumnIndex(Media.DATA));
			String name = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
			// Takes the text after the last dot; a name with no dot gives lastIndexOf -1, so the
			// whole name becomes the extension.
			String extension = name.substring(name.lastIndexOf(".") + 1, name.length());
			if (extension.equals("mp3")) {
				m.setSinger(singer);
				m.setSize(size);
				m.setMimeType(extension);
				m.setUrl(url);
				m.setName(name);
				m.setAlbum_url(album_url);
				listMusic.add(m);
			}
		} while (cursor.moveToNext());
		cursor.close();

		return listMusic;
	}

	/**
	 * Walks every audio row in order and returns the _ID of the first row whose DATA path equals
	 * filePath exactly. Returns -1 when nothing matches, the table is empty or the query fails.
	 */
	public static int getAlbumIDfromPath(Context mContext, String filePath) {
		int ID = -1;
		Cursor currentCursor = mContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null,
														null,null, Media.TITLE_KEY);

		if (currentCursor != null && currentCursor.moveToFirst()) {
			do {
				String path = currentCursor.getString(currentCursor
						.getColumnIndexOrThrow(Media.DATA));
				if (path.equals(filePath)) {
					ID = currentCursor.getInt(currentCursor
							.getColumnIndexOrThrow(BaseColumns._ID));
					break;
				}
			} while (currentCursor.moveToNext());
		} else if (currentCursor == null)
			return ID;

		// The resolver's cursor is not a managed one, so it is closed on every level.
		if (currentCursor != null)
			currentCursor.close();

		return ID;
	}

	/**
	 * Finds the image row whose DATA equals filePath and asks MediaStore for its micro thumbnail,
	 * returning null when no row matches. The Context must be an Activity because of managedQuery.
	 */
	public static Bitmap getImagethumbnailfromPath(Context mContext,String filePath) {
		Bitmap bitmap = null;

		String[] mediaColumns = { MediaStore.Images.ImageColumns._ID,
									MediaStore.Images.ImageColumns.DATA,
									MediaStore.Images.ImageColumns.TITLE };
		Cursor currentCursor = ((Activity) mContext)
				.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						mediaColumns, null, null, null);

		if (currentCursor != null && currentCursor.moveToFirst()) {
			do {
				String path = currentCursor
						.getString(currentCursor
								.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				if (path.equals(filePath)) {
					int ID = currentCursor
							.getInt(currentCursor
									.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
					// ARGB_8888 without dithering decodes the thumbnail at full colour depth.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(
							mContext.getContentResolver(), ID,
							MediaStore.Images.Thumbnails.MICRO_KIND, options);
					break;
				}
			} while (currentCursor.moveToNext());
		} else if (currentCursor == null)
			return null;

		// The cursor is closed only below Ice Cream Sandwich; on later releases the managed cursor
		// is left to the Activity.
		if (currentCursor != null && Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			currentCursor.close();

		return bitmap;
	}

	/**
	 * Resolves a track to its album in two steps: the track row gives album_id, then the album row
	 * gives album_art. Example: trackId 42 queries with selection "_id = ?" and argument "42".
	 * Returns null for trackId -1 or when the album row has no art.
	 */
	public static String getAlbumArt(Context context, int trackId) {
		String mUriAlbums = "content://media/external/audio/albums";
		String[] projection;
		String album_art = null;

		if (trackId == -1)
			return album_art;
		String mUriTrack = "content://media/external/audio/media/#";

		projection = new String[] { "album_id" };

		String selection = "_id = ?";
		String[] selectionArgs = { Integer.toString(trackId) };
		Cursor cur = context.getContentResolver().query(
				Uri.parse(mUriTrack), projection, selection, selectionArgs, null);

		// Stays 0 when the track query returns no row, so the album query then asks for album 0.
		int album_id = 0;
		if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
			// moveToNext from the initial position lands on the first row, which is the only one
			// read.
			cur.moveToNext();
			album_id = cur.getInt(0);
		}
		cur.close();

		if (album_id < 0)
			return album_art;

		projection = new String[] { "album_art" };
		cur = context.getContentResolver().query(
				Uri.parse(mUriAlbums + "/" + Integer.toString(album_id)),
				projection, null, null, null);
		if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
			cur.moveToNext();
			album_art = cur.getString(0);
		}
		cur.close();
		return album_art;
	}

	/**
	 * Builds one Music per external video row, filling url, title as name, MIME type, size and a
	 * micro thumbnail. The Context must be an Activity, and a null cursor gives an empty list.
	 */
	public static List<Music> getAllVideo(Context mContext) {
		Activity activity = (Activity) mContext;
		List<Music> listMusic = new ArrayList<Music>();
		String[] mediaColumns = { MediaStore.Video.VideoColumns.DATA,
				MediaStore.Video.VideoColumns._ID,
				MediaStore.Video.VideoColumns.TITLE,
				MediaStore.Video.VideoColumns.MIME_TYPE,
				MediaStore.Video.VideoColumns.SIZE };

		Cursor myCursor = activity.managedQuery(
				Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, null, null,
				null);
		if (myCursor == null)
			return listMusic;

		while (myCursor.moveToNext()) {
			Music info = new Music();
			info.setUrl(myCursor.getString(myCursor
					.getColumnIndexOrThrow(Video.VideoColumns.DATA)));
			info.setName(myCursor.getString(myCursor
					.getColumnIndexOrThrow(Video.VideoColumns.TITLE)));
			info.setMimeType(myCursor.getString(myCursor
					.getColumnIndexOrThrow(Video.VideoColumns.MIME_TYPE)));
			info.setSize(myCursor.getLong(myCursor
					.getColumnIndexOrThrow(Video.VideoColumns.SIZE)));

			int id = myCursor.getInt(myCursor
					.getColumnIndexOrThrow(Video.VideoColumns._ID));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// A thumbnail is decoded for each row inside the loop, so the cost grows with the
			// number of videos.
			Bitmap bitmap = Thumbnails.getThumbnail(mContext.getContentResolver(),
					id, Images.Thumbnails.MICRO_KIND, options);
			info.setThumbnail(bitmap);
			listMusic.add(info);
		}
		return listMusic;
	}

	/**
	 * Lists installed packages that are neither system apps nor updated system apps, each as a map
	 * with keys "icon", "appName", "appPath" and "appSize". The size is the byte length of the
	 * public APK file, formatted by StringUtil.
	 */
	public static ArrayList<HashMap<String, Object>> getAllApp(Context mContext){
		Activity activity = (Activity) mContext;
		ArrayList<HashMap<String, Object>> appItems = new ArrayList<HashMap<String, Object>>();
		PackageManager pm = activity.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (PackageInfo pi : packs) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Both flags must be clear, so a preinstalled app that received an update carries
			// FLAG_UPDATED_SYSTEM_APP and is skipped too.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0&& (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
				map.put("icon", pi.applicationInfo.loadIcon(pm));
				map.put("appName", pi.applicationInfo.loadLabel(pm));
				String path = pi.applicationInfo.publicSourceDir;
				long size = new File(path).length();
				map.put("appPath", path);
				map.put("appSize", StringUtil.formatSize(size));
				appItems.add(map);
			}
		}
		return appItems;
	}

	/**
	 * Same lookup as the image variant but over the video table: it matches DATA exactly against
	 * filePath and returns null on no match.
	 */
	public static Bitmap getVideothumbnailfromPath(Context mContext,
			String filePath) {
		Bitmap bitmap = null;

		String[] mediaColumns = { MediaStore.Video.VideoColumns._ID,
				MediaStore.Video.VideoColumns.DATA,
				MediaStore.Video.VideoColumns.TITLE,
				MediaStore.Video.VideoColumns.MIME_TYPE,
				MediaStore.Video.VideoColumns.SIZE };
		Cursor currentCursor = ((Activity) mContext)
				.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						mediaColumns, null, null, null);

		if (currentCursor != null && currentCursor.moveToFirst()) {
			do {
				String path = currentCursor
						.getString(currentCursor
								.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
				if (path.equals(filePath)) {
					int ID = currentCursor
							.getInt(currentCursor
									.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(
							mContext.getContentResolver(), ID,
							MediaStore.Images.Thumbnails.MICRO_KIND, options);
					break;
				}
			} while (currentCursor.moveToNext());
		} else if (currentCursor == null)
			return null;

		if (currentCursor != null && Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			currentCursor.close();

		return bitmap;
	}
	
	
	/**
	 * Reads package info from an APK file that need not be installed and returns its icon. Returns
	 * null when the archive cannot be parsed or decoding the icon runs out of memory.
	 */
	public static Drawable getApkIcon(Context context, String apkPath) {
	    PackageManager pm = context.getPackageManager();
	    PackageInfo info = pm.getPackageArchiveInfo(apkPath,
	            PackageManager.GET_ACTIVITIES);
	    if(info != null) {
	        ApplicationInfo appInfo = info.applicationInfo;
	        // Pointing both source paths at the archive lets loadIcon read resources from the APK
	        // file itself.
	        appInfo.sourceDir = apkPath;
	        appInfo.publicSourceDir = apkPath;
	        try {
	            return appInfo.loadIcon(pm);
	        } catch(OutOfMemoryError e) {
	        }
	    }
	    return null;
	}
}
