/*
 * Produces the text of one page. If the cache file is missing, it first saves bookUrl + "text/" +
 * pageNo + ".xml" + authorString to the cache path with the key and DRM flag. It then parses the
 * cached XML and joins each entry, passed through replaceXmlIllegalCharacters, with a trailing
 * newline. The result goes to textPageDownloaded together with the page number. A static counter,
 * raised in doInBackground and lowered in onPostExecute, tracks running tasks for isAvailable.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.raldebex.ebookviewer.entity.Text;
import com.raldebex.ebookviewer.service.interfaces.TextPageDownloadable;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.xmlparser.BookXMLParser;
import com.raldebex.ebookviewer.xmlparser.TextXMLParser;

import java.util.ArrayList;

public class TextPageDownloadTask extends AsyncTask<Context, Void, StringBuffer>{
	private ArrayList<Text> texts;
	private TextXMLParser textParser;
	
	private int mPageNo;
	private String mBookId;
	private String mBookUrl;
	private String mAuthorString;
	private String mCacheFilePath;
	private TextPageDownloadable mDownloadable;
	private String mKey;
	private boolean mIsDrm;
	/**
	 * Shared by all instances and changed from both the worker thread (increment) and the UI
	 * thread (decrement).
	 */
	private static int mActiveTaskNumber;
	private static final int MAX_TASK_NUMBER = 1;

	
	/**
	 * コンストラクタ。<br>
	 * 
	 * @param downloadable
	 *            デコード、ダウンロード完了後にイベント通知てもらうための抽象クラス
	 * @param cacheFilePath
	 *            キャッシュファイルのパス。
	 */
	public TextPageDownloadTask(TextPageDownloadable downloadable,
			String cacheFilePath, String bookId, String bookUrl, String authorString, String key, int pageNo, boolean isDrm) {
		textParser = new TextXMLParser();
		
		mDownloadable = downloadable;
		mCacheFilePath = cacheFilePath;
		mBookId = bookId;
		mBookUrl = bookUrl;
		mAuthorString = authorString;
		mKey = key;
		mPageNo = pageNo;
		mIsDrm = isDrm;
	}
	
	/**
	 * Because the test is <=, it answers true while zero or one task is counted and false from two
	 * upward.
	 */
	public static Boolean isAvailable() {
		if(mActiveTaskNumber <= MAX_TASK_NUMBER){
			return true;
		}else{
			return false;
		}
	}

	
	@Override
	protected StringBuffer doInBackground(Context... context) {
		mActiveTaskNumber++;
		// Download errors are only printed; parsing still runs on whatever is at the cache path.
		try {
			if(! FileCache.isExists(mCacheFilePath)){
				String uri = mBookUrl + "text/" + mPageNo + ".xml" + mAuthorString;
				FileCache.saveXMLFile(mCacheFilePath, uri, mKey, mIsDrm);
			}
		
		} catch(Exception e){
			e.printStackTrace();
		}
		
		// XMLを読み込み
		texts = textParser.parse(mCacheFilePath, mKey, false);
		StringBuffer buffertext = new StringBuffer();
		for(int i = 0; i < texts.size(); i++){
			// Two entries "A" and "B" give "A\nB\n"; an empty list gives an empty buffer.
			buffertext.append(BookXMLParser.replaceXmlIllegalCharacters(texts.get(i).getText()) + "\n");
		}
		
		return buffertext;
	}

	@Override
	protected void onPostExecute(StringBuffer buffertext) {
		mActiveTaskNumber--;
		mDownloadable.textPageDownloaded(mPageNo, buffertext);
	}
}
