/*
 * Gets the cover image for one item of a product list shown by a DraggableAdapter. It first tries
 * the cache file and, when that gives null or a recycled bitmap, requests the URI set with setUri,
 * decodes the body at RGB_565 and saves it to the cache. On the UI thread it reports the view,
 * progress bar, item index and the bitmap, which may be null, through coverBitmapDownloaded. No
 * running-task count is kept.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raldebex.ebookviewer.util.JPEGFileCache;
import com.raldebex.ebookviewer.view.DraggableAdapter;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 商品リストの画像をダウンロードするタスク。
 *
 */
public class ListCoverBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {

	/** HTTPクライアント。 */
	private HttpClient mClient;

	/** HTTPGetメソッド。 */
	private HttpGet mGetMethod;

	/** 対象とするURI。 */
	private String mUri;

	/** 本棚のアダプタ。 */
	private DraggableAdapter mAdapter;

	/** ImageViewオブジェクト。 */
	private ImageView mImageView;

	/** リストの項目の番号。 */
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
	public ListCoverBitmapDownloadTask(DraggableAdapter imageAdapter, ImageView iView,
			ProgressBar progressBar, int historyBookIdx,
			BitmapFactory.Options opt, String cacheFilePath, String key, boolean isDrm) {
		// The URI is not a constructor argument; setUri has to be called before the task is
		// executed.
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
		// Runs outside the try block, so an exception from the cache read leaves this method
		// unhandled.
		Bitmap bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
		if (bit == null || bit.isRecycled())
		{
			try {
				// A missing or badly formed URI throws here, and the catch below returns whatever
				// the cache read gave.
				mGetMethod.setURI(new URI(mUri));
				Log.v("uri", mUri);
				HttpResponse resp = mClient.execute(mGetMethod);
				// Codes below 400 count as success here, so a 3xx body would also be decoded.
				if (resp.getStatusLine().getStatusCode() < 400) {
					InputStream is = resp.getEntity().getContent();
					bit = createBitmap(is);
					// Saving lets the next task for the same cache path be served without a
					// request.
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
		// Overwrites mOpt with new options, so the options passed in are not reused after a
		// network fetch. decodeStream yields null for data it can't decode, and that null is saved
		// and returned.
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
		// The params are ignored; everything needed was set through the constructor and setUri.
		return downloadImage();
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		// The adapter gets the same view and index it passed in, so it can check whether the row
		// still shows this item.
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
