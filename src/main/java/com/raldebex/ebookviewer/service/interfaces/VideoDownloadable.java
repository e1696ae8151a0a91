package com.raldebex.ebookviewer.service.interfaces;

/**
 * ビデオダウンロード完了通知用のインターフェース
 *
 */
public interface VideoDownloadable {

	/**
	 * ビデオダウンロード完了通知
	 */
	void videoDownloaded(Boolean isSuccess, int index);
}
