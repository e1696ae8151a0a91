/*
 * Plain holder of one book entry's display data, including a cover Bitmap; every accessor just
 * stores or returns its field, with no parsing or validation.
 */
package com.raldebex.ebookviewer.entity;

import android.graphics.Bitmap;

public class BookBean {
	/**
	 * The title reads "Empty entry" until setTitle runs; every other String field starts as null.
	 */
	private String mTitle = "Empty entry";
	private String mId;
	private String mName;
	/**
	 * setBitmap keeps the passed Bitmap reference; the bean neither copies nor recycles it, so the
	 * caller's bitmap and this one are the same object.
	 */
	private Bitmap mBitmap = null;
	private String mBookUrl = null;
	private String mAuthorString = null;
	private int mSortNo;
	/**
	 * Sizes stay raw strings, possibly null, unlike Book.getW and getH, which parse them to Float.
	 */
	private String mWidth;
	private String mHeight;
	private String mDivWidth;
	private String mDivHeight;
	private boolean mIsDrm;
	/**
	 * Stored as given; no date format is checked.
	 */
	private String mHistoryDate;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}
		
	public void setBitmap(Bitmap image) {
		this.mBitmap = image;
	}
	
	public Bitmap getBitmap() {
		return this.mBitmap;
	}
	
	public void setId(String id) {
		this.mId = id;
	}
	
	public String getId() {
		return this.mId;
	}
	
	public void setBookUrl(String bookUrl) {
		this.mBookUrl = bookUrl;
	}
	
	public String getBookUrl() {
		return this.mBookUrl;
	}
	
	public void setAuthorString(String authorString) {
		this.mAuthorString = authorString;
	}
	
	public String getAuthorString() {
		return this.mAuthorString;
	}
	
	public void setSortNo(int sortNo) {
		mSortNo = sortNo;
	}
	
	public int getSortNo() {
		return mSortNo;
	}
	
	public String getW() {
		return mWidth;
	}
	
	public void setW(String w) {
		mWidth = w;
	}
	
	public String getH() {
		return mHeight;
	}
	
	public void setH(String h) {
		mHeight = h;
	}
	
	public String getDivW() {
		return mDivWidth;
	}
	
	public void setDivW(String divW) {
		mDivWidth = divW;
	}
	
	public String getDivH() {
		return mDivHeight;
	}
	
	public void setDivH(String divH) {
		mDivHeight = divH;
	}
	
	public void setIsDrm(boolean isDrm) {
		this.mIsDrm = isDrm;
	}
	
	public boolean isDrm() {
		return this.mIsDrm;
	}
	
	public void setHistoryDate(String historyDate) {
		this.mHistoryDate = historyDate;
	}
	
	public String getHistoryDate() {
		return this.mHistoryDate;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

}
