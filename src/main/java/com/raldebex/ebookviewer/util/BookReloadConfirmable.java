package com.raldebex.ebookviewer.util;

/**
 * reload after confirming interface
 *
 */
public interface BookReloadConfirmable {
	/**
	 * reload after confirming confirmation callback
	 */
	void BookReloadConfirmed();
}
