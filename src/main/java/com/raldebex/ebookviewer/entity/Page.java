/*
 * Holds one page's book ID, page number, movie and music values, movie size and a video-download
 * flag; the flag starts true and the size "0", while the ID and media strings stay null until set.
 */
package com.raldebex.ebookviewer.entity;

public class Page {
	private String mBookID, mMovie, mMusic;
	private int mPageNo;
	private boolean mDownloadVideo = true;
	private String mMovieSize = "0";

	public String getBookID() {
		return mBookID;
	}

	public void setBookID(String bookID) {
		this.mBookID = bookID;
	}

	public int getPageNo() {
		return mPageNo;
	}

	public void setPageNo(int pageNo) {
		this.mPageNo = pageNo;
	}

	public boolean isDownloadVideo() {
		return mDownloadVideo;
	}
	
	/**
	 * Gives the same flag as an int, 1 for true and 0 for false, for callers that need a number.
	 */
	public int isDownloadVideoi() {
		return (mDownloadVideo ? 1 : 0);
	}

	public void setDownloadVideo(boolean downloadVideo) {
		this.mDownloadVideo = downloadVideo;
	}

	public String getMovie() {
		return mMovie;
	}

	public void setMovie(String movie) {
		this.mMovie = movie;
	}

	public String getMovieSize() {
		return mMovieSize;
	}

	public String getMusic() {
		return mMusic;
	}

	public void setMusic(String mMusic) {
		this.mMusic = mMusic;
	}

	public void setMovieSize(String movieSize) {
		this.mMovieSize = movieSize;
	}
}
