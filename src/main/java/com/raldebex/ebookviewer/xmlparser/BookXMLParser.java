/*
 * Builds one Book from the book settings XML by walking pull-parser events. Start tags switch
 * feature flags on, and text events fill the field named by the tag that was just opened. A
 * closing div ends the div context for w and h. The four-argument parse does the work and the
 * other overloads call it; the HD overload adds a second Book. The static helpers undo entity
 * escaping for the link and text parsers.
 */
package com.raldebex.ebookviewer.xmlparser;

import android.util.Log;

import com.raldebex.ebookviewer.entity.Book;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

public class BookXMLParser extends XMLParserTemplate {

	public BookXMLParser() {
		xmlName = "ibook.xml";
	}

	/**
	 * XMLから本のデータをパースしてくる。 zoom_folder_sdとzoom_folder_hdがあった場合HD画像も読み込む。
	 */
	public <E> ArrayList<Book> parse(String filePath, String hdFilepath,
			String key, boolean isDrm) {
		// When not null, the result always has two entries: index 0 is the SD book, and index 1 is
		// the HD book or an empty Book placeholder. A null SD result means both attempts failed
		// and is passed straight up.
		ArrayList<Book> books = parse(filePath, key, isDrm, false);
		if (books == null)
			return null;
		Book book = books.get(0);
		// HD data is read only when the SD book names a zoom_folder_sd and an HD path was given;
		// an empty zoom_folder_sd skips the HD file even if hdFilepath is set.
		if (!book.getZoomsdFolder().equals("") && hdFilepath != null
				&& !hdFilepath.equals("")) {
			ArrayList<Book> hd_books = parse(hdFilepath, key, isDrm,
					false);
			if (hd_books != null) {
				Book hd_book = hd_books.remove(0);
				books.add(hd_book);
				return books;
			}
		}
		books.add(new Book());// zoom_folderのデータが無い場合は空booksをaddしておく。
		return books;
	}

	@Override
	public <E> ArrayList<Book> parse(String filePath, String key,
			boolean isDrm) {
		return parse(filePath, key, isDrm, false);
	}
	/**
	 * 直接xmlファイルを渡してbooksクラスにして返す。
	 */
	public <E> ArrayList<Book> parse(String filePath, String key,
			boolean isDrm, boolean retry) {
		XmlPullParser parser = super.getParser(filePath, key, isDrm);
		ArrayList<Book> books = new ArrayList<Book>();
		Book book = new Book();
		try {
			int eventType = parser.getEventType();
			String current_tag = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					current_tag = parser.getName();
					// Flag tags need no content: an empty <toright/> is enough to turn the feature
					// on, and absent tags leave the new Book untouched.
					if ("toright".equals(current_tag)) {
						book.setToRight(true);
					} else if ("cover".equals(current_tag)) {
						book.setIsHavingCover(true);
					} else if ("div".equals(current_tag)) {
						book.setIsParsingDiv(true);
					} else if ("step".equals(current_tag)) {
						book.setIsParsingStep(true);
					} else if ("download".equals(current_tag)) {
						book.setIsHavingDownloadMode(true);
					} else if ("streaming".equals(current_tag)) {
						book.setIsHavingStreamingMode(true);
					} else if ("downloadonly".equals(current_tag)) {
						book.setDownloadOnly(true);
					} else if ("search".equals(current_tag)) {
						book.setSearchTool(true);
					} else if ("textonly".equals(current_tag)) {
						book.setTextTool(true);
					} else if ("pen".equals(current_tag)) {
						book.setPenTool(true);
					} else if ("actianalytics".equals(current_tag)) {
						book.setShouldActianalytics(true);
					} else if ("drm".equals(current_tag)) {
						book.setIsDrm(true);
					}
					break;
				case XmlPullParser.END_TAG:
					String end_tag = parser.getName();
					// Only div is closed here; nothing clears the step state, so every x and y
					// after the first step tag is collected.
					if ("div".equals(end_tag)) {
						book.setIsParsingDiv(false);
					}
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					Log.v("XML", "tag=" + current_tag);
					if ("AuthVersion".equals(current_tag)) {
						book.setAuthVersion(text);
					} else if ("name".equals(current_tag)) {
						book.setName(text);
					} else if ("title".equals(current_tag)) {
						book.setTitle(text);
					} else if ("total".equals(current_tag)) {
						book.setTotal(text);
					} else if ("w".equals(current_tag)) {
						// Inside a div the same tags describe the div: <div><w>300</w></div> sets
						// DivW, while a top-level <w>768</w> sets W.
						if (!book.getIsParsingDiv()) {
							book.setW(text);
						} else {
							book.setDivW(text);
						}
					} else if ("h".equals(current_tag)) {
						if (!book.getIsParsingDiv()) {
							book.setH(text);
						} else {
							book.setDivH(text);
						}
					} else if ("zoom_s".equals(current_tag)) {
						// Values are appended to the Book's existing list, and the raw string is
						// kept too: "0.5,1,2" adds 0.5, 1.0 and 2.0. A non-numeric token throws
						// and sends the whole parse to the retry.
						ArrayList<Float> zoomLevels = book.getZoomLevels();
						StringTokenizer st = new StringTokenizer(text, ",");
						book.setZooms(text);
						while (st.hasMoreTokens()) {
							zoomLevels.add(Float.parseFloat(st.nextToken()));
						}
						book.setZoomLevels(zoomLevels);
					} else if ("zoom_folder_sd".equals(current_tag)) {
						book.setZoomsdFolder(text);
					} else if ("zoom_folder_hd".equals(current_tag)) {
						book.setZoomhdFolder(text);
					} else if ("x".equals(current_tag)) {
						if (book.getIsParsingStep())
							book.getStepx().add(text);
					} else if ("y".equals(current_tag)) {
						if (book.getIsParsingStep())
							book.getStepy().add(text);
					} else if ("update".equals(current_tag)) {
						book.setXmlkey(text);
					} else if ("music".equals(current_tag)) {
						book.setBookMusicFileName(text);
					} else if ("pagelink_color".equals(current_tag)){
						book.setPageLinkColor(text);
					} else if ("pagelink_highlight".equals(current_tag)){
						book.setPageLinkHighLight(text);
					} else if ("pagesearch_color".equals(current_tag)){
						book.setPageSearchColor(text);
					} else if ("pagesearch_color_selected".equals(current_tag)){
						book.setPageSearchSelectedColor(text);
					} else if ("GA".equals(current_tag) || "ga".equals(current_tag)){
						book.setGAID(text);
					}
					// Only the first text after a start tag counts; without the reset, the newline
					// after </title> would overwrite the title.
					current_tag = "";
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// One retry with isDrm inverted; a second failure returns null.
			if (!retry)
				return parse(filePath, key, !isDrm, true);
			else {
				e.printStackTrace();
				return null;
			}
		}
		books.add(book);

		return books;
	}

	public static String replaceLinkURLXMLCharacters(String str) {
		// The numeric form is replaced first, so "&#38;amp;" becomes "&amp;" and then "&".
		return str.replaceAll("&#38;", "&").replaceAll("&amp;", "&");
	}

	public static String replaceLinkTitleCharacters(String str) {
		// Ampersands are decoded first, so "&amp;lt;" ends up as "<".
		return str.replaceAll("&#38;", "&").replaceAll("&amp;", "&")
				.replaceAll("&lt;", "<").replaceAll("&#60;", "<")
				.replaceAll("&gt;", ">").replaceAll("&#62;", ">")
				.replaceAll("&quot;", "\"").replaceAll("&#34;", "\"")
				.replaceAll("&acute", "\'").replaceAll("&#39;", "\'");
	}

	/**
	 * The class [\n|\r] also matches '|', so "a&amp;b|\r\nc" becomes "a&bc".
	 */
	public static String replaceXmlIllegalCharacters(String str) {
		return str.replaceAll("&#38;", "&").replaceAll("&amp;", "&")
				.replaceAll("[\n|\r]", "");
	}
}
