/*
 * Shows the links attached to the current book page and carries out what a chosen link stands for.
 * onCreate reads the book, page and parallel link arrays from the launching intent. When the
 * intent marks a single page link, it dispatches that link at once and finishes. Otherwise
 * initLinkList merges the intent's links with links stored through LinkModel into the list. Both
 * row taps and single links go through dispatchLinkEvent, which by kind returns a target page,
 * opens a dial, mail, video, browser or PDF view, or plays a sound through the static MediaPlayer.
 */
package com.raldebex.ebookviewer.activity;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.viewer.BaseViewerActivity;
import com.raldebex.ebookviewer.activity.viewer.ViewerState;
import com.raldebex.ebookviewer.component.GoogleAnalyticsTrackerWrapper;
import com.raldebex.ebookviewer.constants.AppConstants;
import com.raldebex.ebookviewer.entity.Link;
import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.model.LinkModel;
import com.raldebex.ebookviewer.service.asynctask.PDFDownloadTask;
import com.raldebex.ebookviewer.service.interfaces.PDFDownloadable;
import com.raldebex.ebookviewer.util.FileCache;
import com.raldebex.ebookviewer.util.MD5;
import com.raldebex.ebookviewer.util.Storage;
import com.raldebex.ebookviewer.util.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LinkListActivity extends ListActivity implements PDFDownloadable {
	
	private ArrayList<Link> arrayLinkList;

	String mKey;
	/**
	 * mLinkTitles, mLinkUrls, mLinkKinds and mLinkPages are read together at the same index in
	 * initLinkList, for each index below mLinkTitles.length, so the other three arrays must be at
	 * least that long.
	 */
	String mLinkTitles[];
	String mLinkUrls[];
	int mLinkKinds[];
	int mLinkPages[];
	private static Storage mStorage;
	ArrayList<Link> mlinks;
	Link mlink;	
	LinkModel mLinkModel;
	
	/** 現在のページ番号 */
	private int mPageNo;
	private static String mBookUrl;
	private static String mBookId;
	private String mGAId;
	/**
	 * Rows whose link id equals this value hide the comment, delete button and target page in
	 * getView; it is also the page default when a single page link is built in onCreate.
	 */
	private static final int XML_DEFINED_LINK = -1;
	private int mPageCount;
	/**
	 * Set by getPdfFile before a download starts and read again in pdfDownloaded to locate the
	 * finished file.
	 */
	public static String mPdfFileName;
	private String mPdfFilePath;
	
	/** MediaPlayer */
	public static MediaPlayer mMP = new MediaPlayer();
	public static boolean mPaused = false;
	/**
	 * Static, so a download still running blocks a new one until pdfDownloaded clears it, even
	 * across instances of this activity.
	 */
	private static boolean mIsPDFDownloading = false;
	
	/**
	 * Set in onKeyDown and read in onPause so that leaving through the back key does not pause
	 * audio; onResume clears it.
	 */
	static Boolean mIsBackKeyPushed = false;
	
	/** トラッキング */
	private GoogleAnalyticsTrackerWrapper mTracker = new GoogleAnalyticsTrackerWrapper();
	
	public ViewerState mState = new ViewerState();

	/** 遷移ロック */
	Boolean mIsDelayTime = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ウィンドウタイトルを消す
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// レイアウトセット
		setContentView(AppInfo.getLayoutIdentifier("link"));
		
		// key
		mKey = Util.getDeviceId(this);
		
		Intent intent = getIntent();
		mGAId = intent.getStringExtra("ga_id");
		mBookId = intent.getStringExtra("book_id");
		mBookUrl = intent.getStringExtra("book_url");
		mPageCount = intent.getIntExtra("index", 0);
		mLinkTitles = intent.getStringArrayExtra("titles");
		mLinkKinds = intent.getIntArrayExtra("kinds");
		mLinkUrls = intent.getStringArrayExtra("urls");
		mLinkPages = intent.getIntArrayExtra("pages");
		mStorage = new Storage(this, intent.getStringExtra("book_path"));
		// A per-book directory under external storage, ending in "/" so that a file name can be
		// appended directly.
		mPdfFilePath = Environment.getExternalStorageDirectory().getPath() + "/com.raldebex.ebookviewer/" + 
				mBookId + "/";
		mPageNo = intent.getIntExtra("page_no", -1);
		mLinkModel = LinkModel.getInstance(this);
		
		// Initialize GoogleAnalytics
		mTracker.start(mGAId, this);

		// Single-link mode builds one Link from scalar extras, with kind defaulting to 1. A kind 0
		// link already finishes inside dispatchLinkEvent, hence the isFinishing check. A sound
		// link also reports RESULT_RETURN_LINK_SOUND to the caller.
		if (intent.getBooleanExtra("isPageLink", false)) {
			Link link = new Link();
			link.setTitle(intent.getStringExtra("title"));
			link.setKind(intent.getIntExtra("kind", 1));
			link.setUrl(intent.getStringExtra("url"));
			link.setPage(intent.getIntExtra("page_no", XML_DEFINED_LINK));
			dispatchLinkEvent(link);
			
			if(!isFinishing()){
				if (link.getKind()  == 3) {
					setResult(AppConstants.RESULT_RETURN_LINK_SOUND);
				}
				finish();
			}
		} else {
			initLinkList();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(1, AppConstants.MENU_LINK, 0, R.string.add_link).setIcon(R.drawable.menu_link);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Passes book id, page and page count so the registration form can fill its page spinner;
		// the result arrives in onActivityResult.
		if (item.getItemId() == AppConstants.MENU_LINK) {
			Intent intent = new Intent(this, RegistryLinkActivity.class);
			intent.putExtra("book_id", mBookId);
			intent.putExtra("page_no", mPageNo);
			intent.putExtra("index", mPageCount);
			startActivityForResult(intent, 0);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds regardless of request or result code, so even a cancelled registration reloads
		// the list.
		initLinkList();
	}

	// link初期設定
	public void initLinkList() {
		
		// Detaches the old adapter before the list is rebuilt from scratch.
		setListAdapter(null);
		arrayLinkList = new ArrayList<Link>();
		  	
			for(int i = 0 ; i < mLinkTitles.length; i++) {
			
				Link link = new Link();
				link.setTitle(mLinkTitles[i]);
				link.setKind(mLinkKinds[i]);
				link.setPage(mLinkPages[i]);
				if (mLinkUrls[i].matches("^www.*")) {
					link.setUrl("http://" + mLinkUrls[i]);
				} else {
					link.setUrl(mLinkUrls[i]);
				}
				
				// In portrait only intent links whose page equals mPageNo are kept; in landscape
				// every intent link is listed.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (link.getPage() == mPageNo) {
						arrayLinkList.add(link);
					}
				} else {
					arrayLinkList.add(link);
				}

			}
			// 画面の向きに関する情報を取得
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape the stored links of page mPageNo - 1 are listed as well, e.g. page
				// 8 also lists those of page 7.
				mlinks = mLinkModel.getLinks(mBookId, (mPageNo - 1));
				Log.e("TAG", "mlinks.size() = " + Integer.toString(mlinks.size()));
				for (int i = 0; i < mlinks.size(); i++) {
					Link link = new Link();
					link.setComment(mlinks.get(i).getComment());
					link.setKind((mlinks.get(i).getKind()));
					link.setPage((mlinks.get(i).getPage()));

					
					link.setGoToLinkPageNo(mlinks.get(i).getGoToLinkPageNo());
					
					Log.e("TAG", "SET LINK KIND = " + Integer.toString(mlinks.get(i).getKind()));
					
					// For kind 0 the target page number is stored as the URL string, so
					// dispatchLinkEvent can parse it back. Kind 1 keeps the stored URL. Other
					// kinds leave title and URL unset.
					switch (mlinks.get(i).getKind()) {
					
					case 0:
						link.setTitle(AppInfo.getString("link_in_book_title"));
						link.setUrl(String.valueOf(mlinks.get(i).getGoToLinkPageNo()));
						break;
					case 1:
						link.setTitle(AppInfo.getString("link_outer_url_title"));
						link.setUrl(mlinks.get(i).getUrl());
						break;
					default:

						break;
					
					}
					// The stored id is copied so the row's delete button can remove the matching
					// record.
					link.setId(mlinks.get(i).getId());
					arrayLinkList.add(link);
				}
				
			}
			
			// Stored links of the current page are appended in both orientations, after the intent
			// links.
			mlinks = mLinkModel.getLinks(mBookId, mPageNo);
			Log.e("TAG", "mlinks.size() = " + Integer.toString(mlinks.size()));
			for (int i = 0; i < mlinks.size(); i++) {
				Link link = new Link();
				link.setComment(mlinks.get(i).getComment());
				link.setKind((mlinks.get(i).getKind()));
				link.setPage((mlinks.get(i).getPage()));
				
				link.setGoToLinkPageNo(mlinks.get(i).getGoToLinkPageNo());
				
				Log.e("TAG", "SET LINK KIND = " + Integer.toString(mlinks.get(i).getKind()));
				
				switch (mlinks.get(i).getKind()) {
				
				case 0:
					link.setTitle(AppInfo.getString("link_in_book_title"));
					link.setUrl(String.valueOf(mlinks.get(i).getGoToLinkPageNo()));
					break;
				case 1:
					link.setTitle(AppInfo.getString("link_outer_url_title"));
					link.setUrl(mlinks.get(i).getUrl());
					break;
				default:
					break;
				
				}
				link.setId(mlinks.get(i).getId());
				arrayLinkList.add(link);
			}
			
			// This is the inner ListAdapter class below, not the Android interface of the same
			// name.
			ListAdapter adapter = new ListAdapter(getApplicationContext(),arrayLinkList);
			setListAdapter(adapter);
	}
	
		
	@Override
	public void onResume(){
		super.onResume();
		
		mIsBackKeyPushed = false;
		
		// Resumes audio that onPause paused when the screen was left by other means than the back
		// key.
		Util.resumeMediaPlayer();
	}

	// link先に飛ぶ
	public void dispatchLinkEvent(Link link) {
		
		// 1秒遷移ロック
		if(!mIsDelayTime) {
			// Calls within one second of an accepted one are ignored: the lock is set here and
			// cleared by LinkClickDelayTimer.
			setLinkClickDelayTimer();

			// Trackingイベント
			mTracker.trackPageView("/android_" + mBookId + "_page" + mPageNo + "_link_" + link.getUrl());
			mTracker.trackLinkEvent(link.getPage(), link.getUrl(), link.getKind());
			mTracker.dispatch();
					
						
			switch (link.getKind()) {
			case 0:   		// 書籍内リンク
				Intent linkit = new Intent();
				// The URL holds a 1-based page number and the caller receives a 0-based index,
				// e.g. "12" gives 11. A non-numeric URL makes Integer.valueOf throw.
				linkit.putExtra("index", Integer.valueOf(link.getUrl()) - 1);
				setResult(RESULT_OK, linkit);
				finish();
				break;
			case 1:   			// 外部URL
				// Prefixes are tested in order: tel dials, mailto composes, .pdf downloads, .mp4
				// goes to an external video player, and anything else opens in the in-app
				// BrowserActivity.
				if(link.getUrl().startsWith("tel:")){
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(link.getUrl()));
					startActivity(intent);
				} else if (link.getUrl().startsWith("mailto:")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse(link.getUrl()));
					startActivity(intent);
				}else if(link.getUrl().endsWith(".pdf")) {
					getPdfFile(link);
				}else if(link.getUrl().endsWith(".mp4")) {
					Intent web_intent = new Intent(Intent.ACTION_VIEW);
	                web_intent.setDataAndType(Uri.parse(link.getUrl()), "video/mp4");
	                startActivity(web_intent);
				}else {
					Intent web_intent = new Intent(this, BrowserActivity.class);
					web_intent.putExtra("url", link.getUrl());
                	startActivity(web_intent);
				}
				break;
			// Same checks as kind 1, but the fallback is an external ACTION_VIEW. The pdf and mp4
			// branches break early to skip the shared startActivity at the end.
			case 2:		// 外部（Safariで開く)
				String prtc = link.getUrl();
				Intent intent = new Intent();
				Uri data;
				String action;
				if(prtc.startsWith("tel:")){
					action = Intent.ACTION_DIAL;
					data = Uri.parse(link.getUrl());
				} else if (prtc.startsWith("mailto:")) {
					action = Intent.ACTION_SENDTO;
					data = Uri.parse(link.getUrl());
				} else if(prtc.endsWith(".pdf")){
					getPdfFile(link);
					break;
				}else if(prtc.endsWith(".mp4")) {
					Intent web_intent = new Intent(Intent.ACTION_VIEW);
	                web_intent.setDataAndType(Uri.parse(prtc), "video/mp4");
	                startActivity(web_intent);
					break;
				} else {
					action = Intent.ACTION_VIEW;
					data = Uri.parse(link.getUrl());
				}
				intent.setAction(action);
				intent.setData(data);
				startActivity(intent);
				break;
			case 3:   			// 音声再生

				// The link URL names the audio file. FileCache gets both its cache path and its
				// book body path, plus the device key, to produce a readable descriptor.
				String mpCachePath = mStorage.getCacheSystemPath(link.getUrl());
				String mpBodyMPPath = mStorage.getBodySystemPath(mBookId, link.getUrl());

				try {
					// メディア再生の停止.
					if (mMP != null && mMP.isPlaying()) {
						mMP.stop();
					}
				} catch (Exception e) {

				}

				try{
					
					// 既に鳴っている音があれば停止 & pauseボタンの状態初期化
					Util.pauseMediaPlayer();
					
					mMP = new MediaPlayer();
					FileDescriptor fd = FileCache.getFileDescriptor(mpCachePath, mpBodyMPPath, mKey);
					
					mMP.setDataSource(fd);
					mMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// Playback starts only in normal ringer mode; in silent or vibrate
							// mode the player is prepared but stays quiet.
							int audioStatus = BaseViewerActivity.mAudioMgr.getRingerMode();
							
							if (mp.isPlaying()) {
								mp.seekTo(0);
							}
							
							switch (audioStatus) {
							case AudioManager.RINGER_MODE_NORMAL:
								mp.start();
								break;
							case AudioManager.RINGER_MODE_SILENT:
							case AudioManager.RINGER_MODE_VIBRATE:
								break;
							}
							
						}
					});
					
					mMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// Releases and drops the shared player, clears the paused flag, then
							// lets Util resume any other audio.
							mPaused = false;
							mp.release();
							mMP = null;
							
							// 他のオーディオファイル再生中なら...
							Util.resumeMediaPlayer();
						}
						
					});
						
					// Any failure opening or preparing the file is only printed, and no sound
					// plays.
					mMP.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Kind 4 hands the URL to ACTION_SENDTO, and kind 5 hands it to the dialer.
			case 4:
				Intent intentForMap = new Intent();
				intentForMap.setAction(Intent.ACTION_SENDTO);
				intentForMap.setData(Uri.parse(link.getUrl()));
				startActivity(intentForMap);
				break;
			case 5:
				Intent intentForTel = new Intent();
				intentForTel.setAction(Intent.ACTION_DIAL);
				intentForTel.setData(Uri.parse(link.getUrl()));
				startActivity(intentForTel);
				break;
			}
		}
	}		
	
	
	@Override
	public void onPause(){
		super.onPause();
		// Pausing is skipped when leaving through the back key, so a started sound keeps playing
		// on the previous screen.
		if(!mIsBackKeyPushed){
			Util.pauseMediaPlayer();
		}
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Stop GoogleAnalytics
		mTracker.stop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		// Remembers whether the last key was back, for onPause to read.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mIsBackKeyPushed = true;
			
		} else {
			mIsBackKeyPushed = false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Each call starts a new one-shot Timer thread that clears the lock after 1000 ms.
	 */
	void setLinkClickDelayTimer() {
		mIsDelayTime = true;
		Timer t = new Timer();
		t.schedule(new LinkClickDelayTimer(), 1000);
	}
	
	class LinkClickDelayTimer extends TimerTask{
		@Override
		public void run() {
			mIsDelayTime = false;
		}
	}	

	/**
	 * A new row is inflated for every position (convertView is not reused). Each row dispatches
	 * its link on tap and can delete stored links.
	 */
	class ListAdapter extends ArrayAdapter<Link> {

		private LayoutInflater inflater;
		private ImageView img;
		private TextView title;
		private TextView comment;
		private Button deleteButton;
		private TextView translationPageNo;
		
		public ListAdapter(Context context, List<Link> objects) {
			super(context, 0, objects);
			
			inflater =
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, 
				View convertView, ViewGroup parent) {
				final Link link = getItem(position);
				View view = 
					inflater.inflate(AppInfo.getLayoutIdentifier("link_item"), null);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchLinkEvent(link);
					}
				});
				
				deleteButton = (Button)view.findViewById(AppInfo.getIdIdentifier("delete_button"));
				translationPageNo = (TextView)view.findViewById(AppInfo.getIdIdentifier("translation_link_no"));
				
				if (link != null) {
					title = (TextView)view.findViewById(AppInfo.getIdIdentifier("link_txt"));
					if(link.getTitle().matches("^URL\\(www.*")){
						StringBuffer sb = new StringBuffer(link.getTitle());
						sb.insert(4, "http://");
						sb.delete(11, 16);
						title.setText(sb.toString());
					} else {
						title.setText(link.getTitle());
					}
					title.setTextColor(Color.rgb(50, 50, 50));
					
					comment = (TextView)view.findViewById(AppInfo.getIdIdentifier("link_comment"));
					comment.setText(link.getComment());
					comment.setTextColor(Color.GRAY);
					
					
					// 翻訳用リンク先ページ追加
					translationPageNo = (TextView)view.findViewById(AppInfo.getIdIdentifier("translation_link_no"));

					// Shows target page over page count, e.g. "5/120"; it is made visible
					// explicitly only for kind 0.
					String setTranslationPageNoText = link.getGoToLinkPageNo() + "/" + mPageCount;
					
					translationPageNo.setText(setTranslationPageNoText);
					
					
					// Picks the icon by kind; kinds 2, 4 and 5 share the same icon.
					switch (link.getKind()) {
					case 0:
						// アイコン設定
						img = (ImageView)view.findViewById(AppInfo.getIdIdentifier("link_img"));
						img.setImageResource(AppInfo.getDrawableIdentifier("inlink_iphone"));	
						
						// 翻訳用はリンク先リンクも表示する
						translationPageNo.setVisibility(View.VISIBLE);
						break;
					case 1:
						// アイコン設定
						img = (ImageView)view.findViewById(AppInfo.getIdIdentifier("link_img"));
						img.setImageResource(AppInfo.getDrawableIdentifier("exlink_iphone"));	
						break;
					case 2:
						// アイコン設定
						img = (ImageView)view.findViewById(AppInfo.getIdIdentifier("link_img"));
						img.setImageResource(AppInfo.getDrawableIdentifier("exlinksafari_iphone"));	
						break;
					case 5:
						// アイコン設定
						img = (ImageView)view.findViewById(AppInfo.getIdIdentifier("link_img"));
						img.setImageResource(AppInfo.getDrawableIdentifier("exlinksafari_iphone"));	
						break;
					case 3:
						// アイコン設定
						img = (ImageView)view.findViewById(AppInfo.getIdIdentifier("link_img"));
						img.setImageResource(AppInfo.getDrawableIdentifier("soundlink_iphone"));	
						break;
					case 4:
						// アイコン設定
						img = (ImageView)view.findViewById(AppInfo.getIdIdentifier("link_img"));
						img.setImageResource(AppInfo.getDrawableIdentifier("exlinksafari_iphone"));	
						break;
					}
				}
				
				// Rows with the marker id hide everything that belongs to stored links.
				if(link.getId() == XML_DEFINED_LINK){
					comment.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
					translationPageNo.setVisibility(View.GONE);
				}
				// Deleting removes the record through LinkModel and rebuilds the whole list, so
				// the row disappears.
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mLinkModel.deleteLink(link);
						initLinkList();
					}
				});
				
			return view;
		}
	}
		
	private void getPdfFile(Link link) {

		// Only one download runs at a time; a tap while one is in progress does nothing.
		if(!mIsPDFDownloading) {
			// PDFファイルのダウンロード
			PDFDownloadTask pdfTask;
	
			// PDFディレクトリがない場合は作成
			File dir = new File(mPdfFilePath);
			if (dir.exists() == false) {
				// mkdir creates only the last directory level, so the parent folder must already
				// exist.
				dir.mkdir();
			}
			
			// PDFファイル名
			// format: PDFファイル名_リンクURL文字列をMD5に変換した値.pdf
			int start = link.getUrl().lastIndexOf("/");
			int end = link.getUrl().indexOf(".pdf");
			// The name is the last path segment before ".pdf" plus the MD5 of the URL bytes. For
			// example ".../guide.pdf" becomes "guide_<md5>.pdf", so two URLs with the same file
			// name do not collide.
			String filename = link.getUrl().substring(start + 1, end);
			byte[] bytes = link.getUrl().getBytes();
			mPdfFileName = filename + "_" + MD5.hashByte2MD5(bytes) + ".pdf";
			
			// PDFファイルが存在しない場合ダウンロード
			File pdf = new File(mPdfFilePath + mPdfFileName);
			if (pdf.exists()) {
				// An already downloaded file is opened straight away through the same callback.
				pdfDownloaded(true);
			} else {
				// PDFダウンロード開始
				mIsPDFDownloading = true;
				// The task is given this activity as its PDFDownloadable callback, so it reports
				// back through pdfDownloaded.
				pdfTask = new PDFDownloadTask(this, link.getUrl(), mPdfFilePath, mPdfFileName, null, false);
				pdfTask.execute();
			}
			
		}
	}

	@Override
	public void pdfDownloaded(Boolean result) {
		
		// The flag is cleared even on failure so a later tap can retry.
		mIsPDFDownloading = false;
		
		if (result) {
			String file = mPdfFilePath + mPdfFileName;
			File pdf = new File(file);
			if (pdf.exists()) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + file),"application/pdf");
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, AppInfo.getString("corresponding_apps_not_found_message"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
