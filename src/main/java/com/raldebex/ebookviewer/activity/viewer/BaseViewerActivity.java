/*
 * Drives the e-book page viewer screens. It reads the book's XML descriptions (book, HD book,
 * links, page links, contents, pages) from the storage cache, keeps paging and zoom state in a
 * ViewerState, and ties page turns to video, page music and looping background music. Subclasses
 * call beginOnCreate after onCreate, build their views, then call endOnCreate, and they wrap
 * rotation handling between beginOnConfigurationChanged and endOnConfigurationChanged. Page tiles,
 * music, videos and the whole book are fetched by asynchronous tasks that call back into the
 * downloadable interfaces implemented here; the media callbacks first check
 * ViewerState.mIsStopped, and the music ones also check the back-key flag. Child screens started
 * for a result all use request code 0, and onActivityResult dispatches on their result code.
 */
package com.raldebex.ebookviewer.activity.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldebex.ebookviewer.activity.BookmarkListActivity;
import com.raldebex.ebookviewer.activity.HelpActivity;
import com.raldebex.ebookviewer.activity.IndexListActivity;
import com.raldebex.ebookviewer.activity.LinkListActivity;
import com.raldebex.ebookviewer.activity.TextSearchActivity;
import com.raldebex.ebookviewer.activity.TextViewerActivity;
import com.raldebex.ebookviewer.activity.ThumbnailListActivity;
import com.raldebex.ebookviewer.activity.VideoPlayerActivity;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.activity.paint.PaintActivity;
import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.component.GoogleAnalyticsTrackerWrapper;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.Content;
import com.raldebex.ebookviewer.entity.Link;
import com.raldebex.ebookviewer.entity.Page;
import com.raldebex.ebookviewer.entity.PageLink;
import com.raldebex.ebookviewer.entity.Text;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.model.BookmarkModel;
import com.raldebex.ebookviewer.model.LinkModel;
import com.raldebex.ebookviewer.model.PageModel;
import com.raldebex.ebookviewer.service.CollectiveFileDownloader;
import com.raldebex.ebookviewer.service.asynctask.BGMDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.DetailPageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.DetailPageBitmapShowTask;
import com.raldebex.ebookviewer.service.asynctask.HDPageBitmapDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.HDPageBitmapShowTask;
import com.raldebex.ebookviewer.service.asynctask.PageMusicDownloadTask;
import com.raldebex.ebookviewer.service.asynctask.VideoDownloadTask;
import com.raldebex.ebookviewer.service.interfaces.BGMDownloadable;
import com.raldebex.ebookviewer.service.interfaces.CollectiveFileDownloadable;
import com.raldebex.ebookviewer.service.interfaces.DetailPageBitmapDownloadable;
import com.raldebex.ebookviewer.service.interfaces.HDPageBitmapDownloadable;
import com.raldebex.ebookviewer.service.interfaces.PageBitmapDownloadable;
import com.raldebex.ebookviewer.service.interfaces.PageMusicDownloadable;
import com.raldebex.ebookviewer.service.interfaces.VideoDownloadable;
import com.raldebex.ebookviewer.util.DebugUtil;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.NetworkUtil;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.Util;
import com.raldebex.ebookviewer.util.ViewerUtil;
import com.raldebex.ebookviewer.xmlparser.BookXMLParser;
import com.raldebex.ebookviewer.xmlparser.ContentXMLParser;
import com.raldebex.ebookviewer.xmlparser.LinkXMLParser;
import com.raldebex.ebookviewer.xmlparser.PageLinkXMLParser;
import com.raldebex.ebookviewer.xmlparser.PagesXMLParser;
import com.raldebex.ebookviewer.xmlparser.TextXMLParser;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Abstract base for the concrete viewers, which supply showCurrentPage, the two course-specific
 * page turns and bitmapDownloaded. It is its own gesture listener through the detector built in
 * onCreate, and it is the callback target of every download task it starts, so those tasks hold a
 * reference to the activity until they report.
 */
public abstract class BaseViewerActivity extends Activity implements
    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
    PageBitmapDownloadable, DetailPageBitmapDownloadable, 
    HDPageBitmapDownloadable, BGMDownloadable, VideoDownloadable, 
    CollectiveFileDownloadable, PageMusicDownloadable {

  /**
   * Optional hook into the download flow. It is named by class in the "download_process_listener"
   * intent extra and instantiated by reflection, so an implementation needs an accessible
   * no-argument constructor. Before each of the other two calls, the activity hands itself over
   * through setContext.
   */
  public static interface DownloadProcessListener {
    public void setContext(Context context);
    public void saveDownloadFileCount(String bookId, int downloadCount);
    public void onDownloadCompleted(String bookId);
  }

  /** Tag string for logging. */
  protected static final String TAG = "Actibook Viewer";

  // 全てのダウンロードが完了しているかを示すフラグ
  static boolean mIsAllDownloadCompleted = false;

  /**
   * Book-level links parsed from link.xml. isLinkExists adds per-user links from LinkModel to
   * these, while transitionToLink lists only these.
   */
  ArrayList<Link> links;
  ArrayList<PageLink> currentPagelinks;
  /**
   * Page records parsed from pages.xml. getVideoFileName, getMusicFileName, getVideoCount and the
   * video guidance dialog scan this list from the start on every query.
   */
  ArrayList<Page> pages;
  ArrayList<PageLink> mPagelinks;
  /**
   * Table-of-contents entries from icontent.xml. mContentTitles and mContentDestPages are filled
   * from it index for index, so slot i of both arrays describes contents.get(i).
   */
  ArrayList<Content> contents;

  // コンテンツメニュータイトル一覧
  String[] mContentTitles;
  // コンテンツメニュージャンプ先ページ番号一覧
  int[] mContentDestPages;

  /**
   * Each parser reads a cache file with mState.mKey. The two ibook files are read with the DRM
   * flag false and the others with mState.mIsDrm.
   */
  ContentXMLParser contentParser = new ContentXMLParser();
  LinkXMLParser linkParser = new LinkXMLParser();
  PagesXMLParser pagesParser = new PagesXMLParser();
  PageLinkXMLParser pagelinkParser = new PageLinkXMLParser();
  BookXMLParser bookParser = new BookXMLParser();

  /**
   * Filled by transitionToLink as parallel arrays, one slot per link on the shown page or spread,
   * and handed to the link list screen.
   */
  String[] linkTitles;
  int[] linkKinds;
  String[] linkUrls;
  // ページリンク領域とテキストハイライト領域のビュー
  public PageLinkAreasView mPageLinkAreasView;
  /**
   * Both overlay views are created in endOnCreate and re-initialised in endOnConfigurationChanged.
   * They must exist before displayOrHideMenuAndNavigation or endOnConfigurationChanged run,
   * because both call into them without null checks.
   */
  public TextHighLightAreasView mTextHighLightAreasView;

  // 表示モード
  public int mViewerMode = 0;

  // 現在のページ画像
  public BaseImageView mCurrentPageView = null;
  // ページめくり時の前のページ画像
  SlidePageView mPreviousPageView = null;

  /**
   * Analytics tracker, started in beginOnCreate with the book's tracking id. It is flushed with
   * dispatch on every pause and when leaving, and stopped in onDestroy.
   */
  public GoogleAnalyticsTrackerWrapper mTracker = new GoogleAnalyticsTrackerWrapper(); 

  ProgressBar mDownloadProgressBar;

  // ペン画像
  Bitmap mCurrentPenBitmap = null;
  /**
   * Pen overlays for the left and right pages of a spread, loaded by getDetailBitmap(int) and
   * getHDBitmap(int). cleanPaintBitmap recycles and nulls these and mCurrentPenBitmap before
   * reloading or leaving.
   */
  Bitmap mLeftPenBitmap = null;
  Bitmap mRightPenBitmap = null;

  // ジェスチャ情報
  public PointF mStart = new PointF();

  /**
   * Static handler shared by all instances. The worker threads in beginOnCreate and
   * onActivityResult post their UI work through it; the posted runnables run on the thread whose
   * looper was current when the class was initialised.
   */
  static Handler mHandler = new Handler();
  /// 動画ダウンロード案内ダイアログ（0）、動画ダウンロード先ディレクトリが存在しないダイアログ（1）
  private static final int VIDEO_DOWNLOAD_EXISTIS_DIALOG = 0;
  /**
   * Ids passed to showDialog. onCreateDialog builds the matching dialog for each, and
   * onActivityResult dismisses and reshows id 0.
   */
  private static final int VIDEO_DOWNLOAD_PATH_NOT_EXISTIS_DIALOG = 1;
  // 前回ページの初期値（1をセットする）
  public int mPreviousPageNo = 1;  
  /// ViewerState
  public ViewerState mState = new ViewerState();
  /**
   * Set in beginOnCreate. The prepare listeners read the ringer mode from it, and setSeekBar reads
   * and writes the music stream volume through it.
   */
  public static AudioManager mAudioMgr;
  /// ダウンロード済みフラグ
  boolean mIsDownloadCompleted = false;
  /// 動画ダウンロード案内ダイアログを表示済みか
  private boolean mIsVideoDownloadExistisDialog;
  /// GestureDetectorクラス
  GestureDetector gestureDetector;
  /// 画面タッチ時の前回の距離
  public float mOldDist = 0;
  /// 背景音楽
  public static MediaPlayer mMPBGM = new MediaPlayer();
  /**
   * Static pause state of the background music. This class sets it true whenever it stops or
   * pauses mMPBGM, and sets it false only after starting BGM in normal ringer mode.
   */
  public static boolean mPaused = false;
  /// ページ音楽
  public static MediaPlayer mPageMusic = new MediaPlayer();
  /**
   * True while page music has been paused rather than finished. onResume uses it to resume instead
   * of restarting; a release or completion clears it.
   */
  public static boolean mPageMusicPaused = false;
  PointF mMid = new PointF();
  // BGMのファイル名
  public String mBookMusicFileName;
  // ビデオ再生中かの判定
  public static boolean mIsVideoPlay = false;
  // onCreate直後かの判定
  private boolean mIsCreate;

  // 拡大縮小・移動用
  protected float[] values = new float[9];
  protected Matrix mMatrix = new Matrix();
  protected Matrix mPenMatrix = new Matrix();
  protected Matrix mMoveMatrix = new Matrix();
  protected PointF mBasePoint = new PointF();
  protected boolean isNowPinchInAndDrag = false;
  protected float mZoomedScale = 0.0f;
  protected int mZoomScrollX = -1;
  protected int mZoomScrollY = -1;
  float distScale = 0.0f;
  /**
   * Continuous zoom level for pinch gestures. getPinchMatrix overwrites it when it skips past a
   * level that would not enlarge the page.
   */
  protected float pinchOutLevel = 1.0f;
  protected float prePinchOutLevel = 1.0f;

  /**********************************************************************************************************/
  /* setDownloadProgressBarでmCollectiveFileDownloader==nullかつモードがダウンロードモードの時にDLを開始する */
  /**********************************************************************************************************/
  CollectiveFileDownloader mCollectiveFileDownloader;

  /**
   * Rebuilt from the intent each time it is needed. It stays null when the intent names no
   * listener class or the class cannot be loaded.
   */
  private DownloadProcessListener mDownloadProcessListener = null;
  /** ------------------------- region Activity lifecycle hooks ----------------------- */

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Full-text search results live in static fields of TextSearchActivity, so they are reset here
    // to keep hits from a previously opened book from showing.
    super.onCreate(savedInstanceState);

    // 全文検索結果の初期化
    TextSearchActivity.matchTexts.clear();
    TextSearchActivity.searchWordText = null;
    TextSearchActivity.choiceText = -1;

    // set gesture detector
    gestureDetector = new GestureDetector(this, this);

    // Both tile managers start with the device-dependent sleep time. DownloadDetailPageBitmap and
    // DownloadHDPageBitmap may change it later, per request.
    setDetailPageBitmapDownloadManagerSleepTime();
    setHDPageBitmapDownloadManagerSleepTime();

    // A fresh player replaces whatever the static field held, so this instance starts with a new
    // idle BGM player.
    mMPBGM = new MediaPlayer();
    // Marks the first page-music attempt after creation. startPageMusicIfMusicExists then skips
    // resuming BGM once when the page has no music, and onResume clears the flag.
    mIsCreate = true;
  }

  /**
   * First half of the subclass's onCreate work. It reads the intent, parses the book files, clamps
   * the start page, and starts BGM and a pending search. When the book data is missing it finishes
   * the activity and returns early, leaving the later state unset.
   */
  public void beginOnCreate() {
    Intent intent = getIntent();

    // Preferences set mIsSpread and mIsSDCard first. The is_spread extra read below overrides
    // mIsSpread and defaults to false when absent; an unmounted external storage forces mIsSDCard
    // to false.
    initViewerState();

    mState.mBookUrl = intent.getStringExtra("book_url");

    // ユーザ情報とグループ情報
    String userID = intent.getStringExtra("userID");
    String groupID = intent.getStringExtra("groupID");

    // 書籍IDの取得
    mState.mBookId = intent.getStringExtra("book_id");
    mState.mDisplayId = intent.getIntExtra("index", 0);
    // The static completion flag is overwritten only when the extra is present, so a value set by
    // an earlier instance survives an intent without it. The instance flag below falls back to
    // false.
    if(intent.hasExtra("is_download_completed")) {
      mIsAllDownloadCompleted = intent
          .getBooleanExtra("is_download_completed", false);
    }
    // ダウンロード済みか否か
    mIsDownloadCompleted = intent.getBooleanExtra("is_download_completed", false);
    mState.mAuthorString = intent.getStringExtra("author_string");
    // 認証バージョンか否か(DRMか否か)
    mState.mIsDrm = intent.getBooleanExtra("is_drm", false);
    // 画面サイズを取得
    mState.mDisplayInfo = new DisplayInfo(this, AppInfo.getStatusBarHeight());
    // オーディオを取得
    mAudioMgr =(AudioManager)getSystemService(AUDIO_SERVICE);
    // ダウンロード要求済みの動画ページ
    mVideoDownloadingHash = new HashMap<Integer, Boolean>();
    // When external storage is not mounted, the SD-card flag is forced false. Otherwise it keeps
    // the preference value read in initViewerState.
    if (!Environment.getExternalStorageState().equals(
        Environment.MEDIA_MOUNTED)) {
      mState.mIsSDCard = false;		//SDカードは存在しない場合
    }

    // ダウンロードモードかストリーミングモードかの取得
    mState.mIsDownloadMode = intent.getBooleanExtra("is_download_mode", false);
    //　見開きモードを取得
    mState.mIsSpread = intent
        .getBooleanExtra("is_spread", false);

    // 書籍保存フォルダを取得
    String bookPath = intent.getStringExtra("book_path");
    // A missing book_path becomes an empty string, so Storage always receives a non-null base
    // directory.
    mState.mStorage = new Storage(this, bookPath == null ? "" : bookPath);

    // ibookを呼び出す
    String bookFilePath = mState.mStorage.getCachePath("ibook.xml");
    // ibook_hdを呼び出す
    String hdBookFilePath = mState.mStorage.getCachePath("ibook_hd.xml");
    // ibookリンク
    String linkFilePath = mState.mStorage.getCachePath("link.xml");
    // ibookpageリンク
    String pagelinkFilePath = mState.mStorage.getCachePath("pagelink.xml");
    // ibookコンテンツ
    String contentFilePath = mState.mStorage.getCachePath("icontent.xml");
    // ibookpage
    String pagesFilePath = mState.mStorage.getCachePath("pages.xml");

    // A parse failure is only logged. Fields set before the failure keep their values and later
    // ones stay null; the null-book check after the block closes the screen when ibook.xml could
    // not be read.
    try {
      // ibookの読み出し
      mState.mBook = bookParser.parse(bookFilePath, mState.mKey, false).get(0);
      mState.mBook.setId(mState.mBookId);
      // ibook_hdを読み込み
      ArrayList<Book> hdBooklist = bookParser.parse(hdBookFilePath, mState.mKey, false);
      // A missing ibook_hd.xml gives an empty Book, so later code can call its getters.
      // mHDDivPerPageArray is derived from it, and getHDBitmap multiplies its two entries into the
      // tile count.
      mState.mHDBook = (hdBooklist == null) ?	
          new Book() : hdBooklist.get(0);
      mState.mHDBook.setId(mState.mBookId);
      mState.mHDDivPerPageArray = ViewerUtil.calculateHDImageCount(mState.mHDBook);
      mState.initPageSize();

      // Google Analyticsの開始
      mTracker.start(mState.mBook.getGAID(), this, mState.mBook.isShouldAnalytics(), 
          mState.mBookUrl, true);
      // ibookリンク
      links = linkParser.parse(linkFilePath, mState.mKey, mState.mIsDrm);
      // ibook pageリンク
      mPagelinks = pagelinkParser.parse(pagelinkFilePath, mState.mKey,
          mState.mIsDrm);
      // ibookコンテンツ
      contents = contentParser.parse(contentFilePath, mState.mKey, mState.mIsDrm);
      // ibook pages
      pages = pagesParser.parse(pagesFilePath, mState.mKey, mState.mIsDrm);

      // Parallel arrays passed to the text viewer, search and index screens as "indexLabels" and
      // "indexPages".
      mContentTitles = new String[contents.size()];
      mContentDestPages = new int[contents.size()];

      for (int i = 0; i < contents.size(); ++i) {
        mContentTitles[i] = contents.get(i).getTitle();
        mContentDestPages[i] = contents.get(i).getDestPage();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    // A book whose ibook.xml can't be read, or gives no page count, is closed with a message; the
    // subclasses stop too.
    if (mState.mBook == null || mState.mBook.getTotal().equals("")) {
      Toast.makeText(this, AppInfo.getString("bookdata_not_found"), Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    // 総ページ数を設定
    mState.mPageCount = Integer.parseInt(mState.mBook.getTotal());

    // InPreferredConfig設定
    mState.mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
    // Purgeable設定にしておく
    mState.mOpt.inPurgeable = true;

    // BGMのファイル名の読み出し 
    mBookMusicFileName = mState.mBook.getBookMusicFileName();
    // BGMが存在する場合にはBGMのダウンロードを開始
    if(mBookMusicFileName != null && !mBookMusicFileName.equals("")) {
      // Downloads the BGM file asynchronously. On completion the task calls bgmDownloaded, which
      // builds the looping player and starts it.
      BGMDownloadTask bgmTask = new BGMDownloadTask(this, mBookMusicFileName , 
          mState.mBookUrl, mState.mBookId, mState.mStorage, mState.mAuthorString, mState.mKey, mState.mIsDrm);
      bgmTask.execute(new String[] {});
    }

    // インテントからページ情報を取得する
    int pageNo = intent.getIntExtra("page_no", -1);

    // 全文検索のキーワード取得
    String searchWord = intent.getStringExtra("search_keyword");
    // Opening a book is reported to the tracker as a page view, a book view and an open event that
    // carries the user and group ids from the intent.
    mTracker.trackPageView("/android_" + mState.mBookId + "_book");
    mTracker.trackBookView(mState.mBookUrl);
    mTracker.trackOpenBookEvent(mState.mBook.getTitle(), userID, groupID, 
        mState.mBook.getIsHavingCover(), mState.mBook.getToRight());
    // A search keyword only takes effect when the book enables its search tool. Otherwise both the
    // keyword and page_no are ignored, because the else branch below is not reached.
    if (searchWord != null && !searchWord.equals("")) {	
      if(mState.mBook.isSearchTool()) {
        TextSearchActivity.searchWordText = searchWord;

        // With no page given, the search screen opens. Otherwise doSearch runs on a worker thread,
        // as it sleeps 50 ms per page, and the page's boxes are built on the UI thread after it.
        if(pageNo < 0) {
          // With no page given, the search screen opens with true as its force_search extra.
          transitionToTextSearch(true);
        } else {
          // The id is set before the search thread starts; the highlight runnable later reads the
          // current page number back from mState.
          mState.mDisplayId = pageNo;
          mTracker.trackSearchEvent(searchWord);
          final String word = searchWord;
          new Thread(new Runnable() {
            public void run() {
              doSearch();
              mHandler.post(new Runnable() {
                public void run() {
                  mTracker.trackTurnPageAfterSearchEvent(word, mState.getCurrentPageNo());
                  mTextHighLightAreasView.getTextHighLight(mState.getCurrentPageNo());
                  mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo(), true);
                }
              });
            }
          }).start();
        }
      }
    } else if(pageNo >= 0) {
      mState.mDisplayId = pageNo;
    }

    // When the current page number exceeds mPageCount, the id becomes mPageCount - 1, for example
    // 119 for a 120-page book; a negative id becomes 0.
    if(mState.getCurrentPageNo() > mState.mPageCount) {
      mState.mDisplayId = mState.mPageCount - 1;
    } else if(mState.mDisplayId < 0) {
      mState.mDisplayId = 0;
    }

    // The opening page is reported like a turn, so trackTurnPageEvent applies its spread rule to
    // it.
    trackTurnPageEvent(mState.getCurrentPageNo());
  }

  /**
   * Called by subclasses before they rebuild the layout for a new orientation. It measures the
   * display again, cleans up the old view tree under layout_main, and requests a GC to free page
   * bitmaps before new ones are decoded.
   */
  public void beginOnConfigurationChanged() {
    // 画面サイズを再取得
    mState.mDisplayInfo = new DisplayInfo(this, AppInfo.getStatusBarHeight());
    // 画面描画のクリーンアップ
    Util.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));
    System.gc();
  }

  /**
   * Second half of rotation handling, run after the subclass has set its new layout. The overlays
   * are re-initialised first so their coordinates use the new display size.
   */
  public void endOnConfigurationChanged() {
    // Initialize PageLinkAreas With Correct Point Data
    mPageLinkAreasView.init(this);
    // Initialize TextHighLightAreas With Correct Point Data
    mTextHighLightAreasView.init(this);

    // 現在のページを再描画する
    showCurrentPage();
    // メニューとナビゲーションの表示・非表示を反映する
    displayOrHideMenuAndNavigation();
    // 回転前に拡大していた場合には，その拡大率を維持する
    if (mState.mPrePostScale != 0.0f
        && getDefaultPostScale(mState.mPageSize) < mState.mPrePostScale) {
      // The scale saved before rotation is reapplied relative to the new default. For example, a
      // saved 3.0 over a default of 1.5 gives a factor of 2.0 around the centre. It applies only
      // when the saved scale exceeds the new default.
      mCurrentPageView.postScaleOriginCenter(mState.mPrePostScale/getDefaultPostScale(mState.mPageSize));

      // Cleared so a later redraw does not zoom again.
      mState.mPrePostScale = 0f;
    }

    // PageLink表示のスケールの再計算
    mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo(), true);
    // TextHighLight表示のスケールの再計算
    mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo(), true);
    if (mState.isBookmarked()) {
      showBookmarkAnimation();
    }

    // ダウンロードバーの初期化
    resetDownloadProgressBar();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only logs, then defers to the platform handling.
    Log.d(TAG, "onTouchEvent");
    return super.onTouchEvent(event);
  }

  /**
   * Resets the shared viewer state and reloads the display size and the two preference flags.
   * beginOnCreate may override both flags afterwards.
   */
  public void initViewerState() {
    mState.init(this);
    // 画面サイズを再取得
    mState.mDisplayInfo = new DisplayInfo(this, AppInfo.getStatusBarHeight());
    mState.mIsSpread = PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean("is_spread", false);
    mState.mIsSDCard = PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean("is_sd_card", false);
  }

  /**
   * Creates the page-link overlay and initialises it against this activity;
   * endOnConfigurationChanged repeats only the init.
   */
  private void initPageLinkAreasView() {
    // PageLinkAreasViewの作成
    mPageLinkAreasView = new PageLinkAreasView(this);
    // PageLinkAreasViewの初期化
    mPageLinkAreasView.init(this);
  }

  private void initTextHightLightAreasView() {
    // TextHighLightAreasViewの作成
    mTextHighLightAreasView = new TextHighLightAreasView(this);
    // TextHighLightAreasViewの初期化
    mTextHighLightAreasView.init(this);
  }

  /**
   * Second half of creation, run after the subclass has set its layout. Menu and navigation start
   * hidden and the overlays are built. A playable video on the opening page starts the player,
   * then the page is drawn and the overlays are scrolled into place.
   */
  public void endOnCreate() {
    initNavigationBar();
    initMenuBar();
    // PageLinkAreasViewの初期化
    initPageLinkAreasView();
    // TextHighLightAreasViewの初期化
    initTextHightLightAreasView();

    // -1 means no video, or a page set not to download video, so only a playable video triggers
    // the transition.
    if (this.getVideoPageNoIfVideoExists(mState.getCurrentPageNo(), -1) > -1) {
      this.transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), -1);
    }

    showCurrentPage();

    // Text
    mTextHighLightAreasView.scrollTextHighLight();
    // PageLink
    mPageLinkAreasView.scrollPageLink();

    // 注釈動画チェック
    if(getVideoCount() > 0 && mState.getCurrentPageNo() == 1 && 
        mState.mIsDownloadMode && !mIsAllDownloadCompleted) {
      // 保存先ストレージが存在するかの判定を行う
      if(!mState.mStorage.isExistInternalStorage() && !mState.mStorage.isSDCardMounted()) {
        // The guidance dialog about annotation videos appears only on page 1, in download mode,
        // while the download is unfinished. With neither storage available, a dialog about the
        // missing save location appears instead.
        showDialog(VIDEO_DOWNLOAD_PATH_NOT_EXISTIS_DIALOG);
      } else {
        showDialog(VIDEO_DOWNLOAD_EXISTIS_DIALOG);
        // 動画ダウンロード案内ダイアログを表示済みにする
        mIsVideoDownloadExistisDialog = true;
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // 回転前の拡大率を保持する
    mState.mPrePostScale = 0f;
    // The current zoom is remembered only when not at minimum scale. The zero set just above tells
    // endOnConfigurationChanged to keep the new default.
    if(!mState.isMinScale()) {
      mState.mPrePostScale = mCurrentPageView.getCurrentScale();
    }
  }

  // メニューキーを押している間の状態
  private boolean mIsPressedMenuKey = false;

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // The menu key toggles the menu bars on ACTION_DOWN, and mIsPressedMenuKey then makes the
    // matching ACTION_UP be consumed. While the flag is set, a repeated ACTION_DOWN falls through
    // to super, so holding the key toggles only once.
    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
      final int action = event.getAction();
      // メニューキーを離した場合
      if (this.mIsPressedMenuKey) {
        if (action == KeyEvent.ACTION_UP) {
          if (mIsPressedMenuKey) {
            this.mIsPressedMenuKey = false;
            return true;
          }
        }
        // メニューキーを押した場合
      } else {
        if (action == KeyEvent.ACTION_DOWN) {
          // メニューが非表示なら表示にする
          if(mState.mIsVisibleMenu == false) {
            mState.mIsVisibleMenu = true;
          }
          // すでに表示されている場合は非表示にする
          else if(mState.mIsVisibleMenu == true) {
            mState.mIsVisibleMenu = false;
          }
          displayOrHideMenuAndNavigation();
          mIsPressedMenuKey = true;
          return true;
        }
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Required by OnGestureListener; it only logs.
   */
  public void onShowPress(MotionEvent e) {
    Log.v("INFO", "onShowPress");
  }

  @Override 
  public boolean onSingleTapUp(MotionEvent e) {
    // Reports single taps as not consumed.
    return false;
  }

  @Override 
  public void onPause() {
    super.onPause();
    // Pausing is skipped when a back press has already stopped the music.
    if(!mState.mIsBackKeyPushed) {
      Util.pauseMediaPlayer();
    }

    // Pending analytics hits are dispatched on every pause; the result is only logged.
    Log.i(TAG, "Google Analytics dispatch start!!!");
    boolean dispatchResult = mTracker.dispatch();
    Log.i(TAG, "Google Analytics dispatchResult : " + dispatchResult);
  }

  /**
   * Time of the last onStart. onKeyDown ignores back presses that come within BACK_DELAY_TIME of
   * it.
   */
  private long transitionTime;

  @Override 
  public void onStart() {
    super.onStart();

    transitionTime = System.currentTimeMillis();

    // Clearing the static stopped flag re-enables the download callbacks that check it.
    ViewerState.mIsStopped = false;
    // ブックマークの読み出し
    bookmarkModel = BookmarkModel.getInstance(this);
    // Bookmarks are reloaded on each start, so marks added in the bookmark screen show after
    // returning.
    mState.mBookmarks = bookmarkModel.getBookmarks(mState.mBookId);
    Intent intent = getIntent();
    // 全ダウンロードが完了したか否かを取得する
    if (intent.hasExtra("is_download_completed") && !mIsAllDownloadCompleted) { 
      // Only raises the static flag from the extra. A true value set meanwhile by
      // onCollectiveDownloadCompleted is kept.
      mIsAllDownloadCompleted = intent.getBooleanExtra("is_download_completed", false);
    }

    // Starts the whole-book download in download mode when it is unfinished and no downloader
    // exists, which is the case after each onStop.
    setDownloadProgressBar();
    // 当頁がブックマークされているならば，ブックマークアイコンを表示
    if(mState.isBookmarked()) {
      showBookmarkAnimation();
    }
  }

  @Override 
  public void onStop() {
    // Saves progress and stops a running download, cancels every queued tile task, and marks the
    // viewer stopped so late callbacks are ignored.
    super.onStop();
    saveDownloadFileCountAndClearCollectiveFileDownloader();
    // ダウンロードタスクをすべて削除
    mState.mPageBitmapDownloadManager.deleteTasks();
    mState.mDetailPageBitmapDownloadManager.deleteTasks();
    mState.mHDPageBitmapDownloadManager.deleteTasks();
    mState.mDetailPageBitmapShowManager.deleteTasks();
    mState.mHDPageBitmapShowManager.deleteTasks();

    ViewerState.mIsStopped = true;
    // Nulled even when the downloader was idle, so the next onStart creates and starts a new one.
    mCollectiveFileDownloader = null;
  }

  @Override 
  public void onResume() {
    super.onResume();
    // Reaching onResume means the screen is shown again, so an earlier back press no longer
    // counts.
    mState.mIsBackKeyPushed = false;
    // ページが変わっていた場合や動画画面から戻った場合
    if((mState.getCurrentPageNo() != mPreviousPageNo) || mIsVideoPlay) {
      // Link and page music are released when the page changed while away, for example in the
      // thumbnail screen, or after returning from video.
      Util.releaseLinkAndPageMusic();
    }
    // Runs only when no link music is playing and no video was played. A paused link track resumes
    // first; otherwise page music resumes if it is playing or paused; otherwise the current page's
    // music is started.
    if((LinkListActivity.mMP == null) || !LinkListActivity.mMP.isPlaying()) {
      if(!mIsVideoPlay) {
        // リンク音楽が一時停止されている場合には再開する
        if(LinkListActivity.mPaused) {
          Util.resumeLinkMediaPlayer();
        }
        // ページに音楽がセットされていた時、止まっている場合には再生させる
        else if(mPageMusic != null && (mPageMusic.isPlaying() || mPageMusicPaused)) {
          Util.resumePageMusicMediaPlayer();
        } else {
          startPageMusicIfMusicExists(mState.getCurrentPageNo(), -1);
        }
      }
    }

    mIsCreate = false;

    // Remembered so the next onResume can tell whether the page changed.
    mPreviousPageNo = mState.getCurrentPageNo();

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // A back press within 500 ms of onStart returns false without further action.
      if(System.currentTimeMillis() - transitionTime < BACK_DELAY_TIME) {
        return false;
      }

      // Leaving the viewer: link and page music are released, and BGM is stopped and released
      // unless a previous back press already did it. The flag set next makes the prepare listeners
      // and music callbacks skip playback.
      Util.releaseLinkAndPageMusic();
      if(!mState.mIsBackKeyPushed && mMPBGM.isPlaying()) {
        mMPBGM.stop();
        mMPBGM.release();      	
        mPaused = true;
      }

      mState.mIsBackKeyPushed = true;

      // Search results are reset so the next book starts without hits.
      TextSearchActivity.matchTexts = new ArrayList<Text>();
      TextSearchActivity.searchWordText = "";
      saveDownloadFileCountAndClearCollectiveFileDownloader();

      Log.i(TAG, "Google Analytics dispatch start!!!");
      boolean dispatchResult = mTracker.dispatch();
      Log.i(TAG, "Google Analytics dispatchResult : " + dispatchResult);
      // onDestroy is called directly here, then finish.
      onDestroy();
      finish();
    } else {
      // Any other key clears the back flag.
      mState.mIsBackKeyPushed = false;
    }

    return super.onKeyDown(keyCode, event);
  }

  /***
   * ダウンロード中であればダウンロード済みファイル数を保存してダウンロードを停止する
   */
  public void saveDownloadFileCountAndClearCollectiveFileDownloader() {
    // Only a running download is saved and stopped; an idle downloader is left in place.
    if(mCollectiveFileDownloader != null) {
      if(mCollectiveFileDownloader.isDownloading()) {
        mCollectiveFileDownloader.saveDownloadFileCount();
        mCollectiveFileDownloader.stopDownload();
        mCollectiveFileDownloader = null;
      }
    }
  }

  protected void onDestroy() {
    // Stops the tracker, and cleanAll frees the tile managers, views and pen bitmaps before the
    // platform teardown.
    mTracker.stop();
    cleanAll();
    super.onDestroy();
  }

  /**
   * BGMダウンロード後のコールバックメソッド。<br>
   * BGMダウンロードが完了した際にコールされる。<br>
   * @param result
   */
  public void bgmDownloaded(Boolean result) {
    // Ignored once the viewer is stopped or being left, so a late download does not start music.
    if(ViewerState.mIsStopped || mState.mIsBackKeyPushed) {
      // 何もしない。
    } else {
      // The file is opened through FileCache from both the cache path and the body path, using the
      // book key.
      String mpCachePath = mState.mStorage.getCacheSystemPath(mBookMusicFileName);
      String mpBodyPath = mState.mStorage.getBodySystemPath(mState.mBookId, mBookMusicFileName);
      // 再生中のBGMを停止しておく。
      if(!mPaused) {
        mMPBGM.stop();
        mPaused = true;
      }
      try {
        FileDescriptor fd = FileCache.getFileDescriptor(mpCachePath, mpBodyPath, mState.mKey);
        // Looping player. prepare below is synchronous, and the listener then decides whether to
        // start.
        mMPBGM = new MediaPlayer();
        mMPBGM.setLooping(true);
        mMPBGM.setDataSource(fd);
        // Playback starts only in normal ringer mode and not after a back press. Silent and
        // vibrate modes leave the player prepared but idle, with mPaused true.
        mMPBGM.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
          @Override
          public void onPrepared(MediaPlayer mp) {
            int ringerMode = mAudioMgr.getRingerMode();

            if(mp.isPlaying()) {
              mp.seekTo(0);
            }

            switch(ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
              break;

            case AudioManager.RINGER_MODE_VIBRATE:
              break;

            case AudioManager.RINGER_MODE_NORMAL:
              if(mState.mIsBackKeyPushed) {
                // 処理なし
              } else {

                mp.start();
                mPaused = false;
                // ページ音楽・リンク音楽・動画の再生中はBGMを一時停止する
                if((mPageMusic != null && mPageMusic.isPlaying()) || 
                    (LinkListActivity.mMP != null && 
                    LinkListActivity.mMP.isPlaying()) || mIsVideoPlay) {
                  // Started, then paused at once if page music, link music or a video is active.
                  mMPBGM.pause();
                  mPaused = true;
                }
              }
              break;

            default:
              break;
            }
          }
        });
        mMPBGM.prepare();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 動画ダウンロード後のコールバックメソッド。<br>
   * 動画ダウンロードが完了した際にコールされる。<br>
   * @param result
   * @param videoPageNo
   */
  public void videoDownloaded(Boolean result, int videoPageNo) {
    // 動画ダウンロードタスクの終了のコールバックメソッド
    if(ViewerState.mIsStopped) {
      // ステートで処理無し
    }
    // 見開き時の対応
    else if(result && (videoPageNo == 
        mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || 
        videoPageNo == mState.getSpreadRightPageNo(mState.getCurrentPageNo()))) {
      // Only a successful download for the left or right spread page of the current page opens the
      // player.
      transitionToVideoPlayer(videoPageNo);
    }
  }

  /**
   * ページ音楽ダウンロード後のコールバックメソッド。<br>
   * ページ音楽ダウンロードが完了した際にコールされる。<br>
   * @param result
   */
  public void pageMusicDownloaded(Boolean result, int musicPageNo) {
    // ページ音楽ダウンロードタスク終了のコールバックメソッド
    if(ViewerState.mIsStopped || mState.mIsBackKeyPushed) {
      // 何もしない。
    }
    // 見開き時の対応
    else if(mState.isLandscape() && mState.mIsSpread) {
      // In a landscape spread, either of the two shown pages may match. Otherwise only the current
      // page does, so music for a page already turned away from is not started.
      if(musicPageNo == mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || 
          musicPageNo == mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
        startPageMusicIfMusicExists(musicPageNo, -1);
      }
    } else if(musicPageNo == mState.getCurrentPageNo()) {
      startPageMusicIfMusicExists(musicPageNo, -1);
    }    
  }

  /** ------------------------- endregion Activity lifecycle hooks ----------------------- */

  /** ------------------------- region Activity result hooks ----------------------- */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every child screen started for a result uses request code 0, so the result code alone
    // decides the action.
    if (requestCode == 0) {
      if (resultCode == AppConstants.RESULT_TRANSITION_TO_INDEX) {
        transitionToIndex();
      } else if (resultCode == AppConstants.RESULT_TRANSITION_TO_THUMBNAIL) {
        transitionToThumbnail();
      } else if (resultCode == AppConstants.RESULT_TRANSITION_TO_TEXTVIEWER) {
        transitionToTextViewer();
      } else if (resultCode == AppConstants.RESULT_RETURN_FROM_VIDEO_PLAYER) {
        // The video screen returns the page it was opened on and the page it ended on; mDisplayId
        // is set to index - 1.
        int prePageNo = data.getIntExtra("pre_page_no", 0);
        int pageNo = data.getIntExtra("index", 0);
        mState.mDisplayId = pageNo - 1;
        int course = data.getIntExtra("course", -1);

        // When the user turned pages inside the video screen, the turn is reported and a video on
        // the new page opens its player.
        if (prePageNo != pageNo) {
          trackTurnPageEvent(pageNo);
          mTracker.trackPageView("/android_" + mState.mBookId + "_page" + pageNo);
          transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), course);
        }

        showCurrentPage();

        if (prePageNo != pageNo) {
          mCurrentPageView.trackZoomInMovingEvent();
        }
      }
      else if(resultCode == AppConstants.RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED) {
        // Playback failed in the video screen. The dialog or download that follows depends on the
        // download state and on which storage is present.
        final int videoPageNo = data.getIntExtra("video_page_no", -1);
        // When all files are downloaded, the server is asked for the video on a worker thread,
        // and the answer is handled on the UI thread unless the viewer has stopped meanwhile.
        // Only a 404 shows the not-found dialog and any other status starts the download. I/O
        // errors are only logged.
        if(mIsAllDownloadCompleted){
          String videoFileName = getVideoFileName(videoPageNo);
          final HttpGet get;
          // The URL is the book URL plus "system/", the video file name and the author string.
          get = new HttpGet(mState.mBookUrl + "system/" + videoFileName + mState.mAuthorString);
          new Thread(new Runnable() {
            public void run() {
              DefaultHttpClient client = new DefaultHttpClient();
              try {
                HttpResponse response = client.execute(get);
                final StatusLine statusLine = response.getStatusLine();
                mHandler.post(new Runnable() {
                  public void run() {
                    if(ViewerState.mIsStopped) {
                      // A reply after the viewer stopped is dropped.
                    } else if(HttpStatus.SC_NOT_FOUND == statusLine.getStatusCode()) {
                      Log.e("VideoDownloadTask(Viewer)", "File Not Found!");
                      showVideoNotFoundDialog();
                    } else {
                      videoDownloadTaskStart(videoPageNo);
                      showVideoDownloadingNowDialog();
                    }
                  }
                });
              } catch (ClientProtocolException e) {
                e.printStackTrace();
              } catch (IOException e) {
                e.printStackTrace();
              } finally {
                // The client's connection manager is shut down in every case, including a failure.
                client.getConnectionManager().shutdown();
              }
            }
          }).start();
        } else if (mState.mStorage.isSDCardMounted()){ 
          // 動画のダウンロードを要求していなければ選択ダイアログを表示する
          if(!mVideoDownloadingHash.containsKey(videoPageNo) && !mState.mIsDownloadMode) {
            // In streaming mode, a page not yet requested offers the download choice. A requested
            // page, or download mode, just reports that the download is running.
            showVideoDownloadSelectDialog(videoPageNo);
          } else {
            showVideoDownloadingNowDialog();
          }
        } else if (mState.mStorage.isExistInternalStorage()) {
          // 内部ストレージを使用する場合
          if(mState.mIsDownloadMode) {
            // With only internal storage, download mode reports the running download and streaming
            // mode offers the choice.
            showVideoDownloadingNowDialog();
          } else {
            showVideoDownloadSelectDialog(videoPageNo);
          }
        } else {
          // SDカードアンマウント時の対応
          showNotSDCardDialog();
        }
        // 動画ダウンロード案内ダイアログを表示済みの場合は出し直す
        if(mIsVideoDownloadExistisDialog && mState.getCurrentPageNo() == 1) {
          // The guidance dialog is dismissed and shown again so it sits on top of the dialog just
          // opened. This happens once, as the flag is then cleared.
          dismissDialog(0);
          showDialog(0);
          mIsVideoDownloadExistisDialog = false;
        }
      } else if(resultCode == AppConstants.RESULT_RETURN_FROM_TEXTSEARCH) {
        // After leaving search with back, the current id is written into the returned intent;
        // otherwise the chosen hit is highlighted.
        if(TextSearchActivity.mIsBackKeyPushed) {
          data.putExtra("index", mState.mDisplayId);
        } else {
          mTextHighLightAreasView.setChoiceTextHighLight(data.getIntExtra("choice_highlight", -1));
        }
      }
    }
  }      

  /** ------------------------- endregion Activity result hooks ---------------------- */
  
  /**
   * 全ダウンロード完了時のコールバックメソッド。<br>
   */
  @Override
  public void onCollectiveDownloadCompleted() {
    // The progress bar wrapper is hidden. A failure there is only logged, so the flag and the
    // listener still run.
    LinearLayout layout = (LinearLayout)findViewById(AppInfo.getIdIdentifier("downloadProgressBarWrapper"));
    try{
      layout.setVisibility(View.GONE);
    }catch(Exception e){
      DebugUtil.writeLog(TAG, "downloadProgressBarWrapper.setVisibilityでエラー");
    }
    // Static flag, shared with later instances. Once it is true, turnPage and the video paths no
    // longer treat the download as pending.
    mIsAllDownloadCompleted = true;
    
    createDownloadProcessListener(getIntent());    
    if(mDownloadProcessListener != null) {
      mDownloadProcessListener.setContext(this);
      mDownloadProcessListener.onDownloadCompleted(mState.mBookId);
    }
    // With all files present, a video on the current page can now play.
    transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), -1);
  }

  @Override
  public void onCollectiveDownloadStopped() {

  }

  /**
   * 指定されたページ番号へページを遷移させる。
   * @param nextPageNo 次のページ番号
   * @param course 遷移コース
   */
  public void turnPage(int nextPageNo, int course) {           
    // Link and page music are stopped before the video or the new page music is chosen.
    Util.releaseLinkAndPageMusic();
    transitionToVideoPlayerIfVideoExists(nextPageNo, course);

    // Page music plays only where transitionToVideoPlayerIfVideoExists does not open the player:
    // no video, download mode not started or still running, or no storage. The condition below is
    // the exact negation of that method's play branch.
    int videoPageNo = getVideoPageNoIfVideoExists(nextPageNo, course);
    String videoFileName = getVideoFileName(videoPageNo);	// アクティブな頁内の動画確認

    /***
     * 動画を再生しない場合はページ音楽を再生する
     */
    if (videoFileName == null ||
        (mState.mIsDownloadMode && (mCollectiveFileDownloader==null) && !mIsAllDownloadCompleted) ||
        (mState.mIsDownloadMode && (mCollectiveFileDownloader!=null) && (mCollectiveFileDownloader.isDownloading())) ||
        (!mState.mStorage.isExistInternalStorage() && !mState.mStorage.isSDCardMounted())) {  
      // ページ音楽再生
      startPageMusicIfMusicExists(nextPageNo, course);
    }

    // 前のページ番号を設定
    mPreviousPageNo = nextPageNo;

    trackTurnPageEvent(nextPageNo);
  }

  protected void trackTurnPageEvent(int pageNo) {
    // In a landscape spread, the smaller of the two page numbers is reported together with a
    // spread flag; for example, a spread of pages 6 and 7 reports 6.
    int targetPageNo = pageNo;
    if(mState.isLandscape() && mState.mIsSpread) {
      int leftPageNo = mState.getSpreadLeftPageNo(pageNo);
      int rightPageNo = mState.getSpreadRightPageNo(pageNo);
      if(leftPageNo > rightPageNo) {
        targetPageNo = rightPageNo;
      } else {
        targetPageNo = leftPageNo;
      }
    }
    mTracker.trackTurnPageEvent(targetPageNo, mState.isLandscape() && mState.mIsSpread);
  }

  /**
   * ページ遷移する時の動画再生処理。<br>
   * @param currentPageNo 現在のページ番号
   * @param course 遷移コース
   */
  public void transitionToVideoPlayerIfVideoExists(int currentPageNo, int course) {
    // Any link or page music is released first so it does not overlap the video.
    Util.releaseLinkAndPageMusic();

    // -1 is returned when the chosen page has no downloadable video.
    int videoPageNo = getVideoPageNoIfVideoExists(currentPageNo, course);

    // 動画が存在するかどうかの確認
    String videoFileName = getVideoFileName(videoPageNo);

    if (videoFileName != null) {
      // 保存先ストレージが存在するかの判定
      if (mState.mStorage.isExistInternalStorage() || mState.mStorage.isSDCardMounted()) {
        // In download mode, the video plays only after the whole-book download has finished or
        // while the downloader is idle. Otherwise the downloading dialog is shown.
        if(mState.mIsDownloadMode && mCollectiveFileDownloader ==null && !mIsAllDownloadCompleted) {
          // 動画のダウンロードが完了していないため動画再生を行わない
          showVideoDownloadingNowDialog();
        }
        else if(mState.mIsDownloadMode && mCollectiveFileDownloader != null && mCollectiveFileDownloader.isDownloading()) {
          showVideoDownloadingNowDialog();
        } else {
          // The player receives the stored movie path built from the book id and the file name.
          String videoFilePath = mState.mStorage.getSDCardMoviePath(
              mState.mBookId, videoFileName);

          transitionToVideoPlayer(videoFilePath, videoPageNo);
        }
      } else {
        // ストリーミングモードの場合
        if(!mState.mIsDownloadMode) {
          // Without any storage, only streaming mode shows a dialog; download mode stays silent.
          showNotSDCardDialogOnStreaming();
        }
      }
    }
  }

  /**
   * 動画ページが存在する場合は、動画ページ番号を返す。<br>
   * @param currentPageNo 現在のページ番号
   * @param course 遷移コース（-1でカレントページ）
   * @return 動画ページが存在しない場合は-1
   */
  public int getVideoPageNoIfVideoExists(int currentPageNo, int course) {
    // Course -1 checks the given page and falls back to the other spread page. Course 1 prefers
    // the left page, and any other value prefers the right. Example: in a spread of 6 (left) and 7
    // with current page 6 and no video on it, course -1 gives 7. The fallback page is not checked
    // for a video here.
    int videoPageNo = -1;

    // 横画面で見開きモードの場合のみ
    if(mState.isLandscape() && mState.mIsSpread) {
      // カレントページの場合
      if(course == -1) {
        videoPageNo = currentPageNo;
        if (getVideoFileName(videoPageNo) == null) {
          // 指定ページに動画が無ければ、もう片方のページで動画有無の確認
          if (currentPageNo == mState.getSpreadLeftPageNo(currentPageNo)) {
            videoPageNo = mState.getSpreadRightPageNo(currentPageNo);
          } else {
            videoPageNo = mState.getSpreadLeftPageNo(currentPageNo);
          }
        }
      }
      else if(course == 1){
        // 左ページ重視で動画有無の確認
        videoPageNo = mState.getSpreadLeftPageNo(currentPageNo);
        if(getVideoFileName(videoPageNo) == null) {
          // 左ページに動画がなければ右ページで動画有無の確認
          videoPageNo = mState.getSpreadRightPageNo(currentPageNo);
        }
      }
      else{
        // 右ページ重視で動画有無の確認
        videoPageNo = mState.getSpreadRightPageNo(currentPageNo);
        if(getVideoFileName(videoPageNo) == null) {
          // 右ページに動画が無ければ左ページで動画有無の確認
          videoPageNo = mState.getSpreadLeftPageNo(currentPageNo);
        }
      }
    } else {
      // 動画ページ番号はカレントページ番号と同一のため変更しない
      videoPageNo = currentPageNo;
    }

    // ページ番号が取れていて、動画をダウンロードする設定の場合のみ返す
    if (videoPageNo > -1 && isDownloadVideo(videoPageNo)) {
      // Returned only if the page record in the database allows video download, which the user can
      // turn off in the select dialog.
      return videoPageNo;
    }
    return -1;
  }

  /***
   * ページ音楽再生
   *
   * @param currentPageNo
   * @param course
   */
  public void startPageMusicIfMusicExists(int currentPageNo, int course) {
    // Any previous page music is released first, so at most one page player exists.
    if(mPageMusic != null) {
      mPageMusicPaused = false;
      mPageMusic.release();
      mPageMusic = null;
    }

    // The page is chosen the same way as in getVideoPageNoIfVideoExists, with -1, 1 and any other
    // course value.
    int musicPageNo = -1;

    // 横画面で見開きモードの場合のみ
    if(mState.isLandscape() && mState.mIsSpread) {
      // カレントページの場合
      if(course == -1) {
        musicPageNo = currentPageNo;
        if (getMusicFileName(musicPageNo) == null) {
          // 指定ページに音楽が無ければ、もう片方のページで音楽有無の確認
          if (currentPageNo == mState.getSpreadLeftPageNo(currentPageNo)) {
            musicPageNo = mState.getSpreadRightPageNo(currentPageNo);
          } else {
            musicPageNo = mState.getSpreadLeftPageNo(currentPageNo);
          }
        }
      }
      else if(course == 1){
        // 左ページ重視で音楽有無の確認
        musicPageNo = mState.getSpreadLeftPageNo(currentPageNo);
        if(getMusicFileName(musicPageNo) == null) {
          // 左ページに音楽がなければ右ページで音楽有無の確認
          musicPageNo = mState.getSpreadRightPageNo(currentPageNo);
        }
      }
      else{
        // 右ページ重視で音楽有無の確認
        musicPageNo = mState.getSpreadRightPageNo(currentPageNo);
        if(getMusicFileName(musicPageNo) == null) {
          // 右ページに音楽が無ければ左ページで音楽有無の確認
          musicPageNo = mState.getSpreadLeftPageNo(currentPageNo);
        }
      }
    } else {
      // 音楽ページ番号はカレントページ番号と同一のため変更しない
      musicPageNo = currentPageNo;
    }

    String musicFileName = getMusicFileName(musicPageNo);
    if (musicFileName != null) {
      // Music is read from the cache path and the body path. In streaming mode, a file not yet
      // cached is downloaded first, and pageMusicDownloaded calls this method again when the
      // download ends.
      String mpCachePath = mState.mStorage.getCacheSystemPath(musicFileName);
      String mpBodyPath = mState.mStorage.getBodySystemPath(mState.mBookId, musicFileName);

      // ストリーミングモードで未取得の場合
      if(!mState.mIsDownloadMode && !FileCache.isExists(mpCachePath)) {
        // ページ音楽のダウンロードを開始する
        pageMusicDownloadTaskStart(musicPageNo);

        // BGM keeps playing while the page music downloads.
        Util.resumeBgmMediaPlayer();
      }
      // 取得済みの場合の処理
      else {
        // A cached or downloaded file plays at once, after pausing other media unless BGM is
        // already paused.
        if(!mPaused) {
          Util.pauseMediaPlayer();
        }

        try {	
          // Opened from the cache path and the body path with the book key, as with BGM.
          FileDescriptor fd = FileCache.getFileDescriptor(mpCachePath, mpBodyPath, mState.mKey);
          mPageMusic = new MediaPlayer();
          mPageMusic.setDataSource(fd);

          mPageMusic.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp) {
              int ringerMode = mAudioMgr.getRingerMode();
              switch(ringerMode) {
              case AudioManager.RINGER_MODE_SILENT:
                break;

              case AudioManager.RINGER_MODE_VIBRATE:
                break;

              case AudioManager.RINGER_MODE_NORMAL:
                if(mState.mIsBackKeyPushed) {
                  // 何も処理しない
                } else {
                  // Started, then paused at once if link music is playing; BGM is paused in either
                  // case.
                  mp.start();	// mp is mPagemusic
                  if ((LinkListActivity.mMP != null) && LinkListActivity.mMP.isPlaying()) {
                    mPageMusic.pause();
                    mPageMusicPaused = true;
                  }
                  Util.pauseBgmMediaPlayer();
                }
                break;

              default :
                break;

              }
            }
          });

          // On completion the player is released and cleared, and BGM resumes.
          mPageMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
              mPageMusicPaused = false;
              mp.release();
              mPageMusic = null;

              // Bgmを再開させる
              Util.resumeBgmMediaPlayer();
            }
          });

          mPageMusic.prepare();
        } catch (Exception e) {
          // A failed open or prepare resumes BGM unless link music is playing.
          if((LinkListActivity.mMP == null) || !LinkListActivity.mMP.isPlaying()) {
            Util.resumeBgmMediaPlayer();
          }
          e.printStackTrace();
        }
      }
    } else {
      // No music on the page: the first call after onCreate leaves BGM alone, and later calls
      // resume it unless leaving or link music plays.
      if(mIsCreate) {
        mIsCreate = false;
      } else {
        if (!mState.mIsBackKeyPushed && ((LinkListActivity.mMP == null)
            || !LinkListActivity.mMP.isPlaying())) {
          Util.resumeBgmMediaPlayer();
        }
      }
    }
  }
  
  /**
   * Receives each downloaded page bitmap with its page number and view type; implemented by the
   * subclasses.
   */
  @Override
  public abstract void bitmapDownloaded(Bitmap bm, int pageNo, int viewType);

  /**
   * Draws the page for the current id; called after creation, after rotation and on return from
   * video.
   */
  public abstract void showCurrentPage();

  public abstract Boolean turnPageCourseLeft();

  public abstract Boolean turnPageCourseRight();
  
  // 画質向上DL
  /**
   * 詳細ビットマップをダウンロードするタスクを登録する。
   * @param pageNo ページ番号
   * @param viewType
   */
  public void getDetailBitmap(int pageNo, int viewType) {
    // Queues the 3 by 3 detail tiles of one page. Tile i is named from row i / 3 + 1 and column i
    // % 3 + 1, so i = 5 gives "x2y3". Tiles are fetched from the book URL under "3/g_" plus the
    // page number.
    int divNum = 9;

    Log.v("CLM_HD", "detail:[" + pageNo + "] task added.");
    for(int i = 0; i < divNum; i++) {
      String file_name = "x" + (i / 3 + 1) + "y" + (i % 3 + 1);
      String uri = mState.mBookUrl + "3/g_" + pageNo + "/" + file_name + ".jpg" + mState.mAuthorString;
      String cacheFilePath = mState.mStorage.getCacheZoomPagePath(pageNo, file_name + ".jpg");

      // An OutOfMemoryError while queueing retries the same tile after five seconds on a timer.
      try {
        DownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i, viewType);
      } catch(OutOfMemoryError e) {
        DebugUtil.writeLog(TAG, e.getMessage());
        DelayDownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i, viewType);
      }
    }
  }

  public void getHDBitmap(int pageNo, int viewType) {
    Log.v("CLM_HD", "HD:[" + pageNo + "] task added.");
    // The tile count is the product of the two HD divisions, so 4 and 3 give 12 tiles. Names use i
    // / first division + 1 and i % first division + 1, so i = 5 with a first division of 4 gives
    // "x2y2".
    int divNum = mState.mHDDivPerPageArray[0] * mState.mHDDivPerPageArray[1];

    for(int i = 0; i < divNum; i++) {
      String file_name = "x" + (i / mState.mHDDivPerPageArray[0] + 1) + "y" + (i % mState.mHDDivPerPageArray[0] + 1);
      // HD tiles live under "ipad/4/g_" plus the page number, below the book URL.
      String uri = mState.mBookUrl + "ipad/4/g_" + pageNo + "/" + file_name + ".jpg" + mState.mAuthorString;
      String cacheFilePath = mState.mStorage.getCacheHDZoomPagePath(pageNo, file_name + ".jpg");

      try {
        DownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, viewType);
      } catch (OutOfMemoryError e) {
        DebugUtil.writeLog(TAG, e.getMessage());
        DelayDownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, viewType);
      }
    }
  }

  /**
   * 動画ダウンロードタスクを開始させる。<br>
   * @param videoPageNo 動画ページ番号
   */
  private void videoDownloadTaskStart(int videoPageNo) {
    // The task starts only when the movie file is not already at its storage path; it reports
    // through videoDownloaded.
    String videoFileName = getVideoFileName(videoPageNo);
    String videoFilePath = mState.mStorage.getSDCardMoviePath(
        mState.mBookId, videoFileName);

    if (!FileCache.isExists(videoFilePath)) {
      VideoDownloadTask task = new VideoDownloadTask(this, videoFileName, videoFilePath, 
          mState.mBookId, mState.mBookUrl, mState.mAuthorString,
          mState.mKey, videoPageNo, mState.mIsDrm);
      task.execute(new String[] {});
    }
  }

  private void pageMusicDownloadTaskStart(int musicPageNo) {
    String pageMusicFileName = getMusicFileName(musicPageNo);
    // Reports through pageMusicDownloaded with the page number.
    PageMusicDownloadTask task = new PageMusicDownloadTask(this, pageMusicFileName,
        mState.mBookId, mState.mBookUrl, mState.mStorage, mState.mAuthorString,
        mState.mKey, musicPageNo, mState.mIsDrm);
    task.execute(new String[] {});
  }

  /**
   * Chooses one task per tile, passing the tile index 1-based. While the whole-book download runs,
   * the tile downloads at the default sleep. A tablet in portrait or at API level BUILD_HONYCOMB
   * and above, or an intent saying the book is downloaded, downloads at 100 ms. A cached tile with
   * the SD-card flag off is only shown. Anything else downloads at the current sleep. && binds
   * tighter than ||, so the downloaded flag alone selects the second case.
   */
  private boolean DownloadDetailPageBitmap(String uri, String cacheFilePath, int pageNo, int i, int viewType) {
    if(mCollectiveFileDownloader!=null && mCollectiveFileDownloader.isDownloading()) {
      setDetailPageBitmapDownloadManagerSleepTime();
      DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(this, mState.mOpt, 
          cacheFilePath, pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
      task.setUri(uri);
      mState.mDetailPageBitmapDownloadManager.addTask(task);
    }
    // 画質向上DLを動的に有効/無効にする
    else if((mState.isPortrait() || Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB) && mState.isTablet() || mIsDownloadCompleted) {
      DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(this, mState.mOpt, 
          cacheFilePath, pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
      task.setUri(uri);
      mState.mDetailPageBitmapDownloadManager.setThreadSleepTime(100);
      mState.mDetailPageBitmapDownloadManager.addTask(task);
    } else if(FileCache.isExists(cacheFilePath) && !mState.mIsSDCard) {
      DetailPageBitmapShowTask task = new DetailPageBitmapShowTask(this, mState.mOpt, cacheFilePath, 
          pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
      task.setUri(uri);
      mState.mDetailPageBitmapShowManager.addTask(task);
    } else {
      DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(this, mState.mOpt, 
          cacheFilePath, pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
      task.setUri(uri);
      mState.mDetailPageBitmapDownloadManager.addTask(task);
    }
    // Always true.
    return true;
  }

  /**
   * Same four cases as DownloadDetailPageBitmap, for HD tiles, with a 25 ms manager sleep in the
   * second case.
   */
  private boolean DownloadHDPageBitmap(String uri, String cacheFilePath, int pageNo, int i, int viewType) {
    // HDDownloader
    if(mCollectiveFileDownloader!=null && mCollectiveFileDownloader.isDownloading()) {
      setHDPageBitmapDownloadManagerSleepTime();
      HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(this, mState.mOpt, cacheFilePath,
          pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
      task.setUri(uri);
      mState.mHDPageBitmapDownloadManager.addTask(task);
    }
    // 画質向上DLを動的に有効/無効にする
    else if((mState.isPortrait() || Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB) && mState.isTablet() || mIsDownloadCompleted) {
      HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(this, mState.mOpt, cacheFilePath, 
          pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
      task.setUri(uri);
      mState.mHDPageBitmapDownloadManager.setThreadSleepTime(25);
      mState.mHDPageBitmapDownloadManager.addTask(task);
    } else if(FileCache.isExists(cacheFilePath) && !mState.mIsSDCard) {
      HDPageBitmapShowTask task = new HDPageBitmapShowTask(this, mState.mOpt, cacheFilePath, 
          pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
      task.setUri(uri);
      mState.mHDPageBitmapShowManager.addTask(task);
    } else {
      HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(this, mState.mOpt, cacheFilePath, 
          pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
      task.setUri(uri);
      mState.mHDPageBitmapDownloadManager.addTask(task);
    }
    return true;
  }

  /**
   * 見開き時に左右のページの拡大画像を取得させるメソッド。<br>
   * @param pageNo
   */
  public void getSpreadDetailPageBitmap(int pageNo) {
    // View type 2 is the left page and 3 the right; a spread page outside 1 to mPageCount is
    // skipped.
    if (mState.getSpreadLeftPageNo(pageNo) > 0 && mState.getSpreadLeftPageNo(pageNo) <= mState.mPageCount) {
      getDetailBitmap(mState.getSpreadLeftPageNo(pageNo), 2);
    }
    if (mState.getSpreadRightPageNo(pageNo) > 0 && mState.getSpreadRightPageNo(pageNo) <= mState.mPageCount) {
      getDetailBitmap(mState.getSpreadRightPageNo(pageNo), 3);
    }
  }

  /**
   * 見開き時に左右のページの高解像度画像を取得させるメソッド。<br>
   * @param pageNo
   */  
  public void getSpreadHDPageBitmap(int pageNo) {
    // Same as getSpreadDetailPageBitmap, for HD tiles.
    if (mState.getSpreadLeftPageNo(pageNo) > 0 && mState.getSpreadLeftPageNo(pageNo) <= mState.mPageCount) {
      getHDBitmap(mState.getSpreadLeftPageNo(pageNo), 2);
    }
    if (mState.getSpreadRightPageNo(pageNo) > 0 && mState.getSpreadRightPageNo(pageNo) <= mState.mPageCount) {
      getHDBitmap(mState.getSpreadRightPageNo(pageNo), 3);
    }
  }

  /***
   * 詳細画像で表示を更新してよいかのチェック
   *
   */
  public final Boolean isDetailPageBitmapUpdatable(Bitmap bit) {
    // Each condition can only lower the result. A tile is drawn only if the viewer runs, the
    // bitmap exists, detail mode is active and, in spread mode, the page size is 2 or 3.
    // getHDBitmap(int) clears the detail flag, so late detail tiles are dropped after a switch.
    Boolean result = true;
    if(ViewerState.mIsStopped) {
      // ステートで処理無し
      result = false;
    }
    if (bit == null) {
      result = false;
    }
    if((mState.mPageSize != 3) && (mState.mPageSize != 2) && mState.mIsSpread) {
      // 見開き表示かつ詳細サイズでない場合

      result = false;
    }
    if(!mState.mHasGetDetailBitmap) {

      result = false;
    }

    return result;
  }

  /**
   * Same gate for HD tiles, without the page-size check; getDetailBitmap(int) clears the HD flag.
   */
  public final boolean isHDPageBitmapUpdatable(Bitmap bit) {
    boolean result = true;
    if (ViewerState.mIsStopped) {
      // ステートで処理無し
      result = false;
    }
    if (bit == null) {
      result = false;
    }
    if (!mState.mHasGetHDBitmap) {
      result = false;
    }
    return result;
  }

  /***
   * ページビットマップ（1枚分だけ）の取得
   *
   */
  final Bitmap getOriginalPageBitmapByPageNo(int pageNo, int viewType) {
    // ＵＲＬ（サーバ）とFilePath（キャッシュ）
    String uri = mState.mBookUrl + "1/" + pageNo + ".jpg" + mState.mAuthorString;
    // The low-resolution page comes from "1/" plus the page number under the book URL, cached per
    // page.
    String cacheFilePath = mState.mStorage.getCachePagePath(pageNo);
    // 画像の取得
    Bitmap bit = mState.GetPageBitmap(cacheFilePath, uri, pageNo, viewType);
    // Scaled to the divided book size before the pen overlay is drawn on it.
    bit = mState.changeBitmapSize(bit, mState.getBookDivWi(), mState.getBookDivHi());
    // 画像が存在しなかった場合
    if (bit == null) {
      bit = null;
    }
    // 画像が存在した場合
    else {
      // ベースビットマップに書込
      Canvas canvas = new Canvas(bit);
      // PenBitmapの書込
      Bitmap penBit = mState.getPenImage(pageNo);
      // The pen overlay is stretched over the whole page, whatever its own size.
      if (penBit != null) {
        // 入力するbitmapの指定
        Rect srcPenRect = new Rect(0, 0, penBit.getWidth(), penBit.getHeight());
        // 出力するbitmap領域の指定
        Rect destPenRect = new Rect(0, 0, bit.getWidth(), bit.getHeight());
        // canvasにpenBitmapを書込
        canvas.drawBitmap(penBit, srcPenRect, destPenRect, null);
      }
    }
    return bit;
  }

  /**
   * ページ画像の左右ページ結合メソッド。
   * 注意点：メモリ的に問題のある処理なので削除をはさむ事！！！
   */
  final Bitmap conflateSpreadLeftAndRightPageBitmap(Bitmap leftPageBitmap, 
      Bitmap rightPageBitmap, boolean addPen) {
    // The output is two pages wide at the current page size: bookWi 600, bookHi 800 and page size
    // 2 give 2400 by 1600 in RGB_565. Both inputs are recycled after drawing, so callers must not
    // use them afterwards.
    System.gc();
    // 結合後のビットマップを生成
    Bitmap offscreen = Bitmap.createBitmap(
        mState.getBookWi() * mState.mPageSize * 2, 
        mState.getBookHi() * mState.mPageSize, 
        Bitmap.Config.RGB_565);
    // ベースビットマップに書込
    Canvas offCanvas = new Canvas(offscreen);
    // 入力するbitmapの指定
    Rect leftPageSrc = new Rect(0, 0, leftPageBitmap.getWidth(), leftPageBitmap.getHeight());
    // 出力するbitmap領域の指定
    Rect leftPageDest = new Rect(0, 0, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
    // canvasにleftPageBitmapを書込
    offCanvas.drawBitmap(leftPageBitmap, leftPageSrc, leftPageDest, null);
    leftPageBitmap.recycle();

    // 入力するbitmapの指定
    Rect rightPageSrc = new Rect(0, 0, rightPageBitmap.getWidth(), rightPageBitmap.getHeight());
    // 出力するbitmap領域の指定
    Rect rightPageDest = new Rect(mState.getBookWi() * mState.mPageSize, 0, mState.getBookWi() * mState.mPageSize * 2, mState.getBookHi() * mState.mPageSize);
    // canvasにrightPageBitmapを書込
    offCanvas.drawBitmap(rightPageBitmap, rightPageSrc, rightPageDest, null);
    rightPageBitmap.recycle();

    // The pen overlays are taken for the current page number, not for the input bitmaps, and each
    // is recycled after drawing.
    if(addPen) {
      // 左ページのPen表示
      Bitmap leftPenBitmap = getSpreadLeftPenBitmap(mState.getCurrentPageNo(), 2);
      if (leftPenBitmap != null) {
        // 入力するbitmapの指定
        Rect srcPenRect = new Rect(0, 0, leftPenBitmap.getWidth(), leftPenBitmap.getHeight());
        // 出力するbitmap領域の指定
        Rect destPenRect = new Rect(0, 0, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
        // canvasにpenBitmapを書込
        offCanvas.drawBitmap(leftPenBitmap, srcPenRect, destPenRect, null);
        leftPenBitmap.recycle();
      }
      // 右ページのPen表示
      Bitmap rightPenBitmap = getSpreadRightPenBitmap(mState.getCurrentPageNo(), 3);
      if (rightPenBitmap != null) {
        // 入力するbitmapの指定
        int marginLeft = mState.getBookWi() * mState.mPageSize;
        int w = mState.getBookWi() * mState.mPageSize;
        int h = mState.getBookHi() * mState.mPageSize;
        Rect srcPenRect = new Rect(0, 0, rightPenBitmap.getWidth(), rightPenBitmap.getHeight());
        // 出力するbitmap領域の指定
        Rect destPenRect = new Rect(marginLeft, 0, w + marginLeft, h);
        // canvasにpenBitmapを書込
        offCanvas.drawBitmap(rightPenBitmap, srcPenRect, destPenRect, null);
        rightPenBitmap.recycle();
      }
    }

    return offscreen;
  }

  /**
   * オリジナルページ画像の左右ページ結合メソッド。<br>
   * 注意点：メモリ的に問題のある処理なので削除をはさむ事！！！<br>
   */
  public Bitmap conflateOriginalSpreadLeftAndRightPageBitmap(Bitmap leftPageBitmap
      , Bitmap rightPageBitmap
      , int pageNo
      , boolean addPen) {
    // Same merge at the divided book size, 2 × bookDivWi wide; the pen overlays here follow the
    // pageNo argument.
    System.gc();
    // 結合後のビットマップを生成
    Bitmap offscreen = Bitmap.createBitmap(mState.getBookDivWi() * 2, 
        mState.getBookDivHi(), 
        Bitmap.Config.RGB_565);
    // ベースビットマップに書込
    Canvas offCanvas = new Canvas(offscreen);
    // 入力するbitmapの指定
    Rect leftPageSrc = new Rect(0, 0, leftPageBitmap.getWidth(), leftPageBitmap.getHeight());
    // 出力するbitmap領域の指定
    Rect leftPageDest = new Rect(0, 0, mState.getBookDivWi(), mState.getBookDivHi());
    // canvasにleftPageBitmapを書込
    offCanvas.drawBitmap(leftPageBitmap, leftPageSrc, leftPageDest, null);
    leftPageBitmap.recycle();

    // 入力するbitmapの指定
    Rect rightPageSrc = new Rect(0, 0, rightPageBitmap.getWidth(), rightPageBitmap.getHeight());
    // 出力するbitmap領域の指定
    Rect rightPageDest = new Rect(mState.getBookDivWi(), 0, mState.getBookDivWi() * 2, mState.getBookDivHi());
    // canvasにrightPageBitmapを書込
    offCanvas.drawBitmap(rightPageBitmap, rightPageSrc, rightPageDest, null);
    rightPageBitmap.recycle();

    if(addPen) {
      // 左ページのPen表示
      Bitmap leftPenBitmap = getSpreadLeftPenBitmap(pageNo, 2);
      if (leftPenBitmap != null) {
        // 入力するbitmapの指定
        Rect srcPenRect = new Rect(0, 0, leftPenBitmap.getWidth(), leftPenBitmap.getHeight());
        // 出力するbitmap領域の指定
        Rect destPenRect = new Rect(0, 0, mState.getBookDivWi(), mState.getBookDivHi());
        // canvasにpenBitmapを書込
        offCanvas.drawBitmap(leftPenBitmap, srcPenRect, destPenRect, null);
        leftPenBitmap.recycle();
      }
      // 右ページのPen表示
      Bitmap rightPenBitmap = getSpreadRightPenBitmap(pageNo, 3);
      if (rightPenBitmap != null) {
        // 入力するbitmapの指定
        int marginLeft = mState.getBookDivWi();
        int w = mState.getBookDivWi();
        int h = mState.getBookDivHi();
        Rect srcPenRect = new Rect(0, 0, rightPenBitmap.getWidth(), rightPenBitmap.getHeight());
        // 出力するbitmap領域の指定
        Rect destPenRect = new Rect(marginLeft, 0, w + marginLeft, h);
        // canvasにpenBitmapを書込
        offCanvas.drawBitmap(rightPenBitmap, srcPenRect, destPenRect, null);
        rightPenBitmap.recycle();
      }
    }
    return offscreen;
  }

  /***
   * PNG画像の左右結合
   *
   * @param leftPNGBitmap
   * @param rightPNGBitmap
   * @return
   */
  final Bitmap conflateSpreadLeftAndRightPNGBitmap(Bitmap leftPNGBitmap, Bitmap rightPNGBitmap) {
    // 結合後のビットマップを生成
    Bitmap offscreen = Bitmap.createBitmap(
        mState.getBookWi() * mState.mPageSize * 2, 
        mState.getBookHi() * mState.mPageSize, 
        Bitmap.Config.ARGB_4444);
    // ベースビットマップに書込
    Canvas offCanvas = new Canvas(offscreen);
    // 左ページを書込
    offCanvas.drawBitmap(leftPNGBitmap, 0, 0, null);
    // 右ページを書込
    offCanvas.drawBitmap(rightPNGBitmap, mState.getBookWi() * mState.mPageSize, 0, null);

    // PNGBitmapの解放
    leftPNGBitmap.recycle();
    // Both inputs are recycled, so callers must not reuse them. The result is ARGB_4444, which
    // keeps transparency, and the inputs are drawn unscaled at x 0 and x bookWi × pageSize.
    rightPNGBitmap.recycle();
    return offscreen;
  }

  /***
   * ビットマップをImageViewに張り付けるメソッド
   *
   */
  public void setBitmapOnImageView(ImageView iView, Bitmap bit, int index) {
    // 画像をイメージビューにセット
    iView.setImageBitmap(bit);
  }
 
  /**
   * Applies mState.mIsVisibleMenu. When the menu is shown, the page links and highlights are also
   * redrawn for the current page.
   */
  public void displayOrHideMenuAndNavigation() {
    // メニュー表示の場合
    if(mState.mIsVisibleMenu) {
      displayNavigationBar();
      displayMenuBar();
      // PageLinkの表示更新
      mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo(), true);
      // TextHighLightの表示更新
      mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo(), true);
    }
    // メニュー非表示の場合
    else {
      hideNavigationBar();
      hideMenuBar();
    }
  }

  /**
   * ナビゲーションバー表示時のアニメーション設定。<br>
   * @return トランスレートアニメーション
   */
  public TranslateAnimation getTranslateAnimation() {
    // The bar starts three of its own heights above its place and slides in over 275 ms;
    // hideNavigationBar reverses the motion.
    TranslateAnimation translate = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_SELF, 0,
        TranslateAnimation.RELATIVE_TO_SELF, 0, 
        TranslateAnimation.RELATIVE_TO_SELF, -3, 
        TranslateAnimation.RELATIVE_TO_SELF, 0);
    translate.setDuration(275);
    return translate;
  }

  /**
   * ナビゲーションバーを画面上に表示させる。<br>
   * ダウンロード中はダウンロードバーも表示する。
   */
  public void displayNavigationBar() {
    // Shows the navigation bar with the slide-in animation.
    RelativeLayout menu = (RelativeLayout)findViewById(AppInfo.getIdIdentifier("NavigationBar"));
    menu.setVisibility(View.VISIBLE);
    TranslateAnimation translate = getTranslateAnimation();
    menu.setAnimation(translate);
    // ダウンロード中の場合のみダウンロードバーを表示する
    if(mCollectiveFileDownloader!=null && mCollectiveFileDownloader.isDownloading()) {
      // The download bar shows only while the whole-book download runs, sliding in together with
      // the navigation bar.
      LinearLayout downloadProgressBarWrapper = (LinearLayout)findViewById(AppInfo.getIdIdentifier("downloadProgressBarWrapper"));
      downloadProgressBarWrapper.setVisibility(View.VISIBLE);
      downloadProgressBarWrapper.setAnimation(translate);
    }
  }

  /**
   * メニューバーを表示させる。
   */
  public void displayMenuBar() {
    // Slides up from three of its heights below over 275 ms.
    LinearLayout menu = (LinearLayout)findViewById(AppInfo.getIdIdentifier("MenuBar"));
    menu.setVisibility(View.VISIBLE);
    TranslateAnimation translate = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_SELF, 0,
        TranslateAnimation.RELATIVE_TO_SELF, 0, 
        TranslateAnimation.RELATIVE_TO_SELF, 3, 
        TranslateAnimation.RELATIVE_TO_SELF, 0);
    translate.setDuration(275);
    menu.setAnimation(translate);
  }

  /**
   * Fills the navigation bar texts and wires its buttons. The page name defaults to a label with
   * the page number and is replaced by the title of any contents entry pointing to that page; when
   * several match, the last one wins.
   */
  public void getNavigation() {
    // 現在ページ名は、コンテンツに現在頁が登録されていればそのタイトルをセットする
    // デフォルトは「第?ページ」
    int page_num = mState.getCurrentPageNo();
    // Page numbers beyond mPageCount are shown as the last page.
    if(page_num > mState.mPageCount) page_num = mState.mPageCount;
    String page_name = "第" + page_num + "ページ";
    for(int i = 0; i < contents.size(); ++i) {
      Content content = contents.get(i);
      if(page_num == content.getDestPage()){
        page_name = content.getTitle();
      }
    }

    RelativeLayout view = (RelativeLayout)findViewById(AppInfo.getIdIdentifier("NavigationBar"));
    LinearLayout layout1 = (LinearLayout)view.findViewById(AppInfo.getIdIdentifier("LinearLayout01"));
    TextView pageNameView = (TextView)layout1.findViewById(AppInfo.getIdIdentifier("PageName"));
    // The page name gets 60% of the display width, for example 432 px on a 720 px display.
    pageNameView.setLayoutParams(new LinearLayout.LayoutParams((int)(mState.mDisplayInfo.getWidthPixels() * 0.6), LinearLayout.LayoutParams.WRAP_CONTENT));
    pageNameView.setText(page_name);
    LinearLayout layout2 = (LinearLayout)view.findViewById(AppInfo.getIdIdentifier("LinearLayout02"));
    TextView currentPageNoView = (TextView)layout2.findViewById(AppInfo.getIdIdentifier("CurrentPageNo"));
    TextView totalPageNoView = (TextView)layout2.findViewById(AppInfo.getIdIdentifier("TotalPageNo"));
    currentPageNoView.setText(String.valueOf(page_num));
    totalPageNoView.setText(String.valueOf(mState.mPageCount));
    // 見開きの場合には左右のページ番号をセットすること
    if(mState.isLandscape() && mState.mIsSpread) {
      // 右綴じの場合
      if(mState.isToRight()) {
        // In a right-bound spread the label reads right page then left, such as "7-6"; in a
        // left-bound one it reads left then right, such as "6-7". When the pair reaches past the
        // book, the plain number stays.
        if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) > 0 && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) <= mState.mPageCount) {
          currentPageNoView.setText(mState.getSpreadRightPageNo(mState.getCurrentPageNo()) + "-" + mState.getSpreadLeftPageNo(mState.getCurrentPageNo()));
        }
      } else {
        if (mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) > 0 && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) <= mState.mPageCount) {
          currentPageNoView.setText(mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) + "-" + mState.getSpreadRightPageNo(mState.getCurrentPageNo()));
        }
      }
    }

    setNavigationClickEvent();
  }

  /**
   * The book shelf button leaves the viewer; the other button opens help.
   */
  public void setNavigationClickEvent() {
    RelativeLayout view = (RelativeLayout)findViewById(AppInfo.getIdIdentifier("NavigationBar"));
    ImageButton transitionToBookShelfButton = (ImageButton)view.findViewById(AppInfo.getIdIdentifier("TransitionToBookShelfButton"));
    transitionToBookShelfButton.setOnClickListener(new ImageButton.OnClickListener() {
      @Override
      public void onClick(View v) {
        transitionToBookShelf();
      }
    });
    // iv other button
    ImageButton transitionToHelpButton = (ImageButton)view.findViewById(AppInfo.getIdIdentifier("OtherButton"));
    transitionToHelpButton.setOnClickListener(new ImageButton.OnClickListener() {
      @Override
      public void onClick(View v) {
        pageHelp();
      }
    });
  }

  // 検索ツールがない場合は検索ボタン非表示
  public void getMenu() {
    // The search button is hidden when the book has no search tool; the listeners are set either
    // way.
    LinearLayout view = (LinearLayout)findViewById(AppInfo.getIdIdentifier("MenuBar"));
    if(!mState.mBook.isSearchTool()) {
      ImageButton searchButton = (ImageButton)view.findViewById(AppInfo.getIdIdentifier("SearchButton"));
      searchButton.setVisibility(View.GONE);
    }
    setMenuClickEvent();
  }

  public void setMenuClickEvent() {
    LinearLayout view = (LinearLayout)findViewById(AppInfo.getIdIdentifier("MenuBar"));
    ImageButton searchButton = (ImageButton)view.findViewById(AppInfo.getIdIdentifier("SearchButton"));
    ImageButton linkButton = (ImageButton)view.findViewById(AppInfo.getIdIdentifier("LinkButton"));
    ImageButton bookInfoButton = (ImageButton)view.findViewById(AppInfo.getIdIdentifier("BookInfoButton"));
    ImageButton personalButton = (ImageButton)view.findViewById(AppInfo.getIdIdentifier("PersonalButton"));

    searchButton.setOnClickListener(new ImageButton.OnClickListener() {
      @Override
      public void onClick(View v) {
        transitionToTextSearch(false);
      }
    });
    bookInfoButton.setOnClickListener(new ImageButton.OnClickListener() {
      @Override
      public void onClick(View v) {
        transitionToThumbnail();
      }
    });
    personalButton.setOnClickListener(new ImageButton.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPersonalDialog();
      }
    });
    // The link button shows only when isLinkExists finds a book or user link for the current page
    // or spread, and its listener is set only then.
    if (!isLinkExists(mState.getCurrentPageNo())) {
      linkButton.setVisibility(View.GONE);
    } else {
      linkButton.setVisibility(View.VISIBLE);
      linkButton.setOnClickListener(new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
          transitionToLink();
        }
      });
    }
  }

  /**
   * ナビゲーションバーとダウンロードバーを非表示にさせる。
   */
  public void hideNavigationBar() {
    // Hides both bars by sliding them up three heights over 275 ms; the download bar is hidden
    // even when no download runs.
    TranslateAnimation translate = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_SELF, 0,
        TranslateAnimation.RELATIVE_TO_SELF, 0, 
        TranslateAnimation.RELATIVE_TO_SELF, 0, 
        TranslateAnimation.RELATIVE_TO_SELF, -3);
    translate.setDuration(275);
    RelativeLayout navi = (RelativeLayout)findViewById(AppInfo.getIdIdentifier("NavigationBar"));
    navi.setAnimation(translate);
    navi.setVisibility(View.GONE);
    LinearLayout downloadProgressBarWrapper = (LinearLayout)findViewById(AppInfo.getIdIdentifier("downloadProgressBarWrapper"));
    downloadProgressBarWrapper.setAnimation(translate);
    downloadProgressBarWrapper.setVisibility(View.GONE);
  }

  /**
   * メニューバーを非表示にさせる。
   */
  public void hideMenuBar() {
    // Slides the menu bar down three heights over 275 ms, then hides it.
    LinearLayout menu = (LinearLayout)findViewById(AppInfo.getIdIdentifier("MenuBar"));
    TranslateAnimation translate = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_SELF, 0,
        TranslateAnimation.RELATIVE_TO_SELF, 0, 
        TranslateAnimation.RELATIVE_TO_SELF, 0, 
        TranslateAnimation.RELATIVE_TO_SELF, 3);
    translate.setDuration(275);
    menu.setAnimation(translate);
    menu.setVisibility(View.GONE);
  }

  // 初期化（非表示）
  public void initNavigationBar() {
    ((RelativeLayout)findViewById(AppInfo.getIdIdentifier("NavigationBar"))).setVisibility(View.GONE);
  }

  /**
   * 全ダウンロード処理のプログレスバーを初期化する。<br>
   */
  private void resetDownloadProgressBar() {
    // After rotation, the downloader is given the progress bar view from the rebuilt layout.
    if(mCollectiveFileDownloader!= null && mCollectiveFileDownloader.isDownloading()) {
      ProgressBar downloadProgressBar = (ProgressBar)findViewById(AppInfo.getIdIdentifier("downloadProgressBar"));
      mCollectiveFileDownloader.resetDownloadProgressBar(downloadProgressBar);
    }
  }

  public void initMenuBar() {
    ((LinearLayout)findViewById(AppInfo.getIdIdentifier("MenuBar"))).setVisibility(View.GONE);
  }

  /**
   * True when the book has at least one contents entry.
   */
  boolean isIndexExists() {
    if (contents.size() > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * 現在ページにリンクが存在しているかをチェックする。<br>
   * 見開き時は左右ページ両方のチェックを行う。<br>
   * @param pageNo 現在ページ番号
   * @return リンクが存在する場合にtrue
   */
  boolean isLinkExists(int pageNo) {
    // The user's own links count too: those of the spread's two pages, one of which is pageNo.
    ArrayList<Link> allLinks = new ArrayList<Link>(links);
    LinkModel linkModel = LinkModel.getInstance(this);
    allLinks.addAll(linkModel.getLinks(mState.mBookId, mState.getSpreadLeftPageNo(pageNo)));
    allLinks.addAll(linkModel.getLinks(mState.mBookId, mState.getSpreadRightPageNo(pageNo)));
    for (Link link : allLinks) {
      int linkPageNo = link.getPage();
      // 縦画面または非見開き時
      if(mState.isPortrait() || !mState.mIsSpread) {
        if (linkPageNo == pageNo) {
          return true;
        }
      }
      // 横画面で見開き時
      else {
        if(linkPageNo == mState.getSpreadLeftPageNo(pageNo) || linkPageNo == mState.getSpreadRightPageNo(pageNo)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 現在のページの動画があるかないかを判断する。<br>
   * @param pageNo 現在のページ番号
   * @return 動画が存在する場合は動画ファイル名
   */
  String getVideoFileName(int pageNo) {
    // Returns the movie of the first page record with that number whose movie is neither null nor
    // empty, or null otherwise, which callers treat as no video.
    for (Page page : pages) {
      if (pageNo == page.getPageNo()) {
        if (page.getMovie() != null && !page.getMovie().equals("")) {
          return page.getMovie();
        }
      }
    }
    return null;
  }

  /**
   * 現在のページの音楽があるかないかを判断する。<br>
   * @param pageNo 現在のページ番号
   * @return 音楽が存在する場合は音楽ファイル名
   */
  String getMusicFileName(int pageNo) {
    // Same as getVideoFileName, for the music field.
    for (Page page : pages) {
      if (pageNo == page.getPageNo()) {
        if (page.getMusic() != null && !page.getMusic().equals("")) {
          return page.getMusic();
        }
      }
    }
    return null;
  }

  // 現在のScaleを取得
  public final float getScaleByImageView(ImageView view) {
    // Reads the x scale from the view's image matrix.
    Matrix matrix = view.getImageMatrix();
    float[] matrixValues = new float[9];
    matrix.getValues(matrixValues);
    return matrixValues[Matrix.MSCALE_X];
  }

  /**
   * Builds a scale-and-centre matrix for a fixed zoom level. In landscape without spread, level 1
   * is checked against level 0; if it would not enlarge the page, mState.mZoomLevel is incremented
   * and the scale is recomputed from that field's magnification. A tablet in portrait at level 0
   * fits the width: 800 px over a 1600 px book gives 0.5.
   */
  Matrix getMatrix(int zoomLevel) {
    Matrix matrix = new Matrix();
    float bookH = mState.getBookHf() * mState.mPageSize;
    float bookW = mState.getBookWf() * mState.mPageSize;
    // 指定ズームレベルでのpostScale
    float postScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(),
        mState.mDisplayInfo.getHeightPixels(), bookW, bookH,
        mState.getOrientation(), mState.getMagnification(zoomLevel), mState.mIsSpread);

    // 一つ前のズームレベル
    int preZoomLevel = zoomLevel - 1;
    // 横画面で非見開きの時のみ
    if(preZoomLevel == 0 && mState.isLandscape() && !mState.mIsSpread) {
      // 一つ前のズームレベルのscaleを取得
      float prePostScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(), 
          mState.mDisplayInfo.getHeightPixels(), 
          bookW, bookH,
          mState.getOrientation(), mState.getMagnification(preZoomLevel), mState.mIsSpread);
      // 指定ズームレベルのscaleが前のズームレベル以下の場合
      if(prePostScale >= postScale) {
        // 次のズームレベルに進めたscaleを取得する
        mState.mZoomLevel++;
        postScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(), 
            mState.mDisplayInfo.getHeightPixels(), 
            bookW, bookH,
            mState.getOrientation(), mState.getMagnification(mState.mZoomLevel), mState.mIsSpread);
      }
    }
    // タブレット縦画面の時のみ且つ最小ズームレベルの場合
    if(mState.isPortrait() && mState.isTablet() && zoomLevel == 0) {
      postScale = (float)mState.mDisplayInfo.getWidthPixels() / bookW;
    }

    matrix.postScale(postScale, postScale);
    // 被写体の中心座標と表示可能領域の中心座標が一致するように設定
    float transX = ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), 
        bookW, postScale, mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
    float transY = ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), 
        bookH, postScale, mState.getOrientation());
    matrix.postTranslate(transX, transY);

    // The values are read back only for the debug log.
    float[] values = new float[9];
    matrix.getValues(values);
    Log.d("getMatrix", "zoomLevel="+zoomLevel);
    Log.d("getMatrix", "postScale="+postScale);
    Log.d("getMatrix", "MSCALE_X="+values[Matrix.MSCALE_X]);
    Log.d("getMatrix", "MSCALE_Y="+values[Matrix.MSCALE_Y]);
    return matrix;
  }

  /**
   * Pinch version of getMatrix, with the continuous level passed straight to getPostScale.
   * floor(level - 1) is 0 for levels from 1 up to but not including 2, such as 1.4. If level 0's
   * scale is then at least as large, the level is raised by one, to 2.4 in that example, stored in
   * pinchOutLevel and used for the scale.
   */
  Matrix getPinchMatrix(float zoomLevel) {
    Matrix matrix = new Matrix();
    float bookH = mState.getBookHf() * mState.mPageSize;
    float bookW = mState.getBookWf() * mState.mPageSize;
    // 指定ズームレベルでのpostScale
    float postScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(),
        mState.mDisplayInfo.getHeightPixels(), bookW, bookH,
        mState.getOrientation(), zoomLevel, mState.mIsSpread);
    // 一つ前のズームレベル
    int preZoomLevel = (int)Math.floor(zoomLevel - 1);
    // 横画面で非見開きの時のみ
    if(preZoomLevel == 0 && mState.isLandscape() && !mState.mIsSpread) {
      // 一つ前のズームレベルのscaleを取得
      float prePostScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(), 
          mState.mDisplayInfo.getHeightPixels(), 
          bookW, bookH,
          mState.getOrientation(), mState.getMagnification(preZoomLevel), mState.mIsSpread);
      // 指定ズームレベルのscaleが前のズームレベル以下の場合
      if(prePostScale >= postScale) {
        // 次のズームレベルに進めたscaleを取得する
        zoomLevel++;
        postScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(), 
            mState.mDisplayInfo.getHeightPixels(), 
            bookW, bookH,
            mState.getOrientation(), zoomLevel, mState.mIsSpread);
        // Remembered so the caller continues pinching from the raised level.
        pinchOutLevel = zoomLevel;
      }
    }

    // タブレット縦画面の時のみ且つ最小ズームレベルの場合
    if(mState.isPortrait() && mState.isTablet() && zoomLevel == 0f) {
      // A tablet in portrait at exactly level 0 fits the page to the width, as in getMatrix.
      postScale = (float)mState.mDisplayInfo.getWidthPixels() / bookW;
    }

    matrix.postScale(postScale, postScale);
    // 被写体の中心座標と表示可能領域の中心座標が一致するように設定
    float transX = ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), 
        bookW, postScale, mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
    float transY = ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), 
        bookH, postScale, mState.getOrientation());
    matrix.postTranslate(transX, transY);

    float[] values = new float[9];
    matrix.getValues(values);
    return matrix;
  }

  // ページをめくれるかの判定
  public boolean isTurnable(int course) {
    // 縦画面時
    if(mState.isPortrait()) {
      // Course 1 and any other value are the two directions. For a right-bound book, course 1 is
      // blocked on page 1 and the other course on the last page; a left-bound book is the reverse.
      // Portrait and landscape without spread share this rule.
      if(course == 1) {
        if(mState.isToRight() && mState.getCurrentPageNo() == 1 || 
            !mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount) {
          return false;
        }
      }
      else {
        if(mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount || 
            !mState.isToRight() && mState.getCurrentPageNo() == 1 ) {
          return false;
        }
      }
    }
    // 見開きモード時
    else if(mState.mIsSpread) {
      if(course == 1) {
        // In a spread, the edge counts when the relevant spread page reaches or passes the first
        // or last page, such as a right page of 1 or below for a right-bound book.
        if (mState.isToRight() && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) <= 1 ||
            !mState.isToRight() && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) >= mState.mPageCount) {
          return false;
        }
      }
      else {
        if(mState.isToRight() && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) >= mState.mPageCount ||
            !mState.isToRight() && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) <= 1) {
          return false;
        }
      }
    } else {
      if(course == 1) {
        if (mState.isToRight() && mState.getCurrentPageNo() == 1 || 
            !mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount) {
          return false;
        }
      }
      else {
        if(mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount ||
            !mState.isToRight() &&  mState.getCurrentPageNo() == 1) {
          return false;
        }
      }
    }
    return true;
  }

  public int getNextPageNo(int course) {
    // Passes mDisplayId + 1 as the page number; ViewerUtil derives the next page from it, the page
    // count, the course, the binding, spread mode and orientation.
    return ViewerUtil.getNextPageNo(mState.mDisplayId + 1, mState.mPageCount, course,
        mState.isToRight(), mState.mIsSpread, mState.isPortrait());
  }

  public void setDownloadProgressBar() {
    // Starts the whole-book download only in download mode, when it is unfinished and no
    // downloader exists. The downloader is given the progress bar to report into.
    if(mCollectiveFileDownloader == null && mState.mIsDownloadMode && !mIsAllDownloadCompleted) {
      ProgressBar downloadProgressBar = (ProgressBar)findViewById(AppInfo.getIdIdentifier("downloadProgressBar"));
      mCollectiveFileDownloader = new CollectiveFileDownloader();
      mCollectiveFileDownloader.init(this, this, mState.mBookUrl, mState.mAuthorString,
          mState.mBook, mState.mHDBook, 
          mState.mStorage, downloadProgressBar, mState.mKey);
      mCollectiveFileDownloader.startDownload();
    }
  }

  public void setSeekBar(){
    // The seek bar sets the music stream volume directly with no flags, so no system volume panel
    // appears.
    SeekBar musicVolSeekBar = (SeekBar)findViewById(AppInfo.getIdIdentifier("musicVolSeekBar"));
    int volume = mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);

    musicVolSeekBar.setMax(mAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    musicVolSeekBar.setProgress(volume);
    musicVolSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

      @Override
      public void onProgressChanged(SeekBar seekBar
          , int progress, boolean fromUser) {
        mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }

    });
  }

  /**
   * ターンページ遅延用タイマー。<br>
   */
  class TurnPageDelayTimer extends TimerTask {
    /**
     * Runs on the timer thread and clears the turning flag set by setTurnPageDelayTimer.
     */
    public void run() {
      mState.mIsTurning = false;
    }
  }

  void setTurnPageDelayTimer() {
    // Blocks further turns for one second. Each call creates a new Timer with its own thread.
    mState.mIsTurning = true;
    Timer t = new Timer();
    t.schedule(new TurnPageDelayTimer(), 1000);
  }

  /**
   * ダブルタップ遅延用タイマー。<br>
   */
  class DoubleTapDelayTimer extends TimerTask {
    public void run() {
      mState.mIsDoubleTapped = false;
    }
  }

  /**
   * Same pattern for double taps, lasting 500 ms.
   */
  void setDoubleTapDelayTimer() {
    mState.mIsDoubleTapped = true;
    Timer t = new Timer();
    t.schedule(new DoubleTapDelayTimer(), 500);
  }

  /**
   * Loaded in onStart and used to read this book's bookmarks into mState.
   */
  BookmarkModel bookmarkModel;

  /**
   * Back presses within this many milliseconds of onStart are ignored.
   */
  private static final long BACK_DELAY_TIME = 500;

  public void transitionToThumbnail() {
    // Started for a result with code 0, so the returned code reaches onActivityResult, where it
    // can chain to index, thumbnail or text viewer.
    Intent intent = new Intent(getApplicationContext(), ThumbnailListActivity.class);
    intent.putExtra("book_id", mState.mBookId);
    intent.putExtra("book_url", mState.mBookUrl);
    intent.putExtra("author_string", mState.mAuthorString);
    intent.putExtra("is_drm", mState.mIsDrm);
    intent.putExtra("total", mState.mPageCount);
    intent.putExtra("is_to_right", mState.isToRight());
    intent.putExtra("isIndexExists", isIndexExists());
    intent.putExtra("isTextExists", mState.mBook.isTextTool());
    intent.putExtra("book_path", mState.mStorage.getCacheDir());
    startActivityForResult(intent, 0);
  }

  public void transitionToTextViewer() {
    // Passes the current page number as "index" and the contents arrays for the viewer's own
    // index.
    Intent intent = new Intent(getApplicationContext(), TextViewerActivity.class);
    intent.putExtra("book_id", mState.mBookId);
    intent.putExtra("book_url", mState.mBookUrl);
    intent.putExtra("author_string", mState.mAuthorString);
    intent.putExtra("total", mState.mPageCount);
    intent.putExtra("is_to_right", mState.isToRight());
    intent.putExtra("isIndexExists", isIndexExists());
    intent.putExtra("index", mState.getCurrentPageNo());
    intent.putExtra("indexLabels", mContentTitles);
    intent.putExtra("indexPages", mContentDestPages);
    intent.putExtra("isTextExists", mState.mBook.isTextTool());
    intent.putExtra("book_path", mState.mStorage.getCacheDir());
    intent.putExtra("is_drm", mState.mIsDrm);
    startActivityForResult(intent, 0);
  }

  public void transitionToTextSearch(boolean isForceToStart) {
    // Search receives the contents arrays and the force flag; its return code
    // RESULT_RETURN_FROM_TEXTSEARCH is handled in onActivityResult.
    Intent intent = new Intent(getApplicationContext(), TextSearchActivity.class);
    intent.putExtra("book_url", mState.mBookUrl);
    intent.putExtra("ga_id", mState.mBook.getGAID());
    intent.putExtra("book_id", mState.mBookId);
    intent.putExtra("author_string", mState.mAuthorString);
    intent.putExtra("total", mState.mPageCount);
    intent.putExtra("indexLabels", mContentTitles);
    intent.putExtra("indexPages", mContentDestPages);
    intent.putExtra("book_path", mState.mStorage.getCacheDir());
    intent.putExtra("force_search", isForceToStart);
    startActivityForResult(intent, 0);
  }

  public void transitionToIndex() {
    // The index screen gets the contents arrays and the page count; a picked entry comes back
    // through onActivityResult.
    Intent intent = new Intent(getApplicationContext(), IndexListActivity.class);
    intent.putExtra("indexLabels", mContentTitles);
    intent.putExtra("indexPages", mContentDestPages);
    intent.putExtra("isTextExists", mState.mBook.isTextTool());
    intent.putExtra("total", mState.mPageCount);
    startActivityForResult(intent, 0);
  }

  public void transitionToBookmarkList() {
    Intent intent = new Intent(getApplicationContext(), BookmarkListActivity.class);
    // 現在ページ名は、コンテンツに現在頁が登録されていればそのタイトルをセットする
    // デフォルトは「第?ページ」
    int page_num = mState.getCurrentPageNo();
    // Same page-name rule as getNavigation: the page number is clamped to the count, and a
    // contents title replaces the default label when an entry points to the page.
    if(page_num > mState.mPageCount) page_num = mState.mPageCount;
    String page_name = "第" + page_num + "ページ";
    for(int i = 0; i < contents.size(); ++i) {
      Content content = contents.get(i);
      if(page_num == content.getDestPage()) {
        page_name = content.getTitle();
      }
    }

    intent.putExtra("book_id", mState.mBookId);
    intent.putExtra("book_url", mState.mBookUrl);
    intent.putExtra("page_num", page_num);
    intent.putExtra("page_name", page_name);
    intent.putExtra("page_count", mState.mPageCount);
    intent.putExtra("current_page_no", mState.getCurrentPageNo());
    startActivityForResult(intent, 0);		
  }

  public void transitionToPaint() {
    // Painting is refused while the whole-book download runs.
    if(mCollectiveFileDownloader != null && mCollectiveFileDownloader.isDownloading()) {
      showDownloadingNowContentsNotUseDialog();
    } else {
      // The book size goes to static AppInfo fields. Pen bitmaps, page images and the view's
      // drawable are freed before the paint screen decodes its own.
      AppInfo.setBookHi(mState.getBookHi());
      AppInfo.setBookWi(mState.getBookWi());

      cleanPaintBitmap();
      cleanImage();
      mCurrentPageView.setImageDrawable(null);
      System.gc();

      // 現在ページ番号（総ページ数を超えないようにする）
      int page_num = mState.getCurrentPageNo();
      if (page_num > mState.mPageCount) {
        page_num = mState.mPageCount;
      }

      // An empty HD folder means the book has no HD images.
      boolean isHasHDBitmap = !mState.mHDBook.getZoomhdFolder().equals("");
      Intent intent = new Intent(getApplicationContext(), PaintActivity.class);
      intent.putExtra("book_url", mState.mBookUrl);
      intent.putExtra("page_num", page_num);
      intent.putExtra("book_id", mState.mBookId);
      intent.putExtra("book_div_h", mState.getBookDivHi());
      intent.putExtra("book_div_w", mState.getBookDivWi());
      intent.putExtra("is_has_hdbitmap", isHasHDBitmap);
      intent.putExtra("hdbook_h", mState.mHDBook.getH());
      intent.putExtra("hdbook_w", mState.mHDBook.getW());
      // Empty HD division strings are passed as 0.
      float hdDivH = 0;
      if(!mState.mHDBook.getDivH().equals("")) {
        hdDivH = Float.parseFloat(mState.mHDBook.getDivH()); 
      }
      float hdDivW = 0;
      if(!mState.mHDBook.getDivW().equals("")) {
        hdDivW = Float.parseFloat(mState.mHDBook.getDivW());
      }
      intent.putExtra("hdbook_div_h", hdDivH);
      intent.putExtra("hdbook_div_w", hdDivW);
      intent.putExtra("author_string", mState.mAuthorString);
      intent.putExtra("is_drm", mState.mIsDrm);

      intent.putExtra("book_path", mState.mStorage.getCacheDir());
      startActivityForResult(intent, 0);
    }
  }

  public void transitionToVideoPlayer(int videoPageNo) {
    // Same download-mode gates as transitionToVideoPlayerIfVideoExists; without storage, nothing
    // happens.
    if (mState.mStorage.isExistInternalStorage() || mState.mStorage.isSDCardMounted()) {
      if(mState.mIsDownloadMode && mCollectiveFileDownloader ==null && !mIsAllDownloadCompleted) {
        // 動画のダウンロードが完了していないため動画再生を行わない
        showVideoDownloadingNowDialog();
      }
      else if(mState.mIsDownloadMode && mCollectiveFileDownloader != null && mCollectiveFileDownloader.isDownloading()) {
        showVideoDownloadingNowDialog();
      }else {
        cleanPaintBitmap();
        // 動画ページ番号の動画ファイル名を取得する
        String videoFileName = getVideoFileName(videoPageNo);

        if (videoFileName != null) {
          String videoFilePath = mState.mStorage.getSDCardMoviePath(
              mState.mBookId, videoFileName);
          transitionToVideoPlayer(videoFilePath, videoPageNo);
        }
      }
    }
  }

  /**
   * 動画再生画面へページ遷移するメソッド。
   * @param videoFilePath
   * @param videoPageNo
   */
  public void transitionToVideoPlayer(String videoFilePath, int videoPageNo) {
    // mIsVideoPlay is read by onResume and by the BGM prepare listener to keep music quiet.
    mIsVideoPlay = true;
    Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
    intent.putExtra("book_id", mState.mBookId);
    intent.putExtra("page_no", videoPageNo);
    intent.putExtra("total", mState.mPageCount);
    intent.putExtra("video_file_path", videoFilePath);
    intent.putExtra("is_to_right", mState.isToRight());
    intent.putExtra("book_path", mState.mStorage.getCacheDir());
    startActivityForResult(intent, 0);
  }

  public void showPersonalDialog() {
    String[] ss;
    // Item 0 adds a bookmark. Item 1, offered only when the book has the pen tool, opens painting.
    if(mState.mBook.isPenTool()){
      ss = new String[] { AppInfo.getString("add_bookmark")
          , AppInfo.getString("write_with_pen") };
    }else{
      ss = new String[] { AppInfo.getString("add_bookmark") };
    }
    Dialog dialog = 
        new AlertDialog.Builder(this)
    .setItems(ss, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0:
          transitionToBookmarkList();
          break;
        case 1:	
          transitionToPaint();
          break;
        default:
          break;
        }
      }
    })
    .setNegativeButton(AppInfo.getString("cancel"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // キャンセルボタン押された場合のOnClick
        // 何もイベント処理せず、ダイアログを閉じるだけなので未設定でいい(自動で閉じる)
      }
    }).create();

    dialog.show();
  }

  public void transitionToLink() {
    // Collects only the book's links for the current page, or for both spread pages when spread
    // mode is set regardless of orientation, and passes them as parallel arrays.
    ArrayList<Link> currentPageLinks = new ArrayList<Link>();

    for(Link link : links) {
      if(!mState.mIsSpread) {
        if(link.getPage() == mState.getCurrentPageNo()) {
          currentPageLinks.add(link);
        }
      } else {
        if(link.getPage() == mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || link.getPage() == mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
          currentPageLinks.add(link);
        }
      }
    }
    linkTitles = new String[currentPageLinks.size()];
    linkKinds = new int[currentPageLinks.size()];
    linkUrls = new String[currentPageLinks.size()];
    int[] linkPages = new int[currentPageLinks.size()];
    for (int i = 0; i < currentPageLinks.size(); ++i) {
      linkTitles[i] = currentPageLinks.get(i).getTitle();
      linkKinds[i] = currentPageLinks.get(i).getKind();
      linkUrls[i] = currentPageLinks.get(i).getUrl();
      linkPages[i] = currentPageLinks.get(i).getPage();
    }

    Intent intent = new Intent(getApplicationContext(), LinkListActivity.class);
    intent.putExtra("page_no", mState.getCurrentPageNo());
    intent.putExtra("book_url", mState.mBookUrl);
    intent.putExtra("book_id", mState.mBookId);
    intent.putExtra("ga_id", mState.mBook.getGAID());
    intent.putExtra("book_path", mState.mStorage.getCacheDir());
    intent.putExtra("titles", linkTitles);
    intent.putExtra("kinds", linkKinds);
    intent.putExtra("urls", linkUrls);
    intent.putExtra("pages", linkPages);
    // The "index" extra carries the page count here.
    intent.putExtra("index", mState.mPageCount);
    startActivityForResult(intent, 0);
  }

  protected void pageHelp() {
    // Help is started without a result.
    Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
    startActivity(intent);
  }

  protected void transitionToBookShelf() {
    // Same leave path as the back key; the shelf then opens with CLEAR_TOP.
    Util.releaseLinkAndPageMusic();
    if(!mState.mIsBackKeyPushed && mMPBGM.isPlaying()) {
      mMPBGM.stop();	
      mMPBGM.release();
      mPaused = true;
    }

    mState.mIsBackKeyPushed = true;

    TextSearchActivity.matchTexts = new ArrayList<Text>();
    TextSearchActivity.searchWordText = "";
    saveDownloadFileCountAndClearCollectiveFileDownloader();
    Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The shelf shows and resumes the download of a book left unfinished.
    if (mState.mIsDownloadMode && !mIsAllDownloadCompleted) {
      intent.putExtra("download_book_id", mState.mBookId);
    }
    startActivity(intent);

    Log.i(TAG, "Google Analytics dispatch start!!!");
    boolean dispatchResult = mTracker.dispatch();
    Log.i(TAG, "Google Analytics dispatchResult : " + dispatchResult);
    onDestroy();
    finish();
  }

  public void showBookmarkAnimation() {
    // The bookmark icon slides in for 750 ms and fades out from 1000 to 1250 ms; the end listener
    // then makes it invisible.
    AnimationSet set = new AnimationSet(true);
    TranslateAnimation translate = new TranslateAnimation(
        TranslateAnimation.RELATIVE_TO_SELF, 0,
        TranslateAnimation.RELATIVE_TO_SELF, 0,
        TranslateAnimation.RELATIVE_TO_SELF, -3,
        TranslateAnimation.RELATIVE_TO_SELF, 0);
    translate.setDuration(750);
    AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
    alpha.setDuration(250);
    alpha.setStartOffset(1000);
    set.addAnimation(translate); 
    set.addAnimation(alpha);
    final ImageView view = (ImageView)findViewById(AppInfo.getIdIdentifier("BookmarkImage"));
    view.setVisibility(View.VISIBLE);
    view.setAnimation(set);
    set.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation anim) {
        // Do nothing.
      }

      @Override
      public void onAnimationEnd(Animation anim) {
        view.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation anim) {
        // Do nothing.
      }
    });
  }

  /**
   * DBから動画をダウンロードする設定か否かを取得する。<br>
   * @param videoPageNo 動画ページ番号
   * @return 動画をダウンロードする設定か否か
   */
  public boolean isDownloadVideo(int videoPageNo) {
    // Reads the page record from the database on each call and closes the model before returning.
    PageModel pageModel = PageModel.getInstance(this);
    Page page = pageModel.getPage(mState.mBookId, videoPageNo);
    pageModel.close();
    return page.isDownloadVideo();
  }

  public void showVideoDownloadSelectDialog(final int videoPageNo) {
    // Item 0 starts the download and records the page in mVideoDownloadingHash, and item 1 does
    // nothing. Item 2 saves the page as not downloading video, so getVideoPageNoIfVideoExists
    // returns -1 for it from then on.
    String[] DIALOG_ITEM = {
      AppInfo.getString("video_download_now"),
      AppInfo.getString("video_dont_download_now"),
      AppInfo.getString("video_wont_display_in_future")
    };
    final Context activity = this;
    new AlertDialog.Builder(this)
    .setTitle(AppInfo.getString("video_download_select_dialog_title"))
    .setItems(DIALOG_ITEM, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
          videoDownloadTaskStart(videoPageNo);
          mVideoDownloadingHash.put(videoPageNo, true);
        } else 	if (which == 1) {
          // 今はダウンロードしないを選んだら何もしないで終了する。
        } else if (which == 2) {
          PageModel pageModel = PageModel.getInstance(activity);
          // 動画をダウンロードしないに更新する
          Page page = pageModel.getPage(mState.mBookId, videoPageNo);
          page.setBookID(mState.mBookId);
          page.setPageNo(videoPageNo);
          page.setDownloadVideo(false);
          pageModel.insertOrUpdatePage(page);
          pageModel.close();
        }
      }
    })
    .setNegativeButton(AppInfo.getString("cancel"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // キャンセルボタン押された場合のOnClick
        // 何もイベント処理せず、ダイアログを閉じるだけなので未設定でいい(自動で閉じる)
      }
    }).create().show();
  }

  public void showVideoDownloadingNowDialog() {
    String message;
    // The message depends on network connectivity.
    if(NetworkUtil.isConnected(getApplicationContext())) {
      message = AppInfo.getString("video_downloading_now");
    } else {
      message = AppInfo.getString("network_unconnected_download_message");
    }
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(AppInfo.getString("ok"), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Do Nothing
      }
    }).create().show();
  }

  public void showNotSDCardDialogOnStreaming() {
    // Told when a streamed video cannot be stored because no storage exists.
    new AlertDialog.Builder(this)
    .setMessage(AppInfo.getString("not_sdcard_onstreaming"))
    .setPositiveButton(AppInfo.getString("ok"), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Do Nothing
      }
    }).create().show();		

  }

  public void showNotSDCardDialog() {
    // Shown on a media error when neither SD card nor internal storage is present.
    new AlertDialog.Builder(this)
    .setMessage(AppInfo.getString("not_sdcard"))
    .setPositiveButton(AppInfo.getString("ok"), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Do Nothing
      }
    }).create().show();
  }

  /**
   * ダウンロード中でコンテンツが利用出来ない際に遷移しようとするとダイアログを表示するメソッド
   *
   */
  public void showDownloadingNowContentsNotUseDialog() {
    // Shown when painting is requested during the whole-book download.
    new AlertDialog.Builder(this)
    .setMessage(AppInfo.getString("download_now_contents_not_use_message"))
    .setPositiveButton(AppInfo.getString("ok"), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Do Nothing
      }
    }).create().show();
  }

  // サーバ上に動画ファイルが見つからない場合のダイアログ
  public void showVideoNotFoundDialog() {
    // Shown when the server answers 404 for the video file.
    new AlertDialog.Builder(this)
    .setMessage(AppInfo.getString("video_download_file_not_found"))
    .setPositiveButton(AppInfo.getString("ok"), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Do Nothing
      }
    }).create().show();
  }

  /**
   * Pages whose video download the user requested from the select dialog; created in
   * beginOnCreate.
   */
  HashMap<Integer, Boolean> mVideoDownloadingHash;

  /**
   * 動画ダウンロード案内ダイアログと、保存先が存在しない場合のダイアログを作成する。<br>
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // Called once per id by showDialog, and the platform keeps the result, so the message is built
    // from the page list when the dialog first appears.
    String midMessage = "";
    Dialog dialog = super.onCreateDialog(id);
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

    switch (id) {
    case VIDEO_DOWNLOAD_EXISTIS_DIALOG:
      String message = "";
      // 注釈動画ファイルが５つ未満の場合
      if(5 > getVideoCount()) {
        // Under five videos, the message lists each video page number followed by the middle text
        // and a separator, and the last separator is cut off. Videos on pages 3 and 8 give start,
        // "3", middle, separator, "8", middle, end. Five or more give start, the count and end.
        message = getText(AppInfo.getStringIdentifier("video_download_wait_message_start")).toString(); 
        for(int i=0;i<pages.size();++i) {
          if(pages.get(i).getMovie() != null) {
            midMessage += pages.get(i).getPageNo() + 
                getText(AppInfo.getStringIdentifier("video_download_wait_message_middle")).toString();
            midMessage += getText(AppInfo.getStringIdentifier("video_download_wait_message_point")).toString();
          }
        }
        // 末尾の区切りを取り除く
        midMessage = midMessage.substring(0, midMessage.length() - 
            getText(AppInfo.getStringIdentifier("video_download_wait_message_point")).toString().length());
        message += midMessage;
        message += getText(AppInfo.getStringIdentifier("video_download_wait_message_end")).toString();
      }
      // 注釈動画ファイルが５つ以上の場合
      else {
        message = getText(AppInfo.getStringIdentifier("video_download_wait_message_over_start")).toString(); 
        message += getVideoCount();
        message += getText(AppInfo.getStringIdentifier("video_download_wait_message_over_end")).toString();
      }

      super.onCreateDialog(id);

      // 動画ダウンロードダイアログを出現させる
      dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setMessage(message);

      dialogBuilder.setPositiveButton(AppInfo.getString("ok"), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton){
          // Do Nothing
        }
      });
      dialog = dialogBuilder.create();
      break;
    case VIDEO_DOWNLOAD_PATH_NOT_EXISTIS_DIALOG:

      super.onCreateDialog(id);

      dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setMessage(getText(
          AppInfo.getStringIdentifier("video_download_path_not_existis_message")).toString());
      dialogBuilder.setPositiveButton(AppInfo.getString("ok"), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton){
          // Do Nothing
        }
      });
      dialog = dialogBuilder.create();
      break;
    default:
      break;
    }

    return dialog;
  }

  // 注釈動画の数を調べるメソッド
  private int getVideoCount() {
    // Counts pages whose movie is non-null.
    int videoCount = 0;
    for(int i=0;i<pages.size();++i) {
      if(pages.get(i).getMovie() != null) {
        videoCount = videoCount + 1;
      }
    }
    return videoCount;
  }

  /**
   * Retries one detail tile from a timer thread. A second OutOfMemoryError is only logged, so the
   * tile is not queued again.
   */
  class DelayDetailPageBitmapDownloader extends TimerTask {
    String uri;
    String cacheFilePath;
    int pageNo;
    int i;
    int viewType;

    public void setParam(String uri, String cacheFilePath
        , int pageNo, int i, int viewType) {
      this.uri = uri;
      this.cacheFilePath = cacheFilePath;
      this.pageNo = pageNo;
      this.i = i;
      this.viewType = viewType;
    }

    public void run() {
      DebugUtil.writeLog(TAG, "DelayDetail");
      try {
        DownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i, viewType);
      } catch(OutOfMemoryError e) {
        DebugUtil.writeLog(TAG, e.getMessage());
      }
    }
  }

  /**
   * HD counterpart of DelayDetailPageBitmapDownloader.
   */
  class DelayHDPageBitmapDownloader extends TimerTask {
    String uri;
    String cacheFilePath;
    int pageNo;
    int i;
    int viewType;

    public void setParam(String uri, String cacheFilePath
        , int pageNo, int i, int viewType) {
      this.uri = uri;
      this.cacheFilePath = cacheFilePath;
      this.pageNo = pageNo;
      this.i = i;
      this.viewType = viewType;
    }

    public void run() {
      DebugUtil.writeLog(TAG, "DelayHD");
      try {
        DownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, viewType);
      } catch(OutOfMemoryError e) {
        DebugUtil.writeLog(TAG, e.getMessage());
      }
    }
  }

  // メモリ不足時は5秒後に再登録する
  private void DelayDownloadDetailPageBitmap(String uri, String cacheFilePath
      , int pageNo, int i, int viewType) {
    // Each retry uses its own Timer, scheduled 5000 ms ahead.
    DelayDetailPageBitmapDownloader downloader = new DelayDetailPageBitmapDownloader();
    downloader.setParam(uri, cacheFilePath
        , pageNo, i, viewType);
    new Timer().schedule(downloader, 5000);
  }

  private void DelayDownloadHDPageBitmap(String uri, String cacheFilePath
      , int pageNo, int i, int viewType) {
    DelayHDPageBitmapDownloader downloader = new DelayHDPageBitmapDownloader();
    downloader.setParam(uri, cacheFilePath
        , pageNo, i, viewType);
    new Timer().schedule(downloader, 5000);
  }

  /**
   * Returns null when the spread's left page falls outside the book: page 0 in a left-bound book,
   * or beyond mPageCount in a right-bound one. viewType is not read.
   */
  Bitmap getSpreadLeftPenBitmap(int pageNo, int viewType) {
    Bitmap bit;
    // 左端ページを超えるページが指定された場合
    if (!mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) == 0) {
      bit = null;
    }
    // 右端ページを超えるページが指定された場合
    else if (mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) > mState.mPageCount) {
      bit = null;
    } else {
      int leftPageNo = mState.getSpreadLeftPageNo(pageNo);
      bit = mState.getPenImage(leftPageNo);
    }

    return bit;
  }

  /**
   * Mirror of getSpreadLeftPenBitmap: null for page 0 in a right-bound book, or beyond the count
   * in a left-bound one.
   */
  Bitmap getSpreadRightPenBitmap(int pageNo, int viewType) {

    Bitmap bit;
    // 左端ページを超えるページが指定された場合
    if (mState.isToRight() && mState.getSpreadRightPageNo(pageNo) == 0) {
      bit = null;
    }
    // 右端ページを超えるページが指定された場合
    else if (!mState.isToRight() && mState.getSpreadRightPageNo(pageNo) > mState.mPageCount) {
      bit = null;
    } else {
      int rightPageNo = mState.getSpreadRightPageNo(pageNo);
      bit = mState.getPenImage(rightPageNo);
    }
    return bit;
  }

  void cleanPaintBitmap() {
    // Recycles and nulls each pen overlay; the null checks let it run more than once.
    if (mCurrentPenBitmap != null) {
      mCurrentPenBitmap.recycle();
      mCurrentPenBitmap = null;
    }
    if (mLeftPenBitmap != null) {
      mLeftPenBitmap.recycle();
      mLeftPenBitmap = null;
    }
    if (mRightPenBitmap != null) {
      mRightPenBitmap.recycle();
      mRightPenBitmap = null;
    }
  }

  /**
   * Hooks for subclasses; both are empty here.
   */
  void cleanPageBitmap() {
  }

  protected void cleanImage() {}

  public void cleanAll() {
    // ダウンロードタスク全削除，manager削除
    mState.mPageBitmapDownloadManager.deleteTasks();
    mState.mPageBitmapDownloadManager.destroy();
    mState.mDetailPageBitmapDownloadManager.deleteTasks();
    mState.mDetailPageBitmapDownloadManager.destroy();
    mState.mHDPageBitmapDownloadManager.deleteTasks();
    mState.mHDPageBitmapDownloadManager.destroy();
    mState.mDetailPageBitmapShowManager.deleteTasks();
    mState.mDetailPageBitmapShowManager.destroy();
    mState.mHDPageBitmapShowManager.deleteTasks();
    mState.mHDPageBitmapShowManager.destroy();
    // layout_main配下のビューを解放
    Util.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));

    if(mCurrentPageView != null)
      mCurrentPageView.setImageDrawable(null);
    if(mPreviousPageView != null)
      mPreviousPageView.setImageDrawable(null);

    cleanPaintBitmap();

  }

  public void setDetailPageBitmapDownloadManagerSleepTime() {
    // API level 4 and below get a 1500 ms manager sleep, later levels 1000 ms.
    if(Build.VERSION.SDK_INT <= 4) {
      mState.mDetailPageBitmapDownloadManager.setThreadSleepTime(1500);
    } else {
      mState.mDetailPageBitmapDownloadManager.setThreadSleepTime(1000);
    }
  }

  public void setHDPageBitmapDownloadManagerSleepTime() {
    if(Build.VERSION.SDK_INT <= 4) {
      mState.mHDPageBitmapDownloadManager.setThreadSleepTime(1500);
    } else {
      mState.mHDPageBitmapDownloadManager.setThreadSleepTime(1000);
    }
  }

  /**
   * Default scale for a page size, computed by ViewerUtil from the book size, display, orientation
   * and spread mode; the two methods below derive the centring offsets from it.
   */
  public final float getDefaultPostScale(int pageSize) {
    return ViewerUtil.getDefaultPostScale(mState.getBookHi(), mState.getBookWi(), pageSize
        , mState.mDisplayInfo, mState.getOrientation(), mState.mIsSpread);
  }

  public final float getDefaultTransX(int pageSize) {
    return ViewerUtil.getDefaultTransX(mState.getBookWi(), getDefaultPostScale(pageSize)
        , mState.mPageSize, mState.mDisplayInfo, mState.getOrientation());
  }

  public final float getDefaultTransY(int pageSize) {
    return ViewerUtil.getDefaultTransY(mState.getBookHi(), getDefaultPostScale(pageSize)
        , mState.mPageSize, mState.mDisplayInfo, mState.getOrientation());
  }

  // 画質向上用
  void getDetailBitmap(int pageNo) {

    // Switches to detail mode. The flags make isHDPageBitmapUpdatable reject HD tiles still
    // arriving, and all queues are cleared so only the new page's tiles run.
    mState.mHasGetDetailBitmap = true;
    mState.mHasGetHDBitmap = false;

    mState.mDetailPageBitmapDownloadManager.deleteTasks();
    mState.mHDPageBitmapDownloadManager.deleteTasks();
    mState.mDetailPageBitmapShowManager.deleteTasks();
    mState.mHDPageBitmapShowManager.deleteTasks();

    cleanPaintBitmap();

    System.gc();

    // 見開きモードの場合
    if(!mState.isPortrait() && (!mState.isLandscape() || mState.mIsSpread)) {
      // Outside portrait, unless in landscape without spread, the left and right pen overlays are
      // loaded; otherwise the single-page overlay is loaded.
      mLeftPenBitmap = getSpreadLeftPenBitmap(pageNo, 2);
      mRightPenBitmap = getSpreadRightPenBitmap(pageNo, 3);
    } else {
      mCurrentPenBitmap = mState.getPenImage(pageNo);
    }

    // 見開きモード時
    if(mState.isPortrait() || !mState.mIsSpread) {
      // Portrait or non-spread fetches one page with view type 0; a landscape spread fetches both
      // pages.
      getDetailBitmap(pageNo, 0);
    } else if(mState.isLandscape()) {
      getSpreadDetailPageBitmap(pageNo);
    }
  }

  void getHDBitmap(int pageNo) {

    // HD counterpart. The flags make isDetailPageBitmapUpdatable reject detail tiles, followed by
    // the same clearing and pen loading.
    mState.mHasGetDetailBitmap = false;
    mState.mHasGetHDBitmap = true;

    mState.mDetailPageBitmapDownloadManager.deleteTasks();
    mState.mHDPageBitmapDownloadManager.deleteTasks();
    mState.mDetailPageBitmapShowManager.deleteTasks();
    mState.mHDPageBitmapShowManager.deleteTasks();

    cleanPaintBitmap();

    System.gc();

    // 見開きモードの場合
    if(!mState.isPortrait() && (!mState.isLandscape() || mState.mIsSpread)) {
      mLeftPenBitmap = getSpreadLeftPenBitmap(pageNo, 2);
      mRightPenBitmap = getSpreadRightPenBitmap(pageNo, 3);
    } else {
      mCurrentPenBitmap = mState.getPenImage(pageNo);
    }

    // 見開きモード時
    if(mState.isPortrait() || !mState.mIsSpread) {
      getHDBitmap(pageNo, 0);
    } else if(mState.isLandscape()) {
      getSpreadHDPageBitmap(pageNo);
    }
  }

  /**
   * 音楽を止めて本棚へ戻る。
   * @param v
   */
  public void goBack(View v) {
    // Leaves through the shelf URI scheme. Music is stopped and the download saved as on back; the
    // view intent is started only when some activity resolves it; then onDestroy and finish run.
    Util.releaseLinkAndPageMusic();
    if(!mState.mIsBackKeyPushed) {
      mMPBGM.stop();	
      mMPBGM.release();
      mPaused = true;
    }
    mState.mIsBackKeyPushed = true;

    TextSearchActivity.matchTexts = new ArrayList<Text>();
    TextSearchActivity.searchWordText = "";
    saveDownloadFileCountAndClearCollectiveFileDownloader();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("BookShelf://"));
    if (getPackageManager().resolveActivity(intent, 0) != null) {
      startActivity(intent);
    }
    onDestroy();
    finish();
  }
  
  /**
   * ダウンロード済みファイル数をリスナーに保存させる。
   */
  @Override
  public void saveDownloadFileCount(String bookId, int downloadCount) {
    // The listener is rebuilt from the intent on each call; without one, the count is not saved
    // here.
    createDownloadProcessListener(getIntent());
    if(mDownloadProcessListener != null) {
      mDownloadProcessListener.setContext(this);
      mDownloadProcessListener.saveDownloadFileCount(bookId, downloadCount);
    }
  }
  
  /**
   * インテントで指定されたdownload_process_listenerクラスのインスタンスを生成する
   */
  private void createDownloadProcessListener(Intent intent) {
    // Loads the named class without initialising it and instantiates it only if it implements
    // DownloadProcessListener. On errors the previous listener, possibly null, is kept.
    try {
      if(intent != null) {
        String listenerClassName = intent.getStringExtra("download_process_listener");
        if(listenerClassName != null) {
          Class<?> cListener = Class.forName(listenerClassName, false,
              BaseViewerActivity.class.getClassLoader());
          if(DownloadProcessListener.class.isAssignableFrom(cListener)) {
            mDownloadProcessListener = (DownloadProcessListener)cListener.newInstance();
          }
        }
      }
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Runs on the worker thread started in beginOnCreate. Entry 0 of the static result list is a
   * status line, first the in-search text and later the hit count, which is 3 when the list holds
   * four entries.
   */
  private void doSearch() {
    // 全文検索の実装
    TextXMLParser textParser = new TextXMLParser();
    TextSearchActivity.matchTexts.clear();
    // 変数に選択色の初期値をセットしておく
    TextSearchActivity.choiceText = -1;
    Text searchInfo = new Text();
    String sResultFormat = AppInfo.getString("in_search");
    searchInfo.setText(sResultFormat);
    TextSearchActivity.matchTexts.add(searchInfo);

    // Each page's text XML is downloaded into the cache when missing; a failed download is logged,
    // and the parse still runs.
    for (int pageno = 1; pageno <= mState.mPageCount; ++pageno) {
      String textFilePath = mState.mStorage.getCacheTextPath(pageno);

      try {
        if (!FileCache.isExists(textFilePath)) {
          String uri = mState.mBookUrl + "text/" + pageno + ".xml" + mState.mAuthorString;
          FileCache.saveXMLFile(textFilePath, uri, mState.mKey, false);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      ArrayList<Text> texts = textParser.parse(textFilePath, mState.mKey, false);
      // Pages without text entries add nothing and leave the status line unchanged.
      if (texts.size() >= 1) {
        for (int i = 0; i < texts.size(); ++i) {
          texts.get(i).setPageNum(pageno);
          // Plain case-sensitive substring match against each text entry of the page.
          if (texts.get(i).getText().
              indexOf(TextSearchActivity.searchWordText) != -1) {
            TextSearchActivity.matchTexts.add(texts.get(i));
          }
        }
        // 先頭の要素に検索結果件数をセットする
        sResultFormat = AppInfo.getString("search_result");
        String sResultCount = String.format(sResultFormat
            , TextSearchActivity.matchTexts.size() - 1);
        TextSearchActivity.matchTexts.get(0).setText(sResultCount);
      }
      try {
        // A 50 ms pause per page, so a 200-page book takes at least ten seconds.
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
