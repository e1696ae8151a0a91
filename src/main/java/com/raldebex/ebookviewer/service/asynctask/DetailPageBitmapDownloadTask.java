/*
 * Loads one page image for the detail view. It reads the image from the JPEG file cache and, on a
 * miss, downloads it from the address set by setUri and saves it back to the cache. The work runs
 * in doInBackground, and onPostExecute hands the bitmap with its page number, position and view
 * type to the DetailPageBitmapDownloadable callback so the receiver can place it. A static counter
 * shared by every instance of this class tracks running loads, and isAvailable compares it with a
 * limit that setMaxTaskNumber changes for all of them.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.raldebex.ebookviewer.service.interfaces.DetailPageBitmapDownloadable;
import com.raldebex.ebookviewer.util.DebugUtil;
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
public class DetailPageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {
	
	private String TAG = "DetailPageBitmapDownloadTask.java";
	private HttpClient mClient;
	private HttpGet mGetMethod;
    public ProgressBar mProgressBar;
	private BitmapFactory.Options mOpt;
	private DetailPageBitmapDownloadable mAdapter;
	public int mPageNum;
    public int mPosition;
    private int mViewType;
    private String mCacheFilePath;
    private String mUri;
    private static int mMaxTaskNumber = 2;
    private static int mActiveTaskNumber = 0;
    private String mKey;
    private boolean mIsDrm;

    public static Boolean isAvailable(){
        // With a limit of 2 this answers true for 0, 1 and 2 running loads; after
        // setMaxTaskNumber(0) it is true only when none are running.
        if(mActiveTaskNumber <= mMaxTaskNumber){
        	return true;
        }else{
        	return false;
        }
	}
    
	/**
	 * The field is static, so the new limit applies to every instance, including tasks already
	 * created.
	 */
	public static final void setMaxTaskNumber(int nu){
		mMaxTaskNumber = nu;
	}
	
	/**
	 * コンストラクタ。
	 */
	public DetailPageBitmapDownloadTask(DetailPageBitmapDownloadable imageAdapter, BitmapFactory.Options opt, String cacheFilePath, int page_num, int position_, int viewType_, String key,boolean isDrm){
		mAdapter = imageAdapter;
		mClient = new DefaultHttpClient();
		mGetMethod = new HttpGet();
		mOpt = opt;
        mCacheFilePath = cacheFilePath;
        mPageNum = page_num;
        mPosition = position_;
        mViewType = viewType_;
        mKey = key;
        mIsDrm = isDrm;
	}
				
	/**
	 * requestUrlに対して、URI を生成しつつ、画像のダウンロードを行う。<br>
	 * 正常にダウンロードできた場合は、画像を、
	 * 何等かの理由で、ダウンロードに失敗した場合は、null を返す。
	 * @return	ダウンロードした / 又は null
	 */
	public Bitmap downloadImage(){
			// Raised on the worker thread and lowered only in onPostExecute.
			mActiveTaskNumber++;
			
			Bitmap bit = null;
			
			try {
				bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
				// The URI is read only on a cache miss, so setUri must have been called by then; a
				// null URI throws, the exception is caught below, and the task returns null.
				if(bit == null || bit.isRecycled()){
		
					mGetMethod.setURI(new URI(mUri));
					HttpResponse resp = mClient.execute(mGetMethod);
					
					// Status codes below 400, such as 200 or 304, are treated as success.
					if( resp.getStatusLine().getStatusCode() < 400 ){
						InputStream is = resp.getEntity().getContent();
						bit = createBitmap(is);
							
						JPEGFileCache.saveImage(mCacheFilePath, bit, mKey, mIsDrm);
		
						is.close();
					}
				}

				
			} catch (OutOfMemoryError e) {
				// Catching OutOfMemoryError keeps a large page from ending the worker thread; the
				// error is logged and the bitmap held so far is returned.
				DebugUtil.writeLog(TAG, e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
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
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		// Decodes in RGB_565 and then copies the result into a mutable RGB_565 bitmap; a null
		// decode makes copy throw, and downloadImage catches that.
		return BitmapFactory.decodeStream(is, null, opt).copy(Bitmap.Config.RGB_565, true);	
	}	

	public void setUri(String uri_){
		mUri = uri_;
	}
	
	/**
	 * 主旨： 1 つの非同期処理を実装するスレッドメソッド。
	 * @param params	AsyncTask を起動する時に渡される引数 (未使用)
	 * @return 		ダウンロードした Bitmap インスタンス	
	 */
	@Override
	protected Bitmap doInBackground(String ...params ) {
        return downloadImage();
	}
	
	/**
	 * 主旨： doInBackground が終了後に呼び出させる Bitmap の貼付を行う
	 * @param result 	ダウンロードした Bitmap インスタンス
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
        // Lowered before the callback, so a call to isAvailable made from the callback already
        // counts one fewer running load.
        mActiveTaskNumber--;
        mAdapter.detailBitmapDownloaded(result, mPageNum, mPosition, mViewType);
	}
}
