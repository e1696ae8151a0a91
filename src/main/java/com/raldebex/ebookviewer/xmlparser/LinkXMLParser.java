/*
 * Reads Link elements into Link objects, first rewriting the raw file so that ampersands in titles
 * and URLs do not break the pull parser. The overridden getParser loads the whole stream into a
 * string and escapes every & before parsing. parse then walks the start tags and takes Page,
 * Title, URL and Kind, cleaning the text attributes with BookXMLParser's helpers and ncr. Any
 * failure triggers one retry with isDrm flipped.
 */
package com.raldebex.ebookviewer.xmlparser;

import android.util.Log;
import android.util.Xml;

import com.raldebex.ebookviewer.entity.Link;
import com.raldebex.ebookviewer.util.FileCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class LinkXMLParser extends XMLParserTemplate {

	public LinkXMLParser() {
		xmlName = "link.xml";
	}

	@Override
	public XmlPullParser getParser(String filePath, String key,
			boolean isDrm){
		XmlPullParser parser = Xml.newPullParser();
		try {
			InputStream fis = FileCache.getInputStream(filePath, key, isDrm);
			// XmlPullParserではリンク中のTitleなどに&が入っていたとき、それをエラーとして扱い、&から文字列が途切れる。
			String after = inputStreamToString(fis);
			// For example, "a&amp;b" becomes "a&#38;amp;b", and the parser returns "a&amp;b". The
			// replace helpers then turn that into "a&b". A raw "a&b" comes back as "a&b".
			after = after.replaceAll("&", "&#38;");
			// getBytes uses the platform default charset, which is UTF-8 on Android, matching the
			// encoding given to setInput.
			InputStream is = new ByteArrayInputStream(after.getBytes());
			parser.setInput(is, "UTF-8");
		} catch (Exception e) {
			Log.d("debug", "parserの生成に失敗しました。");
			e.printStackTrace();
		}
		return parser;
	}

	@Override
	public <E> ArrayList<Link> parse(String url, String key,
			boolean isDrm) {
		return parse(url, key, isDrm, false);
	}
	
	public <E> ArrayList<Link> parse(String url, String key,
			boolean isDrm, boolean retry) {
		XmlPullParser parser = getParser(url, key, isDrm);
		ArrayList<Link> links = new ArrayList<Link>();
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String current_tag = parser.getName();
					if ("Link".equals(current_tag)) {
						Link link = new Link();
						int attr_max = parser.getAttributeCount();
						for (int i = 0; i < attr_max; i++) {
							String attr_name = parser.getAttributeName(i);
							if ("Page".equals(attr_name)) {
								link.setPage(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if ("Title".equals(attr_name)) {
								// Title goes through the fuller entity helper and URL only through
								// the ampersand one, both before ncr; PageLinkXMLParser applies
								// ncr first.
								link.setTitle(ncr(BookXMLParser
										.replaceLinkTitleCharacters(parser
												.getAttributeValue(i))));
							} else if ("URL".equals(attr_name)) {
								link.setUrl(ncr(BookXMLParser
										.replaceLinkURLXMLCharacters(parser
												.getAttributeValue(i))));
							} else if ("Kind".equals(attr_name)) {
								link.setKind(Integer.parseInt(parser
										.getAttributeValue(i)));
							}
						}
						links.add(link);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// The retry with isDrm inverted builds a fresh list; after a second failure the links
			// collected so far are returned, never null.
			if(!retry)
				return parse(url, key, !isDrm, true);
			else
				e.printStackTrace();
		}
		return links;
	}
}
