/*
 * Shared helpers for the parsers of the book's XML files. Subclasses implement parse and open
 * their input through getParser, which reads the cached file through FileCache into a UTF-8 pull
 * parser. inputStreamToString reads a whole stream, and ncr turns numeric character references
 * into text.
 */
package com.raldebex.ebookviewer.xmlparser;

import android.util.Log;
import android.util.Xml;

import com.raldebex.ebookviewer.util.FileCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of the parsers of the book's XML files.
 */
public abstract class XMLParserTemplate {
	/**
	 * Group 1 is the optional x that marks hex and group 2 holds the digits. Hex letters match in
	 * both cases and are rejected later for decimal.
	 */
	private static final Pattern NCR = Pattern.compile("&#([xX]?)([0-9a-fA-F]+);");

	/** The file name of the parsed XML, under the book's cache path. */
	protected String xmlName;

	public abstract <E> ArrayList<?> parse(String url, String key, boolean isDrm);

	/**
	 * @return a parser over the cached file, read as UTF-8; without input when the file can't be
	 *         read
	 */
	public XmlPullParser getParser(String filePath, String key, boolean isDrm) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			InputStream is = FileCache.getInputStream(filePath, key, isDrm);
			parser.setInput(is, "UTF-8");
		} catch (Exception e) {
			Log.d("debug", "parserの生成に失敗しました。");
			e.printStackTrace();
		}
		return parser;
	}

	/** Reads the whole stream as UTF-8 and closes it. */
	protected String inputStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		try {
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			is.close();
		}
		return out.toString("UTF-8");
	}

	/** Replaces numeric character references (&#38; and &#x26;) with their characters. */
	protected String ncr(String str) {
		if (str == null) {
			return null;
		}
		Matcher m = NCR.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			boolean hex = m.group(1).length() > 0;
			String digits = m.group(2);
			// A decimal reference with letters, such as &#1a;, stays in the text, because the next
			// appendReplacement or appendTail copies skipped matches as they are.
			if (!hex && !digits.matches("[0-9]+")) {
				continue;
			}
			int code = Integer.parseInt(digits, hex ? 16 : 10);
			// quoteReplacement stops a $ or \ in the decoded character from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
