/*
 * Builds cache file paths for books and creates each directory on the way, placing a .nomedia file
 * in it so media scanners skip it. The constructor that takes a cache dir serves the methods
 * without a bookid, which are all rooted at that dir. The constructor that takes a flag serves the
 * methods that take a bookid. On devices named in the "get_internal_sd_device_name" resource,
 * SD_CARD_DIR is built-in storage and the removable card sits under "external_sd". mIsSDCard
 * chooses between SD and body storage, and the Retry methods take the opposite choice.
 */
package com.raldebex.ebookviewer.util;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import com.raldebex.ebookviewer.global.AppInfo;

import java.io.File;
import java.io.IOException;

public class Storage {

	/** ThumbnailImage用のディレクトリ */
	public static final String THUMBNAIL_DIR = "t";
	/** PageImage用のディレクトリ */
	public static final String PAGE_DIR = "p";
	/** ZoomImage用のディレクトリ */
	public static final String ZOOM_PAGE_DIR = "z";
	/** HD画像用のディレクトリ */
	public static final String HD_IMAGE_DIR = "h";
	/** System関連ファイル用のディレクトリ */
	public static final String SYSTEM_DIR = "system";
	/** PageText用のディレクトリ */
	public static final String PAGE_TEXT_DIR = "text";
	/** PenImage用のディレクトリ */
	public static final String PEN_IMAGE_DIR = "penimage";
	/** SDカードのルートパス */
	public static final String SD_CARD_DIR = Environment.getExternalStorageDirectory().getPath();

	/**
	 * Read by getCacheDir(String), getSDCardCacheMovieDir and getCacheDirRetry. The cache-dir
	 * constructor leaves it false until setSDCard is called.
	 */
	private boolean mIsSDCard = false;

	/**
	 * キャッシュ保存先ディレクトリ。
	 */
	private String mCacheDir;

	private Activity mActivity;

	/**
	 * Sets only the flag and leaves mCacheDir null. getCacheDir() and every path built on it
	 * therefore need the other constructor.
	 */
	public Storage(Activity activity, Boolean flag){
		mActivity = activity;
		mIsSDCard = flag;
	}

	public Storage(Activity activity, String cacheDir){
		mActivity = activity;
		mCacheDir = cacheDir;

		// isExistInternalStorage reads its device list through AppInfo, and the SD paths use
		// AppInfo.getPackageName, so both depend on these values being set.
		AppInfo.setResources(mActivity.getResources());
		AppInfo.setPackageName(mActivity.getPackageName());

		createDirIfNotExists(mCacheDir);
	}

	/** SDカードへの書き込み設定を取得する。 */
	public boolean isSDCard() {
		return mIsSDCard;
	}

	/** SDカードへの書き込み設定を設定する。 */
	public void setSDCard(boolean flag) {
		mIsSDCard = flag;
	}

	/** SDカードがマウントされているかを返却する。 */
	public boolean isSDCardMounted() {
		// On listed devices the mount state of SD_CARD_DIR says nothing about the removable card.
		// The presence of its LOST.DIR folder is taken as the sign that the card is mounted.
		if (isExistInternalStorage()) {
			return FileCache.isExists(SD_CARD_DIR + "/external_sd/LOST.DIR/");
		} else{
			return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		}
	}

	/** 内部ストレージが存在するかチェック */
	public boolean isExistInternalStorage() {
		// Build.DEVICE must equal an entry exactly. An empty list gives false, and every call
		// reads the resource again.
		String[] internalDeviceName = AppInfo.getStringArray("get_internal_sd_device_name");
		for (int i = 0; i < internalDeviceName.length; i++) {
			if(Build.DEVICE.equals(internalDeviceName[i])){
				return true;
			}
		}
		return false;
	}

	/** 指定されたパスにディレクトリが存在しない場合に作成し、.nomediaファイルを置く。 */
	private final void createDirIfNotExists(String path) {
		File file = new File(path);
		if ( !file.exists() ) {
			file.mkdirs();
		}
		File noCacheFile = new File(path + "/.nomedia");
		try {
			// createNewFile returns false when the file already exists, so repeated calls are
			// harmless. An IOException is only printed.
			noCacheFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** SDカードのキャッシュ保存先パスを取得する。 */
	public final String getSDCardCacheDir(String bookid) {
		// For example, bookid "b1" gives SD_CARD_DIR/<package>/b1, and on listed devices
		// SD_CARD_DIR/external_sd/<package>/b1.
		String path = SD_CARD_DIR + "/" + AppInfo.getPackageName() + "/" + bookid;
		if (isExistInternalStorage()) {
			path = SD_CARD_DIR + "/external_sd/" + AppInfo.getPackageName() + "/" + bookid;
		}
		createDirIfNotExists(path);
		return path;
	}
	/** SDカードの動画・OGVキャッシュ保存先パスを取得する。 */
	public final String getSDCardCacheMovieDir(String bookid) {
		String path = SD_CARD_DIR + "/" + AppInfo.getPackageName() + "/" + bookid;
		if (isExistInternalStorage()) {
			// Unlike getSDCardCacheDir, listed devices honour mIsSDCard here: they use external_sd
			// only when SD is chosen and the root package dir otherwise. Other devices always use
			// the root path.
			if (mIsSDCard) {
				path = SD_CARD_DIR + "/external_sd/" + AppInfo.getPackageName() + "/" + bookid;
			} else {
				path = SD_CARD_DIR + "/" + AppInfo.getPackageName() + "/" + bookid;
			}
		}
		createDirIfNotExists(path);
		return path;
	}

	/** 本体キャッシュのキャッシュ保存先パスを取得する。 */
	public final String getBodyCacheDir(String bookid) {
		// Uses the app's cache dir, except on listed devices, where it becomes
		// SD_CARD_DIR/<package>/bookid. That is the same path getSDCardCacheDir gives on other
		// devices.
		String path = mActivity.getCacheDir().toString() + "/" + bookid;
		if (isExistInternalStorage()) {
			path = SD_CARD_DIR + "/" + AppInfo.getPackageName() + "/" + bookid;
		}
		createDirIfNotExists(path);
		return path;
	}

	/** キャッシュ保存先パスを取得する。 */
	public final String getCacheDir(String bookid) {
		if ( mIsSDCard ) {
			return getSDCardCacheDir(bookid);
		}
		else{
			return getBodyCacheDir(bookid);
		}
	}

	/********** コンストラクタで指定されたbookidに対する処理 **********/
	/** 
	 * キャッシュ保存先パスを取得する。 
	 */
	public final String getCacheDir() {

		// Recreated on each call, so the dir and its .nomedia exist even if they were removed
		// after construction. Every per-book path method below goes through here.
		createDirIfNotExists(mCacheDir);

		return mCacheDir;
	}

	/** 
	 * キャッシュ保存先のフルパスを取得する。
	 */
	public final String getCachePath(String fileName) {

		return getCacheDir() + "/" + fileName;
	}

	/** 
	 * ページ画像のキャッシュ保存先のフルパスを取得する。
	 */
	public final String getCachePagePath(String fileName) {

		// Unlike the int overload, this does not create the p directory.
		return getCacheDir() + "/" + Storage.PAGE_DIR + "/" + fileName;
	}

	/** 
	 * ページ画像のキャッシュ保存先のフルパスを取得する。
	 */
	public final String getCachePagePath(int pageNo) {

		String path = getCacheDir() + "/" + Storage.PAGE_DIR;
		createDirIfNotExists(path);

		// The name always ends in ".jpg"; for example, pageNo 3 gives <cacheDir>/p/g_3.jpg.
		return path + "/g_" + pageNo + ".jpg";
	}

	/** 
	 * 拡大ページ画像のキャッシュ保存先のフルパスを取得する。
	 */
	public final String getCacheZoomPagePath(int pageNo, String fileName) {

		String path = getCacheDir() + "/" + Storage.ZOOM_PAGE_DIR;
		createDirIfNotExists(path);
		// Each page gets its own folder: page 5 and "a.png" give <cacheDir>/z/g_5/a.png, with both
		// levels created.
		path += "/g_" + pageNo;
		createDirIfNotExists(path);

		return path + "/" + fileName;
	}

	/** 
	 * 拡大HD画像キャッシュ保存先のフルパスを取得する。
	 */
	public final String getCacheHDZoomPagePath(int pageNo, String fileName) {

		// Uses the same per-page layout as the zoom path, under the h directory.
		String path = getCacheDir() + "/" + Storage.HD_IMAGE_DIR;
		createDirIfNotExists(path);
		path += "/g_" + pageNo;
		createDirIfNotExists(path);

		return path + "/" + fileName;
	}

	/** 
	 * サムネイル画像のキャッシュ保存先のフルパスを取得する。
	 */
	public String getCacheThumbnailPath(int pageNo) {
		String path = getCacheDir() + "/" + Storage.THUMBNAIL_DIR;
		createDirIfNotExists(path);
		return path + "/g_" + pageNo + ".jpg";
	}

	/*
	 * システム関連画像の保存先のフルパスを取得する。
	 */
	public String getCacheSystemPath(String fileName) {
		String path = getCacheDir() + "/" + Storage.SYSTEM_DIR;
		createDirIfNotExists(path);
		return path + "/" + fileName;
	}

	/** 動画・OGVキャッシュ保存先のフルパスを取得する。 */
	public String getCacheMoviePath(String bookid, String filePath) {
		// Ignores mCacheDir and goes through getSDCardCacheMovieDir, so the location follows
		// mIsSDCard on listed devices. It builds the same path as getSDCardMoviePath.
		String path = getSDCardCacheMovieDir(bookid) + "/" + Storage.SYSTEM_DIR;
		createDirIfNotExists(path);
		return path + "/" + filePath;
	}

	/** 指定書籍の本体キャッシュのシステム関連ファイル保存先パスを取得する。 */
	public final String getBodySystemPath(String bookid, String fileName) {
		// The per-book body dir is created before its system subdirectory.
		String path = getBodyCacheDir(bookid) + "/" + Storage.SYSTEM_DIR;
		createDirIfNotExists(path);
		return path + "/" + fileName;
	}

	/** 指定書籍のSDカード上のシステム関連ファイル保存先パスを取得する。 */
	public final String getSDCardSystemPath(String bookid, String fileName) {
		String path = getSDCardCacheDir(bookid) + "/" + Storage.SYSTEM_DIR;
		createDirIfNotExists(path);
		return path + "/" + fileName;
	}
	
	/** 動画・OGVキャッシュ保存先のフルパスを取得する。 */
	public final String getSDCardMoviePath(String bookid, String filePath) {
		String path = getSDCardCacheMovieDir(bookid) + "/" + Storage.SYSTEM_DIR;
		createDirIfNotExists(path);
		return path + "/" + filePath;
	}

	/** 文字列アノテーションデータの保存先パスを取得する。 */
	public final String getCacheTextPath(int pageNo) {
		String path = getCacheDir() + "/" + Storage.PAGE_TEXT_DIR;
		createDirIfNotExists(path);

		// Named by page number only; for example, page 12 gives <cacheDir>/text/12.xml.
		return path + "/" + pageNo + ".xml";
	}

	/** ペンの画像のキャッシュ保存先のフルパスを取得する。 */
	public String getCachePenPath(int pageNo) {
		String path = getCacheDir() + "/" + Storage.PEN_IMAGE_DIR;
		createDirIfNotExists(path);
		// When written through PNGFileCache, a path here that starts with SD_CARD_DIR is stored
		// encrypted.
		return path + "/" + pageNo + ".png";
	}

	/********** コンストラクタで指定されたbookidに対する処理 終** *********/

	/********** 以下のメソッドはコンストラクタで指定されたbookid以外に対して処理するメソッド **********/
	/**
	 * 以下のメソッドでは、引数に指定されたbookidに対する処理を行う。
	 * コンストラクタで指定されたbookidとは関係のないbookidに対する処理の為、注意されたし。
	 */

	/** 
	 * 指定書籍のキャッシュ保存先のフルパスを、現在の設定とは逆の保存先で取得する。
	 */
	public final String getCacheDirRetry(String bookid) {

		// Repeats the getBodyCacheDir logic when SD is chosen and the getSDCardCacheDir logic
		// otherwise. A change to either must be mirrored here.
		if ( mIsSDCard ) {

			String path = mActivity.getCacheDir().toString() + "/" + bookid;
			if (isExistInternalStorage()) {
				path = SD_CARD_DIR + "/" + AppInfo.getPackageName() + "/" + bookid;
			}
			createDirIfNotExists(path);
			return path;

		}
		else{

			String path = SD_CARD_DIR + "/" + AppInfo.getPackageName() + "/" + bookid;
			if (isExistInternalStorage()) {
				path = SD_CARD_DIR + "/external_sd/" + AppInfo.getPackageName() + "/" + bookid;
			}
			createDirIfNotExists(path);
			return path;

		}
	}

	/** 
	 * 指定書籍のキャッシュ保存先のフルパスを取得する。
	 */
	public final String getCachePathRetry(String bookid,String fileName) {

		// For example, bookid "b1" and "x.dat" give <opposite dir>/x.dat, under the storage not
		// currently chosen.
		return getCacheDirRetry(bookid) + "/" + fileName;
	}
}
