package com.raldebex.ebookviewer.service.interfaces;

/**
 * ページ音楽データ取得完了通知用インターフェース
 *
 */
public interface PageMusicDownloadable {

	/**
	 * ページ音楽データ取得完了通知
	 */
	void pageMusicDownloaded(Boolean isSuccess, int index);
}
