/*
 * Reads and writes bitmap cache files at a given path. Any path that begins with the external
 * storage root (Storage.SD_CARD_DIR) is AES-encrypted with an encrypter built from the key, and
 * any other path holds the plain PNG bytes. The same path prefix and key must be used to save and
 * to load an image. getImage returns null on a miss or failure, and saveImage only logs failures.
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

public class PNGFileCache {
	static String TAG = "PNGFileCache";

	/**
	 * Returns null when the file does not exist or when decoding throws. On success it returns a
	 * mutable ARGB_4444 copy of the decoded image.
	 */
	public static Bitmap getImage(String path, BitmapFactory.Options mOpt, String key) {

		Bitmap ret = null;

		File file = new File(path);

		if (!file.exists()) {
			Log.w("cache", "file cache don't hit!");
			return null;
		}

		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// These options are used only by the unencrypted branch below.
			opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
			opt.inPurgeable = true;
			// SDカード上のファイルは暗号化されている
			if(path.startsWith(Storage.SD_CARD_DIR)){
			    // The whole encrypted file is decrypted into memory first, so the raw bytes and
			    // the bitmap are both held at once.
			    AESEncrypter encrypter = CryptoUtil.getEncrypter(key);
			    FileInputStream fin = new FileInputStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                encrypter.decrypt(fin, out);
                // copy(..., true) yields a mutable bitmap, so callers can draw onto the cached
                // image.
                ret = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size()).copy(Bitmap.Config.ARGB_4444, true);
                fin.close();
                out.close();
                if (ret == null) {
                    Log.e("error", "FileCache.getImage:" + path);                
                }
			}else{
	            // Plain files are decoded straight from disk with the options built above.
	            ret = BitmapFactory.decodeFile(file.getPath(), opt).copy(Bitmap.Config.ARGB_4444, true);
			}

			Log.w("cache", "file cache hit!");
			return ret;
		} catch (OutOfMemoryError e) {
			// Catching the Error here makes an image too large for memory return null instead of
			// ending the app.
			DebugUtil.writeLog(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e("error", "FileCache.getImage:" + path + ":" + e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Compresses the bitmap to PNG bytes through BitmapUtil, then writes them. The same
	 * SD_CARD_DIR prefix test as in getImage decides whether they are encrypted.
	 */
	public static void saveImage(String path, Bitmap image, String key) {
		File file = new File(path);

		try {

			byte data[] = BitmapUtil.bmp2data(image, Bitmap.CompressFormat.PNG);

			// Opening the stream creates or truncates the file before either branch writes to it.
			OutputStream out = new FileOutputStream(file);
			// SDカード上には暗号化して保存する
			if(path.startsWith(Storage.SD_CARD_DIR)){
	            InputStream in = new ByteArrayInputStream(data);
	            AESEncrypter encrypter = CryptoUtil.getEncrypter(key);
                encrypter.encrypt(in, out);	
	            in.close();			    
			}else{
			    out.write(data);
			}
			out.close();
		} catch (Exception e) {
			// Failures are only logged, so callers cannot tell that nothing was saved.
			Log.e("error", "FileCache.saveImage:" + path + ":" + e.toString());
		}
	}

}
