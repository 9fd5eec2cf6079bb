package backend;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory state of the replacement backend: users, sessions, the
 * personal folder/file trees, the content blobs, the public-disk trees, note sorts and notes, the mail
 * and microblog logs, and what the update and companion descriptors announce. One id counter, starting
 * at 10000, numbers every user, folder, file, disk, note sort and note. Callers hold the
 * lock of this object while they use it.
 */
public class BackendState {

	/** The paths of the companion descriptors. */
	static final String CLOUD_READER = "/vdiskapi/cloudNewsVersionApk.json";
	static final String FILE_TRANSFER = "/vdiskapi/versionTransferFileApk.json";
	/** An empty zip archive: the default companion APK. */
	static final byte[] EMPTY_ZIP = { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/** One account with its quota and the ids of its fixed folders and disk rows. */
	public static class User {
		public String loginName, nickName, password, email;
		public long pSpace = 1073741824L, maxFileSize = 104857600L;
		public int maxFileCount = 10000;
		public int id, rootId, cameraId, videoId, diskRootId, containerId;
	}

	/** One folder ("0") or file ("1") of a user's tree; its level is its depth below the root. */
	public static class Node {
		public int id, parentId, level;
		public String owner, type, fileName, fileType = "", createTime;
		public String publicUrl = "", accessPsw = "", storeFile = "", blobMd5;
		public long fileSize;

		public boolean isFolder() {
			return "0".equals(type);
		}

		/** Sets the name and, for files, the lower-case extension as fileType. */
		public void rename(String name) {
			fileName = name;
			int dot = name.lastIndexOf('.');
			fileType = isFolder() || dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
		}
	}

	/**
	 * One row of a user's public-disk tree, by level: 0 the disk root, 1 the 我的公共盘 container, 2 a disk,
	 * 3 a file in a disk. Status (30 private, 20 shared) and friends are kept on disks; createTime is the
	 * row's updateTime.
	 */
	public static class DiskNode extends Node {
		public int status = 30;
		public List<String> friends = new ArrayList<String>();
	}

	/** A note sort of a user; sort "0" (未分类) is built in and not stored. */
	public static class Sort {
		public String id, owner, name, introduction = "", createTime, updateTime;
	}

	/** A note: title as plain text, content as HTML. */
	public static class Note {
		public String id, owner, sortId, title, content, createTime, updateTime;
	}

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final SecureRandom random = new SecureRandom();
	private int nextId = 10000;

	final Map<String, User> users = new HashMap<String, User>();
	final Map<String, String> sessions = new HashMap<String, String>();
	final Map<Integer, Node> nodes = new LinkedHashMap<Integer, Node>();
	final Map<Integer, DiskNode> diskNodes = new LinkedHashMap<Integer, DiskNode>();
	/** File contents by lower-case md5, shared by all users. */
	final Map<String, byte[]> blobs = new HashMap<String, byte[]>();
	final Map<String, Sort> sorts = new LinkedHashMap<String, Sort>();
	final Map<String, Note> notes = new LinkedHashMap<String, Note>();
	/** The mails, one "address|fid|content" entry per address; the posted microblog texts. */
	final List<String> mails = new ArrayList<String>();
	final List<String> posts = new ArrayList<String>();
	/** What versionApk.json announces: verCode, verName, appUrl, description. */
	String[] release = { "0", "", "", "" };
	/** The appUrl of each companion descriptor, by its path; the APK bytes, by the path of their URL. */
	final Map<String, String> companionUrls = new HashMap<String, String>();
	final Map<String, byte[]> apks = new HashMap<String, byte[]>();

	BackendState() {
		companionUrls.put(CLOUD_READER, "http://api.updates.example/vdiskapi/apk/CloudReader.apk");
		companionUrls.put(FILE_TRANSFER, "http://api.updates.example/vdiskapi/apk/FileTransfer.apk");
		apks.put("/vdiskapi/apk/CloudReader.apk", EMPTY_ZIP);
		apks.put("/vdiskapi/apk/FileTransfer.apk", EMPTY_ZIP);
	}

	public int newId() {
		return nextId++;
	}

	public String now() {
		return timeFormat.format(new Date());
	}

	public User user(String loginName) {
		return loginName == null ? null : users.get(loginName);
	}

	/**
	 * Creates a user with root, camera and video folders, and the disk root with its 我的公共盘 container.
	 */
	public User register(String loginName, String nickName, String password, String email) {
		User u = new User();
		u.loginName = loginName;
		u.nickName = nickName == null ? loginName : nickName;
		u.password = password;
		u.email = email;
		u.id = newId();
		users.put(loginName, u);
		u.rootId = addNode(loginName, 0, "0", "我的网盘", 0).id;
		u.cameraId = addNode(loginName, u.rootId, "0", "云相机", 0).id;
		u.videoId = addNode(loginName, u.rootId, "0", "云视频", 0).id;
		u.diskRootId = addDiskNode(loginName, 0, "0", "公共盘", 0).id;
		u.containerId = addDiskNode(loginName, u.diskRootId, "0", "我的公共盘", 0).id;
		return u;
	}

	/** Adds a node of the personal tree under parentId (0 = the user's root) one level below its parent. */
	public Node addNode(String owner, int parentId, String type, String fileName, long size) {
		return place(new Node(), nodes, owner, parentId, type, fileName, size);
	}

	/** Adds a row of the public-disk tree under parentId one level below its parent. */
	public DiskNode addDiskNode(String owner, int parentId, String type, String fileName, long size) {
		return place(new DiskNode(), diskNodes, owner, parentId, type, fileName, size);
	}

	private <T extends Node> T place(T n, Map<Integer, T> map, String owner, int parentId, String type,
			String fileName, long size) {
		n.id = newId();
		n.owner = owner;
		n.parentId = parentId;
		T parent = map.get(parentId);
		n.level = parent == null ? 0 : parent.level + 1;
		n.type = type;
		n.rename(fileName);
		n.fileSize = size;
		n.createTime = now();
		map.put(n.id, n);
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

	/** The bytes of all the user's files. */
	public long usedSpace(String owner) {
		long used = 0;
		for (Node n : nodesOf(owner)) {
			used += n.fileSize;
		}
		return used;
	}

	/** The direct children of a row in the given tree. */
	public <T extends Node> List<T> children(Map<Integer, T> map, int parentId) {
		List<T> list = new ArrayList<T>();
		for (T n : map.values()) {
			if (n.parentId == parentId) {
				list.add(n);
			}
		}
		return list;
	}

	/** Removes a row and everything below it from the given tree. */
	public <T extends Node> void removeTree(Map<Integer, T> map, T n) {
		for (T child : children(map, n.id)) {
			removeTree(map, child);
		}
		map.remove(n.id);
	}

	/** The disk a disk row belongs to: the row itself for a disk, its parent for a file, else null. */
	public DiskNode diskOf(DiskNode n) {
		return n.level == 2 ? n : n.level == 3 ? diskNodes.get(n.parentId) : null;
	}

	/** Whether the user owns the disk or it is shared (status 20) with them. */
	public boolean member(User u, DiskNode disk) {
		return disk.owner.equals(u.loginName) || disk.status == 20 && disk.friends.contains(u.loginName);
	}

	/** Stores content under its md5 and returns the md5 (lower-case hex). */
	public String putBlob(byte[] data) {
		try {
			String md5 = hex(MessageDigest.getInstance("MD5").digest(data));
			blobs.put(md5, data);
			return md5;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] blob(String md5) {
		return md5 == null ? null : blobs.get(md5.toLowerCase());
	}

	/** Opens a new session for the user and returns its token. */
	public String newSession(String loginName) {
		String token = token(16);
		sessions.put(token, loginName);
		return token;
	}

	public User sessionUser(String token) {
		return token == null ? null : user(sessions.get(token));
	}

	/** A random hex string of the given number of bytes. */
	public String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte x : bytes) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
