/*
 * A plain data holder for a piece of page text, with its page number and the x, y, width and
 * height of its box. TextHighLightAreasView scales these into highlight boxes.
 */
package com.raldebex.ebookviewer.entity;

/**
 * A block of a page's text (text/N.xml), or a search hit.
 */
public class Text {
	/**
	 * Starts empty rather than null, so getText on an unfilled Text returns a usable string.
	 */
	private String mText = "";
	private int mPageNum = 0;
	private int mX;
	private int mY;
	private int mW;
	private int mH;

	public void setText(String text) {
		this.mText = text;
	}

	public String getText() {
		return this.mText;
	}

	public void setPageNum(int pageNum) {
		this.mPageNum = pageNum;
	}

	public int getPageNum() {
		return this.mPageNum;
	}

	public void setX(int x) {
		this.mX = x;
	}

	public int getX() {
		return this.mX;
	}

	public void setY(int y) {
		this.mY = y;
	}

	public int getY() {
		return this.mY;
	}

	public void setW(int w) {
		this.mW = w;
	}

	public int getW() {
		return this.mW;
	}

	public void setH(int h) {
		this.mH = h;
	}

	public int getH() {
		return this.mH;
	}
}
