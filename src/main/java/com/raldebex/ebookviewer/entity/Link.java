/*
 * A plain data holder for a link on a book page, with setters and getters only. It holds the
 * owning book id, the page it sits on, a target page or URL, and a title, comment and kind.
 */
package com.raldebex.ebookviewer.entity;

/**
 * A link of a page: from link.xml (id stays -1) or a user's link from the link table.
 */
public class Link {
	/**
	 * Only this field has a non-zero default, so a Link never given an id reads back -1 rather
	 * than 0.
	 */
	private int mId = -1;
	private String mBookId;
	private int mPage;
	private int mGoToLinkPageNo;
	private String mUrl;
	private String mComment;
	private String mTitle;
	private int mKind;

	public void setId(int id) {
		this.mId = id;
	}

	public int getId() {
		return this.mId;
	}

	public void setBookId(String bookId) {
		this.mBookId = bookId;
	}

	public String getBookId() {
		return this.mBookId;
	}

	public void setPage(int page) {
		this.mPage = page;
	}

	public int getPage() {
		return this.mPage;
	}

	public void setGoToLinkPageNo(int goToLinkPageNo) {
		this.mGoToLinkPageNo = goToLinkPageNo;
	}

	public int getGoToLinkPageNo() {
		return this.mGoToLinkPageNo;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getUrl() {
		return this.mUrl;
	}

	public void setComment(String comment) {
		this.mComment = comment;
	}

	public String getComment() {
		return this.mComment;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public void setKind(int kind) {
		this.mKind = kind;
	}

	public int getKind() {
		return this.mKind;
	}
}
