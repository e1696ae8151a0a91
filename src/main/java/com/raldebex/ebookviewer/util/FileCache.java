/*
 * Reads and writes cached book files, optionally AES-encrypting or decrypting them. Encryption
 * applies only to paths under Storage.SD_CARD_DIR when isDrm is set. Most stream-based methods
 * first map any path containing "/system/" to a .dat file name and never encrypt such files.
 * saveXMLFile and saveJpegFile download a resource over HTTP only when the target file does not
 * exist yet. getInputStream and saveInputStream use the same conditions, so a file saved by one
 * can be read back by the other; copyFile relies on this.
 */
package com.raldebex.ebookviewer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.raldebex.ebookviewer.entity.Page;
import com.raldebex.ebookviewer.service.asynctask.SystemFileDownloadTask;
import com.raldebex.ebookviewer.util.crypto.AESEncrypter;
import com.raldebex.ebookviewer.util.crypto.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileCache {

	/**
	 * get FD
	 * 
	 * @param cacheSystemPath
	 * @param bodySystemPath
	 * @param key
	 * @return
	 */
	public static FileDescriptor getFileDescriptor(String cacheSystemPath,
			String bodySystemPath, String key) {
		FileInputStream fis = null;
		FileDescriptor fd = null;
		// The descriptor is taken from cacheSystemPath after the .dat mapping. It is null if
		// opening fails, and it stays usable only while the stream is open.
		String filePath = FileCache.replaceSystemFileName(cacheSystemPath);
		try {
			fis = new FileInputStream(filePath);
			fd = fis.getFD();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fd;
	}


	/**
     * get Bitmap
     *
     * @param filePath
     * @param mOpt
     * @param key
     * @param isDrm
     * @return
     */
    public static Bitmap getImage(String filePath, BitmapFactory.Options mOpt, String key, boolean isDrm) {
    	// Returns null when the file is missing, when decoding fails, or on any exception. This
    	// path is not mapped to a .dat name.
    	Bitmap image = null;
		File file = new File(filePath);

    	if (!file.exists()) {
    		Log.w("cache", "file cache don't hit!");
    	} else {
	    	try {
	            final BitmapFactory.Options opt = new BitmapFactory.Options();
	            // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, at the cost of alpha.
	            opt.inPreferredConfig = Bitmap.Config.RGB_565;
	            opt.inPurgeable = true;

	            // The whole encrypted file is decrypted into memory before decoding. Unlike
	            // getInputStream, system files are not excluded here.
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
	            	// copy(..., true) returns a mutable bitmap; if decodeFile returns null, the
	            	// exception is caught and null is returned.
	            	image = BitmapFactory.decodeFile(file.getPath(), opt).copy(Bitmap.Config.RGB_565, true);
	            }
	            Log.w("cache", "file cache hit!");
	    	}catch(Exception e){
	    		Log.e("error", "FileCache.getImage:" + filePath + ":" + e.getMessage());
	    		e.printStackTrace();
	    		image = null;
	    	}
    	}
    	return image;
    }

	/**
	 * get InputStream
	 * 
	 * @param filePath
	 * @param key
	 * @param isDrm
	 * @return
	 */
	public static InputStream getInputStream(String filePath, String key, boolean isDrm) {
		filePath = FileCache.replaceSystemFileName(filePath);
		InputStream input = null;
		File file = new File(filePath);

		if (!file.exists()) {
			Log.w("cache", "file cache don't hit!");
		} else {
			try {
				// These conditions mirror saveInputStream, so only files written encrypted are
				// decrypted, and system files are always read as plain.
				if (filePath.startsWith(Storage.SD_CARD_DIR) && isDrm && !FileCache.isSystemFile(filePath)) {
					AESEncrypter encrypter = CryptoUtil.getEncrypter(key);

					FileInputStream fin = new FileInputStream(file);
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					try {
						encrypter.decrypt(fin, out);
					} finally {
						fin.close();
					}

					// The decrypted bytes are held fully in memory; large files cost their full
					// size in heap.
					input = new ByteArrayInputStream(out.toByteArray());

				} else {
					// The plain branch returns an open file stream, which the caller must close.
					input = new FileInputStream(file);
				}
				Log.w("cache", "file cache hit!");
			} catch (Exception e) {
				Log.e("error", "FileCache:" + filePath);

				e.printStackTrace();
				input = null;
			}
		}

		return input;
	}

	/**
	 * save InputStream
	 * 
	 * @param filePath
	 * @param input
	 * @param key
	 * @param isDrm
	 */
	public static void saveInputStream(String filePath, InputStream input, String key, boolean isDrm) {
		filePath = FileCache.replaceSystemFileName(filePath);

		FileOutputStream output = null;
		try {
			output = new FileOutputStream(filePath);
			// A null key also falls back to a plain copy, even under SD_CARD_DIR with isDrm set.
			if(filePath.startsWith(Storage.SD_CARD_DIR) && isDrm && key != null && !FileCache.isSystemFile(filePath)) {
				AESEncrypter encrypter = CryptoUtil.getEncrypter(key);
				encrypter.encrypt(input, output);
				input.close();
			} else {
				int len = 0;
				final byte[] buf = new byte[256];

				while ((len = input.read(buf)) != -1) {
					output.write(buf, 0, len);
				}
			}

			output.flush();
			output.close();

		} catch (Exception e) {
			// Errors are only logged; a partly written file is removed so it is not read as
			// a cache hit.
			Log.e("error", e.toString());
			if (output != null) {
				try {
					output.close();
				} catch (IOException ignored) {
				}
				new File(filePath).delete();
			}
		}
	}

	/**
	 * Same as saveInputStream but cancellable: the task's stop flag is checked after each 256-byte
	 * write, but only in the plain branch, not while encrypting.
	 */
	public static void saveVideoInputStream(SystemFileDownloadTask task,
			String filePath, InputStream input, String key, boolean isDrm) {
		filePath = FileCache.replaceSystemFileName(filePath);

		try {
			FileOutputStream output = new FileOutputStream(filePath);
			if (filePath.startsWith(Storage.SD_CARD_DIR) && isDrm && key != null
					&& !FileCache.isSystemFile(filePath)) {
				AESEncrypter encrypter = CryptoUtil.getEncrypter(key);
				encrypter.encrypt(input, output);
				input.close();
			} else {
				int len = 0;
				final byte[] buf = new byte[256];

				while ((len = input.read(buf)) != -1) {
					output.write(buf, 0, len);
					// 停止時はファイルを閉じて削除する（次の書き込みでIOExceptionとなる）
					if(task.ismIsStop()){
						output.flush();
						output.close();
						task.deleteFile(filePath);
					}
				}

			}

			output.flush();
			output.close();

		} catch (IOException e) {
			Log.e("error", e.toString() + " ダウンロード中断されたのでファイルを削除しました。");
		}catch (Exception e) {
			Log.e("error", e.toString());
		}
	}

	/**
	 * save XML
	 *
	 * @param filePath
	 * @param resourceUrl
	 * @param key
	 * @param isDrm
	 * @return
	 * @throws Exception
	 */
	public static boolean saveXMLFile(String filePath, String resourceUrl, String key, boolean isDrm) throws Exception {
		// Returns true when the file already exists without contacting the server, false on a
		// non-200 status, and throws on network or I/O errors.
		boolean result = false;
		File file = new File(filePath);
		
		if(file.exists()) {
			result = true;
		} else {

			HttpClient hc1 = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(new URI(resourceUrl));

			HttpResponse response = hc1.execute(httpGet);
			// This holds the HTTP status code, not a length.
			int length = response.getStatusLine().getStatusCode();
			if (length != 200) {
				result = false;
			} else {
				InputStream is = response.getEntity().getContent();
				InputStreamReader input = new InputStreamReader(is);
				FileOutputStream fos = new FileOutputStream(filePath);

				// The plain branch copies characters one at a time through a reader and writer
				// using the platform default charset; the encrypted branch reads raw bytes from
				// the same stream.
				if (!filePath.startsWith(Storage.SD_CARD_DIR) || !isDrm) {
					OutputStreamWriter output = new OutputStreamWriter(fos);
					int contents = 0;
					while ((contents = input.read()) != -1) {
						output.write(contents);
					}
					output.close();
				} else {
					AESEncrypter encrypter = CryptoUtil.getEncrypter(key);
					encrypter.encrypt(is, fos);
				}

				input.close();
				fos.close();

				result = true;
			}
		}
		return result;
	}

	/**
	 * save JPEG
	 * 
	 * @param filePath
	 * @param resourceUrl
	 * @param key
	 * @param isDrm
	 * @return
	 * @throws Exception
	 */
	public static boolean saveJpegFile(String filePath, String resourceUrl, String key, boolean isDrm) throws Exception {

		// Follows the same rules as saveXMLFile, but the image is decoded and re-encoded as JPEG
		// instead of being stored byte for byte.
		boolean result = false;
		File file = new File(filePath);

		if (file.exists()) {
			result = true;
		} else {
			HttpClient hc1 = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(new URI(resourceUrl));

			HttpResponse response = hc1.execute(httpGet);
			int length = response.getStatusLine().getStatusCode();
			if (length != 200) {
				result = false;
			} else {
				InputStream input = response.getEntity().getContent();
				//bmpの取得がエラーになったときただファイルが作成されない
				final BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
		        Thread.sleep(200);
		       
				try {
					// If the bitmap cannot be decoded or encoded, the exception is logged here and
					// no output file is opened.
					byte[] data = BitmapUtil.bmp2data(
							BitmapFactory.decodeStream(input, null, opt),
							Bitmap.CompressFormat.JPEG);
					OutputStream output = new FileOutputStream(file);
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
					Log.e("error", "FileCache.saveJpegFile:" + filePath
							+ ":" + e.toString());
				}
				// A 200 response gives true even when decoding or writing failed inside the try
				// block.
				result = true;
			}
		}
		return result;
	}

	/**
	 * 指定したパスのファイルが存在するかどうかを確認する
	 * 
	 * @param filePath
	 *            ファイルパス
	 * @return true:ファイルが存在する/false:ファイルが存在しない
	 */
	public static boolean isExists(String filePath) {
		filePath = FileCache.replaceSystemFileName(filePath);
		File file = new File(filePath);
		return file.exists();
	}

	public static String replaceSystemFileName(String path) {
		if (FileCache.isSystemFile(path)) {
			// The extension is replaced: "/a/system/ibook.xml" becomes "/a/system/ibook.dat".
			path = path.replaceAll(".[^.]+$", ".dat");
		}
		return path;
	}

	public static boolean isSystemFile(String path) {

		// This matches "/system/" anywhere in the path, not only at its start.
		Pattern pattern = Pattern.compile("/system/");
		Matcher matcher = pattern.matcher(path);
		return matcher.find();
	}

	/**
	 * Returns true whenever the mapped file exists; page is not consulted.
	 */
	public static boolean isFileEqualsSize(Page page, String filePath) {
		filePath = FileCache.replaceSystemFileName(filePath);
		File file = new File(filePath);

		return file.exists();
	}

	/**
	 * Decrypts the source with key, then saves it under the target's own encryption rules. When
	 * the source is missing, nothing is written.
	 */
	public static void copyFile(String fromFilePath, String toFilePath, String key, boolean isDrm) {
		// fromFilePathからinputを取得
		InputStream input = FileCache.getInputStream(fromFilePath, key, isDrm);
		
		if(input != null) {
			FileCache.saveInputStream(toFilePath, input, key, isDrm);
		}
	}
}
