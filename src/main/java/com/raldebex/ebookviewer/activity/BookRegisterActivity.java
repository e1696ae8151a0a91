/*
 * Drives registration of one book: it reads an ID and password (or a book URL passed in by the
 * launching intent), matches them against the history store, authenticates over HTTP POST and
 * downloads the book's XML files and cover into a per-book storage cache. sendAuthRequest does the
 * history matching on the calling thread, then a background thread does the network work, parses
 * ibook.xml and finishes the activity with a result code that tells the caller which dialog to
 * show. Every cache path getter reads the shared static mStorage, so it is re-resolved each time
 * mBookId changes. Failures are shown through dialogs posted to mHandler; they are suppressed
 * after onStop. The viewer is launched only from the BookReloadConfirmed callback.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.api.Viewer;
import com.raldebex.ebookviewer.api.exception.Viewer_Exception;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.entity.Book;
import com.raldebex.ebookviewer.entity.HistoryBook;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.model.HistoryBookModel;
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
import com.raldebex.ebookviewer.xmlparser.BookXMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BookRegisterActivity extends Activity implements SystemFileDownloadable, BookReloadConfirmable {
	/**
	 * Option menu item IDs, offsets from Menu.FIRST; onCreateOptionsMenu and onOptionsItemSelected
	 * both compare against these same constants.
	 */
	private static final int MENU_REGISTRY = Menu.FIRST;
	private static final int MENU_HISTORY = Menu.FIRST + 1;
	private static final int MENU_CONFIG = Menu.FIRST + 2;
	
	Button rButton = null;
	Button sButton = null;
	TextView loginidText;
	TextView passwordText;
	private String mBookUrl;
	private Book mBook;
	private ArrayList<Book> mBooks;
	private SharedPreferences mSharedPreferences;
	/**
	 * Static, so it is shared by every instance; set on the main thread in sendAuthRequest and
	 * read afterwards by the background thread and by transitionToViewer.
	 */
	private static String mBookId;
	private static boolean mIsRich = false;
	/**
	 * Written on the main thread in onStop and read by the dialog helpers when called from the
	 * background thread, hence volatile.
	 */
	private static volatile boolean mIsStopped = false;
	String mKey;
	/**
	 * Static and reset in onStop, so a direct launch triggers the automatic request in onStart
	 * only once; the dialog buttons also check it to decide whether to finish.
	 */
	private static boolean mIsDirect = false;
	/**
	 * True only when the intent had isDirect and also carried a non-null url extra; it switches
	 * history matching to URL comparison and skips authentication.
	 */
	private static boolean mIsUrlDirect = false;
	/**
	 * The dialog helpers post dialog creation through this handler instead of building views on
	 * the background thread.
	 */
	private static Handler mHandler = new Handler();
	private String mAuthorString;
	private String mUserID;
	private String mUserGroupID;
	/**
	 * Last trimmed login input, kept in static fields so a later instance in the same process can
	 * prefill the form when the intent gives no ID.
	 */
	private static String mPreInputLoginid = "";
	private static String mPreInputPassword = "";
	/**
	 * Sent as the Contents_Device form field of the authentication request.
	 */
	private static final String ANDROID_DEVICE = "1";
	private static final boolean NONE_ALEART_FLGA = true;
	Thread mShowDialogThread;
	/**
	 * Resolves every cache file path for the current book, so it must be reassigned through
	 * StorageUtil whenever mBookId changes.
	 */
	private static Storage mStorage;
	/**
	 * Defaults to -1 when the intent has no page_no; it is only forwarded in the result intents.
	 */
	private int mPageNo = -1;
	private String mSearchWord = "";

	/**
	 * Authentication endpoint: a response body of "0" means failure, any other body is used as the
	 * book's base URL.
	 */
	private static final String REGIST_LOGIN_URL = "https://contents.example/src/authentication.php?Contents_UserID=ebookviewer";
	/**
	 * Second POST after successful authentication; its response is not read.
	 */
	private static final String REGIST_BOOK_URL = "https://contents.example/src/bookdownload.php";
	
	LayoutInflater inflater = null;
	View layout = null;
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mKey = Util.getDeviceId(this);

		setContentView(R.layout.regist);

		Intent intent = getIntent(); 
		// Reset explicitly because the field is static and may still hold the previous instance's
		// value.
		mIsUrlDirect = false;
		mIsDirect = intent.getBooleanExtra("isDirect", false);
		if (mIsDirect) {
			mBookUrl = intent.getStringExtra("url");
			if (mBookUrl != null) {
				mIsUrlDirect = true;
			}
		}

		mAuthorString = intent.getStringExtra("authorString");
		// Replaced by an empty string because it is appended to every download URL; with null,
		// string concatenation would append the text "null".
		if (mAuthorString == null) {
			mAuthorString = "";
		}

		mUserID = intent.getStringExtra("userID");
		mUserGroupID = intent.getStringExtra("groupID");

		loginidText = (TextView) findViewById(R.id.ContentId);
		passwordText = (TextView) findViewById(R.id.Password);
		loginidText.setText(intent.getStringExtra("id"));
		passwordText.setText(intent.getStringExtra("password"));

		mPageNo = intent.getIntExtra("page_no", -1);
		// getStringExtra returns null when the extra is missing, so this may be null; it is only
		// forwarded in result intents.
		mSearchWord = intent.getStringExtra("search_keyword");
		
		// 最終入力したIDとパスワードを表示する 
		if (!mIsDirect) {
			// Stored input is used only when the intent supplied no ID, so an ID passed by the
			// caller always takes precedence.
			if (loginidText.getText().toString().equals("")) {
				loginidText.setText(mPreInputLoginid);
				passwordText.setText(mPreInputPassword);
			}
	    }
		
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.dialog, (ViewGroup)findViewById(R.id.layout_root));
	    
		String book_path = intent.getStringExtra("book_path");
		// Initial storage comes from the book_path extra; sendAuthRequest replaces it once a book
		// ID is known.
		mStorage = StorageUtil.getStorageInstance(this, book_path);
	}
	
    @Override
    public void onStart() {
        super.onStart();
        
        // Cleared so dialogs can be shown again after the activity returns from being stopped.
        mIsStopped = false;
        String book_path = getIntent().getStringExtra("book_path");
		mStorage = StorageUtil.getStorageInstance(this, book_path);
		
        // Direct launches start the request automatically; since onStop clears mIsDirect, a
        // restart after being stopped does not send it again.
        if (mIsDirect) {
        	showStandByImage();
        	sendAuthRequest();
        }
		// 最終入力したIDとパスワードを表示する 
		if (!mIsDirect) {
			if (loginidText.getText().toString().equals("")) {
				loginidText.setText(mPreInputLoginid);
				passwordText.setText(mPreInputPassword);
			}
	    }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		if (!mIsDirect) {
		}
		// キーボードを常に非表示にする
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// オプションメニューを表示する
		mHandler.postDelayed(new Runnable() { public void run() { 
				// Opens the options panel by passing a synthetic menu key event, posted with a 100
				// ms delay, each time the activity resumes.
				getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN ,KeyEvent.KEYCODE_MENU)); 
			} 
		}, 100);
    }

	public void onClick(View v) {
		if (v.getId() == R.id.regist_button) {
			showStandByImage();
			sendAuthRequest();
		}
	}

	/**
	 * Hides the input form and shows the waiting layout; both request paths call this before
	 * sendAuthRequest.
	 */
	public void showStandByImage() {
		((LinearLayout)findViewById(R.id.regist_linear02)).setVisibility(View.GONE);
		((RelativeLayout)findViewById(R.id.stand_by_layout)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * 認証・書籍情報取得リクエストを送る
	 */
	public void sendAuthRequest() {
		// 入力値のスペースを削って格納
		String trimLoginid = loginidText.getText().toString().trim();
		// The trimmed values are written back into the views because the background thread later
		// reads passwordText again for the POST bodies and the history record.
		String trimPassword = passwordText.getText().toString().trim();
		loginidText.setText(trimLoginid);
		passwordText.setText(trimPassword);
		
		// Saved statically so a later instance can prefill the form.
		mPreInputLoginid = trimLoginid; 
		mPreInputPassword = trimPassword;

		// The login ID is also the book ID, and the storage cache is keyed by it.
		mBookId = loginidText.getText().toString();
		mStorage = StorageUtil.getStorageInstance(this, mBookId);
		boolean bolUrlDirectBookid = false;

		HistoryBookModel history_book_model = HistoryBookModel.getInstance(this);
		ArrayList<HistoryBook> historyBooks = history_book_model.getHistoryBooks();

		// No break: every matching history entry is processed, so in URL mode the last entry whose
		// URL matches decides mBookId. Normal mode matches ID and password; URL mode matches only
		// the stored book URL.
		for (int i=0; i<historyBooks.size(); i++) {
			if ((!mIsUrlDirect && historyBooks.get(i).getId().equals(mPreInputLoginid) && historyBooks.get(i).getPassword().equals(mPreInputPassword)) || 
				(mIsUrlDirect && historyBooks.get(i).getBookUrl().equals(mBookUrl))) {
				if (mIsUrlDirect) {
					mBookId = historyBooks.get(i).getId();
					bolUrlDirectBookid = true;
					mStorage = StorageUtil.getStorageInstance(this, mBookId);
				}
				// キャッシュファイルがない場合は、旧保存先にあるかチェックする
				if (!FileCache.isExists(getBookFilePath()) && FileCache.isExists(getBookFilePathRetry(historyBooks.get(i).getId()))) {
					// Runs when the current cache lacks ibook.xml but the older location for that
					// ID has it. A book that is not on the shelf has six named files copied to the
					// new cache directory, passing the device ID and DRM flag, and then the old
					// directory is deleted.
					if (!historyBooks.get(i).isInBookShelf()) {
						String oldCasheDir = mStorage.getCacheDirRetry(historyBooks.get(i).getId());
						String newCacheDir = mStorage.getCacheDir();
						String[] fileNames = {
								"cover.png",
								"ibook.xml",
								"link.xml",
								"ibook_hd.xml",
								"icontent.xml",
								"pages.xml"
						};
						for (int cnt = 0; cnt < fileNames.length; cnt++) {
							String oldFilePath = oldCasheDir + "/" + fileNames[cnt];
							String newFilePath = newCacheDir + "/" +  fileNames[cnt];
							FileCache.copyFile(oldFilePath, newFilePath, Util.getDeviceId(this), historyBooks.get(i).isDrm());
						}
						File file = new File(oldCasheDir);
						Util.deleteFile(file);
					} else {
						// For a book on the shelf the files are not moved; the is_sd_card
						// preference is toggled instead, and commit writes it synchronously before
						// storage is resolved again on the next lines.
						Boolean is_sd_card = mSharedPreferences.getBoolean("is_sd_card", false);
						mSharedPreferences.edit().putBoolean("is_sd_card", !is_sd_card).commit();
					}
					// Re-resolved from the history entry's ID after either branch of the
					// migration.
					mStorage = StorageUtil.getStorageInstance(this, historyBooks.get(i).getId());
				}
			}
		}

		// URLから直接起動し履歴にマッチしなかった場合、新しい一時的な固有IDを生成し書籍を登録し直す
		if (mIsUrlDirect && !bolUrlDirectBookid) {
			// A URL launch with no history match gets a new temporary ID from the model; any
			// cached files for that ID are deleted before the storage is switched to it.
			mBookId = history_book_model.getNewUrlDirectBookId();
			BookUtil.deleteCasheFileOfBookFromBookShelf(mStorage, mBookId);
			mStorage = StorageUtil.getStorageInstance(this, mBookId);
		}

		final Activity activity = this;

		// All network and file work runs on this thread; dialogs go through mHandler, while
		// setResult and finish are called directly from here.
		Thread mThread = new Thread(new Runnable() {
			public void run() {
				String result = "";
				BookReloadResult bookReloadResult = new BookReloadResult();
				// URL-direct launches skip both POSTs and use mBookUrl taken from the intent.
				if (!mIsUrlDirect) {
					try {
						//HttpPostの作成
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("Contents_ID", mBookId));
						nvps.add(new BasicNameValuePair("Contents_PWD", passwordText.getText().toString()));
						nvps.add(new BasicNameValuePair("Contents_Device", ANDROID_DEVICE));
						HttpPost httpPost = new HttpPost(REGIST_LOGIN_URL);
						httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			
						//Postの実行
						DefaultHttpClient httpClient = new DefaultHttpClient();
						//HttpResponseを受け取り
						HttpResponse response = httpClient.execute(httpPost);
			
						//ステータスコード判定
						int status = response.getStatusLine().getStatusCode();
						// Any non-200 status leaves result as "", which passes the "0" check
						// below, so mBookUrl becomes "" and the file downloads are tried against
						// relative names.
						if(status == HttpStatus.SC_OK){//HttpStatus.SC_OK:status=200サーバーから返り値をもらった時
							//文字列で返り値を取得
							InputStream is = response.getEntity().getContent();
							InputStreamReader isReader = new InputStreamReader(is);
							BufferedReader reader = new BufferedReader(isReader);
							StringBuilder sb = new StringBuilder();
							String str;
							// readLine drops line breaks, so a multi-line body is joined with no
							// separator, e.g. "a\nb" becomes "ab".
							while((str = reader.readLine())!= null){
								sb.append(str);
							}
							result = sb.toString();
							Log.e("result","result:"+result);
							is.close();
						}
			
					} catch (IOException E) {
						// IOExceptionの時 → サーバに接続できない時
						HistoryBookModel history_book_model = HistoryBookModel.getInstance(activity);
						HistoryBook desc_history_book = history_book_model.getHistoryBookByBookId(mBookId);
						if ((desc_history_book != null) && (desc_history_book.isInBookShelf() == true)) {
							final Intent intent = new Intent();
				    		intent.putExtra("book_url", mBookUrl);
				    		intent.putExtra("book_id", mBookId);
				    		intent.putExtra("userID", mUserID);
				    		intent.putExtra("groupID", mUserGroupID);
				    		intent.putExtra("author_string", mAuthorString);
				    		intent.putExtra("page_no", mPageNo);
				    		intent.putExtra("search_keyword", mSearchWord);
							setResult(AppConstants.RESULT_BOOK_ADDED_DIALOG, intent);
					        finish();
					        return;
						} else { 
							showServerRequestFailureDialog(); 
						}
						return;
					}
					// Exact body "0" means authentication failed; the form stays hidden behind the
					// waiting layout while the dialog is shown.
					if (result.equals("0")) {//resultが0のときは認証エラー
						showAlertDialog(); 
						return;
					}
					// Base URL for every download below; each file name and then mAuthorString are
					// appended, e.g. base + "link.xml" + mAuthorString.
					mBookUrl = result;
					// Errors from this request are only printed and never stop the download steps
					// that follow.
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("bid", mBookId));
					nvps.add(new BasicNameValuePair("pwd", passwordText.getText().toString()));
					nvps.add(new BasicNameValuePair("device", "android"));
					HttpPost httpPost = new HttpPost(REGIST_BOOK_URL);
					try {
					    httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
					    e1.printStackTrace();
					}
			
					DefaultHttpClient httpClient = new DefaultHttpClient();
					try {
					    httpClient.execute(httpPost);
					} catch (ClientProtocolException e) {
					    e.printStackTrace();
					} catch (IOException e) {
					    e.printStackTrace();
					}
				}

				// 既存の書籍だけど中身のデータを更新する処理
				try {
					// ネットワークに接続している場合のみ
					if (NetworkUtil.isConnected(activity)) {
						// Reload runs only with a network connection; otherwise bookReloadResult
						// keeps its default-constructed state.
						bookReloadResult = BookUtil.reloadBook(activity, mStorage, mBookUrl, mBookId, mAuthorString, getBookFilePath(), mKey);
					}
					// 一時ファイルにbook.xmlをダウンロードする
					if (!FileCache.saveXMLFile(getBookFilePath(), mBookUrl + "ibook.xml" + mAuthorString, mKey, false)) {
						// Failure to save ibook.xml is the only download failure that aborts; the
						// return values of the other saves below are ignored.
						showFileNotFoundDialog();
						return;
					}
					// book.xmlからBook1件分のデータを取得
					mBooks = new BookXMLParser().parse(getBookFilePath(), mKey, false);

					// get(0) requires at least one parsed book; an empty list throws
					// IndexOutOfBoundsException, which the catch below turns into the
					// authentication alert. The HD ibook.xml is fetched only when the zoom folder
					// name is non-empty.
					if (!mBooks.get(0).getZoomsdFolder().equals("")) {
						// 一時ファイルにHD用のbook.xmlをダウンロードする
						FileCache.saveXMLFile(getHDBookFilePath(), mBookUrl + "ipad/ibook.xml" + mAuthorString, mKey, mBooks.get(0).isDrm());
					}

					// 一時ファイルにlink.xmlをダウンロードする
					FileCache.saveXMLFile(getLinkFilePath(), mBookUrl + "link.xml" + mAuthorString, mKey, mBooks.get(0).isDrm());
					// 一時ファイルにpageLink.xmlをダウンロードする
					FileCache.saveXMLFile(getPageLinkFilePath(), mBookUrl + "pagelink.xml" + mAuthorString, mKey, mBooks.get(0).isDrm());
					// 一時ファイルにicontent.xmlをダウンロードする
					FileCache.saveXMLFile(getContentFilePath(), mBookUrl + "icontent.xml" + mAuthorString, mKey, mBooks.get(0).isDrm());
					// 一時ファイルにpages.xmlをダウンロードする
					FileCache.saveXMLFile(getPagesFilePath(), mBookUrl + "pages.xml" + mAuthorString, mKey, mBooks.get(0).isDrm());
					// 一時ファイルにカバー画像をダウンロードする
					FileCache.saveJpegFile(getCoverFilePath(), mBookUrl + "cover.jpg" + mAuthorString, mKey, mBooks.get(0).isDrm());
					// システムファイルをダウンロードする
					boolean isDownloadMode = false;
					// Runs with download mode off; it reports back through systemFileDownloaded,
					// which does nothing here.
					SystemFileDownloadTask systemTask = new SystemFileDownloadTask((SystemFileDownloadable) activity, getLinkFilePath(), getPagesFilePath(), mBookUrl, mBookId, mStorage, mAuthorString, mKey, isDownloadMode, mBooks.get(0).isDrm());
					systemTask.execute();
					
		    	} catch (Exception e) {
					// Any exception in the reload, download or parse steps shows the same dialog
					// as an authentication failure.
					e.printStackTrace();
					showAlertDialog();
					return;
				}
	
				// book.xmlからBook1件分のデータを取得
				mBook = (new BookXMLParser()).parse(getBookFilePath(), mKey, false).get(0);
	
				// ステータスバーの高さを保持する
				AppInfo.setStatusBarHeight(Util.getStatusBarHeight(getWindow()));
	
				// Chooses the result code from the history state: no entry gives ADD, reloaded
				// contents give RELOAD, an entry off the shelf gives ADD, and an entry on the
				// shelf gives ADDED. Every branch sends the same extras.
				HistoryBookModel history_book_model = HistoryBookModel.getInstance(activity);
				HistoryBook desc_history_book = history_book_model.getHistoryBookByBookId(mBookId);
				// A new book is recorded with a null download-mode flag.
				if (desc_history_book == null) {
					registHistoryBook(mBookId, passwordText.getText().toString(), mUserID, mUserGroupID, mBookUrl, mBook, null);
		            final Intent intent = new Intent();
		    		intent.putExtra("book_url", mBookUrl);
		    		intent.putExtra("book_id", mBookId);
		    		intent.putExtra("userID", mUserID);
		    		intent.putExtra("groupID", mUserGroupID);
		    		intent.putExtra("author_string", mAuthorString);
		    		intent.putExtra("page_no", mPageNo);
		    		intent.putExtra("search_keyword", mSearchWord);
					setResult(AppConstants.RESULT_BOOK_ADD_DIALOG, intent);
				} else if (bookReloadResult.isContentsReloaded()) { // コンテンツが更新されている場合
					// Resetting the downloaded file count to "0" marks the cached pages as needing
					// download again after a content update.
					desc_history_book.setDownloadedFileCount("0");
					// Stored IDs are overwritten only by a real value: null, "" and "0" keep the
					// existing value, e.g. userID "0" leaves the stored user ID unchanged.
					if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
						desc_history_book.setUserID(mUserID);
					}
					if (mUserGroupID != null && !mUserGroupID.equals("") && !mUserGroupID.equals("0")) {
						desc_history_book.setUserGroupID(mUserGroupID);
					}
					history_book_model.updateHistoryBook(desc_history_book);
		            final Intent intent = new Intent();
		    		intent.putExtra("book_url", mBookUrl);
		    		intent.putExtra("book_id", mBookId);
		    		intent.putExtra("userID", mUserID);
		    		intent.putExtra("groupID", mUserGroupID);
		    		intent.putExtra("author_string", mAuthorString);
		    		intent.putExtra("page_no", mPageNo);
		    		intent.putExtra("search_keyword", mSearchWord);
		            setResult(AppConstants.RESULT_BOOK_RELOAD_DIALOG, intent);
				} else if (!desc_history_book.isInBookShelf()) {	// 履歴にあるが本棚にない場合
					// Puts the book back on the shelf at sort position 0 in group 0.
					desc_history_book.setSortNo(0);
					desc_history_book.setBookGroupId(0);
					desc_history_book.setIsInBookShelf(true);
					if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
						desc_history_book.setUserID(mUserID);
					}
					if (mUserGroupID != null && !mUserGroupID.equals("") && !mUserGroupID.equals("0")) {
						desc_history_book.setUserGroupID(mUserGroupID);
					}
					history_book_model.updateHistoryBook(desc_history_book);
		            final Intent intent = new Intent();
		    		intent.putExtra("book_url", mBookUrl);
		    		intent.putExtra("book_id", mBookId);
		    		intent.putExtra("userID", mUserID);
		    		intent.putExtra("groupID", mUserGroupID);
		    		intent.putExtra("author_string", mAuthorString);
		    		intent.putExtra("page_no", mPageNo);
		    		intent.putExtra("search_keyword", mSearchWord);
		            setResult(AppConstants.RESULT_BOOK_ADD_DIALOG, intent);
				} else {
					// Already on the shelf: only the IDs are refreshed.
					if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
						desc_history_book.setUserID(mUserID);
					}
					if (mUserGroupID != null && !mUserGroupID.equals("") && !mUserGroupID.equals("0")) {
						desc_history_book.setUserGroupID(mUserGroupID);
					}
					history_book_model.updateHistoryBook(desc_history_book);
		            final Intent intent = new Intent();
		    		intent.putExtra("book_url", mBookUrl);
		    		intent.putExtra("book_id", mBookId);
		    		intent.putExtra("userID", mUserID);
		    		intent.putExtra("groupID", mUserGroupID);
		    		intent.putExtra("author_string", mAuthorString);
		    		intent.putExtra("page_no", mPageNo);
		    		intent.putExtra("search_keyword", mSearchWord);
		            setResult(AppConstants.RESULT_BOOK_ADDED_DIALOG, intent);
				}
		        // Finishes from the background thread after any of the four branches; the caller
		        // reacts to the result code.
		        finish();
		        return;
				
			}
		});
		
		mThread.start();
	}
	
	/**
	 * ファイルがないのダイアログを出力
	 */
	private void showFileNotFoundDialog() {
		// Skipped once stopped, so no dialog is built for an activity past onStop. The three
		// dialog helpers differ only in their title and message.
		if (!mIsStopped) {
			final Activity activity = this;
			mHandler.post(new Runnable() { public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle("サーバへのリクエストに失敗しました");
				alertDialogBuilder.setMessage("コンテンツは存在しません。");
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// ボタンが押された時の動き
					public void onClick(DialogInterface dialog, int which) {
						// URLから直接ビューアを起動した場合はアプリを終了する
						if (mIsDirect) {
							// Both OK and cancel finish only a direct launch; otherwise the dialog
							// just closes.
							activity.finish();
						}
					}
				});
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// URLから直接ビューアを起動した場合はアプリを終了する
						if (mIsDirect) {
							activity.finish();
						}
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}});
		}
	}

	/**
	 * サーバへのリクエスト失敗のダイアログを出力
	 */
	private void showServerRequestFailureDialog() {
		if (!mIsStopped) {
			final Activity activity = this;
			mHandler.post(new Runnable() { public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setMessage(R.string.addbook_at_offline);
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// ボタンが押された時の動き
					public void onClick(DialogInterface dialog, int which) {
						// URLから直接ビューアを起動した場合はアプリを終了する
						if (mIsDirect) {
							activity.finish();
						}
					}
				});
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// URLから直接ビューアを起動した場合はアプリを終了する
						if (mIsDirect) {
							activity.finish();
						}
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}});
		}
	}

	/**
	 * 認証に失敗時のダイアログを出力
	 */
	private void showAlertDialog() {
		if (!mIsStopped) {
			final Activity activity = this;
			mHandler.post(new Runnable() { public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(getString(R.string.book_alert_dialog_title));
				alertDialogBuilder.setMessage(getString(R.string.book_alert_dialog_message));
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// ボタンが押された時の動き
					public void onClick(DialogInterface dialog, int which) {
						// URLから直接ビューアを起動した場合はアプリを終了する
						if (mIsDirect) {
							activity.finish();
						}
					}
				});
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// URLから直接ビューアを起動した場合はアプリを終了する
						if (mIsDirect) {
							activity.finish();
						}
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}});
		}
	}
	
	/**
	 * 履歴に登録してビューアに遷移する
	 */
	private void registHistoryBookAndTransitionToViewer() {
		// Unlike the registration in the background thread, this passes true as the download-mode
		// flag.
		registHistoryBook( mBookId, passwordText.getText().toString(), mUserID, mUserGroupID, mBookUrl, mBook, true );
		transitionToViewer();
	}

	/**
	 * ビューアに遷移する
	 */
	private void transitionToViewer() {
		// ビューア設定
		mIsRich = mSharedPreferences.getBoolean("is_rich", false); 
        // Rich mode from preferences selects turn style 1, otherwise 2.
        Viewer viewer = new Viewer(this);
		// Re-resolved because mBookId may have changed since the storage was last set.
		mStorage = StorageUtil.getStorageInstance(this, mBookId);
		if (mIsRich) {//リッチモード
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}

		// 書籍情報の設定
		viewer.setBookUrl(mBookUrl);
		viewer.setBookId(mBookId);
		viewer.setUserID(mUserID);
		viewer.setUserGroupID(mUserGroupID);
		viewer.setAuthorString(mAuthorString);
		// The viewer reads the book from this storage's cache directory, the same one the download
		// steps filled.
		viewer.setBookPath(mStorage.getCacheDir());
		
		// ダウンロードリスナクラスの設定
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		
		// 見開き表示の設定
		boolean isSpread = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_spread", false);
		viewer.setIsSpread(isSpread);

		// ステータスバーの高さを保持する
		AppInfo.setStatusBarHeight(Util.getStatusBarHeight(getWindow()));

		// ビューアを起動
        try {
			// A Viewer_Exception is only printed; the activity stays open.
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 書籍内容設定ファイルのパス **/
	private final String getBookFilePath() {
		// Each path getter depends on the current mStorage, so its result changes whenever the
		// storage is re-resolved.
		return mStorage.getCachePath("ibook.xml");
	}
	
	/** HD用書籍内容設定ファイルのパス **/
	private final String getHDBookFilePath() {
		return mStorage.getCachePath("ibook_hd.xml");
	}

	/** 書籍内容設定ファイルのパス **/
	private final String getBookFilePathRetry(String id) {
		// Looks up ibook.xml in the older cache location for the given ID; used only to detect
		// files that need migrating.
		return mStorage.getCachePathRetry(id, "ibook.xml");
	}

	/** リンク設定ファイルのパス **/
	private final String getLinkFilePath() {
		return mStorage.getCachePath("link.xml");
	}
	
	/** ページリンクファイルのパス **/
	private final String getPageLinkFilePath() {
		return mStorage.getCachePath("pagelink.xml");
	}
	
	/** コンテンツファイルのパス **/
	private final String getContentFilePath() {
		return mStorage.getCachePath("icontent.xml");
	}
	/** ページファイルのパス **/
	private final String getPagesFilePath() {
		return mStorage.getCachePath("pages.xml");
	}

	/** カバー画像ファイルのパス **/
	private final String getCoverFilePath() {
		// Stored as cover.png even though it is downloaded from cover.jpg through saveJpegFile.
		return mStorage.getCachePath("cover.png");
	}
	
	/** ↓オプションメニュー **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// All three items are in group 1, ordered by insertion since each has order 0.
		menu.add(1, MENU_REGISTRY, 0, R.string.registry).setIcon(R.drawable.menu_registry);
		menu.add(1, MENU_HISTORY, 0, R.string.history).setIcon(R.drawable.menu_history);
		menu.add(1, MENU_CONFIG, 0, R.string.config).setIcon(R.drawable.menu_config);
		return true;
	}

	/**
	 * The registry item does nothing because this screen is registration; the other two start the
	 * shelf and settings screens.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// オプションメニューからの取得
		if (item.getItemId() == MENU_REGISTRY) {
			// 何もしない
		} else if (item.getItemId() == MENU_HISTORY) {
			// 本棚の表示
			Intent intent = new Intent(getApplicationContext(),BookShelfActivity.class);
			// Tells the bookshelf screen to show its alert.
			intent.putExtra(AppConstants.EXTRA_IS_SHOW_ALERT, true);
	        startActivity(intent);
		} else if (item.getItemId() == MENU_CONFIG) {
    		// 設定画面の表示
    		Intent intent = new Intent(getApplicationContext(),ConfigActivity.class);
	        startActivity(intent);
		}
		return true;
	}
	
	/**
	 * 履歴テーブルへ1Book分登録
	 */
	public void registHistoryBook(String id, String password, String userID, String userGroupID, String book_url, Book book, Boolean isDownloadModeSelected) {
		// Builds a new history record from the parsed Book and saves it with insertOrUpdate, so an
		// existing entry for the same ID is updated rather than duplicated.
		HistoryBookModel history_book_model = HistoryBookModel.getInstance(this);
		HistoryBook history_book = new HistoryBook();
		history_book.setId(id);
		history_book.setPassword(password);
		history_book.setUserID(userID);
		history_book.setUserGroupID(userGroupID);
		history_book.setBookUrl(book_url);
		// Taken from the field, not from a parameter.
		history_book.setAuthorString(mAuthorString);
		history_book.setAuthVersion(book.getAuthVersion());
		history_book.setName(book.getName());
		history_book.setTitle(book.getTitle());
		history_book.setTotal(book.getTotal());
		history_book.setToright(book.getToRight());
		history_book.setCover(book.getCover());
		// Width and height may be null; they are stored as "" in that case, otherwise as their
		// toString text.
		if(book.getW() == null){
			history_book.setW("");
		}else{
			history_book.setW(book.getW().toString());
		}
		if(book.getH() == null){
			history_book.setH("");
		}else{
			history_book.setH(book.getH().toString());
		}
		history_book.setDivW(book.getDivW());
		history_book.setDivH(book.getDivH());
		history_book.setXmlkey(book.getXmlkey());
		history_book.setBookMusicFileName(book.getBookMusicFileName());
		history_book.setZooms(book.getZooms());
		history_book.setParsingDiv(book.getIsParsingDiv());
		history_book.setParsingStep(book.getIsParsingStep());
		history_book.setParsedError(book.getIsParsedError());
		history_book.setBookXMLParsedLocalOnly(book.getIsBookXMLParsedLocalOnly());
		history_book.setHavingCover(book.getIsHavingCover());
		history_book.setToLeft(book.getIsToLeft());
		history_book.setHavingDownloadMode(book.getIsHavingDownloadMode());
		history_book.setHavingStreamingMode(book.getIsHavingStreamingMode());
		history_book.setIsDrm(book.isDrm());
		history_book.setReaded(false);
		history_book.setBookGroupId(0);
		history_book.setHistory_date(Util.getCurrentTime());
		history_book.setIsInBookShelf(true);
		history_book.setIsInHistoryList(false);
		// The record is always placed on the shelf, kept off the history list, marked unread and
		// stamped with the current time.
		history_book_model.insertOrUpdateHistoryBook(history_book);
		history_book_model.close();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 特に処理しない
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e("event","onStop");
		// Stopping suppresses further dialogs and clears direct mode, so dialog buttons no longer
		// finish the activity and onStart does not re-send the request.
		mIsStopped = true;
		mIsDirect = false;
	}

	/**
	 * Completion callback of the system file download task; the result is not used.
	 */
	@Override
	public void systemFileDownloaded(Boolean result) {
	}
	
	/**
	 * Called once a content reload is confirmed: records the book with download mode selected,
	 * then launches the viewer.
	 */
	@Override
	public void BookReloadConfirmed() {
		// 履歴化・更新
		registHistoryBookAndTransitionToViewer();
	}
}
