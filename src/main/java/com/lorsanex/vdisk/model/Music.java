/*
 * Plain holder for a media item, with setters only. It is neither BaseType nor Serializable, so it
 * can't be returned by a parser and lives only in memory.
 */
package com.lorsanex.vdisk.model;

import android.graphics.Bitmap;

/**
 * A local audio or video item read from the media store: name, singer, type (the extension for
 * audio, the MIME type for video), path, album art path, size in bytes and video thumbnail.
 */
public class Music {

	private String name;
	private String singer;
	private String mimeType;
	private String url;
	private String album_url;
	/**
	 * Stored as a long, so sizes above 2 GB fit.
	 */
	private long size;
	private Bitmap thumbnail;
	
	public void setName(String name) {
		this.name = name;
	}
	public void setSinger(String singer) {
		this.singer = singer;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setAlbum_url(String album_url) {
		this.album_url = album_url;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
	
}
