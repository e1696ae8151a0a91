/*
 * Encodes a bitmap into bytes held in memory.
 */
package com.raldebex.ebookviewer.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
	/**
	 * @return the bitmap compressed in the given format, at full quality
	 */
	public static byte[] bmp2data(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 100 is the highest quality; lossless formats such as PNG ignore it.
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}
}
