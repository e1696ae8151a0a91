/*
 * Builds a Content for every Content start tag, copying the Title, DestPage and Level attributes;
 * other tags and attributes are skipped.
 */
package com.raldebex.ebookviewer.xmlparser;

import com.raldebex.ebookviewer.entity.Content;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ContentXMLParser extends XMLParserTemplate {
	public ContentXMLParser() {
		xmlName = "icontent.xml";
	}

	@Override
	public <E> ArrayList<Content> parse(String url, String key,
			boolean isDrm) {
		return parse(url, key, isDrm, false);
	}
	
	public <E> ArrayList<Content> parse(String url, String key,
			boolean isDrm, boolean retry) {
		XmlPullParser parser = getParser(url, key, isDrm);
		ArrayList<Content> contents = new ArrayList<Content>();
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String current_tag = parser.getName();
					if ("Content".equals(current_tag)) {
						Content content = new Content();
						int attr_max = parser.getAttributeCount();
						for (int i = 0; i < attr_max; i++) {
							String attr_name = parser.getAttributeName(i);
							if ("Title".equals(attr_name)) {
								content.setTitle(parser.getAttributeValue(i));
							} else if ("DestPage".equals(attr_name)) {
								// A non-integer DestPage or Level throws and ends this pass.
								content.setDestPage(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if ("Level".equals(attr_name)) {
								content.setLevel(Integer.parseInt(parser
										.getAttributeValue(i)));
							}
						}
						contents.add(content);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// The retry with isDrm inverted starts over with a new list. If it also fails, the
			// entries read before the error are returned, so the result may be partial or empty
			// but never null.
			if(!retry)
				return parse(url, key, !isDrm, true);
			else
				e.printStackTrace();
		}
		return contents;
	}
}
