package com.raldebex.ebookviewer.service.interfaces;

import android.graphics.Bitmap;

/**
 * ブックイメージと共に高解像度のイメージ取得完了通知用のインターフェース
 *
 */
public interface HDPageBitmapDownloadable {

	/**
	   * ブックイメージと共に高解像度のイメージ取得通知
	 * <p/>
	 * 
	 * @param bitmap bitmap
	 * @param width HD width
	 */
	void hdBitmapDownloaded(Bitmap bitmap, int page, int width, int rotate);
}
