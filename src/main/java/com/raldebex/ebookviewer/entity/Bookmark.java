/*
 * Plain holder for one bookmark's page number, page name, comment, URLs and book ID; the accessors
 * only store or return fields.
 */
package com.raldebex.ebookviewer.entity;

public class Bookmark {
	
	/**
	 * mId and mPageNum start at -1 rather than 0, so a fresh Bookmark can be told apart from one
	 * explicitly set to 0.
	 */
	private int mId = -1;
	private String mBookUrl = null;
	private int mPageNum = -1;
	private String mPageName = null;
	private String mComment;
	private String mRelativeUrl;
	/**
	 * The book ID is a String here, unlike the int mId of the bookmark itself.
	 */
	private String mBookId = null;
	
	public void setId(int id) {
		mId = id;
	}
	
	public void setBookUrl(String book_url) {
		this.mBookUrl = book_url;
	}
	
	public void setPageNum(int page_num) {
		this.mPageNum = page_num;
	}
	
	public void setPageName(String page_name) {
		this.mPageName = page_name;
	}
	
	public int getId() {
		return this.mId;
	}
	
	public String getBookUrl() {
		return this.mBookUrl;
	}
	
	public int getPageNum() {
		return this.mPageNum;
	}
	
	public String getPageName() {
		return this.mPageName;
	}
	
	public void setComment(String comment) {
		this.mComment = comment;
	}
	
	public String getComment() {
		return this.mComment;
	}
	
	public void setRelativeUrl(String relativeUrl) {
		this.mRelativeUrl = relativeUrl;
	}
	
	public String getRelativeUrl() {
		return this.mRelativeUrl;
	}
	
	public void setBookId(String book_id) {
		this.mBookId = book_id;
	}
	
	public String getBookId() {
		return this.mBookId;
	}
}
