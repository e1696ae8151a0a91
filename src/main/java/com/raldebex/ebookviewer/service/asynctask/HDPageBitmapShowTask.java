/*
 * Loads one page bitmap for an adapter. It reads the local cache file through JPEGFileCache first,
 * and on a miss it does an HTTP GET of the URI given to setUri, decodes the body and writes the
 * image back to the cache. The bitmap, or null, then goes to the adapter's hdBitmapDownloaded on
 * the UI thread, together with page number, position and view type. A static counter shared by all
 * instances is raised when the background work starts and lowered in onPostExecute, and
 * isAvailable compares it with a static limit that setMaxTaskNumber can change.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.raldebex.ebookviewer.service.interfaces.HDPageBitmapDownloadable;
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
public class HDPageBitmapShowTask extends AsyncTask<String, Integer, Bitmap> {

	/** タスク数の最大値。 */
	private static int mMaxTaskNumber = 2;

	/** アクティブなスレッド数。 */
	private static int mActiveTaskNumber = 0;

	/** HDPageBitmapDownloadableインターフェイスの実装クラス。 */
	private HDPageBitmapDownloadable mAdapter;

	/** HTTPクライアント。 */
	private HttpClient mClient;

	/** HTTP Getメソッド。 */
	private HttpGet mGetMethod;

	/** 参照先URL。 */
	private String mUri;

	/** BitmapFactory.Options オブジェクト。 */
	private BitmapFactory.Options mOpt;

	/** キャッシュファイルパス。 */
	private String mCacheFilePath;

	/** プログレスバー。 */
	public ProgressBar mProgressBar;

	/** ページ番号。 */
	public int mPageNum;

	/** ビューの位置。 */
	public int mPosition;

	/** ViewTypeを決める値。 */
	private int mViewType;

	/** 暗号化キー。 */
	private String mKey;

	/** 暗号化フラグ。 */
	private boolean mIsDrm;

	/** DebugUtil用タグ。 */
	private String TAG = "HDPageBitmapShowTask.java";

	/**
	 * コンストラクタ。
	 * @param imageAdapter HDPageBitmapDownloadableインターフェイスの実装クラス
	 * @param opt BitmapFactory.Options オブジェクト
	 * @param cacheFilePath キャッシュファイルパス
	 * @param page_num ページ番号
	 * @param position ビューの位置
	 * @param viewType ViewTypeを決める値
	 * @param key 暗号化キー
	 * @param isDrm 暗号化フラグ
	 */
	public HDPageBitmapShowTask(HDPageBitmapDownloadable imageAdapter,
			BitmapFactory.Options opt, String cacheFilePath, int page_num, int position, int viewType, String key, boolean isDrm) {
		mAdapter = imageAdapter;
		// Each instance gets its own client and an empty GET request; the target URI is filled in
		// only inside downloadImage, from the value given to setUri.
		mClient = new DefaultHttpClient();
		mGetMethod = new HttpGet();
		mOpt = opt;
		mCacheFilePath = cacheFilePath;
		mPageNum = page_num;
		mPosition = position;
		mViewType = viewType;
		mKey = key;
		mIsDrm = isDrm;
	}

	/**
	 * タスクが実行可能かどうかを判定する。
	 * @return 有効な場合：true 無効な場合：false
	 */
	public static Boolean isAvailable() {
		// With the default limit of 2, active counts 0, 1 and 2 all return true; only a count of 3
		// or more returns false.
		return mActiveTaskNumber <= mMaxTaskNumber ? true : false;
	}

	/**
	 * タスクの最大値を設定する。
	 * @param maxTaskNumber 設定する最大値
	 */
	public static final void setMaxTaskNumber(int maxTaskNumber) {
		// The limit is static, so it applies to every instance and is read on the next isAvailable
		// call.
		mMaxTaskNumber = maxTaskNumber;
	}

	/**
	 * 画像をダウンロードする。
	 * @return ダウンロードしたイメージ
	 */
	public Bitmap downloadImage() {
		// Runs on the background thread; the matching decrement is in onPostExecute on the UI
		// thread.
		mActiveTaskNumber++;
		Bitmap bit = null;
		try {
			// A null or recycled bitmap from the cache counts as a miss and triggers the network
			// fetch.
			bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);

		  if (bit == null || bit.isRecycled()) {
		    // A null or malformed mUri throws here and is caught below, leaving bit as the cache
		    // returned it.
		    mGetMethod.setURI(new URI(mUri));
		    HttpResponse resp = mClient.execute(mGetMethod);
		    // Any status below 400, including redirects, is decoded; 4xx and 5xx responses skip
		    // decoding and saving.
		    if (resp.getStatusLine().getStatusCode() < 400) {
	        InputStream is = resp.getEntity().getContent();
	        bit = createBitmap(is);
	        // Saving under the same path lets a later task for this page return from the cache
	        // read without a request.
	        JPEGFileCache.saveImage(mCacheFilePath, bit, mKey, mIsDrm);
	        is.close();
		    }
		  }
		} catch(OutOfMemoryError e){
			DebugUtil.writeLog(TAG, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bit;
	}

	/**
	 * InputStreamからBitmapを生成する。
	 * @param is 変換するIntpuStream
	 * @return 生成されたBitmapイメージ
	 */
	private Bitmap createBitmap(InputStream is) {
	  // Uses fresh options rather than mOpt, so the caller's options apply only to cached reads.
	  // At RGB_565 a 600x800 page takes 600*800*2 = 960,000 bytes.
	  BitmapFactory.Options opt = new BitmapFactory.Options();
	  opt.inPreferredConfig = Bitmap.Config.RGB_565;
	  opt.inPurgeable = true;
		// copy(..., true) returns a mutable bitmap. If the stream can't be decoded, decodeStream
		// returns null, the copy call throws NullPointerException, and downloadImage's catch
		// handles it.
		return BitmapFactory.decodeStream(is, null, opt).copy(Bitmap.Config.RGB_565, true);
	}

	/**
	 * URIを設定する。
	 * @param uri
	 */
	public void setUri(String uri) {
		mUri = uri;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		// The params are ignored; all input comes from the constructor and setUri.
		return downloadImage();
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		// The count is lowered before the callback, so an isAvailable call made from the adapter
		// already sees this task as finished.
		mActiveTaskNumber--;
		mAdapter.hdBitmapDownloaded(result, mPageNum, mPosition, mViewType);
	}
}
