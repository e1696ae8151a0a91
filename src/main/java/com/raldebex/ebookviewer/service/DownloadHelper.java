/*
 * Records a book's download progress in its stored history entry. Each callback gets the history
 * model for the current context, loads the entry by book id, changes one field, writes the entry
 * back and closes the model's connection. A context must be supplied, through the constructor or
 * setContext, before either callback runs, because the model is obtained from it on every call.
 * The model and entry fields hold only the values from the latest call.
 */
package com.raldebex.ebookviewer.service;

import android.content.Context;

import com.raldebex.ebookviewer.activity.viewer.BaseViewerActivity;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.HistoryBookModel;

/**
 * DownloadHelper class.<br/>
 * ダウンロードに必要なヘルパークラスです。
 */
public class DownloadHelper implements BaseViewerActivity.DownloadProcessListener {

  /** 履歴情報を処理するモデル */
  private HistoryBookModel mHistoryBookModel;

  /** 履歴本情報のインスタンス */
  private HistoryBook mHistoryBook;

  /** アプリケーションコンテキスト */
  private Context mContext;

  /**
   * コンストラクタ
   * 
   * @param context_
   *          アプリケーションコンテキスト
   */
  public DownloadHelper(Context context_) {
    mContext = context_;
  }

  /**
   * Leaves the context null, so setContext must be called before saveDownloadFileCount or
   * onDownloadCompleted.
   */
  public DownloadHelper() {
  }

  /*
   * (非 Javadoc)
   * 
   * @see com.raldebex.ebookviewer.activity.viewer.BaseViewerActivity.
   * DownloadProcessListener
   * #saveDownloadFileCount(java.lang.String, int)
   */
  @Override
  public void saveDownloadFileCount(String bookId_, int fileCount_) {
    // データの読み込み
    mHistoryBookModel = HistoryBookModel.getInstance(mContext);
    // The entry is read again on each call, so the update starts from its currently stored state.
    mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId_);

    // ダウンロードステータス変更
    mHistoryBook.setDownloadedFileCount(String.valueOf(fileCount_));
    // Writes back the whole entry, with the count stored as text, so a count of 12 is saved as
    // "12".
    mHistoryBookModel.updateHistoryBook(mHistoryBook);

    // 接続処理終了
    mHistoryBookModel.close();
  }

  /*
   * (非 Javadoc)
   * 
   * @see com.raldebex.ebookviewer.activity.viewer.BaseViewerActivity.
   * DownloadProcessListener
   * #onDownloadCompleted(java.lang.String)
   */
  @Override
  public void onDownloadCompleted(String bookId_) {
    // データの読み込み
    mHistoryBookModel = HistoryBookModel.getInstance(mContext);
    mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId_);

    // ダウンロードステータス変更
    mHistoryBook.setDownloadCompleted(true);
    // Only the completion flag changes here; the stored file count stays as last written.
    mHistoryBookModel.updateHistoryBook(mHistoryBook);

    // 接続処理終了
    mHistoryBookModel.close();
  }

  /*
   * (非 Javadoc)
   * 
   * @see com.raldebex.ebookviewer.activity.viewer.BaseViewerActivity.
   * DownloadProcessListener
   * #setContext(android.content.Context)
   */
  @Override
  public void setContext(Context context_) {
    mContext = context_;
  }

}
