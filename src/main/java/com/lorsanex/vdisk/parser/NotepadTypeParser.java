/*
 * Builds a NotepadType from one JSON object, copying its sort id, name, introduction and
 * timestamps as plain strings. Unlike the note parsers, it decodes nothing.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.NotepadType;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotepadTypeParser extends AbstractParser<NotepadType> {

	private static final boolean DEBUG = false;

	public NotepadTypeParser() {

	}

	@Override
	public NotepadType parseInner(String response) throws JSONException, IOException, BaseException, ParseException {

		NotepadType notepadtypeInfo = new NotepadType();
		JSONObject js = new JSONObject(response);

			// The id comes from the sortId key. Any missing key becomes an empty string rather
			// than an error, so parsing fails only on malformed JSON.
			String id = getString(js, "sortId");
			String sortName = getString(js, "sortName");
			String introduction = getString(js, "introduction");
			String createTime = getString(js, "createTime");
			String updateTime = getString(js, "updateTime");
			notepadtypeInfo.setSortID(id);
			notepadtypeInfo.setSortName(sortName);
			notepadtypeInfo.setIntroduction(introduction);
			notepadtypeInfo.setCreateTime(createTime);
			notepadtypeInfo.setUpdateTime(updateTime);
		return notepadtypeInfo;

	}
}
