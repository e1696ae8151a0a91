/*
 * A plain data holder for one tap area on a page: its page number, a kind, the x, y, width and
 * height of its rectangle, and a title and URL. Each field is filled through its own setter, and
 * unset ints read 0.
 */
package com.raldebex.ebookviewer.entity;

/**
 * A tap area over a page, from pagelink.xml.
 */
public class PageLink {
	private int mPage;
	private int mKind;
	private int mX;
	private int mY;
	private int mW;
	private int mH;
	private String mTitle;
	private String mUrl;

	public void setPage(int page) {
		this.mPage = page;
	}

	public int getPage() {
		return this.mPage;
	}

	public void setKind(int kind) {
		this.mKind = kind;
	}

	public int getKind() {
		return this.mKind;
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

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getUrl() {
		return this.mUrl;
	}
}
