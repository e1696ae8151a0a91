package com.raldebex.ebookviewer.service.interfaces;

/**
 * テキストデータ取得完了通知用インターフェース
 *
 */
public interface TextPageDownloadable {

	/**
	 * テキストデータ取得完了通知
	 *
	 * @param index page index
	 * @param sb    text
	 */
	void textPageDownloaded(int index, StringBuffer sb);
}
