package com.raldebex.ebookviewer.service.interfaces;

/**
 * IBook Contentダウンロード完了通知用インターフェース
 *
 */
public interface SystemFileDownloadable {

	/**
	 * IBook Contentダウンロード完了通知
	 */
	void systemFileDownloaded(Boolean isSuccess);
}
