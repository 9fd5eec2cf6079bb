package backend;

import static backend.BackendServer.array;
import static backend.BackendServer.obj;

import backend.BackendServer.Call;
import backend.BackendState.Note;
import backend.BackendState.Sort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The notepad of the replacement backend, by the {@code flag} of
 * sortOperator.do and notepadOperator.do. Every user has the built-in sort "0" (未分类), which cannot be
 * renamed or deleted. Replies carry note titles, briefs (the first 50 characters of the content's plain
 * text) and contents as Base64 of UTF-8.
 */
class NotepadApi {

	private final BackendState state;

	NotepadApi(BackendState state) {
		this.state = state;
	}

	/** sortOperator.do: flag 3 list, 1 add, 2 rename, 4 delete. */
	void sorts(Call c) throws IOException {
		Sort sort = state.sorts.get(String.valueOf(c.param("sortId")));
		if (sort != null && !sort.owner.equals(c.user.loginName)) {
			sort = null;
		}
		String name = TreeApi.name(c.param("sortName"));
		switch (String.valueOf(c.param("flag"))) {
		case "3":
			List<String> rows = new ArrayList<String>();
			rows.add(obj("sortId", "0", "sortName", "未分类", "introduction", "", "createTime", "", "updateTime", ""));
			for (Sort s : state.sorts.values()) {
				if (s.owner.equals(c.user.loginName)) {
					rows.add(obj("sortId", s.id, "sortName", s.name, "introduction", s.introduction, "createTime",
							s.createTime, "updateTime", s.updateTime));
				}
			}
			c.send(array(rows));
			break;
		case "1":
			if (name == null) {
				c.refuse("分类名称不能为空");
				break;
			}
			sort = new Sort();
			sort.id = String.valueOf(state.newId());
			sort.owner = c.user.loginName;
			sort.name = name;
			sort.createTime = sort.updateTime = state.now();
			state.sorts.put(sort.id, sort);
			c.ok("添加成功");
			break;
		case "2":
			if (sort == null || name == null) {
				c.refuse(sort == null ? "分类不存在" : "分类名称不能为空");
				break;
			}
			sort.name = name;
			sort.updateTime = state.now();
			c.ok("修改成功");
			break;
		case "4":
			if (sort == null) {
				c.refuse("分类不存在");
				break;
			}
			for (Note n : state.notes.values()) {
				if (n.sortId.equals(sort.id)) {
					n.sortId = "0";
				}
			}
			state.sorts.remove(sort.id);
			c.ok("删除成功");
			break;
		default:
			c.refuse("操作无法识别");
		}
	}

	/** notepadOperator.do: flag 4 list, 6 content, 1 add, 2 edit, 3 delete. */
	void notes(Call c) throws IOException {
		Note note = state.notes.get(String.valueOf(c.param("id")));
		if (note != null && !note.owner.equals(c.user.loginName)) {
			note = null;
		}
		String flag = String.valueOf(c.param("flag"));
		if (note == null && (flag.equals("6") || flag.equals("2") || flag.equals("3"))) {
			c.refuse("记事不存在");
			return;
		}
		switch (flag) {
		case "4":
			// Every note of the user, whatever sortId asks: the client filters by sort itself.
			List<String> rows = new ArrayList<String>();
			for (Note n : state.notes.values()) {
				if (n.owner.equals(c.user.loginName)) {
					rows.add(obj("id", n.id, "title", b64(n.title), "brief", b64(brief(n.content)), "createTime",
							n.createTime, "updateTime", n.updateTime, "sortId", n.sortId));
				}
			}
			c.send(array(rows));
			break;
		case "6":
			c.send(obj("code", "1", "id", note.id, "title", b64(note.title), "content", b64(note.content),
					"createTime", note.createTime, "updateTime", note.updateTime));
			break;
		case "1":
			note = new Note();
			note.id = String.valueOf(state.newId());
			note.owner = c.user.loginName;
			note.sortId = "0";
			note.title = note.content = "";
			note.createTime = state.now();
			state.notes.put(note.id, note);
			save(c, note);
			c.ok(note.id);
			break;
		case "2":
			save(c, note);
			c.ok("保存成功");
			break;
		case "3":
			state.notes.remove(note.id);
			c.ok("删除成功");
			break;
		default:
			c.refuse("操作无法识别");
		}
	}

	/** Takes the given title, content and (a known) sortId into the note. */
	private void save(Call c, Note note) {
		String sortId = c.param("sortId");
		Sort sort = state.sorts.get(String.valueOf(sortId));
		if ("0".equals(sortId) || sort != null && sort.owner.equals(c.user.loginName)) {
			note.sortId = sortId;
		}
		if (c.param("title") != null) {
			note.title = c.param("title");
		}
		if (c.param("content") != null) {
			note.content = c.param("content");
		}
		note.updateTime = state.now();
	}

	/** The first 50 characters of the plain text of HTML content. */
	static String brief(String html) {
		String text = html.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
		return text.length() > 50 ? text.substring(0, 50) : text;
	}

	private static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
