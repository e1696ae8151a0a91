/*
 * Decides from the "is_sd_card" preference whether a book's cache lives on the SD card or in body
 * storage, and returns a Storage rooted there. getStorageInstance must run first, because it sets
 * the static Activity that the path builders read and fills AppInfo. If SD is preferred but no
 * card is mounted, it falls back to body storage, clears the preference and shows a dialog. The
 * state is static and shared by all callers, so the most recent call wins.
 */
package com.raldebex.ebookviewer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.raldebex.ebookviewer.global.AppInfo;

public class StorageUtil {

	private static SharedPreferences mSharedPreferences;
	private static boolean mIsSDCard = false;
	/**
	 * Set only by getStorageInstance. getSDCardCacheDir and getBodyCacheDir dereference it, so
	 * they throw if called before it is set.
	 */
	private static Activity mActivity;

	/** SDカードがマウントされているかを返却する。 */
	public static boolean isSDCardMounted() {
		if (isExistInternalStorage()) {
			return FileCache.isExists(Storage.SD_CARD_DIR + "/external_sd/LOST.DIR/");
		} else{
			return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		}
	}

	/** 内部ストレージが存在するかチェック */
	public static boolean isExistInternalStorage() {
		String[] internalDeviceName = AppInfo.getStringArray("get_internal_sd_device_name");
		for (int i = 0; i < internalDeviceName.length; i++) {
			if(Build.DEVICE.equals(internalDeviceName[i])){
				return true;
			}
		}
		return false;
	}

	/** SDカードのキャッシュ保存先パスを取得する。 */
	public static final String getSDCardCacheDir(String bookid) {
		// Builds the path only and creates no directory; the Storage constructor creates it.
		StringBuffer path = new StringBuffer();
		// SDカード
		path.append(Storage.SD_CARD_DIR);
		if (isExistInternalStorage()) {
			path.append("/external_sd");
		}
		path.append("/");
		// パッケージ名
		path.append(mActivity.getPackageName());
		// 本ID
		if(bookid != null && !"".equals(bookid)){
			// A null or empty bookid skips this segment, leaving the package-level dir.
			path.append("/");
			path.append(bookid);
		}
		return path.toString();
	}

	/** 本体キャッシュのキャッシュ保存先パスを取得する。 */
	public static final String getBodyCacheDir(String bookid) {
		StringBuffer cacheDir = new StringBuffer();
		// Listed devices give SD_CARD_DIR/<package>; others use the app's cache dir.
		if (isExistInternalStorage()) {
			// 内部ストレージ
			cacheDir.append(Storage.SD_CARD_DIR);
			cacheDir.append("/");
			// パッケージ名
			cacheDir.append(mActivity.getPackageName());
		} else {
			// キャッシュストレージ
			cacheDir.append(mActivity.getCacheDir().toString());
		}
		// 本ID
		if(bookid != null && !"".equals(bookid)){
			cacheDir.append("/");
			cacheDir.append(bookid);
		}
		return cacheDir.toString();
	}

	/** 設定に応じた保存先のStorageインスタンスを取得する。 */
	public static final Storage getStorageInstance(Activity activity, String bookid) {
		mActivity = activity;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Defaults to body storage when the preference was never saved.
		mIsSDCard = mSharedPreferences.getBoolean("is_sd_card", false);

		AppInfo.setResources(mActivity.getResources());
		AppInfo.setPackageName(mActivity.getPackageName());

		// commit() writes the reset preference synchronously, so the next call picks body storage
		// without showing the dialog again.
		if(mIsSDCard && !isSDCardMounted()){
			mIsSDCard = false;
			mSharedPreferences.edit().putBoolean("is_sd_card", false).commit();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
			alertDialogBuilder.setMessage("端末にSDカードがマウントされていないため、本体の記憶領域にデータを格納します。")
			.setPositiveButton("OK", null)
			.show();
		}

		Storage storage = null;
		if (mIsSDCard) {
			// The constructor creates this dir and its .nomedia file.
			storage = new Storage(activity, getSDCardCacheDir(bookid));
		} else {
			storage = new Storage(activity, getBodyCacheDir(bookid));
		}

		// The cache-dir constructor leaves the flag false, so it is copied here for Storage
		// methods that read mIsSDCard.
		storage.setSDCard(mIsSDCard);

		return storage;
	}
}
