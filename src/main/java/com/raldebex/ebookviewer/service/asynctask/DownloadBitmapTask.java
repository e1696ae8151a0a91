package com.raldebex.ebookviewer.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raldebex.ebookviewer.activity.ThumbnailListActivity;
import com.raldebex.ebookviewer.component.ImageCache;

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
public class DownloadBitmapTask extends AsyncTask<String, Integer, Bitmap> {
	/**
	 * Each instance has its own client and request. An AsyncTask instance runs only once, so they
	 * are never reused across tasks.
	 */
	private HttpClient mClient = new DefaultHttpClient();
	private HttpGet mGetMethod = new HttpGet();
	private String uri;
	public ImageView mImageView;
	public ProgressBar mProgressBar;
	private BitmapFactory.Options mOpt;
	
	/**
	 * コンストラクタ。
	 * @param iView ダウンロードした画像の貼付を行う View インスタンス
	 * @param progressBar 画像ダウンロード中の progress 表示を行う ProgressBar インスタンス
	 */
	public DownloadBitmapTask(ThumbnailListActivity.ImageAdapter imageAdapter, ImageView iView, BitmapFactory.Options opt, ProgressBar progressBar){
		// imageAdapter is not stored and has no effect on this task.
		mImageView = iView;
		mOpt = opt;
		mProgressBar = progressBar;
	}
		
		
	/**
	 * requestUrlに対して、URI を生成しつつ、画像のダウンロードを行う。<br>
	 * 正常にダウンロードできた場合は、画像を、
	 * 何等かの理由で、ダウンロードに失敗した場合は、null を返す。
	 * @return	ダウンロードした / 又は null
	 */
	public Bitmap downloadImage(){
		
		// The in-memory cache is keyed by the URI string, so setUri must be called before execute.
		// A hit skips the network entirely.
		Bitmap bit = ImageCache.getImage(uri);
		
		if(bit == null){
		
			try {
				mGetMethod.setURI(new URI(uri));
				HttpResponse resp = mClient.execute(mGetMethod);
				
				// Any status under 400 is decoded and cached under the same URI. A failed decode
				// may store null.
				if( resp.getStatusLine().getStatusCode() < 400 ){
					InputStream is = resp.getEntity().getContent();
					bit = createBitmap(is);
						
					ImageCache.setImage(uri, bit);
	
					is.close();
				}
			} catch (Exception e) {
				// Failures are logged only, and the method returns null.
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
		// This uses the caller's options as given, unlike the page tasks, which decode with their
		// own RGB_565 options.
		return BitmapFactory.decodeStream(is, null, mOpt);	
	}	

	public void setUri(String uri_){
		uri = uri_;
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
	 * Nothing is done with the result here. Apart from AsyncTask.get(), the bitmap is reachable
	 * only through ImageCache.
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		
	}
}
