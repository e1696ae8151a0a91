package com.raldebex.ebookviewer.service.interfaces;

/**
 * ブック取得完了を通知するインターフェース
 *
 */
public interface BookDownloadable {

	/**
	  * topとcontentの取得完了を通知する
	 *
	 * @param isSuccess success
	 */
	void bookDownloaded(Boolean isSuccess);
}
