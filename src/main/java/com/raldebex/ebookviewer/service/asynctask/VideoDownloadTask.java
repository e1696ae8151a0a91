/*
 * Downloads one page's video from bookUrl + "system/" + file name + author string. It proceeds
 * only on status 200. It then records the page number, book id, downloaded flag and Content-Length
 * through PageModel and streams the body to the local path with the key and DRM flag. The outcome
 * and page number go to videoDownloaded on the UI thread.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raldebex.ebookviewer.entity.Page;
import com.raldebex.ebookviewer.model.PageModel;
import com.raldebex.ebookviewer.service.interfaces.VideoDownloadable;
import com.raldebex.ebookviewer.util.FileCache;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * AsyncTask拡張。<br>
 * 書籍にを掲載されているビデオ取得用のダウンロード実行クラス
 */
public class VideoDownloadTask extends AsyncTask<String, Integer, Boolean> {
	private VideoDownloadable mCaller;
	private String mBookId;
	private String mBookUrl;
	private String mAuthorString;
	private String mVideoFileName;
	private String mVideoFilePath;
	private String mKey;
	private int mPageNo;
	private boolean mIsDrm;

	/**
	 * vfn is the remote name appended to the URL, and vfp is the local file the body is written
	 * to.
	 */
	public VideoDownloadTask(VideoDownloadable caller, String vfn, String vfp, String bid, String burl, String auth, String key, int pageNo, boolean isDrm) {
		mCaller = caller;
		mVideoFileName = vfn;
		mVideoFilePath = vfp;
		mBookId = bid;
		mBookUrl = burl;
		mAuthorString = auth;
		mKey = key;
		mPageNo = pageNo;
		mIsDrm = isDrm;
	}

	// 非同期処理部
	@Override
	protected Boolean doInBackground(String... params) {
		return downloadVideo();
	}

	/**
	 * ビデオダウンロード処理。
	 * 
	 * @return ダウンロードの成否
	 */
	public Boolean downloadVideo() {
		DefaultHttpClient http = new DefaultHttpClient();
		HttpGet request = new HttpGet(this.mBookUrl + "system/" + this.mVideoFileName
				+ this.mAuthorString);
		HttpResponse response;
		
		try {
			response = http.execute(request);
			// Any status other than 200 saves nothing and fails.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}
			// A new Page with only these fields set is passed to insertOrUpdatePage; no existing
			// row is read first.
			Page page = new Page();
			// The caller must also be a Context; otherwise the cast throws ClassCastException,
			// which neither catch block below handles.
			PageModel pageModel = PageModel.getInstance((Context)mCaller);
			page.setPageNo(mPageNo);
			page.setBookID(this.mBookId);
			page.setDownloadVideo(true);
			// Stored as a decimal string such as "524288", or a negative number when the length is
			// unknown.
			page.setMovieSize("" + response.getEntity().getContentLength());
			Log.e("test","" + response.getEntity().getContentLength());
			// The row is written before the body is saved, so it stays recorded even if saving
			// then throws IOException.
			pageModel.insertOrUpdatePage(page);
			pageModel.close();
			
			InputStream is = response.getEntity().getContent();
			FileCache.saveInputStream(this.mVideoFilePath, is, mKey, mIsDrm);
			is.close();
		} catch (ClientProtocolException e) {
			// A protocol or IO failure returns false; nothing written before the failure is
			// undone.
			Log.e("error", String.valueOf(e.getMessage()));
			return false;
		} catch (IOException e) {
			Log.e("error", String.valueOf(e.getMessage()));
			return false;
		}

		return true;
	}

	// 後処理
	@Override
	protected void onPostExecute(Boolean isSuccess) {
		// Receives false for any non-200 status or caught exception, and true only after the body
		// has been saved.
		mCaller.videoDownloaded(isSuccess, this.mPageNo);
	}
}
