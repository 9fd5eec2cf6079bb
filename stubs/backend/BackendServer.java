package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's backend: every host under .example that the app names (vdisk.vendor.example,
 * api.vendor.example, friends.vendor.example, api.updates.example). It answers all the
 * requests of the app from in-memory state ({@link BackendState}): account, update
 * and microblog/mail requests here, the rest in {@link TreeApi} (the personal file tree), {@link TransferApi}
 * (uploads and downloads), {@link DiskApi} (public disks and friends) and {@link NotepadApi} (the notepad).
 * <p>
 * The app reaches it through its own HTTP proxy setting, so requests arrive with absolute URIs
 * ({@code GET http://vdisk.vendor.example/vdiskapi/... HTTP/1.1}); they are routed by path only
 * (the companion descriptors and APKs come direct, in origin form). Parameters come from the query
 * and from x-www-form-urlencoded bodies (UTF-8, repeated names kept). API errors are HTTP 200 with the error in the JSON {@code code}
 * ("0" unless the protocol names another); unknown paths get 404, empty body.
 * <p>
 * Session rule: a successful login (vdisklogin.do) sets {@code SID=<random token>; Domain=.vendor.example;
 * Path=/}. Every request under {@code /vdiskapi/vdisk/control/} but login, register and the file reads
 * needs a known SID cookie, and so does the friend list (dirMyFriends.action); without one it gets HTTP
 * 200 {@code {"code":"10","message":"需要重新登录"}}. The update descriptors and APKs, the QR-code
 * download (downloads/download.do) and the microblog requests (plaintext credentials) need no session.
 * <p>
 * File reads (download.do, pvFileDownload.do, view.do) check each file: with a session, the owner and,
 * for a disk file, the friends its disk is shared with (status 20) may read it; without one (a request from
 * outside the app) a personal file may be read when it is public and a disk
 * file when its disk is shared. Refusals are 404 with an empty body.
 * <p>
 * Friend rule: the app has no request that makes friends, so every user's friends are all the other
 * registered users (the friend list, disk sharing and the friends' disks).
 */
public class BackendServer implements HttpHandler {

	static final String CONTROL = "/vdiskapi/vdisk/control/";
	static final String FRIENDS = "/api/dirMyFriends.action";
	/** The paths under CONTROL that need no session. */
	private static final List<String> OPEN = Arrays.asList("vdisklogin.do", "vdiskregs.do", "download.do",
			"pvFileDownload.do", "view.do");
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	private static final String DES_KEY = "YOUR_DES_KEY";

	private final BackendState state = new BackendState();
	private final TreeApi tree = new TreeApi(state);
	private final TransferApi transfer = new TransferApi(state, tree);
	private final DiskApi disks = new DiskApi(state);
	private final NotepadApi notepad = new NotepadApi(state);
	private HttpServer server;
	private ExecutorService executor;

	/** Starts a server on 127.0.0.1 at the given port (0 = a free port). */
	public static BackendServer start(int port) throws IOException {
		BackendServer s = new BackendServer();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}
		});
		s.server.setExecutor(s.executor);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("BackendServer listening on 127.0.0.1:" + s.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Sets what the update check (versionApk.json) announces; the APK bytes (or null) are served at the
	 * path of appUrl on any host.
	 */
	public void setRelease(String verCode, String verName, String appUrl, String description, byte[] apk) {
		synchronized (state) {
			state.release = new String[] { verCode, verName, appUrl, description };
			setApk(appUrl, apk);
		}
	}

	/**
	 * Sets the appUrl a companion descriptor announces and the APK served at its path. The
	 * descriptor is "cloudNewsVersionApk.json" or "versionTransferFileApk.json"; by default they announce
	 * http://api.updates.example/vdiskapi/apk/{CloudReader,FileTransfer}.apk, an empty zip archive.
	 */
	public void setCompanion(String descriptor, String appUrl, byte[] apk) {
		synchronized (state) {
			state.companionUrls.put("/vdiskapi/" + descriptor, appUrl);
			setApk(appUrl, apk);
		}
	}

	private void setApk(String appUrl, byte[] apk) {
		String path = URI.create(appUrl).getPath();
		if (apk == null) {
			state.apks.remove(path);
		} else {
			state.apks.put(path, apk);
		}
	}

	/** The server's state, for tests and fixtures; hold its lock while the server may be answering. */
	public BackendState state() {
		return state;
	}

	/** The mails sendemail.do sent, one "address|fid|content" entry per address, oldest first. */
	public List<String> mails() {
		synchronized (state) {
			return new ArrayList<String>(state.mails);
		}
	}

	/** The microblog texts addMobileMblog.action posted, oldest first. */
	public List<String> posts() {
		synchronized (state) {
			return new ArrayList<String>(state.posts);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Call c = new Call(ex);
			synchronized (state) {
				dispatch(c, ex.getRequestURI().getPath());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		} finally {
			ex.close();
		}
	}

	/** Routes one request by path, after the session check of the class comment. */
	private void dispatch(Call c, String path) throws IOException {
		c.user = state.sessionUser(c.cookie("SID"));
		boolean needsSession = path.equals(FRIENDS)
				|| path.startsWith(CONTROL) && !OPEN.contains(path.substring(CONTROL.length()));
		if (needsSession && !c.signedIn()) {
			return;
		}
		switch (path) {
		case CONTROL + "vdisklogin.do":
			login(c);
			break;
		case CONTROL + "vdiskregs.do":
			register(c);
			break;
		case CONTROL + "resetPassword.do":
			resetPassword(c);
			break;
		case CONTROL + "userDiskInfo.do":
			diskInfo(c);
			break;
		case CONTROL + "homeapi.do":
			tree.home(c);
			break;
		case CONTROL + "folderCreate.do":
			tree.createFolder(c);
			break;
		case CONTROL + "foldercreateupload.do":
			tree.createFolders(c);
			break;
		case CONTROL + "fileEdit.do":
			tree.edit(c);
			break;
		case CONTROL + "fileShare.do":
			tree.share(c);
			break;
		case CONTROL + "fileDelete.do":
			tree.delete(c);
			break;
		case CONTROL + "fileMove.do":
			tree.move(c);
			break;
		case CONTROL + "filemobilecheck.do":
			transfer.check(c);
			break;
		case CONTROL + "fileMd5Operator.do":
			transfer.upload(c);
			break;
		case CONTROL + "pvFileUpload.do":
			transfer.diskUpload(c);
			break;
		case CONTROL + "download.do":
			transfer.download(c);
			break;
		case CONTROL + "pvFileDownload.do":
			transfer.diskDownload(c);
			break;
		case CONTROL + "view.do":
			transfer.thumbnail(c);
			break;
		case "/vdiskapi/vdisk/downloads/download.do":
			transfer.codeDownload(c);
			break;
		case CONTROL + "publicDiskFolderList.do":
			disks.list(c);
			break;
		case CONTROL + "publicDiskCreate.do":
			disks.create(c);
			break;
		case CONTROL + "publicDiskEdit.do":
			disks.rename(c);
			break;
		case CONTROL + "pvFileEdit.do":
			disks.renameFile(c);
			break;
		case CONTROL + "publicDiskDelete.do":
			disks.delete(c);
			break;
		case CONTROL + "pvFileDelete.do":
			disks.deleteFiles(c);
			break;
		case CONTROL + "publicDiskEditStatus.do":
			disks.setStatus(c);
			break;
		case CONTROL + "publicDiskFriendFileList.do":
			disks.friendDisks(c);
			break;
		case FRIENDS:
			disks.friends(c);
			break;
		case CONTROL + "sortOperator.do":
			notepad.sorts(c);
			break;
		case CONTROL + "notepadOperator.do":
			notepad.notes(c);
			break;
		case CONTROL + "sendemail.do":
			mail(c);
			break;
		case "/login.action":
			microblogLogin(c);
			break;
		case "/addMobileMblog.action":
			microblogPost(c);
			break;
		case "/vdiskapi/versionApk.json":
			c.send(obj("verCode", state.release[0], "verName", state.release[1], "appUrl", state.release[2],
					"description", state.release[3]));
			break;
		case BackendState.CLOUD_READER:
		case BackendState.FILE_TRANSFER:
			c.send(obj("appUrl", state.companionUrls.get(path)));
			break;
		default:
			byte[] apk = state.apks.get(path);
			if (apk != null) {
				c.sendBytes(200, APK_TYPE, apk, 0);
			} else {
				c.status(404);
			}
		}
	}

	// ---- account ----

	private void login(Call c) throws IOException {
		String[] cred = decodeAccount(c.param("account"));
		if (cred == null) {
			c.refuse("登录信息无法识别");
			return;
		}
		BackendState.User u = state.user(cred[0]);
		if (u == null || !u.password.equals(cred[1])) {
			c.refuse("用户名或密码错误");
			return;
		}
		c.ex.getResponseHeaders().add("Set-Cookie",
				"SID=" + state.newSession(u.loginName) + "; Domain=.vendor.example; Path=/");
		c.send(obj("code", "1", "message", "登录成功", "maxPSpace", u.pSpace, "cameraId", u.cameraId, "videoId",
				u.videoId, "maxFileSize", u.maxFileSize, "maxFileCount", u.maxFileCount));
	}

	/**
	 * Decodes the login {@code account} (already form-decoded): URL-decode once more, 3DES-decrypt
	 * (key zero-padded to 24 bytes, DESede/ECB/PKCS5Padding, Base64 input), then split
	 * "userName=<b64>&password=<b64>" and Base64-decode both. Returns {name, password} or null.
	 */
	static String[] decodeAccount(String account) {
		if (account == null) {
			return null;
		}
		try {
			byte[] key = Arrays.copyOf(DES_KEY.getBytes(StandardCharsets.UTF_8), 24);
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
			byte[] data = Base64.getDecoder().decode(URLDecoder.decode(account, "UTF-8"));
			String plain = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
			String name = null, password = null;
			for (String pair : plain.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) {
					continue;
				}
				String value = new String(Base64.getDecoder().decode(pair.substring(eq + 1)), StandardCharsets.UTF_8);
				if (pair.substring(0, eq).equals("userName")) {
					name = value;
				} else if (pair.substring(0, eq).equals("password")) {
					password = value;
				}
			}
			return name == null || password == null ? null : new String[] { name, password };
		} catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
			return null;
		}
	}

	private void register(Call c) throws IOException {
		String name = c.param("userName"), password = c.param("password"), email = c.param("email");
		if (name == null || name.length() < 3 || name.length() > 15) {
			c.refuse("用户名长度应为3-15个字符");
		} else if (password == null || password.length() < 6 || password.length() > 20) {
			c.refuse("密码长度应为6-20个字符");
		} else if (email == null || email.indexOf('@') < 1) {
			c.refuse("邮箱格式不正确");
		} else if (state.user(name) != null) {
			c.refuse("用户名已存在");
		} else {
			state.register(name, c.param("nickName"), password, email);
			c.ok("注册成功");
		}
	}

	private void resetPassword(Call c) throws IOException {
		String password = c.param("newPassword");
		if (!c.user.password.equals(c.param("oldPassword"))) {
			c.refuse("原密码错误");
		} else if (password == null || password.length() < 6 || password.length() > 20) {
			c.refuse("新密码长度应为6-20个字符");
		} else {
			c.user.password = password;
			c.ok("密码修改成功,");
		}
	}

	private void diskInfo(Call c) throws IOException {
		int folders = 0, files = 0;
		for (BackendState.Node n : state.nodesOf(c.user.loginName)) {
			if (n.isFolder()) {
				folders++;
			} else {
				files++;
			}
		}
		c.send(obj("pSpace", c.user.pSpace, "usedPSpace", state.usedSpace(c.user.loginName), "fCount", folders,
				"tCount", files));
	}

	// ---- microblog and mail ----

	/** The user the plaintext username/password of a microblog request name, or null. */
	private BackendState.User credentials(Call c) {
		BackendState.User u = state.user(c.param("username"));
		return u != null && u.password.equals(c.param("password")) ? u : null;
	}

	/** login.action: "0" = logged in; a wrong account gets "2", which the client passes over silently. */
	private void microblogLogin(Call c) throws IOException {
		c.send(credentials(c) != null ? obj("code", "0", "message", "登录成功")
				: obj("code", "2", "message", "用户名或密码错误"));
	}

	/** addMobileMblog.action: "0" = posted; the text is kept in the post log. */
	private void microblogPost(Call c) throws IOException {
		String content = c.param("mblog.content");
		if (credentials(c) == null || content == null || content.isEmpty()) {
			c.send(obj("code", "2", "message", "发布失败"));
			return;
		}
		state.posts.add(content);
		c.send(obj("code", "0", "message", "发布成功"));
	}

	/** sendemail.do: logs one "address|fid|content" mail per address of EMailList for a file of the user's tree. */
	private void mail(Call c) throws IOException {
		BackendState.Node n = tree.own(c, c.param("fid"));
		List<String> to = new ArrayList<String>();
		for (String address : String.valueOf(c.param("EMailList")).split(";")) {
			if (address.trim().indexOf('@') > 0) {
				to.add(address.trim());
			} else if (!address.trim().isEmpty()) {
				to.clear();
				break;
			}
		}
		if (n == null || n.isFolder()) {
			c.refuse("文件不存在");
		} else if (to.isEmpty()) {
			c.refuse("请填写正确的收件人邮箱");
		} else {
			for (String address : to) {
				state.mails.add(address + "|" + n.id + "|" + c.param("content"));
			}
			c.ok("邮件发送成功");
		}
	}

	// ---- JSON output ----

	/** A JSON object from key/value pairs; every value is written as a string ("" for null). */
	static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
		}
		return sb.append('}').toString();
	}

	static String array(List<String> items) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < items.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(items.get(i));
		}
		return sb.append(']').toString();
	}

	static String quote(Object value) {
		String s = value == null ? "" : String.valueOf(value);
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') {
					sb.append(String.format("\\u%04x", (int) ch));
				} else {
					sb.append(ch);
				}
			}
		}
		return sb.append('"').toString();
	}

	// ---- request parsing ----

	/** Adds the pairs of a form-encoded string (UTF-8, '+' = space) to params, keeping repeated names. */
	static void parseForm(String form, Map<String, List<String>> params) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			List<String> values = params.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				params.put(name, values);
			}
			values.add(value);
		}
	}

	/** An id parameter as an int, or -1 when it is missing or not a number. */
	static int toInt(String value) {
		try {
			return value == null ? -1 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * One request: its query and form parameters, its raw body (for multipart uploads) and the session's
	 * user (null without a session).
	 */
	class Call {
		final HttpExchange ex;
		final Map<String, List<String>> params = new HashMap<String, List<String>>();
		final byte[] body;
		BackendState.User user;

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			parseForm(ex.getRequestURI().getRawQuery(), params);
			body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
		}

		String param(String name) {
			List<String> values = params.get(name);
			return values == null ? null : values.get(0);
		}

		List<String> params(String name) {
			List<String> values = params.get(name);
			return values == null ? new ArrayList<String>() : values;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		String cookie(String name) {
			List<String> headers = ex.getRequestHeaders().get("Cookie");
			if (headers != null) {
				for (String header : headers) {
					for (String part : header.split(";")) {
						part = part.trim();
						if (part.startsWith(name + "=")) {
							return part.substring(name.length() + 1);
						}
					}
				}
			}
			return null;
		}

		/** Whether the request has a session; without one, answers code 10. */
		boolean signedIn() throws IOException {
			if (user == null) {
				send(obj("code", "10", "message", "需要重新登录"));
			}
			return user != null;
		}

		void send(String json) throws IOException {
			byte[] data = json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
		}

		/** A Reg-style success: code "1" with the message. */
		void ok(String message) throws IOException {
			send(obj("code", "1", "message", message));
		}

		/** A Reg-style refusal: code "0" with the message. */
		void refuse(String message) throws IOException {
			send(obj("code", "0", "message", message));
		}

		/** Sends data from the given offset with Content-Length, identity encoded. */
		void sendBytes(int status, String type, byte[] data, int from) throws IOException {
			int length = data.length - from;
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, length == 0 ? -1 : length);
			if (length > 0) {
				ex.getResponseBody().write(data, from, length);
			}
		}

		/** An empty reply with the given status and Content-Length 0. */
		void status(int code) throws IOException {
			ex.sendResponseHeaders(code, -1);
		}
	}
}
