/*
 * Parses a JSON array by handing each element to a sub-parser and collecting the results in a
 * Group. This lets any item parser be reused for list responses.
 */
package com.lorsanex.vdisk.parser;

import android.text.TextUtils;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.BaseType;
import com.lorsanex.vdisk.model.Group;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class GroupParser<T extends BaseType> extends AbstractParser<Group<T>> {

	private static final Logger LOG = Logger.getLogger(GroupParser.class.getCanonicalName());

	private final Parser<? extends T> mSubParser;

	private static final boolean DEBUG = false;

	public GroupParser(Parser<? extends T> subParser) {
		mSubParser = subParser;
	}

	@Override
	public Group<T> parseInner(String response) throws ParseException, BaseException, JSONException {

		Group<T> group = new Group<T>();
		// A null or empty response returns an empty group without calling the JSON parser.
		if (!TextUtils.isEmpty(response)) {
			JSONArray array = new JSONArray(response);
			for (int i = 0; i < array.length(); i++) {
				// Each element is passed as text to the sub-parser's own parse. A
				// RedirectsException or ParseException for one element therefore aborts the whole
				// list.
				T item = mSubParser.parse(array.getString(i));
				group.add(item);
			}
			return group;
		}
		return group;
	}
}
