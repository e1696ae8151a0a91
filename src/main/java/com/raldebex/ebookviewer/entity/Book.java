/*
 * Mutable holder for one book's settings and layout data. Nearly every member is a plain getter or
 * setter; only getW and getH do work, parsing the stored width or height string into a Float on
 * each call. Fields start as "", false, 0 or an empty list, never null, but the setters accept any
 * value, null included. Related fields such as toright and isToLeft, or zooms and zoomLevels, are
 * stored separately, and nothing here keeps them consistent.
 */
package com.raldebex.ebookviewer.entity;

import java.util.ArrayList;

public class Book {
	/**
	 * String fields start as "" rather than null, so a getter on a fresh Book returns an empty
	 * string that callers can compare without a null check.
	 */
	private String id = "";		/** MDC用ID */
	private String AuthVersion = "";	/** MDC用バージョンID */
	private String name = "";		/** 書籍名 */
	private String title = "";		/** 書籍タイトル */
	private String total = "";			/** 書籍ページ数 */
	/**
	 * toright and isToLeft are independent flags; setting one never changes the other, so nothing
	 * here stops both from being true.
	 */
	private boolean toright = false;	/** 初日アニメがページ送り方向フラグ */
	/**
	 * cover and isHavingCover are likewise separate fields with separate accessors.
	 */
	private boolean cover = false;		/** 初日アニメが有無フラグ */
	private String w = "";			/** 書籍幅加工前 */
	private String h = "";			/** 書籍高さ加工前 */
	private String divW = ""; 	/** 書籍幅加工後 */
	private String divH = "";	/** 書籍高さ加工後 */
	/**
	 * The lists start empty, not null; getStepx, getStepy and getZoomLevels hand out this same
	 * list object, so adding to a returned list changes the Book.
	 */
	private ArrayList<String> stepx = new ArrayList<String>();	/** 書籍拡大した時の横サイズ */
	private ArrayList<String> stepy = new ArrayList<String>();	/** 書籍拡大した時の縦サイズ */
	private String xmlkey = "";		/** xml圧縮鍵 */
	private String bookMusicFileName = "";	/** book背景音楽フラグ_ファイル名 */
	/**
	 * zooms keeps step text, while zoomLevels holds Float values; Book never converts one into the
	 * other, so both have to be set.
	 */
	private String zooms = "";		/** 読み込んだxmlのstep */
	private ArrayList<Float> zoomLevels = new ArrayList<Float>();
	private String zoomsdFolder = "";
	private String zoomhdFolder = "";
	/**
	 * State and error flags that a caller sets and reads; Book itself never checks them.
	 */
	private boolean isParsingDiv = false;
	private boolean isParsingStep = false;
	private boolean isParsedError = false;
	private boolean isBookXMLParsedLocalOnly = false;
	private boolean isHavingCover = false;
	private boolean isToLeft = false;				//再生方向(左開きか右開きか)
	private boolean isHavingDownloadMode = false;	//DownloadModeが使える
	private boolean isHavingStreamingMode = false;	//Streamingが使える
	private String pageLinkColor = "";
	private String pageLinkHighLight = "";
	private boolean isDownloadOnly = false;
	private boolean isSearchTool = false;
	private boolean isTextTool = false;
	private boolean isPenTool = false;
	private String pageSearchColor = "";
	private String pageSearchSelectedColor = "";
	private String GAID = "";
	private boolean isDrm = false;
	
	/**
	 * Defaults to 0, so books never given a sort number all tie at 0.
	 */
	private int sortNo  = 0;
	private boolean isShouldAnalytics = false;

    public Book() {
    }

	/**
	 * Setter for isTextTool, placed ahead of the other accessors; its getter is isTextTool below.
	 */
	public void setTextTool(boolean isTextTool) {
		this.isTextTool = isTextTool;
	}

    public boolean isDownloadOnly() {
        return isDownloadOnly;
    }

    public void setDownloadOnly(boolean isDownloadOnly) {
        this.isDownloadOnly = isDownloadOnly;
    }

    public boolean isSearchTool() {
        return isSearchTool;
    }

    public void setSearchTool(boolean isSearchTool) {
        this.isSearchTool = isSearchTool;
    }

    public boolean isTextTool() {
        return isTextTool;
    }

    public boolean isPenTool() {
        return isPenTool;
    }

    public void setPenTool(boolean isPenTool) {
        this.isPenTool = isPenTool;
    }

    public String getPageSearchColor() {
        return pageSearchColor;
    }

    public void setPageSearchColor(String pageSearchColor) {
        this.pageSearchColor = pageSearchColor;
    }

    public String getPageSearchSelectedColor() {
        return pageSearchSelectedColor;
    }

    public void setPageSearchSelectedColor(String pageSearchSelectedColor) {
        this.pageSearchSelectedColor = pageSearchSelectedColor;
    }

    public String getGAID() {
        return GAID;
    }

    public void setGAID(String gAID) {
        GAID = gAID;
    }

    public boolean isDrm() {
        return isDrm;
    }

    public void setIsDrm(boolean isDrm) {
        this.isDrm = isDrm;
    }

    public int getSortNo() {
        return sortNo;
    }

    public void setSortNo(int sortNo) {
        this.sortNo = sortNo;
    }

    public ArrayList<String> getStepx() {
		return stepx;
	}
    
    /**
     * Stores the given reference without copying; passing null replaces the empty default and
     * makes getStepx return null.
     */
    public void setStepx(ArrayList<String> stepx) {
    	this.stepx = stepx;
	}
    
    public ArrayList<String> getStepy() {
    	return stepy;
	}
    
    public void setStepy(ArrayList<String> stepy) {
    	this.stepy = stepy;
	}
    
	public boolean getIsToLeft() {
		return isToLeft;
	}

	public void setIsToLeft(boolean isToLeft) {
		this.isToLeft = isToLeft;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getAuthVersion() {
		return AuthVersion;
	}
	
	public void setAuthVersion(String authVersion) {
		this.AuthVersion = authVersion;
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
	
	public boolean getToRight() {
		return toright;
	}
	
	public void setToRight(boolean toright) {
		this.toright = toright;
	}
	
	public boolean getCover() {
		return cover;
	}
	
	public void setCover(boolean cover) {
		this.cover = cover;
	}

	/**
	 * Parses on every call: with w set to "595.5" it returns 595.5f, and with the default "" it
	 * returns null instead of throwing. Other non-numeric text makes Float.parseFloat throw
	 * NumberFormatException, and a null set through setW throws NullPointerException.
	 */
	public Float getW() {		
		return "".equals(w) ? null : Float.parseFloat(w);
	}
	
	public void setW(String w) {
		this.w = w;
	}

	/**
	 * Same parsing as getW, applied to h; unboxing a null result into a float throws
	 * NullPointerException.
	 */
	public Float getH() {
		return "".equals(h) ? null : Float.parseFloat(h);
	}
	
	public void setH(String h) {
		this.h = h;
	}

	/**
	 * Unlike getW and getH, the divided sizes come back as raw strings, "" when unset.
	 */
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
	
	public ArrayList<Float> getZoomLevels() {
		return zoomLevels;
	}

	public void setZoomLevels(ArrayList<Float> zoomLevels) {
		this.zoomLevels = zoomLevels;
	}

	public String getZoomsdFolder() {
		return zoomsdFolder;
	}

	public void setZoomsdFolder(String zoomsdFolder) {
		this.zoomsdFolder = zoomsdFolder;
	}

	public String getZoomhdFolder() {
		return zoomhdFolder;
	}

	public void setZoomhdFolder(String zoomhdFolder) {
		this.zoomhdFolder = zoomhdFolder;
	}
	
	public boolean getIsParsingDiv() {
		return isParsingDiv;
	}

	public void setIsParsingDiv(boolean isParsingDiv) {
		this.isParsingDiv = isParsingDiv;
	}

	public boolean getIsParsingStep() {
		return isParsingStep;
	}

	public void setIsParsingStep(boolean isParsingStep) {
		this.isParsingStep = isParsingStep;
	}
	
	public boolean getIsParsedError() {
		return isParsedError;
	}

	public void setIsParsedError(boolean isParsedError) {
		this.isParsedError = isParsedError;
	}
	
	public boolean getIsBookXMLParsedLocalOnly() {
		return isBookXMLParsedLocalOnly;
	}

	public void setIsBookXMLParsedLocalOnly(boolean BookXMLParsedLocalOnly) {
		this.isBookXMLParsedLocalOnly = BookXMLParsedLocalOnly;
	}
	
	public boolean getIsHavingCover() {
		return isHavingCover;
	}

	public void setIsHavingCover(boolean isHavingCover) {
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

	public boolean getIsHavingDownloadMode() {
		return isHavingDownloadMode;
	}

	public void setIsHavingDownloadMode(boolean isHavingDownloadMode) {
		this.isHavingDownloadMode = isHavingDownloadMode;
	}

	public boolean getIsHavingStreamingMode() {
		return isHavingStreamingMode;
	}

	public void setIsHavingStreamingMode(boolean isHavingStreamingMode) {
		this.isHavingStreamingMode = isHavingStreamingMode;
	}

	public String getPageLinkColor() {
		return pageLinkColor;
	}

	public void setPageLinkColor(String pageLinkColor) {
		this.pageLinkColor = pageLinkColor;
	}

	public String getPageLinkHighLight() {
		return pageLinkHighLight;
	}

	public void setPageLinkHighLight(String pageLinkHighLight) {
		this.pageLinkHighLight = pageLinkHighLight;
	}

    public boolean isShouldAnalytics() {
        return isShouldAnalytics;
    }

    /**
     * Setter paired with the getter isShouldAnalytics above.
     */
    public void setShouldActianalytics(boolean isShouldAnalytics) {
        this.isShouldAnalytics = isShouldAnalytics;
    }
}
