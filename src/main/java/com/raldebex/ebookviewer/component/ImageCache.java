/*
 * A process-wide static map of bitmaps guarded by the class lock. A setImage on a known URI
 * replaces its bitmap, and entries are never removed.
 */
package com.raldebex.ebookviewer.component;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * In-memory bitmaps keyed by their URI.
 */
public class ImageCache {
	private static final HashMap<String, Bitmap> sCache = new HashMap<String, Bitmap>();

	public static synchronized Bitmap getImage(String uri) {
		return sCache.get(uri);
	}

	public static synchronized void setImage(String uri, Bitmap bitmap) {
		sCache.put(uri, bitmap);
	}
}
