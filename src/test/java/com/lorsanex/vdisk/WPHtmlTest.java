/*
 * Converts note HTML to editor text with WPHtml.fromHtml and back with toHtml. The checks cover
 * the span kinds, paragraph wrapping and how character references are written and then decoded by
 * EscapeUtils.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;

import com.lorsanex.vdisk.util.EscapeUtils;
import com.lorsanex.vdisk.view.WPHtml;
import com.lorsanex.vdisk.view.WPUnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WPHtmlTest {

	/**
	 * toHtml writes non-ASCII as character references, so the result is unescaped to compare it
	 * with readable HTML.
	 */
	private static String roundTrip(String html) {
		Spanned text = WPHtml.fromHtml(html, RuntimeEnvironment.getApplication(), null);
		return EscapeUtils.unescapeHtml(WPHtml.toHtml(text));
	}

	/** The editor's spans survive note HTML to editor text and back; underline becomes WPUnderlineSpan. */
	@Test
	public void editorSpansRoundTrip() {
		String html = "<p><strong>粗</strong><em>斜</em><u>下</u><strike>删</strike>"
				+ "<a href=\"http://a.example/\">链</a> a &lt;b&gt;</p>";
		// The unescape also turns the escaped &lt;b&gt; into a literal <b>, so the expected string
		// swaps it in.
		assertEquals(html.replace("&lt;b&gt;", "<b>"), roundTrip(html));
		Spanned text = WPHtml.fromHtml("<u>下</u>", RuntimeEnvironment.getApplication(), null);
		assertEquals(1, text.getSpans(0, text.length(), WPUnderlineSpan.class).length);
		// Loose text before a paragraph gets a paragraph of its own, and the <br> stays inside it.
		assertEquals("<p>一<br>二</p><p>三</p>", roundTrip("一<br>二<p>三</p>"));
	}

	/** Non-ASCII is written as character references, which the editor decodes before saving. */
	@Test
	public void escapesAreDecoded() {
		Spanned text = WPHtml.fromHtml("记 😀", RuntimeEnvironment.getApplication(), null);
		// The emoji becomes one reference for its code point 0x1F600 (128512), not two surrogate
		// halves.
		assertEquals("<p>&#35760; &#128512;</p>", WPHtml.toHtml(text));
		// Malformed references such as &x; and &#zz; are left as they are. &nbsp; decodes to
		// U+00A0, which is mapped to a space before the compare.
		assertEquals("记 😀 &x; &#zz; a&b", EscapeUtils.unescapeHtml("&#35760;&nbsp;&#x1F600; &x; &#zz; a&amp;b")
				.replace('\u00a0', ' '));
	}
}
