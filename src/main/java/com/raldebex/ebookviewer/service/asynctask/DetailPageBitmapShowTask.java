/*
 * Produces the bitmap for one page in the detail view. It tries the JPEG file cache first and,
 * when that gives nothing usable, fetches the page from the address given to setUri and stores it
 * in the cache. doInBackground does the loading off the UI thread. onPostExecute passes the
 * bitmap, page number, position and view type to detailBitmapDownloaded on the
 * DetailPageBitmapDownloadable callback. A static counter, separate from those of the other task
 * classes, counts loads in progress for this class. isAvailable checks it against a limit that
 * setMaxTaskNumber sets for every instance.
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
public class DetailPageBitmapShowTask extends AsyncTask<String, Integer, Bitmap> {
	
	private String TAG = "DetailPageBitmapShowTask.java";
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
        // Allows one more than the limit to start, since equality still passes: at a limit of 2, a
        // count of 2 gives true and a count of 3 gives false.
        if(mActiveTaskNumber <= mMaxTaskNumber){
        	return true;
        }else{
        	return false;
        }
	}
    
	/**
	 * Static, so calling it on one path changes the check for all instances of this class.
	 */
	public static final void setMaxTaskNumber(int nu){
		mMaxTaskNumber = nu;
	}
	
	/**
	 * コンストラクタ。
	 */
	public DetailPageBitmapShowTask(DetailPageBitmapDownloadable imageAdapter, BitmapFactory.Options opt, String cacheFilePath, int page_num, int position_, int viewType_, String key,boolean isDrm){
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
			// Counted from the start of the background work until onPostExecute, which is the only
			// place it is lowered.
			mActiveTaskNumber++;
			
			Bitmap bit = null;
			
			try {
				bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
				// ファイルからの生成も失敗した場合はネットワークから取得と保存
				if(bit == null || bit.isRecycled()){
		
					// setUri must be called before execute for a cache miss to succeed; with no
					// URI set, the URI constructor throws and the result is null.
					mGetMethod.setURI(new URI(mUri));
					HttpResponse resp = mClient.execute(mGetMethod);
					
					// Any code under 400 is accepted, so a redirect response body is decoded the
					// same way as a 200 response body.
					if( resp.getStatusLine().getStatusCode() < 400 ){
						InputStream is = resp.getEntity().getContent();
						bit = createBitmap(is);
							
						JPEGFileCache.saveImage(mCacheFilePath, bit, mKey, mIsDrm);
		
						is.close();
					}
					
				}

				
			} catch (OutOfMemoryError e) {
				// A page too large to decode raises OutOfMemoryError, which is only logged here,
				// so the callback gets null or the cached value.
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
		// The mutable RGB_565 copy is what gets saved and returned; if decodeStream yields null,
		// copy throws and the image is not saved.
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
        // Decremented before handing off, so the receiver can start another task for this class
        // from inside detailBitmapDownloaded.
        mActiveTaskNumber--;
        mAdapter.detailBitmapDownloaded(result, mPageNum, mPosition, mViewType);
	}
}
