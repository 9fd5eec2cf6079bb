/*
 * Base for the JSON parsers. Subclasses implement parseInner, and the final parse method wraps it
 * so callers see IO and JSON failures only as BaseException subtypes. The static get helpers read
 * a key with a fallback of false, 0.0, 0 or the empty string when the key is absent. This lets
 * subclasses read optional fields without try blocks.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.BaseType;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract json parse implementation class.
 * 
 * @param <T>
 *            The result type.
 */
public abstract class AbstractParser<T extends BaseType> implements Parser<T> {

	private static final Logger LOG = Logger.getLogger(AbstractParser.class.getCanonicalName());

	private static final boolean DEBUG = false;

	protected static boolean getBoolean(JSONObject obj, String name) {
		boolean value = false;
		if (obj.has(name)) {
			value = obj.optBoolean(name, false);
		}
		return value;
	}

	protected static double getDouble(JSONObject obj, String name) {
		double value = 0.0d;
		if (obj.has(name)) {
			value = obj.optDouble(name, 0.0d);
		}
		return value;
	}

	protected static int getInt(JSONObject obj, String name) {
		int value = 0;
		if (obj.has(name)) {
			value = obj.optInt(name, 0);
		}
		return value;
	}

	/**
	 * Returns the value of the given key, or an empty string if it is missing or null.
	 */
	protected static String getString(JSONObject obj, String name) {
		String value = "";
		if (obj.has(name) && !obj.isNull(name)) {
			value = obj.optString(name, "");
		}
		return value;
	}

	@Override
	public final T parse(String json) throws ParseException, BaseException,RedirectsException {
		int num = 0;
		try {
			// BaseException subtypes from parseInner, and unchecked exceptions such as
			// NumberFormatException, pass through untouched; only IOException and JSONException
			// are converted below.
			return parseInner(json);
		} catch (IOException e) {
			throw new ParseException(e.getMessage());
		} catch (JSONException e) {
			// code 10 in the response means the session has expired
			try {
				// The raw text is parsed again only to look for a code. If the text is not valid
				// JSON or the code is not integer text, the exception is swallowed, num stays 0,
				// and the original error becomes a ParseException.
				JSONObject jo = new JSONObject(json);
				num = Integer.valueOf(getString(jo, "code"));
			} catch (Exception ex) {}
			// Example: FriendInfoParser given {"code":"10"} fails at getJSONArray("content") with
			// a JSONException; here the code reads as 10, so a RedirectsException is thrown
			// instead of a ParseException.
			if(num == 10) {
				throw new RedirectsException("需要重新登录");
			}
			
			throw new ParseException(e.getMessage());
		}
	}
	
	protected abstract T parseInner(String json) throws JSONException, IOException, BaseException, ParseException;
}
