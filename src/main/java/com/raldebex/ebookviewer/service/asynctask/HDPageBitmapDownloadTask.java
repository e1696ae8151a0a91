/*
 * Loads a high-resolution page image, first from the JPEG file cache and, failing that, over HTTP
 * from the address set with setUri, saving what it downloads back to the cache. doInBackground
 * performs the load on a worker thread. onPostExecute returns the bitmap with its page number,
 * position and view type to hdBitmapDownloaded on the HDPageBitmapDownloadable callback. A static
 * counter, shared by all instances of this class only, tracks loads in progress, and isAvailable
 * compares it with a limit that setMaxTaskNumber can change.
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
 * サムネイル画像を取得するクラス。
 * 
 * @extend AsyncTask<String, Integer, Bitmap>
 */
public class HDPageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {
	
	private String TAG = "HDPageBitmapDownloadTask.java";
	private HttpClient mClient;
	private HttpGet mGetMethod;
    public ProgressBar mProgressBar;
	private BitmapFactory.Options mOpt;
	private HDPageBitmapDownloadable mAdapter;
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
        // The comparison uses at most, so with the default limit of 2 up to three loads can be
        // running when it still returns true.
        if(mActiveTaskNumber <= mMaxTaskNumber){
        	return true;
        }else{
        	return false;
        }
	}
    
	/**
	 * Sets the static limit, which every instance of this class checks through isAvailable.
	 */
	public static final void setMaxTaskNumber(int nu){
		mMaxTaskNumber = nu;
	}
	
	/**
	 * コンストラクタ。
	 */
	public HDPageBitmapDownloadTask(HDPageBitmapDownloadable imageAdapter, BitmapFactory.Options opt, String cacheFilePath, int page_num, int position_, int viewType_, String key,boolean isDrm){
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
			// Goes up here on the worker thread and comes down only in onPostExecute on the UI
			// thread.
			mActiveTaskNumber++;
			
			Bitmap bit = null;
			
			try {		
				bit = JPEGFileCache.getImage(mCacheFilePath, mOpt, mKey, mIsDrm);
				// ファイルからの生成も失敗した場合はネットワークから取得と保存
				if(bit == null || bit.isRecycled()){
					// mUri comes from setUri; if it was never set, this throws, the error is
					// caught below, and null is returned.
					URI uri = new URI(mUri);
            		mGetMethod.setURI(uri);
		            HttpResponse resp = mClient.execute(mGetMethod);
                    // Codes below 400 are accepted; with a 500 response nothing is decoded or
                    // saved.
                    if( resp.getStatusLine().getStatusCode() < 400 ){
						InputStream is = resp.getEntity().getContent();

						bit = createBitmap(is);
							
						JPEGFileCache.saveImage(mCacheFilePath, bit, mKey, mIsDrm);
		
						is.close();
					}
					
				}

				
			} catch (OutOfMemoryError e) {
				// Decoding a high-resolution page can exhaust memory; the error is logged instead
				// of ending the worker thread, and the bitmap held so far is returned.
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
		// Decodes to RGB_565 and returns a mutable copy in the same format; a failed decode
		// returns null, so copy throws and the exception is caught in downloadImage.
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
        // Lowered before hdBitmapDownloaded runs, so isAvailable called during the callback sees
        // this load as finished.
        mActiveTaskNumber--;
        mAdapter.hdBitmapDownloaded(result, mPageNum, mPosition, mViewType);
	}
}
