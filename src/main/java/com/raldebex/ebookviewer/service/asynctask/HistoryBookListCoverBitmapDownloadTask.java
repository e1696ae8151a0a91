/*
 * Fetches a cover image for one bookshelf row. It reads the cache file first, falls back to an
 * HTTP GET of the URI given to setUri, and stores what it decodes back into the cache. It then
 * passes the image view, progress bar, row index and bitmap (possibly null) to the adapter's
 * coverBitmapDownloaded on the UI thread. It keeps no count of running tasks, so nothing here
 * limits how many run at once.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raldebex.ebookviewer.util.JPEGFileCache;
import com.raldebex.ebookviewer.view.HistoryBookListAdapter;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 本棚の画像をダウンロードするタスク。
 *
 */
public class HistoryBookListCoverBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {

	/** HTTPクライアント。 */
	private HttpClient mClient;

	/** HTTPGetメソッド。 */
	private HttpGet mGetMethod;

	/** 対象とするURI。 */
	private String mUri;

	/** 本棚のアダプタ。 */
	private HistoryBookListAdapter mAdapter;

	/** ImageViewオブジェクト。 */
	private ImageView mImageView;

	/** 本棚の項目の番号。 */
	private int mHistoryBookIdx;

	/** BitmapFactory.Options オブジェクト。 */
	private BitmapFactory.Options mOpt;

	/** キャッシュファイルパス。 */
	private String mCacheFilePath;

	/** プログレスバー。 */
	private ProgressBar mProgressBar;

	/** 暗号化キー。 */
	String mKey;

	/** 暗号化フラグ。 */
	private boolean mIsDrm;

	/**
	 * コンストラクタ。
	 * @param imageAdapter 本棚のアダプタ
	 * @param iView 本棚で使われているImageViewオブジェクト
	 * @param progressBar プログレスバー
	 * @param historyBookIdx 本棚の項目の番号
	 * @param opt BitmapFactory.Options オブジェクト
	 * @param cacheFilePath キャッシュファイルパス
	 * @param key 暗号化キー
	 * @param isDrm 暗号化フラグ
	 */
	public HistoryBookListCoverBitmapDownloadTask(HistoryBookListAdapter imageAdapter, ImageView iView,
			ProgressBar progressBar, int historyBookIdx,
			BitmapFactory.Options opt, String cacheFilePath, String key, boolean isDrm) {
		// The view, progress bar and index are only held until onPostExecute, so the adapter knows
		// which row the result belongs to.
		mAdapter = imageAdapter;
		mClient = new DefaultHttpClient();
		mGetMethod = new HttpGet();
		mImageView = iView;
		mProgressBar = progressBar;
		mHistoryBookIdx = historyBookIdx;
		mOpt = opt;
		mCacheFilePath = cacheFilePath;
		mKey = key;
		mIsDrm = isDrm;
	}

	/**
	 * 実際に画像をダウンロードする。
	 * @return ダウンロードしたBitmapオブジェクト
	 */
	Bitmap downloadImage() {
		// The cache read sits outside the try, so anything it throws is not caught in this method.
		Bitmap bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
		if (bit == null || bit.isRecycled())
		{
			try {
				// setUri must have been called before execute; a null or malformed URI throws and
				// is caught below.
				mGetMethod.setURI(new URI(mUri));
				Log.v("uri", mUri);
				HttpResponse resp = mClient.execute(mGetMethod);
				// Status codes under 400 are decoded and cached; 4xx and 5xx leave bit as the
				// cache returned it.
				if (resp.getStatusLine().getStatusCode() < 400) {
					InputStream is = resp.getEntity().getContent();
					bit = createBitmap(is);
					// The stream is closed only after the save has returned.
					JPEGFileCache.saveImage(mCacheFilePath, bit, mKey, mIsDrm);
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bit;
	}

	/**
	 * InputStreamからBitmapを生成する。
	 * @param is
	 * @return 生成したBitmapオブジェクト
	 */
	private Bitmap createBitmap(InputStream is) {
		// Replaces mOpt with new RGB_565 options, so the options object from the constructor is no
		// longer held after a network decode. If the body can't be decoded, decodeStream returns
		// null and that null is passed on to saveImage.
		mOpt = new BitmapFactory.Options();
	    mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
	    mOpt.inPurgeable = true;
		return BitmapFactory.decodeStream(is, null, mOpt);
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params)
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		// The params are not used; the URI comes from setUri.
		return downloadImage();
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		// Runs on the UI thread, so the adapter can touch the view and progress bar directly.
		mAdapter.coverBitmapDownloaded(mImageView,  mProgressBar, mHistoryBookIdx, result);
	}

	/**
	 * URIを設定する。
	 * @param uri 対象とするURI
	 */
	public void setUri(String uri) {
		mUri = uri;
	}
}
