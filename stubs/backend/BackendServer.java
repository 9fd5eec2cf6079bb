package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
 * api.vendor.example, friends.vendor.example, vdisk.example, api.updates.example). It answers the
 * requests of shared/server-protocol.md from in-memory state ({@link BackendState}).
 * <p>
 * The app reaches it through its own HTTP proxy setting, so requests arrive with absolute URIs
 * ({@code GET http://vdisk.vendor.example/vdiskapi/... HTTP/1.1}); they are routed by path only.
 * Parameters come from the query and from x-www-form-urlencoded bodies (UTF-8, repeated names kept).
 * API errors are HTTP 200 with the error in the JSON {@code code}; unknown paths get 404, empty body.
 * <p>
 * Session rule: a successful login (vdisklogin.do) sets {@code SID=<random token>; Domain=.vendor.example;
 * Path=/}. Every session-bound request without a known SID cookie gets HTTP 200
 * {@code {"code":"10","message":"需要重新登录"}}. Login, register and the update check need no session.
 */
public class BackendServer implements HttpHandler {

	static final String CONTROL = "/vdiskapi/vdisk/control/";
	private static final String DES_KEY = "YOUR_DES_KEY";

	private final BackendState state = new BackendState();
	private HttpServer server;
	private ExecutorService executor;
	private String[] release = { "0", "", "", "" };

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

	/** Sets what the update check (versionApk.json) announces. */
	public void setRelease(String verCode, String verName, String appUrl, String description) {
		synchronized (state) {
			release = new String[] { verCode, verName, appUrl, description };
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

	/** Routes one request by path; session-bound handlers run only after c.signedIn(). */
	private void dispatch(Call c, String path) throws IOException {
		switch (path) {
		case CONTROL + "vdisklogin.do":
			login(c);
			break;
		case CONTROL + "vdiskregs.do":
			register(c);
			break;
		case CONTROL + "resetPassword.do":
			if (c.signedIn()) {
				resetPassword(c);
			}
			break;
		case CONTROL + "userDiskInfo.do":
			if (c.signedIn()) {
				diskInfo(c);
			}
			break;
		case CONTROL + "homeapi.do":
			if (c.signedIn()) {
				home(c);
			}
			break;
		case "/vdiskapi/versionApk.json":
			c.send(obj("verCode", release[0], "verName", release[1], "appUrl", release[2], "description",
					release[3]));
			break;
		default:
			c.notFound();
		}
	}

	// ---- A1-A4: account ----

	private void login(Call c) throws IOException {
		String[] cred = decodeAccount(c.param("account"));
		if (cred == null) {
			c.send(obj("code", "0", "message", "登录信息无法识别"));
			return;
		}
		BackendState.User u = state.user(cred[0]);
		if (u == null || !u.password.equals(cred[1])) {
			c.send(obj("code", "0", "message", "用户名或密码错误"));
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
		String error = null;
		if (name == null || name.length() < 3 || name.length() > 15) {
			error = "用户名长度应为3-15个字符";
		} else if (password == null || password.length() < 6 || password.length() > 20) {
			error = "密码长度应为6-20个字符";
		} else if (email == null || email.indexOf('@') < 1) {
			error = "邮箱格式不正确";
		} else if (state.user(name) != null) {
			error = "用户名已存在";
		}
		if (error != null) {
			c.send(obj("code", "0", "message", error));
			return;
		}
		state.register(name, c.param("nickName"), password, email);
		c.send(obj("code", "1", "message", "注册成功"));
	}

	private void resetPassword(Call c) throws IOException {
		String password = c.param("newPassword");
		if (!c.user.password.equals(c.param("oldPassword"))) {
			c.send(obj("code", "0", "message", "原密码错误"));
		} else if (password == null || password.length() < 6 || password.length() > 20) {
			c.send(obj("code", "0", "message", "新密码长度应为6-20个字符"));
		} else {
			c.user.password = password;
			c.send(obj("code", "1", "message", "密码修改成功,"));
		}
	}

	private void diskInfo(Call c) throws IOException {
		long used = 0;
		int folders = 0, files = 0;
		for (BackendState.Node n : state.nodesOf(c.user.loginName)) {
			if (n.isFolder()) {
				folders++;
			} else {
				files++;
				used += n.fileSize;
			}
		}
		c.send(obj("pSpace", c.user.pSpace, "usedPSpace", used, "fCount", folders, "tCount", files));
	}

	// ---- F1: personal tree ----

	private void home(Call c) throws IOException {
		List<String> rows = new ArrayList<String>();
		for (BackendState.Node n : state.nodesOf(c.user.loginName)) {
			rows.add(fileInfo(n));
		}
		c.send(array(rows));
	}

	/** One FileInfo element (server-protocol.md section 2). */
	static String fileInfo(BackendState.Node n) {
		return obj("id", n.id, "parentId", n.parentId, "type", n.type, "forderLevel", n.level, "fileName",
				n.fileName, "fileType", n.fileType, "fileSize", n.fileSize, "createTime", n.createTime, "publicUrl",
				n.publicUrl, "accessPsw", n.accessPsw, "storeFile", n.storeFile);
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

	/** One request: its query and form parameters and, once signedIn() passed, the session's user. */
	class Call {
		final HttpExchange ex;
		final Map<String, List<String>> params = new HashMap<String, List<String>>();
		BackendState.User user;

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			parseForm(ex.getRequestURI().getRawQuery(), params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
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

		/** Looks up the session; without one, answers code 10 and returns false. */
		boolean signedIn() throws IOException {
			user = state.sessionUser(cookie("SID"));
			if (user == null) {
				send(obj("code", "10", "message", "需要重新登录"));
			}
			return user != null;
		}

		void send(String json) throws IOException {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}

		void notFound() throws IOException {
			ex.sendResponseHeaders(404, -1);
		}
	}
}
