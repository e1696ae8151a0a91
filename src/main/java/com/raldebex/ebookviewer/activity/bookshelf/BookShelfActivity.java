/*
 * Shows one of three book shelves (group ids 0 to 2) as a grid of cover images built from the
 * history-book model, and lets the user open, reorder, move or delete books on it. initBookShelf
 * rebuilds the whole view tree: one DraggableRelativeLayout per book, held in mDraggableRLList at
 * the same index as the book in mHistoryBooks. setBookPosition must run after it to place those
 * cells, and every lifecycle callback, search, shelf turn and rotation calls the two in that
 * order. Covers arrive through CoverBitmapDownloadManager and coverBitmapDownloaded, which crops
 * and scales each image to its cell. A long press enters edit mode, where the touch listener drags
 * an overlay copy of the cover, swaps sort numbers, or moves the book to another shelf or the
 * trash. A tap starts a background thread that refreshes the book's XML files and then opens the
 * Viewer, posting all dialogs and UI changes to the shared static Handler.
 */
package com.raldebex.ebookviewer.activity.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.BookGroupListActivity;
import com.raldebex.ebookviewer.activity.BookListActivity;
import com.raldebex.ebookviewer.activity.BookRegisterTopActivity;
import com.raldebex.ebookviewer.activity.ConfigActivity;
import com.raldebex.ebookviewer.activity.HistoryBookListActivity;
import com.raldebex.ebookviewer.activity.LinkListActivity;
import com.raldebex.ebookviewer.activity.TutorialActivity;
import com.raldebex.ebookviewer.api.Viewer;
import com.raldebex.ebookviewer.api.exception.Viewer_Exception;
import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.model.BookGroupModel;
import com.raldebex.ebookviewer.model.BookmarkModel;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.model.LinkModel;
import com.raldebex.ebookviewer.model.PageModel;
import com.raldebex.ebookviewer.service.CollectiveFileDownloader;
import com.raldebex.ebookviewer.service.DownloadHelper;
import com.raldebex.ebookviewer.service.asynctask.CoverBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.SystemFileDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.mgr.CoverBitmapDownloadManager;
import com.raldebex.ebookviewer.service.interfaces.BookDownloadable;
import com.raldebex.ebookviewer.service.interfaces.SystemFileDownloadable;
import com.raldebex.ebookviewer.util.BookReloadConfirmable;
import com.raldebex.ebookviewer.util.BookReloadResult;
import com.raldebex.ebookviewer.util.BookUtil;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.NetworkUtil;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.StorageUtil;
import com.raldebex.ebookviewer.util.Util;
import com.raldebex.ebookviewer.view.ReflectImageView;
import com.raldebex.ebookviewer.xmlparser.BookXMLParser;

import java.util.ArrayList;

/**
 * BSアクティビティ
 * 
 */
public class BookShelfActivity extends Activity
		implements SystemFileDownloadable, BookDownloadable, BookReloadConfirmable {

	/** 本棚切り替えとみなすフリングの角度 */
	private static final int BOOK_SHELF_FLING_ANGLE = 30;
	/** 本棚表紙画像のレイアウトID */
	public static final int LAYOUT_ID_BOOK_IMAGE = 1;
	/** ダウンロードプログレスバーのレイアウトID */
	private static final int LAYOUT_ID_DOWNLOAD_PROGRESS_BAR = 2;
	/** 背景の棚を生成する最低冊数 */
	private static final int MAX_BOOKS_NUMBER = 60;
	/** WRAP_CONTENT */
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * While a book is being dragged, a raw touch Y above this many pixels from the top of the
	 * screen scrolls the shelf up by SCROLLING_SIZE on each move event. The value is in raw pixels
	 * and is not scaled by density.
	 */
	private static final int SCROLL_UP_AREA_HEIGHT = 250;
	/**
	 * Height of the band at the bottom of the display that scrolls the shelf down during a drag.
	 * For example, with a 1920 px display, a raw Y above 1770 scrolls down.
	 */
	private static final int SCROLL_DOWN_AREA_HEIGHT = 150;
	/**
	 * Pixels scrolled per ACTION_MOVE event while a dragged book is inside one of the scroll
	 * bands.
	 */
	private int SCROLLING_SIZE = 30;
	/**
	 * Multiplied by mDensityRate, which onStart fixes at 1.0, so the download progress bar is 10
	 * px tall.
	 */
	public static final int DOWNLOAD_PROGRESS_BAR_HEIGHT = 10;
	/**
	 * The delete button is a square whose side is this fraction of the shelf cell height in both
	 * orientations. For example, a 300 px cell gives a 60 px button.
	 */
	private static final float DELETE_BUTTON_PORTRAIT_WIDTH_RATIO = 0.2f;
	private static final float DELETE_BUTTON_LANDSCAPE_WIDTH_RATIO = 0.2f;
	/** 本棚のIDと本棚の数 */
	private int ID_BOOKGROUP1 = 0;
	/**
	 * Shelf ids run from 0 to MAX_BOOKGROUP_NUMBER - 1. They also serve as indexes into the
	 * edit-mode icon arrays, and showMoveMarker and editModeToolBarReset compare them directly
	 * against mBookGroupId.
	 */
	private int ID_BOOKGROUP2 = 1;
	private int ID_BOOKGROUP3 = 2;
	/**
	 * Number of shelves. showMoveMarker hides the right arrow once mBookGroupId + 1 reaches it,
	 * and getHitMoveBookButton loops over this many shelf icons.
	 */
	private int MAX_BOOKGROUP_NUMBER = 3;
	/**
	 * Value returned by getHitMoveBookButton for the trash slot. It lies outside 0..2 so the drop
	 * handler can tell a delete from a move to another shelf.
	 */
	private int ID_BOOKDELETE_ICON = 10;
	/** 横幅(縦持ち表示時)に対する本棚マージン(左)の割合 */
	private float BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO;
	/** 横幅(横持ち表示時)に対する本棚マージン(左)の割合 */
	private float BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO;
	/** 横幅(縦持ち表示時)に対する本棚セルの縦幅の割合 */
	private float BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO;
	/** 横幅(横持ち表示時)に対する本棚セルの縦幅の割合 */
	private float BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO;
	/** セルの縦幅に対するダウンロード状況テキストの縦幅の割合 */
	private float TXT_DOWNLOAD_STATE_HEIGHT_RATIO;
	/** セルの横幅に対する本の左マージンの割合(縦持ち表示) */
	private float BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO;
	/** セルの横幅に対する本の左マージンの割合(横持ち表示) */
	private float BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO;
	/** セルの縦幅に対する本の上マージンの割合(縦持ち表示) */
	private float BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO;
	/** セルの縦幅に対する本の上マージンの割合(横持ち表示) */
	private float BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO;
	/** セルの横幅に対する本の横幅の割合(縦持ち表示) */
	private float BOOK_IMAGE_PORTRAIT_WIDTH_RATIO;
	/** セルの縦幅に対する本の縦幅の割合(縦持ち表示) */
	private float BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO;
	/** セルの横幅に対する本の横幅の割合(横持ち表示) */
	private float BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO;
	/** セルの縦幅に対する本の縦幅の割合(横持ち表示) */
	private float BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO;
	/** 画像をデコードする時に使用するオプション */
	private BitmapFactory.Options mOpt;
	/** Handler */
	private static Handler mHandler = new Handler();
	/** キャッシュファイルの取得パスを生成するためのストレージ */
	private Storage mStorage;
	/** 本棚の背景画像 */
	private Drawable mBackGroundDrawable;
	/** 画面の大きさ、フォントの大きさ等、表示に必要な情報 */
	private DisplayInfo mDisplayInfo;
	/** 表示密度に直す為のレート */
	private float mDensityRate;
	/**
	 * Bookmark, link and history models are fetched again in each initBookShelf. The delete dialog
	 * uses the bookmark and link models to remove a book's bookmarks and links.
	 */
	private BookmarkModel mBookmarkModel;
	private LinkModel mLinkModel;
	private HistoryBookModel mHistoryBookModel;
	/** 縦表示時の本棚セルの横幅 */
	private int mBookShelfPortraitCellWidth;
	/** 横表示時の本棚セルの横幅 */
	private int mBookShelfLandscapeCellWidth;
	// 本棚1..本棚2..本棚3の番号
	private int mBookGroupId;
	/**
	 * Books on the current shelf, or the search result on it. Many loops count with this list's
	 * size but index mDraggableRLList, so the two lists must always have the same length.
	 */
	private ArrayList<HistoryBook> mHistoryBooks;
	/**
	 * The front grid holds the shelf-row background and the book cells. The move grid holds a
	 * second copy of the rows, which plays the outgoing animation when the shelf is turned.
	 */
	private AbsoluteLayout mBookShelfGrid;
	private AbsoluteLayout mBookShelfMoveGrid;
	/**
	 * Fed both by the scroll view's touch listener and by each cover's touch listener, so that a
	 * horizontal fling turns the shelf even when it starts on a cover.
	 */
	GestureDetector gestureDetector;
	private SharedPreferences mSharedPreferences;
	/**
	 * Device id from onCreate, passed to every XML parse, download and cover task.
	 */
	private String mKey;
	private boolean isShowAlertFlag = false;
	/**
	 * Id of the book being dragged, set on each drag frame in drawDragBookImage and read by
	 * changeBookGroup when the book is dropped on a shelf icon.
	 */
	private String mMoveBookId = "";
	/**
	 * Floating copy of the dragged cover, added to the edit-mode draggable layer. After each drop
	 * it is replaced by a fresh ImageView, so the next drag starts with a view that has no parent.
	 */
	private ImageView mOverLayBookImage;
	/**
	 * True while the stand-by screen covers the shelf. onResume uses it to rerun onStart and
	 * restore the main layout.
	 */
	protected boolean mIsShowStandByImage = false;
	/**
	 * Slots 0 to 2 are the three shelf icons and slot 3 is the trash icon. setEditModeLayout fills
	 * all four arrays in that order.
	 */
	private ImageView[] mEditModeIcon = new ImageView[4];
	private ImageView[] mEditModeIconSelected = new ImageView[4];
	private RelativeLayout[] mEditModeIconBase = new RelativeLayout[4];
	/**
	 * Set by the private changeBookGroup so that the ACTION_UP handler plays the fly-away
	 * animation and ends the drop there.
	 */
	private boolean mIsChangeGroup = false;
	/**
	 * True while the group-change or delete animation plays. While it is true, drag frames are not
	 * redrawn.
	 */
	private boolean mIsBookShelfTransrateAnim = false;
	private int[] mEditModeIconId = new int[4];
	/**
	 * Set in onPause after the views and lists are torn down. onResume rebuilds the shelf when it
	 * sees this flag, and cover callbacks and viewer starts are ignored while it is set.
	 */
	private boolean mIsOnPause = false;
	private AbsoluteLayout mEditModeDraggableView;
	CoverBitmapDownloadManager mCoverBitmapDownloadManager = new CoverBitmapDownloadManager();
	private View mEditModeToolBar;
	private View mEditModeView;
	/**
	 * Static so that the static createBmpWithNewIcon can draw it. It is decoded in onResume and
	 * recycled in onPause, so it is only usable between those two calls.
	 */
	private static Bitmap mNewIcon = null;
	/**
	 * True from the start of a shelf turn until the incoming animation ends. The scroll view's
	 * touch listener returns it to consume touches, and book clicks are ignored while it is set.
	 */
	private boolean mIsTurning = false;
	private boolean mIsBookMoving = false;
	private ShowRange mShowRange = ShowRange.All;
	private String mSearchWordInBookShelf = "";
	private String mSearchWordOnWeb = "";
	/**
	 * Set by the gesture detector's onScroll and by a non-drag move longer than 500 ms. Cleared on
	 * the scroll view's ACTION_UP and after every click, and it blocks both long-press edit mode
	 * and opening a book.
	 */
	protected boolean mIsScrolling = false;
	/**
	 * オンクリエイトメソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only reads the intent extras, parses the layout ratios and checks the tutorial flag
		// here. The shelf itself is built in onStart.
		super.onCreate(savedInstanceState);

		CollectiveFileDownloader.setSdkVersion(Build.VERSION.SDK_INT);
		// The device id becomes mKey, which every later parse and download receives.
		mKey = Util.getDeviceId(this);

		// 本棚1..本棚2..本棚3の番号取得
		Intent intent = getIntent();
		// Book whose download should start. It reaches startDownloadIfNotDownloaded during the
		// first initBookShelf, which then sets it to null, so later rebuilds do not restart that
		// download.
		mDownloadBookId = intent.getStringExtra("download_book_id");
		isShowAlertFlag = intent.getBooleanExtra(AppConstants.EXTRA_IS_SHOW_ALERT, true);
		// With no extra, the field's initial value 0 is kept, so the first shelf is shown.
		mBookGroupId = intent.getIntExtra("book_group_id", mBookGroupId);
		// With no extra, the full shelf is shown. Callers such as the book list screen pass false
		// to come back in search-result mode.
		boolean isShowAll = intent.getBooleanExtra("is_show_all", true);
		if (isShowAll) {
			mShowRange = ShowRange.All;
		} else {
			mShowRange = ShowRange.SearchResult;
		}
		mSearchWordInBookShelf = intent.getStringExtra("searchWordInBookShelf");
		// Normalised to "" so that setText and the model's search query never receive null.
		if (mSearchWordInBookShelf == null) {
			mSearchWordInBookShelf = "";
		}

		// All layout ratios are parsed once here from string resources. Every size getter below
		// multiplies the display width or the cell height by one of them, and a string that is not
		// a number throws NumberFormatException during creation.
		BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO = Float.parseFloat(getResources().getString(R.string.book_shelf_portrait_margin_left_ratio));
		BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO = Float.parseFloat(getResources().getString(R.string.book_shelf_landscape_margin_left_ratio));
		BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.book_shelf_cell_portrait_height_ratio));
		BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.book_shelf_cell_landscape_height_ratio));

		BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_portrait_margin_left_ratio));
		BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_landscape_margin_left_ratio));
		BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_portrait_margin_top_ratio));
		BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_landscape_margin_top_ratio));
		BOOK_IMAGE_PORTRAIT_WIDTH_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_portrait_width_ratio));
		BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_portrait_hight_ratio));
		BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_landscape_width_ratio));
		BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_landscape_hight_ratio));

		TXT_DOWNLOAD_STATE_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.txt_download_state_hight_ratio));
		// Must run before the tutorial check below, because it assigns mSharedPreferences.
		initSharedPreferences();
		// The tutorial shows until its done button has stored "message".
		if (!mSharedPreferences.getBoolean("message", false)) {
			startActivity(new Intent(this, TutorialActivity.class));
			// Ends this shelf instance once the tutorial has been started in its place.
			finish();
		}
	}

	/**
	 * スタートメソッド
	 */
	@Override
	public void onStart() {
		Log.d("junban", "BS_onStart");
		super.onStart();
		// Collection is requested before the shelf rebuilds its many cover bitmaps and views.
		System.gc();

		// Storageのインスタンスを取得
		mStorage = StorageUtil.getStorageInstance(this, getIntent().getStringExtra("book_path"));

		// SharedPreferencesオブジェクトの取得
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Stops the media player left running by the link list screen when the shelf comes back to
		// the front.
		if (LinkListActivity.mMP != null) {
			LinkListActivity.mMP.stop();
		}

		// 画面情報の取得
		mDisplayInfo = new DisplayInfo(this, 0);
		// Fixed at 1.0, so every size that uses this rate (progress bar height, portrait cover
		// height fit) works in raw pixels.
		mDensityRate = 1.0f;

		// Rebuilds views and lists first; setBookPosition then computes the cell widths and places
		// each cell, which needs the cells to exist.
		initBookShelf();

		// 本の表示位置を設定
		setBookPosition();
	}

	/**
	 * レジュームメソッド
	 */
	@Override
	public void onResume() {
		Log.d("ev", "onResume");
		super.onResume();
		// Keeps the search field's keyboard closed when the shelf returns.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The stand-by screen is still showing when the user comes back from a book-open attempt.
		// The shelf is rebuilt, and the layouts are swapped back on the handler.
		if (mIsShowStandByImage) {
			onStart();
			hideStandByImage();
			Log.d("ev", "onResume");
		}
		// onPause removed all cells and cleared the lists, so the shelf is built again from
		// scratch and the edit and drag states start out false.
		if (mIsOnPause) {
			Log.d("ev", "onresume");
			mDisplayInfo = new DisplayInfo(this, 0);
			mStorage = StorageUtil.getStorageInstance(this, getIntent().getStringExtra("book_path"));
			initBookShelf();
			setBookPosition();
			mIsEditMode = false;
			mIsBookMoving = false;
			mIsOnPause = false;
		}
		showMoveMarker();
		// Paired with the recycle in onPause, so the NEW badge is always a live bitmap while the
		// activity is resumed.
		mNewIcon = BitmapFactory.decodeResource(getResources(), R.drawable.new_book);
	}

	/**
	 * ポーズメソッド
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d("ev", "onPause");
		// If the activity is paused during a group-change animation, both flags are dropped so the
		// next touch is not taken as a drag.
		if (mIsBookMoving && mIsBookShelfTransrateAnim) {
			mIsBookShelfTransrateAnim = false;
			mIsBookMoving = false;
		}
		// Stops downloads while mHistoryBooks and mDraggableRLList are still filled, because
		// stopAllDownload walks both lists.
		stopAllDownload();
		// A running book-open thread checks this flag and hides the stand-by screen instead of
		// opening the viewer.
		mIsThreadRunning = false;
		mIsEditMode = false;
		// From here on the shelf holds no books or views until onResume rebuilds it.
		mHistoryBooks.clear();
		Util.cleanupView(mBookShelfGrid);
		Util.cleanupView(mBookShelfMoveGrid);
		mBookShelfGrid.setBackgroundDrawable(null);
		mBookShelfMoveGrid.setBackgroundDrawable(null);
		mBackGroundDrawable = null;
		mDraggableRLList.clear();
		mIsOnPause = true;
		mCoverBitmapDownloadManager.deleteTasks();
		// Any createBmpWithNewIcon call after this point would draw a recycled bitmap until
		// onResume decodes it again.
		mNewIcon.recycle();
		System.gc();
	}
	/**
	 * リスタートメソッド
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("ev", "onRestart");
	}

	/**
	 * Handles a rotation in place: the old shelf views are discarded and rebuilt for the new
	 * orientation, and the search text and keyboard focus are carried over.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The search text is read before initBookShelf calls setContentView, because that call
		// replaces the EditText.
		String s = "";
		mIsBookMoving = false;
		mIsBookShelfTransrateAnim = false;
		if (findViewById(R.id.search_in_bookshelf) != null) {
			s = ((EditText) findViewById(R.id.search_in_bookshelf)).getText().toString();
		}
		// Records whether the search field had focus, so that focus can be restored after the
		// rebuild.
		boolean inputingKeywordFlg = false;
		if ((EditText) findViewById(R.id.search_in_bookshelf) != null && ((EditText) findViewById(R.id.search_in_bookshelf)).findFocus() != null
				) {
			inputingKeywordFlg = true;
		}
		LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01);
		ll.removeAllViews();

		mBackGroundDrawable = null;
		// Both grids are emptied before collection so that the old shelf rows and cells can be
		// freed before the new ones are created.
		mBookShelfMoveGrid.removeAllViews();
		mBookShelfGrid.removeAllViews();
		mOverLayBookImage = null;
		System.gc();
			// Display info and storage are re-read so that the width-based sizes use the new
			// orientation's width.
			mDisplayInfo = new DisplayInfo(this, 0);
			mStorage = StorageUtil.getStorageInstance(this, getIntent().getStringExtra("book_path"));
		initBookShelf();

		((EditText) findViewById(R.id.search_in_bookshelf)).setText(s);
		// Focus goes back to the new search field, but the soft keyboard stays hidden.
		if (inputingKeywordFlg) {
			((EditText) findViewById(R.id.search_in_bookshelf)).requestFocus();
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		setBookPosition();

		// The footer buttons are not part of the shelf rebuild, so they are resized for the new
		// orientation here.
		setFooter(newConfig);
	}

	/**
	 * Sizes the home, latest-book and config buttons and their selected overlays from string
	 * resources multiplied by scaledDensity, rounding with +0.5. For example, 48 at a density of
	 * 1.5 gives 72.5, which truncates to 72 px. Orientations other than portrait and landscape
	 * leave the footer unchanged.
	 */
	private void setFooter(Configuration newConfig) {

		RelativeLayout.LayoutParams lp;
		// In portrait the home button reuses this object and the config button gets a new one.
		// Each button pair needs its own params because the widths differ.
		lp = new RelativeLayout.LayoutParams(0, 0);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		float scale = dm.scaledDensity;

		// 縦持ちの設定
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			// ホーム
			lp.width = (int) (Float.parseFloat(getResources().getString(R.string.footer_home_width_port)) * scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) * scale + 0.5f);
			ImageView homeIv = (ImageView) findViewById(R.id.home_selected);
			homeIv.setBackgroundResource(R.drawable.home_button_selected);
			ImageButton homeIb = (ImageButton) findViewById(R.id.home_button);
			homeIb.setBackgroundResource(R.xml.home);
			homeIv.setLayoutParams(lp);
			homeIb.setLayoutParams(lp);

			// 最新版書籍の検索
			RelativeLayout.LayoutParams latestLp = new RelativeLayout.LayoutParams(0, 0);
			latestLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			latestLp.width = (int) (Float.parseFloat(getResources().getString(R.string.footer_latest_width_port)) * scale + 0.5f);
			latestLp.height = (int) (Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) * scale + 0.5f);
			ImageView latestIv = (ImageView) findViewById(R.id.latestbook_selected);
			latestIv.setBackgroundResource(R.drawable.latestbook_button_selected);
			ImageButton latestIb = (ImageButton) findViewById(R.id.latestbook);
			latestIb.setBackgroundResource(R.xml.latestbook);
			latestIv.setLayoutParams(latestLp);
			latestIb.setLayoutParams(latestLp);

			// 動作設定
			lp = new RelativeLayout.LayoutParams(0, 0);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.width = (int) (Float.parseFloat(getResources().getString(R.string.footer_config_width_port)) * scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) * scale + 0.5f);
			ImageView configIv = (ImageView) findViewById(R.id.config_selected);
			configIv.setBackgroundResource(R.drawable.config_button_selected);
			ImageButton configIb = (ImageButton) findViewById(R.id.config);
			configIb.setBackgroundResource(R.xml.config);
			configIv.setLayoutParams(lp);
			configIb.setLayoutParams(lp);

			// 横持ちの設定
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// ホーム
			lp.width = (int) (Float.parseFloat(getResources().getString(R.string.footer_home_width_land)) * scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) * scale + 0.5f);
			ImageView homeIv = (ImageView) findViewById(R.id.home_selected);
			homeIv.setBackgroundResource(R.drawable.home_button_selected_land);
			ImageButton homeIb = (ImageButton) findViewById(R.id.home_button);
			homeIb.setBackgroundResource(R.xml.home_land);
			homeIv.setLayoutParams(lp);
			homeIb.setLayoutParams(lp);

			// 最新版書籍の検索
			RelativeLayout.LayoutParams latestLp = new RelativeLayout.LayoutParams(0, 0);
			latestLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			latestLp.width = (int) (Float.parseFloat(getResources().getString(R.string.footer_latest_width_land)) * scale + 0.5f);
			latestLp.height = (int) (Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) * scale + 0.5f);
			ImageView latestIv = (ImageView) findViewById(R.id.latestbook_selected);
			latestIv.setBackgroundResource(R.drawable.latestbook_button_selected_land);
			ImageButton latestIb = (ImageButton) findViewById(R.id.latestbook);
			latestIb.setBackgroundResource(R.xml.latestbook_land);
			latestIv.setLayoutParams(latestLp);
			latestIb.setLayoutParams(latestLp);

			// 動作設定
			RelativeLayout.LayoutParams configLp = new RelativeLayout.LayoutParams(0, 0);
			configLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			configLp.width = (int) (Float.parseFloat(getResources().getString(R.string.footer_config_width_land)) * scale + 0.5f);
			configLp.height = (int) (Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) * scale + 0.5f);
			ImageView configIv = (ImageView) findViewById(R.id.config_selected);
			configIv.setBackgroundResource(R.drawable.config_button_selected_land);
			ImageButton configIb = (ImageButton) findViewById(R.id.config);
			configIb.setBackgroundResource(R.xml.config_land);
			configIv.setLayoutParams(configLp);
			configIb.setLayoutParams(configLp);

		}
	}

	/**
	 * デストロイ
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queued cover tasks are removed and the manager is shut down, so that no cover callback
		// arrives after the activity is gone.
		mCoverBitmapDownloadManager.deleteTasks();
		mCoverBitmapDownloadManager.destroy();
		Util.cleanupView(findViewById(R.id.regist_linear01));
	}

	/**
	 * Releases the orientation lock that initBookShelf sets while any book is downloading.
	 */
	@Override
	public void bookDownloaded(Boolean result) {
		controlOrientationFix(false);
	}


	@Override
	public void onStop() {
		super.onStop();
		Log.d("junban", "BS_onStop");
	}

	/**
	 * Each index is mapped to its sortNo and back to a layout, so the check finds the right cell
	 * even when the list order differs from the sort order. Returns on the first download still
	 * running, and false for an empty shelf.
	 */
	private final boolean isExistsDownloadingBook() {
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			int sortNo = getDraggableRelativeLayoutSortNoByIdx(i);
			DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(sortNo);
			if (dRL.mCollectiveFileDownloader.isDownloading()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * System-file downloads need no follow-up on the shelf.
	 */
	@Override
	public void systemFileDownloaded(Boolean result) {
	}

	/**
	 * Rebuilds the shelf for mBookGroupId and mShowRange. It calls setContentView, so every view
	 * reference, listener and edit-mode overlay made before is replaced. Callers must call
	 * setBookPosition afterwards, because cells are added here without positions.
	 */
	private final void initBookShelf() {
		System.gc();
		// Cover tasks queued for the views of the previous build are removed before those views
		// are replaced.
		mCoverBitmapDownloadManager.deleteTasks();
		// 本棚画面の設定
		Log.d("junban","BS_initBookShelf");
		setContentView(R.layout.bookshelf);
		// The list is recreated with each build and filled in mHistoryBooks order, so index i
		// belongs to book i.
		mDraggableRLList = new ArrayList<>();
		// モデルのインスタンスを生成
		mBookmarkModel = BookmarkModel.getInstance(this);
		mLinkModel = LinkModel.getInstance(this);
		mHistoryBookModel = HistoryBookModel.getInstance(this);
		BookGroupModel.getInstance(this);

		// 本棚のレイアウトを設定
		mBookShelfGrid = (AbsoluteLayout) findViewById(R.id.book_shelf_grid);
		mBookShelfMoveGrid = (AbsoluteLayout) findViewById(R.id.book_shelf_move_grid);
		mOverLayBookImage = new ImageView(this);

		// 読書履歴一覧を取得
		mHistoryBookModel.repairSortNo(mBookGroupId);
		if (mShowRange == ShowRange.All) {
			mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
		} else if (mShowRange == ShowRange.SearchResult) {
			mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, mSearchWordInBookShelf);
		}
		TextView bookShelfName = (TextView) findViewById(R.id.textView1);
		if (mBookGroupId == 0) {
			bookShelfName.setText(getString(R.string.bookshelfname1));
		} else if (mBookGroupId == 1) {
			bookShelfName.setText(getString(R.string.bookshelfname2));
		} else if (mBookGroupId == 2) {
			bookShelfName.setText(getString(R.string.bookshelfname3));
		}
		// 本棚と背表紙の内容を設定
		setBookShelfBackGround();
		for (int i = 0; i < mHistoryBooks.size(); i++) {

			HistoryBook historyBook = (HistoryBook) mHistoryBooks.get(i);
			// DraggableR.Layoutを生成
			DraggableRelativeLayout draggableRL = new DraggableRelativeLayout(BookShelfActivity.this, null);
			// The cell is at least one cell height minus the top margin tall. With bottom gravity,
			// the cover sits on the shelf board.
			draggableRL.setMinimumHeight(getBookShelfCellHeight() - getBookShelfMarginTop());
			// Sort numbers are 1-based. getBookPositionBySortNo turns them into 0-based grid
			// indexes.
			draggableRL.setSortNo(historyBook.getSortNo());
			draggableRL.setGravity(Gravity.BOTTOM);
			// 表紙画像を表示するためのImageViewインスタンスを生成
			ImageView bookImage = new ReflectImageView(this, 0.125f, 0xAAFFFFFF);
			// 表紙読み込み中のプログレスバーを生成
			ProgressBar coverProgressBar = new ProgressBar(this);
			ImageView deleteButton = new ImageView(this);

			// 表紙画像のImageViewにクリックリスナーを設定
			bookImage.setBackgroundResource(R.drawable.bookimage);
			// Id 1 is what the download progress bar's ALIGN_BOTTOM rule points at.
			bookImage.setId(LAYOUT_ID_BOOK_IMAGE);
			// Hidden until coverBitmapDownloaded has fitted the image. Until then, the cover
			// progress bar is shown.
			bookImage.setVisibility(View.GONE);
			setBookImageClickListener(bookImage, historyBook);
			setBookImageTouchListener(bookImage, historyBook);

			deleteButton.setVisibility(View.INVISIBLE);
			deleteButton.setImageResource(R.drawable.delete);

			String mAuthorString = historyBook.getAuthorString();
			if (mAuthorString == null) {
				mAuthorString = "";
			}
			// 表紙画像のURIを生成
			String uri = (historyBook.getBookUrl() + "cover.jpg" + mAuthorString);

			// mStorage now points at this book's storage. After the loop, the shared field is left
			// pointing at the last book on the shelf.
			mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());

			String cacheFilePath = mStorage.getCachePath("cover.png");

			// The task carries the list index i and the shelf id, so the callback can find the
			// book and ignore results for a shelf that is no longer shown.
			CoverBitmapDownloadTask task = new CoverBitmapDownloadTask(this, bookImage, coverProgressBar, deleteButton, i, mOpt, cacheFilePath, uri,
					mKey, mBookGroupId, historyBook.isDrm());

			mCoverBitmapDownloadManager.setThreadSleepTime(100);
			mCoverBitmapDownloadManager.addTask(task);

			// プログレスバーを生成
			ProgressBar downloadProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			downloadProgressBar.setId(LAYOUT_ID_DOWNLOAD_PROGRESS_BAR);
			// 表紙、プログレスバー、削除ボタンを
			// DraggableRelativeLayoutに追加
			mDraggableRLList.add(draggableRL);
			draggableRL.addView(bookImage, createBookImageParamWC());
			draggableRL.addView(coverProgressBar, createProgressBarParam());
			draggableRL.addView(deleteButton, createDeleteButtonParam());
			draggableRL.addView(downloadProgressBar, createDownloadProgressBarParam());
			// Relative表紙イメージをAbsoluteLayoutに追加
			mBookShelfGrid.addView(draggableRL);

			String bookFilePath = mStorage.getCachePath("ibook.xml");
			String hdBookFilePath = mStorage.getCachePath("ibook_hd.xml");
			// The parser returns the normal book at index 0 and the HD book at index 1. If nothing
			// is found in the current storage, the retry path for the same book id is tried.
			ArrayList<Book> mBooks = bookParser.parse(bookFilePath, hdBookFilePath, mKey, historyBook.isDrm());
			if (mBooks == null) {
				bookFilePath = mStorage.getCachePathRetry(historyBook.getId(), "ibook.xml");
				hdBookFilePath = mStorage.getCachePathRetry(historyBook.getId(), "ibook_hd.xml");
				mBooks = bookParser.parse(bookFilePath, hdBookFilePath, mKey, historyBook.isDrm());
			}

			Book hdBook;
			// With no XML in either place, empty Books are passed on, so the download check still
			// runs for this book.
			if (mBooks == null) {
				mBook = new Book();
				hdBook = new Book();
			} else {
				mBook = (Book) mBooks.get(0);
				hdBook = (Book) mBooks.get(1);
			}
			draggableRL.startDownloadIfNotDownloaded(historyBook, mStorage, mHistoryBookModel, mBook, hdBook, mDownloadBookId);
		}

		final DraggableInsideScrollView bookshelfScrollView = (DraggableInsideScrollView) findViewById(R.id.bookshelf_scroll_view);
		GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

			// Measures the angle of the fling from horizontal. For example, dx = 200 and dy = 80
			// give atan(0.4), about 21.8 degrees, which is below 30 and turns the shelf. A purely
			// vertical fling gives 90 degrees, and a zero-length one gives NaN, which fails the
			// comparison. No turn happens while a book is being dragged.
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				mIsBookShelfTransrateAnim = false;

				// flingの開始座標から終点までの距離を計算
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();

				float abs_dx = Math.abs(dx);
				float abs_dy = Math.abs(dy);

				// その角度（水平方向から見て）
				float tan = abs_dy / abs_dx;
				float deg = (float) Math.toDegrees(Math.atan(tan));

				// 角度が一定値より小さければ
				if (deg < BOOK_SHELF_FLING_ANGLE && !mIsBookMoving) {
					// A rightward fling moves to the lower shelf id; a leftward fling moves to the
					// higher one.
					if (dx > 0.0f) {
						// 左から右
						turnRightBookShelf();
						showMoveMarker();
					} else if (dx < 0.0f) {
						// 右から左
						turnLeftBookShelf();
						showMoveMarker();
					}
				}
				// Returns false so the scroll view still handles the same touches.
				return false;
			}

			public boolean onDown(MotionEvent e) {
				return false;
			}

			public void onLongPress(MotionEvent e) {
			}

			// Marks the touch as a scroll, which stops a following long press from entering edit
			// mode and stops the click from opening a book.
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				mIsScrolling  = true;
				return false;
			}

			public void onShowPress(MotionEvent e) {
			}

			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		};
		gestureDetector = new GestureDetector(this, gestureListener);
		// Returns mIsTurning, so touches are consumed while a shelf turn animates and handled by
		// the scroll view the rest of the time.
		bookshelfScrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();

				if (action == MotionEvent.ACTION_UP) {
					mIsScrolling  = false;
				}

				// A cancelled touch is passed straight through and not given to the gesture
				// detector.
				if (action == MotionEvent.ACTION_CANCEL) {
					return false;
				} else {
					// Each new touch shows the arrows again and restarts their fade.
					if (action == MotionEvent.ACTION_DOWN) {
						showMoveMarker();
					}
					gestureDetector.onTouchEvent(event);
					return mIsTurning;
				}
			}
		});

		mOpt = new BitmapFactory.Options();
		// Covers are decoded with 16 bits per pixel and as purgeable, which keeps memory use down
		// for a shelf of many covers.
		mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
		mOpt.inPurgeable = true;

		// ユーザーコールバックをセット
		setBookImageListenerEvent();

		// 最新版ボタンのクリックイベントを設定
		setTranslationToLatestBookListButtonClickEvent();

		// 動作設定へ遷移ボタンをクリック
		setTranslationToConfigButtonClickEvent();

		//編集モードの機能を追加。setEditModeLayoutメソッドに全ての機能が入っている
		setEditModeLayout();

		//表示設定ボタンをクリック
		setDisplayConfigButtonClickEvent();

		// On the shelf the home button is shown in its selected state.
		ImageView homeSelected = (ImageView) findViewById(R.id.home_selected);
		ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
		homeButton.setVisibility(View.INVISIBLE);
		homeSelected.setVisibility(View.VISIBLE);
		showSortNo();
		// Cleared so that later rebuilds do not start this download again.
		mDownloadBookId = null;

		ImageView markLeft = (ImageView) findViewById(R.id.mark_slide01);
		ImageView markCenter = (ImageView) findViewById(R.id.mark_slide02);
		ImageView markRight = (ImageView) findViewById(R.id.mark_slide03);
		// Exactly one of the three page markers is visible, matching the current shelf id.
		if (mBookGroupId == ID_BOOKGROUP1) {
			markLeft.setVisibility(View.VISIBLE);
			markCenter.setVisibility(View.INVISIBLE);
			markRight.setVisibility(View.INVISIBLE);
		} else if (mBookGroupId == ID_BOOKGROUP2) {
			markLeft.setVisibility(View.INVISIBLE);
			markCenter.setVisibility(View.VISIBLE);
			markRight.setVisibility(View.INVISIBLE);
		} else if (mBookGroupId == ID_BOOKGROUP3) {
			markLeft.setVisibility(View.INVISIBLE);
			markCenter.setVisibility(View.INVISIBLE);
			markRight.setVisibility(View.VISIBLE);
		}
		// The screen orientation is locked while any book on the shelf is downloading and unlocked
		// otherwise.
		if (isExistsDownloadingBook()) {
			controlOrientationFix(true);
		} else {
			controlOrientationFix(false);
		}

		setSearchBooksListener();

	}

	private void setSearchBooksListener() {

		final EditText searchInBookShelf = (EditText) findViewById(R.id.search_in_bookshelf);
		// Restores the last search word after every rebuild.
		searchInBookShelf.setText(mSearchWordInBookShelf);
		searchInBookShelf.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only a hardware or IME key event with Enter runs the search. An editor action
				// without a KeyEvent returns false and is left to the default handling.
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					searchBooksInBookShelf(searchInBookShelf.getText().toString());
					InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					// Focus moves to the layout so the search field gives it up after the search.
					LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01);
					ll.requestFocus();
					return true;
				}
				return false;
			}
		});
		ImageView searchGlassInBookShelf = (ImageView) findViewById(R.id.searchglass);
		searchGlassInBookShelf.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				searchBooksInBookShelf(searchInBookShelf.getText().toString());
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01);
				ll.requestFocus();
			}
		});
	}

	/**
	 * Runs a search on the current shelf. An empty result still rebuilds the shelf, after queuing
	 * a dialog, and an empty word switches back to the full list. initBookShelf queries the model
	 * again according to mShowRange.
	 */
	private void searchBooksInBookShelf(String s) {
		mSearchWordInBookShelf = s;
		mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, s);
		if (mHistoryBooks.size() <=0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.no_books_fit_search_condition);
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int i) {
				}
			});
			dialog.create().show();
		}
		mShowRange = ShowRange.SearchResult;
		if (s.equals("")) {
			mShowRange = ShowRange.All;
		}
		initBookShelf();
		setBookPosition();

	}

	/**
	 * The left arrow shows when a lower shelf exists and the right arrow when a higher one does.
	 * Both fade out over 3 seconds and keep the faded state. For example, on shelf 0 only the
	 * right arrow shows; on shelf 2 only the left one.
	 */
	private void showMoveMarker() {
		ImageView array_left = (ImageView) findViewById(R.id.array_left);
		ImageView array_right = (ImageView) findViewById(R.id.array_right);
		array_left.invalidate();
		array_right.invalidate();

		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(3000);
		anim.setInterpolator(new LinearInterpolator());
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		if ((mBookGroupId - 1) >= 0) {
			array_left.setVisibility(View.VISIBLE);
			array_left.setAnimation(anim);
		} else {
			array_left.setVisibility(View.INVISIBLE);
		}
		if ((mBookGroupId + 1) < MAX_BOOKGROUP_NUMBER) {
			array_right.setVisibility(View.VISIBLE);
			array_right.setAnimation(anim);
		} else {
			array_right.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds the same number of shelf rows in both grids: ceil(max(book count, 60) / columns).
	 * With 4 columns, 60 books give 15 rows and 70 books give 18, because the int count is divided
	 * as a double. Each row is as wide as the display and one cell tall.
	 */
	private void setBookShelfBackGround() {
		System.gc();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		LinearLayout linearLayoutFront = new LinearLayout(this);
		linearLayoutFront.setOrientation(LinearLayout.VERTICAL);
		LinearLayout linearLayoutBack = new LinearLayout(this);
		linearLayoutBack.setOrientation(LinearLayout.VERTICAL);

		int maxBooksNum;
		if (mHistoryBooks.size() >= MAX_BOOKS_NUMBER) {
			maxBooksNum = mHistoryBooks.size();
		} else {
			maxBooksNum = MAX_BOOKS_NUMBER;
		}

		if (isPortrait()) {// 縦表示の場合

			mBackGroundDrawable = getApplicationContext().getResources().getDrawable(R.drawable.bookshelf_bg2_port);

			double colspan = Double.parseDouble(getResources().getString(R.string.book_shelf_colspan_portrait));

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) mDisplayInfo
					.getWidthPixels(), this.getBookShelfCellHeight());

			// 最低60冊分の棚を生成。それ以上は本の数によって可変
			for (int i = 0; i < (int) Math.ceil(maxBooksNum / colspan); i++) {
				// 表用に生成
				ImageView imageViewFront = new ImageView(this);
				imageViewFront.setBackgroundDrawable(mBackGroundDrawable);
				linearLayoutFront.addView(imageViewFront, lp);
				// 裏用に生成
				ImageView imageViewBack = new ImageView(this);
				imageViewBack.setBackgroundDrawable(mBackGroundDrawable);
				linearLayoutBack.addView(imageViewBack, lp);

			}

			mBookShelfGrid.addView(linearLayoutFront);
			mBookShelfMoveGrid.addView(linearLayoutBack);

		} else {// 横表示の場合
			mBackGroundDrawable = getApplicationContext().getResources().getDrawable(R.drawable.bookshelf_bg2_land);

			double colspan = Double.parseDouble(getResources().getString(R.string.book_shelf_colspan_landscape));

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) mDisplayInfo
					.getWidthPixels(), this.getBookShelfCellHeight());

			// 最低60冊分の棚を生成。それ以上は本の数によって可変
			for (int i = 0; i < (int) Math.ceil(maxBooksNum / colspan); i++) {

				// 表用に生成
				ImageView imageViewFront = new ImageView(this);
				imageViewFront.setBackgroundDrawable(mBackGroundDrawable);
				linearLayoutFront.addView(imageViewFront, lp);

				// 裏用に生成
				ImageView imageViewBack = new ImageView(this);
				imageViewBack.setBackgroundDrawable(mBackGroundDrawable);
				linearLayoutBack.addView(imageViewBack, lp);

			}

			mBookShelfGrid.addView(linearLayoutFront);
			mBookShelfMoveGrid.addView(linearLayoutBack);

		}
		// The row image views keep the drawable. Only this field's reference is dropped.
		mBackGroundDrawable = null;
	}

	/**
	 * Stretches bit to exactly width by height into a new RGB_565 bitmap without keeping the
	 * aspect ratio, then recycles bit, so the caller must not use the input afterwards.
	 */
	Bitmap changeBitmapSize(Bitmap bit, int width, int height) {
		System.gc();
		Bitmap result = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(result);
		// Bitmapの元サイズを調査
		int w = bit.getWidth();
		int h = bit.getHeight();
		// 元画像の全領域
		Rect src = new Rect(0, 0, w, h);
		// 変換後の全領域
		Rect dst = new Rect(0, 0, width, height);
		// 変換
		canvas.drawBitmap(bit, src, dst, null);
		bit.recycle();
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 0, the latest-book screen, can close the shelf, and only when that screen
		// returns the finish-parent result.
		if (requestCode == 0) {
			if (resultCode == AppConstants.RESULT_FINISH_PARENT_ACTIVITY) {
				finish();
			}
		}
	}

	/**
	 * 一時的にイメージを消す
	 */
	private void removeImages() {
		// Drops the shelf views before another screen starts. onPause then sets mIsOnPause, which
		// makes onResume rebuild everything.
		LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01);
		ll.removeAllViews();

		mBackGroundDrawable = null;
		// layoutオブジェクトの取得
		mBookShelfMoveGrid.removeAllViews();
		// layoutオブジェクトの取得
		mBookShelfGrid.removeAllViews();
		mOverLayBookImage = null;
		System.gc();
	}

	/**
	 * 最新版ボタン押下時のIntent処理
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {

		ImageButton latestBookButton = (ImageButton) findViewById(R.id.latestbook);
		latestBookButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The register screen receives its URL and title from string resources and is
				// started for a result, so onActivityResult can finish the shelf.
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				intent.putExtra("url", getResources().getString(R.string.idpass_regist_url));
				intent.putExtra("title", getResources().getString(R.string.idpass_regist_title));
				removeImages();
				startActivityForResult(intent, 0);
			}
		});

	}

	/**
	 * 動作設定ボタン押下時のIntent処理
	 */
	private void setTranslationToConfigButtonClickEvent() {

		ImageButton translationConfigButton = (ImageButton) findViewById(R.id.config);

		translationConfigButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
				removeImages();
				// Clear-top brings an existing config screen to the front instead of stacking a
				// new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * 表示設定ボタン
	 */
	private void setDisplayConfigButtonClickEvent() {

		ImageButton displayConfigButton = (ImageButton) findViewById(R.id.displayconfig_button);

		displayConfigButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showdisplayConfigDialog();
			}

		});
	}
	/**
	 * 表紙画像がダウンロードされた時のコールバック
	 */
	public void coverBitmapDownloaded(ImageView bookImage,
			ProgressBar progressBarl, ImageView deleteButton,
			int histryBookIdx, int groupId, Bitmap bit) {

		// Fits a downloaded cover into its cell. The image is cropped to the page's aspect ratio
		// around its centre, scaled to the book size, centred horizontally, and then the cover is
		// shown and its progress bar hidden.
		final ImageView bi = bookImage;
		final ImageView del = deleteButton;
		final int idx = histryBookIdx;
		// Results for a paused activity, or for a shelf that was turned away from, are dropped.
		if (mIsOnPause || groupId != mBookGroupId) {
			return;
		}
		if (bit == null) {
			bit = BitmapFactory.decodeResource(getResources(), R.drawable.cover_no_image);
		}
		// The index comes from the build the task was queued in, so it is checked against the
		// current list size.
		if (bit == null || mHistoryBooks == null || mHistoryBooks.size() == 0 || mHistoryBooks.size() <= histryBookIdx) {
			return;
		}
		final Bitmap bitmap = bit;
		float pageH;
		// Uses the page size from H and W, falling back to DivH and DivW when they are empty. If
		// both are empty, parseFloat throws.
		if (!((HistoryBook) mHistoryBooks.get(idx)).getH().equals("")) {
			pageH = Float
					.parseFloat(((HistoryBook) mHistoryBooks.get(idx)).getH());
		} else {
			pageH = Float.parseFloat(((HistoryBook) mHistoryBooks.get(idx))
					.getDivH());
		}
		float pageW;
		if (!((HistoryBook) mHistoryBooks.get(idx)).getW().equals("")) {
			pageW = Float
					.parseFloat(((HistoryBook) mHistoryBooks.get(idx)).getW());
		} else {
			pageW = Float.parseFloat(((HistoryBook) mHistoryBooks.get(idx))
					.getDivW());
		}
		int imageW = bitmap.getWidth();
		int imageH = bitmap.getHeight();

		// ページの高さに対する幅の割合
		float scale = pageW / pageH;
		int offSetX;
		int offSetY;
		int trimH;
		int trimW;
		float paseOfExpansion;

		// スケールが1:1を境に中央のトリミング場所を変える
		if (scale >= 1) {
			offSetX = 0;
			offSetY = (int) (imageH / 2 - ((imageW / scale) / 2));
			trimH = (int) (imageW / scale);
			trimW = imageW;
			paseOfExpansion = (float) getBookImageWidth() / (float) trimW;
		} else {
			offSetX = (int) (imageW / 2 - (imageH * scale) / 2);
			offSetY = 0;
			trimH = imageH;
			trimW = (int) (imageH * scale);
			paseOfExpansion = (float) (mDensityRate * getBookImageHeight())
					/ (float) trimH;
		}
		// The clamps keep the crop rectangle inside the source image and at least 1x1, so
		// createBitmap gets valid bounds.
		if (offSetX < 0) {
			offSetX = 0;
		}
		if (offSetY < 0) {
			offSetY = 0;
		}
		if (trimH > imageH) {
			trimH = imageH;
		}
		if (trimW > imageW) {
			trimW = imageW;
		}
		if (trimW < 1) {
			trimW = 1;
		}
		if (trimH < 1) {
			trimH = 1;
		}
		Bitmap trimBitmap = Bitmap.createBitmap(bitmap, offSetX, offSetY, trimW,
				trimH);

		// 本の表紙サイズに合わせる
		int dstW = (int) (trimW * paseOfExpansion);
		int dstH = (int) (trimH * paseOfExpansion);

		// 万が一、はみ出るようなら再調整
		if (scale >= 1 && dstH > getBookImageHeight()) {
			float rePaseOfExpansion = (float) getBookImageHeight()
					/ (float) dstH;
			dstW = (int) (dstW * rePaseOfExpansion);
			dstH = (int) (dstH * rePaseOfExpansion);

		}
		if (scale < 1 && dstW > getBookImageWidth()) {
			float rePaseOfExpansion = (float) getBookImageWidth()
					/ (float) dstW;
			dstW = (int) (dstW * rePaseOfExpansion);
			dstH = (int) (dstH * rePaseOfExpansion);
		}

		// 本の表紙サイズに合わせる
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(trimBitmap, dstW, dstH,
				true);
		// 中央揃え
		float addMarginLeft = getBookImageWidth() - scaledBitmap.getWidth();
		if (addMarginLeft > 0) {
			addMarginLeft = addMarginLeft / 2.0f;
		}

		// New params are made each time and the delete button gets the same left shift, so it
		// stays at the cover's corner.
		ViewGroup.LayoutParams lp2 = createBookImageParamWC();
		((RelativeLayout.LayoutParams) lp2).leftMargin += (int) addMarginLeft;
		bi.setLayoutParams(lp2);
		ViewGroup.LayoutParams lp = createDeleteButtonParam();
		((RelativeLayout.LayoutParams) lp).leftMargin += (int) addMarginLeft;
		del.setLayoutParams(lp);
		((ReflectImageView) bi).setImageBitmap(scaledBitmap,
				((HistoryBook) this.mHistoryBooks.get(idx)).isReaded());
		// 使用したBitmapを解放
		scaledBitmap.recycle();
		trimBitmap.recycle();
		bitmap.recycle();

		// プログレスバーを非表示
		bookImage.setBackgroundDrawable(null);
		progressBarl.setVisibility(View.GONE);
		bookImage.setVisibility(View.VISIBLE);

	}

	// ------------------------以下編集モード--------------------------

	private boolean mIsClicked;
	/**
	 * One parser instance is shared by every initBookShelf build.
	 */
	private BookXMLParser bookParser = new BookXMLParser();
	private Book mBook;
	/**
	 * Book waiting for a reading-mode choice. It is set before the mode dialog or the reload
	 * confirmation, and both mode methods read it.
	 */
	private HistoryBook mHistoryBookForReloadConfirmed;
	/**
	 * Read from preferences before the viewer starts; it chooses between the two turn styles in
	 * transitionToViewer.
	 */
	private boolean mIsRich = false;
	private ArrayList<DraggableRelativeLayout> mDraggableRLList;
	private boolean mIsEditMode = false;
	/**
	 * A long press sets mIsLongClick. The next ACTION_UP turns it into mIsLongClickEnded, which
	 * makes the click that follows the long press be ignored. Every touch event first sets
	 * mIsLongClickEnded back to false.
	 */
	private boolean mIsLongClick = false;
	private boolean mIsLongClickEnded = false;
	protected boolean mIsEditModeAnimation;
	/**
	 * Volatile because the book-open thread reads it while onPause writes it on the main thread.
	 */
	private volatile boolean mIsThreadRunning = false;

	/**
	 * All is the full shelf. SearchResult is the filtered shelf, where dragging and entering edit
	 * mode are turned off.
	 */
	private enum ShowRange {
		All, SearchResult
	};

	/**
	 * Animates the book back to the slot for its sort number and saves the sort numbers.
	 */
	protected void finishLongClick(ImageView bookImage) {
		DraggableRelativeLayout dRL = (DraggableRelativeLayout) bookImage
				.getParent();
		moveBookToCurrentPosition(dRL.getSortNo());
		updateSortNo();
	}

	/**
	 * For each index i, the sortNo of layout i is written into history book i and all are saved
	 * together. This depends on both lists keeping the same index pairing.
	 */
	protected void updateSortNo() {
		ArrayList<HistoryBook> historyBooks = new ArrayList<HistoryBook>();
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			int sortNo = getDraggableRelativeLayoutSortNoByIdx(i);
			HistoryBook hist = mHistoryBooks.get(i);
			hist.setSortNo(sortNo);
			historyBooks.add(hist);
		}
		mHistoryBookModel.updateSortNoHistoryBook(historyBooks);
	}

	/**
	 * Returns the sortNo, not an index, of the first cell other than exclusionSortNo whose hit
	 * rect contains the point, or -1 if none does. The caller passes raw Y plus the scroll offset.
	 * Two sub-toolbar heights are then subtracted to reach grid coordinates.
	 */
	protected int getHitBookIdx(int x, int y, int exclusionSortNo) {
		final int drSize = mHistoryBooks.size();
		RelativeLayout bookSubToorBar = (RelativeLayout) findViewById(R.id.sub_tool);
		y = y - (bookSubToorBar.getHeight() * 2);
		Rect hitRect = new Rect();
		for (int idx = 0; idx < drSize; idx++) {
			int sortNo = getDraggableRelativeLayoutSortNoByIdx(idx);
			if (sortNo != exclusionSortNo) {
				DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(sortNo);
				dRL.getHitRect(hitRect);
				if (hitRect.contains(x, y)) {
					return sortNo;
				}
			}
		}
		return -1;
	}

	/**
	 * DraggableRelativeLayoutをsortNoを利用して取得
	 */
	private DraggableRelativeLayout getDraggableRelativeLayoutBySortNo(int sortNo) {
		// Linear search by sortNo. If no cell has that sortNo, a new layout that is not attached
		// to any view is returned, so callers never get null, but changes made to it are not
		// shown.
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			if (getDraggableRelativeLayoutSortNoByIdx(i) == sortNo) {
				return mDraggableRLList.get(i);
			}
		}
		return new DraggableRelativeLayout(BookShelfActivity.this, null);
	}

	/**
	 * sortNoを利用してDraggableRelativeLayoutInstanceの番号を取得
	 */
	private int getDraggableRelativeLayoutIndexBySortNo(int sortNo) {
		// Returns -1 when no cell has the sortNo.
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			if (getDraggableRelativeLayoutSortNoByIdx(i) == sortNo) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 指定されたインデックス番号に位置する本のsortNoを取得
	 * 
	 * @param idx
	 * @return
	 */
	public int getDraggableRelativeLayoutSortNoByIdx(int idx) {
		return mDraggableRLList.get(idx).getSortNo();
	}

	/**
	 * 本の表示位置を設定
	 */
	public void setBookPosition() {
		// Cell widths must be computed before positions, because getBookPositionByIdx reads them.
		// Cells are placed by list index, not by sortNo.
		setBookShelfCellWidth();
		for (int i = 0; i < mHistoryBooks.size(); i++) {

			// 表紙画像のImageViewを取得
			DraggableRelativeLayout dRL = mDraggableRLList.get(i);
			// 本棚の縦と横、本の傾き
			dRL.setPositionByLayoutParams(getBookPositionByIdx(i));
		}
	}

	/**
	 * Both widths are computed from the current display width: (width - 2 * left margin) /
	 * columns, using integer division. For example, 1080 px with 40 px margins and 4 columns gives
	 * 250 px. The column counts must be whole-number strings for parseInt.
	 */
	private void setBookShelfCellWidth() {
		mBookShelfPortraitCellWidth = (int) (mDisplayInfo.getWidthPixels() - this
				.getBookShelfMarginLeft() * 2) / Integer.parseInt(getResources()
				.getString(R.string.book_shelf_colspan_portrait));
		mBookShelfLandscapeCellWidth = (int) (mDisplayInfo.getWidthPixels() - this
				.getBookShelfMarginLeft() * 2) / Integer.parseInt(getResources()
				.getString(R.string.book_shelf_colspan_landscape));
	}

	/**
	 * 指定の書籍の位置を指定されたインデックス番号から取得
	 * 
	 * @param bookIdx
	 *            インデックス番号
	 * @return 位置を格納したポイント
	 */
	public Point getBookPositionByIdx(int bookIdx) {

		// Row-major grid: column = index % cols and row = index / cols. For example, with 4
		// columns, 250 px cells and a 40 px margin, index 6 is at x = 2 * 250 + 40 = 540 and y = 1
		// * cellHeight + marginTop.
		int x, y;
		// 縦表示の場合の書籍画像位置
		if (isPortrait()) {
			int cols = (Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait)));
			x = bookIdx % cols * (mBookShelfPortraitCellWidth) + getBookShelfMarginLeft();

			y = (int) (bookIdx / cols) * (this.getBookShelfCellHeight()) + getBookShelfMarginTop();

		} else {// 横表示の場合の書籍画像位置
			int cols = (Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_landscape)));

			x = bookIdx % cols * (mBookShelfLandscapeCellWidth) + getBookShelfMarginLeft();
			

			y = (int) (bookIdx / cols) * (this.getBookShelfCellHeight()) + getBookShelfMarginTop();

		}

		return new Point(x, y);
	}

	/**
	 * 表紙画像にユーザーコールバックをセット
	 */
	public void setBookImageListenerEvent() {
		// Attaches listeners again after a reorder, move or delete, so that each cover's listeners
		// hold the HistoryBook that now owns its sortNo.
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			// 表紙画像のImageViewを取得
			HistoryBook history_book = mHistoryBooks.get(i);
			DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(history_book.getSortNo());
			ImageView bookImage = (ImageView) dRL.getChildAt(DraggableRelativeLayout.CHILD_INDEX_BOOK_IMAGE);

			setBookImageClickListener(bookImage, history_book);
			setBookImageTouchListener(bookImage, history_book);
		}
	}

	/**
	 * Runs every touch on a cover. In edit mode it starts and draws a drag and swaps sort numbers
	 * on hover. On move it either scrolls near the edges or forwards the event to the shelf's
	 * scroll view. On up it deletes, moves the book to another shelf or snaps it back.
	 */
	private void setBookImageTouchListener(final ImageView bookImage,
			final HistoryBook history_book) {

		bookImage.setOnTouchListener(new View.OnTouchListener() {

			// Last shelf or trash icon under the dragged overlay. It is kept across the events of
			// one touch and read on ACTION_UP.
			int moveGroupId;

			public boolean onTouch(View v, MotionEvent event) {
				mIsLongClickEnded  = false;

				final DraggableInsideScrollView sView = (DraggableInsideScrollView) findViewById(R.id.bookshelf_scroll_view);
				// The view is missing during a rebuild; the event is then left unhandled.
				if (sView == null) {
					return false;
				}

				// 本がドラッグできる状態(編集モード)の時の処理
				if (mIsEditMode) {
					// 200ミリ秒以上経過したらドラッグ状態へ遷移
					if (event.getEventTime() - event.getDownTime() >= 200 && !mIsTurning && !mIsScrolling ) {
						mIsBookMoving = true;
					}

					// ドラッグできる状態の本の処理
					if (mIsBookMoving) {

						DraggableRelativeLayout dRL = (DraggableRelativeLayout) bookImage
								.getParent();

						// イベントコンシューム
						dRL.onTouchEvent(event);

						// 本棚の本棒スクロール中、編集アニメション中には動作させない
						if (!mIsBookShelfTransrateAnim && ! mIsEditModeAnimation) {
							// The overlay is not redrawn while a shelf-change or edit-mode
							// animation plays, so those animations are not disturbed.
							drawDragBookImage(bookImage, history_book, dRL,
									event);
						}

						moveGroupId = getHitMoveBookButton(bookImage);

						// Screen Y plus the scroll offset gives the position in the scrolled grid.
						// Hovering over another book moves the neighbours, then saves the new
						// order and attaches listeners again.
						int hitBookSortNo = getHitBookIdx(
								(int) event.getRawX(), (int) event.getRawY()
										+ sView.getScrollY(), dRL.getSortNo());
						if (hitBookSortNo != -1) {
							moveBookWithAnimationSet(hitBookSortNo,
									dRL.getSortNo());
							updateSortNo();
							setBookImageListenerEvent();
						}
					}
				}

				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (mIsBookMoving) {
						// ScollViewのスクロール処理
						if (event.getRawY() < SCROLL_UP_AREA_HEIGHT) {
							sView.scrollTo(0, sView.getScrollY() - SCROLLING_SIZE);
						} else if (event.getRawY() > mDisplayInfo
								.getHeightPixels()
								- SCROLL_DOWN_AREA_HEIGHT) {
							sView.scrollTo(0, sView.getScrollY() + SCROLLING_SIZE);
						}

					} else {
						
						// A non-drag move that lasts 500 ms counts as scrolling, so the long press
						// that follows will not enter edit mode.
						if (event.getEventTime() - event.getDownTime() >= 500) {
							mIsScrolling  = true;
					    }
						
						// The detector gets raw screen coordinates so that flings are measured the
						// same way as on the scroll view. The scroll view then gets the point
						// shifted up by the header height, so the shelf still scrolls when the
						// touch starts on a cover.
						event.setLocation(event.getRawX(), event.getRawY());
						gestureDetector.onTouchEvent(event);
						LinearLayout header = (LinearLayout) findViewById(R.id.header);
						event.setLocation(event.getRawX(), event.getRawY()
								- header.getHeight());
						sView.onTouchEvent(event);
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					if (mIsEditMode) {
						// An edit-mode touch that never became a drag returns false, so the click
						// listener can still run.
						if (!mIsBookMoving) {
							event.setLocation(event.getRawX(), event.getRawY());
							gestureDetector.onTouchEvent(event);
							return false;
						} 
						if (moveGroupId != -1) {
							if (moveGroupId == ID_BOOKDELETE_ICON) {
								showAlertForDelete(history_book, bookImage);
								return false;
							} else {
								if (mMoveBookId != null) {
									changeBookGroup(moveGroupId);
								}
								// A book moved to another shelf flies away from its overlay
								// position, and the handler returns before the snap-back below.
								if (mIsChangeGroup) {
									mIsBookShelfTransrateAnim = true;

									AnimationSet animationSet = new AnimationSet(
											true);
									animationSet = bookGroupChangeAnimation();
									mOverLayBookImage.startAnimation(animationSet);
									mOverLayBookImage.setVisibility(View.GONE);
									controlOrientationFix(false);
									mOverLayBookImage = new ImageView(
											getBaseContext());
									mIsChangeGroup = false;
									return false;
								}
							}
						}
					}

					
					if (mIsLongClick) {
						mIsLongClick = false;
						Log.d("anim", "mIsLongClickEnded = true");
						mIsLongClickEnded = true;
					}

					// In search-result mode books are never moved, so nothing is snapped back.
					if (mShowRange != ShowRange.All) {
						return false;
					}

					// Returns the dragged cell to its slot, shows it again, removes the overlay
					// and unlocks orientation.
					DraggableRelativeLayout dRL = (DraggableRelativeLayout) bookImage
							.getParent();
					moveBookToCurrentPosition(dRL.getSortNo());
					dRL.setVisibility(View.VISIBLE);
					mOverLayBookImage.setVisibility(View.GONE);
					controlOrientationFix(false);
					mOverLayBookImage = new ImageView(getBaseContext());
					editModeToolBarReset();
					event.setLocation(event.getRawX(), event.getRawY());
					gestureDetector.onTouchEvent(event);
				} else {
					// Down and other actions go to the cell and to the gesture detector with raw
					// coordinates.
					Log.d("else", "else");
					DraggableRelativeLayout dRL = (DraggableRelativeLayout) bookImage
							.getParent();
					// イベントコンシューム
					dRL.onTouchEvent(event);
					event.setLocation(event.getRawX(), event.getRawY());
					gestureDetector.onTouchEvent(event);

				}
				return false;
			}
		});
	}

	/**
	 * A long press enters edit mode only when the shelf is not scrolling, is not already in edit
	 * mode and shows all books. A normal tap opens the book.
	 */
	private void setBookImageClickListener(final ImageView bookImage,
			final HistoryBook historyBook) {
		bookImage.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Log.d("anim", "onLongClick");
				if (!mIsScrolling) {
					mIsLongClick = true;
					if (!mIsEditMode && mShowRange == ShowRange.All) {

						InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (getCurrentFocus() !=null) {
							mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
						}

						// The edit-mode flag animation runs from its start to its end, and drags
						// are blocked during it. At the end the drag flags are cleared so the
						// first drag starts fresh.
						Animation animation = AnimationUtils.loadAnimation(
								getBaseContext(), R.anim.slide_open_editmode);

						animation
								.setAnimationListener(new Animation.AnimationListener() {

									public void onAnimationStart(
											Animation animation) {
										mIsEditModeAnimation = true;
									}

									public void onAnimationRepeat(
											Animation animation) {
									}

									public void onAnimationEnd(
											Animation animation) {
										mIsEditModeAnimation = false;
										mIsBookShelfTransrateAnim = false;
										mIsBookMoving = false;
									}
								});
						mEditModeToolBar.startAnimation(animation);
						mEditModeView.setVisibility(View.VISIBLE);
						mIsEditMode = true;
					}
				}
				// Returns false, so the system still sends the click. mIsLongClickEnded then makes
				// onClick ignore it.
				return false;
			}
		});
		bookImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("anim", "onClick");
				// A tap opens the book only outside edit mode and only when no long press just
				// ended and no turn or scroll is in progress.
				if (!mIsLongClickEnded && !mIsEditMode &&! mIsTurning && !mIsScrolling ) {
					DraggableRelativeLayout dRL = (DraggableRelativeLayout) bookImage
							.getParent();
					// All downloads on the shelf are stopped before opening any book.
					if (dRL.getDownloadState()) {
						stopAllDownload();
					}
				
					// mIsClicked stops a second tap from starting another open thread. It is
					// cleared by hideStandByImage, by transitionToViewer and by the failure paths.
					if (!mIsClicked) {
						mIsClicked = true;
						onBookImageClicked(historyBook, dRL.mCollectiveFileDownloader.isDownloading());
					}
				}
				// Each click clears the scroll and long-press flags, so the next tap can open a
				// book.
				mIsScrolling  = false;
				mIsLongClickEnded = false;
			}
		});
	}

	protected void stopAllDownload() {
		// Each downloader first saves its file count and then stops.
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			int sortNo = getDraggableRelativeLayoutSortNoByIdx(i);
			DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(sortNo);
			if (dRL.mCollectiveFileDownloader.isDownloading()) {
				dRL.mCollectiveFileDownloader.saveDownloadFileCount();
				dRL.mCollectiveFileDownloader.stopDownload();
			}
		}
	}

	/**
	 * Opens a tapped book. Its ibook.xml is found in the current or the other storage, the
	 * stand-by screen is shown, and a background thread refreshes the book's XML files. Depending
	 * on read state, network and reload result, the thread then opens the viewer or shows a
	 * dialog.
	 */
	private void onBookImageClicked(final HistoryBook historyBook,boolean isDownloading) {
		mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());
		// If the file is only in the other storage, the is_sd_card preference is flipped and the
		// storage is fetched again, so later paths point where the file actually is.
		if (!FileCache.isExists(getBookFilePath(historyBook.getId()))) {
			// 現在のストレージにファイルが無ければ、もう一方のストレージを確認する
			if (!FileCache.isExists(getBookFilePathRetry(historyBook.getId()))) {
				BookUtil.showDownloadFileNotFoundDialog(this, null, null);
				mIsClicked = false;
				return;
			} else { // SDカード設定を切り替えてストレージを取得し直す
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				Boolean isSDCard = mSharedPreferences.getBoolean("is_sd_card", false);
				mSharedPreferences.edit().putBoolean("is_sd_card", !isSDCard).commit();
				mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());
			}
		}
		mIsRich = mSharedPreferences.getBoolean("is_rich", false);
		// Set before the thread starts. onPause clears it to stop the thread from opening the
		// viewer.
		mIsThreadRunning = true;
		final Activity activity = this;	
		showStandByImage();
		new Thread(new Runnable() {
			
			public void run() {
				// The network and file work below runs on this thread. Dialogs, the system file
				// task and the viewer start are posted to mHandler.
				new Runnable() {
					// Replaced by the result of reloadBook. A path that skips the reload keeps
					// this empty result.
					BookReloadResult bookReloadResult  = new BookReloadResult();
					// Runs on the background thread. Every dialog and the viewer start are posted
					// to the main thread from here.
					public void run() {
						// A book with no URL has no server copy, so it is opened at once with an
						// updated history date.
						if (historyBook.getBookUrl().equals("")) {
							historyBook.setHistory_date(Util.getCurrentTime());
							mHistoryBookModel.updateHistoryBook(historyBook);
							mHandler.post(new Runnable() {
								public void run() {
									transitionToViewer(historyBook);
								}
							});
						} else {
							try {
								String bookId = historyBook.getId();
									// An unread book needs a reading-mode choice when online and
									// an offline alert otherwise. Either way the thread ends here
									// and the stand-by screen stays until the dialog handles it.
									if (!historyBook.isReaded()) {
										if (NetworkUtil.isConnected(activity)) {
											mHistoryBookForReloadConfirmed = historyBook;
											mHandler.post(new Runnable() {
												public void run() {
													showReadingModeSelectDialog(null);
												}
											});
											return;
										} else {
											mHandler.post(new Runnable() {
												public void run() {
													showOfflineAlert();
												}
											});
											return;
										}
									} else if (!NetworkUtil.isConnected(activity)) {
										showServerContentsNotFoundDialog(historyBook);
										return;
									} else {
										bookReloadResult = BookUtil.reloadBook(activity, mStorage, historyBook.getBookUrl(), historyBook.getId(),  historyBook.getAuthorString(), getBookFilePath(bookId) ,mKey);
									}
									// If ibook.xml cannot be saved from the server, the stand-by
									// screen is hidden and the not-found dialog is shown.
									boolean isBookXMLExists = FileCache.saveXMLFile(
											getBookFilePath(bookId),
											historyBook.getBookUrl()
													+ "ibook.xml"
													+ historyBook.getAuthorString(), mKey, false);
									if (!isBookXMLExists) {
										hideStandByImage();
										mHandler.post(new Runnable() {
											public void run() {
												showFileNotFoundDialog();
											}
										});
										return;
									}

									Book book = (Book) new BookXMLParser().parse(getBookFilePath(bookId), mKey, false).get(0);

									// The HD ibook.xml is fetched only for books that name a zoom
									// folder. The link, page-link and content XML files are always
									// fetched.
									if (!book.getZoomsdFolder().equals("")) {
									
										FileCache
												.saveXMLFile(
														getHDBookFilePath(),
														historyBook.getBookUrl()
																+ "ipad/ibook.xml"
																+ historyBook.getAuthorString(), mKey, historyBook.isDrm());
									}									
										FileCache
												.saveXMLFile(
														getLinkFilePath(bookId),
														historyBook.getBookUrl()
																+ "link.xml"
																+ historyBook.getAuthorString(), mKey, historyBook.isDrm());
										FileCache
												.saveXMLFile(
														getPageLinkFilePath(bookId),
														historyBook.getBookUrl()
																+ "pagelink.xml"
																+ historyBook.getAuthorString(), mKey, historyBook.isDrm());
									FileCache.saveXMLFile(
												getContentFilePath(bookId),
												historyBook.getBookUrl()
														+ "icontent.xml"
														+ historyBook.getAuthorString(), mKey, historyBook.isDrm());
									boolean isDownloadMode = false;

									final SystemFileDownloadTask systemTask = new SystemFileDownloadTask(
											(SystemFileDownloadable) activity,
											getLinkFilePath(bookId),
											getPagesFilePath(bookId),
											historyBook.getBookUrl(), bookId,
											mStorage,
											historyBook.getAuthorString(), mKey,
											isDownloadMode, historyBook.isDrm());
									// Posted so that execute runs on the main thread.
									mHandler.post(new Runnable() {
										public void run() {
											systemTask.execute();
										}
									});
							} catch (Exception e) {
								e.printStackTrace();
								// A failure with no local ibook.xml is reported as a server
								// failure. With a local copy, offline viewing is offered instead.
								if (!FileCache.isExists(getBookFilePath(historyBook.getId()))) {
								   hideStandByImage();
								   mHandler.post(new Runnable() {
									   public void run() {
										   showServerRequestFailureDialog();
									   }
								   });
								} else {
								    showServerContentsNotFoundDialog(historyBook);
								} 
								return;
							}
							// If the activity was paused while the thread ran, only the stand-by
							// screen is hidden.
							if (!mIsThreadRunning) {
								hideStandByImage();
							} else {
								// Changed server contents ask for confirmation and reset the
								// downloaded file count to "0". BookReloadConfirmed later leads to
								// the mode choice. Unchanged contents open the viewer at once.
								if (bookReloadResult.isContentsReloaded()) {
									mHandler.post(new Runnable() {
										public void run() {
											BookUtil.showReloadConfirmDialog(activity, (BookReloadConfirmable)activity);
										}
									});
									historyBook.setDownloadedFileCount("0");
									mHistoryBookModel.updateHistoryBook(historyBook);
									mHistoryBookForReloadConfirmed = historyBook;
									mIsClicked = false;
								} else {
									historyBook.setHistory_date(Util
											.getCurrentTime());
									mHistoryBookModel
											.updateHistoryBook(historyBook);
									mHandler.post(new Runnable() {
										public void run() {
											transitionToViewer(historyBook);
										}
									});
								}
							}
						}
						}
						}.run();
			}
		}).start();
	}
	
	/**
	 * Plain OK dialog, cancelable, with nothing to do on dismiss.
	 */
	private void showServerRequestFailureDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("サーバへのリクエストに失敗しました");
		// ダイアログの内容を設定
		alertDialogBuilder
		.setMessage("ネットワーク接続を確認の上、やり直しください。");
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// キャンセル可能に設定
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// ダイアログの表示
		alertDialog.show();
	}

	/**
	 * Offers four views. Item 0 stays on the shelf. Items 1 and 2 start the list or history screen
	 * and finish the shelf, and only the list screen receives the search state. Item 3 opens the
	 * group list and keeps the shelf underneath.
	 */
	private void showdisplayConfigDialog() {

		final String[] DIALOG_ITEM = { getString(R.string.bookshelf),
				getString(R.string.booklist),
				getString(R.string.historybook), "本棚グループ" };

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("表示設定");
		alertDialogBuilder.setItems(DIALOG_ITEM, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					break;
				case 1:
					Intent intent = new Intent(getApplicationContext(),
							BookListActivity.class);
					intent.putExtra("book_group_id", mBookGroupId);
					intent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
					intent.putExtra("is_show_all", mShowRange == ShowRange.All);
					startActivity(intent);
					finish();
					break;
				case 2:
					intent = new Intent(getApplicationContext(),
							HistoryBookListActivity.class);
					intent.putExtra("CalledClass", "BookShelfActivity");
					intent.putExtra("book_group_id", mBookGroupId);
					startActivity(intent);
					finish();
					break;
				case 3:
					startActivity(new Intent(getApplicationContext(), BookGroupListActivity.class));
					break;
				}
			}
		}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();

	}
	public void showStandByImage() {
		// The keyboard is hidden right away. The layout swap is posted, so mIsShowStandByImage
		// becomes true only when the main thread runs it.
		if (getCurrentFocus() != null) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}

		mHandler.post(new Runnable() {

			public void run() {
				mIsShowStandByImage  = true;
				((RelativeLayout) findViewById(R.id.layout_main)).setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.stand_by_layout)).setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideStandByImage() {
		// Posted so it can be called from the book-open thread. It also clears mIsClicked, which
		// ends an open attempt.
		mHandler.post(new Runnable() {

			public void run() {
				mIsShowStandByImage = false;
				RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
				mainLayout.setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.stand_by_layout))
						.setVisibility(View.GONE);
				mIsClicked = false;

			}
		});
	}


	/**
	 * オンキーダウンメソッド
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the config screen, and the key event still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showFileNotFoundDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("サーバへのリクエストに失敗しました");
		// ダイアログの内容を設定
		alertDialogBuilder
				.setMessage("コンテンツは存在しません。");
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// キャンセル可能に設定
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// ダイアログの表示
		alertDialog.show();
	}

	/**
	 * Callable from the background thread, because the dialog is built on the handler. OK updates
	 * the history date and opens the local copy; cancelling hides the stand-by screen.
	 */
	private void showServerContentsNotFoundDialog(final HistoryBook histBook) {
		mIsRich = mSharedPreferences.getBoolean("is_rich", false);
		final Activity activity = this;

		mHandler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setMessage(R.string.view_at_offline);
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								histBook.setHistory_date(Util.getCurrentTime());
								mHistoryBookModel.updateHistoryBook(histBook);
								transitionToViewer(histBook);
							}
						});
				// キャンセル可能に設定
				alertDialogBuilder.setCancelable(true);
				// キャンセル時は待機画像を非表示にする
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    public void onCancel(DialogInterface dialog) {
	                        hideStandByImage();
	                    }
	                });
				AlertDialog alertDialog = alertDialogBuilder.create();
				// ダイアログの表示
				alertDialog.show();
			}
		});
	}

	public void showOfflineAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.addbook_at_offline);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Sets the offline result code for whoever started this activity, then
						// shows the shelf again.
						setResult(AppConstants.RESULT_OFFLINE);
						hideStandByImage();
					}
		});
		builder.show();
	}

	/**
	 * 書籍画面へ遷移
	 */
	private void transitionToViewer(HistoryBook historyBook) {
		// mIsClicked is cleared first, so even a start skipped because the activity is paused
		// releases the tap guard.
		mIsClicked = false;
		if (!mIsOnPause) {
			// Opening a book from the shelf also puts it in the history list.
			if (!historyBook.isInHistoryList()) {
				historyBook.setIsInHistoryList(true);
				mHistoryBookModel.updateHistoryBook(historyBook);
			}
			Viewer viewer = new Viewer(this);
			// The viewer is pointed at this book's cache directory, whatever book mStorage pointed
			// at before.
			mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());
			if (mIsRich) {
				viewer.setTurnStyle(1);
			} else {
				viewer.setTurnStyle(2);
			}
			viewer.setBookUrl(historyBook.getBookUrl());
			viewer.setUserID(historyBook.getUserID());
			viewer.setUserGroupID(historyBook.getUserGroupID());
			viewer.setBookId(historyBook.getId());
			viewer.setAuthorString(historyBook.getAuthorString());
			viewer.setIsDrm(historyBook.isDrm());
			viewer.setDownloadCompleted(
					historyBook.getIsDownloadCompleted());
			viewer.setBookPath(mStorage.getCacheDir());
			// ダウンロードモード選択済みならダウンロード、そうでなければストリーミングで開く
			if (historyBook.isDownloadModeSelected()) {
				viewer.setViewMode(3);
			} else {
				viewer.setViewMode(4);
			}
			// The viewer receives the download listener as a class name rather than an instance.
			viewer.setDownloadProcessListener(DownloadHelper.class.getName());
			viewer.setIsSpread(
					PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
					"is_spread", false));
			AppInfo.setStatusBarHeight(Util.getStatusBarHeight(this.getWindow()));
			RelativeLayout bookShelfHead = (RelativeLayout) findViewById(R.id.bookshelf_head);
			RelativeLayout bookSubToorBar = (RelativeLayout) findViewById(R.id.sub_tool);
			// Backgrounds are dropped and collection requested before the viewer starts.
			mBookShelfGrid.setBackgroundDrawable(null);
			mBookShelfMoveGrid.setBackgroundDrawable(null);
			bookShelfHead.setBackgroundDrawable(null);
			bookSubToorBar.setBackgroundDrawable(null);
			System.gc();
			mHandler.post(new Runnable() {
				public void run() {
					mIsShowStandByImage = false;
				}
			});
			// A Viewer_Exception is only printed; the stand-by screen is left as it is.
			try {
				viewer.start();
			} catch (Viewer_Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Book id from the starting intent. It is consumed by the first initBookShelf, then set to
	 * null.
	 */
	private String mDownloadBookId;

	/**
	 * Closes the gap left by a removed book. For example, with sortNos 1 to 5 and base 3, book 4
	 * becomes 3 and book 5 becomes 4.
	 */
	public void moveDraggableRLSortNoAhead(int baseSortNo) {
		for (int i = 0; i < mDraggableRLList.size(); i++) {
			if (mDraggableRLList.get(i).getSortNo() > baseSortNo) {
				mDraggableRLList.get(i).setSortNo(
						mDraggableRLList.get(i).getSortNo() - 1);
			}
		}
	}

	/**
	 * Logs every cell's list index and sortNo for debugging the ordering.
	 */
	public void showSortNo() {
		for (int i = 0; i < mDraggableRLList.size(); i++) {
			Log.d("sortNo", "DRL i=" + i + " sortNo="
					+ mDraggableRLList.get(i).getSortNo());
		}
	}

	/**
	 * Asks before deleting the dragged book. No, Back and cancel snap the book back to its slot.
	 * Yes removes it from the shelf, the database and the cache, and closes the gap.
	 */
	public void showAlertForDelete(final HistoryBook history_book,
			final ImageView bookImage) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(history_book.getName() + "を削除");
		// ダイアログの内容を設定
		alertDialogBuilder
		.setMessage(R.string.confirm_delete);
		final Activity activity = this;
		alertDialogBuilder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int sortNo = history_book.getSortNo();
						int	index = getDraggableRelativeLayoutIndexBySortNo(sortNo);
						DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(sortNo);
						dRL.mCollectiveFileDownloader.stopDownload();

						// Sort numbers are 1-based, so this covers every book after the deleted
						// one. For example, deleting book 2 of 5 slides books 3, 4 and 5 back one
						// slot each.
						for (int i = sortNo + 1; i <= mDraggableRLList.size(); i++) {
							moveBackBook(i);
						}
						dRL.setVisibility(View.GONE);
						moveDraggableRLSortNoAhead(sortNo);
						mDraggableRLList.remove(index);
						mHistoryBookModel.deleteHistoryBookFromBookShelf(
								history_book, 
								history_book.getBookGroupId());
						mBookmarkModel.deleteBookmarks(history_book.getId());
						mLinkModel.deleteLinks(history_book.getId());
						// A book still in the history list keeps its history record, with its
						// read, shelf and download state reset. Otherwise the whole cache for the
						// book is deleted.
						if (history_book.isInHistoryList()) {
							BookUtil.deleteCasheFileOfBookFromBookShelf(mStorage, history_book.getId());
							history_book.setReaded(false);
							history_book.setIsInBookShelf(false);
							history_book.setDownloadedFileCount("0");
							history_book.setDownloadCompleted(false);
							mHistoryBookModel.updateHistoryBook(history_book);
						} else {
							BookUtil.deleteCacheFileOfBook(mStorage, history_book.getId());
						}
						PageModel.deletePagesByBookId(activity, history_book.getId());
						// The list is rebuilt so that index i holds the cell with sortNo i + 1,
						// pairing each cell with the fresh mHistoryBooks order before the sort
						// numbers are saved.
						mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
						ArrayList<DraggableRelativeLayout> dRLList = new ArrayList<DraggableRelativeLayout>();
						for (int i = 0; i < mHistoryBooks.size(); i++) {
							dRLList.add(getDraggableRelativeLayoutBySortNo(i + 1));
						}
						mDraggableRLList = dRLList;
						updateSortNo();
						mHistoryBookModel.repairSortNo(mBookGroupId);
						setBookImageListenerEvent();
						AnimationSet animationSet = new AnimationSet(true);
						animationSet = bookGroupChangeAnimation();
						mOverLayBookImage.startAnimation(animationSet);
						mOverLayBookImage.setVisibility(View.GONE);
						controlOrientationFix(false);
						mOverLayBookImage = new ImageView(getBaseContext());
						mIsChangeGroup = false;
					}
				}
				);
		alertDialogBuilder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Declining puts the dragged book back where its sortNo says and clears
						// the drag overlay.
						DraggableRelativeLayout dRL = (DraggableRelativeLayout) bookImage.getParent();
						moveBookToCurrentPosition(dRL.getSortNo());
						dRL.setVisibility(View.VISIBLE);
						mOverLayBookImage.setVisibility(View.GONE);
						controlOrientationFix(false);
						mOverLayBookImage = new ImageView(getBaseContext());
						editModeToolBarReset();
					}
				});
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener(){
			 public boolean onKey(DialogInterface dialog,
                     int keyCode, KeyEvent event) {

					if (KeyEvent.KEYCODE_BACK == keyCode) {
						dialog.dismiss();
						DraggableRelativeLayout dRL = (DraggableRelativeLayout) bookImage
								.getParent();
						moveBookToCurrentPosition(dRL.getSortNo());
						dRL.setVisibility(View.VISIBLE);
						mOverLayBookImage.setVisibility(View.GONE);
						controlOrientationFix(false);
						mOverLayBookImage = new ImageView(getBaseContext());
						editModeToolBarReset();
					}
					// Returns false even for Back, so the dialog still runs its own key handling
					// after the book is restored.
					return false;
			 }});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * 指定の書籍の位置をソートNoから取得
	 * 
	 * @param sortNo
	 *            ソートNo
	 * @return 位置を格納したポイント
	 */
	public Point getBookPositionBySortNo(int sortNo) {
		// Sort numbers are 1-based and grid indexes are 0-based, so sortNo 1 is at index 0.
		return getBookPositionByIdx(sortNo - 1);
	}

	/**
	 * 削除ボタンのレイアウトパラメータを作成
	 * 
	 * @return レイアウトパラメータ
	 */
	private ViewGroup.LayoutParams createDeleteButtonParam() {
		// Square button with the side taken from getDeleteButtonWidth.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				this.getDeleteButtonWidth(), this.getDeleteButtonWidth());
		return lp;
	}

	private final String getBookFilePathRetry(String id) {
		// Path of the same file in the other storage for the given book id.
		return mStorage.getCachePathRetry(id, "ibook.xml");
	}

	private final String getBookFilePath(String bookId) {
		// All of these path helpers use whichever book mStorage points at now. Callers set
		// mStorage for the book first, as onBookImageClicked does at its start.
		return mStorage.getCachePath("ibook.xml");
	}

	private final String getHDBookFilePath() {
		return mStorage.getCachePath("ibook_hd.xml");
	}

	private final String getLinkFilePath(String bookId) {
		return mStorage.getCachePath("link.xml");
	}

	private final String getPagesFilePath(String bookId) {
		return mStorage.getCachePath("pages.xml");
	}

	private final String getPageLinkFilePath(String bookId) {
		return mStorage.getCachePath("pagelink.xml");
	}

	private final String getContentFilePath(String bookId) {
		return mStorage.getCachePath("icontent.xml");
	}

	private final int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * ポートレイト表示かどうかを取得
	 * 
	 * @return trueならばポートレイト表示
	 */

	private final Boolean isPortrait() {
		// Any orientation other than portrait uses the landscape ratios in the size getters.
		return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * 本棚のマージン左を取得
	 * 
	 * @return
	 */
	private int getBookShelfMarginLeft() {
		// Left margin as a fraction of display width, for example 1080 * 0.037 = 39 px.
		return isPortrait() ? (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO)
				: (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO);
	}

	/**
	 * 本棚のセルの高さ
	 * 
	 * @return
	 */
	private final int getBookShelfCellHeight() {
		// Cell height is derived from display width, not height, so the shelf rows keep their
		// shape as the screen width changes.
		return isPortrait() ? (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO)
				: (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO);
	}

	/**
	 * 本棚のセルのマージン上を取得
	 * 
	 * @return
	 */
	private final int getBookShelfMarginTop() {
		// Top margin as a fraction of the cell height.
		return isPortrait() ? (int) (getBookShelfCellHeight() * BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO)
				: (int) (getBookShelfCellHeight() * BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO);
	}

	/**
	 * 削除ボタンの幅
	 * 
	 * @return
	 */
	private int getDeleteButtonWidth() {
		return isPortrait() ? (int) (getBookShelfCellHeight() * DELETE_BUTTON_PORTRAIT_WIDTH_RATIO)
				: (int) (getBookShelfCellHeight() * DELETE_BUTTON_LANDSCAPE_WIDTH_RATIO);
	}

	/**
	 * 書籍画像のマージン左を取得
	 * 
	 * @return
	 */
	private final int getBookImageMarginLeft() {
		// A fraction of one cell's width: (usable width * ratio) / columns, with integer division.
		// For example, usable 1000 px, ratio 0.1 and 4 columns give 100 / 4 = 25 px.
		return isPortrait() ? (int) ((mDisplayInfo.getWidthPixels() - this.getBookShelfMarginLeft() * 2) * BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO)
				/ Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait))
				: (int) ((mDisplayInfo.getWidthPixels() - this.getBookShelfMarginLeft() * 2) * BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO)
						/ Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_landscape));
	}

	/**
	 * ブック本体の左マージンを取得
	 * 
	 * @return
	 */
	private final int getBookImageBodyMarginLeft() {
		// Adds 80 times the portrait ratio in either orientation; the progress bar uses this as
		// its left margin.
		return (int) (getBookImageMarginLeft() + 80 * BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO);
	}

	/**
	 * ブックのダウンロード状況テキストの高さ
	 * 
	 * @return
	 */
	private final int getTxtDownloadStateHeight() {
		// Both orientations use the same ratio of the cell height.
		return isPortrait() ? (int) (getBookShelfCellHeight() * TXT_DOWNLOAD_STATE_HEIGHT_RATIO)
				: (int) (getBookShelfCellHeight() * TXT_DOWNLOAD_STATE_HEIGHT_RATIO);
	}

	/**
	 * Moves the dragged book to the hovered slot. Dragging 2 onto 5 slides 3, 4 and 5 back and
	 * renumbers them 2, 3 and 4. Dragging 5 onto 2 slides 4, 3 and 2 forward and renumbers them 5,
	 * 4 and 3. The dragged cell then takes the hovered number.
	 */
	private void moveBookWithAnimationSet(final int hitBookSortNo,
			final int draggingSortNo) {

		// The dragged cell is fetched before renumbering, because during the loop two cells
		// briefly share a sortNo and a lookup by number could return the wrong one.
		DraggableRelativeLayout draggingDRL = getDraggableRelativeLayoutBySortNo(draggingSortNo);
		if (hitBookSortNo > draggingSortNo) {

			for (int i = draggingSortNo + 1; i <= hitBookSortNo; i++) {
				// Each neighbour is animated while its sortNo is still unique, and only then
				// renumbered.
				moveBackBook(i);
				DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(i);
				dRL.setSortNo(i - 1);
			}

		} else {
			for (int i = draggingSortNo - 1; i >= hitBookSortNo; i--) {
				moveForwardBook(i);
				DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(i);
				dRL.setSortNo(i + 1);
			}

		}
		draggingDRL.setSortNo(hitBookSortNo);

	}

	private void moveForwardBook(final int sortNo) {
		moveBook(sortNo, sortNo + 1);
	}

	private void moveBackBook(final int sortNo) {
		moveBook(sortNo, sortNo - 1);
	}

	/**
	 * sortNoで指定された本を元の位置に戻す
	 * 
	 * @param sortNo
	 */
	private void moveBookToCurrentPosition(int sortNo) {
		// Animates from the cell's current on-screen position back to the slot for its sortNo.
		DraggableRelativeLayout fromDRL = getDraggableRelativeLayoutBySortNo(sortNo);
		Point fromPoint = new Point(fromDRL.getLeft(), fromDRL.getTop());
		Point toPoint = getBookPositionBySortNo(sortNo);
		setBookTranslateAnimation(toPoint, fromPoint, sortNo, -1);
	}

	/**
	 * Animates a cell from the slot of one sortNo to the slot of another without changing its
	 * sortNo.
	 */
	private void moveBook(int fromSortNo, int toSortNo) {
		DraggableRelativeLayout fromDRL = getDraggableRelativeLayoutBySortNo(fromSortNo);
		Point fromPoint = getBookPositionByIdx(fromDRL.getSortNo());
		fromPoint = getBookPositionBySortNo(fromSortNo);
		Point toPoint = getBookPositionBySortNo(toSortNo);
		setBookTranslateAnimation(toPoint, fromPoint, fromSortNo, toSortNo);
	}

	/**
	 * 本移動時のアニメーションを設定
	 * 
	 * @param toPoint
	 *            移動先の位置
	 * @param fromPoint
	 *            移動元の位置
	 * @param targetSortNo
	 *            本のsortNo
	 * @param changeToSortNo
	 *            本を動かした後のsortNo
	 */
	private void setBookTranslateAnimation(Point toPoint, Point fromPoint,
			int targetSortNo, final int changeToSortNo) {
		// The cell is moved to the target at once, and the animation starts at minus the offset
		// and ends at zero. For example, moving from x = 40 to x = 290 gives diffX 250, and the
		// cell appears to slide from 40 to 290.
		DraggableRelativeLayout fromDRL = getDraggableRelativeLayoutBySortNo(targetSortNo);

		int diffX = (toPoint.x - fromPoint.x);
		int diffY = (toPoint.y - fromPoint.y);

		TranslateAnimation translate = new TranslateAnimation(-diffX, 0.f,
				-diffY, 0.f);

		translate.setDuration(400);
		fromDRL.setPositionByLayoutParams(toPoint);
		// layout() is called as well so that getHitRect reports the new position for the next
		// hover test.
		fromDRL.layout(toPoint.x, toPoint.y, toPoint.x + fromDRL.getWidth(), toPoint.y + fromDRL.getHeight());
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
			}

			public void onAnimationEnd(Animation anim) {
				// The drag flag is left alone while a long press is still held, so the drag
				// continues.
				if (!mIsLongClick) {
					mIsBookMoving = false;
				}
			}

			public void onAnimationRepeat(Animation anim) {
			}
		});
		fromDRL.startAnimation(translate);
	}


	/**
	 * 横幅(自動調整)レイアウトParamsを作成
	 * 
	 * @return
	 */
	private ViewGroup.LayoutParams createBookImageParamWC() {
		// The bottom margin reserves the download-state text strip under the cover.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WC, WC);
		// 左、上、右、下のマージンをpxで指定
		lp.setMargins(getBookImageMarginLeft(), 0, 0,getTxtDownloadStateHeight());
		return lp;
	}

	private ViewGroup.LayoutParams createProgressBarParam() {
		// The spinner is square at the book width and sits 3/8 of the book height above the text
		// strip.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getBookImageWidth(), getBookImageWidth());
		lp.setMargins(getBookImageMarginLeft(), 0, 0, getTxtDownloadStateHeight() + (getBookImageHeight() * 3 / 8));
		return lp;
	}

	/**
	 * ブックの画像幅を取得
	 * 
	 * @return
	 */
	private int getBookImageWidth() {

		// Width as a fraction of one cell's width, computed like getBookImageMarginLeft.
		return isPortrait() ? (int) ((mDisplayInfo.getWidthPixels() - this.getBookShelfMarginLeft() * 2) * BOOK_IMAGE_PORTRAIT_WIDTH_RATIO)
				/ Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait))

				: (int) ((mDisplayInfo.getWidthPixels() - this.getBookShelfMarginLeft() * 2) * BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO)
						/ Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_landscape));

	}

	/**
	 * ブックの画像の高さを取得
	 * 
	 * @return
	 */
	private int getBookImageHeight() {
		// Height as a fraction of the cell height. The cover fit in coverBitmapDownloaded keeps
		// the image inside this height and the width above.
		return isPortrait() ? (int) (getBookShelfCellHeight() * BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO)
				: (int) (getBookShelfCellHeight() * BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO);
	}

	/**
	 * ブックのダウンロードの進行状況のインジケーターの高さを取得
	 * 
	 * @return
	 */
	private int getDownloadProgressBarHeight() {
		return (int) (DOWNLOAD_PROGRESS_BAR_HEIGHT * mDensityRate);
	}

	private ViewGroup.LayoutParams createDownloadProgressBarParam() {
		// The bar is as wide as the book and sits on the bottom edge of the cover view with id 1.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getBookImageWidth(),
				getDownloadProgressBarHeight());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, LAYOUT_ID_BOOK_IMAGE);
		lp.setMargins(getBookImageBodyMarginLeft(), 0, 0, 0);
		return lp;
	}
	/**
	 * Writes the defaults (is_rich false, is_spread true) only when the keys are missing, so the
	 * user's own settings are kept. It also assigns mSharedPreferences for the rest of onCreate.
	 */
	private void initSharedPreferences() {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		if (!mSharedPreferences.contains("is_rich")) {
			mSharedPreferences.edit().putBoolean("is_rich", false).commit();
		}
		if (!mSharedPreferences.contains("is_spread")) {
			mSharedPreferences.edit().putBoolean("is_spread", true).commit();
		}

	}

	/**
	 * true locks the orientation the screen has now; false lets the system choose again.
	 */
	private void controlOrientationFix(boolean fixOrient) {
		if (fixOrient) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/*
	 *下記、Confirm機能のためのメソッド。
	 *
	 */

	public void streamingModeSelected(Book book){
		// Both mode methods need mHistoryBookForReloadConfirmed to be set. They mark the book
		// read, save it with the chosen mode flag and open the viewer.
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		transitionToViewer(mHistoryBookForReloadConfirmed);
	}

	/**
	 * Differs from streamingModeSelected only in the flag passed to setHistoryBookData.
	 */
	public void downloadModeSelected(Book book){
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		transitionToViewer(mHistoryBookForReloadConfirmed);
	}

	@Override
	public void BookReloadConfirmed() {
		// After the user confirms a reload, the reading-mode choice follows.
		showReadingModeSelectDialog(null);
	}

	/**
	 * Parses ibook.xml at the current mStorage. A book without download mode, including one with
	 * neither mode, opens as streaming; a book with only download mode downloads. A book with both
	 * shows a non-cancelable three-button dialog, where cancel hides the stand-by screen.
	 */
	private void showReadingModeSelectDialog(BookReloadResult bookReloadResult) {
		final Book book = (Book) new BookXMLParser().parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()), mKey, false).get(0);
			if (!book.getIsHavingDownloadMode()) {
				streamingModeSelected(book);
			} else {
				if (!book.getIsHavingStreamingMode()) {
					downloadModeSelected(book);
				} else {
					final ViewGroup root = (ViewGroup) findViewById(R.id.layout_about_root);
					View layout = getLayoutInflater().inflate(R.layout.about, root);

					int pad = Util.getDialogPadding(Build.MANUFACTURER);
					layout.setPadding(pad, pad, pad, pad);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setView(layout);
					alertDialogBuilder.setCancelable(false);
					final AlertDialog alertDialog = alertDialogBuilder.create();

					alertDialog.show();

					// Buttons are looked up after show(), once the dialog's content view exists.
					alertDialog.findViewById(R.id.streeming).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							streamingModeSelected(book);
						}
					});
					alertDialog.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							downloadModeSelected(book);
						}
					});
					alertDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							hideStandByImage();
						}
					});
				}
			}
		}
	//------------編集モード--------ここから--------------
	public void setEditModeLayout(){
		// Adds the edit-mode overlay on top of the shelf content. Because initBookShelf calls
		// setContentView first, each rebuild gets exactly one fresh overlay.
		System.gc();
		if (isPortrait() ){
			mEditModeView = getLayoutInflater().inflate(R.layout.bookshelf_editmode_port, null);
		} else{
			mEditModeView = getLayoutInflater().inflate(R.layout.bookshelf_editmode_land, null);
			
		}
		
		addContentView(mEditModeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		mEditModeToolBar = mEditModeView.findViewById(R.id.editmodetoolbar);
		
		if (mIsEditMode ) {
			mEditModeView.setVisibility(View.VISIBLE);
		} else {
			mEditModeView.setVisibility(View.INVISIBLE);
		}

		// 背景画像へのタッチは全て消費する
		ImageView backimage = (ImageView) mEditModeView.findViewById(R.id.editmode_backimage);
		// The dimmed background takes every touch, so the shelf under it does not react while edit
		// mode is on.
		backimage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});
		
		//編集モード解除ボタン
		ImageButton button = (ImageButton) mEditModeView.findViewById(R.id.editmode_releasebutton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving edit mode clears the drag state, attaches the cover listeners again and
				// slides the toolbar closed.
				mIsEditMode = false;
				mIsBookMoving = false;
				setBookImageListenerEvent();
				editModeToolBarReset();

				Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_close_editmode);
				mEditModeToolBar.startAnimation(animation);
				mEditModeView.setVisibility(View.INVISIBLE);
			}
		});

		//本棚移動・削除アイコンのレイアウトを設定
		mEditModeIconBase[0] =  (RelativeLayout) mEditModeView.findViewById(R.id.hondana01);
		mEditModeIconBase[1] = (RelativeLayout) mEditModeView.findViewById(R.id.hondana02);
		mEditModeIconBase[2] = (RelativeLayout) mEditModeView.findViewById(R.id.hondana03);
		mEditModeIconBase[3] = (RelativeLayout) mEditModeView.findViewById(R.id.trash);

		mEditModeIcon[0] = (ImageView) mEditModeView.findViewById(R.id.hondana01_icon);
		mEditModeIcon[1] = (ImageView) mEditModeView.findViewById(R.id.hondana02_icon);
		mEditModeIcon[2] = (ImageView) mEditModeView.findViewById(R.id.hondana03_icon);
		mEditModeIcon[3] = (ImageView) mEditModeView.findViewById(R.id.trash_icon);

		mEditModeIconSelected[0] = (ImageView) mEditModeView.findViewById(R.id.hondana01_icon_selected);
		mEditModeIconSelected[1] = (ImageView) mEditModeView.findViewById(R.id.hondana02_icon_selected);
		mEditModeIconSelected[2] = (ImageView) mEditModeView.findViewById(R.id.hondana03_icon_selected);
		mEditModeIconSelected[3] = (ImageView) mEditModeView.findViewById(R.id.trash_icon_selected);

		// Maps each slot to the value returned when the book is dropped on it: shelf ids 0 to 2,
		// then the trash id.
		mEditModeIconId[0] = ID_BOOKGROUP1;
		mEditModeIconId[1] = ID_BOOKGROUP2;
		mEditModeIconId[2] = ID_BOOKGROUP3;
		mEditModeIconId[3] = ID_BOOKDELETE_ICON;
		editModeToolBarReset();
	}

	/**
	 * Looks up the dragged book by mMoveBookId. Dropping it on its own shelf does nothing.
	 */
	public void changeBookGroup(int moveGroupId) {
		HistoryBook book = mHistoryBookModel.getHistoryBookByBookId(mMoveBookId);
		int currentGroupId = book.getBookGroupId();
		if (currentGroupId != moveGroupId) {
			changeBookGroup(book, currentGroupId, moveGroupId);
		}
	}

	/**
	 * Removes the book from this shelf like a delete, closing the gap, then appends it to the
	 * target shelf. If the target holds 4 books, the moved book gets sortNo 5; the count is read
	 * before the update, so the book is not counted in it.
	 */
	private void changeBookGroup(HistoryBook book, int currentGroupId, int moveGroupId) {
		int sortNo = book.getSortNo();
		int index = getDraggableRelativeLayoutIndexBySortNo(sortNo);
		DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(sortNo);
		dRL.mCollectiveFileDownloader.stopDownload();

		for (int i = sortNo + 1; i <= mDraggableRLList.size(); i++) {
			moveBackBook(i);
		}
		dRL.setVisibility(View.GONE);
		moveDraggableRLSortNoAhead(sortNo);
		mDraggableRLList.remove(index);

		mHistoryBookModel.moveSortNoAhead(sortNo, currentGroupId);
		book.setBookGroupId(moveGroupId);
		book.setSortNo(mHistoryBookModel.getHistoryBooksInBookShelf(moveGroupId)
				.size() + 1);
		mHistoryBookModel.updateHistoryBook(book);

		// The list is rebuilt so that index i holds the cell with sortNo i + 1, matching the
		// refreshed book list.
		mHistoryBooks = mHistoryBookModel
				.getHistoryBooksInBookShelf(currentGroupId);
		ArrayList<DraggableRelativeLayout> dRLList = new ArrayList<DraggableRelativeLayout>();
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			dRLList.add(getDraggableRelativeLayoutBySortNo(i + 1));
		}
		mDraggableRLList = dRLList;
		mIsChangeGroup = true;
		updateSortNo();

		setBookImageListenerEvent();

	}

	/**
	 * Tests the overlay's centre against each shelf icon and then the trash icon, skipping the
	 * current shelf, and highlights the first hit. Shelf icon X bounds are shifted by the release
	 * layout's right edge before the test. Returns the slot's id, or -1 when nothing is hit or the
	 * edit layout is absent.
	 */
	public int getHitMoveBookButton(ImageView bookImage) {
		Rect hitRect = new Rect();
		Rect overLayImageRect = new Rect();
		mOverLayBookImage.getHitRect(overLayImageRect);
		RelativeLayout editModeReleaseLayout = (RelativeLayout) findViewById(R.id.editmode_release_layout);
		if (editModeReleaseLayout == null) {
			return -1;
		}
		// All highlights are reset first, so only the icon under the book stays selected.
		editModeToolBarReset();

		for (int i = 0; i < MAX_BOOKGROUP_NUMBER; i++) {
			mEditModeIconBase[i].getHitRect(hitRect);
			if (overLayImageRect.centerX() > mEditModeIconBase[i].getLeft() + editModeReleaseLayout.getRight() &&
					overLayImageRect.centerX() < mEditModeIconBase[i].getRight() + editModeReleaseLayout.getRight() &&
					overLayImageRect.centerY() + bookImage.getTop()  < mEditModeIconBase[i].getBottom() &&
					overLayImageRect.centerY() > mEditModeIconBase[i].getTop() &&
					mEditModeIconId[i] != mBookGroupId) {
				mEditModeIcon[i].setVisibility(View.INVISIBLE);
				mEditModeIconSelected[i].setVisibility(View.VISIBLE);
				return mEditModeIconId[i];
			}
		}
		
		
		mEditModeIconBase[3].getHitRect(hitRect);
		if (overLayImageRect.centerX() > mEditModeIconBase[3].getLeft() &&
				overLayImageRect.centerX() < mEditModeIconBase[3].getRight() &&
				overLayImageRect.centerY() + bookImage.getTop() < mEditModeIconBase[3].getBottom() &&
				overLayImageRect.centerY() > mEditModeIconBase[3].getTop() &&
				mEditModeIconId[3] != mBookGroupId) {
			mEditModeIcon[3].setVisibility(View.INVISIBLE);
			mEditModeIconSelected[3].setVisibility(View.VISIBLE);
			return mEditModeIconId[3];
		}


		return -1;
	}
	/**
	 * The current shelf's icon always shows as selected and the others as normal. Slot 3, the
	 * trash, never matches a shelf id, so it returns to normal.
	 */
	public void editModeToolBarReset() {
		for (int i = 0; i < MAX_BOOKGROUP_NUMBER + 1; i++) {
			if (i == mBookGroupId) {
				mEditModeIcon[i].setVisibility(View.INVISIBLE);
				mEditModeIconSelected[i].setVisibility(View.VISIBLE);
			} else {
				mEditModeIcon[i].setVisibility(View.VISIBLE);
				mEditModeIconSelected[i].setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * On shelf 0 nothing happens. Otherwise the next lower shelf is built and slides in.
	 */
	public void turnRightBookShelf() {
		if (mBookGroupId != ID_BOOKGROUP1) {
			mBookGroupId--;
			mIsTurning = true;
			mBackGroundDrawable = null;

			InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			EditText searchInBookShelf = (EditText) findViewById(R.id.search_in_bookshelf);
			// An empty search box returns to the full shelf. Otherwise the previous search word
			// and range carry over to the new shelf.
			if (searchInBookShelf.getText().toString().equalsIgnoreCase("")) {
				mSearchWordInBookShelf = searchInBookShelf.getText().toString();
				mShowRange = ShowRange.All;
			}
			im.hideSoftInputFromWindow(searchInBookShelf.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

			initBookShelf();

			setBookPosition();
			Animation animationIn = AnimationUtils.loadAnimation(
					getBaseContext(), R.anim.push_right_in);
			Animation animationOut = AnimationUtils.loadAnimation(
					getBaseContext(), R.anim.push_right_out);

			animationIn.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					mIsTurning = false;
				}
			});

			// Both grids belong to the freshly built layout; the front grid plays the incoming
			// animation and the back copy the outgoing one.
			mBookShelfGrid.startAnimation(animationIn);
			mBookShelfMoveGrid.startAnimation(animationOut);
			LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01);
			ll.requestFocus();

		}
	}

	/**
	 * On shelf 2 nothing happens. Otherwise the next higher shelf is built and slides in from the
	 * other side.
	 */
	public void turnLeftBookShelf() {
		if (mBookGroupId != ID_BOOKGROUP3) {

			mIsTurning = true;
			mBookGroupId++;
			mBackGroundDrawable = null;

			InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			EditText searchInBookShelf = (EditText) findViewById(R.id.search_in_bookshelf);
			if (searchInBookShelf.getText().toString().equalsIgnoreCase("")) {
				mSearchWordInBookShelf = searchInBookShelf.getText().toString();
				mShowRange = ShowRange.All;
			}
			im.hideSoftInputFromWindow(searchInBookShelf.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

			initBookShelf();
			setBookPosition();
			Animation animationIn = AnimationUtils.loadAnimation(
					getBaseContext(), R.anim.push_left_in);
			Animation animationOut = AnimationUtils.loadAnimation(
					getBaseContext(), R.anim.push_left_out);

			animationIn.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					mIsTurning= false;
				}
			});

			mBookShelfGrid.startAnimation(animationIn);
			mBookShelfMoveGrid.startAnimation(animationOut);
			LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01);
			ll.requestFocus();
		}
	}

	/**
	 * Builds and places the floating copy of the dragged cover. Runs on every drag event.
	 */
	public void drawDragBookImage(ImageView bookImage, HistoryBook history_book, DraggableRelativeLayout dRL, MotionEvent event) {
		mMoveBookId = history_book.getId();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Decodes the cached cover at full size in ARGB_8888 without density scaling. If no cache
		// exists, the no-image resource is used instead.
		opt.inScaled = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		mStorage = StorageUtil.getStorageInstance(this, history_book.getId());
		Bitmap bmp = BitmapFactory.decodeFile(mStorage.getCachePath("cover.png"), opt);

		if (bmp == null ) {
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cover_no_image);
		} 

		int imageW = bmp.getWidth();
		int imageH = bmp.getHeight();

		// ページの高さと幅を取得
		float pageH;
		if (!history_book.getH().equals("")) {
			pageH = Float.parseFloat(history_book.getH());
		} else {
			pageH = Float.parseFloat(history_book.getDivH());
		}
		float pageW;
		if (!history_book.getW().equals("")) {
			pageW = Float.parseFloat(history_book.getW());
		} else {
			pageW = Float.parseFloat(history_book.getDivW());
		}

		// ページの高さに対する幅の割合
		float scale = pageW / pageH;
		// Same centre crop and fit as in coverBitmapDownloaded, so the dragged copy matches the
		// cover on the shelf.
		int offSetX;
		int offSetY;
		int trimH;
		int trimW;
		float paseOfExpansion;

		// スケールが1:1を境に中央のトリミング場所を変える
		if (scale >= 1) {
			offSetX = 0;
			offSetY = (int) (imageH / 2 - ((imageW / scale) / 2));
			trimH = (int) (imageW / scale);
			trimW = imageW;

			paseOfExpansion = (float) getBookImageWidth() / (float) trimW;

		} else {
			offSetX = (int) (imageW / 2 - (imageH * scale) / 2);
			offSetY = 0;
			trimH = imageH;
			trimW = (int) (imageH * scale);
			paseOfExpansion = (float) (mDensityRate * getBookImageHeight()) / (float) trimH;

		}
		if (offSetX < 0) {
			offSetX = 0;
		}
		if (offSetY < 0) {
			offSetY = 0;
		}
		if (trimH > imageH) {
			trimH = imageH;
		}
		if (trimW > imageW) {
			trimW = imageW;
		}
		if (trimW < 1) {
			trimW = 1;
		}
		if (trimH < 1) {
			trimH = 1;
		}
		Bitmap trimBitmap = Bitmap.createBitmap(bmp, offSetX, offSetY, trimW,trimH);

		// 本の表紙サイズに合わせる
		int dstW = (int) (trimW * paseOfExpansion);
		int dstH = (int) (trimH * paseOfExpansion);

		if (scale >= 1 && dstH > getBookImageHeight()) {
			float rePaseOfExpansion = (float) getBookImageHeight() / (float) dstH;
			dstW = (int) (dstW * rePaseOfExpansion);
			dstH = (int) (dstH * rePaseOfExpansion);

		}
		if (scale < 1 && dstW > getBookImageWidth()) {
			float rePaseOfExpansion = (float) getBookImageWidth() / (float) dstW;
			dstW = (int) (dstW * rePaseOfExpansion);
			dstH = (int) (dstH * rePaseOfExpansion);
		}

		// 本の表紙サイズに合わせる
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(trimBitmap, dstW, dstH, true);

		trimBitmap.recycle();
	
		// A mutable copy is drawn into a canvas 40 px wider and 70 px taller, so a 150x200 cover
		// gives 190x270. The cover is drawn at (15, 40) with an outer blur of radius 15 around it
		// at alpha 125 as a shadow.
		bmp = scaledBitmap.copy(scaledBitmap.getConfig(), true);
		scaledBitmap = Bitmap.createBitmap(
				scaledBitmap.getWidth() + 40,
				scaledBitmap.getHeight() + 40 +30, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(scaledBitmap);

		Paint shadowPaint = new Paint();
		BlurMaskFilter blurFilter = new BlurMaskFilter(15.0f, BlurMaskFilter.Blur.OUTER);
		shadowPaint.setMaskFilter(blurFilter);
		shadowPaint.setAlpha(125);
		cv.drawBitmap(bmp, 15, 40, null);
		cv.drawRect(15, 40, bmp.getWidth() + 15,bmp.getHeight() + 40,shadowPaint);
		// Unread books get the NEW badge in the lower right corner.
		if (!(history_book.isReaded())) {
			scaledBitmap = createBmpWithNewIcon(scaledBitmap);
		}
		bmp = scaledBitmap;
		mOverLayBookImage.setImageBitmap(bmp);

		final DraggableInsideScrollView sView = (DraggableInsideScrollView) findViewById(R.id.bookshelf_scroll_view);
		if (sView != null) {
			// 中央揃え

			int[] coords = { 0, 0 };
			// Places the overlay so the touch point is at the cover's centre, then subtracts the
			// top of the window's visible frame to move from screen to window coordinates.
			bookImage.getLocationOnScreen(coords);
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					bookImage.getWidth(),
					bookImage.getHeight(),
					coords[0] + (int) (event.getX() - (bookImage
							.getWidth() / 2)),
							coords[1]
									+ (int) (event.getY() - (bookImage
											.getHeight() / 2)));

			Rect rect = new Rect();
			Window window = getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(
					rect);
			params.y -= rect.top;

			mOverLayBookImage.setLayoutParams(params);
			mEditModeDraggableView = (AbsoluteLayout) findViewById(R.id.editmode_draggableview);

			// The overlay is detached from any previous parent first, because addView throws for a
			// view that already has one.
			ViewGroup parent = (ViewGroup) mOverLayBookImage.getParent();
			if (parent != null) {
				parent.removeView(mOverLayBookImage);
			}
			mEditModeDraggableView.addView(mOverLayBookImage);
			mOverLayBookImage.setVisibility(View.VISIBLE);
			controlOrientationFix(false);
			// The real cell stays in place but hidden while its copy follows the finger.
			dRL.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shrinks the overlay to nothing after 200 ms while moving it 200 px up and left and fading it
	 * to half opacity. The set's 500 ms duration applies to every part. The flag is set at start,
	 * and the end clears the drag state and resets the toolbar.
	 */
	private AnimationSet bookGroupChangeAnimation() {
		ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.ABSOLUTE, mOverLayBookImage.getWidth()/2, 
				ScaleAnimation.ABSOLUTE, mEditModeIconBase[0].getHeight()/2 - mOverLayBookImage.getTop());
		scale.setStartOffset(200);
		scale.setDuration(500);
		TranslateAnimation trans = new TranslateAnimation(
				0, -200, 0, -200);
		AlphaAnimation alpha = new AlphaAnimation(1, 0.5f);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(trans);
		set.addAnimation(scale);
		set.addAnimation(alpha);
		set.setDuration(500);
		set.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				mIsBookShelfTransrateAnim = false;
				mIsBookMoving = false;
				editModeToolBarReset();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				mIsBookShelfTransrateAnim = true;
			}
		});
		return set;
	}

	/**
	 * Returns a mutable copy of bmp with the NEW icon drawn 10 px from the right and 5 px from the
	 * bottom; for example, a 40x40 icon on a 190x270 image is drawn at (140, 225). The input is
	 * recycled, and mNewIcon must be live, which holds only between onResume and onPause.
	 */
	public static Bitmap createBmpWithNewIcon(Bitmap bmp) {
		System.gc();
		Bitmap ret = bmp.copy(bmp.getConfig(), true);
		Canvas cv = new Canvas(ret);
		int drawX, drawY, drawWidth, drawHeight;
		int iconWidth = mNewIcon.getWidth();
		int iconHeight = mNewIcon.getHeight();
		drawWidth = iconWidth;
		drawHeight = iconHeight;
		drawX = cv.getWidth() - drawWidth - 10;
		drawY = cv.getHeight() - drawHeight - 5;

		Rect srcRect = new Rect(0, 0, iconWidth, iconHeight);
		Rect dstRect = new Rect(drawX, drawY, drawX + drawWidth, drawY
				+ drawHeight);
		cv.drawBitmap(mNewIcon, srcRect, dstRect, null);
		bmp.recycle();
		return ret;
	}
}
