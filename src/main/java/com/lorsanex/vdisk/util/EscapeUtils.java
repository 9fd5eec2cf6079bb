/*
 * Scans the string once from left to right. Each '&' with a later ';' is tried through
 * toCodePoint, which looks up the name table or parses a decimal or hex number. A recognised
 * reference becomes its code point, and scanning resumes after the ';'. Otherwise only the '&' is
 * copied and scanning goes on at the next character.
 */
package com.lorsanex.vdisk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes HTML character references in the editor's HTML: numeric ones (&#NNN; and &#xHH;, as
 * WPHtml.toHtml writes every non-ASCII character) and the basic named entities. Anything that is
 * not a known reference is left as it is.
 */
public final class EscapeUtils {

	private static final Map<String, Integer> ENTITIES = new HashMap<String, Integer>();
	static {
		ENTITIES.put("amp", (int) '&');
		ENTITIES.put("lt", (int) '<');
		ENTITIES.put("gt", (int) '>');
		ENTITIES.put("quot", (int) '"');
		ENTITIES.put("apos", (int) '\'');
		ENTITIES.put("nbsp", 0x00a0);
	}

	private EscapeUtils() {
	}

	public static String unescapeHtml(String str) {
		// A string without '&' is returned as the same object, with no copy.
		if (str == null || str.indexOf('&') < 0) {
			return str;
		}
		int length = str.length();
		StringBuilder sb = new StringBuilder(length);
		int i = 0;
		while (i < length) {
			char c = str.charAt(i);
			if (c == '&') {
				int semi = str.indexOf(';', i + 1);
				// '&;' fails this test and stays literal. The ';' found may belong to later text:
				// '& x;' tries ' x', which is no entity, so the '&' is kept.
				if (semi > i + 1) {
					int codePoint = toCodePoint(str.substring(i + 1, semi));
					if (codePoint >= 0) {
						sb.appendCodePoint(codePoint);
						i = semi + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * The character an entity name (between '&' and ';') stands for, or -1 if it is none.
	 */
	private static int toCodePoint(String entity) {
		if (entity.charAt(0) != '#') {
			Integer value = ENTITIES.get(entity);
			return value == null ? -1 : value.intValue();
		}
		int codePoint;
		try {
			if (entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')) {
				codePoint = Integer.parseInt(entity.substring(2), 16);
			} else {
				// Example: '#65' parses to 65 and becomes 'A'. A bare '#' parses an empty string,
				// throws, and gives -1.
				codePoint = Integer.parseInt(entity.substring(1));
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		// Negative or too-large values such as '#-5' are rejected here, so appendCodePoint only
		// ever gets a valid code point.
		return Character.isValidCodePoint(codePoint) ? codePoint : -1;
	}
}
