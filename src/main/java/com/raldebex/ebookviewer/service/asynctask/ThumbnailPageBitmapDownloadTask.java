/*
 * Supplies the bitmap for one thumbnail. It first tries JPEGFileCache with the given options, key
 * and DRM flag. On a miss or a recycled bitmap it fetches the URI set by setUri, decodes it as
 * RGB_565 and stores it in the cache. The result, which may be null, is handed to the adapter
 * together with the ImageView and ProgressBar from the constructor. A static counter raised in
 * downloadImage and lowered in onPostExecute feeds isAvailable.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raldebex.ebookviewer.service.interfaces.ThumbnailDownloadable;
import com.raldebex.ebookviewer.util.JPEGFileCache;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ThumbnailPageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {
	private ThumbnailDownloadable mAdapter;
	private String mUri;
	private HttpClient mClient;
	private HttpGet mGetMethod;
	private BitmapFactory.Options mOpt;
	private String mCacheFilePath;
	private String mKey;
	
	public ImageView mImageView;
	public ProgressBar mProgressBar;
	private boolean mIsDrm;
	private static int mActiveTaskNumber;
	private static final int MAX_TASK_NUMBER = 10;

	/**
	 * True while the shared counter is 10 or less, so an eleventh task still gets true.
	 */
	public static Boolean isAvailable() {
		if(mActiveTaskNumber <= MAX_TASK_NUMBER){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * コンストラクタ。<br>
	 * 
	 * @param imageAdapter
	 *            デコード、ダウンロード完了後にイベント通知てもらうための抽象クラス
	 * @param iView
	 *            つけかえるView
	 * @param opt
	 *            ダウンロード用設定
	 * @param cacheFilePath
	 *            キャッシュファイルのパス。
	 */
	public ThumbnailPageBitmapDownloadTask(ThumbnailDownloadable imageAdapter, ImageView iView,
			BitmapFactory.Options opt, String cacheFilePath, ProgressBar pb, String key, boolean isDrm) {
		mAdapter = imageAdapter;

		mClient = new DefaultHttpClient();
		mGetMethod = new HttpGet();
		mOpt = opt;
		mCacheFilePath = cacheFilePath;
		mImageView= iView;
		mProgressBar = pb;
		mKey = key;
		mIsDrm = isDrm;
	}

	/**
	 * 画像データ取得処理。 内部でキャッシュを利用する。
	 * 
	 */
	public Bitmap downloadImage() {
		// The counter is raised on the worker thread and lowered only in onPostExecute.
		mActiveTaskNumber++;
		// mOpt applies only to this cache read; network data is decoded with the options built in
		// createBitmap.
		Bitmap bitmap = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
		if (bitmap == null || bitmap.isRecycled()) {
			// キャッシュデータがないときはHttpでダウンロード
			try {

				// setUri must be called before execute. With a null mUri the URI constructor
				// throws, the catch below handles it, and the task returns null.
				mGetMethod.setURI(new URI(mUri));
				HttpResponse resp = mClient.execute(mGetMethod);
				// Any status below 400 counts as success, for example 200 or 304; 4xx and 5xx
				// leave bitmap unchanged.
				if (resp.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
					// response成功の時だけデコード、エラーの時は何もしない
					InputStream is = resp.getEntity().getContent();
					
					bitmap = createBitmap(is);
					JPEGFileCache.saveImage(mCacheFilePath, bitmap, mKey, mIsDrm);
					is.close();
				}
			} catch (Exception e) {
				// Every failure is swallowed, and the bitmap is returned as it stood when the
				// exception occurred.
				Log.v("EXCEPTION", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	private Bitmap createBitmap(InputStream is) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		// The decoded image is copied into a mutable RGB_565 bitmap. If decodeStream returns null,
		// the copy call throws NullPointerException, which downloadImage catches.
		return BitmapFactory.decodeStream(is, null, opt).copy(
				Bitmap.Config.RGB_565, true);
	}

	public void setUri(String uri) {
		mUri = uri;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadImage();
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		mActiveTaskNumber--;
		// Runs on the UI thread, passing the view and progress bar stored at construction so the
		// adapter can update that exact item.
		mAdapter.thumbnailDownloaded(mImageView, bitmap, mProgressBar);
	}
}
