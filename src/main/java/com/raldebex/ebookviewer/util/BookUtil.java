/*
 * Decides whether a book's cached files must be thrown away and shows the book-related dialogs.
 * reloadBook finds the book's history entry and checks the local ibook.xml. When the book is not
 * download-only, it fetches ibook.xml from the server again and compares the stored URL and xmlkey
 * with the new values. It reports what happened in a BookReloadResult. Cache removal covers two
 * Storage directories per book, either deleting everything or keeping the cover and XML files. The
 * dialog helpers only build and show AlertDialogs whose actions come from the caller.
 */
package com.raldebex.ebookviewer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.xmlparser.BookXMLParser;

import java.io.File;
import java.util.ArrayList;

/**
 * book utilities
 */
public class BookUtil {

    /**
     * ibook.xml再読み込み
     *
     * @param context context
     * @param storage book storage
     * @param bookUrl book url
     * @param bookId  book id
	 * @param token   token is authorString
     * @param filePath filePath
     * @param key key
     * @return book reload results
     */
	public static BookReloadResult reloadBook(Context context, Storage storage, String bookUrl, String bookId,
											  String token, String filePath, String key) {
        // Both flags start false, so every early return below reports "nothing reloaded" unless a
        // flag was already set.
        BookReloadResult result = new BookReloadResult();
        final HistoryBookModel historyBookModel = HistoryBookModel.getInstance(context);
        ArrayList<HistoryBook> historyBooks = historyBookModel.getHistoryBooks();

		HistoryBook book = null;

        // No break, so if several history entries share the id, the last one wins.
        for (int i = 0; i < historyBooks.size(); i++) {
            if (historyBooks.get(i).getId().equals(bookId)) {
				book = historyBooks.get(i);
            }
        }

        // A book with no history entry is left alone: no files are deleted and both flags stay
        // false.
        if (book == null) {
            return result;
        }

        // isExists maps paths containing "/system/" to their .dat name before checking, so the
        // same mapping applies here.
        if (!FileCache.isExists(filePath)) {
			// No local ibook.xml at filePath: the cache is wiped unless a copy exists at the retry
			// cache path and download mode is selected. For example, if there is no retry copy,
			// the cache is deleted and contentsReloaded becomes true.
			if (!FileCache.isExists(storage.getCachePathRetry(bookId, "ibook.xml")) || !book.isDownloadModeSelected()) {
                // ローカルにibook.xmlが存在しない場合はコンテンツ再読み込み
                BookUtil.deleteCacheFileOfBook(storage, bookId);
                result.setContentsReloaded(true);
            } else {
                // Retry copy present and download mode selected, so the cached content is kept.
                result.setContentsReloaded(false);
            }
        } else {
            // The first parsed entry is taken as the book; its download-only flag decides whether
            // the server is asked again.
            Book xmlBook = (Book) new BookXMLParser().parse(filePath, key, false).get(0);

            // Download-only books skip the server check entirely, so both flags stay false and
            // nothing is deleted.
            if (!xmlBook.isDownloadOnly()) {
                // ibook.xmlが存在する場合は毎回サーバから取得しなおして
                // ローカルと比較してコンテンツ再読み込みか判定する

                result.setIBookXMLReloaded(true);

                // ローカルのibook.xmlを削除して最新のibook.xmlを取得
                Util.deleteFile(new File(filePath));

                try {
					// The strings are joined as they are, so bookUrl must end with the path
					// separator and token is appended directly after the file name.
					String ibookXMLPath = bookUrl + "ibook.xml" + token;
                    // saveXMLFile returns at once when the file already exists, so deleting the
                    // local file just above is what forces a fresh download.
                    FileCache.saveXMLFile(filePath, ibookXMLPath, key, false); // 最新のibook.xmlを取得
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a fetch error the result says ibook.xml was reloaded, but the content
                    // cache is kept and contentsReloaded stays false.
                    return result;
                }

                // The URL stored in history is compared with the URL passed in; any difference
                // discards the cached content without looking at the XML.
                if (!book.getBookUrl().equals(bookUrl)) {
                    // bookのurlが変更されている場合はコンテンツ再読み込み
                    BookUtil.deleteCacheFileOfBook(storage, bookId);
                    result.setContentsReloaded(true);
                } else {
                    // The newly downloaded ibook.xml is parsed so its xmlkey can be compared with
                    // the one stored in history.
                    Book xmlBook2 = (Book) new BookXMLParser().parse(filePath, key, false).get(0);

                    // If the keys match, the cache is kept and the result is ibook.xml reloaded
                    // with content not reloaded.
                    if (!book.getXmlkey().equals(xmlBook2.getXmlkey())) {
                        // xmlKeyが変更されている場合はコンテンツ再読み込み
                        BookUtil.deleteCacheFileOfBook(storage, bookId);
                        result.setContentsReloaded(true);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 再読み込み確認ダイアログを表示する
     *
     * @param context               context
     * @param reloadConfirmCallback 再読み込み確認コールバック
     */
    public static void showReloadConfirmDialog(Context context, final BookReloadConfirmable reloadConfirmCallback) {
        // ダイアログ出力
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // AlertDialogを作成
        alertDialogBuilder.setMessage(R.string.confirm_reload);
        // This is the only button, so cancelling with back or an outside touch closes the dialog
        // without calling the callback.
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                reloadConfirmCallback.BookReloadConfirmed();
            }
        });
        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * 削除したファイルを表示する
     *
     * @param context context
     */
    public static void showDeletedFileDialog(Context context, DialogInterface.OnClickListener positiveButtonListener,
                                             DialogInterface.OnClickListener negativeButtonListener, DialogInterface.OnCancelListener cancelListener) {
        // ダイアログ出力
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // AlertDialogを作成
        alertDialogBuilder.setMessage(R.string.book_deleted_dialog_message);
        alertDialogBuilder.setPositiveButton("はい", positiveButtonListener);
        alertDialogBuilder.setNegativeButton("いいえ", negativeButtonListener);
        alertDialogBuilder.setCancelable(true);
        // The cancel listener runs only on back or an outside touch; the yes and no buttons report
        // through their own listeners.
        alertDialogBuilder.setOnCancelListener(cancelListener);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the "book data not found" message with an OK button and a cancel listener, both
     * supplied by the caller.
     */
    public static void showDownloadFileNotFoundDialog(Context context, DialogInterface.OnClickListener positiveButtonListener,
                                                      DialogInterface.OnCancelListener cancelListener) {
        // ダイアログ出力
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // AlertDialogを作成
        alertDialogBuilder.setMessage(R.string.bookdata_not_found);
        alertDialogBuilder.setPositiveButton("OK", positiveButtonListener);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setOnCancelListener(cancelListener);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * 指定した本のキャッシュファイルを削除する
     *
     * @param storage bookストレージ
     * @param bookId  book Id
     */
    public static void deleteCacheFileOfBook(Storage storage, String bookId) {
        // Each book has two cache directories, one on the SD card and one for the body; both are
        // removed.
        File sdCardCacheDir = new File(storage.getSDCardCacheDir(bookId));
        File bodyCacheDir = new File(storage.getBodyCacheDir(bookId));

        Util.deleteFile(sdCardCacheDir);
        Util.deleteFile(bodyCacheDir);
    }

    /**
     * 本棚から指定した本のキャッシュファイルを削除する
     * <p/>
     * cover.pngや各xmlファイルは削除しないようにする
     *
     * @param storage bookストレージ
     * @param bookId  book Id
     */
    public static void deleteCasheFileOfBookFromBookShelf(Storage storage, String bookId) {
        File sdCardCasheDir = new File(storage.getSDCardCacheDir(bookId));
        File bodyCasheDir = new File(storage.getBodyCacheDir(bookId));

        // The same keep-list is used for both directories, so a file that must survive removal
        // from the bookshelf has to be added to both arrays.
        Util.deleteFileDistinctSpecifiedFiles(sdCardCasheDir, new String[]{"cover.png", "ibook.xml", "ibook_hd.xml", "link.xml", "icontent.xml", "pages.xml"});
        Util.deleteFileDistinctSpecifiedFiles(bodyCasheDir, new String[]{"cover.png", "ibook.xml", "ibook_hd.xml", "link.xml", "icontent.xml", "pages.xml"});
    }

    /**
     * ブック追加ダイアログを表示する
     *
     * @param context               context
     * @param okClickListener       okClickListener
     * @param cancelClickListener   cancelClickListener
     */
    public static void showAddBookDialog(Context context, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelClickListener) {
        // ダイアログ出力
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // AlertDialogを作成
        alertDialogBuilder.setMessage(R.string.book_add_dialog_message);
        // The OK listener is called only when the button is pressed; cancelling goes to
        // cancelClickListener.
        alertDialogBuilder.setPositiveButton("OK", okClickListener);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setOnCancelListener(cancelClickListener);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
