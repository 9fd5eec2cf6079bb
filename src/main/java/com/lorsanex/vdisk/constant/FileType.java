/*
 * Maps file extensions to the drawable ids of list icons and names two image MIME types. The
 * static block fills the icon map once, when the class is first loaded, and callers then read it
 * by extension. Several extensions share one drawable, so the map cannot be inverted to recover an
 * extension from an icon.
 */
package com.lorsanex.vdisk.constant;

import com.lorsanex.vdisk.R;

import java.util.HashMap;
import java.util.Map;

public class FileType {
	public static final String DATATYPE_JPEG = "image/jpeg";
	public static final String DATATYPE_PNG = "image/png";

	/**
	 * Enum constants named after the formats of the two MIME strings above.
	 */
	public enum DATATYPE {
		jpeg, png
	}

	/**
	 * Keys are lowercase extensions without the dot and match exactly, so "JPG" finds nothing. get
	 * returns null for an absent key, and that null must not be unboxed straight to int.
	 */
	public static final Map<String, Integer> FILETYPEMAP = new HashMap<String, Integer>();
	public static final Map<String, Integer> FILETYPE_BIG = new HashMap<String, Integer>();
	static {
		// The "unknown" key is stored like any other; the map never falls back to it by itself, so
		// a caller has to look it up explicitly.
		FILETYPEMAP.put("unknown", R.drawable.ic_type_unknown);
		FILETYPEMAP.put("flv", R.drawable.ic_type_flv);
		FILETYPEMAP.put("3gp", R.drawable.ic_type_3gp);
		FILETYPEMAP.put("apk", R.drawable.ic_type_apk);
		FILETYPEMAP.put("7z", R.drawable.ic_type_7z);
		FILETYPEMAP.put("asp", R.drawable.ic_type_asp);
		FILETYPEMAP.put("aspx", R.drawable.ic_type_aspx);
		FILETYPEMAP.put("avi", R.drawable.ic_type_avi);
		FILETYPEMAP.put("bat", R.drawable.ic_type_bat);
		// bmp, gif, images, jpeg, jpg, png and tif all share ic_type_img.
		FILETYPEMAP.put("bmp", R.drawable.ic_type_img);
		FILETYPEMAP.put("chm", R.drawable.ic_type_chm);
		FILETYPEMAP.put("css", R.drawable.ic_type_css);
		FILETYPEMAP.put("db", R.drawable.ic_type_db);
		FILETYPEMAP.put("dll", R.drawable.ic_type_dll);
		FILETYPEMAP.put("doc", R.drawable.ic_type_doc);
		FILETYPEMAP.put("docx", R.drawable.ic_type_docx);
		FILETYPEMAP.put("dwf", R.drawable.ic_type_dwf);
		FILETYPEMAP.put("exe", R.drawable.ic_type_exe);
		FILETYPEMAP.put("fla", R.drawable.ic_type_fla);
		FILETYPEMAP.put("gif", R.drawable.ic_type_img);
		// htm and html, like qt and quicktime, are separate keys with separate drawables.
		FILETYPEMAP.put("htm", R.drawable.ic_type_htm);
		FILETYPEMAP.put("html", R.drawable.ic_type_html);
		FILETYPEMAP.put("images", R.drawable.ic_type_img);
		FILETYPEMAP.put("ini", R.drawable.ic_type_ini);
		FILETYPEMAP.put("iso", R.drawable.ic_type_iso);
		FILETYPEMAP.put("java", R.drawable.ic_type_java);
		FILETYPEMAP.put("jpeg", R.drawable.ic_type_img);
		FILETYPEMAP.put("jpg", R.drawable.ic_type_img);
		FILETYPEMAP.put("js", R.drawable.ic_type_js);
		FILETYPEMAP.put("jsp", R.drawable.ic_type_jsp);
		FILETYPEMAP.put("lnk", R.drawable.ic_type_lnk);
		FILETYPEMAP.put("mdb", R.drawable.ic_type_mdb);
		FILETYPEMAP.put("mov", R.drawable.ic_type_mov);
		FILETYPEMAP.put("mp3", R.drawable.ic_type_mp3);
		FILETYPEMAP.put("mp4", R.drawable.ic_type_mp4);
		FILETYPEMAP.put("mpg", R.drawable.ic_type_mpg);
		FILETYPEMAP.put("pdf", R.drawable.ic_type_pdf);
		FILETYPEMAP.put("php", R.drawable.ic_type_php);
		FILETYPEMAP.put("png", R.drawable.ic_type_img);
		FILETYPEMAP.put("ppt", R.drawable.ic_type_ppt);
		FILETYPEMAP.put("pptx", R.drawable.ic_type_pptx);
		FILETYPEMAP.put("pps", R.drawable.ic_type_pps);
		FILETYPEMAP.put("psd", R.drawable.ic_type_psd);
		FILETYPEMAP.put("qt", R.drawable.ic_type_qt);
		FILETYPEMAP.put("quicktime", R.drawable.ic_type_quicktime);
		FILETYPEMAP.put("rar", R.drawable.ic_type_rar);
		FILETYPEMAP.put("reg", R.drawable.ic_type_reg);
		FILETYPEMAP.put("rm", R.drawable.ic_type_rm);
		FILETYPEMAP.put("rmvb", R.drawable.ic_type_rmvb);
		FILETYPEMAP.put("shtml", R.drawable.ic_type_shtml);
		FILETYPEMAP.put("swf", R.drawable.ic_type_swf);
		FILETYPEMAP.put("tb", R.drawable.ic_type_tb);
		FILETYPEMAP.put("tif", R.drawable.ic_type_img);
		FILETYPEMAP.put("torrent", R.drawable.ic_type_torrent);
		FILETYPEMAP.put("txt", R.drawable.ic_type_txt);
		FILETYPEMAP.put("vbs", R.drawable.ic_type_vbs);
		// video, video2 and video3 share one icon, while formats such as avi or mp4 have their
		// own.
		FILETYPEMAP.put("video", R.drawable.ic_type_video);
		FILETYPEMAP.put("video2", R.drawable.ic_type_video);
		FILETYPEMAP.put("video3", R.drawable.ic_type_video);
		FILETYPEMAP.put("vsd", R.drawable.ic_type_vsd);
		FILETYPEMAP.put("wav", R.drawable.ic_type_wav);
		FILETYPEMAP.put("wma", R.drawable.ic_type_wma);
		FILETYPEMAP.put("wmv", R.drawable.ic_type_wmv);
		FILETYPEMAP.put("xls", R.drawable.ic_type_xls);
		FILETYPEMAP.put("xlsx", R.drawable.ic_type_xlsx);
		FILETYPEMAP.put("xml", R.drawable.ic_type_xml);
		FILETYPEMAP.put("xsl", R.drawable.ic_type_xsl);
		FILETYPEMAP.put("zip", R.drawable.ic_type_zip);
	}

}
