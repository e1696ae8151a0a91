/*
 * Receives a custom-scheme view link, turns its query into extras for BookRegisterActivity, and
 * after registration opens the book in the Viewer. onCreate rewrites the link so its parameters
 * can be read as a query, then starts registration with request code 0. onActivityResult either
 * asks the user to view the new book, asks to reload it through BookUtil, or passes the result up
 * to the caller. showReadingModeSelectDialog parses the book's cached XML to choose streaming or
 * download mode. The chosen mode is saved to the shared HistoryBookModel before transitionToViewer
 * starts the Viewer and finishes. mHistoryBookForReloadConfirmed carries the chosen history book
 * between these steps.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.api.Viewer;
import com.raldebex.ebookviewer.api.exception.Viewer_Exception;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.model.HistoryBookModel;
import com.raldebex.ebookviewer.service.DownloadHelper;
import com.raldebex.ebookviewer.util.BookReloadConfirmable;
import com.raldebex.ebookviewer.util.BookUtil;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.StorageUtil;
import com.raldebex.ebookviewer.util.Util;
import com.raldebex.ebookviewer.xmlparser.BookXMLParser;

import java.util.ArrayList;
import java.util.Iterator;

public class DirectLinkReceiverActivity extends Activity implements
		BookReloadConfirmable {
	private SharedPreferences mSharedPreferences;
	private HistoryBookModel mHistoryBookModel;
	/**
	 * The history book being opened; set in onActivityResult or showReadingModeSelectDialog and
	 * read by the mode and viewer methods, so it must be set before any of them runs.
	 */
	private HistoryBook mHistoryBookForReloadConfirmed;
	private Storage mStorage;
	private String mKey;
	/**
	 * Start page passed to the Viewer; -1 unless registration returned a page_no.
	 */
	private int mPageNo = -1;
	private String mSearchWord = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(DirectLinkReceiverActivity.this);
		mHistoryBookModel = HistoryBookModel
				.getInstance(DirectLinkReceiverActivity.this);
		// The device id is the key passed to BookXMLParser when the book XML is parsed.
		mKey = Util.getDeviceId(DirectLinkReceiverActivity.this);

		// Provisional storage chosen by the book_path extra; showReadingModeSelectDialog and
		// transitionToViewer replace it with the storage for the book's id.
		mStorage = StorageUtil.getStorageInstance(
				DirectLinkReceiverActivity.this,
				getIntent().getStringExtra("book_path"));

		Intent intent = getIntent();
		String action = intent.getAction();
		boolean view = Intent.ACTION_VIEW.equals(action);
		try {
			if (view) {
				final String data = getIntent().getDataString();
				String scheme = getIntent().getScheme();
				Uri uri = Uri.parse(data.replace(scheme + ":///", "http://?"));

				// Only bookprm, authprm and sample are joined into the author string, kept in that
				// order.
				ArrayList<String> authorStringList = new ArrayList<String>();
				if (uri.getQueryParameter("bookprm") != null) {
					authorStringList.add("bookprm="
							+ uri.getQueryParameter("bookprm"));
				}
				if (uri.getQueryParameter("authprm") != null) {
					authorStringList.add("authprm="
							+ uri.getQueryParameter("authprm"));
				}
				if (uri.getQueryParameter("sample") != null) {
					authorStringList.add("sample="
							+ uri.getQueryParameter("sample"));
				}
				// With bookprm=a and sample=1 the loop yields "?bookprm=a&sample=1"; with none of
				// the three it stays "".
				String authorString = "";
				if (authorStringList.size() > 0) {
					authorString = "?";
				}
				for (Iterator<String> itr = authorStringList.iterator(); itr
						.hasNext();) {
					authorString += itr.next();
					if (itr.hasNext()) {
						authorString += "&";
					}
				}

				Intent registIntent = new Intent(getApplicationContext(),
						BookRegisterActivity.class);
				registIntent.putExtra("isDirect", true);
				registIntent.putExtra("id", uri.getQueryParameter("bid"));
				registIntent.putExtra("password", uri.getQueryParameter("pwd"));
				registIntent.putExtra("url",
						Util.decodeUrl(uri.getQueryParameter("urlprm")));
				registIntent.putExtra("userID", uri.getQueryParameter("uid"));
				registIntent.putExtra("groupID", uri.getQueryParameter("gid"));
				if (uri.getQueryParameter("pageno") != null) {
					try {
						// A pageno that is not a number is logged and left out, so no page_no
						// extra is sent.
						registIntent.putExtra("page_no",
								Integer.valueOf(uri.getQueryParameter("pageno")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				if (uri.getQueryParameter("keyword") != null) {
					registIntent.putExtra("search_keyword",
							Uri.decode(uri.getQueryParameter("keyword")));
				}
				registIntent.putExtra("authorString", authorString);
				// Request code 0 is the only one onActivityResult handles.
				startActivityForResult(registIntent, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		if (requestCode == 0) {
			// BookRegisterActivity closes the shared model when it registers a book.
			mHistoryBookModel = HistoryBookModel.getInstance(this);
			// A null result gives page -1 and an empty search word, so the Viewer opens with no
			// start page or search.
			mPageNo = data == null ? -1
					: data.getIntExtra("page_no", -1);
			mSearchWord = data == null ? ""
					: data.getStringExtra("search_keyword");
			// The add and added prompts differ only in their message; Yes opens the mode choice
			// with the result intent, No closes this activity.
			if (resultCode == AppConstants.RESULT_BOOK_ADD_DIALOG) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);

				alertDialogBuilder
						.setMessage(getString(R.string.view_book_check_dialog_message));

				alertDialogBuilder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showReadingModeSelectDialog(data);
							}
						});
				alertDialogBuilder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			} else if (resultCode == AppConstants.RESULT_BOOK_ADDED_DIALOG) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);

				alertDialogBuilder
						.setMessage(getString(R.string.book_added_dialog_message));

				alertDialogBuilder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showReadingModeSelectDialog(data);
							}
						});
				alertDialogBuilder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			} else if (resultCode == AppConstants.RESULT_BOOK_RELOAD_DIALOG) {
				HistoryBookModel historyBookModel = HistoryBookModel
						.getInstance(DirectLinkReceiverActivity.this);
				// The book is held in the field so BookReloadConfirmed can reopen it, since that
				// callback passes no intent.
				mHistoryBookForReloadConfirmed = historyBookModel
						.getHistoryBookByBookId(data
								.getStringExtra("book_id"));
				BookUtil.showReloadConfirmDialog(
						DirectLinkReceiverActivity.this,
						DirectLinkReceiverActivity.this);
			} else {
				// Any other result is handed unchanged to whoever started this activity.
				setResult(resultCode, data);
				finish();
			}
		}
	}

	/**
	 * The bookId argument is not used; the path comes from mStorage, so mStorage must already
	 * point at the book's storage.
	 */
	private final String getBookFilePath(String bookId) {
		return mStorage
				.getCachePath("ibook.xml");
	}

	private void showReadingModeSelectDialog(final Intent data) {
		if (data != null) {
			HistoryBookModel historyBookModel = HistoryBookModel
					.getInstance(DirectLinkReceiverActivity.this);
			mHistoryBookForReloadConfirmed = historyBookModel
					.getHistoryBookByBookId(data
							.getStringExtra("book_id"));
		}
		// Must come before getBookFilePath below, which reads the XML from this storage's cache.
		mStorage = StorageUtil.getStorageInstance(
				DirectLinkReceiverActivity.this,
				mHistoryBookForReloadConfirmed.getId());
		BookXMLParser parser = new BookXMLParser();
		// The parser returns a list, and its first element is the Book whose mode flags decide the
		// path below.
		final Book book = (Book) parser
				.parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()),
						mKey, false).get(0);

		// A book offering only one mode opens in that mode with no prompt. With both modes, the
		// user is asked after a reload (data is null) or for an unread book; otherwise the mode
		// saved earlier is reused.
		if (!book.getIsHavingDownloadMode()) {
			streamingModeSelected(book);
		} else if (!book.getIsHavingStreamingMode()) {
			downloadModeSelected(book);
		} else if (data == null
				|| mHistoryBookForReloadConfirmed.isReaded() == false) {
			// Set layout
			ViewGroup root = (ViewGroup) findViewById(R.id.layout_about_root);
			LayoutInflater in = getLayoutInflater();
			View layout = in.inflate(R.layout.about, root);

			int setPadding = Util.getDialogPadding(Build.MANUFACTURER);
			layout.setPadding(setPadding, setPadding, setPadding, setPadding);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					DirectLinkReceiverActivity.this);
			alertDialogBuilder.setView(layout);
			// The dialog cannot be dismissed from outside; only its streaming, download or cancel
			// buttons close it.
			alertDialogBuilder.setCancelable(false);
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

			(alertDialog.findViewById(R.id.streeming))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							streamingModeSelected(book);
						}
					});
			(alertDialog.findViewById(R.id.download))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							downloadModeSelected(book);
						}
					});
			(alertDialog.findViewById(R.id.cancel))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							finish();
						}
					});
		} else {
			if (mHistoryBookForReloadConfirmed.isDownloadModeSelected()) {
				downloadModeSelected(book);
			} else {
				streamingModeSelected(book);
			}
		}
	}

	public void streamingModeSelected(Book book) {
		// Marks the book as read, so a later open of the same book skips the mode prompt and
		// reuses this mode. The history data is filled in and then saved.
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed,
				book, false, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		transitionToViewer(mHistoryBookForReloadConfirmed);
	}

	public void downloadModeSelected(Book book) {
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		mHistoryBookForReloadConfirmed.setReaded(true);
		// Same as streamingModeSelected except the third argument is true, which makes
		// isDownloadModeSelected drive view mode 3 in transitionToViewer.
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed,
				book, true, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		transitionToViewer(mHistoryBookForReloadConfirmed);
	}

	private void transitionToViewer(final HistoryBook historyBook) {
		// Show book
		boolean mIsRich = mSharedPreferences.getBoolean(
				"is_rich", false);

		Viewer viewer = new Viewer(DirectLinkReceiverActivity.this);
		mStorage = StorageUtil.getStorageInstance(
				DirectLinkReceiverActivity.this, historyBook.getId());

		// The is_rich preference picks turn style 1; otherwise the style is 2.
		if (mIsRich) {
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}

		viewer.setBookUrl(historyBook.getBookUrl());
		viewer.setBookId(historyBook.getId());
		viewer.setUserID(historyBook.getUserID());
		viewer.setUserGroupID(historyBook.getUserGroupID());
		viewer.setAuthorString(historyBook.getAuthorString());
		viewer.setIsDrm(historyBook.isDrm());
		viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());

		// The book path is the cache directory of the storage just reset for this book's id.
		viewer.setBookPath(mStorage.getCacheDir());

		// View mode 3 is used when download mode was chosen, 4 for streaming.
		if (historyBook.isDownloadModeSelected()) {
			viewer.setViewMode(3);
		} else {
			viewer.setViewMode(4);
		}
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("is_spread", false));

		viewer.setPageNo(mPageNo);
		viewer.setSearchWord(mSearchWord);

		AppInfo.setStatusBarHeight(Util.getStatusBarHeight(getWindow()));

		// Set In Book shelf flag
		if (!historyBook.isInBookShelf()) {
			historyBook.setIsInBookShelf(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}
		// Set In History list flag
		if (!historyBook.isInHistoryList()) {
			historyBook.setIsInHistoryList(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}

		// A Viewer_Exception is only logged; the activity finishes either way.
		try {
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	@Override
	public void BookReloadConfirmed() {
		// Null data makes showReadingModeSelectDialog reuse the book stored by onActivityResult
		// and always show the mode choice when both modes exist.
		showReadingModeSelectDialog(null);
	}
}
