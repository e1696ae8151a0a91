/*
 * Loads a book cover for the bookshelf screen, first from the JPEG file cache and, if that fails,
 * over HTTP, saving the downloaded image back to the cache. doInBackground runs the load on a
 * worker thread. onPostExecute passes the result, with the views, history index and group id given
 * to the constructor, to BookShelfActivity.coverBitmapDownloaded. A static counter shared by all
 * instances goes up when a load starts and down after the result is delivered, and isAvailable
 * compares it with a fixed limit so callers can hold back new tasks.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.util.JPEGFileCache;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * サムネイル画像を取得するクラス。
 * 
 * @extend AsyncTask<String, Integer, Bitmap>
 */
public class CoverBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {
	private HttpClient mClient;
	private HttpGet mGetMethod;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private ImageView mDeleteButton;
	private BitmapFactory.Options mOpt;
    private BookShelfActivity mAdapter;
    private String mCacheFilePath;
    private String mUri;
    private String mKey;
    private int mHistoryBookIdx;
    private int mGroupId;
    private boolean mIsDrm;
    
    /** 最大並列実行スレッド数. */
    private static final int MAX_TASK_NUMBER = 2;

    /** 実行中のスレッド数. */
    private static int mActiveTaskNumber = 0;

    /**
     * 利用できるか？.
     * @return 利用できるか
     */
    public static Boolean isAvailable(){
        // True while the count is at most the limit, so with a limit of 2 it answers true at 0, 1
        // and 2 running tasks and false from 3.
        if(mActiveTaskNumber <= MAX_TASK_NUMBER){
                return true;
        }else{
                return false;
        }
    }
    
	/**
	 * コンストラクタ。
	 * @param iView ダウンロードした画像の貼付を行う View インスタンス
	 * @param progressBar 画像ダウンロード中の progress 表示を行う ProgressBar インスタンス
	 */
	public CoverBitmapDownloadTask(BookShelfActivity imageAdapter, ImageView iView, ProgressBar progressBar, ImageView deleteButton, int historyBookIdx, BitmapFactory.Options opt, String cacheFilePath, String uri_, String key, int groupId,boolean isDrm){
		this.mAdapter = imageAdapter;
		mClient = new DefaultHttpClient();
		mGetMethod = new HttpGet();
		mImageView = iView;
		mProgressBar = progressBar;
		this.mDeleteButton = deleteButton;
		this.mHistoryBookIdx = historyBookIdx;
		this.mOpt = opt;
        this.mCacheFilePath = cacheFilePath;
        this.mUri = uri_;
        this.mKey = key;
        this.mGroupId = groupId;
        this.mIsDrm = isDrm;
	}
				
	/**
	 * requestUrlに対して、URI を生成しつつ、画像のダウンロードを行う。<br>
	 * 正常にダウンロードできた場合は、画像を、
	 * 何等かの理由で、ダウンロードに失敗した場合は、null を返す。
	 * @return	ダウンロードした / 又は null
	 */
	public Bitmap downloadImage(){
        // Raised on the worker thread and lowered only in onPostExecute on the UI thread.
        mActiveTaskNumber++;

		Bitmap bit = null;
        bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
		// A recycled bitmap from the cache cannot be drawn, so it is handled like a miss and the
		// image is fetched again.
		if(bit == null || bit.isRecycled()){
            try {
                mGetMethod.setURI(new URI(mUri));
                HttpResponse resp = mClient.execute(mGetMethod);

                // Codes below 400 count as success, so 2xx and 3xx bodies are decoded; for 404 the
                // value from the cache lookup is returned unchanged.
                if( resp.getStatusLine().getStatusCode() < 400 ){
                    InputStream is = resp.getEntity().getContent();
                    bit = createBitmap(is);
                        
                    JPEGFileCache.saveImage(mCacheFilePath, bit, mKey,mIsDrm);

                    is.close();
                }
            }catch (Exception e) {
                // Any failure, including a malformed URI, is printed and the value so far is
                // returned, so the callback can receive null.
                e.printStackTrace();
            }
		}

        return bit;
	}
	
	/**
	 * doInBackground の中で呼び出される,
	 * InputStream を Bitmap に変換する
	 * @param is InputStream インスタンス
	 * @return Bitmap インスタンス
	 */
	private Bitmap createBitmap(InputStream is){
    // Replaces the options given to the constructor with new ones that decode in RGB_565, using
    // two bytes per pixel instead of four, and mark the bitmap purgeable.
    mOpt = new BitmapFactory.Options();
    mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
    mOpt.inPurgeable = true;
    	return BitmapFactory.decodeStream(is, null, mOpt);
	}

	/**
	 * 主旨： 1 つの非同期処理を実装するスレッドメソッド。
	 * @param params	AsyncTask を起動する時に渡される引数 (未使用)
	 * @return 		ダウンロードした Bitmap インスタンス	
	 */
	@Override
	protected Bitmap doInBackground(String ...params ) {
		Bitmap bit = downloadImage();
		return bit;
		
	}
	
	/**
	 * 主旨： doInBackground が終了後に呼び出させる Bitmap の貼付を行う
	 * @param result 	ダウンロードした Bitmap インスタンス
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		Log.d("exute", "excute");
		mAdapter.coverBitmapDownloaded(mImageView, mProgressBar, mDeleteButton, mHistoryBookIdx, mGroupId, result);
        // Lowered after the callback, so the count still includes this task while the activity
        // handles the result.
        mActiveTaskNumber--;

	}
}
