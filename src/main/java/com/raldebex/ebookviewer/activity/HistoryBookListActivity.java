/*
 * Shows the user's reading history as a list and opens a chosen book from it. setHistoryBookList
 * reads HistoryBook records from HistoryBookModel in the order held by the static mShowOrder and
 * turns them into BookBeans for HistoryBookListAdapter. A tap goes through onBookImageClicked,
 * which may first offer to put the book back on the shelf, and then through choseViewingBook. That
 * method runs a worker thread to reload the book and download its XML files into mStorage, then
 * shows a reading-mode dialog, a reload confirmation or an offline prompt, or starts the Viewer.
 * mStorage, mHistoryBookForReloadConfirmed and the static mIsThreadRunning carry state between the
 * worker, the posted runnables and the dialog callbacks.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.api.Viewer;
import com.raldebex.ebookviewer.api.exception.Viewer_Exception;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.BookBean;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.global.AppInfo;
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
import com.raldebex.ebookviewer.view.HistoryBookListAdapter;
import com.raldebex.ebookviewer.view.HistoryBookListView;
import com.raldebex.ebookviewer.xmlparser.BookXMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements SystemFileDownloadable so it can be handed to SystemFileDownloadTask, and
 * BookReloadConfirmable so BookUtil.showReloadConfirmDialog can call BookReloadConfirmed on it.
 * Several fields are static, so they outlive a single instance of the screen.
 */
public class HistoryBookListActivity extends ListActivity implements SystemFileDownloadable, BookReloadConfirmable {

    public static final String CLASS_NAME = "HistoryBookListActivity";

    /**
     * Name of the screen that opened this one. Only the values "BookShelfActivity" and
     * "BookListActivity" give the home button and the back key a target class.
     */
    private String mCalledClass;
    /**
     * Created once for the class and bound to the looper of the thread that initialized it. The
     * worker thread in choseViewingBook posts every dialog, view change and viewer start through
     * it.
     */
    private static Handler mHandler = new Handler();
    /**
     * Set true just before the worker starts and false in onStop. The worker reads it only in its
     * final branch, so a worker that finishes after the screen has stopped just hides the stand-by
     * image.
     */
    private static volatile boolean mIsThreadRunning = false;

    /**
     * Changed only inside posted runnables, so it tracks what the main thread last applied rather
     * than what was requested. onResume reads it to clear a stand-by image left on screen.
     */
    protected boolean mIsShowStandByImage = false;
    /**
     * Read from the "is_rich" preference before a book is opened; transitionToViewer turns it into
     * the page-turn style.
     */
    boolean mIsRich = false;
    /**
     * Device id, passed as the key to every download, file copy and XML parse in this class.
     */
    String mKey;
    /**
     * Replaced with the clicked book's storage before any path helper runs, because those helpers
     * resolve file names against whichever storage this field holds.
     */
    Storage mStorage;
    /**
     * Book that a later dialog callback acts on: it is set before the mode dialog or the reload
     * confirmation is shown, and read by streamingModeSelected, downloadModeSelected and
     * showReadingModeSelectDialog.
     */
    private HistoryBook mHistoryBookForReloadConfirmed;

    private int mBookGroupId;
    public static ScrollView mScrollView = null;
    private HistoryBookModel mHistoryBookModel;
    private LinkModel mLinkModel;
    private BookmarkModel mBookmarkModel;
    private ArrayList<HistoryBook> mHistoryBooks;
    /**
     * Public and static, so it holds the list view from the most recent setHistoryBookList call of
     * any instance.
     */
    public static HistoryBookListView mListView = null;
    private HistoryBookListAdapter mAdapter;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so a new instance of the screen keeps the order last chosen with the sort buttons;
     * it starts as newest first.
     */
    private static ShowOrder mShowOrder = ShowOrder.DecendingDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mCalledClass = intent.getStringExtra("CalledClass");
        // A caller that names itself not, such as the registration page, is treated as the shelf.
        if (mCalledClass == null) {
            mCalledClass = "BookShelfActivity";
        }
        // Group id defaults to 0 and is passed back unchanged when the home button or the back key
        // leaves this screen.
        mBookGroupId = intent.getIntExtra("book_group_id", 0);
        mKey = Util.getDeviceId(this);
        setContentView(R.layout.history_booklist);

        // The initial storage comes from the "book_path" extra; onBookImageClicked and
        // choseViewingBook later replace it with the clicked book's storage.
        mStorage = StorageUtil.getStorageInstance(this, intent.getStringExtra("book_path"));

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }


    @Override
    public void onStart() {
        super.onStart();

        if (LinkListActivity.mMP != null) {
            LinkListActivity.mMP.stop();
        }

        // The models must be fetched before setHistoryBookList, which reads mHistoryBookModel and
        // hands all three models to the adapter.
        mHistoryBookModel = HistoryBookModel.getInstance(this);
        mBookmarkModel = BookmarkModel.getInstance(this);
        mLinkModel = LinkModel.getInstance(this);

        setHistoryBookList();

        setTranslationToBookShelfButtonClickEvent();
        setTranslationToLatestBookListButtonClickEvent();
        setTranslationToConfigButtonClickEvent();
        setDisplayConfigButtonClickEvent();
        setSortButtonClickEvent();

        //ホームボタンを選択状態にする
        ImageView homeSelected = (ImageView)findViewById(R.id.home_selected);
        ImageButton homeButton = (ImageButton)findViewById(R.id.home_button);
        homeButton.setVisibility(View.INVISIBLE);
        homeSelected.setVisibility(View.VISIBLE);

        //ソートボタン
        ImageView sortUp              = (ImageView)findViewById(R.id.sortbutton_up);
        ImageView sortUpSelected      = (ImageView)findViewById(R.id.sortbutton_up_selected);
        ImageView sortDown            = (ImageView)findViewById(R.id.sortbutton_down);
        ImageView sortDownSelected    = (ImageView)findViewById(R.id.sortbutton_down_selected);
        // The four sort icons are synced with the static mShowOrder here because their listeners
        // only run on taps; without this, a new instance would show the default icons for an order
        // chosen earlier.
        if (mShowOrder == ShowOrder.AscendingDate) {
            sortUp.setVisibility(View.INVISIBLE);
            sortUpSelected.setVisibility(View.VISIBLE);
            sortDown.setVisibility(View.VISIBLE);
            sortDownSelected.setVisibility(View.INVISIBLE);
        } else {
            sortUp.setVisibility(View.VISIBLE);
            sortUpSelected.setVisibility(View.INVISIBLE);
            sortDown.setVisibility(View.INVISIBLE);
            sortDownSelected.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // onStart has already built the list, so a fresh start builds it twice. Rebuilding here
        // lets a return to this screen show changes such as a new history date.
        setHistoryBookList();

        // A stand-by image still marked as shown when the screen comes back is hidden, so the list
        // can be used again.
        if (mIsShowStandByImage) {
            hideStandByImage();
        }

    }

    /**
     * フッタの設定
     *
     * @param newConfig
     */
    private void setFooter(Configuration newConfig) {
        // Called only from onConfigurationChanged. Only portrait and landscape are handled; any
        // other orientation leaves the footer as it was.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0,0);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        //デバイスから取得したDisplay Metricssを保持するためクラスを生成
        DisplayMetrics dm = new DisplayMetrics();
        //デフォルトディスプレイのDisplay Metricsを取得
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        //フォントサイズとボタンサイズにかける(値をFLOAT型で保持)
        float scale = dm.scaledDensity;

        if(newConfig.orientation == (Configuration.ORIENTATION_PORTRAIT)) {
            //Homeボタン
            lp.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_home_width_port)) * scale + 0.5f);
            lp.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) * scale + 0.5f);

            ImageView  iv = (ImageView)findViewById(R.id.home_selected);
            iv.setBackgroundResource(R.drawable.home_button_selected);

            ImageButton ib = (ImageButton)findViewById(R.id.home_button);
            ib.setBackgroundResource(R.xml.home);

            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);

            //LastBook Button
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0,0);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp1.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_latest_width_port)) * scale + 0.5f);
            lp1.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) * scale + 0.5f);

            ImageView  iv1 = (ImageView)findViewById(R.id.latestbook_selected);
            iv1.setBackgroundResource(R.drawable.latestbook_button_selected);

            ImageButton ib1 = (ImageButton)findViewById(R.id.latestbook);
            ib1.setBackgroundResource(R.xml.latestbook);

            iv1.setLayoutParams(lp1);
            ib1.setLayoutParams(lp1);

            //設定Button
            lp = new RelativeLayout.LayoutParams(0,0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_config_width_port)) * scale + 0.5f);
            lp.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) * scale + 0.5f);

            ImageView iv2 = (ImageView)findViewById(R.id.config_selected);
            iv2.setBackgroundResource(R.drawable.config_button_selected);

            ImageButton ib2 = (ImageButton)findViewById(R.id.config);
            ib2.setBackgroundResource(R.xml.config);

            iv2.setLayoutParams(lp);
            ib2.setLayoutParams(lp);
        } else if(newConfig.orientation == (Configuration.ORIENTATION_LANDSCAPE)) {
            //Homeボタン
            lp.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_home_width_land)) * scale + 0.5f);
            lp.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) * scale + 0.5f);

            ImageView  iv = (ImageView)findViewById(R.id.home_selected);
            iv.setBackgroundResource(R.drawable.home_button_selected_land);

            ImageButton ib = (ImageButton)findViewById(R.id.home_button);
            ib.setBackgroundResource(R.xml.home_land);

            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);

            //LastBook Button
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0,0);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp1.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_latest_width_land)) * scale + 0.5f);
            lp1.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) * scale + 0.5f);

            ImageView  iv1 = (ImageView)findViewById(R.id.latestbook_selected);
            iv1.setBackgroundResource(R.drawable.latestbook_button_selected_land);

            ImageButton ib1 = (ImageButton)findViewById(R.id.latestbook);
            ib1.setBackgroundResource(R.xml.latestbook_land);

            iv1.setLayoutParams(lp1);
            ib1.setLayoutParams(lp1);

            //設定Button
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(0,0);
            lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp2.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_config_width_land)) * scale + 0.5f);
            lp2.height = (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) * scale + 0.5f);

            ImageView iv2 = (ImageView)findViewById(R.id.config_selected);
            iv2.setBackgroundResource(R.drawable.config_button_selected_land);

            ImageButton ib2 = (ImageButton)findViewById(R.id.config);
            ib2.setBackgroundResource(R.xml.config_land);

            iv2.setLayoutParams(lp2);
            ib2.setLayoutParams(lp2);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // The footer is resized for the new orientation and the list is rebuilt with a new
        // adapter.
        setFooter(newConfig);
        setHistoryBookList();
    }

    /**
     * 表示対象の本のBookBeanを取得
     * @param historyBook
     * @return bb
     */
    private BookBean makeBookBean(HistoryBook historyBook) {

        // Copies only the fields the list row needs. The id matters most, because ClickEvent
        // matches it against mHistoryBooks to get back to the full HistoryBook record.
        BookBean bb = new BookBean();
        bb.setTitle(historyBook.getTitle());
        bb.setId(historyBook.getId());
        bb.setBookUrl(historyBook.getBookUrl());
        bb.setAuthorString(historyBook.getAuthorString());
        bb.setSortNo(historyBook.getSortNo());
        bb.setHistoryDate(historyBook.getHistory_date());
        bb.setH(historyBook.getH());
        bb.setW(historyBook.getW());
        bb.setDivH(historyBook.getDivH());
        bb.setDivW(historyBook.getDivW());
        bb.setName(historyBook.getName());
        bb.setIsDrm(historyBook.isDrm());

        return bb;
    }

    /**
     * 履歴本の一覧を取得しセット
     */
    private void setHistoryBookList() {

        // 履歴本一覧を取得する。
        if (mShowOrder == ShowOrder.DecendingDate) {
            // ShowOrder has two values, so one of these branches always assigns. The model returns
            // the records already sorted by history date.
            mHistoryBooks = mHistoryBookModel.getHistoryBooksInHistoryBookListDescendingHistoryDate();
        } else if (mShowOrder == ShowOrder.AscendingDate) {
            mHistoryBooks = mHistoryBookModel.getHistoryBooksInHistoryBookListAscendingHistoryDate();
        }

        // With no history records the adapter gets an empty list and the view shows no rows.
        List<BookBean> bookBeans = new ArrayList<BookBean>();
        for (HistoryBook historyBook : mHistoryBooks) {
            BookBean bb = makeBookBean(historyBook);
            bookBeans.add(bb);
        }

        // 本の一覧を表示する。
        mAdapter = new HistoryBookListAdapter(this, mHistoryBookModel, mBookmarkModel, mLinkModel);
        // A new adapter is built on every call, so each rebuild drops any state the old adapter
        // held.
        mAdapter.setList(bookBeans);

        // The layout's list must be a HistoryBookListView or this cast throws. The view gets the
        // model so it can use it itself.
        mListView = (HistoryBookListView)getListView();
        mListView.mHistoryBookModel = mHistoryBookModel;
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ClickEvent());
        // Long clicks go to the adapter, while short clicks go to ClickEvent.
        mListView.setOnItemLongClickListener(mAdapter);
    }

    /**
     * 本の表紙画像クリック時の処理
     */
    public class ClickEvent implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position gives the BookBean, and a linear scan of mHistoryBooks finds the
            // HistoryBook with the same id; the first match is opened. If no record matches, the
            // tap does nothing.
            BookBean bookBean = (BookBean)mAdapter.getItem(position);
            for (final HistoryBook historyBook : mHistoryBooks) {
                if (historyBook.getId().equals(bookBean.getId())) {
                    onBookImageClicked(historyBook);
                    break;
                }
            }
        }
    }

    /**
     * Unlike the helpers below, the retry path depends on the book id.
     */
    private final String getBookFilePathRetry(String bookId) {
        return mStorage.getCachePathRetry(bookId, "ibook.xml");
    }

    /**
     * These helpers ignore their bookId argument and return the named file in mStorage's current
     * cache folder, so mStorage must already point to the book.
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

    private void onBookImageClicked(final HistoryBook historyBook) {

        // Switching storage first makes every path helper called below refer to this book.
        mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());

        // A book removed from the shelf needs a connection before it can be registered again.
        if (!historyBook.isInBookShelf()) { //本棚に登録されていなければ
            // インターネット接続無しの場合
            if (!NetworkUtil.isConnected(this)) {
                showOfflineAlert();
                return;
            }

            // 本棚に登録する旨のダイアログを表示して、本棚に登録する
            BookUtil.showDeletedFileDialog(this, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    // Checked again because the record may have changed while the dialog was open.
                    // Setting readed makes choseViewingBook take the reload path instead of the
                    // unread path.
                    if (!historyBook.isInBookShelf()) {
                        historyBook.setSortNo(0);
                        historyBook.setBookGroupId(0);
                        historyBook.setIsInBookShelf(true);
                        historyBook.setReaded(true);
                        mHistoryBookModel.updateHistoryBook(historyBook);

                        // 本の更新履歴がある場合(カレントフォルダにファイルが存在せず、リトライフォルダに存在する場合)
                        if (!FileCache.isExists(getBookFilePath(historyBook.getId())) &&
                                FileCache.isExists(getBookFilePathRetry(historyBook.getId()))) {
                            // When ibook.xml is missing in the current folder but present in the
                            // retry folder, six files are copied across with the device key and
                            // the book's DRM flag, and the retry folder is then passed to
                            // Util.deleteFile.
                            String previousPath = mStorage.getCacheDirRetry(historyBook.getId());
                            String currentPath = mStorage.getCacheDir();
                            String previousStorageFileName[] = { "cover.png", "ibook.xml",
                                    "link.xml", "ibook_hd.xml",
                                    "icontent.xml", "pages.xml" };
                            for (int i = 0; i < previousStorageFileName.length; i++) {
                                String previousFilePath = previousPath + "/" + previousStorageFileName[i];
                                String currentFilePath = currentPath + "/" + previousStorageFileName[i];
                                FileCache.copyFile(previousFilePath, currentFilePath, Util.getDeviceId((Context)HistoryBookListActivity.this), historyBook.isDrm());
                            }
                            File previousFile = new File(previousPath);
                            Util.deleteFile(previousFile);
                        }
                    }

                    // 本を追加した旨のダイアログを表示して本を開く
                    BookUtil.showAddBookDialog(HistoryBookListActivity.this,
                            new DialogInterface.OnClickListener() {
                                // Only the positive button opens the book; cancelling leaves it
                                // registered but closed.
                                public void onClick(DialogInterface dialog, int button) {
                                    choseViewingBook(historyBook);
                                }
                            },
                            null // キャンセルの場合何もしない
                    );
                }
            }, null, null);

            // Returning here means a book that is not on the shelf opens only through the dialogs
            // above.
            return;
        }

        // 本を開く
        choseViewingBook(historyBook);
    }

    private void choseViewingBook(final HistoryBook historyBook) {

        // Storage is fetched for this book before the existence checks, because the path helpers
        // read mStorage.
        mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());
        // ダウンロード後にファイルを移動していることも考慮
        if (!FileCache.isExists(getBookFilePath(historyBook.getId()))) {
            // The book is found only under the retry path. The "is_sd_card" preference is inverted
            // and written with commit, and storage is fetched again after that change.
            if (FileCache.isExists(getBookFilePathRetry(historyBook.getId()))) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // 键值对应当为Boolean类型
                Boolean isSDCard = sharedPreferences.getBoolean("is_sd_card", false);
                // 键值对应当为Boolean类型
                sharedPreferences.edit().putBoolean("is_sd_card", !isSDCard).commit();
                // 获取系统设置的路径
                mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());
            } else {
                // With the book in neither location, a dialog is shown and nothing else happens;
                // the stand-by image has not been shown yet.
                BookUtil.showDownloadFileNotFoundDialog(HistoryBookListActivity.this, null, null);
                return;

            }
        }

        // mIsRich is read here, on the main thread, because transitionToViewer may run later from
        // a posted runnable.
        mIsRich = sharedPreferences.getBoolean("is_rich", false);
        // Set before the thread starts so the final branch can tell whether onStop ran while the
        // worker was busy.
        mIsThreadRunning = true;

        final Activity activity = this;
        // The stand-by image is switched on before the worker starts.
        showStandByImage();
        // The reload and every file download run on this worker thread. Dialogs, the system file
        // task and the viewer start are posted to mHandler.
        new Thread(new Runnable() {
            public void run() {

                // This inner Runnable is called with run() directly, so it executes on the new
                // worker thread. Its field bookReloadResult carries the reload outcome from the
                // try block to the final branch.
                new Runnable() {

                    BookReloadResult bookReloadResult;

                    public void run() {
                        try {
                            // Example: a book already read, with a connection, that reloads
                            // without content changes goes through the downloads, the system task
                            // and then the last else branch, which opens the viewer.
                            String bookId = historyBook.getId();

                            // 本が未読の場合
                            if (!historyBook.isReaded()) {

                                // 本棚に登録されていない場合、
                                if (!historyBook.isInBookShelf()) {
                                    // 本を本棚に登録する。
                                    historyBook.setSortNo(0);
                                    historyBook.setBookGroupId(0);
                                    historyBook.setIsInBookShelf(true);
                                    // An unread book is put on the shelf before anything else,
                                    // whether or not a connection is available.
                                    mHistoryBookModel.updateHistoryBook(historyBook);
                                }

                                // The book is stored in mHistoryBookForReloadConfirmed before the
                                // mode dialog is posted, because that dialog reads the field. The
                                // stand-by image stays until a button in that dialog hides it or
                                // opens the viewer.
                                if (NetworkUtil.isConnected(activity)) {
                                    //ここでは読み込みの厳密なエラーハンドリングは行わない。
                                    mHistoryBookForReloadConfirmed = historyBook;
                                    // モードを選択するダイアログを表示する。
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            showReadingModeSelectDialog(null);
                                        }
                                    });
                                    return;
                                }
                                // Offline: the alert's OK button hides the stand-by image.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        showOfflineAlert();
                                    }
                                });
                                return;
                            }

                            // インターネット接続ある場合
                            if (NetworkUtil.isConnected(activity)) {
                                // 本をリロードする。
                                bookReloadResult = BookUtil.reloadBook(
                                        activity, mStorage,
                                        historyBook.getBookUrl(),
                                        historyBook.getId(),
                                        historyBook.getAuthorString(),
                                        getBookFilePath(bookId), mKey);
                            }

                            // 本をダウンロードする。
                            boolean isBookXMLExists = FileCache.saveXMLFile(getBookFilePath(bookId),
                                    historyBook.getBookUrl() + "ibook.xml"
                                            + historyBook.getAuthorString(), mKey, false);
                            // ibook.xml is the only download whose result is checked. Without it
                            // the parse below has nothing to read, so the screen is restored and
                            // the user is told the content does not exist.
                            if(!isBookXMLExists) {
                                hideStandByImage();
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        showFileNotFoundDialog();
                                    }
                                });
                                return;
                            }
                            //HD版ファイルをダウンロードするかを判定する
                            Book book = (Book) new BookXMLParser().parse(
                                    getBookFilePath(bookId), mKey, false).get(0);
                            // Only the first parsed Book is used. A non-empty zoom folder name
                            // means an HD variant exists, fetched from the "ipad/" sub-path of the
                            // book URL.
                            if (!book.getZoomsdFolder().equals("")) {
                                FileCache.saveXMLFile(getHDBookFilePath(),
                                        historyBook.getBookUrl() + "ipad/ibook.xml"
                                                + historyBook.getAuthorString(), mKey, historyBook.isDrm());
                            }
                            //引き続き他ファイルのダウンロードをする
                            FileCache.saveXMLFile(getLinkFilePath(bookId), historyBook.getBookUrl()
                                    + "link.xml" + historyBook.getAuthorString(),
                                    mKey, historyBook.isDrm());
                            // The results of the link, pagelink, icontent and pages downloads are
                            // not checked. Only an exception from these calls changes the flow, by
                            // reaching the catch below.
                            FileCache.saveXMLFile(getPageLinkFilePath(bookId), historyBook
                                            .getBookUrl() + "pagelink.xml"
                                            + historyBook.getAuthorString(), mKey, historyBook.isDrm());
                            FileCache.saveXMLFile(getContentFilePath(bookId), historyBook
                                            .getBookUrl() + "icontent.xml"
                                            + historyBook.getAuthorString(), mKey, historyBook.isDrm());
                            FileCache.saveXMLFile(getPagesFilePath(bookId), historyBook.getBookUrl()
                                    + "pages.xml" + historyBook.getAuthorString(),
                                    mKey, historyBook.isDrm());

                            // The task is created in streaming form; its completion callback,
                            // systemFileDownloaded, does nothing here, so opening the book does
                            // not wait for it.
                            boolean isDownloadMode = false;
                            // オブジェクトを生成
                            SystemFileDownloadTask systemTask = new SystemFileDownloadTask((SystemFileDownloadable) activity,
                                    getLinkFilePath(bookId),
                                    getPagesFilePath(bookId),
                                    historyBook.getBookUrl(),
                                    bookId,
                                    mStorage,
                                    historyBook.getAuthorString(),
                                    mKey,
                                    isDownloadMode, historyBook.isDrm());
                            // 実行
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // The task is executed from a runnable posted to mHandler
                                    // rather than from this worker thread.
                                    systemTask.execute(new String[0]);
                                }
                            });

                        } catch (Exception e) {
                            // If a cached ibook.xml exists after the failure, the user may open
                            // the cached copy; otherwise the screen is restored and a
                            // request-failure dialog is shown.
                            if (FileCache.isExists(getBookFilePath(historyBook.getId()))) {
                                showServerContentsNotFoundDialog(historyBook);
                            } else {
                                hideStandByImage();
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        showServerRequestFailureDialog();
                                    }
                                });
                            }
                            return;
                        }

                        // スレッドが停止されていれば待機画像を消す
                        if (!mIsThreadRunning) {
                            // onStop ran while the worker was busy, so no dialog is shown and the
                            // viewer is not opened.
                            hideStandByImage();
                        } else if (bookReloadResult == null) {
                            // bookReloadResult stays null when there was no connection, because
                            // reloadBook is called only when online. The user is then offered the
                            // cached copy.
                            showServerContentsNotFoundDialog(historyBook);
                        } else if (bookReloadResult.isContentsReloaded()) {

                            //XMLファイルのダウンロードが正常終了した旨のダイアログを表示しViewerActivityを起動する
                            mHandler.post(new Runnable() {
                                // Confirming this dialog calls BookReloadConfirmed, which shows
                                // the reading-mode dialog for mHistoryBookForReloadConfirmed.
                                public void run() {
                                    BookUtil.showReloadConfirmDialog(activity, (BookReloadConfirmable) activity);
                                }
                            });

                            // Changed contents reset the downloaded-file count to "0" before the
                            // record is saved.
                            historyBook.setDownloadedFileCount("0");
                            mHistoryBookModel.updateHistoryBook(historyBook);
                            mHistoryBookForReloadConfirmed = historyBook;

                        } else {
                            // 本を本棚に登録する。
                            if (!historyBook.isInBookShelf()) {
                                // No reload changes: the book is put on the shelf if needed, dated
                                // now and opened.
                                historyBook.setBookGroupId(0);
                                historyBook.setIsInBookShelf(true);
                            }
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
     * Posted from the worker after the stand-by image is hidden, so the empty OK handler has
     * nothing left to restore.
     */
    private void showServerRequestFailureDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("サーバへのリクエストに失敗しました");
        alertDialogBuilder.setMessage("ネットワーク接続を確認の上、やり直しください。");
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setCancelable(true);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showStandByImage() {
        // The keyboard is hidden synchronously, so this must be called on the main thread. The
        // layout swap itself is posted to mHandler.
        if (getCurrentFocus() != null) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        mHandler.post(new Runnable() {

            public void run() {
                mIsShowStandByImage = true;

                RelativeLayout layout_main = null;
                layout_main = (RelativeLayout) findViewById(R.id.history_book_list_layout_main);
                layout_main.setVisibility(View.GONE);

                RelativeLayout layout_stand_by = null;
                layout_stand_by = (RelativeLayout) findViewById(R.id.history_book_list_stand_by_layout);
                layout_stand_by.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideStandByImage() {
        // Everything happens inside the posted runnable, so the worker thread can call this
        // directly.
        mHandler.post(new Runnable() {

            public void run() {
                mIsShowStandByImage = false;

                RelativeLayout layout_main = null;
                layout_main = (RelativeLayout) findViewById(R.id.history_book_list_layout_main);
                layout_main.setVisibility(View.VISIBLE);

                RelativeLayout layout_stand_by = null;
                layout_stand_by = (RelativeLayout) findViewById(R.id.history_book_list_stand_by_layout);
                layout_stand_by.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shown when ibook.xml could not be saved; the stand-by image has already been hidden by the
     * caller.
     */
    private void showFileNotFoundDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("サーバへのリクエストに失敗しました");
        alertDialogBuilder.setMessage("コンテンツは存在しません。");
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setCancelable(true);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showServerContentsNotFoundDialog(final HistoryBook historyBook) {
        // Refreshes mIsRich, because the OK button below opens the viewer with it.
        mIsRich = sharedPreferences.getBoolean("is_rich", false);
        final Activity activity = this;

        mHandler.post(new Runnable() {

            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(R.string.view_at_offline);
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening the cached copy still counts as reading, so the history date is
                        // updated first.
                        historyBook.setHistory_date(Util.getCurrentTime());
                        mHistoryBookModel.updateHistoryBook(historyBook);
                        transitionToViewer(historyBook);
                    }
                });
                alertDialogBuilder.setCancelable(true);
                // The dialog has no negative button; backing out of it is what restores the list.
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideStandByImage();
                    }
                });
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    public void showOfflineAlert() {
        // オフライン時のオペレーション
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shown directly from the click path and posted from the worker, so both calls land on the
        // main thread.
        builder.setMessage(R.string.addbook_at_offline);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    // RESULT_OFFLINE is set as this screen's result before the stand-by image is
                    // hidden.
                    setResult(AppConstants.RESULT_OFFLINE);
                    hideStandByImage();
                }
        });
        builder.show();
    }

    /**
     * Viewer画面へ遷移する。
     *
     */
    private void transitionToViewer(HistoryBook historyBook) {
        // Storage is fetched again so the book path handed to the viewer is this book's cache
        // folder, even after a call path that did not set it.
        Viewer viewer = new Viewer(this);
        mStorage = StorageUtil.getStorageInstance(this, historyBook.getId());

        // リッチコンテンツの場合
        if (mIsRich) {
            // mIsRich picks the turn style: 1 when set, 2 otherwise.
            viewer.setTurnStyle(1);

        // フラットコンテンツの場合
        } else {
            viewer.setTurnStyle(2);
        }

        // Viewerに必要なパラメータをセットする
        viewer.setBookUrl(historyBook.getBookUrl());
        viewer.setUserID(historyBook.getUserID());
        viewer.setUserGroupID(historyBook.getUserGroupID());
        viewer.setBookId(historyBook.getId());
        viewer.setAuthorString(historyBook.getAuthorString());
        viewer.setIsDrm(historyBook.isDrm());
        // The viewer gets the book's URL, user ids, book id, author string, DRM flag and
        // download-completed state.
        viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());

        // 本ファイルの保存先(SDCard)を設定する
        viewer.setBookPath(mStorage.getCacheDir());

        // StreamingまたはDownloadかのモードを選択する
        if (historyBook.isDownloadModeSelected()) {		//ダウンロードモード
            // The record's stored mode picks the view mode: 3 for download mode, 4 for streaming.
            viewer.setViewMode(3);
        } else {								//Streamingモード
            viewer.setViewMode(4);
        }

        // DownloadProcessとしてDownloadHelperのクラス名を渡す。
        viewer.setDownloadProcessListener(DownloadHelper.class.getName());

        // SPREADを使用するか否かを決めるオプションを指定する
        viewer.setIsSpread(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_spread", false));
        // The status bar height is stored in AppInfo before the viewer starts.
        AppInfo.setStatusBarHeight(Util.getStatusBarHeight(getWindow()));
        try {
            // A Viewer_Exception is only printed; the method returns normally.
            viewer.start();
        } catch (Viewer_Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing this static flag makes a worker still running from choseViewingBook end in its
        // hide-only branch.
        mIsThreadRunning = false;

    }

    /**
     * Required by SystemFileDownloadable; the result is not used, so the screen never waits for
     * system files.
     */
    @Override
    public void systemFileDownloaded(Boolean result) {
        // 処理なし

    }

    public void streamingModeSelected(Book book) {

        // The record is dated now, marked read and filled from the parsed Book. The false passed
        // here is the only difference from downloadModeSelected, and it picks the view mode the
        // viewer later receives.
        mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
        mHistoryBookForReloadConfirmed.setReaded(true);
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        transitionToViewer(mHistoryBookForReloadConfirmed);

    }

    public void downloadModeSelected(Book book) {

        // Same steps as streamingModeSelected, with true passed to setHistoryBookData for download
        // mode.
        mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
        mHistoryBookForReloadConfirmed.setReaded(true);
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        transitionToViewer(mHistoryBookForReloadConfirmed);

    }

    /**
     * BookReloadConfirmableで定義されたメソッド。
     */
    @Override
    public void BookReloadConfirmed() {

        // Called by the reload confirmation dialog, which the worker shows after a reload that
        // changed the contents.
        showReadingModeSelectDialog(null);

    }

    /**
     * 閲覧モード選択用ダイアログを表示する。
     *
     * @param bookReloadResult
     */
    private void showReadingModeSelectDialog(BookReloadResult bookReloadResult) {

        // Parses the cached ibook.xml of mHistoryBookForReloadConfirmed, so that field and
        // mStorage must both point to the same book before this runs.
        Book book = (Book)new BookXMLParser().parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()), mKey, false).get(0);

        // The dialog is skipped only for a record already read whose book offers a single mode.
        // For example, a read book without download mode goes straight to streaming. An unread
        // record, or a book offering both modes, always shows the dialog.
        if (mHistoryBookForReloadConfirmed.isReaded()) { //本棚登録後に一度でも観覧モードがセットされていれば表示しない
            if (!book.getIsHavingDownloadMode()) {
                streamingModeSelected(book);
                return;
            }
            else if (!book.getIsHavingStreamingMode()) {
                downloadModeSelected(book);
                return;
            }
        }

        // The "about" layout is inflated with this root, and its content becomes the dialog's
        // view.
        ViewGroup root = (ViewGroup)findViewById(R.id.layout_about_root);
        View layout = (View)getLayoutInflater().inflate(R.layout.about, root);

        // ディスプレイの解像度に合わせて出力比率を変える。（パディングサイズの増減で調整）
        int dialogPadding = Util.getDialogPadding(Build.MANUFACTURER);
        // The padding depends on the device manufacturer and scales the dialog's content to the
        // display.
        layout.setPadding(dialogPadding, dialogPadding, dialogPadding, dialogPadding);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(layout);
        // The dialog cannot be cancelled, so one of the three buttons below must close it; each
        // button dismisses it first.
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // 「ストリーミング」ボタン押下
        alertDialog.findViewById(R.id.streeming).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's book is reused, so the file is not parsed again.
                alertDialog.dismiss();
                streamingModeSelected(book);
            }
        });

        // 「ダウンロード」ボタン押下
        alertDialog.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                downloadModeSelected(book);
            }
        });

        // 「キャンセル」ボタン押下
        alertDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling restores the list without opening the book.
                alertDialog.dismiss();
                hideStandByImage();
            }
        });

    }

    /**
     *  ヘッダーの本棚ボタンを押下したときの画面遷移判定
     */
    private void setTranslationToBookShelfButtonClickEvent() {
        // The listener goes on the selected home image, because onStart shows that image and hides
        // the home button.
        ImageView listButton = (ImageView)findViewById(R.id.home_selected);
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // The caller's name decides the target; any other name leaves the intent with no
                // class set.
                if (mCalledClass.equals("BookShelfActivity")) {
                    intent.setClass(getApplicationContext(), BookShelfActivity.class);
                }
                if (mCalledClass.equals("BookListActivity")) {
                    intent.setClass(getApplicationContext(), BookListActivity.class);
                }
                // The target receives the alert flag and the group id this screen was opened with.
                // finish keeps this screen out of the back stack.
                intent.putExtra(AppConstants.EXTRA_IS_SHOW_ALERT, true);
                intent.putExtra("book_group_id", mBookGroupId);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 本追加ボタン
     */
    private void setTranslationToLatestBookListButtonClickEvent() {
        ImageButton latestBookButton = (ImageButton)findViewById(R.id.latestbook);
        latestBookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //i-Passログイン画面
                Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
                // iPassログインURL
                intent.putExtra("url", getResources().getString(R.string.idpass_regist_url));
                // Activityタイトル
                intent.putExtra("title", getResources().getString(R.string.idpass_regist_title));
                // 呼び出し元のクラス名
                intent.putExtra("CalledClass", CLASS_NAME);
                // Request code 0 is matched in onActivityResult, where an offline result sends the
                // user to the shelf.
                startActivityForResult(intent, 0);
            }
        });

    }

    /**
     * 設定ボタン押下イベント
     */
    private void setTranslationToConfigButtonClickEvent() {
        ImageButton translationConfigButton = (ImageButton)findViewById(R.id.config);
        translationConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
                // CLEAR_TOP brings an existing ConfigActivity to the top instead of stacking a new
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * 表示設定ボタン押下イベント
     */
    private void setDisplayConfigButtonClickEvent() {
        ImageButton displayConfigButton = (ImageButton)findViewById(R.id.displayconfig_button);
        displayConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showdisplayConfigDialog();
            }
        });
    }

    /** ソートボタン */
    private void setSortButtonClickEvent() {
        // Listeners are set only on the unselected icons. Tapping the direction already selected
        // does nothing, and each tap swaps the icons, stores the order and rebuilds the list.
        final ImageButton sortUp              = (ImageButton)findViewById(R.id.sortbutton_up);
        final ImageButton sortUpSelected      = (ImageButton)findViewById(R.id.sortbutton_up_selected);
        final ImageButton sortDown            = (ImageButton)findViewById(R.id.sortbutton_down);
        final ImageButton sortDownSelected    = (ImageButton)findViewById(R.id.sortbutton_down_selected);

        sortUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sortUp.setVisibility(View.INVISIBLE);
                sortUpSelected.setVisibility(View.VISIBLE);
                sortDown.setVisibility(View.VISIBLE);
                sortDownSelected.setVisibility(View.INVISIBLE);
                // Oldest first; the static field keeps this order for later instances.
                mShowOrder                         = ShowOrder.AscendingDate;
                setHistoryBookList();
            }
        });


        sortDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sortUp.setVisibility(View.VISIBLE);
                sortUpSelected.setVisibility(View.INVISIBLE);
                sortDown.setVisibility(View.INVISIBLE);
                sortDownSelected.setVisibility(View.VISIBLE);
                mShowOrder                         = ShowOrder.DecendingDate;
                setHistoryBookList();
            }
        });

    }


    /** 表示変動画面を開く */
    private void showdisplayConfigDialog() {

        // Index 0 opens the shelf and index 1 the book list. Index 2 is this history screen, so
        // choosing it has no action.
        String[] DIALOG_ITEM = {getString(R.string.bookshelf), getString(R.string.booklist), getString(R.string.historybook)};

        //AlertDialog
        AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("表示設定");
        alertDialogBuilder.setItems(DIALOG_ITEM, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
                    // 本一覧からのGroupBookList遷移はすべて0から。
                    intent.putExtra("book_group_id", 0);
                    // Each switch starts at group 0 and finishes this screen.
                    startActivity(intent);
                    finish();
                }
                else if (which == 1) {
                    Intent intent = new Intent(getApplicationContext(), BookListActivity.class);
                    // 本一覧からのGroupBookList遷移はすべて0から。
                    intent.putExtra("book_group_id", 0);
                    startActivity(intent);
                    finish();
                }
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {}
        }).create().show();

    }

    /**
     * Sort orders for the history list, by history date; the static mShowOrder holds one of them.
     */
    private enum ShowOrder  {
        DecendingDate, AscendingDate
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an offline result from the registration screen opened with request code 0 is
        // handled; any other result leaves this screen as it is.
        if (requestCode == 0 && resultCode == AppConstants.RESULT_OFFLINE) {
            Intent intent = new Intent(this, BookShelfActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean superEvent = false;
        // Back follows the same route as the home button. The method then returns false, because
        // superEvent is only set for other keys.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            if (mCalledClass.equals("BookShelfActivity")) {
                intent.setClass(getApplicationContext(), BookShelfActivity.class);
            }
            if (mCalledClass.equals("BookListActivity")) {
                intent.setClass(getApplicationContext(), BookListActivity.class);
            }
            intent.putExtra(AppConstants.EXTRA_IS_SHOW_ALERT, true);
            intent.putExtra("book_group_id", mBookGroupId);
            startActivity(intent);
            finish();

        } else {
            superEvent = super.onKeyDown(keyCode, event);
        }
        return superEvent;
    }

}
