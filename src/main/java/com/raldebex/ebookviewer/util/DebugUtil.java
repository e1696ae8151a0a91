/*
 * A thin wrapper that sends debug messages to the Android log.
 */
package com.raldebex.ebookviewer.util;

import android.util.Log;

public class DebugUtil {
	/**
	 * Writes a debug line to the log. A null message is written as "null".
	 */
	public static void writeLog(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
