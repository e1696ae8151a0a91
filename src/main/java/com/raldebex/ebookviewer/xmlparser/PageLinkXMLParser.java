/*
 * Reads Link elements from pagelink.xml into PageLink objects that hold a page, a title, a URL, a
 * kind and a rectangle given by X, Y, W and H. getParser is overridden in the same way as
 * LinkXMLParser's and escapes every & in the whole file, so ampersands inside attributes survive
 * parsing. Unknown attributes are ignored. Any parse or number error triggers one retry with isDrm
 * flipped.
 */
package com.raldebex.ebookviewer.xmlparser;

import android.util.Log;
import android.util.Xml;

import com.raldebex.ebookviewer.entity.PageLink;
import com.raldebex.ebookviewer.util.FileCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PageLinkXMLParser extends XMLParserTemplate {

	public PageLinkXMLParser() {
		xmlName = "pagelink.xml";
	}
	
	@Override
	public XmlPullParser getParser(String filePath, String key,
			boolean isDrm) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			InputStream fis = FileCache.getInputStream(filePath, key,
					isDrm);
			// XmlPullParserではリンク中のTitleなどに&が入っていたとき、それをエラーとして扱い、&から文字列が途切れる。
			String after = inputStreamToString(fis);
			// For example, "a&amp;b" reaches parse as "a&amp;b" and leaves it as "a&b". A raw "&"
			// survives as "&".
			after = after.replaceAll("&", "&#38;");
			// The default charset on Android is UTF-8, which matches the encoding declared to
			// setInput below.
			InputStream is = new ByteArrayInputStream(after.getBytes());
			parser.setInput(is, "UTF-8");
		} catch (Exception e) {
			Log.d("debug", "parserの生成に失敗しました。");
			e.printStackTrace();
		}
		return parser;
	}
	
	@Override
	public <E> ArrayList<PageLink> parse(String url, String key,
			boolean isDrm) {
		return parse(url, key, isDrm, false);
	}
	
	public <E> ArrayList<PageLink> parse(String url, String key,
			boolean isDrm, boolean retry) {
		XmlPullParser parser = getParser(url, key, isDrm);
		ArrayList<PageLink> pagelinks = new ArrayList<PageLink>();
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String current_tag = parser.getName();
					if ("Link".equals(current_tag)) {
						PageLink pagelink = new PageLink();
						int attr_max = parser.getAttributeCount();
						for (int i = 0; i < attr_max; i++) {
							String attr_name = parser.getAttributeName(i);
							if ("Page".equals(attr_name)) {
								pagelink.setPage(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if ("Title".equals(attr_name)) {
								// Here ncr runs before the helper, and replaceXmlIllegalCharacters
								// also strips newlines, carriage returns and '|'; for example the
								// helper turns "A&amp;B|" into "A&B".
								pagelink.setTitle(BookXMLParser
										.replaceXmlIllegalCharacters(ncr(parser
												.getAttributeValue(i))));
							} else if ("URL".equals(attr_name)) {
								pagelink.setUrl(BookXMLParser
										.replaceLinkURLXMLCharacters(ncr(parser
												.getAttributeValue(i))));

							} else if ("Kind".equals(attr_name)) {
								pagelink.setKind(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if ("X".equals(attr_name)) {
								// X, Y, W and H must be integers: a value such as "10.5" throws
								// NumberFormatException and sends the file to the retry.
								pagelink.setX(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if ("Y".equals(attr_name)) {
								pagelink.setY(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if ("W".equals(attr_name)) {
								pagelink.setW(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if ("H".equals(attr_name)) {
								pagelink.setH(Integer.parseInt(parser
										.getAttributeValue(i)));
							}
						}
						pagelinks.add(pagelink);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// The retry inverts isDrm and starts a new list; if it fails too, the page links
			// gathered before the error are returned.
			if(!retry)
				return parse(url, key, !isDrm, true);
			else
				e.printStackTrace();
		}
		return pagelinks;
	}
}
