/*
 * Builds a NotepadInfo for a note list entry, using the brief key as the summary instead of the
 * full content that NotepadContentParser reads. It also stores the same sortId key that
 * NotepadTypeParser stores as a sort ID.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.NotepadInfo;
import com.lorsanex.vdisk.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotepadInfoParser extends AbstractParser<NotepadInfo> {

	private static final boolean DEBUG = false;

	public NotepadInfoParser() {

	}

	@Override
	public NotepadInfo parseInner(String response) throws JSONException, IOException, BaseException, ParseException {

		NotepadInfo notepadInfo = new NotepadInfo();
		JSONObject js = new JSONObject(response);

		String id = getString(js, "id");
		String title = getString(js, "title");
		String summary = getString(js, "brief");
		String createTime = getString(js, "createTime");
		String updateTime = getString(js, "updateTime");
		String sortId = getString(js, "sortId");
		
		notepadInfo.setId(id);
		// Title and brief are decoded from Base64 and turned into text with the platform default
		// charset, as in NotepadContentParser.
		notepadInfo.setTitle(new String(Base64.decodeBase64(title.getBytes())));
		notepadInfo.setSummary(new String(Base64.decodeBase64(summary.getBytes())));
		notepadInfo.setCreateTime(createTime);
		notepadInfo.setUpdateTime(updateTime);
		notepadInfo.setSortID(sortId);
		return notepadInfo;

	}
}
