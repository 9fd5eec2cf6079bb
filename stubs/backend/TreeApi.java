package backend;

import static backend.BackendServer.array;
import static backend.BackendServer.obj;
import static backend.BackendServer.toInt;

import backend.BackendServer.Call;
import backend.BackendState.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The personal folder/file tree of the replacement backend.
 * Published items get the share URL http://vdisk.vendor.example/s/&lt;random token&gt;, kept while they stay
 * public. The root, camera and video folders cannot be deleted.
 */
class TreeApi {

	private final BackendState state;

	TreeApi(BackendState state) {
		this.state = state;
	}

	/** The node of the user's tree with the given id, or null. */
	Node own(Call c, String id) {
		Node n = state.nodes.get(toInt(id));
		return n != null && n.owner.equals(c.user.loginName) ? n : null;
	}

	/** The user's folder with the given id, or null. */
	Node ownFolder(Call c, String id) {
		Node n = own(c, id);
		return n != null && n.isFolder() ? n : null;
	}

	/** The nodes of all the given ids, or null when there are none or one is not in the user's tree. */
	private List<Node> ownAll(Call c, List<String> ids) {
		List<Node> list = new ArrayList<Node>();
		for (String id : ids) {
			Node n = own(c, id);
			if (n == null) {
				return null;
			}
			list.add(n);
		}
		return list.isEmpty() ? null : list;
	}

	/** A name as given, trimmed, or null when it is empty. */
	static String name(String raw) {
		return raw == null || raw.trim().isEmpty() ? null : raw.trim();
	}

	/** One FileInfo element. */
	static String fileInfo(Node n) {
		return obj("id", n.id, "parentId", n.parentId, "type", n.type, "forderLevel", n.level, "fileName",
				n.fileName, "fileType", n.fileType, "fileSize", n.fileSize, "createTime", n.createTime, "publicUrl",
				n.publicUrl, "accessPsw", n.accessPsw, "storeFile", n.storeFile);
	}

	/** The FileMessage reply for a created folder or an uploaded file. */
	static String fileMessage(Node n, String message) {
		return obj("code", "1", "message", message, "name", n.fileName, "fileName", n.fileName, "createTime",
				n.createTime);
	}

	private static String rows(List<Node> nodes) {
		List<String> rows = new ArrayList<String>();
		for (Node n : nodes) {
			rows.add(fileInfo(n));
		}
		return array(rows);
	}

	/** homeapi.do: every folder and file of the user. */
	void home(Call c) throws IOException {
		c.send(rows(state.nodesOf(c.user.loginName)));
	}

	/** folderCreate.do: a new folder; message = its id. */
	void createFolder(Call c) throws IOException {
		Node parent = ownFolder(c, c.param("parentId"));
		String name = name(c.param("fileName"));
		if (parent == null) {
			c.refuse("目标文件夹不存在");
		} else if (name == null) {
			c.refuse("文件夹名称不能为空");
		} else {
			Node n = state.addNode(c.user.loginName, parent.id, "0", name, 0);
			c.send(fileMessage(n, String.valueOf(n.id)));
		}
	}

	/** A folder of foldercreateupload.do's folderJson. */
	private static class Dir {
		String name;
		final List<Dir> children = new ArrayList<Dir>();
	}

	/** foldercreateupload.do: creates the folder tree of folderJson under parentID; lists the new folders, top first. */
	void createFolders(Call c) throws IOException {
		Node parent = ownFolder(c, c.param("parentID"));
		String json = String.valueOf(c.param("folderJson"));
		int[] pos = { 0 };
		Dir top = parseDir(json, pos);
		if (parent == null) {
			c.refuse("目标文件夹不存在");
		} else if (top == null || pos[0] != json.length()) {
			c.refuse("文件夹结构无法识别");
		} else {
			List<Node> created = new ArrayList<Node>();
			create(top, parent.id, c.user.loginName, created);
			c.send(rows(created));
		}
	}

	/**
	 * Parses {'name':'..','childNodes':[..]} at pos[0], leniently: a name runs up to the next
	 * "','childNodes':[" (names are not escaped), and stray commas and blanks between children are
	 * skipped. Returns null when the text does not fit.
	 */
	private static Dir parseDir(String s, int[] pos) {
		String head = "{'name':'", tail = "','childNodes':[";
		int end = s.startsWith(head, pos[0]) ? s.indexOf(tail, pos[0] + head.length()) : -1;
		if (end < 0) {
			return null;
		}
		Dir dir = new Dir();
		dir.name = s.substring(pos[0] + head.length(), end);
		pos[0] = end + tail.length();
		while (pos[0] < s.length()) {
			char ch = s.charAt(pos[0]);
			if (ch == ',' || Character.isWhitespace(ch)) {
				pos[0]++;
			} else if (ch == '{') {
				Dir child = parseDir(s, pos);
				if (child == null) {
					return null;
				}
				dir.children.add(child);
			} else if (s.startsWith("]}", pos[0])) {
				pos[0] += 2;
				return dir.name.isEmpty() ? null : dir;
			} else {
				return null;
			}
		}
		return null;
	}

	private void create(Dir dir, int parentId, String owner, List<Node> created) {
		Node n = state.addNode(owner, parentId, "0", dir.name, 0);
		created.add(n);
		for (Dir child : dir.children) {
			create(child, n.id, owner, created);
		}
	}

	/** fileEdit.do: updateflag=1 renames; otherwise publishes when is_public is "1", else unpublishes. */
	void edit(Call c) throws IOException {
		Node n = own(c, c.param("fid"));
		String name = name(c.param("fileName"));
		if (n == null) {
			c.refuse("文件不存在");
		} else if (!"1".equals(c.param("updateflag"))) {
			boolean on = "1".equals(c.param("is_public"));
			publish(n, on, c.param("accessPsw"));
			c.ok(on ? n.publicUrl : "已取消公开");
		} else if (name == null) {
			c.refuse("名称不能为空");
		} else {
			n.rename(name);
			c.ok("重命名成功");
		}
	}

	/** Makes a node public with the access code (keeping its URL if it already was), or private. */
	private void publish(Node n, boolean on, String accessPsw) {
		if (!on) {
			n.publicUrl = "";
			n.accessPsw = "";
			return;
		}
		if (n.publicUrl.isEmpty()) {
			n.publicUrl = "http://vdisk.vendor.example/s/" + state.token(8);
		}
		n.accessPsw = accessPsw == null ? "" : accessPsw;
	}

	/** fileShare.do: publishes (is_public=1, code sharePass) or unpublishes every fid. */
	void share(Call c) throws IOException {
		List<Node> list = ownAll(c, c.params("fid"));
		boolean on = "1".equals(c.param("is_public"));
		if (list == null) {
			c.refuse("文件不存在");
			return;
		}
		for (Node n : list) {
			publish(n, on, c.param("sharePass"));
		}
		c.ok(on ? "公开成功" : "已取消公开");
	}

	/** fileDelete.do: deletes every fid with everything below it. */
	void delete(Call c) throws IOException {
		List<Node> list = ownAll(c, c.params("fid"));
		if (list == null) {
			c.refuse("文件不存在");
			return;
		}
		for (Node n : list) {
			if (n.id == c.user.rootId || n.id == c.user.cameraId || n.id == c.user.videoId) {
				c.refuse("系统文件夹不能删除");
				return;
			}
		}
		for (Node n : list) {
			state.removeTree(state.nodes, n);
		}
		c.ok("删除成功");
	}

	/** fileMove.do: moves folderid into parentIdForMove, but never a folder into its own subtree. */
	void move(Call c) throws IOException {
		Node n = own(c, c.param("folderid"));
		Node target = ownFolder(c, c.param("parentIdForMove"));
		if (n == null || target == null) {
			c.refuse("文件或目标文件夹不存在");
			return;
		}
		for (Node p = target; p != null; p = state.nodes.get(p.parentId)) {
			if (p == n) {
				c.refuse("不能移动到自身或其子文件夹中");
				return;
			}
		}
		n.parentId = target.id;
		relevel(n, target.level + 1);
		c.ok("移动成功");
	}

	private void relevel(Node n, int level) {
		n.level = level;
		for (Node child : state.children(state.nodes, n.id)) {
			relevel(child, level + 1);
		}
	}
}
