/*
 * Builds a FileInfo from one JSON object for a file or folder. The level and ids are converted to
 * int, and the remaining fields are copied as strings. Like the other item parsers, it can serve
 * as the sub-parser of GroupParser.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.FileInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfoParser extends AbstractParser<FileInfo> {

	private static final boolean DEBUG = false;

	public FileInfoParser() {

	}

	@Override
	public FileInfo parseInner(String response) throws JSONException, IOException, BaseException, ParseException {

		FileInfo fileInfo = new FileInfo();
		JSONObject js = new JSONObject(response);

		int folderLevel = 0;
		String tempLevel = getString(js, "forderLevel");
		// The key is spelled forderLevel. When it is absent or null the level stays 0; otherwise
		// its text must be an integer, e.g. "2" gives 2.
		if(!tempLevel.equals("")) {
			folderLevel = Integer.valueOf(tempLevel);
		}
		
		// Unlike forderLevel, id and parentId have no fallback: an empty value makes
		// Integer.valueOf throw NumberFormatException.
		int fileID = Integer.valueOf(getString(js, "id"));
		String type = getString(js, "type");
		boolean isFolder = type != null && type.equals("0");//type:文件或文件夹标志，0为文件夹，1为文件
		int parentID = Integer.valueOf(getString(js, "parentId"));
		String createTime = getString(js, "createTime");
		
		String publicUrl = getString(js, "publicUrl");
		String fileType = getString(js, "fileType");
		String fileSize = getString(js, "fileSize");
		String fileName = getString(js, "fileName");
		String accessPwd = getString(js, "accessPsw");
		String storeFile = getString(js, "storeFile");
		
		fileInfo.setFolderLevel(folderLevel);
		fileInfo.setFileID(fileID);
		fileInfo.setIsFolder(isFolder);
		fileInfo.setParentID(parentID);
		fileInfo.setCreateTime(createTime);
		
		fileInfo.setPublicUrl(publicUrl);
		fileInfo.setFileType(fileType);
		fileInfo.setFileSize(fileSize);
		fileInfo.setFileName(fileName);
		fileInfo.setAccessPwd(accessPwd);
		fileInfo.setStoreFile(storeFile);

		return fileInfo;

	}
}
