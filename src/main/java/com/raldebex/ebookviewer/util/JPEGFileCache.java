/*
 * Stores and loads page images as JPEG files. When the path lies under Storage.SD_CARD_DIR and
 * isDrm is set, the files are AES-encrypted with the given key.
 */
package com.raldebex.ebookviewer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.raldebex.ebookviewer.util.crypto.AESEncrypter;
import com.raldebex.ebookviewer.util.crypto.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class JPEGFileCache {

	static String TAG = "JPEGFileCache.java";

	/**
	 * Returns null when the file is missing or cannot be decoded. An OutOfMemoryError is also
	 * caught and logged, so a large image gives null instead of ending the app.
	 */
	public static Bitmap getImage(String filePath, BitmapFactory.Options mOpt, String key, boolean isDrm) {
		Bitmap image = null;
		File file = new File(filePath);

	    	if (!file.exists()) {
	    		Log.w("cache", "file cache don't hit!");
	    	} else {
				try {
		            final BitmapFactory.Options opt = new BitmapFactory.Options();
		            opt.inPreferredConfig = Bitmap.Config.RGB_565;
		            opt.inPurgeable = true;

		            if(filePath.startsWith(Storage.SD_CARD_DIR) && isDrm){
						AESEncrypter encrypter = CryptoUtil.getEncrypter(key);
						FileInputStream fin = new FileInputStream(file);
						ByteArrayOutputStream out = new ByteArrayOutputStream();

						encrypter.decrypt(fin, out);

						image = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());

						fin.close();
						out.close();
						if(image == null){
							Log.e("error", "FileCache.getImage:" + filePath);
						}

		            } else {
		            	// Plain files are decoded with RGB_565 and copied into a mutable bitmap.
		            	image = BitmapFactory.decodeFile(file.getPath(), opt).copy(Bitmap.Config.RGB_565, true);
		            }

		            Log.w("cache", "file cache hit!");

		    	} catch (OutOfMemoryError e){
		    		DebugUtil.writeLog(TAG, e.getMessage());
		    		image = null;
				} catch(Exception e) {
		    		Log.e("error", "FileCache.getImage:" + filePath + ":" + e.getMessage());
		    		e.printStackTrace();
		    		image = null;
		    	}
	    	}
	    	return image;
		}

	/**
	 * The file is always overwritten with no existence check, and errors are only logged, so
	 * callers cannot tell whether the write succeeded.
	 */
	public static void saveImage(String filePath, Bitmap image, String key, boolean isDrm) {

		File file = new File(filePath);
		try {
			byte[] data = BitmapUtil.bmp2data(image, Bitmap.CompressFormat.JPEG);
			OutputStream output = new FileOutputStream(file);

			// The encryption condition matches getImage, so an image saved here can be read back
			// with the same key and isDrm.
			if(filePath.startsWith(Storage.SD_CARD_DIR) && isDrm) {
				InputStream in =  new ByteArrayInputStream(data);
				AESEncrypter encrypter = CryptoUtil.getEncrypter(key);
				encrypter.encrypt(in, output);
				in.close();
			} else {
				output.write(data);
			}

			output.close();

		} catch (Exception e) {
			Log.e("error", "FileCache.saveImage:" + filePath + ":" + e.toString());
		}
	}

}
