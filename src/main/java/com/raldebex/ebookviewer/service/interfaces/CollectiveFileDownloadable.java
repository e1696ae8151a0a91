package com.raldebex.ebookviewer.service.interfaces;

/**
 * 一括ダウンロードのファイルダウンロード完了を通知するインターフェース
 *
 */
public interface CollectiveFileDownloadable {

	/**
	  * 一括ダウンロードのファイル取得完了を通知する
	 */
	public void onCollectiveDownloadCompleted();

	/**
	  * 一括ダウンロード停止
	 */
	public void onCollectiveDownloadStopped();
	/**
	  * 一括ダウンロードのファイル取得完了と共にcacheファイル数をdbに保存
	 * @param bookID
	 * @param count
	 * <p/>
	 */
	public void saveDownloadFileCount(String bookID,int count);
}
