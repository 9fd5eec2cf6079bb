package backend;

import static backend.BackendServer.array;
import static backend.BackendServer.obj;
import static backend.BackendServer.toInt;

import backend.BackendServer.Call;
import backend.BackendState.DiskNode;
import backend.BackendState.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Public disks and friends of the replacement backend. A user's friends are all the other registered
 * users (see {@link BackendServer}). Only the owner manages a disk; friends it is shared with may list
 * it (publicDiskFriendFileList.do), read and upload its files.
 */
class DiskApi {

	private final BackendState state;

	DiskApi(BackendState state) {
		this.state = state;
	}

	/** The user's row of the disk tree with the given id at the given level (2 disk, 3 file), or null. */
	private DiskNode own(Call c, String id, int level) {
		DiskNode n = state.diskNodes.get(toInt(id));
		return n != null && n.level == level && n.owner.equals(c.user.loginName) ? n : null;
	}

	/** The rows of all the given ids, or null when there are none or one is not the user's. */
	private List<DiskNode> ownAll(Call c, List<String> ids, int level) {
		List<DiskNode> list = new ArrayList<DiskNode>();
		for (String id : ids) {
			DiskNode n = own(c, id, level);
			if (n == null) {
				return null;
			}
			list.add(n);
		}
		return list.isEmpty() ? null : list;
	}

	/** One DiskMessage element; a file shows its disk's status. */
	private String row(DiskNode n) {
		DiskNode disk = state.diskOf(n);
		List<String> friends = new ArrayList<String>();
		if (n == disk) {
			for (String name : disk.friends) {
				friends.add(obj("friendName", name));
			}
		}
		return obj("id", n.id, "parentId", n.parentId, "type", n.type, "status", disk == null ? 30 : disk.status,
				"updateTime", n.createTime, "fileName", n.fileName, "fileType", n.fileType, "fileSize", n.fileSize,
				"publicUrl", n.publicUrl, "accessPsw", n.accessPsw, "storeFile", n.storeFile, "friendNames",
				n == disk ? array(friends) : "", "userName", n.owner);
	}

	/** publicDiskFolderList.do: the user's disk tree: root, 我的公共盘 container, disks, their files. */
	void list(Call c) throws IOException {
		List<String> rows = new ArrayList<String>();
		for (DiskNode n : state.diskNodes.values()) {
			if (n.owner.equals(c.user.loginName)) {
				rows.add(row(n));
			}
		}
		c.send(array(rows));
	}

	/** publicDiskFriendFileList.do: the disks other users share with the user, with their files. */
	void friendDisks(Call c) throws IOException {
		List<String> rows = new ArrayList<String>();
		for (DiskNode n : state.diskNodes.values()) {
			DiskNode disk = state.diskOf(n);
			if (disk != null && !disk.owner.equals(c.user.loginName) && state.member(c.user, disk)) {
				rows.add(row(n));
			}
		}
		c.send(array(rows));
	}

	/** publicDiskCreate.do: a new private disk in the user's container (whatever parentId says); message = its id. */
	void create(Call c) throws IOException {
		String name = TreeApi.name(c.param("publicDiskName"));
		if (name == null) {
			c.refuse("网盘名称不能为空");
		} else {
			c.ok(String.valueOf(state.addDiskNode(c.user.loginName, c.user.containerId, "0", name, 0).id));
		}
	}

	/** publicDiskEdit.do: renames a disk. */
	void rename(Call c) throws IOException {
		rename(c, own(c, c.param("fid"), 2), c.param("publicDiskName"));
	}

	/** pvFileEdit.do: renames a file in a disk. */
	void renameFile(Call c) throws IOException {
		rename(c, own(c, c.param("fid"), 3), c.param("fileName"));
	}

	private void rename(Call c, DiskNode n, String raw) throws IOException {
		String name = TreeApi.name(raw);
		if (n == null) {
			c.refuse("文件不存在");
		} else if (name == null) {
			c.refuse("名称不能为空");
		} else {
			n.rename(name);
			n.createTime = state.now();
			c.ok("修改成功");
		}
	}

	/** publicDiskDelete.do: deletes disks with their files. */
	void delete(Call c) throws IOException {
		remove(c, ownAll(c, c.params("fid"), 2));
	}

	/** pvFileDelete.do: deletes files in the user's disks. */
	void deleteFiles(Call c) throws IOException {
		remove(c, ownAll(c, c.params("fid"), 3));
	}

	private void remove(Call c, List<DiskNode> list) throws IOException {
		if (list == null) {
			c.refuse("文件不存在");
			return;
		}
		for (DiskNode n : list) {
			state.removeTree(state.diskNodes, n);
		}
		c.ok("删除成功");
	}

	/** publicDiskEditStatus.do: status 20 shares with exactly the friendName list, 30 makes private (no friends). */
	void setStatus(Call c) throws IOException {
		List<DiskNode> list = ownAll(c, c.params("fid"), 2);
		String status = c.param("status");
		List<String> names = "20".equals(status) ? c.params("friendName") : new ArrayList<String>();
		List<String> friends = new ArrayList<String>();
		for (User f : friends(c.user)) {
			friends.add(f.loginName);
		}
		if (list == null) {
			c.refuse("网盘不存在");
		} else if (!"20".equals(status) && !"30".equals(status)) {
			c.refuse("状态无法识别");
		} else if (!friends.containsAll(names)) {
			c.refuse("好友不存在");
		} else {
			for (DiskNode disk : list) {
				disk.status = toInt(status);
				disk.friends = new ArrayList<String>(names);
			}
			c.ok("20".equals(status) ? "已共享给好友" : "已设为私有");
		}
	}

	/** The user's friends: every other registered user, by login name. */
	private List<User> friends(User u) {
		List<User> list = new ArrayList<User>();
		for (User other : state.users.values()) {
			if (other != u) {
				list.add(other);
			}
		}
		Collections.sort(list, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return a.loginName.compareTo(b.loginName);
			}
		});
		return list;
	}

	/** dirMyFriends.action: the friend list; success is code "200". */
	void friends(Call c) throws IOException {
		List<String> content = new ArrayList<String>();
		for (User f : friends(c.user)) {
			content.add(obj("loginName", f.loginName, "id", f.id, "nickname", f.nickName));
		}
		c.send("{\"code\":\"200\",\"description\":\"成功\",\"content\":" + array(content) + "}");
	}
}
