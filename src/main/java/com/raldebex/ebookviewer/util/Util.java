/*
 * Static helpers for the viewer: recursive file deletion with optional names to keep, screen and
 * device queries, bitmap resizing, view cleanup, timestamp formatting and URL string conversion.
 * The media-player methods share static players and paused flags held on LinkListActivity and
 * BaseViewerActivity. Pausing sets a flag only for a player it actually stopped, and resuming
 * reads those flags to decide which single player to restart. releaseLinkAndPageMusic clears the
 * link and page players together with their flags, so a later resume does not start a released
 * player. None of the methods keep state of their own.
 */
package com.raldebex.ebookviewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.raldebex.ebookviewer.activity.LinkListActivity;
import com.raldebex.ebookviewer.activity.viewer.BaseViewerActivity;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.global.AppInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {

	/**
	 * Deletes depth-first: every child of a directory is removed before the directory itself,
	 * since File.delete only removes an empty directory. The first failure stops the walk and
	 * returns false, leaving later siblings in place.
	 */
	public final static boolean deleteFile(File dir){

		if (dir.isDirectory()){
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++){	
				boolean success = deleteFile(new File(dir, children[i]));
				if (!success){
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Works like deleteFile but skips any entry whose own name equals fileName, at any depth; a
	 * skipped entry counts as success so the walk goes on. Only the last path component is
	 * compared, so the kept name matches in every subdirectory.
	 */
	public final static boolean deleteFileDistinctSpecifiedFile(File dir, String fileName){

		if(dir.isDirectory()){
			String[] children = dir.list();
			for(int i = 0; i < children.length; i++){
				boolean success = deleteFileDistinctSpecifiedFile(new File(dir, children[i]), fileName);
				if(!success){
					return false;
				}
			}
		}
		String curFileName = dir.getName();
		return (curFileName.equals(fileName))? true : dir.delete();
	}

	/**
	 * Same walk as deleteFileDistinctSpecifiedFile with several names to keep; an entry is deleted
	 * only when its name matches none of fileNames, and an empty array keeps nothing.
	 */
	public final static boolean deleteFileDistinctSpecifiedFiles(File dir, String[] fileNames){

		if(dir.isDirectory()){
			String[] children = dir.list();
			for(int i = 0; i < children.length; i++){

				boolean success = deleteFileDistinctSpecifiedFiles(new File(dir, children[i]), fileNames);
				if(!success){
					return false;
				}
			}
		}

		String curFileName = dir.getName();
		boolean del = true;
		for(String fileName : fileNames){
			if(curFileName.equals(fileName)){
				del = false;
				break;
			}
		}
		return (del)? dir.delete() : true;
	}

	/**
	 * From the SDK level in AppConstants.BUILD_HONYCOMB upward a fixed height from AppConstants is
	 * returned. Below it the height is the top edge of the decor view's visible display frame,
	 * which needs the window to be laid out already.
	 */
	public final static float getStatusBarHeight(Window windows){

		if(Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB){
			return AppConstants.HONYCOMB_SYSTEMBAR_HEIGHT;
		}else{
			Rect r = new Rect();
			windows.getDecorView().getWindowVisibleDisplayFrame(r);
			return r.top;
		}
	}

	/**
	 * Returns 0 when build exactly equals the manufacturer constant, otherwise 5; the value is
	 * logged at error level on every call.
	 */
	public static int getDialogPadding(String build){

		Log.e("build", build);

		if(AppConstants.MANUFACTURE_SAMSUNG.equals(build)){
			return 0;
		}else{
			return 5;
		}
	}

	/**
	 * Scales the whole source into a new RGB_565 bitmap of exactly width by height, stretching
	 * without keeping the aspect ratio. The source is recycled before returning, so callers must
	 * not draw or read bit afterwards.
	 */
	public static Bitmap changeBitmapSize(Bitmap bit, int width, int height){

		System.gc();
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);

		int w = bit.getWidth();
		int h = bit.getHeight();
		Rect rectSrc = new Rect(0, 0, w, h);
		Rect rectDst = new Rect(0, 0, width, height);
		c.drawBitmap(bit, rectSrc, rectDst, null);

		// 元のビットマップを解放
		bit.recycle();
		return b;
	}

	/**
	 * Pauses all three players in turn; each helper sets its paused flag only when it paused
	 * something.
	 */
	public static void pauseMediaPlayer() {

		pauseLinkMediaPlayer();
		pausePageMusicMediaPlayer();
		pauseBgmMediaPlayer();
	}

	/**
	 * The flag is set only when the link player existed and was playing, so resumeLinkMediaPlayer
	 * later restarts only a player this call stopped.
	 */
	public static void pauseLinkMediaPlayer() {

		if (LinkListActivity.mMP != null && LinkListActivity.mMP.isPlaying()) {
			LinkListActivity.mMP.pause();
			LinkListActivity.mPaused = true;
		}
	}

	/**
	 * Here the paused flag alone guards the call, so mMPBGM must be non-null whenever
	 * BaseViewerActivity.mPaused is false.
	 */
	public static void pauseBgmMediaPlayer() {

		if(!BaseViewerActivity.mPaused){
			BaseViewerActivity.mMPBGM.pause();
			BaseViewerActivity.mPaused = true;
		}
	}

	public static void pausePageMusicMediaPlayer() {

		if(BaseViewerActivity.mPageMusic != null && BaseViewerActivity.mPageMusic.isPlaying()){
			BaseViewerActivity.mPageMusicPaused = true;
			BaseViewerActivity.mPageMusic.pause();
		}
	}

	/**
	 * Restarts at most one player, in the priority order link, page music, background music. For
	 * example, with both the link player and the background music paused, only the link player
	 * resumes.
	 */
	public static void resumeMediaPlayer() {

		if(LinkListActivity.mPaused){
			resumeLinkMediaPlayer();
		} else if(BaseViewerActivity.mPageMusicPaused){
			resumePageMusicMediaPlayer();
		} else if(BaseViewerActivity.mPaused){
			resumeBgmMediaPlayer();
		}
	}

	public static void resumeLinkMediaPlayer() {

		if(LinkListActivity.mPaused){
			LinkListActivity.mMP.start();
			LinkListActivity.mPaused = false;
		}
	}

	/**
	 * Background music restarts only when it is paused and neither the link player nor the page
	 * music is playing, so it does not play over them.
	 */
	public static void resumeBgmMediaPlayer() {

		if(BaseViewerActivity.mPaused &&
				(LinkListActivity.mMP == null || !LinkListActivity.mMP.isPlaying()) &&
					(BaseViewerActivity.mPageMusic == null || !BaseViewerActivity.mPageMusic.isPlaying())){
			BaseViewerActivity.mMPBGM.start();
			BaseViewerActivity.mPaused = false;
		}
	}

	public static void resumePageMusicMediaPlayer() {

		if(BaseViewerActivity.mPageMusicPaused){
			BaseViewerActivity.mPageMusic.start();
			BaseViewerActivity.mPageMusicPaused = false;
		}
	}

	/**
	 * Releasing also clears the paused flags; otherwise resumeMediaPlayer would try to start a
	 * player that is now null.
	 */
	public static void releaseLinkAndPageMusic(){

		if (LinkListActivity.mMP != null) {
			LinkListActivity.mMP.release();
			LinkListActivity.mMP = null;
			LinkListActivity.mPaused = false;
		}
		if(BaseViewerActivity.mPageMusic != null){
			BaseViewerActivity.mPageMusic.release();
			BaseViewerActivity.mPageMusic = null;
			BaseViewerActivity.mPageMusicPaused = false;
		}
	}

	/**
	 * Falls back in order: SIM serial number, then the Wi-Fi MAC address, then
	 * Settings.Secure.ANDROID_ID, returning the first non-null value of the first two.
	 */
	public static String getDeviceId(Context context){

		TelephonyManager telephonyMgr;
		WifiManager manager;
		String deviceId;
		telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = telephonyMgr.getSimSerialNumber();

		if(deviceId == null){
			manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = manager.getConnectionInfo();
			String mac = wifiInfo.getMacAddress();
			if(mac != null){
				deviceId = mac;
			} else{
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		return deviceId;
	}

	/**
	 * Walks the view tree depth-first, dropping image, progress and background drawables so the
	 * views no longer hold them. ImageButton is tested before ImageView because it is a subclass;
	 * both branches clear the image the same way. A null view ends that branch at once.
	 */
	public static void cleanupView(View view) {

		if (view == null) {
			return;
		}
		if(view instanceof ImageButton){
			ImageButton ib = (ImageButton)view;
			ib.setImageDrawable(null);
		} else if(view instanceof ImageView) {
			ImageView iv = (ImageView)view;
			iv.setImageDrawable(null);
		} else if(view instanceof SeekBar) {
			SeekBar sb = (SeekBar)view;
			sb.setProgressDrawable(null);
			if (Build.VERSION.SDK_INT < AppConstants.BUILD_HONYCOMB){
				// 3.0未満のみサムを解除する
				sb.setThumb(null);
			}
		}
		if (view != null){
			view.setBackgroundDrawable(null);
		}

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	/**
	 * [現在時刻取得]
	 */
	public static String getCurrentTime() {

		// The default pattern gives a local timestamp from year through second as 14 digits with
		// no separators.
		return getCurrentTime("yyyyMMddHHmmss");
	}

	/**
	 * [指定フォーマット取得]
	 * 
	 * @param format
	 * @return 現在時刻
	 */
	public static String getCurrentTime(String format) {

		// システムの現在時刻ミリ秒
		long dd = System.currentTimeMillis();

		// The result is built only from the Date and SimpleDateFormat below, which formats in the
		// default time zone and locale; an invalid pattern makes the SimpleDateFormat constructor
		// throw IllegalArgumentException.
		Calendar cal = Calendar.getInstance();
		// カレンダーに現在時刻ミリ秒を設定
		cal.setTimeInMillis(dd);
		// 現在時刻を取得
		Date currentDate = new Date(dd);
		// 日付フォーマットを生成
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// 指定フォーマットに合わせて、転換を行う
		String strDate = sdf.format(currentDate);

		return strDate;
	}

	/**
	 * Reports a tablet only when Build.DEVICE exactly matches one of the names in the
	 * get_tablet_device_name array; screen size plays no part.
	 */
	public static boolean isTablet(){

		String[] tabletDeviceName = AppInfo.getStringArray("get_tablet_device_name");
		boolean isTablet = false;
		for(int index = 0; index < tabletDeviceName.length; index++){
			if(Build.DEVICE.equals(tabletDeviceName[index])){
				isTablet = true;
				break;
			}
		}
		return isTablet;
	}

	/**
	 * Builds a string by splitting the input on the letter s, parsing each token as a decimal
	 * integer and subtracting 2105 to give one char. A null input returns null; an empty token or
	 * non-numeric text throws NumberFormatException.
	 */
	public static String decodeUrl(String url){

		if(url == null){
			return null;
		}
		StringBuffer sbUrl = new StringBuffer();
		String[] arrUrl = url.split("s");

		for(int i=0; i<arrUrl.length; i++){
			sbUrl.append((char)(Integer.parseInt(arrUrl[i])-2105));
		}
		return sbUrl.toString();
	}

	/**
	 * URLEncoder writes spaces as +, which is then swapped for %20. A literal plus in the input is
	 * already encoded as %2B, so it is not affected; for example "a b+c" becomes "a%20b%2Bc". If
	 * UTF-8 were unsupported the empty string would be returned.
	 */
	public static String encodeUrl(String url){

		if(url == null){
			return null;
		}
		String encodedUrl = "";
		try {
			encodedUrl = URLEncoder.encode(url,"UTF-8");
			// +を%20に置換
			encodedUrl = encodedUrl.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedUrl;
	}

}
