/*
 * Converts note HTML to editor spans and back. fromHtml parses with the platform's Html.fromHtml
 * plus a placeholder image getter and StrikeTagHandler, then swaps each UnderlineSpan for
 * WPUnderlineSpan. toHtml works through the text in nested passes: quote-span segments, then
 * paragraphs split on newlines, then runs with a fixed set of character styles, then single
 * characters escaped by withinStyle.
 */
package com.lorsanex.vdisk.view;

import org.xml.sax.XMLReader;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.model.NotepadInfo;

/**
 * Converts note HTML to editor text and back. Underlines become WPUnderlineSpan, images show the
 * img_default placeholder and keep their src, and toHtml writes the tags the note editor expects.
 */
public final class WPHtml {

	private WPHtml() {
	}

	/**
	 * Parses note HTML for the editor. note is not used yet (reserved for local media).
	 */
	public static Spanned fromHtml(String source, final Context ctx, NotepadInfo note) {
		// Every image gets the same placeholder whatever its src; setBounds is needed, or the
		// drawable has zero size and does not show.
		Spanned parsed = Html.fromHtml(source, new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String src) {
				Drawable drawable = ctx.getResources().getDrawable(R.drawable.img_default);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				return drawable;
			}
		}, new StrikeTagHandler());

		// A mutable copy is needed to replace spans.
		SpannableStringBuilder text = new SpannableStringBuilder(parsed);
		UnderlineSpan[] underlines = text.getSpans(0, text.length(), UnderlineSpan.class);
		// The new span keeps the old range and flags; without the swap, loaded underlines would
		// not be written back, because toHtml only emits WPUnderlineSpan.
		for (UnderlineSpan underline : underlines) {
			int start = text.getSpanStart(underline);
			int end = text.getSpanEnd(underline);
			int flags = text.getSpanFlags(underline);
			text.removeSpan(underline);
			text.setSpan(new WPUnderlineSpan(), start, end, flags);
		}
		return text;
	}

	/**
	 * Writes editor text as note HTML: {@code <p>} paragraphs, {@code <br>} line breaks,
	 * {@code <strong> <em> <u> <strike> <a href> <img src> <blockquote>}, and non-ASCII characters
	 * as {@code &#NNN;}. The editor's post-processing relies on these exact tag spellings.
	 */
	public static String toHtml(Spanned text) {
		StringBuilder out = new StringBuilder();
		int len = text.length();
		int next;
		// nextSpanTransition cuts the text wherever a quote span starts or ends. Each segment gets
		// one blockquote per quote covering it, so nested quotes nest the tags, and empty text
		// gives an empty string.
		for (int i = 0; i < len; i = next) {
			next = text.nextSpanTransition(i, len, QuoteSpan.class);
			QuoteSpan[] quotes = text.getSpans(i, next, QuoteSpan.class);
			for (int j = 0; j < quotes.length; j++) {
				out.append("<blockquote>");
			}
			withinBlock(out, text, i, next);
			for (int j = 0; j < quotes.length; j++) {
				out.append("</blockquote>");
			}
		}
		return out.toString();
	}

	/**
	 * One newline is a line break, two or more end the paragraph.
	 */
	private static void withinBlock(StringBuilder out, Spanned text, int start, int end) {
		out.append("<p>");
		int next;
		for (int i = start; i < end; i = next) {
			// For a\nb\n\n\nc the parts are a with one newline (a<br>), b with three (b, one <br>,
			// then </p><p>) and c, giving <p>a<br>b<br></p><p>c</p>.
			next = TextUtils.indexOf(text, '\n', i, end);
			if (next < 0) {
				next = end;
			}
			int nl = 0;
			// Counts the whole run of newlines, so none of them is written as text.
			while (next < end && text.charAt(next) == '\n') {
				nl++;
				next++;
			}
			withinParagraph(out, text, i, next - nl);
			if (nl == 1) {
				out.append("<br>");
			} else if (nl > 1) {
				for (int k = 2; k < nl; k++) {
					out.append("<br>");
				}
				// Newlines at the end of the segment add no empty paragraph.
				if (next < end) {
					out.append("</p><p>");
				}
			}
		}
		out.append("</p>");
	}

	private static void withinParagraph(StringBuilder out, Spanned text, int start, int end) {
		int next;
		for (int i = start; i < end; i = next) {
			// Each run has a fixed set of character styles. Tags are opened for the run and closed
			// in reverse order, so a span that crosses another's boundary is closed and reopened,
			// and the tags stay nested.
			next = text.nextSpanTransition(i, end, CharacterStyle.class);
			CharacterStyle[] styles = text.getSpans(i, next, CharacterStyle.class);
			for (int j = 0; j < styles.length; j++) {
				CharacterStyle style = styles[j];
				if (style instanceof StyleSpan) {
					int s = ((StyleSpan) style).getStyle();
					if ((s & Typeface.BOLD) != 0) {
						out.append("<strong>");
					}
					if ((s & Typeface.ITALIC) != 0) {
						out.append("<em>");
					}
				}
				// A plain UnderlineSpan, such as the one on composing text, matches none of these
				// checks and writes no tag.
				if (style instanceof WPUnderlineSpan) {
					out.append("<u>");
				}
				if (style instanceof StrikethroughSpan) {
					out.append("<strike>");
				}
				if (style instanceof URLSpan) {
					out.append("<a href=\"");
					out.append(((URLSpan) style).getURL());
					out.append("\">");
				}
				if (style instanceof ImageSpan) {
					out.append("<img src=\"");
					out.append(((ImageSpan) style).getSource());
					out.append("\">");
					// The placeholder character under the image is not written.
					i = next;
				}
			}

			// After an image, i equals next, so nothing is written for that run.
			withinStyle(out, text, i, next);

			for (int j = styles.length - 1; j >= 0; j--) {
				CharacterStyle style = styles[j];
				if (style instanceof URLSpan) {
					out.append("</a>");
				}
				if (style instanceof StrikethroughSpan) {
					out.append("</strike>");
				}
				if (style instanceof WPUnderlineSpan) {
					out.append("</u>");
				}
				if (style instanceof StyleSpan) {
					int s = ((StyleSpan) style).getStyle();
					if ((s & Typeface.ITALIC) != 0) {
						out.append("</em>");
					}
					if ((s & Typeface.BOLD) != 0) {
						out.append("</strong>");
					}
				}
			}
		}
	}

	/**
	 * Escapes markup characters, writes non-ASCII as {@code &#NNN;} and keeps runs of spaces.
	 */
	private static void withinStyle(StringBuilder out, CharSequence text, int start, int end) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else if (c == '&') {
				out.append("&amp;");
			} else if (Character.isHighSurrogate(c) && i + 1 < end
					&& Character.isLowSurrogate(text.charAt(i + 1))) {
				// A surrogate pair becomes one code point; for example U+1F600 is written as
				// &#128512;.
				out.append("&#").append(Character.toCodePoint(c, text.charAt(i + 1))).append(';');
				i++;
			} else if (c > 0x7E || c < ' ') {
				// Control characters and everything past '~' are written as numbers, e.g. é (0xE9)
				// becomes &#233;.
				out.append("&#").append((int) c).append(';');
			} else if (c == ' ') {
				// A run of n spaces becomes n-1 &nbsp; and one plain space; for example three
				// spaces give &nbsp;&nbsp; and then a space.
				while (i + 1 < end && text.charAt(i + 1) == ' ') {
					out.append("&nbsp;");
					i++;
				}
				out.append(' ');
			} else {
				out.append(c);
			}
		}
	}

	/**
	 * Html.fromHtml leaves strike-through tags to a TagHandler on older platforms.
	 */
	private static class StrikeTagHandler implements Html.TagHandler {

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (!tag.equalsIgnoreCase("strike") && !tag.equalsIgnoreCase("s")
					&& !tag.equalsIgnoreCase("del")) {
				return;
			}
			// Open tags are tracked as zero-length Strike marks at the current end of the output.
			int len = output.length();
			if (opening) {
				// SPAN_MARK_MARK keeps the zero-length mark at its start while text is appended
				// after it.
				output.setSpan(new Strike(), len, len, Spannable.SPAN_MARK_MARK);
				return;
			}
			Strike[] marks = output.getSpans(0, len, Strike.class);
			// A closing tag with no open mark is ignored.
			if (marks.length == 0) {
				return;
			}
			// Takes the last mark found, removes it, and spans from its start to the current end;
			// an empty range gets no span.
			Strike mark = marks[marks.length - 1];
			int start = output.getSpanStart(mark);
			output.removeSpan(mark);
			if (start != len) {
				output.setSpan(new StrikethroughSpan(), start, len,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/** Marks where an open strike-through tag began. */
	private static class Strike {
	}
}
