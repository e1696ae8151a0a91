/*
 * Shows one book on the bookshelf as a view the user can drag, and drives that book's bulk file
 * download. BookShelfActivity creates it, positions it through AbsoluteLayout params and calls
 * startDownloadIfNotDownloaded to hand over the book records. That call must come before
 * startDownload, which reuses the stored fields. The overridden CollectiveFileDownloadable methods
 * persist the downloaded file count and completion through the history book model. mIsDownLoading
 * tracks whether a download is running and is reported by getDownloadState.
 */
package com.raldebex.ebookviewer.activity.bookshelf;

import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.service.CollectiveFileDownloader;
import com.raldebex.ebookviewer.service.interfaces.CollectiveFileDownloadable;
import com.raldebex.ebookviewer.util.DebugUtil;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.Util;

public class DraggableRelativeLayout extends RelativeLayout implements
        CollectiveFileDownloadable {

    /**
     * Child positions expected in the inflated layout; getChildAt relies on the children being in
     * this order.
     */
    public static int CHILD_INDEX_BOOK_IMAGE = 0;
    public static int CHILD_INDEX_COVER_PROGRESS_BAR = 1;
    public static int CHILD_INDEX_DELETE_BUTTON = 2;
    public static int CHILD_INDEX_DOWNLOAD_PROGRESS_BAR = 3;

    private float firstX;
    private float firstY;

    private HistoryBookModel mHistoryBookModel;
    private HistoryBook mHistoryBook;
    private Book mBook;
    private Book mHDBook;
    private String mKey;
    private String mBookId;
    private Storage mStorage;
    private int mSortNo;
    private ProgressBar mDownloadProgressBar;

    private Boolean mIsDownLoading = false;

    public CollectiveFileDownloader mCollectiveFileDownloader;
    private BookShelfActivity mBookShelf;

    public DraggableRelativeLayout(BookShelfActivity bookShelf,
            AttributeSet attrs) {

        super(bookShelf.getApplication(), attrs);
        mBookShelf = bookShelf;

        // Device id passed as the key to every downloader init.
        mKey = Util.getDeviceId(bookShelf.getApplicationContext());

        mCollectiveFileDownloader = new CollectiveFileDownloader();
    }

    /**
     * Moves the view by the finger's distance from where it went down. getX is relative to this
     * view, which shifts on each move, so the finger stays near its press point. Example: pressed
     * at x=40, a move reported at x=55 adds 15 to p.x; the compound assignment truncates the float
     * sum to int.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            firstX = event.getX();
            firstY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // ドラッグ量だけレイアウト位置をずらす
            AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) getLayoutParams();

            p.x += event.getX() - firstX;
            p.y += event.getY() - firstY;

            setLayoutParams(p);
        }

        return false;
    }

    public final void startDownloadIfNotDownloaded(HistoryBook historyBook,
            Storage storage, HistoryBookModel historyBookModel, Book book,
            Book hDBook, String downloadBookId) {

        mDownloadProgressBar = (ProgressBar) getChildAt(CHILD_INDEX_DOWNLOAD_PROGRESS_BAR);
        mDownloadProgressBar.setVisibility(View.INVISIBLE);

        mHistoryBookModel = historyBookModel;

        mHistoryBook = historyBook;
        mBook = book;
        mHDBook = hDBook;
        mBookId = mHistoryBook.getId();
        mStorage = storage;

        // With download mode off, nothing is initialized and mIsDownLoading keeps its previous
        // value.
        if (historyBook.isDownloadModeSelected()) {
            if (historyBook.getIsDownloadCompleted()) {
                mIsDownLoading = false;
            } else {
                // The count is stored as a string by saveDownloadFileCount and parsed back here so
                // the downloader starts from the saved progress.
                mCollectiveFileDownloader
                        .setDownloadedFileCountBeforeStarting(Integer
                                .parseInt(mHistoryBook.getDownloadedFileCount()));

                mCollectiveFileDownloader.setReaded(mHistoryBook.isReaded());

                mCollectiveFileDownloader.init(this, mBookShelf, mHistoryBook
                        .getBookUrl(), mHistoryBook.getAuthorString(), mBook,
                        mHDBook, mStorage, mDownloadProgressBar, mKey);

                // Only the book named by downloadBookId starts, and only with a non-null Book and
                // no download already running. Other books are left with an initialized but idle
                // downloader.
                if (mBook != null
                        && !mCollectiveFileDownloader.isDownloading()
                        && downloadBookId != null
                        && downloadBookId.equals(mBookId)) {
                    mIsDownLoading = true;
                    mCollectiveFileDownloader.startDownload();
                } else {
                    mIsDownLoading = false;
                }
            }
        }
    }

    /**
     * Assumes the params are already set and are AbsoluteLayout.LayoutParams; unlike the Point
     * overload, there is no null check.
     */
    public void setPositionByLayoutParams(int x, int y) {
        AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) getLayoutParams();

        p.x = x;
        p.y = y;
        
        setLayoutParams(p);
        
    }

    public void setPositionByLayoutParams(Point point) {
        AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) getLayoutParams();
        if (p != null) {
            p.x = point.x;
            p.y = point.y;
            setLayoutParams(p);
        }
    }

    public void setSortNo(int sortNo) {
        mSortNo = sortNo;
    }

    public int getSortNo() {
        return mSortNo;
    }

    public boolean getDownloadState() {
        return mIsDownLoading;
    }

    /**
     * Marks the book complete in the model, tells the shelf, then drops the shelf reference. Any
     * exception is caught and only logged.
     */
    @Override
    public void onCollectiveDownloadCompleted() {
        try {
            mHistoryBook.setDownloadCompleted(true);
            mHistoryBookModel.updateHistoryBook(mHistoryBook);

            mIsDownLoading = false;

            mBookShelf.bookDownloaded(true);
            mBookShelf = null;
        } catch (Exception e) {
            //ダウンロード完了処理でエラーが発生した場合のエラーログ。
            DebugUtil.writeLog("DraggableRelativeRayout", "エラー発生");
        }
    }

    @Override
    public void onCollectiveDownloadStopped() {
        mIsDownLoading = false;
    }

    /**
     * Depends on the fields set by startDownloadIfNotDownloaded, and re-inits the downloader
     * before each start.
     */
    public void startDownload() {
        mIsDownLoading = true;

        mCollectiveFileDownloader.init(this, mBookShelf,
                mHistoryBook.getBookUrl(), mHistoryBook.getAuthorString(),
                mBook, mHDBook, mStorage, mDownloadProgressBar, mKey);
        mCollectiveFileDownloader.startDownload();
    }

    @Override
    public void saveDownloadFileCount(String bookId, int count) {
        try {
            mHistoryBook.setDownloadedFileCount(String.valueOf(count));
            mHistoryBookModel.updateHistoryBook(mHistoryBook);
        } catch (Exception e) {
            //ダウンロードファイルカウント保存エラー時のエラーログ。
            DebugUtil.writeLog("DraggableRelativeRayout", "エラー発生");
        }
    }
}
