/*
 * Downloads every file of one book into local storage and tracks progress against a file total
 * computed up front. init must run first: it stores the book, storage and progress bar, and
 * setInitialProgress parses the cached link and pages XML to compute that total. startDownload
 * queues page images, fetches the XML files and starts the BGM. Each stage's completion callback
 * then starts the next: page images, 3x3 detail tiles, HD tiles, text pages for text or search
 * books, thumbnails, then system files. Callbacks add to one shared count, updateProgress finishes
 * the run when it reaches the total, and stopDownload sets a flag that every callback and queuing
 * loop checks.
 */
package com.raldebex.ebookviewer.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.Link;
import com.raldebex.ebookviewer.entity.Page;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.service.asynctask.BGMDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.DetailPageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.HDPageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.PageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.SystemFileDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.TextPageDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.ThumbnailPageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.mgr.DetailPageBitmapDownloadManager;
import com.raldebex.ebookviewer.service.asynctask.mgr.HDPageBitmapDownloadManager;
import com.raldebex.ebookviewer.service.asynctask.mgr.PageBitmapDownloadManager;
import com.raldebex.ebookviewer.service.asynctask.mgr.TextPageDownloadManager;
import com.raldebex.ebookviewer.service.asynctask.mgr.ThumbnailPageBitmapDownloadManager;
import com.raldebex.ebookviewer.service.interfaces.BGMDownloadable;
import com.raldebex.ebookviewer.service.interfaces.CollectiveFileDownloadable;
import com.raldebex.ebookviewer.service.interfaces.DetailPageBitmapDownloadable;
import com.raldebex.ebookviewer.service.interfaces.HDPageBitmapDownloadable;
import com.raldebex.ebookviewer.service.interfaces.PageBitmapDownloadable;
import com.raldebex.ebookviewer.service.interfaces.SystemFileDownloadable;
import com.raldebex.ebookviewer.service.interfaces.TextPageDownloadable;
import com.raldebex.ebookviewer.service.interfaces.ThumbnailDownloadable;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.NetworkUtil;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.ViewerUtil;
import com.raldebex.ebookviewer.xmlparser.LinkXMLParser;
import com.raldebex.ebookviewer.xmlparser.PagesXMLParser;

import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Implements the per-kind download callback interfaces so each task reports its result back to
 * this object.
 */
public class CollectiveFileDownloader implements
		PageBitmapDownloadable, DetailPageBitmapDownloadable,
		HDPageBitmapDownloadable, ThumbnailDownloadable,
		SystemFileDownloadable, BGMDownloadable, TextPageDownloadable {

	public final static int CHILD_INDEX_BOOK_IMAGE = 0;
	public final static int CHILD_INDEX_COVER_PROGRESS_BAR = 1;
	public final static int CHILD_INDEX_DELETE_BUTTON = 2;
	public final static int CHILD_INDEX_DOWNLOAD_PROGRESS_BAR = 3;
	public final static int CHILD_INDEX_TXT_DOWNLOAD_STATE = 4;
	private final static String TAG = "CollectiveFileDownloader";
	/**
	 * These fixed counts are added into mTotalFileCount by setInitialProgress.
	 */
	private static final int XML_FILE_COUNT = 3;
	private final static int SYSTEM_FILE_COUNT = 1;
	private final static int BGM_FILE_COUNT = 1;
	private CollectiveFileDownloadable mCaller;
	private Book mBook;
	/**
	 * Expected number of files for the whole book; completion fires only when mDownloadedFileCount
	 * equals it exactly.
	 */
	private int mTotalFileCount;
	private int mDownloadedFileCount;
	private Boolean mIsDownloading = false;
	/**
	 * Once true, callbacks recycle their bitmap and return without counting, and the queuing loops
	 * stop adding tasks.
	 */
	private Boolean mIsDownloadStopped = false;
	private String mBookId;
	private String mBookUrl;
	private Storage mStorage;
	private String mKey;
	private String mAuthorString;
	private PageBitmapDownloadManager mPageBitmapDownloadManager;
	private DetailPageBitmapDownloadManager mDetailPageBitmapDownloadManager;
	private HDPageBitmapDownloadManager mHDPageBitmapDownloadManager;
	private TextPageDownloadManager mTextPageDownloadManager;
	/**
	 * One options object shared by every bitmap task this class creates.
	 */
	private final BitmapFactory.Options mOpt = new BitmapFactory.Options();
	private int mPageCount;
	private ProgressBar mDownloadProgressBar;
	private Context mContext;
	private SystemFileDownloadTask mSystemTask;
	/**
	 * Created with the object, so progress-bar updates are posted to the looper of the thread that
	 * constructed this downloader.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Count saved by an earlier run; the progress bar is never moved below it.
	 */
	private int mDownloadedFileCountBeforeStarting;
	/**
	 * Per-stage counters, each compared with its stage target to decide when to start the next
	 * stage.
	 */
	private int mPageDownloadedCount = 0;
	private int mDetailPageDownloadedCount = 0;
	private int mHDPageDownloadedCount = 0;
	private int mTextPageDownloadedCount = 0;

	/**
	 * HD tile grid for a page; the product of both entries is the HD tile count per page, and
	 * entry 0 is the divisor used to build the x/y tile names.
	 */
	private int[] mHDDivPerPageArray;
	private Book mHDBook;

	private int mLinkSoundCount;
	private int mPageMusicCount;
	private int mMovieCount;

	/**
	 * Static, so it is shared by all instances; it stays 0 until setSdkVersion is called.
	 */
	private static int mThreadSleepTime;

	private static int mSdkVersion;
	
	private ThumbnailPageBitmapDownloadManager mThumbnailDownloadManager;
	private int thumbnailPageDownloadedCount;

	/**
	 * When true, setInitialProgress makes the progress bar visible.
	 */
	private boolean isReaded = true;

	public void init(final CollectiveFileDownloadable caller,
			final Context context, final String url, String authorStr,
			final Book book, final Book hdBook, final Storage storage,
			final ProgressBar pb, final String key) {
		mCaller = caller;
		mContext = context;
		mBook = book;
		mHDBook = hdBook;
		mStorage = storage;
		mKey = key;
		mDownloadProgressBar = pb;
		mIsDownloadStopped = false;
		mBookId = mBook.getId();
		mBookUrl = url;
		mAuthorString = authorStr;

		// The book's total must be a decimal integer string, or parseInt throws and init aborts.
		mPageCount = Integer.parseInt(mBook.getTotal());

		mHDDivPerPageArray = ViewerUtil.calculateHDImageCount(mHDBook);

		Log.d(TAG, "beforeStart=" + mDownloadedFileCountBeforeStarting);

		// Hidden first; setInitialProgress makes it visible again when isReaded is true.
		mDownloadProgressBar.setVisibility(View.INVISIBLE);
		setInitialProgress();
	}

	public final void startDownload() {
		mIsDownloadStopped = false;
		mIsDownloading = true;
		// A Handler built here binds to the calling thread's Looper, so the three start calls run
		// later on that same thread, in this order.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			public void run() {
				downloadPage();
				downloadXmlFiles();
				downloadBgmFiles();
			}
		});
	}

	/**
	 * API level 4 or lower, or the device "tg03", gets a 200 ms sleep time; all others get 20 ms.
	 * The value is handed to the page, detail and HD managers.
	 */
	public static final void setSdkVersion(int sdkVersion) {
		mSdkVersion = sdkVersion;
		if ( mSdkVersion <= 4 ) {
			mThreadSleepTime = 200;
		} else if ( Build.DEVICE.equals("tg03") ) {
			mThreadSleepTime = 200;
		} else {
			mThreadSleepTime = 20;
		}
	}

	/**
	 * Does nothing unless a download is running. It clears and destroys the managers but keeps the
	 * references, flags the system-file task, and tells the caller the run stopped.
	 */
	public final void stopDownload() {
		if (mIsDownloading) {
			mIsDownloadStopped = true;
			if (mPageBitmapDownloadManager != null) {
				mPageBitmapDownloadManager.deleteTasks();
				mPageBitmapDownloadManager.destroy();
			}
			if (mDetailPageBitmapDownloadManager != null) {
				mDetailPageBitmapDownloadManager.deleteTasks();
				mDetailPageBitmapDownloadManager.destroy();
			}
			if (mHDPageBitmapDownloadManager != null) {
				mHDPageBitmapDownloadManager.deleteTasks();
				mHDPageBitmapDownloadManager.destroy();
			}
			if (mTextPageDownloadManager != null) {
				mTextPageDownloadManager.deleteTasks();
				mTextPageDownloadManager.destroy();
			}
			
			mIsDownloading = false;
			if ( mSystemTask != null )
				mSystemTask.setIsStop(true);
			mCaller.onCollectiveDownloadStopped();
		}
	}

	public final Boolean isDownloading() {
		return mIsDownloading;
	}

	public void saveDownloadFileCount() {
		// The saved count is never lowered below the count before starting
		if (mDownloadedFileCount > mDownloadedFileCountBeforeStarting) {
			mCaller.saveDownloadFileCount(mBookId, mDownloadedFileCount);
			Log.d(TAG, "saveFileC=" + mDownloadedFileCount);
		}
	}

	/**
	 * Rebinds progress to a new bar and shows whichever is larger, the saved count from before
	 * starting or the current count.
	 */
	public final void resetDownloadProgressBar(final ProgressBar progressBar) {
		mDownloadProgressBar = progressBar;
		mDownloadProgressBar.setMax(mTotalFileCount);
		if (mDownloadedFileCount < mDownloadedFileCountBeforeStarting) {
			mDownloadProgressBar.setProgress(mDownloadedFileCountBeforeStarting);
		} else {
			mDownloadProgressBar.setProgress(mDownloadedFileCount);
		}
	}

	/**
	 * Called by page tasks and, with null, by downloadPage for pages already cached. The count
	 * moves only while NetworkUtil reports a connection, even for cached pages. Example: 10 pages
	 * with 4 cached gives 4 direct calls plus 6 from tasks, and the 10th call starts the detail
	 * stage. The bitmap is always recycled because only the count matters here.
	 */
	public void bitmapDownloaded(final Bitmap bit, final int pageNo,
			final int viewType) {
		if (mIsDownloadStopped) {
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
			return;
		}
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			mPageDownloadedCount++;
			if (mPageDownloadedCount >= mPageCount) {
				mPageBitmapDownloadManager = null;
				pageDownloadCompleted();
			}
			Log.d(TAG, "bitD=" + mDownloadedFileCount);
			updateProgress();
		}
		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
		}
		return;
	}

	/**
	 * Each page has 9 detail tiles, so 10 pages need 90 calls before the HD stage is chosen.
	 */
	public void detailBitmapDownloaded(final Bitmap bit, final int pageNo,
			final int pos, final int viewType) {
		if (mIsDownloadStopped) {
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
			return;
		}
		
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			mDetailPageDownloadedCount++;
			Log.d(TAG, "detD=" + mDownloadedFileCount);
			if (mDetailPageDownloadedCount >= (9 * mPageCount)) {
				mDetailPageBitmapDownloadManager = null;
				detailPageDownloadCompleted();
			}
			updateProgress();
		}

		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
		}
		return;
	}

	/**
	 * The target is tiles per page times pages. Example: a 2 by 3 grid over 10 pages needs 60
	 * calls before the text or thumbnail stage begins.
	 */
	public void hdBitmapDownloaded(final Bitmap result, final int pageNo,
			final int pos, final int viewType) {
		if (mIsDownloadStopped) {
			if (result != null && !result.isRecycled()) {
				result.recycle();
			}
			return;
		}
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			mHDPageDownloadedCount++;
			Log.d(TAG, "detD=" + mDownloadedFileCount);
			if (mHDPageDownloadedCount >= (mHDDivPerPageArray[0]
					* mHDDivPerPageArray[1] * mPageCount)) {
				mHDPageBitmapDownloadManager = null;
				hdPageDownloadCompleted();
			}
			updateProgress();
		}

		if (result != null && !result.isRecycled()) {
			result.recycle();
		}
		return;
	}

	/**
	 * Counted like the image callbacks; there is no bitmap to recycle, and the text argument is
	 * not used.
	 */
	public void textPageDownloaded(final int page, final StringBuffer text) {
		if (mIsDownloadStopped) {
			return;
		}
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			mTextPageDownloadedCount++;
			if (mTextPageDownloadedCount >= mPageCount) {
				mTextPageDownloadManager = null;
				textPageDownloadCompleted();
			}
			updateProgress();
		}

	}

	/**
	 * Reaching one thumbnail per page starts the system-file download; the thumbnail manager
	 * reference is left as it is.
	 */
	public void thumbnailDownloaded(final ImageView iView, final Bitmap bit,
			final ProgressBar progBar) {
		
		if (mIsDownloadStopped) {
			if (bit != null && !bit.isRecycled()) {
				bit.recycle();
			}
			return;
		}
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			thumbnailPageDownloadedCount++;
			if (thumbnailPageDownloadedCount >= mPageCount) {
				thumbnailDownloadCompleted();
			}
			Log.d(TAG, "thuD=" + mDownloadedFileCount);
			updateProgress();
		}
		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
		}
		return;
	}

	/**
	 * Counted only when the task reports success; unlike the other callbacks it does not check the
	 * network.
	 */
	public void systemFileDownloaded(final Boolean result) {
		if (mIsDownloadStopped) return;
		
		if (result) {
			mDownloadedFileCount++;
			Log.d(TAG, "sysD=" + mDownloadedFileCount);
			updateProgress();
		}
	}

	/**
	 * The result flag is not consulted; a call counts whenever the device is connected.
	 */
	public void bgmDownloaded(final Boolean result) {
		if (mIsDownloadStopped) return;
		if (NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount++;
			Log.d(TAG, "bgmD=" + mDownloadedFileCount);
			updateProgress();
		}
	}

	private boolean isDownloadCompleted() {
		return mDownloadedFileCount == mTotalFileCount;
	}

	/**
	 * The bar update runs later on mHandler's thread, but the completion check runs at once on the
	 * calling thread. The bar only moves once the count passes the saved starting count.
	 */
	private void updateProgress() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDownloadedFileCount > mDownloadedFileCountBeforeStarting) {
					Log.d("fileC", "progress=" + mDownloadedFileCount);
					Log.d("fileC", "total=" + mTotalFileCount);
					mDownloadProgressBar.setProgress(mDownloadedFileCount);
				}
			}
		});
		
		if (isDownloadCompleted()) {
			onDownloadCompleted();
		}
	}

	/**
	 * Hides and drops the progress bar on the handler thread, tears down and nulls every bitmap
	 * and text manager, requests a garbage collection, then notifies the caller.
	 */
	private void onDownloadCompleted() {

		mHandler.post(new Runnable() {
			public void run() {
				mDownloadProgressBar.setVisibility(View.INVISIBLE);
				mDownloadProgressBar.destroyDrawingCache();
				mDownloadProgressBar = null;
			}
		});
		mIsDownloading = false;
		if ( mPageBitmapDownloadManager != null ) {
			mPageBitmapDownloadManager.deleteTasks();
			mPageBitmapDownloadManager.destroy();
			mPageBitmapDownloadManager = null;
		}
		if (mDetailPageBitmapDownloadManager != null) {
			mDetailPageBitmapDownloadManager.deleteTasks();
			mDetailPageBitmapDownloadManager.destroy();
			mDetailPageBitmapDownloadManager = null;
		}
		if (mHDPageBitmapDownloadManager != null) {
			mHDPageBitmapDownloadManager.deleteTasks();
			mHDPageBitmapDownloadManager.destroy();
			mHDPageBitmapDownloadManager = null;
		}
		if (mTextPageDownloadManager != null) {
			mTextPageDownloadManager.deleteTasks();
			mTextPageDownloadManager.destroy();
			mTextPageDownloadManager = null;
		}
		
		System.gc();

		mCaller.onCollectiveDownloadCompleted();
	}

	/**
	 * Per page the formula counts 1 page image, 9 detail tiles, the HD tiles and 1 thumbnail, plus
	 * 1 text page for text or search books. Example: 10 pages, a 2x2 HD grid, no text tool gives
	 * 15 per page. With 2 link sounds, 1 page music and no movies the total is
	 * 2+1+0+1+1+3+150+1=159. It reads link.xml and pages.xml from the cache.
	 */
	private final void setInitialProgress() {
		if (isReaded) {
			mDownloadProgressBar.setVisibility(View.VISIBLE);
		}
		int fileCount = (10 + (mHDDivPerPageArray[0] * mHDDivPerPageArray[1])) + 1;
		if (mBook.isTextTool() || mBook.isSearchTool()) {
			fileCount += 1;
		}
		ArrayList<Link> links = (new LinkXMLParser()).parse(
				getLinkFilePath(mBookId), mKey, false);
		mLinkSoundCount = 0;
		for (int i = 0; i < links.size(); i++) {
			// Only links whose kind is 3 are counted as sound files.
			if (links.get(i).getKind() == 3) {
				mLinkSoundCount++;
			}
		}

		ArrayList<Page> pages = (new PagesXMLParser()).parse(
				getPagesFilePath(), mKey, false);
		mPageMusicCount = 0;
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getMusic() != null
					&& !pages.get(i).getMusic().equals("")) {
				mPageMusicCount++;
			}
		}
		// pages.xml is parsed a second time to count the pages that have a movie.
		pages = (new PagesXMLParser()).parse(getPagesFilePath(), mKey, false);
		mMovieCount = 0;
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getMovie() != null) {
				mMovieCount++;
			}
		}
		mTotalFileCount = (mLinkSoundCount + mPageMusicCount + mMovieCount
				+ SYSTEM_FILE_COUNT + BGM_FILE_COUNT + XML_FILE_COUNT
				+ (mPageCount * fileCount) // 本文X,Y,HD画像DL総ファイル数
				+ 1
		);
		mDownloadProgressBar.setMax(mTotalFileCount);
		mDownloadProgressBar.setProgress(mDownloadedFileCountBeforeStarting);
	}

	private void pageDownloadCompleted() {
		downloadDetailPage();
	}

	/**
	 * A grid with zero tiles skips the HD stage and goes straight to the next stage.
	 */
	private void detailPageDownloadCompleted() {
		if ((mHDDivPerPageArray[0] * mHDDivPerPageArray[1]) != 0) {
			downloadHDPage();
		} else {
			hdPageDownloadCompleted();
		}
	}

	/**
	 * Plain books go straight to thumbnails. Text or search books first get a new text manager and
	 * text pages, and thumbnails follow when textPageDownloadCompleted fires.
	 */
	private void hdPageDownloadCompleted() {
		final Book book = mBook;
		if (!book.isTextTool() && !book.isSearchTool()) {
			downloadThumbnail();
		}
		else if (book.isTextTool()) {
			mTextPageDownloadManager = new TextPageDownloadManager();
			downloadTextPage();
		} else if (book.isSearchTool()) {
			mTextPageDownloadManager = new TextPageDownloadManager();
			downloadTextPage();
		}
	}

	private void textPageDownloadCompleted() {
		downloadThumbnail();
	}

	private void thumbnailDownloadCompleted() {
		downloadSystemFiles();
	}

	/**
	 * Created once per instance; the reference is kept so stopDownload can flag the task to stop.
	 */
	private void downloadSystemFiles() {
		if (mSystemTask == null) {
			mSystemTask = new SystemFileDownloadTask(this,
					getLinkFilePath(mBookId), getPagesFilePath(), mBookUrl,
					mBookId, mStorage, mAuthorString, mKey, true, mBook.isDrm());
			mSystemTask.setIsStop(false);
			mSystemTask.setContext(mContext);
			mSystemTask.execute();
		}
	}

	/**
	 * Runs only when the book names a music file; the task reports back through bgmDownloaded.
	 */
	private void downloadBgmFiles() {
		final String bgm = mBook.getBookMusicFileName();

		if (bgm != null) {
			Log.e("TEST", "collect:" + mBookUrl);
			new BGMDownloadTask(this, bgm, mBookUrl, mBookId, mStorage,
					mAuthorString, mKey, false).execute();
		}
	}

	/**
	 * Saves ibook, link, icontent and pages, and the HD ibook only when the zoomsd folder name is
	 * non-empty. Four files are always counted. Any exception, including an unknown host, stops
	 * the whole download.
	 */
	private void downloadXmlFiles() {
		if (mIsDownloadStopped) {
			return;
		}
		try {
			FileCache.saveXMLFile(getBookFilePath(),
					mBookUrl + "ibook.xml" + mAuthorString, mKey, mBook
							.isDrm());
			
			if ( !mBook.getZoomsdFolder().equals("") ) {
				FileCache.saveXMLFile(getHDBookFilePath(),
						mBookUrl + "ipad/ibook.xml" + mAuthorString, mKey,
						mBook.isDrm());
			}
			FileCache.saveXMLFile(getLinkFilePath(),
					mBookUrl + "link.xml" + mAuthorString, mKey, mBook.isDrm());
			FileCache.saveXMLFile(getContentFilePath(), mBookUrl
					+ "icontent.xml" + mAuthorString, mKey, mBook.isDrm());
			FileCache.saveXMLFile(getPagesFilePath(),
					mBookUrl + "pages.xml" + mAuthorString, mKey, mBook
							.isDrm());
			mDownloadedFileCount += 4;

			updateProgress();
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
			stopDownload();
		} catch (Exception ex) {
			ex.printStackTrace();
			stopDownload();
		}
	}

	/**
	 * Text pages are numbered from 1; pages already cached are counted at once through the
	 * callback with page -1 and null text.
	 */
	private void downloadTextPage() {
		int i = 1;
		while (i <= mPageCount) {
			if (mIsDownloadStopped) {
				return;
			}
			final String file = mStorage.getCacheTextPath(i);

			if (!FileCache.isExists(file)) {
				final TextPageDownloadTask task = new TextPageDownloadTask(this,
						file, mBookId, mBookUrl, mAuthorString, mKey, i, mBook
								.isDrm());
				mTextPageDownloadManager.addTask(task);
			} else {
				textPageDownloaded(-1, null);
			}
			i++;
		}
	}

	/**
	 * The thumbnail URL is the book URL, the folder from the "book_thumbnail_img" string resource,
	 * the page number, ".jpg" and the author string.
	 */
	private void downloadThumbnail() {
		mThumbnailDownloadManager = new ThumbnailPageBitmapDownloadManager();
		int i = 1;
		while (i <= mPageCount) {
			if (mIsDownloadStopped) {
				return;
			}
			String url = mBookUrl + mContext.getString(AppInfo.getStringIdentifier("book_thumbnail_img"))
					+ i + ".jpg" + mAuthorString;

			String file = mStorage.getCacheThumbnailPath(i);
			if (!FileCache.isExists(file)) {
				final ThumbnailPageBitmapDownloadTask task = new ThumbnailPageBitmapDownloadTask(
						this, null, mOpt, file, null, mKey, mBook.isDrm());
				task.setUri(url);
				mThumbnailDownloadManager.addTask(task);
			} else {
				thumbnailDownloaded(null, null, null);
			}
			i++;
		}
	}

	/**
	 * Page images come from folder "1" with pages numbered from 1. Existing files are counted
	 * immediately, so a fully cached book moves to the detail stage during this loop.
	 */
	private void downloadPage() {
		mPageBitmapDownloadManager = new PageBitmapDownloadManager();
		mPageBitmapDownloadManager.setThreadSleepTime(mThreadSleepTime);
		int i = 1;
		while (i <= mPageCount) {
			if (mIsDownloadStopped) {
				return;
			}
			String file = mStorage.getCachePagePath(i);
			if (!FileCache.isExists(file)) {
				final PageBitmapDownloadTask task = new PageBitmapDownloadTask(
						this, mOpt, file, i, 0, mKey, mBook.isDrm());
				String url = mBookUrl + "1" + "/" + i + ".jpg" + mAuthorString;
				task.setUri(url);
				mPageBitmapDownloadManager.addTask(task);
			} else {
				bitmapDownloaded(null, -1, -1);
			}
			i++;
		}
	}

	/**
	 * Tile j from 0 to 8 maps to x=j/3+1 and y=j%3+1; for example j=5 gives x2y3. Before queuing,
	 * the task class's static limit is set to 2.
	 */
	private void downloadDetailPage() {
		mDetailPageBitmapDownloadManager = new DetailPageBitmapDownloadManager();
		DetailPageBitmapDownloadTask.setMaxTaskNumber(2);
		mDetailPageBitmapDownloadManager.setThreadSleepTime(mThreadSleepTime);
		int i = 0;
		while (i < mPageCount) {
			if (mIsDownloadStopped) {
				return;
			}
			int j = 0;
			while (j < 9) {

				String url = mBookUrl + "3/g_" + (i + 1) + "/"
						+ ("x" + (j / 3 + 1) + "y" + (j % 3 + 1)) + ".jpg"
						+ mAuthorString;

				String file = mStorage.getCacheZoomPagePath(i + 1,
						"x" + (j / 3 + 1) + "y" + (j % 3 + 1) + ".jpg");

				if (!FileCache.isExists(file)) {
					final DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(
							this, mOpt, file, i + 1, j, 0, mKey, mBook.isDrm());
					task.setUri(url);
					mDetailPageBitmapDownloadManager.addTask(task);
				} else {
					detailBitmapDownloaded(null, -1, -1, -1);
				}
				j += 1;
			}
			i += 1;
		}
	}

	private void downloadHDPage() {
		mHDPageBitmapDownloadManager = new HDPageBitmapDownloadManager();
		HDPageBitmapDownloadTask.setMaxTaskNumber(2);
		mHDPageBitmapDownloadManager.setThreadSleepTime(mThreadSleepTime);
		int i = 0;
		// Tile j maps to x=j/entry0+1 and y=j%entry0+1. With entries 2 and 3, j runs 0 to 5 and
		// j=3 gives x2y2, so x spans entry 1 and y spans entry 0.
		int loopMax = mHDDivPerPageArray[0] * mHDDivPerPageArray[1];
		if(loopMax == 0)
		{
			hdBitmapDownloaded(null, -1, -1, -1);
		}
		while (i < mPageCount) {
			if (mIsDownloadStopped) {
				return;
			}
			int j = 0;
			while (j < (loopMax)) {

				String url = mBookUrl + "ipad/4/g_" + (i + 1) + "/"
						+ ("x" + (j / mHDDivPerPageArray[0] + 1) + "y"
								+ (j % mHDDivPerPageArray[0] + 1)) + ".jpg"
						+ mAuthorString;
				String file = mStorage.getCacheHDZoomPagePath(i + 1, "x"
						+ (j / mHDDivPerPageArray[0] + 1) + "y"
						+ (j % mHDDivPerPageArray[0] + 1) + ".jpg");
				if (!FileCache.isExists(file)) {
					final HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(
							this, mOpt, file, i + 1, j, 0, mKey, mBook.isDrm());
					task.setUri(url);
					mHDPageBitmapDownloadManager.addTask(task);
				} else {
					hdBitmapDownloaded(null, -1, -1, -1);
				}
				j += 1;
			}
			i += 1;
		}
	}

	private final String getBookFilePath() {
		return mStorage.getCachePath(
				"ibook.xml");
	}

	private final String getHDBookFilePath() {
		return mStorage.getCachePath(
				"ibook_hd.xml");
	}

	private final String getLinkFilePath() {
		return mStorage.getCachePath(
				"link.xml");
	}

	private final String getContentFilePath() {
		return mStorage.getCachePath(
				"icontent.xml");
	}

	/**
	 * The bookId argument is ignored; this returns the same cached link.xml path as the
	 * no-argument overload.
	 */
	private final String getLinkFilePath(final String bookId) {
		return mStorage.getCachePath(
				"link.xml");
	}

	private final String getPagesFilePath() {
		return mStorage.getCachePath(
				"pages.xml");
	}

	/**
	 * Must be set before init, since setInitialProgress uses it as the bar's starting progress.
	 */
	public void setDownloadedFileCountBeforeStarting(int downloadedFileCount) {
		mDownloadedFileCountBeforeStarting = downloadedFileCount;
	}

	public int getDownloadedFileCountBeforeStarting() {
		return mDownloadedFileCountBeforeStarting;
	}

	public boolean isReaded() {
		return isReaded;
	}

	public void setReaded(boolean isReaded) {
		this.isReaded = isReaded;
	}
}
