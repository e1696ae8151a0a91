package com.raldebex.ebookviewer.service.interfaces;

/**
 * PDFダウンロード完了通知用のインターフェース
 *
 */
public interface PDFDownloadable {

	/**
	 * PDFダウンロード完了通知
	 */
	void pdfDownloaded(Boolean isSuccess);
}
