package com.raldebex.ebookviewer.util;

/**
 * Book再読み込み結果のデータ構造
 *
 */
public class BookReloadResult {

	/**
	 * ファイルが再読み込みされたフラグ
	 *
	 * ファイルが再読み込みされたらtrue
	 */
	private boolean isContentsReloaded = false;

	/**
	 * ibook.xmlが再読み込みされたフラグ
	 *
	 * ファイルが再読み込みされたらtrue
	 */
	private boolean isIBookXMLReloaded = false;

	/**
	 * ファイルが再読み込みされたフラグを取得する
	 *
	 * @return ファイルが再読み込みされたフラグ。true:再読み込みされた
	 */
	public boolean isContentsReloaded() {
		// Starts false. reloadBook returns it unset when the book is not in history or when
		// fetching the new ibook.xml throws, so callers then see no reload.
		return isContentsReloaded;
	}

	/**
	 * ファイルが再読み込みされたフラグを設定する
	 *
	 * @param value ファイルが再読み込みされたフラグを設定する
	 */
	public void setContentsReloaded(boolean value) {
		isContentsReloaded = value;
	}

	/**
	 * ibook.xmlが再読み込みされたフラグを取得する
	 *
	 * @return ibook.xmlが再読み込みされたフラグ。true:再読み込みされた
	 */
	public boolean isIBookXMLReloaded() {
		return isIBookXMLReloaded;
	}

	/**
	 * ibook.xmlが再読み込みされたフラグを設定する
	 *
	 * @param value ibook.xmlが再読み込みされたフラグを設定する
	 */
	public void setIBookXMLReloaded(boolean value) {
		isIBookXMLReloaded = value;
	}
}
