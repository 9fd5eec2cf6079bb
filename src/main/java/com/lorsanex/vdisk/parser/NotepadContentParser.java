/*
 * Builds a NotepadInfo that holds a note's full text from one JSON object. Title and content
 * arrive Base64-encoded and are decoded, while id and times are stored as received.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.NotepadInfo;
import com.lorsanex.vdisk.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotepadContentParser extends AbstractParser<NotepadInfo> {

	private static final boolean DEBUG = false;

	public NotepadContentParser() {

	}

	@Override
	public NotepadInfo parseInner(String response) throws JSONException, IOException, BaseException, ParseException {

		NotepadInfo notepadInfo = new NotepadInfo();
		JSONObject js = new JSONObject(response);

		String id = getString(js, "id");
		String title = getString(js, "title");
		String content = getString(js, "content");
		String createTime = getString(js, "createTime");
		String updateTime = getString(js, "updateTime");
		
		notepadInfo.setId(id);
		// getBytes and new String both use the platform default charset, so the decoded text is
		// right only when that charset matches the one used to encode the note.
		notepadInfo.setTitle(new String(Base64.decodeBase64(title.getBytes())));
		notepadInfo.setContent(new String(Base64.decodeBase64(content.getBytes())));
		notepadInfo.setCreateTime(createTime);
		notepadInfo.setUpdateTime(updateTime);
		
		return notepadInfo;

	}
}
