/*
 * Plain holder for a book group's integer ID, name and sort number; fields default to 0 or null,
 * and no setter validates its input.
 */
package com.raldebex.ebookviewer.entity;

public class BookGroup {
	private int mID;
	private String mBookGroupName;	
	private int mSortNo;
	

	public int getID() {
		return this.mID;
	}
	
	public void setID(int id) {
		this.mID = id;
	}
	
	public String getBookGroupName() {
		return this.mBookGroupName;
	}
	
	public void setBookGroupName(String bookGroupName) {
		this.mBookGroupName = bookGroupName;
	}
	
	public int getSortNo() {
		return this.mSortNo;
	}
	
	public void setSortNo(int bookGroupSortNo) {
		this.mSortNo = bookGroupSortNo;
	}
}
