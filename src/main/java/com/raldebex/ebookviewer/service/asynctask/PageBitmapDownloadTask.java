/*
 * Downloads one page bitmap for a viewer. It looks in the cache file first; on a miss it requests
 * the URI from setUri, decodes the body at RGB_565 and saves it back to the cache. The result, or
 * null, is handed to the viewer's bitmapDownloaded with page number and view type on the UI
 * thread. A static count of started tasks is raised in downloadImage and lowered in onPostExecute,
 * and isAvailable compares it with a fixed limit of 2. When the result is null, the URL is logged
 * at debug level.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.raldebex.ebookviewer.service.interfaces.PageBitmapDownloadable;
import com.raldebex.ebookviewer.util.DebugUtil;
import com.raldebex.ebookviewer.util.JPEGFileCache;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * ページのBitmapをダウンロードするタスク。
 * 過度なスレッドの生成を抑えるために同時実行タスク数は制限される。
 *
 */
public class PageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {

	/** タスク数の最大値。 */
	private static final int MAX_TASK_NUMBER = 2;

	/** アクティブなスレッド数。 */
	private static int mActiveTaskNumber = 0;

	/** HTTPクライアント。 */
	private HttpClient mClient;

	/** HTTP Getメソッド。 */
	private HttpGet mGetMethod;

	/** Uri。 */
	private String mUri;

	/** ビューア。 */
	private PageBitmapDownloadable mViewer;

	/** BitmapFactory.Options オブジェクト。 */
	private BitmapFactory.Options mOpt;

	/** キャッシュファイルパス。 */
	private String mCacheFilePath;

	/** ページ番号。 */
	private int mPageNo;

	/** ViewTypeを決める値。 */
	private int mViewType;

	/** 暗号化キー。 */
	private String mKey;

	/** 暗号化フラグ。 */
	private boolean mIsDrm;

	/** DebugUtil用プレフィックス。 */
	private String TAG = "PageBitmapDownloadTask.java";

	/**
	 * コンストラクタ。
	 * @param viewer ビューア
	 * @param opt BitmapFactory.Options オブジェクト
	 * @param cacheFilePath キャッシュファイルパス
	 * @param pageNo ページ番号
	 * @param viewType ViewTypeを決める値
	 * @param key 暗号化キー
	 * @param isDrm 暗号化フラグ
	 */
	public PageBitmapDownloadTask(PageBitmapDownloadable viewer, BitmapFactory.Options opt, String cacheFilePath, int pageNo, int viewType, String key, boolean isDrm) {
		mViewer = viewer;
		mClient = new DefaultHttpClient();
		mGetMethod = new HttpGet();
		mOpt = opt;
		mCacheFilePath = cacheFilePath;
		mPageNo = pageNo;
		mViewType = viewType;
		mKey = key;
		mIsDrm = isDrm;
	}

	/**
	 * タスクが実行可能かどうかを判定する。
	 * @return 有効な場合：true 無効な場合：false
	 */
	public static Boolean isAvailable() {
		// Counts 0, 1 and 2 return true and 3 or more return false, so a caller that checks before
		// each start can reach three tasks counted at once.
		return mActiveTaskNumber <= MAX_TASK_NUMBER ? true : false;
	}

	/**
	 * 画像をダウンロードする。
	 * @return ダウンロードイメージ
	 */
	Bitmap downloadImage() {
		// Raised on the background thread before any work; only onPostExecute lowers it again.
		mActiveTaskNumber++;

		// Outside the try, so an error from the cache read is not caught here; a null or recycled
		// bitmap means a cache miss.
		Bitmap bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
		if (bit == null || bit.isRecycled()) {
		    try {
              // mUri comes from setUri; a null or malformed value throws and ends in the Exception
              // catch.
              mGetMethod.setURI(new URI(mUri));
              HttpResponse resp = mClient.execute(mGetMethod);
              // Any code under 400 is decoded; error codes skip decoding and saving.
              if (resp.getStatusLine().getStatusCode() < 400) {
                  InputStream is = resp.getEntity().getContent();
                  bit = createBitmap(is);
                  JPEGFileCache.saveImage(mCacheFilePath, bit, mKey, mIsDrm);
                  is.close();
              }
	        }
		    catch (OutOfMemoryError e) {
                DebugUtil.writeLog(TAG, e.getMessage());
            }
	        catch (Exception e) {
              e.printStackTrace();
          }
		}
		return bit;
	}

	/**
	 * InputStreamからBitmapを生成する。
	 * @param is InutStream
	 * @return 生成されたBitmap
	 */
	private Bitmap createBitmap(InputStream is) {
		// Fresh RGB_565 options replace mOpt, so later reads by this instance no longer use the
		// caller's options. Unlike the HD task, the decoded bitmap is returned without a copy.
		mOpt = new BitmapFactory.Options();
	    mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
	    mOpt.inPurgeable = true;
		return BitmapFactory.decodeStream(is, null, mOpt);
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		// The params are ignored; the task's inputs come from the constructor and setUri.
		return downloadImage();
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		// The callback runs before the decrement, so an isAvailable call made inside
		// bitmapDownloaded still counts this task.
		mViewer.bitmapDownloaded(result, mPageNo, mViewType);
		mActiveTaskNumber--;
		// A null result covers a cache miss followed by an HTTP error, a decode failure or a
		// caught exception.
		if (result == null) {
            Log.d("null", "url=" + mUri);
 		  }

	}

	/**
	 * URIを設定する。
	 * @param uri Uri
	 */
	public void setUri(String uri) {
		mUri = uri;
	}
}
