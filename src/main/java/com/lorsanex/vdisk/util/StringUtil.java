/*
 * Stateless helpers: htmlToText uses EscapeUtils to decode entities, and the size thresholds are
 * powers of 1024.
 */
package com.lorsanex.vdisk.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * String helpers for input checks, sizes, timestamps and note summaries. All are null-safe.
 */
public final class StringUtil {

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private static final long KB = 1024;
	private static final long MB = KB * 1024;
	private static final long GB = MB * 1024;

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True when s has from min to max characters.
	 */
	public static boolean checkLength(String s, int min, int max) {
		if (s == null) {
			return false;
		}
		int length = s.length();
		return length >= min && length <= max;
	}

	public static boolean checkEmail(String s) {
		return isEmailFormat(s);
	}

	public static boolean isEmailFormat(String s) {
		if (s == null) {
			return false;
		}
		return EMAIL_PATTERN.matcher(s.trim()).matches();
	}

	/**
	 * A size in base 1024 with B, KB, MB or GB, e.g. "1.5MB".
	 */
	public static String formatSize(long bytes) {
		// '0.##' keeps at most two decimals and drops trailing zeros: 1536 gives '1.5KB', 1024
		// gives '1KB', 1023 gives '1023B'.
		DecimalFormat df = new DecimalFormat("0.##");
		if (bytes < KB) {
			return bytes + "B";
		} else if (bytes < MB) {
			return df.format((double) bytes / KB) + "KB";
		} else if (bytes < GB) {
			return df.format((double) bytes / MB) + "MB";
		} else {
			return df.format((double) bytes / GB) + "GB";
		}
	}

	/**
	 * The current time as "yyyy-MM-dd HH:mm:ss"; such values sort as strings.
	 */
	public static String getCurrentTime() {
		// A new SimpleDateFormat is made per call because that class is not safe to share between
		// threads; the default time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * The current time as "yyyyMMddHHmmss", safe in a file name.
	 */
	public static String nowTimeString() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * The plain text of html: tags removed, entities decoded, trimmed and cut to maxChars.
	 */
	public static String htmlToText(String html, int maxChars) {
		if (html == null) {
			return "";
		}
		// Tags are removed before decoding, so '<p>a &lt;b&gt;</p>' yields 'a <b>' instead of
		// losing the decoded '<b>' as a tag.
		String text = EscapeUtils.unescapeHtml(html.replaceAll("<[^>]*>", "")).trim();
		if (text.length() > maxChars) {
			text = text.substring(0, maxChars);
		}
		return text;
	}
}
