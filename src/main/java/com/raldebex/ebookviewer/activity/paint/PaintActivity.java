/*
 * Lets the reader draw over an enlarged book page. A PageImageView shows the page bitmap, and a
 * PenView stacked above it takes the strokes drawn with mPaint. The page is loaded from the file
 * cache, or shown as a blank placeholder while a download task runs. Once the full page is in
 * place, a grid of sharper tiles (3 by 3, or the HD grid) is requested, and the detail and HD
 * callbacks paint each tile into the page bitmap as it arrives. Leaving through back or the
 * release button saves the pen bitmap, tears down the views and download managers, and returns the
 * page index to the caller.
 */
package com.raldebex.ebookviewer.activity.paint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.service.asynctask.DetailPageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.HDPageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.PageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.mgr.DetailPageBitmapDownloadManager;
import com.raldebex.ebookviewer.service.asynctask.mgr.HDPageBitmapDownloadManager;
import com.raldebex.ebookviewer.service.asynctask.mgr.PageBitmapDownloadManager;
import com.raldebex.ebookviewer.service.interfaces.DetailPageBitmapDownloadable;
import com.raldebex.ebookviewer.service.interfaces.HDPageBitmapDownloadable;
import com.raldebex.ebookviewer.service.interfaces.PageBitmapDownloadable;
import com.raldebex.ebookviewer.util.DebugUtil;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.PNGFileCache;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.Util;
import com.raldebex.ebookviewer.util.ViewerUtil;

/**
 * Receives download results through the three downloadable interfaces. A callback may arrive after
 * transitionToViewer has run, so each one checks mPageView first and recycles its bitmap if the
 * view is gone.
 */
public class PaintActivity extends GraphicsActivity implements
		PageBitmapDownloadable, DetailPageBitmapDownloadable,
		HDPageBitmapDownloadable {

	static final String TAG = "PaintActivity";
	/**
	 * Page being painted; it also builds the URL and cache paths for the page and its tiles.
	 */
	int mPageNumber;
	String mBookId;
	String mBookUrl;
	String mAuthorString;
	boolean mIsDrm;
	/**
	 * Device id, filled in onCreate and passed to every cache read and download task this screen
	 * starts.
	 */
	String mKey;
	/**
	 * Step between detail tiles in the 3 by 3 grid; detailBitmapDownloaded offsets tile n by
	 * multiples of these.
	 */
	int mBookDivH;
	int mBookDivW;
	/**
	 * HD page size and HD tile size from the intent; if any of them is zero, the HD grid stays
	 * empty.
	 */
	float mHDBookW;
	float mHDBookH;
	float mHDBookDivW;
	float mHDBookDivH;
	DisplayInfo mDisplayInfo;
	PageImageView mPageView;
	PenView mPaintView;
	boolean mIsBackKey;
	AlertDialog mColorPickerDialog;
	/**
	 * When true, the tile loaders skip their cache files and download every tile; GetPageBitmap
	 * still reads the full-page cache.
	 */
	boolean mIsSDCard;
	Paint mPaint;

	Storage mStorage;
	/**
	 * Decode options shared by every cache read and task; transitionToViewer sets this to null.
	 */
	BitmapFactory.Options mOpt = new BitmapFactory.Options();
	PageBitmapDownloadManager mPageBitmapDownloadManager = null;
	DetailPageBitmapDownloadManager mDetailPageBitmapDownloadManager = null;
	HDPageBitmapDownloadManager mHDPageBitmapDownloadManager = null;

	/**
	 * HD tile grid filled by calculateHDImageCount. Index 0 is also the number of tiles per
	 * column, used to turn a tile position into x/y offsets.
	 */
	int[] mHDDivPerPageArray = { 0, 0 };
	boolean mIsHasHDBitmap;
	/**
	 * Size of the page bitmap as a multiple of the book size: onCreate sets 2 when HD tiles exist,
	 * 3 otherwise.
	 */
	int mPageSize = 3;

	boolean mIsStraitLineMode = false;
	Object mPenBitmap;
	static final int VIEW_TYPE = 0;
	/**
	 * Alpha byte put in front of the RGB hex: pens draw opaque, while square-cap markers use 88 so
	 * they are only partly opaque.
	 */
	static final String ALPHA_PEN = "FF";
	static final String ALPHA_MARKER = "88";
	static final int WIDTH_BIG_MARKER = 30;
	static final int WIDTH_THIN_MARKER = 10;
	static final int WIDTH_THIN_LINE = 10;
	static final int WIDTH_BIG_LINE = 30;

	/**
	 * Static, so the cap, colour, width and eraser choice carry over to the next instance of this
	 * screen in the same process.
	 */
	static Paint.Cap mSavedCap = Paint.Cap.ROUND;
	static String mSavedColorHex = "FF0000";
	static int mSavedStrokeWidth = 10;
	static boolean mIsEraser = false;
	static Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mKey = Util.getDeviceId(this);
		// Get Extra
		Intent intent = getIntent();
		String bookPath;

		mBookUrl = intent.getStringExtra("book_url");
		mBookId = intent.getStringExtra("book_id");
		mPageNumber = intent.getIntExtra("page_num", -1);
		mAuthorString = intent.getStringExtra("author_string");
		mIsDrm = intent.getBooleanExtra("is_drm", false);

		mBookDivH = intent.getIntExtra("book_div_h", -1);
		mBookDivW = intent.getIntExtra("book_div_w", -1);
		mIsHasHDBitmap = intent.getBooleanExtra("is_has_hdbitmap", false);

		mHDBookW = intent.getFloatExtra("hdbook_w", 0);
		mHDBookH = intent.getFloatExtra("hdbook_h", 0);
		mHDBookDivW = intent.getFloatExtra("hdbook_div_w", 0);
		mHDBookDivH = intent.getFloatExtra("hdbook_div_h", 0);

		mDisplayInfo = new DisplayInfo(this, AppInfo.getStatusBarHeight());

		// The HD grid assumes a page bitmap twice the book size (hdBitmapDownloaded scales its
		// offsets by 0.5); the 3 by 3 detail grid uses three times.
		if (mIsHasHDBitmap) {
			mPageSize = 2;
		} else {
			mPageSize = 3;
		}

		bookPath = intent.getStringExtra("book_path");
		mStorage = new Storage(this, bookPath);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(PaintActivity.this);
		mIsSDCard = sharedPref.getBoolean("is_sd_card", false);

		mPaintView = new PenView(this);
		setContentView(AppInfo.getLayoutIdentifier("pen"));

		FrameLayout frame = (FrameLayout) findViewById(AppInfo
				.getIdIdentifier("Frame"));
		mPageView = new PageImageView(this, mDisplayInfo,
				AppInfo.getBookHi(), AppInfo.getBookWi(), mPageSize);
		// Must run before getHDBitmap below, whose loop count is the product of the grid filled
		// here; with an empty grid no HD tile is requested.
		calculateHDImageCount();

		// Set page image to mPageView
		
		Bitmap pageBit = getPageBitmapByPageNo(mPageNumber);
		// The page bitmap has to be on the view before tiles are requested, because cached tiles
		// are delivered synchronously and painted into the view's current bitmap.
		mPageView.setImageBitmap(pageBit);
		final float DEFAULT_POST_SCALE = getDefaultPostScale(mPageSize);
		final float DEFAULT_TRANS_X = getDefaultTransX(mPageSize);
		final float DEFAULT_TRANS_Y = getDefaultTransY(mPageSize);
		mPageView.initScale(DEFAULT_POST_SCALE);
		mPageView.setTranslate(DEFAULT_TRANS_X, DEFAULT_TRANS_Y);
		mPageView.invalidate();

		// Create bitmap

		try {
			// Tiles are requested for the first time here; bitmapDownloaded requests them again
			// once a downloaded full page replaces the placeholder.
			if (mIsHasHDBitmap) {
				getHDBitmap(mPageNumber);
			} else {
				getDetailBitmap(mPageNumber);
			}

		} catch (OutOfMemoryError e) {
			DebugUtil.writeLog(TAG, e.getMessage());
		}

		// Added in this order so the pen layer is drawn above the page and receives touches first.
		frame.addView(mPageView);
		frame.addView(mPaintView);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(getCurrentColor());
		View btnColor = findViewById(AppInfo.getIdIdentifier("btnColor"));
		// The colour button always shows the opaque colour, even while a translucent marker is
		// selected.
		btnColor.setBackgroundColor(getCurrentUnclarityColor());
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(mSavedCap);
		mPaint.setStrokeWidth(mSavedStrokeWidth);
		mPageView.setImageMatrix();

		// Runs after mPaint is built, because the mode and stroke methods it calls write to
		// mPaint.
		initPaintState();
	}

	/**
	 * Rebuilds the toolbar from the static choices: undo starts disabled, the colour swatch and
	 * stroke icon match the saved values, and the pen or eraser menu is shown.
	 */
	public void initPaintState() {
		findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(false);
		changedColorHighlight();
		strokeChanged();
		if (mIsEraser) {
			eraserModeChanged();
		} else {
			paintModeChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// mIsBackKey is shared with btnRelease. After the first exit, later back presses are
			// consumed, so the save and teardown run only once.
			if (mIsBackKey) {
				ret = true;
			} else {
				mIsBackKey = true;
				mPaintView.savePenBitmap();
				PaintActivity.this.transitionToViewer();
				ret = true;
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public void bitmapDownloaded(Bitmap bit, int pageNo, int viewType) {

		// Print image after creation.
		if (bit != null) {
			if (mPageView == null) {
				// Already removed from view.
				bit.recycle();
				return;
			}
			mPageView.setImageDrawable(null);
			// changeBitmapSize recycles the downloaded bitmap and returns a new one, so only the
			// result may be used after this line.
			bit = changeBitmapSize(bit,
					(AppInfo.getBookWi() * mPageSize),
					(AppInfo.getBookHi() * mPageSize));
			mPageView.setImageBitmap(bit);
			// Call Detail image.

			if (mIsHasHDBitmap) {
				getHDBitmap(pageNo);
			} else {
				getDetailBitmap(pageNo);
			}

		}
	}

	@Override
	public void hdBitmapDownloaded(Bitmap result, int pageNo, int position,
			int viewType) {

		if (result != null) {
			if (mPageView == null) {
				result.recycle();
				return;
			}

			Bitmap pageViewBit = ((BitmapDrawable) mPageView.getDrawable())
					.getBitmap();

			if (pageViewBit == null) {
				result.recycle();
				return;
			}

			// A Canvas needs a mutable bitmap, so an immutable page bitmap is first copied as
			// RGB_565 and rescaled. The rescaled copy is mutable, so later tiles draw into it
			// directly.
			if (!pageViewBit.isMutable()) {
				pageViewBit = ((BitmapDrawable) mPageView.getDrawable())
						.getBitmap().copy(Bitmap.Config.RGB_565, true);
				pageViewBit = changeBitmapSize(pageViewBit,
						(AppInfo.getBookWi() * mPageSize),
						(AppInfo.getBookHi() * mPageSize));
			}

			// HD offsets and sizes are halved to fit the page bitmap, which is only twice the book
			// size in HD mode.
			float imageSizeRate = (float) 0.5;

			// 出力座標
			float baseW = mHDBookDivW;
			float baseH = mHDBookDivH;

			int w = result.getWidth();
			int h = result.getHeight();

			Rect src = new Rect(0, 0, w, h);

			Canvas canvas = new Canvas(pageViewBit);
			// Example: with 4 tiles per column, tile width 512 and position 6, (6-1)/4=1 and
			// (6-1)%4=1, so the tile starts at (512, baseH) before halving, and at (256, baseH/2)
			// in the bitmap.
			float baseWidth = ((position - 1) / mHDDivPerPageArray[0])
					* baseW;
			float baseHeight = ((position - 1) % mHDDivPerPageArray[0])
					* baseH;

			float width = w + baseWidth;
			float height = h + baseHeight;

			Rect dst = new Rect((int) (baseWidth * imageSizeRate),
					(int) (baseHeight * imageSizeRate),
					(int) (width * imageSizeRate),
					(int) (height * imageSizeRate));
			canvas.drawBitmap(result, src, dst, null);

			result.recycle();
			// The drawable is cleared first so the view notices the new bitmap even when it is the
			// same object that was just drawn into.
			mPageView.setImageDrawable(null);
			mPageView.setImageBitmap(pageViewBit);
			mPageView.invalidate();
		}
	}

	@Override
	public void detailBitmapDownloaded(Bitmap result, int pageNo, int position,
			int viewType) {

		if (result != null) {
			if (mPageView == null) {
				result.recycle();
				return;
			}

			Bitmap pageViewBit = ((BitmapDrawable) mPageView.getDrawable())
					.getBitmap();

			if (pageViewBit == null) {
				result.recycle();
				return;
			}

			if (!pageViewBit.isMutable()) {
				pageViewBit = ((BitmapDrawable) mPageView.getDrawable())
						.getBitmap().copy(Bitmap.Config.RGB_565, true);
				pageViewBit = changeBitmapSize(pageViewBit,
						(AppInfo.getBookWi() * mPageSize),
						(AppInfo.getBookHi() * mPageSize));
			}

			float imageSizeRate = 1;
			if (mIsHasHDBitmap) {
				// In HD mode, tiles are rescaled to the HD page size. Example: HD width 1400, page
				// size 2 and tile step 400 give 2800/1200, about 2.33.
				imageSizeRate = (mHDBookW * mPageSize) / (mBookDivW * 3);
			}
			int baseW = mBookDivW / 1;
			int baseH = mBookDivH / 1;

			int w = result.getWidth();
			int h = result.getHeight();

			Rect src = new Rect(0, 0, w, h);

			Canvas canvas = new Canvas(pageViewBit);
			// Example: position 5 gives (4/3)=1 and (4%3)=1, so the tile starts one tile step
			// right and one step down.
			int baseWidth = ((position - 1) / 3) * baseW;
			int baseHeight = ((position - 1) % 3) * baseH;

			int width = w + baseWidth;
			int height = h + baseHeight;

			Rect dst = new Rect((int) (baseWidth * imageSizeRate),
					(int) (baseHeight * imageSizeRate),
					(int) (width * imageSizeRate),
					(int) (height * imageSizeRate));
			canvas.drawBitmap(result, src, dst, null);

			result.recycle();
			mPageView.setImageDrawable(null);
			mPageView.setImageBitmap(pageViewBit);
			mPageView.invalidate();
		}
	}

	final Bitmap getPageBitmapByPageNo(int pageNo) {

		// Set URL
		String uri;
		// The full page URL is the book URL, "1/", the page number, ".jpg", then mAuthorString
		// appended unchanged.
		uri = mBookUrl + "1/" + pageNo + ".jpg" + mAuthorString;

		// Set Cache Dir
		String cacheFilePath;
		cacheFilePath = mStorage.getCachePagePath(pageNo);

		// Get page image
		Bitmap bit = GetPageBitmap(cacheFilePath, uri, pageNo, VIEW_TYPE);

		return bit;
	}

	/**
	 * Requests every tile of the HD grid for a page. Cached tiles are decoded now and passed
	 * straight to hdBitmapDownloaded; the others are queued on a single download manager.
	 */
	void getHDBitmap(int pageNo) {
		System.gc();
		int hdBitmapCountPerPage = mHDDivPerPageArray[0]
				* mHDDivPerPageArray[1];

		for (int i = 0; i < hdBitmapCountPerPage; i++) {
			// Set file name
			String file_name = "x" + ((i / mHDDivPerPageArray[0]) + 1) + "y"
					+ ((i % mHDDivPerPageArray[0]) + 1);

			// Set URL
			String uri = mBookUrl + "ipad/4/g_" + pageNo + "/" + file_name
					+ ".jpg" + mAuthorString;

			// Set Cache Dir
			String cachePath;
			cachePath = mStorage.getCacheHDZoomPagePath(pageNo, file_name
					+ ".png");

			// The cache is used only when the file exists and mIsSDCard is false; otherwise the
			// tile is downloaded and the task gets the cache path.
			if (FileCache.isExists(cachePath) && !mIsSDCard) {
				Bitmap bit;
				bit = PNGFileCache.getImage(cachePath, mOpt, mKey);
				int position = i + 1;
				hdBitmapDownloaded(bit, pageNo, position, VIEW_TYPE);
			} else {
				HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(
						this, mOpt, cachePath, pageNo, (i + 1), VIEW_TYPE,
						mKey, mIsDrm);
				task.setUri(uri);
				// The manager is created on first need and reused for every later tile, until
				// transitionToViewer destroys it.
				if (mHDPageBitmapDownloadManager == null)
					mHDPageBitmapDownloadManager = new HDPageBitmapDownloadManager();
				mHDPageBitmapDownloadManager.addTask(task);
			}
		}
	}

	/**
	 * Same flow as getHDBitmap, but for the fixed 3 by 3 grid: i from 0 to 8 gives names from
	 * "x1y1" to "x3y3", and i=4 gives "x2y2".
	 */
	void getDetailBitmap(int pageNo) {
		System.gc();
		int count = 3 * 3;
		for (int i = 0; i < count; i++) {
			// Set file name
			String file_name = "x" + ((i / 3) + 1) + "y" + ((i % 3) + 1);

			// Set URL
			String uri = mBookUrl + "3/g_" + pageNo + "/" + file_name + ".jpg"
					+ mAuthorString;

			// Set Cache Dir
			String cachePath;
			cachePath = mStorage.getCacheZoomPagePath(pageNo, file_name
					+ ".png");

			if (FileCache.isExists(cachePath) && !mIsSDCard) {
				Bitmap bit;
				bit = PNGFileCache.getImage(cachePath, mOpt, mKey);
				detailBitmapDownloaded(bit, pageNo, (i + 1), VIEW_TYPE);
			} else {
				DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(
						this, mOpt, cachePath, pageNo, (i + 1), VIEW_TYPE,
						mKey, mIsDrm);
				task.setUri(uri);
				if (mDetailPageBitmapDownloadManager == null)
					mDetailPageBitmapDownloadManager = new DetailPageBitmapDownloadManager();
				mDetailPageBitmapDownloadManager.addTask(task);
			}
		}
	}

	/**
	 * Draws bit stretched into a new RGB_565 bitmap of the given size, which Canvas can draw into.
	 * The input is recycled in every case, even on OutOfMemoryError, when the result is null.
	 */
	Bitmap changeBitmapSize(Bitmap bit, int width, int height) {
		System.gc();
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(result);
			int w = bit.getWidth();
			int h = bit.getHeight();

			Rect src = new Rect(0, 0, w, h);
			Rect dst = new Rect(0, 0, width, height);
			canvas.drawBitmap(bit, src, dst, null);
		} catch (OutOfMemoryError e) {
			DebugUtil.writeLog(TAG, e.getMessage());
		}
		bit.recycle();
		return result;
	}

	/**
	 * On a cache miss, it queues a download of the full page and returns a blank placeholder;
	 * bitmapDownloaded later swaps in the real page. Both paths return a bitmap scaled to
	 * mPageSize times the book size.
	 */
	public Bitmap GetPageBitmap(String cacheFilePath, String uri, int pageNo,
			int viewType) {
		// Get image from file cache
		Bitmap bit = PNGFileCache.getImage(cacheFilePath, mOpt, mKey);

		if (bit == null) {
			// Set image to blankPage
			PageBitmapDownloadTask task = new PageBitmapDownloadTask(this,
					mOpt, cacheFilePath, pageNo, viewType, mKey, mIsDrm);
			task.setUri(uri);
			if (mPageBitmapDownloadManager == null)
				mPageBitmapDownloadManager = new PageBitmapDownloadManager();
			mPageBitmapDownloadManager.addTask(task);
			bit = BitmapFactory.decodeResource(getResources(),
					AppInfo.getDrawableIdentifier("blankpage"), mOpt);
		}

		return changeBitmapSize(bit, AppInfo.getBookWi() * mPageSize,
				AppInfo.getBookHi() * mPageSize);
	}

	/**
	 * Scale that fits the enlarged page on screen for the current orientation; ViewerUtil also
	 * uses it for the default translation.
	 */
	final float getDefaultPostScale(int pageSize) {
		return ViewerUtil.getDefaultPostScale(AppInfo.getBookHi(), AppInfo.getBookWi(),
				pageSize, mDisplayInfo, getOrientation(), false);
	}

	final float getDefaultTransX(int pageSize) {
		return ViewerUtil.getDefaultTransX(AppInfo.getBookWi(),
				getDefaultPostScale(pageSize), mPageSize, mDisplayInfo,
				getOrientation());
	}

	final float getDefaultTransY(int pageSize) {
		return ViewerUtil.getDefaultTransY(AppInfo.getBookHi(),
				getDefaultPostScale(pageSize), mPageSize, mDisplayInfo,
				getOrientation());
	}

	final int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * The grid is {rows, columns}, as ViewerUtil gives it, each ceil(4 * size / tile size).
	 * Example: width 700 with tile width 512 gives ceil(5.47) = 6 columns. If any input is 0, the
	 * grid stays {0, 0} and no HD tiles are requested.
	 */
	private void calculateHDImageCount() {
		if (mHDBookW == 0 || mHDBookH == 0 || mHDBookDivW == 0
				|| mHDBookDivH == 0) {
			// Do nothing
			return;
		}

		mHDDivPerPageArray[0] = (int) Math
				.ceil((mHDBookH * 4) / mHDBookDivH);
		mHDDivPerPageArray[1] = (int) Math
				.ceil((mHDBookW * 4) / mHDBookDivW);
	}

	/**
	 * Same exit path as the back key, guarded by the same flag.
	 */
	public void btnRelease(View view) {
		if (!mIsBackKey) { // Avoid double press
			mIsBackKey = true;
			mPaintView.savePenBitmap();
			transitionToViewer();
		}
	}

	/**
	 * The undo button is disabled once PenView's history stack has nothing left to undo.
	 */
	public void btnUndo(View view) {
		mPaintView.undo();
		mPaintView.invalidate();
		if (mPaintView.mHistoryStack.isEmpty()) {
			findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(false);
		}

	}

	/**
	 * The view tag picks the mode ("pen" or "eraser"). Pressing the button for the mode already
	 * active does nothing.
	 */
	public void btnPaintEraserChanged(View view) {
		String tag = view.getTag().toString();
		if (tag.equals("pen") && mIsEraser == true) {
			mIsEraser = false;
			paintModeChanged();
		} else if (tag.equals("eraser") && mIsEraser == false) {
			mIsEraser = true;
			eraserModeChanged();
		}
	}

	/**
	 * Restores the saved stroke on mPaint and removes the eraser transfer mode, then shows the pen
	 * menu in place of the eraser menu.
	 */
	private void paintModeChanged() {
		mPaint.setXfermode(null);
		mPaint.setStrokeWidth(mSavedStrokeWidth);
		mPaint.setStrokeCap(mSavedCap);
		mPaint.setColor(getCurrentColor());

		findViewById(AppInfo.getIdIdentifier("btnPen"))
				.setBackgroundResource(
						AppInfo.getDrawableIdentifier("curbe_line_button_selected"));
		findViewById(AppInfo.getIdIdentifier("btnEraser"))
				.setBackgroundResource(
						AppInfo.getDrawableIdentifier("eraser_button"));
		findViewById(AppInfo.getIdIdentifier("eraserMenu")).setVisibility(View.GONE);
		displayMenuBar((LinearLayout) findViewById(AppInfo.getIdIdentifier("penMenu")));
	}

	/**
	 * Leaves mSavedStrokeWidth and mSavedCap untouched, so paintModeChanged can restore the pen
	 * exactly.
	 */
	private void eraserModeChanged() {
		findViewById(AppInfo.getIdIdentifier("btnEraser"))
				.setBackgroundResource(AppInfo.getDrawableIdentifier("eraser_button_selected"));
		findViewById(AppInfo.getIdIdentifier("btnPen"))
				.setBackgroundResource(
						AppInfo.getDrawableIdentifier("curbe_line_button"));
		findViewById(AppInfo.getIdIdentifier("penMenu")).setVisibility(View.GONE);
		displayMenuBar((LinearLayout) findViewById(AppInfo.getIdIdentifier("eraserMenu")));
		// CLEAR makes each stroke wipe pixels to transparent on the canvas mPaint draws into,
		// using a 100-pixel round brush.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mPaint.setStrokeWidth(100);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		findViewById(AppInfo.getIdIdentifier("StrokeMenu")).setVisibility(View.GONE);
		findViewById(AppInfo.getIdIdentifier("ColorMenu")).setVisibility(View.GONE);
	}

	// Shows the menu bar sliding in from below.
	private void displayMenuBar(LinearLayout menuLL) {

		menuLL.setVisibility(View.VISIBLE);

		// The menu starts three of its own heights below its place and slides up over 275 ms.
		TranslateAnimation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 3.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translate.setDuration(275);
		menuLL.setAnimation(translate);
	}

	/**
	 * Opens or closes the stroke menu, and closes the colour menu, so at most one of the two is
	 * open.
	 */
	public void btnStrokeWidthPicker(View view) {
		mIsEraser = false;
		// find Stroke Menu. if visible, click icon invisible.
		LinearLayout ll = (LinearLayout) findViewById(AppInfo.getIdIdentifier("StrokeMenu"));

		if (ll.getVisibility() == View.GONE) {
			findViewById(AppInfo.getIdIdentifier("ColorMenu")).setVisibility(
					View.GONE);
			ll.setVisibility(View.VISIBLE);
		} else {
			ll.setVisibility(View.GONE);
		}
	}

	/**
	 * Tags map to a width and a cap: ROUND marks a line and SQUARE a marker. An unknown tag keeps
	 * the old values but still refreshes the stroke and closes the menu.
	 */
	public void btnStrokeChanged(View view) {
		String tag = view.getTag().toString();
		if (tag.equals("thinLine")) {
			mSavedStrokeWidth = WIDTH_THIN_LINE;
			mSavedCap = Paint.Cap.ROUND;
		} else if (tag.equals("bigLine")) {
			mSavedStrokeWidth = WIDTH_BIG_LINE;
			mSavedCap = Paint.Cap.ROUND;
		} else if (tag.equals("thinMarker")) {
			mSavedStrokeWidth = WIDTH_THIN_MARKER;
			mSavedCap = Paint.Cap.SQUARE;
		} else if (tag.equals("bigMarker")) {
			mSavedStrokeWidth = WIDTH_BIG_MARKER;
			mSavedCap = Paint.Cap.SQUARE;
		}
		strokeChanged();
		findViewById(AppInfo.getIdIdentifier("StrokeMenu")).setVisibility(View.GONE);
	}

	/**
	 * The colour is set again here because its alpha depends on the cap, through getCurrentColor.
	 */
	private void strokeChanged() {
		mPaint.setStrokeWidth(mSavedStrokeWidth);
		mPaint.setColor(getCurrentColor());
		mPaint.setStrokeCap(mSavedCap);

		View strokeBotton = findViewById(AppInfo.getIdIdentifier("btnStrokeWidth"));
		// The icon is chosen by cap first, then width, because thin lines and thin markers share
		// the width 10.
		if (mSavedCap == Paint.Cap.ROUND) {
			if (mSavedStrokeWidth == WIDTH_THIN_LINE) {
				strokeBotton.setBackgroundResource(AppInfo
						.getDrawableIdentifier("paint_thin_line"));
			} else {
				strokeBotton.setBackgroundResource(AppInfo
						.getDrawableIdentifier("paint_big_line"));
			}
		} else if (mSavedCap == Paint.Cap.SQUARE) {
			if (mSavedStrokeWidth == WIDTH_THIN_MARKER) {
				strokeBotton.setBackgroundResource(AppInfo
						.getDrawableIdentifier("paint_thin_marker"));
			} else {
				strokeBotton.setBackgroundResource(AppInfo
						.getDrawableIdentifier("paint_big_marker"));
			}
		}

	}

	/**
	 * Mirror of btnStrokeWidthPicker for the colour menu.
	 */
	public void btnColorPicker(View view) {
		mIsEraser = false;
		// find ColorMenu. if visible, click icon invisible.
		LinearLayout ll = (LinearLayout) findViewById(AppInfo.getIdIdentifier("ColorMenu"));
		if (ll.getVisibility() == View.GONE) {
			findViewById(AppInfo.getIdIdentifier("StrokeMenu")).setVisibility(View.GONE);
			ll.setVisibility(View.VISIBLE);
		} else {
			ll.setVisibility(View.GONE);
		}
	}

	public void btnColorChanged(View view) {
		mPaint.setXfermode(null);
		mPaint.setAlpha(0xFF);
		// The tag is a six-digit RGB hex string without alpha, such as "0000FF"; the alpha is
		// added from the cap when the colour is built.
		mSavedColorHex = view.getTag().toString();
		changedColorHighlight();
		mPaint.setColor(getCurrentColor());
		mPaint.setStrokeWidth(mSavedStrokeWidth);
		mPaint.setStrokeCap(mSavedCap);
		View btnColor = findViewById(AppInfo.getIdIdentifier("btnColor"));
		btnColor.setBackgroundColor(getCurrentUnclarityColor());
	}

	/**
	 * Example: the saved "FF0000" with a ROUND cap gives 0xFFFF0000; with SQUARE, it gives
	 * 0x88FF0000.
	 */
	private int getCurrentColor() {
		String alpha = ALPHA_PEN;
		if (mSavedCap == Paint.Cap.SQUARE) {
			alpha = ALPHA_MARKER;
		}
		// Long.decode is used because values above 0x7FFFFFFF would overflow an int parse; the
		// cast back to int keeps the 32-bit ARGB pattern.
		long colorL = Long.decode("0x" + alpha + mSavedColorHex);
		return (int) colorL;
	}

	/**
	 * Always fully opaque, so the colour button stays readable whatever the cap.
	 */
	private int getCurrentUnclarityColor() {
		String alpha = ALPHA_PEN;
		long colorL = Long.decode("0x" + alpha + mSavedColorHex);
		return (int) colorL;
	}

	private int getColor(String color) {
		long colorL = Long.decode("0x" + ALPHA_PEN + color);

		return (int) colorL;
	}

	/**
	 * getColor forces full alpha, so the switch matches opaque constants for pens and markers
	 * alike. Any other colour falls through to the purple swatch.
	 */
	private void changedColorHighlight() {
		colorHighlightDelete();
		switch (getColor(mSavedColorHex)) {
		case 0xff000000:
			findViewById(AppInfo.getIdIdentifier("colorBlackBackground"))
					.setBackgroundColor(0xffffffff);
			break;
		case 0xffff0000:
			findViewById(AppInfo.getIdIdentifier("colorRedBackground"))
					.setBackgroundColor(0xffffffff);
			break;
		case 0xff0000ff:
			findViewById(AppInfo.getIdIdentifier("colorBlueBackground")).setBackgroundColor(0xffffffff);
			break;
		case 0xffffff00:
			findViewById(AppInfo.getIdIdentifier("colorYellowBackground")).setBackgroundColor(0xffffffff);
			break;
		case 0xff00ff00:
			findViewById(AppInfo.getIdIdentifier("colorGreenBackground")).setBackgroundColor(0xffffffff);
			break;
		case 0xffffffff:
			findViewById(AppInfo.getIdIdentifier("colorWhiteBackground")).setBackgroundColor(0xffffffff);
			break;
		default:
			findViewById(AppInfo.getIdIdentifier("colorPurpleBackground")).setBackgroundColor(0xffffffff);
			break;
		}
		// Also closes the colour menu, so choosing a colour dismisses it.
		findViewById(AppInfo.getIdIdentifier("ColorMenu")).setVisibility(View.GONE);
	}

	/**
	 * The default background is the hex colour stored as the tag of ColorMenuBackground. All seven
	 * swatches are reset to it before one is highlighted.
	 */
	private void colorHighlightDelete() {
		// Get default color.
		int defaultColor = getColor((String) findViewById(
				AppInfo.getIdIdentifier("ColorMenuBackground")).getTag());
		findViewById(AppInfo.getIdIdentifier("colorRedBackground")).
				setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorBlueBackground")).
				setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorYellowBackground")).
				setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorGreenBackground")).
				setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorPurpleBackground")).
				setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorBlackBackground")).
				setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorWhiteBackground")).
				setBackgroundColor(defaultColor);
	}

	public void btnShowAllDeleteDialog(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Clearing the drawing is on the negative button labelled yes; the positive button
		// labelled cancel has no listener and only closes the dialog.
		builder.setMessage(
				AppInfo.getStringIdentifier("paint_dialog_delete_message"))
				.setPositiveButton(AppInfo.getString("cancel"), null) // positive and negative
																		// order is
																		// interchanged.
				.setNegativeButton(AppInfo.getString("yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mPaintView.paintBitmapClear();
							}
						});

		mColorPickerDialog = builder.create();
		mColorPickerDialog.show();

	}

	private void transitionToViewer() {
		// PaintActivity のメンバへの参照を消す

		Log.e("transition", "mPenView = null");
		// Views are cleaned before their fields are set to null. Once mPageView is null, any
		// download callback that arrives later recycles its bitmap and returns.
		mPaintView.clean();
		Util.cleanupView(mPaintView);
		Util.cleanupView(mPageView);
		mPageView.setImageDrawable(null);
		mPaintView.setImageDrawable(null);
		mPaintView = null;
		mPageView = null;
		mPaint = null;
		mDisplayInfo = null;
		mOpt = null;

		// Stop image download
		if (mPageBitmapDownloadManager != null) {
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
		mStorage = null;
		FrameLayout frame = (FrameLayout) findViewById(AppInfo
				.getIdIdentifier("Frame"));

		Util.cleanupView(frame);
		System.gc();

		Intent intent = new Intent();
		// Example: page 5 is returned as index 4.
		intent.putExtra("index", mPageNumber - 1);
		setResult(AppConstants.RESULT_RETURN_FROM_PEN, intent);
		finish();
	}
}
