/*
 * Names the database, its schema version, its tables and the columns used in the SQL that the
 * model classes build. Queries and row mapping therefore share one set of strings. Fields of an
 * interface are implicitly public static final, and these have constant initializers, so they are
 * compile-time constants inlined into the classes that use them. Changing a value takes effect in
 * a user only when that user is recompiled. Several tables reuse the same column text, such as
 * "id", "book_id", "page_no", "book_url" and "sort_no", so each column constant has meaning only
 * together with its table name.
 */
package com.raldebex.ebookviewer.model;

public interface DatabaseConst {
  /**
   * Schema version number kept beside the database name below.
   */
  public final int DB_VERSION = 8;
  public final String DB_NAME = "actibook";

  /**
   * Table names. BookGroupModel builds all its SQL on BOOKGROUP_TB_NAME, and BookmarkModel builds
   * all its SQL on BOOKMARK_TB_NAME.
   */
  public final String PAGE_TB_NAME = "page";
  public final String LINK_TB_NAME = "link";
  public final String BOOKGROUP_TB_NAME = "book_group_master";
  public final String BOOKMARK_TB_NAME = "bookmark_master";
  public final String HISTORYBOOK_TB_NAME = "history_book_master";


  /**
   * Bookmark columns. BookmarkModel both selects these five by name and reads them back by name in
   * getBookmark(Cursor), so renaming one here changes the SQL and the row mapping together.
   */
  public final String COLUMN_BOOKMARK_ID = "id";
  public final String COLUMN_BOOKMARK_BOOK_URL = "book_url";
  public final String COLUMN_BOOKMARK_BOOK_ID = "book_id";
  public final String COLUMN_BOOKMARK_PAGE_NAME = "page_name";
  public final String COLUMN_BOOKMARK_PAGE_NUM = "page_num";


  /**
   * Page columns. The book id column has the same text as the bookmark and link book id columns.
   */
  public final String COLUMN_PAGE_BOOK_ID = "book_id";
  public final String COLUMN_PAGE_PAGE_NO = "page_no";
  public final String COLUMN_PAGE_DOWNLOAD_VIDEO = "download_video";
  public final String COLUMN_PAGE_DOWNLOAD_VIDEO_SIZE = "download_video_size";


  /**
   * Link columns. COLUMN_LINK_ID has the same text, "id", as the bookmark, group and history book
   * id columns.
   */
  public final String COLUMN_LINK_BOOK_ID = "book_id";
  public final String COLUMN_LINK_ID = "id";
  public final String COLUMN_LINK_URL = "url";
  public final String COLUMN_LINK_COMMENT = "comment";
  public final String COLUMN_LINK_PAGE_NO = "page_no";
  public final String COLUMN_LINK_GOTO_PAGE_NO = "goto_page_no";
  public final String COLUMN_LINK_KIND = "kind";


  /**
   * Group columns. getBookGroups orders groups by sort_no, and insertBookGroup derives each new
   * value from the current maximum of that column.
   */
  public final String COLUMN_BOOKGROUP_ID = "id";
  public final String COLUMN_BOOKGROUP_NAME = "book_group_name";
  public final String COLUMN_BOOKGROUP_SORT_NO = "sort_no";


  /**
   * Columns of the history book table begin here and continue to the end of the interface.
   */
  public final String COLUMN_HISTORYBOOK_NAME = "name";

  public final String COLUMN_HISTORYBOOK_TITLE = "title";
  public final String COLUMN_HISTORYBOOK_H = "h";
  public final String COLUMN_HISTORYBOOK_W = "w";
  public final String COLUMN_HISTORYBOOK_TOTAL = "total";
  public final String COLUMN_HISTORYBOOK_TORIGHT = "toright";
  public final String COLUMN_HISTORYBOOK_STEPX = "stepx";
  public final String COLUMN_HISTORYBOOK_STEPY = "stepy";
  public final String COLUMN_HISTORYBOOK_DIV_W = "div_w";
  public final String COLUMN_HISTORYBOOK_DIV_H = "div_h";
  public final String COLUMN_HISTORYBOOK_IS_TO_LEFT = "is_to_left";
  public final String COLUMN_HISTORYBOOK_IS_HAVING_COVER = "is_having_cover";
  public final String COLUMN_HISTORYBOOK_IS_DRM = "is_drm";
  public final String COLUMN_HISTORYBOOK_BOOK_URL = "book_url";
  public final String COLUMN_HISTORYBOOK_COVER = "cover";
  public final String COLUMN_HISTORYBOOK_ZOOM_LEVELS = "zoom_levels";
  public final String COLUMN_HISTORYBOOK_ZOOMS = "zooms";
  public final String COLUMN_HISTORYBOOK_PASSWORD = "password";

  public final String COLUMN_HISTORYBOOK_IS_READED = "is_readed";
  public final String COLUMN_HISTORYBOOK_IS_HAVING_STREAMING_MODE = "is_having_streaming_mode";
  public final String COLUMN_HISTORYBOOK_IS_HAVING_DOWNLOAD_MODE = "is_having_download_mode";
  public final String COLUMN_HISTORYBOOK_IS_DOWNLOAD_COMPLETED = "is_download_completed";
  public final String COLUMN_HISTORYBOOK_IS_DOWNLOAD_MODE_SELECTED = "is_download_mode_selected";
  public final String COLUMN_HISTORYBOOK_DOWNLOADED_FILE_COUNT = "downloaded_file_count";
  /**
   * Uses the same text, "id", as the id columns of the other tables.
   */
  public final String COLUMN_HISTORYBOOK_ID = "id";


  public final String COLUMN_HISTORYBOOK_AUTH_VERSION = "auth_version";
  public final String COLUMN_HISTORYBOOK_USERID = "user_id";
  public final String COLUMN_HISTORYBOOK_IS_PARSING_DIV = "is_parsing_div";
  public final String COLUMN_HISTORYBOOK_IS_PARSING_H = "is_parsing_h";
  public final String COLUMN_HISTORYBOOK_IS_PARSING_W = "is_parsing_w";
  public final String COLUMN_HISTORYBOOK_IS_PARSING_TOTAL = "is_parsing_total";
  public final String COLUMN_HISTORYBOOK_IS_PARSING_TITLE = "is_parsing_title";
  public final String COLUMN_HISTORYBOOK_IS_PARSING_NAME = "is_parsing_name";
  public final String COLUMN_HISTORYBOOK_IS_PARSING_XML_KEY = "is_parsing_xml_key";
  public final String COLUMN_HISTORYBOOK_IS_PARSING_STEP = "is_parsing_step";
  public final String COLUMN_HISTORYBOOK_IS_IN_BOOKSHELF = "is_in_bookshelf";
  public final String COLUMN_HISTORYBOOK_IS_PARSED_ERROR = "is_parsed_error";

  public final String COLUMN_HISTORYBOOK_IS_PARSING_BOOK_MUSIC = "is_parsing_book_music";
  public final String COLUMN_HISTORYBOOK_BOOK_MUSIC_FILE_NAME = "book_music_file_name";



  public final String COLUMN_HISTORYBOOK_IS_IN_HISTORYLIST = "is_in_historylist";
  public final String COLUMN_HISTORYBOOK_HISTORY_DATE = "history_date";


  /**
   * These have the same text as COLUMN_BOOKGROUP_ID and COLUMN_BOOKGROUP_SORT_NO would suggest for
   * a group link and sort order, but they belong to the history book table, not the group table.
   */
  public final String COLUMN_HISTORYBOOK_BOOKGROUP_ID = "book_group_id";
  public final String COLUMN_HISTORYBOOK_SORT_NO = "sort_no";


  public final String COLUMN_HISTORYBOOK_USERGROUPID = "user_group_id";
  public final String COLUMN_HISTORYBOOK_XML_KEY = "xml_key";
  public final String COLUMN_HISTORYBOOK_IS_BOOK_XML_PARSED_LOCAL_ONLY = "is_book_xml_parsed_local_only";

  public final String COLUMN_HISTORYBOOK_AUTHOR_STRING = "author_string";


}
