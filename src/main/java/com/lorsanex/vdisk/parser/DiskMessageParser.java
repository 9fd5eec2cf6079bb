/*
 * Builds a DiskMessage from one JSON object that describes a file or folder entry, copying its
 * ids, names, links and sharing details. Numeric fields are converted with Integer.valueOf, and
 * string fields default to empty when absent. The result goes back through AbstractParser.parse,
 * which wraps any JSON errors.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.DiskMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DiskMessageParser extends AbstractParser<DiskMessage> {

	private static final boolean DEBUG = false;

	public DiskMessageParser() {

	}

	@Override
	public DiskMessage parseInner(String response) throws JSONException, IOException, BaseException, ParseException {

		DiskMessage fileInfo = new DiskMessage();
		JSONObject js = new JSONObject(response);

		int folderLevel = 0;//暂不使用
		// id, parentId and status must hold integer text. A missing key yields the empty string,
		// for which Integer.valueOf throws NumberFormatException, and parse lets that unchecked
		// exception through.
		int fileID = Integer.valueOf(getString(js, "id"));
		String type = getString(js, "type");
		// Example: type "0" gives isFolder true; "1", a missing key (empty string) or any other
		// value gives false.
		boolean isFolder = type != null && type.equals("0");//type:文件或文件夹标志，0为文件夹，1为文件
		int parentID = Integer.valueOf(getString(js, "parentId"));
		String createTime = getString(js, "updateTime");
		
		String publicUrl = getString(js, "publicUrl");
		String fileType = getString(js, "fileType");
		String fileSize = getString(js, "fileSize");
		String fileName = getString(js, "fileName");
		String accessPwd = getString(js, "accessPsw");
		String storeFile = getString(js, "storeFile");
		
		String friendNames = getString(js, "friendNames");
		String userName = getString(js, "userName");
		int status = Integer.valueOf(getString(js, "status"));
		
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
		
		fileInfo.setFriendNames(friendNames);
		fileInfo.setUserName(userName);
		fileInfo.setStatus(status);
		return fileInfo;

	}
}
