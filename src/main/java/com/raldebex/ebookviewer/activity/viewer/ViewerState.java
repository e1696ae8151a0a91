/*
 * Holds the viewer's per-session state and derives page geometry, spread page pairs and page
 * bitmaps from it. `init` must run first, since nearly every method reads `mViewer`; `mBook`,
 * `mStorage`, `mBookUrl` and `mAuthorString` must also be set before any page is fetched. Page
 * images come from the encrypted JPEG cache or, on a miss, are queued on
 * `mPageBitmapDownloadManager` while a placeholder is returned. The `mHasGet*` flags record which
 * pages of the current display were served from cache, and once the display is complete
 * `bitmapDownloaded` is posted with type 4. `forwardDisplayId` advances the page and restarts page
 * media.
 */
package com.raldebex.ebookviewer.activity.viewer;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raldebex.ebookviewer.activity.LinkListActivity;
import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.Bookmark;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.model.BookmarkModel;
import com.raldebex.ebookviewer.service.asynctask.PageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.mgr.DetailPageBitmapDownloadManager;
import com.raldebex.ebookviewer.service.asynctask.mgr.DetailPageBitmapShowManager;
import com.raldebex.ebookviewer.service.asynctask.mgr.HDPageBitmapDownloadManager;
import com.raldebex.ebookviewer.service.asynctask.mgr.HDPageBitmapShowManager;
import com.raldebex.ebookviewer.service.asynctask.mgr.PageBitmapDownloadManager;
import com.raldebex.ebookviewer.util.DebugUtil;
import com.raldebex.ebookviewer.util.JPEGFileCache;
import com.raldebex.ebookviewer.util.PNGFileCache;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.Util;
import com.raldebex.ebookviewer.util.ViewerUtil;

import java.util.ArrayList;

public class ViewerState {

	static String TAG = "ViewerState";
	
	// Modes for now
	public static final int MODE_NONE = 0;
	public static final int MODE_DRAG = 1;
	public static final int MODE_ZOOM = 2;
	static final float MIN_LENGTH = 30f;
	/**
	 * Each row is {width, height, multiple}. `getPicturesMultiples` takes the first row whose size
	 * the screen exceeds on both axes. Portrait compares width to the first column; landscape
	 * swaps the columns. A portrait screen of 720x1280 fails the first row (720 ≤ 1080) and passes
	 * the second (720 > 360, 1280 > 480), giving 3.
	 */
	public static final int[][] PictureInformation = new int[][]{
		{1080, 1440, 3},
		{360,480, 3}
	};

	BaseViewerActivity mViewer;
	DisplayInfo mDisplayInfo;
	float mPrePostScale;
	boolean mIsTurning;
	boolean mIsBackKeyPushed;
	String mKey;
	boolean mIsSpread;
	boolean mIsDrm;
	boolean mIsDoubleTapped;
	/**
	 * This is a zero-based index. `getCurrentPageNo` adds 1, so a value of 0 shows page 1.
	 */
	int mDisplayId;
	boolean mIsTextInfo;
	boolean mScrollOver = false;
	String mBookId;
	String mAuthorString;
	String mBookUrl;
	boolean mIsSDCard;
	boolean mIsVisibleMenu = false;
	boolean mIsVisiblePageLink;
	boolean mIsNowPinchIn = false;

	boolean mIsChildEvent = false;   //子ページにいるかどうか
	/**
	 * Multiplier applied to the book size when scaling a page bitmap and its pen overlay. `init`
	 * sets it to 3 and `initPageSize` lowers it to 2 when an HD book exists.
	 */
	int mPageSize = 3;
	int mZoomLevel = 0;
	int mMode = MODE_NONE;

	Book mBook;
	Book mHDBook;

	ArrayList<Bookmark> mBookmarks;

	boolean mIsPageTurning;
	int mReturnScrollToX = 0;
	int mReturnScrollToY = 0;
	/**
	 * Last valid page number. It bounds the spread checks and the clamping in `forwardDisplayId`.
	 */
	int mPageCount = 0;

	PointF startChild = new PointF();

	Storage mStorage;

	/**
	 * The same options object is reused by every decode and cache read in this class, and is
	 * passed to download tasks.
	 */
	BitmapFactory.Options mOpt = new BitmapFactory.Options();
	
	PointF mMidPoint = new PointF();
	PageBitmapDownloadManager mPageBitmapDownloadManager = new PageBitmapDownloadManager();
	DetailPageBitmapDownloadManager mDetailPageBitmapDownloadManager = new DetailPageBitmapDownloadManager();
	HDPageBitmapDownloadManager mHDPageBitmapDownloadManager = new HDPageBitmapDownloadManager();
	DetailPageBitmapShowManager mDetailPageBitmapShowManager = new DetailPageBitmapShowManager();
	HDPageBitmapShowManager mHDPageBitmapShowManager = new HDPageBitmapShowManager();
	/**
	 * The field is static, so every instance shares it. `init` clears it.
	 */
	static volatile boolean mIsStopped;
	boolean mStepping;

	boolean mIsTurningPage;

	boolean mBackPage = false;

	/**
	 * These flags are only set to true here, by `setCommonBitmapDownloadStatus`.
	 * `isCommonBitmapDownloaded` reads them to decide whether the current display is complete.
	 */
	boolean mHasGetCommonBitmap = false;
	boolean mHasGetCommonLeftBitmap = false;
	boolean mHasGetCommonRightBitmap = false;
	boolean mHasGetDetailBitmap = false;
	boolean mHasGetHDBitmap = false;

	//HDレベル毎分割数配列
	int[] mHDDivPerPageArray = new int[]{0, 0};


	boolean mIsRich = false;


	boolean mIsDownloadMode = false;

	/**
	 * Resets the display and the flags to a fresh single-page state. It also reads the device id
	 * used as the cache decryption key and the "is_rich" preference, which defaults to false.
	 */
	public void init(BaseViewerActivity viewer) {
		this.mViewer = viewer;
		this.mDisplayId = 0;
		this.mKey = Util.getDeviceId(mViewer);
		this.mDisplayInfo = new DisplayInfo(mViewer, AppInfo.getStatusBarHeight());
		this.mIsTextInfo = false;
		this.mIsSpread = false;
		this.mIsDoubleTapped = false;
		this.mIsSDCard = false;
		this.mIsVisiblePageLink = false;
		this.mIsTurning = false;
		ViewerState.mIsStopped = false;
		mIsBackKeyPushed = false;
		this.mPageSize = 3;

		mIsRich = PreferenceManager.getDefaultSharedPreferences(mViewer).getBoolean("is_rich", false);
	}

	public final Boolean isPortrait() {
		return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
	}

	public final Boolean isLandscape() {
		return getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
	}

	public final int getOrientation() {
		return mViewer.getResources().getConfiguration().orientation;
	}

	public float getCurrentScale() {
		return mViewer.mCurrentPageView.getCurrentScale();
	}

	public boolean isHasHDBook(){
		// An HD book counts only when it exists and its zoom HD folder is not the empty string.
		return mHDBook != null && !mHDBook.getZoomhdFolder().equals("");
	}

	/**
	 * This only ever lowers the size to 2. The default of 3 comes back only through `init`.
	 */
	public void initPageSize() {
		if (isHasHDBook()) {
			mPageSize = 2;
		}
	}

	/**
	 * Width is chosen in this order: the HD book width, then the book's numeric width, then its
	 * divided width parsed from a string. The other three size getters follow the same order.
	 */
	public final float getBookWf() {
		if (isHasHDBook()) {
			return mHDBook.getW().floatValue();
		} else if (mBook.getW() != null) {
			return mBook.getW().floatValue();
		} else {
			return Float.parseFloat(mBook.getDivW());
		}
	}

	public final float getBookHf() {
		if (isHasHDBook()) {
			return mHDBook.getH().floatValue();
		} else if (mBook.getH() != null) {
			return mBook.getH().floatValue();
		} else {
			return Float.parseFloat(mBook.getDivH());
		}
	}

	/**
	 * `intValue` truncates any fractional width, for example 600.9 becomes 600.
	 */
	public final int getBookWi() {
		if (isHasHDBook()) {
			return mHDBook.getW().intValue();
		} else if (mBook.getW() != null) {
			return mBook.getW().intValue();
		} else {
			return Integer.parseInt(mBook.getDivW());
		}
	}

	public final int getBookHi() {
		if (isHasHDBook()) {
			return mHDBook.getH().intValue();
		} else if (mBook.getH() != null) {
			return mBook.getH().intValue();
		} else {
			return Integer.parseInt(mBook.getDivH());
		}
	}

	public final int getBookDivWi() {
		return Integer.parseInt(mBook.getDivW());
	}

	public final int getBookDivHi() {
		return Integer.parseInt(mBook.getDivH());
	}

	public final Boolean isToRight() {
		return mBook.getToRight();
	}

	public final Boolean isHavingCover() {
		return mBook.getIsHavingCover();
	}

	/**
	 * The colour code is nine decimal digits, three per channel. For example, "255128000" gives
	 * red 255, green 128 and blue 0, fully opaque. A shorter or non-numeric string throws while
	 * parsing.
	 */
	public final int getPageLinkColor() {

		String rgbCode = "000000000";

		if (mBook.getPageLinkColor() != null) {
			rgbCode = mBook.getPageLinkColor();
		}

		int red = Integer.valueOf(rgbCode.substring(0, 3));
		int green = Integer.valueOf(rgbCode.substring(3, 6));
		int blue = Integer.valueOf(rgbCode.substring(6, 9));

		//色をARGBで指定する
		return Color.argb(0xFF, red, green, blue);
	}

	public boolean isMinScale() {
		return mViewer.mCurrentPageView.isMinScale();
	}

	public boolean isJustMinScale() {
		return mViewer.mCurrentPageView.isJustMinScale();
	}

	public float getMaxScale() {
		return mViewer.mCurrentPageView.mMaxScale;
	}


	/**
	 * The left slot shows a black image when it falls outside the book: page 0 when reading left
	 * to right, or beyond `mPageCount` when reading to the right. Any other page is fetched with
	 * view type 2.
	 */
	public Bitmap getSpreadLeftPageBitmap(int pageNo) {
		Bitmap bit;
		if (!isToRight() && getSpreadLeftPageNo(pageNo) == 0) {
			bit = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
		} else if (isToRight() && getSpreadLeftPageNo(pageNo) > mPageCount) {
			bit = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
		} else {
			String uri = mBookUrl + "1/" + getSpreadLeftPageNo(pageNo) + ".jpg" + mAuthorString;

			String cacheFilePath = mStorage.getCachePagePath(getSpreadLeftPageNo(pageNo));

			bit = GetPageBitmap(cacheFilePath, uri, getSpreadLeftPageNo(pageNo), 2);
		}
		return bit;
	}

	/**
	 * Mirror of the left-page method: page 0 when reading to the right, or beyond `mPageCount`
	 * otherwise, gives black. Any other page uses view type 3.
	 */
	public Bitmap getSpreadRightPageBitmap(int pageNo) {
		Bitmap bit;

		if (isToRight() && getSpreadRightPageNo(pageNo) == 0) {
			bit = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
		} else if (!isToRight() && getSpreadRightPageNo(pageNo) > mPageCount) {
			bit = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
		} else {
			String uri = mBookUrl + "1/" + getSpreadRightPageNo(pageNo) + ".jpg" + mAuthorString;

			String cacheFilePath = mStorage.getCachePagePath(getSpreadRightPageNo(pageNo));

			bit = GetPageBitmap(cacheFilePath, uri, getSpreadRightPageNo(pageNo), 3);
		}
		return bit;
	}

	/**
	 * Maps any page to the left page of its spread by parity. With a cover, reading to the right,
	 * page 4 pairs with left 5 and right 4. Page 1 gives left 1 and right 0, so the cover sits
	 * beside a black slot. Without a cover, reading to the right, pages 1 and 2 both give left 2
	 * and right 1.
	 */
	public final int getSpreadLeftPageNo(int pageNo) {
		return isHavingCover()
				? (isToRight()
				? ((pageNo % 2 == 0) ? pageNo + 1 : pageNo)
				: ((pageNo % 2 == 0) ? pageNo : pageNo - 1))
				: (isToRight()
				? ((pageNo % 2 == 0) ? pageNo : pageNo + 1)
				: ((pageNo % 2 == 0) ? pageNo - 1 : pageNo));
	}

	public final int getSpreadRightPageNo(int pageNo) {
		return isHavingCover()
				? (isToRight()
				? ((pageNo % 2 == 0) ? pageNo : pageNo - 1)
				: ((pageNo % 2 == 0) ? pageNo + 1 : pageNo))
				: (isToRight()
				? ((pageNo % 2 == 0) ? pageNo - 1 : pageNo)
				: ((pageNo % 2 == 0) ? pageNo : pageNo + 1));
	}

	public final int getCurrentPageNo() {
		return mDisplayId + 1;
	}

	public float getMagnification(int zoomLevel) {
		return (Float) mBook.getZoomLevels().get(zoomLevel);
	}


	/**
	 * Fetches the page with view type 0, then stretches it to the book size times `mPageSize`. For
	 * a 600x800 book at size 3 this is 1800x2400 in RGB_565. The pen drawing is then painted on
	 * top, and the placeholder is scaled the same way.
	 */
	public final Bitmap getPageBitmapByPageNo(int pageNo) {
		String uri;
		String cacheFilePath;
		Bitmap bit;

		Log.v("CLM_HD", "Common:[" + pageNo + "] task added.");
		uri = mBookUrl + "1/" + pageNo + ".jpg" + mAuthorString;
		cacheFilePath = mStorage.getCachePagePath(pageNo);
		bit = GetPageBitmap(cacheFilePath, uri, pageNo, 0);

		// `changeBitmapSize` recycles the bitmap it receives, so only the returned copy may be
		// used after this line. That copy is mutable, which the Canvas below requires.
		bit = changeBitmapSize(bit, getBookWi() * mPageSize, getBookHi() * mPageSize);
		if (bit != null) {
			Canvas canvas = new Canvas(bit);
			// ペン画像取得
			margePenBitmapToCanvas(canvas, pageNo);
		}

		return bit;
	}

	/**
	 * On a cache hit this shows the page's highlights and links, records the hit, and notifies the
	 * viewer if the display is now complete. On a miss it queues a download task carrying the view
	 * type (0 single, 2 left, 3 right) and returns the blank-page image.
	 */
	public Bitmap GetPageBitmap(String cacheFilePath, final String uri, final int pageNo, final int viewType) {
		Bitmap bit;
		bit = JPEGFileCache.getImage(cacheFilePath, mOpt, mKey, mIsDrm);

		if (bit == null) {
			PageBitmapDownloadTask task = new PageBitmapDownloadTask(mViewer, mOpt, cacheFilePath, pageNo, viewType, mKey, mIsDrm);
			task.setUri(uri);
			mPageBitmapDownloadManager.addTask(task);
			bit = BitmapFactory.decodeResource(mViewer.getResources(), AppInfo.getDrawableIdentifier("blankpage"), mOpt);
		} else {
			mViewer.mTextHighLightAreasView.displayTextHighLight(pageNo);
			mViewer.mPageLinkAreasView.displayPageLink(pageNo);

			setCommonBitmapDownloadStatus(pageNo, viewType);
			if (isCommonBitmapDownloaded(pageNo, viewType)) {
				// The notification is queued on `BaseViewerActivity.mHandler` instead of being
				// made inline.
				new Thread(new Runnable(){
					@Override
					public void run(){
						BaseViewerActivity.mHandler.post(new Runnable(){
							@Override
							public void run(){
								//詳細が無いので HD固定
								mViewer.bitmapDownloaded(null, pageNo, 4);
							}
						});
					}
				}).start();
			}
		}
		return bit;
	}

	/**
	 * ビットマップが取得済みかどうかを判定する。
	 *
	 * @param pageNo   ページ番号
	 * @param viewType ビュー種別
	 * @return 取得済みの場合 true
	 */
	public boolean isCommonBitmapDownloaded(int pageNo, int viewType) {
		// In a spread, the page must be one of the current pair. It counts as complete when both
		// halves are cached, or when one half is cached and the other's number lies outside
		// 1..`mPageCount`. Page 1 with a cover, reading to the right, has right page 0, so the
		// left flag alone suffices. A non-portrait orientation that is not landscape returns
		// false.
		boolean bIsDownloaded = false;
		//ダウンロード済クラス変数とviewTypeから判定
		if( !isPortrait() && mIsSpread){
			if( isLandscape() ){
				//LandscapeのSpread
				if(getSpreadRightPageNo(getCurrentPageNo()) == pageNo || getSpreadLeftPageNo(getCurrentPageNo()) == pageNo){
					if( mHasGetCommonLeftBitmap && mHasGetCommonRightBitmap ){
						//common bitmap is completed.
						bIsDownloaded = true;
					}else{
						//左ページ表示時に、右側ページが範囲外
						if(mHasGetCommonLeftBitmap && ( getSpreadRightPageNo(getCurrentPageNo()) <= 0 || getSpreadRightPageNo(getCurrentPageNo()) > mPageCount) ){
							bIsDownloaded = true;
						}
						//右ページ表示時に、左側ページが範囲外
						if(mHasGetCommonRightBitmap && ( getSpreadLeftPageNo(getCurrentPageNo()) <= 0 || getSpreadLeftPageNo(getCurrentPageNo()) > mPageCount) ){
							bIsDownloaded = true;
						}
					}
				}
			}
		}else{
			if(viewType == 0 &&  getCurrentPageNo() == pageNo){
				//LandscapeのSpread以外
				if(mHasGetCommonBitmap){
					//common bitmap is completed.
					bIsDownloaded = true;
				}
			}
		}
		return bIsDownloaded;
	}

	/**
	 * ビットマップ取得済みを設定する。
	 *
	 * @param pageNo   ページ番号
	 * @param viewType ビュー種別
	 */
	public void setCommonBitmapDownloadStatus(int pageNo, int viewType) {
		//ダウンロード済でviewTypeから設定
		if( !isPortrait() && mIsSpread){
			if( isLandscape() ){
				//LandscapeのSpread
				if(viewType == 2 && getSpreadLeftPageNo(getCurrentPageNo()) == pageNo){
					//左側ページ
					mHasGetCommonLeftBitmap = true;
				}
				if(viewType == 3 && getSpreadRightPageNo(getCurrentPageNo()) == pageNo){
					//右側ページ
					mHasGetCommonRightBitmap = true;
				}
			}
		}else{
			if(viewType == 0){
				//LandscapeのSpread以外
				mHasGetCommonBitmap = true;
			}
		}
	}


	/**
	 * ペン画像をcanvasに書き込む
	 *
	 * @param canvas 書き込み先
	 * @param pageNo ページ番号
	 */
	public void margePenBitmapToCanvas(Canvas canvas, int pageNo) {
		// ペン画像取得
		Bitmap penBit = getPenImage(pageNo);
		if (penBit != null) {
			Rect srcPenRect = new Rect(0, 0, penBit.getWidth(), penBit.getHeight());
			Rect destPenRect = new Rect(0, 0, getBookWi() * mPageSize, getBookHi() * mPageSize);
			canvas.drawBitmap(penBit, srcPenRect, destPenRect, null);
		}
	}

	/**
	 * Returns null when no pen image exists or when decoding runs out of memory. The error is
	 * logged and not rethrown.
	 */
	public Bitmap getPenImage(int pageNo) {

		Bitmap scaledBit = null;
		String path = mStorage.getCachePenPath(pageNo);

		try {
			scaledBit = PNGFileCache.getImage(path, mOpt, mKey);
		} catch (OutOfMemoryError outOfMemoryError) {
			Log.e(TAG, "getPenImage");
			DebugUtil.writeLog(TAG, outOfMemoryError.getMessage());
		}

		return scaledBit;
	}

	/**
	 * Returns null if allocation runs out of memory. `bit` must be non-null, because its size is
	 * read without a check.
	 */
	public Bitmap changeBitmapSize(Bitmap bit, int width, int height, Bitmap.Config bitmapConf) {
		System.gc();
		Bitmap result = null;//リサイズ後のビットマップ
		try {
			result = Bitmap.createBitmap(width, height, bitmapConf);
			Canvas canvas = new Canvas(result);

			int w = bit.getWidth();
			int h = bit.getHeight();

			Rect src = new Rect(0, 0, w, h);
			Rect dst = new Rect(0, 0, width, height);
			canvas.drawBitmap(bit, src, dst, null);
		} catch (OutOfMemoryError e) {
			DebugUtil.writeLog(TAG, e.getMessage());

		}
		return result;
	}

	/**
	 * Makes one retry after a garbage collection. The source is recycled even when both attempts
	 * return null, so callers must not reuse it.
	 */
	public Bitmap changeBitmapSize(Bitmap bit, int width, int height) {
		Bitmap result = changeBitmapSize(bit, width, height, Bitmap.Config.RGB_565);
		if (result == null) {
			System.gc();
			result = changeBitmapSize(bit, width, height, Bitmap.Config.RGB_565);
		}
		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
		}
		return result;
	}

	public BaseImageView getCurrentView() {
		return mViewer.mCurrentPageView;
	}


	/**
	 * Reloads the bookmark list from the model on every call and keeps it in `mBookmarks`. In a
	 * spread, a bookmark on either visible page counts.
	 */
	public boolean isBookmarked() {
		boolean ret = false;
		mBookmarks = BookmarkModel.getInstance(mViewer).getBookmarks(mBookId);
		for (Bookmark bookmark : mBookmarks) {
			if (!isPortrait() && mIsSpread) {
				if (bookmark.getPageNum() == getSpreadLeftPageNo(getCurrentPageNo()) || bookmark.getPageNum() == getSpreadRightPageNo(getCurrentPageNo())) {
					ret = true;
					break;
				}
			} else {
				if (bookmark.getPageNum() == getCurrentPageNo()) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}


	/**
	 * In a spread the index advances by 2 and is clamped when the leading page passes the end. For
	 * example, with a cover, reading to the right and 10 pages, index 8 becomes 10,
	 * `getSpreadLeftPageNo(10)` is 11 (> 10), so the index becomes 9. In single mode it advances
	 * by 1 and is clamped to `mPageCount` − 1.
	 */
	public void forwardDisplayId(){
		if (isLandscape() && mIsSpread){
			mDisplayId += 2;
			if (isToRight()){
				if (getSpreadLeftPageNo(mDisplayId) > mPageCount){
					mDisplayId = mPageCount - 1;
				}
			} else {
				if (getSpreadRightPageNo(mDisplayId) > mPageCount){
					mDisplayId = mPageCount - 1;
				}
			}
		} else {
			mDisplayId++;
			if (mDisplayId + 1 > mPageCount){
				mDisplayId = mPageCount - 1;
			}
		}

		// Stops and releases any link-list or page audio before the new page's media starts.
		if (LinkListActivity.mMP != null) {
			LinkListActivity.mMP.release();
			LinkListActivity.mMP = null;
			LinkListActivity.mPaused = false;
		}

		// ページ音声
		if (BaseViewerActivity.mPageMusic != null) {
			BaseViewerActivity.mPageMusicPaused = false;
			BaseViewerActivity.mPageMusic.release();
			BaseViewerActivity.mPageMusic = null;
		}

		// The two branches differ only in the direction argument: 0 when reading to the right, 1
		// otherwise.
		if(isToRight()){
			// 動画プレイヤーへ遷移
			mViewer.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 0);
			int videoPageNo = mViewer.getVideoPageNoIfVideoExists(getCurrentPageNo(), 0);

			// 動画を再生できる場合はページ音声を再生しない
			String videoFileName = mViewer.getVideoFileName(videoPageNo);
			// If a playable video exists, is not blocked by an unfinished or running bulk download
			// in download mode, and storage is available, the method returns without starting page
			// music.
			if (videoFileName != null
					//ダウンロードモードで一括ダウンロードが未完了の場合を除く
					&& !(mIsDownloadMode && mViewer.mCollectiveFileDownloader == null && !BaseViewerActivity.mIsAllDownloadCompleted)
					//一括ダウンロード中の場合を除く
					&& !(mIsDownloadMode && mViewer.mCollectiveFileDownloader != null && mViewer.mCollectiveFileDownloader.isDownloading())
					&& (mStorage.isExistInternalStorage() || mStorage.isSDCardMounted())) {
				return;
			}
			// ページ音声再生
			mViewer.startPageMusicIfMusicExists(getCurrentPageNo(), 0);
		} else {

			// 動画プレイヤーへ遷移
			mViewer.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 1);
			int videoPageNo = mViewer.getVideoPageNoIfVideoExists(getCurrentPageNo(), 1);

			// 動画を再生できる場合はページ音声を再生しない
			String videoFileName = mViewer.getVideoFileName(videoPageNo);
			if (videoFileName != null
					//ダウンロードモードで一括ダウンロードが未完了の場合を除く
					&& !(mIsDownloadMode && mViewer.mCollectiveFileDownloader == null && !BaseViewerActivity.mIsAllDownloadCompleted)
					//一括ダウンロード中の場合を除く
					&& !(mIsDownloadMode && mViewer.mCollectiveFileDownloader != null && mViewer.mCollectiveFileDownloader.isDownloading())
					&& (mStorage.isExistInternalStorage() || mStorage.isSDCardMounted())) {
				return;
			}
			// ページ音声再生
			mViewer.startPageMusicIfMusicExists(getCurrentPageNo(), 1);
		}
	}

	/**
	 * The landscape width also depends on `mZoomLevel` and the spread flag. Both results are made
	 * non-negative with `Math.abs`.
	 */
	public Float getScrollableAreaWidth(float bookW, Float scale) {
		if (isPortrait()) {
			return Math.abs(ViewerUtil.getPortraitScrollableAreaWidth(mDisplayInfo.getWidthPixels(), bookW, scale));
		} else {
			//landscapeの対応 見開き対応
			return Math.abs(ViewerUtil.getLandscapeScrollableAreaWidth(mDisplayInfo.getWidthPixels(), bookW, scale, mZoomLevel, mIsSpread));
		}
	}

	public Float getScrollableAreaHeight(float bookH, Float scale) {
		if (isPortrait()) {
			return Math.abs(ViewerUtil.getPortraitScrollableAreaHeight(mDisplayInfo.getHeightPixels(), bookH, scale));
		} else {
			return Math.abs(ViewerUtil.getLandscapeScrollableAreaHeight(mDisplayInfo.getHeightPixels(), bookH, scale));
		}
	}

	public boolean isNoSpread(){
		return isLandscape() && !mIsSpread;
	}

	/**
	 * True when the view is off minimum scale, is landscape without a spread, or runs on a tablet;
	 * when the earlier scale beats the default; or when the screen multiple exceeds 1. Any
	 * portrait screen larger than 360x480, or landscape larger than 480x360, gives a multiple of
	 * 3, so the result is true there.
	 */
	public boolean needDetailBitmap(){

		return ( !( isMinScale() && !isNoSpread() && !isTablet()) || (this.mPrePostScale != 0 && mViewer.getDefaultPostScale(mPageSize)  < this.mPrePostScale) || getPicturesMultiples() > 1 );
	}

	/**
	 * This requires `mHDBook` to be non-null. Unlike `needDetailBitmap`, it ignores the tablet
	 * check and the screen multiple.
	 */
	public boolean needHDBitmap(){
		if(mHDBook.getZoomhdFolder().equals("")){
			return false;
		}
		return ( !( isMinScale() && !isNoSpread()) || (this.mPrePostScale != 0 && mViewer.getDefaultPostScale(mPageSize)  < this.mPrePostScale) );
	}


	/**
	 * Four device names are decided first: three count as tablets and one does not. Other devices
	 * are judged by width: at least 600 pixels in portrait, at least 1024 in landscape.
	 */
	public boolean isTablet() {
		if(Build.DEVICE.equals("SC-01C")){
			return true;
		}else if(Build.DEVICE.equals("streak")){
			return true;
		}else if(Build.DEVICE.equals("LifeTouch_D1")){
			return true;
		}else if(Build.DEVICE.equals("SHI03")){
			return false;
		}
		//以降は正当な判定
		else if (isPortrait())
			return mDisplayInfo.getWidthPixels() >= 600;
		else
			return mDisplayInfo.getWidthPixels() >= 1024;
	}

	public int getPicturesMultiples(){
		int result = 1;
		for(int i = 0 ; i < PictureInformation.length ; i++){
			if( (isPortrait() && mDisplayInfo.getWidthPixels() > PictureInformation[i][0] && mDisplayInfo.getHeightPixels() > PictureInformation[i][1]) ||
					(isLandscape() && mDisplayInfo.getWidthPixels() > PictureInformation[i][1] && mDisplayInfo.getHeightPixels() > PictureInformation[i][0])){
				result = PictureInformation[i][2];
				break;
			}
		}
		return result;
	}

	public boolean isDownloadMode(){
		return mIsDownloadMode;
	}
}
