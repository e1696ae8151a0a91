/*
 * Shared string keys and numeric codes: Intent extra names, preference keys, file names inside a
 * book folder, activity result codes, delays, and identifiers for menus, views, link kinds, page
 * directions and touch modes. A key only matches when writer and reader use the identical string,
 * so changing a value breaks data already saved under the old one, such as stored preferences.
 * Codes are distinct within each group, but groups reuse small numbers such as 0 and 1.
 */
package com.raldebex.ebookviewer.constants;

public class AppConstants {
	/**
	 * Intent extra keys; every value in this block is distinct, so two extras put on one Intent
	 * never overwrite each other.
	 */
	public static final String EXTRA_CALLED_CLASS = "called_class";
	public static final String EXTRA_DOWNLOAD_PROCESS_LISTENER_CLASS = "download_process_listener";
	public static final String EXTRA_VIDEO_FILE_PATH = "video_file_path";
	public static final String EXTRA_VIDEO_PAGE_NO = "video_page_no";
	public static final String EXTRA_KIND = "kind";
	public static final String EXTRA_PAGE_NUMBER = "page_num";
	public static final String EXTRA_BOOK_PATH = "book_path";
	public static final String EXTRA_BOOK_ID = "book_id";
	public static final String EXTRA_BOOK_PASS = "book_pass";
	public static final String EXTRA_DOWNLOAD_BOOK_ID = "download_book_id";
	public static final String EXTRA_IS_DOWNLOAD_MODE = "is_download_mode";
	public static final String EXTRA_IS_DOWNLOAD_COMPLETED = "is_download_completed";
	public static final String EXTRA_IS_HAS_HDBITMAP = "is_has_hdbitmap";
	public static final String EXTRA_BOOK_URL = "book_url";
	public static final String EXTRA_AUTHOR_STRING = "author_string";
	/**
	 * These three values are camelCase, unlike the snake_case keys around them; Bundle lookups are
	 * case-sensitive, so "ispagelink" would not find a value stored under this key.
	 */
	public static final String EXTRA_IS_PAGE_LINK = "isPageLink";
	public static final String EXTRA_IS_TEXT_EXISTS = "isTextExists";
	public static final String EXTRA_IS_INDEX_EXISTS = "isIndexExists";
	public static final String EXTRA_SEARCH_WORD = "search_word";
	public static final String EXTRA_FORCE_SEARCH = "force_search";
	public static final String EXTRA_SEARCH_KEYWORD = "search_keyword";
	public static final String EXTRA_PAGE_NAME = "page_name";
	/**
	 * Three page-number keys coexist: "page_num" from EXTRA_PAGE_NUMBER, "pre_page_no" and
	 * "page_no"; each is a separate slot, so reading with the wrong one returns the Intent's
	 * default value instead.
	 */
	public static final String EXTRA_PRE_PAGE_NO = "pre_page_no";
	public static final String EXTRA_PAGE_NO = "page_no";
	public static final String EXTRA_INDEX = "index";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PAGES = "pages";
	public static final String EXTRA_KINDS = "kinds";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_TITLES = "titles";
	public static final String EXTRA_URLS = "urls";
	public static final String EXTRA_INDEX_PAGES = "indexPages";	
	public static final String EXTRA_INDEX_LABELS = "indexLabels";
	public static final String EXTRA_TOTAL = "total";
	public static final String EXTRA_BOOK_W = "book_w";
	public static final String EXTRA_BOOK_H = "book_h";
	public static final String EXTRA_BOOK_DIV_W = "book_div_w";
	public static final String EXTRA_BOOK_DIV_H = "book_div_h";
	public static final String EXTRA_HDBOOK_W = "hdbook_w";
	public static final String EXTRA_HDBOOK_H = "hdbook_h";
	public static final String EXTRA_HDBOOK_DIV_W = "hdbook_div_w";
	public static final String EXTRA_HDBOOK_DIV_H = "hdbook_div_h";
	public static final String EXTRA_COURSE = "course";
	public static final String EXTRA_IS_TO_RIGHT = "is_to_right";
	/**
	 * Same string as SP_IS_SPREAD; they do not clash, since one keys an Intent extra and the other
	 * a preference entry.
	 */
	public static final String EXTRA_IS_SPREAD = "is_spread";
	public static final String EXTRA_IS_SHOW_ALERT = "is_show_alert";
	public static final String EXTRA_IS_SHOW_ALL = "is_show_all";
	public static final String EXTRA_CHOICE_TEXT_HIGHLIGHT = "choice_highlight";
	public static final String EXTRA_IS_DRM = "is_drm";

	public static final String URL_DIRECT_BOOK_ID_PREFIX = "bookvendor.example000";

	/**
	 * Preference keys; renaming a value leaves settings saved under the old string unread.
	 */
	public static final String SP_FONT_SIZE = "font_size";
	public static final String SP_IS_RICH = "is_rich";
	public static final String SP_IS_SPREAD = "is_spread";
	public static final String SP_IS_SD_CARD = "is_sd_card";

	public static final String SD_CARD = "sd_card";	
	
	public static final String JPEG_NAME_COVER = "cover.jpg";
	public static final String XML_NAME_CONTENT = "icontent.xml";
	public static final String XML_NAME_BOOK = "ibook.xml";
	public static final String XML_NAME_HDBOOK = "ibook_hd.xml";
	public static final String XML_NAME_PAGES = "pages.xml";
	public static final String XML_NAME_LINK = "link.xml";
	public static final String XML_NAME_PAGELINK = "pagelink.xml";
	/**
	 * A String.format pattern rather than a plain name: String.format(XML_NAME_TEXT, "12") yields
	 * "text/12.xml", a file in the text subfolder.
	 */
	public static final String XML_NAME_TEXT = "text/%s.xml";
	
	//タブレット用指定コード
	
	public static final String TAB_NOSTATUSBAR_MODEL_LIST = "MZ604,FAR75A,FAR70A,";
	
	/**
	 * Activity result codes run from 1001 to 1015 with no 1004; all lie far from RESULT_OK (-1)
	 * and RESULT_CANCELED (0), so an onActivityResult switch cannot mistake them for the platform
	 * codes.
	 */
	public static final int RESULT_TRANSITION_TO_INDEX = 1001;
	public static final int RESULT_TRANSITION_TO_THUMBNAIL = 1002;
	public static final int RESULT_TRANSITION_TO_TEXTVIEWER = 1003;
	public static final int RESULT_RETURN_FROM_PEN = 1005;
	public static final int RESULT_RETURN_FROM_VIDEO_PLAYER = 1006;
	public static final int RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED = 1007;
	public static final int RESULT_RETURN_FROM_TEXTSEARCH = 1008;
	public static final int RESULT_BOOK_ADD_DIALOG = 1009;
	public static final int RESULT_BOOK_ADDED_DIALOG = 1010;
	/**
	 * Not a result code despite sitting among them; it is a plain count of 5.
	 */
	public static final int VIEWER_VIDEO_DIALOG_OMISSION_COUNT = 5;
	public static final int RESULT_RETURN_LINK_SOUND = 1011;
	public static final int RESULT_FINISH_PARENT_ACTIVITY = 1012;
	public static final int RESULT_OFFLINE = 1013;
	public static final int RESULT_RETURN_FROM_REGIST = 1014;
	public static final int RESULT_BOOK_RELOAD_DIALOG = 1015;
	
	/**
	 * Delays are float seconds, unlike ARRAY_FADE_ANIMATION_MILLIS, which is int milliseconds;
	 * converting to milliseconds means multiplying by 1000, so 0.5f becomes 500.
	 */
	public static final float DOUBLE_TAP_DELAY_TIME = 0.5f;//0.5s
	public static final float TURN_PAGE_DELAY_TIME = 1.0f;//1s
	public static final float LINK_CLICK_DELAY_TIME = 1.0f;//1s

	//Bitmap Downloader
	public static final float DELAY_HD_PAGE_BITMAP_DOWNLOADER_DELAY_TIME = 5.0f;//5s
	public static final float DELAY_DETAIL_PAGE_BITMAP_DOWNLOADER_DELAY_TIME = 5.0f;//5s
	
	public static final int MENU_HELP = 6;
	public static final int MENU_LINK = 5;
	public static final int MENU_STEP = 4;
	public static final int MENU_SHIORI = 3;
	public static final int MENU_INDEX = 2;
	public static final int MENU_THUMBNAIL = 1;
	
	public static final float MENU_BAR_HEIGHT = 0.0f;
	public static final float MENU_BAR_HEIGHT_PAINT_MODE = 60.0f;

	/**
	 * View type codes 0 to 4; CURRENT is 0, the value an unset int field already holds.
	 */
	public static final int VIEW_TYPE_CURRENT= 0;
	public static final int VIEW_TYPE_PREVIOUS = 1;
	public static final int VIEW_TYPE_SPREAD_LEFT = 2;
	public static final int VIEW_TYPE_SPREAD_RIGHT = 3;
	public static final int VIEW_TYPE_BITMAPDOWNLOADED = 4;

	//その他
	public static final int LINK_BOOK = 0;
	public static final int LINK_INBROWSER = 1;
	public static final int LINK_BROWSER = 2;
	public static final int LINK_SOUND = 3;
	public static final int LINK_MAIL = 4;
	public static final int LINK_TEL = 5;

	/**
	 * With 9 detail entries per page, 20 entries fill 3 pages: 9, 9 and 2.
	 */
	public static final int DETAIL_PAGE_COUNT_PER_PAGE = 9;

	public static final int ARRAY_FADE_ANIMATION_MILLIS = 3000;
	
	/**
	 * Page-turn direction: -1 lies outside the 0 and 1 used for right and left, so it marks no
	 * direction.
	 */
	public static final int COURSE_NONE  = -1;
	public static final int COURSE_RIGHT = 0;
	public static final int COURSE_LEFT  = 1;
	
	public final static int NONE = 0;
	public final static int DRAG = 1;
	public final static int ZOOM = 2;
	public final static int PINCH_ZOOM = 3;
	
	/**
	 * Shares the value 0 with NONE and VIEW_TYPE_CURRENT, so comparing it against codes from
	 * another group cannot tell them apart.
	 */
	public final static int ZOOM_DEFAULT = 0;
	
	//オブジェクト添付用フラグ
	public final static String EXTRA_USER_ID = "userID";
	public final static String EXTRA_USERGTOUP_ID = "groupID";
	
	/**
	 * Unlike the other members, these four are static but not final, so any code can reassign them
	 * at runtime and every reader then sees the new value.
	 */
	public static String MANUFACTURE_SAMSUNG = "samsung";
	public static int BUILD_HONYCOMB = 11;
	public static int HONYCOMB_SYSTEMBAR_HEIGHT = 48;
	public static int FRIP_LENGTH_FOR_TURN_PAGE_DURING_ZOOMING = 100;
	
	public static final String EXTRA_GA_ID = "ga_id";
}
