/*
 * Searches the text of one page for a word. If the cache file is missing, it first downloads the
 * page's text XML from mBookUrl + "text/" + page + ".xml" + suffix into the cache path. It then
 * parses the file with TextXMLParser, tags each entry with the page number and keeps those whose
 * text contains the search word. The matches go to TextSearchActivity.showResult on the UI thread.
 * A static count of running searches, raised in doInBackground and lowered in onPostExecute, feeds
 * isAvailable, and the isTask flag tracks this instance alone.
 */
package com.raldebex.ebookviewer.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.raldebex.ebookviewer.activity.TextSearchActivity;
import com.raldebex.ebookviewer.entity.Text;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.xmlparser.TextXMLParser;

import java.util.ArrayList;

public class SearchTask extends AsyncTask<Context, Void, ArrayList<Text>> {

	/** タスク数の最大値。 */
    private static final int MAX_TASK_NUMBER = 0;

	/** アクティブなスレッド数。 */
    private static int mActiveTaskNumber = 0;

	/** Activity。 */
	private TextSearchActivity mContext;

	/** 本のID。 */
	private String mBookId;

	/** Uri。 */
	private String mBookUrl;

	/** URLに付加するサフィックス。 */
	private String mAuthorString;

	/** ファイルの暗号きー。 */
	private String mKey;

	/** キャッシュファイルのパス。 */
	private String mCacheFilePath;

	/** TextXMLParser オブジェクト。 */
	private TextXMLParser textParser = new TextXMLParser();

	/** 検索対象となるText。 */
	private ArrayList<Text> texts;

	/** 検索ワード。 */
	private String mSearchWord;

	/** ページ番号。 */
	private int mPageNo;

	/** タスクが実行中かどうか。 */
	private boolean isTask;

	/**
	 * コンストラクタ。
	 * @param bookId 本のID
	 * @param context Activity
	 * @param bookUrl Uri
	 * @param key ファイルの暗号きー
	 * @param pageNo ページ番号
	 */
	public SearchTask(TextSearchActivity context, String cacheFilePath, String bookId, String bookUrl, String authorString, String key, String searchWord, int pageNo) {
		mContext = context;
		mCacheFilePath = cacheFilePath;
		mBookId = bookId;
		mBookUrl = bookUrl;
		mAuthorString = authorString;
		mKey = key;
		mSearchWord = searchWord;
		mPageNo = pageNo;
	}

	/**
	 * タスクが実行可能かどうかを判定する。
	 * @return 実行可能時：true 実行不可能時：false
	 */
	public static Boolean isAvailable() {
		// With a limit of 0, this is true only while no search is counted; one running search
		// gives 1 <= 0, which is false.
		return mActiveTaskNumber <= MAX_TASK_NUMBER ? true : false;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ArrayList<Text> doInBackground(Context... params) {
		// The flag is set at the start and cleared only after showResult has run.
		isTask = true;
	    mActiveTaskNumber++;
	    try {
    	    if (!FileCache.isExists(mCacheFilePath)) {
            	// For page 5 the path part is "text/5.xml", followed by the suffix.
            	String uri = mBookUrl + "text/" + mPageNo + ".xml" + mAuthorString;
				// A download failure is only printed; parsing below is still attempted on the same
				// path.
				FileCache.saveXMLFile(mCacheFilePath, uri, mKey, false);
            }
	    } catch (Exception e1) {
	        e1.printStackTrace();
	    }
		// The DRM flag is false here, as in the save above, although the key is passed to both
		// calls.
		texts = textParser.parse(mCacheFilePath, mKey, false);
		ArrayList<Text> resultTexts = new ArrayList<Text>();
		// Every parsed entry gets the page number, even those not kept. The match is a
		// case-sensitive substring test, and an empty search word matches every entry, because
		// indexOf("") returns 0.
		for(int i = 0; i < texts.size(); i++) {
			texts.get(i).setPageNum(mPageNo);
			if(texts.get(i).getText().indexOf(mSearchWord) == -1)
				continue;
			resultTexts.add(texts.get(i));
		}
		return resultTexts;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
    protected void onPostExecute(ArrayList<Text> texts) {
		// The count is lowered before showResult, so the activity can start the next search from
		// inside that callback.
		mActiveTaskNumber--;
        mContext.showResult(texts);
        isTask = false;
    }

	/**
	 * タスクの終了の有無を取得する。
	 * @return 未終了：true 終了：false
	 */
	public boolean isTask() {
		// This reflects only this instance, not the shared count behind isAvailable.
		return isTask;
	}
}
