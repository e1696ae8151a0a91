package com.raldebex.ebookviewer.service.interfaces;

/**
 * BGMダウンロード通知用のインターフェース
 *
 */
public interface BGMDownloadable {

	/**
	 * BGMダウンロード通知
	 */
	void bgmDownloaded(Boolean isSuccess);
}
