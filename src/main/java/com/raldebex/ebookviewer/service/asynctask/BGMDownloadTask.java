/*
 * Downloads one background-music file for a book into the local cache on a worker thread and
 * reports the result to the caller on the UI thread. The file is fetched only when its cache path
 * is not yet taken. The response body goes to FileCache together with the key and DRM flag, and
 * the Boolean result reaches bgmDownloaded through onPostExecute.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.raldebex.ebookviewer.service.interfaces.BGMDownloadable;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.Storage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BGMDownloadTask extends AsyncTask<String, Integer, Boolean> {
	private BGMDownloadable mCaller;
	private String mBGMFilePath;
	private String mBookUrl;
	private String mBookId;
	private Storage mStorage;
	private String mAuthorString;
	private String mKey;
	private boolean mIsDrm;

	public BGMDownloadTask(BGMDownloadable caller,
			String linkFilePath, String bookUrl, String bookId, Storage storage,
                           String author_string,String key,boolean isDrm) {
		mCaller = caller;
		mBGMFilePath = linkFilePath;
		mBookUrl = bookUrl;
		mBookId = bookId;
		mStorage = storage;
		mAuthorString = author_string;
        mKey =key;
        mIsDrm = isDrm;
	}

	public Boolean downloadBGM() {
		// If a cached file already exists, the task ends with false, so false means either already
		// cached or a failed request.
		String outFilePath = mStorage.getCacheSystemPath(mBGMFilePath);
		if (FileCache.isExists(outFilePath)){
			return false;
		}else{
			// The address is the book URL, then "system/", the relative file path and the author
			// string, joined with no separators added, so the book URL must end with a slash.
			HttpGet get = new HttpGet(mBookUrl + "system/" + mBGMFilePath+mAuthorString);
			try {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse res = client.execute(get);
				// Any status other than 200 saves nothing but still returns true.
				if (res.getStatusLine().getStatusCode() == 200) {
					InputStream input = res.getEntity().getContent();
					FileCache.saveInputStream(outFilePath, input,mKey,mIsDrm);
					input.close();
				}
			} catch (ClientProtocolException e) {
				Log.e("error", String.valueOf(e.getMessage()));
				return false;
			} catch (IOException e) {
				Log.e("error", String.valueOf(e.getMessage()));
				return false;
			}
		}
		return true;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return downloadBGM();
	}



	@Override
	protected void onPostExecute(Boolean result) {
		mCaller.bgmDownloaded(result);
	}

}
