/*
 * Downloads the sound file for one page into the storage's system cache path and reports the
 * outcome to the caller's pageMusicDownloaded, together with the page number. It returns false
 * when SystemFileDownloadTask.isRelativeFileName rejects the file name, when the file already
 * exists, on a non-200 status, and on protocol or IO errors. Because of that, false does not tell
 * the caller apart an already cached file from a failure. True means a response body was passed to
 * FileCache.saveInputStream.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.raldebex.ebookviewer.service.interfaces.PageMusicDownloadable;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.Storage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * SystemFileをダウンロードするTASK。
 *
 */
public class PageMusicDownloadTask extends AsyncTask<String, Integer, Boolean> {
	/** 呼び出し元 */
	private PageMusicDownloadable mCaller;

	/** ページ音楽ファイル名。 */
	private String mPageMusicFileName;

	/** 本のID。*/
	private String mBookId;

	/** 参照先URL */
	private String mBookUrl;

	/** ストレージ */
	private Storage mStorage;

	/** URLに付加するサフィックス。 */
	private String mAuthorString;

	/** ファイルの暗号きー。 */
	private String mKey;

	/** ページ番号。 */
	private int mPageNo;

	/** DRMフラグ。 */
	private boolean mIsDrm;

	/**
	 * コンストラクタ。
	 * @param caller 呼び出し元
	 * @param pageMusicFileName ファイル名
	 * @param bookId 本のID
	 * @param bookUrl 参照先（リモート）URL
	 * @param storage ストレージ
	 * @param key ファイルの暗号きー
	 */
	public PageMusicDownloadTask(PageMusicDownloadable caller, String pageMusicFileName, String bookId,
	                             String bookUrl, Storage storage, String author_string, String key, int pageNo, boolean isDrm) {
		mCaller = caller;
		mPageMusicFileName = pageMusicFileName;
		mBookId = bookId;
		mBookUrl = bookUrl;
		mStorage = storage;
		mAuthorString = author_string;
		mKey = key;
		mPageNo = pageNo;
		mIsDrm = isDrm;
	}

	/**
	 * PageMusicをダウンロードする。
	 * @return Boolean 成否
	 */
	public Boolean downloadPageMusic() {
		Boolean b = false;
		// The name check comes first, so nothing is requested or written for a rejected name.
		if (!SystemFileDownloadTask.isRelativeFileName(mPageMusicFileName)) {
			return b;
		}
		String outFilePath = mStorage.getCacheSystemPath(mPageMusicFileName);
		// An existing file also returns false, with no request made.
		if (FileCache.isExists(outFilePath)) {
			return b;
		}
		DefaultHttpClient client = new DefaultHttpClient();
		// The URL is mBookUrl + "system/" + file name + suffix, so mBookUrl has to end with a
		// separator for the path to join correctly.
		HttpGet get = new HttpGet(
				mBookUrl + "system/" + mPageMusicFileName + mAuthorString );
		try {
			HttpResponse res = client.execute(get);

			// Only 200 is saved and reported as a success.
			if (res.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			InputStream input = res.getEntity().getContent();
	        // The key and DRM flag are passed through so FileCache decides how the bytes are
	        // stored.
	        FileCache.saveInputStream(outFilePath, input, mKey, mIsDrm);
			input.close();
		} catch (ClientProtocolException e) {
			Log.e("error", String.valueOf(e.getMessage()));
			return false;
		} catch (IOException e) {
			Log.e("error", String.valueOf(e.getMessage()));
			return false;
		}
		// Reached only after the save and the close both return without an IOException.
		b = true;
		return b;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// The params are not used; all inputs come from the constructor.
		return downloadPageMusic();
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		// The page number lets the caller match the result to the page that asked for it.
		mCaller.pageMusicDownloaded(result, mPageNo);
	}
}
