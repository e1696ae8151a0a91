/*
 * Builds a Page for each Page element, taking its Movie and Music attributes as strings and Pageno
 * as an int; other tags are ignored.
 */
package com.raldebex.ebookviewer.xmlparser;

import com.raldebex.ebookviewer.entity.Page;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PagesXMLParser extends XMLParserTemplate {

	public PagesXMLParser() {
		xmlName = "pages.xml";
	}

	@Override
	public <E> ArrayList<Page> parse(String url, String key,
			boolean isDrm) {
		return parse(url, key, isDrm, false);
	}
	
	public <E> ArrayList<Page> parse(String url, String key,
			boolean isDrm, boolean retry) {
		XmlPullParser parser = getParser(url, key, isDrm);
		ArrayList<Page> pages = new ArrayList<Page>();
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String current_tag = parser.getName();
					if ("Page".equals(current_tag)) {
						Page page = new Page();
						int attr_max = parser.getAttributeCount();
						for (int i = 0; i < attr_max; i++) {
							String attr_name = parser.getAttributeName(i);
							if ("Movie".equals(attr_name)) {
								page.setMovie(parser.getAttributeValue(i));
							} else if ("Music".equals(attr_name)) {
								page.setMusic(parser.getAttributeValue(i));
							} else if ("Pageno".equals(attr_name)) {
								// "3" gives page 3. A blank or non-numeric Pageno throws and
								// restarts the parse once with isDrm inverted, and after that the
								// pages read before the error are returned.
								page.setPageNo(Integer.parseInt(parser
										.getAttributeValue(i)));
							}
						}
						pages.add(page);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			if(!retry)
				return parse(url, key, !isDrm, true);
			else
				e.printStackTrace();
		}
		return pages;
	}
}
