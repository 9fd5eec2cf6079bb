package backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory state of the replacement backend (server-protocol.md section 9): users, sessions and
 * the personal folder/file tree. One id counter, starting at 10000, numbers every folder, file and
 * disk of every user (section 0.6). Callers hold the lock of this object while they use it.
 */
public class BackendState {

	/** One account with its quota and the ids of its fixed folders. */
	public static class User {
		public String loginName, nickName, password, email;
		public long pSpace = 1073741824L, maxFileSize = 104857600L;
		public int maxFileCount = 10000;
		public int rootId, cameraId, videoId, diskRootId, containerId;
	}

	/** One folder ("0") or file ("1") of a user's tree. */
	public static class Node {
		public int id, parentId, level;
		public String owner, type, fileName, fileType = "", createTime;
		public String publicUrl = "", accessPsw = "", storeFile = "", blobMd5;
		public long fileSize;

		public boolean isFolder() {
			return "0".equals(type);
		}
	}

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final SecureRandom random = new SecureRandom();
	private int nextId = 10000;

	final Map<String, User> users = new HashMap<String, User>();
	final Map<String, String> sessions = new HashMap<String, String>();
	final Map<Integer, Node> nodes = new LinkedHashMap<Integer, Node>();

	public int newId() {
		return nextId++;
	}

	public String now() {
		return timeFormat.format(new Date());
	}

	public User user(String loginName) {
		return loginName == null ? null : users.get(loginName);
	}

	/** Creates a user with root, camera and video folders, disk root and container ids (A2). */
	public User register(String loginName, String nickName, String password, String email) {
		User u = new User();
		u.loginName = loginName;
		u.nickName = nickName == null ? loginName : nickName;
		u.password = password;
		u.email = email;
		users.put(loginName, u);
		u.rootId = addNode(loginName, 0, "0", "我的网盘", "", 0).id;
		u.cameraId = addNode(loginName, u.rootId, "0", "云相机", "", 0).id;
		u.videoId = addNode(loginName, u.rootId, "0", "云视频", "", 0).id;
		u.diskRootId = newId();
		u.containerId = newId();
		return u;
	}

	/** Adds a node under parentId (0 = the user's root) one level below its parent. */
	public Node addNode(String owner, int parentId, String type, String fileName, String fileType, long size) {
		Node n = new Node();
		n.id = newId();
		n.owner = owner;
		n.parentId = parentId;
		Node parent = nodes.get(parentId);
		n.level = parent == null ? 0 : parent.level + 1;
		n.type = type;
		n.fileName = fileName;
		n.fileType = fileType;
		n.fileSize = size;
		n.createTime = now();
		nodes.put(n.id, n);
		return n;
	}

	public List<Node> nodesOf(String owner) {
		List<Node> list = new ArrayList<Node>();
		for (Node n : nodes.values()) {
			if (n.owner.equals(owner)) {
				list.add(n);
			}
		}
		return list;
	}

	/** Opens a new session for the user and returns its token. */
	public String newSession(String loginName) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		sessions.put(sb.toString(), loginName);
		return sb.toString();
	}

	public User sessionUser(String token) {
		return token == null ? null : user(sessions.get(token));
	}
}
