/*
 * Builds Text regions from TS elements. The TS start tag creates a Text with its X, Y, W and H
 * box, text directly inside it fills the string, and the closing TS adds the Text to the list.
 * text and current_tag carry state across events, so each TS has to close before the next one
 * opens to be recorded with its own content.
 */
package com.raldebex.ebookviewer.xmlparser;

import com.raldebex.ebookviewer.entity.Text;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class TextXMLParser extends XMLParserTemplate {

	public TextXMLParser() {
		xmlName = "text/%s.xml";
	}

	@Override
	public <E> ArrayList<Text> parse(String url, String key,
			boolean isDrm) {
		return parse(url, key, isDrm, false);
	}
	public <E> ArrayList<Text> parse(String url, String key,
			boolean isDrm, boolean retry) {
		XmlPullParser parser = getParser(url, key, isDrm);
		ArrayList<Text> texts = new ArrayList<Text>();
		Text text = null;
		String current_tag = null;
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					current_tag = parser.getName();
					if ("TS".equals(current_tag)) {
						text = new Text();
						int attr_max = parser.getAttributeCount();
						for (int i = 0; i < attr_max; i++) {
							String attr_name = parser.getAttributeName(i);
							if ("X".equals(attr_name)) {
								text.setX(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if ("Y".equals(attr_name)) {
								text.setY(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if ("W".equals(attr_name)) {
								text.setW(Integer.parseInt(parser
										.getAttributeValue(i)));
							} else if ("H".equals(attr_name)) {
								text.setH(Integer.parseInt(parser
										.getAttributeValue(i)));
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String end_tag = parser.getName();
					if ("TS".equals(end_tag)) {
						texts.add(text);
					}
					break;
				case XmlPullParser.TEXT:
					String text_data = parser.getText();
					// Chunks are cleaned and trimmed, and whitespace-only ones are skipped: "\n
					// Hello&amp;co \n" is stored as "Hello&co".
					if (text_data != null
							&& !BookXMLParser
									.replaceXmlIllegalCharacters(text_data)
									.trim().equals("")) {
						// Text inside a child element of TS is ignored, because current_tag then
						// holds the child's name.
						if ("TS".equals(current_tag)){
							text.setText(BookXMLParser
									.replaceXmlIllegalCharacters(text_data)
									.trim());
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// One retry with isDrm inverted; a second failure returns whatever regions were
			// completed before it.
			if(!retry)
				return parse(url, key, !isDrm, true);
			else
				e.printStackTrace();
		}
		return texts;
	}
}
