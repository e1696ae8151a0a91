/*
 * A plain holder, filled through setters, for one contents entry: its title, the page it jumps to
 * and its nesting level. The int fields read 0 until set.
 */
package com.raldebex.ebookviewer.entity;

/**
 * One entry of the book's table of contents (icontent.xml).
 */
public class Content {
	private String mTitle;
	private int mDestPage;
	private int mLevel;

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public void setDestPage(int destPage) {
		this.mDestPage = destPage;
	}

	public int getDestPage() {
		return this.mDestPage;
	}

	public void setLevel(int level) {
		this.mLevel = level;
	}

	public int getLevel() {
		return this.mLevel;
	}
}
