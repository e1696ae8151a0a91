package com.raldebex.ebookviewer.service.interfaces;

import android.graphics.Bitmap;

/**
 * 高解像度データのイメージ取得完了通知用のインターフェース
 *
 */
public interface DetailPageBitmapDownloadable {

	/**
	 * 高解像度データのイメージ取得通知
	 *
	 * @param bitmap bitmap
	 * @param width  HD width
	 */
	void detailBitmapDownloaded(Bitmap bitmap, int page, int width, int rotate);
}
