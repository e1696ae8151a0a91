/*
 * Lists the books of one of three shelves (ids 0 to 2) in a draggable list, showing either the
 * whole shelf or the result of a word search. A horizontal flick or the search box changes
 * mBookGroupId, mShowRange or mSearchWordInBookShelf, and initBookList then rebuilds the list from
 * those three fields. Tapping a book points mStorage at that book and starts a worker thread that
 * downloads its XML files. From that thread, dialogs, the system file task and the viewer start
 * are posted to the static mHandler. mHistoryBookForReloadConfirmed carries the chosen book from
 * the worker to the reading-mode dialog and its callbacks, and onStop clears mIsThreadRunning so a
 * finished worker stops before showing anything.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.api.Viewer;
import com.raldebex.ebookviewer.api.exception.Viewer_Exception;
import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.BookBean;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.model.BookGroupModel;
import com.raldebex.ebookviewer.model.BookmarkModel;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.model.LinkModel;
import com.raldebex.ebookviewer.service.DownloadHelper;
import com.raldebex.ebookviewer.service.asynctask.SystemFileDownloadTask;
import com.raldebex.ebookviewer.service.interfaces.SystemFileDownloadable;
import com.raldebex.ebookviewer.util.BookReloadConfirmable;
import com.raldebex.ebookviewer.util.BookReloadResult;
import com.raldebex.ebookviewer.util.BookUtil;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.NetworkUtil;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.StorageUtil;
import com.raldebex.ebookviewer.util.Util;
import com.raldebex.ebookviewer.view.DraggableAdapter;
import com.raldebex.ebookviewer.view.DraggableListView;
import com.raldebex.ebookviewer.xmlparser.BookXMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 本棚情報一覧画面のアクティビティクラス
 *
 */
public class BookListActivity extends ListActivity implements SystemFileDownloadable, BookReloadConfirmable {

    /** このクラスの名前 */
    public static final String CLASS_NAME = "BookListActivity";

    /** フラグ：表示する本がない時のアラート */
    private static final boolean NONE_ALEART_FLGA = true;

    /** 本棚を切り替えるフリックの最大角度 */
    private static final int BOOK_SHELF_FLING_ANGLE = 30;

    /**
     * Replaced with a new instance on every initBookList call. ClickEvent reads the tapped item
     * from it by position.
     */
    private DraggableAdapter mAdapter;

    /** ID：本棚G１ */
    private int ID_BOOKGROUP1 = 0;
    /** ID：本棚G２ */
    private int ID_BOOKGROUP2 = 1;
    /** ID：本棚G３ */
    private int ID_BOOKGROUP3 = 2;
    /** ID：本棚の最大数 */
    private int MAX_BOOKGROUP_NUMBER = 3;

    /** スレッド:ハンドラ */
    private static Handler mHandler = new Handler();
    /** スレッド判断用フラグ */
    private static volatile boolean mIsThreadRunning = false;
    /**
     * Set and cleared only inside the runnables that showStandByImage and hideStandByImage post.
     * onResume reads it to bring the list back after returning from another screen.
     */
    protected boolean mIsShowStandByImage = false;

    /** ストレージクラス */
    Storage mStorage;
    /** 本モデルクラス */
    private HistoryBookModel mHistoryBookModel;
    /** ブックマークモデルクラス */
    private BookmarkModel mBookmarkModel;
    /** リンクモデルクラス */
    private LinkModel mLinkModel;
    /** SharedPreferences */
    private SharedPreferences mSharedPreferences;
    /** 機器固有キー */
    String mKey;

    /** 本グループId */
    private int mBookGroupId;
    /** 履歴本情報リスト */
    private ArrayList<HistoryBook> mHistoryBooks;

    /** 予約購読の際に保存するための本情報 */
    private HistoryBook mHistoryBookForReloadConfirmed;

    /** リッチモードかどうか。デフォルトリガーを含む、リッチモードの場合のみtrueとする。 */
    boolean mIsRich = false;
    /** 縦スクロールバー */
    public static ScrollView mScrollView = null;
    /** 本棚リストビュー */
    public static DraggableListView mListView = null;
    // 本棚表示範囲：全件 or 検索結果
    private ShowRange mShowRange = ShowRange.All;
    /**
     * An empty string means no search word. The value goes back into the search box on each
     * rebuild and is passed on to BookShelfActivity.
     */
    private String mSearchWordInBookShelf = "";

    /**
     * A launch whose CalledClass extra is BookRegisterTopActivity or ConfigActivity is redirected
     * to BookShelfActivity at once, and no layout is set. Because finish() is called during
     * onCreate, the framework skips onStart and onResume for that instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        intent = getIntent();
        String calledClass = intent.getStringExtra("CalledClass");
        //遷移元がBookRegisterTopActivityまたはConfigActivityの場合、BookShelftActivityへ遷移する
        if (calledClass != null && (calledClass.equals("BookRegisterTopActivity") || calledClass.equals("ConfigActivity"))) {
            // The incoming intent is reused, so every extra it carries, such as book_group_id,
            // reaches BookShelfActivity unchanged.
            intent.setClass(this, BookShelfActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.booklist_port);

            // 機器固有キーの取得
            mKey = Util.getDeviceId(this);
            // This Storage is built from the book_path extra. onBookImageClicked replaces it with
            // a Storage for the tapped book before any cache path is read.
            mStorage = StorageUtil.getStorageInstance(this, intent.getStringExtra("book_path"));
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // 履歴シェルフID取り出し
            mBookGroupId = intent.getIntExtra("book_group_id", ID_BOOKGROUP1);
            // A missing is_show_all extra counts as true, so the whole shelf is shown. False shows
            // the search result for searchWordInBookShelf within the shelf given by book_group_id,
            // which defaults to the first shelf, 0.
            boolean isShowAll = intent.getBooleanExtra("is_show_all", true);
            if (isShowAll) {
                mShowRange = ShowRange.All;
            } else {
                mShowRange = ShowRange.SearchResult;
            }
            mSearchWordInBookShelf = intent.getStringExtra("searchWordInBookShelf");
            // A missing word becomes "" so that setText in initBookList and the search query
            // always get a non-null string.
            if (mSearchWordInBookShelf == null) {
                mSearchWordInBookShelf = "";
            }

            new DisplayInfo(this, 0.0F);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        // Each time the screen becomes visible, the shelf arrows fade in again and any clip
        // playing in LinkListActivity's static player is stopped.
        super.onStart();

        // 矢印を表示
        showMoveMarker();

        // 音声再生中の場合は再生を停止
        if (LinkListActivity.mMP != null) {
            LinkListActivity.mMP.stop();
        }
    }

    @Override
    protected void onResume() {
        // The list is rebuilt on every resume, so changes made in other screens, such as a new
        // history date or a reordering, show up on return.
        super.onResume();
        // 一覧初期表示
        initBookList();
        // The stand-by image is still up when the user comes back from the viewer or a dialog left
        // it visible. Hiding it here restores the list.
        if (mIsShowStandByImage) {
            hideStandByImage();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * フッター部設定.
     */
    private void setFooter(Configuration newConfig) {
        // 本棚画面のセレクトアイコン設定
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
        // Each footer item gets its own LayoutParams, centred in its parent, with a size read from
        // a string resource.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // スケーリングファクタを取得
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // scaledDensity is the display density multiplied by the user's font scale, so the footer
        // grows with the font size setting as well as with screen density.
        float scale = dm.scaledDensity;

        // システム画面縦・横設定
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) { //縦モード
            // 本棚画面のセレクトアイコン設定
            lp.width = (int) (Float.parseFloat(this.getResources().getString(R.string.footer_home_width_port)) * scale + 0.5f);
            // The size is the resource value times scale, plus 0.5 so the int cast rounds. For
            // example, "45" at scale 1.5 gives 67.5 + 0.5 = 68 pixels.
            lp.height = (int) (Float.parseFloat(this.getResources().getString(R.string.footer_item_height_port)) * scale + 0.5f);

            ImageView iv = (ImageView)findViewById(R.id.home_selected);
            iv.setBackgroundResource(R.drawable.home_button_selected);
            ImageButton ib = (ImageButton)findViewById(R.id.home_button);
            ib.setBackgroundResource(R.xml.home);
            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);

            // Latestbook画面のセレクトアイコン設定
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0,0);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp1.width=(int)(Float.parseFloat(this.getResources().getString(R.string.footer_latest_width_port))*scale+0.5f);
            lp1.height=(int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_port))*scale+0.5f);

            iv = (ImageView)findViewById(R.id.latestbook_selected);
            iv.setBackgroundResource(R.drawable.latestbook_button_selected);
            ib = (ImageButton)findViewById(R.id.latestbook);
            ib.setBackgroundResource(R.xml.latestbook);
            iv.setLayoutParams(lp1);
            ib.setLayoutParams(lp1);

            // 設定画面のセレクトアイコン設定
            lp=new RelativeLayout.LayoutParams(0,0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width=(int)(Float.parseFloat(this.getResources().getString(R.string.footer_config_width_port))*scale+0.5f);
            lp.height=(int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_port))*scale+0.5f);
            iv = (ImageView)findViewById(R.id.config_selected);
            iv.setBackgroundResource(R.drawable.config_button_selected);
            ib = (ImageButton)findViewById(R.id.config);
            ib.setBackgroundResource(R.xml.config);
            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);
        } else if( newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE ) { //横モード
            // Home画面のセレクトアイコン設定
            lp.width=(int)(Float.parseFloat(this.getResources().getString(R.string.footer_home_width_land))*scale+0.5f);
            // The landscape branch repeats the portrait one but uses the _land size strings and
            // drawables. Any other orientation value leaves the footer as it is.
            lp.height=(int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_land))*scale+0.5f);
            ImageView iv = (ImageView)findViewById(R.id.home_selected);
            iv.setBackgroundResource(R.drawable.home_button_selected_land);
            ImageButton ib = (ImageButton)findViewById(R.id.home_button);
            ib.setBackgroundResource(R.xml.home_land);
            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);

            // Latestbook画面のセレクトアイコン設定
            RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(0,0);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp1.width=(int)(Float.parseFloat(this.getResources().getString(R.string.footer_latest_width_land))*scale+0.5f);
            lp1.height=(int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_land))*scale+0.5f);
            iv = (ImageView)findViewById(R.id.latestbook_selected);
            iv.setBackgroundResource(R.drawable.latestbook_button_selected_land);
            ib = (ImageButton)findViewById(R.id.latestbook);
            ib.setBackgroundResource(R.xml.latestbook_land);
            iv.setLayoutParams(lp1);
            ib.setLayoutParams(lp1);

            // 設定画面のセレクトアイコン設定
            RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(0,0);
            lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp2.width=(int)(Float.parseFloat(this.getResources().getString(R.string.footer_config_width_land))*scale+0.5f);
            lp2.height=(int)(Float.parseFloat(this.getResources().getString(R.string.footer_item_height_land))*scale+0.5f);
            iv = (ImageView)findViewById(R.id.config_selected);
            iv.setBackgroundResource(R.drawable.config_button_selected_land);
            ib = (ImageButton)findViewById(R.id.config);
            ib.setBackgroundResource(R.xml.config_land);
            iv.setLayoutParams(lp2);
            ib.setLayoutParams(lp2);
        }
    }
    /**
     * システム画面縦・横変更時のイベント.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The footer drawables and sizes are reapplied for the new orientation. Before the first
        // orientation change, the layout file alone sets them.
        setFooter(newConfig);
    }

    /**
     * 本一覧の初期化
     */
    public void initBookList() {
        // Get all the data access objects.
        // 購読履歴モデルクラスのインスタンス生成
        mHistoryBookModel = HistoryBookModel.getInstance(this);
        BookGroupModel.getInstance(this);
        mBookmarkModel = BookmarkModel.getInstance(this);
        mLinkModel = LinkModel.getInstance(this);

        // 選択された本グループの本一覧の取得
        if(mShowRange == ShowRange.All){
            // mShowRange has only two values, so exactly one of these queries fills mHistoryBooks.
            mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
        } else if(mShowRange == ShowRange.SearchResult){
            mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, mSearchWordInBookShelf);
        }
        // 表示順番修復
        mHistoryBookModel.repairSortNo(mBookGroupId);

        //本棚名を表示
        TextView bookListName = (TextView)findViewById(R.id.textView1);
        // The title is chosen by shelf id 0, 1 or 2. Any other id leaves the TextView text
        // unchanged.
        if(mBookGroupId == ID_BOOKGROUP1){
            bookListName.setText(R.string.bookshelfname1);
        } else if(mBookGroupId == ID_BOOKGROUP2){
            bookListName.setText(R.string.bookshelfname2);
        } else if(mBookGroupId == ID_BOOKGROUP3){
            bookListName.setText(R.string.bookshelfname3);
        }
        // Each HistoryBook's display fields are copied into a BookBean in the same order as
        // mHistoryBooks, and the adapter shows those beans.
        List<BookBean> bookBeans = new ArrayList<BookBean>();
        for (int i = 0; i < mHistoryBooks.size(); i++) {
            BookBean bb = new BookBean();
            bb.setTitle(mHistoryBooks.get(i).getTitle());
            bb.setId(mHistoryBooks.get(i).getId());
            bb.setBookUrl(mHistoryBooks.get(i).getBookUrl());
            bb.setAuthorString(mHistoryBooks.get(i).getAuthorString());
            bb.setSortNo(mHistoryBooks.get(i).getSortNo());
            bb.setH(mHistoryBooks.get(i).getH());
            bb.setW(mHistoryBooks.get(i).getW());
            bb.setDivH(mHistoryBooks.get(i).getDivH());
            bb.setDivW(mHistoryBooks.get(i).getDivW());
            bb.setName(mHistoryBooks.get(i).getName());
            bb.setIsDrm(mHistoryBooks.get(i).isDrm());
            bookBeans.add(bb);
        }

        // The adapter gets the three models and the shelf id. It also handles long clicks, as
        // registered below.
        mAdapter = new DraggableAdapter(this, mHistoryBookModel,mBookmarkModel,mLinkModel, mBookGroupId);
        mAdapter.setList(bookBeans);

        // mListView is static and public. The model and the shelf id are written into its public
        // fields so the list view can use them directly.
        mListView = (DraggableListView) getListView();
        // モデルクラスを外部アクセス可能にする
        mListView.mHistoryBookModel = mHistoryBookModel;
        // 選択された本グループのIDを外部アクセス可能にする
        mListView.mBookGroupId = mBookGroupId;
        // When focus changes, mHistoryBooks is reloaded with the full shelf whatever mShowRange
        // is, and the rows are redrawn. The adapter's own bean list is not rebuilt here.
        mListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View arg0, boolean arg1) {
                // focusがあたった時に動作するリスナー
                mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
                mListView.invalidateViews();
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ClickEvent());
        // A cache colour hint of 0 is transparent, so the list background stays visible while the
        // list scrolls.
        mListView.setCacheColorHint(0);
        mListView.setOnItemLongClickListener(mAdapter);

        // 本フリック動作
        GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return false;
            }

            public void onLongPress(MotionEvent e) {
            }

            // The angle from the horizontal is atan(|dy| / |dx|). For example, dx 200 and dy 50
            // give tan 0.25, about 14 degrees, which is under 30, so the shelf switches. dx 100
            // and dy 100 give 45 degrees and are ignored.
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if(e1 != null){
                    float dx = e2.getX() - e1.getX();//x方向の移動距離
                    float dy = e2.getY() - e1.getY();//y方向の移動距離

                    float abs_dx = Math.abs(dx);
                    float abs_dy = Math.abs(dy);
                    // With dx 0, float division gives Infinity, so the angle is 90 degrees and the
                    // gesture is ignored. With dx and dy both 0, it gives NaN, and NaN < 30 is
                    // false.
                    float tan = abs_dy/abs_dx;
                    float angleTemp = (float) Math.toDegrees(Math.atan(tan));//y方向の移動角度を取得

                    // リストを縦スクロールし、その角度が指定した角度未満場合のみ、shelf切替する
                    if(angleTemp < BOOK_SHELF_FLING_ANGLE){
                        // A right flick (positive dx) calls turnRightBookShelf, which moves to the
                        // next lower shelf id. A left flick moves to the next higher one.
                        if (dx > 0) {//右フリック
                            // 一つ右の本棚へ
                            turnRightBookShelf();
                            // 矢印を表示
                            showMoveMarker();
                        } else if (dx < 0) {//左フリック
                            // 一つ左の本棚へ
                            turnLeftBookShelf();
                            // 矢印を表示
                            showMoveMarker();
                        }
                    }
                }
                return false;
            }

            public void onShowPress(MotionEvent e) {
            }

            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
                return false;
            }

        };

        // A new detector is built on every rebuild and captured by the touch listener below.
        final GestureDetector gestureDetector = new GestureDetector(this, gestureListener);

        //本フリック動作のリスナーを登録
        mListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Every touch-down restarts the three-second arrow fade.
                if (action == MotionEvent.ACTION_DOWN){
                    // 矢印を表示
                    showMoveMarker();
                }
                gestureDetector.onTouchEvent(event);
                // Returning false leaves the event to the ListView, so scrolling, taps and long
                // presses still work while the detector watches for flings.
                return false;
            }
        });

        // 「本棚」ボタンのタップ時の処理登録する。
        setTranslationToBookShelfButtonClickEvent();

        // 「最新本一覧」ボタンのタップ時の処理登録する。
        setTranslationToLatestBookListButtonClickEvent();

        // 「設定」ボタンのタップ時の処理登録する。
        setTranslationToConfigButtonClickEvent();

        //　「表示設定」ボタンのタップ時の処理登録する
        setDisplayConfigButtonClickEvent();

        // フッター部分の表示・非表示
        ImageView homeSelected = (ImageView) findViewById(R.id.home_selected);
        ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
        // The plain home button is hidden and its selected image is shown, which marks this screen
        // as current in the footer.
        homeButton.setVisibility(View.INVISIBLE);
        homeSelected.setVisibility(View.VISIBLE);

        //ページめくりマーク表示切り替え
        ImageView markLeft=(ImageView)findViewById(R.id.mark_slide01);
        ImageView markCenter=(ImageView)findViewById(R.id.mark_slide02);
        ImageView markRight=(ImageView)findViewById(R.id.mark_slide03);

        // The left, centre or right page marker is shown for shelf 0, 1 or 2.
        if(mBookGroupId==ID_BOOKGROUP1){
            markLeft.setVisibility(View.VISIBLE);
            markCenter.setVisibility(View.INVISIBLE);
            markRight.setVisibility(View.INVISIBLE);
        } else if(mBookGroupId==ID_BOOKGROUP2) {
            markLeft.setVisibility(View.INVISIBLE);
            markCenter.setVisibility(View.VISIBLE);
            markRight.setVisibility(View.INVISIBLE);
        } else if(mBookGroupId==ID_BOOKGROUP3) {
            markLeft.setVisibility(View.INVISIBLE);
            markCenter.setVisibility(View.INVISIBLE);
            markRight.setVisibility(View.VISIBLE);
        }

        final EditText searchInBookShelf = (EditText)findViewById(R.id.search_in_bookshelf);
        // The last search word is put back into the box on each rebuild, so it survives a switch
        // of shelf.
        searchInBookShelf.setText(mSearchWordInBookShelf);

        searchInBookShelf.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of Enter searches, so the matching up event does not search
                // again. Returning true consumes the key, so the EditText never handles it itself.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // 入力された語で本棚内を検索する
                    searchBooksInBookShelf(searchInBookShelf.getText().toString());
                    return true;
                }
                return false;
            }
        });
        ImageView searchGlassInBookShelf = (ImageView)findViewById(R.id.searchglass);
        // The magnifier image runs the same search as Enter, using the current box text.
        searchGlassInBookShelf.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                searchBooksInBookShelf(searchInBookShelf.getText().toString());
            }
        });
    }

    /**
     * The word is stored, the keyboard is closed, and the query runs once here so an empty result
     * can be reported. initBookList then runs the same query again to fill the list.
     */
    private void searchBooksInBookShelf(String searchWord){
        mSearchWordInBookShelf = searchWord;
        // ソフトキーボードを閉じる
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //パラメータで渡されたViewはフォーカスをもっているものを渡すこと
        EditText et = (EditText) findViewById(R.id.search_in_bookshelf);
        im.hideSoftInputFromWindow(et.getWindowToken(), 0);

        mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, searchWord);

        // An empty result still switches to SearchResult below, so the list then shows no books
        // behind the alert.
        if(mHistoryBooks.size() <= 0){
            // 一件も検索結果が無い場合、アラートを出す
            AlertDialog.Builder dialog = new AlertDialog.Builder(BookListActivity.this);
            dialog.setMessage(R.string.no_books_fit_search_condition);
            // The OK button adds no action of its own. The builder's button dismisses the dialog.
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog aDialog = dialog.create();
            aDialog.show();
        }

        mShowRange = ShowRange.SearchResult;

        initBookList();
    }

    /**
     * The arrows fade linearly from opaque to transparent over 3000 ms, and fillAfter keeps them
     * transparent afterwards. Both arrows share one animation.
     */
    private void showMoveMarker(){
        ImageView array_left = (ImageView)findViewById(R.id.array_left);
        ImageView array_right = (ImageView)findViewById(R.id.array_right);

        array_left.invalidate();
        array_right.invalidate();

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(3000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(true);
        anim.setFillBefore(true);

        // The left arrow appears only when a shelf with a lower id exists, and the right arrow
        // only while id + 1 < 3. For example, shelf 0 shows only the right arrow, and shelf 2
        // shows only the left one.
        if(mBookGroupId-1>=0){
            array_left.setVisibility(ImageView.VISIBLE);
            array_left.setAnimation(anim);

        } else {
            // The animation is cleared before the view is hidden, so a running fade does not keep
            // drawing the arrow.
            array_left.setAnimation(null);
            array_left.setVisibility(ImageView.INVISIBLE);
        }

        if(mBookGroupId + 1 < MAX_BOOKGROUP_NUMBER){
            array_right.setVisibility(ImageView.VISIBLE);
            array_right.setAnimation(anim);
        } else {
            array_right.setAnimation(null);
            array_right.setVisibility(ImageView.INVISIBLE);
        }
    }

    /**
     * タッチ／フリックすると右の本棚に切り替わる
     */
    public void turnRightBookShelf(){
        // This moves to the next lower shelf id. On shelf 0 it does nothing.
        if(mBookGroupId!=ID_BOOKGROUP1){
            mBookGroupId--;

            // ソフトキーボードを閉じる
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            //パラメータで渡されたViewはフォーカスをもっているものを渡すこと
            EditText searchInBookShelf = (EditText)findViewById(R.id.search_in_bookshelf);
            // An empty box resets the screen to the whole shelf. A non-empty box keeps the current
            // range and mSearchWordInBookShelf, which holds the last submitted word rather than
            // any unsent text.
            if(searchInBookShelf.getText().toString().equalsIgnoreCase("")){
                // 検索語が空の場合は全件表示に戻す
                mSearchWordInBookShelf = searchInBookShelf.getText().toString();
                mShowRange = ShowRange.All;
            }
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            im.hideSoftInputFromWindow(searchInBookShelf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // The list is rebuilt before the animation starts, so the new shelf's books are the
            // ones that slide in.
            initBookList();

            Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_in);
            AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_out);

            // mListView here is the view that the initBookList call just above has refreshed.
            mListView.startAnimation(animationIn);
        }
    }

    /**
     * タッチ／フリックすると左の本棚に切り替わる
     */
    public void turnLeftBookShelf(){
        // This mirrors turnRightBookShelf but moves to the next higher shelf id, and does nothing
        // on the last shelf, id 2.
        if(mBookGroupId!=ID_BOOKGROUP3){
            mBookGroupId++;

            // ソフトキーボードを閉じる
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            //パラメータで渡されたViewはフォーカスをもっているものを渡すこと
            EditText searchInBookShelf = (EditText)findViewById(R.id.search_in_bookshelf);
            if(searchInBookShelf.getText().toString().equalsIgnoreCase("")){
                // 検索語が空の場合は全件表示に戻す
                mSearchWordInBookShelf = searchInBookShelf.getText().toString();
                mShowRange = ShowRange.All;
            }
            im.hideSoftInputFromWindow(searchInBookShelf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            initBookList();

            // push_left_in slides the rebuilt list in from the side that matches a left flick.
            Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_in);
            AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_out);

            mListView.startAnimation(animationIn);
        }
    }

    /**
     * 「最新本一覧」ボタンタップ時の処理。
     */
    private void setTranslationToLatestBookListButtonClickEvent() {
        ImageButton latestBookButton = (ImageButton) findViewById(R.id.latestbook);
        // The registration screen opens with request code 0. onActivityResult checks that code for
        // RESULT_OFFLINE.
        latestBookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
                intent.putExtra("url", getResources().getString(R.string.idpass_regist_url));
                intent.putExtra("title", getResources().getString(R.string.idpass_regist_title));
                // CalledClass names this screen to the registration screen. A launch back into
                // this class with that value is redirected by onCreate.
                intent.putExtra("CalledClass", "BookListActivity");

                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * 「設定」ボタンタップ時の処理。
     */
    private void setTranslationToConfigButtonClickEvent() {
        ImageView translationToConfigButton = (ImageView) findViewById(R.id.config);
        translationToConfigButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
                intent.putExtra("CalledClass", "BookListActivity");
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing ConfigActivity
                // in the task. This screen does not call finish here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     *「本棚」ボタンタップ時の処理。
     */
    private void setTranslationToBookShelfButtonClickEvent() {
        ImageView listButton = (ImageView) findViewById(R.id.home_button);
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
                // The extras use the same keys that onCreate reads, so the shelf, the word and the
                // range travel with the switch. finish() removes this list from the back stack.
                intent.putExtra(AppConstants.EXTRA_IS_SHOW_ALERT, NONE_ALEART_FLGA);
                intent.putExtra("book_group_id", mBookGroupId);
                intent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
                // The conditional expression has the same value as the comparison itself.
                intent.putExtra("is_show_all", (mShowRange == ShowRange.All)?true:false);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     *「表示設定」ボタンのタップ時の処理
     */
    private void setDisplayConfigButtonClickEvent() {
        ImageButton displayConfigButton = (ImageButton) findViewById(R.id.displayconfig_button);
        displayConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog lets the user choose between the shelf, list and history views.
                showdisplayConfigDialog();
            }
        });
    }

    /**
     * All shows the whole shelf. SearchResult shows the shelf filtered by mSearchWordInBookShelf.
     */
    private enum ShowRange{All, SearchResult};

    /**
     * A tapped row is mapped to its BookBean and then to the HistoryBook in mHistoryBooks with the
     * same id. The first match opens the book, and when no id matches the tap does nothing.
     */
    public class ClickEvent implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, android.view.View v,
                int position, long id) {

            // 各本押下時処理
            BookBean bookBean = (BookBean) mAdapter.getItem(position);
            if (bookBean != null) {
                Iterator<HistoryBook> iterator = mHistoryBooks.iterator();
                while (iterator.hasNext()) {
                    HistoryBook historyBook = iterator.next();
                    if (historyBook.getId().equals(bookBean.getId())){
                        onBookImageClicked(historyBook);
                        break;
                    }
                }
            }
        }
    }

    /** ibook.xmlの再試行用キャッシュパスを返す */
    private final String getBookFilePathRetry(String bookId) {
        // This is the only path lookup that uses bookId. Its result decides whether the storage
        // location is switched in onBookImageClicked.
        return mStorage.getCachePathRetry(bookId, "ibook.xml");
    }

    /**
     * The path depends only on the Storage currently held in mStorage. The same holds for the
     * getters below, so mStorage must point at the book before they are called.
     */
    private final String getBookFilePath(String bookId) {
        return mStorage.getCachePath("ibook.xml");
    }

    private final String getHDBookFilePath() {
        return mStorage.getCachePath("ibook_hd.xml");
    }

    private final String getLinkFilePath(String bookId) {
        return mStorage.getCachePath("link.xml");
    }

    private final String getPageLinkFilePath(String bookId) {
        return mStorage.getCachePath("pagelink.xml");
    }

    private final String getContentFilePath(String bookId) {
        return mStorage.getCachePath("icontent.xml");
    }

    private final String getPagesFilePath(String bookId) {
        return mStorage.getCachePath("pages.xml");
    }

    /**
     * Runs on the main thread. It fixes the storage for the book and shows the stand-by image,
     * then leaves downloading and parsing to a new thread. That thread ends by posting either a
     * dialog or the viewer start to mHandler.
     */
    public void onBookImageClicked(final HistoryBook historyBook) {
        this.mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());
        // BookList画面で、画像タップ時の処理
        if (!FileCache.isExists(getBookFilePath(historyBook.getId()))) {
            // When ibook.xml is missing at the current location but found at the retry path, the
            // is_sd_card preference is flipped and mStorage is rebuilt. All later path lookups
            // then use the new Storage.
            if (FileCache.isExists(getBookFilePathRetry(historyBook.getId()))) {
                mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                Boolean isSDCard = mSharedPreferences.getBoolean("is_sd_card", false);
                // commit() writes the preference before mStorage is rebuilt on the next line.
                mSharedPreferences.edit().putBoolean("is_sd_card", !isSDCard).commit();
                mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());
            } else {
                // With neither file present, a not-found dialog appears and no thread or stand-by
                // image is started.
                BookUtil.showDownloadFileNotFoundDialog(this, null, null);
                return;
            }
        }
        // Read here for transitionToViewer, which picks the page-turn style from it.
        mIsRich = mSharedPreferences.getBoolean("is_rich", false);
        // Set before the thread starts. onStop clears it, and the worker checks it again once its
        // downloads are done.
        mIsThreadRunning = true;
        final BookListActivity activity = this;
        // The stand-by image is switched on before the worker starts.
        showStandByImage();
        // The Runnable below runs on the new thread, so the downloads and parsing stay off the
        // UI thread. Dialogs, the system file task and the viewer start are posted to mHandler.
        new Thread(new Runnable() {
            // The inner Runnable's run() is called directly, so all of its work happens on this
            // new thread and not on the main thread.
            public void run() {
                // 通信のための処理
                new Runnable() {
                    // Kept as a field of the inner Runnable so that the result assigned inside the
                    // try block can still be read after it.
                    BookReloadResult bookReloadResult;

                    public void run() {
                        try {
                            String bookId = historyBook.getId();
                            // A book never opened before does not reload here. Online, it is kept
                            // in mHistoryBookForReloadConfirmed and the reading-mode dialog is
                            // posted. Offline, the offline alert is posted instead.
                            if (!historyBook.isReaded()) {
                                // オンラインまたはオフラインの場合
                                if (NetworkUtil.isConnected(activity)) {
                                    // 予約購読待ち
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
                            } else {
                                // An already-read book with no connection gets the offer to read
                                // it offline. That method posts its dialog itself, so it can be
                                // called from this thread.
                                if (!NetworkUtil.isConnected(activity)) {
                                    // オフラインの場合
                                    showServerContentsNotFoundDialog(historyBook);
                                    return;
                                }
                            }
                            // The reload result is read after the try block, once the stop flag
                            // has been checked.
                            bookReloadResult = BookUtil.reloadBook(activity, mStorage, historyBook.getBookUrl(), historyBook.getId(), historyBook.getAuthorString(), getBookFilePath(bookId), mKey);

                            // Every file is fetched from bookUrl + file name + authorString.
                            // ibook.xml passes false as the last argument, while the other files
                            // pass the book's DRM flag.
                            boolean isBookXMLExists = FileCache.saveXMLFile(getBookFilePath(bookId), historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString(), mKey, false);

                            if (!isBookXMLExists) {
                                // hideStandByImage posts its work to mHandler, so it can be called
                                // from this worker thread.
                                hideStandByImage();
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        showFileNotFoundDialog();
                                    }
                                });
                                return;
                            }

                            // ibook.xmlを解析
                            List<Book> booklist = new BookXMLParser().parse(getBookFilePath(bookId), mKey, false);
                            //ズームが設定されていたときのみHQ版のibook.xmlを取得する
                            if (!booklist.get(0).getZoomsdFolder().equals("")) {
                                // ibook_hd.xml is fetched only when the first parsed Book has a
                                // non-empty zoomsd folder.
                                boolean isHDBookXMLExists = FileCache.saveXMLFile(getHDBookFilePath(), historyBook.getBookUrl() + "ipad/ibook.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
                            }
                            boolean isLinkXMLExists = FileCache.saveXMLFile(getLinkFilePath(bookId), historyBook.getBookUrl() + "link.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
                            boolean isPageLinkXMLExists = FileCache.saveXMLFile(getPageLinkFilePath(bookId), historyBook.getBookUrl() + "pagelink.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
                            boolean isContentXMLExists = FileCache.saveXMLFile(getContentFilePath(bookId), historyBook.getBookUrl() + "icontent.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
                            boolean isPagesXMLExists = FileCache.saveXMLFile(getPagesFilePath(bookId), historyBook.getBookUrl() + "pages.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());

                            // false is passed to the task as its isDownloadMode argument.
                            boolean isDownloadMode = false;
                            final SystemFileDownloadTask systemTask = new SystemFileDownloadTask(activity, getLinkFilePath(bookId), getPagesFilePath(bookId), historyBook.getBookUrl(), bookId, mStorage, historyBook.getAuthorString(), mKey, isDownloadMode, historyBook.isDrm());
                            // execute() is posted to mHandler, so the system file task starts on
                            // the main thread.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    systemTask.execute();
                                }
                            });
                        } catch (Exception e) {
                            // On any exception, a cached ibook.xml leads to the offline-reading
                            // offer. Without a cached file, the stand-by image is removed and the
                            // request failure dialog is posted.
                            if (FileCache.isExists(getBookFilePath(historyBook.getId()))) {
                                showServerContentsNotFoundDialog(historyBook);
                                return;
                            } else {
                                hideStandByImage();
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        showServerRequestFailureDialog();
                                    }
                                });
                                return;
                            }
                        }

                        // If onStop has run during the downloads, nothing more is shown. Only the
                        // stand-by image is removed.
                        if (!mIsThreadRunning) {
                            // 画面停止済みの場合は待機画像を隠して終了する
                            hideStandByImage();
                            return;
                        }

                        // コンテンツが更新されていた場合
                        if (bookReloadResult.isContentsReloaded()) {
                            // 必要な場合は、読み直しのダイアログをユーザに表示する
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // The activity is passed as the BookReloadConfirmable, so a
                                    // confirmation comes back through BookReloadConfirmed and the
                                    // reading-mode dialog.
                                    BookUtil.showReloadConfirmDialog(activity, activity);
                                }
                            });
                            // ダウンロード済みファイル数をリセットする
                            historyBook.setDownloadedFileCount("0");
                            // When the content has changed, the downloaded file count is stored as
                            // "0" and the book is kept for the mode dialog that follows the
                            // confirmation.
                            mHistoryBookModel.updateHistoryBook(historyBook);
                            mHistoryBookForReloadConfirmed = historyBook;
                        } else {
                            // When the content is unchanged, the history date is updated and the
                            // viewer opens at once on the main thread.
                            historyBook.setHistory_date(Util.getCurrentTime());
                            mHistoryBookModel.updateHistoryBook(historyBook);
                            mHandler.post(new Runnable() {
                                public void run() {
                                    transitionToViewer(historyBook);
                                }
                            });
                        }
                    }
                }.run();
            }
        }).start();
    }

    /**
     * The OK button only dismisses the dialog. The callers have already posted the stand-by hide
     * before showing it.
     */
    private void showServerRequestFailureDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // アラートダイアログのタイトルを設定します
        alertDialogBuilder.setTitle("サーバへのリクエストに失敗しました");
        // アラートダイアログのメッセージを設定します
        alertDialogBuilder.setMessage("ネットワーク接続を確認の上、やり直しください。");
        // アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックを設定します
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // アラートダイアログのキャンセルが可能かどうかを設定します
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();

        // アラートダイアログを表示します
        alertDialog.show();
    }

    /** 表示項目選択ダイアログ */
    private void showdisplayConfigDialog() {
        // The item index decides the action: 0 opens the shelf view, 1 is this list and does
        // nothing, 2 opens the history list.
        final String[] DIALOG_ITEM = {
            getString(R.string.bookshelf),
            getString(R.string.booklist),
            getString(R.string.historybook)};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("表示設定");
        alertDialogBuilder.setItems(DIALOG_ITEM, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){ // 本棚ボタンが押された場合
                    Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
                    // This passes the same shelf, word and range extras as the footer home button,
                    // but without EXTRA_IS_SHOW_ALERT.
                    intent.putExtra("book_group_id", mBookGroupId);
                    intent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
                    intent.putExtra("is_show_all", (mShowRange == ShowRange.All)?true:false);
                    startActivity(intent);
                    finish();
                } else if(which == 1){ // 本リストボタンが押された場合
                    // 何もしない
                } else if(which == 2){ // 履歴本リストボタンが押された場合
                    // The history list gets only the caller name and the shelf id. The search
                    // state is not passed on.
                    Intent intent = new Intent(getApplicationContext(), HistoryBookListActivity.class);
                    intent.putExtra("CalledClass", "BookListActivity");
                    intent.putExtra("book_group_id", mBookGroupId);
                    startActivity(intent);
                    finish();
                }
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        }).create().show();
    }

    /**
     * The keyboard is hidden at once, so this must run on the main thread. The swap of layouts is
     * posted, so mIsShowStandByImage becomes true only when that runnable runs.
     */
    public void showStandByImage() {
        if (getCurrentFocus() != null) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        mHandler.post(new Runnable() {
            public void run() {
                mIsShowStandByImage = true;
                RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
                mainLayout.setVisibility(View.GONE);
                RelativeLayout standbyLayout = (RelativeLayout) findViewById(R.id.stand_by_layout);
                standbyLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The work is posted to mHandler, so both the worker thread and the main thread can call this
     * method.
     */
    public void hideStandByImage() {
        mHandler.post(new Runnable() {
            public void run() {
                mIsShowStandByImage = false;
                RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
                mainLayout.setVisibility(View.VISIBLE);
                RelativeLayout standbyLayout = (RelativeLayout) findViewById(R.id.stand_by_layout);
                standbyLayout.setVisibility(View.GONE);
            }
        });
    }

    /** コンテンツが存在しない時のダイアログ */
    private void showFileNotFoundDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // アラートダイアログのタイトルを設定します
        alertDialogBuilder.setTitle("サーバへのリクエストに失敗しました");
        // アラートダイアログのメッセージを設定します
        alertDialogBuilder.setMessage("コンテンツは存在しません。");
        // アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックを設定します
        alertDialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
            }
        });
        // The dialog can be cancelled with back. Neither closing path changes the stand-by state.
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();

        // アラートダイアログを表示します
        alertDialog.show();
    }

    /**
     * サーバからコンテンツがない場合のダイアログを出力する。
     *
     */
    private void showServerContentsNotFoundDialog(final HistoryBook histBook) {
        // Called from the worker thread. is_rich is read here, and the dialog is posted to
        // mHandler so that it is built on the main thread.
        mIsRich = mSharedPreferences.getBoolean("is_rich", false);
        final Activity activity = this;
        mHandler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(R.string.view_at_offline);
                // OK updates the history date and opens the viewer from the cached files.
                // Cancelling with back only removes the stand-by image.
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog ,int which){
                        histBook.setHistory_date(Util.getCurrentTime());
                        mHistoryBookModel.updateHistoryBook(histBook);
                        transitionToViewer(histBook);
                    }
                });
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        hideStandByImage();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();

                // アラートダイアログを表示します
                alertDialog.show();
            }
        });

    }

    /**
     * オフライン時の動作
     *
     */
    public void showOfflineAlert() {
        // Runs on the main thread through mHandler. OK sets RESULT_OFFLINE as this activity's
        // result and removes the stand-by image.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.addbook_at_offline);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BookListActivity.this.setResult(AppConstants.RESULT_OFFLINE);
                BookListActivity.this.hideStandByImage();
            }
        });
        builder.show();
    }

    /**
     * ビューアへ遷移する
     */
    private void transitionToViewer(HistoryBook historyBook) {
        // The first time a book is opened it is flagged as being in the history list, and the flag
        // is saved.
        if (!historyBook.isInHistoryList()) {
            historyBook.setIsInHistoryList(true);
            mHistoryBookModel.updateHistoryBook(historyBook);
        }
        Viewer viewer = new Viewer(this);
        // Turn style 1 is used when is_rich is set, and 2 otherwise.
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
        viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
        // The book path comes from mStorage, so mStorage must still be the Storage for this book.
        viewer.setBookPath(mStorage.getCacheDir());
        // View mode 3 is used when the book's download mode is selected, and 4 otherwise.
        if (historyBook.isDownloadModeSelected()) {
            viewer.setViewMode(3);
        } else {
            viewer.setViewMode(4);
        }
        // The download listener is given as a class name string, not as an instance.
        viewer.setDownloadProcessListener(DownloadHelper.class.getName());
        viewer.setIsSpread(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_spread", false));
        // The status bar height is stored in AppInfo before the viewer starts.
        AppInfo.setStatusBarHeight(Util.getStatusBarHeight(getWindow()));
        try {
            // A Viewer_Exception is only printed, and nothing else on this screen changes.
            viewer.start();
        }catch(Viewer_Exception e){
            e.printStackTrace();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        // mIsThreadRunning is static, so clearing it affects any worker started by any instance of
        // this class.
        mIsThreadRunning = false;
    }

    /**
     * {@inheritDoc}
     */
    public void systemFileDownloaded(Boolean result) {
    }

    /**
     * キャッシュファイルの削除を行う。
     *
     * @param bookId 本ID
     */
    protected void deleteCacheFileOfBook(String bookId) {
        // Both the SD-card cache directory and the body cache directory of the given book are
        // deleted.
        File sdCardCacheDir = new File(mStorage.getSDCardCacheDir(bookId));
        File bodyCacheDir = new File(mStorage.getBodyCacheDir(bookId));
        Util.deleteFile(sdCardCacheDir);
        Util.deleteFile(bodyCacheDir);
    }

    /**
     * 表紙URLからibook.xmlを再ダウンロードして本をリロードする.
     * @return ibook.xmlの再ダウンロードに失敗した場合はfalse、それ以外はtrue
     */
    public boolean reloadBook(String bookUrl, String bookId, String authorString) {
        // Returns true without doing anything when ibook.xml is not cached or the cached book is
        // marked download-only.
        if (!FileCache.isExists(getBookFilePath(bookId))) {
            return true;
        }
        ArrayList<Book> mBooks = new BookXMLParser().parse(getBookFilePath(bookId), mKey, false);
        if (mBooks.get(0).isDownloadOnly()) {
            return true;
        }

        //ibook.xml再ダウンロード
        Util.deleteFile(new File(getBookFilePath(bookId)));
        try {
            FileCache.saveXMLFile(getBookFilePath(bookId), bookUrl + "ibook.xml" + authorString, mKey, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        //再取得したibook.xmlを解析する
        mBooks = new BookXMLParser().parse(getBookFilePath(bookId), mKey, false);
        //再ダウンロードを行った場合は今のキーと照合し、ibook.xmlのキーが前DBと変わっていないかどうかをチェック
        HistoryBookModel mHistoryBookModel = HistoryBookModel.getInstance(this);
        ArrayList<HistoryBook> mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
        // Only the entry with this book's id in the current shelf is compared. A changed xml key
        // deletes the book's caches, and a book not found in the shelf keeps them.
        for (int i = 0; i < mHistoryBooks.size(); i++) {
            if (!mHistoryBooks.get(i).getId().equals(bookId)) {
                continue;
            }
            //変わっていた場合はキャッシュファイルを削除
            if (!mHistoryBooks.get(i).getXmlkey().equals(mBooks.get(0).getXmlkey())) {
                deleteCacheFileOfBook(bookId);
            }
            break;
        }
        return true;
    }

    /**
     * The history date is set, the book is marked as read, the parsed Book data is merged in, and
     * the record is inserted or updated before the viewer opens.
     */
    public void streemingModeSelected(Book book){
        mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
        mHistoryBookForReloadConfirmed.setReaded(true);
        mHistoryBookModel.setHistoryBookData(this.mHistoryBookForReloadConfirmed, book, false, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(this.mHistoryBookForReloadConfirmed);

        transitionToViewer(this.mHistoryBookForReloadConfirmed);
    }

    /**
     * This matches streemingModeSelected except for the third argument to setHistoryBookData,
     * which is true here.
     */
    public void downloadModeSelected(Book book){
        mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
        mHistoryBookForReloadConfirmed.setReaded(true);
        mHistoryBookModel.setHistoryBookData(this.mHistoryBookForReloadConfirmed, book, true, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(this.mHistoryBookForReloadConfirmed);

        transitionToViewer(this.mHistoryBookForReloadConfirmed);
    }

    /**
     * {@inheritDoc}
     */
    public void BookReloadConfirmed() {
        // Called back through BookReloadConfirmable from the reload confirmation dialog. It offers
        // the reading modes for mHistoryBookForReloadConfirmed.
        showReadingModeSelectDialog(null);
    }


    /**
     * 購読モードの選択のダイアログを出力する。
     */
    private void showReadingModeSelectDialog(BookReloadResult bookReloadResult){
        // Parses the cached ibook.xml of the book waiting in mHistoryBookForReloadConfirmed, which
        // must be set before this runs. Both callers pass null as the argument.
        final Book book =
            (Book) new BookXMLParser().parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()),mKey, false).get(0);

        // A book without download mode opens in streaming mode at once, and a book without
        // streaming mode opens in download mode. Only when both modes are present is the user
        // asked. A book with neither mode falls into the first branch.
        if(!book.getIsHavingDownloadMode()){
            // 「ダウンロードモード」なしの場合はSTREAMINGモードで読み込みする。
            streemingModeSelected(book);
        } else if(!book.getIsHavingStreamingMode()){
            // 「ストリーミングモード」なしの場合はDOWNLOADモードで読み込みする。
            downloadModeSelected(book);
        } else {
            ViewGroup root = (ViewGroup) findViewById(R.id.layout_about_root);
            // inflate with a non-null root attaches the layout to that root. With a null root it
            // returns the inflated layout alone.
            View layout = getLayoutInflater().inflate(R.layout.about, root);
            // 端末メーカーに応じたpadding指定
            int pad = Util.getDialogPadding(Build.MANUFACTURER);
            // The padding comes from Util.getDialogPadding, chosen by device manufacturer.
            layout.setPadding(pad, pad, pad, pad);
            AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);
            alertDialogBuilder.setView(layout);
            // The dialog cannot be cancelled, so one of its three buttons must close it. The
            // listeners are set after show(), because the dialog's content views exist only once
            // it is shown.
            alertDialogBuilder.setCancelable(false);
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            // ストリームモードボタン押下時の処理
            alertDialog.findViewById(R.id.streeming).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            streemingModeSelected(book);
                        }
                    });

            // ダウンロードモードボタン押下時の処理
            alertDialog.findViewById(R.id.download).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            downloadModeSelected(book);
                        }
                    });

            // キャンセルボタン押下時の処理
            alertDialog.findViewById(R.id.cancel).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // Cancel only removes the stand-by image, and the book is not opened.
                            hideStandByImage();
                        }
                    });
        }
    }
    /**
     * Request code 0 is the latest-book screen. When it returns RESULT_OFFLINE, this screen is
     * replaced by the shelf screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //ResultCode=1013の場合は本棚画面へ遷移する
        if (requestCode==0 && resultCode==AppConstants.RESULT_OFFLINE) {
            Intent intent = new Intent(this, BookShelfActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * キーが押下されたとき
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens ConfigActivity with CLEAR_TOP. Because super.onKeyDown still runs afterwards,
        // the usual back handling also takes place.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent (getApplicationContext(), ConfigActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

}
