package backend;

import static backend.BackendServer.toInt;

import backend.BackendServer.Call;
import backend.BackendState.DiskNode;
import backend.BackendState.Node;
import backend.BackendState.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploads and downloads of the replacement backend. Contents
 * are blobs shared by all users and keyed by md5; a multipart upload stores its part "uploaded_file"
 * under the md5 of its bytes, a body-less one takes the blob named by fileMD5 when its size matches.
 * Personal uploads are refused past the user's pSpace. Who may read a file is said in
 * {@link BackendServer}.
 */
class TransferApi {

	/** The obfuscated upload parameters: target folder or disk id, and size in bytes. */
	private static final String FOLDER = "VD2C393F90A6871M9K5", SIZE = "PL87A72MBC31F97E0C1";
	private static final String OCTET = "application/octet-stream";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,9})-");

	private final BackendState state;
	private final TreeApi tree;

	TransferApi(BackendState state, TreeApi tree) {
		this.state = state;
		this.tree = tree;
	}

	/** filemobilecheck.do: "1" when a blob with this md5 and size is stored (the upload may then omit its body), else "0". */
	void check(Call c) throws IOException {
		byte[] blob = state.blob(c.param("fileMD5"));
		if (blob != null && String.valueOf(blob.length).equals(c.param("fileSize"))) {
			c.ok("文件已存在");
		} else {
			c.refuse("文件不存在");
		}
	}

	/** fileMd5Operator.do: into folder VD2C..., or (from=camera|video) into the user's camera or video folder. */
	void upload(Call c) throws IOException {
		User u = c.user;
		String from = c.param("from");
		int fixed = "camera".equals(from) ? u.cameraId : "video".equals(from) ? u.videoId : 0;
		Node folder = tree.ownFolder(c, fixed != 0 ? String.valueOf(fixed) : c.param(FOLDER));
		String name = TreeApi.name(c.param("uploadFileName"));
		String md5 = folder == null || name == null ? null : content(c);
		if (folder == null) {
			c.refuse("目标文件夹不存在");
		} else if (name == null) {
			c.refuse("文件名不能为空");
		} else if (md5 == null) {
			c.refuse("文件内容不存在，请重新上传");
		} else if (state.usedSpace(u.loginName) + state.blob(md5).length > u.pSpace) {
			c.refuse("空间不足");
		} else {
			Node n = state.addNode(u.loginName, folder.id, "1", name, state.blob(md5).length);
			n.blobMd5 = md5;
			c.send(TreeApi.fileMessage(n, fixed == 0 ? String.valueOf(n.id) : n.id + "|" + folder.id));
		}
	}

	/** pvFileUpload.do: a file into disk VD2C..., by its owner or a friend it is shared with. */
	void diskUpload(Call c) throws IOException {
		DiskNode disk = state.diskNodes.get(toInt(c.param(FOLDER)));
		String name = TreeApi.name(c.param("uploadFileName"));
		String md5 = disk == null || name == null ? null : content(c);
		if (disk == null || disk.level != 2 || !state.member(c.user, disk)) {
			c.refuse("网盘不存在或没有上传权限");
		} else if (name == null) {
			c.refuse("文件名不能为空");
		} else if (md5 == null) {
			c.refuse("文件内容不存在，请重新上传");
		} else {
			DiskNode n = state.addDiskNode(disk.owner, disk.id, "1", name, state.blob(md5).length);
			n.blobMd5 = md5;
			c.send(TreeApi.fileMessage(n, String.valueOf(n.id)));
		}
	}

	/** The md5 of an upload's stored content, or null when it has none (see the class comment). */
	private String content(Call c) {
		String type = String.valueOf(c.header("Content-Type"));
		int b = type.indexOf("boundary=");
		if (type.toLowerCase().startsWith("multipart/form-data") && b > 0) {
			String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
			byte[] data = part(c.body, boundary, "uploaded_file");
			return data == null ? null : state.putBlob(data);
		}
		String md5 = c.param("fileMD5");
		byte[] blob = state.blob(md5);
		return blob != null && String.valueOf(blob.length).equals(c.param(SIZE)) ? md5.toLowerCase() : null;
	}

	/** The content of the multipart/form-data part with the given name, or null. */
	static byte[] part(byte[] body, String boundary, String name) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// The first delimiter has no CRLF before it; each part's headers follow its delimiter line.
		int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (at >= 0) {
			int headers = at + delimiter.length, end = indexOf(body, blank, headers);
			int next = end < 0 ? -1 : indexOf(body, delimiter, end + 4);
			if (next < 0) {
				return null;
			}
			String head = new String(body, headers, end - headers, StandardCharsets.ISO_8859_1);
			if (head.contains("; name=\"" + name + "\"")) {
				return Arrays.copyOfRange(body, end + 4, next);
			}
			at = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	/** The content of a file the request may read (rule in BackendServer's comment), or null. */
	private byte[] readable(Call c, Node n) {
		if (n == null || n.isFolder()) {
			return null;
		}
		boolean may;
		if (n instanceof DiskNode) {
			DiskNode disk = state.diskOf((DiskNode) n);
			may = disk != null && (c.user == null ? disk.status == 20 : state.member(c.user, disk));
		} else {
			may = c.user == null ? !n.publicUrl.isEmpty() : n.owner.equals(c.user.loginName);
		}
		return may ? state.blob(n.blobMd5) : null;
	}

	/** download.do: a personal file, or a disk file whose id the app sends here on a later download. */
	void download(Call c) throws IOException {
		int id = toInt(c.param("fid"));
		serve(c, state.nodes.containsKey(id) ? state.nodes.get(id) : state.diskNodes.get(id));
	}

	/** pvFileDownload.do: a disk file. */
	void diskDownload(Call c) throws IOException {
		serve(c, state.diskNodes.get(toInt(c.param("fid"))));
	}

	/**
	 * Sends a file's bytes, identity encoded with Content-Length; "Range: bytes=N-" gives 206 with the
	 * bytes from N (416 past the end). Refusals are 404 with an empty body.
	 */
	private void serve(Call c, Node n) throws IOException {
		byte[] data = readable(c, n);
		Matcher range = RANGE.matcher(String.valueOf(c.header("Range")));
		if (data == null) {
			c.status(404);
		} else if (!range.matches()) {
			c.sendBytes(200, OCTET, data, 0);
		} else if (Integer.parseInt(range.group(1)) >= data.length) {
			c.ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			c.status(416);
		} else {
			int from = Integer.parseInt(range.group(1));
			c.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			c.sendBytes(206, OCTET, data, from);
		}
	}

	/** view.do: the stored bytes of an image, from the disks with typeFlag=public; 404 when not readable. */
	void thumbnail(Call c) throws IOException {
		int id = toInt(c.param("fid"));
		Node n = "public".equals(c.param("typeFlag")) ? state.diskNodes.get(id) : state.nodes.get(id);
		byte[] data = readable(c, n);
		if (data == null) {
			c.status(404);
		} else {
			String type = n.fileType.equals("jpg") ? "jpeg" : n.fileType;
			c.sendBytes(200, "image/" + type, data, 0);
		}
	}

	/**
	 * downloads/download.do: a public personal file for its access code. A wrong code gets 200 with no Content-Length and
	 * an empty (chunked) body, which the client takes for "wrong password".
	 */
	void codeDownload(Call c) throws IOException {
		Node n = state.nodes.get(toInt(c.param("id")));
		byte[] data = n == null || n.isFolder() || n.publicUrl.isEmpty() ? null : state.blob(n.blobMd5);
		if (data == null) {
			c.status(404);
		} else if (!n.accessPsw.equals(c.param("password"))) {
			c.ex.sendResponseHeaders(200, 0);
		} else {
			c.sendBytes(200, OCTET, data, 0);
		}
	}
}
