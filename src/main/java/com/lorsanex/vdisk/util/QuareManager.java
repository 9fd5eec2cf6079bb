/*
 * Builds and sends the HTTP calls a cloud-disk client makes to its server: personal files and
 * folders, shared "disk" folders, notepads and their sort types, sharing, login and registration,
 * and update checks. Most methods build a GET or POST through the instance's HttpApi with
 * name/value pairs, run it with doHttpRequest, and return whatever the matching parser builds from
 * the reply. The upload, download, MD5-check and store-download methods only build the request and
 * hand it back unsent, so the caller attaches a body or reads the stream. All instances share one
 * static client, and each wraps it with its own client string.
 */
package com.lorsanex.vdisk.util;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.DiskMessage;
import com.lorsanex.vdisk.model.FileInfo;
import com.lorsanex.vdisk.model.FileMessage;
import com.lorsanex.vdisk.model.FriendParentMessage;
import com.lorsanex.vdisk.model.Group;
import com.lorsanex.vdisk.model.LoginMessage;
import com.lorsanex.vdisk.model.NotepadInfo;
import com.lorsanex.vdisk.model.NotepadType;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.model.UpdateMessage;
import com.lorsanex.vdisk.model.VidskMessage;
import com.lorsanex.vdisk.parser.DiskMessageParser;
import com.lorsanex.vdisk.parser.FileInfoParser;
import com.lorsanex.vdisk.parser.FileMessageParser;
import com.lorsanex.vdisk.parser.FriendInfoParser;
import com.lorsanex.vdisk.parser.GroupParser;
import com.lorsanex.vdisk.parser.LoginMessageParser;
import com.lorsanex.vdisk.parser.NotepadContentParser;
import com.lorsanex.vdisk.parser.NotepadInfoParser;
import com.lorsanex.vdisk.parser.NotepadTypeParser;
import com.lorsanex.vdisk.parser.RegMessageParser;
import com.lorsanex.vdisk.parser.UpdateMessageParser;
import com.lorsanex.vdisk.parser.VdiskParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class QuareManager {

	/**
	 * One client for the whole process: every QuareManager built wraps this same instance, so
	 * connection settings made here affect all of them.
	 */
	public static final DefaultHttpClient mHttpClient = AbstractHttpApi.createHttpClient();

	private static final String TEST_BASE_URL = "http://192.168.74.138:8082/vdisk/control/";

	private static final String BASE_URL = "http://vdisk.vendor.example/vdiskapi/vdisk/control/";
	private static final String TEST_YUN_URL = "http://api.vendor.example/vdiskapi/vdisk/control/";

	private static final String UPDATE_URL = "http://vdisk.vendor.example/vdiskapi/versionApk.json";
	private static final String TEST_UPDATE_URL = "http://172.18.24.32:8080/xhVdisk2/versionApk.json";

	@SuppressWarnings("unused")
	private static final String TAG = "QuareManager";

	/**
	 * Set once in the constructor; every request-building and request-running call in this class
	 * goes through it.
	 */
	private final HttpApi mHttpApi;

	/**
	 * Prefixes a relative endpoint such as "fileList.do" with the primary base; nearly every
	 * method, including the static URL helpers, depends on it.
	 */
	private static String fullUrl(String url) {
		return BASE_URL + url;
	}

	private static String fullNotepadUrl(String url) {
		return TEST_YUN_URL + url;
	}

	/**
	 * Each instance pairs the shared static client with the given client string through
	 * HttpApiWithBasicAuth, so requests from different instances differ only in that string.
	 */
	public QuareManager(String clientString) {
		mHttpApi = new HttpApiWithBasicAuth(mHttpClient, clientString);
	}

	/**
	 * Uses interface "1" on homeapi.do and parses the reply as a group of FileInfo, the same
	 * result type getFileList and createMultiFolder produce.
	 */
	public Group<FileInfo> getAllFileList() throws ParseException, BaseException, IOException {

		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("homeapi.do"),
				new BasicNameValuePair("interface", "1"));

		return mHttpApi.doHttpRequest(httpget, new GroupParser<FileInfo>(new FileInfoParser()));
	}

	/**
	 * Sent as a POST with the parent id and a caller-built folderJson string passed through
	 * unchanged; the reply is read as the list of resulting FileInfo entries.
	 */
	public Group<FileInfo> createMultiFolder(String parentID, String folderJson) throws ParseException, BaseException, IOException {
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("foldercreateupload.do"),
				new BasicNameValuePair("parentID", parentID),
				new BasicNameValuePair("folderJson", folderJson));
		return mHttpApi.doHttpRequest(httpPost, new GroupParser<FileInfo>(new FileInfoParser()));

	}

	/**
	 * 获取个人文件夹列表
	 * 
	 * @param fid
	 *            文件ID
	 * @return
	 * @throws ParseException
	 * @throws BaseException
	 * @throws IOException
	 */
	public Group<FileInfo> getFileList(String... fid) throws ParseException, BaseException, IOException {
		// Only fid[0] is sent, so the caller must pass at least one id; an empty call fails on the
		// array index before any request is made, and extra ids are ignored.
		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("fileList.do"),
				new BasicNameValuePair("interface", "2"),
				new BasicNameValuePair("fid", fid[0]));
		return mHttpApi.doHttpRequest(httpget, new GroupParser<FileInfo>(new FileInfoParser()));
	}

	/**
	 * 修改文件夹名字 ， 修改 公开 权限
	 * 
	 * 
	 * @param fileInfo
	 * @param rename
	 * @return
	 * @throws ParseException
	 * @throws BaseException
	 * @throws IOException
	 */
	public ReturnMessage fileEdit(FileInfo fileInfo, boolean rename) throws ParseException, BaseException, IOException {
		// The type field tells the server whether fid names a folder or a file.
		String type = "";
		if (fileInfo.isFolder()) {
			type = "folder";
		} else {
			type = "file";
		}
		String fid = String.valueOf(fileInfo.getFileID());
		String fileName = fileInfo.getFileName();
		String accessPwd = fileInfo.getAccessPwd();
		String is_public = "";

		// Maps the current public URL to the requested state: an empty URL sends is_public "1",
		// any other URL sends "0".
		if (fileInfo.getPublicUrl().equals("")) {
			is_public = "1";
		} else {
			is_public = "0";

		}

		HttpGet httpget;

		// A rename sends the name with updateflag "1" and leaves out the password and public
		// fields; otherwise the same endpoint gets the access password and is_public in their
		// place.
		if (rename) {
			httpget = mHttpApi.createHttpGet(fullUrl("fileEdit.do"),
					new BasicNameValuePair("interface", "1"),
					new BasicNameValuePair("type", type),
					new BasicNameValuePair("fid", fid),
					new BasicNameValuePair("fileName", fileName),
					new BasicNameValuePair("updateflag", "1"));
		} else {
			httpget = mHttpApi.createHttpGet(fullUrl("fileEdit.do"),
					new BasicNameValuePair("interface", "1"),
					new BasicNameValuePair("type", type),
					new BasicNameValuePair("fid", fid),
					new BasicNameValuePair("fileName", fileName),
					new BasicNameValuePair("accessPsw", accessPwd),
					new BasicNameValuePair("is_public", is_public));
		}
		return mHttpApi.doHttpRequest(httpget, new RegMessageParser());
	}


	/**
	 * 文件夹共享
	 * 
	 * @param isPublic
	 * @param sharePass
	 * @param fid
	 * @return
	 * @throws ParseException
	 * @throws BaseException
	 * @throws IOException
	 */
	public ReturnMessage fileShare(boolean isPublic, String sharePass, String... fid) throws ParseException, BaseException, IOException {
		// Four fixed pairs come first, then one "fid" pair per id, so two ids give an array of six
		// with the key "fid" repeated.
		BasicNameValuePair[] pairs = new BasicNameValuePair[fid.length + 4];
		String is_public = "";

		if (isPublic) {
			is_public = "1";
		} else {
			is_public = "0";
		}

		pairs[0] = new BasicNameValuePair("interface", "1");
		pairs[1] = new BasicNameValuePair("is_public", is_public);
		// share_url is always sent as "0" whatever the arguments.
		pairs[2] = new BasicNameValuePair("share_url", "0");
		pairs[3] = new BasicNameValuePair("sharePass", sharePass);

		int count = pairs.length;
		for (int i = 4; i < count; i++) {
			pairs[i] = new BasicNameValuePair("fid", fid[i - 4]);
		}

		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("fileShare.do"), pairs);
		return mHttpApi.doHttpRequest(httpget, new RegMessageParser());
	}


	/**
	 * 文件夹删除
	 * 
	 * 
	 * @param fid
	 *            文件id数组
	 * @return
	 * @throws ParseException
	 * @throws BaseException
	 * @throws IOException
	 * @throws InterruptedIOException
	 */
	public ReturnMessage fileDelete(String... fid) throws ParseException, BaseException, IOException, InterruptedIOException {
		// Slot 0 holds the interface flag and each id fills one later slot, so ids {"7","9"} give
		// three pairs; with no ids only the flag is sent.
		BasicNameValuePair[] pairs = new BasicNameValuePair[fid.length + 1];
		pairs[0] = new BasicNameValuePair("interface", "1");
		int count = pairs.length;
		for (int i = 1; i < count; i++) {
			pairs[i] = new BasicNameValuePair("fid", fid[i - 1]);
		}
		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("fileDelete.do"), pairs);

		return mHttpApi.doHttpRequest(httpget, new RegMessageParser());
	}

	/**
	 * 创建新文件夹
	 * 
	 * @param parentId
	 *            父目录id
	 * @param fileName
	 *            文件夹名
	 * @return
	 * @throws ParseException
	 * @throws BaseException
	 * @throws IOException
	 */
	public FileMessage folderCreate(String parentId, String fileName) throws ParseException, BaseException, IOException {

		// Unlike the other folder calls this one is parsed by FileMessageParser, so the caller
		// gets a FileMessage back rather than a ReturnMessage.
		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("folderCreate.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("parentId", parentId),
				new BasicNameValuePair("fileName", fileName));

		return mHttpApi.doHttpRequest(httpget, new FileMessageParser());
	}

	public ReturnMessage fileMove(String folderid, String parentIdForMove) throws ParseException, BaseException, IOException {
		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("fileMove.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("folderid", folderid),
				new BasicNameValuePair("parentIdForMove", parentIdForMove));
		return mHttpApi.doHttpRequest(httpget, new RegMessageParser());
	}

	public VidskMessage userDiskInfo(String url) throws
			ParseException, BaseException, IOException {
		// The url argument is never read; the request always goes to userDiskInfo.do on the
		// primary base.
		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("userDiskInfo.do"),
				new BasicNameValuePair("interface", "1"));

		return mHttpApi.doHttpRequest(httpget, new VdiskParser());
	}

	/**
	 * Only builds the upload URL and returns an empty POST; the caller must attach the file body
	 * and execute it through its own client.
	 */
	public HttpPost upload(String parentId, String fileSize, String fileName, String md5)
			throws ParseException, BaseException, IOException {
		boolean isFromCamera = false;
		// The literal parent id "camera" switches to the camera/video form, which sends neither
		// parentId nor md5.
		if (parentId.equals("camera")) {
			isFromCamera = true;
		}
		// The extension is the text after the last dot, lowercased, so "IMG_01.JPG" gives "jpg"; a
		// name with no dot gives the whole name, because lastIndexOf returns -1 and +1 makes the
		// start 0.
		String s1 = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
		// Only the file name is URL-encoded; parentId, fileSize and md5 are placed into the query
		// string exactly as passed.
		String fileNameCode = URLEncoder.encode(fileName, "UTF-8");
		String s = "";
		if (isFromCamera) {
			if (s1.equals("jpg")) {
				s = fullUrl("fileMd5Operator.do?from=camera&PL87A72MBC31F97E0C1=" + fileSize + "&uploadFileName=" + fileNameCode + "&interface=1&PK98JKJD23T56FH94VL=cloudUpload");
			} else {
				s = fullUrl("fileMd5Operator.do?from=video&PL87A72MBC31F97E0C1=" + fileSize + "&uploadFileName=" + fileNameCode + "&interface=1&PK98JKJD23T56FH94VL=cloudUpload");
			}
		} else {
			s = fullUrl("fileMd5Operator.do?VD2C393F90A6871M9K5=" + parentId + "&PL87A72MBC31F97E0C1=" + fileSize + "&uploadFileName=" + fileNameCode + "&fileMD5=" + md5 + "&interface=1&PK98JKJD23T56FH94VL=cloudUpload");
		}
		return new HttpPost(s);
	}

	/**
	 * Returns the GET without running it so the caller can stream the body; a breaksize of 1024
	 * adds "Range: bytes=1024-" to resume from that byte, and 0 asks for the whole file.
	 */
	public HttpGet download(String fid, long breaksize) throws ParseException, BaseException, IOException {
		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("download.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("fid", fid));
		if (breaksize != 0) {
			httpget.addHeader("Range", "bytes=" + breaksize + "-");
		}
		return httpget;
	}

	/**
	 * Used for a ready-made URL, so no base prefix and no extra pairs are added.
	 */
	public HttpGet storedownload(String url) {
		return mHttpApi.createHttpGet(url, null);
	}


	public UpdateMessage updateCheck() throws ParseException, BaseException, IOException {
		String baseURL = UPDATE_URL;

		// Math.random() is in [0,1), so q lies in [1000,9999) and rounding gives a whole number
		// from 1000 to 9999; a random 0.5 gives 5499.5, sent as t=5500.
		double q = Math.random() * 8999 + 1000;
		long t = Math.round(q);
		HttpGet httpget = mHttpApi.createHttpGet(baseURL, new BasicNameValuePair("t", t + ""));
		return mHttpApi.doHttpRequest(httpget, new UpdateMessageParser());
	}

	public LoginMessage vdiskLogin(String accessToken) throws ParseException, BaseException, IOException {
		// The access token is sent as the account field, together with fixed app, origin and
		// upload-marker values.
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("vdisklogin.do"),
				new BasicNameValuePair("account", accessToken),
				new BasicNameValuePair("app", "XinhuaClouddisk"),
				new BasicNameValuePair("from", "Android客户端"),
				new BasicNameValuePair("PK98JKJD23T56FH94VL", "cloudUpload"));
		return mHttpApi.doHttpRequest(httpPost, new LoginMessageParser());
	}


	public ReturnMessage vdiskregs(String name, String password, String email) throws ParseException, BaseException, IOException {
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("vdiskregs.do"),
				new BasicNameValuePair("userName", name),
				new BasicNameValuePair("nickName", name),//默认为用户名
				new BasicNameValuePair("password", password),
				new BasicNameValuePair("email", email),
				new BasicNameValuePair("PK98JKJD23T56FH94VL", "cloudUpload"));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public ReturnMessage weiboLogin(String userName, String password) throws ParseException, BaseException, IOException {
		// Goes to a separate host with a fixed absolute URL, not through fullUrl, and reads the
		// reply with RegMessageParser like the other status-only calls.
		HttpPost httpPost = mHttpApi.createHttpPost("http://api.vendor.example/login.action",
				new BasicNameValuePair("username", userName),
				new BasicNameValuePair("password", password),
				new BasicNameValuePair("versioncode", "1.0.0"),
				new BasicNameValuePair("type", "Android"));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public ReturnMessage weiboSend(String userName, String password, String content) throws ParseException, BaseException, IOException {
		// Each post carries the user name and password again alongside the content; no session
		// from weiboLogin is reused in this method.
		HttpPost httpPost = mHttpApi.createHttpPost("http://api.vendor.example/addMobileMblog.action",
				new BasicNameValuePair("username", userName),
				new BasicNameValuePair("password", password),
				new BasicNameValuePair("mblog.content", content),
				new BasicNameValuePair("mblog.fromType", "1"),
				new BasicNameValuePair("mblog.mblogType", "1"));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public Group<NotepadType> getNotepadTypelist() throws ParseException, BaseException, IOException {

		// This list comes from the second base, while the delete, add and rename calls on the same
		// sortOperator.do endpoint go to the primary base via fullUrl.
		HttpGet httpget = mHttpApi.createHttpGet(TEST_YUN_URL + "sortOperator.do",
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("flag", "3"));
		return mHttpApi.doHttpRequest(httpget, new GroupParser<NotepadType>(new NotepadTypeParser()));
	}

	public ReturnMessage notepadTypeDelete(String id) throws ParseException, BaseException, IOException {
		// On sortOperator.do the flag chooses the action: 1 add, 2 rename, 3 list, 4 delete.
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("sortOperator.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("flag", "4"),
				new BasicNameValuePair("sortId", id));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public ReturnMessage addNotepadType(String sortName) throws ParseException, BaseException, IOException {
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("sortOperator.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("flag", "1"),
				new BasicNameValuePair("sortName", sortName));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public ReturnMessage renameNotepadType(String sortId, String sortName) throws ParseException, BaseException, IOException {
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("sortOperator.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("flag", "2"),
				new BasicNameValuePair("sortId", sortId),
				new BasicNameValuePair("sortName", sortName));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public Group<NotepadInfo> getNotepadlist() throws ParseException, BaseException, IOException {

		// With no sortId the flag-4 request returns notepads of every type; getTypeNotepadlist
		// sends the same flag plus sortId to narrow it.
		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("notepadOperator.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("flag", "4"));
		return mHttpApi.doHttpRequest(httpget, new GroupParser<NotepadInfo>(new NotepadInfoParser()));
	}

	public Group<NotepadInfo> getTypeNotepadlist(String id) throws ParseException, BaseException, IOException {

		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("notepadOperator.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("flag", "4"),
				new BasicNameValuePair("sortId", id));
		return mHttpApi.doHttpRequest(httpget, new GroupParser<NotepadInfo>(new NotepadInfoParser()));
	}

	public NotepadInfo getNotepadContent(String id) throws ParseException, BaseException, IOException {
		// On notepadOperator.do the flag chooses the action: 1 add, 2 edit, 3 delete, 4 list, 6
		// fetch one note's content.
		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("notepadOperator.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("flag", "6"),
				new BasicNameValuePair("id", id));
		return mHttpApi.doHttpRequest(httpget, new NotepadContentParser());
	}

	public ReturnMessage notepadAdd(String title,String content, String sortId) throws ParseException, BaseException, IOException {
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("notepadOperator.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("flag", "1"),
				new BasicNameValuePair("title", title),
				new BasicNameValuePair("content", content),
				new BasicNameValuePair("sortId", sortId));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public ReturnMessage notepadEdit(String id, String title, String content, String sortId) throws ParseException, BaseException, IOException {
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("notepadOperator.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("flag", "2"),
				new BasicNameValuePair("id", id),
				new BasicNameValuePair("title", title),
				new BasicNameValuePair("content", content),
				new BasicNameValuePair("sortId", sortId));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public ReturnMessage notepadDelete(String id, String sortId) throws ParseException, BaseException, IOException {
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("notepadOperator.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("flag", "3"),
				new BasicNameValuePair("id", id),
				new BasicNameValuePair("sortId", sortId));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public ReturnMessage mailShare(String mail, String fileid, String content) throws ParseException, BaseException, IOException {
		// This endpoint takes interface "new" instead of "1", and the address list is sent in one
		// EMailList value as given.
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("sendemail.do"),
				new BasicNameValuePair("EMailList", mail),
				new BasicNameValuePair("fid", fileid),
				new BasicNameValuePair("content", content),
				new BasicNameValuePair("interface", "new"));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}


	/**
	 * The id is joined without encoding and the password parameter is left empty.
	 */
	public static String getQrCodeDownloadUrl(String id) {
		return "http://api.vendor.example/vdiskapi/vdisk/downloads/download.do?id=" + id + "&password=";

	}

	public static String getThumbUrl(String fid, String ct, String s, String ext) {
		// Returns a URL string rather than a request, so it can be used wherever an image loader
		// takes a plain address.
		return getPairUrl(fullUrl("view.do"), new BasicNameValuePair("interface", "1"), new BasicNameValuePair("fid", fid), new BasicNameValuePair("ct", ct), new BasicNameValuePair("ext", ext), new BasicNameValuePair("s", s));
	}

	public static String getDiskThumbUrl(String fid, String ct, String s, String ext) {
		// Identical to getThumbUrl apart from the extra typeFlag=public pair.
		return getPairUrl(fullUrl("view.do"), new BasicNameValuePair("interface", "1"), new BasicNameValuePair("fid", fid), new BasicNameValuePair("ct", ct), new BasicNameValuePair("ext", ext), new BasicNameValuePair("s", s),new BasicNameValuePair("typeFlag", "public"));
	}

	/**
	 * Pairs whose value is null are dropped before encoding, so getThumbUrl with ext null yields
	 * interface, fid, ct and s only; the rest are UTF-8 form-encoded after "?".
	 */
	private static String getPairUrl(String base, NameValuePair... pairs) {
		if (null != pairs) {
			// 转换为URL
			String string = URLEncodedUtils.format(stripNulls(pairs),
					"UTF-8");
			base += "?" + string;
		}
		return base;
	}

	/**
	 * Keeps the original order of the remaining pairs; only a null value causes a pair to be
	 * skipped.
	 */
	private static List<NameValuePair> stripNulls(NameValuePair... nvps) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < nvps.length; i++) {
			NameValuePair nvp = nvps[i];
			if (nvp.getValue() != null) {
				params.add(nvp);
			}
		}
		return params;
	}

	/**
	 * Returns an unsent POST whose query carries the md5 and size exactly as passed, leaving
	 * execution and reading the reply to the caller.
	 */
	public HttpPost checkMD5(String md5, String fileSize) throws ParseException, BaseException, IOException {
		String s = fullUrl("filemobilecheck.do?fileMD5=" + md5 + "&fileSize=" + fileSize);
		return new HttpPost(s);
	}

	public ReturnMessage modifyPsw(String oldPsw, String newPsw) throws ParseException,
			BaseException, IOException {
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("resetPassword.do"),
				new BasicNameValuePair("oldPassword", oldPsw),
				new BasicNameValuePair("newPassword", newPsw));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}


	/**
	 * Same contract as the non-camera branch of upload but aimed at pvFileUpload.do; only the file
	 * name is URL-encoded.
	 */
	public HttpPost diskUpload(String parentId, String fileSize, String fileName, String md5)
			throws ParseException, BaseException, IOException {
		String fileNameCode = URLEncoder.encode(fileName, "UTF-8");
		String s = fullUrl("pvFileUpload.do?VD2C393F90A6871M9K5=" + parentId + "&PL87A72MBC31F97E0C1=" + fileSize + "&uploadFileName=" + fileNameCode + "&fileMD5=" + md5 + "&PK98JKJD23T56FH94VL=cloudUpload&interface=1");
		return new HttpPost(s);
	}

	public HttpGet diskDownload(String fid) throws ParseException, BaseException, IOException {
		HttpGet httpget = mHttpApi.createHttpGet(fullUrl("pvFileDownload.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("fid", fid));
		// Asks the server for gzip, so whoever reads the response must check its encoding before
		// treating the body as the raw file.
		httpget.addHeader("Accept-Encoding","gzip");
		return httpget;
	}

	public Group<DiskMessage> getAllDiskFileList() throws ParseException, BaseException, IOException {

		// Both disk-list calls use POST and parse a group of DiskMessage; they differ only in the
		// endpoint.
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("publicDiskFolderList.do"),
				new BasicNameValuePair("interface", "1"));

		return mHttpApi.doHttpRequest(httpPost, new GroupParser<DiskMessage>(new DiskMessageParser()));
	}

	public Group<DiskMessage> getAllFriendsDiskFileList() throws ParseException, BaseException, IOException {

		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("publicDiskFriendFileList.do"),
				new BasicNameValuePair("interface", "1"));

		return mHttpApi.doHttpRequest(httpPost, new GroupParser<DiskMessage>(new DiskMessageParser()));
	}
	public ReturnMessage createDisk(String parentId,String fileName) throws ParseException, BaseException, IOException {
		// New disks are created with status "30", the same status multiPrivateDisk sets.
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("publicDiskCreate.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("parentId", parentId),
				new BasicNameValuePair("publicDiskName", fileName),
				new BasicNameValuePair("status", "30"));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public ReturnMessage multiDiskDelete(String... fid) throws ParseException,
			BaseException, IOException, InterruptedIOException {
		// Same layout as fileDelete, but sent as a POST to the shared-disk endpoint.
		BasicNameValuePair[] pairs = new BasicNameValuePair[fid.length+1];
		pairs[0] = new BasicNameValuePair("interface", "1");
		int count = pairs.length;
		for(int i=1;i<count;i++)
		{
			pairs[i] = new BasicNameValuePair("fid",fid[i-1]);
		}
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("publicDiskDelete.do"), pairs);
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}

	public ReturnMessage multiFileDelete(String... fid) throws ParseException,
			BaseException, IOException, InterruptedIOException {
		// Same layout as multiDiskDelete, aimed at the personal-file endpoint pvFileDelete.do.
		BasicNameValuePair[] pairs = new BasicNameValuePair[fid.length+1];
		pairs[0] = new BasicNameValuePair("interface", "1");
		int count = pairs.length;
		for(int i=1;i<count;i++)
		{
			pairs[i] = new BasicNameValuePair("fid",fid[i-1]);
		}
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("pvFileDelete.do"), pairs);
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}
	
	public ReturnMessage modifyFile(String fid,String fileName) throws ParseException, BaseException, IOException {
		// fileSaveTime is always sent as "90" with every rename.
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("pvFileEdit.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("fid", fid),
				new BasicNameValuePair("fileName", fileName),
				new BasicNameValuePair("fileSaveTime", "90"));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}


	public ReturnMessage modifyDisk(String fid,String diskName) throws ParseException, BaseException, IOException {
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("publicDiskEdit.do"),
				new BasicNameValuePair("interface", "1"),
				new BasicNameValuePair("fid", fid),
				new BasicNameValuePair("publicDiskName", diskName));
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}
	
	public FriendParentMessage getFriendRelation(String userName) throws ParseException, BaseException, IOException {
		HttpPost httpPost = mHttpApi.createHttpPost("http://friends.vendor.example/api/dirMyFriends.action",
				new BasicNameValuePair("format", "json"),
				new BasicNameValuePair("operName", userName));
		return mHttpApi.doHttpRequest(httpPost, new FriendInfoParser());
	}
	
	public ReturnMessage multiPublicDisk(int IDcount,String... fid) throws ParseException,
			BaseException, IOException {
		// fid holds IDcount file ids followed by friend names, e.g. (2, "a","b","tom") sends fid
		// a, fid b, friendName tom, then the interface and status "20" pairs in the two extra
		// slots.
		BasicNameValuePair[] pairs = new BasicNameValuePair[fid.length+2];
		int count = pairs.length-2;
		for(int i=0;i<IDcount;i++)
		{
			pairs[i] = new BasicNameValuePair("fid",fid[i]);
		}
		for(int i=IDcount;i<count;i++)
		{
			pairs[i] = new BasicNameValuePair("friendName",fid[i]);
		}
		pairs[count] = new BasicNameValuePair("interface", "1");
		pairs[count+1] = new BasicNameValuePair("status","20");
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("publicDiskEditStatus.do"), pairs);
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}
	
	public ReturnMessage multiPrivateDisk(String... fid) throws ParseException,
			BaseException, IOException {
		// All arguments become fid pairs, followed by interface and status "30"; this is the
		// status value createDisk also sends.
		BasicNameValuePair[] pairs = new BasicNameValuePair[fid.length+2];
		int count = pairs.length-2;
		for(int i=0;i<count;i++)
		{
			pairs[i] = new BasicNameValuePair("fid",fid[i]);
		}
		pairs[count] = new BasicNameValuePair("interface", "1");
		pairs[count+1] = new BasicNameValuePair("status","30");
		HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("publicDiskEditStatus.do"), pairs);
		return mHttpApi.doHttpRequest(httpPost, new RegMessageParser());
	}
	
}
