package com.raldebex.ebookviewer.service.interfaces;

import android.graphics.Bitmap;

/**
 * ブックデータ取得完了通知用インターフェース
 *
 */
public interface PageBitmapDownloadable {

	/**
	 * 画像取得完了通知
	 *
	 * @param bitmap bitmap
	 * @param index  page No
	 */
	void bitmapDownloaded(Bitmap bitmap, int index, int direction);
}
