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
	private long size;
	private Bitmap b;
	
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setSinger(String singer) {
		this.singer = singer;
	}
	public String getSinger() {
		return singer;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public void setAlbum_url(String album_url) {
		this.album_url = album_url;
	}
	public String getAlbum_url() {
		return album_url;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public long getSize() {
		return size;
	}
	public void setB(Bitmap b) {
		this.b = b;
	}
	public Bitmap getB() {
		return b;
	}
	
}
