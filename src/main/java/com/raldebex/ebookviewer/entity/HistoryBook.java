/*
 * Holds one book's record: entry data such as id, password, URL and user IDs, values read from the
 * book XML, parse-progress flags, download state and list or shelf markers. Apart from the zoom
 * list, each field is set and read through a plain getter and setter pair with no checks, so
 * related fields such as toright and isToLeft, or cover and isHavingCover, are stored separately
 * and never kept in step. String fields start as empty strings and Boolean fields as false, so a
 * read before any set gives those values rather than null. The one derived value is the zoom list,
 * which getZoomLevels builds once from the comma-separated zooms string and then caches.
 */
package com.raldebex.ebookviewer.entity;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * History整本書的結構資料
 */

public class HistoryBook {
	//首頁資料
	private String id = "";
	private String password = "";
	private String book_url = "";
	private String userID = "";
	private String userGroupID = "";
	
	//Book-xml資料
	private String author_string = "";
	private String auth_version = "";
	private String name = "";
	private String title = "";
	private String total = "";
	/**
	 * Stored separately from isToLeft; setting one never changes the other, so callers decide
	 * which flag to read.
	 */
	private Boolean toright = false;
	private Boolean cover = false; // 是否有封面
	private String w = "";
	private String h = "";
	private String divW = "";
	private String divH = "";
	/**
	 * The getters return these lists themselves, so a caller that adds to a returned list changes
	 * this object's data; the setters replace the list reference and will also store null.
	 */
	private ArrayList<String> stepx = new ArrayList<String>();
	private ArrayList<String> stepy = new ArrayList<String>();
	/**
	 * Null until first read; getZoomLevels then fills it from zooms, or setZoomLevels supplies it
	 * directly, and from then on zooms is not consulted.
	 */
	private ArrayList<Float> zoomLevels;

	private String xmlkey = "";
	private String bookMusicFileName = "";
	
	/**
	 * Comma-separated numbers such as "1,1.5,2", parsed into zoomLevels on the first getZoomLevels
	 * call; changing it after that does not affect a list already built.
	 */
	private String zooms = "";

	/**
	 * These flags only hold what callers set; nothing in this class reads or resets them, so a
	 * flag set true stays true until a setter clears it.
	 */
	private Boolean isParsingName = false;
	private Boolean isParsingTitle = false;
	private Boolean isParsingTotal = false;
	private Boolean isParsingW = false;
	private Boolean isParsingH = false;
	private Boolean isParsingDiv = false;
	private Boolean isParsingStep = false;
	private Boolean isParsingXmlKey = false;
	private Boolean isParsingBookMusic = false;

	/**
	 * Nothing in this class sets it, not even when getZoomLevels throws; it changes only through
	 * setParsedError.
	 */
	private Boolean isParsedError = false; // 是否出現Exception
	private Boolean isBookXMLParsedLocalOnly = false;

	/**
	 * Kept apart from cover; neither setter touches the other field.
	 */
	private Boolean isHavingCover = false;
	private Boolean isToLeft = false;
	
	private Boolean isHavingDownloadMode = false; // 是否有下載式
	private Boolean isHavingStreamingMode = false; // 是否有串流式
	private Boolean isDownloadModeSelected = false; // download mode是否收下
	private Boolean isDownloadCompleted = false; // 是否全部下載完成

	/**
	 * Kept as text, like total; callers convert it to a number themselves.
	 */
	private String downloadedFileCount = "";
	/**
	 * sortNo and bookGroupId are primitives with no initialiser, so they read as 0 until set.
	 */
	private int sortNo;
	private String history_date = "";
	private int bookGroupId;
	
	/**
	 * isDrm, isInBookShelf and isInHistoryList are primitive booleans, while the other flags are
	 * boxed Boolean; the boxed setters accept null, their getters then return null, and unboxing
	 * that into a boolean throws NullPointerException.
	 */
	private boolean isDrm = false;
	private Boolean isReaded = false;
	private boolean isInBookShelf = false;
	private boolean isInHistoryList = false;

	public ArrayList<String> getStepx() {
		return stepx;
	}

	public void setStepx(ArrayList<String> stepx) {
		this.stepx = stepx;
	}

	public ArrayList<String> getStepy() {
		return stepy;
	}

	public void setStepy(ArrayList<String> stepy) {
		this.stepy = stepy;
	}

	public Boolean isToLeft() {
		return isToLeft;
	}

	public void setToLeft(Boolean isToLeft) {
		this.isToLeft = isToLeft;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getBookUrl() {
		return book_url;
	}

	public void setBookUrl(String book_url) {
		this.book_url = book_url;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserGroupID(){
		return userGroupID;
	}
	
	public void setUserGroupID(String groupID){
		this.userGroupID = groupID;
	}
	
	public String getAuthorString() {
		return author_string;
	}

	public void setAuthorString(String author_string) {
		this.author_string = author_string;
	}

	public String getAuthVersion() {
		return auth_version;
	}

	public void setAuthVersion(String auth_version) {
		this.auth_version = auth_version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public Boolean getToright() {
		return toright;
	}

	public void setToright(Boolean toright) {
		this.toright = toright;
	}

	public Boolean getCover() {
		return cover;
	}

	public void setCover(Boolean cover) {
		this.cover = cover;
	}

	public String getW() {
		return w;
	}

	public void setW(String w) {
		this.w = w;
	}

	public String getH() {
		return h;
	}

	public void setH(String h) {
		this.h = h;
	}

	public String getDivW() {
		return divW;
	}

	public void setDivW(String divW) {
		this.divW = divW;
	}

	public String getDivH() {
		return divH;
	}

	public void setDivH(String divH) {
		this.divH = divH;
	}
	
	public String getZooms() {
		return zooms;
	}

	public void setZooms(String zooms) {
		this.zooms = zooms;
	}


  /**
   * Builds the list only once: each comma-separated token of zooms becomes a Float, so "1,1.5,2"
   * gives [1.0, 1.5, 2.0]. StringTokenizer skips empty tokens, so "1,,2" gives [1.0, 2.0], and an
   * empty zooms gives an empty list. Later calls return the same cached list.
   */
  public ArrayList<Float> getZoomLevels() {
    if (zoomLevels == null) {
      zoomLevels = new ArrayList<Float>();
      StringTokenizer st = new StringTokenizer(getZooms(), ",");
      while (st.hasMoreTokens()) {
        // A token that is not a number makes Float.parseFloat throw NumberFormatException; because
        // zoomLevels was already assigned, the partly filled list stays and later calls return it
        // without parsing again.
        zoomLevels.add(Float.parseFloat(st.nextToken()));
      }
    }
    return zoomLevels;
  }

  /**
   * Replaces the cached list outright; passing null makes the next getZoomLevels call rebuild it
   * from zooms.
   */
  public void setZoomLevels(ArrayList<Float> zoomLevels) {
    this.zoomLevels = zoomLevels;
  }

  public Boolean isParsingName() {
		return isParsingName;
	}
	
	public void setParsingName(Boolean isParsingName) {
		this.isParsingName = isParsingName;
	}

	public Boolean isParsingTitle() {
		return isParsingTitle;
	}
	
	public void setParsingTitle(Boolean isParsingTitle) {
		this.isParsingTitle = isParsingTitle;
	}

	public Boolean isParsingTotal() {
		return isParsingTotal;
	}
	
	public void setParsingTotal(Boolean isParsingTotal) {
		this.isParsingTotal = isParsingTotal;
	}

	public Boolean isParsingW() {
		return isParsingW;
	}
	
	public void setParsingW(Boolean isParsingW) {
		this.isParsingW = isParsingW;
	}
	
	public Boolean isParsingH() {
		return isParsingH;
	}
	
	public void setParsingH(Boolean isParsingH) {
		this.isParsingH = isParsingH;
	}
	
	public Boolean isParsingDiv() {
		return isParsingDiv;
	}
	
	public void setParsingDiv(Boolean isParsingDiv) {
		this.isParsingDiv = isParsingDiv;
	}
	
	public Boolean isParsingStep() {
		return isParsingStep;
	}

	public void setParsingStep(Boolean isParsingStep) {
		this.isParsingStep = isParsingStep;
	}
	
	public Boolean isParsingXmlKey() {
		return isParsingXmlKey;
	}

	public void setParsingXmlKey(Boolean isParsingXmlKey) {
		this.isParsingXmlKey = isParsingXmlKey;
	}
	
	public Boolean isParsingBookMusic() {
		return isParsingBookMusic;
	}

	public void setParsingBookMusic(Boolean isParsingBookMusic) {
		this.isParsingBookMusic = isParsingBookMusic;
	}
	
	public Boolean isParsedError() {
		return isParsedError;
	}

	public void setParsedError(Boolean isParsedError) {
		this.isParsedError = isParsedError;
	}
	
	public Boolean isBookXMLParsedLocalOnly() {
		return isBookXMLParsedLocalOnly;
	}

	public void setBookXMLParsedLocalOnly(Boolean isBookXMLParsedLocalOnly) {
		this.isBookXMLParsedLocalOnly = isBookXMLParsedLocalOnly;
	}

	public Boolean isHavingCover() {
		return isHavingCover;
	}

	public void setHavingCover(Boolean isHavingCover) {
		this.isHavingCover = isHavingCover;
	}

	public String getXmlkey() {
		return xmlkey;
	}

	public void setXmlkey(String xmlkey) {
		this.xmlkey = xmlkey;
	}

	public String getBookMusicFileName() {
		return bookMusicFileName;
	}

	public void setBookMusicFileName(String bookMusicFileName) {
		this.bookMusicFileName = bookMusicFileName;
	}

	public Boolean isHavingDownloadMode() {
		return isHavingDownloadMode;
	}

	public void setHavingDownloadMode(Boolean isHavingDownloadMode) {
		this.isHavingDownloadMode = isHavingDownloadMode;
	}

	public Boolean isHavingStreamingMode() {
		return isHavingStreamingMode;
	}

	public void setHavingStreamingMode(Boolean isHavingStreamingMode) {
		this.isHavingStreamingMode = isHavingStreamingMode;
	}

	public Boolean isDownloadModeSelected() {
		return isDownloadModeSelected;
	}

	public void setDownloadModeSelected(Boolean isDownloadModeSelected) {
		this.isDownloadModeSelected = isDownloadModeSelected;
	}

	public Boolean getIsDownloadCompleted() {
		return isDownloadCompleted;
	}

	public void setDownloadCompleted(Boolean isDownloadCompleted) {
		this.isDownloadCompleted = isDownloadCompleted;
	}
	
	public String getDownloadedFileCount() {
		return downloadedFileCount;
	}

	public void setDownloadedFileCount(String downloadedFileCount) {
		this.downloadedFileCount = downloadedFileCount;
	}

	public int getSortNo() {
		return sortNo;
	}

	public void setSortNo(int sortNo) {
		this.sortNo = sortNo;
	}

	public String getHistory_date() {
		return history_date;
	}

	public void setHistory_date(String history_date) {
		this.history_date = history_date;
	}

	public int getBookGroupId() {
		return bookGroupId;
	}

	public void setBookGroupId(int bookGroupId) {
		this.bookGroupId = bookGroupId;
	}


	public boolean isDrm() {
		return isDrm;
	}

	public void setIsDrm(boolean isDrm) {
		this.isDrm = isDrm;
	}

	public Boolean isReaded() {
		return isReaded;
	}

	public void setReaded(Boolean isReaded) {
		this.isReaded = isReaded;
	}

	public boolean isInBookShelf() {
		return isInBookShelf;
	}

	public void setIsInBookShelf(boolean isInBookShelf) {
		this.isInBookShelf = isInBookShelf;
	}

	public boolean isInHistoryList() {
		return isInHistoryList;
	}

	public void setIsInHistoryList(boolean isInHistoryList) {
		this.isInHistoryList = isInHistoryList;
	}
}
